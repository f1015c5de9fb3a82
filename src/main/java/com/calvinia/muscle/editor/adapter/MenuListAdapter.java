/*
 * Single-select adapter for MenuBean menus, with flags that the holders read at bind time. A
 * selection can be made by index, by position, by bean or by id. callSelectPosition, selectItem
 * and selectByIdNotify ask the interceptor first; selectByIndex and selectItemById go straight to
 * updateSelection. Each row takes either an equal share of the screen or itemWidth plus
 * itemMargin. adjustItemMargin recomputes itemMargin from measured widths, and
 * CenterItemDecoration pads items once children are laid out. The setters only change fields and
 * do not notify, so their changes show on the next bind.
 */
package com.calvinia.muscle.editor.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.manager.VipManager;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.MenuItemView;

import java.util.List;

/**
 * Module: Menu List 功能菜单列表适配器
 */
public class MenuListAdapter extends SingleSelectAdapter<MenuBean> {

    /**
     * Width given to every row outside equal-width mode; the WRAP_CONTENT default lets each row
     * size itself to its content.
     */
    protected int itemWidth = RecyclerView.LayoutParams.WRAP_CONTENT;
    protected boolean showIcon = true; // 显示图标，默认为true
    protected boolean showPro = false; // 显示<pro>标签，默认为false
    protected boolean usedAlwaysVisible = false; // "used"常驻可见，默认为false
    protected boolean showUsed = true; // 显示<used>标签，默认为true
    protected boolean equalWidth; // 相同宽度的列表
    /**
     * Applied to both the start and the end, so the gap between neighbouring rows is twice this
     * value.
     */
    protected int itemMargin = ScreenUtils.dpToPx(12); // Item的水平margin
    protected boolean clickable = true; // 此菜单是否允许被点击
    /**
     * Called only by MenuItemViewHolder.bind; the holders in AttachableMenuAdapter and
     * DividedMenuListAdapter do not call it.
     */
    protected OnItemBindListener bindListener; // 供外部使用的bindView回调

    /**
     * Bypasses the interceptor. An out-of-range index returns null and leaves the selection
     * unchanged.
     */
    public MenuBean selectByIndex(int index) {
        if (items == null || index < 0 || index >= items.size()) {
            return null;
        }
        MenuBean menuBean = items.get(index);
        updateSelection(menuBean);
        return menuBean;
    }

    public void setSelectable(boolean selectable) {
        clickable = selectable;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public void setShowPro(boolean showPro) {
        this.showPro = showPro;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    // 让菜单中的项目居中
    public void addCenteringDecoration(RecyclerView recyclerView) {
        // Posted so that it runs after layout, when the last visible position is known. The count
        // assumes the first visible position is 0; for example, positions 0 to 4 on screen give 5.
        recyclerView.post(() -> {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (recyclerView.isAttachedToWindow() && layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                recyclerView.addItemDecoration(new CenterItemDecoration(lastVisibleItemPosition + 1));
            }
        });
    }

    // 按位置选择，经拦截器确认后刷新选择
    public void callSelectPosition(int position) {
        // An out-of-range position, such as -1, clears the selection instead of being ignored as
        // in selectByIndex.
        if (items == null || position < 0 || position >= items.size()) {
            // 若没有选择项，取消当前选择
            updateSelection(null);
        } else {
            MenuBean menuBean = items.get(position);
            // Passes false as the third interceptor argument, whereas clicks pass true.
            if (interceptor == null || interceptor.intercept(position, menuBean, false)) {
                updateSelection(menuBean);
            }
        }
    }

    public void selectItem(MenuBean menuBean) {
        int position = indexOf(menuBean);
        // The null check comes after indexOf, so a null bean reaches indexOf and is then rejected
        // here.
        if (menuBean != null && position >= 0) {
            if (interceptor == null || interceptor.intercept(position, menuBean, false)) {
                updateSelection(menuBean);
            }
        }
    }

    public boolean selectById(int id) {
        return selectByIdNotify(id, true);
    }

    // notify作为第三个参数传给拦截器；找到对应id时返回true
    public boolean selectByIdNotify(int id, boolean notify) {
        // With duplicate ids, the first match wins. The method returns true whenever the id is
        // found, even if the interceptor refuses the selection.
        if (items == null) return false;

        MenuBean target = null;
        int position = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == id) {
                target = items.get(i);
                position = i;
                break;
            }
        }

        if (target != null) {
            if (interceptor == null || interceptor.intercept(position, target, notify)) {
                updateSelection(target);
            }
            return true;
        }
        return false;
    }

