/*
 * Runs a manual face or body reshape editor with two kinds of tools. Deformation tools (reshape,
 * refine, restore, resize) drag on a ReshapeView and warp the arm layer of muscleRenderer. Mask
 * tools (freeze, erase, fill, clear) paint on a MaskReshapeView whose bitmap becomes an overlay
 * texture. Each finished stroke snapshots the round from RoundPool into one of two StepStacker
 * stacks, chosen by currentStepStack from reshapeType, and the warp mask bytes go through
 * ImageFileSaver so undo and redo can reload them. GPU work is posted to the render thread and
 * results come back through ThreadUtils.runOnMain. onEnter builds the views, seek bar and zoom
 * toggle, and onExit tears them down.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import com.calvinia.muscle.editor.manager.TutorialManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.calvinia.muscle.editor.adapter.MenuWithBackAdapter;
import com.calvinia.muscle.editor.adapter.SingleSelectAdapter;
import com.calvinia.muscle.editor.agreement.MenuFactory;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.MultiStateMenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.binding.PanelEditRemodeBinding;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.detect2.FaceInfoCache;
import com.calvinia.muscle.editor.manager.EffectRenderer;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.manager.ImageFileSaver;
import com.calvinia.muscle.editor.model.EditConst;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundReshapeInfo;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.reshape.EditOperation;
import com.calvinia.muscle.editor.sticker.render.MagnifyFilter;
import com.calvinia.muscle.editor.util.FrameRateLimiter;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.ZoomSelectView;
import com.calvinia.muscle.editor.view.draw.BaseDrawView;
import com.calvinia.muscle.editor.view.manualadjust.ReshapeView;
import com.calvinia.muscle.editor.view.gesture.reshape.MaskReshapeView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Panel for edit type 9, the value that getEditType returns, that FuncStep entries carry and that
 * onStepPushed and onStepReverted filter on. Its per-round data is a RoundReshapeInfo kept in
 * RoundPool.
 */
public class ReshapeEditPanel extends FaceBodyEditPanel<RoundReshapeInfo> {

    /**
     * 0 selects face mode (see isFaceMode); any other value means body mode. It picks the
     * analytics prefix and the tutorial, and decides whether onEnter runs detect(0).
     */
    private int partType;

    public ReshapeEditPanel(ImageEditActivity activity, int partType) {
        super(activity);
        this.partType = partType;
    }

    /**
     * Created once by ensureMaskView and set to null in onExit, so the next onEnter makes a new
     * one. It is shown only while the freeze sub-menu is active.
     */
    private MaskReshapeView maskView;
    /**
     * 画笔大小调节条
     */
    private AdjustSeekBar radiusSeekBar;
    /**
     * Added to the activity root layout by initZoomToggle on every onEnter and removed by
     * removeZoomToggle on exit, so toggles do not pile up. While it is selected, reshape zoom on
     * reshapeView is switched off.
     */
    private ZoomSelectView zoomToggle;
    /**
     * 当前是否为清除操作
     */
    private boolean isFreezing;
    /**
     * 当前是否为填充操作
     */
    private boolean isErasing;
    /**
     * Full-screen touch layer for the deformation tools. Its OnReshapeListener forwards strokes to
     * the renderer and triggers a save when the finger lifts.
     */
    private ReshapeView reshapeView;
    /**
     * 操作步骤栈
     */
    private StepStacker<FuncStep> reshapeSteps = new StepStacker<>();
    /**
     * Undo stack for the mask tools; reshapeSteps above holds the deformation tools.
     * currentStepStack picks one of them from reshapeType, so undo, redo and the step buttons only
     * ever act on the stack of the active tool family.
     */
    private StepStacker<FuncStep> freezeSteps = new StepStacker<>();
    // 当前正在编辑的轮次信息
    private List<RoundReshapeInfo.ReshapeInfoBean> reshapeBeans = new ArrayList<>();
    //当前使用的调型工具
    private EditOperation reshapeType = EditOperation.RESHAPE;
    //上一次使用的调型工具
    private EditOperation lastReshapeType = reshapeType;

    /**
     * Horizontal menu strip; it swaps between mainMenus and subMenus through menuAdapter.setData
     * and setDataWithDivider.
     */
    private SmartRecyclerView menuRecyclerView;//菜单列表
    private List<MenuBean> mainMenus;//一级菜单
    private List<MenuBean> subMenus;//二级菜单
    /**
     * Created in initRecycler. resetMenuSelection and updateZoomMenuItem dereference it without a
     * null check, so the view must be created before they run.
     */
    private MenuWithBackAdapter menuAdapter;//菜单适配器

    /**
     * Recomputed by refreshMenuState from hasUsedFreezeMenu and returned by isEdited. It is true
     * only when a pro freeze was used and the history up to the pointer also holds a deformation
     * step.
     */
    private boolean hasUsedFreeze = false;//冻结功能是否使用过（当前）

    /**
     * Fills both menu lists from MenuFactory, then selects the first main item. This needs
     * menuAdapter to exist already, which initRecycler makes sure of by creating the adapter
     * first.
     */
    private void initMenus() {
        mainMenus = new ArrayList<>(5);
        MenuFactory.addManualReshapeMenus(mainMenus);

        subMenus = new ArrayList<>(6);
        MenuFactory.addManualMenus(subMenus);

        resetMenuSelection();
    }

    /**
     * A selected toggle switches reshape zoom off, so the two states stay opposite. The resize
     * menu icon is then refreshed to match.
     */
    private void syncZoomState() {
        if (reshapeView != null && zoomToggle != null) {
            reshapeView.setCanReshapeZoom(!zoomToggle.isSelected());
            updateZoomMenuItem();
        }
    }

    /**
     * Puts the top-level menus back and highlights position 0, which is used on enter and on first
     * setup.
     */
    private void resetMenuSelection() {
        menuAdapter.setData(mainMenus);
        menuAdapter.callSelectPosition(0);
    }

    /**
     * 设置调整类型
     */
    private void setReshapeMode(EditOperation reshapeType) {
        setZoomToggleShown(EditOperation.isResize(reshapeType));

        this.isFreezing = EditOperation.isClear(reshapeType);
        this.isErasing = EditOperation.isFill(reshapeType);
        if (EditOperation.isFill(reshapeType))
            reshapeType = EditOperation.ERASE;
        else if (EditOperation.isClear(reshapeType))
            reshapeType = EditOperation.FREEZE;
        this.reshapeType = reshapeType;
        if (reshapeView != null)
            reshapeView.setReshapeType(this.reshapeType);
        if (maskView != null)
            maskView.setReshapeType(this.reshapeType);
        refreshUndoState();
        updateZoomMenuItem();
        syncSeekBarProgress();
        updateTipText();
    }

    /**
     * Clears the stroke snapshot and forces RESHAPE onto both views without going through
     * setReshapeMode, so no menu, seek bar or tip refresh happens here.
     */
    private void resetReshapeState() {
        reshapeBeans.clear();
        reshapeType = EditOperation.RESHAPE;
        if (maskView != null)
            maskView.setReshapeType(reshapeType);
        if (reshapeView != null)
            reshapeView.setReshapeType(EditOperation.RESHAPE);
    }

