/*
 * Runs the chest editing sub-panel of the video editor. A horizontal menu switches between an
 * automatic intensity (menu id 800) and a manual circle overlay (menu id 801), and the shared seek
 * bar writes the chosen intensity into the BoobsEditInfo of the selected body, which lives in a
 * segment in SegmentPool. Each committed change snapshots all chest segments into a SegmentStep on
 * a local StepStacker, so undo and redo inside the panel can restore them, and on leaving the
 * current local step is handed to the activity's step history. Time and playback callbacks re-read
 * body detection points to draw body rectangles, the multi-body toggle and a no-body tip. The
 * static EditStatus.selectedBody index ties the picked rectangle to the segment being edited.
 */
package com.calvinia.muscle.editor.activity.tone;

import android.annotation.SuppressLint;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.prilaren.album.view.SmartRecyclerView;
import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.adapter.MenuListAdapter;
import com.calvinia.muscle.editor.adapter.SingleSelectAdapter;
import com.calvinia.muscle.editor.agreement.MenuConfig;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.bezier.PointMath;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.detectdata.DetectPointUtils;
import com.calvinia.muscle.editor.manager.CustomDataSettings;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.manager.VipManager;
import com.calvinia.muscle.editor.model.BoobsEditInfo;
import com.calvinia.muscle.editor.model.EditSegment;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.EditStep;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.model.SegmentStep;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.util.FaceLandmarks;
import com.calvinia.muscle.editor.util.FrameRateLimiter;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.manualadjust.BreastAdjustView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Uses the inherited editor, layer, activity, panelView, panelHeight and guideActive members.
 * onInflated must run before onShow, because onShow relies on the adapter, overlay and editInfo
 * that onInflated builds.
 */
public class ChestEditPanel extends GuidedPanel {

    /**
     * Holds the chest menu items. Its interceptor, menuListener, sets selectedMenu, and
     * refreshMenuUsage rewrites each item's used flag before the list is redrawn.
     */
    private MenuListAdapter menuAdapter;

    SmartRecyclerView menuView;

    /**
     * The seek bar is owned by the activity and shared with other panels, so this panel attaches
     * its listener only while shown.
     */
    AdjustSeekBar seekBar;

    /**
     * Multi-body button owned by the activity. Its selected state means body rectangles are open
     * for picking; while it is selected the breast overlay stays hidden and canShow returns false.
     */
    ImageView toggleView;

    /**
     * Activity overlay layout that the breast overlay view is added into.
     */
    FrameLayout container;

    ImageView cancelButton;

    ImageView doneButton;

    /**
     * Serial numbers let a delayed task tell whether a newer request arrived after it was posted;
     * see delayedToggleClick and delayedDeselect.
     */
    private int clickSerial;
    /**
     * Set by refreshMenuUsage when any used item is pro and the user is not VIP; canGoBack returns
     * it and refreshEditState passes it on as the pro badge.
     */
    private boolean needsUnlock;
    private int switchSerial;
    /**
     * Null until the menu interceptor first fires; isAutoMenu treats null like the auto menu.
     */
    private MenuBean selectedMenu;
    private BreastAdjustView breastOverlay;
    /**
     * Points at the editInfo of the pooled segment for EditStatus.selectedBody, so writes here
     * change SegmentPool directly. It is replaced by loadBodyEditInfo, createBodySegment and
     * applySegmentStep.
     */
    private BoobsEditInfo editInfo;
    /**
     * Local undo and redo history. onShow seeds it with the activity's latest step of type 12;
     * hidePanel and restoreLastStep clear it.
     */
    private StepStacker<SegmentStep<BoobsEditInfo>> editSteps = new StepStacker<>();
    /**
     * Starts true and turns false the first time updateNoBodyTip reports that no body is present.
     */
    private boolean showNoBodyTip = true;


    public ChestEditPanel(EditActivity act) {
        super(act);
    }

    /**
     * A null menu counts as auto, so the manual overlay stays hidden before any menu has been
     * chosen.
     */
    private boolean isAutoMenu(MenuBean selectedMenu) {
        return selectedMenu == null || selectedMenu.id == 800;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_edit_chest;
    }

    /**
     * Order matters: bindViews fills container and menuView, createBodySegment needs the editor
     * duration and sets editInfo, initBreastOverlay adds to container, and initMenuList must
     * create the adapter before loadMenuData fills it.
     */
    @Override
    protected void onInflated() {
        bindViews();
        createBodySegment();
        initBreastOverlay();
        initMenuList();
        loadMenuData();
    }

    /**
     * Undoes what onShow set up. The seek listener is detached, rectangles and toggle are hidden,
     * image touch is re-enabled after the manual menu disabled it, and the effect stays on only if
     * some segment still holds an edit.
     */
    @Override
    protected void onBeforeHide() {
        super.onBeforeHide();
        setSeekBarEnabled(false);
        setRectPanelVisible(false);
        toggleView.setSelected(false);
        toggleView.setVisibility(View.INVISIBLE);
        activity.getImageTransformer().setTouchEnabled(true);
        updateOverlayVisibility();
        refreshBodyEnabled(false);
    }

