/*
 * Holds the list of picked media and shows each item with its thumbnail, a duration label for
 * videos and a delete icon. Tapping delete only reports the item to PhotoClickListener; nothing is
 * removed until the caller invokes removeData. The list is changed through the synchronized
 * addData, removeData and getNotEmptyData. addData and removeData trigger a full rebind because
 * the edge margins depend on which row is first and which is last.
 */
package com.prilaren.album.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.prilaren.album.R;
import com.prilaren.album.bean.AlbumMedia;
import com.prilaren.album.util.AlbumPxUtil;
import com.prilaren.album.util.AlbumTimeUtil;

import java.util.ArrayList;

public class SelectedAdapter extends RecyclerView.Adapter
{
    private ArrayList<AlbumMedia> data;
    private PhotoClickListener clickListener;

    /**
     * True when position is the last index; false for a null or empty list.
     */
    private boolean isLastItem(int position)
    {
        return data != null && data.size() > 0 && (data.size() - 1) == position;
    }

    public synchronized void addData(AlbumMedia media)
    {
        if (data == null)
        {
            data = new ArrayList<>();
        }
        data.add(media);
        // Uses a full refresh rather than an insert notification, so the previous last item is
        // rebound and loses its 2dp right margin.
        notifyDataSetChanged();
    }

    public int getItemCount()
    {
        return data != null ? data.size() : 0;
    }

    /**
     * Creates the list on first use and returns the adapter's own list, so changes made to it are
     * seen by the adapter without a notify call.
     */
    public synchronized ArrayList<AlbumMedia> getNotEmptyData()
    {
        if (data == null)
        {
            data = new ArrayList<>();
        }
        return data;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        ItemHolder itemHolder = (ItemHolder) holder;
        itemHolder.bindData(position, data.get(position));
    }

    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.album_item_select, parent, false));
    }

    public synchronized void removeData(int position)
    {
        if (data != null && data.size() > 0)
        {
            // ArrayList.remove throws IndexOutOfBoundsException for a position outside the list.
            data.remove(position);
            notifyDataSetChanged();
        }
    }

    public void setClickListener(PhotoClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    public interface PhotoClickListener
    {
        /**
         * postion is the index the row had at its last bind.
         */
        void onDelete(int postion, AlbumMedia media);
    }

    class ItemHolder extends RecyclerView.ViewHolder
    {
        private ImageView photoIv;
        private ImageView deleteIv;
        private TextView durationTv;

        public ItemHolder(View view)
        {
            super(view);
            photoIv = view.findViewById(R.id.iv_photo);
            deleteIv = view.findViewById(R.id.iv_delete);
            durationTv = view.findViewById(R.id.rv_duration);
        }

        public void bindData(int position, AlbumMedia media)
        {
            Glide.with(itemView.getContext()).load(media.getPath()).into(photoIv);
            if (media.isVideo()) {
                durationTv.setText(AlbumTimeUtil.parseDurationMS(media.getDuration()));
                durationTv.setVisibility(View.VISIBLE);
            } else {
                durationTv.setVisibility(View.GONE);
            }

            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            // The first item gets a 2dp left margin and the last item a 2dp right margin; a single
            // item gets both.
            lp.leftMargin = AlbumPxUtil.dp2px(itemView.getContext(), position == 0 ? 2 : 0);
            lp.rightMargin = AlbumPxUtil.dp2px(itemView.getContext(), isLastItem(position) ? 2 : 0);
            itemView.setLayoutParams(lp);
            deleteIv.setOnClickListener(view -> {
                if (clickListener != null)
                {
                    clickListener.onDelete(position, media);
                }
            });
        }
    }
}