    /**
     * No-op until initZoomToggle has created the toggle.
     */
    private void setZoomToggleState(boolean actived) {
        if (zoomToggle != null)
            zoomToggle.setChecked(actived);
    }

    private void bindRecycler() {
        menuRecyclerView = getBinding().menusList;
    }

    private void setZoomToggleShown(boolean shown) {
        if (zoomToggle != null)
            zoomToggle.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /**
     * Only partType 0 counts as face mode.
     */
    private boolean isFaceMode() {
        return partType == 0;
    }

    /**
     * Id 2082 is the resize item (see menuClickListener). It shows "changed" when resize is active
     * and the toggle is selected, "active" when resize is active and the toggle is off, and
     * "inactive" otherwise. The method returns early when the item is not in the adapter's current
     * data, for example while the sub-menus are shown.
     */
    private void updateZoomMenuItem() {
        Pair<Integer, MenuBean> pair = menuAdapter.findPairById(2082);
        if (pair == null)
            return;
        int index = pair.first;
        MultiStateMenuBean data = (MultiStateMenuBean) pair.second;
        if (zoomToggle != null && zoomToggle.isSelected() && EditOperation.isResize(reshapeType)) {
            data.setChanged();
        } else if (zoomToggle != null && !zoomToggle.isSelected() && EditOperation.isResize(reshapeType)) {
            data.setActive();
        } else {
            data.setInActive();
        }
        menuAdapter.notifyItem(index);
    }

    /**
     * 调整笔触大小
     */
    private void applyRadiusProgress(int progress) {
        if (maskView != null && maskView.getVisibility() == View.VISIBLE) {
            float radius = EditConst.RESHAPE_FREEZE_MIN +
                    (EditConst.RESHAPE_FREEZE_MAX - EditConst.RESHAPE_FREEZE_MIN) * progress / 100F;
            if (reshapeType == EditOperation.ERASE)
                maskView.setUnfreezeRadius(radius);
            else
                maskView.setRadius(radius);
            maskView.setDrawRadius(true);
        } else if (reshapeView != null) {
            float radius = 0F;
            switch (reshapeType) {
                case RESHAPE:
                    radius = progress * 0.063F / 100F + 0.012F;
                    break;
                case REFINE:
                    radius = progress * 0.063F / 100F + 0.012F;
                    break;
                case RESTORE:
                    radius = progress * 0.063F / 100F + 0.012F;
                    break;
            }
            reshapeType.setStrength(radius);
            reshapeView.setDrawRadius(true);
        }
    }

    /**
     * Turns off the brush-size circle on both views once the user lets go of the slider.
     */
    private void hideRadiusPreview() {
        if (maskView != null)
            maskView.setDrawRadius(false);
        if (reshapeView != null)
            reshapeView.setDrawRadius(false);
    }

    private void syncSeekBarProgress() {
        // The seek bar is set INVISIBLE rather than GONE for resize, so the layout does not shift.
        int vis = EditOperation.isResize(reshapeType) ? View.INVISIBLE : View.VISIBLE;
        radiusSeekBar.setVisibility(vis);
        // Inverse of applyRadiusProgress. For example, a strength of 0.0435 gives (0.0435 - 0.012)
        // / 0.063 * 100, which is about 50, and the int cast truncates toward zero. The mask
        // branches read their radius back from maskView.
        switch (reshapeType) {
            case RESHAPE:
                radiusSeekBar.setProgress((int) ((reshapeType.getStrength() - 0.012F) / 0.063F * 100));
                break;
            case REFINE:
                radiusSeekBar.setProgress((int) ((reshapeType.getStrength() - 0.012F) / 0.063F * 100));
                break;
            case RESTORE:
                radiusSeekBar.setProgress((int) ((reshapeType.getStrength() - 0.012F) / 0.063F * 100));
                break;
            case ERASE:
                radiusSeekBar.setProgress((int) ((maskView.getRadiusUnfreeze() - EditConst.RESHAPE_FREEZE_MIN) / (EditConst.RESHAPE_FREEZE_MAX - EditConst.RESHAPE_FREEZE_MIN) * 100));
                break;
            case FREEZE:
            case CLEAR:
            default:
                radiusSeekBar.setProgress((int) ((maskView.getRadius() - EditConst.RESHAPE_FREEZE_MIN) / (EditConst.RESHAPE_FREEZE_MAX - EditConst.RESHAPE_FREEZE_MIN) * 100));
                break;
        }
    }

    /**
     * 移除使用了冻结的步骤并重新加载
     */
    private void removeFreezeStepsAndReload() {
        // Runs first so that no freeze step remains after the pointer. Every index removed below
        // is then at or below the pointer, and shifting the pointer down by the count keeps it on
        // the same surviving step.
        trimRedoSteps();
        int pointer = reshapeSteps.currentPointer();
        List<Integer> removeIds = new ArrayList<>();
        List<FuncStep> steps = reshapeSteps.getStepList();
        // Indices are collected from last to first, so removing a higher one never shifts a lower
        // one that is still queued. For example, with [A, B(freeze), C] and pointer 2, B is
        // removed, the list becomes [A, C] and the pointer becomes 1.
        for (int i = steps.size() - 1; i >= 0; i--) {
            FuncStep step = steps.get(i);
            if (isStepFreezeUsed(step)) {
                removeIds.add(i);
            }
        }
        for (int stepId : removeIds)
            reshapeSteps.removeSubList(stepId, stepId + 1);
        reshapeSteps.movePointer(pointer - removeIds.size());

        FuncStep step = reshapeSteps.getCurrent();
        final EditRound round = step == null ? null : step.round;
        if (round != null && round.editInfo instanceof RoundReshapeInfo) {
            final RoundReshapeInfo roundInfo = (RoundReshapeInfo) round.editInfo;
            showLoading(true);
            // Loads the saved warp mask of the new current step. The callback hops to the main
            // thread and does nothing if the panel is no longer visible.
            ImageFileSaver.load(roundInfo.getFilePath(), (path, bytes) -> {
                ThreadUtils.runOnMain(() -> {
                    if (!isVisible()) return;
                    showLoading(false);
                    muscleRenderer.getArmLayer().setMask(bytes);
                    roundInfo.setFilePath(roundInfo.getFilePath());
                    refreshUndoState();
                    requestRender();
                });
            });
        } else {
            // With no current step left, the warp mask is reset and the round loses its saved file
            // path.
            muscleRenderer.getArmLayer().resetMask();
            RoundReshapeInfo freezeInfo = getRound().editInfo;
            freezeInfo.setFilePath(null);
            refreshUndoState();
            requestRender();
        }
    }

    private void initSeekBar() {
        // Created once per enter. The listener reacts only to user-driven changes, so the
        // setProgress calls in syncSeekBarProgress do not loop back into applyRadiusProgress.
        if (radiusSeekBar == null) {
            radiusSeekBar = new AdjustSeekBar(activity, null, false, true);
            super.addSeekBar(radiusSeekBar);
            radiusSeekBar.setSeekBarListener(seekBarListener);
        }
    }

    /**
     * A drag resizes the brush and shows a preview circle; releasing the slider hides the circle.
     */
    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onTrackingStarted(AdjustSeekBar seekbar) {
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekbar, int progress, boolean fromUser) {
            if (fromUser) {
                applyRadiusProgress(progress);
            }
        }

        @Override
        public void onTrackingStopped(AdjustSeekBar seekbar) {
            hideRadiusPreview();
        }
    };

