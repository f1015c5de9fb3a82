/*
 * Drives the leg-slimming sub-panel of the video editor, which offers an automatic intensity and
 * manual strokes placed with an on-screen control. Each detected body has its own LegsSlimEditInfo
 * inside a SegmentPool segment, and the panel keeps the selected body's info in editInfo. Seek-bar
 * moves and control gestures write into that info and then call resetEditor to re-render. Undo and
 * redo inside the panel use a local stack of deep-copied SegmentStep snapshots of edit type 5,
 * seeded from the activity's latest legs step on show. Hiding re-applies that activity step, and
 * onPanelHide hands the newest local step back to the activity. Body detection results decide
 * whether the multi-body button and the body rectangles are shown.
 */
package com.calvinia.muscle.editor.activity.tone;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.adapter.MenuListAdapter;
import com.calvinia.muscle.editor.adapter.SingleSelectAdapter;
import com.calvinia.muscle.editor.agreement.MenuConfig;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.detectdata.DetectPointUtils;
import com.calvinia.muscle.editor.manager.CustomDataSettings;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.manager.VipManager;
import com.calvinia.muscle.editor.bezier.PointMath;
import com.calvinia.muscle.editor.model.EditSegment;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.EditStep;
import com.calvinia.muscle.editor.model.LegsSlimEditInfo;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.model.SegmentStep;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.util.FaceLandmarks;
import com.calvinia.muscle.editor.util.FrameRateLimiter;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.manualadjust.ManualAdjustView3;
import com.calvinia.muscle.editor.view.manualadjust.TwoFingerGestureView;
import com.calvinia.muscle.editor.view.manualadjust.ViewTransform;
import com.calvinia.muscle.editor.view.manualadjust.WarpGrid;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Extends GuidedPanel, which supplies guideActive, showGuide and clearGuiding; a running guide
 * suppresses body rectangles, the no-body tip and the manual control.
 */
public class LegsSlimPanel extends GuidedPanel {

    ConstraintLayout layoutRoot;
    SmartRecyclerView menuRecycler;
    AdjustSeekBar seekBar;
    FrameLayout editContainer;
    ImageView multiBodyButton;
    ImageView cancelButton;
    ImageView doneButton;

    private MenuListAdapter menuAdapter;
    private MenuBean selectedMenu;
    private List<MenuBean> menuBeans;
    private ManualAdjustView3 legsControlView;

    /**
     * Not a copy: it is the same object held by the selected body's segment in SegmentPool, so
     * writing to it edits the pool directly. applySegmentStep re-points it whenever the segment's
     * info is replaced.
     */
    private LegsSlimEditInfo editInfo;
    /**
     * Recomputed on each call to hasAnySlimUsed; true when a pro menu is in use and the user is
     * not VIP.
     */
    private boolean proRequired;
    /**
     * Shared by the multi-body click handler and scheduleAutoMultiBody, so any manual tap bumps it
     * and cancels a pending automatic click.
     */
    private int clickCount;
    /**
     * Panel-local undo history; emptied by restoreStep and hidePanel.
     */
    private final StepStacker<SegmentStep<LegsSlimEditInfo>> stepStacker = new StepStacker<>();
    /**
     * Generation counter for scheduleDeselect; only the most recent scheduled callback may act.
     */
    private int touchToken;

    public LegsSlimPanel(EditActivity activity) {
        super(activity);
    }

    /**
     * Closes the body picker 500 ms later unless the panel is hidden or another call came first.
     * Example: two calls in quick succession set the token to 1 and then 2, so the first callback
     * sees 1 != 2 and does nothing.
     */
    private void scheduleDeselect() {
        final int token = ++touchToken;

        ThreadUtils.postDelayed(() -> {
            if (!isHidden() && token == touchToken) {
                multiBodyButton.setSelected(false);
                activity.getFaceFrameView().setRects(null);
                updateGuidelines();
            }
        }, 500);
    }

    /**
     * Runs when a menu is picked. The manual menu (1003) closes the body picker and resets zoom so
     * the control matches the unscaled frame. If video is playing it only stops playback;
     * otherwise it places the control from the stored stroke. Any other menu just re-evaluates
     * control visibility. Returning true lets the selection go ahead.
     */
    private final SingleSelectAdapter.SelectInterceptor<MenuBean> menuListener = (pos, menuBean, byUser) -> {
        selectedMenu = menuBean;
        if (menuBean.id == 1003) {
            deselectMultiBody();
            activity.resetTransform();
            if (activity.isPlaying()) {
                activity.stopPlayback();
            } else {
                refreshControlPos();
            }
        } else {
            updateLegsControlVisibility();
        }
        // The seek bar must show the intensity of whichever menu is now selected.
        syncSeekBarProgress();
        if (!guideActive) {
            showNoBodyTip(DetectPointUtils.getBodyPoints(editor.getCurrentTime()));
        }
        return true;
    };

