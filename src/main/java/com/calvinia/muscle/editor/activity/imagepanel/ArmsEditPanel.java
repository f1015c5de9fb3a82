/*
 * Runs the arm editing panel of the image editor. A horizontal menu picks an automatic target
 * (item 3100 for every arm part, or one arm segment of the selected body) or item 3105, a free
 * manual box, and a seek bar writes a negative intensity into the current round's RoundArmsInfo.
 * Edits live in RoundPool rounds, and each finished gesture pushes a FuncStep holding a copy of
 * the round and the selected body, which undo and redo copy back into the live round.
 * FaceInfoCache contours decide which items are enabled, whether the multi-person icon shows and
 * whether a guide overlay appears. The seek bar and transform view exist only between enter and
 * exit, and analytics events are logged on done, cancel, save and purchase.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import com.calvinia.muscle.editor.manager.TutorialManager;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.collection.ArraySet;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.calvinia.muscle.editor.adapter.DividerMenuAdapter;
import com.calvinia.muscle.editor.adapter.SingleSelectAdapter;
import com.calvinia.muscle.editor.agreement.MenuFactory;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.RoundArmsInfo;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.binding.ArmsPanelBinding;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.detect2.FaceInfoCache;
import com.calvinia.muscle.editor.dialog.InteractDialog;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.util.FaceLandmarks;
import com.calvinia.muscle.editor.util.ToastUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.DetectFrameView;
import com.calvinia.muscle.editor.view.manualadjust.ManualAdjustView2;
import com.calvinia.muscle.editor.view.manualadjust.TwoFingerGestureView;
import com.calvinia.muscle.editor.view.manualadjust.ViewTransform;
import com.calvinia.muscle.editor.view.manualadjust.WarpGrid;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ArmsEditPanel extends FaceBodyEditPanel<RoundArmsInfo> {
    private SmartRecyclerView recyclerView;
    private DividerMenuAdapter menuAdapter;
    private List<MenuBean> menuBeans;
    private AdjustSeekBar seekBar;
    /**
     * Menu item that the seek bar and box act on. It is set only by menuListener or the restore
     * dialog, and while it is null, seek bar reads and writes do nothing.
     */
    private MenuBean selectedMenu;
    private ManualAdjustView2 transformView;    // 控制框
    /**
     * Holds the last result of updateMenuUsage, refreshed by refreshAdjustState and returned by
     * isEdited. It reflects automatic intensities only, never manual boxes.
     */
    private boolean hasAdjusted;

    /**
     * Vets each menu tap, and returning false keeps the old selection. A disabled item shows a
     * toast instead. Item 3100 is refused while showRestoreDialog puts up its dialog, whose yes
     * button then makes the selection itself.
     */
    private final SingleSelectAdapter.SelectInterceptor<MenuBean> menuListener = (position, menu, isAuto) -> {
        if (!menuAdapter.isEnabled(menu.id)) {
            ToastUtils.showShortToast(getString(R.string.subpage_arm_inaccurate));
            return false;
        }

        if (menu.id == 3100 && showRestoreDialog()) {
            return false;
        }

        selectedMenu = menu;
        // Item 3105 edits the manual box, so only its bounds are refreshed. Any other item closes
        // the current manual info if it was adjusted, so the next box edit starts a new one, and
        // may show the guide.
        if (menu.id == 3105) {
            updateTransformRect();
        } else {
            clearAdjustment();
            showArmsGuide();
        }
        // These refreshes run after selectedMenu changes because each one reads it: the progress
        // of the new item, the multi-person icon, and the box visibility.
        updateSeekBarProgress();
        updateSeekBarState();
        updateControlVisibility();
        return true;
    };

    // 进度条
    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        // Writes the box placement into the current manual info before the value starts changing,
        // so a 3105 edit uses the box as it is now.
        @Override
        public void onTrackingStarted(AdjustSeekBar seekBar) {
            saveManualInfo();
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean userOp) {
            // Progress maps to a negative intensity: with max 100, progress 40 gives 0.4, stored
            // as -0.4. Zero is passed unchanged because negating it yields -0.0f, which
            // Float.compare treats as different from 0 and which would mark items as used.
            float intensity = (float) progress / seekBar.getMax();
            setIntensity(Float.compare(intensity, 0) == 0 ? intensity : -intensity);
        }

        @Override
        public void onTrackingStopped(AdjustSeekBar seekBar) {
            // Only the end of a drag records a step, so one drag is one undo entry.
            pushIntensityStep();
            refreshAdjustState();
        }
    };

    // 控制框
    private final TwoFingerGestureView.ControlListener transformListener = new TwoFingerGestureView.ControlListener() {
        @Override
        public void onControlStart() {}

        @Override
        public void onDragChanged() {}

        @Override
        public void onDragUpdate() {}

        // A finished box gesture stores its rect, rotation and grid into the current manual info,
        // records a step and re-renders.
        @Override
        public void onControlEnd() {
            saveManualInfo();
            pushIntensityStep();
            requestRender();
        }

        // A new pointer closes an adjusted manual info, so a gesture after an adjustment goes into
        // a fresh ManualInfo appended to the round.
        @Override
        public void onPointerDown() {
            clearAdjustment();
        }

        @Override
        public void onPointerUp() {
            saveManualInfo();
            pushIntensityStep();
            requestRender();
        }
    };

    public ArmsEditPanel(ImageEditActivity activity) {
        super(activity);
    }

    /**
     * This tag is written into every FuncStep the panel pushes.
     */
    @Override
    public int getEditType() {
        return 38;
    }

    protected ArmsPanelBinding getBinding() {
        return (ArmsPanelBinding) binding;
    }

    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup parent) {
        return ArmsPanelBinding.inflate(inflater, parent, false);
    }

    @Override
    protected View getBackButton() {
        return getBinding().ivArmsCancel;
    }

    @Override
    protected View getConfirmButton() {
        return getBinding().ivArmsDone;
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        bindRecyclerView();
        initAdapter();
    }

    @Override
    protected void onEnter() {
        super.onEnter();

        // The seek bar and box are created first because later code such as updateSeekBarProgress
        // dereferences seekBar without a check. While transformView is null, updateManualRect
        // leaves manual rects untouched.
        ensureSeekBar();
        ensureTransformView();
        setMultiToggleMode(1);
        refreshUndoState();
        selectCurrentRound();
        selectArmsItem();
        detect(1);
        applyTutorial(Tutorials.ARMS);
    }

    @Override
    protected void beforeConfirm() {
        super.beforeConfirm();
        reportDoneEvents();
    }

    @Override
    protected void beforeCancel() {
        super.beforeCancel();
        EventLogger.logEvent("manlook_android_photo", "p_body_arms_back", "1.1.0");
    }

    @Override
    protected void onExit() {
        super.onExit();
        // Drops the seek bar and box, which the next enter creates again, then resets item
        // enablement and recomputes usage for isEdited. Last, the blend layer's round index is set
        // to -1, overriding the index that selectCurrentRound just applied.
        releaseSeekBar();
        removeTransformView();
        resetMenu();
        refreshAdjustState();
        selectCurrentRound();
        muscleRenderer.getBlendLayer().setRoundIndex(-1);
    }

    /**
     * Both edit callbacks close an adjusted manual info, and only while the panel is visible.
     */
    public void onCancelEdit() {
        if (!isVisible()) return;
        clearAdjustment();
    }

    public void onConfirmEdit() {
        if (!isVisible()) return;
        clearAdjustment();
    }

    /**
     * The pool receives a copy of the pushed step's round, and detection reruns on the step's
     * image when it has one.
     */
    @Override
    public void onStepPushed(RoundStep roundStep) {
        super.onStepPushed(roundStep);
        restoreRoundStep(roundStep);
    }

    /**
     * On revert, detection follows the image of the step being returned to, and the round of the
     * step being left is removed from the pool.
     */
    @Override
    public void onStepReverted(RoundStep curStep, RoundStep newStep) {
        super.onStepReverted(curStep, newStep);
        restoreArmsStep(curStep, newStep);
    }

    /**
     * steps.prev() may be null at the start of history, and applyFuncStep then resets the round.
     * The refreshes that follow rebuild usage, progress, box and enablement from the restored
     * data.
     */
    @Override
    public void undo() {
        super.undo();
        applyFuncStep(steps.prev());
        refreshUndoState();
        refreshAdjustState();
        refreshArmsState();
        updateArmsVisibility();
        requestRender();
    }

    /**
     * Mirrors undo with steps.next(), using the same refresh order.
     */
    @Override
    public void redo() {
        super.redo();
        applyFuncStep(steps.next());
        refreshUndoState();
        refreshAdjustState();
        refreshArmsState();
        updateArmsVisibility();
        requestRender();
    }

    @Override
    protected void releaseRound(int round) {
        RoundPool.getInstance().deleteArmsRound(round);
    }

    /**
     * Each new round gets an empty RoundArmsInfo and is registered in RoundPool by id, which
     * releaseRound later deletes.
     */
    @Override
    protected EditRound<RoundArmsInfo> createEditRound(int round) {
        EditRound<RoundArmsInfo> editRound = new EditRound<>(round);
        editRound.editInfo = new RoundArmsInfo(round);
        RoundPool.getInstance().addArmsRound(editRound);
        return editRound;
    }

    /**
     * After the base reset, the round's manual box returns to the view's original grid. This
     * dereferences transformView, so it must run while the panel is entered.
     */
    @Override
    protected void resetRound() {
        super.resetRound();
        getCurrentManualInfo().controlPos = transformView.getOriginalPos();
    }

    @Override
    public boolean isEdited() {
        return hasAdjusted;
    }

    @Override
    protected void onDetectResult(boolean success) {
        super.onDetectResult(success);
        // The guide branch is reached when the count is zero or no body has a usable arm point,
        // but showArmsGuide draws only for a zero count. Null contours count as having landmarks,
        // and the icon is then hidden.
        if (hasBodyLandmarks()) {
            updateSeekBarVisibility();
        } else {
            showArmsGuide();
        }
        // Enablement is refreshed here only when exactly one body was found. With several bodies,
        // onSelectRect refreshes it once a body is picked.
        refreshFullIntensityState();
    }

    /**
     * When current is true, the multi-person toggle is reset. Otherwise any overlay is replaced by
     * a selection overlay built from the current contours, with true as its last flag, where
     * updateSeekBarVisibility passes false.
     */
    @Override
    protected void onMultiToggle(boolean current) {
        if (current) {
            resetMultiToggle();
        } else {
            dismissOverlay();
            createSelectionOverlay(1, FaceInfoCache.getInstance().getContours(getCurrentId()), true);
        }
    }

    @Override
    protected void onAreaClick() {
        super.onAreaClick();
        activity.showTutorial(TutorialManager.findTutorial(selecting ? Tutorials.BODIES : Tutorials.ARMS));
    }

    /**
     * A non-negative target other than the selected body switches bodies. Enablement, progress,
     * box and usage are rebuilt for it, and a step is pushed so that undo restores the previous
     * body through applyBodySelection. Any other value only rechecks enablement.
     */
    @Override
    protected void onSelectRect(int target) {
        if (target >= 0 && EditStatus.selectedBody != target) {
            EditStatus.selectedBody = target;

            updateArmsVisibility();
            refreshArmsState();
            refreshAdjustState();
            pushIntensityStep();
        } else {
            updateArmsVisibility();
        }
    }

    @Override
    protected View getAreaView() {
        return getBinding().ivArmsTutorial;
    }

    @Override
    protected String getFailText(int feature) {
        return getString(R.string.subpage_armrecognition_fail);
    }

    /**
     * Recomputes usage and the pro tip once the views exist.
     */
    @Override
    public void onVipChanged() {
        if (isViewCreated()) {
            refreshAdjustState();
        }
    }

    @Override
    public void onTouch(MotionEvent event) {
        // While a finger is down, the blend layer's round index is -1 and the guidelines are
        // re-evaluated. On release, the current round's index is restored. Other actions are
        // ignored.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            updateGuidelines();
            muscleRenderer.getBlendLayer().setRoundIndex(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            updateGuidelines();
            muscleRenderer.getBlendLayer().setRoundIndex(getCurrentId());
        }
    }

    @Override
    public void onSaveEnd() {
        super.onSaveEnd();
        if (isViewCreated()) {
            trackSavedArms();
        }
    }

    private void restoreArmsStep(RoundStep curStep, RoundStep newStep) {
        if (newStep != null && newStep.roundImage != null) {
            RoundStep.RoundImage image = newStep.roundImage;
            detectAsync(image.path, image.width, image.height);
        } else {
            refreshPreview();
        }
        // curStep is dereferenced here, so it must not be null, and its round, if any, is deleted
        // from the pool by id.
        if (curStep.round != null) {
            RoundPool.getInstance().deleteArmsRound(curStep.round.id);
        }
    }

    private void restoreRoundStep(RoundStep step) {
        if (step.round != null) {
            //noinspection unchecked
            EditRound<RoundArmsInfo> arms = step.castEditRound();
            // The pool keeps instanceCopy of the step's round, so later edits to the live round
            // leave the step's snapshot unchanged.
            RoundPool.getInstance().addArmsRound(arms.instanceCopy());
        }
        RoundStep.RoundImage image = step.roundImage;
        if (image != null) {
            detectAsync(image.path, image.width, image.height);
        }
    }

    /**
     * Body selection is applied first, so the reset or sync acts on the step's body. A null step,
     * or one without a round, resets the round; otherwise its infos are copied into the live
     * round.
     */
    private void applyFuncStep(FuncStep step) {
        applyBodySelection(step);
        if (step == null || step.round == null) {
            resetRound();
        } else {
            @SuppressWarnings("unchecked")
            EditRound<RoundArmsInfo> steped = step.castEditRound();
            syncArmsRound(steped);
        }
    }

    /**
     * A null step maps to body 0, and an unchanged body does nothing. A switch is stored either
     * way, and shows the switch tip only while visible.
     */
    private void applyBodySelection(FuncStep step) {
        int target = step != null ? step.person : 0;
        if (target == EditStatus.selectedBody) return;
        if (isVisible()) {
            EditStatus.selectedBody = target;
            showSwitchTip(1);
        } else {
            EditStatus.selectedBody = target;
        }
    }

    /**
     * Copies the snapshot's auto and manual infos into the pool round with the same id. The pool
     * must hold that round, because the lookup result is dereferenced.
     */
    private void syncArmsRound(EditRound<RoundArmsInfo> r) {
        EditRound<RoundArmsInfo> curr = RoundPool.getInstance().findArmsRound(r.id);
        curr.editInfo.updateAutoInfos(r.editInfo.autoInfos);
        curr.editInfo.updateManualInfos(r.editInfo.manualInfos);
    }

    /**
     * Records a copy of the current round together with the selected body, so undo can restore
     * both. When the pool has no round for the current id, the step carries null, and applying it
     * resets the round.
     */
    private void pushIntensityStep() {
        EditRound<RoundArmsInfo> src = RoundPool.getInstance().findArmsRound(getCurrentId());
        EditRound<RoundArmsInfo> copy = src != null ? src.instanceCopy() : null;
        FuncStep step = new FuncStep(getEditType(), copy, EditStatus.selectedBody);
        steps.push(step);
        refreshUndoState();
    }

    /**
     * Controls the multi-person icon, not the seek bar. With missing contours or a count below 2,
     * the icon is GONE. With two or more bodies, the icon shows and a selection overlay is built.
     */
    private void updateSeekBarVisibility() {
        float[] contours = FaceInfoCache.getInstance().getContours(getCurrentId());
        if (contours == null || contours[0] < 2) {
            activity.getMultiPersonIcon().setVisibility(View.GONE);
            return;
        }
        activity.getMultiPersonIcon().setVisibility(View.VISIBLE);
        createSelectionOverlay(1, contours, false);
    }

    private void refreshFullIntensityState() {
        float[] contours = FaceInfoCache.getInstance().getContours(getCurrentId());
        // contours[0] is read as the body count, as the loop in hasBodyLandmarks uses it.
        if (contours != null && contours[0] == 1) {
            updateArmsVisibility();
        }
    }

    /**
     * For the selected body, a forearm item needs either of its two forearm points, and an
     * upper-arm item needs its upper-arm point or the first forearm point, each checked by
     * isPointNormalized. Missing contours or a zero count leave enablement as it was. Afterwards,
     * selectFallbackItem moves off an item that just became disabled.
     */
    private void updateArmsVisibility() {
        float[] landmarks = FaceInfoCache.getInstance().getContours(getCurrentId());
        if (landmarks == null || landmarks[0] == 0) return;

        PointF leftUpperarm = FaceLandmarks.getPoint(landmarks, EditStatus.selectedBody, 6);
        PointF leftForearm1 = FaceLandmarks.getPoint(landmarks, EditStatus.selectedBody, 8);
        PointF leftForearm2 = FaceLandmarks.getPoint(landmarks, EditStatus.selectedBody, 10);
        PointF rightUpperarm = FaceLandmarks.getPoint(landmarks, EditStatus.selectedBody, 5);
        PointF rightForearm1 = FaceLandmarks.getPoint(landmarks, EditStatus.selectedBody, 7);
        PointF rightForearm2 = FaceLandmarks.getPoint(landmarks, EditStatus.selectedBody, 9);

        boolean validLeftForearm = FaceLandmarks.isPointNormalized(leftForearm1) || FaceLandmarks.isPointNormalized(leftForearm2);
        menuAdapter.setEnabled(3101, validLeftForearm);
        boolean validLeftUpperarm = FaceLandmarks.isPointNormalized(leftForearm1) || FaceLandmarks.isPointNormalized(leftUpperarm);
        menuAdapter.setEnabled(3102, validLeftUpperarm);
        boolean validRightForearm = FaceLandmarks.isPointNormalized(rightForearm1) || FaceLandmarks.isPointNormalized(rightForearm2);
        menuAdapter.setEnabled(3103, validRightForearm);
        boolean validRightUpperarm = FaceLandmarks.isPointNormalized(rightForearm1) || FaceLandmarks.isPointNormalized(rightUpperarm);
        menuAdapter.setEnabled(3104, validRightUpperarm);
        menuAdapter.notifyDataSetChanged();

        selectFallbackItem();
    }

    private void selectFallbackItem() {
        // Only an automatic item that is now disabled is replaced, and 3105 is exempt. The first
        // enabled id in the order 3102, 3101, 3104, 3103, 3100 wins: with both left items disabled
        // and 3104 enabled, 3104 is chosen. If none is enabled, the selection stays.
        if (selectedMenu != null && selectedMenu.id != 3105 && !menuAdapter.isEnabled(selectedMenu.id)) {
            int[] candidates = new int[]{3102, 3101, 3104, 3103, 3100};
            int selected = -1;
            for (int candidate : candidates) {
                if (menuAdapter.isEnabled(candidate)) {
                    selected = candidate;
                    break;
                }
            }
            if (selected != -1) {
                menuAdapter.selectById(selected);
            }
        }
    }

    private void selectCurrentRound() {
        muscleRenderer.getBlendLayer().setRoundIndex(getCurrentId());
    }

    /**
     * The box is VISIBLE only while the panel is visible and item 3105 is selected; otherwise it
     * is GONE.
     */
    private void updateControlVisibility() {
        if (transformView != null) {
            boolean visible = isVisible()
                    && selectedMenu != null
                    && selectedMenu.id == 3105;
            transformView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns true for null contours and false for a zero count. Otherwise it returns true as soon
     * as any body, index 0 to count-1, has at least one of its six arm points passing
     * isPointNormalized.
     */
    private boolean hasBodyLandmarks() {
        float[] landmarks = FaceInfoCache.getInstance().getContours(getCurrentId());
        if (landmarks == null || landmarks[0] == 0) {
            return landmarks == null;
        }
        for (int i = 0; i < landmarks[0]; i++) {
            PointF leftUpperarm = FaceLandmarks.getPoint(landmarks, i, 6);
            PointF leftForearm1 = FaceLandmarks.getPoint(landmarks, i, 8);
            PointF leftForearm2 = FaceLandmarks.getPoint(landmarks, i, 10);
            PointF rightUpperarm = FaceLandmarks.getPoint(landmarks, i, 5);
            PointF rightForearm1 = FaceLandmarks.getPoint(landmarks, i, 7);
            PointF rightForearm2 = FaceLandmarks.getPoint(landmarks, i, 9);
            boolean isBodyValid = FaceLandmarks.isPointNormalized(leftUpperarm)
                    || FaceLandmarks.isPointNormalized(rightUpperarm)
                    || FaceLandmarks.isPointNormalized(leftForearm1)
                    || FaceLandmarks.isPointNormalized(rightForearm1)
                    || FaceLandmarks.isPointNormalized(leftForearm2)
                    || FaceLandmarks.isPointNormalized(rightForearm2);
            if (isBodyValid) return true;
        }
        return false;
    }

    /**
     * Guidelines hide while the seek bar is dragged, the multi-person icon is selected or contrast
     * is pressed. seekBar is read without a null check.
     */
    private void updateGuidelines() {
        if (isHidden() || transformView == null) return;
        boolean visible = !seekBar.isDragging() && !activity.getMultiPersonIcon().isSelected() && !activity.isContrastPressed();
        transformView.setShowGuidelines(visible);
    }

    /**
     * The icon is VISIBLE only when the panel is visible, an automatic item is selected and there
     * is more than one body. Otherwise it is INVISIBLE, which keeps its space, unlike the GONE
     * used in updateSeekBarVisibility.
     */
    private void updateSeekBarState() {
        boolean show = isVisible() && hasSelectedMenu();
        float[] contours = FaceInfoCache.getInstance().getContours(getCurrentId());
        show &= (contours != null && contours[0] > 1.0f);
        activity.getMultiPersonIcon().setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 3105 is not an arms id, so the manual item never counts as selected here.
     */
    private boolean hasSelectedMenu() {
        return selectedMenu != null && isArmsId(selectedMenu.id);
    }

    private boolean isArmsId(int id) {
        return id == 3100 || id == 3101 || id == 3103 || id == 3102 || id == 3104;
    }

    /**
     * Inverse of the listener's mapping: a stored -0.4 with max 100 gives progress 40. Reading an
     * automatic item also creates the body's auto info if it is absent. An id outside 3100 to 3105
     * leaves progress at 0.
     */
    private void updateSeekBarProgress() {
        if (selectedMenu == null) return;
        float intensity = 0;
        if (selectedMenu.id == 3100) {
            intensity = getCurrentAutoInfo().allIntensity;
        } else if (selectedMenu.id == 3101) {
            intensity = getCurrentAutoInfo().leftForearmIntensity;
        } else if (selectedMenu.id == 3102) {
            intensity = getCurrentAutoInfo().leftUpperarmIntensity;
        } else if (selectedMenu.id == 3103) {
            intensity = getCurrentAutoInfo().rightForearmIntensity;
        } else if (selectedMenu.id == 3104) {
            intensity = getCurrentAutoInfo().rightUpperarmIntensity;
        } else if (selectedMenu.id == 3105) {
            intensity = getCurrentManualInfo().intensity;
        }
        seekBar.setProgressInternal((int) (-intensity * seekBar.getMax()), false);
    }

    /**
     * 3100 writes the same value to the all field and every part field, which overrides earlier
     * per-part values. Each other id writes a single field, and 3105 writes the last manual info's
     * intensity. A render is requested even when no branch matched.
     */
    private void setIntensity(float intensity) {
        if (selectedMenu == null) return;
        if (selectedMenu.id == 3100) {
            RoundArmsInfo.AutoInfo autoInfo = getCurrentAutoInfo();
            autoInfo.allIntensity = intensity;
            autoInfo.leftForearmIntensity = intensity;
            autoInfo.leftUpperarmIntensity = intensity;
            autoInfo.rightForearmIntensity = intensity;
            autoInfo.rightUpperarmIntensity = intensity;
        } else if (selectedMenu.id == 3101) {
            getCurrentAutoInfo().leftForearmIntensity = intensity;
        } else if (selectedMenu.id == 3102) {
            getCurrentAutoInfo().leftUpperarmIntensity = intensity;
        } else if (selectedMenu.id == 3103) {
            getCurrentAutoInfo().rightForearmIntensity = intensity;
        } else if (selectedMenu.id == 3104) {
            getCurrentAutoInfo().rightUpperarmIntensity = intensity;
        } else if (selectedMenu.id == 3105) {
            getCurrentManualInfo().intensity = intensity;
        }
        requestRender();
    }

    /**
     * The viewport is centred in the control layout, so px and py are its margins: a 1080x1920
     * layout with a 1080x1440 viewport gives px 0 and py 240. The corners are mapped through the
     * activity transformer's matrix, then stored with the rotation and grid position.
     */
    private void updateManualRect(RoundArmsInfo.ManualInfo info) {
        if (transformView == null) return;
        FrameLayout container = activity.getControlLayout();
        Size previewSize = previewController.getViewport();
        float py = (container.getHeight() - previewSize.getHeight()) * 0.5f;
        float px = (container.getWidth() - previewSize.getWidth()) * 0.5f;
        Matrix worldToScreen = activity.getTransformer().getMatrix();
        PointF leftTop = transformView.getTopLeftCorner(worldToScreen, px, py);
        PointF rightBottom = transformView.getBottomRightCorner(worldToScreen, px, py);
        float rotation = transformView.getRadian();

        info.slimRect.set(leftTop.x, leftTop.y, rightBottom.x, rightBottom.y);
        info.radian = rotation;
        info.controlPos = transformView.getCurrentPos();
    }

    private void initAdapter() {
        menuBeans = new ArrayList<>(6);
        MenuFactory.addArmMenus(menuBeans);
        menuAdapter = new DividerMenuAdapter();
        menuAdapter.setItemMarginDp(0);
        menuAdapter.setShowPro(true);
        menuAdapter.setData(menuBeans);
        menuAdapter.setInterceptor(menuListener);

        // Turning off change animations stops RecyclerView animating item changes in this list,
        // which the many adapter refreshes trigger.
        recyclerView.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setAdapter(menuAdapter);
        addItemDecorationIfNeeded();
    }

    private void bindRecyclerView() {
        recyclerView = getBinding().rvArmsMenus;
    }

    /**
     * Marks menu items as used from the current round's infos, and returns whether any auto info
     * in any round isAdjusted. It returns false before initAdapter has built the menu.
     */
    private boolean updateMenuUsage() {
        if (menuBeans == null) return false;
        List<EditRound<RoundArmsInfo>> rounds = RoundPool.getInstance().getArmsEditRoundList();
        boolean hasAuto = false;

        List<RoundArmsInfo.ManualInfo> allManual = new ArrayList<>();
        List<RoundArmsInfo.ManualInfo> currentManual = new ArrayList<>();
        List<RoundArmsInfo.AutoInfo> allAuto = new ArrayList<>();
        List<RoundArmsInfo.AutoInfo> currentAuto = new ArrayList<>();

        // One pass gathers infos from every round and, separately, from the round whose id is the
        // current one.
        for (EditRound<RoundArmsInfo> round : rounds) {
            allAuto.addAll(round.editInfo.autoInfos);
            allManual.addAll(round.editInfo.manualInfos);

            if (round.id != getCurrentId()) continue;

            currentManual.addAll(round.editInfo.manualInfos);
            currentAuto.addAll(round.editInfo.autoInfos);
        }

        // Update item status.
        for (MenuBean item : menuBeans) {
            item.used = false;

            // Automatic items read only auto infos whose targetIndex is the selected body. The
            // remaining item is marked used when any manual info of the current round isAdjusted.
            if (isArmsId(item.id)) {
                for (RoundArmsInfo.AutoInfo info : currentAuto) {
                    if (info.targetIndex != EditStatus.selectedBody) continue;
                    if (item.id == 3102 && Float.compare(info.leftUpperarmIntensity, 0) != 0) {
                        item.used = true;
                    } else if (item.id == 3101 && Float.compare(info.leftForearmIntensity, 0) != 0) {
                        item.used = true;
                    } else if (item.id == 3103 && Float.compare(info.rightForearmIntensity, 0) != 0) {
                        item.used = true;
                    } else if (item.id == 3104 && Float.compare(info.rightUpperarmIntensity, 0) != 0) {
                        item.used = true;
                    } else if (item.id == 3100 && Float.compare(info.allIntensity, 0) != 0) {
                        item.used = true;
                    }
                }
            } else {
                for (RoundArmsInfo.ManualInfo info : currentManual) {
                    if (info.isAdjusted()) {
                        item.used = true;
                        break;
                    }
                }
            }
        }

        // Only auto infos decide the return value, so a manual-only edit leaves hasAdjusted false.
        for (RoundArmsInfo.AutoInfo info : allAuto) {
            if (info.isAdjusted()) {
                hasAuto = true;
                break;
            }
        }

        if (hasAuto) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Recomputes hasAdjusted and the pro tip on every call, but redraws the menu only while
     * visible.
     */
    private void refreshAdjustState() {
        hasAdjusted = updateMenuUsage();
        activity.updateProTip();
        if (menuAdapter != null && isVisible()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    private void refreshArmsState() {
        updateSeekBarProgress();
        updateTransformPos();
    }

    /**
     * Returns true when a dialog was shown, which makes menuListener refuse the tap. needRestore
     * is the negation of isIntensitiesFromAll on the selected body's auto info. Yes calls
     * setIntensitiesToAll, selects 3100 itself, updates progress and usage, records a step and
     * renders. No changes nothing.
     */
    private boolean showRestoreDialog() {
        RoundArmsInfo.AutoInfo autoInfo = getCurrentAutoInfo();
        boolean needRestore = !autoInfo.isIntensitiesFromAll();
        if (needRestore) {
            InteractDialog dialog = new InteractDialog(activity);
            dialog.setActiveText(getString(com.weltetec.moledetect.R.string.yes));
            dialog.setInactiveText(getString(com.weltetec.moledetect.R.string.no));
            dialog.setTipText(getString(R.string.subpage_arm_restore));
            dialog.setListener(new InteractDialog.EmptyInteractListener() {
                @Override
                public void onActiveClick() {
                    autoInfo.setIntensitiesToAll();

                    selectedMenu = menuAdapter.selectItemById(3100);
                    updateSeekBarProgress();

                    refreshAdjustState();
                    pushIntensityStep();
                    requestRender();
                }

                @Override
                public void onInactiveClick() {
                }
            });
            dialog.show();
        }
        return needRestore;
    }

    private void resetMenu() {
        menuAdapter.resetEnabled();
    }

    /**
     * Adds the centering decoration only when the list has none, so decorations do not stack.
     */
    private void addItemDecorationIfNeeded() {
        if (recyclerView.getItemDecorationCount() <= 0) {
            menuAdapter.addCenteringDecoration(recyclerView);
        }
    }

    //region TRANSFORM

    private void updateTransformPos() {
        // The first time a manual info is shown, it adopts the view's original grid. The view gets
        // a copy, so dragging it does not alter the stored grid until updateManualRect writes a
        // new one.
        if (transformView == null) return;
        RoundArmsInfo.ManualInfo info = getCurrentManualInfo();
        WarpGrid pos = info.controlPos;
        if (pos == null) {
            pos = transformView.getOriginalPos();
            info.controlPos = pos;
        }
        transformView.setPos(pos != null ? pos.copy() : null);
    }

    /**
     * Limits the box to the transformer's mapped image bounds, and null bounds leave the limit
     * unchanged. Runs when 3105 is selected and after a spring-back.
     */
    private void updateTransformRect() {
        if (transformView == null) return;
        RectF bounds = activity.getTransformer().getMappedBounds();
        if (bounds != null) transformView.limitToRect(bounds);
    }

    private void clearAdjustment() {
        // A new manual info is appended only when the last one was adjusted, so repeated calls on
        // an untouched info add nothing. Progress is refreshed because the manual item now reads
        // the new info.
        if (getCurrentManualInfo().isAdjusted()) {
            createManualInfo();
            updateSeekBarProgress();
        }
    }

    private void selectArmsItem() {
        // Guarded because the adapter is only built in initAdapter during onViewCreated.
        if (menuAdapter != null) {
            menuAdapter.selectById(3100);
        }
    }

    /**
     * Reading creates and adds an auto info for the selected body when none exists, so a lookup
     * can grow the round.
     */
    private RoundArmsInfo.AutoInfo getCurrentAutoInfo() {
        EditRound<RoundArmsInfo> curRound = getRound();
        RoundArmsInfo.AutoInfo autoInfo = curRound.editInfo.findAutoInfo(EditStatus.selectedBody);
        if (autoInfo == null) {
            autoInfo = new RoundArmsInfo.AutoInfo();
            autoInfo.targetIndex = EditStatus.selectedBody;
            curRound.editInfo.addAutoInfo(autoInfo);
        }
        return autoInfo;
    }

    /**
     * The last manual info is the current one, and a round without any gets one through
     * createManualInfo.
     */
    private RoundArmsInfo.ManualInfo getCurrentManualInfo() {
        EditRound<RoundArmsInfo> curRound = getRound();
        RoundArmsInfo.ManualInfo lastInfo = curRound.editInfo.findLastManualInfo();
        return lastInfo == null ? createManualInfo() : lastInfo;
    }

    private void saveManualInfo() {
        RoundArmsInfo.ManualInfo info = getCurrentManualInfo();
        updateManualRect(info);
    }

    /**
     * The new info is filled from the box when the view exists, so it starts at the box's present
     * placement, and is then appended to the round.
     */
    private RoundArmsInfo.ManualInfo createManualInfo() {
        EditRound<RoundArmsInfo> curRound = getRound();
        RoundArmsInfo.ManualInfo info = new RoundArmsInfo.ManualInfo();
        updateManualRect(info);
        curRound.editInfo.addManualInfo(info);
        return info;
    }

    private void ensureTransformView() {
        // Built once per entry and laid over the control layout, reading the container's current
        // size, so that layout must already be measured. The transform rect is the centred
        // viewport: a 1080x1920 layout with a 1080x1440 viewport gives 0,240 to 1080,1680. It
        // stays INVISIBLE until updateControlVisibility shows it.
        if (transformView == null) {
            FrameLayout container = activity.getControlLayout();
            transformView = new ManualAdjustView2(activity, new ViewTransform());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            transformView.setVisibility(View.INVISIBLE);
            transformView.setViewSize(container.getWidth(), container.getHeight());
            transformView.setDragIconTransform(true);
            container.addView(transformView, lp);
            transformView.setControlListener(transformListener);

            Size previewSize = previewController.getViewport();
            float startY = (container.getHeight() - previewSize.getHeight()) * 0.5f;
            float endY = startY + previewSize.getHeight();
            float startX = (container.getWidth() - previewSize.getWidth()) * 0.5f;
            float endX = startX + previewSize.getWidth();
            RectF rect = new RectF(startX, startY, endX, endY);
            transformView.setTransformRect(rect);
            transformView.setVisibility(View.INVISIBLE);
        }
    }

    private void removeTransformView() {
        // Clearing the field lets the next entry build a fresh view and turns the null-guarded box
        // helpers into no-ops in the meantime.
        if (transformView != null) {
            activity.getControlLayout().removeView(transformView);
            transformView = null;
        }
    }

    //endregion

    //region PROGRESS SEEKBAR

    private void ensureSeekBar() {
        // Created once per entry and registered with the base panel; releaseSeekBar removes it and
        // clears the field on exit.
        if (seekBar == null) {
            seekBar = new AdjustSeekBar(activity, null, true, true);
            super.addSeekBar(seekBar);
            seekBar.setSeekBarListener(seekBarListener);
        }
    }

    private void releaseSeekBar() {
        super.removeSeekBar(seekBar);
        seekBar = null;
    }

    //endregion

    private void reportDoneEvents() {
        // Each auto info logs one event, for its first non-zero field in the order all, left
        // forearm, left upper arm, right forearm, right upper arm. Manual infos add at most one
        // event. trackSet only decides whether the summary event fires.
        EventLogger.logEvent("manlook_android_photo", "p_body_arms_done", "1.1.0");
        EditRound<RoundArmsInfo> armsRound = RoundPool.getInstance().findArmsRound(getCurrentId());
        // Without a pool round for the current id, only the done event is logged.
        if (armsRound == null) return;
        Set<Integer> trackSet = new ArraySet<>(5);
        for (RoundArmsInfo.AutoInfo autoInfo : armsRound.editInfo.autoInfos) {
            if (Float.compare(autoInfo.allIntensity, 0) != 0) {
                trackSet.add(3100);
                EventLogger.logEvent("manlook_android_photo", "p_body_arms_donewith_arms", "1.1.0");
            } else if (Float.compare(autoInfo.leftForearmIntensity, 0) != 0) {
                trackSet.add(3101);
                EventLogger.logEvent("manlook_android_photo", "p_body_arms_donewith_forearml", "1.1.0");
            } else if (Float.compare(autoInfo.leftUpperarmIntensity, 0) != 0) {
                trackSet.add(3101);
                EventLogger.logEvent("manlook_android_photo", "p_body_arms_donewith_upperl", "1.1.0");
            } else if (Float.compare(autoInfo.rightForearmIntensity, 0) != 0) {
                trackSet.add(3103);
                EventLogger.logEvent("manlook_android_photo", "p_body_arms_donewith_forearmr", "1.1.0");
            } else if (Float.compare(autoInfo.rightUpperarmIntensity, 0) != 0) {
                trackSet.add(3104);
                EventLogger.logEvent("manlook_android_photo", "p_body_arms_donewith_upperr", "1.1.0");
            }
        }
        for (RoundArmsInfo.ManualInfo manualInfo : armsRound.editInfo.manualInfos) {
            if (Float.compare(manualInfo.intensity, 0) != 0) {
                EventLogger.logEvent("manlook_android_photo", "p_body_arms_donewith_manual", "1.1.0");
                trackSet.add(3105);
                break;
            }
        }
        if (trackSet.size() > 0) {
            EventLogger.logEvent("manlook_android_photo", "p_body_arms_donewithedit", "1.1.0");
        }
    }

    private void trackSavedArms() {
        // Walks every round and checks set membership, so each key logs at most once over all
        // rounds. When a key is already present, its branch is skipped and the chain tries the
        // next field. The manual event can log once per round.
        List<EditRound<RoundArmsInfo>> rounds = RoundPool.getInstance().getArmsEditRoundList();
        if (rounds == null) return;
        Set<Integer> set = new ArraySet<>(5);
        for (EditRound<RoundArmsInfo> round : rounds) {
            for (RoundArmsInfo.AutoInfo autoInfo : round.editInfo.autoInfos) {
                if (Float.compare(autoInfo.allIntensity, 0) != 0 && !set.contains(3100)) {
                    set.add(3100);
                    EventLogger.logEvent("manlook_android_photo", "p_savewith_body_arms_arms", "1.1.0");
                } else if (Float.compare(autoInfo.leftForearmIntensity, 0) != 0 && !set.contains(3101)) {
                    set.add(3101);
                    EventLogger.logEvent("manlook_android_photo", "p_savewith_body_arms_forearml", "1.1.0");
                } else if (Float.compare(autoInfo.leftUpperarmIntensity, 0) != 0 && !set.contains(3101)) {
                    set.add(3101);
                    EventLogger.logEvent("manlook_android_photo", "p_savewith_body_arms_upperl", "1.1.0");
                } else if (Float.compare(autoInfo.rightForearmIntensity, 0) != 0 && !set.contains(3103)) {
                    set.add(3103);
                    EventLogger.logEvent("manlook_android_photo", "p_savewith_body_arms_forearmr", "1.1.0");
                } else if (Float.compare(autoInfo.rightUpperarmIntensity, 0) != 0 && !set.contains(3104)) {
                    set.add(3104);
                    EventLogger.logEvent("manlook_android_photo", "p_savewith_body_arms_upperr", "1.1.0");
                }
            }
            for (RoundArmsInfo.ManualInfo manualInfo : round.editInfo.manualInfos) {
                if (Float.compare(manualInfo.intensity, 0) != 0) {
                    EventLogger.logEvent("manlook_android_photo", "p_savewith_body_arms_manual", "1.1.0");
                    set.add(3105);
                    break;
                }
            }
        }
        if (set.size() > 0) {
            EventLogger.logEvent("manlook_android_photo", "p_savewith_body_arms", "1.1.0");
        }
    }

    @Override
    public void onSpringBackFinish() {
        super.onSpringBackFinish();
        // After the view springs back, the box limit is recomputed against the new mapped bounds.
        updateTransformRect();
    }

    /**
     * Only while visible, it collects two event names for each pro automatic item whose field is
     * non-zero in any auto info of any round, the second with the purchase key appended. The
     * HashSet drops repeats, so each name is logged once.
     */
    @Override
    public void onPurchased(String key) {
        super.onPurchased(key);
        Set<String> set = new HashSet<>();
        if (isVisible()) {
            for (EditRound<RoundArmsInfo> round : RoundPool.getInstance().getArmsEditRoundList()) {
                if (round == null || round.editInfo == null) continue;

                for (MenuBean tool : menuBeans) {
                    if (isArmsId(tool.id)) {
                        for (RoundArmsInfo.AutoInfo autoInfo : round.editInfo.autoInfos) {
                            if (tool.id == 3102 && Float.compare(autoInfo.leftUpperarmIntensity, 0) != 0) {
                                if (tool.pro) {
                                    String event = "p_paypage_body_arms_" + tool.innerName + "_unlock";
                                    String enterEvent = "p_paypage_body_legs_" + tool.innerName + "_unlock_" + key;
                                    set.add(event);
                                    set.add(enterEvent);
                                }
                            } else if (tool.id == 3101 && Float.compare(autoInfo.leftForearmIntensity, 0) != 0) {
                                if (tool.pro) {
                                    String event = "p_paypage_body_arms_" + tool.innerName + "_unlock";
                                    String enterEvent = "p_paypage_body_legs_" + tool.innerName + "_unlock_" + key;
                                    set.add(event);
                                    set.add(enterEvent);
                                }
                            } else if (tool.id == 3103 && Float.compare(autoInfo.rightForearmIntensity, 0) != 0) {
                                if (tool.pro) {
                                    String event = "p_paypage_body_arms_" + tool.innerName + "_unlock";
                                    String enterEvent = "p_paypage_body_legs_" + tool.innerName + "_unlock_" + key;
                                    set.add(event);
                                    set.add(enterEvent);
                                }
                            } else if (tool.id == 3104 && Float.compare(autoInfo.rightUpperarmIntensity, 0) != 0) {
                                if (tool.pro) {
                                    String event = "p_paypage_body_arms_" + tool.innerName + "_unlock";
                                    String enterEvent = "p_paypage_body_legs_" + tool.innerName + "_unlock_" + key;
                                    set.add(event);
                                    set.add(enterEvent);
                                }
                            } else if (tool.id == 3100 && Float.compare(autoInfo.allIntensity, 0) != 0) {
                                if (tool.pro) {
                                    String event = "p_paypage_body_arms_" + tool.innerName + "_unlock";
                                    String enterEvent = "p_paypage_body_legs_" + tool.innerName + "_unlock_" + key;
                                    set.add(event);
                                    set.add(enterEvent);
                                }
                            }
                        }
                    }
                }
            }
        }
        for (String event : set) {
            EventLogger.logEvent("manlook_android_photo", event, "1.1");
        }
    }

    /**
     * Draws the detect guide only when detection produced contours with a zero count. Null
     * contours or a positive count return early.
     */
    private void showArmsGuide() {
        float[] landmarks = FaceInfoCache.getInstance().getContours(getCurrentId());
        if (landmarks == null || landmarks[0] > 0) return;
        DetectFrameView overlay = super.createDetectOverlay(1);
        if (overlay == null) return;
        boostHighlight(overlay, recyclerView.getChildAt(7), 0.9f);
    }

}
