/*
 * Menu list that mixes divider rows with menu items and lets callers grey out items by id. Divider
 * beans pick one of two divider layouts through their style. Other rows get a MenuItemView whose
 * selection goes through the inherited interceptor and updateSelection. Enabled state lives in
 * enableMap and is read at bind time, so rows must be refreshed after setEnabled.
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

import java.util.HashMap;

/**
 * 分类菜单适配器
 */
public class DividerMenuAdapter extends MenuListAdapter {
    /**
     * Maps menu id to an enabled flag. Absent ids count as enabled.
     */
    private final HashMap<Integer, Boolean> enableMap = new HashMap<>();

    public DividerMenuAdapter() {
    }

    /**
     * Clearing makes every id enabled again and redraws all rows.
     */
    public void resetEnabled() {
        enableMap.clear();
        notifyDataSetChanged();
    }

    public boolean isEnabled(int mb) {
        Boolean b = enableMap.get(mb);
        return b == null || b;
    }

    /**
     * Only records the flag. Rows keep their look until they are rebound.
     */
    public void setEnabled(int mb, boolean enable) {
        enableMap.put(mb, enable);
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof DivideMenuBean) {
            DivideMenuBean dividerMenuBean = (DivideMenuBean) items.get(position);
            // The view type is the layout id itself, with style 1 giving the circle divider, so
            // onCreateViewHolder can inflate it directly. Every non-divider row returns 0 and
            // falls to the menu branch.
            return dividerMenuBean.style == 1 ? R.layout.item_divider_circle : R.layout.item_divider;
        }
        return 0;
    }

    @Override
    public BaseViewHolder<MenuBean> onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == R.layout.item_divider || viewType == R.layout.item_divider_circle) {
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new DividerViewHolder(view);
        } else {
            MenuItemView menuItemView = new MenuItemView(parent.getContext(), showIcon);
            return new MenuViewHolder(menuItemView);
        }
    }

    protected class MenuViewHolder extends MenuListAdapter.MenuItemViewHolder {
        public MenuViewHolder(MenuItemView menuItemView) {
            super(menuItemView);
        }

        @Override
        public void bind(int position, MenuBean item) {
            menuView.setText(item.name);
            menuView.setDrawable(item.iconId);
            menuView.setSelected(isSelected(item));
            menuView.setProDotVisible(item.used && isEnabled(item.id));
            menuView.setProIconVisible(item.pro && showPro && !VipManager.getInstance().isVip());
            menuView.setAlpha(isEnabled(item.id) ? 1 : 0.5f);
            itemView.setOnClickListener(view -> onItemClick(position, item));
            applyLayoutWidth(position, item);
        }

        @Override
        protected void applyLayoutWidth(int position, MenuBean item) {
            // A freshly created view has no layout params yet, so new ones are made. Then
            // itemWidth and equal start and end margins of itemMargin are applied.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) menuView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new RecyclerView.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            layoutParams.setMarginStart(itemMargin);
            layoutParams.setMarginEnd(itemMargin);
            layoutParams.width = itemWidth;
            menuView.setLayoutParams(layoutParams);
        }

        @Override
        protected void onItemClick(int position, MenuBean item) {
            // Clicks are ignored while not clickable or on the current selection. With no
            // interceptor, or one that returns true, the item becomes selected.
            if (!clickable) {
                return;
            }
            if (isSelected(item)) {
                return;
            }
            if (interceptor == null || interceptor.intercept(position, item, true)) {
                updateSelection(item);
            }
        }
    }

    private static class DividerViewHolder extends BaseViewHolder<MenuBean> {

        public DividerViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(int position, MenuBean item) {
            // No click listeners are set, so divider rows stay inert.
            itemView.setVisibility(View.VISIBLE);
        }
    }

}