    /**
     * Bridges the activity's shared seek bar to the current edit info while the panel is shown.
     */
    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Applied live on every change so the preview follows the thumb.
            applySeekBarValue(seekBar, progress);
        }
        @Override public void onTrackingStarted(AdjustSeekBar seekBar) {
            activity.setAdjusting(true);
            updateGuidelines();
            // Playback stops in both branches, so it stops whenever editInfo or editor is present.
            if (editInfo != null) {
                activity.stopPlayback();
            } else if (editor != null) {
                activity.stopPlayback();
            }
        }
        @Override public void onTrackingStopped(AdjustSeekBar seekBar) {
            activity.setAdjusting(false);
            updateGuidelines();
            // Without an edit info the thumb snaps back to 0. Otherwise the final value is applied
            // once more and recorded as one undo step per drag, not per progress change.
            if (editInfo == null) {
                seekBar.setProgressInternal(0, false);
            } else {
                applySeekBarValue(seekBar, seekBar.getProgress());
                pushStepSnapshot();
                refreshUndoState();
            }
        }
    };

    /**
     * Gesture callbacks from the manual control view; they keep the last manual stroke's rect and
     * position in step with the view.
     */
    private final TwoFingerGestureView.ControlListener controlListener = new TwoFingerGestureView.ControlListener() {
        @Override public void onControlStart() {
            activity.setAdjusting(false);
        }
        // Both control end and pointer up go through saveManualSlim, which writes only if the last
        // stroke was adjusted.
        @Override public void onControlEnd() { saveManualSlim(); }

        @Override
        public void onDragChanged() {
            // Throttled so a drag re-renders at most once per allowed frame; skipped frames are
            // not saved.
            if (FrameRateLimiter.isAltFrameTooSoon()) {
                return;
            }
            saveControlRect();
            resetEditor();
        }

        @Override public void onDragUpdate() {
        }

        @Override public void onPointerDown() {
            activity.setAdjusting(true);
            // A new touch closes the previous adjusted stroke and starts a fresh one, so each
            // gesture becomes its own undoable stroke.
            resetManualSlim();
        }

        @Override public void onPointerUp() { saveManualSlim(); }

        private void saveManualSlim() {
            if (editInfo != null && editInfo.lastManualSlimAdjusted()) {
                saveControlRect();
                saveControlPos();
                resetEditor();
            }
        }
    };


    /**
     * Logs the done events. eventList makes the auto and manual events fire at most once each,
     * however many segments use them. The two "donewithedit" events fire only when at least one of
     * them fired.
     */
    private void logDoneAnalytics() {
        EventLogger.logEvent("manlook_android_video", "v_body_legs_done", "1.0");
        List<EditSegment<LegsSlimEditInfo>> segmentList = SegmentPool.getInstance().getLegsSlimSegmentList();
        int bodyCount = CustomDataSettings.maxBody;
        int[] hasEditArr = new int[bodyCount];
        List<Integer> eventList = new ArrayList<>(3);
        for (EditSegment<LegsSlimEditInfo> segment : segmentList) {
            LegsSlimEditInfo editInfo = segment.editInfo;
            // Segments whose body index is at or beyond maxBody are skipped so the index stays
            // within hasEditArr.
            if (editInfo.targetIndex >= bodyCount) {
                continue;
            }
            hasEditArr[editInfo.targetIndex]++;

            if (!eventList.contains(1002)
                    && PointMath.notEqual(segment.editInfo.autoSlimIntensity, 0)
            ) {
                eventList.add(1002);
                EventLogger.logEvent("manlook_android_video", "v_body_legs_donewith_auto", "1.0");
            }
            if (!eventList.contains(1003)
                    && segment.editInfo.usedManualSlim()
            ) {
                eventList.add(1003);
                EventLogger.logEvent("manlook_android_video", "v_body_legs_donewith_manual", "1.0");
            }
        }
        boolean hasEdit = eventList.size() > 0;
        if (hasEdit) {
            EventLogger.logEvent("manlook_android_video", "v_subpage_donewithedit", "1.0");
            EventLogger.logEvent("manlook_android_video", "v_body_legs_donewithedit", "1.0");
        }
    }

    /**
     * Creates an empty info for the selected body over the whole video (0 to duration) and
     * registers it in the pool, so editInfo and that segment share one object. Needs editor to be
     * set.
     */
    private void createDefaultEditInfo() {
        LegsSlimEditInfo editInfo = new LegsSlimEditInfo();
        editInfo.targetIndex = EditStatus.selectedBody;
        this.editInfo = editInfo;
        EditSegment<LegsSlimEditInfo> segment = new EditSegment<>();
        segment.startTime = 0;
        segment.endTime = editor.getDuration();
        segment.editInfo = this.editInfo;
        SegmentPool.getInstance().addLegLegsSlimSegment(segment);
    }

    /**
     * Built only once. The control fills the overlay and starts hidden, and
     * updateLegsControlVisibility shows it later. Its transform rect centres the preview in the
     * container. Example: container 1080x1500 and preview 1080x1350 give yMin = (1500-1350)*0.5 =
     * 75, yMax = 1425, xMin = 0, xMax = 1080.
     */
    private void initLegsControlView() {
        if (legsControlView == null) {
            legsControlView = new ManualAdjustView3(activity, new ViewTransform());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
            legsControlView.initSize(activity.getOverlayLayout().getWidth(), activity.getOverlayLayout().getHeight());
            legsControlView.setVisibility(View.GONE);
            editContainer.addView(legsControlView, layoutParams);
            legsControlView.setControlListener(controlListener);

            Size bitmapSize = activity.getPreviewSize();
            final float yMin = (editContainer.getHeight() - bitmapSize.getHeight()) * 0.5F;
            final float yMax = yMin + bitmapSize.getHeight();
            final float xMin = (editContainer.getWidth() - bitmapSize.getWidth()) * 0.5F;
            final float xMax = xMin + bitmapSize.getWidth();
            RectF transRectF = new RectF(xMin, yMin, xMax, yMax);
            legsControlView.setTransformRect(transRectF);
        }
    }

    /**
     * Splits the screen width evenly between the menus, for example 1080 / 2 = 540 px each with
     * two menus. MenuConfig must add at least one menu because the width is divided by the count.
     */
    private void initMenu() {
        menuBeans = new ArrayList<>(2);
        MenuConfig.addSlimLegsMenus(menuBeans);
        menuAdapter = new MenuListAdapter();
        final int itemWidth = ScreenUtils.getScreenWidth() / menuBeans.size();
        menuAdapter.setItemWidth(itemWidth);
        menuAdapter.setItemMarginDp(0);
        menuAdapter.setShowPro(true);
        menuAdapter.setData(menuBeans);
        menuAdapter.setInterceptor(menuListener);
        menuRecycler.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL));
        ((SimpleItemAnimator) menuRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        menuRecycler.setAdapter(menuAdapter);
    }

    /**
     * The seek bar, overlay and multi-body button belong to the activity and are shared with other
     * panels. Only the menu list and the cancel, done and tutorial buttons come from this panel's
     * layout.
     */
    private void bindViews() {
        layoutRoot = (ConstraintLayout) panelView;
        seekBar = activity.getAdjustSeekBar();
        editContainer = activity.getOverlayLayout();
        multiBodyButton = activity.getMultiBodyButton();
        menuRecycler = layoutRoot.findViewById(R.id.rv_legs_menus);
        cancelButton = panelView.findViewById(R.id.iv_legs_cancel);
        doneButton = panelView.findViewById(R.id.iv_legs_done);
        cancelButton.setOnClickListener(v -> activity.backFromSubPanel());
        doneButton.setOnClickListener(v -> activity.doneSubPanel());
        panelView.findViewById(R.id.iv_legs_tutorial).setOnClickListener(v -> {
            activity.openTutorial(getTutorial(), "Legs");
        });
    }

    /**
     * Registered again on every onShow because the button is shared. Selecting stops playback,
     * resets zoom and draws the body rectangles at the current time. Deselecting clears them. Both
     * paths update guidelines, since the picker state hides them.
     */
    private void setupMultiBodyButton() {
        multiBodyButton.setOnClickListener(v -> {
            EventLogger.logEvent("manlook_android_video", "v_subpage_multiplebody_click", "1.0");
            // Bumping the counter cancels any pending scheduleAutoMultiBody click.
            clickCount++;
            boolean select = !multiBodyButton.isSelected();
            if (select) {
                multiBodyButton.setSelected(true);
                activity.stopPlayback();
                activity.resetTransform();
                refreshBodyRects(editor.getCurrentTime());
                updateGuidelines();
            } else {
                multiBodyButton.setSelected(false);
                activity.getFaceFrameView().setRects(null);
                updateGuidelines();
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupSelectListener() {
        // Runs when a body rectangle is tapped. The automatic click is scheduled before the early
        // return, so tapping the already selected body (or an invalid index) still toggles the
        // picker 500 ms later.
        activity.getFaceFrameView().setRectSelectListener(index -> {
            scheduleAutoMultiBody();
            updateLegsControlVisibility();
            if (index < 0 || EditStatus.selectedBody == index) {
                return;
            }
            activity.stopPlayback();
            // Switching body loads that body's info, refreshes the seek bar, menu and control, and
            // records the switch as an undo step.
            EditStatus.selectedBody = index;
            activity.getFaceFrameView().setSelectRect(index);
            loadCurrentEditInfo();
            refreshAfterChange();
            pushStepSnapshot();
        });
    }

    /**
     * Hands the newest local step to the activity and empties the local stack. initStepStack seeds
     * the stack with the activity's latest legs step, so if nothing was pushed the current step is
     * that same object and nothing is re-pushed.
     */
    private void restoreStep() {
        EditStep step = stepStacker.peekCurrent();
        stepStacker.clear();
        if (step != null && step != activity.peekStep(5)) {
            activity.pushStep(step);
        }
    }

    /**
     * Deep-copies every legs segment so later edits cannot alter the snapshot. It records the
     * selected menu (5 when no menu is selected) and the selected body, so undo can restore both.
     */
    private void pushStepSnapshot() {
        List<EditSegment<LegsSlimEditInfo>> segmentList = SegmentPool.getInstance().getLegsSlimSegmentList();
        List<EditSegment<LegsSlimEditInfo>> snapshotList = new ArrayList<>(segmentList.size());
        for (EditSegment<LegsSlimEditInfo> segment : segmentList) {
            snapshotList.add(segment.instanceCopy(true));
        }
        int selectedMenuId = (menuAdapter == null || menuAdapter.getSelected() == null)
                ? 5 : menuAdapter.getSelected().id;
        SegmentStep<LegsSlimEditInfo> segmentStep = new SegmentStep<>(
                5,
                selectedMenuId,
                snapshotList,
                EditStatus.selectedBody
        );
        stepStacker.push(segmentStep);
        updateUndoRedoButtons();
    }

    /**
     * Makes the pool match a step, body by body. A segment whose body appears in the step gets a
     * copy of that info, and any other segment is reset to an empty info for the same body; a null
     * step resets every segment. editInfo must be non-null here, which onInflated ensures. It is
     * re-pointed to the new object so the panel never edits a stale one.
     */
    private void applySegmentStep(SegmentStep<LegsSlimEditInfo> edits) {
        for (EditSegment<LegsSlimEditInfo> target : SegmentPool.getInstance().getLegsSlimSegmentList()) {
            boolean hasEdit = false;
            if (edits != null && edits.segments != null) {
                for (EditSegment<LegsSlimEditInfo> se : edits.segments) {
                    if (se.editInfo.targetIndex == target.editInfo.targetIndex) {
                        hasEdit = true;
                        target.editInfo = se.editInfo.instanceCopy();
                    }
                }
            }
            if (!hasEdit) {
                int personIndex = target.editInfo.targetIndex;
                target.editInfo = new LegsSlimEditInfo();
                target.editInfo.targetIndex = personIndex;
            }
            // Without this re-pointing, later seek-bar moves would write into an object no longer
            // held by the pool.
            if (editInfo.targetIndex == target.editInfo.targetIndex) {
                editInfo = target.editInfo;
            }
        }
        // The body switch follows the segment update so loadCurrentEditInfo then finds the
        // restored info of the step's body.
        switchBodyIfNeeded(edits);
        loadCurrentEditInfo();
        updateSaveButton(isPanelVisible());
        resetEditor();
    }

    /**
     * First pass sets each menu's used flag from the selected body only, which drives the menu
     * markers. Second pass scans every body's segment so hasUsed and proRequired cover all bodies.
     * Returns false, leaving proRequired unchanged, before the menus exist.
     */
    private boolean hasAnySlimUsed() {
        if (menuBeans == null) {
            return false;
        }
        proRequired = false;
        boolean hasUsed = false;
        for (MenuBean menuBean : menuBeans) {
            menuBean.used = false;
            if (menuBean.id == 1002) {
                menuBean.used = PointMath.notEqual(editInfo.autoSlimIntensity, 0);
            } else if (menuBean.id == 1003 && editInfo.usedManualSlim()) {
                menuBean.used = true;
            }
            // The pro check uses the menu's pro flag together with the live VIP status, so it
            // changes when the VIP status changes.
            if (menuBean.pro && menuBean.used && !VipManager.getInstance().isVip()) {
                proRequired = true;
            }
            if (hasUsed || menuBean.used) {
                hasUsed = true;
            }
        }
        List<EditSegment<LegsSlimEditInfo>> segmentList = SegmentPool.getInstance().getLegsSlimSegmentList();
        for (EditSegment<LegsSlimEditInfo> segment : segmentList) {
            if (segment == null || segment.editInfo == null) {
                continue;
            }
            for (MenuBean menuBean : menuAdapter.getItems()) {
                boolean used = false;
                if (menuBean.id == 1002) {
                    used = PointMath.notEqual(segment.editInfo.autoSlimIntensity, 0);
                } else if (menuBean.id == 1003 && segment.editInfo.usedManualSlim()) {
                    used = true;
                }
                if (hasUsed || used) {
                    hasUsed = true;
                }
                if (!proRequired && used && menuBean.pro && !VipManager.getInstance().isVip()) {
                    proRequired = true;
                }
            }
        }
        return hasUsed;
    }

    /**
     * Loads the last manual stroke into the control. If that stroke has no stored position yet, it
     * adopts a copy of the view's current one so later saves have a base. The control tag is set
     * to editInfo.toString(), and saveControlRect and saveControlPos write only while the tag
     * still matches. The position is handed over as a copy so dragging does not change the stored
     * grid before a save.
     */
    private void refreshControlPos() {
        if (editInfo == null) {
            legsControlView.setControlTag(null);
            updateLegsControlVisibility();
            return;
        }
        LegsSlimEditInfo.ManualSlimInfo manualSlimInfo = editInfo.getLastManualSlimInfo();
        WarpGrid targetPos = manualSlimInfo.controlPos;
        if (targetPos == null && legsControlView.getCurrentPos() != null) {
            targetPos = legsControlView.getCurrentPos().copy();
            manualSlimInfo.controlPos = targetPos;
        }
        legsControlView.setControlTag(editInfo.toString());
        legsControlView.setPos(targetPos == null ? null : targetPos.copy());
        updateLegsControlVisibility();
    }

    /**
     * Used with true on show and false before hide; hiding also drops any drawn rectangles.
     */
    private void setEditingVisible(boolean visible) {
        activity.getFaceFrameView().setVisibility(visible ? View.VISIBLE : View.GONE);
        activity.getFaceFrameView().setFace(false);
        if (!visible) {
            activity.getFaceFrameView().setRects(null);
        }
    }

    /**
     * The activity's latest legs step (possibly null) becomes the base entry, so there is nothing
     * to undo until a snapshot is pushed.
     */
    private void initStepStack() {
        SegmentStep<LegsSlimEditInfo> edits = (SegmentStep<LegsSlimEditInfo>) activity
                .peekStep(5);
        stepStacker.push(edits);
    }

    /**
     * A null step targets body 0. While the panel is hidden only the index changes. Otherwise the
     * picker opens on the new body, a 1-based tip is shown (index 2 reads as body 3), and
     * scheduleDeselect closes the picker after 500 ms.
     */
    private void switchBodyIfNeeded(SegmentStep<LegsSlimEditInfo> edits) {
        int newTargetIndex = edits == null ? 0 : edits.person;
        if (newTargetIndex == EditStatus.selectedBody) {
            return;
        }
        if (!isPanelVisible()) {
            EditStatus.selectedBody = newTargetIndex;
            return;
        }
        activity.stopPlayback();
        activity.resetTransform();
        EditStatus.selectedBody = newTargetIndex;
        multiBodyButton.setSelected(true);
        refreshBodyRects(editor.getCurrentTime());
        String tip = String.format(getString2(R.string.switch_body), EditStatus.selectedBody + 1);
        activity.showTip(true, tip);
        scheduleDeselect();
    }

    /**
     * Shown only when detection data exists, its first value is 0, playback is stopped and the
     * auto menu (1002) is selected; otherwise the call is made with false.
     */
    private void showNoBodyTip(float[] bodyPoints) {
        final boolean noBody = bodyPoints != null && bodyPoints[0] == 0 && !activity.isPlaying()
                && selectedMenu != null && selectedMenu.id == 1002;
        activity.showToastDefault(noBody, getString2(R.string.no_body_tip));
    }

    /**
     * Guidelines appear only when the view is idle: no seek-bar drag, no open body picker, no
     * playback and the activity not busy.
     */
    private void updateGuidelines() {
        if (legsControlView != null && seekBar != null) {
            boolean canShow = !seekBar.isDragging()
                    && !multiBodyButton.isSelected()
                    && !activity.isPlaying()
                    && !activity.isBusy();
            legsControlView.setShowGuidelines(canShow);
        }
    }

    /**
     * The manual control is visible only while the panel is shown, the manual menu (1003) is
     * selected and no guide is running.
     */
    private void updateLegsControlVisibility() {
        if (legsControlView != null) {
            boolean shouldShow = isPanelVisible()
                    && selectedMenu != null && selectedMenu.id == 1003
                    && !guideActive;
            legsControlView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        }
    }

    private void refreshUndoState() {
        refreshMenuState(false);
    }

    /**
     * finalState true, passed from hidePanel, still reports usage to the activity but never the
     * pro requirement.
     */
    private void refreshMenuState(boolean finalState) {
        boolean hasUsed = hasAnySlimUsed();
        activity.updateMenuUsed(10, hasUsed, proRequired && !finalState);
        if (menuAdapter != null && isPanelVisible()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Skipped while a guide runs. Any first value of 1 or less hides the button and clears
     * rectangles, but the no-body tip needs exactly 0, so a value of 1 hides the button without
     * the tip.
     */
    private void refreshBodyRects(long timeMs) {
        if (guideActive) {
            return;
        }
        float[] bodyPoints = DetectPointUtils.getBodyPoints(timeMs);
        // 多体按钮有，则一定有身体
        boolean hasBody = bodyPoints != null && bodyPoints[0] > 1;
        showNoBodyTip(bodyPoints);
        if (!hasBody) {
            hideView(multiBodyButton);
            activity.getFaceFrameView().setRects(null);
            return;
        }
        // A detected body ends any running guide before the first-time picker guide may start in
        // showMultiBodyTip.
        clearGuiding();
        multiBodyButton.setVisibility(View.VISIBLE);
        if (multiBodyButton.isSelected()) {
            activity.getFaceFrameView().setSelectRect(EditStatus.selectedBody);
            activity.getFaceFrameView().setRects(FaceLandmarks.getBoundingRects(bodyPoints));
        }
        showMultiBodyTip(bodyPoints);
    }

    /**
     * Enabling only re-attaches the listener; visibility is then set by syncSeekBarProgress.
     */
    private void setSeekBarEnabled(boolean enabled) {
        if (enabled) {
            seekBar.setSeekBarListener(seekBarListener);
        } else {
            seekBar.setVisibility(View.INVISIBLE);
            seekBar.setSeekBarListener(null);
        }
    }

    /**
     * Maps the stored 0..1 intensity to seek-bar steps by truncation. Example: max 100 and
     * intensity 0.357 give 35. For the manual menu it is the last stroke's intensity. Hidden when
     * no menu is selected.
     */
    private void syncSeekBarProgress() {
        if (selectedMenu == null) {
            seekBar.setVisibility(View.INVISIBLE);
            return;
        }
        if (editInfo == null) {
            seekBar.setVisibility(View.VISIBLE);
            seekBar.setProgress(0);
            return;
        }
        seekBar.setVisibility(View.VISIBLE);
        if (selectedMenu.id == 1002) {
            int progress = (int) (editInfo.autoSlimIntensity * seekBar.getMax());
            seekBar.setProgressInternal(progress, false);
        } else if (selectedMenu.id == 1003) {
            LegsSlimEditInfo.ManualSlimInfo manualSlimInfo = editInfo.getLastManualSlimInfo();
            int progress = (int) (manualSlimInfo.intensity * seekBar.getMax());
            seekBar.setProgressInternal(progress, false);
        }
    }

    /**
     * Order matters: progress and menu state first, then the control, whose visibility depends on
     * the selected menu.
     */
    private void refreshAfterChange() {
        syncSeekBarProgress();
        refreshMenuState(false);
        refreshControlPos();
    }

    private void updateUndoRedoButtons() {
        activity.setUndoRedoEnabled(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    /**
     * Converts steps back to 0..1, for example 50 of max 100 gives 0.5. The manual case also
     * re-saves the control rect so the stroke's rect reflects the current view before
     * re-rendering.
     */
    private void applySeekBarValue(AdjustSeekBar seekBar, int progress) {
        if (selectedMenu == null || editInfo == null || editor == null) {
            return;
        }
        float progressV = progress * 1.0f / seekBar.getMax();
        switch (selectedMenu.id) {
            case 1002:
                editInfo.autoSlimIntensity = progressV;
                break;
            case 1003:
                editInfo.getLastManualSlimInfo().intensity = progressV;
                saveControlRect();
                break;
            default:
                break;
        }
        resetEditor();
    }

    /**
     * 保存当前辅助控制器的数据
     */
    private void saveControlRect() {
        // Writes only when the control was loaded for this same edit info, checked through the tag
        // set in refreshControlPos.
        if (legsControlView == null || editInfo == null
                || legsControlView.getControlTag() == null
                || !legsControlView.getControlTag().equals(editInfo.toString())) {
            return;
        }
        LegsSlimEditInfo editInfo = this.editInfo;
        if (editInfo == null) {
            return;
        }
        LegsSlimEditInfo.ManualSlimInfo manualSlimInfo = editInfo.getLastManualSlimInfo();
        // The render area is centred in the container, so its top-left offset is half the leftover
        // space. Example: height 1500 and render height 1350 give yMin = 75. The control's corners
        // are mapped with the current zoom matrix and this offset into image coordinates for the
        // stroke rect and rotation.
        Size bitmapSize = layer.getRenderView().getRenderSize();
        final float yMin = (editContainer.getHeight() - bitmapSize.getHeight()) * 0.5F;
        final float xMin = (editContainer.getWidth() - bitmapSize.getWidth()) * 0.5F;
        Matrix matrix = activity.getImageTransformer().getMatrix();
        PointF leftTop = legsControlView.getLeftTopPos(matrix, xMin, yMin);
        PointF rightBottom = legsControlView.getRightBottomPos(matrix, xMin, yMin);
        float radian = legsControlView.getRadian();
        manualSlimInfo.rect.set(leftTop.x, leftTop.y, rightBottom.x, rightBottom.y);
        manualSlimInfo.radian = radian;
    }

    /**
     * 保存当前辅助控制器的数据
     */
    private void saveControlPos() {
        // Same tag guard as saveControlRect. The stroke takes getCurrentPos's result as is, while
        // refreshControlPos stores a copy().
        if (legsControlView == null || editInfo == null
                || legsControlView.getControlTag() == null
                || !legsControlView.getControlTag().equals(editInfo.toString())) {
            return;
        }
        LegsSlimEditInfo editInfo = this.editInfo;
        if (editInfo == null) {
            return;
        }
        LegsSlimEditInfo.ManualSlimInfo manualSlimInfo = editInfo.getLastManualSlimInfo();
        manualSlimInfo.controlPos = legsControlView.getCurrentPos();
    }

    /**
     * Goes through callOnClick so the full deselect path runs: rectangles cleared, guidelines
     * updated and clickCount bumped.
     */
    private void deselectMultiBody() {
        if (multiBodyButton.isSelected()) {
            multiBodyButton.callOnClick();
        }
    }

    /**
     * Runs at most once while EditStatus's flag is unset. The first time a body is found it stops
     * playback, resets zoom, opens the picker with the body rectangles and a guide, and hides the
     * manual control.
     */
    private void showMultiBodyTip(float[] bodyPoints) {
        if (EditStatus.showedMultiBodySelect) {
            return;
        }
        EditStatus.setShowedMultiBodySelect();
        activity.stopPlayback();
        activity.resetTransform();
        activity.getFaceFrameView().setSelectRect(EditStatus.selectedBody);
        activity.getFaceFrameView().setRects(FaceLandmarks.getBoundingRects(bodyPoints));
        legsControlView.setVisibility(View.GONE);
        showGuide(1, getString2(R.string.choose_body_tip));
        multiBodyButton.setSelected(true);
    }


    /**
     * Before a new stroke the current state is snapshotted, so the finished stroke can be undone.
     * The seek bar then shows the new stroke's intensity.
     */
    private void resetManualSlim() {
        if (editInfo != null && editInfo.lastManualSlimAdjusted()) {
            pushStepSnapshot();
            editInfo.createNewManualSlimInfo();
            syncSeekBarProgress();
        }
    }

    /**
     * Reuses the selected body's segment info or creates and registers a new one, so editInfo is
     * non-null afterwards.
     */
    private void loadCurrentEditInfo() {
        int target = EditStatus.selectedBody;
        EditSegment<LegsSlimEditInfo> segment = SegmentPool.getInstance().findLegsSlimSegment(target);
        if (segment != null && segment.editInfo != null) {
            editInfo = segment.editInfo;
        } else {
            createDefaultEditInfo();
        }
    }

    /**
     * While the panel is visible the renderer is always told there is an edit. Otherwise it checks
     * every segment for a non-zero auto intensity or a used manual stroke.
     */
    private void updateSaveButton(boolean currentVisible) {
        if (currentVisible) {
            layer.getRenderer().setHasEdit(true);
            return;
        }
        boolean hasEdit = false;
        for (EditSegment<LegsSlimEditInfo> segment : SegmentPool.getInstance().getLegsSlimSegmentList()) {
            if (segment == null) {
                continue;
            }
            if (segment.editInfo != null && (PointMath.notEqual(segment.editInfo.autoSlimIntensity, 0)
                    || segment.editInfo.usedManualSlim())) {
                hasEdit = true;
            }
        }
        layer.getRenderer().setHasEdit(hasEdit);
    }

    /**
     * Clicks the multi-body button 500 ms later unless the panel has gone, the activity is
     * unavailable, or another click bumped clickCount. Example: two rectangle taps give tokens n
     * and n+1, so only the second fires.
     */
    private void scheduleAutoMultiBody() {
        final int currentClick = ++clickCount;
        ThreadUtils.postDelayed(() -> {
            boolean valid = isPanelVisible()
                    && !isActivityUnavailable()
                    && currentClick == clickCount;
            if (valid) {
                multiBodyButton.callOnClick();
            }
        }, 500);
    }

    /**
     * Re-attaches the shared widgets' listeners, shows the picker layer, and reads body data
     * before loading the selected body's info. The stack is seeded only after refreshAfterChange,
     * so the initial refresh records no step. The first menu is selected only on the first show,
     * which runs menuListener.
     */
    @Override
    protected void onShow() {
        super.onShow();
        setSeekBarEnabled(true);
        setupMultiBodyButton();
        setupSelectListener();
        setEditingVisible(true);
        updateGuidelines();
        refreshBodyRects(editor.getCurrentTime());
        loadCurrentEditInfo();
        refreshAfterChange();
        initStepStack();
        updateUndoRedoButtons();
        refreshMenuState(false);
        updateSaveButton(true);
        loadCurrentEditInfo();
        if (selectedMenu == null) {
            menuAdapter.callSelectPosition(0);
        }
        reportPageView(true);
    }

    /**
     * Recomputes used and pro state so a change in VIP status since the pause is reflected.
     */
    @Override
    public void onResume() {
        if (!hasPanelView()) {
            return;
        }
        refreshUndoState();
    }

    /**
     * Updates that touch views are posted to the UI thread.
     */
    @Override
    public void onTime(long startTimeMs) {
        if (isActivityUnavailable() || !isPanelVisible()) {
            return;
        }

        ThreadUtils.runOnUiThread(() -> {
            refreshBodyRects(startTimeMs);
            updateLegsControlVisibility();
            updateGuidelines();
        });
    }

    @Override
    public void onPlay() {
        if (!isActivityUnavailable() && isPanelVisible()) {
            ThreadUtils.runOnUiThread(() -> updateGuidelines());
        }
    }

    /**
     * Throttled by the frame limiter. Visibility is checked again inside the posted task because
     * the panel may hide before it runs.
     */
    @Override
    public void onPlayback(long videoTime, long startMulti, long endMulti, long currentEndMulti) {
        if (FrameRateLimiter.isFrameTooSoon() || !isPanelVisible() || isActivityUnavailable()) {
            return;
        }

        ThreadUtils.runOnUiThread(() -> {
            if (isActivityUnavailable() || !isPanelVisible()) {
                return;
            }
            refreshBodyRects(videoTime);
        });
    }

    /**
     * Only while paused; during playback onPlayback updates the rectangles.
     */
    @Override
    public void onFrame(long startTimeMs, int index) {
        if (editor == null || editor.isPlaying() || !isPanelVisible()) {
            return;
        }
        refreshBodyRects(editor.getCurrentTime());
    }

    /**
     * Logs the save-time events per edit kind at most once each, then a combined event when the
     * per-body counts are non-zero.
     */
    @Override
    public void onDestroy() {
        if (!hasPanelView()) {
            return;
        }
        List<EditSegment<LegsSlimEditInfo>> segmentList = SegmentPool.getInstance().getLegsSlimSegmentList();
        int bodyCount = CustomDataSettings.maxBody;
        int[] hasEditArr = new int[bodyCount];
        List<Integer> eventList = new ArrayList<>(3);
        for (EditSegment<LegsSlimEditInfo> segment : segmentList) {
            LegsSlimEditInfo editInfo = segment.editInfo;
            if (editInfo.targetIndex >= bodyCount) {
                continue;
            }
            hasEditArr[editInfo.targetIndex]++;

            if (!eventList.contains(1002)
                    && PointMath.notEqual(segment.editInfo.autoSlimIntensity, 0)
            ) {
                eventList.add(1002);
                EventLogger.logEvent("manlook_android_video", "v_savewith_body_legs_auto", "1.0");
            }
            if (!eventList.contains(1003)
                    && segment.editInfo.usedManualSlim()
            ) {
                eventList.add(1003);
                EventLogger.logEvent("manlook_android_video", "v_savewith_body_legs_manual", "1.0");
            }

        }
        boolean hasEdit = false;
        for (int i = 0; i < bodyCount; i++) {
            if (hasEditArr[i] != 0) {
                hasEdit = true;
            }
        }
        if (hasEdit) {
            EventLogger.logEvent("manlook_android_video", "v_savewith_body_legs", "1.0");
        }
    }

    /**
     * Holding a finger shows the unedited frame and releasing restores the edit; guidelines are
     * updated on both.
     */
    @Override
    public void onTouch(MotionEvent event) {
        if (editor == null) {
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            layer.getRenderer().setShowOriginal(true);
            updateGuidelines();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            layer.getRenderer().setShowOriginal(false);
            updateGuidelines();
        }
    }

    /**
     * Reports the flag set by hasAnySlimUsed.
     */
    @Override
    public boolean canGoBack() {
        return proRequired;
    }

    /**
     * False while the manual menu is selected or the body picker is open and visible.
     */
    @Override
    public boolean canShow() {
        return (selectedMenu == null || selectedMenu.id != 1003)
                && (!multiBodyButton.isShown() || !multiBodyButton.isSelected());
    }

    /**
     * Discards the panel's changes by re-applying the activity's latest legs step, clears local
     * history, and refreshes usage without the pro flag.
     */
    @Override
    public void hidePanel() {
        super.hidePanel();
        SegmentStep<LegsSlimEditInfo> base = (SegmentStep<LegsSlimEditInfo>) activity.peekStep(5);
        applySegmentStep(base);
        stepStacker.clear();
        refreshMenuState(true);
        EventLogger.logEvent("manlook_android_video", "v_body_legs_back", "1.0");
    }

    /**
     * While hidden it reacts only to a change from a legs step (or none) to a legs step and
     * applies the older step. While visible it steps back through the local stack and restores the
     * menu that was active for that step.
     */
    @Override
    public void onStepChanged(EditStep newStep, EditStep oldStep) {
        if (!isPanelVisible()) {
            // The non-short-circuit & evaluates both sides; the result is the same as with &&.
            boolean isLegsStep = (newStep != null && newStep.editType == 5)
                    & (oldStep == null || oldStep.editType == 5);
            if (isLegsStep) {
                applySegmentStep((SegmentStep<LegsSlimEditInfo>) oldStep);
                refreshUndoState();
            }
            return;
        }
        SegmentStep<LegsSlimEditInfo> edits = stepStacker.prev();
        applySegmentStep(edits);
        updateUndoRedoButtons();
        refreshUndoState();
        refreshAfterChange();
        if (edits != null) {
            menuAdapter.selectByIdNotify(edits.menuId, false);
        }
    }

    /**
     * Redo counterpart of onStepChanged. A non-legs step is ignored, but a null step passes
     * through. While hidden the given step is applied directly; while visible the local stack
     * moves forward.
     */
    @Override
    public void onStepApplied(EditStep step) {
        if (step != null && step.editType != 5) {
            return;
        }
        if (!isPanelVisible()) {
            applySegmentStep((SegmentStep<LegsSlimEditInfo>) step);
            refreshUndoState();
            return;
        }
        SegmentStep<LegsSlimEditInfo> edits = stepStacker.next();
        applySegmentStep(edits);
        updateUndoRedoButtons();
        refreshUndoState();
        refreshAfterChange();
        if (edits != null) {
            menuAdapter.selectByIdNotify(edits.menuId, false);
        }
    }

    /**
     * The set keeps each unlock event to one log, however many segments use the auto intensity.
     */
    @Override
    public void onTitleChanged(String newTitle) {
        super.onTitleChanged(newTitle);
        Set<String> eventList = new HashSet<>();
        if (isPanelVisible()) {
            List<EditSegment<LegsSlimEditInfo>> segmentList = SegmentPool.getInstance().getLegsSlimSegmentList();
            for (EditSegment<LegsSlimEditInfo> segment : segmentList) {
                if (segment != null
                        && segment.editInfo != null
                        && PointMath.notEqual(segment.editInfo.autoSlimIntensity, 0)
                ) {
                    eventList.add("v_paypage_body_legs_auto_unlock");
                    eventList.add("v_paypage_body_legs_auto_unlock_" + newTitle);
                }
            }
        }
        for (String event : eventList) {
            EventLogger.logEvent("manlook_android_video", event, "1.1");
        }
    }

    /**
     * Views are bound first, because createDefaultEditInfo needs the editor and the control view
     * needs the overlay container.
     */
    @Override
    protected void onInflated() {
        bindViews();
        createDefaultEditInfo();
        initMenu();
        initLegsControlView();
    }

    /**
     * Detaches the seek bar, hides the picker layer and the control, and sets the save flag from
     * the real segment contents.
     */
    @Override
    protected void onBeforeHide() {
        super.onBeforeHide();
        setSeekBarEnabled(false);
        setEditingVisible(false);
        updateLegsControlVisibility();
        multiBodyButton.setSelected(false);
        multiBodyButton.setVisibility(View.INVISIBLE);
        updateSaveButton(false);
    }

    /**
     * Hands the newest local step to the activity before logging the done events.
     */
    @Override
    public void onPanelHide() {
        super.onPanelHide();
        restoreStep();
        logDoneAnalytics();
    }

    @Override
    protected void createPanelView() {
        // Full width and panelHeight tall, with its bottom pinned to the parent's bottom (0 is the
        // parent id).
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(-1, panelHeight);
        layoutParams.bottomToBottom = 0;
        activity.getPanelContainer().addView(panelView, layoutParams);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_edit_legs;
    }

    public Tutorials getTutorial() {
        return Tutorials.LEGS;
    }

    @Override
    public void onTimeChanged(long timeUs) {
        if (isPanelVisible()) {
            if (isActivityUnavailable()) {
                return;
            }
        }
    }

    /**
     * Any edit change closes an open body picker through the normal toggle path.
     */
    @Override
    public void onEditChanged() {
        if (multiBodyButton.isSelected()) {
            multiBodyButton.callOnClick();
        }
    }

}
