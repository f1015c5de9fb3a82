/*
 * Splits items into divider rows, for DivideMenuBean, and menu rows drawn with MenuItemView. The
 * divider view type is the layout resource id itself, so onCreateViewHolder can inflate it
 * directly; every other item gets type 0. dividerVisible hides dividers as INVISIBLE, which keeps
 * their space in the list.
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
import com.calvinia.muscle.editor.view.MenuItemView;

// Divide列表适配器,带分割线
public class DividedMenuListAdapter extends MenuListAdapter {

    /**
     * Read on each divider bind; changing it shows only after the rows are rebound.
     */
    protected boolean dividerVisible = true;

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof DivideMenuBean) {
            // The returned type doubles as the layout to inflate in onCreateViewHolder.
            return R.layout.item_divider;
        } else {
            return 0;
        }
    }

    @Override
    public BaseViewHolder<MenuBean> onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == R.layout.item_divider) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new DividerViewHolder(itemView);
        } else {
            // showIcon is read when a holder is created, so a later setShowIcon affects only newly
            // created rows.
            MenuItemView menuItemView = new MenuItemView(parent.getContext(), showIcon);
            return new BoundMenuViewHolder(menuItemView);
        }
    }

    private class DividerViewHolder extends BaseViewHolder<MenuBean> {

        public DividerViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(int position, MenuBean item) {
            // INVISIBLE keeps the divider's space in the layout, unlike GONE.
            itemView.setVisibility(dividerVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    protected class BoundMenuViewHolder extends MenuItemViewHolder {

        public BoundMenuViewHolder(MenuItemView itemView) {
            super(itemView);
        }

        @Override
        public void bind(int position, MenuBean item) {
            // Does not call super.bind and sets its own click listener below. Both alphas are
            // reset to 1 on every bind, so values set on a reused view do not carry over.
            menuView.setText(item.name);
            menuView.setDrawable(item.iconId);
            menuView.setTextAlpha(1F);
            menuView.setSelected(isSelected(item));
            menuView.setAlpha(1F);
            // Here the used dot depends only on showUsed and item.used, not on VIP status.
            menuView.setProDotVisible(item.used && showUsed);
            menuView.setProIconVisible(item.pro && showPro && !VipManager.getInstance().isVip());
            itemView.setOnClickListener(view -> onItemClick(position, item));
            applyLayoutWidth(position, item);
        }

        @Override
        protected void applyLayoutWidth(int position, MenuBean item) {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) menuView.getLayoutParams();
            if (layoutParams == null) {
                // itemWidth here is overwritten again below, so the width given to these new
                // params has no lasting effect.
                layoutParams = new RecyclerView.LayoutParams(itemWidth, RecyclerView.LayoutParams.WRAP_CONTENT);
            }
            // 设置两边相等的间距
            layoutParams.setMarginStart(itemMargin);
            layoutParams.setMarginEnd(itemMargin);

            // 设置给定的itemWidth；默认为RecyclerView.LayoutParams.WRAP_CONTENT
            layoutParams.width = itemWidth;
            menuView.setLayoutParams(layoutParams);
        }

        @Override
        protected void onItemClick(int position, MenuBean item) {
            // Unlike the base holder, tapping the already-selected item still goes through the
            // interceptor and updateSelection.
            if (!clickable) {
                return;
            }
            boolean used = interceptor == null || interceptor.intercept(position, item, true);
            if (used) {
                updateSelection(item);
            }
        }
    }

}