    /**
     * Attaches the seek bar and both listeners, then shows the rectangle view and redraws
     * rectangles for the current time.
     */
    @Override
    protected void onShow() {
        super.onShow();
        setSeekBarEnabled(true);
        bindSwitchButton();
        bindRectSelect();
        setRectPanelVisible(true);
        updateOverlayVisibility();
        applyFrameRects(editor.getCurrentTime());
        // Unless the auto menu is already active, selects position 0 so the panel opens on the
        // first configured menu.
        if (selectedMenu == null || selectedMenu.id != 800) {
            menuAdapter.callSelectPosition(0);
        }
        // editInfo must match the selected body before refreshAll reads it for the seek bar and
        // the overlay.
        loadBodyEditInfo();
        refreshAll();
        // Seeding the local history with the activity's latest chest step gives the first undo a
        // state to return to.
        pushInitialStep();
        updateStepButtons();
        refreshEditState(false);
        loadBodyEditInfo();

        refreshBodyEnabled(true);
        reportPageView(true);
    }

    /**
     * Refreshes the seek bar, menu usage and circle only while this panel is on screen.
     */
    @Override
    public void onTimeChanged(long time) {
        if (isPanelVisible() && !isActivityUnavailable()) {
            refreshAll();
        }
    }

    /**
     * The callback may arrive off the UI thread, so work is posted. isHidden is checked again
     * inside because the panel can be hidden before the posted task runs.
     */
    @Override
    public void onTime(long realTime) {
        if (!isActivityUnavailable() && isPanelVisible()) {
            ThreadUtils.runOnUiThread(() -> {
                if (isHidden()) {
                    return;
                }
                applyFrameRects(realTime);
                updateOverlayVisibility();
                updateBreastViewVisibility();
                refreshAll();
            });
        }
    }

    /**
     * Throttled by FrameRateLimiter and only moves the body rectangles to playTime; menu state and
     * seek bar are left alone during playback.
     */
    @Override
    public void onPlayback(long playTime, long oldPlayTime, long realTime, long oldRealTime) {
        if (!FrameRateLimiter.isFrameTooSoon() && isPanelVisible() && !isActivityUnavailable()) {
            ThreadUtils.runOnUiThread(() -> {
                if (!isActivityUnavailable() && isPanelVisible()) {
                    applyFrameRects(playTime);
                }
            });
        }
    }

    /**
     * Re-evaluates the overlay's visibility on the UI thread once the editor reports it is done.
     */
    @Override
    public void onDone() {
        if (!isActivityUnavailable() && isPanelVisible()) {
            ThreadUtils.runOnUiThread(this::updateBreastViewVisibility);
        }
    }

    /**
     * While paused, redraws rectangles for the current time; during playback onPlayback handles
     * this.
     */
    @Override
    public void onFrame(long realTime, int frameIndex) {
        if (isHidden()) {
            return;
        }
        if (editor != null && !editor.isPlaying()) {
            applyFrameRects(editor.getCurrentTime());
        }
    }

    /**
     * Returns true only when a pro item is in use without VIP, as last computed by
     * refreshMenuUsage.
     */
    @Override
    public boolean canGoBack() {
        return needsUnlock;
    }

    /**
     * False only while the toggle is shown and selected, that is, while the body picker is open.
     */
    @Override
    public boolean canShow() {
        return !toggleView.isShown() || !toggleView.isSelected();
    }

    /**
     * Marks the renderer as touched between ACTION_DOWN and ACTION_UP and re-checks overlay
     * visibility at both ends; other actions such as moves are ignored.
     */
    @Override
    public void onTouch(MotionEvent event) {
        if (editor == null) {
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            layer.getRenderer().setTouching(true);
            updateBreastViewVisibility();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            layer.getRenderer().setTouching(false);
            updateBreastViewVisibility();
        }
    }

    /**
     * Closing the picker by simulating a click runs the deselect branch of bindSwitchButton's
     * listener, which also bumps clickSerial and so cancels any pending delayed toggle click.
     */
    @Override
    public void onEditChanged() {
        if (toggleView.isSelected()) {
            toggleView.callOnClick();
        }
    }

    /**
     * Handles a chest step (edit type 12) or a null step being applied. When hidden, the given
     * step is written straight into the pool, and a null step resets every segment.
     */
    @Override
    public void onStepApplied(EditStep step) {
        if (step == null || step.editType == 12) {
            if (!isPanelVisible()) {
                SegmentStep<BoobsEditInfo> s = (SegmentStep<BoobsEditInfo>) step;
                applySegmentStep(s);
                refreshUsageState();
                return;
            }

            // When visible, the passed step is not used; the local history is advanced instead,
            // and the menu of the restored step is reselected when there is one.
            SegmentStep<BoobsEditInfo> s = editSteps.next();
            applySegmentStep(s);
            updateStepButtons();
            refreshUsageState();
            refreshAll();
            if (s != null) {
                menuAdapter.selectById(s.menuId);
            }
        }
    }

    /**
     * Reverse of onStepApplied. When hidden, the new step is applied only if both sides are chest
     * steps, with a null new step meaning back to no edits.
     */
    @Override
    public void onStepChanged(EditStep oldStep, EditStep newStep) {
        if (!isPanelVisible()) {
            // 不是当前页的，也需要恢复原来的step
            if ((oldStep != null && oldStep.editType == 12) & (newStep == null || newStep.editType == 12)) {
                SegmentStep<BoobsEditInfo> s = (SegmentStep<BoobsEditInfo>) newStep;
                applySegmentStep(s);
                refreshUsageState();
            }
        } else {
            // When visible, steps back in the local history. The menu is reselected only while an
            // earlier entry remains.
            SegmentStep<BoobsEditInfo> s = editSteps.prev();
            applySegmentStep(s);
            updateStepButtons();
            refreshUsageState();
            refreshAll();
            if (s != null && editSteps.hasPrev()) {
                menuAdapter.selectByIdNotify(s.menuId, false);
            }
        }
    }

