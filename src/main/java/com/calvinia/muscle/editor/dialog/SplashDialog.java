/*
 * Non-cancelable onboarding pager of four pages, each with an image, title, message and button
 * text. initViews builds the page list and hands it to SplashAdapter, which pre-inflates one view
 * per page. A page-change listener copies the selected page's texts into the shared title, message
 * and button views. The next button advances one page; on the last page it calls
 * listener.onFinish, and the dialog does not dismiss itself.
 */
package com.calvinia.muscle.editor.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calvinia.muscle.editor.bean.SplashPage;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.util.DeviceInfo;
import com.calvinia.muscle.editor.util.Throttle;
import com.calvinia.muscle.editor.image2.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SplashDialog extends FadeDialog {

    private ViewPager viewPager;
    private SplashAdapter adapter;
    private TextView btnNext;
    private ImageView nextIcon;
    private TextView title;
    private TextView message;
    /**
     * Indexed both by pager position and by adapter item position, so both follow the same order.
     */
    private List<SplashPage> pages;

    private SplashListener listener;

    public SplashDialog(Context context) {
        super(context);
    }

    private void initViews() {

        this.viewPager = (ViewPager) this.findViewById(R.id.view_pager);
        this.btnNext = (TextView) this.findViewById(R.id.tvBtnNext);
        this.nextIcon = (ImageView) this.findViewById(R.id.ivNext);
        this.title = (TextView) this.findViewById(R.id.tvMessage1);
        this.message = (TextView) this.findViewById(R.id.tvMessage2);
        // Outside a Chinese locale, the text sizes and asset fonts are replaced; in a Chinese
        // locale the layout defaults stay.
        if (!DeviceInfo.isChineseLocale()) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
            message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            title.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Poppins-Bold.ttf"));
            message.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Poppins-Regular.ttf"));
        }

        // prepare data
        onPrepareData();
        // List order is pager order. The fourth page alone uses the second button text.
        pages = Arrays.asList(new SplashPage(R.drawable.splash_banner_6p_1, getContext().getString(R.string.splash_tip_title_1), getContext().getString(R.string.splash_tip_message_1), getContext().getString(R.string.splash_tip_btn_1), "body"),
                new SplashPage(R.drawable.splash_banner_6p_2, getContext().getString(R.string.splash_tip_title_2), getContext().getString(R.string.splash_tip_message_2), getContext().getString(R.string.splash_tip_btn_1), "face"),
                new SplashPage(R.drawable.splash_banner_6p_3, getContext().getString(R.string.splash_tip_title_3), getContext().getString(R.string.splash_tip_message_3), getContext().getString(R.string.splash_tip_btn_1), "beauty"),
                new SplashPage(R.drawable.splash_banner_6p_4, getContext().getString(R.string.splash_tip_title_4), getContext().getString(R.string.splash_tip_message_4), getContext().getString(R.string.splash_tip_btn_2), "face"));
        this.adapter = new SplashAdapter(getContext(), this.pages);
        this.viewPager.setAdapter(this.adapter);

        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Fires only when the page changes, so the texts shown before the first swipe or tap
            // come from the layout rather than from pages.get(0).
            @Override
            public void onPageSelected(int position) {
                SplashDialog.this.btnNext.setText(SplashDialog.this.pages.get(position).buttonText);
                SplashDialog.this.title.setText(SplashDialog.this.pages.get(position).title);
                SplashDialog.this.message.setText(SplashDialog.this.pages.get(position).message);
                // With four pages, the arrow icon is hidden only at index 3.
                if (position == SplashDialog.this.pages.size() - 1) {
                    SplashDialog.this.nextIcon.setVisibility(View.GONE);
                } else {
                    SplashDialog.this.nextIcon.setVisibility(View.VISIBLE);
                }
            }
        });

        SplashDialog.this.findViewById(R.id.llBtnNext).setOnClickListener(v -> {
            // Drops the tap when Throttle reports that its interval has not elapsed, so rapid taps
            // do not advance twice. Example: from index 1, page becomes 2 and the pager moves; at
            // index 3, page becomes 4, which is >= 4, so onFinish is called instead.
            if (!Throttle.isIntervalElapsed()) return;
            // next page
            int page = viewPager.getCurrentItem() + 1;
            // last page
            if (page >= pages.size()) {
                // With no listener, a tap on the last page does nothing.
                if (listener != null) {
                    listener.onFinish();
                }
                return;
            }
            // other page
            if (viewPager.getAdapter() != null) {
                SplashPage splashPage = pages.get(page);
                viewPager.setCurrentItem(page);
            }
        });
    }

    private void onPrepareData() {
    }

    public void setListener(SplashListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because initViews looks up views by id.
        setContentView(R.layout.dialog_splash);
        setCancelable(false);
        initViews();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onStart() {
        // Forwards each dialog start to the listener, if one is set.
        super.onStart();
        if (listener != null) {
            listener.onStart();
        }
    }

    /**
     * Keeps one pre-built view per page for the adapter's lifetime. instantiateItem adds the
     * cached view back to the pager and destroyItem only removes it, so views are reused and never
     * re-inflated.
     */
    private class SplashAdapter extends PagerAdapter {

        private final List<SplashItem> items;

        public SplashAdapter(Context context, List<SplashPage> list) {
            this.items = new ArrayList<>(list.size());
            for (int i = 0; i < list.size(); i++) {
                this.items.add(createItem(context, list.get(i)));
            }
        }

        public SplashItem createItem(Context context, SplashPage splashPage) {
            // Inflated with no parent; the pager attaches it later. The image load starts here, so
            // all four images are requested when the adapter is built.
            View inflate = LayoutInflater.from(context).inflate(R.layout.item_splash, null);
            ImageView imageView = (ImageView) inflate.findViewById(R.id.ivShow);
            SplashItem splashItem = new SplashItem();
            splashItem.view = inflate;
            ImageLoader.ofResource(splashPage.imageId).into(imageView);
            return splashItem;
        }

        public class SplashItem {
            public View view;
        }


        @Override
        public void destroyItem(ViewGroup viewGroup, int i, Object obj) {
            // Only detaches the view; the item stays in items so instantiateItem can add it again.
            viewGroup.removeView(this.items.get(i).view);
        }


        @Override
        public int getCount() {
            List<SplashItem> list = this.items;
            if (list != null) {
                return list.size();
            }
            return 0;
        }


        @Override
        public Object instantiateItem(ViewGroup viewGroup, int i) {

            // Adds the view only when it exists and has no parent, since adding a view that
            // already has a parent throws IllegalStateException. The view itself is returned as
            // the page key, which isViewFromObject compares by identity.
            if (!(this.items.get(i).view == null || this.items.get(i).view.getParent() != null)) {
                viewGroup.addView(this.items.get(i).view, 0);
            }
            return this.items.get(i).view;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

    }

    public interface SplashListener {
        void onFinish();

        void onStart();
    }

}
