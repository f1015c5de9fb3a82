/*
 * Flattens sticker groups into one list, stickers, which backs the RecyclerView. A null entry is
 * shown as a screen-wide EmptyHolder, and a sticker as a StickerHolder. groupAt and isGroupHeader
 * find a position's group by walking groups and subtracting each group's size, so they rely on
 * stickers matching the order setData built. Selection is kept by sticker name in selectedSticker.
 * setSelected refreshes only the old row and the new row. Taps and long presses are handed to a
 * StickerListener.
 */
package com.calvinia.muscle.editor.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.calvinia.muscle.editor.bean.StickerBean;
import com.calvinia.muscle.editor.bean.StickerGroup;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.manager.StickerManager;
import com.calvinia.muscle.editor.manager.VipManager;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.utils.download.DownloadState;
import com.calvinia.muscle.editor.image2.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<StickerGroup> groups = new ArrayList<>();
    public List<StickerBean> stickers = new ArrayList<>();
    /**
     * Names whose cover spinner has already been started. Nothing in this class removes a name.
     */
    public Set<String> loadingNames = new HashSet<>();
    public StickerGroup selectedGroup;
    public StickerBean selectedSticker;
    public StickerListener listener;
    /**
     * While this or isSearching is set, isGroupHeader treats only index 0 as a header. setData
     * clears both flags.
     */
    public boolean isFiltered;
    public boolean isSearching;

    /**
     * Looked up by ItemType ordinal, so STICKER (0) maps to item_sticker and NONE (1) maps to
     * item_collection. The enum and this list must stay in the same order.
     */
    private List<Integer> viewLayouts = Arrays.asList(
            R.layout.item_sticker,
            R.layout.item_collection);

    private enum ItemType {
        STICKER,
        NONE
    }

    public int indexOfSelected() {
        if (selectedSticker == null || stickers == null) return -1;
        for (int i = 0; i < stickers.size(); i++) {
            // Returns the first row whose non-empty name equals the selected sticker's name. Null
            // rows and rows with empty names never match.
            if (stickers.get(i) != null && !TextUtils.isEmpty(stickers.get(i).name) && selectedSticker != null && stickers.get(i).name.equals(selectedSticker.name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Walks the groups and subtracts each group's size. For groups of sizes 3 and 4, index 5 gives
     * 5 and then 2, so the second group is returned. Groups whose sticker list is null are skipped
     * and take up no positions. An index past the end, or a negative one, gives null.
     */
    public StickerGroup groupAt(int index) {
        int groupSum = index;
        for (StickerGroup group : groups) {
            if (group.stickers == null) continue;
            if (groupSum < group.stickers.size() && groupSum >= 0) {
                return group;
            }
            if (groupSum < 0) return null;
            groupSum -= group.stickers.size();
        }
        return null;
    }

    /**
     * A position is a header when it equals the total size of the groups before it. For groups of
     * sizes 3 and 4, the headers are 0 and 3, and 7 returns false because the loop ends after the
     * last group. When filtered or searching, only 0 counts as a header.
     */
    public boolean isGroupHeader(int index) {
        if (index == 0) return true;
        if (isFiltered || isSearching) return false;
        int groupSum = index;
        for (StickerGroup group : groups) {
            if (groupSum == 0) return true;
            if (groupSum < 0) return false;
            if (group.stickers != null) {
                groupSum -= group.stickers.size();
            }
        }
        return false;
    }

    public void setListener(StickerListener listener) {
        this.listener = listener;
    }

    /**
     * Both rows are found by name before selectedSticker is replaced, so each row can be redrawn.
     * A row that is not found is not refreshed. Passing null clears the selection.
     */
    public void setSelected(StickerBean item) {
        int oldIndex = -1;
        int newIndex = -1;
        for (int i = 0; i < stickers.size(); i++) {
            if (stickers.get(i) == null || TextUtils.isEmpty(stickers.get(i).name)) continue;
            if (selectedSticker != null && stickers.get(i).name.equals(selectedSticker.name)) {
                oldIndex = i;
            }
            if (item != null && stickers.get(i).name.equals(item.name)) {
                newIndex = i;
            }
        }
        selectedSticker = item;
        if (oldIndex > -1 && oldIndex < getItemCount()) {
            notifyItemChanged(oldIndex);
        }
        if (newIndex > -1 && newIndex < getItemCount()) {
            notifyItemChanged(newIndex);
        }
    }

    @Override
    public int getItemCount() {
        return stickers.size();
    }

    @Override
    public int getItemViewType(int position) {
        ItemType type = null;
        // Null entries in stickers become empty rows; every other entry is a sticker row.
        if (stickers.get(position) == null) {
            type = ItemType.NONE;
        } else {
            type = ItemType.STICKER;
        }
        return type.ordinal();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // EmptyHolder rows have nothing to bind.
        if (holder instanceof StickerHolder) {
            StickerHolder stickerHolder = (StickerHolder) holder;
            stickerHolder.bind(position, stickers.get(position));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewLayouts.get(viewType), parent, false);
        // The empty row is stretched to the full screen width.
        if (viewType == ItemType.NONE.ordinal()) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = ScreenUtils.getScreenWidth();
            view.setLayoutParams(layoutParams);
            return new EmptyHolder(view);
        }
        return new StickerHolder(view, this);
    }

    /**
     * Keeps the given list itself as groups and rebuilds stickers by joining each group's stickers
     * in order. Groups with a null list add nothing. The search and filter flags are reset.
     */
    public void setData(List<StickerGroup> newGroups) {
        isFiltered = false;
        isSearching = false;
        groups = newGroups;
        stickers.clear();
        for (StickerGroup group : newGroups) {
            if (group.stickers != null) {
                stickers.addAll(group.stickers);
            }
        }
        notifyDataSetChanged();
    }


    // Item Holder
    class StickerHolder extends BaseViewHolder<StickerBean> {

        private final TextView nameText;
        private final ImageView coverView;
        private final ImageView downloadIcon;
        private final ImageView downloadingIcon;
        private final ImageView proIcon;
        private final View maskView;
        private final ImageView adjustIcon;

        private final ImageView coverLoading;
        private final StickerAdapter adapter;
        private final View colorBar;

        public StickerHolder(View itemView, StickerAdapter adapter) {
            super(itemView);
            this.adapter = adapter;

            nameText = itemView.findViewById(R.id.tv_name);
            coverView = itemView.findViewById(R.id.iv_cover);
            downloadIcon = itemView.findViewById(R.id.iv_download);
            downloadingIcon = itemView.findViewById(R.id.iv_downloading);
            coverLoading = itemView.findViewById(R.id.iv_cover_loading);
            proIcon = itemView.findViewById(R.id.iv_pro);
            maskView = itemView.findViewById(R.id.view_mask);
            adjustIcon = itemView.findViewById(R.id.iv_adjust);
            colorBar = itemView.findViewById(R.id.tv_bot_color);
            ConstraintLayout layout = itemView.findViewById(R.id.cl_container);
        }

        /**
         * Spins the view around its centre at one turn per second for 1000 repeats. Any earlier
         * animation is cleared first so that spins do not stack.
         */
        private void startSpin(View view) {
            view.clearAnimation();
            Animation animation = new RotateAnimation(
                    0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(1000);
            animation.setRepeatCount(1000);
            view.startAnimation(animation);
        }

        @Override
        public void bind(int position, StickerBean item) {
            super.bind(position, item);

            StickerGroup group = groupAt(position);
            StickerManager.getDownloadState(item);
            String coverUrl = StickerManager.getCoverPath(item);
            // The cover spinner starts only the first time a name is bound. Rebinding the same
            // name does not show it again.
            if (!adapter.loadingNames.contains(item.name)) {
                adapter.loadingNames.add(item.name);
                coverLoading.setVisibility(View.VISIBLE);
                startSpin(coverLoading);
            }
            ImageLoader loader = ImageLoader.ofUrl(coverUrl);
            loader.withListener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Stops and hides the spinner once the cover is ready. Returning false
                            // lets Glide still put the image into coverView. On failure the
                            // spinner stays.
                            if (coverLoading != null) {
                                coverLoading.clearAnimation();
                                coverLoading.setVisibility(View.GONE);
                            }
                            return false;
                        }
                    });
            loader.into(coverView);

            // Three states: downloaded shows no icon, downloading shows a spinning icon, and
            // anything else shows the download icon.
            if (item.downloadState == DownloadState.SUCCESS) {
                downloadingIcon.setVisibility(View.GONE);
                downloadIcon.setVisibility(View.GONE);
                downloadingIcon.clearAnimation();
            } else if (item.downloadState == DownloadState.ING) {
                startSpin(downloadingIcon);
                downloadingIcon.setVisibility(View.VISIBLE);
                downloadIcon.setVisibility(View.GONE);
            } else {
                downloadingIcon.setVisibility(View.GONE);
                downloadingIcon.clearAnimation();
                downloadIcon.setVisibility(View.VISIBLE);
            }

            // The tint is applied only when the row belongs to a group and has a colour string.
            // Color.parseColor throws IllegalArgumentException if the string cannot be parsed.
            if (group != null && !TextUtils.isEmpty(item.colorStr)) {
                int color = Color.parseColor(item.colorStr);
                colorBar.setBackgroundColor(color);
                maskView.setBackgroundColor(color);
            }

            // name
            nameText.setText(item.getDisplayNameByLanguage());
            // vip
            proIcon.setVisibility(item.proBean() && !VipManager.getInstance().isVip() ? View.VISIBLE : View.GONE);
            // selected
            boolean isSelected = selectedSticker != null && item.name.equals(selectedSticker.name);
            // The selected row shows the adjust icon and the tinted mask.
            adjustIcon.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            maskView.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            updateMargin(position);
        }

        public void updateMargin(int position) {
            boolean isGroupHeader = isGroupHeader(position);
            ((RecyclerView.LayoutParams) itemView.getLayoutParams()).leftMargin = isGroupHeader ? ScreenUtils.dpToPx(1.5f) * 5 : 0;
            itemView.requestLayout();
        }

        @Override
        protected void onItemClick(int position, StickerBean item) {
            if (adapter.listener != null) {
                // A tap on the sticker that is already selected calls onReselected; any other tap
                // calls onItemSelected. Without a listener, taps are ignored.
                if (item != null && selectedSticker != null && item.name.equals(selectedSticker.name)) {
                    adapter.listener.onReselected();
                } else {
                    adapter.listener.onItemSelected(item);
                }
            }
        }

        @Override
        protected void onItemLongClick(int position, StickerBean item) {
            if (adapter.listener != null) {
                adapter.listener.onItemLongClick(position, item);
            }
        }
    }

    protected class EmptyHolder extends RecyclerView.ViewHolder {

        public EmptyHolder(@NonNull View itemView) {
            super(itemView);
        }

    }

    /**
     * Receives taps and long presses on sticker rows. Selection itself is shown only after
     * setSelected is called.
     */
    public interface StickerListener {
        void onItemSelected(StickerBean item);

        void onReselected();

        void onItemLongClick(int position, StickerBean stickerBean);

    }

}
