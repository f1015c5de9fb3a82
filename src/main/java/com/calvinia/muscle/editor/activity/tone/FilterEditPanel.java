/*
 * Runs the filter sub-panel of the video editor. It loads filter groups on a background thread and
 * shows them in a horizontal filter list with a matching tab list. It applies the chosen filter's
 * LUT, blend image and intensity through the effect's filter render. Each selection or seek bar
 * change is saved into one FilterEditInfo and pushed as a snapshot onto a local StepStacker, which
 * undo and redo walk while the panel is visible. Done hands the final state to the activity as one
 * step, while hidePanel reapplies the activity's latest filter step. Collected and last-edit modes
 * swap the grouped list for flat lists and change how swipe navigation is enabled.
 */
package com.calvinia.muscle.editor.activity.tone;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.adapter.FilterAdapter;
import com.calvinia.muscle.editor.adapter.IconLabelAdapter;
import com.calvinia.muscle.editor.adapter.SingleSelectAdapter;
import com.calvinia.muscle.editor.bean.FilterBean;
import com.calvinia.muscle.editor.bean.FilterGroup;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.manager.FilterManager;
import com.calvinia.muscle.editor.manager.NewPackTracker;
import com.calvinia.muscle.editor.manager.VipManager;
import com.calvinia.muscle.editor.model.EditStep;
import com.calvinia.muscle.editor.model.FilterEditInfo;
import com.calvinia.muscle.editor.model.FilterEditStep;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.video.player.BodyEffect;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.ToastUtils;
import com.calvinia.muscle.editor.utils.download.DownloadState;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.FilterSwipeView;
import com.calvinia.muscle.editor.view.SmartLinearLayoutManager;
import com.calvinia.muscle.editor.view.TipToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Panel whose selection lives in the adapters and whose rendering goes through renderController,
 * so both must exist before most methods run.
 */
public class FilterEditPanel extends GuidedPanel {
    private RecyclerView tabRecycler;
    private RecyclerView filterRecycler;

    /**
     * Written on a background thread by loadFilterGroups and null until then; applyFilter falls
     * back to plain selection while it is null, but the scroll and group lookups read it directly.
     */
    private List<FilterGroup> groupList;
    public FilterAdapter filterAdapter;
    public IconLabelAdapter<FilterGroup> tabAdapter;
    /**
     * collectedMode and lastEditMode are switched as a pair by groupSelectListener, so at most one
     * is true; while either is set the scroll listener stops syncing tabs and selectFilter does
     * not switch groups.
     */
    private boolean collectedMode;
    private List<FilterBean> collectedList;
    private boolean lastEditMode;
    /**
     * Gates whether a tap on tab position 0 enters last-edit mode.
     */
    private boolean hasLastEdit;
    private List<FilterBean> lastEditList;
    private ImageView cancelButton;
    private ImageView doneButton;
    private ImageView noneFilterView;
    private AdjustSeekBar intensitySeekBar;
    /**
     * groupLayoutManager lays out filterRecycler and is scrolled to filter indices, while
     * filterLayoutManager lays out tabRecycler and is scrolled to tab positions.
     */
    private SmartLinearLayoutManager groupLayoutManager; // for filters
    private SmartLinearLayoutManager filterLayoutManager; // for tabs
    private FilterSwipeView bottomBar;

    /**
     * Local history for one visible session: pushInitialStep seeds it from the activity, pushStep
     * appends snapshots, onStepApplied and onStepChanged move through it, and commitEdit and
     * hidePanel clear it.
     */
    private final StepStacker<FilterEditStep> editSteps = new StepStacker<>();
    /**
     * Created lazily by getEditInfo(true) and holds the live filter and progress; pushStep stores
     * instanceCopy() of it rather than this object.
     */
    private FilterEditInfo editInfo;
    /**
     * True from the end of onShow until onPanelHide or hidePanel; it decides whether filter
     * changes pop a name hint.
     */
    private boolean inPanel;
    /**
     * Set in onInflated only when the editor's effect is a BodyEffect; the render calls below use
     * it without a null check.
     */
    private BodyEffect renderController;
    private TipToast hintView;

    public FilterEditPanel(EditActivity activity) {
        super(activity);
    }

    /**
     * Selection is kept on the adapter, so this is null until initRecyclerViews has created it.
     */
    private FilterBean getCurrentFilter()
    {
        return filterAdapter == null ? null : filterAdapter.selectedFilter;
    }

    private FilterGroup getCurrentGroup()
    {
        return filterAdapter == null ? null : filterAdapter.currentGroup;
    }

    /**
     * Always 0, so a tab position equals the group's index in groupList.
     */
    private int groupOffset() {
        return 0;
    }

