/*
 * Lets the user pick a color filter for the photo and set its strength, keeping each choice in the
 * shared RoundPool and on the undo stack. On entry it creates the intensity seek bar, loads filter
 * groups on a background thread and fills two horizontal lists on the UI thread: the filter strip
 * (rvFilter) and the group tabs (rvFilterTab), which a scroll listener keeps in sync. Picking a
 * downloaded filter runs applyFilter, which updates the adapter selection, the round's
 * RoundFilterInfo, the renderer's detail layer and the seek bar; pushFilterStep then records a
 * copy of the round as a type 6 step. Undo and redo replay those steps through applyStep and
 * refreshFilterUi, while onStepPushed and onStepReverted add or remove rounds in the pool. After
 * each change refreshProFlag recomputes proUnlocked, which isEdited returns.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.R;
import com.calvinia.muscle.editor.adapter.FilterAdapter;
import com.calvinia.muscle.editor.adapter.IconLabelAdapter;
import com.calvinia.muscle.editor.adapter.SingleSelectAdapter;
import com.calvinia.muscle.editor.bean.FilterBean;
import com.calvinia.muscle.editor.bean.FilterGroup;
import com.calvinia.muscle.editor.binding.PanelEditImageFilterBinding;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.RoundFilterInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.manager.FilterManager;
import com.calvinia.muscle.editor.manager.NewPackTracker;
import com.calvinia.muscle.editor.manager.VipManager;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.ToastUtils;
import com.calvinia.muscle.editor.utils.download.DownloadState;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.SmartLinearLayoutManager;
import com.calvinia.muscle.editor.view.TipToast;

import java.util.ArrayList;
import java.util.List;

public class FilterPanel extends FaceBodyEditPanel<RoundFilterInfo> {
    /**
     * True only while the user is not VIP, a round is current, and some filter round in the pool
     * holds a pro filter with non-zero intensity; isEdited returns it, so onSaveEnd reports the
     * save event only in that case.
     */
    private boolean proUnlocked = false;

    /**
     * Filled by loadGroups on a background thread; getGroupStartIndex and selectGroupScroll
     * iterate it without a null check, so they rely on loading having finished.
     */
    private List<FilterGroup> groups;
    public FilterAdapter filterAdapter;
    public IconLabelAdapter<FilterGroup> groupAdapter;
    /**
     * Lays out rvFilter, the filter strip; applyGroup and applyFilter scroll it to a group's first
     * filter or to the selected filter.
     */
    private SmartLinearLayoutManager groupLayoutManager;
    /**
     * Lays out rvFilterTab, the group tab strip that scrollToGroup scrolls.
     */
    private SmartLinearLayoutManager filterLayoutManager;
    /**
     * Created by initSeekBar in onEnter and set to null by removeSeekBar in onExit;
     * onDownloadState treats null as "panel closed" and then only redraws the item instead of
     * applying the filter.
     */
    private AdjustSeekBar intensitySeekBar;
    /**
     * Set true only at the end of onEnter, so the resetFilter call made during entry shows no tip;
     * cleared in onExit.
     */
    private boolean tipEnabled;

    /**
     * Built lazily by the first showTip call and reused afterwards.
     */
    private TipToast tipView2;

    public FilterPanel(ImageEditActivity activity) {
        super(activity);
    }

    @Override
    protected View getBackButton() {
        return getBinding().ivBtnCancel;
    }

    @Override
    protected View getConfirmButton() {
        return getBinding().ivBtnDone;
    }

    @Override
    public void onVipChanged() {
        // Adapters exist only after onViewCreated; a VIP change redraws the filter items and
        // recomputes proUnlocked, since hasProIntensity returns false for VIP users.
        if (filterAdapter != null) {
            filterAdapter.notifyDataSetChanged();
            refreshProFlag();
        }
    }

    @Override
    public void redo() {
        // steps.next gives the step to reapply; applyStep restores its round snapshot, then
        // refreshFilterUi brings selection, seek bar and None button in line with the restored
        // info.
        FuncStep step = steps.next();
        applyStep(step);
        refreshUndoState();

        refreshFilterUi();
    }

    @Override
    public void undo() {
        // When undo goes back before the first step, step is null and applyStep resets the round,
        // so refreshFilterUi then takes the resetFilter path.
        FuncStep step = steps.prev();
        applyStep(step);
        refreshUndoState();

        refreshFilterUi();
    }

    @Override
    protected void onEnter() {
        // Order matters: the seek bar must exist before resetFilter and any applyFilter, and
        // notifyEditState hands the renderer the current round id. loadGroups is asynchronous, so
        // the lists fill after onEnter returns.
        super.onEnter();
        initSeekBar();
        notifyEditState();
        updateSeekBarVisibility();
        loadGroups();
        resetFilter();
        scrollToStart();
        tipEnabled = true;
    }

    @Override
    public void onPurchased(String purchaseId) {
        super.onPurchased(purchaseId);
        if (isViewCreated()) {
            EventLogger.logEvent("manlook_android_photo", "p_paypage_filter_unlock", "1.1");
            EventLogger.logEvent("manlook_android_photo", "p_paypage_filter_unlock_" + purchaseId, "1.1");
        }
        // Logs one unlock event per filter round whose filter is pro and has a display name,
        // across every filter round in the pool, not just the current one.
        List<EditRound<RoundFilterInfo>> filterRoundList = RoundPool.getInstance().getFilterRoundList();
        for (EditRound<RoundFilterInfo> round : filterRoundList) {
            if (round != null && round.editInfo != null && round.editInfo.getFilterBean() != null
                    && round.editInfo.getFilterBean().proBean() && !TextUtils.isEmpty(round.editInfo.getFilterBean().displayName)) {
                EventLogger.logEvent("manlook_android_photo", "p_paypage_filter_" + round.editInfo.getFilterBean().displayName + "_unlock", "1.1");
            }
        }
    }

    /**
     * Clears the adapter's selected filter and group, makes the detail layer skip the lookup
     * table, hides the seek bar and marks the None button selected. The current round's filter is
     * wiped without creating info, and no undo step is pushed here; callers that need one call
     * pushFilterStep.
     */
    public void resetFilter() {
        clearSelection();
        muscleRenderer.getDetailLayer().setBypassLut(true);
        updateSeekBarVisibility();
        filterAdapter.notifyDataSetChanged();
        getBinding().btnFilterNone.setSelected(true);
        if (tipEnabled) {
            showTip(activity.getString(com.calvinia.muscle.editor.cn.R.string.none));
        }
        clearFilterInfo();
        refreshProFlag();
    }

    public void onClearClick() {
        // Returns early when the round has no filter, so pressing None repeatedly does not push
        // duplicate empty steps.
        RoundFilterInfo filterInfo = getFilterInfo(false);
        if (filterInfo == null || filterInfo.getFilterBean() == null) {
            return;
        }
        resetFilter();
        pushFilterStep();
    }

    protected PanelEditImageFilterBinding getBinding() {
        return (PanelEditImageFilterBinding) binding;
    }

    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup parent) {
        return PanelEditImageFilterBinding.inflate(inflater, parent, false);
    }

    @Override
    protected EditRound<RoundFilterInfo> createEditRound(int id) {
        // The new round is registered in the pool right away so getAppliedFilters, the save report
        // and findFilterRound can see it.
        EditRound<RoundFilterInfo> round = new EditRound<>(id);
        round.editInfo = new RoundFilterInfo(round.id);
        RoundPool.getInstance().addFilterRound(round);
        return round;
    }

    @Override
    protected View getAreaView() {
        // This panel has no area view, so it returns null.
        return null;
    }

    @Override
    protected void releaseRound(int id) {
        RoundPool.getInstance().deleteFilterRound(id);
    }

    @Override
    public void onBack() {
        super.onBack();
        EventLogger.logEvent("manlook_android_photo", "p_filter_back", "1.1");
    }

    @Override
    public boolean isEdited() {
        return proUnlocked;
    }

    @Override
    protected void beforeConfirm() {
        super.beforeConfirm();
        reportDoneEvent();
    }

    /**
     * Runs on the main thread from the download callback. The filter is located by name in the
     * adapter list; an unknown filter, a null argument or a closed view is ignored. SUCCESS counts
     * only when FilterManager confirms the filter is downloaded, then applies it and pushes a step
     * unless the panel has exited. FAIL marks the filter, redraws its item and shows a network
     * error toast.
     */
    public void onDownloadState(DownloadState state, FilterBean filter) {
        int index = -1;
        if (filterAdapter != null && filterAdapter.filters != null) {
            index = indexOfFilter(filterAdapter.filters, filter);
        }
        if (filter == null || state == null || index == -1) {
            return;
        }
        if (!isViewCreated() || activity.isDestroyed()) {
            return;
        }
        if (state == DownloadState.SUCCESS) {
            if (!FilterManager.isFilterDownloaded(filter)) {
                return;
            }
            filter.downloadState = state;
            if (intensitySeekBar == null) {
                refreshFilterItem(filter);
                return;
            }
            applyFilter(filter);
            pushFilterStep();
        } else if (state == DownloadState.FAIL) {
            filter.downloadState = state;
            refreshFilterItem(filter);
            ToastUtils.showShortToast(getString(com.calvinia.muscle.editor.cn.R.string.net_error));
        }
    }

    @Override
    public void onTouch(MotionEvent event) {
        super.onTouch(event);
        // While a finger is down the detail layer bypasses the image so the user sees the
        // unfiltered photo; lifting the finger restores it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            muscleRenderer.getDetailLayer().setBypassImage(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            muscleRenderer.getDetailLayer().setBypassImage(false);
        }
    }

    @Override
    public void onSaveEnd() {
        super.onSaveEnd();
        if (isEdited()) {
            reportSaveEvent();
        }
    }

    @Override
    protected void onExit() {
        super.onExit();
        tipEnabled = false;
        removeSeekBar();
        notifyEditState();
        // The reset to filter index -1 is posted to the render thread rather than set directly as
        // notifyEditState does.
        previewController.postToRenderThread(() -> muscleRenderer.getDetailLayer().setFilterIndex(-1));
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        initAdapters();
        // onClearClick resets and pushes a step only when a filter is set; the following
        // resetFilter makes sure the UI is reset even when there was nothing to clear.
        getBinding().btnFilterNone.setOnClickListener((v) -> {
            onClearClick();
            resetFilter();
        });
    }

    /**
     * Passes manual as false, so scrollToGroup leaves the None button's selected state alone for
     * tab clicks.
     */
    private SingleSelectAdapter.SelectInterceptor<FilterGroup> groupClickListener =
            (position, data, fromUser) -> {
                onGroupClick(position, data, false, fromUser);
                return true;
            };
    private FilterAdapter.OnFilterSelectListener filterClickListener = new FilterAdapter.OnFilterSelectListener() {
        @Override
        public void onSelect(FilterBean filter) {
            onFilterClick(filter);
        }
    };

    /**
     * Matches by name rather than identity, so a copy such as the adapter's selectedFilter still
     * finds its list entry; returns -1 for a null filter or no match.
     */
    private int indexOfFilter(List<FilterBean> filters, FilterBean filter) {
        if (filter == null) {
            return -1;
        }
        for (int i = 0, n = filters.size(); i < n; i++) {
            FilterBean it = filters.get(i);
            if (it != null && it.name.equals(filter.name)) {
                return i;
            }
        }
        return -1;
    }

    private void notifyEditState() {
        // Tells the detail layer which round id to render the filter for; onExit later sets -1.
        muscleRenderer.getDetailLayer().setFilterIndex(getCurrentId());
    }

    /**
     * When the round has no info, returns a fresh one that is not stored in the round, so callers
     * see a null filter bean and take the reset path without changing the round.
     */
    private RoundFilterInfo getCurrentFilterInfo() {
        EditRound<RoundFilterInfo> round = getRound();
        RoundFilterInfo filterInfo = round.editInfo;
        if (filterInfo == null) {
            filterInfo = new RoundFilterInfo(round.id);
        }
        return filterInfo;
    }

    /**
     * With createIfNull the new info is attached to the round, so later updates stick; without it
     * the result can be null.
     */
    private RoundFilterInfo getFilterInfo(boolean createIfNull) {
        EditRound<RoundFilterInfo> round = getRound();
        RoundFilterInfo filterInfo = round.editInfo;
        if (filterInfo == null && createIfNull) {
            filterInfo = new RoundFilterInfo(round.id);
            round.editInfo = filterInfo;
        }
        return filterInfo;
    }

    /**
     * Re-runs detection on the previous step's image when it has one, otherwise just refreshes the
     * preview, then removes from the pool the round that the reverted step added.
     */
    private void revertFilterStep(RoundStep step, RoundStep prevStep) {
        if (prevStep != null && prevStep.roundImage != null) {
            detectAsync(prevStep.roundImage.path, prevStep.roundImage.width, prevStep.roundImage.height);
        } else {
            refreshPreview();
        }
        if (step.round != null) {
            RoundPool.getInstance().deleteFilterRound(step.round.id);
        }
    }

    /**
     * Copies filter and progress from the step's snapshot into the live pool round with the same
     * id; the pool is expected to still hold that round.
     */
    private void restoreFilterRound(EditRound<RoundFilterInfo> round) {
        EditRound<RoundFilterInfo> filterRound = RoundPool.getInstance().findFilterRound(round.id);
        RoundFilterInfo filterInfo = filterRound.editInfo;
        filterInfo.updateFilterInfo(round.editInfo.getFilterBean(), round.editInfo.progress);
    }

    private void refreshFilterUi() {
        RoundFilterInfo filterInfo = getCurrentFilterInfo();
        if (filterInfo.getFilterBean() == null) {
            resetFilter();
        } else {
            applyFilter(filterInfo.getFilterBean());
        }
        requestRender();
    }

    /**
     * progress is a fraction, for example seek bar value 60 becomes 0.6.
     */
    private void applyFilterIntensity(FilterBean filterBean, float progress) {
        RoundFilterInfo filterInfo = getFilterInfo(true);
        if (filterInfo != null) {
            filterInfo.updateFilterInfo(filterBean, progress);
            requestRender();
        }
    }

    private void refreshFilterItem(FilterBean filterBean) {
        // Redraws only when the filter is found, so a call with no previous selection does
        // nothing.
        int index = filterAdapter.indexOf(filterBean);
        if (index >= 0) {
            filterAdapter.notifyItemChanged(index);
        }
    }

    private void refreshProFlag() {
        // updateProTip lets the activity show or hide its pro notice from the fresh value.
        proUnlocked = hasProIntensity();
        activity.updateProTip();
    }

    private void clearFilterInfo() {
        RoundFilterInfo filterInfo = getFilterInfo(false);
        if (filterInfo != null) {
            filterInfo.updateFilterInfo(null, 0);
            requestRender();
        }
    }

    /**
     * The raw bar value is stored as intensityPro on the selected filter, which is the adapter's
     * copy, and divided by 100 for rendering: 45 is stored as 45 and applied as 0.45.
     */
    private void applyIntensityFromBar(AdjustSeekBar seekBar) {
        if (getSelectedFilter() != null) {
            getSelectedFilter().intensityPro = seekBar.getProgress();
            applyFilterIntensity(getSelectedFilter(), seekBar.getProgress() / 100.f);
            refreshProFlag();
        }
    }

    /**
     * INVISIBLE keeps the bar's layout space so the panel does not shift when no filter is
     * selected.
     */
    private void updateSeekBarVisibility() {
        if (intensitySeekBar != null) {
            intensitySeekBar.setVisibility(
                    getSelectedFilter() != null ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Highlights the tab and scrolls the tab strip so the tab sits left of center by half the
     * screen width minus 70dp, for example 1080 / 2 - 210 = 330 pixels at density 3.
     * ViewGroup.getChildAt returns null for -1, so index -1 scrolls the tabs back to the start.
     */
    private void scrollToGroup(int index, boolean smooth) {
        if (!isViewCreated()) {
            return;
        }
        groupAdapter.changeSelectPosition(index);
        View groupView = getBinding().rvFilterTab.getChildAt(index);
        if (groupView != null || index != -1) {
            filterLayoutManager.scrollToPositionWithOffset(index, ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(70));
        } else {
            filterLayoutManager.scrollToPosition(0);
        }
        // The None button is selected exactly when no group matched, and is only touched for
        // smooth calls while a filter is selected.
        if (smooth && filterAdapter.selectedFilter != null) {
            getBinding().btnFilterNone.setSelected(index == -1);
        }
    }

    /**
     * Used by the strip's scroll listener, so scrolling the filters can also update the None
     * button through scrollToGroup.
     */
    private void selectGroup(FilterGroup group) {
        selectGroupScroll(group, true);
    }

    /**
     * Groups are matched by name; when none matches, index -1 is used so the tabs scroll to the
     * start.
     */
    private void selectGroupScroll(FilterGroup group, boolean smooth) {
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).name.equals(group.name)) {
                scrollToGroup(i, smooth);
                return;
            }
        }
        scrollToGroup(-1, smooth);
    }

    /**
     * VIP users and the no-round state (-1) never count as using a pro filter. Otherwise any
     * applied filter with pro equal to 1 and non-zero intensityPro counts.
     */
    private boolean hasProIntensity() {
        if (VipManager.getInstance().isVip()) {
            return false;
        }
        if (getCurrentId() == -1) {
            return false;
        }
        List<FilterBean> filters = getAppliedFilters();
        for (int i = 0; i < filters.size(); i++) {
            FilterBean it = filters.get(i);
            if (it.pro == 1 && it.intensityPro != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects filters from every round in the pool, not only the current one.
     */
    private List<FilterBean> getAppliedFilters() {
        List<FilterBean> filters = new ArrayList<>();
        for (EditRound<RoundFilterInfo> round : RoundPool.getInstance().getFilterRoundList()) {
            if (round.editInfo != null && round.editInfo.getFilterBean() != null) {
                filters.add(round.editInfo.getFilterBean());
            }
        }
        return filters;
    }

    private void initSeekBar() {
        // The bar is built once per entry and added through the parent panel; a second call while
        // it exists does nothing.
        if (intensitySeekBar == null) {
            intensitySeekBar = new AdjustSeekBar(activity,
                    null,
                    false,
                    true);
            super.addSeekBar(intensitySeekBar);
            intensitySeekBar.setSeekBarListener(seekBarListener);
        }
    }

    /**
     * A null group only scrolls the tabs. A new pack counts as clicked only when the user chose
     * it, not on a programmatic selection.
     */
    private void onGroupClick(int position, FilterGroup group, boolean manual, boolean fromUser) {
        if (group == null) {
            scrollToGroup(position, manual);
        } else {
            if (group.newPack && fromUser) {
                NewPackTracker.markPackClicked(group.type, group.name);
            }
            applyGroup(group, manual);
        }
    }

    /**
     * Highlights the tab, makes the group current in the adapter and scrolls the filter strip so
     * the group's first filter sits at its left edge.
     */
    private void applyGroup(FilterGroup group, boolean manual) {
        selectGroupScroll(group, manual);
        filterAdapter.currentGroup = group;
        int index = getGroupStartIndex(group);
        groupLayoutManager.scrollToPositionWithOffset(index, 0);
        updateSeekBarVisibility();
    }

    /**
     * Taps are ignored while a download runs. A downloaded filter is applied and recorded as a
     * step; a failed one starts a new download whose result comes back through onDownloadState on
     * the main thread; any other state does nothing.
     */
    private void onFilterClick(FilterBean filter) {
        if (filter != null && filter.downloadState == DownloadState.ING) {
            return;
        }
        if (filter != null && filter.downloadState == DownloadState.SUCCESS) {
            applyFilter(filter);
            pushFilterStep();
        } else if (filter != null && filter.downloadState == DownloadState.FAIL) {
            FilterManager.downloadFilter(filter, (state, completion, result, info) -> {
                ThreadUtils.runOnMain(() -> {
                    onDownloadState(info, filter);
                });
            });
            // Redraws the tapped item right after the download starts.
            int index = filterAdapter.indexOf(filter);
            filterAdapter.notifyItemChanged(index);
        }
    }

    private void removeSeekBar() {
        // Nulling the field after removal lets initSeekBar build a fresh bar on the next entry.
        super.removeSeekBar(intensitySeekBar);
        intensitySeekBar = null;
    }

    private void pushFilterStep() {
        // A copy is pushed so later edits to the live round do not alter the history; with no
        // round the step holds null, which applyStep treats as a reset. Edit type 6 matches
        // getEditType.
        EditRound<RoundFilterInfo> round = RoundPool.getInstance().findFilterRound(getCurrentId());
        if (round != null) {
            round = round.instanceCopy();
        }
        FuncStep step = new FuncStep(
                6,
                round,
                0);
        steps.push(step);
        refreshUndoState();
    }

    private void applyStep(FuncStep step) {
        // A null step or a step without a round means there is no filter at that point in the
        // history.
        if (step == null || step.round == null) {
            resetRound();
        } else {
            restoreFilterRound(step.castEditRound());
        }
        requestRender();
    }

    @Override
    public void onStepReverted(RoundStep step, RoundStep prevStep) {
        // Only steps of this panel's edit type are handled here.
        if (step.editType != 6) {
            return;
        }
        revertFilterStep(step, prevStep);
        refreshProFlag();
    }

    @Override
    public void onStepPushed(RoundStep step) {
        if (step.editType != 6) {
            return;
        }
        redoFilterStep(step);
        refreshProFlag();
    }

    /**
     * Adds a copy of the step's round back into the pool, so the stored step stays unchanged, and
     * re-runs detection on the step's image when it has one.
     */
    private void redoFilterStep(RoundStep step) {
        if (step == null) {
            return;
        }
        if (step.round != null) {
            RoundPool.getInstance().addFilterRound(((EditRound<RoundFilterInfo>) step.round.instanceCopy()));
        }
        if (step.roundImage != null) {
            detectAsync(step.roundImage.path, step.roundImage.width, step.roundImage.height);
        }
    }

    private void scrollToStart() {
        // Shows the start of the filter strip each time the panel opens.
        getBinding().rvFilter.scrollToPosition(0);
    }

    private void clearSelection() {
        setCurrentFilter(null);
        setCurrentGroup(null);
    }

    private void setCurrentFilter(FilterBean filterBean) {
        if (filterAdapter != null) {
            // The selection is a copy, so seek bar changes to its intensityPro do not touch the
            // adapter's list entry.
            filterAdapter.selectedFilter = filterBean == null ? null : filterBean.instanceCopy();
        }
    }

    private void setCurrentGroup(FilterGroup group) {
        if (filterAdapter != null) {
            filterAdapter.currentGroup = group;
        }
    }

    private void applyFilter(FilterBean filter) {
        // Only downloaded filters can be applied, and the adapter and renderer must exist.
        if (filter == null || filterAdapter == null
                || filter.downloadState != DownloadState.SUCCESS
                || muscleRenderer == null) {
            return;
        }
        FilterBean filterBean = getSelectedFilter();
        // Only move the selection when a different filter is picked
        if (filterBean == null || !filter.name.equals(filterBean.name)) {
            // The old selection and the new one are redrawn so both items update their selected
            // state.
            refreshFilterItem(filterBean);
            setCurrentFilter(filter);
            refreshFilterItem(filter);
            FilterGroup group = FilterManager.findGroupOf(groups, filter);
            // Switches group only when the filter's group differs from the current one; the
            // comparison is by identity.
            if (group != null && getSelectedGroup() != group) {
                applyGroup(group, true);
            }
            if (group != null && group.newPack) {
                NewPackTracker.markPackSeen(NewPackTracker.PackType.FILTER, group.name);
                groupAdapter.notifyDataSetChanged();
            }
            final int filterPos = filterAdapter.indexOf(filter);
            // Scrolls the filter strip so the chosen filter sits left of center by half the screen
            // width minus 25dp.
            groupLayoutManager.scrollToPositionWithOffset(filterPos, ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(25));
        }

        updateSeekBarVisibility();
        muscleRenderer.getDetailLayer().setBypassLut(false);
        if (tipEnabled) {
            showTip(filter.getDisplayNameByLanguage());
        }
        // The stored intensity is turned into a fraction of the bar's maximum, for example 80 of
        // 100 gives 0.8.
        applyFilterIntensity(filter, filter.intensityPro * 1.f / intensitySeekBar.getMax());
        refreshProFlag();
        intensitySeekBar.setProgressInternal(filter.intensityPro, false);
        getBinding().btnFilterNone.setSelected(false);
        EventLogger.logEvent("manlook_android_photo", "p_filter_click_" + filter.groupName + "_" + filter.name, "1.1");
    }

    /**
     * Only the current round's filter is reported, unlike reportSaveEvent, which covers every
     * round in the pool.
     */
    private void reportDoneEvent() {
        EventLogger.logEvent("manlook_android_photo", "p_filter_done", "1.1");
        List<FilterBean> filterList = new ArrayList<>();
        EditRound<RoundFilterInfo> filterRound = getRound();
        if (filterRound.editInfo != null && filterRound.editInfo.getFilterBean() != null) {
            filterList.add(filterRound.editInfo.getFilterBean());
        }
        if (!filterList.isEmpty()) {
            EventLogger.logEvent("manlook_android_photo", "p_filter_donewithedit", "1.1");
            for (FilterBean filter : filterList) {
                if (filter == null) {
                    continue;
                }
                EventLogger.logEvent("manlook_android_photo", "p_filter_donewithedit_" + filter.groupName + "_" + filter.name, "1.1");
            }
        }
    }

    /**
     * Reports every filter still held by any round in the pool at save time.
     */
    private void reportSaveEvent() {
        List<EditRound<RoundFilterInfo>> filterRoundList = RoundPool.getInstance().getFilterRoundList();
        List<FilterBean> filterList = new ArrayList<>();
        for (EditRound<RoundFilterInfo> round : filterRoundList) {
            if (round != null && round.editInfo != null && round.editInfo.getFilterBean() != null) {
                filterList.add(round.editInfo.getFilterBean());
            }
        }

        if (!filterList.isEmpty()) {
            EventLogger.logEvent("manlook_android_photo", "p_savewith_filter", "1.1");
            for (FilterBean filter : filterList) {
                if (filter == null) {
                    continue;
                }
                EventLogger.logEvent("manlook_android_photo", "p_savewith_filter_" + filter.groupName + "_" + filter.name, "1.1");
            }
        }
    }

    private void loadGroups() {
        // Loading runs off the main thread; the two adapters get separate copies so they do not
        // share the groups list. Setup stops if the activity has become invalid, and all view work
        // is posted to the UI thread.
        ThreadUtils.runInBackground(() -> {
            groups = FilterManager.loadFilterGroups(0);
            List<FilterGroup> filterList = new ArrayList<>(groups);
            List<FilterGroup> groupList = new ArrayList<>(groups);
            if (isActivityInvalid()) {
                return;
            }
            activity.runOnUiThread(() -> {
                groupLayoutManager = new SmartLinearLayoutManager(activity);
                groupLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                getBinding().rvFilter.setLayoutManager(groupLayoutManager);
                getBinding().rvFilter.setAdapter(filterAdapter);
                filterAdapter.setData(filterList);
                groupAdapter.setData(groupList);
                groupAdapter.setLastEdit(false);

                filterLayoutManager = new SmartLinearLayoutManager(activity);
                filterLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                getBinding().rvFilterTab.setLayoutManager(filterLayoutManager);
                getBinding().rvFilterTab.setAdapter(groupAdapter);
            });
        });
    }

    /**
     * Sums the filter counts of the groups before the match: with groups A(5), B(3), C(4), C
     * starts at 8. When no group matches, the result is the total filter count.
     */
    public int getGroupStartIndex(FilterGroup group) {
        int index = 0;
        for (FilterGroup it : groups) {
            if (it.name.equals(group.name)) {
                break;
            }
            index += it.filters.size();
        }
        return index;
    }

    private FilterGroup getSelectedGroup() {
        return filterAdapter == null ? null : filterAdapter.currentGroup;
    }

    private FilterBean getSelectedFilter() {
        return filterAdapter == null ? null : filterAdapter.selectedFilter;
    }

    /**
     * Called from onViewCreated, so both adapters exist before loadGroups gives them data.
     */
    private void initAdapters() {
        filterAdapter = new FilterAdapter();
        filterAdapter.switchToImageLayout();
        groupAdapter = new IconLabelAdapter<FilterGroup>() {
            @Override
            protected String getLabel(FilterGroup group) {
                return group.getDisplayNameByLanguage();
            }
        };
        groupAdapter.setItemPadding(ScreenUtils.dpToPx(2));
        groupAdapter.setScale(1.2f);
        ((SimpleItemAnimator) getBinding().rvFilterTab.getItemAnimator()).setSupportsChangeAnimations(false);
        filterAdapter.setOnFilterSelectListener(filterClickListener);
        groupAdapter.setInterceptor(groupClickListener);

        // Keep the selected group tab in sync with the filters currently visible
        getBinding().rvFilter.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager mLayoutManager = (LinearLayoutManager) layoutManager;
                    int lastPosition = mLayoutManager.findLastVisibleItemPosition();
                    int firstPosition = mLayoutManager.findFirstVisibleItemPosition();
                    // When the first and last visible filters belong to different groups, the
                    // middle visible item decides: first 4 and last 10 give offset 3, so position
                    // 7 is used.
                    FilterGroup firstGroupReal = filterAdapter.groupAt(firstPosition);
                    FilterGroup lastGroupReal = filterAdapter.groupAt(lastPosition);
                    if (firstGroupReal != lastGroupReal) {
                        // Use the group of the middle visible item
                        int offset = (lastPosition + firstPosition) / 2 - firstPosition;
                        FilterGroup middleGroupReal = filterAdapter.groupAt(firstPosition + offset);
                        selectGroup(middleGroupReal);
                    } else {
                        selectGroup(firstGroupReal);
                    }
                }
            }
        });
    }

    /**
     * Intensity follows the drag only for user input; onTrackingStopped applies the final value
     * and pushes a single undo step for the whole drag.
     */
    AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && getSelectedFilter() != null) {
                applyIntensityFromBar(seekBar);
            }
        }

        @Override
        public void onTrackingStarted(AdjustSeekBar seekBar) {
        }

        @Override
        public void onTrackingStopped(AdjustSeekBar seekBar) {
            applyIntensityFromBar(seekBar);
            pushFilterStep();
        }
    };

    @Override
    public int getEditType() {
        // 6 is the edit type stored in this panel's steps and checked in onStepPushed and
        // onStepReverted.
        return 6;
    }

    public void showTip(String text) {
        // Empty text shows no tip, so filters without a localized name show nothing.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (tipView2 == null) {
            tipView2 = new TipToast(this.activity);
            ScreenUtils.getScreenWidth();
            float bottomMargin = ScreenUtils.dpToPx(100);
            tipView2.setTextColor2("#49494B");
            tipView2.setTextSize(14);
            tipView2.setBold(false);
            tipView2.setPadding(23, 8);
            tipView2.setOffsetY((int) bottomMargin);
            tipView2.setBackgroundRes(R.drawable.shape_bg_ffffff_6dp);
            tipView2.setAnimated(true);
        }
        // Each tip is shown for 1000 milliseconds.
        tipView2.show(text, 1000L);
    }
}