    public void clearSelection() {
        updateSelection(null);
    }

    /**
     * Lookup only: returns the first position and item with this id and does not change the
     * selection.
     */
    public Pair<Integer, MenuBean> findPairById(int id) {
        if (items == null || items.isEmpty()) {
            return null;
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == id) {
                return new Pair<>(i, items.get(i));
            }
        }
        return null;
    }

    // 根据可用宽度endX重新计算item两侧的间距
    public void adjustItemMargin(Context context, int endX) {
        if (items == null) {
            return;
        }

        // Twice 12 dp, which counts one default-sized margin on each side of an item.
        int minMargin = ScreenUtils.dpToPx(12) * 2;
        // A scratch view with the pro icon shown, so the measured widths include room for that
        // icon even where the list hides it.
        MenuItemView menuItemView = new MenuItemView(context, true);
        menuItemView.setProIconVisible(true);
        int allWidth = 0, totalWidth = 0, index;
        float fullItemCount = 0;
        // Adds up natural widths until the running total, margins included, reaches endX;
        // fullItemCount becomes the index of the item that crossed it. If endX is never reached,
        // fullItemCount stays 0.
        for (index = 0; index < items.size(); index++) {
            menuItemView.setText(items.get(index).name);
            menuItemView.setDrawable(items.get(index).iconId);
            // measure(0, 0) passes UNSPECIFIED specs, giving each item its natural size.
            menuItemView.measure(0, 0);
            allWidth += menuItemView.getMeasuredWidth();
            totalWidth += menuItemView.getMeasuredWidth() + minMargin;
            if (totalWidth >= endX) {
                fullItemCount = index;
                break;
            }
        }

        // An empty list leaves allWidth at 0 and returns here without changing itemMargin.
        if (allWidth <= 0) {
            return;
        }

        // Subtracting 0.3 leaves part of the next item in view. If the loop never filled endX, or
        // broke at index 0, the result is negative and all items are counted.
        fullItemCount = fullItemCount - 0.3F;
        if (fullItemCount < 0) {
            fullItemCount = items.size();
        }
        // For example, endX 1000 with allWidth 700 and a break at index 4 gives a count of 3.7 and
        // a margin of 300 / 3.7 × 0.5 ≈ 40.5, truncated to 40 px per side.
        itemMargin = (int) ((endX - allWidth) / fullItemCount * 0.5F);
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder<MenuBean> onCreateViewHolder(ViewGroup parent, int viewType) {
        // showIcon is read when the holder is created, not when it is bound.
        MenuItemView menuItemView = new MenuItemView(parent.getContext(), showIcon);
        return new MenuItemViewHolder(menuItemView);
    }

    protected class MenuItemViewHolder extends BaseViewHolder<MenuBean> {
        protected MenuItemView menuView; // 列表项视图

        public MenuItemViewHolder(MenuItemView itemView) {
            super(itemView);
            this.menuView = itemView;
        }

        @Override
        public void bind(int position, MenuBean item) {
            super.bind(position, item);
            menuView.setText(item.name);
            menuView.setDrawable(item.iconId);
            menuView.setSelected(isSelected(item));
            // The top image gets the same selected state, so its drawable can reflect the
            // selection too.
            menuView.getTopIv().setSelected(isSelected(item));
            menuView.setProDotVisible(showUsed && item.used);
            menuView.setProIconVisible(item.pro && showPro && !VipManager.getInstance().isVip());
            applyLayoutWidth(position, item);

            // 回调给外部使用，自定义bindView过程
            if (bindListener != null) {
                bindListener.onItemBind(position, item, menuView);
            }
        }

        // 相等宽度
        protected void applyEqualWidth(int position, MenuBean item) {
            // Reads the current screen width directly, since this class has no screenWidth
            // override.
            int screenWidth = ScreenUtils.getScreenWidth();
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

        @Override
        protected void onItemClick(int position, MenuBean item) {
            // Tapping the already-selected item does nothing; otherwise an interceptor returning
            // false vetoes the selection.
            if (!clickable || isSelected(item)) {
                return;
            }
            if (interceptor != null && !interceptor.intercept(position, item, true)) {
                return;
            }
            updateSelection(item);
        }
    }

    public void replaceData(List<MenuBean> items, boolean notify) {
        // With notify set, the work goes to the parent's setData. Without it, the list is swapped
        // and selectedPosition reset to NO_POSITION with no notification, so rows keep showing old
        // data until the caller notifies.
        if (notify) {
            super.setData(items);
        } else {
            this.items = items;
            selectedPosition = RecyclerView.NO_POSITION;
        }
    }

    public void setEqualWidth(boolean equalWidth) {
        this.equalWidth = equalWidth;
    }

    public void setUsedAlwaysVisible(boolean usedAlwaysVisible) {
        this.usedAlwaysVisible = usedAlwaysVisible;
    }

    public void setItemMarginDp(int dp) {
        this.itemMargin = ScreenUtils.dpToPx(dp);
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    /**
     * Like selectById, but bypasses the interceptor and returns the item found, or null.
     */
    public MenuBean selectItemById(int id) {
        if (items == null) {
            return null;
        }
        MenuBean targetItem = null;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == id) {
                targetItem = items.get(i);
                break;
            }
        }
        if (targetItem == null) {
            return null;
        }
        updateSelection(targetItem);
        return targetItem;
    }

    // 供外部implement的bindView监听器
    public interface OnItemBindListener {

        void onItemBind(int position, MenuBean item, MenuItemView menuView);
    }

    // 让列表中的项目居中
    private static class CenterItemDecoration extends RecyclerView.ItemDecoration {

        /**
         * -1 marks an offset not yet computed. Once computed it applies to every child and is not
         * recomputed, even if widths change later.
         */
        private float cachedOffset = -1; // 缓存的偏移量
        private final int visibleCount;

        public CenterItemDecoration(int visibleCount) {
            this.visibleCount = visibleCount;
        }

        /**
         * Posts a full rebind so that rows laid out before the offset was known get laid out again
         * with it. The post also avoids notifying while offsets are being requested during layout.
         */
        private void notifyAdapterChanged(RecyclerView recyclerView) {
            recyclerView.post(() -> {
                if (!recyclerView.isAttachedToWindow()) {
                    return;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // 已计算过偏移量时直接使用缓存值
            if (cachedOffset >= 0) {
                outRect.left = Math.round(cachedOffset);
                outRect.right = Math.round(cachedOffset);
            } else {
                // Until visibleCount children are attached, rows get zero offsets and nothing is
                // cached.
                int childCount = parent.getChildCount();
                if (childCount < visibleCount) {
                    // 当前childCount未达到全部显示数量
                    outRect.left = 0;
                    outRect.right = 0;
                    return;
                }
                int itemTotalWidth = 0, itemWidth = 0;
                // After the loop, itemWidth holds the width of the last of the counted children.
                for (int i = 0; i < visibleCount; i++) {
                    itemWidth = parent.getChildAt(i).getWidth();
                    itemTotalWidth += itemWidth;
                }
                // For example, a parent of 1080 with five children of 200 gives 80 spare pixels
                // and 80 / 5 × 0.5 = 8 px per side. With a total of 1150 and a last child of 200,
                // the space becomes -70 + 100 = 30 over 4.5 items, about 3 px.
                int spaceLeft = parent.getWidth() - itemTotalWidth;
                float itemCount = visibleCount;
                if (spaceLeft < 0) {
                    // 放不下时，最后一个item按半个宽度计算
                    spaceLeft += itemWidth * 0.5F;
                    itemCount -= 0.5F;
                }
                // Clamped at 0 so the offset never goes negative when even half the last item does
                // not fit.
                cachedOffset = Math.max(0, spaceLeft / itemCount * 0.5F);
                notifyAdapterChanged(parent);
            }
        }
    }

}