    private void initBottomBar() {
        if (bottomBar == null) {
            bottomBar = new FilterSwipeView(activity);
        }
    }

    /**
     * Builds a type-6 step from the selected filter and the seek bar's progress and hands it to
     * the activity; the local history is then cleared because that one step now stands for the
     * whole session.
     */
    private void commitEdit() {
        FilterEditStep editStep = new FilterEditStep(6);
        editStep.getSegments().setFilterBean(getCurrentFilter());
        editStep.getSegments().setProgress(intensitySeekBar.getProgress());
        activity.pushStep(editStep);
        editSteps.clear();
    }

    /**
     * Does nothing until some filter has been saved into editInfo; otherwise it pushes a snapshot
     * and refreshes the undo and redo buttons.
     */
    private void pushStep() {
        FilterEditInfo editInfo = getEditInfo(false);
        if (editInfo == null) return;

        FilterEditInfo dataCopy = editInfo.instanceCopy();
        FilterEditStep editStep = new FilterEditStep(6);
        editStep.setSegments(dataCopy);
        editSteps.push(editStep);
        updateUndoRedo();
    }

    /**
     * A null step or a step with no filter means the none state, so the panel resets and the list
     * scrolls back to its start. Otherwise the filter is applied only when it is a different
     * object from the current one, and then the step's progress drives both intensities.
     */
    private void applyStep(FilterEditStep step) {
        if (step == null || step.getSegments().getFilterBean() == null) {
            resetToNone();
            filterRecycler.scrollToPosition(0);
            return;
        }

        FilterBean filterBean = step.getSegments().getFilterBean();
        if (getCurrentFilter() != filterBean) {
            applyFilter(filterBean, false);
        }
        intensitySeekBar.setProgress(step.getSegments().getProgress());
        // Progress is turned into a fraction of the bar, e.g. progress 50 with max 100 gives alpha
        // 0.5, so the LUT gets 0.5 and the blend image gets max times 0.5.
        float alpha = ((float) step.getSegments().getProgress()) / intensitySeekBar.getMax();
        FilterBean cur = getCurrentFilter();
        if (cur != null) {
            cur.intensityPro = step.getSegments().getProgress();
            renderController.getFilterRender().setBlendIntensity(cur.max * alpha);
        }
        renderController.getFilterRender().setLutIntensity(alpha);
    }

    private void clearCurrentFilter()
    {
        setCurrentFilter(null);
        setCurrentGroup(null);
    }

    /**
     * Leaves the state unchanged for a null bean, a missing adapter or editor, or a filter that is
     * not fully downloaded. Without groupList it only sets the selection. With groupList it runs
     * selectFilter when nothing is selected, the name differs, or scrollToTab asks for the list
     * and tabs to be re-scrolled, as onShow does.
     */
    private void applyFilter(FilterBean filterBean, boolean scrollToTab) {
        if (filterBean == null || filterAdapter == null) return;
        if (filterBean.downloadState != DownloadState.SUCCESS) return;
        if (editor == null) return;

        FilterBean current = getCurrentFilter();
        if (groupList == null)
            setCurrentFilter(filterBean);
        else if (current == null || !filterBean.name.equals(current.name) || scrollToTab)
            selectFilter(filterBean);

        // Toolbar and seek bar state follow the new filter before the render is updated.
        updateButtons(filterBean);
        updateSeekBarVisibility();

        // Clears any bypass left by resetToNone or a touch so the new filter is visible.
        renderController.getFilterRender().setBypass(false);

        if (inPanel)
            showHint(filterBean.getDisplayNameByLanguage());

        // Must run before alpha is computed, because in last-edit mode it may overwrite
        // intensityPro.
        restoreLastEditIntensity(filterBean);

        // For example intensityPro 80 with max 100 gives alpha 0.8, which feeds the LUT directly
        // and the blend image as max times 0.8.
        float alpha = (float) filterBean.intensityPro / intensitySeekBar.getMax();
        String lutPath = FilterManager.getLutFile(filterBean).getPath();
        // saveIntensity creates editInfo if needed, so once any filter has been applied, later
        // pushStep calls record steps.
        saveIntensity(filterBean, filterBean.intensityPro);
        // Filters without an image name still set blend mode and intensity, with a null image
        // path.
        if (!TextUtils.isEmpty(filterBean.imageName)) {
            String imagePath = FilterManager.getImageFile(filterBean).getPath();

            renderController.getFilterRender().setBlendImage(imagePath, filterBean.blendMode, filterBean.max * alpha);
        } else {
            renderController.getFilterRender().setBlendImage(null, filterBean.blendMode, filterBean.max * alpha);
        }
        renderController.getFilterRender().setLut(lutPath, alpha);
        intensitySeekBar.setProgressInternal(filterBean.intensityPro, false);

        // Swiping forward is disabled only on the last filter of a group, while swiping back stays
        // enabled.
        if (groupList != null)
            bottomBar.setSwipeEnabled(!FilterManager.isLastInGroup(groupList, filterBean), true);

        noneFilterView.setSelected(false);
    }

