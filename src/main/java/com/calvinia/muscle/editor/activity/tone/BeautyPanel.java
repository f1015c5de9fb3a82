/*
 * Runs the face-retouch panel of a video editor. A horizontal menu picks one retouch setting, a
 * shared seek bar writes that setting's intensity into the BeautyEditInfo of the selected face,
 * and every change triggers a render. Edits live in per-face segments held by SegmentPool.
 * currentEditInfo is the same object stored in the selected face's segment, so slider moves change
 * the pool directly. A local StepStacker keeps snapshots of all segments for undo and redo; it is
 * seeded from the activity's step on show and handed back to the activity when the panel closes.
 * Face points from DetectPointUtils decide whether the no-face toast, the multi-face button and
 * the face frames appear.
 */
package com.calvinia.muscle.editor.activity.tone;

import android.annotation.SuppressLint;
import android.graphics.RectF;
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
import com.calvinia.muscle.editor.agreement.MenuConfig;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.detectdata.DetectPointUtils;
import com.calvinia.muscle.editor.model.BeautyEditInfo;
import com.calvinia.muscle.editor.model.EditSegment;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.EditStep;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.model.SegmentStep;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.manager.CustomDataSettings;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.manager.VipManager;
import com.calvinia.muscle.editor.util.FaceLandmarks;
import com.calvinia.muscle.editor.util.FrameRateLimiter;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Extends GuidedPanel, whose guideActive flag and showGuide and clearGuiding calls decide when
 * face detection and the choose-face guide run here.
 */
public class BeautyPanel extends GuidedPanel {

    SmartRecyclerView menuRecycler;
    AdjustSeekBar primarySeekBar;
    AdjustSeekBar secondarySeekBar;
    ImageView multiFaceButton;
    ImageView cancelButton;
    ImageView doneButton;
    ConstraintLayout rootLayout;

    private List<MenuBean> menuList;
    private MenuListAdapter menuAdapter;

    private MenuBean currentMenu;
    private BeautyEditInfo currentEditInfo;
    /**
     * Undo and redo history for this panel alone. Each entry holds snapshots of every beauty
     * segment, plus the menu id and selected face at that moment.
     */
    private StepStacker<SegmentStep<BeautyEditInfo>> stepStacker = new StepStacker<>();
    /**
     * Menu id last changed by the user through a seek bar, or -1 when there is none.
     * restoreMenuSelection reselects it the next time the panel is shown.
     */
    private int savedMenuId = -1;

    /**
     * Becomes true once some frame has yielded face rects. After that, updateFaceFlag stops
     * querying face points.
     */
    private boolean faceDetectDone;
    private Runnable pendingAction;
    /**
     * Recomputed by refreshMenuStates. It is true when a pro setting is in use on any face and the
     * user is not VIP.
     */
    private boolean needsProUnlock;
    /**
     * Generation counter for scheduleUnselect: a delayed callback acts only if its captured value
     * still equals this field, so a newer schedule cancels older ones.
     */
    private int unselectCount;
    /**
     * Generation counter shared by scheduleAutoClick and the multi-face button's click listener,
     * so a real click also cancels a pending automatic one.
     */
    private int multiFaceClickCount;


    public BeautyPanel(EditActivity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_edit_beauty;
    }

    public Tutorials getTutorial() {
        return Tutorials.BEAUTIFY_FACE;
    }

    @Override
    protected void onInflated() {
        // Order matters: the views must be found before the adapter is bound to menuRecycler, and
        // the default edit info needs the editor's duration.
        setupViews();
        setupMenuAdapter();
        createDefaultEditInfo();
    }

    /**
     * Makes a blank BeautyEditInfo for the selected face, makes it current, and registers a
     * segment spanning from 0 to the full video duration. The segment holds the very object
     * assigned to currentEditInfo, so later seek bar changes reach the pool without any copy step.
     */
    private void createDefaultEditInfo() {
        BeautyEditInfo info = new BeautyEditInfo();
        info.targetIndex = EditStatus.selectedFace;
        currentEditInfo = info;

        EditSegment<BeautyEditInfo> seg = new EditSegment<>();
        seg.startTime = 0L;
        seg.endTime = editor.getDuration();
        seg.editInfo = currentEditInfo;
        SegmentPool.getInstance().addBeautyESegment(seg);
    }

