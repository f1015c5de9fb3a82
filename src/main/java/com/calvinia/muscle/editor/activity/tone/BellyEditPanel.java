/*
 * Runs a sub-panel that edits one body at a time. Each body can get either an auto intensity or
 * manual circles that the user drags over the preview. Per-body edits live in BellyEditInfo
 * objects held by SegmentPool segments, matched by target index. currentBellyInfo tracks the
 * selected body's info, so the seek bar and circle write into it before resetEditor re-renders.
 * Each finished adjustment pushes a deep-copied SegmentStep onto a local StepStacker. On hide, the
 * panel either hands the last local step to the activity's history or reapplies the activity's
 * latest type-23 step. Playback and time callbacks refresh body rectangles, the no-body tip and
 * circle visibility through ThreadUtils.run, rechecking panel state inside each runnable.
 */
package com.calvinia.muscle.editor.activity.tone;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.adapter.MenuListAdapter;
import com.calvinia.muscle.editor.adapter.SingleSelectAdapter;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.detectdata.DetectPointUtils;
import com.calvinia.muscle.editor.model.BellyEditInfo;
import com.calvinia.muscle.editor.model.BoobsEditInfo;
import com.calvinia.muscle.editor.model.EditSegment;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.EditStep;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.model.SegmentStep;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.agreement.MenuConfig;
import com.calvinia.muscle.editor.manager.CustomDataSettings;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.manager.VipManager;
import com.calvinia.muscle.editor.render.util.FloatUtils;
import com.calvinia.muscle.editor.util.FaceLandmarks;
import com.calvinia.muscle.editor.util.FrameRateLimiter;
import com.calvinia.muscle.editor.util.LandmarkUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.manualadjust.BreastAdjustView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lifecycle order is onInflated (once), then onShow each time the panel opens, then onBeforeHide.
 * After that comes either onPanelHide, which keeps the edits, or hidePanel, which drops them.
 */
public class BellyEditPanel extends GuidedPanel {
    /**
     * Assigned in findViews. The seek bar, overlay container and multi-body button are shared
     * activity views, so this panel only binds listeners and sets visibility on them. The menu
     * list and cancel/done buttons belong to this panel's layout.
     */
    SmartRecyclerView bellyMenuView;
    AdjustSeekBar intensitySeekBar;
    ImageView multiBodyButton;
    FrameLayout editContainer;
    ImageView cancelButton;
    ImageView doneButton;

    /**
     * Filled by MenuConfig.addBellyMenus. hasActiveEffect rewrites each item's used flag on every
     * refresh.
     */
    private List<MenuBean> menuItems;
    private MenuListAdapter menuAdapter;
    /**
     * Set only by menuSelectListener and null until the first selection. Menu 600 drives the
     * body-wide intensity and menu 601 drives the manual circle.
     */
    private MenuBean selectedMenu;
    /**
     * This is the same object the selected body's segment holds in SegmentPool, so writing to it
     * changes the rendered segment directly. applyStep and loadBellySegment re-point it when the
     * body or the history changes.
     */
    private BellyEditInfo currentBellyInfo;
    /**
     * Local history for this panel session. pushInitialStep seeds it on show, pushStep adds one
     * entry per finished adjustment or body switch, and both hide paths clear it.
     */
    private StepStacker<SegmentStep<BellyEditInfo>> stepStacker = new StepStacker<>();

    /**
     * Created once by initCircleView and reused on every later show.
     */
    private BreastAdjustView breastCircleView;
    /**
     * Stays true until updateCircleFromBody has once moved the circle to an acceptable detected
     * body midpoint. A rejected midpoint leaves it true, so the next attempt tries again.
     */
    private boolean firstPlacement = true;
    /**
     * Recomputed by hasActiveEffect and returned by canGoBack. It is true when a used menu item is
     * marked pro and VipManager reports no VIP.
     */
    private boolean hasProMenu;

    /**
     * Generation counter shared by button clicks and scheduleMultiBodyTap. Any increment cancels a
     * pending delayed tap, because that tap only fires when the counter still equals the value it
     * captured.
     */
    private int multiBodyTapCount;
    /**
     * Generation counter for scheduleDeselect, so that only the latest pending deselect runs.
     */
    private int pendingDeselectCount;

    public BellyEditPanel(EditActivity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_edit_belly;
    }

    /**
     * initCircleView needs editContainer from findViews, and initMenu's adapter later reads
     * currentBellyInfo, so this order must hold.
     */
    @Override
    protected void onInflated() {
        findViews();
        initBellyInfo();
        initCircleView();
        initMenu();
    }

    /**
     * Builds a blank info for EditStatus.selectedBody, covering the whole video from 0 to
     * editor.getDuration(), and registers it in the pool. loadBellySegment also calls this when
     * the selected body has no segment yet.
     */
    private void initBellyInfo() {
        currentBellyInfo = new BellyEditInfo();
        currentBellyInfo.targetIndex = EditStatus.selectedBody;
        EditSegment<BellyEditInfo> bellySegment = new EditSegment<>();
        bellySegment.startTime = 0;
        bellySegment.endTime = editor.getDuration();
        bellySegment.editInfo = currentBellyInfo;
        SegmentPool.getInstance().addBellySegment(bellySegment);
    }

