/*
 * Runs the body-slimming sub-panel of the video editor. Each body index has one slim segment in
 * SegmentPool, and slimEditInfo points at the editInfo of the selected body's segment, so seek-bar
 * and drag edits write straight into the pool. The menu chooses either an auto mode (menu ids
 * 1200–1203, kept in autoMode) or manual mode 1204, whose rectangle, angle and intensity go into
 * the last ManualSlimInfo. Each committed change snapshots every slim segment into a type-3
 * SegmentStep on a local StepStacker, and undo and redo replay those snapshots through
 * applySegmentStep. When the panel closes, the stack's current step goes to the activity's history
 * unless it is the same step the panel started from.
 */
package com.calvinia.muscle.editor.activity.tone;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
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
import com.calvinia.muscle.editor.model.SlimEditInfo;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.util.FaceLandmarks;
import com.calvinia.muscle.editor.util.FrameRateLimiter;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.render.util.FloatUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.manualadjust.ManualAdjustView2;
import com.calvinia.muscle.editor.view.manualadjust.TwoFingerGestureView;
import com.calvinia.muscle.editor.view.manualadjust.ViewTransform;
import com.calvinia.muscle.editor.view.manualadjust.WarpGrid;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 瘦身面板。
 *
 * 管理瘦身功能的 UI 交互：菜单切换、强度调节、手动调整控制框和多人像选择，
 * 并维护 slimEditInfo 数据与撤销、重做步骤。
 */
public class WaistEditPanel extends GuidedPanel {

    /**
     * Root of the inflated layout, cast in bindViews, so the layout file must have a
     * ConstraintLayout as its root.
     */
    ConstraintLayout panelLayout;

    /**
     * The seek bar, overlay container and multi-body button belong to the activity, not to this
     * panel, so their listeners and visibility are set on show and reset on hide.
     */
    AdjustSeekBar seekBar;
    FrameLayout previewContainer;
    ImageView multiBodyButton;
    ImageView cancelButton;
    ImageView doneButton;
    SmartRecyclerView menuRecyclerView;

    /**
     * After loadSegmentForBody or applySegmentStep this is the very object held by the pool
     * segment whose targetIndex is EditStatus.selectedBody, so mutating it needs no write-back.
     */
    private SlimEditInfo slimEditInfo; // 当前选中人像的瘦身数值
    private List<MenuBean> menuBeans;
    private DividedMenuListAdapter menuAdapter;
    private MenuBean selectedMenu;
    /**
     * Set by updateMenuUsedFlags when any body uses a pro menu while the user is not VIP; read by
     * canGoBack and updateBottomStateWith.
     */
    private boolean hasProMenu;
    /**
     * Each delayed action captures the incremented value and runs only if the counter has not
     * moved since, so only the newest of several quick requests acts; a real button click also
     * increments this, cancelling a pending scheduled click.
     */
    private int multiBodyClickSeq;
    private int deselectClickSeq;
    /**
     * Created once and added on top of the preview; it is visible only while the manual menu 1204
     * is selected.
     */
    private ManualAdjustView2 controlView;

    /**
     * Panel-local undo history, seeded in onShow from the activity's current type-3 step and
     * cleared when the panel hides.
     */
    private StepStacker<SegmentStep<SlimEditInfo>> stepStacker = new StepStacker<>();

    public WaistEditPanel(EditActivity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_edit_waist;
    }

    @Override
    protected void onInflated() {
        // bindViews must run first because initControlView reads previewContainer;
        // createDefaultSlimInfo runs while selectedMenu is still null, so the new info gets the
        // auto mode of menu 1203, which is mode 1.
        bindViews();// 绑定 XML 中的 View 组件
        initControlView();// 初始化手动调节的画布
        initMenus();// 初始化菜单选项（自动强度、手动调整）
        createDefaultSlimInfo();// 初始化默认的数据模型
    }

    @Override
    protected void onShow() {
        // Order matters: the selected body's segment is loaded before refreshAfterStep reads it,
        // and pushInitialStep seeds the stack with the activity's step so undo can return to the
        // entry state. selectDefaultMenu then fires the menu interceptor, and the second
        // loadSegmentForBody rebinds slimEditInfo to the pool segment of the current selected
        // body.
        super.onShow();
        setSeekBarEnabled(true);
        updateGuidelines();
        setupMultiBodyButton();
        setupRectSelectListener();
        setRectsVisible(true);
        updateRects(editor.getCurrentTime());
        loadSegmentForBody();
        refreshAfterStep();
        pushInitialStep();
        updateUndoRedo();
        updateBottomStateWith(false);
        refreshHasEdit(true);
        selectDefaultMenu();
        loadSegmentForBody();
        reportPageView(true);
    }

    // 绑定 XML 中的 View 组件
    private void bindViews() {
        // The same view is reached through both names; panelView is the inflated layout.
        panelLayout = (ConstraintLayout) panelView;

        seekBar = activity.getAdjustSeekBar();
        previewContainer = activity.getOverlayLayout();
        multiBodyButton = activity.getMultiBodyButton();

        menuRecyclerView = panelLayout.findViewById(R.id.rv_slim_menus);

        cancelButton = panelView.findViewById(R.id.iv_btn_cancel);
        doneButton = panelView.findViewById(R.id.iv_btn_done);
        cancelButton.setOnClickListener(v -> activity.backFromSubPanel());
        doneButton.setOnClickListener(v -> activity.doneSubPanel());
        panelView.findViewById(R.id.iv_btn_tutorial).setOnClickListener(v -> activity.openTutorial(getTutorial(), "Waist"));
    }

    // 初始化手动调节的画布
    private void initControlView() {
        // Guards against adding a second overlay if inflation runs again.
        if (controlView == null) {
            controlView = new ManualAdjustView2(activity, new ViewTransform());
            // Width and height of -1 are MATCH_PARENT, so the overlay covers the whole preview
            // container.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
            // Starts hidden; updateControlVisibility shows it only for the manual menu.
            controlView.setVisibility(View.INVISIBLE);
            controlView.setViewSize(previewContainer.getWidth(), previewContainer.getHeight());
            previewContainer.addView(controlView, lp);
            controlView.setControlListener(controlListener);
            Size videoSize = activity.getPreviewSize();
            // Centers the preview inside the container. For example, a 1080x1920 container and a
            // 1080x1440 preview give top 240, bottom 1680, left 0 and right 1080.
            float top = (previewContainer.getHeight() - videoSize.getHeight()) * 0.5f;
            float bottom = top + videoSize.getHeight();
            float left = (previewContainer.getWidth() - videoSize.getWidth()) * 0.5f;
            float right = left + videoSize.getWidth();
            RectF src = new RectF(left, top, right, bottom);
            controlView.setTransformRect(src);
        }
    }

