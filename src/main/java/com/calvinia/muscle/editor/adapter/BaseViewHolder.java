/*
 * Base row holder whose bind routes the row's clicks and long clicks to overridable hooks.
 */
package com.calvinia.muscle.editor.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(int position, T item) {
        if (itemView == null) {
            return;
        }
        // Handlers capture the position and item of this bind. Long click returns true to consume
        // the event.
        itemView.setOnClickListener(v -> onItemClick(position, item));
        itemView.setOnLongClickListener(v -> {
            onItemLongClick(position, item);
            return true;
        });
    }

    protected void onItemClick(int position, T item) {
    }

    protected void onItemLongClick(int position, T item) {
    }

    /**
     * This T shadows the class T and is inferred from the caller's assignment.
     */
    protected final <T extends View> T findView(int id) {
        return (T) itemView.findViewById(id);
    }
}
