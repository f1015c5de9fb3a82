/*
 * Tutorial list that auto-plays the looping video of the item nearest the middle of a vertical
 * RecyclerView. setupRecycler loads the visible tutorials in the background, and delayed passes
 * scroll the item chosen by the INTENT_TYPE extra into the middle and play it, after which settled
 * lets scroll-idle events choose a new centre item. playItem resets other visible holders,
 * downloads the clip first when needed, and starts playback through a 200 ms debounce keyed on
 * lastPosition, so rapid switches play only the last choice. onDestroy stops laid-out players and
 * drops pending playback.
 */
package com.calvinia.muscle.editor.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvinia.muscle.editor.adapter.TutorialAdapter;
import com.calvinia.muscle.editor.binding.TutorialBinding;
import com.calvinia.muscle.editor.bean.TutorialBean;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.manager.TutorialManager;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.StatusBarHelper;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.ToastUtils;
import com.calvinia.muscle.editor.utils.download.DownloadState;
import com.calvinia.muscle.editor.image2.ImageLoader;

import java.util.List;

public class TutorialActivity extends AppCompatActivity {

    private TutorialBinding binding;

    private TutorialAdapter adapter;
    private LinearLayoutManager layoutManager;
    private Handler mHandler;

    /**
     * False until the first positioned item has been played; scroll-state changes are ignored
     * before then, so scrolling during the initial positioning does not choose an item.
     */
    private boolean settled;

    /**
     * Position and visible child count from the last playItem call that passed the download check;
     * together they let playItem skip repeat calls, and lastPosition also tells pending playback
     * whether it is still wanted.
     */
    private int lastPosition = -1;
    private int lastCount = 0;
    /**
     * Read from the ENTER_TYPE extra in onCreate; finish uses it to pick the exit animation.
     */
    private int enterType = 0;