    /**
     * Needs reshapeView to exist already, which onEnter guarantees by calling ensureReshapeView
     * first. The toggle is constrained between the multi-person button and the contrast button and
     * centred vertically on the contrast button. A width of 0 makes it fill that gap, minus 10dp
     * of margin on each side.
     */
    private void initZoomToggle() {
        zoomToggle = new ZoomSelectView(activity);

        View flTopMenus = activity.getBinding().ivMultiPerson;
        View tvCancel = activity.getBinding().ivBtnContrast;

        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        params.startToEnd = flTopMenus.getId();
        params.endToStart = tvCancel.getId();
        params.topToTop = tvCancel.getId();
        params.bottomToBottom = tvCancel.getId();

        params.setMarginStart(ScreenUtils.dpToPx(10));
        params.setMarginEnd(ScreenUtils.dpToPx(10));
        activity.getRootLayout().addView(zoomToggle, params);

        zoomToggle.setCallBack(this::onZoomClick);
        reshapeView.setCanReshapeZoom(!zoomToggle.isSelected());
    }

    /**
     * 若当前之后的重做步骤中含有冻结步骤，则废弃当前之后的所有步骤
     */
    private void trimRedoSteps() {
        List<FuncStep> steps = reshapeSteps.getStepList();
        int pointer = reshapeSteps.currentPointer();
        boolean containFreeze = false;
        for (int i = 0; i < steps.size(); i++) {
            if (i <= pointer) continue;//忽略指针前的步骤
            if (isStepFreezeUsed(steps.get(i))) {
                containFreeze = true;
                break;
            }
        }

        if (containFreeze) reshapeSteps.removeSubList(pointer);
    }

    /**
     * Also clears the stroke snapshot, so the next enter starts with empty undo history for both
     * tool families.
     */
    private void clearAllSteps() {
        reshapeSteps.clear();
        freezeSteps.clear();
        reshapeBeans.clear();
    }

    /**
     * 擦除所有冻结和取消冻结的涂抹
     */
    private void clearMask() {
        if (maskView != null) {
            maskView.endStroke();
            menuAdapter.select(subMenus.get(2));
            refreshCanvas(true);
        }
    }

    /**
     * Handles the fill action. It cancels the pending stroke instead of ending it and highlights
     * sub-menu index 3.
     */
    private void fillMask() {
        if (maskView != null) {
            maskView.cancelStroke();
            menuAdapter.select(subMenus.get(3));
            refreshCanvas(true);
        }
    }

    /**
     * Shows the mask view, uploads its bitmap as an overlay, turns on overlay display in the arm
     * layer and hides the bottom buttons while the sub-menu is open.
     */
    private void enterFreezeMode() {
        setMaskViewVisible(true);
        refreshCanvas(true);
        muscleRenderer.getArmLayer().setShowOverlay(true);
        setBottomButtonsVisible(false);
    }

    /**
     * Leaves the freeze sub-menu and goes back to the tool that was active before it. The main
     * menu item is found by lastReshapeType.ordinal(), so the order of mainMenus from MenuFactory
     * must match the declaration order of EditOperation.
     */
    private void restoreLastMode() {
        muscleRenderer.getArmLayer().setShowOverlay(false);
        setMaskViewVisible(false);
        menuAdapter.setData(mainMenus);
        menuAdapter.selectItemById(mainMenus.get(lastReshapeType.ordinal()).id);
        setReshapeMode(lastReshapeType);
        //在渲染线程中同步
        previewController.postToRenderThread(() -> muscleRenderer.getArmLayer().renderWarp(previewController.getOriginalSize().getWidth(), previewController.getOriginalSize().getHeight()));
        reloadMaskBeans();
        refreshMenuState();
        setBottomButtonsVisible(true);
    }

    /**
     * 将刚完成的整个轮次的编辑操作压入撤销步骤队列中
     */
    private void pushEditStep(StepStacker<FuncStep> steps) {
        final EditRound<RoundReshapeInfo> round = RoundPool.getInstance().findReshapeRound(getCurrentId());
        previewController.postToRenderThread(() -> {
            if (round != null && round.editInfo != null)
                round.editInfo.setUsedReshape(muscleRenderer.getArmLayer().hasChanges());
            if (round == null) {
                ThreadUtils.runOnMain(() -> pushFuncStep(steps, null, false));
                return;
            }
            //判断是否使用了冻结功能
            ThreadUtils.runOnMain(() -> previewController.postToRenderThread(() -> maskView.checkHasPixels(round.editInfo.getReshapeInfoBeans(), hasPixels -> {
                ThreadUtils.runOnMain(() -> {
                    if (!isVisible() || isHidden()) return;
                    if (round.editInfo != null && !round.editInfo.getReshapeInfoBeans().isEmpty()) {
                        List<RoundReshapeInfo.ReshapeInfoBean> beans = round.editInfo.getReshapeInfoBeans();
                        beans.get(beans.size() - 1).setUsedFreeze(hasPixels);
                    }
                    EditRound<RoundReshapeInfo> newRound = round.instanceCopy();
                    // Keeps a separate copy of the strokes, so a later deformation undo in
                    // applyEditResult can restore them after reloading the warp file.
                    reshapeBeans = round.editInfo.instanceCopyBean();
                    pushFuncStep(steps, newRound, hasPixels);
                });
            })));
        });
    }

    @Override
    public void onStepPushed(RoundStep roundStep) {
        if (roundStep.editType != 9) return;
        applyRoundStep(roundStep);
        refreshMenuState();
    }

    @Override
    public void onStepReverted(RoundStep curStep, RoundStep prevStep) {
        if (curStep.editType != 9) return;
        undoRoundStep(curStep, prevStep);
        refreshMenuState();
    }

    @Override
    protected View getBackButton() {
        return getBinding().cancelButton;
    }

    @Override
    protected View getConfirmButton() {
        return getBinding().doneButton;
    }

    @Override
    protected String getFailText(int failType) {
        return getString(R.string.no_body_tip);
    }

    @Override
    public void onVipChanged() {
        if (isViewCreated())
            refreshMenuState();
    }

    @Override
    protected View getAreaView() {
        return getBinding().tutorialButton;
    }

    /**
     * Picks the hint for the current tool. For resize it also depends on the zoom toggle, and if
     * the toggle is null the old text stays.
     */
    public void updateTipText() {
        if (reshapeType == EditOperation.RESHAPE || reshapeType == EditOperation.REFINE) {
            getBinding().tipsText.setText(R.string.reshape_reshape_tip);
        } else if (reshapeType == EditOperation.RESIZE) {
            if (zoomToggle != null) {
                getBinding().tipsText.setText(zoomToggle.isSelected() ? R.string.reshape_guid_tip3 : R.string.reshape_resize_tip);
            }
        } else if (reshapeType == EditOperation.RESTORE) {
            getBinding().tipsText.setText(R.string.reshape_restore_tip);
        } else if (reshapeType == EditOperation.FREEZE) {
            getBinding().tipsText.setText(R.string.reshape_freeze_tip);
        } else if (reshapeType == EditOperation.ERASE) {
            getBinding().tipsText.setText(R.string.reshape_clear_tip);
        } else {
            getBinding().tipsText.setText("");
        }
    }

