/*
 * Menu strip where DivideMenuBean items use the divider layout and all others use a MenuItemView
 * shown with its icon. Menu rows always draw as selected. When equalWidth is set with at most five
 * items, they split the screen width evenly; otherwise they take itemWidth with itemMargin on each
 * side. Clicks are handed to the interceptor without changing any selection.
 */
package com.calvinia.muscle.editor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.calvinia.muscle.editor.bean.DivideMenuBean;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.manager.VipManager;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.MenuItemView;

public class MenuAdapter extends MenuListAdapter {
    @Override
    public int getItemViewType(int position) {
        // Type 1 is a divider and type 2 a menu row. onCreateViewHolder relies on these two
        // values.
        if (items.get(position) instanceof DivideMenuBean) {
            return 1;
        }
        return 2;
    }

    @Override
    public BaseViewHolder<MenuBean> onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_divider, parent, false);
            return new DividerViewHolder(view);
        } else {
            MenuItemView menuItemView = new MenuItemView(parent.getContext(), true);
            return new FixedWidthViewHolder(menuItemView);
        }
    }

    /**
     * Keeps the base bind, so divider rows also get the click hooks, which do nothing here.
     */
    private static class DividerViewHolder extends BaseViewHolder<MenuBean> {

        public DividerViewHolder(View itemView) {
            super(itemView);
        }
    }

    protected class FixedWidthViewHolder extends BaseViewHolder<MenuBean> {
        protected MenuItemView menuView;

        public FixedWidthViewHolder(MenuItemView menuItemView) {
            super(menuItemView);
            this.menuView = menuItemView;
        }

        @Override
        public void bind(int position, MenuBean item) {
            super.bind(position, item);
            menuView.setText(item.name);
            menuView.setDrawable(item.iconId);
            // Every menu row draws as selected, whatever the adapter's selection.
            menuView.setSelected(true);
            // The used dot depends on the inherited showUsed flag, and the pro badge is hidden for
            // VIP users.
            menuView.setProDotVisible(item.used && showUsed);
            menuView.setProIconVisible(item.pro && showPro && !VipManager.getInstance().isVip());
            applyLayout(position, item);
        }

        protected void fixWidth(int position, MenuBean item) {
            // The count includes dividers. Four items on a 1080-pixel screen give 270 pixels each,
            // with margins cleared.
            int width = (int) (ScreenUtils.getScreenWidth() * 1f / getItemCount());
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) menuView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            layoutParams.setMarginStart(0);
            layoutParams.setMarginEnd(0);
            layoutParams.width = width;
            menuView.setLayoutParams(layoutParams);
        }

        protected void applyLayout(int position, MenuBean item) {
            // Equal widths apply only at five items or fewer. Longer lists fall back to itemWidth
            // and itemMargin.
            if (equalWidth && getItemCount() <= 5) {
                fixWidth(position, item);
            } else {
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) menuView.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                layoutParams.setMarginStart(itemMargin);
                layoutParams.setMarginEnd(itemMargin);
                layoutParams.width = itemWidth;
                menuView.setLayoutParams(layoutParams);
            }
        }

        @Override
        protected void onItemClick(int position, MenuBean item) {
            // The interceptor's return value is ignored, so tapping never selects here.
            if (!clickable) {
                return;
            }
            if (interceptor != null) {
                interceptor.intercept(position, item, true);
            }
        }
    }
}