    /**
     * Collects event names in a set so each is logged once even when several segments match. For
     * example, two segments with manual edits and source "a" give just two events: the general one
     * and the one ending in "_a".
     */
    @Override
    public void onTitleChanged(String source) {
        super.onTitleChanged(source);
        Set<String> events = new HashSet<>();
        if (isPanelVisible()) {
            for (EditSegment<BoobsEditInfo> segment : SegmentPool.getInstance().getBoobSegmentList()) {
                if (segment != null && segment.editInfo != null) {
                    if (PointMath.nearlyEqual(segment.editInfo.autoBoobIntensity, 0.0F)) {
                        String event = "v_paypage_body_muscle_auto_unlock_" + source;
                        events.add("v_paypage_body_muscle_auto_unlock");
                        events.add(event);
                    }
                    if (segment.editInfo.useManual()) {
                        String event = "v_paypage_body_muscle_manual_unlock_" + source;
                        events.add("v_paypage_body_muscle_manual_unlock");
                        events.add(event);
                    }
                }
            }
        }
        for (String event : events) {
            EventLogger.logEvent("manlook_android_video", event, "1.1");
        }
    }

    /**
     * Leaving without done: the pool reverts to the activity's latest chest step, dropping local
     * edits. Passing true to refreshEditState keeps the pro badge off.
     */
    @Override
    public void hidePanel() {
        super.hidePanel();
        SegmentStep<BoobsEditInfo> step = (SegmentStep<BoobsEditInfo>) activity.peekStep(12);
        applySegmentStep(step);
        editSteps.clear();
        refreshEditState(true);
        EventLogger.logEvent("manlook_android_video", "v_body_muscle_back", "1.0");
    }

    /**
     * Commits the panel's current local state to the activity history, then logs usage.
     */
    @Override
    public void onPanelHide() {
        super.onPanelHide();
        restoreLastStep();
        logBackEvents();
    }

