/*
 * Drives an editing panel that applies one of three body-reshaping modes, each with an intensity,
 * to the selected body of a video. It keeps one whole-duration segment per body index in the
 * shared SegmentPool. Menu taps choose the mode, the seek bar sets its intensity, and taps on a
 * frame-view rectangle switch the body that EditStatus.selectedBody points at. Each such change
 * snapshots every pool segment into a type-40 SegmentStep on the panel's own StepStacker. Undo and
 * redo walk that stacker and copy snapshot infos back into the pool through restoreSegments, while
 * usage flags and analytics events come from scanning the pool.
 */
package com.calvinia.muscle.editor.activity.tone;

import android.annotation.SuppressLint;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.adapter.MenuListAdapter;
import com.calvinia.muscle.editor.adapter.SingleSelectAdapter;
import com.calvinia.muscle.editor.agreement.FaceRects;
import com.calvinia.muscle.editor.agreement.MenuConfig;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.detectdata.DetectManager;
import com.calvinia.muscle.editor.detectdata.DetectPointUtils;
import com.calvinia.muscle.editor.manager.CustomDataSettings;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.manager.VipManager;
import com.calvinia.muscle.editor.render.util.FloatUtils;
import com.calvinia.muscle.editor.model.BeautyBodyEditInfo;
import com.calvinia.muscle.editor.model.EditSegment;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.EditStep;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.model.SegmentStep;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.util.FrameRateLimiter;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Uses GuidedPanel's guideActive, showGuideOn, clearGuiding and hideView for the first-time
 * body-selection hint. onInflated runs once to bind views and create the first segment. hidePanel
 * discards the session by restoring the activity's latest type-40 step, whereas onPanelHide hands
 * the panel's current snapshot to the activity's history.
 */
public class BodyPanel extends GuidedPanel {
    /**
     * Points at the editInfo held by the selected body's pool segment, so setters on it change
     * that segment; restoreSegments and loadSegmentForSelectedBody re-point it whenever the pool's
     * objects are replaced or the body changes.
     */
    private BeautyBodyEditInfo currentEditInfo; // 当前选择的区域的编辑信息
    /**
     * Raised by refreshMenuUsage when a mode in use, on the current info or on any pool segment,
     * belongs to a pro menu and the user is not VIP; canGoBack returns it and updateUsageAndNotify
     * forwards it.
     */
    private boolean proLocked; // 是否需要pro modal返回

    ImageView multiBodyButton, cancelButton, doneButton;
    /**
     * Generation counters for the delayed tasks in scheduleAutoClick and scheduleHideRects: each
     * schedule increments its counter, and a task runs only if the counter still equals the value
     * it captured.
     */
    private int selectCount, hideCount;

    // 撤销,重做管理
    private StepStacker<SegmentStep<BeautyBodyEditInfo>> stepStacker = new StepStacker<>();

    // 菜单
    SmartRecyclerView menuRecycler;
    private MenuListAdapter menuAdapter;
    /**
     * Filled by MenuConfig; syncMenuSelection pairs positions 0, 1 and 2 with ids 3400, 3402 and
     * 3403, so it relies on that order.
     */
    private List<MenuBean> menuBeans;
    /**
     * Decides which intensity getIntensityFor reads and applyIntensity writes; set on every menu
     * tap and by syncMenuSelection, and left as it was when the current mode matches no menu.
     */
    private MenuBean selectedMenu;

    // 滑动条
    AdjustSeekBar adjustSeekBar;

    public BodyPanel(EditActivity activity) {
        super(activity);
    }

