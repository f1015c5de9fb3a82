/*
 * Feeds a RecyclerView with tutorial entries, using one row layout for all of them, bound by
 * TutorialViewHolder. setData copies a caller's list into the adapter and redraws everything. Each
 * bind sizes the media container from the screen width, fills in the localized title and body, and
 * then shows either the downloaded local file as a thumbnail or a placeholder. The spinner helpers
 * act on whatever views the caller passes in.
 */
package com.calvinia.muscle.editor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.calvinia.muscle.editor.bean.TutorialBean;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.manager.TutorialManager;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.utils.download.DownloadState;
import com.calvinia.muscle.editor.image2.ImageLoader;
import com.calvinia.muscle.editor.view.VideoTextureView;

import java.util.ArrayList;
import java.util.List;

/**
 * 教程列表适配器
 */
public class TutorialAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Public, so callers may swap it or set it to null; getItemCount reports 0 for null.
     */
    public List<TutorialBean> items = new ArrayList<>();

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The default yields 0 for every position, so there is only one view type.
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tutorial, parent, false);
        return new TutorialViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every bound holder is kept out of RecyclerView's reuse pool.
        holder.setIsRecyclable(false);
        ((TutorialViewHolder) holder).bind(items.get(position));
    }

    public void setData(List<TutorialBean> items) {
        // Because the list is cleared first, passing this adapter's own list leaves it empty, and
        // a null argument fails in addAll.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public static class TutorialViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout loadingContainer;
        public ImageView loadingView;
        public ImageView thumbnailView;
        public VideoTextureView videoView;
        private TextView titleText;
        private TextView contentText;
        private RelativeLayout contentContainer;
        private ImageView placeholderView;
        private View placeholderBackground;

        public TutorialViewHolder(View itemView) {
            super(itemView);
            // Some IDs come from a different generated R class than the others; findViewById only
            // matches the integer value.
            contentText = itemView.findViewById(com.weltetec.moledetect.R.id.tv_content);
            videoView = itemView.findViewById(R.id.iv_show);
            thumbnailView = itemView.findViewById(R.id.iv_thumbnail);
            loadingContainer = itemView.findViewById(R.id.rl_loading);
            loadingView = itemView.findViewById(com.weltetec.moledetect.R.id.iv_loading);
            titleText = itemView.findViewById(com.weltetec.moledetect.R.id.tv_title);
            contentContainer = itemView.findViewById(R.id.rl_container);
            placeholderView = itemView.findViewById(R.id.iv_placeholder);
            placeholderBackground = itemView.findViewById(R.id.view_placeholder_bg);
        }

        public void bind(TutorialBean item) {
            // Worked case: if dpToPx(33) gives 99 on a 1080px-wide screen, w = 981 and h =
            // (int)(981 / 1.2790698) = 766.
            int w = ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(33.0f);
            int h = (int) (w / 1.2790698f);
            // The cast requires the container's parent to be a ConstraintLayout.
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) contentContainer.getLayoutParams();
            lp.width = w;
            lp.height = h;

            titleText.setText(item.getTitleByLanguage());
            contentText.setText(item.getContentByLanguage());
            // Only a finished download has a local file to show. Clearing the old drawable keeps
            // it off screen while the new load runs, and that load is decoded at w by h.
            if (item.downloadState == DownloadState.SUCCESS) {
                showPlaceholder(false);
                thumbnailView.setImageDrawable(null);
                ImageLoader loader = ImageLoader.ofUrl(TutorialManager.getLocalPath(item));
                loader.withOptions(new RequestOptions().override(w, h));
                loader.into(thumbnailView);
            } else {
                showPlaceholder(true);
            }
            thumbnailView.setVisibility(View.VISIBLE);
        }

        // 显示占位背景
        public void showPlaceholder(boolean show) {
            // INVISIBLE, not GONE, keeps the placeholder's layout space.
            placeholderBackground.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            placeholderView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }

        public void showLoading(View container, View loadingView) {
            container.setVisibility(View.VISIBLE);
            // Clearing first restarts the spin from 0 degrees. It turns about the icon's centre at
            // 1000 ms per turn with repeat count 1000, so it makes 1001 turns (about 1001 s)
            // before stopping.
            loadingView.clearAnimation();
            RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(1000);
            rotateAnimation.setRepeatCount(1000);
            loadingView.startAnimation(rotateAnimation);
        }

        public void hideLoading(View container, View loadingView) {
            // Keeps the container's space and clears the spin that showLoading started.
            container.setVisibility(View.INVISIBLE);
            loadingView.clearAnimation();
        }
    }
}
