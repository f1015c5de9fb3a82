/*
 * Adapter base that keeps one selected item, tracked as an object in selected and separately as an
 * index in selectedPosition. Only the rows whose state changes are rebound. Subclass holders read
 * isSelected or isSelectedPosition when bound, and an optional SelectInterceptor can veto
 * selection.
 */
package com.calvinia.muscle.editor.adapter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class SingleSelectAdapter<T> extends RecyclerView.Adapter<BaseViewHolder<T>> {
    // 数据
    protected List<T> items;
    // 选中的item
    protected T selected;
    // 选中的position
    protected int selectedPosition = -1;
    // 选择拦截器
    protected SelectInterceptor<T> interceptor;

    /**
     * Looks up both rows before switching, then redraws each. When the new item is already
     * selected, the second redraw is skipped so the row is not notified twice.
     */
    protected void updateSelection(T newSelected) {
        int oldPosition = indexOf(selected);
        int newPosition = selected == newSelected ? -1 : indexOf(newSelected);
        this.selected = newSelected;
        if (oldPosition != -1) {
            notifyItemChanged(oldPosition);
        }
        if (newPosition != -1) {
            notifyItemChanged(newPosition);
        }
    }

    /**
     * Tracks positions independently of selected. Both the old and the new index are redrawn.
     */
    public void changeSelectPosition(int newPosition) {
        if (newPosition == selectedPosition) {
            return;
        }
        int oldPos = selectedPosition;
        selectedPosition = newPosition;
        notifyItemChanged(oldPos);
        notifyItemChanged(selectedPosition);
    }

    /**
     * Compares by reference, so an equal but distinct object is not found. Returns -1 for a null
     * list or item.
     */
    public int indexOf(T item) {
        if (items == null || item == null) {
            return -1;
        }
        for (int index = 0; index < items.size(); index++) {
            if (items.get(index) == item) {
                return index;
            }
        }
        return -1;
    }

    public List<T> getItems() {
        return items;
    }

    public T getSelected() {
        return selected;
    }

    public boolean isSelected(T item) {
        return selected == item;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * 该position是否是选中的
     */
    public boolean isSelectedPosition(final int position) {
        return selectedPosition == position;
    }

    public void notifyItem(int position) {
        notifyItemChanged(position);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder<T> holder, int position) {
        T item = items.get(position);
        holder.bind(position, item);
    }

    public void select(T item) {
        if (selected == item) {
            return;
        }
        updateSelection(item);
    }

    public void setInterceptor(SelectInterceptor<T> interceptor) {
        this.interceptor = interceptor;
    }

    /**
     * The list is kept by reference. Only the position selection is cleared, while selected stays
     * as it was.
     */
    public void setData(List<T> items) {
        this.items = items;
        this.selectedPosition = -1;
        notifyDataSetChanged();
    }

    public interface SelectInterceptor<T> {
        /**
         * @return true时会选中该Item，否则不会选中
         */
        boolean intercept(int position, T item, boolean trigger);
    }
}
