/*
 * Extends the divided menu adapter so that, after setDataWithDivider, position 0 is typed BACK and
 * position 1 DIVIDE whatever their bean classes. setData resets both indices to -1, which makes
 * every row NORMAL. Only DIVIDE inflates the divider here. BACK and NORMAL go to the parent's
 * onCreateViewHolder, which builds a BoundMenuViewHolder because their ordinals are not the
 * divider layout id.
 */
package com.calvinia.muscle.editor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.cn.R;

import java.util.List;

// 可在首位带返回项、第二位带分割线的菜单列表适配器
public class MenuWithBackAdapter extends DividedMenuListAdapter {

    /**
     * -1 matches no position, which turns the special rows off.
     */
    private int divideIndex = -1;
    private int backIndex = -1;

    public void setDataWithDivider(List<MenuBean> items) {
        // Calls super.setData rather than setData, because this class's own setData override would
        // reset both indices back to -1.
        divideIndex = 1;
        backIndex = 0;
        super.setData(items);
    }

    @Override
    public int getItemViewType(int position) {
        // Typing is by position only, so whatever bean sits at index 1 is shown as a divider;
        // divideIndex is checked before backIndex.
        if (position == divideIndex) {
            return ItemType.DIVIDE.ordinal();
        } else if (position == backIndex) {
            return ItemType.BACK.ordinal();
        } else {
            return ItemType.NORMAL.ordinal();
        }
    }

    @Override
    public void setData(List<MenuBean> items) {
        // 当重新设置data时，禁用带返回的功能
        divideIndex = -1;
        backIndex = -1;
        super.setData(items);
    }

    @Override
    public BaseViewHolder<MenuBean> onCreateViewHolder(ViewGroup parent, int viewType) {
        // BACK and NORMAL ordinals reach the parent, which compares them with
        // R.layout.item_divider and builds a menu row for both.
        if (viewType == ItemType.DIVIDE.ordinal()) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_divider, parent, false);
            return new DividerViewHolder(itemView);
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    /**
     * This class's own divider holder binds nothing, so the parent's dividerVisible does not apply
     * to it.
     */
    private static class DividerViewHolder extends BaseViewHolder<MenuBean> {

        public DividerViewHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * Ordinals serve as view type ints, so reordering the constants changes the numbers; NORMAL's
     * 0 equals the parent's menu type.
     */
    public enum ItemType {
        NORMAL,
        DIVIDE,
        BACK
    }

}