    @Override
    public void redo() {
        super.redo();
        StepStacker<FuncStep> steps = currentStepStack();
        FuncStep step = steps.next();
        restoreFromStep(step);
        applyEditResult();
    }

    @Override
    protected boolean hasHistory() {
        return currentStepStack().currentPointer() >= 0;
    }

    @Override
    public void undo() {
        super.undo();
        StepStacker<FuncStep> steps = currentStepStack();
        FuncStep step = steps.prev();
        restoreFromStep(step);
        applyEditResult();
    }

    @Override
    protected void onEnter() {
        super.onEnter();
        muscleRenderer.getArmLayer().setActive(true);
        muscleRenderer.getArmLayer().setShowOverlay(false);

        ensureReshapeView();
        ensureMaskView();
        initSeekBar();
        initZoomToggle();

        setZoomToggleShown(false);
        setZoomToggleState(false);

        applyTransform();
        setEditingRound();

        resetReshapeState();
        initRadiusDefaults();

        resetMenuSelection();
        refreshUndoState();
        refreshMenuState();
        updateTipText();

        //显示调型的预览控件
        setReshapeViewVisible(true);
        hasUsedFreezeMenu();
        setCircleVisible(true);
        if (isFaceMode()) {
            detect(0);
        }

        applyTutorial(isFaceMode() ? Tutorials.RESHAPE_FACE : Tutorials.RESHAPE_BODY);
    }

    @Override
    protected void refreshUndoState() {
        StepStacker<FuncStep> step = currentStepStack();
        activity.setStepButtons(step.hasCurrent(), step.hasNext());
    }

    @Override
    public void onPurchased(String tips) {
        super.onPurchased(tips);
        if (!isVisible())
            return;
        EventLogger.logEvent("manlook_android_photo", (isFaceMode() ? "p_paypage_face_" : "p_paypage_body_") + "transform_unlock", "1.1");
    }

    protected PanelEditRemodeBinding getBinding() {
        return (PanelEditRemodeBinding) binding;
    }

    @Override
    protected void onMultiToggle(boolean selected) {
        if (selected) {
            resetMultiToggle();
        } else {
            dismissOverlay();
            createSelectionOverlay(1, FaceInfoCache.getInstance().getContours(getCurrentId()), true);
        }
    }