    /**
     * Gives the selected body a segment spanning 0 to the editor duration, with currentEditInfo as
     * its info, and adds it to the pool.
     */
    private void createInitialSegment() {
        currentEditInfo = new BeautyBodyEditInfo();
        currentEditInfo.targetIndex = EditStatus.selectedBody;
        // 创建片段管理器的 编辑段
        EditSegment<BeautyBodyEditInfo> bodySegment = new EditSegment<>();
        bodySegment.startTime = 0L;
        bodySegment.endTime = editor.getDuration();
        bodySegment.editInfo = currentEditInfo;
        SegmentPool.getInstance().addBeautyBodySegment(bodySegment);
    }
    /**
     * Builds a horizontal equal-width menu where each item takes a third of the screen width, e.g.
     * 360 px on a 1080 px screen.
     */
    private void initMenu() {
        menuBeans = new ArrayList<>(4);
        MenuConfig.addBeautyBodyMenus(menuBeans);
        menuAdapter = new MenuListAdapter();
        menuAdapter.setData(menuBeans);
        int width = (int) (ScreenUtils.getScreenWidth() / 3f);
        menuAdapter.setItemWidth(width);
        menuAdapter.setItemMarginDp(0);
        menuAdapter.setEqualWidth(true);
        menuAdapter.setInterceptor(menuSelectListener);
        menuAdapter.setShowPro(true);

        menuRecycler.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL));
        menuRecycler.setHasFixedSize(true);
        menuRecycler.setSpeed(0.5f);
        // A null animator means none is set, so there is nothing to disable; turning change
        // animations off keeps notifyDataSetChanged after usage refreshes from cross-fading items.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) menuRecycler.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }
        menuRecycler.setAdapter(menuAdapter);
    }
    /**
     * The seek bar and multi-body button come from the activity rather than this panel's layout,
     * so their listeners are attached in onShow; cancel, done and tutorial buttons belong to the
     * panel view.
     */
    private void bindViews() {
        adjustSeekBar = activity.getAdjustSeekBar();
        multiBodyButton = activity.getMultiBodyButton();
        menuRecycler = panelView.findViewById(R.id.rv_beauty_body_menus);
        cancelButton = panelView.findViewById(R.id.iv_btn_cancel);
        doneButton = panelView.findViewById(R.id.iv_btn_done);
        cancelButton.setOnClickListener(v -> activity.backFromSubPanel());
        doneButton.setOnClickListener(v -> activity.doneSubPanel());
        View tutorialButton = panelView.findViewById(R.id.iv_btn_tutorial);
        tutorialButton.setOnClickListener(v -> activity.openTutorial(getTutorial(), "Auto"));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_edit_beauty_body;
    }

    /**
     * bindViews has to come before initMenu, which configures the menuRecycler found there.
     */
    @Override
    protected void onInflated() {
        bindViews(); // 绑定控件
        initMenu(); // 初始化菜单
        createInitialSegment(); // 创建空白片段,并存入片段管理单例中
    }

    @Override
    public void onRotate(int rotation) {
        super.onRotate(rotation);
    }

    /**
     * Skipped until the panel view exists, since the menu is only built on inflation.
     */
    @Override
    public void onResume() {
        if (hasPanelView()) {
            refreshAdjustState();
        }
    }
    /**
     * Pushes a snapshot first so the stacker's earliest entry is the state before any edit in this
     * session, then attaches listeners, draws rectangles for the current frame, loads the selected
     * body's info and syncs menu, seek bar and undo/redo; the render effect is forced on while
     * shown.
     */
    @Override
    protected void onShow() {
        super.onShow();
        pushCurrentStep();
        setSeekBarEnabled(true);
        bindMultiBodyButton();
        setupRectSelectListener();
        setRectVisible(true);
        updateBodyRect(editor.getCurrentTime());
        loadSegmentForSelectedBody();
        syncUiState();
        updateUndoRedo();
        updateUsageAndNotify(false);
        loadSegmentForSelectedBody();
        updateSaveState(true);
        reportPageView(true);
    }
    /**
     * Detaches the seek bar, hides rectangles and the multi-body button, and lets
     * updateSaveState(false) keep the effect on only if some segment is still adjusted.
     */
    @Override
    protected void onBeforeHide() {
        super.onBeforeHide();
        setSeekBarEnabled(false);
        setRectVisible(false);
        setRectVisible(false);
        multiBodyButton.setSelected(false);
        multiBodyButton.setVisibility(View.INVISIBLE);
        updateSaveState(false);
    }
    /**
     * Adds the panel at full width and panelHeight, pinned to the bottom of the activity's panel
     * container.
     */
    @Override
    protected void createPanelView() {
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, panelHeight);
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        activity.getPanelContainer().addView(panelView, layoutParams);
    }
    public Tutorials getTutorial() {
        return Tutorials.BODY_PERFECTION;
    }
    /**
     * Returns false only while the multi-body button is both shown and selected, that is while a
     * body is being chosen.
     */
    @Override
    public boolean canShow() {
        return !multiBodyButton.isShown() || !multiBodyButton.isSelected();
    }
    @Override
    public boolean canGoBack() {
        return proLocked;
    }
    /**
     * Shows the unedited frame while a finger is down and the edited one once it lifts; any other
     * action leaves the flag as it was.
     */
    @Override
    public void onTouch(MotionEvent event) {
        if (null == editor) {
            return;
        }
        if (MotionEvent.ACTION_DOWN == event.getAction()) {
            layer.getRenderer().setShowOriginal(true);
        } else if (MotionEvent.ACTION_UP == event.getAction()) {
            layer.getRenderer().setShowOriginal(false);
        }
    }

    /**
     * Callbacks that FrameRateLimiter marks as too soon are dropped; isHidden is checked again
     * inside the posted task because the panel can be hidden between posting and running.
     */
    @Override
    public void onPlayback(long startUs, long endUs, long fromUs, long toUs) {
        if (FrameRateLimiter.isFrameTooSoon() || isHidden()) {
            return;
        }
        ThreadUtils.runOnUiThread(() -> {
            if (isHidden()) {
                return;
            }
            updateBodyRect(startUs);
        });
    }
    @Override
    public void onDone() {
        if (isHidden()) {
            return;
        }
    }
    /**
     * Same double hidden check as onPlayback, without frame-rate throttling.
     */
    @Override
    public void onTime(long us) {
        if (isHidden()) {
            return;
        }
        ThreadUtils.runOnUiThread(() -> {
            if (isHidden()) {
                return;
            }
            updateBodyRect(us);
        });
    }
    /**
     * Only while paused, redraws rectangles for the editor's current time before passing the frame
     * on to GuidedPanel.
     */
    @Override
    public void onFrame(long us, int UID) {
        if (isPanelVisible() && editor != null && !editor.isPlaying()) {
            updateBodyRect(editor.getCurrentTime());
            super.onFrame(us, UID);
        }
    }
    @Override
    public void onTimeChanged(long delta) {
        if (isHidden()) {
            return;
        }
    }
    /**
     * Clicking the button while it is selected runs its deselect branch, closing body selection
     * when the edit changes.
     */
    @Override
    public void onEditChanged() {
        if (multiBodyButton.isSelected()) {
            multiBodyButton.callOnClick();
        }
    }
    /**
     * Handles undo. When hidden, the incoming step is written into the pool only if the previous
     * step is type 40 and the next is type 40 or null, and null resets every body to a blank info.
     * When visible, the activity's steps are ignored and the panel's own stacker moves back one
     * entry instead.
     */
    @Override
    public void onStepChanged(EditStep prevStep, EditStep nextStep) {
        if (!isPanelVisible()) {
            if (prevStep != null && prevStep.editType == 40
                    && (nextStep == null || nextStep.editType == 40)) {
                restoreSegments((SegmentStep<BeautyBodyEditInfo>) nextStep);
                refreshAdjustState();
            }
            return;
        }
        // If prev() yields null, restoreSegments resets every body to a blank info.
        SegmentStep<BeautyBodyEditInfo> step = stepStacker.prev();
        restoreSegments(step);
        updateUndoRedo();
        refreshAdjustState();
        syncUiState();
        // Menu id 0 marks a snapshot taken with nothing selected, so the current selection is
        // kept.
        if (step != null && step.menuId != 0) {
            menuAdapter.selectByIdNotify(step.menuId, false);
        }
    }
    /**
     * Handles redo. Steps of another type are ignored and a null step passes the guard. When
     * hidden, the given step is written into the pool; when visible, the panel's stacker moves
     * forward instead.
     */
    @Override
    public void onStepApplied(EditStep step) {
        if (step != null && step.editType != 40) {
            return;
        }
        if (!isPanelVisible()) {
            restoreSegments((SegmentStep<BeautyBodyEditInfo>) step);
            refreshAdjustState();
            return;
        }
        SegmentStep<BeautyBodyEditInfo> newStep = stepStacker.next();
        restoreSegments(newStep);
        updateUndoRedo();
        refreshAdjustState();
        syncUiState();
        if (newStep != null && newStep.menuId != 0) {
            menuAdapter.selectByIdNotify(newStep.menuId, false);
        }
    }
    @Override
    public void onTitleChanged(String title) {
        super.onTitleChanged(title);
        // A set keeps each event to one log even when several segments use the same mode; with
        // title "x", a segment in banana mode with nonzero intensity adds both the plain unlock
        // event and the one ending in "_x". Nothing is collected while hidden.
        Set<String> logEvents = new HashSet<>();
        if (isPanelVisible()) {
            List<EditSegment<BeautyBodyEditInfo>> segments = SegmentPool.getInstance().getBeautyBodySegmentList();
            for (EditSegment<BeautyBodyEditInfo> segment : segments) {
                if (segment != null && segment.editInfo != null) {
                    if (segment.editInfo.isBananaMode()
                            && FloatUtils.notEquals(segment.editInfo.getBananaIntensity(), 0f)) {
                        String macho = "v_paypage_body_auto_macho_unlock_" + title;
                        logEvents.add("v_paypage_body_auto_macho_unlock");
                        logEvents.add(macho);
                    }
                    if (segment.editInfo.isTopMode()
                            && FloatUtils.notEquals(segment.editInfo.getTopIntensity(), 0f)) {
                        String top = "v_paypage_body_auto_top_unlock_" + title;
                        logEvents.add("v_paypage_body_auto_top_unlock");
                        logEvents.add(top);
                    }
                }
            }
        }
        for (String event : logEvents) {
            EventLogger.logEvent("manlook_android_video", event, "1.1");
        }
    }
    /**
     * Discards the session: the pool is reset to the activity's latest type-40 step, the panel
     * stacker is emptied, and usage is reported with allowFlash true, which sends false as the pro
     * flag.
     */
    @Override
    public void hidePanel() {
        super.hidePanel();
        restoreSegments((SegmentStep<BeautyBodyEditInfo>) activity.peekStep(40));
        stepStacker.clear();
        updateUsageAndNotify(true);
        EventLogger.logEvent("manlook_android_video", "v_body_auto_back", "1.0");
    }
    /**
     * Hands the panel's latest snapshot to the activity's step history, then logs the modes in
     * use.
     */
    @Override
    public void onPanelHide() {
        super.onPanelHide();
        revertPendingStep();
        logAutoDoneEvents();
    }
    /**
     * Counts segments per body index and logs one save event per mode that has a nonzero intensity
     * in any segment, with modeUse keeping each mode to a single event. Segments whose index
     * reaches CustomDataSettings.maxBody are skipped so the array index stays in range.
     */
    @Override
    public void onDestroy() {
        if (!hasPanelView()) {
            return;
        }
        List<EditSegment<BeautyBodyEditInfo>> segments = SegmentPool.getInstance().getBeautyBodySegmentList();
        int[] bodyMaskUse = new int[CustomDataSettings.maxBody];
        List<Integer> modeUse = new ArrayList<>(4);
        boolean anyAdjusted = false;
        for (EditSegment<BeautyBodyEditInfo> segment : segments) {
            if (segment.editInfo.targetIndex >= CustomDataSettings.maxBody) {
                continue;
            }
            bodyMaskUse[segment.editInfo.targetIndex]++;
            if (!modeUse.contains(3400) && segment.editInfo.isNatureMode()
                    && FloatUtils.notEquals(segment.editInfo.getNatureIntensity(), 0f)) {
                modeUse.add(3400);
                EventLogger.logEvent("manlook_android_video", "v_savewith_body_auto_robust", "1.0");
            }
            if (!modeUse.contains(3402) && segment.editInfo.isBananaMode()
                    && FloatUtils.notEquals(segment.editInfo.getBananaIntensity(), 0f)) {
                modeUse.add(3402);
                EventLogger.logEvent("manlook_android_video", "v_savewith_body_auto_macho", "1.0");
            }
            if (!modeUse.contains(3403) && segment.editInfo.isTopMode()
                    && FloatUtils.notEquals(segment.editInfo.getTopIntensity(), 0f)) {
                modeUse.add(3403);
                EventLogger.logEvent("manlook_android_video", "v_savewith_body_auto_top", "1.0");
            }
            // -1 records one-key use but triggers no event here.
            if (!modeUse.contains(-1) && segment.editInfo.isUseOneKey()) {
                modeUse.add(-1);
            }
        }
        // The summary event is logged whenever any in-range body has at least one segment.
        for (int count : bodyMaskUse) {
            if (count != 0) {
                anyAdjusted = true;
            }
        }
        if (anyAdjusted) {
            EventLogger.logEvent("manlook_android_video", "v_savewith_body_auto", "1.0");
        }
    }



    /**
     * Rewrites each pool segment in place by body index. A matching snapshot segment supplies
     * instanceCopy() of its info rather than the snapshot object itself, and a body absent from
     * the step gets a blank info that keeps only targetIndex, e.g. a step holding only body 1
     * leaves body 0 blank. Only segments already in the pool are touched, so a snapshot body with
     * no pool segment is not added. Afterwards the selected body is synced, the render effect
     * updated and the editor reset.
     */
    private void restoreSegments(SegmentStep<BeautyBodyEditInfo> step) {
        List<EditSegment<BeautyBodyEditInfo>> segments = SegmentPool.getInstance().getBeautyBodySegmentList();
        for (EditSegment<BeautyBodyEditInfo> segment : segments) {
            boolean found = false;
            if (step != null && step.segments != null) {
                for (EditSegment<BeautyBodyEditInfo> stepSegment : step.segments) {
                    if (stepSegment.editInfo.targetIndex == segment.editInfo.targetIndex) {
                        found = true;
                        segment.editInfo = stepSegment.editInfo.instanceCopy();
                    }
                }
            }
            if (!found) {
                int selectedBody = segment.editInfo.targetIndex;
                segment.editInfo = new BeautyBodyEditInfo();
                segment.editInfo.targetIndex = selectedBody;
            }
            // Keeps currentEditInfo on the pool's new object; without this, seek-bar edits would
            // change an object no longer in the pool.
            if (currentEditInfo.targetIndex == segment.editInfo.targetIndex) {
                currentEditInfo = segment.editInfo;
            }
        }
        syncSelectedBody(step);
        loadSegmentForSelectedBody();
        updateSaveState(isPanelVisible());
        resetEditor();
    }
    /**
     * Returns true when any of the three modes is active with nonzero intensity, first on
     * currentEditInfo, which also sets each menu's used flag, then on every pool segment. A menu
     * counts only when the mode equals its paired number (3400 with 1, 3402 with 3, 3403 with 4),
     * so an intensity left over from an earlier mode does not count. Returns false without
     * touching proLocked if the menu is not built.
     */
    private boolean refreshMenuUsage() {
        if (menuBeans == null) {
            return false;
        }
        proLocked = false;
        boolean used = false;
        for (MenuBean menuBean : menuBeans) {
            menuBean.used = false;
            BeautyBodyEditInfo editInfo = currentEditInfo;
            if (menuBean.id == 3400) {
                menuBean.used = editInfo.getBeautyBodyMode() == 1
                        && FloatUtils.notEquals(editInfo.getNatureIntensity(), 0);
            } else if (menuBean.id == 3402) {
                menuBean.used = editInfo.getBeautyBodyMode() == 3
                        && FloatUtils.notEquals(editInfo.getBananaIntensity(), 0);
            } else if (menuBean.id == 3403) {
                menuBean.used = editInfo.getBeautyBodyMode() == 4
                        && FloatUtils.notEquals(editInfo.getTopIntensity(), 0);
            }
            if (menuBean.used && menuBean.pro && !VipManager.getInstance().isVip()) {
                proLocked = true;
                String proMode = menuBean.innerName;
            }
            used = used || menuBean.used;
        }
        for (EditSegment<BeautyBodyEditInfo> segment : SegmentPool.getInstance().getBeautyBodySegmentList()) {
            if (segment == null || segment.editInfo == null) {
                continue;
            }
            for (MenuBean menuBean : menuBeans) {
                boolean menuUsed = false;
                if (menuBean.id == 3400) {
                    menuUsed = segment.editInfo.getBeautyBodyMode() == 1
                            && FloatUtils.notEquals(segment.editInfo.getNatureIntensity(), 0);
                } else if (menuBean.id == 3402) {
                    menuUsed = segment.editInfo.getBeautyBodyMode() == 3
                            && FloatUtils.notEquals(segment.editInfo.getBananaIntensity(), 0);
                } else if (menuBean.id == 3403) {
                    menuUsed = segment.editInfo.getBeautyBodyMode() == 4
                            && FloatUtils.notEquals(segment.editInfo.getTopIntensity(), 0);
                }
                used = used || menuUsed;
                if (!proLocked && menuUsed && menuBean.pro && !VipManager.getInstance().isVip()) {
                    proLocked = true;
                    String proMode = menuBean.innerName;
                }
            }
        }
        return used;
    }
    /**
     * Hiding also clears the rectangles so stale ones do not reappear when the view is shown
     * again.
     */
    private void setRectVisible(boolean visible) {
        activity.getFaceFrameView().setVisibility(visible ? View.VISIBLE : View.GONE);
        activity.getFaceFrameView().setFace(false);
        if (!visible) {
            activity.getFaceFrameView().setRects(null);
        }
    }


    private void pushCurrentStep() {
        pushSegmentStep();
    }
    /**
     * Makes the step's saved body the selected one, treating a null step as body 0. When hidden,
     * only EditStatus and the renderer change. When shown, playback stops, rectangles and a toast
     * naming the body counted from 1 appear (index 2 shows 3), and the rectangles are hidden again
     * after 500 ms.
     */
    private void syncSelectedBody(SegmentStep<BeautyBodyEditInfo> step) {
        int selectedBody = step != null ? step.person : 0;
        if (selectedBody == EditStatus.selectedBody) {
            return;
        }
        if (!isPanelVisible()) {
            EditStatus.selectedBody = selectedBody;
            layer.getRenderer().setSelectedBody(EditStatus.selectedBody);
            return;
        }
        activity.stopPlayback();
        activity.resetTransform();
        EditStatus.selectedBody = selectedBody;
        multiBodyButton.setSelected(true);
        updateBodyRect(editor.getCurrentTime());
        String message = String.format(getString2(R.string.switch_body), (selectedBody + 1));
        activity.showToastDefault(true, message);
        layer.getRenderer().setSelectedBody(EditStatus.selectedBody);
        scheduleHideRects();
    }
    /**
     * Hidden when no mode is chosen; otherwise the thumb goes to max times the selected menu's
     * intensity, e.g. max 100 and 0.6 give 60, with the int cast truncating toward zero.
     */
    private void updateSeekBar() {
        if (currentEditInfo == null || currentEditInfo.isNoneMode()) {
            // 隐藏滑动条
            adjustSeekBar.setVisibility(View.INVISIBLE);
            return;
        }
        // 显示滑动条
        adjustSeekBar.setVisibility(View.VISIBLE);
        if (currentEditInfo == null) {
            adjustSeekBar.setProgressInternal(0, false);
        } else {
            final int progress = (int) (adjustSeekBar.getMax() * getIntensityFor(currentEditInfo));
            adjustSeekBar.setProgress(progress);
        }
    }
    /**
     * Reads the intensity that belongs to the selected menu, not to the info's own mode, and
     * returns 0 with no selection or an unknown id.
     */
    private float getIntensityFor(BeautyBodyEditInfo editInfo) {
        if (selectedMenu == null) {
            return 0f;
        }
        switch (selectedMenu.id) {
            case 3400:
                return editInfo.getNatureIntensity();
            case 3402:
                return editInfo.getBananaIntensity();
            case 3403:
                return editInfo.getTopIntensity();
            default:
                return 0f;
        }
    }
    /**
     * Menu selection must be synced before the seek bar, because updateSeekBar reads selectedMenu
     * through getIntensityFor.
     */
    private void syncUiState() {
        syncMenuSelection();
        updateSeekBar();
        refreshMenuUsage(); // 刷新菜单使用状态
    }
    /**
     * Reports the overall used state to the activity under the value 42; the pro flag sent is
     * proLocked unless allowFlash is true, and the adapter is redrawn only while visible.
     */
    private void updateUsageAndNotify(boolean allowFlash) {
        boolean used = refreshMenuUsage(); // 刷新菜单使用状态
        activity.updateMenuUsed(42, used, proLocked && !allowFlash);
        if (menuAdapter != null && isPanelVisible()) {
            menuAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Snapshots every pool segment with instanceCopy(true), together with the selected menu id (0
     * if none) and the selected body, as a type-40 step, then refreshes the undo and redo buttons.
     */
    private void pushSegmentStep() {
        List<EditSegment<BeautyBodyEditInfo>> copiedSegments = new ArrayList<>(SegmentPool.getInstance().getBeautyBodySegmentList().size());
        for (EditSegment<BeautyBodyEditInfo> segment : SegmentPool.getInstance().getBeautyBodySegmentList()) {
            copiedSegments.add(segment.instanceCopy(true));
        }
        int menuId = menuAdapter != null && menuAdapter.getSelected() != null ? menuAdapter.getSelected().id : 0;
        SegmentStep<BeautyBodyEditInfo> step = new SegmentStep<>(40, menuId, copiedSegments, EditStatus.selectedBody);
        stepStacker.push(step);
        updateUndoRedo();
    }
    // 滑动条
    private void setSeekBarEnabled(boolean enabled) {
        if (enabled) {
            adjustSeekBar.setSeekBarListener(seekBarListener);
        } else {
            adjustSeekBar.setVisibility(View.INVISIBLE);
            adjustSeekBar.setSeekBarListener(null);
        }
    }
    /**
     * Does nothing while a guide is shown.
     */
    private void updateBodyRect(long us) {
        if (guideActive) {
            return;
        }
        float[] rect = DetectPointUtils.getBodyPoints(us);
        // A first value above 1 counts as a body, and exactly 0 as none found, which may show the
        // no-body toast when paused; null or any other first value hides the button without the
        // toast.
        boolean hasBody = rect != null && rect[0] > 1;
        boolean bodyNotFound = rect != null && rect[0] == 0;
        boolean showNoBody = bodyNotFound && !activity.isPlaying() && isBodyLocked();
        activity.showToastDefault(showNoBody, getString2(R.string.no_body_tip));
        if (!hasBody) {
            hideView(multiBodyButton);
            activity.getFaceFrameView().setRects(null);
        } else {
            clearGuiding();
            multiBodyButton.setVisibility(View.VISIBLE);
            // Rectangles are drawn only while the button is selected, computed by FaceRects from
            // the frame's face data, the body points and the video width and height.
            if (multiBodyButton.isSelected()) {
                Size canvasSize = editor.getVideoSize();
                float[] face = DetectManager.getInstance().getFaceOrDefault(us).scale(1f, 1f);
                activity.getFaceFrameView().setSelectRect(EditStatus.selectedBody);
                activity.getFaceFrameView().setRects(FaceRects.computeFaceRects(face, rect, canvasSize.getWidth(), canvasSize.getHeight()));
            }
            // showSelectTip acts at most once overall, guarded by
            // EditStatus.showedMultiBodySelect.
            showSelectTip(rect);
        }
    }

    /**
     * Selects the menu for the current mode (1, 3, 4 map to 3400, 3402, 3403); any other mode
     * clears the adapter selection but leaves selectedMenu untouched.
     */
    private void syncMenuSelection() {
        if (menuAdapter != null && currentEditInfo != null && menuBeans != null) {
            switch (currentEditInfo.getBeautyBodyMode()) {
                case 1:
                    selectedMenu = menuBeans.get(0);
                    menuAdapter.selectItemById(3400);
                    break;
                case 3:
                    selectedMenu = menuBeans.get(1);
                    menuAdapter.selectItemById(3402);
                    break;
                case 4:
                    selectedMenu = menuBeans.get(2);
                    menuAdapter.selectItemById(3403);
                    break;
                default:
                    clearMenuSelection();
                    break;
            }
        } else {
            clearMenuSelection();
        }
    }
    private void clearMenuSelection() {
        if (menuAdapter != null) {
            menuAdapter.clearSelection();
        }
    }
    /**
     * The first time a body is seen, pauses playback, draws the selection rectangles, selects the
     * button and opens guide step 1 with the choose-body tip; later calls return false at once.
     */
    private boolean showSelectTip(float[] rect) {
        if (EditStatus.showedMultiBodySelect) {
            return false;
        }
        EditStatus.setShowedMultiBodySelect();
        activity.stopPlayback();
        activity.resetTransform();
        Size canvasSize = editor.getVideoSize();
        float[] face = DetectManager.getInstance().getFaceOrDefault(editor.getCurrentTime()).scale(1f, 1f);
        activity.getFaceFrameView().setSelectRect(EditStatus.selectedBody);
        activity.getFaceFrameView().setRects(FaceRects.computeFaceRects(face, rect, canvasSize.getWidth(), canvasSize.getHeight()));
        multiBodyButton.setSelected(true);
        showGuideOn(1, getString2(R.string.choose_body_tip), false);
        onEditStart();
        return true;
    }
    private void updateUndoRedo() {
        activity.setUndoRedoEnabled(stepStacker.hasPrev(), stepStacker.hasNext());
    }
    /**
     * Writes the fraction into the selected menu's intensity even when the info's mode differs,
     * then resets the editor; with no menu or info nothing changes.
     */
    private void applyIntensity(float fraction) {
        if (selectedMenu == null || currentEditInfo == null) {
            return;
        }
        switch (selectedMenu.id) {
            case 3400:
                currentEditInfo.setNatureIntensity(fraction);
                break;
            case 3402:
                currentEditInfo.setBananaIntensity(fraction);
                break;
            case 3403:
                currentEditInfo.setTopIntensity(fraction);
                break;
            default:
                break;
        }
        resetEditor();
    }
    /**
     * Points currentEditInfo at the selected body's pool segment, and creates a whole-duration
     * segment with a blank info when the pool finds none.
     */
    private void loadSegmentForSelectedBody() {
        EditSegment<BeautyBodyEditInfo> segment = SegmentPool.getInstance().findBeautyBodySegment(EditStatus.selectedBody);
        if (segment != null && segment.editInfo != null) {
            currentEditInfo = segment.editInfo;
        } else {
            currentEditInfo = new BeautyBodyEditInfo();
            currentEditInfo.targetIndex = EditStatus.selectedBody;
            segment = new EditSegment<>();
            segment.startTime = 0L;
            segment.endTime = editor.getDuration();
            segment.editInfo = currentEditInfo;
            SegmentPool.getInstance().addBeautyBodySegment(segment);
        }
    }
    /**
     * Shows the tip once ever, and only when a menu was already selected before this tap, because
     * the interceptor calls it before assigning selectedMenu.
     */
    private void showSelectTipOnce() {
        if (EditStatus.showedBeautyBodySelectTip || selectedMenu == null) {
            return;
        }
        EditStatus.setShowedBeautyBodySelectTip();
        activity.showToastDefault(true, getString2(R.string.face_shape_select_tip));
    }
    /**
     * While shown the effect stays enabled; otherwise it is enabled only if at least one pool
     * segment reports isAdjusted.
     */
    private void updateSaveState(boolean show) {
        if (show) {
            layer.getRenderer().setEffectEnabled(true);
            return;
        }
        // 判断是否修改过
        boolean anyAdjusted = false;
        for (EditSegment<BeautyBodyEditInfo> segment : SegmentPool.getInstance().getBeautyBodySegmentList()) {
            if (segment == null || segment.editInfo == null || !segment.editInfo.isAdjusted()) {
                continue;
            }
            anyAdjusted = true;
        }
        layer.getRenderer().setEffectEnabled(anyAdjusted);
    }
    /**
     * Empties the panel stacker and pushes its current snapshot to the activity, unless that same
     * object is already the activity's latest type-40 step, so no duplicate entry is added.
     */
    private void revertPendingStep() {
        EditStep current = stepStacker.peekCurrent();
        stepStacker.clear();
        if (current != null && current != activity.peekStep(40)) {
            activity.pushStep(current);
        }
    }
    /**
     * Switches the current info to the chosen mode; default intensities of 0.6, 0.6 and 0.75 are
     * written only while isAdjusted() is false, so later mode switches keep earlier values.
     */
    private void applyMenuMode() {
        if (currentEditInfo == null || selectedMenu == null) {
            return;
        }
        activity.stopPlayback();
        switch (selectedMenu.id) {
            case 3400:
                currentEditInfo.setBeautyBodyMode(1);
                if (!currentEditInfo.isAdjusted()) {
                    currentEditInfo.setNatureIntensity(0.6f);
                }
                break;
            case 3402:
                currentEditInfo.setBeautyBodyMode(3);
                if (!currentEditInfo.isAdjusted()) {
                    currentEditInfo.setBananaIntensity(0.6f);
                }
                break;
            case 3403:
                currentEditInfo.setBeautyBodyMode(4);
                if (!currentEditInfo.isAdjusted()) {
                    currentEditInfo.setTopIntensity(0.75f);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Toggles the multi-body button 500 ms after a rectangle tap; a newer tap, or any manual
     * click, bumps selectCount and cancels the pending one.
     */
    private void scheduleAutoClick() {
        final int request = ++selectCount;
        ThreadUtils.runOnUiThreadDelayed(() -> {
            if (!isHidden() && request == selectCount) {
                multiBodyButton.callOnClick();
            }
        }, 500);
    }
    /**
     * Deselects the button and clears the rectangles 500 ms later unless another call came in
     * between.
     */
    private void scheduleHideRects() {
        final int request = ++hideCount;
        ThreadUtils.runOnUiThreadDelayed(() -> {
            if (!isHidden() && request == hideCount) {
                multiBodyButton.setSelected(false);
                activity.getFaceFrameView().setRects(null);
            }
        }, 500);
    }
    /**
     * Same per-mode scan as onDestroy but with done events; the two edit-done events fire when any
     * mode, one-key use (-1) included, was found.
     */
    private void logAutoDoneEvents() {
        EventLogger.logEvent("manlook_android_video", "v_body_auto_done", "1.0");
        List<EditSegment<BeautyBodyEditInfo>> segments = SegmentPool.getInstance().getBeautyBodySegmentList();
        int[] bodyMaskUse = new int[CustomDataSettings.maxBody];
        List<Integer> modeUse = new ArrayList<>(4);
        for (EditSegment<BeautyBodyEditInfo> segment : segments) {
            if (segment.editInfo.targetIndex >= CustomDataSettings.maxBody) {
                continue;
            }
            bodyMaskUse[segment.editInfo.targetIndex]++;
            if (!modeUse.contains(3400) && segment.editInfo.isNatureMode()
                    && FloatUtils.notEquals(segment.editInfo.getNatureIntensity(), 0f)) {
                modeUse.add(3400);
                EventLogger.logEvent("manlook_android_video", "v_body_auto_donewith_robust", "1.0");
            }
            if (!modeUse.contains(3402) && segment.editInfo.isBananaMode()
                    && FloatUtils.notEquals(segment.editInfo.getBananaIntensity(), 0f)) {
                modeUse.add(3402);
                EventLogger.logEvent("manlook_android_video", "v_body_auto_donewith_macho", "1.0");
            }
            if (!modeUse.contains(3403) && segment.editInfo.isTopMode()
                    && FloatUtils.notEquals(segment.editInfo.getTopIntensity(), 0f)) {
                modeUse.add(3403);
                EventLogger.logEvent("manlook_android_video", "v_body_auto_donewith_top", "1.0");
            }
            if (!modeUse.contains(-1) && segment.editInfo.isUseOneKey()) {
                modeUse.add(-1);
            }
        }
        if (modeUse.size() > 0) {
            EventLogger.logEvent("manlook_android_video", "v_subpage_donewithedit", "1.0");
            EventLogger.logEvent("manlook_android_video", "v_body_auto_donewithedit", "1.0");
        }
    }
    /**
     * Always true, so the no-body toast depends only on detection and playback state.
     */
    private boolean isBodyLocked() {
        return true;
    }
    /**
     * Selecting pauses playback, resets the transform and draws rectangles; deselecting clears
     * them. Both paths bump selectCount so a pending scheduleAutoClick does not toggle again.
     */
    private void bindMultiBodyButton() {
        multiBodyButton.setOnClickListener(v -> {
            EventLogger.logEvent("manlook_android_video", "v_subpage_multiplebody_click", "1.0");
            selectCount++;
            if (!multiBodyButton.isSelected()) {
                multiBodyButton.setSelected(true);
                activity.stopPlayback();
                activity.resetTransform();
                updateBodyRect(editor.getCurrentTime());
                onFaceSwitch();
                onEditStart();
            } else {
                multiBodyButton.setSelected(false);
                activity.getFaceFrameView().setRects(null);
                onFaceSwitch();
            }
        });
    }

    /**
     * On a rectangle tap the index becomes the selected body for EditStatus, the renderer and the
     * frame view; its segment is loaded before the UI sync, which reads currentEditInfo, and a
     * snapshot is pushed so the switch can be undone.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupRectSelectListener() {
        activity.getFaceFrameView().setRectSelectListener(index -> {
            scheduleAutoClick();
            activity.stopPlayback();
            EditStatus.selectedBody = index;
            layer.getRenderer().setSelectedBody(EditStatus.selectedBody);
            activity.getFaceFrameView().setSelectRect(EditStatus.selectedBody);
            loadSegmentForSelectedBody();
            syncUiState();
            pushSegmentStep();
        });
    }



    private void onFaceSwitch() {
    }
    /**
     * A tap on the already-selected item (changed false) only updates selectedMenu. Otherwise
     * rectangles are refreshed when paused, then the mode is applied, the seek bar and usage
     * refreshed, and a snapshot pushed.
     */
    private final SingleSelectAdapter.SelectInterceptor<MenuBean> menuSelectListener =
            (idx, bean, changed) -> {
                showSelectTipOnce();
                selectedMenu = bean;
                if (!changed) {
                    return true;
                }
                if (!activity.isPlaying()) {
                    updateBodyRect(editor.getCurrentTime());
                }
                applyMenuMode();
                updateSeekBar();
                refreshAdjustState();
                pushSegmentStep();
                resetEditor();
                return true;
            };
    private void refreshAdjustState() {
        updateUsageAndNotify(false);
    }
    private void onEditStart() {
    }
    /**
     * Progress changes apply the intensity live without pushing a step; only onTrackingStopped
     * pushes one snapshot, so a whole drag undoes in a single step.
     */
    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // The float cast avoids integer division: progress 45 of max 100 gives 0.45 instead of
            // 0.
            float fraction = (float) progress / seekBar.getMax();
            applyIntensity(fraction);
        }
        @Override
        public void onTrackingStarted(AdjustSeekBar seekBar) {
            activity.stopPlayback();
            activity.setAdjusting(true);
        }
        @Override
        public void onTrackingStopped(AdjustSeekBar seekBar) {
            activity.setAdjusting(false);
            // With no info the thumb is reset to 0 and no step is pushed.
            if (currentEditInfo == null) {
                seekBar.setProgressInternal(0, false);
            } else {
                applyIntensity((float) seekBar.getProgress() / seekBar.getMax());
                pushSegmentStep();
                refreshAdjustState();
            }
        }
    };
}