    private void initMenus() {
        menuBeans = new ArrayList<>(6);
        MenuConfig.addSlimMenus(menuBeans);
        menuAdapter = new DividedMenuListAdapter();
        // Each item is the screen width divided by one less than the item count; with 5 entries on
        // a 1080 px screen each item is 270 px wide.
        menuAdapter.setItemWidth(ScreenUtils.getScreenWidth() / (menuBeans.size() - 1));
        menuAdapter.setItemMarginDp(0);
        menuAdapter.setShowPro(true);
        menuAdapter.setData(menuBeans);
        // Every selection passes through menuSelectListener, which updates selectedMenu and the
        // mode before the adapter marks the item.
        menuAdapter.setInterceptor(menuSelectListener);
        menuRecyclerView.setLayoutManager(new SmoothLinearLayoutManager(activity, 0));
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) menuRecyclerView.getItemAnimator();
        // Turns off the cross-fade on changed items, so the notifyDataSetChanged in
        // updateBottomStateWith redraws without flicker; the cast assumes the default animator is
        // a SimpleItemAnimator.
        itemAnimator.setSupportsChangeAnimations(false);
        menuRecyclerView.setAdapter(menuAdapter);
    }

    // 初始化默认的数据模型
    private void createDefaultSlimInfo() {
        slimEditInfo = new SlimEditInfo();
        // The new info targets the currently selected body, and its segment spans the whole clip,
        // from time 0 to the editor's duration.
        slimEditInfo.targetIndex = EditStatus.selectedBody;
        // Uses the selected auto menu's mode, or mode 1 (menu 1203) when no menu or the manual
        // menu is selected.
        if (selectedMenu != null && isSlimMenuId(selectedMenu.id)) {
            slimEditInfo.autoMode = menuIdToAutoMode(selectedMenu.id);
        } else {
            slimEditInfo.autoMode = menuIdToAutoMode(1203);
        }
        EditSegment<SlimEditInfo> segment = new EditSegment<>();
        segment.startTime = 0;
        segment.endTime = editor.getDuration();
        segment.editInfo = slimEditInfo;
        SegmentPool.getInstance().addSlimSegment(segment);
    }

    // 取出当前人像的分段数据，没有则新建
    private void loadSegmentForBody() {
        // Binds to an existing segment when the pool has one with an editInfo for this body;
        // otherwise it creates a default segment and registers it.
        EditSegment<SlimEditInfo> segment = SegmentPool.getInstance().findSlimSegment(EditStatus.selectedBody);
        if (segment != null && segment.editInfo != null) {
            slimEditInfo = segment.editInfo;
            return;
        }
        createDefaultSlimInfo();
    }

    // 压入 Activity 中的当前步骤作为初始步骤
    private void pushInitialStep() {
        // Type 3 is the edit type this panel uses for its steps (see pushSlimStep and the editType
        // filters), so this is the activity's latest slimming step.
        SegmentStep<SlimEditInfo> step = (SegmentStep<SlimEditInfo>) activity.peekStep(3);
        stepStacker.push(step);
    }

    // SeekBar 监听，调整强度
    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onTrackingStarted(AdjustSeekBar seekBar) {
            // While adjusting, updateGuidelines hides the guidelines because seekBar.isDragging()
            // is true, and playback stops so the still frame is being edited.
            activity.setAdjusting(true);
            updateGuidelines();
            if (slimEditInfo != null) {
                activity.stopPlayback();
            } else if (editor != null) {
                activity.stopPlayback();
            }
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Converts progress to a fraction, for example 35 of a max of 100 gives 0.35. It is
            // applied live on every change without recording a step.
            float intensity = progress * 1.0f / seekBar.getMax();
            applyIntensity(intensity);
        }

        @Override
        public void onTrackingStopped(AdjustSeekBar seekBar) {
            activity.setAdjusting(false);
            updateGuidelines();
            // Without a body to edit, the bar snaps back to 0.
            if (slimEditInfo == null) {
                seekBar.setProgressInternal(0, false);
            } else {
                // The final value is applied once more and a single undo step is pushed, so one
                // drag yields one step however many progress events it produced.
                float intensity = (float) seekBar.getProgress() / seekBar.getMax();
                applyIntensity(intensity);
                pushSlimStep();
                updateBottomState();
            }
        }
    };

    // 设置多人像按钮状态
    private void setupMultiBodyButton() {
        // Toggles body selection mode. Turning it on stops playback, resets the zoom transform and
        // draws the body rectangles (updateRects draws them only while the button is selected);
        // turning it off clears the rectangles. Guidelines follow the new state.
        multiBodyButton.setOnClickListener(v -> {
            EventLogger.logEvent("manlook_android_video", "v_subpage_multiplebody_click", "1.0");
            multiBodyClickSeq++;
            if (!multiBodyButton.isSelected()) {
                multiBodyButton.setSelected(true);
                activity.stopPlayback();
                activity.resetTransform();
                updateRects(editor.getCurrentTime());
                updateGuidelines();
            } else {
                multiBodyButton.setSelected(false);
                activity.getFaceFrameView().setRects(null);
                updateGuidelines();
            }
        });
    }

    // 监听画面选中人像，切换选中对象
    @SuppressLint({"ClickableViewAccessibility"})
    private void setupRectSelectListener() {
        // A tap on a rectangle always schedules a click on the multi-body button 500 ms later,
        // which toggles the selection mode unless another request comes first. Only a non-negative
        // index that differs from the current body switches bodies.
        activity.getFaceFrameView().setRectSelectListener(index -> {
            scheduleMultiBodyClick();// 延时点击多人像按钮
            updateControlVisibility();// 显隐调整控制点画布
            if (index >= 0 && EditStatus.selectedBody != index) {
                activity.stopPlayback();
                // The global index changes first, so loadSegmentForBody binds to the tapped body's
                // segment (creating a default one if needed); the pushed step then records the new
                // person for undo.
                EditStatus.selectedBody = index;
                activity.getFaceFrameView().setSelectRect(index);
                loadSegmentForBody();
                refreshAfterStep();
                pushSlimStep();
            }
        });
    }

    // 将当前步骤提交给 Activity
    private void restoreLastStep() {
        // Hands the panel's final step to the activity. Comparing against the activity's current
        // type-3 step, which pushInitialStep placed at the bottom of the stack, keeps an unchanged
        // visit from adding a duplicate history entry.
        EditStep step = stepStacker.peekCurrent();
        stepStacker.clear();
        if (step != null && step != activity.peekStep(3)) {
            activity.pushStep(step);
        }
    }

    // 压入“瘦身”步骤
    private void pushSlimStep() {
        // Builds a step from the whole pool, not just the selected body, by placing each segment's
        // instanceCopy(true) result into a fresh list.
        SegmentPool pool = SegmentPool.getInstance();
        List<EditSegment<SlimEditInfo>> slimSegmentList = pool.getSlimSegmentList();
        List<EditSegment<SlimEditInfo>> segments = new ArrayList<>(slimSegmentList.size());
        for (EditSegment<SlimEditInfo> s : slimSegmentList) {
            segments.add(s.instanceCopy(true));
        }
        // Stores the selected menu id so undo and redo can reselect that menu; 3 is used when the
        // adapter has no selection.
        int menuId = (menuAdapter != null && menuAdapter.getSelected() != null ?
                menuAdapter.getSelected().id : 3);
        SegmentStep<SlimEditInfo> segmentStep = new SegmentStep<>(3, menuId, segments, EditStatus.selectedBody);
        stepStacker.push(segmentStep);
        updateUndoRedo();
    }

    // 将步骤中的数值应用到各人像的分段
    private void applySegmentStep(SegmentStep<SlimEditInfo> step) {
        // Each pool segment takes the instanceCopy of the step segment with the same targetIndex;
        // if several match, the last one wins. Bodies missing from the step, or all bodies when
        // the step is null, get fresh default info whose auto mode follows the selected auto menu
        // or falls back to mode 1.
        SegmentPool segmentPool = SegmentPool.getInstance();
        for (EditSegment<SlimEditInfo> segment : segmentPool.getSlimSegmentList()) {
            boolean found = false;
            if (step != null && step.segments != null) {
                for (EditSegment<SlimEditInfo> s : step.segments) {
                    if (s.editInfo.targetIndex == segment.editInfo.targetIndex) {
                        found = true;
                        segment.editInfo = s.editInfo.instanceCopy();
                    }
                }
            }
            if (!found) { // 步骤中没有该人像的数值，重置为默认参数
                int index = segment.editInfo.targetIndex;
                segment.editInfo = new SlimEditInfo();
                segment.editInfo.targetIndex = index;
                if (selectedMenu != null && isSlimMenuId(selectedMenu.id)) {
                    segment.editInfo.autoMode = menuIdToAutoMode(selectedMenu.id);
                } else {
                    segment.editInfo.autoMode = menuIdToAutoMode(1203);
                }
            }
            // Keeps slimEditInfo pointing at the pool's new object for the same body; otherwise
            // later edits would go into the replaced object and never reach the pool.
            if (slimEditInfo.targetIndex == segment.editInfo.targetIndex) {
                slimEditInfo = segment.editInfo;
            }
        }
        // The selection switches to the step's person before reloading, so slimEditInfo ends up
        // bound to that person's segment.
        switchBodyIfNeeded(step);
        loadSegmentForBody();

        refreshHasEdit(isPanelVisible());
        resetEditor();
    }

    // 重新计算菜单的使用状态
    private boolean updateMenuUsedFlags() {
        // The first loop sets menu.used for the selected body only: a menu is used if it is the
        // menu of the body's autoMode with a nonzero intensity for that mode, or if it is 1204 and
        // a manual slim is used. For example, autoMode 3 maps to 1202, so an intensity of 0.4
        // marks 1202. The second loop scans every body only to update hasEdit and hasProMenu.
        if (menuBeans == null) {
            return false;
        }

        boolean hasEdit = false;
        hasProMenu = false;

        for (MenuBean menu : menuBeans) {
            menu.used = false;
            // 判断当前选中的人
            int autoMode = slimEditInfo.autoMode;
            int menuId = autoModeToMenuId(autoMode);
            // autoIntensity is indexed by autoMode, so autoMode must stay within that array.
            float intensity = slimEditInfo.autoIntensity[autoMode];
            if (menuId == menu.id && FloatUtils.notEqual(intensity, 0f)) { // 自动美型
                menu.used = true;
            } else if (menu.id == 1204 && slimEditInfo.usedManualSlim()) { // 手动美型
                menu.used = true;
            }
            // Pro 菜单是否被编辑过
            if (menu.pro && menu.used) {
                if (!VipManager.getInstance().isVip()) {
                    hasProMenu = true;
                }
            }
            // 是否有编辑
            if (hasEdit || menu.used) {
                hasEdit = true;
            }
        }

        // 遍历其他人的数值
        SegmentPool segmentPool = SegmentPool.getInstance();
        List<EditSegment<SlimEditInfo>> slimSegments = segmentPool.getSlimSegmentList();
        for (EditSegment<SlimEditInfo> s : slimSegments) {
            if (s == null || s.editInfo == null) {
                continue;
            }
            for (MenuBean menu : menuBeans) {
                int autoMode = s.editInfo.autoMode;
                int menuId = autoModeToMenuId(autoMode);
                float intensity = s.editInfo.autoIntensity[autoMode];
                boolean used = menuId == menu.id && FloatUtils.notEqual(intensity, 0f)
                        || menu.id == 1204 && s.editInfo.usedManualSlim();
                // Equivalent to hasEdit = hasEdit || used.
                if (!hasEdit && !used) {
                    hasEdit = false;
                } else {
                    hasEdit = true;
                }
                if (!hasProMenu && used) {
                    if (menu.pro && !VipManager.getInstance().isVip()) {
                        hasProMenu = true;
                    }
                }
            }
        }
        return hasEdit;
    }

    // 更新调节手动调整的画布
    private void refreshControlPos() {
        // Clearing the tag makes saveControlPos and saveControlPosFromView ignore drags until a
        // body is bound again.
        if (slimEditInfo == null || !isPanelVisible()) {
            controlView.setControlTag(null);
            updateControlVisibility();
        } else {
            SlimEditInfo.ManualSlimInfo manualSlimInfo = slimEditInfo.getLastManualSlimInfo();
            WarpGrid currentSlimPos = manualSlimInfo.controlPos; // 控制点坐标

            // 数据中没有坐标而控制视图有坐标时，保存视图当前的坐标，以便之后切换时还原
            if (currentSlimPos == null && controlView.getCurrentPos() != null) {
                currentSlimPos = controlView.getCurrentPos().copy();
                manualSlimInfo.controlPos = currentSlimPos;
            }
            // The tag is the string form of the info being edited; both save methods compare it
            // with the current info's string, so a drag that ends after a body switch is not
            // written into the other body.
            controlView.setControlTag(slimEditInfo.toString());
            // The view gets copy() of the stored grid, not the stored object; null is passed
            // through when no position exists.
            controlView.setPos(currentSlimPos != null ? currentSlimPos.copy() : null);
            updateControlVisibility();
        }
    }

    // 当前选中的菜单，默认是“自动”
    private void selectDefaultMenu() {
        // 未选中菜单时，默认选中第一项
        if (selectedMenu == null) {
            // Goes through the interceptor, so menuSelectListener runs exactly as it would for a
            // tap on the first item.
            menuAdapter.callSelectPosition(0);
        }
    }

    // 刷新菜单、进度条和控制框
    private void refreshAfterStep() {
        // The menu is synced to the body's autoMode first, because refreshSeekBar reads the
        // intensity of the selected menu's mode.
        syncMenuWithAutoMode();
        refreshSeekBar();
        updateBottomStateWith(false);
        refreshControlPos();
    }

    /**
     * Gesture callbacks from the manual overlay. A new touch closes the previous manual
     * adjustment, drags write the rectangle live, and lifting or ending control saves both the
     * rectangle and the grid.
     */
    private class ControlListener implements TwoFingerGestureView.ControlListener {
        void refreshAfterDrag() {
            if (slimEditInfo == null) {
                return;
            }
            // Saves the rectangle and angle first, then the grid, so both describe the same final
            // pose before the preview is rebuilt.
            saveControlPos();
            saveControlPosFromView();
            resetEditor();
        }

        @Override
        public void onPointerDown() {
            activity.setAdjusting(true);
            // May push a step and start a new ManualSlimInfo, so this touch edits a fresh entry
            // rather than the one just finished.
            onManualAdjustEnd();
        }

        @Override
        public void onDragChanged() {
            // When alternateA() returns true this update is skipped; the final pose is still saved
            // by refreshAfterDrag when the gesture ends.
            if (FrameRateLimiter.alternateA()) {
                return;
            }
            saveControlPos();
            resetEditor();
        }

        @Override
        public void onDragUpdate() {
        }

        @Override
        public void onPointerUp() {
            refreshAfterDrag();
        }

        @Override
        public void onControlStart() {
            activity.setAdjusting(false);
        }

        @Override
        public void onControlEnd() {
            refreshAfterDrag();
        }
    }

    private final ControlListener controlListener = new ControlListener();

    // 显示或隐藏人像框
    private void setRectsVisible(boolean visible) {
        activity.getFaceFrameView().setVisibility(visible ? View.VISIBLE : View.GONE);
        activity.getFaceFrameView().setFace(false);
        if (!visible) {
            activity.getFaceFrameView().setRects(null);
        }
    }

    // 步骤中的人像与当前不同时，切换选中人像
    private void switchBodyIfNeeded(SegmentStep<SlimEditInfo> step) {
        // A null step is treated as body 0.
        int index = step != null ? step.person : 0;
        if (index == EditStatus.selectedBody) {
            return;
        }
        // While hidden, only the index changes; there is no toast or rectangle display.
        if (!isPanelVisible()) {
            EditStatus.selectedBody = index;
            return;
        }
        // The toast shows the body number counting from one, so index 2 appears as 3; the
        // selection rectangles are shown, and scheduleDeselectBody hides them again after 500 ms
        // unless a newer request replaces it.
        activity.stopPlayback();
        activity.resetTransform();
        EditStatus.selectedBody = index;
        multiBodyButton.setSelected(true);
        updateRects(editor.getCurrentTime());
        String string = String.format(getString2(R.string.switch_body), index + 1);
        activity.showToastDefault(true, string);
        scheduleDeselectBody();
    }

    // 应用菜单的自动模式
    private boolean applyMenuAutoMode() {
        // Returns true only when autoMode was set, telling the caller to rebuild the preview. It
        // returns false for the manual menu or when no body info is bound.
        if (slimEditInfo == null) {
            return false;
        }
        // 选中的不是自动瘦身菜单
        if (selectedMenu != null && !isSlimMenuId(selectedMenu.id)) {
            return false;
        }
        if (selectedMenu == null) {
            slimEditInfo.autoMode = menuIdToAutoMode(1203);
        } else {
            slimEditInfo.autoMode = menuIdToAutoMode(selectedMenu.id);
        }
        return true;
    }

    // 同步人像的菜单
    private void syncMenuWithAutoMode() {
        if (slimEditInfo == null) {
            return;
        }
        // For auto menus, selectItemById returns the bean for the body's mode, and that bean
        // becomes selectedMenu; for example, autoMode 2 selects menu 1200.
        if (selectedMenu == null || !isSlimMenuId(selectedMenu.id)) {
            return;
        }
        int menuId = autoModeToMenuId(slimEditInfo.autoMode);
        selectedMenu = menuAdapter.selectItemById(menuId);
    }

    // 更新底部按钮状态
    private void updateBottomState() {
        updateBottomStateWith(false);
    }

    // 更新底部状态
    private void updateBottomStateWith(boolean isHidePro) {
        // hasProMenu is recalculated inside updateMenuUsedFlags, so that call must come before the
        // flag is read; isHidePro suppresses the pro marker on the hide path.
        boolean hasEdit = updateMenuUsedFlags();
        activity.updateMenuUsed(8, hasEdit, hasProMenu && !isHidePro);
        if (menuAdapter != null && isPanelVisible()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    // 显示未检测到身体的提示
    private void showNoBodyTip(float[] points) {
        // Shown only when the first point value is exactly 0, nothing is playing and an auto menu
        // is selected; in every other case the tip is dismissed.
        boolean show = points != null && points[0] == 0f;
        show = show && !activity.isPlaying(); // 播放时不显示
        if (show && selectedMenu != null && isSlimMenuId(selectedMenu.id)) {
            show = true;
        } else {
            show = false;
        }
        activity.showToastDefault(show, getString2(R.string.no_body_tip));
    }

    // 更新身体矩形框
    private void updateRects(long time) {
        // 引导进行中不执行
        if (guideActive) {
            return;
        }
        float[] points = DetectPointUtils.getBodyPoints(time);
        // points[0] of 0 shows the no-body tip and hides the button; 1 hides the button without a
        // tip; 2 shows the button.
        boolean hasBody = points != null && points[0] > 1f;

        // 未检测到人像的提示
        showNoBodyTip(points);

        if (!hasBody) {// 不是多人像
            hideView(multiBodyButton);
            activity.getFaceFrameView().setRects(null);
        } else {
            clearGuiding();
            multiBodyButton.setVisibility(View.VISIBLE);

            // 选中多人像后，展示人像外接矩形框
            if (multiBodyButton.isSelected()) {
                activity.getFaceFrameView().setSelectRect(EditStatus.selectedBody);
                activity.getFaceFrameView().setRects(FaceLandmarks.getBoundingRects(points));
            }
            showMultiBodyTip(points);// 首次出现多人像时的提示
        }
    }

    private void showMultiBodyTip(float[] points) {
        // Runs once per EditStatus flag: it forces selection mode on and hides the manual overlay
        // while the guide is shown.
        if (!EditStatus.showedMultiBodySelect) {
            EditStatus.setShowedMultiBodySelect();
            activity.stopPlayback();
            activity.resetTransform();
            activity.getFaceFrameView().setSelectRect(EditStatus.selectedBody);
            activity.getFaceFrameView().setRects(FaceLandmarks.getBoundingRects(points));
            multiBodyButton.setSelected(true);
            if (controlView != null) {
                controlView.setVisibility(View.GONE);
            }
            String string = getString2(R.string.choose_body_tip);
            showGuide(1, string);
        }
    }

    // 按钮延时操作
    private void scheduleMultiBodyClick() {
        // Runs 500 ms later on the UI thread, and only if the panel is still visible, the activity
        // is usable and no newer request or real click changed the counter.
        final int seq = ++multiBodyClickSeq;
        ThreadUtils.runOnUiDelayed(() -> {
            if (!isPanelVisible() || isActivityUnavailable()) {
                return;
            }
            if (seq == multiBodyClickSeq) {
                multiBodyButton.callOnClick();
            }
        }, 500);
    }

    private void scheduleDeselectBody() {
        // Uses its own counter so it does not cancel pending multi-body clicks; it skips the reset
        // if the panel was hidden in the meantime.
        final int seq = ++deselectClickSeq;
        ThreadUtils.runOnUiDelayed(() -> {
            if (isHidden()) {
                return;
            }
            if (seq == deselectClickSeq) {
                multiBodyButton.setSelected(false);
                activity.getFaceFrameView().setRects(null);
                updateGuidelines();
            }
        }, 500);
    }

    // 根据拖动、多人像选择和播放状态显隐辅助线
    private void updateGuidelines() {
        if (isActivityUnavailable()) {
            return;
        }
        if (controlView != null) {
            // Guidelines appear only when the bar is not being dragged, body selection is off,
            // nothing is playing and the activity is not busy.
            boolean enable = !seekBar.isDragging() && !multiBodyButton.isSelected() &&
                    !activity.isPlaying() && !activity.isBusy();
            controlView.setShowGuidelines(enable);
        }
    }

    // 根据当前菜单显隐手动调整的控制框
    private void updateControlVisibility() {
        if (controlView == null) {
            return;
        }
        // The overlay needs the manual menu 1204, a visible panel and no active guide; otherwise
        // it is GONE rather than INVISIBLE.
        boolean show = isPanelVisible() && selectedMenu != null &&
                selectedMenu.id == 1204 && !guideActive;
        controlView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // 保存控制点的位置“滤镜信息”
    private void saveControlPos() {
        if (controlView == null || slimEditInfo == null) {
            return;
        }
        // 手动切换人像时已改变，不用更新
        if (controlView.getControlTag() == null ||
                !controlView.getControlTag().equals(slimEditInfo.toString())) {
            return;
        }
        // Uses the render view's size, centered in the container as in initControlView, as the
        // origin offset for the corner points it reads from the overlay.
        Size size = layer.getRenderView().getRenderSize();
        float top = (previewContainer.getHeight() - size.getHeight()) * 0.5f;
        float left = (previewContainer.getWidth() - size.getWidth()) * 0.5f;
        PointF tl = controlView.getTopLeftCorner(null, left, top);
        PointF br = controlView.getBottomRightCorner(null, left, top);
        float radian = controlView.getRadian();

        SlimEditInfo.ManualSlimInfo manualSlimInfo = slimEditInfo.getLastManualSlimInfo();
        // Writes to the last ManualSlimInfo, the entry currently being edited, never to earlier
        // entries.
        manualSlimInfo.slimRect.set(tl.x, tl.y, br.x, br.y);
        manualSlimInfo.radian = radian;
    }

    // 保存控制框当前的位置
    private void saveControlPosFromView() {
        if (controlView == null || slimEditInfo == null) {
            return;
        }
        // 手动切换人像时已改变，不用更新
        if (controlView.getControlTag() == null ||
                !controlView.getControlTag().equals(slimEditInfo.toString())) {
            return;
        }
        SlimEditInfo.ManualSlimInfo manualSlimInfo = slimEditInfo.getLastManualSlimInfo();
        // Stores the overlay's getCurrentPos() result; refreshControlPos later hands a copy of it
        // back to the view when this body is shown again.
        manualSlimInfo.controlPos = controlView.getCurrentPos();
    }

    // 设置进度条进度状态
    private void refreshSeekBar() {
        // With no menu the bar is hidden, and slimEditInfo is not read.
        if (selectedMenu == null) {
            seekBar.setVisibility(View.INVISIBLE);
            return;
        } else {
            seekBar.setVisibility(View.VISIBLE);
        }
        if (slimEditInfo == null) {
            seekBar.setProgress(0);
            return;
        }
        int menuId = selectedMenu.id;
        if (menuId == 1204) {
            SlimEditInfo.ManualSlimInfo manualSlimInfo = slimEditInfo.getLastManualSlimInfo();
            // Truncates toward zero, for example 0.456 × 100 gives 45.
            int progress = (int) (manualSlimInfo.intensity * seekBar.getMax());
            seekBar.setProgressInternal(progress, false);
        } else {
            // Reads the slot of the selected menu's mode; this matches autoMode after
            // syncMenuWithAutoMode or applyMenuAutoMode has run.
            int progress = (int) (slimEditInfo.autoIntensity[menuIdToAutoMode(menuId)] * seekBar.getMax());
            seekBar.setProgressInternal(progress, false);
        }
    }

    // 拖动进度条改变进度，应用滤镜
    private void applyIntensity(float intensity) {
        if (selectedMenu == null || slimEditInfo == null || editor == null) {
            return;
        }
        // In manual mode the rectangle is saved together with the intensity, so the stored entry
        // matches what the overlay shows.
        if (selectedMenu.id == 1204) {
            SlimEditInfo.ManualSlimInfo manualSlimInfo = slimEditInfo.getLastManualSlimInfo();
            manualSlimInfo.intensity = intensity;
            saveControlPos();// 保存滤镜信息
        } else {
            // In auto mode only the slot of the current autoMode changes, and intensities of other
            // modes stay stored.
            slimEditInfo.autoIntensity[slimEditInfo.autoMode] = intensity;
        }
        resetEditor();
    }

    // 上一次手动调整有改动时，压入步骤并新建一个手动调整
    private void onManualAdjustEnd() {
        // Only an adjusted entry is closed: a step is pushed, a new entry is created for the next
        // gesture, and the bar is refreshed to read the new entry's intensity.
        if (!slimEditInfo.lastManualSlimAdjusted()) {
            return;
        }
        pushSlimStep();
        slimEditInfo.createNewManualSlimInfo();
        refreshSeekBar();
    }

    // 选择菜单
    private final SingleSelectAdapter.SelectInterceptor<MenuBean> menuSelectListener = (itemIndex, selectedItem, isSelected) -> {
        // Runs before the adapter applies the selection; returning true at the end lets the
        // selection go ahead.
        selectedMenu = selectedItem;
        showSelectTip();
        // Choosing manual leaves body selection mode by a simulated click and resets the
        // transform. If playback is running it is only stopped; otherwise the overlay is
        // positioned for the current body.
        if (selectedMenu.id == 1204) {
            deselectMultiBody();
            activity.resetTransform();
            if (activity.isPlaying()) {
                activity.stopPlayback();
            } else {
                refreshControlPos();
            }
        } else {
            if (activity.isPlaying()) {
                activity.stopPlayback();
            }
            updateControlVisibility();// 显隐调整控制点画布
        }
        updateRects(editor.getCurrentTime());
        // Auto menus switch the body's autoMode and rebuild the preview; the manual menu leaves
        // autoMode unchanged.
        if (applyMenuAutoMode()) {
            resetEditor();
        }
        updateBottomState();
        refreshSeekBar();

        if (!guideActive) {
            showNoBodyTip(DetectPointUtils.getBodyPoints(editor.getCurrentTime()));
        }
        return true;
    };

    // 选择不同的菜单，提示用户
    private void showSelectTip() {
        // Shown once per EditStatus flag, the first time an auto menu other than 1203 is chosen.
        if (!EditStatus.showedBodySlimSelectTip && selectedMenu != null &&
                isSlimMenuId(selectedMenu.id) && selectedMenu.id != 1203) {
            EditStatus.setShowedBodySlimSelectTip();
            String string = getString2(R.string.face_shape_select_tip);
            activity.showToastDefault(true, string);
        }
    }

    // 面板显示时直接标记为已编辑；否则根据所有人像的瘦身数据更新编辑标记
    private boolean refreshHasEdit(boolean showing) {
        // While visible, the renderer is flagged as edited without scanning, and the method
        // returns false. When hidden, any nonzero auto slot or manual use in any segment sets the
        // flag, and it returns true; the break on a nonzero slot leaves only the slot loop, while
        // manual use ends the whole scan.
        if (showing) {
            layer.getRenderer().setHasEdit(true);
            return false;
        }
        boolean edit = false;
        for (EditSegment<SlimEditInfo> segment : SegmentPool.getInstance().getSlimSegmentList()) {
            if (segment == null || segment.editInfo == null) {
                continue;
            }
            for (int i = 0; i < segment.editInfo.autoIntensity.length; i++) {
                if (FloatUtils.notEqual(segment.editInfo.autoIntensity[i], 0f)) {// 验证“自动瘦身”滤镜有没有作用效果
                    edit = true;
                    break;
                }
            }
            if (segment.editInfo.usedManualSlim()) {
                edit = true;
                break;
            }
        }
        layer.getRenderer().setHasEdit(edit);
        return true;
    }

    // 重做
    @Override
    public void onStepApplied(EditStep step) {
        // Steps of other types are ignored, but null passes through. When hidden, the given step
        // is applied directly; when visible, the argument is ignored and the local stack advances
        // instead, then the step's menu is reselected without notifying the interceptor.
        if (step != null && step.editType != 3) {
            return;
        }
        if (!isPanelVisible()) {
            applySegmentStep((SegmentStep<SlimEditInfo>) step);
            updateBottomState();
            return;
        }
        SegmentStep<SlimEditInfo> slimStep = stepStacker.next();
        applySegmentStep(slimStep);
        updateUndoRedo();
        updateBottomState();
        refreshAfterStep();
        if (slimStep != null) {
            menuAdapter.selectByIdNotify(slimStep.menuId, false);
        }
    }

    // 上报保存时使用的瘦身功能
    @Override
    public void onDestroy() {
        // Reports only if the panel was ever inflated. Segments with a target index at or beyond
        // maxBody are skipped. Nonzero slot 1 (menu 1203) and slot 3 (menu 1202) each log once,
        // and hadEventSlim keeps each event to one log across all bodies. The final event fires
        // when any in-range body has a segment.
        if (!hasPanelView()) {
            return;
        }
        List<EditSegment<SlimEditInfo>> slimSegments = SegmentPool.getInstance().getSlimSegmentList();
        int[] bodyCounts = new int[CustomDataSettings.maxBody];
        List<Integer> hadEventSlim = new ArrayList<>(3);
        for (EditSegment<SlimEditInfo> s : slimSegments) {
            if (s.editInfo.targetIndex >= bodyCounts.length) {
                continue;
            }
            bodyCounts[s.editInfo.targetIndex]++;

            for (int i = 0; i < s.editInfo.autoIntensity.length; i++) {
                if (FloatUtils.notEqual(s.editInfo.autoIntensity[i], 0f)) {
                    if (i == 1 && !hadEventSlim.contains(1203)) {
                        hadEventSlim.add(1203);
                        EventLogger.logEvent("manlook_android_video", "v_savewith_body_slim_slim1", "1.0");
                    } else if (i == 3 && !hadEventSlim.contains(1202)) {
                        hadEventSlim.add(1202);
                        EventLogger.logEvent("manlook_android_video", "v_savewith_body_slim_slim2", "1.0");
                    }
                }
            }

            if (!hadEventSlim.contains(1204) && s.editInfo.usedManualSlim()) {
                hadEventSlim.add(1204);
                EventLogger.logEvent("manlook_android_video", "v_savewith_body_slim_manual", "1.0");
            }
        }

        boolean slimedBody = false;
        for (int i = 0; i < bodyCounts.length; i++) {
            if (bodyCounts[i] != 0) {
                slimedBody = true;
            }
        }
        if (slimedBody) {
            EventLogger.logEvent("manlook_android_video", "v_savewith_body_slim", "1.0");
        }
    }

    @Override
    protected void onBeforeHide() {
        super.onBeforeHide();
        // Detaches the shared seek bar and hides the body rectangles and the button before the
        // base class finishes hiding.
        setSeekBarEnabled(false);
        setRectsVisible(false);
        updateControlVisibility();
        multiBodyButton.setSelected(false);
        multiBodyButton.setVisibility(View.INVISIBLE);
        refreshHasEdit(false);
    }

    @Override
    public void hidePanel() {
        // Puts the pool back to the activity's latest type-3 step, which drops panel edits not yet
        // handed to the activity, then empties the local stack.
        super.hidePanel();
        applySegmentStep((SegmentStep<SlimEditInfo>) activity.peekStep(3));
        stepStacker.clear();
        updateBottomStateWith(true);
        EventLogger.logEvent("manlook_android_video", "v_body_slim_back", "1.0");
    }

    @Override
    public void onPanelHide() {
        super.onPanelHide();
        // restoreLastStep must read the stack before anything clears it, and reportDoneEvents then
        // reads the pool as it stands after that.
        restoreLastStep();
        reportDoneEvents();
    }

    @Override
    public void onResume() {
        if (hasPanelView()) {
            updateBottomState();
        }
    }

    public Tutorials getTutorial() {
        return Tutorials.SLIM;
    }

    @Override
    public void onTimeChanged(long time) {
        if (isPanelVisible() && isActivityUnavailable()) {
        }
    }

    @Override
    public boolean canShow() {
        // The panel refuses while the manual menu is selected or while visible body selection mode
        // is active.
        return (selectedMenu == null || selectedMenu.id != 1204) &&
                (!multiBodyButton.isShown() || !multiBodyButton.isSelected());
    }

    @Override
    public boolean isBlocking() {
        return super.isBlocking();
    }

    @Override
    public void onGuideTime(long millis) {
        super.onGuideTime(millis);
    }

    @Override
    public void onTime(long time) {
        // The work is posted to the UI thread, and the availability check repeats inside the task
        // because the activity can become unavailable before it runs.
        if (isHidden()) {
            return;
        }
        ThreadUtils.runOnUi(() -> {
            if (isActivityUnavailable()) {
                return;
            }
            updateRects(time);
            updateControlVisibility();
            updateGuidelines();
        });
    }

    @Override
    public boolean canGoBack() {
        // Returns true only when a pro feature is in use by a non-VIP user.
        return hasProMenu;
    }

    @Override
    public void onEditChanged() {
        // Leaves body selection mode through the button's own click handler, so its state,
        // rectangles and guidelines stay consistent.
        if (multiBodyButton.isSelected()) {
            multiBodyButton.callOnClick();
        }
    }

    // 上报付费页中使用的瘦身功能
    @Override
    public void onTitleChanged(String source) {
        super.onTitleChanged(source);
        // The set removes duplicates across bodies. Each nonzero slot 1 or 3 adds a general event
        // and one suffixed with the source, for example source "x" adds both "..._slim1_unlock"
        // and "..._slim1_unlock_x". Events are collected only while the panel is visible.
        Set<String> events = new HashSet<>();
        if (isPanelVisible()) {
            for (EditSegment<SlimEditInfo> segment : SegmentPool.getInstance().getSlimSegmentList()) {
                if (segment == null || segment.editInfo == null) {
                    continue;
                }
                for (int i = 0; i < segment.editInfo.autoIntensity.length; i++) {
                    if (FloatUtils.notEqual(segment.editInfo.autoIntensity[i], 0f)) {
                        if (i == 1) {
                            String event = "v_paypage_body_slim_slim1_unlock_" + source;
                            events.add("v_paypage_body_slim_slim1_unlock");
                            events.add(event);
                        } else if (i == 3) {
                            String event = "v_paypage_body_slim_slim2_unlock_" + source;
                            events.add("v_paypage_body_slim_slim2_unlock");
                            events.add(event);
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
    public void onPlayback(long timeUs, long startUs, long endUs, long durationUs) {
        // When FrameRateLimiter.alternateB() returns true, this callback skips refreshing the
        // rectangles; the hidden check repeats inside the posted task.
        if (FrameRateLimiter.alternateB() || isHidden()) {
            return;
        }
        ThreadUtils.runOnUi(() -> {
            if (isHidden()) {
                return;
            }
            updateRects(timeUs);
        });
    }

    @Override
    public void onDone() {
        if (isHidden()) {
            return;
        }
        ThreadUtils.runOnUi(() -> {
            if (isActivityUnavailable()) {
                return;
            }
            updateGuidelines();
        });
    }

    @Override
    public void onTouch(MotionEvent event) {
        if (layer == null) {
            return;
        }
        // Only down and up change the renderer's touching flag; move events are ignored.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            layer.getRenderer().setTouching(true);
            updateGuidelines();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            layer.getRenderer().setTouching(false);
            updateGuidelines();
        }
    }

    // 撤销
    @Override
    public void onStepChanged(EditStep prevStep, EditStep nextStep) {
        // When hidden, a step is replayed only if the step being left is type 3 and the target is
        // null or type 3. When visible, the arguments are ignored and the local stack steps back,
        // then the menu of that step is reselected.
        if (!isPanelVisible()) {
            boolean prevSlim = prevStep != null && prevStep.editType == 3;
            boolean nextSlim = nextStep == null || nextStep.editType == 3;
            if (prevSlim & nextSlim) {
                applySegmentStep((SegmentStep<SlimEditInfo>) nextStep);
                updateBottomState();
            }
            return;
        }
        SegmentStep<SlimEditInfo> slimStep = stepStacker.prev();
        applySegmentStep(slimStep);
        updateUndoRedo();
        updateBottomState();
        refreshAfterStep();
        if (slimStep != null) {
            menuAdapter.selectByIdNotify(slimStep.menuId, false);// 更新选中的菜单项
        }
    }

    @Override
    protected void createPanelView() {
        // Full width and panelHeight tall; bottomToBottom of 0 is the parent id, which anchors the
        // panel to the container's bottom edge.
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(-1, panelHeight);
        layoutParams.bottomToBottom = 0;
        activity.getPanelContainer().addView(panelView, layoutParams);
    }

    @Override
    public void onFrame(long timeUs, int frameIndex) {
        // Refreshes rectangles only for paused frames while the panel is shown; during playback
        // onPlayback handles this.
        if (editor == null || editor.isPlaying() || isHidden()) {
            return;
        }
        updateRects(editor.getCurrentTime());
    }

    // 撤销、重做
    private void updateUndoRedo() {
        // Undo and redo follow only the panel-local stack, not the activity's history.
        boolean canUndo = stepStacker.hasPrev();
        boolean canRedo = stepStacker.hasNext();
        activity.setUndoRedoEnabled(canUndo, canRedo);
    }

    // 启用或停用进度条
    private void setSeekBarEnabled(boolean enabled) {
        // Detaching the listener on hide keeps later drags of the shared bar from reaching this
        // panel.
        if (enabled) {
            seekBar.setSeekBarListener(seekBarListener);
        } else {
            seekBar.setVisibility(View.INVISIBLE);
            seekBar.setSeekBarListener(null);
        }
    }

    // 取消多人像选择
    private void deselectMultiBody() {
        // Uses a simulated click, so the click event is logged and multiBodyClickSeq moves on as
        // well.
        if (multiBodyButton.isSelected()) {
            multiBodyButton.callOnClick();
        }
    }

    // 菜单转换
    private int menuIdToAutoMode(int menuId) {
        // 1203 maps to 1, 1200 to 2 and 1202 to 3; every other id, including 1201 and 1204, maps
        // to 0.
        switch (menuId) {
            case 1203:
                return 1;
            case 1200:
                return 2;
            case 1202:
                return 3;
        }
        return 0;
    }

    /**
     * The inverse mapping: 0 gives 1201, 2 gives 1200, 3 gives 1202, and anything else, including
     * 1, gives 1203, so the four auto ids map to modes and back again unchanged.
     */
    private int autoModeToMenuId(int autoMode) {
        switch (autoMode) {
            case 0:
                return 1201;
            case 2:
                return 1200;
            case 3:
                return 1202;
        }
        return 1203;
    }

    /**
     * The auto menus; the manual id 1204 is not among them.
     */
    private boolean isSlimMenuId(int menuId) {
        return menuId == 1203 || menuId == 1200 ||
                menuId == 1201 || menuId == 1202;
    }

    // 上报完成事件
    private void reportDoneEvents() {
        EventLogger.logEvent("manlook_android_video", "v_body_slim_done", "1.0");

        SegmentPool segmentPool = SegmentPool.getInstance();
        List<EditSegment<SlimEditInfo>> slimSegments = segmentPool.getSlimSegmentList();
        int[] maxBody = new int[CustomDataSettings.maxBody];
        List<Integer> hadEventSlim = new ArrayList<>(3);
        // Same scan as onDestroy with done-event names; hadEventSlim keeps each feature to one
        // event across bodies.
        for (EditSegment<SlimEditInfo> s : slimSegments) {
            if (s.editInfo.targetIndex >= maxBody.length) {
                continue;
            }
            maxBody[s.editInfo.targetIndex]++;

            for (int i = 0; i < s.editInfo.autoIntensity.length; i++) {
                if (FloatUtils.notEqual(s.editInfo.autoIntensity[i], 0f)) {
                    if (i == 1 && !hadEventSlim.contains(1203)) {
                        hadEventSlim.add(1203);
                        EventLogger.logEvent("manlook_android_video", "v_body_slim_donewith_slim1", "1.0");
                    } else if (i == 3 && !hadEventSlim.contains(1202)) {
                        hadEventSlim.add(1202);
                        EventLogger.logEvent("manlook_android_video", "v_body_slim_donewith_slim2", "1.0");
                    }
                }
            }

            if (!hadEventSlim.contains(1204) && s.editInfo.usedManualSlim()) {
                hadEventSlim.add(1204);
                EventLogger.logEvent("manlook_android_video", "v_body_slim_donewith_manual", "1.0");
            }
        }

        // The summary events fire only if at least one slim1, slim2 or manual event was logged
        // above.
        boolean hasSlimedBody = hadEventSlim.size() > 0;
        boolean slimedBody = hasSlimedBody;
        if (slimedBody) {
            EventLogger.logEvent("manlook_android_video", "v_body_slim_donewithedit", "1.0");
            EventLogger.logEvent("manlook_android_video", "v_subpage_donewithedit", "1.0");
        }
    }
}
