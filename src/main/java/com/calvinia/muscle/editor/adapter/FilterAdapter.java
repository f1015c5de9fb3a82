/*
 * Horizontal filter picker backed by a flat filters list built from one of three sources: grouped
 * data via setData, search results, or a flat filtered list. In grouped mode the groups list gives
 * the boundaries that groupAt, isGroupStart and isGroupEnd find by subtracting each group's size
 * from the position. A null entry in filters stands for an empty result and is drawn with the
 * collection layout at full screen width. Each filter row loads its cover through ImageLoader and
 * shows download state and selection from selectedFilter. Taps are reported to the
 * OnFilterSelectListener.
 */
package com.calvinia.muscle.editor.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.bean.FilterBean;
import com.calvinia.muscle.editor.bean.FilterGroup;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.manager.FilterManager;
import com.calvinia.muscle.editor.manager.VipManager;
import com.calvinia.muscle.editor.util.NetworkUtil;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.ToastUtils;
import com.calvinia.muscle.editor.image2.ImageLoader;
import com.calvinia.muscle.editor.utils.download.DownloadState;
import com.calvinia.muscle.editor.view.RoundConstraintLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 滤镜选择
 */
public class FilterAdapter extends RecyclerView.Adapter {
    /**
     * Matches by name, not identity, and skips null placeholders. Returns -1 for null or unmatched
     * input.
     */
    public int indexOf(FilterBean filterBean) {
        if (filterBean == null) {
            return -1;
        }
        for (int i = 0; i < filters.size(); i++) {
            FilterBean bean = filters.get(i);
            if (bean != null && bean.name.equals(filterBean.name)) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Walks groups, subtracting sizes until the position falls inside one. With sizes 3 and 4,
     * position 5 becomes 2 and lands in the second group. Negative or too-large positions return
     * null, and groups with null filters are skipped.
     */
    public FilterGroup groupAt(int position) {
        for (FilterGroup group : groups) {
            if (group.filters == null) {
                continue;
            }
            if (position < group.filters.size() && position >= 0) {
                return group;
            }
            if (position < 0) {
                break;
            }
            position -= group.filters.size();
        }
        return null;
    }
    
    /**
     * Position 0 always starts a group. In grouped mode a position starts a group when subtracting
     * the sizes of the groups before it reaches exactly 0. With sizes 3 and 4, position 3 becomes
     * 0 on the second pass. Search and flat modes have no other starts.
     */
    public boolean isGroupStart(int position) {
        if (position == 0) {
            return true;
        }
        // 分组显示时，判断是否为组起始位置
        if (!isSearching && !isFlatList) {
            for (FilterGroup group : groups) {
                if (position == 0) {
                    return true;
                }
                if (position < 0) {
                    break;
                }
                if (group.filters != null) {
                    position -= group.filters.size();
                }
            }
        }
        
        return false;
    }
    
    @Override
    public int getItemCount() {
        return filters.size();
    }
    
    /**
     * Null entries are the empty-result placeholder. The ordinals also serve as indexes into
     * itemLayoutIds.
     */
    @Override
    public int getItemViewType(int position) {
        if (filters.get(position) == null) {
            return ItemType.NONE.ordinal();
        }
        
        return ItemType.FILTER.ordinal();
    }
    
    /**
     * Mirrors isGroupStart but checks the last index of each group. With sizes 3 and 4, position 6
     * fails against 2, becomes 3 and matches the second group's last index. Always false in search
     * or flat mode.
     */
    public boolean isGroupEnd(int position) {
        // 分组显示时，判断是否为组结束位置
        if (!isSearching && !isFlatList) {
            for (FilterGroup group : groups) {
                if (group.filters == null) {
                    continue;
                }
                if (position == group.filters.size() - 1) {
                    return true;
                }
                if (position < 0) {
                    break;
                }
                position -= group.filters.size();
            }
        }
        return false;
    }
    
    public interface OnFilterSelectListener {
        void onSelect(FilterBean bean);
    }
    
    /**
     * Ordinal order must match itemLayoutIds: FILTER uses the first layout, NONE the second.
     */
    private enum ItemType {
        FILTER,
        NONE,
    }
    
    /**
     * Assigned by setData as the caller's own list and used for group boundary lookups.
     */
    public List<FilterGroup> groups = new ArrayList<>();
    /**
     * The rows actually displayed. May hold a single null placeholder.
     */
    public List<FilterBean> filters = new ArrayList<>();
    /**
     * Names whose cover spinner has already been started, so later binds of the same name skip it.
     */
    public Set<String> loadedNames = new HashSet<>();
    public FilterGroup currentGroup;
    
    // 是否为搜索结果显示
    private boolean isSearching = false;
    // 是否为平铺显示
    private boolean isFlatList = false;
    
    private boolean collectSelected = false;
    
    public OnFilterSelectListener listener;
    
    /**
     * Set once the offline toast has appeared so later binds do not repeat it.
     */
    private boolean netErrorShown = false;
    
    /**
     * Compared by name when binding and on click to mark and skip the current filter.
     */
    public FilterBean selectedFilter;
    
    /**
     * Indexed by view type ordinal. switchToImageLayout swaps the filter layout while the
     * placeholder layout stays.
     */
    private List<Integer> itemLayoutIds = Arrays.asList(R.layout.item_filter, R.layout.item_collection);
    
    /**
     * Switches to search mode, which turns off group boundaries. An empty result leaves a single
     * null row so the placeholder shows.
     */
    public void submitSearchResults(List<FilterBean> searchResults) {
        this.isSearching = true;
        this.isFlatList = false;
        filters.clear();
        filters.addAll(searchResults);
        //如果没有搜索到结果,插入一个null
        if (searchResults.isEmpty()) {
            filters.add(null);
        }
        notifyDataSetChanged();
    }
    
    /**
     * Affects only holders created afterward, since existing rows are not refreshed here.
     */
    public void switchToImageLayout() {
        itemLayoutIds = Arrays.asList(R.layout.item_image_filter, R.layout.item_collection);
    }
    
    /**
     * Works like search results but is flagged as a flat list. Both modes turn off grouping.
     */
    public void showFlatResults(List<FilterBean> filtered) {
        isSearching = false;
        isFlatList = true;
        filters.clear();
        filters.addAll(filtered);
        if (filtered.isEmpty()) {
            filters.add(null);
        }
        notifyDataSetChanged();
    }
    
    public void setOnFilterSelectListener(OnFilterSelectListener listener) {
        this.listener = listener;
    }
    
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Filter rows bind their item. The placeholder row only gets its selected state from
        // collectSelected.
        if (holder instanceof FilterViewHolder) {
            ((FilterViewHolder) holder).bind(position, filters.get(position));
        } else if (holder instanceof CollectViewHolder) {
            ((CollectViewHolder) holder).collectView.setSelected(!collectSelected);
        }
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The placeholder row is widened to the screen width so it fills the strip.
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutIds.get(viewType), parent, false);
        if (viewType == ItemType.NONE.ordinal()) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = ScreenUtils.getScreenWidth();
            view.setLayoutParams(params);
            return new CollectViewHolder(view);
        } else {
            return new FilterViewHolder(view, this);
        }
    }
    
    /**
     * A null list is ignored and the current rows stay. Otherwise the groups are flattened in
     * order into filters, skipping groups with null filters, and grouped mode is restored.
     */
    public void setData(List<FilterGroup> groups) {
        if (groups == null) {
            return;
        }
        isSearching = false;
        isFlatList = false;
        this.groups = groups;
        this.filters.clear();
        for (FilterGroup group : groups) {
            if (group.filters != null) {
                this.filters.addAll(group.filters);
            }
        }
        notifyDataSetChanged();
    }
    
    class FilterViewHolder extends BaseViewHolder<FilterBean> {
        private TextView nameView;
        private ImageView coverView;
        private ImageView loadingView;
        private ImageView proView;
        private View maskView;
        private ImageView adjustView;
        private View colorView;
        private RoundConstraintLayout container;
        private ImageView downloadingView;
        private ImageView downloadView;
        private FilterAdapter adapter;
        private ImageView collectedView;
        
        public FilterViewHolder(View itemView, FilterAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            nameView = itemView.findViewById(R.id.tv_name);
            coverView = itemView.findViewById(R.id.iv_cover);
            downloadView = itemView.findViewById(R.id.iv_download);
            downloadingView = itemView.findViewById(R.id.iv_downloading);
            loadingView = itemView.findViewById(R.id.iv_cover_loading);
            proView = itemView.findViewById(R.id.iv_pro);
            maskView = itemView.findViewById(R.id.view_mask);
            adjustView = itemView.findViewById(R.id.iv_adjust);
            colorView = itemView.findViewById(R.id.tv_bot_color);
            collectedView = itemView.findViewById(R.id.iv_collected);
            container = itemView.findViewById(R.id.cl_container);
        }
        
        @Override
        public void bind(int position, FilterBean item) {
            // The base bind wires click and long click to the hooks below.
            super.bind(position, item);
            
            FilterManager.getDownloadState(item);
            String coverPath = FilterManager.getCoverPath(item);
            
            // The spinner starts only on the first bind of each name. It is hidden once Glide
            // reports the cover ready.
            if (!adapter.loadedNames.contains(item.name)) {
                adapter.loadedNames.add(item.name);
                loadingView.setVisibility(View.VISIBLE);
                startLoadingAnimation(loadingView);
            }
            if (!netErrorShown && !NetworkUtil.isNetworkAvailable(App.appContext)) {
                ToastUtils.showShortToast(itemView.getContext().getString(R.string.net_error));
                netErrorShown = true;
            }
            ImageLoader loader = ImageLoader.ofUrl(coverPath);
            // Both callbacks return false so Glide still delivers the result or the error to the
            // target.
            loader.withListener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    if (loadingView != null) {
                        loadingView.clearAnimation();
                        loadingView.setVisibility(View.GONE);
                    }
                    return false;
                }
            });
            loader.into(coverView);
            // Any state other than SUCCESS or ING shows the download icon.
            if (item.downloadState == DownloadState.SUCCESS) {
                downloadingView.setVisibility(View.GONE);
                downloadView.setVisibility(View.GONE);
                downloadingView.clearAnimation();
            } else if (item.downloadState == DownloadState.ING) {
                startLoadingAnimation(downloadingView);
                downloadingView.setVisibility(View.VISIBLE);
                downloadView.setVisibility(View.GONE);
            } else {
                downloadingView.setVisibility(View.GONE);
                downloadingView.clearAnimation();
                downloadView.setVisibility(View.VISIBLE);
            }
            // An empty colour string leaves whatever colour a recycled row last had.
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
            if (!TextUtils.isEmpty(item.colorStr)) {
                int color = Color.parseColor(item.colorStr);
                colorView.setBackgroundColor(color);
                maskView.setBackgroundColor(color);
            }
            
            nameView.setText(item.getDisplayNameByLanguage());
            collectedView.setVisibility(item.collected ? View.VISIBLE : View.GONE);
            proView.setVisibility(item.proBean() && !VipManager.getInstance().isVip() ? View.VISIBLE : View.GONE);
            // The adjust icon and mask appear only on the filter whose name matches
            // selectedFilter.
            boolean selected = adapter.selectedFilter != null && item.name.equals(adapter.selectedFilter.name);
            adjustView.setVisibility(selected ? View.VISIBLE : View.GONE);
            maskView.setVisibility(selected ? View.VISIBLE : View.GONE);
            
            updateLayout(position);
            
            // Removing first keeps a single listener on the row when the same holder is bound
            // again.
            itemView.removeOnAttachStateChangeListener(attachListener);
            itemView.addOnAttachStateChangeListener(attachListener);
        }
        
        private void startLoadingAnimation(View view) {
            view.clearAnimation();
            
            // One full turn per second around the view's centre, repeated 1000 times.
            RotateAnimation rotateAnim = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotateAnim.setDuration(1000);
            rotateAnim.setRepeatCount(1000);
            view.startAnimation(rotateAnim);
        }
        
        /**
         * Detaching stops the cover spinner. Reattaching restarts it after 200 ms if the spinner
         * is still shown.
         */
        View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                ThreadUtils.postDelayed(() -> {
                    View loadingView = v.findViewById(R.id.iv_cover_loading);
                    if (loadingView != null && loadingView.isShown()) {
                        startLoadingAnimation(loadingView);
                    }
                }, 200);
            }
            
            @Override
            public void onViewDetachedFromWindow(View v) {
                View loadingView = v.findViewById(R.id.iv_cover_loading);
                if (loadingView != null) {
                    loadingView.clearAnimation();
                }
            }
        };
        
        public void updateLayout(int position) {
            boolean isStart = isGroupStart(position);
            isGroupEnd(position);
            // Group-start rows get a left margin of five times the pixel size of 1.5 dp, and other
            // rows get none. The row at adapter position 0 gets 20 dp instead.
            int margin = isStart ? 5 * ScreenUtils.dpToPx(1.5f) : 0;
            // 在头部位置设置首元素左间距为20dp
            if (getAdapterPosition() == 0) {
                margin = ScreenUtils.dpToPx(20f);
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            params.leftMargin = margin;
            itemView.requestLayout();
            
            // Both corner radii of the container are set to 4 dp.
            int radius = ScreenUtils.dpToPx(4f);
            float radiusValue = radius;
            container.setLR(radiusValue);
            container.setRR(radiusValue);
            
            container.invalidate();
        }
        
        @Override
        protected void onItemClick(int position, FilterBean item) {
            // Only a filter whose name differs from selectedFilter reaches the listener. This
            // method does not change selectedFilter itself.
            if (adapter.listener != null && (adapter.selectedFilter == null || !item.name.equals(adapter.selectedFilter.name))) {
                adapter.listener.onSelect(item);
            }
        }
        
        @Override
        protected void onItemLongClick(int position, FilterBean item) {
        }
    }
    
    /**
     * Holder for the null placeholder row, inflated from the second entry of itemLayoutIds.
     */
    protected class CollectViewHolder extends RecyclerView.ViewHolder {
        
        TextView collectView;
        
        public CollectViewHolder(View itemView) {
            super(itemView);
            collectView = itemView.findViewById(R.id.tv_collect);
        }
    }
    
}
