/*
 * Keeps a queue of CropImageView instances for reuse as thumbnails. obtain hands out a pooled view
 * or creates a new CENTER_CROP one, and recycle takes back only views detached from a parent,
 * dropping them once maxSize is reached. Every public method is synchronized on the pool. Recycled
 * views are not reset, so an obtained view may still hold an earlier bitmap and crop rect.
 */
package com.calvinia.muscle.editor.view.seekbar;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

/**
 * Pool of reusable CropImageView thumbnails, bounded by a maximum size.
 */
public class ThumbViewPool {
    private final Queue<CropImageView> pool = new ArrayDeque<>();
    private final int maxSize;
    private Context context;

    /**
     * Prefill ignores maxSize; for example, an initial size of 5 with a maximum of 3 starts with 5
     * views, and recycle adds nothing back until the pool drops below 3.
     */
    public ThumbViewPool(Context context, int fillInitialSize, int maxPoolSize) {
        this.context = context;
        maxSize = maxPoolSize;
        prefill(fillInitialSize);
    }

    private synchronized void prefill(int size) {
        for (int i = 0; i < size; i++) {
            pool.add(obtain());
        }
    }

    public synchronized void clear() {
        pool.clear();
    }

    public synchronized CropImageView obtain() {
        if (!pool.isEmpty()) {
            return pool.poll();
        } else {
            CropImageView view = new CropImageView(context);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return view;
        }
    }

    public synchronized void recycle(CropImageView view) {
        if (view.getParent() != null) {
            Log.e("ThumbViewPool", "recycle: view has parent, can not recycle");
            return;
        }
        // A view refused because the pool is full is simply not kept.
        if (pool.size() < maxSize) {
            pool.add(view);
        }
    }

    public synchronized void recycleAll(List<CropImageView> views) {
        if (views == null || views.isEmpty()) {
            return;
        }
        for (int i = 0; i < views.size(); i++) {
            recycle(views.get(i));
        }
    }
}