    /**
     * Only acts in last-edit mode; it matches entries by lutName, and if several match, the last
     * one wins. The first saved parameter is scaled by the bar's max and truncated, e.g. 0.65 with
     * max 100 gives 65.
     */
    private void restoreLastEditIntensity(FilterBean filterBean) {
		if (!lastEditMode) {
			return;
		}
		for (FilterBean lastEdit : lastEditList) {
			// roughly compare
			if (lastEdit.lutName.equals(filterBean.lutName)) {
				filterBean.intensityPro = (int) (lastEdit.lastEditBean.getParams()[0] * intensitySeekBar.getMax());
			}
		}
    }

    /**
     * Stores bean.instanceCopy() rather than the passed object, and null clears the selection; it
     * does nothing before the adapter exists.
     */
    private void setCurrentFilter(FilterBean filterBean)
    {
        if (filterAdapter != null)
            filterAdapter.selectedFilter = filterBean == null ? null : filterBean.instanceCopy();
    }

    private void setCurrentGroup(FilterGroup filterGroup)
    {
        if (filterAdapter != null)
            filterAdapter.currentGroup = filterGroup;
    }

    /**
     * The activity's latest type-6 step may be null; applyStep treats that as the none state when
     * undo walks back to it.
     */
    private void pushInitialStep() {
        FilterEditStep editStep = (FilterEditStep) activity.peekStep(6);
        editSteps.push(editStep);
    }

    /**
     * Both adapters get their own ArrayList built from groupList, so neither shares the loaded
     * list. The UI update is skipped when the activity is no longer usable.
     */
    private void loadFilterGroups() {
        ThreadUtils.runInBackground(() -> {
            groupList = FilterManager.loadFilterGroups(1);
            collectedList = FilterManager.getCollectedFilters(groupList);

            final List<FilterGroup> groups = new ArrayList<>(groupList);
            final List<FilterGroup> tabs = new ArrayList<>(groupList);
            if (isActivityUnavailable()) return;

            activity.runOnUiThread(() -> {
                filterAdapter.setData(groups);
                tabAdapter.setData(tabs);
                tabAdapter.setLastEdit(false);
            });
        });
    }

    /**
     * Enables swiping forward unless the filter is last in the collected list and back unless it
     * is first; e.g. with 3 collected filters and index 0 it gives forward true, back false. It
     * does nothing if the filter is absent or not flagged as collected.
     */
    private void updateCollectedNav() {
        FilterBean cur = getCurrentFilter();
        int index = indexOfFilter(collectedList, cur);
        if (cur == null || index == -1 || !cur.collected) return;
        bottomBar.setSwipeEnabled(index < collectedList.size() - 1, index != 0);
    }

    /**
     * Same rule as updateCollectedNav but over lastEditList and the lastEdit flag.
     */
    private void updateLastEditNav() {
        FilterBean cur = getCurrentFilter();
        int index = indexOfFilter(lastEditList, cur);
        if (cur == null || index == -1 || !cur.lastEdit) return;
        bottomBar.setSwipeEnabled(index < lastEditList.size() - 1, index != 0);
    }

