/*
 * Adapts a list of menu beans into RecyclerView rows, choosing one of four view types from each
 * bean's class: divider, two-state attachable menu, non-clickable colored menu, or plain text
 * menu. Text and colored rows take either an equal share of screenWidth or itemWidth with
 * itemMargin on both sides. Attachable rows always take an equal share and carry two icons.
 * Tapping an icon sets item.state, asks the interceptor, and restores the old state if the
 * interceptor refuses. screenWidth starts from ScreenUtils and can be overridden with
 * setScreenWidth; the new value takes effect on later binds.
 */
package com.calvinia.muscle.editor.adapter;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import com.calvinia.muscle.editor.bean.AttachableMenu;
import com.calvinia.muscle.editor.bean.DivideMenuBean;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.NotClickableMenu;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.manager.VipManager;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.MenuItemView2;
import com.calvinia.muscle.editor.view.OptionalMenuView;

/**
 * Module: Attachable Menu List 可附带额外状态的菜单列表适配器
 */
public class AttachableMenuAdapter extends MenuListAdapter {

    /**
     * Used as the total width that equal-width rows divide among themselves.
     */
    private int screenWidth = ScreenUtils.getScreenWidth(); // 屏幕宽度

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in this order, so an item that is an instance of more than one of these
        // classes gets the first matching type; anything else becomes type 2.
        if (items.get(position) instanceof DivideMenuBean) {
            return 1;
        } else if (items.get(position) instanceof AttachableMenu) {
            return 0; // 可附带额外状态的菜单
        } else if (items.get(position) instanceof NotClickableMenu) {
            return 3; // 设置为不可点击的菜单
        } else {
            return 2; // 默认为文字菜单
        }
    }

    @Override
    public BaseViewHolder<MenuBean> onCreateViewHolder(ViewGroup parent, int viewType) {
        // These numbers must match the ones getItemViewType returns: 1 divider, 0 attachable, 3
        // colored, and anything else a text row.
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_divider, parent, false);
            return new DividerViewHolder(itemView);
        } else if (viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_optional_menu, parent, false);
            return new OptionalMenuViewHolder(itemView);
        } else if (viewType == 3) {
            // NotClickableMenu rows use the same MenuItemView2 as text rows but get
            // ColoredMenuViewHolder, whose click only notifies the interceptor.
            MenuItemView2 menuItemView = new MenuItemView2(parent.getContext(), true);
            return new ColoredMenuViewHolder(menuItemView);
        }
        // 输出普通的文本菜单
        MenuItemView2 menuItemView = new MenuItemView2(parent.getContext(), true);
        return new TextMenuViewHolder(menuItemView);
    }

    // 显示文字的菜单
    protected class TextMenuViewHolder extends BaseViewHolder<MenuBean> {

        protected MenuItemView2 menuView; // 列表项视图

        public TextMenuViewHolder(MenuItemView2 itemView) {
            super(itemView);
            this.menuView = itemView;
        }

        @Override
        public void bind(int position, MenuBean item) {
            super.bind(position, item);
            menuView.setText(item.name);
            menuView.setDrawable(item.iconId);
            menuView.setSelected(isSelected(item));
            // The used dot needs item.used plus either a non-VIP user or usedAlwaysVisible; for
            // example, a VIP user sees no dot unless usedAlwaysVisible is set.
            menuView.setProDotVisible(item.used && (!VipManager.getInstance().isVip() || usedAlwaysVisible));
            // The pro icon needs all three: a pro item, showPro enabled, and a non-VIP user.
            menuView.setProIconVisible(item.pro && showPro && !VipManager.getInstance().isVip());
            applyLayoutWidth(position, item);
        }

        // 相等宽度
        protected void applyEqualWidth(int position, MenuBean item) {
            // The width is truncated to an int; for example, 1080 px over 4 rows gives 270 px
            // each, and 1080 over 7 gives 154.
            int equalItemWidth = (int) (screenWidth * 1F / getItemCount());
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) menuView.getLayoutParams();
            // A view that has no layout params yet gets fresh WRAP_CONTENT params before the width
            // is overwritten.
            if (layoutParams == null) {
                layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            }
            // Margins are zeroed so that the equal shares add up to screenWidth instead of
            // overflowing it.
            layoutParams.setMarginStart(0);
            layoutParams.setMarginEnd(0);
            layoutParams.width = equalItemWidth;
            menuView.setLayoutParams(layoutParams);
        }

        protected void applyLayoutWidth(int position, MenuBean item) {
            // Equal width applies only with equalWidth set and at most five rows; six or more rows
            // fall back to itemWidth plus margins.
            if (equalWidth && getItemCount() <= 5) {
                applyEqualWidth(position, item);
                return;
            }
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) menuView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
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
            // Clicks are ignored when the adapter is not clickable or the tapped item is already
            // selected.
            if (!clickable || isSelected(item)) {
                return;
            }
            // Starts as true so that, without an interceptor, the click selects the item; an
            // interceptor returning false vetoes the selection.
            boolean used = true;
            if (interceptor != null) {
                used = interceptor.intercept(position, item, true);
            }
            if (used) {
                updateSelection(item);
            }
        }
    }

    // 显示带有颜色的菜单
    protected class ColoredMenuViewHolder extends BaseViewHolder<MenuBean> {

        protected MenuItemView2 menuView; // 列表项视图

        public ColoredMenuViewHolder(MenuItemView2 itemView) {
            super(itemView);
            this.menuView = itemView;
        }

        @Override
        public void bind(int position, MenuBean item) {
            super.bind(position, item);
            menuView.setText(item.name);
            // The text color comes from a ColorStateList resource, so it can vary with view state,
            // such as the selected state set a few lines below.
            ColorStateList colorIndicateList = AppCompatResources.getColorStateList(itemView.getContext(), R.color.color_sticker_menu);
            menuView.setTextColor(colorIndicateList);
            menuView.setDrawable(item.iconId);
            menuView.setSelected(isSelected(item));
            menuView.setProDotVisible(item.used && (!VipManager.getInstance().isVip() || usedAlwaysVisible));
            menuView.setProIconVisible(item.pro && showPro && !VipManager.getInstance().isVip());
            applyLayoutWidth(position, item);
        }

        // 相等宽度
        protected void applyEqualWidth(int position, MenuBean item) {
            int equalItemWidth = (int) (screenWidth * 1F / getItemCount());
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) menuView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            }
            layoutParams.setMarginStart(0);
            layoutParams.setMarginEnd(0);
            layoutParams.width = equalItemWidth;
            menuView.setLayoutParams(layoutParams);
        }

        protected void applyLayoutWidth(int position, MenuBean item) {
            if (equalWidth && getItemCount() <= 5) {
                applyEqualWidth(position, item);
                return;
            }
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) menuView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            }
            // 设置两边相等的间距
            layoutParams.setMarginStart(itemMargin);
            layoutParams.setMarginEnd(itemMargin);

            // 设置给定的itemWidth；默认为RecyclerView.LayoutParams.WRAP_CONTENT
            layoutParams.width = itemWidth;
            menuView.setLayoutParams(layoutParams);
        }

        // 只通知拦截器，不改变选中项
        @Override
        protected void onItemClick(int position, MenuBean item) {
            if (!clickable || isSelected(item)) {
                return;
            }
            // Passes true as the third argument, like the other click paths.
            interceptor.intercept(position, item, true);
        }
    }

    /**
     * Binds nothing of its own; the inflated divider layout is shown as it is.
     */
    private static class DividerViewHolder extends BaseViewHolder<MenuBean> {

        public DividerViewHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * Holds an OptionalMenuView whose top-left icon stands for state 0 and top-right icon for
     * state 1 of an AttachableMenu.
     */
    private class OptionalMenuViewHolder extends BaseViewHolder<MenuBean> {

        private OptionalMenuView optionalView;

        public OptionalMenuViewHolder(View itemView) {
            super(itemView);
            optionalView = (OptionalMenuView) itemView.findViewById(R.id.view_optional_menu);
        }

        public void bindOptionalMenu(int position, AttachableMenu item) {
            // secondName appears only when the row is selected and state is 1; an unselected item
            // with state 1 still shows name.
            optionalView.setText(isSelected(item) && item.state == 1 ? item.secondName : item.name);
            optionalView.setDividerVisible(isSelected(item));
            optionalView.setTopLeftDrawable(item.iconId);
            optionalView.setTopRightDrawable(item.secondIcon);
            optionalView.setTopLeftVisible(true);
            // The right icon is visible only on the selected row, so state 1 can be picked only
            // after the row is selected; the left icon stays visible.
            optionalView.setTopRightVisible(isSelected(item));
            optionalView.setTopLeftSelected(isSelected(item) && item.state == 0);
            optionalView.setTopRightSelected(isSelected(item) && item.state == 1);
            applyWidth(position, item);
            setStateListeners(position, item);
        }

        @Override
        public void bind(int position, MenuBean item) {
            // This cast relies on getItemViewType returning 0 only for AttachableMenu items.
            bindOptionalMenu(position, (AttachableMenu) item);
        }

        protected void applyWidth(int position, MenuBean item) {
            // Unlike text rows, this ignores equalWidth and the five-row limit, and sizes the
            // inflated root view rather than the inner OptionalMenuView.
            int equalItemWidth = (int) (screenWidth * 1F / getItemCount());
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            }
            layoutParams.setMarginStart(0);
            layoutParams.setMarginEnd(0);
            layoutParams.width = equalItemWidth;
            itemView.setLayoutParams(layoutParams);
        }

        protected void setStateListeners(int position, AttachableMenu item) {
            // A non-clickable adapter sets no new icon listeners during this bind.
            if (!clickable) {
                return;
            }
            // Each listener captures the position and item of this bind; a later bind replaces
            // them.
            optionalView.topLeftIcon.setOnClickListener(view -> {
                // state is changed before the interceptor runs so the interceptor sees the
                // requested state. For example, with state 1, tapping left sets 0, and a refusal
                // puts it back to 1.
                int lastSelectedState = item.state;
                item.state = 0;
                // With no interceptor the tap is accepted.
                boolean used = interceptor == null || interceptor.intercept(position, item, true);
                if (used) {
                    updateSelection(item);
                } else {
                    item.state = lastSelectedState;
                }
            });
            optionalView.topRightIcon.setOnClickListener(view -> {
                int lastSelectedState = item.state;
                item.state = 1;
                boolean used = interceptor == null || interceptor.intercept(position, item, true);
                if (used) {
                    updateSelection(item);
                } else {
                    item.state = lastSelectedState;
                }
            });
        }
    }

}