    @Override
    public void finish() {
        super.finish();
        // 0 slides out to the left and 1 to the bottom; any other value keeps the default
        // transition.
        if (enterType == 0) {
            overridePendingTransition(0, R.anim.x_left_out);
        } else if (enterType == 1) {
            overridePendingTransition(0, R.anim.y_bottom_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = TutorialBinding.inflate(getLayoutInflater());
        StatusBarHelper.resetStatusBar(this);
        setContentView(binding.getRoot());

        enterType = getIntent().getIntExtra("ENTER_TYPE", 0);

        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops playback on holders that are still laid out, then removes every pending debounced
        // play from the handler.
        if (adapter != null) {
            releaseHolders();
        }

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Only the latest action survives: each call removes everything pending on this handler and
     * reposts after 200 ms, e.g. calls at 0 ms and 150 ms run only the second, at 350 ms. The
     * handler is created on first use on the main looper.
     */
    private void postDebounced(Runnable action) {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(action, 200);
    }

    private void setupRecycler() {
        int index = getIntent().getIntExtra("INTENT_TYPE", 0);
        // A negative INTENT_TYPE is clamped to 0.
        index = Math.max(index, 0);
        adapter = new TutorialAdapter();
        layoutManager = new LinearLayoutManager(this);
        binding.rvTutorial.setLayoutManager(layoutManager);
        binding.rvTutorial.setAdapter(adapter);
        binding.rvTutorial.setItemViewCacheSize(3);
        binding.rvTutorial.addItemDecoration(new TutorialActivity.SpacingDecoration(ScreenUtils.dpToPx(8.0F)));

        final int finalIndex = index;
        binding.rvTutorial.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Before settled, or without the list view, scroll-state changes do nothing.
                if (!settled || binding.rvTutorial == null) return;
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // When dragging starts, -1 matches no position, so every laid-out item is
                    // stopped and reset to its thumbnail.
                    resetOtherItems(-1);
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 在滑动结束后：用当前可见中心决定“最中间的那条”
                    int first = layoutManager.findFirstVisibleItemPosition();
                    int last = layoutManager.findLastVisibleItemPosition();
                    // Integer midpoint of the visible range, e.g. first 2 and last 5 give 3.
                    int center = (first + last) / 2;

                    // 如果已经到底部，强制选成最后一个
                    boolean atBottom = !binding.rvTutorial.canScrollVertically(1);
                    // At the bottom the last item is chosen even if it is off-centre; the playItem
                    // call below passes isAnim true to bypass the repeat check, and max(center, 0)
                    // guards the -1 that an empty list yields.
                    if (atBottom) center = adapter.items.size() - 1;

                    // 如果已经到顶部，强制选成第一个
                    boolean atTop = !binding.rvTutorial.canScrollVertically(-1);
                    // The top check runs after the bottom check, so when the whole list fits
                    // without scrolling both are true and item 0 wins.
                    if (atTop) center = 0;

                    // 只播放当前居中的item，其它自动复位
                    playItem(Math.max(center, 0), true);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // 延迟定位到选择的位置
        binding.rvTutorial.postDelayed(() -> {
            // Runs 200 ms after setup; if the list has no children yet, for example because the
            // background load has not delivered items, this pass does nothing.
            if (isDestroyed()) return;
            if (binding.rvTutorial.getChildCount() > 0) {
                View firstChild = binding.rvTutorial.getChildAt(0);
                if (firstChild != null) {
                    final int itemHeight = firstChild.getHeight();
                    // The last item is only scrolled into view; any other target is offset by half
                    // the free space, using the first child's height as the item height, e.g. a
                    // 1600 px list and 600 px items give 500 px, placing the item in the middle.
                    if (finalIndex == adapter.items.size() - 1) {
                        layoutManager.scrollToPosition(finalIndex);
                    } else {
                        float ratio = 0.5f;
                        int offs = (int) ((binding.rvTutorial.getHeight() - itemHeight) * ratio);
                        layoutManager.scrollToPositionWithOffset(finalIndex, offs);
                    }
                    // A second 200 ms wait lets the scroll lay out before playing; only then does
                    // settled turn on and enable the scroll listener.
                    binding.rvTutorial.postDelayed(() -> {
                        if (isDestroyed()) return;
                        playItem(finalIndex, false);
                        settled = true;
                    }, 200L);
                }
            }
        }, 200);

        // Tutorials are loaded off the main thread, and setData is posted back because the adapter
        // feeds the RecyclerView.
        ThreadUtils.runInBackground(() -> {
            List<TutorialBean> items = TutorialManager.getVisibleTutorials();
            if (isDestroyed()) return;
            ThreadUtils.runOnMainThread(() -> {
                adapter.setData(items);
            });
        });
    }

    /**
     * Walks every adapter position, but only laid-out holders are found; any exception during
     * teardown is swallowed.
     */
    private void releaseHolders() {
        try {
            for (int i = 0; i < adapter.items.size(); i++) {
                if (binding.rvTutorial.findViewHolderForAdapterPosition(i) != null) {
                    TutorialAdapter.TutorialViewHolder tutorialVH = (TutorialAdapter.TutorialViewHolder) binding.rvTutorial.findViewHolderForAdapterPosition(i);
                    if (tutorialVH != null){
                        tutorialVH.videoView.stopPlayback();
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * 重置其它item
     */
    private void resetOtherItems(int position) {
        // Every laid-out holder except position is paused, stopped and shown with its thumbnail; a
        // downloaded item reloads the thumbnail from its local file, otherwise the placeholder is
        // shown, and the loading indicator is hidden.
        for (int i = 0; i < adapter.items.size(); i++) {
            if (getViewHolder(i) != null && i != position) {
                TutorialAdapter.TutorialViewHolder tvh = (TutorialAdapter.TutorialViewHolder) getViewHolder(i);
                tvh.videoView.pause();
                tvh.videoView.stopPlayback();
                tvh.thumbnailView.setVisibility(View.VISIBLE);
                TutorialBean item = adapter.items.get(i);
                if (item.downloadState == DownloadState.SUCCESS) {
                    tvh.showPlaceholder(false);
                    // The drawable is cleared before loading so the old image is not shown while
                    // the local file loads.
                    tvh.thumbnailView.setImageDrawable(null);
                    tvh.thumbnailView.setVisibility(View.VISIBLE);
                    ImageLoader.ofUrl(TutorialManager.getLocalPath(item))
                        .into(tvh.thumbnailView);
                } else {
                    tvh.showPlaceholder(true);
                }
                tvh.hideLoading(tvh.loadingContainer, tvh.loadingView);
            }
        }
    }

    private void stopItem(TutorialBean item) {
    }

    private void initView() {
        binding.ivBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        setupRecycler();

        // Schedules the same 200 ms positioning pass as setupRecycler, also skipping when
        // finishing; whichever pass plays first makes the other return through playItem's repeat
        // check when the visible child count is unchanged.
        int index = getIntent().getIntExtra("INTENT_TYPE", 0);
        index = Math.max(index, 0);

        final int finalIndex = index;
        binding.rvTutorial.postDelayed(() -> {
            if (isDestroyed() || isFinishing()) return;
            if (binding.rvTutorial.getChildCount() > 0) {
                View firstChild = binding.rvTutorial.getChildAt(0);
                if (firstChild != null) {
                    final int itemHeight = firstChild.getHeight();
                    if (finalIndex == adapter.items.size() - 1) {
                        layoutManager.scrollToPosition(finalIndex);
                    } else {
                        float ratio = 0.5f;
                        int offs = (int) ((binding.rvTutorial.getHeight() - itemHeight) * ratio);
                        layoutManager.scrollToPositionWithOffset(finalIndex, offs);
                    }
                    binding.rvTutorial.postDelayed(() -> {
                        if (isDestroyed() || isFinishing()) return;
                        playItem(finalIndex, false);
                        settled = true;
                    }, 200L);
                }
            }
        }, 200);
    }

    private TutorialAdapter.TutorialViewHolder getViewHolder(int position) {
        // Returns null for any position that is not currently laid out.
        return (TutorialAdapter.TutorialViewHolder)binding.rvTutorial.findViewHolderForAdapterPosition(position);
    }

    /**
     * @return 当前View及素材是否可用，true=可以显示，false=正在下载中
     */
    private boolean ensureDownloaded(int position, TutorialBean tutorialBean, boolean isAnim) {
        // For an item not yet downloaded, this shows the holder's loader and starts the download;
        // the callback moves to the main thread and on success re-enters playItem with the same
        // arguments, or on failure shows a network-error toast. It returns false so the caller
        // stops until then. The caller must already have checked that a holder exists at position.
        if (tutorialBean.downloadState != DownloadState.SUCCESS) {
            final TutorialAdapter.TutorialViewHolder vh = getViewHolder(position);
            vh.showLoading(vh.loadingContainer, vh.loadingView);
            TutorialManager.downloadTutorial(tutorialBean, (bean, progress, contentSize, status) -> {
                ThreadUtils.runOnMainThread(() -> {
                    if (status == DownloadState.SUCCESS && !isDestroyed()) {
                        playItem(position, isAnim);
                        vh.hideLoading(vh.loadingContainer, vh.loadingView);
                    } else if (status == DownloadState.FAIL) {
                        ToastUtils.showShortResToast(R.string.net_error);
                    }
                });
            });
            return false;
        }
        return true;
    }

    /**
     * 延时播放，防止快速频繁切换
     */
    public void playItem(final int position, boolean isAnim) {
        if (isFinishing() || isDestroyed()) return;

        // The same position with the same visible child count counts as a repeat unless isAnim is
        // set; e.g. the second positioning pass calls playItem(index, false) and returns here if
        // the first already played that index with the same count.
        int currentCount = layoutManager.getChildCount();
        // 重复调用
        if (position == lastPosition && lastCount == currentCount && !isAnim) {
            return;
        }
        // Nothing is played for a position without a laid-out holder.
        if (getViewHolder(position) == null) {
            return;
        }

        // Other items are stopped before the download check, so an item that is still downloading
        // already has the screen to itself.
        resetOtherItems(position);

        TutorialAdapter.TutorialViewHolder vh = getViewHolder(position);
        final TutorialBean tutorialBean = adapter.items.get(position);
        if (vh == null) return;
        if (!ensureDownloaded(position, tutorialBean, isAnim)) return;

        // Recorded before the debounce so the posted action and the prepared callback can tell
        // whether a newer playItem has taken over.
        lastPosition = position;
        lastCount = currentCount;

        // Playback waits 200 ms and is cancelled by any later postDebounced call, so fast
        // scrolling starts only the last item.
        postDebounced(() -> {
            // 已经切走了，不播放了
            if (lastPosition != position) return;
            vh.videoView.setFocusable(false);
            vh.videoView.setVideoPath(TutorialManager.getLocalPath(tutorialBean));
            vh.videoView.setAutoResize(false);
            // Once prepared, playback starts at once and loops; 200 ms later, if this item is
            // still current, the other items are reset again and the thumbnail and placeholder are
            // hidden to reveal the video.
            vh.videoView.setOnPreparedListener(mp -> {
                ThreadUtils.runOnMainThreadDelayed(() -> {
                    if (lastPosition == position && !isDestroyed()) {
                        resetOtherItems(position);
                        stopItem(tutorialBean);
                        vh.thumbnailView.setVisibility(View.INVISIBLE);
                        vh.showPlaceholder(false);
                    }
                }, 200L);
                vh.videoView.start();
                mp.setLooping(true);
            });
            vh.videoView.setOnCompletionListener(mp -> {
                stopItem(tutorialBean);
            });
        });
    }

    /**
     * Adds horizontal spacing to every item, top spacing only at layout position 0 and bottom
     * spacing only at layout position 2.
     */
    public static class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }
        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            outRect.left = spacing;
            outRect.right = spacing;
            if (parent.getChildLayoutPosition(view) == 2) {
                outRect.bottom = spacing;
            }
            if (parent.getChildLayoutPosition(view) == 0) {
                outRect.top = spacing;
            }
        }
    }
}
