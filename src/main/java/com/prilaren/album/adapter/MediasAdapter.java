/*
 * Shows a grid of photos and videos. Images load with Glide, while each video that has an id other
 * than -1 gets its thumbnail from a VideoThumbnailTask. These tasks are kept in tasks, one per
 * position. Each video view stores its task and position as view tags. On recycling, removeTask
 * reads those tags to cancel the task and drop it from the map, and releaseVideoThumbnailTasks
 * cancels whatever is left. Taps go to onSelected. When canPreview is set, long presses and the
 * preview icon go to onPreview. The flag setters take effect at the next bind.
 */
package com.prilaren.album.adapter;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.prilaren.album.R;
import com.prilaren.album.bean.AlbumMedia;
import com.prilaren.album.util.AlbumTimeUtil;
import com.prilaren.album.util.VideoThumbnailTask;

import jp.wasabeef.glide.transformations.CropTransformation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediasAdapter extends RecyclerView.Adapter
{
    /**
     * Tag keys for View.setTag(int, Object), which rejects keys whose top byte is below 2. Both -1
     * and -2 have a top byte of 0xFF, so they pass that check.
     */
    private static final int KEY_THUMB_TASK_TAG = -1;
    private static final int KEY_THUMB_POSITION_TAG = -2;

    private boolean useAndroidQ;
    private boolean highSize;
    private boolean canPreview;
    /**
     * Used when highSize is set: Glide caches both the source and the transformed image on disk
     * and decodes to 600x600 pixels.
     */
    private final RequestOptions highOptions = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .override(600, 600);
    private final RequestOptions normalOptions = new RequestOptions();
    private MediaSelectListener selectListener;
    private List<AlbumMedia> data;
    private final Map<Integer, VideoThumbnailTask> tasks = new HashMap<>(32);

    /**
     * Finds the first item with this path and reports it through onSelected with a null view.
     * Nothing is reported when the path is empty or not in the list.
     */
    public void callSelectItem(String path)
    {
        if (data != null && data.size() > 0 && !TextUtils.isEmpty(path))
        {
            int index = 0;
            for (AlbumMedia media : data)
            {
                if (path.equals(media.getPath()))
                {
                    if (selectListener != null)
                    {
                        selectListener.onSelected(index, media, null);
                    }
                    return;
                }
                // index counts the items before the match, so it equals the item's position in
                // data.
                index++;
            }
        }
    }

    public int getItemCount()
    {
        return data != null ? data.size() : 0;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        if (holder instanceof ItemHolder)
        {
            ItemHolder itemHolder = (ItemHolder) holder;
            AlbumMedia media = data.get(position);
            itemHolder.bindData(position, media);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.album_item_photo, parent, false));
    }

    /**
     * Runs when a row is handed back for reuse, so the thumbnail task started for the old item is
     * cancelled before the view shows another one.
     */
    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder)
    {
        super.onViewRecycled(holder);
        ItemHolder item = (ItemHolder) holder;
        item.removeTask();
    }

    /**
     * Cancels every task still in the map, allowing interruption, and empties the map. After this,
     * a video bound again starts a new task because its position is no longer a key.
     */
    public void releaseVideoThumbnailTasks()
    {
        for (VideoThumbnailTask task : tasks.values())
        {
            task.cancel(true);
        }
        tasks.clear();
    }

    public void setCanPreview(boolean canPreview)
    {
        this.canPreview = canPreview;
    }

    public void setData(List<AlbumMedia> data)
    {
        this.data = data;
        notifyDataSetChanged();
    }

    public void setHighSize(boolean highSize)
    {
        this.highSize = highSize;
    }

    public void setSelectListener(MediaSelectListener selectListener)
    {
        this.selectListener = selectListener;
    }

    public void setUseAndroidQ(boolean useAndroidQ)
    {
        this.useAndroidQ = useAndroidQ;
    }

    /**
     * Same search as the path version, but compares the Uri's string form with each item's uri
     * field.
     */
    public void callSelectItem(Uri contentUri)
    {
        if (data != null && data.size() > 0 && contentUri != null)
        {
            int index = 0;
            for (AlbumMedia media : data)
            {
                if (contentUri.toString().equals(media.uri))
                {
                    if (selectListener != null)
                    {
                        selectListener.onSelected(index, media, null);
                    }
                    return;
                }
                index++;
            }
        }
    }

    public interface MediaSelectListener
    {
        /**
         * view is the tapped row, or null when the selection comes from callSelectItem.
         */
        void onSelected(int position, AlbumMedia media, View view);

        void onPreview(int position, AlbumMedia media, ImageView imageView);
    }

    class ItemHolder extends RecyclerView.ViewHolder
    {
        private ImageView photoIv;
        private TextView durationTv;
        private ImageView previewIv;
        private ImageView tryIv;

        public ItemHolder(View view)
        {
            super(view);
            photoIv = view.findViewById(R.id.iv_photo);
            durationTv = view.findViewById(R.id.rv_duration);
            previewIv = view.findViewById(R.id.iv_preview);
            tryIv = view.findViewById(R.id.iv_try);
        }

        private void onClickItem(int position, AlbumMedia media) {
            itemView.setOnClickListener(view -> {
                if (selectListener != null)
                {
                    selectListener.onSelected(position, media, view);
                }
            });

            // The long-press listener is attached only when previews are enabled at bind time.
            // canPreview is checked again inside, so turning it off later still stops previews
            // from that listener.
            if (canPreview) {
                itemView.setOnLongClickListener(view -> {
                    if (canPreview && selectListener != null)
                    {
                        selectListener.onPreview(position, media, photoIv);
                    }
                    return true;
                });
            }
        }

        private void onClickPreview(int position, AlbumMedia albumMedia) {
            if (!canPreview) {
                return;
            }
            previewIv.setOnClickListener(v -> {
                if (canPreview && selectListener != null)
                {
                    selectListener.onPreview(position, albumMedia, photoIv);
                }
            });
        }

        public void bindData(int position, AlbumMedia media)
        {
            // Videos whose id is -1 fall through to the Glide branch below, like images.
            if (media.isVideo() && media.id != -1)
            {
                VideoThumbnailTask task;
                // A task already stored for this position is reused rather than restarted. Only
                // its crop mode and this view's tags are refreshed, so removeTask on this holder
                // can still find it.
                if (!tasks.containsKey(position))
                {
                    task = new VideoThumbnailTask(photoIv, media.id);
                    task.setTopCrop(media.topCrop);
                    photoIv.setTag(KEY_THUMB_TASK_TAG, task);
                    photoIv.setTag(KEY_THUMB_POSITION_TAG, position);
                    tasks.put(position, task);
                    task.execute();
                }
                else
                {
                    task = tasks.get(position);
                    task.setTopCrop(media.topCrop);
                    photoIv.setTag(KEY_THUMB_TASK_TAG, task);
                    photoIv.setTag(KEY_THUMB_POSITION_TAG, position);
                }
            }
            else
            {
                if (media.topCrop) {
                    // Crops to 600x600 pixels anchored at the top, so a tall image keeps its upper
                    // part.
                    CropTransformation topCrop = new CropTransformation(600, 600, CropTransformation.CropType.TOP);
                    // With useAndroidQ the image is read through its content Uri; otherwise it is
                    // read through its file path.
                    Glide.with(itemView.getContext())
                        .load(useAndroidQ ? media.buildUri() : media.getPath())
                        .transform(topCrop)
                        .into(photoIv);
                } else {
                    Glide.with(itemView.getContext())
                        .load(useAndroidQ ? media.buildUri() : media.getPath())
                        .apply(highSize ? highOptions : normalOptions)
                        .into(photoIv);
                }
            }
            if (media.isVideo()) {
                durationTv.setText(AlbumTimeUtil.parseDurationMS(media.getDuration()));
                durationTv.setVisibility(View.VISIBLE);
            } else {
                durationTv.setVisibility(View.GONE);
            }
            // tryIv is shown only for items whose model flag is set.
            tryIv.setVisibility(media.model ? View.VISIBLE : View.GONE);
            previewIv.setVisibility(canPreview ? View.VISIBLE : View.GONE);
            onClickItem(position, media);
            onClickPreview(position, media);
        }

        public void removeTask()
        {
            // Clears the image first, so a reused view does not briefly show the previous item.
            photoIv.setImageDrawable(null);
            Object task = photoIv.getTag(KEY_THUMB_TASK_TAG);
            Object key = photoIv.getTag(KEY_THUMB_POSITION_TAG);
            if (task instanceof VideoThumbnailTask)
            {
                ((VideoThumbnailTask) task).cancel(true);
            }
            if (key instanceof Integer)
            {
                tasks.remove((Integer) key);
            }
        }
    }
}
