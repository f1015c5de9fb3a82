/*
 * Drives a horizontal row of skin-colour swatches with single selection. setData always puts three
 * fixed entries first: "none" at index 0, the straw picker at 1 (strawIndex) and the palette at 2,
 * followed by the caller's colours. A custom-colour entry is inserted on demand at index 3
 * (paletteIndex), right after the palette. Changes of selection go through the base class's
 * updateSelection, and most of them are gated by the interceptor. pickerEnabled only changes how
 * the straw entry is drawn.
 */
package com.calvinia.muscle.editor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calvinia.muscle.editor.bean.SkinColorBean;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.CircleView;

import java.util.ArrayList;
import java.util.List;

public class SkinColorAdapter extends SingleSelectAdapter<SkinColorBean> {

    /**
     * The list passed to super.setData. It is rebuilt on every setData call and grown by
     * selectCustomColor.
     */
    private List<SkinColorBean> colors = new ArrayList<>();
    private SkinColorBean noneColor = new SkinColorBean(1, "");
    private SkinColorBean strawColor = new SkinColorBean(2, "");
    private SkinColorBean paletteColor = new SkinColorBean(3, "");
    /**
     * Shared and changed in place: setCustomColor rewrites its colour string, and
     * selectCustomColor inserts this same object.
     */
    private SkinColorBean customColor = new SkinColorBean(4, "#ffffff");
    private int strawIndex = 1;
    /**
     * Index at which the custom colour is inserted and which setCustomColor and selectPalette
     * target. This is the slot after the palette entry, not the palette entry itself.
     */
    private int paletteIndex = 3;

    private boolean pickerEnabled;

    @Override
    public BaseViewHolder<SkinColorBean> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_skin_color, parent,false);
        return new SkinColorHolder(itemView);
    }

    public void select(int index){
        selectPosition(index, false);
    }

    public void selectPosition(int index, boolean force) {
        // Out-of-range indices and a missing list are ignored and leave the selection unchanged.
        if (index < 0 || items == null || index >= items.size()) return;
        SkinColorBean item = items.get(index);
        //选中相同的item直接返回
        if (isSelected(item) && !force) return;
        // If the interceptor returns false, the selection is left as it was.
        if (interceptor == null || interceptor.intercept(index, item, false)) {
            updateSelection(item);
        }
    }

    public SkinColorBean selectByColor(String color) {
        // With no list or a null colour, the entry at index 0 (the "none" entry after setData) is
        // selected and null is returned.
        if (items == null || color == null) {
            selectIndex(0);
            return null;
        }
        for (SkinColorBean item : items) {
            // Matches the first entry by exact string equality, so case matters. The three fixed
            // entries hold "", so selectByColor("") selects the "none" entry. If nothing matches,
            // null is returned and the selection is kept.
            if (item.color.equals(color)) {
                updateSelection(item);
                return item;
            }
        }
        return null;
    }

    /**
     * Skips both the interceptor and the same-item check that selectPosition applies.
     */
    public SkinColorBean selectIndex(int index) {
        if (items == null || index < 0 || index >= items.size()) return null;
        SkinColorBean item = items.get(index);
        updateSelection(item);
        return item;
    }

    public SkinColorBean selectCustomColor() {
        // The entry is inserted only once. Later calls just select it again.
        if(!colors.contains(customColor)){
            colors.add(paletteIndex, customColor);
            notifyDataSetChanged();
        }
        select(customColor);
        return customColor;
    }

    public void selectPalette() {
        // force=true lets the entry at index 3 run through the interceptor again even when it is
        // already selected.
        selectPosition(paletteIndex, true);
    }

    public void setPickerEnabled(boolean enabled) {
        pickerEnabled = enabled;
        // Only the straw entry's look depends on this flag, so only that row is refreshed.
        notifyItemChanged(strawIndex);
    }

    public String getCustomColor() {
        return customColor.color;
    }

    public void setCustomColor(String color) {
        customColor.color = color;
        notifyItemChanged(paletteIndex);
    }

    public boolean isPickerEnabled() {
        return pickerEnabled;
    }

    public boolean hasNoData() {
        return items == null || items.size() <= 0;
    }

    public boolean hasCustomColor(){
        return colors.contains(customColor);
    }

    @Override
    public void setData(List<SkinColorBean> list){
        // Clears the list first so that repeated calls do not pile up the fixed entries or an
        // earlier custom colour.
        colors.clear();
        colors.add(noneColor);
        colors.add(strawColor);
        colors.add(paletteColor);
        colors.addAll(list);
        super.setData(colors);
    }

    // item holder
    class SkinColorHolder extends BaseViewHolder<SkinColorBean> {

        private CircleView circleView;
        private ImageView icon;
        private ImageView selectedIcon;
        private CircleView selectBg;

        public SkinColorHolder(View itemView) {
            super(itemView);
            circleView = (CircleView) findView(R.id.view_circle);
            selectedIcon = (ImageView) findView(R.id.iv_selected);
            icon = (ImageView) findView(R.id.iv_icon);
            selectBg = (CircleView) findView(R.id.view_select_bg);
        }

        @Override
        public void bind(int position, SkinColorBean item) {
            super.bind(position, item);
            // A translucent dark circle is placed behind the selected swatch, and behind the straw
            // entry while the picker is on.
            selectBg.setColor("#60000000");
            // The "none" entry never shows the tick, even when it is selected.
            selectedIcon.setVisibility(isSelected(item) && !item.isNone() ? View.VISIBLE : View.GONE);
            selectBg.setVisibility(isSelected(item) || isPickerSelected(item) ? View.VISIBLE : View.GONE);

            // The fixed entries show a light grey circle with an icon instead of a colour.
            if (item.isNone() || item.isColorPicker() || item.isColorPalette()) {
                circleView.setColor("#ECECEC");
                icon.setImageResource(getIconRes(item));
                icon.setVisibility(View.VISIBLE);
            } else if (item.isViewerColor()) {
                circleView.setColor(item.color);
                icon.setVisibility(View.GONE);
            } else {
                circleView.setColor(item.color);
                icon.setVisibility(View.GONE);
            }
            icon.setSelected(isPickerSelected(item));

            // Only viewer colours get a ring drawn around the circle.
            circleView.setShowRing(item.isViewerColor());

            ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            // The first swatch gets 20dp of start margin and the last gets 20dp of end margin;
            // every other gap is 7dp. The holder casts the params, so the inflated item must have
            // RecyclerView params.
            params.setMarginStart(ScreenUtils.dpToPx(position == 0 ? 20f : 7f));
            params.setMarginEnd(ScreenUtils.dpToPx(position == items.size() - 1 ? 20f : 7f));
            itemView.setLayoutParams(params);
        }

        private boolean isPickerSelected(SkinColorBean item) {
            return item.isColorPicker() && pickerEnabled;
        }

        private int getIconRes(SkinColorBean item) {
            if (item.isNone()) {
                return R.drawable.skin_icon_none;
            } else if (item.isColorPicker()) {
                return R.drawable.skin_icon_straw;
            } else if (item.isColorPalette()) {
                return R.drawable.skin_icon_palette;
            }
            // Any other entry type falls back to the "none" icon.
            return R.drawable.skin_icon_none;
        }

        @Override
        protected void onItemClick(int position, SkinColorBean item) {
            // A click on the selected swatch does nothing. Otherwise the item is selected when
            // there is no interceptor or when the interceptor accepts it.
            if (isSelected(item)) return;

            if (interceptor == null || interceptor.intercept(position, item, true)) {
                updateSelection(item);
            }
        }
    }

}
