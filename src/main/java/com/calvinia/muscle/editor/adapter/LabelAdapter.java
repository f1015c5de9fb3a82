/*
 * Shows each item as an EditorTabView with text and an optional drawable; subclasses supply both
 * through getText and getIconRes. Every row shares the same width and margin, and the text scale
 * follows the scale field. The selection is kept by item through the base class's updateSelection,
 * and the interceptor gates each change. A click selects the item when there is no interceptor or
 * when the interceptor accepts it. select2 changes the selection only when an interceptor exists
 * and accepts the item.
 */
package com.calvinia.muscle.editor.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.EditorTabView;

import java.util.List;

public abstract class LabelAdapter<T> extends SingleSelectAdapter<T> {

    /**
     * Width applied to every row by setItemWidth. Defaults to WRAP_CONTENT.
     */
    protected int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    protected int margin = ScreenUtils.dpToPx(2.5f);
    /**
     * Any value of 0 or less makes bind use a text scale of 1f.
     */
    protected float scale = -1.0f;
    /**
     * Never changed inside this class. It is passed to setTitle as the bold flag.
     */
    private boolean boldText = false;

    public LabelAdapter() {
        Color.parseColor("#595959");
    }

    @Override
    public LabelHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        EditorTabView tabView = new EditorTabView(parent.getContext());
        return new LabelHolder(tabView);
    }

    // Selects only when an interceptor is set and accepts the item
    public void select2(T item) {
        if (items == null) return;
        // The range check rejects both a missing item (index -1) and an index past the end of the
        // list. This call passes false as the interceptor's third argument, where clicks pass
        // true.
        int position = indexOf(item);
        if (position < 0 || position >= items.size()) return;
        if (interceptor != null && interceptor.intercept(position, items.get(position), false)) {
            updateSelection(items.get(position));
        }
    }

    protected abstract int getIconRes(T item);

    protected abstract String getText(T item);

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public void setData(List<T> list) {
        super.setData(list);
    }

    class LabelHolder extends BaseViewHolder<T> {

        private EditorTabView labelView;

        public LabelHolder(EditorTabView labelView) {
            super(labelView);
            this.labelView = labelView;
        }

        @Override
        public void bind(int position, T item) {
            super.bind(position, item);

            if(scale > 0){
                labelView.setTextScale(scale);
            }else {
                labelView.setTextScale(1f);
            }

            labelView.setTitle(getText(item), boldText);
            int iconRes = getIconRes(item);
            // -1 means "no icon". In that case the drawable and its padding are reset to 0, so a
            // recycled view drops its earlier icon. Any other value gets 2dp of padding.
            if (iconRes != -1) {
                labelView.setTextDrawable(iconRes);
                labelView.setTextDrawablePadding(ScreenUtils.dpToPx(2f));
            } else {
                labelView.setTextDrawable(0);
                labelView.setTextDrawablePadding(0);
            }
            labelView.setSelected(isSelected(item));
            setItemWidth(labelView);
        }

        @Override
        protected void onItemClick(int position, T item) {
            // A click on the item that is already selected does nothing, and the interceptor is
            // not consulted.
            if (isSelected(item)) return;
            if (interceptor == null || interceptor.intercept(position, item, true)) {
                updateSelection(item);
            }
        }

        /**
         * Creates WRAP_CONTENT-high params if the view has none, otherwise overwrites only the
         * width. Both margins are then set from margin.
         */
        public void setItemWidth(View view) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            if (params == null) params = new RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            else params.width = width;
            params.setMarginStart(margin);
            params.setMarginEnd(margin);
            view.setLayoutParams(params);
        }

    }

}