    /**
     * Adds the panel to the activity container at full width and panelHeight, pinned to the
     * parent's bottom.
     */
    @Override
    protected void createPanelView() {
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, panelHeight);
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        activity.getPanelContainer().addView(panelView, params);
    }

    /**
     * Segments whose targetIndex is at or past CustomDataSettings.maxBody are skipped. The auto
     * event is logged at most once, guarded by usedList containing 800, while the manual event is
     * logged for every matching segment.
     */
    private void logBackEvents() {
        EventLogger.logEvent("manlook_android_video", "v_body_muscle_back", "1.0");

        List<EditSegment<BoobsEditInfo>> segments = SegmentPool.getInstance().getBoobSegmentList();
        int size = CustomDataSettings.maxBody;
        int[] countList = new int[size];
        List<Integer> usedList = new ArrayList<>(1);
        for (EditSegment<BoobsEditInfo> segment : segments) {
            int index = segment.editInfo.targetIndex;
            if (index >= size) {
                continue;
            }
            countList[index] += 1;
            if (!usedList.contains(800)) {
                BoobsEditInfo boobsEditInfo = segment.editInfo;
                boolean nearlyEqual = PointMath.nearlyEqual(boobsEditInfo.autoBoobIntensity, 0.0F);
                if (nearlyEqual) {
                    EventLogger.logEvent("manlook_android_video", "v_body_muscle_donewith_auto", "1.0");
                    usedList.add(800);
                }
            }
            if (segment.editInfo.useManual()) {
                EventLogger.logEvent("manlook_android_video", "v_body_muscle_donewith_manual", "1.0");
                usedList.add(801);
            }
        }
        // Any auto or manual match leaves usedList non-empty, so both edit-done events are logged
        // once.
        boolean edited = usedList.size() > 0;
        if (edited) {
            EventLogger.logEvent("manlook_android_video", "v_subpage_donewithedit", "1.0");
            EventLogger.logEvent("manlook_android_video", "v_body_muscle_donewithedit", "1.0");
        }
    }

    /**
     * Places the overlay circle at the last manual entry's position. An entry with no position yet
     * takes the overlay's current circle and stores it, so later restores reuse the same spot.
     */
    private void restoreBreastPos() {
        if (editInfo == null) {
            updateOverlayVisibility();
            return;
        }
        BoobsEditInfo.ManualBreastInfo last = editInfo.getLastManualBoobsInfo();
        BoobsEditInfo.BreastPos pos = last.breastPos;
        if (pos == null) {
            pos = getCurrentBreastPos();
            editInfo.getLastManualBoobsInfo().breastPos = pos;
        }
        BreastAdjustView.CirclePos circlePos = new BreastAdjustView.CirclePos(pos.getCenterX(),
                pos.getCenterY(), pos.getRadius());
        breastOverlay.setPos(circlePos);
        updateOverlayVisibility();
    }

    /**
     * Menu list, cancel and done views come from the panel layout, while the seek bar, toggle and
     * overlay container are the activity's shared views.
     */
    private void bindViews() {
        menuView = (SmartRecyclerView) panelView.findViewById(R.id.rv_chest_menus);
        seekBar = activity.getAdjustSeekBar();
        toggleView = activity.getMultiBodyButton();
        container = activity.getOverlayLayout();
        cancelButton = panelView.findViewById(R.id.iv_chest_cancel);
        doneButton = panelView.findViewById(R.id.iv_chest_done);

        cancelButton.setOnClickListener(v -> activity.backFromSubPanel());
        doneButton.setOnClickListener(v -> activity.doneSubPanel());

        View tutorialView = panelView.findViewById(R.id.iv_chest_tutorial);
        tutorialView.setOnClickListener(v -> {
            activity.openTutorial(getTutorial(), "Enhancer");
        });
    }


    public Tutorials getTutorial() {
        return Tutorials.MUSCLE_ENHANCER;
    }

    /**
     * Guarantees a non-null editInfo for EditStatus.selectedBody, either from an existing pooled
     * segment or from a new one that createBodySegment adds.
     */
    private void loadBodyEditInfo() {
        EditSegment<BoobsEditInfo> segment = SegmentPool.getInstance().findBoobSegment(EditStatus.selectedBody);
        if (segment != null && segment.editInfo != null) {
            editInfo = segment.editInfo;
        } else {
            createBodySegment();
        }
    }

    /**
     * When showing, the effect is always on. When hiding, it stays on only if some segment has an
     * auto intensity not near 0 or uses manual edits; for example, one segment with auto 0.0 and
     * no manual entries turns the effect off.
     */
    private void refreshBodyEnabled(boolean show) {
        if (show) {
            layer.getRenderer().setEffectEnabled(true);
            return;
        }

        List<EditSegment<BoobsEditInfo>> segments = SegmentPool.getInstance().getBoobSegmentList();
        boolean hasActiveBody = false;
        for (EditSegment segment : segments) {
            if (segment != null && segment.editInfo != null) {
                if (!PointMath.nearlyEqual(((BoobsEditInfo) segment.editInfo).autoBoobIntensity, 0.0F) ||
                        ((BoobsEditInfo) segment.editInfo).useManual()) {
                    hasActiveBody = true;
                }
            }
        }
        layer.getRenderer().setEffectEnabled(hasActiveBody);
    }

    /**
     * Converts the overlay's current circle into the model's position type, in the overlay's own
     * coordinates.
     */
    private BoobsEditInfo.BreastPos getCurrentBreastPos() {
        BreastAdjustView.CirclePos pos = breastOverlay.getCurrentPos();
        return new BoobsEditInfo.BreastPos(pos.x, pos.y, pos.radius);
    }

    /**
     * Opening the picker stops playback, resets the pan and zoom transform and draws rectangles.
     * Closing it clears them. The click listener bumps clickSerial, so a manual click also cancels
     * a pending delayedToggleClick.
     */
    private void bindSwitchButton() {
        toggleView.setOnClickListener(v -> {
            EventLogger.logEvent("manlook_android_video", "v_subpage_multiplebody_click", "1.0");

            clickSerial++;
            if (!toggleView.isSelected()) {
                toggleView.setSelected(true);
                activity.stopPlayback();
                activity.resetTransform();
                applyFrameRects(editor.getCurrentTime());
                resetHints();
                updateBreastViewVisibility();
            } else {
                toggleView.setSelected(false);
                activity.getFaceFrameView().setRects(null);
                updateBreastViewVisibility();
            }
        });
    }

    /**
     * Any pick schedules the picker to close after 500 ms. A different non-negative index switches
     * editInfo to that body and records a step. Tapping the body already selected only closes the
     * picker.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindRectSelect() {
        activity.getFaceFrameView().setRectSelectListener(index -> {
            // 点击人物选取矩形框以后，需要让绘制矩形隐藏
            delayedToggleClick();
            if (index >= 0 && EditStatus.selectedBody != index) {
                activity.stopPlayback();
                EditStatus.selectedBody = index;
                activity.getFaceFrameView().setSelectRect(index);
                loadBodyEditInfo();
                refreshAll();
                pushEditStep();
            }
        });
    }

    /**
     * Enabling only attaches the listener; visibility is set later by syncSeekBarProgress.
     * Disabling hides the bar as well.
     */
    private void setSeekBarEnabled(boolean enable) {
        if (enable) {
            seekBar.setSeekBarListener(this.seekListener);
        } else {
            seekBar.setVisibility(View.INVISIBLE);
            seekBar.setSeekBarListener(null);
        }
    }

    private final AdjustSeekBar.SeekBarListener seekListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onTrackingStarted(AdjustSeekBar seekBar) {
            activity.setAdjusting(false);
            updateBreastViewVisibility();
            if (editInfo == null) {
                syncSeekBarProgress();
                return;
            }
            // Progress is scaled by getMax, so 50 of a max of 100 gives 0.5. Without an editInfo
            // the bar is just resynced.
            float intensity = seekBar.getProgress() / (float) seekBar.getMax();
            applyIntensity(intensity);
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int position, boolean fromUser) {
            if (fromUser) {
                float intensity = position / (float) seekBar.getMax();
                applyIntensity(intensity);
            }
        }

        // A step is pushed only on release, so one drag becomes one undo entry, however many
        // progress updates it produced.
        @Override
        public void onTrackingStopped(AdjustSeekBar seekBar) {
            activity.setAdjusting(true);
            updateBreastViewVisibility();
            if (editInfo != null) {
                float intensity = seekBar.getProgress() / (float) seekBar.getMax();
                applyIntensity(intensity);
                pushEditStep();
                refreshUsageState();
                activity.stopPlayback();
            } else if (editor != null) {
                activity.stopPlayback();
            }
        }
    };

    /**
     * The auto menu writes autoBoobIntensity. Any other menu writes the intensity of the last
     * manual entry and copies the current circle into it, then resetEditor re-renders.
     */
    private void applyIntensity(float intensity) {
        if (selectedMenu == null || editInfo == null || editor == null) {
            return;
        }
        if (selectedMenu.id == 800) {
            editInfo.autoBoobIntensity = intensity;
        } else {
            editInfo.getLastManualBoobsInfo().intensity = intensity;
            saveBreastInfo();
        }
        updateBreastViewVisibility();
        resetEditor();
    }

    /**
     * Snapshots every chest segment with instanceCopy(true) so the step keeps the state at this
     * moment. The step records the selected menu, falling back to 12 when none is selected, and
     * the selected body so undo can switch back to it.
     */
    private void pushEditStep() {
        List<EditSegment<BoobsEditInfo>> segments = SegmentPool.getInstance().getBoobSegmentList();
        List<EditSegment<BoobsEditInfo>> copy = new ArrayList<>(segments.size());
        for (EditSegment<BoobsEditInfo> segment : segments) {
            EditSegment<BoobsEditInfo> s = segment.instanceCopy(true);
            copy.add(s);
        }

        int menuId = 12;
        if (menuAdapter != null && menuAdapter.getSelected() != null) {
            menuId = menuAdapter.getSelected().id;
        }
        SegmentStep<BoobsEditInfo> step = new SegmentStep<>(12, menuId, copy, EditStatus.selectedBody);
        editSteps.push(step);
        updateStepButtons();
    }

    /**
     * Hands the current local step to the activity unless it is the very object the activity
     * already holds as its latest chest step, which avoids a duplicate entry.
     */
    private void restoreLastStep() {
        EditStep last = editSteps.peekCurrent();
        editSteps.clear();
        if (last != null && last != activity.peekStep(12)) {
            activity.pushStep(last);
        }
    }

    /**
     * Each pooled segment takes a copy of the step's editInfo with the same targetIndex, or a
     * fresh BoobsEditInfo when none matches or the step is null. For example, with bodies 0 and 1
     * pooled and a step holding only body 0, body 1 is reset.
     */
    private void applySegmentStep(SegmentStep<BoobsEditInfo> oldStep) {
        List<EditSegment<BoobsEditInfo>> segments = SegmentPool.getInstance().getBoobSegmentList();
        for (EditSegment<BoobsEditInfo> segment : segments) {
            boolean found = false;
            if (oldStep != null && oldStep.segments != null) {
                for (EditSegment<BoobsEditInfo> s : oldStep.segments) {
                    if (s.editInfo.targetIndex == segment.editInfo.targetIndex) {
                        found = true;
                        // If the step holds several segments with the same targetIndex, the last
                        // one wins.
                        segment.editInfo = s.editInfo.instanceCopy();
                    }
                }
            }
            if (!found) {
                int target = segment.editInfo.targetIndex;
                BoobsEditInfo info = new BoobsEditInfo();
                info.targetIndex = target;
                segment.editInfo = info;
            }
            // editInfo is re-pointed at the replaced object; without this it would keep referring
            // to info that is no longer in the pool.
            if (editInfo.targetIndex == segment.editInfo.targetIndex) {
                editInfo = segment.editInfo;
            }
        }
        // Switches to the step's body, reloads editInfo for it, sets the effect for the current
        // visibility, and re-renders.
        switchToStepBody(oldStep);
        loadBodyEditInfo();
        refreshBodyEnabled(isPanelVisible());
        resetEditor();
    }

    /**
     * The menu items come from MenuConfig and the first one starts selected.
     */
    private void loadMenuData() {
        List<MenuBean> menuBeans = new ArrayList<>(2);
        MenuConfig.addChestMenus(menuBeans);
        menuAdapter.setData(menuBeans);
        menuAdapter.select(menuBeans.get(0));
    }

    /**
     * Change animations are turned off so the frequent notifyDataSetChanged calls from
     * refreshEditState redraw items without a change animation.
     */
    private void initMenuList() {
        menuAdapter = new MenuListAdapter();
        menuAdapter.setShowPro(true);
        menuAdapter.setEqualWidth(true);
        menuAdapter.setInterceptor(menuListener);
        LinearLayoutManager lm = new LinearLayoutManager(activity);
        lm.setOrientation(LinearLayoutManager.HORIZONTAL);
        menuView.setLayoutManager(lm);
        ((SimpleItemAnimator) menuView.getItemAnimator()).setSupportsChangeAnimations(false);
        menuView.setAdapter(menuAdapter);
    }

    /**
     * The manual menu turns off image pan and zoom so drags reach the overlay, and closes the body
     * picker. The circle is restored only when paused; during playback, playback is stopped
     * instead.
     */
    private final SingleSelectAdapter.SelectInterceptor<MenuBean> menuListener = (pos, bean, fromUser) -> {
        selectedMenu = bean;
        syncSeekBarProgress();
        if (selectedMenu.id == 801) {
            activity.getImageTransformer().setTouchEnabled(false);
            activity.resetTransform();
            deselectBodyIfSelected();
            if (activity.isPlaying()) {
                activity.stopPlayback();
            } else {
                restoreBreastPos();
            }
            updateBreastViewVisibility();
        } else {
            activity.getImageTransformer().setTouchEnabled(true);
        }
        updateOverlayVisibility();
        // The no-body tip check is skipped while a guide is showing.
        if (!guideActive) {
            float[] pts = DetectPointUtils.getBodyPoints(editor.getCurrentTime());
            updateNoBodyTip(pts);
        }
        return true;
    };

    /**
     * The tip is shown only when the first point is exactly 0, playback is paused and the auto
     * menu is active; otherwise false is passed each time. applyFrameRects needs a first point
     * above 1 to show rectangles, so a value of 0.5 shows neither the tip nor rectangles.
     */
    private void updateNoBodyTip(float[] pts) {
        // A first value of 0 means no body was detected
        boolean noBody = pts != null
                && pts[0] == 0
                && !activity.isPlaying()
                && selectedMenu != null
                && selectedMenu.id == 800;
        activity.showToastDefault(noBody, getString2(R.string.no_body_tip));
        if (noBody && showNoBodyTip) {
            showNoBodyTip = false;
        }
    }

    /**
     * Clicks the toggle after 500 ms unless a newer request came first. For example, two picks
     * within 500 ms leave the first task holding serial 1 while clickSerial is 2, so only the
     * second one clicks.
     */
    private void delayedToggleClick() {
        final int serial = ++clickSerial;
        ThreadUtils.postDelayed(() -> {
            if (isPanelVisible() && !isActivityUnavailable() && serial == clickSerial) {
                toggleView.callOnClick();
            }
        }, 500);
    }

    /**
     * Same serial scheme as delayedToggleClick but tracked by switchSerial. It deselects directly
     * rather than clicking, so no click event is logged and clickSerial is unchanged.
     */
    private void delayedDeselect() {
        final int serial = ++switchSerial;
        ThreadUtils.postDelayed(() -> {
            if (isPanelVisible() && !isActivityUnavailable() && serial == switchSerial) {
                toggleView.setSelected(false);
                activity.getFaceFrameView().setRects(null);
                updateBreastViewVisibility();
            }
        }, 500);
    }

    /**
     * The overlay shows only when the picker is closed, playback is paused, the seek bar is not
     * being dragged, a non-auto menu is selected and the activity is not busy.
     */
    private void updateBreastViewVisibility() {
        if (breastOverlay != null) {
            boolean show = !toggleView.isSelected()
                    && !activity.isPlaying()
                    && !seekBar.isDragging()
                    && !isAutoMenu(selectedMenu)
                    && !activity.isBusy();
            breastOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A looser rule than updateBreastViewVisibility: visible whenever the panel is shown with menu
     * 801. Whichever of the two runs last decides the overlay's visibility.
     */
    private void updateOverlayVisibility() {
        if (breastOverlay != null) {
            boolean show = isPanelVisible() && selectedMenu != null && selectedMenu.id == 801;
            breastOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Progress is intensity times absoluteMax divided by 2. For example, intensity 1.0 with an
     * absolute max of 200 gives 100. Menu ids other than 800 and 801 leave the progress as it was.
     */
    private void syncSeekBarProgress() {
        if (selectedMenu == null) {
            seekBar.setVisibility(View.INVISIBLE);
            return;
        }
        seekBar.setVisibility(View.VISIBLE);
        if (editInfo == null) {
            seekBar.setProgress(0);
            return;
        }
        if (selectedMenu.id == 800) {
            float intensity = editInfo.autoBoobIntensity;
            seekBar.setProgress((int) (intensity * seekBar.getAbsoluteMax() / 2.0F));
        } else if (selectedMenu.id == 801) {
            float intensity = editInfo.getLastManualBoobsInfo().intensity;
            seekBar.setProgress((int) (intensity * seekBar.getAbsoluteMax() / 2.0F));
        }
    }

    private void refreshUsageState() {
        refreshEditState(false);
    }

    /**
     * Reports usage to the activity under menu id 13; menuOnly suppresses the pro flag.
     */
    private void refreshEditState(boolean menuOnly) {
        boolean edited = refreshMenuUsage();
        boolean showPro = needsUnlock && (!menuOnly);
        activity.updateMenuUsed(13, edited, showPro);
        if (menuAdapter != null && isPanelVisible()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The first loop flags each item from the current body's editInfo, so editInfo must not be
     * null once items exist. The second loop scans every pooled segment, so edited and needsUnlock
     * also cover other bodies. Returns false early, leaving needsUnlock untouched, when the
     * adapter has no items.
     */
    private boolean refreshMenuUsage() {
        if (menuAdapter.getItems() == null) {
            return false;
        }
        needsUnlock = false;
        boolean edited = false;
        for (MenuBean item : menuAdapter.getItems()) {
            item.used = false;
            if (item.id == 800) {
                item.used = PointMath.nearlyEqual(editInfo.autoBoobIntensity, 0.0F);
            } else if (item.id == 801) {
                item.used = editInfo.useManual();
            }
            if (item.used && item.pro && !VipManager.getInstance().isVip()) {
                needsUnlock = true;
                String str = item.innerName;
            }
            if (item.used && item.pro && !VipManager.getInstance().isVip()) {
                needsUnlock = true;
                String str = item.innerName;
            }
            edited = edited || item.used;
        }

        List<EditSegment<BoobsEditInfo>> segments = SegmentPool.getInstance().getBoobSegmentList();
        for (EditSegment<BoobsEditInfo> segment : segments) {
            if (segment != null && segment.editInfo != null) {
                for (MenuBean menuBean : menuAdapter.getItems()) {
                    boolean isUsed = false;
                    if (menuBean.id == 800) {
                        isUsed = PointMath.nearlyEqual(segment.editInfo.autoBoobIntensity, 0.0F);
                    } else if (menuBean.id == 801) {
                        isUsed = segment.editInfo.useManual();
                    }
                    edited = edited || isUsed;
                    if (!needsUnlock && isUsed && menuBean.pro && !VipManager.getInstance().isVip()) {
                        needsUnlock = true;
                        String str = menuBean.innerName;
                    }
                }
            }
        }
        return edited;
    }

    /**
     * Built once. The overlay matches the preview size, is centered in the container and starts
     * hidden. The image transformer is laid out from the display rect so overlay touches and the
     * image share one transform.
     */
    private void initBreastOverlay() {
        if (breastOverlay == null) {
            Size previewSize = activity.getPreviewSize();
            breastOverlay = new BreastAdjustView(activity);
            int[] margins = layer.getDisplayInfo().getRect();
            activity.getImageTransformer().initLayout(margins[0], margins[1], margins[2], margins[3]);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(previewSize.getWidth(), previewSize.getHeight());
            lp.gravity = Gravity.CENTER;
            breastOverlay.setVisibility(View.GONE);
            container.addView(breastOverlay, lp);
            breastOverlay.setTransformHelper(activity.getImageTransformer());
            breastOverlay.setSize(previewSize.getWidth(), previewSize.getHeight());
            breastOverlay.setControlListener(overlayListener);
        }
    }

    /**
     * Turns overlay drags into edits on the last manual entry of editInfo.
     */
    private BreastAdjustView.BreastControlListener overlayListener = new BreastAdjustView.BreastControlListener() {
        @Override
        public void onDragStart() {
            // Start a new manual adjustment once the last one has an intensity
            if (editInfo != null && editInfo.getLastManualBoobsInfo().intensity != 0.0F) {
                // saveBreastInfo then copies the current circle into the entry that
                // getLastManualBoobsInfo returns, and the seek bar is resynced to that entry's
                // intensity.
                BoobsEditInfo.ManualBreastInfo clone = new BoobsEditInfo.ManualBreastInfo();
                editInfo.manualBreastInfos.add(clone);
                saveBreastInfo();
                syncSeekBarProgress();
            }
            activity.setAdjusting(true);
        }

        // Throttled by FrameRateLimiter, so not every drag move re-renders.
        @Override
        public void onPosChanged() {
            if (FrameRateLimiter.isAltFrameTooSoon()) {
                return;
            }
            saveBreastInfo();
            resetEditor();
        }

        // Stores the final circle; no undo step is pushed here.
        @Override
        public void onDragEnd() {
            activity.setAdjusting(false);
            if (editInfo == null) {
                return;
            }
            saveBreastInfo();
        }

        @Override
        public void onInit() {
        }
    };

    /**
     * Keeps the circle in overlay coordinates in breastPos, plus center and radius divided by the
     * overlay size. The radius is divided by the width, as is the center x.
     */
    private void saveBreastInfo() {
        if (editInfo == null) {
            return;
        }
        BoobsEditInfo.ManualBreastInfo info = editInfo.getLastManualBoobsInfo();
        BoobsEditInfo.BreastPos pos = getCurrentBreastPos();
        info.breastPos = pos;
        info.centerX = pos.getCenterX() / breastOverlay.getSizeWidth();
        info.centerY = pos.getCenterY() / breastOverlay.getSizeHeight();
        info.radius = pos.getRadius() / breastOverlay.getSizeWidth();
    }

    /**
     * The new segment spans from 0 to the editor duration, so the editor must exist. It is added
     * to the pool without checking for an existing segment for the same body; loadBodyEditInfo
     * checks before calling this.
     */
    private void createBodySegment() {
        BoobsEditInfo info = new BoobsEditInfo();
        info.targetIndex = EditStatus.selectedBody;
        editInfo = info;
        EditSegment<BoobsEditInfo> segment = new EditSegment<>();
        segment.startTime = 0L;
        segment.endTime = editor.getDuration();
        segment.editInfo = editInfo;
        SegmentPool.getInstance().addBoobSegment(segment);
    }

    /**
     * The first local entry is the activity's latest chest step, giving undo a base to return to.
     */
    private void pushInitialStep() {
        SegmentStep<BoobsEditInfo> step = (SegmentStep<BoobsEditInfo>) activity.peekStep(12);
        editSteps.push(step);
    }

    /**
     * A null step maps to body 0. When hidden only the index changes. When visible, playback
     * stops, the picker opens on the body and a tip names it 1-based (body 0 shows as 1);
     * delayedDeselect closes the picker after 500 ms.
     */
    private void switchToStepBody(SegmentStep<BoobsEditInfo> newStep) {
        int newBody = newStep != null ? newStep.person : 0;
        if (newBody == EditStatus.selectedBody) {
            return;
        }
        if (!isPanelVisible()) {
            EditStatus.selectedBody = newBody;
            return;
        }
        activity.stopPlayback();
        activity.resetTransform();
        EditStatus.selectedBody = newBody;
        toggleView.setSelected(true);
        applyFrameRects(editor.getCurrentTime());
        String name = String.format(getString2(R.string.switch_body), newBody + 1);
        activity.showTip(true, name);
        delayedDeselect();
    }

    /**
     * Undo and redo are enabled from the local history alone.
     */
    private void updateStepButtons() {
        activity.setUndoRedoEnabled(editSteps.hasPrev(), editSteps.hasNext());
    }

    /**
     * Skipped while a guide is showing. Without a body the toggle is hidden and rectangles are
     * cleared. With a body, rectangles are drawn only while the picker is open, and the multi-body
     * tip may appear.
     */
    private void applyFrameRects(long timeUs) {
        if (guideActive) {
            return;
        }

        float[] pts = DetectPointUtils.getBodyPoints(timeUs);
        boolean hasBody = pts != null && pts[0] > 1;

        updateNoBodyTip(pts);

        updateBreastViewVisibility();

        if (!hasBody) {
            hideView(toggleView);
            activity.getFaceFrameView().setRects(null);
            return;
        }
        clearGuiding();
        toggleView.setVisibility(View.VISIBLE);
        if (toggleView.isSelected()) {
            activity.getFaceFrameView().setSelectRect(EditStatus.selectedBody);
            activity.getFaceFrameView().setRects(FaceLandmarks.getBoundingRects(pts));
        }
        showMultiBodyTip(pts);
    }

    /**
     * Guarded by a flag in EditStatus, so it runs only until the flag is set. It opens the picker
     * with the current body marked and shows the choose-body guide.
     */
    private void showMultiBodyTip(float[] pts) {
        if (EditStatus.showedMultiBodySelect) {
            return;
        }
        EditStatus.setShowedMultiBodySelect();
        activity.stopPlayback();
        activity.resetTransform();
        activity.getFaceFrameView().setSelectRect(EditStatus.selectedBody);
        activity.getFaceFrameView().setRects(FaceLandmarks.getBoundingRects(pts));
        toggleView.setSelected(true);
        showGuide(1, getString2(R.string.choose_body_tip));
        resetHints();
    }

    /**
     * Goes through the click listener so the picker closes exactly as it would on a user tap.
     */
    private void deselectBodyIfSelected() {
        if (toggleView.isSelected()) {
            toggleView.callOnClick();
        }
    }

    /**
     * Clearing the rectangles when hiding keeps them from showing in the next panel that uses the
     * same view.
     */
    private void setRectPanelVisible(boolean show) {
        activity.getFaceFrameView().setVisibility(show ? View.VISIBLE : View.GONE);
        activity.getFaceFrameView().setFace(false);
        if (!show) {
            activity.getFaceFrameView().setRects(null);
        }
    }

    private void resetHints() {
    }

    /**
     * The seek bar comes first, then menu usage and the pro state, then the overlay circle for the
     * current editInfo.
     */
    private void refreshAll() {
        syncSeekBarProgress();
        refreshEditState(false);
        restoreBreastPos();
    }

    /**
     * Re-checks needsUnlock and menu usage against the current VIP state, only once the panel view
     * exists.
     */
    @Override
    public void onResume() {
        if (hasPanelView()) {
            refreshUsageState();
        }
    }

    /**
     * Logs save-time usage across all chest segments, only if this panel was inflated.
     */
    @Override
    public void onDestroy() {
        if (!hasPanelView()) {
            return;
        }
        List<EditSegment<BoobsEditInfo>> segments = SegmentPool.getInstance().getBoobSegmentList();
        int size = CustomDataSettings.maxBody;
        int[] countList = new int[size];
        List<Integer> usedList = new ArrayList<>(1);
        for (EditSegment<BoobsEditInfo> segment : segments) {
            int index = segment.editInfo.targetIndex;
            if (index >= size) {
                continue;
            }
            countList[index] += 1;
            if (!usedList.contains(800)) {
                BoobsEditInfo boobsEditInfo = segment.editInfo;
                boolean nearlyEqual = PointMath.nearlyEqual(boobsEditInfo.autoBoobIntensity, 0.0F);
                if (nearlyEqual) {
                    // 导出时使用过保存时自动人体编辑
                    EventLogger.logEvent("manlook_android_video", "v_savewith_body_muscle_auto", "1.0");
                    usedList.add(800);
                }
            }
            if (segment.editInfo.useManual()) {
                // 导出时使用过保存时手动人体编辑
                EventLogger.logEvent("manlook_android_video", "v_savewith_body_muscle_manual", "1.0");
                usedList.add(801);
            }
        }
        // Any segment with a targetIndex below maxBody counts, even one without edits; for
        // example, a single untouched segment for body 0 still triggers the general event.
        boolean edited = false;
        for (int i = 0; i < size; ++i) {
            if (countList[i] != 0) {
                edited = true;
            }
        }

        if (edited) {
            // 是否使用过保存中的单体编辑工具
            EventLogger.logEvent("manlook_android_video", "v_savewith_body_muscle", "1.0");
        }
    }

}