    // 美肤
    private void setupMenuAdapter() {
        // Builds the skin menu list from MenuConfig and binds it to a horizontal recycler. Menu
        // selections are routed through menuSelectListener, and pro badges are shown on the items.
        menuList = new ArrayList<>(10);
        MenuConfig.addBeautySkinMenus(menuList);
        menuAdapter = new MenuListAdapter();
        menuAdapter.setData(menuList);
        // Item width is a fixed fraction of the screen width. On a 1080 px screen each item is 240
        // px, so four and a half items fit across.
        menuAdapter.setItemWidth((int) (ScreenUtils.getScreenWidth() / 4.5f));
        menuAdapter.setItemMarginDp(0);
        menuAdapter.setEqualWidth(true);
        menuAdapter.setInterceptor(menuSelectListener);
        menuAdapter.setShowPro(true);
        menuRecycler.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL));
        menuRecycler.setHasFixedSize(true);
        menuRecycler.setSpeed(0.5f);
        ((SimpleItemAnimator) menuRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        menuRecycler.setAdapter(menuAdapter);
    }

    private void setupViews() {
        // The panel view is cast to ConstraintLayout. The seek bars and the multi-face button come
        // from the activity rather than this layout, which is why their listeners are attached and
        // detached again in setSeekBarListenersEnabled.
        rootLayout = (ConstraintLayout) panelView;
        menuRecycler = rootLayout.findViewById(R.id.rv_beauty_menus);
        primarySeekBar = activity.getAdjustSeekBar();
        secondarySeekBar = activity.getMultiAdjustSeekBar();
        multiFaceButton = activity.getMultiFaceButton();
        primarySeekBar.setSeekBarListener(seekBarListener);
        secondarySeekBar.setSeekBarListener(seekBarListener);
        cancelButton = rootLayout.findViewById(R.id.iv_btn_cancel);
        doneButton = rootLayout.findViewById(R.id.iv_btn_done);
        cancelButton.setOnClickListener(v -> activity.backFromSubPanel());
        doneButton.setOnClickListener(v -> activity.doneSubPanel());
        panelView.findViewById(R.id.iv_btn_tutorial).setOnClickListener(v -> {
            activity.openTutorial(getTutorial(), "Beauty");
        });
    }

    @Override
    protected void createPanelView() {
        // Width -1 is MATCH_PARENT, so the panel spans the container's width at panelHeight and is
        // pinned to its bottom edge.
        ConstraintLayout.LayoutParams params =
                new ConstraintLayout.LayoutParams(-1, panelHeight);
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        activity.getPanelContainer().addView(panelView, params);
    }

    @Override
    protected void onShow() {
        super.onShow();
        // Seeds the local history with the activity's current step, so the first undo returns to
        // the state held when the panel opened.
        pushCurrentStep();
        setSeekBarListenersEnabled(true);
        updateSeekBarProgress();
        updateFaceFlag();
        setupMultiFaceButton();
        setupFaceSelectListener();
        setFaceOverlayVisible(true);
        detectFaces(editor.getCurrentTime());
        updateUndoRedoButtons();
        updateBottomBar(false);
        // Passing true enables the effect unconditionally while the panel is shown, even before
        // any intensity is above zero.
        updateAdjustedFlag(true);
        restoreMenuSelection();
        loadCurrentEditInfo();
        reportPageView(false);
    }

    @Override
    protected void onBeforeHide() {
        // Detaches and hides both shared seek bars and hides the face frames and the multi-face
        // button. updateAdjustedFlag(false) then keeps the effect on only if some segment is still
        // adjusted.
        super.onBeforeHide();
        setSeekBarListenersEnabled(false);
        setFaceOverlayVisible(false);
        multiFaceButton.setSelected(false);
        multiFaceButton.setVisibility(View.INVISIBLE);
        updateAdjustedFlag(false);
    }

    @Override
    public void onTime(long time) {
        // The hidden check is repeated inside the runnable because it may execute on the UI thread
        // after the panel has been hidden.
        if (isHidden()) return;
        ThreadUtils.runOnUi(() -> {
            if (isHidden()) return;
            detectFaces(time);
        });
    }

    @Override
    public void onFrame(long time, int frameIndex) {
        // Frame callbacks trigger face detection only while playback is paused. The check for a
        // non-null editor guards the isPlaying call.
        if (!isPanelVisible()) return;
        if (editor != null && !editor.isPlaying()) {
            detectFaces(editor.getCurrentTime());
            super.onFrame(time, frameIndex);
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onRotate(int orientation) {
        super.onRotate(orientation);
    }

    /**
     * User taps bring the item into view with smartShow, while programmatic selections recenter it
     * quickly. The listener then stores the menu, refreshes face state unless a guide is showing,
     * moves the seek bar to the stored intensity, and logs a click event for five of the settings.
     * It returns true for every menu.
     */
    private final SingleSelectAdapter.SelectInterceptor<MenuBean> menuSelectListener = (position, menu, fromUser) -> {
        if (fromUser) {
            menuRecycler.smartShow(position);
        } else {
            menuRecycler.scrollToMiddleQuickly(position);
        }

        currentMenu = menu;
        if (!activity.isGuideShowing()) {
            detectFaces(editor.getCurrentTime());
        }
        updateSeekBarProgress();
        if (menu.id == 400) {
            EventLogger.logEvent("manlook_android_video", "v_face_touchup_click_smooth", "1.0");
        }
        if (menu.id == 406) {
            EventLogger.logEvent("manlook_android_video", "v_face_touchup_click_texture", "1.0");
        }
        if (menu.id == 402) {
            EventLogger.logEvent("manlook_android_video", "v_face_touchup_click_eyebags", "1.0");
        }
        if (menu.id == 403) {
            EventLogger.logEvent("manlook_android_video", "v_face_touchup_click_nasolabial", "1.0");
        }
        if (menu.id == 407) {
            EventLogger.logEvent("manlook_android_video", "v_face_touchup_click_matte", "1.0");
        }
        return true;
    };

    /**
     * Runs and clears pendingAction only once the multi-face tip has already been shown. While the
     * tip can still appear, the action stays queued.
     */
    private void runPendingAction() {
        if (pendingAction == null || canShowMultiFaceTip()) return;
        pendingAction.run();
        pendingAction = null;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupFaceSelectListener() {
        // A negative position, or a tap on the already-selected face, only runs the pending
        // action. A new face stops playback, loads that face's edit info (creating a segment when
        // none exists), refreshes the seek bar and menu marks, and records an undo step.
        activity.getFaceFrameView().setRectSelectListener(position -> {
            // Whatever was tapped, the multi-face button is clicked 500 ms later unless another
            // click comes first. That click deselects the button and clears the face rects.
            scheduleAutoClick();
            if (position < 0 || EditStatus.selectedFace == position) {
                runPendingAction();
                return;
            }
            activity.stopPlayback();

            EditStatus.selectedFace = position;
            activity.getFaceFrameView().setSelectRect(position);
            loadCurrentEditInfo();
            updateSeekBarProgress();
            updateBottomBar(false);
            pushStep();
            runPendingAction();
        });
    }

    private void onFaceSelectDone() {
    }

    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onTrackingStarted(AdjustSeekBar seekBar) {
            // Playback stops as soon as a drag begins, but only when there is edit info to change.
            activity.setAdjusting(true);
            if (null != currentEditInfo) {
                activity.stopPlayback();
            }
            refreshSeekBar();
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Progress is normalised to 0..1: progress 35 on a bar with max 100 gives 0.35f.
            // Changes during a drag render live but push no undo step.
            float progressF = (float) progress / seekBar.getMax();
            applyIntensity(progressF, fromUser);
        }

        @Override
        public void onTrackingStopped(AdjustSeekBar seekBar) {
            activity.setAdjusting(false);
            // With no edit info, the thumb snaps back to 0 and nothing is recorded.
            if (null == currentEditInfo) {
                seekBar.setProgressInternal(0, false);
                return;
            }
            float progressF = (float) seekBar.getProgress() / seekBar.getMax();
            // The final value is applied once more and exactly one undo step is pushed per drag,
            // rather than one per progress change.
            applyIntensity(progressF, true);
            pushStep();
            refreshEditState();
        }
    };

    @Override
    public void hidePanel() {
        // Restores every segment from the activity's step returned by peekStep(2) and discards the
        // local history. Passing true to updateBottomBar keeps the unlock flag off, because
        // canUnlock requires done to be false.
        super.hidePanel();
        applySegmentStep((SegmentStep<BeautyEditInfo>) activity.peekStep(2));
        stepStacker.clear();
        updateBottomBar(true);
        EventLogger.logEvent("manlook_android_video", "v_face_retouch_back", "1.0");
    }

    private void restoreLastStep() {
        // peekCurrent must be read before clear empties the history. The step is pushed to the
        // activity only if it exists and is not the same object as the activity's own step, so
        // opening and closing without edits adds nothing.
        EditStep lastStep = stepStacker.peekCurrent();
        stepStacker.clear();
        if (lastStep == null || lastStep == activity.peekStep(2)) return;
        activity.pushStep(lastStep);
    }

    /**
     * Logs the done event, then one event per setting used on any face. doneAdjustIdList ensures
     * each is logged at most once: two faces with smoothIntensity above 0 still give a single
     * smooth event. Segments whose targetIndex is maxFace or higher are skipped.
     */
    private void trackRetouchDone() {
        EventLogger.logEvent("manlook_android_video", "v_face_retouch_done", "1.0");

        List<EditSegment<BeautyEditInfo>> segmentList = SegmentPool.getInstance().getBeautySegmentList();
        int[] faceAdjust = new int[CustomDataSettings.maxFace];
        List<Integer>doneAdjustIdList=new ArrayList<>(10);
        for (EditSegment<BeautyEditInfo> segment : segmentList) {
            if (segment.editInfo.targetIndex >= CustomDataSettings.maxFace) {
                continue;
            }
            faceAdjust[segment.editInfo.targetIndex]++;
            if (!doneAdjustIdList.contains(400) && segment.editInfo.smoothIntensity > 0f) {
                doneAdjustIdList.add(400);
                EventLogger.logEvent("manlook_android_video", "v_face_touchup_donewith_smooth", "1.0");
            }
            if (!doneAdjustIdList.contains(406) && segment.editInfo.skinTextureIntensity > 0f) {
                doneAdjustIdList.add(406);
                EventLogger.logEvent("manlook_android_video", "v_face_touchup_donewith_texture", "1.0");
            }
            if (!doneAdjustIdList.contains(402) && segment.editInfo.eyebagIntensity > 0f) {
                doneAdjustIdList.add(402);
                EventLogger.logEvent("manlook_android_video", "v_face_touchup_donewith_eyebags", "1.0");
            }
            if (!doneAdjustIdList.contains(403) && segment.editInfo.nasolabialIntensity > 0f) {
                doneAdjustIdList.add(403);
                EventLogger.logEvent("manlook_android_video", "v_face_touchup_donewith_nasolabial", "1.0");
            }
            if (!doneAdjustIdList.contains(407) && segment.editInfo.matteIntensity > 0f) {
                doneAdjustIdList.add(407);
                EventLogger.logEvent("manlook_android_video", "v_face_touchup_donewith_matte", "1.0");
            }
        }
        // hasAdjust needs only one counted segment with a face index below maxFace, whatever its
        // intensities. A blank segment from createDefaultEditInfo is enough.
        boolean hasAdjust = false;
        for (int i = 0; i < CustomDataSettings.maxFace; i++) {
            if (faceAdjust[i] != 0) {
                hasAdjust = true;
            }
        }
        if (hasAdjust) {
            EventLogger.logEvent("manlook_android_video", "v_subpage_donewithedit", "1.0");
            EventLogger.logEvent("manlook_android_video", "v_face_retouch_donewithedit", "1.4.0");
        }
    }

    private void pushCurrentStep() {
        // The cast relies on the activity's step being a SegmentStep or null.
        SegmentStep<BeautyEditInfo> base = (SegmentStep<BeautyEditInfo>) activity.peekStep(2);
        stepStacker.push(base);
    }

    /**
     * Rebuilds the pool from a snapshot. Each pool segment takes a copy of the snapshot entry with
     * the same face index. Any face absent from the snapshot, or every face when step is null, is
     * reset to a blank BeautyEditInfo that keeps its index. Segments are neither added nor
     * removed.
     */
    private void applySegmentStep(SegmentStep<BeautyEditInfo> step) {
        List<EditSegment<BeautyEditInfo>> segmentList = SegmentPool.getInstance().getBeautySegmentList();
        for (EditSegment<BeautyEditInfo> segment : segmentList) {
            boolean hasStep = false;
            if (null != step && null != step.segments) {
                for (EditSegment<BeautyEditInfo> s : step.segments) {
                    if (s.editInfo.targetIndex == segment.editInfo.targetIndex) {
                        hasStep = true;
                        // If the snapshot holds several entries for one face, the last one wins.
                        segment.editInfo = s.editInfo.instanceCopy();
                    }
                }
            }
            if (!hasStep) {
                int faceId = segment.editInfo.targetIndex;
                segment.editInfo = new BeautyEditInfo();
                segment.editInfo.targetIndex = faceId;
            }
            // The segment's old object was just replaced, so currentEditInfo is rebound to the new
            // one. Otherwise slider edits would go to an object no longer in the pool.
            if (currentEditInfo.targetIndex == segment.editInfo.targetIndex) {
                currentEditInfo = segment.editInfo;
            }
        }
        switchToStepFace(step);
        loadCurrentEditInfo();
        updateAdjustedFlag(isPanelVisible());
        requestRender();
    }

    /**
     * A null step maps to face 0. While hidden, only the index changes. When visible, it stops
     * playback, resets the transform, shows the face frames, and toasts a 1-based number (index 1
     * reads as 2). The highlight is cleared after 500 ms.
     */
    private void switchToStepFace(SegmentStep<BeautyEditInfo> step) {
        int targetFace = step != null
                ? step.person
                : 0;
        if (targetFace == EditStatus.selectedFace) {
            return;
        }
        if (!isPanelVisible()) {
            EditStatus.selectedFace = targetFace;
            return;
        }
        activity.stopPlayback();
        activity.resetTransform();
        EditStatus.selectedFace = targetFace;
        multiFaceButton.setSelected(true);
        detectFaces(editor.getCurrentTime());
        String msg = String.format(getString2(R.string.switch_face), targetFace + 1);
        activity.showToastDefault(true, msg);
        scheduleUnselect();
    }

    @Override
    public void onStepChanged(EditStep last, EditStep cur) {
        // While hidden, the activity's new step is applied directly, but only if the previous step
        // had edit type 2 and the new one is null or also type 2.
        if (!isPanelVisible()) {
            boolean canApplyLast = null != last && last.editType == 2;
            if (canApplyLast & (null == cur || cur.editType == 2)) {
                applySegmentStep((SegmentStep<BeautyEditInfo>) cur);
                refreshEditState();
            }
            return;
        }
        // While visible, the arguments are ignored and undo walks the local history instead. The
        // previous snapshot is applied and its menu is reselected as a non-user selection.
        SegmentStep<BeautyEditInfo> prevStep = stepStacker.prev();
        applySegmentStep(prevStep);
        updateUndoRedoButtons();
        refreshEditState();
        refreshSeekBar();
        if (null == prevStep) return;
        menuAdapter.selectByIdNotify(prevStep.menuId, false);
    }

    @Override
    public void onStepApplied(EditStep step) {
        // A null step passes this check and is applied. Steps of any edit type other than 2 are
        // ignored.
        if (null != step && step.editType != 2) return;

        if (!isPanelVisible()) {
            applySegmentStep((SegmentStep<BeautyEditInfo>) step);
            refreshEditState();
            return;
        }
        // Redo moves forward in the local history. A null result still resets the segments through
        // applySegmentStep before the early return.
        SegmentStep<BeautyEditInfo> nextStep = stepStacker.next();
        applySegmentStep(nextStep);
        updateUndoRedoButtons();
        refreshEditState();
        refreshSeekBar();
        if (null == nextStep) return;
        menuAdapter.selectByIdNotify(nextStep.menuId, false);
    }

    /**
     * Stores the result of instanceCopy(true) for every pool segment rather than the live
     * segments, along with the selected menu id (2 when nothing is selected) and the selected
     * face, then refreshes the undo and redo buttons.
     */
    private void pushStep() {
        List<EditSegment<BeautyEditInfo>> segmentList = SegmentPool.getInstance().getBeautySegmentList();
        List<EditSegment<BeautyEditInfo>> cloneList = new ArrayList<>(segmentList.size());
        for (EditSegment<BeautyEditInfo> s : segmentList) {
            cloneList.add(s.instanceCopy(true));
        }

        int menuId;
        if (null != menuAdapter && null != menuAdapter.getSelected()) {
            menuId = menuAdapter.getSelected().id;
        } else {
            menuId = 2;
        }
        SegmentStep<BeautyEditInfo> step =
                new SegmentStep<>(2, menuId, cloneList, EditStatus.selectedFace);
        stepStacker.push(step);
        updateUndoRedoButtons();
    }

    private void refreshEditState() {
        updateBottomBar(false);
    }

    /**
     * The adapter is redrawn only while the panel is visible, so the new used marks appear on the
     * menu items.
     */
    private void updateBottomBar(boolean done) {
        boolean used = refreshMenuStates();
        boolean canUnlock = needsProUnlock && !done;
        activity.updateMenuUsed(7, used, canUnlock);
        if (null != menuAdapter && isPanelVisible()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The first pass marks each menu as used from the selected face only. The second pass scans
     * every segment and feeds the returned flag and needsProUnlock, but not the marks. Only ids
     * 400, 402, 403, 406 and 407 count. For example, matte 0.4 on face 1 while face 0 is selected
     * leaves the matte item unmarked, yet returns true.
     */
    private boolean refreshMenuStates() {
        needsProUnlock = false;
        boolean hasAdjust = false;
        for (MenuBean menu : menuList) {
            menu.used = false;
            if (menu.id == 400) {
                menu.used = currentEditInfo.smoothIntensity > 0f;
            } else if (menu.id == 406) {
                menu.used = currentEditInfo.skinTextureIntensity > 0f;
            } else if (menu.id == 402) {
                menu.used = currentEditInfo.eyebagIntensity > 0f;
            } else if (menu.id == 403) {
                menu.used = currentEditInfo.nasolabialIntensity > 0f;
            } else if (menu.id == 407) {
                menu.used = currentEditInfo.matteIntensity > 0f;
            }
            if (menu.used && menu.pro && !VipManager.getInstance().isVip()) {
                needsProUnlock = true;
            }
            hasAdjust = hasAdjust || menu.used;
        }

        // Null segments or null edit info are skipped here, unlike in trackRetouchDone and
        // onDestroy.
        List<EditSegment<BeautyEditInfo>> segmentList = SegmentPool.getInstance().getBeautySegmentList();
        for (EditSegment<BeautyEditInfo> segment : segmentList) {
            if (null == segment) continue;
            if (null == segment.editInfo) continue;
            for (MenuBean menu : menuList) {
                boolean used = false;
                if (menu.id == 400) {
                    used = segment.editInfo.smoothIntensity > 0f;
                } else if (menu.id == 406) {
                    used = segment.editInfo.skinTextureIntensity > 0f;
                } else if (menu.id == 402) {
                    used = segment.editInfo.eyebagIntensity > 0f;
                } else if (menu.id == 403) {
                    used = segment.editInfo.nasolabialIntensity > 0f;
                } else if (menu.id == 407) {
                    used = segment.editInfo.matteIntensity > 0f;
                }
                hasAdjust = hasAdjust || used;
                if (!needsProUnlock && used && menu.pro && !VipManager.getInstance().isVip()) {
                    needsProUnlock = true;
                }
            }
        }
        return hasAdjust;
    }

    /**
     * With no saved menu, the first selectable menu is chosen instead.
     */
    private void restoreMenuSelection() {
        if (savedMenuId != -1) {
            selectSavedMenu();
        } else {
            selectFirstMenu();
        }
    }

    /**
     * Shown at most once, because the EditStatus flag is set before anything else. It stops
     * playback, draws every face rect with the selected one highlighted, shows the choose-face
     * guide and selects the multi-face button.
     */
    private boolean showMultiFaceSelect(float[] points) {
        if (!canShowMultiFaceTip()) return false;
        EditStatus.setShowedMultiFaceSelect();
        activity.stopPlayback();
        activity.resetTransform();
        activity.getFaceFrameView().setSelectRect(EditStatus.selectedFace);
        activity.getFaceFrameView().setRects(FaceLandmarks.getScaledRects(points));
        showGuide(0, getString2(R.string.choose_face_tip));
        multiFaceButton.setSelected(true);
        onFaceSelectDone();
        return true;
    }

    /**
     * Without a menu both bars are hidden. Only menu 414 uses the secondary bar; every other menu
     * uses the primary one and the unused bar is hidden.
     */
    private void updateSeekBarProgress() {
        if (null == currentMenu) {
            primarySeekBar.setVisibility(View.INVISIBLE);
            secondarySeekBar.setVisibility(View.INVISIBLE);
            return;
        }
        AdjustSeekBar selectedSeekBar;
        if (isSecondaryMenu(currentMenu.id)) {
            selectedSeekBar = secondarySeekBar;
            primarySeekBar.setVisibility(View.INVISIBLE);
        } else {
            selectedSeekBar = primarySeekBar;
            secondarySeekBar.setVisibility(View.INVISIBLE);
        }
        selectedSeekBar.setVisibility(View.VISIBLE);
        if (null == currentEditInfo) {
            selectedSeekBar.setProgressInternal(0, false);
            return;
        }
        // The intensity is scaled to the bar. With matteIntensity 0.35 and max 100 the progress is
        // 35; the cast truncates, so 0.349 also gives 34.
        int progress = (int) (getIntensity(currentEditInfo) * selectedSeekBar.getMax());
        selectedSeekBar.setProgress(progress);
    }

    /**
     * Looks up the segment for the selected face. When none is found, createDefaultEditInfo adds
     * one, so every face visited in the panel ends up with a segment.
     */
    private void loadCurrentEditInfo() {
        EditSegment<BeautyEditInfo> segment = SegmentPool.getInstance().findBeautyESegment(EditStatus.selectedFace);
        if (segment != null && segment.editInfo != null) {
            currentEditInfo = segment.editInfo;
        } else {
            createDefaultEditInfo();
        }
    }

    /**
     * Acts only when nothing is selected yet. It picks the first menu with a positive id, skipping
     * entries whose id is 0 or below.
     */
    private void selectFirstMenu() {
        if (null != currentMenu) return;
        for (int i = 0; i < menuList.size(); i++) {
            if (menuList.get(i).id > 0) {
                menuRecycler.scrollToPosition(0);
                menuAdapter.callSelectPosition(i);
                break;
            }
        }
    }

    private void selectSavedMenu() {
        if (savedMenuId == -1) return;
        for (MenuBean menu : menuList) {
            if (menu.id == savedMenuId) {
                menuAdapter.selectItem(menu);
                break;
            }
        }
    }

    /**
     * Enabling only attaches listeners and leaves visibility to updateSeekBarProgress. Disabling
     * also hides both bars.
     */
    private void setSeekBarListenersEnabled(boolean enable) {
        if (enable) {
            secondarySeekBar.setSeekBarListener(seekBarListener);
            primarySeekBar.setSeekBarListener(seekBarListener);
        } else {
            secondarySeekBar.setVisibility(View.INVISIBLE);
            secondarySeekBar.setSeekBarListener(null);
            primarySeekBar.setVisibility(View.INVISIBLE);
            primarySeekBar.setSeekBarListener(null);
        }
    }

    private void refreshSeekBar() {
        updateSeekBarProgress();
    }

    private void updateUndoRedoButtons() {
        activity.setUndoRedoEnabled(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    /**
     * Reads the intensity field mapped to the current menu id. Ids without a case give 0.
     * currentMenu must not be null; the caller updateSeekBarProgress checks this first.
     */
    private float getIntensity(BeautyEditInfo info) {
        switch (currentMenu.id) {
            case 400:
                return info.smoothIntensity;
            case 401:
                return info.teethIntensity;
            case 402:
                return info.eyebagIntensity;
            case 403:
                return info.nasolabialIntensity;
            case 406:
                return info.skinTextureIntensity;
            case 407:
                return info.matteIntensity;
            case 409:
                return info.highlightIntensity;
            case 411:
                return info.lipsBrightenIntensity;
            case 413:
                return info.tuningIntensity;
            case 414:
                return info.skinIntensity;
            case 2200:
                return info.eyesBrightenIntensity;
        }
        return 0f;
    }

    /**
     * Writes the value into the field for the current menu. Because currentEditInfo is the pool's
     * own object, the segment changes at once. Ids without a case change nothing but still trigger
     * a render.
     */
    private void applyIntensity(float value, boolean fromUser) {
        if (null == currentMenu || null == currentEditInfo) return;
        switch (currentMenu.id) {
            case 400:
                currentEditInfo.smoothIntensity = value;
                break;
            case 401:
                currentEditInfo.teethIntensity = value;
                break;
            case 402:
                currentEditInfo.eyebagIntensity = value;
                break;
            case 403:
                currentEditInfo.nasolabialIntensity = value;
                break;
            case 406:
                currentEditInfo.skinTextureIntensity = value;
                break;
            case 407:
                currentEditInfo.matteIntensity = value;
                break;
            case 409:
                currentEditInfo.highlightIntensity = value;
                break;
            case 411:
                currentEditInfo.lipsBrightenIntensity = value;
                break;
            case 413:
                currentEditInfo.tuningIntensity = value;
                break;
            case 414:
                currentEditInfo.skinIntensity = value;
                break;
            case 2200:
                currentEditInfo.eyesBrightenIntensity = value;
                break;
        }
        // Only user changes record savedMenuId, so a programmatic progress update does not change
        // which menu is restored on the next show.
        if (fromUser) {
            savedMenuId = currentMenu.id;
        }
        requestRender();
    }

    /**
     * Once a frame yields face rects, faceDetectDone stays true and later calls return
     * immediately.
     */
    private void updateFaceFlag() {
        if (faceDetectDone || editor == null) return;
        float[] points = DetectPointUtils.getFacePoints(editor.getCurrentTime());
        RectF[] rects = FaceLandmarks.getScaledRects(points);
        if (null == rects) return;
        faceDetectDone = true;
    }

    /**
     * With true, the effect is switched on regardless of data. With false, it stays on only if
     * some segment reports isAdjusted.
     */
    private void updateAdjustedFlag(boolean adjusted) {
        if (adjusted) {
            layer.getRenderer().setEffectEnabled(true);
            return;
        }
        List<EditSegment<BeautyEditInfo>> list = SegmentPool.getInstance().getBeautySegmentList();
        boolean hasSegment = false;
        for (EditSegment<BeautyEditInfo> segment : list) {
            if (null == segment) continue;
            if (null == segment.editInfo) continue;
            hasSegment = hasSegment || segment.editInfo.isAdjusted();
        }
        layer.getRenderer().setEffectEnabled(hasSegment);
    }

    /**
     * The first value of the face points drives the result. A value of 0 shows the no-face toast,
     * unless a guide is showing or menu 413 or 414 is selected. A value above 1 shows the
     * multi-face controls. A value of exactly 1 does neither: the toast is hidden, the button is
     * hidden, and the rects are cleared. Null points behave the same way.
     */
    private void detectFaces(long time) {
        if (guideActive) return;
        boolean showNoFace = true;
        float[] faces = DetectPointUtils.getFacePoints(time);
        boolean detected = faces != null && faces[0] > 1;
        if (faces != null && faces[0] == 0) {
            if (activity.isGuideShowing() || !supportsFaceTip()) {
                showNoFace = false;
            }
        } else {
            showNoFace = false;
        }
        activity.showToastDefault(showNoFace, getString2(R.string.no_face_tip));
        updateFaceFlag();
        if (!detected) {
            hideView(multiFaceButton);
            activity.getFaceFrameView().setRects(null);
            return;
        }
        clearGuiding();
        multiFaceButton.setVisibility(View.VISIBLE);
        if (multiFaceButton.isSelected()) {
            activity.getFaceFrameView().setSelectRect(EditStatus.selectedFace);
            activity.getFaceFrameView().setRects(FaceLandmarks.getScaledRects(faces));
        }
        // After the first time, showMultiFaceSelect returns false without doing anything.
        showMultiFaceSelect(faces);
    }

    private void setupMultiFaceButton() {
        // Each click bumps multiFaceClickCount, which cancels any pending automatic click. A
        // selected button is deselected and its rects cleared. Otherwise the button is selected,
        // playback stops, the transform resets, and detection runs again to draw the rects.
        multiFaceButton.setOnClickListener(v -> {
            EventLogger.logEvent("manlook_android_video", "v_subpage_multipleface_click", "1.0");
            multiFaceClickCount++;
            if (multiFaceButton.isSelected()) {
                multiFaceButton.setSelected(false);
                activity.getFaceFrameView().setRects(null);
                return;
            }
            multiFaceButton.setSelected(true);
            activity.stopPlayback();
            activity.resetTransform();
            detectFaces(editor.getCurrentTime());
            onFaceSelectDone();
        });
    }

    /**
     * Hiding also clears the face rects, so they do not reappear when the overlay is shown again.
     */
    private void setFaceOverlayVisible(boolean visible) {
        activity.getFaceFrameView().setVisibility(visible ? View.VISIBLE : View.GONE);
        activity.getFaceFrameView().setFace(true);
        if (!visible) {
            activity.getFaceFrameView().setRects(null);
        }
    }

    @Override
    public boolean canShow() {
        // The panel may be shown unless the multi-face button is on screen and selected.
        return !multiFaceButton.isShown() || !multiFaceButton.isSelected();
    }

    @Override
    public boolean canGoBack() {
        // Returns needsProUnlock as left by the last refreshMenuStates call.
        return needsProUnlock;
    }

    @Override
    public void onTouch(MotionEvent event) {
        // Pressing shows the unedited frame and releasing restores the effect, letting the user
        // compare before and after.
        if (null == layer) return;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            layer.getRenderer().setShowOriginal(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            layer.getRenderer().setShowOriginal(false);
        }
    }

    @Override
    public void onTimeChanged(long time) {
    }

    @Override
    public void onDone() {
        if (isHidden()) return;
    }

    @Override
    public void onPlayback(long time, long startTime, long endTime, long duration) {
        // Skipped when FrameRateLimiter.alternateB() returns true or the panel is hidden. Hidden
        // is checked again once on the UI thread.
        if (FrameRateLimiter.alternateB() || isHidden()) return;
        ThreadUtils.runOnUi(() -> {
            if (isHidden()) return;
            detectFaces(time);
        });
    }

    @Override
    public void onTrimRange(long startTime, long currentTime, long endTime, long seekTime, long duration) {
        if (FrameRateLimiter.alternateB() || isHidden()) return;
        ThreadUtils.runOnUi(() -> detectFaces(currentTime));
    }

    @Override
    public void onDestroy() {

        // Nothing is reported if the panel view was never created.
        if (!hasPanelView()) return;


        List<EditSegment<BeautyEditInfo>> segmentList = SegmentPool.getInstance().getBeautySegmentList();
        // Same counting as trackRetouchDone, but with save events. Each setting is logged at most
        // once through newAdjustIds, and the final event fires when any segment with a valid face
        // index exists.
        int[] faceCount = new int[CustomDataSettings.maxFace];
        List<Integer> newAdjustIds=new ArrayList<>(10);
        for (EditSegment<BeautyEditInfo> segment : segmentList) {
            if (segment.editInfo.targetIndex >= CustomDataSettings.maxFace) {
                continue;
            }
            faceCount[segment.editInfo.targetIndex]++;
            if (!newAdjustIds.contains(400)&& segment.editInfo.smoothIntensity > 0f) {
                newAdjustIds.add(400);
                EventLogger.logEvent("manlook_android_video","v_savewith_face_retouch_smooth","1.0");
            }
            if (!newAdjustIds.contains(406)&& segment.editInfo.skinTextureIntensity > 0f) {
                newAdjustIds.add(406);
                EventLogger.logEvent("manlook_android_video","v_savewith_face_retouch_texture","1.0");
            }
            if (!newAdjustIds.contains(402)&& segment.editInfo.eyebagIntensity > 0f) {
                newAdjustIds.add(402);
                EventLogger.logEvent("manlook_android_video","v_savewith_face_retouch_eyebags","1.0");
            }
            if (!newAdjustIds.contains(403)&& segment.editInfo.nasolabialIntensity > 0f) {
                newAdjustIds.add(403);
                EventLogger.logEvent("manlook_android_video","v_savewith_face_retouch_nasolabial","1.0");
            }
            if (!newAdjustIds.contains(407)&& segment.editInfo.matteIntensity > 0f) {
                newAdjustIds.add(407);
                EventLogger.logEvent("manlook_android_video","v_savewith_face_retouch_matte","1.0");
            }
        }
        boolean hasAdjust = false;
        for (int i = 0; i < CustomDataSettings.maxFace; i++) {
            if (faceCount[i] != 0) {
                hasAdjust = true;
            }
        }
        if (hasAdjust) {
            EventLogger.logEvent("manlook_android_video","v_savewith_face_retouch","1.0");
        }
    }

    /**
     * The multi-face tip can be shown until EditStatus records that it has been shown.
     */
    private boolean canShowMultiFaceTip() {
        return !EditStatus.showedMultiFaceSelect;
    }

    /**
     * Menu 414 alone is routed to the secondary seek bar.
     */
    private boolean isSecondaryMenu(int id) {
        return id == 414;
    }

    /**
     * Menus 413 and 414 suppress the no-face toast; every other menu, and no menu at all, allows
     * it.
     */
    private boolean supportsFaceTip() {
        return !(currentMenu != null &&
                (currentMenu.id == 413 ||
                        currentMenu.id == 414));
    }

    @Override
    public void onEditChanged() {
        // Clicking a selected button runs the deselect branch of its listener, which clears the
        // face rects after an edit.
        if (multiFaceButton.isSelected()) {
            multiFaceButton.callOnClick();
        }
    }

    // Only the most recently scheduled click runs
    private void scheduleAutoClick() {
        // Example: a face tap sets the counter to 3 and schedules a click. If the user presses the
        // button within 500 ms, the counter becomes 4, and the delayed check 3 != 4 drops the
        // automatic click.
        final int count = ++multiFaceClickCount;
        ThreadUtils.runOnUiDelayed(() -> {
            if (isHidden()) return;
            if (count != multiFaceClickCount) return;
            multiFaceButton.callOnClick();
        }, 500L);
    }

    private void scheduleUnselect() {
        // A later call within 500 ms bumps unselectCount, so only the latest call deselects the
        // button and clears the rects.
        final int count = ++unselectCount;
        ThreadUtils.runOnUiDelayed(() -> {
            if (isHidden()) return;
            if (count != unselectCount) return;
            multiFaceButton.setSelected(false);
            activity.getFaceFrameView().setRects(null);
        }, 500L);
    }

    @Override
    public void onPanelHide() {
        // restoreLastStep hands the final local snapshot to the activity before trackRetouchDone
        // reads the pool for its events.
        super.onPanelHide();
        restoreLastStep();
        trackRetouchDone();
    }

    @Override
    public void onTitleChanged(String title) {
        super.onTitleChanged(title);
        // A set collects the event names, so a setting used on several faces is logged once. For
        // nasolabial and matte, both a plain event and one suffixed with the title are logged, and
        // only while the panel is visible.
        Set<String> unlockEvents = new HashSet<>();
        if (isPanelVisible()) {
            List<EditSegment<BeautyEditInfo>> list = SegmentPool.getInstance().getBeautySegmentList();
            for (EditSegment<BeautyEditInfo> segment : list) {
                if (null == segment) continue;
                if (null == segment.editInfo) continue;

                if (segment.editInfo.nasolabialIntensity > 0) {
                    String event1 = "v_paypage_face_retouch_nasolabial_unlock_" + title;
                    String event2 = "v_paypage_face_retouch_nasolabial_unlock";
                    unlockEvents.add(event2);
                    unlockEvents.add(event1);
                }
                if (segment.editInfo.matteIntensity > 0) {
                    String event1 = "v_paypage_face_retouch_matte_unlock_" + title;
                    String event2 = "v_paypage_face_retouch_matte_unlock";
                    unlockEvents.add(event2);
                    unlockEvents.add(event1);
                }
            }
        }
        for (String event : unlockEvents) {
            EventLogger.logEvent("manlook_android_video", event, "1.1");
        }
    }
}
