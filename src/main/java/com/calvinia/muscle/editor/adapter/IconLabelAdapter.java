/*
 * Shows each item as a ResourceTabView tab in a RecyclerView and keeps the selection by position
 * through the base class. Null items become icon-only tabs: position 0 shows the last-edit icon
 * while that mode is on, and every other null item shows the collection icon. Non-null items show
 * the text from getLabel, and the tab is sized from the measured width of that text. setLastEdit
 * may move the selected position by one and then rebinds every row. A click is passed to the
 * interceptor; this class never changes the selection itself.
 */
package com.calvinia.muscle.editor.adapter;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.ResourceTabView;

import java.util.List;

public abstract class IconLabelAdapter<T> extends SingleSelectAdapter<T> {

    /**
     * Margin in px set on both the start and end of every tab. setItemPadding overwrites it.
     */
    protected int itemMargin = ScreenUtils.dpToPx(2.5f);
    /**
     * Any value of 0 or less makes bind use a text scale of 1f, so the default of -1 means
     * unscaled.
     */
    protected float itemScale = -1.0f;

    /**
     * Read by bind to pick the icon at position 0. setLastEdit also reads its old value to detect
     * the off-to-on change.
     */
    private boolean lastEditEnabled;
    /**
     * Passed as the second argument of setTitle for every tab, whether labelled or icon-only.
     */
    private boolean labelSelected = false;

    public IconLabelAdapter() {
        Color.parseColor("#595959");
    }

    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ResourceTabView tabView = new ResourceTabView(parent.getContext());
        return new ItemHolder(tabView);
    }

    @Override
    public int getItemCount() {
        // A null list gives 0 even when getExtraCount is above zero.
        return items == null ? 0 : items.size() + getExtraCount();
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder<T> holder, int position) {
        holder.bind(position, items.get(position));
    }

    @Override
    public void setData(List<T> list) {
        super.setData(list);
    }

    public void setLastEdit(boolean enabled) {
        //只在 `非lastEnable -> lastEnable` 的状态下修改position
        if (!lastEditEnabled && enabled) {
            // -1 means nothing is selected and is left as it is. Otherwise the selection moves one
            // step forward, but only if that step stays inside getItemCount. For example, with 5
            // items a selection at 2 becomes 3, while a selection at 4 stays at 4.
            if (selectedPosition != -1) {
                if (selectedPosition + 1 < getItemCount()) selectedPosition++;
            }
        }
        lastEditEnabled = enabled;
        // A full refresh is needed because the icon chosen for position 0 depends on
        // lastEditEnabled.
        notifyDataSetChanged();
    }

    public void setSelectable(boolean selectable) {
        labelSelected = selectable;
    }

    public void setItemPadding(int padding) {
        itemMargin = padding;
    }

    public void setScale(float scale){
        itemScale = scale;
    }

    protected abstract String getLabel(T item);

    /**
     * Adds to the count from getItemCount. Subclasses override this to report positions beyond the
     * item list.
     */
    public int getExtraCount() {
        return 0;
    }

    private int getCollectionIconRes() {
        return R.drawable.selector_collection_transparent;
    }

    private int getLastEditIconRes() {
        return R.drawable.selector_last_edit_transparent;
    }

    public void onItemClick(int position) { }

    class ItemHolder extends BaseViewHolder<T> {

        ResourceTabView view;

        public ItemHolder(ResourceTabView view) {
            super(view);
            this.view = view;
        }

        @Override
        public void bind(int position, T item) {
            super.bind(position, item);

            if(itemScale > 0){
                view.setTextScale(itemScale);
            }else {
                view.setTextScale(1f);
            }

            view.newBadgeView.setVisibility(View.GONE);

            // Null items have no text, and their icon depends on their position and on the
            // last-edit flag.
            if (item == null) {
                view.setTitle("", labelSelected);
                view.setIcon(position == 0 && lastEditEnabled ? getLastEditIconRes() : getCollectionIconRes());
            } else {
                String label = getLabel(item);
                view.setTitle(label, labelSelected);
                view.setIcon(-1);
            }

            view.setSelected(isSelectedPosition(position));

            // 46dp is the width kept for icon-only tabs and for labelled items whose label is
            // null.
            int itemWidth = ScreenUtils.dpToPx(46f);

            // The indicator is hidden first so that a recycled view never keeps it. It is then
            // shown again only on the selected labelled item.
            view.selectedView.setVisibility(View.GONE);
            if (item != null) {
                view.selectedView.setVisibility(isSelectedPosition(position) ? View.VISIBLE: View.GONE);

                String label = getLabel(item);
                Paint textPaint = view.titleView.getPaint();
                if(label != null) {
                    // Width is the measured text plus 30dp of padding. For example, if measureText
                    // returns 60 and dpToPx(30f) returns 90, the tab is 150px wide and the
                    // selected indicator is 150 minus dpToPx(4f).
                    itemWidth = (int)(textPaint.measureText(label) + ScreenUtils.dpToPx(30f));
                }

                ViewGroup.LayoutParams selectedLp = view.selectedView.getLayoutParams();
                selectedLp.width = itemWidth - ScreenUtils.dpToPx(4f);
                view.selectedView.setLayoutParams(selectedLp);
                if(view.newBadgeView.getVisibility() == View.VISIBLE){
                    itemWidth += ScreenUtils.dpToPx(12f);
                }
            }
            setItemWidth(view, itemWidth);
        }

        @Override
        protected void onItemClick(int position, T item) {
            // Passes true as the third argument. The returned value is ignored here, so any change
            // of selection is left to the interceptor.
            if(interceptor != null){
                interceptor.intercept(position, item, true);
            }
        }

        /**
         * Reuses the view's existing RecyclerView params, or creates WRAP_CONTENT by MATCH_PARENT
         * ones. It then overwrites the width and sets both margins to itemMargin.
         */
        public void setItemWidth(View view, int width) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            if (params == null) {
                params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            params.width = width;
            params.setMarginStart(itemMargin);
            params.setMarginEnd(itemMargin);
            view.setLayoutParams(params);
        }
    }
}