    private void initCircleView() {
        // Guards against adding a second overlay view to the shared container.
        if (breastCircleView != null) {
            return;
        }
        Size previewSize = activity.getPreviewSize();
        breastCircleView = new BreastAdjustView(activity);
        int[] rect = layer.getDisplayInfo().getRect();
        // The transformer gets the display rect before the circle view is attached to it, so the
        // circle maps preview coordinates with the current layout.
        activity.getImageTransformer().initLayout(rect[0], rect[1], rect[2], rect[3]);
        // The view covers the whole preview size and is centred. It starts GONE until menu 601
        // makes it visible.
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                previewSize.getWidth(),
                previewSize.getHeight()
        );
        flp.gravity = Gravity.CENTER;
        breastCircleView.setVisibility(View.GONE);
        editContainer.addView(breastCircleView, flp);
        breastCircleView.setTransformHelper(activity.getImageTransformer());
        breastCircleView.setSize(previewSize.getWidth(), previewSize.getHeight());
        breastCircleView.setControlListener(circleControlListener);
    }

    private void initMenu() {
        menuItems = new ArrayList<>(2);
        MenuConfig.addBellyMenus(menuItems);
        menuAdapter = new MenuListAdapter();
        menuAdapter.setData(menuItems);
        menuAdapter.setItemMarginDp(0);
        menuAdapter.setEqualWidth(true);
        menuAdapter.setInterceptor(menuSelectListener);
        menuAdapter.setShowPro(true);
        bellyMenuView.setLayoutManager(new SmoothLinearLayoutManager(activity, 0));
        bellyMenuView.setHasFixedSize(true);
        bellyMenuView.setSpeed(0.5f);
        ((SimpleItemAnimator) bellyMenuView.getItemAnimator()).setSupportsChangeAnimations(false);
        bellyMenuView.setAdapter(menuAdapter);
    }

    private void findViews() {
        intensitySeekBar = activity.getAdjustSeekBar();
        editContainer = activity.getOverlayLayout();
        multiBodyButton = activity.getMultiBodyButton();
        bellyMenuView = panelView.findViewById(R.id.rv_belly_menus);
        cancelButton = panelView.findViewById(R.id.iv_belly_cancel);
        doneButton = panelView.findViewById(R.id.iv_belly_done);

        // Cancel and done only delegate to the activity. The panel reacts through hidePanel or
        // onPanelHide.
        cancelButton.setOnClickListener(v -> activity.backFromSubPanel());
        doneButton.setOnClickListener(v -> activity.doneSubPanel());

        panelView.findViewById(R.id.iv_belly_tutorial).setOnClickListener(v ->
                activity.openTutorial(getTutorial(), "Belly"));
    }

    @Override
    protected void createPanelView() {
        // Full width at panelHeight. bottomToBottom 0 is ConstraintLayout's parent id, which pins
        // the panel to the container's bottom edge.
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, panelHeight);
        lp.bottomToBottom = 0;
        ConstraintLayout panelContainer = activity.getPanelContainer();
        panelContainer.addView(panelView, lp);
    }

    @Override
    public void onPanelHide() {
        super.onPanelHide();
        restoreLastStep();
        logDoneEvents();
    }

    @Override
    public void hidePanel() {
        super.hidePanel();

        applyStep((SegmentStep<BellyEditInfo>) activity.peekStep(23));
        stepStacker.clear();
        refreshEffectWithFlag(true);

        EventLogger.logEvent("manlook_android_video", "v_body_belly_back", "1.0");
    }

    @Override
    protected void onShow() {
        super.onShow();
        bindSeekBar(true);
        bindMultiBodyButton();
        bindBodySelectListener();
        setRectsVisible(true);
        updateMultiBodyVisibility();
        updateBodyRects(editor.getCurrentTime());
        loadBellySegment();
        refreshAll();
        pushInitialStep();
        updateUndoRedoState();
        refreshEffectWithFlag(false);
        updateBodyFlag(true);
        loadBellySegment();
        selectFirstMenu();

        reportPageView(true);
    }

    @Override
    protected void onBeforeHide() {
        super.onBeforeHide();
        bindSeekBar(false);
        setRectsVisible(false);
        multiBodyButton.setSelected(false);
        multiBodyButton.setVisibility(View.INVISIBLE);
        updateMultiBodyVisibility();
        activity.getImageTransformer().setTouchEnabled(true);
        updateBodyFlag(false);
    }

    @Override
    public void onResume() {
        // onResume can arrive before the layout has been inflated, and refreshEffect needs its
        // views.
        if (hasPanelView()) {
            refreshEffect();
        }
    }

    @Override
    public boolean canGoBack() {
        return hasProMenu;
    }

    @Override
    public boolean canShow() {
        // The panel refuses to show only while the multi-body button is on screen and selected,
        // which means body selection is in progress.
        return !multiBodyButton.isShown() || !multiBodyButton.isSelected();
    }

    @Override
    public void onTitleChanged(String menuName) {
        super.onTitleChanged(menuName);
        // A set collects the event ids, so each id is logged once no matter how many segments use
        // manual edits.
        Set<String> eventIds = new HashSet<>();
        if (isPanelVisible()) {
            List<EditSegment<BellyEditInfo>> segments = SegmentPool.getInstance().getBellySegmentList();
            for (EditSegment<BellyEditInfo> editSegment : segments) {
                if (editSegment == null || editSegment.editInfo == null)
                    continue;
                if (segments.isEmpty()) {
                    continue;
                }
                for (EditSegment<BellyEditInfo> segment : segments) {
                    if (segment.editInfo.useManual()) {
                        eventIds.add("v_paypage_body_belly_manual_unlock_" + menuName);
                        eventIds.add("v_paypage_body_belly_manual_unlock");
                    }
                }
            }
        }
        for (String eventId : eventIds) {
            EventLogger.logEvent("manlook_android_video", eventId, "1.1");
        }
    }

    @Override
    public void onEditChanged() {
        // Clicking through the button's listener closes body selection and clears the drawn rects,
        // rather than just flipping the selected state.
        if (multiBodyButton.isSelected()) {
            multiBodyButton.callOnClick();
        }
    }

    @Override
    public void onTouch(MotionEvent ev) {
        if (layer == null)
            return;
        // Only down and up are handled. They tell the gesture layer whether a finger is down and
        // re-evaluate whether the circle should show.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            layer.getGestureLayer().setTouchDown(true);
            updateCircleVisibility();
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            layer.getGestureLayer().setTouchDown(false);
            updateCircleVisibility();
        }
    }

    @Override
    public void onPlayback(long useTime, long presentationTimeUs, long epochMs, long frameCount) {
        // When FrameRateLimiter.alternateB() reports true, this frame's update is skipped, which
        // thins the rect work during playback.
        if (FrameRateLimiter.alternateB())
            return;

        if (!isPanelVisible() || isActivityUnavailable())
            return;

        // Panel and activity state are checked again inside the runnable, because the panel may
        // hide or the activity may end before it runs.
        ThreadUtils.run(() -> {
            if (!isActivityUnavailable() && isPanelVisible()) {
                long ts = useTime;
                updateBodyRects(ts);
            }
        });
    }

    @Override
    public void onTime(long useTime) {
        // Unlike onPlayback, this also refreshes circle visibility, so a seek while paused
        // repositions everything for the new time.
        if (isActivityUnavailable() || !isPanelVisible())
            return;
        ThreadUtils.run(() -> {
            updateBodyRects(useTime);
            updateMultiBodyVisibility();
            updateCircleVisibility();
        });
    }

    @Override
    public void onFrame(long useTime, int index) {
        // Only while paused. It uses the editor's current time rather than the frame time.
        if (isPanelVisible() && editor != null && !editor.isPlaying()) {
            updateBodyRects(editor.getCurrentTime());
        }
    }

    @Override
    public void onStepApplied(EditStep step) {
        // Steps of other edit types are ignored. A null step passes this check and reaches
        // applyStep, which resets every segment.
        if (step != null && step.editType != 23) {
            return;
        }
        // When hidden, the activity's step is applied as given. When visible, the given step is
        // not read; the local stacker advances with next(), and the menu recorded in that entry is
        // reselected.
        if (!isPanelVisible()) {
            applyStep((SegmentStep<BellyEditInfo>) step);
            refreshEffect();
            return;
        }
        SegmentStep<BellyEditInfo> heapStep = stepStacker.next();
        applyStep(heapStep);
        updateUndoRedoState();
        refreshEffect();
        refreshAll();
        if (heapStep != null) {
            menuAdapter.selectById(heapStep.menuId);
        }
    }

    @Override
    public void onStepChanged(EditStep lastStep, EditStep stacked) {
        // While hidden, the change is applied only when the previous step is type 23 and the
        // stacked step is null or type 23. A null stacked step clears all segments.
        boolean lastMatches = lastStep != null && lastStep.editType == 23;
        boolean stackedMatches = stacked == null || stacked.editType == 23;

        if (!isPanelVisible()) {
            if (lastMatches & stackedMatches) {
                applyStep((SegmentStep<BellyEditInfo>) stacked);
                refreshEffect();
            }
            return;
        }

        // While visible, the local stacker moves back with prev(). The recorded menu is reselected
        // without notifying the interceptor, so the circle and touch setup are not re-run.
        SegmentStep<BellyEditInfo> step = stepStacker.prev();
        applyStep(step);
        updateUndoRedoState();
        refreshEffect();
        refreshAll();
        if (step != null) {
            menuAdapter.selectByIdNotify(step.menuId, false);
        }
    }

    @Override
    public void onDone() {
        // Visibility depends on activity.isBusy(), so it is re-evaluated once the activity reports
        // done.
        if (!isPanelVisible() || isActivityUnavailable()) return;
        ThreadUtils.run(this::updateCircleVisibility);
    }

    @Override
    public void onTimeChanged(long time) {
        if (!isPanelVisible() || !isActivityUnavailable()) return;
    }

    @Override
    public void onDestroy() {
        // Nothing was edited if the panel was never inflated, so no save events are logged.
        if (!hasPanelView()) {
            return;
        }

        List<EditSegment<BellyEditInfo>> segments = SegmentPool.getInstance().getBellySegmentList();
        boolean bodyAfter = false;
        int count = CustomDataSettings.maxBody;
        int[] bodyCount = new int[count];
        // Target indexes at or above maxBody are skipped so the counts array stays in range. With
        // maxBody 3 and segments for bodies 0, 0 and 2, the counts are [2, 0, 1] and the overall
        // save event is logged.
        for (EditSegment<BellyEditInfo> segment : segments) {
            if (segment.editInfo.targetIndex >= count)
                continue;
            bodyCount[segment.editInfo.targetIndex]++;
        }
        Set<String> eventSet = collectUsedTypes();
        for (String eventID : eventSet) {
            EventLogger.logEvent("manlook_android_video", "v_savewith_body_belly_" + eventID, "1.0");
        }

        for (int i = 0; i < count; i++) {
            if (bodyCount[i] != 0) {
                bodyAfter = true;
            }
        }
        if (bodyAfter) {
            EventLogger.logEvent("manlook_android_video", "v_savewith_body_belly", "1.0");
        }
    }

    public Tutorials getTutorial() {
        return Tutorials.BELLY;
    }

    private Set<String> collectUsedTypes() {
        // The result holds at most two entries. "auto" is added for any segment with exact
        // non-zero intensity and "manual" for any segment whose info reports useManual().
        Set<String> used = new HashSet<>();
        List<EditSegment<BellyEditInfo>> segments = SegmentPool.getInstance().getBellySegmentList();
        if (segments.isEmpty()) return used;
        for (EditSegment<BellyEditInfo> seg : segments) {
            if (seg.editInfo.intensity != 0f) used.add("auto");
            if (seg.editInfo.useManual()) used.add("manual");
        }
        return used;
    }

    // ──────────────────────────────────────────────────────────────
    //  Internals
    // ──────────────────────────────────────────────────────────────

    private boolean hasActiveEffect() {
        // First pass: each menu item's used flag comes from currentBellyInfo, with item 600 using
        // intensity and other items using useManual(). A used pro item sets hasProMenu to whether
        // the user lacks VIP.
        if (menuItems == null) return false;
        boolean anyUsed = false;
        hasProMenu = false;
        for (MenuBean item : menuItems) {
            item.used = false;
            if (item.id == 600) {
                item.used = FloatUtils.notEqual(currentBellyInfo.intensity, 0f);
            } else {
                item.used = currentBellyInfo.useManual();
            }
            if (item.used && item.pro) {
                hasProMenu = !VipManager.getInstance().isVip();
            }

            // Once anyUsed is true it stays true. The continue only skips re-latching; each item's
            // flags have already been set above.
            if (anyUsed) continue;
            anyUsed = item.used;
        }
        List<EditSegment<BellyEditInfo>> segments = SegmentPool.getInstance().getBellySegmentList();
        // Second pass: the same currentBellyInfo test runs once per non-null segment. It can only
        // raise hasProMenu from false and latch anyUsed; it never clears either.
        for (EditSegment<BellyEditInfo> segment : segments) {
            if (segment == null || segment.editInfo == null) continue;
            for (MenuBean item : menuItems) {
                boolean used = false;
                if (item.id == 600) {
                    used = FloatUtils.notEqual(currentBellyInfo.intensity, 0f);
                } else {
                    used = currentBellyInfo.useManual();
                }
                if (!hasProMenu && used && item.pro) {
                    hasProMenu = !VipManager.getInstance().isVip();
                }
                if (anyUsed) continue;
                anyUsed = used;
            }

        }
        return anyUsed;
    }

    private BoobsEditInfo.BreastPos currentBreastPos() {
        // Converts the circle view's current position, in view pixels, into a new BreastPos object
        // on every call.
        BreastAdjustView.CirclePos pos = breastCircleView.getCurrentPos();
        return new BoobsEditInfo.BreastPos(
                pos.x,
                pos.y,
                pos.radius
        );
    }

    /**
     * Connects circle drags to the last manual entry of currentBellyInfo, saving its position on
     * start, while moving and at the end.
     */
    private final BreastAdjustView.BreastControlListener circleControlListener =
            new BreastAdjustView.BreastControlListener() {
                @Override
                public void onDragStart() {
                    if (currentBellyInfo != null) {
                        // If the last manual entry already has a non-zero intensity, a new drag
                        // appends a fresh entry so the earlier circle stays as its own edit. A
                        // zero-intensity entry is reused instead.
                        BellyEditInfo.ManualBellyInfo lastInfo = currentBellyInfo.getLastManualBellyInfo();
                        if (lastInfo.intensity != 0) {
                            BellyEditInfo.ManualBellyInfo current = new BellyEditInfo.ManualBellyInfo();
                            currentBellyInfo.manualBellyInfos.add(current);
                            saveManualInfo();
                            updateSeekBarProgress();
                        }
                    }
                    activity.setAdjusting(true);
                }

                @Override
                public void onPosChanged() {
                    // Skipped on alternate calls to throttle re-rendering. onDragEnd saves the
                    // final position, so a skipped last move is not lost.
                    if (FrameRateLimiter.alternateA()) return;
                    saveManualInfo();
                    resetEditor();
                }

                @Override
                public void onDragEnd() {
                    // Adjusting is cleared even when there is no info, so the activity never stays
                    // stuck in adjusting mode.
                    activity.setAdjusting(false);
                    if (currentBellyInfo == null) return;
                    saveManualInfo();
                }

                @Override
                public void onInit() {
                }
            };

    private final SingleSelectAdapter.SelectInterceptor<MenuBean> menuSelectListener =
            (pos, item, byUser) -> {
                selectedMenu = item;
                updateSeekBarProgress();
                // For menu 601, the image is reset and touch transforms are disabled so drags
                // reach the circle, and body selection is closed. While playing, only playback is
                // stopped; when paused, the circle is placed from the detected body first.
                if (selectedMenu.id == 601) {
                    activity.resetTransform();
                    deselectMultiBody();
                    if (activity.isPlaying()) {
                        activity.stopPlayback();
                    } else {
                        updateCircleFromBody();
                    }
                    updateCircleVisibility();
                    activity.getImageTransformer().setTouchEnabled(false);
                } else {
                    activity.getImageTransformer().setTouchEnabled(true);
                }
                updateMultiBodyVisibility();
                // 更新提示 - 获取视频当前播放时间的人体关键点
                if (!guideActive) {
                    float[] datas = DetectPointUtils.getBodyPoints(editor.getCurrentTime());
                    showNoBodyTip(datas);
                }

                return true;
            };

    private boolean isAutoMenuSelected() {
        // A null menu counts as auto, so the circle stays hidden before any menu is chosen.
        return selectedMenu == null || selectedMenu.id == 600;
    }

    private void selectFirstMenu() {
        // Selecting position 0 goes through the interceptor. When menu 600 is already selected the
        // call is skipped to avoid resetting touch and circle state.
        if (selectedMenu == null || selectedMenu.id != 600) {
            menuAdapter.callSelectPosition(0);
        }
    }

    private void updateBodyFlag(boolean setGesture) {
        // true forces the gesture layer's effect flag on while the panel is shown. false scans the
        // pool instead.
        if (setGesture) {
            layer.getGestureLayer().setHasEffect(true);
            return;
        }
        boolean hasEffect = false;
        List<EditSegment<BellyEditInfo>> segments = SegmentPool.getInstance().getBellySegmentList();
        for (EditSegment<BellyEditInfo> segment : segments) {
            if (segment == null) {
                continue;
            }
            // Parsed as null info, or (zero intensity and no manual edit). Only segments carrying
            // some edit set the flag.
            if (segment.editInfo == null
                    || !FloatUtils.notEqual(segment.editInfo.intensity, 0f) && !segment.editInfo.useManual()) {
                continue;
            }
            hasEffect = true;
        }
        layer.getGestureLayer().setHasEffect(hasEffect);
    }

    private void pushInitialStep() {
        // Takes whatever type-23 step the activity currently holds, so the stacker's first entry
        // matches the state the panel opened with.
        SegmentStep<BellyEditInfo> initialStep = (SegmentStep<BellyEditInfo>) activity.peekStep(23);
        stepStacker.push(initialStep);
    }

    private void applyStep(SegmentStep<BellyEditInfo> step) {
        // Each pool segment takes a copy of the step segment with the same target index; if
        // several match, the last one wins. Segments with no match are reset to a blank info that
        // keeps its index, so with pool bodies 0 and 1 and a step holding only body 0, body 1 is
        // cleared. A null step clears them all.
        List<EditSegment<BellyEditInfo>> segments = SegmentPool.getInstance().getBellySegmentList();
        for (EditSegment<BellyEditInfo> segment : segments) {
            boolean found = false;
            if (step != null && step.segments != null) {
                for (EditSegment<BellyEditInfo> s : step.segments) {
                    if (s.editInfo.targetIndex == segment.editInfo.targetIndex) {
                        found = true;
                        segment.editInfo = s.editInfo.instanceCopy();
                    }
                }
            }
            if (!found) {
                int targetIndex = segment.editInfo.targetIndex;
                segment.editInfo = new BellyEditInfo();
                segment.editInfo.targetIndex = targetIndex;
            }
            // Re-points currentBellyInfo at the replaced object so later edits reach the pool
            // rather than a discarded info.
            if (currentBellyInfo.targetIndex == segment.editInfo.targetIndex) {
                currentBellyInfo = segment.editInfo;
            }
        }
        switchBodyIfNeeded(step);
        loadBellySegment();
        updateBodyFlag(isPanelVisible());
        resetEditor();
    }

    private void switchBodyIfNeeded(SegmentStep<BellyEditInfo> step) {
        // A null step counts as body 0.
        int personIndex = step != null ? step.person : 0;
        if (personIndex == EditStatus.selectedBody)
            return;
        // While hidden, the selected body changes silently. While visible, playback stops, the
        // rects are shown and a toast names the body 1-based, so index 1 reads as 2, before
        // scheduleDeselect hides the rects 500 ms later.
        if (!isPanelVisible()) {
            EditStatus.selectedBody = personIndex;
            return;
        }
        activity.stopPlayback();
        activity.resetTransform();
        EditStatus.selectedBody = personIndex;
        multiBodyButton.setSelected(true);
        updateBodyRects(editor.getCurrentTime());
        String switchText =
                String.format(getString2(R.string.switch_body), personIndex + 1);
        activity.showToastDefault(true, switchText);
        scheduleDeselect();
    }

    private void showNoBodyTip(float[] datas) {
        // The tip shows only when the detection array exists and its first value is 0, playback is
        // paused and menu 600 is selected. Any other case passes false, which hides the tip.
        boolean noBody = datas != null && datas[0] == 0;
        boolean behindTimeLine = !activity.isPlaying();
        boolean isBeautyAuto = selectedMenu != null && selectedMenu.id == 600;
        boolean show = noBody && behindTimeLine && isBeautyAuto;
        activity.showTip(show, getString2(R.string.no_body_tip));
    }

    private void setRectsVisible(boolean visible) {
        activity.getFaceFrameView().setVisibility(visible ? View.VISIBLE : View.GONE);
        activity.getFaceFrameView().setFace(false);
        // The rects are cleared on hide so stale boxes do not reappear when another panel shows
        // the view.
        if (!visible) {
            activity.getFaceFrameView().setRects(null);
        }
    }

    private void updateSeekBarProgress() {
        // A null menu hides the bar. A null info leaves the bar visible at 0.
        if (selectedMenu == null) {
            intensitySeekBar.setVisibility(View.INVISIBLE);
        } else {
            intensitySeekBar.setVisibility(View.VISIBLE);
            if (currentBellyInfo == null) {
                intensitySeekBar.setProgress(0);
                return;
            }
            if (selectedMenu.id == 600) {
                float i = currentBellyInfo.intensity;
                // Progress is intensity times absoluteMax divided by 2, truncated to int. An
                // intensity of 0.6 with absoluteMax 200 gives 60.
                intensitySeekBar.setProgress(
                        (int) (i * intensitySeekBar.getAbsoluteMax() / 2));
            } else if (selectedMenu.id == 601) {
                // Menu 601 shows the intensity of the last manual entry only, which is the one a
                // new drag or the seek bar edits.
                BellyEditInfo.ManualBellyInfo info = currentBellyInfo.getLastManualBellyInfo();
                float i = info.intensity;
                intensitySeekBar.setProgress(
                        (int) (i * intensitySeekBar.getAbsoluteMax() / 2));
            }
        }
    }

    private void updateMultiBodyVisibility() {
        if (breastCircleView == null) {
            return;
        }
        // The circle is shown only while the panel is visible and menu 601 is selected.
        // updateCircleVisibility writes the same view, so whichever call runs last decides.
        boolean show = isPanelVisible() && selectedMenu != null && selectedMenu.id == 601;
        breastCircleView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void updateCircleFromBody() {
        if (currentBellyInfo == null) {
            updateMultiBodyVisibility();
            return;
        }
        // On the first placement, the body midpoint from the current frame's points is used only
        // if a stored position exists and the midpoint lies strictly between 10% and 90% of the
        // view on both axes. With a 1000 px wide view, x must fall between 100 and 900.
        BoobsEditInfo.BreastPos info = currentBellyInfo.getLastManualBellyInfo().breastPos;
        // 首次放置时, 仅当身体中点位于视图 10%~90% 范围内才采用该位置
        if (firstPlacement) {
            PointF mid = LandmarkUtils.computeMidPoint(DetectPointUtils.getBodyPoints(editor.getCurrentTime()), breastCircleView.getSizeWidth(), breastCircleView.getSizeHeight());
            if (mid != null && info != null && mid.x > breastCircleView.getSizeWidth() * 0.1 && mid.x < breastCircleView.getSizeWidth() * 0.9
                    && mid.y > breastCircleView.getSizeHeight() * 0.1 && mid.y < breastCircleView.getSizeHeight() * 0.9) {
                info.setCenterX(mid.x);
                info.setCenterY(mid.y);
                firstPlacement = false;
            }
        }
        // With no stored position, the circle's current position is adopted and written back, so
        // the last manual entry always ends up holding a position.
        if (info == null) {
            info = currentBreastPos();
            currentBellyInfo.getLastManualBellyInfo().breastPos = info;
        }

        BreastAdjustView.CirclePos circlePos = new BreastAdjustView.CirclePos(
                info.getCenterX(),
                info.getCenterY(),
                info.getRadius()
        );
        breastCircleView.setPos(circlePos);
        updateMultiBodyVisibility();
    }

    private void refreshEffect() {
        refreshEffectWithFlag(false);
    }

    private void refreshEffectWithFlag(boolean onExit) {
        boolean has = hasActiveEffect();
        // The pro flag is suppressed when exiting, so a discarded pro edit is not reported as
        // pending to the activity's menu 16. The adapter is redrawn only while the panel is
        // visible.
        activity.updateMenuUsed(16, has, hasProMenu && !onExit);
        if (menuAdapter != null && isPanelVisible()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    private void updateBodyRects(long presentationTimeUs) {
        // The guide owns the frame view while it is active, so no rects or tips are drawn.
        if (guideActive)
            return;
        float[] datas = DetectPointUtils.getBodyPoints(presentationTimeUs);
        // Rects need the first detection value above 1, while the tip needs it at exactly 0. A
        // value of 1 hides the button and rects but shows no tip.
        boolean hasData = datas != null && datas[0] > 1f;
        showNoBodyTip(datas);
        updateCircleVisibility();
        if (!hasData) {
            hideView(multiBodyButton);
            activity.getFaceFrameView().setRects(null);
            return;
        }
        clearGuiding();
        multiBodyButton.setVisibility(View.VISIBLE);
        // Rects are drawn only while body selection is open. showMultiBodyHint then opens it once
        // automatically.
        if (multiBodyButton.isSelected()) {
            activity.getFaceFrameView().setSelectRect(EditStatus.selectedBody);
            activity.getFaceFrameView().setRects(FaceLandmarks.getBoundingRects(datas));
        }
        showMultiBodyHint(datas);
    }

    private void updateUndoRedoState() {
        activity.setUndoRedoEnabled(stepStacker.hasPrev(),
                stepStacker.hasNext());
    }

    private void setIntensity(float value) {
        // The value is progress divided by max, so 30 out of 100 gives 0.3. Menu 600 writes the
        // body-wide intensity; any other menu writes the last manual entry's intensity and
        // re-saves its circle.
        if (selectedMenu == null || currentBellyInfo == null) {
            return;
        }
        if (selectedMenu.id == 600) {
            currentBellyInfo.intensity = value;
        } else {
            currentBellyInfo.getLastManualBellyInfo().intensity = value;
            saveManualInfo();
        }
        updateCircleVisibility();
        resetEditor();
    }

    private void saveManualInfo() {
        // Stores the circle's pixel position and its normalized form. Centre x and radius are
        // divided by the view width and centre y by the height, so (540, 960) with radius 108 in a
        // 1080×1920 view gives 0.5, 0.5 and 0.1.
        BellyEditInfo info = currentBellyInfo;
        if (info == null) {
            return;
        }
        BellyEditInfo.ManualBellyInfo manualBellyInfo = info.getLastManualBellyInfo();
        BoobsEditInfo.BreastPos pos = currentBreastPos();
        manualBellyInfo.breastPos = pos;
        manualBellyInfo.centerX = pos.getCenterX() / breastCircleView.getSizeWidth();
        manualBellyInfo.centerY = pos.getCenterY() / breastCircleView.getSizeHeight();
        manualBellyInfo.radius = pos.getRadius() / breastCircleView.getSizeWidth();
    }

    // 仅最近一次调度生效
    private void scheduleDeselect() {
        // Each call captures a new token, and the delayed deselect runs only if no newer call has
        // happened and the panel is still shown. With two calls 200 ms apart, the first runnable
        // sees 2, not 1, and does nothing.
        int idx = ++pendingDeselectCount;
        ThreadUtils.runDelayed(() -> {
            if (!isHidden() && idx == pendingDeselectCount) {
                multiBodyButton.setSelected(false);
                activity.getFaceFrameView().setRects(null);
                updateCircleVisibility();
            }
        }, 500);
    }

    private void updateCircleVisibility() {
        if (breastCircleView == null || multiBodyButton == null) {
            return;
        }
        // The circle is shown only when every blocker is clear: no body selection, no playback, no
        // seek-bar drag, a non-auto menu, and an activity that is not busy.
        boolean show = !multiBodyButton.isSelected()
                && !activity.isPlaying()
                && !intensitySeekBar.isDragging()
                && !isAutoMenuSelected()
                && !activity.isBusy();
        breastCircleView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showMultiBodyHint(float[] datas) {
        // Runs once, guarded by EditStatus. It pauses, shows every body box with the current one
        // marked, starts guide step 1 and opens body selection.
        if (EditStatus.showedMultiBodySelect) {
            return;
        }
        EditStatus.setShowedMultiBodySelect();
        activity.stopPlayback();
        activity.resetTransform();
        activity.getFaceFrameView().setSelectRect(EditStatus.selectedBody);
        activity.getFaceFrameView().setRects(FaceLandmarks.getBoundingRects(datas));
        showGuide(1, getString2(R.string.choose_body_tip));
        multiBodyButton.setSelected(true);
    }

    /**
     * Each tap on a body box schedules a button click 500 ms later, which closes selection unless
     * another tap or click comes first. A negative index or the already-selected body changes
     * nothing else. A real switch loads or creates that body's segment and pushes a step so the
     * switch can be undone.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindBodySelectListener() {
        activity.getFaceFrameView().setRectSelectListener(index -> {
            scheduleMultiBodyTap();
            if (index < 0 || EditStatus.selectedBody == index) {
                return;
            }
            activity.stopPlayback();
            EditStatus.selectedBody = index;
            activity.getFaceFrameView().setSelectRect(index);
            loadBellySegment();
            refreshAll();
            pushStep();
        });
    }

    private void loadBellySegment() {
        // A missing segment or a segment with null info falls back to initBellyInfo, which creates
        // and registers a blank one for the selected body.
        EditSegment<BellyEditInfo> segment = SegmentPool.getInstance().findBellySegment(EditStatus.selectedBody);
        if (segment != null && segment.editInfo != null) {
            currentBellyInfo = segment.editInfo;
            return;
        }
        initBellyInfo();
    }

    private void bindMultiBodyButton() {
        // Every click increments multiBodyTapCount, which cancels any pending scheduled tap.
        // Opening pauses playback and draws the current frame's boxes; closing clears them.
        multiBodyButton.setOnClickListener(v -> {
            EventLogger.logEvent("manlook_android_video", "v_subpage_multiplebody_click", "1.0");
            multiBodyTapCount++;
            if (!multiBodyButton.isSelected()) {
                multiBodyButton.setSelected(true);
                activity.stopPlayback();
                activity.resetTransform();
                updateBodyRects(editor.getCurrentTime());
                updateCircleVisibility();
            } else {
                multiBodyButton.setSelected(false);
                activity.getFaceFrameView().setRects(null);
                updateCircleVisibility();
            }
        });
    }

    // 仅最近一次调度生效
    private void scheduleMultiBodyTap() {
        // The click this performs also increments the counter, but only after its own token has
        // been checked.
        int idx = ++multiBodyTapCount;
        ThreadUtils.runDelayed(() -> {
            if (!isHidden() && idx == multiBodyTapCount) {
                multiBodyButton.callOnClick();
            }
        }, 500);
    }

    private void deselectMultiBody() {
        // Goes through callOnClick so the listener's cleanup runs, not just setSelected.
        if (multiBodyButton.isSelected()) {
            multiBodyButton.callOnClick();
        }
    }

    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onTrackingStopped(AdjustSeekBar seekBar) {
            activity.setAdjusting(false);
            updateCircleVisibility();
            if (currentBellyInfo == null) {
                seekBar.setProgressInternal(0, false);
                return;
            }
            setIntensity(seekBar.getProgress() * 1f / seekBar.getMax());
            pushStep();
            refreshEffect();
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Only user changes live-update the render. Programmatic setProgress calls from
            // updateSeekBarProgress are ignored.
            if (fromUser) {
                setIntensity(progress * 1f / seekBar.getMax());
            }
        }

        @Override
        public void onTrackingStarted(AdjustSeekBar seekBar) {
            // Both branches stop playback, so dragging never runs while the video plays.
            activity.setAdjusting(true);
            updateCircleVisibility();
            if (currentBellyInfo != null) {
                activity.stopPlayback();
            } else if (editor != null) {
                activity.stopPlayback();
            }
        }
    };

    private void bindSeekBar(boolean bind) {
        // Unbinding also hides the shared bar, so another panel does not inherit this panel's
        // listener or state.
        if (bind) {
            intensitySeekBar.setSeekBarListener(seekBarListener);
        } else {
            intensitySeekBar.setVisibility(View.INVISIBLE);
            intensitySeekBar.setSeekBarListener(null);
        }
    }

    /**
     * Order matters: updateCircleFromBody runs after hasActiveEffect has refreshed the menus, so
     * the circle shows the selected body's last manual position.
     */
    private void refreshAll() {
        updateSeekBarProgress();
        refreshEffectWithFlag(false);
        updateCircleFromBody();
    }

    private void pushStep() {
        // Every segment is deep-copied with instanceCopy(true), so later edits to live infos do
        // not change history. The step records the selected menu, or 23 if none, and the current
        // body, which switchBodyIfNeeded restores on undo.
        List<EditSegment<BellyEditInfo>> segments =
                SegmentPool.getInstance().getBellySegmentList();
        List<EditSegment<BellyEditInfo>> copies = new ArrayList<>(segments.size());
        for (EditSegment<BellyEditInfo> segment : segments) {
            copies.add(segment.instanceCopy(true));
        }
        int menuId = 23;
        if (menuAdapter != null && menuAdapter.getSelected() != null) {
            menuId = menuAdapter.getSelected().id;
        }

        SegmentStep<BellyEditInfo> step = new SegmentStep<>(23, menuId, copies, EditStatus.selectedBody);
        stepStacker.push(step);
        updateUndoRedoState();
    }

    private void restoreLastStep() {
        // The stacker's current entry goes to the activity only if it is not the same object as
        // the activity's top type-23 step, so the activity does not get back the step it already
        // holds.
        EditStep last = stepStacker.peekCurrent();
        stepStacker.clear();
        if (last != null && last != activity.peekStep(23)) {
            activity.pushStep(last);
        }
    }

    private void logDoneEvents() {
        // A done-with event is logged per used type, and two edit events are logged when at least
        // one type was used.
        EventLogger.logEvent("manlook_android_video", "v_body_belly_done", "1.0");
        List<EditSegment<BellyEditInfo>> segments = SegmentPool.getInstance().getBellySegmentList();
        int count = CustomDataSettings.maxBody;
        int[] bodyCount = new int[count];
        for (EditSegment<BellyEditInfo> segment : segments) {
            if (segment.editInfo.targetIndex >= count)
                continue;
            bodyCount[segment.editInfo.targetIndex]++;
        }
        Set<String> eventSet = collectUsedTypes();
        for (String eventID : eventSet) {
            EventLogger.logEvent("manlook_android_video", "v_body_belly_donewith_" + eventID, "1.0");
        }
        boolean flag = eventSet.size() > 0;

        if (flag) {
            EventLogger.logEvent("manlook_android_video", "v_subpage_donewithedit", "1.0");
            EventLogger.logEvent("manlook_android_video", "v_body_belly_donewithedit", "1.4.0");
        }
    }
}
