/*
 * Drives the face-reshape editing panel. The user picks a tab, then a feature, then sets a
 * strength with the shared seek bar. Each detected face gets its own FaceEditInfo, held in a pool
 * segment that covers the whole video, and the panel writes slider values straight into the
 * selected face's arrays. While the panel is open, every committed change is copied into a
 * snapshot on a local StepStacker, which drives undo and redo. On hide, the panel either rolls the
 * pool back to the activity's step or pushes its latest snapshot to the activity's history. Face
 * detection runs on each time change and on playback, and it shows a face picker when more than
 * one face is found.
 */
package com.calvinia.muscle.editor.activity.tone;

import android.annotation.SuppressLint;
import android.util.ArrayMap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.adapter.LabelAdapter;
import com.calvinia.muscle.editor.adapter.MenuListAdapter;
import com.calvinia.muscle.editor.adapter.SingleSelectAdapter;
import com.calvinia.muscle.editor.agreement.MenuConfig;
import com.calvinia.muscle.editor.bean.FaceMenuBean;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.detectdata.DetectPointUtils;
import com.calvinia.muscle.editor.geometry.FaceReshapeType;
import com.calvinia.muscle.editor.manager.CustomDataSettings;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.manager.VipManager;
import com.calvinia.muscle.editor.model.EditSegment;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.EditStep;
import com.calvinia.muscle.editor.model.FaceEditInfo;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.model.SegmentStep;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.util.FaceLandmarks;
import com.calvinia.muscle.editor.util.FrameRateLimiter;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FaceEditPanel extends GuidedPanel {

    /**
     * The seek bar and multi-face button are taken from the activity in findViews rather than from
     * this panel's layout, so other panels share them.
     */
    SmartRecyclerView tabList;
    SmartRecyclerView faceMenuList;
    AdjustSeekBar seekBar;
    ImageView cancelButton;
    ImageView doneButton;
    ImageView multiFaceButton;

    /**
     * Shows the sub menus of the selected tab; its contents are replaced whenever the tab changes.
     */
    private MenuListAdapter faceAdapter;
    private LabelAdapter<MenuBean> tabAdapter;

    private List<MenuBean> menuBeans;
    private MenuBean selectedTab;
    private FaceMenuBean selectedFaceMenu;

    /**
     * Points at the editInfo of the pool segment for EditStatus.selectedFace, so slider writes
     * change the pool directly; restoreSegments and ensureFaceEditInfo re-point it whenever the
     * pool's objects are replaced.
     */
    private FaceEditInfo faceEditInfo;

    /**
     * Maps a tab id to the position last picked in that tab, so returning to a non-shape tab
     * reselects the same item (position 0 if none yet).
     */
    private final Map<Integer, Integer> menuIndexMap = new ArrayMap<>(8);

    /**
     * The panel's own undo history while it is visible; restoreStepState hands its current entry
     * to the activity on hide.
     */
    private StepStacker<SegmentStep<FaceEditInfo>> stepStacker = new StepStacker<>();
    /**
     * Recomputed by updateUsedFlags: true when any edited item is pro and the user is not VIP.
     */
    private boolean hasProLocked;
    /**
     * Shared by the multi-face button and face taps so that a delayed auto-click only fires if no
     * other tap followed it.
     */
    private int tapCounter;

    private int lastMenuId = -1; //上一次操作的菜单id
    private int faceSide = 1; //选中的识别侧 1整脸 2左 3右

    public FaceEditPanel(EditActivity activity) {
        super(activity);
    }

    @Override
    protected void onInflated() {
        // Views must be bound before the lists are set up, and the initial FaceEditInfo registers
        // a pool segment for the currently selected face.
        findViews();
        initRecyclerViews();
        initFaceEditInfo();
    }

    private void findViews() {
        seekBar = activity.getAdjustSeekBar();
        multiFaceButton = activity.getMultiFaceButton();
        // The listener is attached here and again in onShow, and removed on hide, because the seek
        // bar belongs to the activity.
        seekBar.setSeekBarListener(seekBarListener);
        faceMenuList = panelView.findViewById(R.id.rv_face_menus);
        tabList = panelView.findViewById(R.id.rv_face_tab);
        cancelButton = panelView.findViewById(R.id.iv_btn_cancel);
        doneButton = panelView.findViewById(R.id.iv_btn_done);
        cancelButton.setOnClickListener(v -> activity.backFromSubPanel());
        doneButton.setOnClickListener(v -> activity.doneSubPanel());
        View tutorialButton = panelView.findViewById(R.id.iv_btn_tutorial);
        tutorialButton.setOnClickListener(v -> activity.openTutorial(getTutorial(), "Face"));
    }

    private void initRecyclerViews() {
        menuBeans = new ArrayList<>(8);
        MenuConfig.addReshapeMenus(menuBeans);
        tabAdapter = new LabelAdapter<MenuBean>() {
            @Override
            protected int getIconRes(MenuBean item) {
                return item.iconId;
            }
            @Override
            protected String getText(MenuBean item) {
                return item.name;
            }
        };
        tabAdapter.setMargin(ScreenUtils.dpToPx(8.0f));
        tabAdapter.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        tabAdapter.setInterceptor(tabListener);
        tabList.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator) tabList.getItemAnimator()).setSupportsChangeAnimations(false);
        tabList.setAdapter(tabAdapter);
        tabAdapter.setData(menuBeans);

        faceAdapter = new MenuListAdapter();
        faceAdapter.setEqualWidth(true);
        faceAdapter.setShowPro(true);
        faceAdapter.setInterceptor(menuListener);
        faceMenuList.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator) faceMenuList.getItemAnimator()).setSupportsChangeAnimations(false);
        faceMenuList.setAdapter(faceAdapter);
    }

    @Override
    protected void createPanelView() {
        // A height of 0 is MATCH_CONSTRAINT and bottomToBottom 0 is the parent id, so the panel is
        // pinned to the bottom of the container.
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                0);
        lp.bottomToBottom = 0;
        activity.getPanelContainer().addView(panelView, lp);
    }

    public Tutorials getTutorial() {
        return Tutorials.FACIAL_FEATURES;
    }

    @Override
    public void onTimeChanged(long timeUs) {
        if (isPanelVisible()) {
            if (isActivityUnavailable()) {
                return;
            }
        }
    }

    @Override
    protected void onBeforeHide() {
        super.onBeforeHide();
        // Detaches this panel from the shared seek bar so progress from other panels is not
        // written into face data.
        setSeekBarEnabled(false);
        setFaceLayerVisible(false);
        multiFaceButton.setSelected(false);
        multiFaceButton.setVisibility(View.INVISIBLE);
        // With false, the face filter stays on only if some segment still holds non-default
        // intensities.
        updateEditedState(false);
    }

    @Override
    public void hidePanel() {
        super.hidePanel();
        // Rolls every face segment back to the activity's step from peekStep(1), dropping the
        // snapshots made in this panel, then empties the local history.
        restoreSegments((SegmentStep<FaceEditInfo>) activity.peekStep(1));
        stepStacker.clear();
        refreshToolbar(true);
        EventLogger.logEvent("manlook_android_video", "v_face_reshape_back", "1.4.0");
    }

    @Override
    public void onResume() {
        if (hasPanelView()) {
            refreshPanel();
        }
    }

    @Override
    public void onStepApplied(EditStep step) {
        // A null step passes this check, so it still resets the face segments to defaults.
        if (step != null && step.editType != 1) {
            return;
        }
        // When hidden, the activity's step is applied directly; when visible, the redo comes from
        // the local stacker and the panel reselects the menu stored with that snapshot.
        if (!isPanelVisible()) {
            restoreSegments((SegmentStep<FaceEditInfo>) step);
            refreshPanel();
            return;
        }
        SegmentStep<FaceEditInfo> restoreStep = stepStacker.next();
        restoreSegments(restoreStep);
        updateUndoRedo();
        refreshPanel();
        updateSeekBarValue();
        if (restoreStep != null && restoreStep.menuId != 0) {
            selectSubMenu(restoreStep.menuId);
        }
    }

    @Override
    public void onDestroy() {
        if (!hasPanelView()) {
            return;
        }
        // The counts tally segments per face index, not edited values, so the summary event fires
        // whenever the pool holds any segment whose targetIndex is below maxFace; the per-item
        // events fire once per segment for each non-default sub menu.
        List<EditSegment<FaceEditInfo>> segments = SegmentPool.getInstance().getFaceSegmentList();
        int max = CustomDataSettings.maxFace;
        int[] faceEditNums = new int[max];
        for (EditSegment<FaceEditInfo> segment : segments) {
            // Indexes beyond maxFace would overflow faceEditNums, so those segments are left out
            // of both the counts and the per-item events.
            if (segment.editInfo.targetIndex < max) {
                faceEditNums[segment.editInfo.targetIndex]++;
                for (MenuBean tab : menuBeans) {
                    if (tab.subMenuBeans == null) {
                        continue;
                    }
                    for (MenuBean sub : tab.subMenuBeans) {
                        if (!segment.editInfo.isDefaultValue(sub.id)) {
                            EventLogger.logEvent("manlook_android_video",
                                    String.format("v_savewith_face_reshape_%s_%s", tab.innerName, sub.innerName),
                                    "1.0");
                        }
                    }
                }
            }
        }
        boolean hasEdit = false;
        for (int num : faceEditNums) {
            if (num != 0) {
                hasEdit = true;
            }
        }
        if (hasEdit) {
            EventLogger.logEvent("manlook_android_video", "v_savewith_face_reshape", "1.0");
        }
    }

    @Override
    protected void onShow() {
        super.onShow();
        setSeekBarEnabled(true);
        // The sequence matters: the face overlay and detection come first, then a baseline
        // snapshot is pushed so the first user change can be undone back to the state on entry.
        clearFaceOverlay();
        bindMultiFaceButton();
        bindFaceSelectListener();
        setFaceLayerVisible(true);
        detectFaces(editor.getCurrentTime());
        saveInitialStep();
        updateUndoRedo();
        refreshToolbar(false);
        updateSeekBarValue();
        updateEditedState(true);
        ensureFaceEditInfo();
        // If the last item used was a face shape, it is replaced by the shape actually stored for
        // the current face, so restoreSelection highlights that face's shape.
        if (isShapeId(lastMenuId) && faceEditInfo != null) {
            lastMenuId = faceEditInfo.shapeMode;
        }
        restoreSelection();
        reportFaceReshapeClick();
        reportPageView(false);
    }

    @Override
    public void onEditChanged() {
        if (multiFaceButton.isSelected()) {
            multiFaceButton.callOnClick();
        }
    }

    @Override
    public void onStepChanged(EditStep prevStep, EditStep curStep) {
        if (!isPanelVisible()) {
            // The non-short-circuit & evaluates both sides; each side guards against null itself.
            // The pool follows the activity's undo only when both steps are face steps, or the new
            // one is null.
            if ((prevStep != null && prevStep.editType == 1) & (curStep == null || curStep.editType == 1)) {
                restoreSegments((SegmentStep<FaceEditInfo>) curStep);
                refreshPanel();
            }
            return;
        }
        // Undo while visible walks the local stacker back one snapshot rather than using the
        // activity's step.
        SegmentStep<FaceEditInfo> restoreStep = stepStacker.prev();
        restoreSegments(restoreStep);
        updateUndoRedo();
        refreshPanel();
        updateSeekBarValue();
        if (restoreStep != null && restoreStep.menuId != 0) {
            selectSubMenu(restoreStep.menuId);
        }
    }

    @Override
    public void onTitleChanged(String title) {
        super.onTitleChanged(title);
        // A set is used so that each pro item edited on several faces is logged once, both with
        // and without the title suffix.
        Set<String> events = new HashSet<>();
        if (isPanelVisible()) {
            List<EditSegment<FaceEditInfo>> segments = SegmentPool.getInstance().getFaceSegmentList();
            for (EditSegment<FaceEditInfo> segment : segments) {
                if (segment == null || segment.editInfo == null) {
                    continue;
                }
                for (MenuBean tab : menuBeans) {
                    if (tab.subMenuBeans == null) {
                        continue;
                    }
                    for (MenuBean sub : tab.subMenuBeans) {
                        if (sub.pro && !segment.editInfo.isDefaultValue(sub.id)) {
                            String event = String.format("v_paypage_face_%s_%s_unlock", tab.innerName, sub.innerName);
                            String event2 = String.format("v_paypage_face_%s_%s_unlock_" + title, tab.innerName, sub.innerName);
                            events.add(event);
                            events.add(event2);
                        }
                    }
                }
            }
        }
        for (String event : events) {
            EventLogger.logEvent("manlook_android_video", event, "1.1");
        }
    }

    @Override
    public boolean canShow() {
        // Returns false only while the face picker is open, meaning the button is shown and
        // selected.
        return !multiFaceButton.isShown() || !multiFaceButton.isSelected();
    }

    @Override
    public boolean canGoBack() {
        return hasProLocked;
    }

    @Override
    public void onTouch(MotionEvent event) {
        if (layer == null) {
            return;
        }
        // While a finger is down, the reshape filter is turned off so the unedited frame shows;
        // lifting the finger turns it back on.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            layer.getFaceFilter().setEnabled(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            layer.getFaceFilter().setEnabled(true);
        }
    }

    @Override
    public void onPlayback(long update2windowTime, long updateTime, long surfaceTime2window, long surfaceTime) {
        if (!FrameRateLimiter.alternateB() && !isHidden()) {
            // Detection is posted, and isHidden is checked again inside the task because the panel
            // may have closed before the task runs.
            ThreadUtils.post(() -> {
                if (isHidden()) {
                    return;
                }
                detectFaces(update2windowTime);
            });
        }
    }

    @Override
    public void onDone() {
        if (isPanelVisible()) {
            if (isActivityUnavailable()) {
                return;
            }
        }
    }

    @Override
    public void onTime(long us) {
        if (isHidden()) {
            return;
        }
        ThreadUtils.post(() -> {
            if (isHidden()) {
                return;
            }
            detectFaces(us);
        });
    }

    @Override
    public void onFrame(long _us, int _frame) {
        super.onFrame(_us, _frame);
    }

    @Override
    public void onPanelHide() {
        super.onPanelHide();
        // Pushes the panel's latest snapshot to the activity's history before the done statistics
        // are logged.
        restoreStepState();
        reportDoneStats();
    }

    @Override
    protected void onPanelHidden() {
        super.onPanelHidden();
        tabAdapter.select(selectedTab);
    }

    private void detectFaces(long timeUs) {
        // Element 0 of the returned array is used as the face count; a null array counts as
        // neither no face nor several faces, so the toast stays off and the picker is cleared.
        float[] faceRects = DetectPointUtils.getFacePoints(timeUs);
        boolean hasMultiFace = faceRects != null && faceRects[0] > 1;
        boolean isNoFace = faceRects != null && faceRects[0] == 0;
        activity.showToastDefault(isNoFace && !activity.isGuideShowing(), getString2(R.string.no_face_tip));
        clearFaceOverlay();
        // With zero or one face, the picker rectangles and button are removed. Only with two or
        // more is the button shown, and the rectangles are drawn only while it is selected.
        if (!hasMultiFace) {
            activity.getFaceFrameView().setRects(null);
            hideView(multiFaceButton);
            return;
        }
        clearGuiding();
        multiFaceButton.setVisibility(View.VISIBLE);
        if (multiFaceButton.isSelected()) {
            activity.getFaceFrameView().setSelectRect(EditStatus.selectedFace);
            activity.getFaceFrameView().setRects(FaceLandmarks.getScaledRects(faceRects));
        }
        // The first time several faces are seen, this opens the picker automatically; EditStatus
        // remembers that so it is not opened again.
        showMultiFaceSelection(faceRects);
    }

    private void setSeekBarEnabled(boolean enabled) {
        if (enabled) {
            seekBar.setSeekBarListener(seekBarListener);
        } else {
            seekBar.setVisibility(View.INVISIBLE);
            seekBar.setSeekBarListener(null);
        }
    }

    /**
     * Maps the stored intensity back to a progress value centred on 0.5. For example, with an
     * absolute max of 50 an intensity of 0.75 gives (0.25 × 50) = 12.5, cast to 12. In whole-face
     * mode, a half-face feature whose left and right values differ shows the neutral 0.5, that is
     * progress 0.
     */
    private void updateSeekBarValue() {
        if (selectedFaceMenu == null) {
            seekBar.setVisibility(View.INVISIBLE);
            return;
        }
        if (faceEditInfo == null) {
            seekBar.setVisibility(isPanelVisible() ? View.VISIBLE : View.INVISIBLE);
            seekBar.setProgressInternal(0, false);
            return;
        }
        seekBar.setVisibility(isPanelVisible() ? View.VISIBLE : View.INVISIBLE);
        float intensity = 0.5f;
        // Features without half-face support keep their value in leftIntensities; setFaceIntensity
        // writes both sides for them, so either array would do.
        if (!selectedFaceMenu.supportHalfFace) {
            intensity = faceEditInfo.leftIntensities[selectedFaceMenu.id];
        } else {
            if (faceSide == 1) {
                float leftIntensity = faceEditInfo.leftIntensities[selectedFaceMenu.id];
                float rightIntensity = faceEditInfo.rightIntensities[selectedFaceMenu.id];
                if (leftIntensity == rightIntensity) {
                    intensity = leftIntensity;
                }
            } else if (faceSide == 2) {
                intensity = faceEditInfo.leftIntensities[selectedFaceMenu.id];
            } else if (faceSide == 3) {
                intensity = faceEditInfo.rightIntensities[selectedFaceMenu.id];
            }
        }
        int progress = (int) ((intensity - 0.5f) * seekBar.getAbsoluteMax());
        seekBar.setProgressInternal(progress, false);
        resetEditor();
    }

    /**
     * The intensity arrays are indexed by menu id, with one slot per FaceReshapeType value. The
     * new info is always added to the pool as a segment spanning 0 to the full duration, so call
     * this only when no segment exists for the selected face.
     */
    private void initFaceEditInfo() {
        faceEditInfo = new FaceEditInfo();
        faceEditInfo.targetIndex = EditStatus.selectedFace;
        faceEditInfo.leftIntensities = new float[FaceReshapeType.values().length];
        faceEditInfo.rightIntensities = new float[FaceReshapeType.values().length];
        faceEditInfo.intensities2Default();
        faceEditInfo.shapeMode = currentShapeMode();
        if (selectedFaceMenu != null) {
            faceEditInfo.putHalfFace(EditStatus.selectedFace, selectedFaceMenu.id, faceSide);
        }
        EditSegment<FaceEditInfo> segment = new EditSegment<>();
        segment.startTime = 0;
        segment.endTime = editor.getDuration();
        segment.editInfo = faceEditInfo;
        SegmentPool.getInstance().addFaceSegment(segment);
    }

    private void ensureFaceEditInfo() {
        // Reuses the pool's segment for the selected face when one exists; otherwise creates and
        // registers a new one.
        EditSegment<FaceEditInfo> segment = SegmentPool.getInstance().findFaceSegment(EditStatus.selectedFace);
        if (segment != null && segment.editInfo != null) {
            faceEditInfo = segment.editInfo;
        } else {
            initFaceEditInfo();
        }
    }

    /**
     * Only acts on the shape tab. It highlights the shape saved for the current face, or the first
     * item when no info exists.
     */
    private void syncFaceMenuWithShape() {
        if (selectedTab == null
                || selectedTab.id != FaceReshapeType.RESHAPE_TYPE_SHAPE.ordinal()) {
            return;
        }
        if (faceEditInfo != null) {
            // A stored shapeMode that is not one of the four named shapes falls back to the
            // natural shape.
            int shapeMode = normalizeShape(faceEditInfo.shapeMode);
            selectedFaceMenu = (FaceMenuBean) faceAdapter.selectItemById(shapeMode);
        } else {
            selectedFaceMenu = (FaceMenuBean) faceAdapter.selectByIndex(0);
        }
    }

    /**
     * Saves the chosen shape item as the face's shapeMode. The shape items are then exclusive:
     * updateUsedFlags counts only the shape equal to shapeMode as used.
     */
    private void storeShapeMode() {
        if (selectedFaceMenu == null || !isShapeId(selectedFaceMenu.id)) {
            return;
        }
        if (faceEditInfo == null) {
            return;
        }
        faceEditInfo.shapeMode = selectedFaceMenu.id;
    }

    /**
     * Used as the shapeMode for freshly created infos. It is the selected shape item when the
     * shape tab is active, and the natural shape otherwise.
     */
    private int currentShapeMode() {
        if (selectedTab != null
                && selectedTab.id == FaceReshapeType.RESHAPE_TYPE_SHAPE.ordinal()
                && selectedFaceMenu != null
                && isShapeId(selectedFaceMenu.id)) {
            return selectedFaceMenu.id;
        }
        return FaceReshapeType.RESHAPE_TYPE_SHAPE_NATURAL.ordinal();
    }

    /**
     * Any id other than oval, rectangle, round or jawline, including non-shape ids, maps to the
     * natural shape.
     */
    private int normalizeShape(int shapeId) {
        if (shapeId == FaceReshapeType.RESHAPE_TYPE_SHAPE_OVAL.ordinal()
                || shapeId == FaceReshapeType.RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal()
                || shapeId == FaceReshapeType.RESHAPE_TYPE_SHAPE_ROUND.ordinal()
                || shapeId == FaceReshapeType.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal()) {
            return shapeId;
        }
        return FaceReshapeType.RESHAPE_TYPE_SHAPE_NATURAL.ordinal();
    }

    private boolean isShapeId(int id) {
        return id == FaceReshapeType.RESHAPE_TYPE_SHAPE_NATURAL.ordinal()
                || id == FaceReshapeType.RESHAPE_TYPE_SHAPE_OVAL.ordinal()
                || id == FaceReshapeType.RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal()
                || id == FaceReshapeType.RESHAPE_TYPE_SHAPE_ROUND.ordinal()
                || id == FaceReshapeType.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal();
    }

    private void refreshPanel() {
        refreshToolbar(false);
    }

    private void refreshToolbar(boolean force) {
        boolean hasEdit = updateUsedFlags();
        // When force is true, the pro-lock flag sent to the activity is false even if pro items
        // are in use.
        activity.updateMenuUsed(24, hasEdit, hasProLocked && !force);
        if (faceAdapter != null && isPanelVisible()) {
            faceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Assumes faceEditInfo is set and every tab has a non-null subMenuBeans list. The first pass
     * sets the per-item and per-tab used flags from the current face only. The second pass scans
     * all segments but only raises hasEdit and hasProLocked, so marks in the lists reflect the
     * selected face while the return value covers every face.
     */
    private boolean updateUsedFlags() {
        if (menuBeans == null) {
            return false;
        }
        hasProLocked = false;
        boolean hasEdit = false;
        for (MenuBean tab : menuBeans) {
            boolean used = false;
            for (MenuBean sub : tab.subMenuBeans) {
                sub.used = false;
                // A shape item counts as used only if it is the face's current shapeMode and its
                // value differs from the default.
                if (isShapeId(sub.id)) {
                    if (faceEditInfo.shapeMode == sub.id) {
                        sub.used = !faceEditInfo.isDefaultValue(sub.id);
                    }
                } else {
                    sub.used = !faceEditInfo.isDefaultValue(sub.id);
                }
                if (used || sub.used) {
                    used = true;
                }
                if (!hasEdit) {
                    hasEdit = sub.used;
                }
                if (sub.pro && sub.used && !VipManager.getInstance().isVip()) {
                    hasProLocked = true;
                    String innerName = tab.innerName;
                }
            }
            tab.used = used;
        }
        List<EditSegment<FaceEditInfo>> segments = SegmentPool.getInstance().getFaceSegmentList();
        for (EditSegment<FaceEditInfo> segment : segments) {
            if (segment == null || segment.editInfo == null) {
                continue;
            }
            for (MenuBean tab : menuBeans) {
                for (MenuBean sub : tab.subMenuBeans) {
                    boolean used = false;
                    if (isShapeId(sub.id)) {
                        if (segment.editInfo.shapeMode == sub.id) {
                            used = !segment.editInfo.isDefaultValue(sub.id);
                        }
                    } else {
                        used = !segment.editInfo.isDefaultValue(sub.id);
                    }
                    // Once any item in any segment differs from its default, hasEdit stays true
                    // for the rest of the scan.
                    if (!hasEdit && !used) {
                        hasEdit = false;
                    } else {
                        hasEdit = true;
                    }
                    if (!hasProLocked && used && sub.pro && !VipManager.getInstance().isVip()) {
                        hasProLocked = true;
                        String innerName = tab.innerName;
                    }
                }
            }
        }
        return hasEdit;
    }

    private void resetFacePreview() {
    }

    private void setFaceLayerVisible(boolean visible) {
        activity.getFaceFrameView().setVisibility(visible ? View.VISIBLE : View.GONE);
        activity.getFaceFrameView().setFace(true);
        if (!visible) {
            activity.getFaceFrameView().setRects(null);
        }
    }

    private void clearFaceOverlay() {
    }

    /**
     * Always false, so restoreSelection selects the shape tab whenever no menu item has been
     * chosen yet.
     */
    private boolean isMultiFaceAllowed() {
        return false;
    }

    private void bindMultiFaceButton() {
        multiFaceButton.setOnClickListener(v -> {
            EventLogger.logEvent("manlook_android_video", "v_subpage_multipleface_click", "1.0");
            // Toggling also bumps tapCounter, which cancels any delayed auto-click that is still
            // pending.
            tapCounter++;
            if (!multiFaceButton.isSelected()) {
                multiFaceButton.setSelected(true);
                // Opening the picker stops playback, resets the view transform and re-runs
                // detection, so rectangles are drawn for the frame on screen.
                activity.stopPlayback();
                activity.resetTransform();
                detectFaces(editor.getCurrentTime());
                resetFacePreview();
            } else {
                multiFaceButton.setSelected(false);
                activity.getFaceFrameView().setRects(null);
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindFaceSelectListener() {
        // A tap on a different face stops playback, switches the edited face, loads or creates
        // that face's info, syncs the shape item and slider, and pushes a snapshot so the face
        // switch itself can be undone. A negative index or the same face only schedules the
        // auto-click.
        activity.getFaceFrameView().setRectSelectListener(faceIndex -> {
            scheduleDelayedClick();
            if (faceIndex >= 0 && EditStatus.selectedFace != faceIndex) {
                activity.stopPlayback();
                EditStatus.selectedFace = faceIndex;
                activity.getFaceFrameView().setSelectRect(faceIndex);
                ensureFaceEditInfo();
                if (faceEditInfo != null) {
                    syncFaceMenuWithShape();
                }
                updateSeekBarValue();
                refreshToolbar(false);
                pushStepSnapshot();
            }
        });
    }

    /**
     * The picker closes itself 500 ms after a face tap, through the button's own click handler,
     * unless another tap or button click changed tapCounter in the meantime, or the panel became
     * hidden.
     */
    private void scheduleDelayedClick() {
        tapCounter++;
        final int currentCount = tapCounter;
        ThreadUtils.postDelayed(() -> {
            if (!isPanelVisible() || isActivityUnavailable() || currentCount != tapCounter) {
                return;
            }
            multiFaceButton.callOnClick();
        }, 500);
    }

    private void selectShapeTab() {
        for (MenuBean tab : menuBeans) {
            if (tab.id == FaceReshapeType.RESHAPE_TYPE_SHAPE.ordinal()) {
                tabAdapter.select2(tab);
                break;
            }
        }
    }

    /**
     * The current snapshot is handed to the activity only if it is not already the activity's top
     * step, which avoids a duplicate entry when nothing changed.
     */
    private void restoreStepState() {
        EditStep currentStep = stepStacker.peekCurrent();
        stepStacker.clear();
        if (currentStep != null && currentStep != activity.peekStep(1)) {
            activity.pushStep(currentStep);
        }
    }

    private void restoreSelection() {
        if (tabAdapter == null) {//没有初始化直接返回
            return;
        }
        // On the first show there is no selected item yet, so the shape tab is chosen; its
        // interceptor then selects the saved shape.
        if (!isMultiFaceAllowed() && selectedFaceMenu == null) {
            selectShapeTab();
            return;
        }
        if (selectedFaceMenu == null) {
            return;
        }
        if (lastMenuId == -1) {
            return;
        }
        // Searches every tab's sub menus for lastMenuId and selects the match through faceAdapter.
        // The break leaves only the inner loop.
        for (MenuBean tab : menuBeans) {
            if (tab.subMenuBeans != null) {
                for (MenuBean sub : tab.subMenuBeans) {
                    if (sub.id != lastMenuId) {
                        continue;
                    }
                    faceAdapter.selectItem(sub);
                    break;
                }
            }
        }
    }

    /**
     * The labeled break stops at the first tab containing menuId, switches to that tab and then
     * selects the item inside it.
     */
    private void selectSubMenu(int menuId) {
        outerLoop:
        for (MenuBean tab : menuBeans) {
            if (!tab.hasSubMenus()) {
                continue;
            }
            for (MenuBean sub : tab.subMenuBeans) {
                if (sub.id == menuId) {
                    tabAdapter.select2(tab);
                    faceAdapter.selectByIdNotify(menuId, false);
                    break outerLoop;
                }
            }
        }
    }

    private void showMultiFaceSelection(float[] faceRects) {
        if (EditStatus.showedMultiFaceSelect) {
            return;
        }
        EditStatus.setShowedMultiFaceSelect();
        activity.stopPlayback();
        activity.resetTransform();
        activity.getFaceFrameView().setSelectRect(EditStatus.selectedFace);
        activity.getFaceFrameView().setRects(FaceLandmarks.getScaledRects(faceRects));
        // Opening the picker here also marks the multi-face button selected, so the rectangles
        // stay up and the next button click closes them.
        showGuide(0, getString2(R.string.choose_face_tip));
        multiFaceButton.setSelected(true);
        resetFacePreview();
    }

    private void showShapeSelectTip() {
        // Shown once per EditStatus flag, and only while a shape item is selected.
        if (EditStatus.showedFaceShapeSelectTip) {
            return;
        }
        if (selectedFaceMenu == null || !isShapeId(selectedFaceMenu.id)) {
            return;
        }
        EditStatus.setShowedFaceShapeSelectTip();
        activity.showTip(true, activity.getString(R.string.face_shape_select_tip));
    }

    private void reportFaceReshapeClick() {
        if (selectedFaceMenu != null && selectedTab != null) {
            EventLogger.logEvent("manlook_android_video",
                    String.format("v_face_reshape_click_%s_%s", selectedTab.innerName, selectedFaceMenu.innerName),
                    "1.0");
        }
    }

    private void reportDoneStats() {
        EventLogger.logEvent("manlook_android_video", "v_face_reshape_done", "1.0");
        List<EditSegment<FaceEditInfo>> segments = SegmentPool.getInstance().getFaceSegmentList();
        int max = CustomDataSettings.maxFace;
        int[] faceEditNums = new int[max];
        for (EditSegment<FaceEditInfo> segment : segments) {
            // Same counting as onDestroy: the per-item done events fire for every non-default item
            // per segment, and the edit events fire when any segment lies below maxFace.
            if (segment.editInfo.targetIndex < max) {
                faceEditNums[segment.editInfo.targetIndex]++;
                for (MenuBean tab : menuBeans) {
                    if (tab.subMenuBeans == null) {
                        continue;
                    }
                    for (MenuBean sub : tab.subMenuBeans) {
                        if (!segment.editInfo.isDefaultValue(sub.id)) {
                            EventLogger.logEvent("manlook_android_video",
                                    String.format("v_face_reshape_donewith_%s_%s", tab.innerName, sub.innerName),
                                    "1.0");
                        }
                    }
                }
            }
        }
        boolean hasEdit = false;
        for (int num : faceEditNums) {
            if (num != 0) {
                hasEdit = true;
            }
        }
        if (hasEdit) {
            EventLogger.logEvent("manlook_android_video", "v_subpage_donewithedit", "1.0");
            EventLogger.logEvent("manlook_android_video", "v_face_reshape_donewithedit", "1.0");
        }
    }

    private void saveInitialStep() {
        pushStepSnapshot();
    }

    private void pushStepSnapshot() {
        List<EditSegment<FaceEditInfo>> segments = SegmentPool.getInstance().getFaceSegmentList();
        // Each segment is copied with instanceCopy(true), so later slider changes to the pool do
        // not alter the stored snapshot.
        List<EditSegment<FaceEditInfo>> copied = new ArrayList<>(segments.size());
        for (EditSegment<FaceEditInfo> segment : segments) {
            copied.add(segment.instanceCopy(true));
        }
        // Records the selected menu item, or 1 when none is selected, and the current face, so
        // undo and redo can bring back both the selection and the face.
        int menuId = faceAdapter == null || faceAdapter.getSelected() == null
                ? 1
                : faceAdapter.getSelected().id;
        SegmentStep<FaceEditInfo> snapshot = new SegmentStep<>(1, menuId, copied, EditStatus.selectedFace);
        stepStacker.push(snapshot);
        updateUndoRedo();
    }

    /**
     * Requires faceEditInfo to be non-null. Each pool segment receives a copy of the snapshot's
     * info with the same targetIndex, or fresh default values if the snapshot has none for that
     * face, for example after undoing past the step that created it.
     */
    private void restoreSegments(SegmentStep<FaceEditInfo> snapshot) {
        List<EditSegment<FaceEditInfo>> segments = SegmentPool.getInstance().getFaceSegmentList();
        for (EditSegment<FaceEditInfo> segment : segments) {
            boolean restored = false;
            if (snapshot != null && snapshot.segments != null) {
                for (EditSegment<FaceEditInfo> snapshotSegment : snapshot.segments) {
                    if (snapshotSegment.editInfo.targetIndex == segment.editInfo.targetIndex) {
                        restored = true;
                        segment.editInfo = snapshotSegment.editInfo.instanceCopy();
                    }
                }
            }
            if (!restored) {
                int index = segment.editInfo.targetIndex;
                segment.editInfo = new FaceEditInfo();
                segment.editInfo.targetIndex = index;
                segment.editInfo.leftIntensities = new float[FaceReshapeType.values().length];
                segment.editInfo.rightIntensities = new float[FaceReshapeType.values().length];
                segment.editInfo.intensities2Default();
                segment.editInfo.shapeMode = currentShapeMode();
            }
            // The pool's editInfo objects were just replaced, so faceEditInfo must be re-pointed;
            // otherwise slider changes would go to an object the pool no longer holds.
            if (faceEditInfo.targetIndex == segment.editInfo.targetIndex) {
                faceEditInfo = segment.editInfo;
            }
        }
        switchFaceIfNeeded(snapshot);
        ensureFaceEditInfo();
        updateEditedState(isPanelVisible());
    }

    private void switchFaceIfNeeded(SegmentStep<FaceEditInfo> snapshot) {
        // A null snapshot selects face 0.
        int targetFace = snapshot != null ? snapshot.person : 0;
        if (targetFace == EditStatus.selectedFace) {
            return;
        }
        // When hidden, only the index changes; when visible, playback stops and the picker opens
        // on the restored face with a tip. The face number in the tip is 1-based, so index 1 shows
        // as face 2.
        if (!isPanelVisible()) {
            EditStatus.selectedFace = targetFace;
            return;
        }
        activity.stopPlayback();
        activity.resetTransform();
        EditStatus.selectedFace = targetFace;
        multiFaceButton.setSelected(true);
        detectFaces(editor.getCurrentTime());
        updateSeekBarValue();
        String switchFaceText = String.format(getString2(R.string.switch_face), targetFace + 1);
        activity.showTip(true, switchFaceText);
    }

    /**
     * Maps progress to intensity as progress × 0.5 / max + 0.5. For example, with max 50 a
     * progress of 25 gives 0.75 and 0 gives 0.5. Whole-face mode, or a feature without half-face
     * support, writes both sides; left or right mode writes one side only.
     */
    private void setFaceIntensity(int progress, boolean manual) {
        if (selectedFaceMenu == null || faceEditInfo == null) {
            return;
        }
        if (seekBar == null) {
            return;
        }
        float intensity = progress * 0.5f / seekBar.getMax() + 0.5f;
        if (faceSide == 1 || !selectedFaceMenu.supportHalfFace) {
            faceEditInfo.leftIntensities[selectedFaceMenu.id] = intensity;
            faceEditInfo.rightIntensities[selectedFaceMenu.id] = intensity;
        } else if (faceSide == 2) {
            faceEditInfo.leftIntensities[selectedFaceMenu.id] = intensity;
        } else if (faceSide == 3) {
            faceEditInfo.rightIntensities[selectedFaceMenu.id] = intensity;
        }
        // Only a user drag updates lastMenuId; programmatic progress changes leave it alone.
        if (manual) {
            lastMenuId = selectedFaceMenu.id;
        }
        resetEditor();
    }

    /**
     * Passing true forces the filter on while the panel is showing. Passing false leaves it on
     * only if some face still has non-default intensities.
     */
    private void updateEditedState(boolean isApply) {
        if (isApply) {
            layer.getFaceFilter().setEnabled(true);
            return;
        }
        boolean hasEdit = false;
        List<EditSegment<FaceEditInfo>> segments = SegmentPool.getInstance().getFaceSegmentList();
        for (EditSegment<FaceEditInfo> segment : segments) {
            if (segment == null || segment.editInfo == null) {
                continue;
            }
            if (!segment.editInfo.intensitiesIsDefault()) {
                hasEdit = true;
            }
        }
        layer.getFaceFilter().setEnabled(hasEdit);
    }

    private void updateUndoRedo() {
        // Undo and redo buttons follow the local stacker, not the activity's history, while this
        // panel is in use.
        activity.setUndoRedoEnabled(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_edit_face;
    }

    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onTrackingStarted(AdjustSeekBar seekBar) {
            activity.setAdjusting(true);
            if (faceEditInfo != null) {
                activity.stopPlayback();
            } else if (editor != null) {
                activity.stopPlayback();
            }
        }
        @Override
        public void onTrackingStopped(AdjustSeekBar seekBar) {
            // One snapshot is pushed per drag, when tracking stops, so each drag is one undo step
            // even though onProgressChanged writes values live throughout. Without face info, the
            // bar snaps back to 0.
            activity.setAdjusting(false);
            if (faceEditInfo == null) {
                seekBar.setProgressInternal(0, false);
                return;
            }
            setFaceIntensity(seekBar.getProgress(), true);
            pushStepSnapshot();
            refreshPanel();
        }
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean manual) {
            setFaceIntensity(progress, manual);
        }
    };

    private final SingleSelectAdapter.SelectInterceptor<MenuBean> tabListener = new SingleSelectAdapter.SelectInterceptor<MenuBean>() {
        @Override
        public boolean intercept(int position, MenuBean item, boolean byUser) {
            if (byUser) {
                tabList.smartShow(position);
            } else {
                tabList.scrollToMiddleQuickly(position);
            }
            selectedTab = item;
            faceAdapter.replaceData((List<MenuBean>) selectedTab.subMenuBeans, false);
            faceAdapter.adjustItemMargin(activity, ScreenUtils.getScreenWidth());
            if (selectedTab.id == FaceReshapeType.RESHAPE_TYPE_SHAPE.ordinal()) {
                syncFaceMenuWithShape();
                updateSeekBarValue();
                reportFaceReshapeClick();
                return true;
            }
            Integer index = menuIndexMap.get(selectedTab.id);
            faceAdapter.callSelectPosition(index != null ? index : 0);
            return true;
        }
    };

    private final SingleSelectAdapter.SelectInterceptor<MenuBean> menuListener = new SingleSelectAdapter.SelectInterceptor<MenuBean>() {
        @Override
        public boolean intercept(int position, MenuBean item, boolean byUser) {
            if (byUser) {
                faceMenuList.smartShow(position);
            } else {
                if (!faceMenuList.isSmoothScrolling()) {
                    faceMenuList.smartShowQuickly(position);
                }
            }

            selectedFaceMenu = (FaceMenuBean) item;
            menuIndexMap.put(selectedTab.id, position);
            storeShapeMode();
            if (isShapeId(selectedFaceMenu.id) && byUser) {
                pushStepSnapshot();
                lastMenuId = selectedFaceMenu.id;
            }
            if (byUser) {
                showShapeSelectTip();
            }
            refreshPanel();
            updateSeekBarValue();
            reportFaceReshapeClick();
            return true;
        }
    };

}
