/*
 * Shows a list of media folders, each with a rounded cover, a name and an item count, and tracks
 * one selected index. A selection comes either from a row tap, which passes user=true to the
 * listener, or from the callSelect methods, which pass false. Both paths store the new index in
 * selectedPosition and then rebind the old and new rows. Rows read useAndroidQ when they are bound
 * to decide whether covers load from a content Uri or a file path, so rows bound before the flag
 * changes keep their old source.
 */
package com.prilaren.album.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners;
import com.prilaren.album.R;
import com.prilaren.album.bean.MediaFolder;

import java.util.List;

public class FoldersAdapter extends RecyclerView.Adapter
{
    private boolean useAndroidQ;
    private boolean showCamera;
    private List<MediaFolder> data;
    private FolderSelectListener selectListener;
    /**
     * Index of the selected row; -1 means nothing has been selected yet.
     */
    private int selectedPosition = -1;

    /**
     * Used by row taps: records the tapped row and rebinds the previously selected row and the new
     * one. It does not call the listener; the tap handler does that afterwards.
     */
    private void changeSelectPosition(int position)
    {
        int oldPosition = selectedPosition;
        selectedPosition = position;
        notifyItemChanged(oldPosition);
        notifyItemChanged(selectedPosition);
    }

    /**
     * Scales dp by the display density and adds 0.5 before truncating, so the result is rounded;
     * e.g. 4dp at density 2.75 gives 11.0 + 0.5 = 11.5, cast to 11.
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Selects row 0 and reports it with user=false. When the list is null or empty it does
     * nothing, and selectedPosition keeps its old value.
     */
    public void callSelectFirstItem()
    {
        if (data != null && data.size() > 0)
        {
            int oldPosition = selectedPosition;
            selectedPosition = 0;
            if (selectListener != null)
            {
                selectListener.onSelected(0, data.get(0), false);
            }
            notifyItemChanged(oldPosition);
            notifyItemChanged(selectedPosition);
        }
    }

    /**
     * Selects the first folder whose name equals the given one, and falls back to row 0 when the
     * name is null or matches nothing; e.g. with names [All, Camera, Screenshots], "Camera"
     * selects 1 and "Videos" selects 0. Returns false only when there is no data.
     */
    public boolean callSelectItem(String name)
    {
        if (data != null && data.size() > 0)
        {
            int index = 0;
            if (name != null)
            {
                for (int i = 0; i < data.size(); i++)
                {
                    if (name.equals(data.get(i).getName()))
                    {
                        index = i;
                        break;
                    }
                }
            }
            int oldPosition = selectedPosition;
            selectedPosition = index;
            if (selectListener != null)
            {
                Log.e("123456", "callSelectItem: ");
                selectListener.onSelected(selectedPosition, data.get(selectedPosition), false);
            }
            notifyItemChanged(oldPosition);
            notifyItemChanged(selectedPosition);
            return true;
        }
        Log.e("123456", "callSelectItem: data empty" );
        return false;
    }

    /**
     * Negative or out-of-range positions are ignored rather than throwing, so a caller may pass a
     * saved index that no longer exists.
     */
    public void callSelectPosition(int position)
    {
        if (position < 0) return;
        if (data != null && data.size() > position)
        {
            int oldPosition = selectedPosition;
            selectedPosition = position;
            if (selectListener != null)
            {
                selectListener.onSelected(selectedPosition, data.get(selectedPosition), false);
            }
            notifyItemChanged(oldPosition);
            notifyItemChanged(selectedPosition);
        }
    }

    public int getItemCount()
    {
        return data != null ? data.size() : 0;
    }

    /**
     * True when the folder has the same id as the folder in row 0.
     */
    public boolean isFirstItem(MediaFolder folder)
    {
        if (folder != null && data != null && data.size() > 0 && data.get(0).getId() == folder.getId())
        {
            return true;
        }
        return false;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        ItemHolder itemHolder = (ItemHolder) holder;
        final MediaFolder mediaFolder = data.get(position);
        itemHolder.bindData(position, mediaFolder);
    }

    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.album_item_folder, parent, false));
    }

    public void setData(List<MediaFolder> data)
    {
        this.data = data;
        notifyDataSetChanged();
    }

    public void setSelectListener(FolderSelectListener selectListener)
    {
        this.selectListener = selectListener;
    }

    public void setShowCamera(boolean showCamera)
    {
        this.showCamera = showCamera;
    }

    public void setUseAndroidQ(boolean useAndroidQ)
    {
        this.useAndroidQ = useAndroidQ;
    }

    public interface FolderSelectListener
    {
        /**
         * user is true for taps on a row and false for selections made through the callSelect
         * methods.
         */
        void onSelected(int position, MediaFolder mediaFolder, boolean user);
    }

    class ItemHolder extends RecyclerView.ViewHolder
    {
        private TextView nameTv;
        private TextView countTv;
        private ImageView coverIv;
        private ImageView selectIv;
        private GranularRoundedCorners granularRoundedCorners;

        public ItemHolder(View view)
        {
            super(view);
            coverIv = view.findViewById(R.id.iv_cover);
            nameTv = view.findViewById(R.id.tv_name);
            countTv = view.findViewById(R.id.tv_count);
            selectIv = view.findViewById(R.id.iv_selected);
            // The corner radius is computed once per holder as 4dp in pixels and reused for every
            // cover load.
            int radius = dp2px(view.getContext(), 4);
            granularRoundedCorners = new GranularRoundedCorners(radius, radius, radius, radius);
        }

        public void bindData(int position, MediaFolder folder)
        {
            // On this path, a folder whose buildUri returns null gets no Glide load at all.
            if (useAndroidQ)
            {
                if (folder.buildUri() != null)
                {
                    Glide.with(itemView.getContext()).load(folder.buildUri()).transform(granularRoundedCorners).into(coverIv);
                }
            }
            else
            {
                Glide.with(itemView.getContext()).load(folder.getFirstImagePath()).transform(granularRoundedCorners).into(coverIv);
            }
            nameTv.setText(folder.getName());
            // A folder named All with id -1 shows the string resource instead of its raw name.
            if ("All".equals(folder.getName()) && folder.getId() == -1) {
                nameTv.setText(R.string.all);
            }
            int count = folder.getImages().size();
            // For folderType 0 the shown count leaves out getExtraMediaCount entries; e.g. 12
            // images with 2 extra shows 10.
            if (folder.getFolderType() == 0) {
                count = count - folder.getExtraMediaCount();
            }
            countTv.setText("" + count);
            // The listener captures the position passed to this bind, so the row reports the index
            // it had when it was last bound.
            itemView.setOnClickListener(view -> {
                changeSelectPosition(position);
                if (selectListener != null)
                {
                    selectListener.onSelected(position, folder, true);
                }
            });
        }
    }
}
