/*
 * Drives the hip adjustment sub-panel of the video editor: a horizontal menu picks between the
 * adjustment modes, a shared seek bar sets intensity, and an on-canvas ButtAdjustView lets the
 * user drag a manual region. Edits are written straight into ButtsEditInfo objects held by
 * SegmentPool, one segment per body index, and the renderer is refreshed after each change. While
 * the panel is open, each finished change is snapshotted into a local StepStacker so undo and redo
 * stay inside the panel; on hide, either the activity's last type-13 step is reapplied or the
 * local current step is handed to the activity. When more than one body is detected, a toggle
 * button enters a selection mode where tapping a rectangle switches EditStatus.selectedBody and
 * reloads that body's segment. Several callbacks arrive from playback or timers, so most UI work
 * is posted to the UI thread and guarded by panel-visibility checks.
 */
package com.calvinia.muscle.editor.activity.tone;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.prilaren.album.view.SmartRecyclerView;
import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.adapter.MenuListAdapter;
import com.calvinia.muscle.editor.adapter.SingleSelectAdapter;
import com.calvinia.muscle.editor.agreement.MenuConfig;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.detectdata.DetectPointUtils;
import com.calvinia.muscle.editor.geometry.GeometryUtil;
import com.calvinia.muscle.editor.manager.CustomDataSettings;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.manager.VipManager;
import com.calvinia.muscle.editor.model.ButtsEditInfo;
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
import com.calvinia.muscle.editor.view.manualadjust.ButtAdjustView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ButtEditPanel extends GuidedPanel {

    SmartRecyclerView menuView;   // 菜单列表
    ImageView doneButton;     // 完成按钮
    AdjustSeekBar intensitySeekBar;
    ImageView cancelButton;   // 取消按钮
    FrameLayout overlayContainer;
    ImageView toggleButton;

    /**
     * Generation token for delayedDeselect; each call bumps it and a pending callback only acts if
     * no newer call has bumped it since.
     */
    private int deselectCount;
    /**
     * Generation token for delayedToggleClick; it is also bumped by a real toggle click, so a
     * manual click cancels any pending automatic one.
     */
    private int toggleClickCount;

    private MenuListAdapter menuAdapter;
    private MenuBean selectedMenu;
    /**
     * Panel-local undo history, seeded in onShow with the activity's current type-13 step and
     * emptied on hide.
     */
    private StepStacker<SegmentStep<ButtsEditInfo>> stepStacker = new StepStacker<>();
    /**
     * Points at the editInfo object inside the pool segment for the selected body, so writes
     * through it change the pooled data directly; set in onInflated via createDefaultSegment, so
     * later methods read it without a null check.
     */
    private ButtsEditInfo currentEditInfo;
    private ButtAdjustView bodySelectView;   // 手动调整控件
    /**
     * Recomputed by hasAnyManualEdit; true when a pro menu has an edit and the user is not VIP,
     * and read by refreshEditState and canGoBack.
     */
    private boolean needsPurchase;

    /**
     * Receives drag events from the manual adjust view and mirrors the dragged shape into the
     * current manual entry.
     */
    private ButtAdjustView.ButtControlListener controlListener = new ButtAdjustView.ButtControlListener() {

        @Override
        public void onInit() {
        }

        @Override
        public void onDragStart() {
            // When the latest manual entry has a non-neutral intensity (neutral is 0.5), a new
            // entry is appended so this drag starts a separate manual adjustment instead of moving
            // the one already applied; saveManualPos then fills the entry getLastManualButtInfo
            // returns.
            if (currentEditInfo != null && currentEditInfo.getLastManualButtInfo().intensity != 0.5) {
                ButtsEditInfo.ManualButtInfo info = new ButtsEditInfo.ManualButtInfo();
                currentEditInfo.manualButtInfos.add(info);
                saveManualPos();
                syncSeekBarProgress();
            }
            activity.setAdjusting(true);
        }

        @Override
        public void onPosChanged() {
            // Skips intermediate positions when frames arrive too quickly, so the renderer is not
            // reset on every touch move; onDragEnd saves the final position regardless.
            if (FrameRateLimiter.isAltFrameTooSoon()) return;
            saveManualPos();
            // 更新视频编辑效果
            resetEditor();
        }

        @Override
        public void onDragEnd() {
            activity.setAdjusting(false);
            if (currentEditInfo == null) return;
            saveManualPos();
        }
    };

    /**
     * Connects the shared seek bar to this panel only between setSeekBarEnabled(true) and
     * setSeekBarEnabled(false).
     */
    private AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onTrackingStarted(AdjustSeekBar seekBar) {
            activity.setAdjusting(true);
            updateToggleVisibility();
            if (currentEditInfo != null) {
                activity.stopPlayback();
            } else if (editor != null) {
                activity.stopPlayback();
            }
        }

        @Override
        public void onTrackingStopped(AdjustSeekBar seekBar) {
            // Applies the final progress once more before the undo snapshot, so the pushed step
            // holds the value the user released on.
            applyIntensity(seekBar.getProgress());
            activity.setAdjusting(false);
            updateToggleVisibility();
            if (currentEditInfo == null) {
                syncSeekBarProgress();
            }
            // Only a completed drag produces an undo step; onProgressChanged updates the effect
            // live without pushing steps.
            pushUndoStep();
            refreshEditState(false);
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                applyIntensity(progress);
            }
        }
    };

    /**
     * Runs whenever a menu item is chosen; it records the selection, resyncs the seek bar to that
     * mode's stored intensity and configures touch handling before the adapter commits the choice.
     */
    private SingleSelectAdapter.SelectInterceptor<MenuBean> menuListener = new SingleSelectAdapter.SelectInterceptor<MenuBean>() {
        @Override
        public boolean intercept(int position, MenuBean item, boolean isTouch) {
            selectedMenu = item;
            syncSeekBarProgress();
            // For menu 2011, image pan and zoom is turned off and the transform reset, so the
            // adjust view works in untransformed view coordinates; body selection mode is also
            // left.
            if (selectedMenu.id == 2011) {
                activity.getImageTransformer().setTouchEnabled(false);
                activity.resetTransform();
                // 选中的是 MAUNL
                deselectIfSelected();
                // While playing, playback is only stopped; the manual position is synced
                // otherwise, which presumes the frame on screen is stable.
                if (activity.isPlaying()) {
                    activity.stopPlayback();
                } else {
                    syncBodyPosition();
                }
                updateToggleVisibility();
            } else {
                activity.getImageTransformer().setTouchEnabled(true);
            }
            refreshBodyViewState();
            // The no-body tip is suppressed while a guide overlay is showing, so the two messages
            // do not compete.
            if (!guideActive) {
                float[] bodyPoints = DetectPointUtils.getBodyPoints(editor.getCurrentTime());
                showNoBodyTip(bodyPoints);
            }
            return true;
        }
    };

    public ButtEditPanel(EditActivity activity) {
        super(activity);
    }

    /**
     * Looks up the pooled segment for the selected body; if none exists or it has no edit info, a
     * fresh full-length segment is created and becomes current.
     */
    private void loadSelectedSegment() {
        EditSegment segment = SegmentPool.getInstance().findButtsSegment(EditStatus.selectedBody);
        if (segment != null && segment.editInfo != null) {
            currentEditInfo = (ButtsEditInfo) segment.editInfo;
        } else {
            createDefaultSegment();
        }
    }

    /**
     * With visible true the effect is forced on so live edits show and false is returned.
     * Otherwise the effect stays enabled only if some segment differs from neutral, that is,
     * intensity not near 0.5 or a manual edit, and true is returned.
     */
    private boolean syncEditedFlag(boolean visible) {
        if (visible) {
            layer.getRenderer().setEffectEnabled(true);
            return false;
        }
        // Every segment is checked, not just the selected body, because any edited body keeps the
        // effect needed.
        boolean edited = false;
        List<EditSegment<ButtsEditInfo>> buttsSegmentList = SegmentPool.getInstance().getButtsSegmentList();
        for (EditSegment<ButtsEditInfo> segment : buttsSegmentList) {
            if (segment == null || segment.editInfo == null) continue;
            boolean intensityEdit = !GeometryUtil.nearlyEqual(segment.editInfo.intensity, 0.5f) || segment.editInfo.useManual();
            if (intensityEdit) {
                edited = true;
            }
        }
        layer.getRenderer().setEffectEnabled(edited);
        return true;
    }

    /**
     * Schedules a toggle click 500 ms later. Example: two rectangle taps at 0 ms and 300 ms bump
     * the counter to 1 and 2; the first callback sees 1 != 2 and does nothing, so only one click
     * fires, 500 ms after the last tap.
     */
    private void delayedToggleClick() {
        final int index = ++toggleClickCount;
        ThreadUtils.runOnUiDelayed(() -> {
            if (isPanelVisible() && !isActivityUnavailable()) {
                // The token check drops stale callbacks; the visibility check avoids touching
                // views after the panel or activity is gone.
                if (index == toggleClickCount) {
                    toggleButton.callOnClick();
                }
            }
        }, 500L);
    }

    /**
     * Leaves body selection mode 500 ms later, clearing the rectangles, unless another
     * delayedDeselect call replaced this one.
     */
    private void delayedDeselect() {
        final int index = ++deselectCount;
        ThreadUtils.runOnUiDelayed(() -> {
            if (isPanelVisible() && !isActivityUnavailable()) {
                if (index == deselectCount) {
                    toggleButton.setSelected(false);
                    activity.getFaceFrameView().setRects(null);
                    updateToggleVisibility();
                }
            }
        }, 500L);
    }

    /**
     * Logs the completion analytics events: a base event, one per edit tag from collectEditTags,
     * and a pair of "with edit" events when at least one tag exists.
     */
    private void reportEditStats() {
        EventLogger.logEvent("manlook_android_video", "v_body_hip_done", "1.0");
        List<EditSegment<ButtsEditInfo>> buttsSegmentList = SegmentPool.getInstance().getButtsSegmentList();
        int[] bodyAdjCount = new int[CustomDataSettings.maxBody];
        Set<String> editedInfo = collectEditTags();
        for (String s : editedInfo) {
            EventLogger.logEvent("manlook_android_video", "v_body_hip_donewith_" + s, "1.0");
        }
        for (EditSegment<ButtsEditInfo> segment : buttsSegmentList) {
            // Indexes at or beyond CustomDataSettings.maxBody are skipped so the per-body count
            // array is never indexed out of range.
            if (segment.editInfo.targetIndex >= CustomDataSettings.maxBody) continue;
            bodyAdjCount[segment.editInfo.targetIndex]++;
        }
        boolean doneWithEdit = editedInfo.size() > 0;
        if (doneWithEdit) {
            EventLogger.logEvent("manlook_android_video", "v_subpage_donewithedit", "1.0");
            EventLogger.logEvent("manlook_android_video", "v_body_hip_donewithedit", "1.0");
        }
    }

    /**
     * Returns at most two tags: "auto" when any segment's intensity differs from 0.5, and "manual"
     * when any segment uses manual edits; the set collapses duplicates across bodies.
     */
    private Set<String> collectEditTags() {
        Set<String> editedInfo = new HashSet<>();
        List<EditSegment<ButtsEditInfo>> buttsSegmentList = SegmentPool.getInstance().getButtsSegmentList();
        if (!buttsSegmentList.isEmpty()) {
            for (EditSegment<ButtsEditInfo> segment : buttsSegmentList) {
                if (!GeometryUtil.nearlyEqual(segment.editInfo.intensity, 0.5f)) {
                    editedInfo.add("auto");
                }
                if (segment.editInfo.useManual()) {
                    editedInfo.add("manual");
                }
            }
        }
        return editedInfo;
    }

    /**
     * Maps seek bar progress to intensity with a 100-step offset. Example with an absolute max of
     * 200: progress 0 gives 100/200 = 0.5, the neutral value, and progress 100 gives 1.0;
     * syncSeekBarProgress applies the inverse.
     */
    private float progressToIntensity(int progress) {
        return (progress + 100) * 1.0f / this.intensitySeekBar.getAbsoluteMax();
    }

    /**
     * Creates a neutral edit info for the selected body and registers it in the pool as a segment
     * covering the whole video, then makes it current.
     */
    private void createDefaultSegment() {
        ButtsEditInfo editInfo = new ButtsEditInfo();
        editInfo.targetIndex = EditStatus.selectedBody;
        currentEditInfo = editInfo;
        EditSegment segment = new EditSegment();
        segment.startTime = 0;
        // The segment spans the full duration, so one edit applies to the selected body across the
        // entire clip.
        segment.endTime = editor.getDuration();
        segment.editInfo = currentEditInfo;
        SegmentPool.getInstance().addButtsSegment(segment);
    }

    /**
     * Creates the manual adjust view once and adds it, hidden, to the overlay container;
     * overlayContainer must already be bound, so this runs after bindViews.
     */
    private void ensureBodyView() {
        if (bodySelectView != null) {
            return;
        }
        int[] bodyViewParams = layer.getDisplayInfo().getRect();    // 调整控件的位置大小
        activity.getImageTransformer().initLayout(bodyViewParams[0], bodyViewParams[1], bodyViewParams[2], bodyViewParams[3]);
        bodySelectView = new ButtAdjustView(activity);
        // The first two rect values size the adjust view, centered in the overlay; all four are
        // passed to the image transformer so both share one layout.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(bodyViewParams[0], bodyViewParams[1]);
        lp.gravity = Gravity.CENTER;
        bodySelectView.setVisibility(View.GONE);
        overlayContainer.addView(bodySelectView, lp);
        bodySelectView.setTransformHelper(activity.getImageTransformer());
        bodySelectView.setLimitCenter(true);
        bodySelectView.attachTransformView();
        bodySelectView.setControlListener(controlListener);
    }

    /**
     * Fills the menu from MenuConfig and selects its first entry as the default mode.
     */
    private void loadMenuData() {
        List<MenuBean> data = new ArrayList<>(1);
        MenuConfig.addButtMenus(data);
        menuAdapter.setData(data);
        menuAdapter.select(data.get(0));   // 默认选中第一个
    }

    /**
     * The interceptor hooked here is what keeps selectedMenu, the seek bar and the adjust view in
     * step with the menu.
     */
    private void setupMenuList() {
        menuAdapter = new MenuListAdapter();
        menuAdapter.setShowPro(true);
        menuAdapter.setEqualWidth(true);
        menuAdapter.setInterceptor(menuListener);
        // 列表
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        menuView.setLayoutManager(layoutManager);
        menuView.setAdapter(menuAdapter);
    }

    /**
     * The seek bar, overlay and toggle button belong to the activity and are shared with other
     * panels, which is why listeners on them are attached in onShow and detached in onBeforeHide.
     */
    private void bindViews() {
        // 复用外部控件
        intensitySeekBar = activity.getAdjustSeekBar();
        overlayContainer = activity.getOverlayLayout();
        toggleButton = activity.getMultiBodyButton();
        // 面板内控件
        menuView = panelView.findViewById(R.id.rv_butt_menus);
        cancelButton = panelView.findViewById(R.id.iv_btn_cancel);
        doneButton = panelView.findViewById(R.id.iv_btn_done);

        // 事件
        cancelButton.setOnClickListener(v -> activity.backFromSubPanel());
        doneButton.setOnClickListener(v -> activity.doneSubPanel());
        panelView.findViewById(R.id.iv_btn_tutorial).setOnClickListener(v -> activity.openTutorial(getTutorial(), "Hip"));
    }

    /**
     * A null selection counts as menu 2010, so before any menu is chosen the panel behaves as in
     * that mode and hides the adjust view.
     */
    private boolean isAutoMenuSelected() {
        return selectedMenu == null || selectedMenu.id == 2010;
    }

    /**
     * Switches body selection mode on or off; entering stops playback, resets the transform and
     * draws body rectangles at the current time.
     */
    private void bindToggleClick() {
        toggleButton.setOnClickListener(v -> {
            EventLogger.logEvent("manlook_android_video", "v_subpage_multiplebody_click", "1.0");
            // Bumping the token here cancels any click queued by delayedToggleClick, so a manual
            // click and an automatic one cannot both run.
            toggleClickCount++;
            if (!toggleButton.isSelected()) {  // 进入选择模式
                toggleButton.setSelected(true);
                activity.stopPlayback();
                activity.resetTransform();
                showBodyAt(editor.getCurrentTime());
                updateToggleVisibility();
            } else {   // 退出选择模式
                toggleButton.setSelected(false);
                activity.getFaceFrameView().setRects(null);
                updateToggleVisibility();
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindRectSelect() {
        // Handles a tap on a body rectangle; negative indexes mean no rectangle was hit and are
        // ignored apart from scheduling the exit click.
        activity.getFaceFrameView().setRectSelectListener((index) -> {
            // Queues leaving selection mode shortly after any tap, giving the user time to see the
            // chosen rectangle highlighted.
            delayedToggleClick();
            if (index >= 0) {
                // Tapping the already selected body changes nothing, so no duplicate undo step is
                // pushed.
                if (EditStatus.selectedBody != index) {
                    activity.stopPlayback();
                    EditStatus.selectedBody = index;
                    activity.getFaceFrameView().setSelectRect(index);
                    loadSelectedSegment();
                    refreshAll();
                    pushUndoStep();
                }
            }
        });
    }

    /**
     * Hands the panel's current local step to the activity's history and empties the local stack,
     * so a whole session appears as a single activity step.
     */
    private void restoreStackedStep() {
        EditStep step = stepStacker.peekCurrent();
        stepStacker.clear();
        if (step != null) {
            // Skips the push when the current step is the very object the activity already has on
            // top, as when nothing changed since pushInitialStep seeded the stack.
            if (step != activity.peekStep(13)) {
                activity.pushStep(step);
            }
        }
    }

    /**
     * Snapshots all pooled segments, not just the selected body, because applyStep resets any
     * segment that a step does not contain.
     */
    private void pushUndoStep() {
        List<EditSegment<ButtsEditInfo>> buttsSegmentList = SegmentPool.getInstance().getButtsSegmentList();
        List<EditSegment<ButtsEditInfo>> copies = new ArrayList<>(buttsSegmentList.size());
        for (EditSegment<ButtsEditInfo> segment : buttsSegmentList) {
            // Copies are made so later in-place edits through currentEditInfo cannot alter the
            // stored snapshot.
            copies.add(segment.instanceCopy(true));
        }
        // Falls back to 13 when no menu is selected; the id is used on undo and redo to reselect
        // the menu active when the step was taken.
        int menuId = 13;
        if (menuAdapter != null && menuAdapter.getSelected() != null) {
            menuId = ((MenuBean) menuAdapter.getSelected()).id;
        }
        SegmentStep step = new SegmentStep<>(13, menuId, copies, EditStatus.selectedBody);
        stepStacker.push(step);
        updateUndoRedoButtons();
    }

    /**
     * Restores pool state from a step by matching segments on targetIndex; a null step resets
     * every segment to a neutral edit info while keeping its body index.
     */
    private void applyStep(SegmentStep<ButtsEditInfo> step) {
        List<EditSegment<ButtsEditInfo>> buttsSegmentList = SegmentPool.getInstance().getButtsSegmentList();
        for (EditSegment<ButtsEditInfo> segment : buttsSegmentList) {
            boolean matchStep = false;
            if (step != null && step.segments != null) {
                for (EditSegment<ButtsEditInfo> stepSegment : step.segments) {
                    // Matching is by body index rather than list position, so snapshots stay valid
                    // if the pool order differs.
                    if (stepSegment.editInfo.targetIndex != segment.editInfo.targetIndex) {
                        continue;
                    }
                    matchStep = true;
                    segment.editInfo = stepSegment.editInfo.instanceCopy();
                }
            }
            // Segments for bodies absent from the step are reset, so undoing past a body's first
            // edit clears that body.
            if (!matchStep) {
                int targetIndex = segment.editInfo.targetIndex;
                segment.editInfo = new ButtsEditInfo();
                segment.editInfo.targetIndex = targetIndex;
            }
            // currentEditInfo is repointed to the replaced object; otherwise later edits would go
            // to an object no longer held by the pool.
            if (currentEditInfo.targetIndex == segment.editInfo.targetIndex) {
                currentEditInfo = segment.editInfo;
            }
        }
        // Body switching happens before loadSelectedSegment so the segment loaded belongs to the
        // body recorded in the step.
        switchBodyFromStep(step);
        loadSelectedSegment();
        syncEditedFlag(isPanelVisible());
        resetEditor();
    }

    /**
     * Sets each menu's used flag from the selected body, then scans every body's segment so edits
     * on other bodies count as well; needsPurchase is recomputed along the way.
     */
    private boolean hasAnyManualEdit() {
        if (menuAdapter.getItems() == null) return false;
        boolean hasEdited = false;
        needsPurchase = false;
        // 当前正在编辑的胯位
        boolean isEdited;
        for (MenuBean menu : menuAdapter.getItems()) {
            menu.used = false;
            if (menu.id == 2010) {
                isEdited = !GeometryUtil.nearlyEqual(currentEditInfo.intensity, 0.5f);
                menu.used = isEdited;
            } else {
                isEdited = currentEditInfo.useManual();
                menu.used = isEdited;
            }
            // A pro menu with an edit sets needsPurchase only when the user is not VIP.
            if (menu.pro) {
                if (menu.used && !VipManager.getInstance().isVip()) {
                    needsPurchase = true;
                }
            }
            if (hasEdited || isEdited) {
                hasEdited = true;
            }
        }
        // 检查所有胯位
        List<EditSegment<ButtsEditInfo>> buttsSegmentList = SegmentPool.getInstance().getButtsSegmentList();
        for (EditSegment<ButtsEditInfo> segment : buttsSegmentList) {
            if (segment == null || segment.editInfo == null) continue;
            // 严格依赖 menu id
            for (MenuBean temp : menuAdapter.getItems()) {
                boolean tempEdited;
                if (temp.id == 2010) {
                    tempEdited = !GeometryUtil.nearlyEqual(segment.editInfo.intensity, 0.5f);
                } else {
                    tempEdited = segment.editInfo.useManual();
                }
                if (hasEdited || tempEdited) {
                    hasEdited = true;
                } else {
                    hasEdited = false;
                }
                if (!needsPurchase && tempEdited) {
                    if (temp.pro && !VipManager.getInstance().isVip()) {
                        needsPurchase = true;
                    }
                }
            }
        }
        return hasEdited;
    }

    /**
     * Pushes the stored manual shape of the current body into the adjust view, or, when none is
     * stored yet, records the view's current shape as that body's starting shape.
     */
    private void syncBodyPosition() {
        if (currentEditInfo == null) {
            refreshBodyViewState();
            return;
        }
        ButtsEditInfo.ButtPos breastPos = currentEditInfo.getLastManualButtInfo().breastPos;
        // A missing position is seeded from the view so later saves and undo snapshots have a
        // shape to restore.
        if (breastPos == null) {
            if (bodySelectView.getCurrentPos() != null) {
                breastPos = bodySelectView.getCurrentPos().instanceCopy();
                currentEditInfo.getLastManualButtInfo().breastPos = breastPos;
            }
        }
        bodySelectView.setPos(breastPos);
        refreshBodyViewState();
    }

    /**
     * Shows or hides the rectangle overlay in body mode rather than face mode; hiding also clears
     * the rectangles so none remain drawn for the next panel.
     */
    private void setRectVisible(boolean visible) {
        activity.getFaceFrameView().setVisibility(visible ? View.VISIBLE : View.GONE);
        activity.getFaceFrameView().setFace(false);
        if (!visible) {
            activity.getFaceFrameView().setRects(null);
        }
    }

    /**
     * Seeds the local stack with the activity's latest type-13 step, the baseline that undo in
     * this panel returns to.
     */
    private void pushInitialStep() {
        SegmentStep step = (SegmentStep) activity.peekStep(13);
        stepStacker.push(step);
    }

    /**
     * Switches to the body recorded in a step; a null step maps to body 0.
     */
    private void switchBodyFromStep(SegmentStep<ButtsEditInfo> step) {
        int targetIndex = step != null ? step.person : 0;
        // Returns when the body is unchanged, so undoing within one body shows no toast.
        if (targetIndex == EditStatus.selectedBody) return;
        // While the panel is hidden only the index is changed, without touching shared views.
        if (!isPanelVisible()) {
            EditStatus.selectedBody = targetIndex;
            return;
        }
        activity.stopPlayback();
        activity.resetTransform();
        EditStatus.selectedBody = targetIndex;
        toggleButton.setSelected(true);
        showBodyAt(editor.getCurrentTime());

        // Displays a one-based body number, so index 0 is shown as 1.
        String desc = String.format(getString2(R.string.switch_body), targetIndex + 1);
        activity.showToastDefault(true, desc);
        delayedDeselect();
    }

    /**
     * Always calls the toast method, passing false when the tip should not show, so an earlier tip
     * is dismissed once its condition no longer holds.
     */
    private void showNoBodyTip(float[] points) {
        boolean showNoBodyMsg = false;
        if (points != null) {
            if (points[0] == 0) {    // 没有检测出身体数据
                if (!activity.isPlaying()) {
                    if (selectedMenu != null && selectedMenu.id == 2010) {
                        showNoBodyMsg = true;  // 仅当自动模式下才有此提示
                    }
                }
            }
        }
        activity.showToastDefault(showNoBodyMsg, getString2(R.string.no_body_tip));
    }

    /**
     * Despite the name, controls the adjust view: it shows only when body selection is off,
     * playback is stopped, the seek bar is not being dragged, the mode is not the one
     * isAutoMenuSelected reports, and the compare button is not held.
     */
    private void updateToggleVisibility() {
        if (bodySelectView == null || toggleButton == null) return;
        boolean show = !toggleButton.isSelected();
        show = show && !activity.isPlaying();
        show = show && !intensitySeekBar.isDragging();
        show = show && !isAutoMenuSelected();
        show = show && !activity.isContrastPressed();
        bodySelectView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the adjust view only while the panel is visible and menu 2011 is selected; callers
     * that also call updateToggleVisibility afterwards have the later rule win.
     */
    private void refreshBodyViewState() {
        if (bodySelectView == null) return;
        boolean show = isPanelVisible();
        show = show && selectedMenu != null && selectedMenu.id == 2011;
        bodySelectView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void refreshMenuState() {
        refreshEditState(false);
    }

    /**
     * isBack suppresses the purchase flag passed to the activity, so leaving the panel does not
     * report a pending purchase.
     */
    private void refreshEditState(boolean isBack) {
        boolean hasEdited = hasAnyManualEdit();
        // The panel's edited state is reported under activity menu 11.
        activity.updateMenuUsed(11, hasEdited, needsPurchase && !isBack);
        if (menuAdapter != null && isPanelVisible()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The first element of points is read as a body count: 0 shows the no-body tip and values
     * below 2 hide the toggle and rectangles.
     */
    private void showBodyAt(long time) {
        if (guideActive) return;
        // 将身体位置信息显示到界面上
        float[] points = DetectPointUtils.getBodyPoints(time);
        // A null points array is treated as no body.
        boolean hasBody = points != null && points[0] > 1;
        showNoBodyTip(points);
        updateToggleVisibility();
        if (!hasBody) {    // 少于两个身体时隐藏切换按钮
            hideView(toggleButton);
            activity.getFaceFrameView().setRects(null);
            return;
        }
        clearGuiding();
        toggleButton.setVisibility(View.VISIBLE);

        // Rectangles are drawn only in selection mode; otherwise just the toggle is shown.
        if (toggleButton.isSelected()) {
            activity.getFaceFrameView().setSelectRect(EditStatus.selectedBody);
            activity.getFaceFrameView().setRects(FaceLandmarks.getBoundingRects(points));
        }

        showMultiBodyTip(points);
    }

    /**
     * Disabling also hides the shared seek bar and drops this panel's listener, so another panel
     * does not drive these edits.
     */
    private void setSeekBarEnabled(boolean enabled) {
        if (enabled) {
            intensitySeekBar.setSeekBarListener(seekBarListener);
        } else {
            intensitySeekBar.setVisibility(View.INVISIBLE);
            intensitySeekBar.setSeekBarListener(null);
        }
    }

    /**
     * Sets the seek bar from the stored intensity of the active mode. Example with absolute max
     * 200: intensity 0.75 gives 150 - 100 = 50; the int cast truncates fractions.
     */
    private void syncSeekBarProgress() {
        if (selectedMenu == null) {
            intensitySeekBar.setVisibility(View.INVISIBLE);
            return;
        }
        intensitySeekBar.setVisibility(View.VISIBLE);
        if (currentEditInfo == null) {
            intensitySeekBar.setProgress(0);
            return;
        }
        if (selectedMenu.id == 2010) {
            float intensity = currentEditInfo.intensity;
            // Inverse of progressToIntensity, so the bar shows what the user last set for this
            // body.
            intensitySeekBar.setProgress((int) (intensity * intensitySeekBar.getAbsoluteMax()) - 100);
        } else if (selectedMenu.id == 2011) {
            float intensity = currentEditInfo.getLastManualButtInfo().intensity;
            intensitySeekBar.setProgress((int) (intensity * intensitySeekBar.getAbsoluteMax()) - 100);
        }
    }

    /**
     * Reloads everything that depends on the current body: seek bar, menu used flags and manual
     * shape.
     */
    private void refreshAll() {
        syncSeekBarProgress();
        refreshEditState(false);
        syncBodyPosition();
    }

    private void updateUndoRedoButtons() {
        activity.setUndoRedoEnabled(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    /**
     * Stores the adjust view's shape in the latest manual entry, with positions and sizes divided
     * by the view size. Example: a center x of 540 in a 1080-wide view becomes 0.5.
     */
    private void saveManualPos() {
        if (currentEditInfo == null) return;
        ButtsEditInfo.ManualButtInfo manualButtInfo = currentEditInfo.getLastManualButtInfo();
        ButtsEditInfo.ButtPos breastPos = bodySelectView.getCurrentPos();
        manualButtInfo.breastPos = breastPos;
        // Radius is divided by width only, so it is a fraction of the view width even along the
        // vertical axis.
        manualButtInfo.centerX = breastPos.getCenterX() / bodySelectView.getSizeWidth();
        manualButtInfo.centerY = breastPos.getCenterY() / bodySelectView.getSizeHeight();
        manualButtInfo.radius = breastPos.getRadius() / bodySelectView.getSizeWidth();
        manualButtInfo.radian = breastPos.getRadian();
        // 椭圆属性
        manualButtInfo.width = breastPos.getWidth() / bodySelectView.getSizeWidth();
        manualButtInfo.height = breastPos.getHeight() / bodySelectView.getSizeHeight();
    }

    /**
     * Leaves selection mode through the click handler so its bookkeeping, including the token
     * bump, runs.
     */
    private void deselectIfSelected() {
        if (toggleButton.isSelected()) {
            toggleButton.callOnClick();
        }
    }

    /**
     * Writes intensity to the field of the active mode, the body-wide value for menu 2010 and the
     * latest manual entry otherwise, and re-renders; a null menu, edit info or editor makes it a
     * no-op.
     */
    private void applyIntensity(int progress) {
        if (selectedMenu == null || currentEditInfo == null || editor == null) return;
        float intensity = progressToIntensity(progress);
        if (selectedMenu.id == 2010) {
            currentEditInfo.intensity = intensity;
        } else {
            currentEditInfo.getLastManualButtInfo().intensity = intensity;
            saveManualPos();
        }
        updateToggleVisibility();
        resetEditor();
    }

    /**
     * Runs once per EditStatus flag: on the first multi-body detection it enters selection mode
     * with rectangles drawn and shows a guide.
     */
    private void showMultiBodyTip(float[] points) {
        // 如果检测到多个身体，则引导一次
        if (EditStatus.showedMultiBodySelect) return;
        // The flag is set before showing, so a repeat call during the guide returns early.
        EditStatus.setShowedMultiBodySelect();
        activity.stopPlayback();
        activity.resetTransform();
        activity.getFaceFrameView().setSelectRect(EditStatus.selectedBody);
        activity.getFaceFrameView().setRects(FaceLandmarks.getBoundingRects(points));
        toggleButton.setSelected(true);
        showGuide(1, getString2(R.string.choose_body_tip));
    }

    @Override
    public void onResume() {
        if (!hasPanelView()) return;
        refreshMenuState();
    }

    /**
     * Redo path: while visible, the next step of the local stack is applied; while hidden, the
     * step passed in is applied directly.
     */
    @Override
    public void onStepApplied(EditStep abstractStep) {
        if (abstractStep == null || abstractStep.editType == 13) {
            // A hidden panel has no local history, since the stack is cleared on hide, so the
            // activity's step is the source.
            if (!isPanelVisible()) {
                applyStep((SegmentStep<ButtsEditInfo>) abstractStep);
                refreshMenuState();
                return;
            }
            // next() may return null at the end of the stack; applyStep then resets all segments.
            SegmentStep<ButtsEditInfo> step = stepStacker.next();
            applyStep(step);
            updateUndoRedoButtons();
            refreshMenuState();
            refreshAll();
            if (step != null) {
                menuAdapter.selectByIdNotify(step.menuId, false);
            }
        }
    }

    @Override
    public void onPlayback(long startMs, long endMs, long playTime, long trimMs) {
        // Playback callbacks are throttled and checked both before and after posting, since the
        // panel may close between the post and the run.
        if (FrameRateLimiter.isFrameTooSoon()) return;
        if (!isPanelVisible() || isActivityUnavailable()) return;
        ThreadUtils.runOnUi(() -> {
            if (isActivityUnavailable()) return;
            if (!isPanelVisible()) return;
            showBodyAt(startMs);
        });
    }

    @Override
    public void onDestroy() {
        if (!hasPanelView()) return;
    }

    @Override
    protected void onShow() {
        super.onShow();

        setSeekBarEnabled(true);
        bindToggleClick();
        bindRectSelect();
        setRectVisible(true);
        refreshBodyViewState();
        long time = editor.getCurrentTime();
        showBodyAt(time);
        // Resets to the first menu position unless menu 2010 is already selected.
        if (selectedMenu == null || selectedMenu.id != 2010) {
            menuAdapter.callSelectPosition(0);
        }
        loadSelectedSegment();
        refreshAll();
        // Seeding must come after the segment is loaded and before the undo buttons are updated so
        // they reflect the baseline.
        pushInitialStep();
        updateUndoRedoButtons();
        refreshEditState(false);
        // Forces the effect on while the panel is open, so edits are visible even when neutral.
        syncEditedFlag(true);
        loadSelectedSegment();
        if (selectedMenu == null) {
            menuAdapter.callSelectPosition(0);
        }
        reportPageView(true);
    }

    public Tutorials getTutorial() {
        return Tutorials.HIP;
    }

    @Override
    public void onTimeChanged(long timeMs) {
        if (!isPanelVisible() || isActivityUnavailable()) return;

    }

    @Override
    public void onEditChanged() {
        // Leaves selection mode whenever the edit changes, so stale rectangles are not left on
        // screen.
        if (toggleButton.isSelected()) {
            toggleButton.callOnClick();
        }
    }

    @Override
    public void onStepChanged(EditStep currentStep, EditStep prevStep) {
        // A step counts as this panel's when the current step has edit type 13 and the previous
        // one is absent or also type 13.
        boolean isOwnStep = (currentStep != null && currentStep.editType == 13)
                && (prevStep == null || prevStep.editType == 13);
        if (!isPanelVisible()) {
            if (isOwnStep) {
                applyStep((SegmentStep<ButtsEditInfo>) prevStep);
                refreshMenuState();
            }
            return;
        }
        // Undo path: the local stack moves back one step.
        SegmentStep<ButtsEditInfo> step = stepStacker.prev();
        applyStep(step);
        updateUndoRedoButtons();
        refreshMenuState();
        refreshAll();
        // The menu is reselected only while more history remains, so returning to the baseline
        // keeps the current menu.
        if (step != null && stepStacker.hasPrev()) {
            menuAdapter.selectByIdNotify(step.menuId, false);
        }
    }

    @Override
    public void onTitleChanged(String title) {
        super.onTitleChanged(title);

        Set<String> editedSet = new HashSet<>();
        if (isPanelVisible()) {
            List<EditSegment<ButtsEditInfo>> buttsSegmentList = SegmentPool.getInstance().getButtsSegmentList();
            for (EditSegment<ButtsEditInfo> segment : buttsSegmentList) {
                if (segment == null || segment.editInfo == null) continue;
                GeometryUtil.nearlyEqual(segment.editInfo.intensity, 0.5f);
                segment.editInfo.useManual();
            }
        }
        for (String event : editedSet) {
            EventLogger.logEvent("manlook_android_video", event, "1.1");
        }
    }

    @Override
    protected void createPanelView() {
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, panelHeight);
        lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        activity.getPanelContainer().addView(panelView, lp);
    }

    /**
     * Blocks switching panels only while the toggle is visible and in selection mode.
     */
    @Override
    public boolean canShow() {
        // 处于选择身体状态时不可切换
        return !toggleButton.isShown() || !toggleButton.isSelected();
    }

    @Override
    public boolean canGoBack() {
        // Returns needsPurchase as computed by the last hasAnyManualEdit call.
        return needsPurchase;
    }

    @Override
    public void onTouch(MotionEvent e) {
        if (editor == null) return;
        // The renderer is told when a finger is down or up, and the adjust view visibility is
        // rechecked at both edges.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            layer.getRenderer().setTouching(true);
            updateToggleVisibility();
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            layer.getRenderer().setTouching(false);
            updateToggleVisibility();
        }
    }

    /**
     * Visibility is recomputed on the UI thread since this callback may come from another thread.
     */
    @Override
    public void onDone() {
        if (!isActivityUnavailable() && isPanelVisible()) {
            ThreadUtils.runOnUi(this::updateToggleVisibility);
        }
    }

    @Override
    public void onTime(long time) {
        if (!isActivityUnavailable() && isPanelVisible()) {
            ThreadUtils.runOnUi(() -> {
                showBodyAt(time);
                refreshBodyViewState();
                updateToggleVisibility();
            });
        }
    }

    @Override
    public void onFrame(long time, int totalFrameCount) {
        if (isPanelVisible() && editor != null && !editor.isPlaying()) {
            showBodyAt(editor.getCurrentTime());
        }
    }

    @Override
    protected void onBeforeHide() {
        super.onBeforeHide();
        // Releases shared views first: the seek bar listener, the rectangles, the toggle and
        // transformer touch, which menu 2011 may have disabled.
        setSeekBarEnabled(false);
        setRectVisible(false);
        toggleButton.setSelected(false);
        toggleButton.setVisibility(View.INVISIBLE);
        bodySelectView.recycleBitmaps();
        activity.getImageTransformer().setTouchEnabled(true);
        refreshBodyViewState();
        // After hiding, the effect stays on only if some body is edited.
        syncEditedFlag(false);
    }

    @Override
    protected void onInflated() {
        // Order matters: views are bound before the adjust view is added to the overlay, the
        // default segment makes currentEditInfo non-null, and the adapter exists before its data
        // loads.
        bindViews();
        createDefaultSegment();
        ensureBodyView();
        setupMenuList();
        loadMenuData();
    }

    /**
     * Reapplies the activity's last type-13 step, dropping local edits made since, then clears
     * local history and reports the state with isBack true.
     */
    @Override
    public void hidePanel() {
        super.hidePanel();
        // A null step here resets every pooled segment to neutral.
        applyStep((SegmentStep<ButtsEditInfo>) activity.peekStep(13));
        stepStacker.clear();
        refreshEditState(true);
        EventLogger.logEvent("manlook_android_video", "v_body_hip_back", "1.4.0");
    }

    /**
     * Commits the panel's current step to the activity before logging completion stats from the
     * pool.
     */
    @Override
    public void onPanelHide() {
        super.onPanelHide();
        // Must run before the stats, which read the pool state this step reflects.
        restoreStackedStep();
        reportEditStats();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_edit_butt;
    }

}
