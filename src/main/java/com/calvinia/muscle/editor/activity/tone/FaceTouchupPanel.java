/*
 * Runs a per-face touch-up panel. A horizontal menu picks one of seven intensity fields of a
 * StereoEditInfo (one-key, brow, nose, mouth, forehead, cheek, jaw), and the shared seek bar
 * writes that field into the live info of the selected face. Each face's info sits in an
 * EditSegment in the shared SegmentPool spanning the whole video and is found by targetIndex.
 * While the panel is open, snapshots of the whole pool go onto a local StepStacker, undo and redo
 * replay them through applyStereoSteps, and on exit the latest snapshot is pushed to the
 * activity's history. Face detection runs on show, on time and frame callbacks and during playback
 * to draw face rectangles and show or hide the multi-face toggle.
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
import com.calvinia.muscle.editor.adapter.DividedMenuListAdapter;
import com.calvinia.muscle.editor.adapter.SingleSelectAdapter;
import com.calvinia.muscle.editor.agreement.MenuConfig;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.detectdata.DetectPointUtils;
import com.calvinia.muscle.editor.manager.CustomDataSettings;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.manager.VipManager;
import com.calvinia.muscle.editor.model.EditSegment;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.EditStep;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.model.SegmentStep;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.model.StereoEditInfo;
import com.calvinia.muscle.editor.util.FaceLandmarks;
import com.calvinia.muscle.editor.util.FrameRateLimiter;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FaceTouchupPanel extends GuidedPanel {
    /**
     * Guide id passed to showGuide for the one-time multi-face selection hint.
     */
    private final int GUIDE_MULTI_FACE_SELECT = 0;

    /**
     * The cancel, done and tutorial buttons come from this panel's layout. The toggle and seek bar
     * are taken from the activity, so onBeforeHide hands them back hidden.
     */
    ImageView cancelButton;
    ImageView doneButton;
    ImageView faceToggleButton;
    SmartRecyclerView menuList;
    AdjustSeekBar intensitySeekBar;

    private List<MenuBean> menuBeans;
    private DividedMenuListAdapter menuAdapter;
    /**
     * Menu whose intensity field the seek bar reads and writes. It is set only by
     * menuSelectListener. While it is null the bar is hidden and setIntensity does nothing.
     */
    private MenuBean selectedMenu;
    /**
     * The same object as the selected face's segment info in SegmentPool, so a write here reaches
     * the pool and the renderer without a separate save step.
     */
    private StereoEditInfo currentEditInfo;
    /**
     * Recomputed by computeMenuUsage: true when a pro menu has a positive intensity on the current
     * face or on any segment and the user is not VIP.
     */
    private boolean proLocked;
    /**
     * Panel-local undo history of whole-pool snapshots, separate from the activity's step history
     * until restoreStepOnExit commits one entry.
     */
    private StepStacker<SegmentStep<StereoEditInfo>> stepStack = new StepStacker<>();
    /**
     * Set once a face rectangle has been passed to onGuideRect, so that handoff happens at most
     * once per panel instance.
     */
    private boolean faceRectsInitialized;
    /**
     * Generation counters for the 500 ms runnables in scheduleFaceClick and scheduleFaceDeselect.
     * A runnable acts only if its counter has not moved since it was scheduled. The toggle click
     * handler also bumps multiFaceClickCount.
     */
    private int multiFaceClickCount;
    private int faceDeselectCount;
    /**
     * Stays -1 until the seek bar reports a user change, and restoreMenuSelection uses that to
     * fall back to the first real menu item.
     */
    private int lastSelectedMenuId = -1; // 记录上次调节的菜单

    public FaceTouchupPanel(EditActivity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_edit_stereo;
    }

    /**
     * Views must exist before the menu list is attached. The initial segment is registered for
     * whichever face EditStatus has selected at inflation time.
     */
    @Override
    protected void onInflated() {
        findViews();
        initMenuList();
        initStereoSegment();
    }

    /**
     * The item width fits 4.5 items across the screen; on a 1080 px screen each item is 240 px.
     * Change animations are turned off because updateMenuUi calls notifyDataSetChanged often, and
     * that would otherwise crossfade items.
     */
    private void initMenuList() {
        menuBeans = new ArrayList<>(9);
        MenuConfig.addTouchupMenus(menuBeans);
        menuAdapter = new DividedMenuListAdapter();
        menuAdapter.setShowPro(true);
        menuAdapter.setItemWidth((int) (ScreenUtils.getScreenWidth() / 4.5f));
        menuAdapter.setItemMarginDp(0);
        menuAdapter.setInterceptor(menuSelectListener);
        menuAdapter.setData(menuBeans);
        menuList.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL));
        ((SimpleItemAnimator) menuList.getItemAnimator()).setSupportsChangeAnimations(false);
        menuList.setAdapter(menuAdapter);
    }

    /**
     * Creates an empty info for the currently selected face and registers a segment from 0 to the
     * editor's full duration. currentEditInfo shares that object, so later seek bar writes land
     * directly in the pool.
     */
    private void initStereoSegment() {
        StereoEditInfo targetInfo = new StereoEditInfo();
        targetInfo.targetIndex = EditStatus.selectedFace;
        currentEditInfo = targetInfo;

        EditSegment<StereoEditInfo> editSegment = new EditSegment<>();
        editSegment.startTime = 0;
        editSegment.endTime = editor.getDuration();
        editSegment.editInfo = currentEditInfo;
        SegmentPool.getInstance().addStereoESegment(editSegment);
    }

    private void findViews() {
        intensitySeekBar = activity.getAdjustSeekBar();
        faceToggleButton = activity.getMultiFaceButton();
        menuList = panelView.findViewById(R.id.rv_stereo_menus);

        cancelButton = panelView.findViewById(R.id.iv_btn_cancel);
        cancelButton.setOnClickListener(v -> activity.backFromSubPanel());
        doneButton = panelView.findViewById(R.id.iv_btn_done);
        doneButton.setOnClickListener(v -> activity.doneSubPanel());
        panelView.findViewById(R.id.iv_btn_tutorial).setOnClickListener(view -> activity.openTutorial(tutorial(), "Touch Up"));
    }

    /**
     * Listeners are bound and face rectangles are set up before detection runs. The entry snapshot
     * is pushed before the user can edit, which gives undo a base state. loadFaceEditInfo runs
     * before restoreMenuSelection so that the selected menu refers to the current face's info.
     */
    @Override
    protected void onShow() {
        super.onShow();
        initFaceRects();
        bindSeekBar();
        bindFaceToggle();
        bindFaceSelectListener();
        setFaceRectVisible(true);
        detectFaces(editor.getCurrentTime());
        updateIntensityBar();
        pushCurrentSnapshot();
        updateUndoRedo();
        updateMenuUi(false);
        updateSaveState(true);
        loadFaceEditInfo();
        restoreMenuSelection();
        reportPageView(false);
    }

    /**
     * 隐藏时执行
     */
    @Override
    protected void onBeforeHide() {
        // Gives the shared toggle and seek bar back hidden and deselected. updateSaveState(false)
        // leaves the stereo filter on only if the pool still holds segments.
        super.onBeforeHide();
        setFaceRectVisible(false);
        faceToggleButton.setSelected(false);
        faceToggleButton.setVisibility(View.INVISIBLE);
        intensitySeekBar.setVisibility(View.INVISIBLE);
        updateSaveState(false);
    }

    /**
     * 绑定调节栏事件
     */
    private void bindSeekBar() {
        intensitySeekBar.setSeekBarListener(seekBarListener);
    }

    /**
     * 绑定人脸切换事件
     */
    private void bindFaceToggle() {
        // The first click selects the toggle, stops playback, resets the view transform and reruns
        // detection, which then draws the rectangles because the toggle is selected. A second
        // click deselects it and clears the rectangles. Bumping multiFaceClickCount also cancels
        // any pending scheduleFaceClick runnable.
        faceToggleButton.setOnClickListener(v -> {
            EventLogger.logEvent("manlook_android_video", "v_subpage_multipleface_click", "1.0");
            multiFaceClickCount++;
            if (!faceToggleButton.isSelected()) {
                faceToggleButton.setSelected(true);
                activity.stopPlayback();
                activity.resetTransform();
                detectFaces(editor.getCurrentTime());
            } else {
                faceToggleButton.setSelected(false);
                activity.getFaceFrameView().setRects(null);
            }
        });
    }

    /**
     * 绑定选择人脸事件
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindFaceSelectListener() {
        // Every tap, including a tap on the already selected face or a negative index, schedules a
        // simulated toggle click 500 ms later. A tap on a different face also switches the
        // selection, reloads that face's info, syncs the bar and menu, and pushes a snapshot so
        // undo can return to the earlier face.
        activity.getFaceFrameView().setRectSelectListener(faceIndex -> {
            scheduleFaceClick();
            // 判断是否切换人脸
            if (faceIndex >= 0 && EditStatus.selectedFace != faceIndex) {
                activity.stopPlayback();
                EditStatus.selectedFace = faceIndex;
                activity.getFaceFrameView().setSelectRect(faceIndex);
                loadFaceEditInfo();
                updateIntensityBar();
                updateMenuUi(false);
                pushStepSnapshot(); // 保存人脸变化
            }
        });
    }

    /**
     * 重置步骤编辑状态
     */
    private void restoreStepOnExit() {
        // Reads the current local entry before clearing the stack. Nothing is pushed when the
        // stack is empty or its entry is the same object as the activity's latest type-10 step.
        // Otherwise that single entry goes into the activity history, so the panel's intermediate
        // snapshots collapse into one step.
        EditStep lastStep = stepStack.peekCurrent();
        stepStack.clear();
        if (lastStep == null || lastStep == activity.peekStep(10)) {
            return;
        }
        activity.pushStep(lastStep);
    }

    /**
     * Stores instanceCopy(true) copies of every segment rather than the live objects the seek bar
     * keeps changing. The step also records the selected menu id, or 10 when there is no adapter
     * or selection, and the selected face; undo and redo use both to reselect the menu and face.
     */
    private void pushStepSnapshot() {
        // 生成一个虚拟步骤
        List<EditSegment<StereoEditInfo>> list = SegmentPool.getInstance().getStereoSegmentList();
        List<EditSegment<StereoEditInfo>> rtList = new ArrayList<>(list.size());
        for (EditSegment<StereoEditInfo> editSegment : list) {
            rtList.add(editSegment.instanceCopy(true));
        }
        int menuId = menuAdapter != null && menuAdapter.getSelected() != null ? menuAdapter.getSelected().id : 10;
        SegmentStep<StereoEditInfo> step = new SegmentStep<>(10, menuId, rtList, EditStatus.selectedFace);
        stepStack.push(step);
        updateUndoRedo();
    }

    /**
     * Makes the live pool match a snapshot while keeping the segment objects. Each live segment
     * takes a copy of the snapshot info with the same targetIndex. Faces missing from the
     * snapshot, or every face when step is null, are reset to an empty info that keeps their
     * index. Example: the pool has faces 0 and 1 and the snapshot holds only face 0 with brow 0.4,
     * so face 0 gets brow 0.4 and face 1 is zeroed. Faces found only in the snapshot are not
     * added. currentEditInfo is repointed because its old object has left the pool.
     */
    private void applyStereoSteps(SegmentStep<StereoEditInfo> step) {
        List<EditSegment<StereoEditInfo>> list = SegmentPool.getInstance().getStereoSegmentList();
        for (EditSegment<StereoEditInfo> segment : list) {
            boolean hasTarget = false;
            if (step != null && step.segments != null) {
                for (EditSegment<StereoEditInfo> otherSegment : step.segments) {
                    StereoEditInfo otherInfo = otherSegment.editInfo;
                    StereoEditInfo targetInfo = segment.editInfo;
                    if (otherInfo.targetIndex == targetInfo.targetIndex) {
                        hasTarget = true;
                        // 线段的editInfo被step中的相同编辑信息替换
                        segment.editInfo = otherInfo.instanceCopy();
                    }
                }
            }
            if (!hasTarget) {
                int selectedFace = segment.editInfo.targetIndex;
                segment.editInfo = new StereoEditInfo();
                segment.editInfo.targetIndex = selectedFace;
            }
            // 修改currentEditInfo为对应的editInfo
            if (currentEditInfo.targetIndex == segment.editInfo.targetIndex) {
                currentEditInfo = segment.editInfo;
            }
        }
        // The face switches before loadFaceEditInfo, so currentEditInfo ends on the snapshot's
        // face. The filter then stays enabled while the panel is visible or while any segment
        // remains.
        selectFaceFromStep(step); // 切换人脸选中
        loadFaceEditInfo();
        updateSaveState(isPanelVisible());

        requestRender();
    }

    private void pushCurrentSnapshot() {
        pushStepSnapshot();
    }

    private void loadFaceEditInfo() {
        // 加载faceIndex对应的参数
        // 根据选中人脸的索引加载，确保选中人脸和当前的编辑信息editInfo是相同的
        EditSegment<StereoEditInfo> segment = SegmentPool.getInstance().findStereoESegment(EditStatus.selectedFace);
        StereoEditInfo info;
        if (segment != null && segment.editInfo != null) {
            info = segment.editInfo;
        } else {
            // 找不到时创建新的线段
            info = new StereoEditInfo();
            info.targetIndex = EditStatus.selectedFace;
            segment = new EditSegment<>();
            segment.startTime = 0;
            segment.endTime = editor.getDuration();
            segment.editInfo = info;
            SegmentPool.getInstance().addStereoESegment(segment);
        }
        // After either branch, the pool holds a segment for the selected face and currentEditInfo
        // is that segment's live info.
        currentEditInfo = info;
    }

    /**
     * A null step means face 0, and nothing happens when the face already matches. When the panel
     * is hidden, only the global index changes. When it is visible, playback stops and the toggle
     * is selected so detectFaces draws the rectangles with the new face highlighted. A tip then
     * shows the face number plus one (owner 2 appears as 3), and scheduleFaceDeselect clears the
     * rectangles 500 ms later.
     */
    private void selectFaceFromStep(SegmentStep<StereoEditInfo> segmentStep) {
        // 加载人脸选择
        int owner = segmentStep != null ? segmentStep.person : 0;
        if (owner == EditStatus.selectedFace) {
            return;
        }
        if (!isPanelVisible()) {
            EditStatus.selectedFace = owner;
            return;
        }
        activity.stopPlayback();
        activity.resetTransform();
        EditStatus.selectedFace = owner;
        faceToggleButton.setSelected(true);
        detectFaces(editor.getCurrentTime());
        String str = String.format(getString2(R.string.switch_face), owner + 1);
        activity.showTip(true, str);
        scheduleFaceDeselect();
    }

    /**
     * 刷新菜单使用状态
     */
    private void refreshMenuUi() {
        updateMenuUi(false);
    }

    /**
     * 更新菜单及功能的使用状态
     */
    private void updateMenuUi(boolean ignoreBusy) {
        // Usage and lock go to activity.updateMenuUsed under the fixed id 14. With ignoreBusy set,
        // as hidePanel passes, the lock is reported as false whatever proLocked holds. The list
        // redraws only while visible, so it picks up the used flags just written on each MenuBean.
        boolean hasUsed = computeMenuUsage();
        activity.updateMenuUsed(14, hasUsed, proLocked && !ignoreBusy);
        if (menuAdapter != null && isPanelVisible()) {
            menuAdapter.notifyDataSetChanged(); // 更新列表样式
        }
    }

    /**
     * Returns true if any tracked intensity is positive on the current face or on any segment. The
     * per-item used flags reflect only the current face, because the second pass only feeds the
     * result and the lock. Example: face 0 has brow 0.3 and face 1 is selected with all zeros, so
     * the brow item shows unused but the method returns true. Ids outside 1900 to 1906 stay
     * unused. currentEditInfo must be non-null once menuBeans is set.
     */
    private boolean computeMenuUsage() {
        // 先按当前人脸设置menu的used，再检查所有人脸的参数，按功能判断是否加锁
        if (menuBeans == null) {
            return false;
        }
        // Reset on every call, so lowering an intensity to 0 or gaining VIP clears the lock on the
        // next refresh.
        proLocked = false;
        boolean used = false;
        for (MenuBean menuBean : menuBeans) {
            menuBean.used = false;
            switch (menuBean.id) {
                case 1900:
                    menuBean.used = currentEditInfo.oneKeyIntensity > 0.0f; // 当前的
                    break;
                case 1901:
                    menuBean.used = currentEditInfo.browIntensity > 0.0f;
                    break;
                case 1905:
                    menuBean.used = currentEditInfo.cheekIntensity > 0.0f;
                    break;
                case 1904:
                    menuBean.used = currentEditInfo.foreheadIntensity > 0.0f;
                    break;
                case 1906:
                    menuBean.used = currentEditInfo.jawIntensity > 0.0f;
                    break;
                case 1903:
                    menuBean.used = currentEditInfo.mouthIntensity > 0.0f;
                    break;
                case 1902:
                    menuBean.used = currentEditInfo.noseIntensity > 0.0f;
                    break;
            }
            // 检查Pro/已选状态
            if (menuBean.pro && menuBean.used && !VipManager.getInstance().isVip()) {
                proLocked = true;
                String msg = menuBean.innerName;
            }
            if (used || menuBean.used) {
                used = true;
            }
        }

        List<EditSegment<StereoEditInfo>> segments = SegmentPool.getInstance().getStereoSegmentList();
        for (EditSegment<StereoEditInfo> segment : segments) {
            if (segment == null || segment.editInfo == null) {
                continue;
            }
            for (MenuBean menuBean : menuBeans) {
                boolean segmentUse = false;
                switch (menuBean.id) {
                    case 1900:// 一键
                        segmentUse = segment.editInfo.oneKeyIntensity > 0.0f;
                        break;
                    case 1901://眉毛
                        segmentUse = segment.editInfo.browIntensity > 0.0f;
                        break;
                    case 1905://脸颊
                        segmentUse = segment.editInfo.cheekIntensity > 0.0f;
                        break;
                    case 1904:// 前额
                        segmentUse = segment.editInfo.foreheadIntensity > 0.0f;
                        break;
                    case 1906:// 下颌
                        segmentUse = segment.editInfo.jawIntensity > 0.0f;
                        break;
                    case 1903://嘴形
                        segmentUse = segment.editInfo.mouthIntensity > 0.0f;
                        break;
                    case 1902:// 鼻子
                        segmentUse = segment.editInfo.noseIntensity > 0.0f;
                        break;
                }
                if (used || segmentUse) {
                    used = true;
                }
                // 检查Pro/已选状态
                if (!proLocked && segmentUse && menuBean.pro && !VipManager.getInstance().isVip()) {
                    proLocked = true;
                    String msg = menuBean.innerName;
                }
            }
        }
        // segments 遍历完以后再判断
        return used;
    }

    /**
     * Scales the selected field (0 to 1) to the bar's range and truncates it: 0.37 on a max of 100
     * gives 37. With no menu the bar is hidden; with no info it is set to 0 through
     * setProgressInternal.
     */
    private void updateIntensityBar() {
        if (selectedMenu == null) {
            intensitySeekBar.setVisibility(View.INVISIBLE);
            return;
        }
        intensitySeekBar.setVisibility(View.VISIBLE);
        if (currentEditInfo == null) {
            intensitySeekBar.setProgressInternal(0, false);
            return;
        }
        int intensity = (int) (getIntensity(currentEditInfo) * intensitySeekBar.getMax());
        intensitySeekBar.setProgress(intensity);
    }

    /**
     * Requires selectedMenu to be non-null. An id outside the seven handled cases returns 0.
     */
    private float getIntensity(StereoEditInfo currentEditInfo) {
        float intensity = 0f;
        switch (selectedMenu.id) {
            case 1900:
                intensity = currentEditInfo.oneKeyIntensity;
                break;
            case 1901:
                intensity = currentEditInfo.browIntensity;
                break;
            case 1905:
                intensity = currentEditInfo.cheekIntensity;
                break;
            case 1904:
                intensity = currentEditInfo.foreheadIntensity;
                break;
            case 1906:
                intensity = currentEditInfo.jawIntensity;
                break;
            case 1903:
                intensity = currentEditInfo.mouthIntensity;
                break;
            case 1902:
                intensity = currentEditInfo.noseIntensity;
                break;
        }
        return intensity;
    }

    /**
     * While the panel is open, the activity's undo and redo buttons follow only this panel's local
     * stack.
     */
    private void updateUndoRedo() {
        activity.setUndoRedoEnabled(stepStack.hasPrev(), stepStack.hasNext());
    }

    /**
     * Keeps the stereo filter enabled while the panel shows, and afterwards only while the pool
     * holds at least one segment. Segments whose intensities are all zero still count.
     */
    private void updateSaveState(boolean show) {
        layer.getStereoFilter().setEnabled(show || !SegmentPool.getInstance().getStereoSegmentList().isEmpty());
    }

    private void setFaceRectVisible(boolean visible) {
        activity.getFaceFrameView().setVisibility(visible ? View.VISIBLE : View.GONE);
        activity.getFaceFrameView().setFace(true);
        if (!visible) {
            // 隐藏时关闭人脸框
            activity.getFaceFrameView().setRects(null);
        }
    }

    /**
     * Writes into the live info of the selected face, and requestRender then shows it without a
     * separate apply step. One-key (1900) delegates to setAllIntensity only when the value
     * differs, so a repeated callback at the same value leaves per-feature values alone. Only user
     * changes update lastSelectedMenuId.
     */
    private void setIntensity(float intensity, boolean userChanged) {
        if (selectedMenu == null || currentEditInfo == null) {
            return;
        }
        switch (selectedMenu.id) {
            case 1900://一键
                if (currentEditInfo.oneKeyIntensity != intensity) {
                    currentEditInfo.setAllIntensity(intensity);
                }
                break;
            case 1901:
                currentEditInfo.browIntensity = intensity;
                break;
            case 1905:
                currentEditInfo.cheekIntensity = intensity;
                break;
            case 1904://前额
                currentEditInfo.foreheadIntensity = intensity;
                break;
            case 1906://下颌
                currentEditInfo.jawIntensity = intensity;
                break;
            case 1903://嘴形
                currentEditInfo.mouthIntensity = intensity;
                break;
            case 1902://鼻子
                currentEditInfo.noseIntensity = intensity;
                break;
        }
        if (userChanged) {
            lastSelectedMenuId = selectedMenu.id;
        }
        requestRender();
    }

    /**
     * Does nothing when a menu is already chosen. Otherwise it selects the first item whose id is
     * positive, skipping ids of 0 or below, after scrolling the list to its start.
     */
    private void selectFirstMenu() {
        if (selectedMenu != null) {
            return;
        }
        // 默认选中第一项
        for (int i = 0; i < menuBeans.size(); i++) {
            if (menuBeans.get(i).id > 0) {
                menuList.scrollToPosition(0); // 第一个正常项
                menuAdapter.callSelectPosition(i);
                break;
            }
        }
    }

    /**
     * 重新选中上一个菜单
     */
    private void selectMenuById() {
        // If no item carries the remembered id, nothing is selected and selectedMenu keeps its
        // earlier value.
        for (MenuBean menuBean : menuBeans) {
            if (menuBean.id == lastSelectedMenuId) {
                menuAdapter.selectItem(menuBean);
                break;
            }
        }
    }

    /**
     * Reopening the panel returns to the menu the user last adjusted by hand; before any such
     * change it falls back to the first item with a positive id.
     */
    private void restoreMenuSelection() {
        if (lastSelectedMenuId != -1) {
            selectMenuById();
        } else {
            selectFirstMenu();
        }
    }

    /**
     * The EditStatus flag is set before the guide is shown, so later calls return early once it
     * reads as set. The rectangles are drawn with the selected face highlighted and the toggle is
     * marked selected to match them.
     */
    private void showMultiFaceHint(float[] facePoints) {
        if (EditStatus.showedMultiFaceSelect) {
            return;
        }
        EditStatus.setShowedMultiFaceSelect();
        activity.stopPlayback();
        activity.resetTransform();
        activity.getFaceFrameView().setSelectRect(EditStatus.selectedFace);
        activity.getFaceFrameView().setRects(FaceLandmarks.getScaledRects(facePoints));
        showGuide(GUIDE_MULTI_FACE_SELECT, getString2(R.string.choose_face_tip));
        faceToggleButton.setSelected(true);
    }

    /**
     * Keeps retrying, including on every detectFaces call, until FaceLandmarks returns rectangles.
     * The first rectangle then goes to onGuideRect and the flag stops further attempts.
     */
    private void initFaceRects() {
        if (faceRectsInitialized || editor == null) {
            return;
        }
        float[] facePoints = DetectPointUtils.getFacePoints(editor.getCurrentTime());
        RectF[] faceRects = FaceLandmarks.getScaledRects(facePoints);
        if (faceRects == null) return;
        faceRectsInitialized = true;
        onGuideRect(faceRects[0]);
    }

    /**
     * Skipped entirely while guideActive. Otherwise the first value of the point array decides the
     * branch. Exactly 0 asks for the no-face toast unless a guide is showing. Above 1.0 shows the
     * toggle, draws the rectangles if the toggle is selected, and offers the one-time hint.
     * Anything else, or null points, hides the toggle and rectangles. Example: a first value of
     * 1.0 hides the toggle and shows no toast.
     */
    private void detectFaces(long time) {
        if (guideActive) {
            return;
        }
        float[] points = DetectPointUtils.getFacePoints(time);
        boolean hasFace = points != null && points[0] > 1.0f;
        boolean noFace = points != null && points[0] == 0.0f;
        activity.showToastDefault(noFace && !activity.isGuideShowing(), getString2(R.string.no_face_tip));

        initFaceRects();
        if (!hasFace) {
            hideView(faceToggleButton);
            activity.getFaceFrameView().setRects(null);
        } else {
            clearGuiding();
            faceToggleButton.setVisibility(View.VISIBLE);
            if (faceToggleButton.isSelected()) {
                activity.getFaceFrameView().setSelectRect(EditStatus.selectedFace);
                activity.getFaceFrameView().setRects(FaceLandmarks.getScaledRects(points));
            }
            showMultiFaceHint(points);
        }
    }

    /**
     * Only while visible, collects two keys for each field in use on any face: a generic key and
     * one suffixed with the title. The set drops duplicates, so several faces using the same field
     * log each key once. The fields checked are one-key, mouth, forehead, cheek and jaw.
     */
    @Override
    public void onTitleChanged(String title) {
        super.onTitleChanged(title);
        Set<String> keySet = new HashSet<>();
        if (isPanelVisible()) {
            List<EditSegment<StereoEditInfo>> list = SegmentPool.getInstance().getStereoSegmentList();
            for (EditSegment<StereoEditInfo> segment : list) {
                if (segment == null || segment.editInfo == null) {
                    continue;
                }
                if (segment.editInfo.oneKeyIntensity > 0) {
                    String event = "v_paypage_face_touchup" + "_auto_unlock" + "_" + title;
                    keySet.add("v_paypage_face_touchup" + "_auto_unlock");
                    keySet.add(event);
                }
                if (segment.editInfo.mouthIntensity > 0) {
                    String event = "v_paypage_face_touchup" + "_lips_unlock" + "_" + title;
                    keySet.add("v_paypage_face_touchup" + "_lips_unlock");
                    keySet.add(event);
                }
                if (segment.editInfo.foreheadIntensity > 0) {
                    String event = "v_paypage_face_touchup" + "_forehead_unlock" + "_" + title;
                    keySet.add("v_paypage_face_touchup" + "_forehead_unlock");
                    keySet.add(event);
                }
                if (segment.editInfo.cheekIntensity > 0) {
                    String event = "v_paypage_face_touchup" + "_cheek_unlock" + "_" + title;
                    keySet.add("v_paypage_face_touchup" + "_cheek_unlock");
                    keySet.add(event);
                }
                if (segment.editInfo.jawIntensity > 0) {
                    String event = "v_paypage_face_touchup" + "_jaw_unlock" + "_" + title;
                    keySet.add("v_paypage_face_touchup" + "_jaw_unlock");
                    keySet.add(event);
                }
            }
        }
        for (String event : keySet) {
            EventLogger.logEvent("manlook_android_video", event, "1.1");
        }
    }

    public Tutorials tutorial() {
        return Tutorials.TOUCH_UP;
    }

    /**
     * In ConstraintLayout, width -1 is MATCH_PARENT and a bottomToBottom of 0 is PARENT_ID. The
     * panel therefore spans the container's width, at panelHeight, pinned to its bottom edge.
     */
    @Override
    protected void createPanelView() {
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(-1, panelHeight);
        lp.bottomToBottom = 0; // ParentId
        activity.getPanelContainer().addView(panelView, lp);
    }

    /**
     * Returns proLocked as left by the last computeMenuUsage call.
     */
    @Override
    public boolean canGoBack() {
        return proLocked;
    }

    /**
     * The stereo filter is disabled while a finger is down and re-enabled on release, so pressing
     * the preview shows the frame without the effect.
     */
    @Override
    public void onTouch(MotionEvent event) {
        if (layer == null) {
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            layer.getStereoFilter().setEnabled(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            layer.getStereoFilter().setEnabled(true);
        }
    }

    /**
     * Recomputes usage and the lock, which reads VipManager again, so a VIP state that changed
     * while paused is reflected.
     */
    @Override
    public void onResume() {
        if (hasPanelView()) {
            refreshMenuUi();
        }
    }

    /**
     * Detection during playback is thinned by FrameRateLimiter.alternateB() and posted to the UI
     * thread. Visibility and activity state are checked again there because they can change before
     * the post runs.
     */
    @Override
    public void onPlayback(long startMs, long endMs, long stepMs, long totalMs) {
        if (!FrameRateLimiter.alternateB() && isPanelVisible() && !isActivityUnavailable()) {
            ThreadUtils.runOnUiThread(() -> {
                if (isActivityUnavailable() || !isPanelVisible()) {
                    return;
                }
                detectFaces(startMs);
            });
        }
    }

    @Override
    public void onDone() {
        if (isPanelVisible() && isActivityUnavailable()) {
        }
    }

    /**
     * Detection for the reported time is posted to the UI thread, after the same visibility and
     * activity checks.
     */
    @Override
    public void onTime(long time) {
        if (isActivityUnavailable() || !isPanelVisible()) {
            return;
        }
        ThreadUtils.runOnUiThread(() -> detectFaces(time));
    }

    /**
     * Runs only while paused and visible. Detection uses the editor's current time rather than the
     * passed one, and the superclass callback is skipped whenever the early return is taken.
     */
    @Override
    public void onFrame(long time, int frame) {
        if (!isPanelVisible() || editor == null || editor.isPlaying()) {
            return;
        }
        detectFaces(editor.getCurrentTime());
        super.onFrame(time, frame);
    }

    /**
     * When hidden, a change between type-10 steps, or to no next step, replays the next step into
     * the pool; a null next step zeroes every face. When visible, the global step is ignored and
     * the local stack moves back one, so undo walks the panel's own snapshots. A null prev()
     * result resets every face, and the menu is reselected from the step's menuId.
     */
    @Override
    public void onStepChanged(EditStep currStep, EditStep nextStep) {
        if (!isPanelVisible()) {
            if ((currStep != null && currStep.editType == 10)
                    & (nextStep == null || nextStep.editType == 10)) {
                applyStereoSteps((SegmentStep<StereoEditInfo>) nextStep);
                refreshMenuUi();
            }
            return;
        }
        SegmentStep<StereoEditInfo> last = stepStack.prev();
        applyStereoSteps(last);
        updateUndoRedo();
        refreshMenuUi();
        updateIntensityBar();
        // 选中上一步的菜单项
        if (last != null) {
            menuAdapter.selectByIdNotify(last.menuId, false);
        }
    }

    /**
     * Redo counterpart of onStepChanged, acting only for null or type-10 steps. When visible it
     * moves forward on the local stack and reselects the step's menu; when hidden it applies the
     * given step straight to the pool.
     */
    @Override
    public void onStepApplied(EditStep step) {
        if (step == null || step.editType == 10) {
            if (isPanelVisible()) {
                SegmentStep<StereoEditInfo> next = stepStack.next();
                applyStereoSteps(next);
                updateUndoRedo();
                refreshMenuUi();
                updateIntensityBar();
                if (next != null) {
                    menuAdapter.selectByIdNotify(next.menuId, false);
                }
            } else {
                applyStereoSteps((SegmentStep<StereoEditInfo>) step);
                refreshMenuUi();
            }
        }
    }

    /**
     * Restores the pool from the activity's latest type-10 step, and every face is zeroed when
     * there is none. It then empties the local stack and reports usage with the lock flag
     * suppressed.
     */
    @Override
    public void hidePanel() {
        super.hidePanel();
        // Back时需要回退到最近的编辑步骤
        EditStep step = activity.peekStep(10);
        applyStereoSteps((SegmentStep<StereoEditInfo>) step);
        stepStack.clear();
        updateMenuUi(true);
        EventLogger.logEvent("manlook_android_video", "v_face_touchup_back", "1.0");
    }

    /**
     * Commits the panel's latest snapshot to the activity history, then logs done events from the
     * pool as it now stands.
     */
    @Override
    public void onPanelHide() {
        super.onPanelHide();
        restoreStepOnExit();
        trackDoneEvents();
    }

    /**
     * Logs each feature once if any face has a positive intensity for it. For example, two faces
     * with nose 0.2 produce one nose event. menuIdSet is a list used as a set through contains.
     * Infos whose targetIndex is not below CustomDataSettings.maxFace are skipped. A summary event
     * follows when any feature was found.
     */
    @Override
    public void onDestroy() {
        if (!hasPanelView()) {
            return;
        }

        List<EditSegment<StereoEditInfo>> list = SegmentPool.getInstance().getStereoSegmentList();
        List<StereoEditInfo> editInfoList = new ArrayList<>();
        for (EditSegment<StereoEditInfo> editSegment : list) {
            editInfoList.add(editSegment.editInfo);
        }
        if (editInfoList.isEmpty()) {
            return;
        }

        List<Integer> menuIdSet = new ArrayList<>(8);//同一功能在多个线段中只统计一次
        int[] strengthCountArr = new int[CustomDataSettings.maxFace];
        for (StereoEditInfo info : editInfoList) {
            if (info.targetIndex >= strengthCountArr.length) {
                continue;
            }
            strengthCountArr[info.targetIndex]++;
            if (!menuIdSet.contains(1900) && info.oneKeyIntensity > 0) {
                EventLogger.logEvent("manlook_android_video", "v_savewith_face_touchup" + "_auto", "1.0");
                menuIdSet.add(1900);
            }
            if (!menuIdSet.contains(1901) && info.browIntensity > 0) {
                menuIdSet.add(1901);
                EventLogger.logEvent("manlook_android_video", "v_savewith_face_touchup" + "_brow", "1.0");
            }
            if (!menuIdSet.contains(1902) && info.noseIntensity > 0) {
                menuIdSet.add(1902);
                EventLogger.logEvent("manlook_android_video", "v_savewith_face_touchup" + "_nose", "1.0");
            }
            if (!menuIdSet.contains(1903) && info.mouthIntensity > 0) {
                menuIdSet.add(1903);
                EventLogger.logEvent("manlook_android_video", "v_savewith_face_touchup" + "_lips", "1.0");
            }
            if (!menuIdSet.contains(1904) && info.foreheadIntensity > 0) {
                menuIdSet.add(1904);
                EventLogger.logEvent("manlook_android_video", "v_face_touchup_donewith" + "_forehead", "1.0");
            }
            if (!menuIdSet.contains(1905) && info.cheekIntensity > 0) {
                menuIdSet.add(1905);
                EventLogger.logEvent("manlook_android_video", "v_face_touchup_donewith" + "_cheek", "1.0");
            }
            if (!menuIdSet.contains(1906) && info.jawIntensity > 0) {
                menuIdSet.add(1906);
                EventLogger.logEvent("manlook_android_video", "v_face_touchup_donewith" + "_jaw", "1.0");
            }
        }
        if (!menuIdSet.isEmpty()) {
            EventLogger.logEvent("manlook_android_video", "v_savewith_face_touchup", "1.0");
        }
    }

    @Override
    public void onTimeChanged(long time) {
        if (isPanelVisible() && isActivityUnavailable()) {
        }
    }

    /**
     * Every selection, whether by user tap or by code, sets selectedMenu, syncs the bar and logs a
     * click event. User taps bring the item into view with smartShow; other selections center it
     * with scrollToMiddleQuickly.
     */
    private final SingleSelectAdapter.SelectInterceptor<MenuBean> menuSelectListener = (index, menuBean, userTap) -> {
        if (userTap) {
            menuList.smartShow(index);
        } else {
            menuList.scrollToMiddleQuickly(index);
        }
        selectedMenu = menuBean;
        EventLogger.logEvent("manlook_android_video", "v_face_touchup_click" + "_" + menuBean.innerName, "1.0");
        updateIntensityBar();
        return true;
    };
    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar adjustSeekBar, int progress, boolean userChanged) {
            // progress / max gives the 0 to 1 value; 45 of 100 becomes 0.45. Live updates render
            // immediately, but no snapshot is pushed until tracking stops.
            setIntensity(progress * 1.0f / adjustSeekBar.getMax(), userChanged);
        }

        // Playback stops when either currentEditInfo or editor is non-null. setAdjusting(true)
        // stays set until onTrackingStopped clears it.
        @Override
        public void onTrackingStarted(AdjustSeekBar adjustSeekBar) {
            activity.setAdjusting(true);
            if (currentEditInfo != null) {
                activity.stopPlayback();
            } else if (editor != null) {
                activity.stopPlayback();
            }
        }

        // Releasing the bar commits the change: the final value is written again as a user change,
        // exactly one snapshot is pushed per drag rather than per progress tick, and the menu
        // state refreshes. Without an info, the bar snaps back to 0 and nothing is pushed.
        @Override
        public void onTrackingStopped(AdjustSeekBar adjustSeekBar) {
            activity.setAdjusting(false);
            if (currentEditInfo == null) {
                adjustSeekBar.setProgressInternal(0, false);
                return;
            }
            setIntensity((float) adjustSeekBar.getProgress() / adjustSeekBar.getMax(), true);
            pushStepSnapshot();
            refreshMenuUi();
        }
    };

    /**
     * Debounces face taps. Each call takes a new generation number, and 500 ms later simulates a
     * toggle click only if no tap or toggle click has bumped the counter since. Example: taps at 0
     * ms and 300 ms leave only the second runnable live, and it fires at 800 ms.
     */
    private void scheduleFaceClick() {
        multiFaceClickCount++;
        final int index = multiFaceClickCount;
        ThreadUtils.runOnUiThreadDelayed(() -> {
            if (!isPanelVisible() || isActivityUnavailable() || index != multiFaceClickCount) {
                return;
            }
            faceToggleButton.callOnClick();
        }, 500);
    }

    /**
     * 延迟隐藏人脸选择器
     */
    private void scheduleFaceDeselect() {
        // Uses the same generation scheme as scheduleFaceClick with its own counter, so another
        // face switch within 500 ms restarts the delay.
        faceDeselectCount++;
        final int index = faceDeselectCount;
        ThreadUtils.runOnUiThreadDelayed(() -> {
            if (!isPanelVisible() || isActivityUnavailable() || index != faceDeselectCount) {
                return;
            }
            faceToggleButton.setSelected(false);
            activity.getFaceFrameView().setRects(null);
        }, 500);
    }

    /**
     * The done event is logged on every call. Per-feature events follow once each across all
     * faces, with the same face-index bound as onDestroy, and two summary events are logged when
     * any feature is in use.
     */
    private void trackDoneEvents() {
        EventLogger.logEvent("manlook_android_video", "v_face_touchup_done", "1.0");

        List<EditSegment<StereoEditInfo>> list = SegmentPool.getInstance().getStereoSegmentList();
        List<StereoEditInfo> editInfoList = new ArrayList<>();
        for (EditSegment<StereoEditInfo> editSegment : list) {
            editInfoList.add(editSegment.editInfo);
        }
        if (editInfoList.isEmpty()) {
            return;
        }

        List<Integer> menuIdSet = new ArrayList<>(8);//同一功能在多个线段中只统计一次
        int[] strengthCountArr = new int[CustomDataSettings.maxFace];
        for (StereoEditInfo info : editInfoList) {
            if (info.targetIndex >= strengthCountArr.length) {
                continue;
            }
            strengthCountArr[info.targetIndex]++;
            if (!menuIdSet.contains(1900) && info.oneKeyIntensity > 0) {
                EventLogger.logEvent("manlook_android_video", "v_face_touchup_donewith" + "_auto", "1.0");
                menuIdSet.add(1900);
            }
            if (!menuIdSet.contains(1901) && info.browIntensity > 0) {
                menuIdSet.add(1901);
                EventLogger.logEvent("manlook_android_video", "v_face_touchup_donewith" + "_brow", "1.0");
            }
            if (!menuIdSet.contains(1902) && info.noseIntensity > 0) {
                menuIdSet.add(1902);
                EventLogger.logEvent("manlook_android_video", "v_face_touchup_donewith" + "_nose", "1.0");
            }
            if (!menuIdSet.contains(1903) && info.mouthIntensity > 0) {
                menuIdSet.add(1903);
                EventLogger.logEvent("manlook_android_video", "v_face_touchup_donewith" + "_lips", "1.0");
            }
            if (!menuIdSet.contains(1904) && info.foreheadIntensity > 0) {
                menuIdSet.add(1904);
                EventLogger.logEvent("manlook_android_video", "v_face_touchup_donewith" + "_forehead", "1.0");
            }
            if (!menuIdSet.contains(1905) && info.cheekIntensity > 0) {
                menuIdSet.add(1905);
                EventLogger.logEvent("manlook_android_video", "v_face_touchup_donewith" + "_cheek", "1.0");
            }
            if (!menuIdSet.contains(1906) && info.jawIntensity > 0) {
                menuIdSet.add(1906);
                EventLogger.logEvent("manlook_android_video", "v_face_touchup_donewith" + "_jaw", "1.0");
            }
        }
        if (!menuIdSet.isEmpty()) {
            EventLogger.logEvent("manlook_android_video", "v_face_touchup_donewithedit", "1.0");
            EventLogger.logEvent("manlook_android_video", "v_subpage_donewithedit", "1.0");
        }

    }
}