    @Override
    protected void onAreaClick() {
        super.onAreaClick();
        activity.showTutorial(TutorialManager.findTutorial(isFaceMode() ? Tutorials.RESHAPE_FACE : Tutorials.RESHAPE_BODY));
    }

    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup parent) {
        return PanelEditRemodeBinding.inflate(inflater, parent, false);
    }

    @Override
    protected void onDetectResult(boolean hasFace) {
        applyInitialZoom();
    }

    @Override
    protected void resetEdits() {
        super.resetEdits();
        if (isFaceMode()) {
            EventLogger.logEvent("manlook_android_photo", "p_face_transform_back", "1.1");
        } else {
            EventLogger.logEvent("manlook_android_photo", "p_body_transform_back", "1.1");
        }
    }

    /**
     * Returns early before the renderer exists. Otherwise it re-syncs zoom and the resize icon,
     * refreshes the tip, and logs with the face or body prefix.
     */
    public void onZoomClick() {
        if (muscleRenderer == null) return;
        syncZoomState();
        updateTipText();
        if (isFaceMode()) {
            EventLogger.logEvent("manlook_android_photo", "p_face_transform_click_zoomphoto", "1.1");
        } else {
            EventLogger.logEvent("manlook_android_photo", "p_body_transform_click_zoomphoto", "1.1");
        }
    }

    @Override
    public boolean isEdited() {
        return hasUsedFreeze;
    }

    @Override
    protected void beforeConfirm() {
        super.beforeConfirm();
        reportTransformDone();
    }

    @Override
    protected void onSelectRect(int index) {
        super.onSelectRect(index);
    }

    /**
     * Brings the renderer in line with the round that undo or redo just restored. For deformation
     * tools it loads the round's saved warp file into the mask and puts back the stroke snapshot
     * in reshapeBeans. For mask tools the warp does not change, so the current warp mask is read
     * on the render thread, saved, and its path and strokes are recorded. Both paths clear loading
     * and refresh only if the panel is still visible.
     */
    public void applyEditResult() {
        RoundReshapeInfo roundInfo = getRound().editInfo;
        //重做或者撤销操作时，需要加载文件
        if (EditOperation.isDeformation(reshapeType)) {
            if (roundInfo != null) {
                showLoading(true);
                ImageFileSaver.load(roundInfo.getFilePath(), (path, bytes) -> {
                    ThreadUtils.runOnMain(() -> {
                        if (!isVisible()) return;
                        showLoading(false);
                        muscleRenderer.getArmLayer().setMask(bytes);
                        roundInfo.setReshapeInfoBeans(RoundReshapeInfo.instanceCopyBean(reshapeBeans));
                        roundInfo.setUsedReshape(muscleRenderer.getArmLayer().isMaskChanged(bytes));
                        applyMaskAndRefresh();
                    });
                });
            }
        } else {
            if (roundInfo != null && muscleRenderer != null) {
                showLoading(true);
                previewController.postToRenderThread(() -> {
                    byte[] bytes = muscleRenderer.getArmLayer().getMask();
                    ImageFileSaver.save(bytes, (path, pathBytes) -> {
                        ThreadUtils.runOnMain(() -> {
                            if (!isVisible()) return;
                            showLoading(false);
                            roundInfo.setFilePath(path);
                            roundInfo.setUsedReshape(muscleRenderer.getArmLayer().isMaskChanged(bytes));
                            reshapeBeans = roundInfo.instanceCopyBean();
                            applyMaskAndRefresh();
                        });
                    });
                });
            }
        }
    }

    /**
     * Pushes the round's strokes into the mask view, then refreshes undo, menus and the slider.
     * Mask tools re-upload the overlay texture, while deformation tools only need a render.
     */
    private void applyMaskAndRefresh() {
        setMaskBeanList(getRound().editInfo.getReshapeInfoBeans());
        refreshUndoState();
        refreshMenuState();
        syncSeekBarProgress();//同步下底部滑块
        if (!EditOperation.isDeformation(reshapeType)) {
            refreshCanvas(true);
        } else {
            requestRender();
        }
    }

    @Override
    protected EditRound<RoundReshapeInfo> createEditRound(int roundId) {
        EditRound<RoundReshapeInfo> round = new EditRound<>(roundId);
        round.editInfo = new RoundReshapeInfo(roundId);
        RoundPool.getInstance().addReshapeRound(round);
        return round;
    }

    @Override
    public void onBack() {
        if (!EditOperation.isDeformation(reshapeType)) {
            restoreLastMode();
        } else {
            onCancel();
        }
    }

    @Override
    protected void releaseRound(int roundId) {
        RoundPool.getInstance().deleteReshapeRound(roundId);
    }

    @Override
    public void onTouch(MotionEvent event) {
        super.onTouch(event);
        if (muscleRenderer == null) return;
        if (MotionEvent.ACTION_DOWN == event.getAction()) {
            muscleRenderer.getArmLayer().setFaceIndex(-1);
        } else if (MotionEvent.ACTION_UP == event.getAction()) {
            muscleRenderer.getArmLayer().setFaceIndex(getCurrentId());
        }
    }

    /**
     * 设置渲染器当前编辑的轮次
     */
    private void setEditingRound() {
        // Points the arm layer at the round of the current face id.
        muscleRenderer.getArmLayer().setFaceIndex(getCurrentId());
    }

    @Override
    public int getEditType() {
        return 9;
    }

    /**
     * Draws the brush cursor into the magnifier texture. The canvas is cleared, then scaled and
     * translated so the source rect fills it. For example, a 100x100 rect on a 300x300 canvas
     * gives a scale of 3, so a point 10 px inside the rect lands 30 px in. The mask cursor is
     * drawn while the mask view is visible, and the reshape circle otherwise.
     */
    private final MagnifyFilter.MagnifyDrawCallback drawCallback = new MagnifyFilter.MagnifyDrawCallback() {
        @Override
        public void draw(Canvas canvas, float[] point, RectF rect) {
            float x = point[0];
            float y = point[1];
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            int saveId = canvas.save();
            canvas.scale(canvas.getWidth() / rect.width(), canvas.getHeight() / rect.height());
            canvas.translate(-rect.left, -rect.top);
            if (maskView.getVisibility() == View.VISIBLE) {
                maskView.drawCursor(canvas, x, y);
            } else {
                reshapeView.drawCircle(canvas, x, y);
            }
            canvas.restoreToCount(saveId);
        }
    };

    /**
     * Bridges reshapeView gestures to the renderer. A stroke start turns off the magnifier layer,
     * move and zoom events warp the arm layer, and finger-up saves the mask and pushes a step.
     */
    ReshapeView.OnReshapeListener reshapeListener = new ReshapeView.OnReshapeListener() {
        @Override
        public void onReshapeStart() {
            muscleRenderer.getShoulderLayer().setEnabled(false);
        }

        @Override
        public void onCircleVisible(boolean actived, float[] point) {
            onPreviewDrag(actived, point);
        }

        @Override
        public void onReshapeZoom(PointF offset, float x, float y) {
            forwardTouch(offset, x, y);
        }

        @Override
        public void onReshapeUp() {
            commitMaskAndSave();
        }

        @Override
        public void onReshapeMove(PointF start, PointF end) {
            if (muscleRenderer != null) {
                RoundReshapeInfo roundInfo = getRound().editInfo;
                // The stored strength is scaled by view width over getScaledWidth, times 1.35,
                // divided by getScaleX. For example, with the view width equal to the scaled width
                // and a scale of 1, 0.0435 becomes about 0.0587.
                float strength = reshapeType.getStrength() * reshapeView.getWidth() / activity.getTransformer().getScaledWidth() * 1.35f / activity.getTransformer().getScaleX();
                muscleRenderer.getArmLayer().applyReshape(start, end, reshapeType, strength);
                // Remembers the last tool used on the round; the analytics collectors read it.
                roundInfo.reshape = reshapeType;
            }
        }

        @Override
        public void onReshapeDown() {

        }
    };

    /**
     * Resize path: passes the pinch offset and focus point to the warp and records the tool on the
     * round.
     */
    private void forwardTouch(PointF offset, float x, float y) {
        if (muscleRenderer != null) {
            RoundReshapeInfo roundInfo = getRound().editInfo;
            muscleRenderer.getArmLayer().applyWarp(offset, x, y);
            roundInfo.reshape = reshapeType;
        }
    }

    /**
     * Runs detectFaces(0) only when cached landmarks exist and their first value equals 1.
     */
    private void applyInitialZoom() {
        float[] data = FaceInfoCache.getInstance().getLandmarks(getCurrentId());
        if (data != null && data[0] == 1) {
            detectFaces(0);
        }
    }

    /**
     * Logs the finish of the current round. All four mask kinds are merged into one freeze event,
     * logged once. Restore is never logged by name, and a single extra event fires if any
     * deformation type is present.
     */
    private void reportTransformDone() {
        String eventTag = (isFaceMode() ? "p_face" : "p_body");
        EventLogger.logEvent("manlook_android_photo", eventTag + "_transform_done", "1.1");
        Set<String> types = collectCurrentEditTypes();
        boolean hasBeautyType = false;
        for (String type : types) {
            if (type.equals("fill") || type.equals("clear") || type.equals("freeze") || type.equals("unfreeze")) {
                if (!hasBeautyType) {
                    EventLogger.logEvent("manlook_android_photo", eventTag + "_transform_donewith_freeze", "1.1");
                    hasBeautyType = true;
                }
            } else if (!type.equals("restore")) {
                EventLogger.logEvent("manlook_android_photo", eventTag + "_transform_donewith_" + type, "1.1");
            }
        }
        if (types.contains("reshape") || types.contains("refine") || types.contains("resize")) {
            EventLogger.logEvent("manlook_android_photo", eventTag + "_transform_donewithedit", "1.1");
        }
    }

    /**
     * Same grouping as reportTransformDone, but over every reshape round in RoundPool and with the
     * save event names.
     */
    private void reportSaveWithEdits() {
        String eventTag = (isFaceMode() ? "p_savewith_face" : "p_savewith_body");
        Set<String> types = collectAllEditTypes();
        boolean hasBeautyType = false;
        for (String type : types) {
            if (type.equals("fill") || type.equals("clear") || type.equals("freeze") || type.equals("unfreeze")) {
                if (!hasBeautyType) {
                    EventLogger.logEvent("manlook_android_photo", eventTag + "_transform_freeze", "1.1");
                    hasBeautyType = true;
                }
            } else if (!type.equals("restore")) {
                EventLogger.logEvent("manlook_android_photo", eventTag + "_transform_" + type, "1.1");
            }
        }
        if (types.contains("reshape") || types.contains("refine") || types.contains("resize")) {
            EventLogger.logEvent("manlook_android_photo", eventTag + "_transform", "1.1");
        }
    }

    /**
     * Each stroke counts as clear or fill by its flags first. Otherwise a paint with no Xfermode
     * counts as freeze, and any other paint as unfreeze. After the strokes, exactly one tool type
     * is added from the reshape field, and any value other than RESHAPE, REFINE or RESIZE counts
     * as restore.
     */
    private Set<String> collectCurrentEditTypes() {
        List<RoundReshapeInfo> infos = new ArrayList<>();
        RoundReshapeInfo info = getRound().editInfo;
        infos.add(info);

        Set<String> types = new HashSet<>();
        for (RoundReshapeInfo reshapeInfo : infos) {
            if (reshapeInfo == null) {
                continue;
            }
            if (!reshapeInfo.getReshapeInfoBeans().isEmpty()) {
                for (int i = 0; i < reshapeInfo.getReshapeInfoBeans().size(); i++) {
                    if (reshapeInfo.getReshapeInfoBeans().get(i).isClear()) {
                        types.add("clear");
                    } else if (reshapeInfo.getReshapeInfoBeans().get(i).isFill()) {
                        types.add("fill");
                    } else if (reshapeInfo.getReshapeInfoBeans().get(i).getPaint().getXfermode() == null) {
                        types.add("freeze");
                    } else {
                        types.add("unfreeze");
                    }
                }
            }
            if (reshapeInfo.reshape == EditOperation.RESHAPE) {
                types.add("reshape");
            } else if (reshapeInfo.reshape == EditOperation.REFINE) {
                types.add("refine");
            } else if (reshapeInfo.reshape == EditOperation.RESIZE) {
                types.add("resize");
            } else {
                types.add("restore");
            }
        }
        return types;
    }

    /**
     * Same classification as collectCurrentEditTypes, applied to the editInfo of every pool round
     * and skipping null ones.
     */
    private Set<String> collectAllEditTypes() {
        List<EditRound<RoundReshapeInfo>> rounds = RoundPool.getInstance().getReshapeRoundList();

        List<RoundReshapeInfo> infos = new ArrayList<>();
        for (EditRound<RoundReshapeInfo> round : rounds) {
            infos.add(round.editInfo);
        }

        Set<String> types = new HashSet<>();
        for (RoundReshapeInfo reshapeInfo : infos) {
            if (reshapeInfo == null) {
                continue;
            }

            if (!reshapeInfo.getReshapeInfoBeans().isEmpty()) {
                for (int i = 0; i < reshapeInfo.getReshapeInfoBeans().size(); i++) {
                    if (reshapeInfo.getReshapeInfoBeans().get(i).isClear()) {
                        types.add("clear");
                    } else if (reshapeInfo.getReshapeInfoBeans().get(i).isFill()) {
                        types.add("fill");
                    } else if (reshapeInfo.getReshapeInfoBeans().get(i).getPaint().getXfermode() == null) {
                        types.add("freeze");
                    } else {
                        types.add("unfreeze");
                    }
                }
            }
            if (reshapeInfo.reshape == EditOperation.RESHAPE) {
                types.add("reshape");
            } else if (reshapeInfo.reshape == EditOperation.REFINE) {
                types.add("refine");
            } else if (reshapeInfo.reshape == EditOperation.RESIZE) {
                types.add("resize");
            } else {
                types.add("restore");
            }
        }
        return types;
    }

    /**
     * 当前步骤是否使用了冻结功能
     */
    private boolean isStepFreezeUsed(FuncStep funcStep) {
        return funcStep != null && funcStep.round != null && funcStep.round.editInfo != null &&
                ((RoundReshapeInfo) funcStep.round.editInfo).isUsedFreeze();
    }

    // <editor-fold defaultState="collapsed" desc="Preview和操作">

    private void setReshapeViewVisible(boolean shown) {
        if (reshapeView != null)
            reshapeView.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds reshapeView once and adds it to the activity's control layout at full size, with the
     * transform helper and the current tool. initRadiusDefaults runs here too, so the brush
     * strengths are set before the first stroke.
     */
    private void ensureReshapeView() {
        if (reshapeView == null) {
            reshapeView = new ReshapeView(activity);
            FrameLayout.LayoutParams reshapeParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            reshapeView.setTransformHelper(activity.getTransformer());
            reshapeView.setVisibility(View.VISIBLE);
            reshapeView.setReshapeType(reshapeType);
            activity.getControlLayout().addView(reshapeView, reshapeParams);
            initRadiusDefaults();
            reshapeView.setOnReshapeListener(reshapeListener);
        }
    }

    private void applyTransform() {
        // EffectRenderer is initialised on the render thread because it works in the GL context
        // there; onExit releases it on the same thread.
        previewController.postToRenderThread(() -> EffectRenderer.init(activity.getTransformer()));
    }

    /**
     * Recomputes the pro-used flag and the activity's pro tip. The menu list is redrawn only when
     * visible, because hasUsedFreezeMenu updates each item's used flag.
     */
    private void refreshMenuState() {
        hasUsedFreeze = hasUsedFreezeMenu();
        activity.updateProTip();
        if (menuAdapter != null && isVisible()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    //当前菜单中的pro功能是否已使用
    private boolean hasUsedFreezeMenu() {
        if (mainMenus == null) {
            return false;
        }
        if (!isVisible()) {
            return false;
        }
        RoundReshapeInfo roundReshapeInfo = getRound().editInfo;
        List<RoundReshapeInfo> roundReshapeInfoList = new ArrayList<>();
        roundReshapeInfoList.add(roundReshapeInfo);
        boolean hasUsedFreeze = false;
        for (MenuBean menusBean : mainMenus) {
            if (menusBean.pro) {
                menusBean.used = false;

                for (RoundReshapeInfo reshapeInfo : roundReshapeInfoList) {
                    if (!reshapeInfo.getReshapeInfoBeans().isEmpty()) {
                        List<RoundReshapeInfo.ReshapeInfoBean> reshapeInfoBeanList = reshapeInfo.getReshapeInfoBeans();
                        menusBean.used = reshapeInfoBeanList.get(reshapeInfoBeanList.size() - 1).isUsedFreeze();
                    }
                    if (menusBean.used) {
                        break;
                    }
                }
                hasUsedFreeze = menusBean.used || hasUsedFreeze;
            } else {
                menusBean.used = false;
            }
        }
        if (hasUsedFreeze) {
            boolean hasReshape = false;
            if (reshapeSteps.currentPointer() != -1) {
                for (int i = 0; i <= reshapeSteps.currentPointer(); i++) {
                    FuncStep funcStep = reshapeSteps.getStepList().get(i);
                    if (funcStep != null && funcStep.round != null && ((RoundReshapeInfo) funcStep.round.editInfo).reshape == EditOperation.RESHAPE ||
                            funcStep != null && funcStep.round != null && ((RoundReshapeInfo) funcStep.round.editInfo).reshape == EditOperation.REFINE ||
                            funcStep != null && funcStep.round != null && ((RoundReshapeInfo) funcStep.round.editInfo).reshape == EditOperation.RESIZE) {
                        hasReshape = true;
                    }
                }
            }
            if (!hasReshape) {
                return false;
            }
            return true;
        }
        return false;
    }

    // </editor-fold>

    // <editor-fold defaultState="collapsed" desc="冻结操作">

    /**
     * 应用步骤操作
     */
    private void restoreFromStep(FuncStep step) {
        if (step != null && step.round != null)
            syncRoundInfo(step.castEditRound());
        else
            resetRound();
    }

    private void removeZoomToggle() {
        if (zoomToggle != null) {
            activity.getRootLayout().removeView(zoomToggle);
            zoomToggle = null;
        }
    }

    /**
     * 将调型步骤压入指定的步骤栈
     */
    private void pushFuncStep(StepStacker<FuncStep> steps, EditRound<RoundReshapeInfo> round, boolean usedFreeze) {
        if (round != null && round.editInfo != null)
            round.editInfo.setUsedFreeze(usedFreeze);
        steps.push(new FuncStep(9, round, EditStatus.selectedFace));
        refreshUndoState();
        refreshMenuState();
    }

    /**
     * 将两个 EditRound 同步
     */
    private void syncRoundInfo(EditRound<RoundReshapeInfo> round) {
        EditRound<RoundReshapeInfo> targetRound = RoundPool.getInstance().findReshapeRound(round.id);
        targetRound.editInfo = round.editInfo.instanceCopy();
    }

    /**
     * Reverting a step re-detects on the previous step's image if it has one, and otherwise
     * refreshes the preview. The reverted step's round is then removed from the pool.
     */
    private void undoRoundStep(RoundStep curStep, RoundStep prevStep) {
        if (prevStep == null || prevStep.roundImage == null) {
            refreshPreview();
        } else {
            RoundStep.RoundImage roundImage = prevStep.roundImage;
            detectAsync(roundImage.path, roundImage.width, roundImage.height);
        }

        if (curStep.round != null) {
            RoundPool.getInstance().deleteReshapeRound(curStep.round.id);
        }
    }

    /**
     * A copy goes into the pool so later edits do not change the step's own round.
     */
    private void applyRoundStep(RoundStep roundStep) {
        if (roundStep.round != null) {
            EditRound<RoundReshapeInfo> round = roundStep.castEditRound();
            RoundPool.getInstance().addReshapeRound(round.instanceCopy());
        }
        if (roundStep.roundImage != null) {
            RoundStep.RoundImage roundImage = roundStep.roundImage;
            detectAsync(roundImage.path, roundImage.width, roundImage.height);
        }
    }

    /**
     * 当前调型工具对应的步骤栈
     */
    private StepStacker<FuncStep> currentStepStack() {
        return EditOperation.isDeformation(reshapeType) ? reshapeSteps : freezeSteps;
    }

    // </editor-fold>

    // <editor-fold defaultState="collapsed" desc="Mask涂抹">


    private void initRecycler() {
        menuAdapter = new MenuWithBackAdapter();

        // The screen width minus 3dp is split into five items. For example, 1080 px minus 9 px
        // gives 1071 / 5 = 214 px per item.
        menuAdapter.setItemWidth((int) ((ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(3f)) / 5F));
        menuAdapter.setItemMarginDp(0);
        menuAdapter.setShowPro(true);

        menuRecyclerView.setAdapter(menuAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        menuRecyclerView.setLayoutManager(layoutManager);
        ((SimpleItemAnimator) menuRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);//取消局部刷新的闪动效果

        // The menus are built after the adapter exists, because resetMenuSelection calls into it.
        initMenus();

        menuAdapter.setInterceptor(menuClickListener);
    }

    /**
     * 根据 MaskInfo 重设重做步骤并刷新画面
     */
    private void reloadMaskBeans() {
        if (maskView == null) return;
        RoundReshapeInfo roundInfo = getRound().editInfo;
        previewController.postToRenderThread(() -> {
            maskView.checkHasPixels(roundInfo.getReshapeInfoBeans(), hasPixels -> {
                if (!hasPixels) {
                    ThreadUtils.runOnMain(() -> removeFreezeStepsAndReload());
                } else {
                    requestRender();
                }
            });

        });
    }

    /**
     * Maps menu ids to tools. Ids 8 and 9 are one-shot fill and clear, 5 is back, and 2080 to 2084
     * are the main tools. Each main tool saves the previous type in lastReshapeType before
     * switching, for restoreLastMode. Ids 8, 9, 5 and 2084 return false because they set the menu
     * data or selection themselves. All other ids, unknown ones included, return true.
     */
    private final SingleSelectAdapter.SelectInterceptor<MenuBean> menuClickListener = (position, menu, selected) -> {
        int id = menu.id;
        switch (id) {
            case 6:
                setReshapeMode(EditOperation.FREEZE);
                break;
            case 7:
                setReshapeMode(EditOperation.ERASE);
                break;
            case 8:
                setReshapeMode(EditOperation.FILL);
                fillMask();
                return false;
            case 9:
                setReshapeMode(EditOperation.CLEAR);
                clearMask();
                return false;
            case 5:
                restoreLastMode();
                return false;
            case 2080:
                lastReshapeType = reshapeType;
                setReshapeMode(EditOperation.RESHAPE);
                setCircleVisible(true);
                if (isFaceMode()) {
                    EventLogger.logEvent("manlook_android_photo", "p_face_transform_click_reshape", "1.1");
                } else {
                    EventLogger.logEvent("manlook_android_photo", "p_body_transform_click_reshape", "1.1");
                }
                break;
            case 2081:
                lastReshapeType = reshapeType;
                setReshapeMode(EditOperation.REFINE);
                setCircleVisible(true);
                if (isFaceMode()) {
                    EventLogger.logEvent("manlook_android_photo", "p_face_transform_click_refine", "1.1");
                } else {
                    EventLogger.logEvent("manlook_android_photo", "p_body_transform_click_refine", "1.1");
                }
                break;
            case 2083:
                lastReshapeType = reshapeType;
                setReshapeMode(EditOperation.RESTORE);
                setCircleVisible(true);
                if (isFaceMode()) {
                    EventLogger.logEvent("manlook_android_photo", "p_face_transform_click_restore", "1.1");
                } else {
                    EventLogger.logEvent("manlook_android_photo", "p_body_transform_click_restore", "1.1");
                }
                break;
            case 2082:
                lastReshapeType = reshapeType;
                setReshapeMode(EditOperation.RESIZE);
                setCircleVisible(false);
                if (isFaceMode()) {
                    EventLogger.logEvent("manlook_android_photo", "p_face_transform_click_pinch", "1.1");
                } else {
                    EventLogger.logEvent("manlook_android_photo", "p_body_transform_click_pinch", "1.1");
                }
                break;
            case 2084:
                lastReshapeType = reshapeType;
                // Freeze mode is entered before setReshapeMode, so the mask view is visible when
                // applyRadiusProgress and syncSeekBarProgress check it. The sub-menus then replace
                // the main list.
                enterFreezeMode();
                setReshapeMode(EditOperation.FREEZE);
                menuAdapter.setDataWithDivider(subMenus);
                menuAdapter.select(subMenus.get(2));
                setCircleVisible(false);
                if (isFaceMode()) {
                    EventLogger.logEvent("manlook_android_photo", "p_face_transform_click_freeze", "1.1");
                } else {
                    EventLogger.logEvent("manlook_android_photo", "p_body_transform_click_freeze", "1.1");
                }
                return false;
        }
        return true;
    };

    /**
     * Runs on the view's message queue. When shown, the circle is hidden again after 300 ms, so it
     * only flashes to show the brush size.
     */
    private void setCircleVisible(boolean isShow) {
        if (reshapeView != null) {
            reshapeView.post(() -> {
                reshapeView.setShowCircle(isShow);
                if (!isShow) {
                    reshapeView.setShowCircle(false);
                } else {
                    ThreadUtils.runOnMainDelayed(() -> {
                        if (reshapeView != null) {
                            reshapeView.setShowCircle(false);
                        }
                    }, 300);

                }
            });
        }
    }

    /**
     * Mask view callbacks: a press drives the magnifier, and finishing a stroke turns off the
     * magnifier layer and commits the stroke.
     */
    private final BaseDrawView.DrawControlListener drawControlListener = new BaseDrawView.DrawControlListener() {

        @Override
        public void onStart() {
        }

        @Override
        public void onPressed(boolean actived, float[] point) {
            onPreviewTouch(actived, point);
        }

        @Override
        public void onFinish() {
            muscleRenderer.getShoulderLayer().setEnabled(false);
            commitMaskStroke();
        }

        @Override
        public void onCancel() {
        }
    };

    /**
     * 初始笔触大小
     */
    private void initRadiusDefaults() {
        EditOperation.RESHAPE.setStrength(0.0435F);
        EditOperation.REFINE.setStrength(0.0435F);
        EditOperation.RESTORE.setStrength(0.0435F);
        EditOperation.FREEZE.setStrength(EditConst.RESHAPE_FREEZE_DEFAULT);
        if (maskView != null)
            maskView.setRadius(EditOperation.FREEZE.getStrength());
    }

    private void setMaskBeanList(List<RoundReshapeInfo.ReshapeInfoBean> freezeInfoBeanArrayList) {
        if (maskView != null)
            maskView.setMaskInfoBeanList(freezeInfoBeanArrayList);
    }

    /**
     * 当手指离开屏幕时涂抹完一次后保存
     */
    private void commitMaskStroke() {
        final RoundReshapeInfo roundInfo = getRound().editInfo;
        RoundReshapeInfo.ReshapeInfoBean bean = new RoundReshapeInfo.ReshapeInfoBean(
                maskView.getCurrentPointFList(),
                maskView.getPaint(),
                isErasing,
                isFreezing);
        roundInfo.reshapeInfoBeans.add(bean);
        // Apply immediately
        if (isFreezing || isErasing) {
            setMaskBeanList(roundInfo.reshapeInfoBeans);
        }
        isErasing = false;
        isFreezing = false;
        pushEditStep(freezeSteps);
    }

    /**
     * INVISIBLE keeps the bottom bar's layout while the freeze sub-menu hides its buttons.
     */
    private void setBottomButtonsVisible(boolean isVisible) {
        getBinding().cancelButton.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        getBinding().doneButton.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        getBinding().titleText.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        getBinding().tutorialButton.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * While the finger is down, updates closer than 41 ms apart are dropped, but the release event
     * always goes through so the magnifier can close. The mask overlay is uploaded without a
     * render before the magnifier is drawn.
     */
    private void onPreviewTouch(boolean actived, float[] point) {
        if (FrameRateLimiter.isTooSoon(41) && actived)
            return;
        refreshCanvas(false);
        previewController.postToRenderThread(() -> {
            muscleRenderer.getShoulderLayer().setEnabled(true);
            muscleRenderer.getShoulderLayer().setEnabled(actived);
            muscleRenderer.getShoulderLayer().magnify(point, activity.getTransformer().getMatrix(), drawCallback);
        });
    }

    /**
     * Same throttling as onPreviewTouch, used for the reshape circle. It skips the overlay upload
     * and does nothing while hidden.
     */
    private void onPreviewDrag(boolean actived, float[] point) {
        if (FrameRateLimiter.isTooSoon(41) && actived) return;
        if (isHidden()) return;
        previewController.postToRenderThread(() -> {
            muscleRenderer.getShoulderLayer().setEnabled(true);
            muscleRenderer.getShoulderLayer().setEnabled(actived);
            muscleRenderer.getShoulderLayer().magnify(point, activity.getTransformer().getMatrix(), drawCallback);
        });
    }

    /**
     * Runs after a deformation stroke. It renders, reads the warp mask on the render thread and
     * saves it. It then stores the path on the round and pushes onto reshapeSteps, which makes a
     * later undo able to reload that exact warp.
     */
    private void commitMaskAndSave() {
        requestRender();
        showLoading(true);
        previewController.postToRenderThread(() -> {
            byte[] bytes = muscleRenderer.getArmLayer().getMask();
            ImageFileSaver.save(bytes, (path, pathBytes) -> {
                if (!isVisible()) return;
                ThreadUtils.runOnMain(() -> {
                    showLoading(false);
                    RoundReshapeInfo reshapeInfo = getRound().editInfo;
                    reshapeInfo.setFilePath(path);
                    pushEditStep(reshapeSteps);
                });
            });
        });
    }

    /**
     * Built once and hidden until freeze mode. initCanvasBitmap sets up the bitmap that
     * refreshCanvas uploads, and onExit releases it.
     */
    private void ensureMaskView() {
        if (maskView == null) {
            maskView = new MaskReshapeView(activity);
            FrameLayout.LayoutParams maskParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            maskView.setTransformHelper(activity.getTransformer());
            setMaskViewVisible(false);
            activity.getControlLayout().addView(maskView, maskParams);
            maskView.setOnDrawControlListener(drawControlListener);
            maskView.initCanvasBitmap();
        }
    }

    private void setMaskViewVisible(boolean shown) {
        if (maskView != null)
            maskView.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Converts the mask bitmap into the arm layer's overlay texture on the render thread. A render
     * is requested only when refreshUndo is true, so frequent touch updates can skip it.
     */
    protected void refreshCanvas(final boolean refreshUndo) {
        previewController.postToRenderThread(() -> {
            if (maskView != null) {
                Bitmap bitmap = maskView.getCanvasBitmap();
                muscleRenderer.getArmLayer().setOverlayTextureId(EffectRenderer.render(bitmap, 0.6f));
                if (refreshUndo) requestRender();
            }
        });
    }

    @Override
    public void onSaveEnd() {
        super.onSaveEnd();
        if (isViewCreated())
            reportSaveWithEdits();
    }

    @Override
    protected void onExit() {
        super.onExit();

        setEditingRound();

        setReshapeViewVisible(false);
        setMaskViewVisible(false);
        setZoomToggleShown(false);

        muscleRenderer.getArmLayer().setActive(false);
        previewController.postToRenderThread(() -> {
            EffectRenderer.release();
            muscleRenderer.getArmLayer().resetMask();
            muscleRenderer.getArmLayer().release();
            muscleRenderer.getShoulderLayer().setEnabled(false);
            muscleRenderer.getShoulderLayer().release();
        });

        if (maskView != null) {
            maskView.setMaskInfoBeanList(new ArrayList<>());
            maskView.releaseCanvasBitmap();
            maskView = null;
        }

        releaseSeekBar();
        removeZoomToggle();
        refreshMenuState();
        clearAllSteps();
    }

    /**
     * The bar is removed from the parent and the field set to null, so initSeekBar creates a new
     * one on the next enter.
     */
    private void releaseSeekBar() {
        super.removeSeekBar(radiusSeekBar);
        radiusSeekBar = null;
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        bindRecycler();
        initRecycler();
    }

    // </editor-fold>

}