    private void setBottomBarVisible(boolean visible) {
        if (bottomBar != null) bottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Creates editInfo on first use, so any filter applied from here on becomes a recordable
     * state.
     */
    private void saveIntensity(FilterBean filterBean, int progress) {
        FilterEditInfo editInfo = getEditInfo(true);
        if (editInfo == null) return;
        editInfo.setFilterBean(filterBean);
        editInfo.setProgress(progress);
    }

    /**
     * Looks the bean up through the adapter and skips the refresh when it returns a negative
     * index.
     */
    private void notifyFilterChanged(FilterBean filterBean) {
        int i = filterAdapter.indexOf(filterBean);
        if (i >= 0) filterAdapter.notifyItemChanged(i);
    }

    /**
     * Needs the recycler views found by initViews. The two adapters are wired to their own layout
     * managers, and then the async load starts.
     */
    private void initRecyclerViews() {
        filterAdapter = new FilterAdapter();
        tabAdapter = new IconLabelAdapter<FilterGroup>() {
            @Override
            protected String getLabel(FilterGroup group) {
                return group.getDisplayNameByLanguage();
            }
        };

        tabAdapter.setScale(ScreenUtils.dpToPx(2));

        // Change animations are turned off on the tab list so item refreshes redraw in place
        // without the default cross-fade.
        SimpleItemAnimator animator = ((SimpleItemAnimator) tabRecycler.getItemAnimator());
        //noinspection ConstantConditions
        animator.setSupportsChangeAnimations(false);

        groupLayoutManager = new SmartLinearLayoutManager(activity);
        groupLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        filterRecycler.setLayoutManager(groupLayoutManager);
        filterRecycler.setAdapter(filterAdapter);

        filterLayoutManager = new SmartLinearLayoutManager(activity);
        filterLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        tabRecycler.setLayoutManager(filterLayoutManager);
        tabRecycler.setAdapter(tabAdapter);

        // The load only queues background work, so the listeners set after it are in place before
        // the data arrives on the UI thread.
        loadFilterGroups();
        filterAdapter.setOnFilterSelectListener(filterClickListener);
        tabAdapter.setInterceptor(groupSelectListener);

        // Keeps the tab bar in step with the grouped list while it scrolls; flat modes skip this
        // because their rows are not grouped.
        filterRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                if (!(lm instanceof LinearLayoutManager)) return;
                if (collectedMode || lastEditMode) return;
                LinearLayoutManager llm = ((LinearLayoutManager) lm);
                int lastVisible = llm.findLastVisibleItemPosition();
                int firstVisible = llm.findFirstVisibleItemPosition();

                FilterGroup first = filterAdapter.groupAt(firstVisible);
                FilterGroup last = filterAdapter.groupAt(lastVisible);
                // When the visible rows span two groups, the group under the middle row wins, e.g.
                // first 3 and last 9 give center 6.
                if (first != last) {
                    int center = (firstVisible + lastVisible) / 2;
                    FilterGroup centerGroup = filterAdapter.groupAt(center);
                    selectGroupTab(centerGroup);
                } else
                    selectGroupTab(first);
            }
        });
    }

    /**
     * A null group is the tab with no group, so only the tab highlight moves. New-pack groups are
     * marked clicked only when the call came from the tab interceptor.
     */
    private void onGroupSelected(int pos, FilterGroup group, boolean highlightNone, boolean fromInterceptor) {
        if (group == null) {
            scrollTabTo(pos, highlightNone);
            return;
        }

        if (group.newPack && fromInterceptor) {
            NewPackTracker.markPackClicked(group.type, group.name);
        }

        selectGroup(group, highlightNone);
    }

    /**
     * Sums the filter counts of the groups before the one with the same name, e.g. sizes 5, 8, 4
     * give 13 for the third group; an unknown name yields the total count.
     */
    public int groupStartIndex(FilterGroup group) {
        int offset = 0;
        for (FilterGroup g : groupList) {
            if (g.name.equals(group.name)) break;
            offset += g.filters.size();
        }
        return offset;
    }

    /**
     * Moves the tab, records the group on the adapter and scrolls the list so the group's first
     * filter sits at the left edge. Swiping back is enabled only while a filter or group is
     * selected.
     */
    private void selectGroup(FilterGroup group, boolean highlightNone) {
        scrollToGroup(group, highlightNone);
        filterAdapter.currentGroup = group;
        int offset = groupStartIndex(group);
        groupLayoutManager.scrollToPositionWithOffset(offset, 0);
        bottomBar.setSwipeEnabled(true, !isSelectionEmpty());
        updateSeekBarVisibility();
    }

    /**
     * Every tap first goes through onGroupSelected, and every branch returns true. Position 0 with
     * hasLastEdit is checked first and enters last-edit mode; a null item then enters collected
     * mode; a real group while in a flat mode restores the grouped data.
     */
    private final SingleSelectAdapter.SelectInterceptor<FilterGroup> groupSelectListener =
            (pos, item, animate) -> {
                onGroupSelected(pos, item, false, animate);
                // Returns at once when already in last-edit mode, so repeated taps on position 0
                // do not rebuild the list.
                if (hasLastEdit && pos == 0) {
                    if (!lastEditMode) {
                        lastEditMode = true;
                        collectedMode = false;
                        filterAdapter.showFlatResults(lastEditList);

                        updateLastEditNav();
                    }
                    return true;
                }

                if (item == null && !collectedMode) {
                    collectedMode = true;
                    lastEditMode = false;
                    filterAdapter.submitSearchResults(collectedList);

                    updateCollectedNav();
                    return true;
                }
                // Leaving a flat mode reloads the full grouped data and recomputes the forward
                // swipe for the current filter.
                if (item != null && (collectedMode || lastEditMode)) {
                    collectedMode = false;
                    lastEditMode = false;
                    filterAdapter.setData(groupList);

                    bottomBar.setSwipeEnabled(!FilterManager.isLastInGroup(groupList, getCurrentFilter()), true);
                }
                return true;
            };

    /**
     * Refreshes the old row and then the new row so both redraw. It switches groups only outside
     * flat modes and when the group is a different object. Seeing a new-pack filter marks its pack
     * seen and redraws the tabs.
     */
    private void selectFilter(FilterBean filterBean) {
        notifyFilterChanged(getCurrentFilter()); // un-select previous

        setCurrentFilter(filterBean);
        FilterGroup group = FilterManager.findGroupOf(groupList, filterBean);
        notifyFilterChanged(getCurrentFilter()); // select this filter
        if (group != null && getCurrentGroup() != group && !collectedMode && !lastEditMode) {
            selectGroup(group, true);
        }

        if (group != null && group.newPack) {
            NewPackTracker.markPackSeen(NewPackTracker.PackType.FILTER, group.name);
            tabAdapter.notifyDataSetChanged();
        }

        // Offset that roughly centers the chosen filter, e.g. a 1080 px screen at 3x density gives
        // 540 minus 75, which is 465 px.
        int w = ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(25);
        groupLayoutManager.scrollToPositionWithOffset(filterAdapter.indexOf(filterBean), w);
    }

    private void selectTab(int pos)
    {
        scrollTabTo(pos, true);
    }

    /**
     * Does nothing while the panel is hidden. Position -1 means no group tab, and the tab list
     * scrolls to its start. Other positions are offset by half the screen minus 70 dp. The none
     * button's highlight is only changed when animate is set and a filter is selected.
     */
    private void scrollTabTo(int pos, boolean animate) {
        if (!isPanelVisible() || tabRecycler == null) return;
        tabAdapter.changeSelectPosition(pos);

        View view = tabRecycler.getChildAt(pos);
        if (view == null && pos == -1)
            filterLayoutManager.scrollToPosition(0);
        else {
            int w = ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(70);
            filterLayoutManager.scrollToPositionWithOffset(pos, w);
        }

        if (animate && filterAdapter.selectedFilter != null)
            noneFilterView.setSelected(pos == -1);
    }

    /**
     * Matches by name against groupList, which must already be loaded; a group not in the list
     * moves the highlight to position -1.
     */
    private void scrollToGroup(FilterGroup group, boolean animate) {
        for (int i = 0; i < groupList.size(); i++) {
            FilterGroup g = groupList.get(i);
            if (g.name.equals(group.name)) {
                scrollTabTo(i + groupOffset(), animate);
                return;
            }
        }
        scrollTabTo(-1, animate);
    }

    /**
     * Same name search as scrollToGroup, but through selectTab, which always passes animate as
     * true.
     */
    private void selectGroupTab(FilterGroup group) {
        for (int i = 0; i < groupList.size(); i++) {
            FilterGroup g = groupList.get(i);
            if (g.name.equals(group.name)) {
                selectTab(i + groupOffset());
                return;
            }
        }

        selectTab(-1);
    }

    /**
     * The seek bar belongs to the activity and is reset to 100 on each show before the current
     * filter's intensity is reapplied.
     */
    private void initSeekBar() {
        intensitySeekBar = activity.getAdjustSeekBar();
        //noinspection ConstantConditions
        intensitySeekBar.setProgress(100);
        updateSeekBarVisibility();
    }

    /**
     * Attached only while the panel is visible. Programmatic changes arrive with fromUser false
     * and are ignored. Releasing the thumb records one undo step for the whole drag.
     */
    AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onTrackingStarted(AdjustSeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser || getCurrentFilter() == null) return;
            onSeekProgress(seekBar);
        }

        @Override
        public void onTrackingStopped(AdjustSeekBar seekBar) {
            // Runs without a selection check; onSeekProgress returns early when nothing is
            // selected, but pushStep still records if editInfo exists.
            onSeekProgress(seekBar);
            pushStep();
        }
    };

    /**
     * Writes the bar's value into the selected bean and into editInfo, then sets both intensities;
     * e.g. progress 30 of 100 with bean max 0.8 gives LUT 0.3 and blend 0.24.
     */
    private void onSeekProgress(AdjustSeekBar seekBar) {
        FilterBean bean = getCurrentFilter();
        if (bean == null) return;
        getCurrentFilter().intensityPro = seekBar.getProgress();
        float alpha = (float) bean.intensityPro / seekBar.getMax();
        saveIntensity(bean, seekBar.getProgress());

        renderController.getFilterRender().setLutIntensity(alpha);
        renderController.getFilterRender().setBlendIntensity(alpha * bean.max);
        updateButtons(bean);
    }

    /**
     * Hiding uses INVISIBLE so the layout keeps its space. It also removes the listener, so the
     * shared bar stops driving this panel.
     */
    private void setSeekBarVisible(boolean visible) {
        if (visible) {
            intensitySeekBar.setVisibility(View.VISIBLE);
            intensitySeekBar.setSeekBarListener(seekBarListener);
        } else {
            intensitySeekBar.setVisibility(View.INVISIBLE);
            intensitySeekBar.setSeekBarListener(null);
        }
    }

    /**
     * Only toggles visibility and leaves the listener alone; it does nothing while the panel is
     * hidden.
     */
    private void updateSeekBarVisibility() {
        if (intensitySeekBar == null || !isPanelVisible()) return;
        intensitySeekBar.setVisibility(getCurrentFilter() != null ? View.VISIBLE : View.INVISIBLE);
    }

    private void initViews() {
        tabRecycler = panelView.findViewById(R.id.rv_filter_tab);
        filterRecycler = panelView.findViewById(R.id.rv_filter);
        noneFilterView = panelView.findViewById(R.id.iv_filter_none);
        cancelButton = panelView.findViewById(R.id.iv_btn_cancel);
        doneButton = panelView.findViewById(R.id.iv_btn_done);

        cancelButton.setOnClickListener(v -> activity.backFromSubPanel());
        doneButton.setOnClickListener(v -> activity.doneSubPanel());
        noneFilterView.setSelected(true);
        // When a filter is set, commitIfChanged resets to none and records that as a step;
        // resetToNone then runs in every case, covering the tap when nothing was selected.
        noneFilterView.setOnClickListener(v -> {
            commitIfChanged();
            resetToNone();
        });

        // Order matters: the recycler views and the none button must be found first, and the seek
        // bar is set up last.
        initRecyclerViews();
        initBottomBar();
        initSeekBar();
    }

    /**
     * Passing false never creates the object, so callers that only read get null until a filter
     * has been saved.
     */
    private FilterEditInfo getEditInfo(boolean create) {
        if (editInfo == null && create) editInfo = new FilterEditInfo();
        return editInfo;
    }

    /**
     * Compares by name, skips null entries and returns the first match, or -1 for a null bean or
     * no match.
     */
    private int indexOfFilter(List<FilterBean> list, FilterBean filterBean) {
        if (filterBean == null) return -1;
        int index = -1;
        for (int i = 0; i < list.size(); i++) {
            FilterBean f = list.get(i);
            if (f != null && f.name.equals(filterBean.name)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Redraws every row and refreshes the toolbar state of the current filter on resume.
     */
    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onResume() {
        super.onResume();
        if (filterAdapter != null) {
            filterAdapter.notifyDataSetChanged();
            updateButtons(getCurrentFilter());
        }
    }

    /**
     * Steps of other types are ignored, but null passes through. While hidden, the given step is
     * applied directly. While visible, the local history moves forward and its entry is applied
     * instead.
     */
    @Override
    public void onStepApplied(EditStep step) {
        if (step != null && step.editType != 6) return;
        if (!isPanelVisible()) {
            applyStep((FilterEditStep) step);
            return;
        }

        FilterEditStep editStep = editSteps.next();
        applyStep(editStep);
        updateUndoRedo();
    }

    /**
     * While hidden, curr is applied only when prev was a filter step and curr is null or a filter
     * step; while visible, the local history moves back.
     */
    @Override
    public void onStepChanged(EditStep prev, EditStep curr) {
        if (!isPanelVisible()) {
            if ((prev != null && prev.editType == 6)
                    & (curr == null || curr.editType == 6))
                applyStep((FilterEditStep) curr);
            return;
        }

        FilterEditStep editStep = editSteps.prev();
        applyStep(editStep);
        updateUndoRedo();
    }

    /**
     * Logs the save events only when a filter is still selected at teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        FilterBean bean = getCurrentFilter();
        if (bean == null) return;
        EventLogger.logEvent("manlook_android_video", "v_savewith_filter", "1.0");
        EventLogger.logEvent("manlook_android_video", String.format("v_savewith_filter_%s_%s", bean.groupName, bean.name), "1.0");
    }

    private void updateUndoRedo() {
        activity.setUndoRedoEnabled(editSteps.hasPrev(), editSteps.hasNext());
    }

    /**
     * A null bean or zero intensity counts as no filter in use.
     */
    private boolean hasIntensity(FilterBean bean)
    {
        return bean != null && bean.intensityPro != 0;
    }

    /**
     * True only for a pro filter with non-zero intensity while the user is not VIP, so dragging
     * intensity to 0 clears the need to buy.
     */
    private boolean needsPurchase(FilterBean bean)
    {
        return bean != null && bean.pro == 1 && bean.intensityPro != 0
                && !VipManager.getInstance().isVip();
    }

    /**
     * Reports to the activity, for menu 5, whether a filter is in use and whether it needs
     * purchase.
     */
    private void updateToolbar(FilterBean bean, boolean isButtonVisible) {
        boolean proFilter = needsPurchase(bean);
        boolean visible = hasIntensity(bean);
        if (proFilter) {
            String name = bean.name;
        }
        activity.updateMenuUsed(5, visible, proFilter);
    }

    private void updateButtons(FilterBean filterBean) {
        updateToolbar(filterBean, !inPanel);
    }

    /**
     * Keeps the object but clears its bean and progress, so a following pushStep records the none
     * state.
     */
    private void resetEditInfo() {
        FilterEditInfo editInfo = getEditInfo(false);
        if (editInfo == null) return;
        editInfo.setFilterBean(null);
        editInfo.setProgress(0);
        resetEditor();
    }

    /** click it to cancel and back to none filter */
    public void resetToNone() {
        clearCurrentFilter();
        renderController.getFilterRender().setBypass(true);
        renderController.getFilterRender().setLut(null, 0);

        updateSeekBarVisibility();
        bottomBar.setSwipeEnabled(true, false);

        filterAdapter.notifyDataSetChanged();
        noneFilterView.setSelected(true);

        if (inPanel)
            showHint(activity.getString(R.string.none));
        resetEditInfo();
        updateButtons(null);
    }

    /**
     * The hint view is built once and reused, and empty names are ignored.
     */
    public void showHint(String filterName) {
        if (TextUtils.isEmpty(filterName)) return;

        if (hintView == null) {
            hintView = new TipToast(activity);
            ScreenUtils.getScreenWidth();
            float offsetY = ScreenUtils.dpToPx(100.0F);

            hintView.setTextColor2("#49494B");
            hintView.setTextSize(14);
            hintView.setBold(true);
            hintView.setPadding(23, 8);
            hintView.setOffsetY((int) offsetY);
            hintView.setBackgroundRes(com.prilaren.album.R.drawable.shape_bg_ffffff_6dp);
            hintView.setAnimated(true);
        }

        hintView.show(filterName, 1000);
    }

    /**
     * The none and with-edit events depend on whether a filter is still selected at done.
     */
    private void logDone() {
        EventLogger.logEvent("manlook_android_video", "v_filter_done", "1.0");
        FilterBean bean = getCurrentFilter();
        if (bean == null) {
            EventLogger.logEvent("manlook_android_video", "filter_donewith_none", "1.0");
        } else {
            EventLogger.logEvent("manlook_android_video", "v_subpage_donewithedit", "1.0");
            EventLogger.logEvent("manlook_android_video", "v_filter_donewithedit", "1.0");
            EventLogger.logEvent("manlook_android_video", String.format("v_filter_donewith_%s_%s", bean.groupName, bean.name), "1.0");
        }
    }

    /**
     * Both the selected filter and the current group must be null.
     */
    public boolean isSelectionEmpty()
    {
        return getCurrentFilter() == null && getCurrentGroup() == null;
    }

    /**
     * Taps on filters still downloading are ignored. Downloaded filters are applied and recorded
     * as a step. Failed ones start a new download and redraw their row. Other states and null do
     * nothing.
     */
    private void onFilterClick(FilterBean bean) {
        if (bean != null && bean.downloadState == DownloadState.ING) {
            return;
        }
        if (bean != null && bean.downloadState == DownloadState.SUCCESS) {
            EventLogger.logEvent("manlook_android_video", String.format("v_filter_click_%s_%s", bean.groupName, bean.name), "1.0");

            applyFilter(bean, false);
            pushStep();
        } else if (bean != null && bean.downloadState == DownloadState.FAIL) {
            // Each callback is moved to the main thread; onDownloadStateChanged acts only on
            // SUCCESS and FAIL.
            FilterManager.downloadFilter(bean, (key, current, total, state) ->
                    ThreadUtils.runOnMainThread(() -> onDownloadStateChanged(state, bean)));
            int index = filterAdapter.indexOf(bean);
            filterAdapter.notifyItemChanged(index);
        }
    }

    private final FilterAdapter.OnFilterSelectListener filterClickListener =
            new FilterAdapter.OnFilterSelectListener() {
                @Override
                public void onSelect(FilterBean bean) {
                    onGuideTime(400);
                    onFilterClick(bean);
                }
            };

    /**
     * The bean must be in the adapter's list by name. A download that finishes while the panel is
     * hidden or the activity is gone is not applied. SUCCESS also needs the files on disk before
     * the bean is marked and applied, while FAIL marks the row and shows a network error toast.
     */
    public void onDownloadStateChanged(DownloadState state, FilterBean bean) {
        int index = filterAdapter != null && filterAdapter.filters != null
                ? indexOfFilter(filterAdapter.filters, bean) : -1;
        if (bean == null || state == null || index == -1) return;
        if (!isPanelVisible() || activity.isGone()) return;
        if (state == DownloadState.SUCCESS) {
            if (!FilterManager.isFilterDownloaded(bean)) {
                return;
            }
            bean.downloadState = state;
            applyFilter(bean, false);
            pushStep();
        } else if (state == DownloadState.FAIL) {
            bean.downloadState = state;
            notifyFilterChanged(bean);
            ToastUtils.showShortToast(getString2(R.string.net_error));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_edit_filter;
    }

    /**
     * renderController stays null unless the editor exists and its effect is a BodyEffect.
     */
    @Override
    protected void onInflated() {
        initViews();
        if (editor != null && editor.getEffect() instanceof BodyEffect)
            renderController = (BodyEffect) editor.getEffect();
    }

    @Override
    protected void createPanelView() {
        // Width -1 is MATCH_PARENT, and the panel is pinned to the container's bottom.
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(-1, panelHeight);
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        activity.getPanelContainer().addView(panelView, layoutParams);
    }

    /**
     * Resets the seek bar, seeds the history and reapplies the current filter with scrollToTab so
     * the list and tabs scroll to it. inPanel is set last, so this reapply shows no hint.
     */
    @Override
    protected void onShow() {
        super.onShow();

        initSeekBar();
        pushInitialStep();
        updateUndoRedo();
        setSeekBarVisible(true);
        applyFilter(getCurrentFilter(), true);
        updateSeekBarVisibility();
        setBottomBarVisible(true);
        inPanel = true;
    }

    /**
     * commit changes
     */
    public void commitIfChanged() {
        FilterEditInfo info = getEditInfo(false);
        if (info == null || info.getFilterBean() == null) return;

        resetToNone();
        pushStep();
    }

    /**
     * Commits the session to the activity as one step, then logs the done events.
     */
    @Override
    public void onPanelHide()
    {
        super.onPanelHide();
        inPanel = false;
        commitEdit();
        logDone();
    }

    /**
     * Reverts the preview to the activity's latest filter step, where null means none, and drops
     * the session's local history.
     */
    @Override
    public void hidePanel() {
        super.hidePanel();
        inPanel = false;
        applyStep((FilterEditStep) activity.peekStep(6));
        editSteps.clear();

        EventLogger.logEvent("manlook_android_video", "v_filter_back", "1.0");
    }

    @Override
    protected void onBeforeHide() {
        super.onBeforeHide();
        setSeekBarVisible(false);
        setBottomBarVisible(false);
    }

    /**
     * True only when the adapter exists and the selected filter needs purchase.
     */
    @Override
    public boolean canGoBack() {
        return filterAdapter != null && needsPurchase(getCurrentFilter());
    }

    /**
     * Only acts while the panel is visible. A null filter returns before the loop, and a pro
     * filter adds two per-name events that the set keeps unique.
     */
    @Override
    public void onTitleChanged(String title) {
        super.onTitleChanged(title);

        Set<String> eventSet = new HashSet<>();
        if (isPanelVisible()) {    // 页面内
            EventLogger.logEvent("manlook_android_photo", "v_paypage_filter_unlock", "1.1");
            EventLogger.logEvent("manlook_android_photo", String.format("v_paypage_filter_unlock_%s", title), "1.1");
            FilterBean filterBean = getCurrentFilter();
            if (filterBean == null) return;
            if (filterBean.proBean()) {
                String event = String.format("v_paypage_filter_%s_unlock", filterBean.name);
                String eventToast = String.format("v_paypage_filter_%s_unlock_" + title, filterBean.name);
                eventSet.add(event);
                eventSet.add(eventToast);
            }
        }

        for (String eventName : eventSet) {
            EventLogger.logEvent("manlook_android_video", eventName, "1.1");
        }
    }

    /**
     * Any action other than down or up leaves the bypass as it is.
     */
    @Override
    public void onTouch(MotionEvent event)
    {
        super.onTouch(event);

        // holding down & releasing.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            renderController.getFilterRender().setBypass(true);
        else if (event.getAction() == MotionEvent.ACTION_UP)
            renderController.getFilterRender().setBypass(false);
    }
}
