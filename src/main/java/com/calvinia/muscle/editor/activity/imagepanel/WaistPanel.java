/*
 * Runs the body-slimming edit panel: a horizontal menu picks one of four automatic slim modes or
 * the manual one, a seek bar sets that mode's strength, and a draggable transform view shapes the
 * manual area. Each person's auto choice lives in slimIds, while the strengths live in the current
 * EditRound held in RoundPool. Menu clicks, seek-bar drags and transform gestures write into that
 * round and then push an undo step. Undo and redo copy a saved round back into the pool, and the
 * controls are then resynced from it. Pushes and reverts from elsewhere are filtered by edit type
 * 3.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import com.calvinia.muscle.editor.view.DetectFrameView;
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
import com.calvinia.muscle.editor.adapter.DividedMenuListAdapter;
import com.calvinia.muscle.editor.adapter.SingleSelectAdapter;
import com.calvinia.muscle.editor.agreement.MenuFactory;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.binding.WaistPanelBinding;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.render.util.FloatUtils;
import com.calvinia.muscle.editor.detect2.FaceInfoCache;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.model.image.RoundWaistInfo;
import com.calvinia.muscle.editor.util.ScreenUtils;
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
 * 瘦身
 */
public class WaistPanel extends FaceBodyEditPanel<RoundWaistInfo> {

    /**
     * Menu items built by MenuFactory.addSlimMenus; null until setupMenu runs, and hasActiveSlim
     * reports no edit while it is null.
     */
    private List<MenuBean> menuBeans;
    private DividedMenuListAdapter menuAdapter;

    private SmartRecyclerView recyclerView;
    /**
     * Manual-slim transform view, created on enter and removed on exit, so every helper that
     * touches it checks for null first.
     */
    private ManualAdjustView2 transformView;
    private AdjustSeekBar seekBar;

    // 每个人体当前选中的自动瘦身菜单id (1200~1203 为自动瘦身, 1204 为手动瘦身)
    private final int[] slimIds = new int[]{
            1203, 1203, 1203, 1203, 1203
    };

    /**
     * The menu item currently picked; null until selectFirstMenu runs, and several helpers return
     * early while it is null.
     */
    private MenuBean selectedMenu;

    /**
     * Cached result of hasActiveSlim, refreshed by refreshMenuState and returned by isEdited.
     */
    private boolean hasEdit;

    /**
     * Runs on each menu pick. An auto id is stored as the current body's choice, and any adjusted
     * manual slim is committed. The manual id instead drops the overlay and re-clamps the
     * transform view. The steps after that run in a fixed order: modes and the auto flag are set
     * first, so the visibility, control sync and used-flag refresh all see the new selection.
     */
    private final SingleSelectAdapter.SelectInterceptor<MenuBean> menuListener = (pos, item, fromUser) -> {
        selectedMenu = item;
        if (isSlimId(item.id)) {
            slimIds[EditStatus.selectedBody] = item.id;
            // 开始手动编辑前, 需要提交上一次的手动编辑 (如有需要)
            commitManualSlim();
            showTutorialIfNeeded();
        } else {
            dismissOverlay();
            resetControlRect();
        }
        applyAutoModes();
        updateControlVisibility();
        updateOverlayVisibility();
        syncControls();
        refreshMenuState();
        return true;
    };

    /**
     * Drives edits from the manual transform view; only pointer-up and control-end write data.
     */
    private final TwoFingerGestureView.ControlListener controlListener = new TwoFingerGestureView.ControlListener() {
        @Override
        public void onControlStart() {}

        // Saves the view's geometry into the last manual slim before pushing a step, so the undo
        // snapshot holds the new shape, and then redraws.
        private void onTransformChanged() {
            saveManualSlim();
            pushSlimStep();
            requestRender();
        }

        @Override
        public void onPointerUp() {
            onTransformChanged();
        }

        @Override
        public void onDragChanged() {}

        @Override
        public void onControlEnd() {
            onTransformChanged();
        }

        @Override
        public void onPointerDown() {
            // 开始手动编辑后, 需要提交上一次的手动编辑 (如有需要)
            commitManualSlim();
        }

        @Override
        public void onDragUpdate() {}
    };

    /**
     * One drag makes one undo step: the start saves geometry, each change only updates intensity
     * and renders, and the stop pushes the step.
     */
    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onTrackingStopped(AdjustSeekBar seekBar) {
            updateGuidelines();
            pushSlimStep();
            refreshMenuState();
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Converts the progress to a 0..1 strength; with a max of 100, progress 35 gives 0.35.
            applyIntensity((float) progress / seekBar.getMax());
        }

        @Override
        public void onTrackingStarted(AdjustSeekBar seekBar) {
            // isDragging is already true at this point, so the guidelines are hidden for the whole
            // drag.
            updateGuidelines();
            saveManualSlim();
        }
    };

    public WaistPanel(ImageEditActivity activity) {
        super(activity);
    }

    @Override
    protected EditRound<RoundWaistInfo> createEditRound(int id) {
        // Creates the round together with its RoundWaistInfo and registers it in RoundPool, so
        // lookups by id can find it.
        EditRound<RoundWaistInfo> round = new EditRound<>(id);
        round.editInfo = new RoundWaistInfo(id);
        RoundPool.getInstance().addWaistRound(round);
        return round;
    }

    @Override
    protected void releaseRound(int id) {
        RoundPool.getInstance().deleteWaistRound(id);
    }

    /**
     * Opening the multi-person picker only dismisses the overlay; closing it rebuilds the
     * selection overlay from the current round's contours, with the final flag set to true.
     */
    @Override
    protected void onMultiToggle(boolean selected) {
        if (selected) {
            dismissOverlay();
        } else {
            float[] contours = FaceInfoCache.getInstance().getContours(getCurrentId());
            dismissOverlay();
            createSelectionOverlay(1, contours, true);
        }
    }

    @Override
    public int getEditType() {
        // Edit type 3, the same tag that pushSlimStep stamps on its steps and that onStepPushed
        // and onStepReverted filter on.
        return 3;
    }

    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup parent) {
        return WaistPanelBinding.inflate(inflater, parent, false);
    }

    protected WaistPanelBinding getBinding() {
        return (WaistPanelBinding) binding;
    }

    @Override
    protected View getAreaView() {
        return getBinding().ivBtnTutorial;
    }

    @Override
    protected View getBackButton() {
        return getBinding().ivBtnCancel;
    }

    @Override
    protected View getConfirmButton() {
        return getBinding().ivBtnDone;
    }

    /**
     * The error code is ignored; every failure shows the no-body tip.
     */
    @Override
    protected String getFailText(int errorCode) {
        return getString(R.string.no_body_tip);
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();

        bindRecyclerView();
        setupMenu();
    }

    /**
     * The seek bar and transform view must exist before selectFirstMenu, because the menu listener
     * syncs and shows both of them.
     */
    @Override
    protected void onEnter() {
        super.onEnter();
        initSeekBar();
        initControlView();
        setMultiToggleMode(1);
        refreshUndoState();
        notifyRoundChanged();
        selectFirstMenu();
        detect(1);
        applyTutorial(Tutorials.WAIST);
    }

    @Override
    public void onSpringBackFinish() {
        super.onSpringBackFinish();
        resetControlRect();
    }

    /**
     * After detaching the controls it sets the smooth layer's round index to -1, the same value
     * onTouch uses while a finger is down.
     */
    @Override
    protected void onExit() {
        super.onExit();
        releaseSeekBar();
        removeControlView();
        notifyRoundChanged();
        muscleRenderer.getSmoothLayer().setRoundIndex(-1);
    }

    /**
     * Ignores negative indexes and a repeat of the current body. Otherwise it switches the body,
     * re-selects that body's auto menu, resyncs the controls and records the switch as an undo
     * step.
     */
    @Override
    protected void onSelectRect(int newSelected) {
        if (newSelected >= 0 && EditStatus.selectedBody != newSelected) {
            EditStatus.selectedBody = newSelected;
            updateMenuSelection();
            syncControls();
            refreshMenuState();
            pushSlimStep();
        }
    }

    @Override
    protected void onDetectResult(boolean success) {
        refreshOverlayVisibility();
        showTutorialIfNeeded();
    }

    /**
     * super.undo runs first, then the step returned by steps.prev() is copied back. The menu
     * selection is refreshed after that, because it reads the restored auto flag.
     */
    @Override
    public void undo() {
        super.undo();
        restoreStep(steps.prev());
        updateMenuSelection();
        refreshUndoState();
        refreshMenuState();
        syncControls();
    }

    @Override
    public void redo() {
        super.redo();
        restoreStep(steps.next());
        updateMenuSelection();
        refreshUndoState();
        refreshMenuState();
        syncControls();
    }

    @Override
    protected void onAreaClick() {
        super.onAreaClick();
        // Shows the body-picker tutorial while a body selection is in progress, otherwise the
        // waist tutorial.
        activity.showTutorial(TutorialManager.findTutorial(selecting ? Tutorials.BODIES : Tutorials.WAIST));
    }

    @Override
    public void onStepPushed(RoundStep roundStep) {
        // Steps from other edit types are ignored here.
        if (roundStep.editType != 3) {
            return;
        }
        redoStep(roundStep);
        refreshMenuState();
    }

    @Override
    public void onStepReverted(RoundStep currentRoundStep, RoundStep prevRoundStep) {
        if (currentRoundStep.editType != 3) {
            return;
        }
        undoRoundStep(currentRoundStep, prevRoundStep);
        refreshMenuState();
    }

    @Override
    public boolean isEdited() {
        return hasEdit;
    }

    @Override
    public void onSaveEnd() {
        super.onSaveEnd();

        if (isViewCreated()) {
            reportSaveEvents();
        }
    }

    @Override
    protected void beforeCancel() {
        super.beforeCancel();
        // Logs the back event after super.beforeCancel has run.
        EventLogger.logEvent("manlook_android_photo", "p_body_slim_back", "1.1");
    }

    @Override
    protected void beforeConfirm() {
        super.beforeConfirm();
        reportSlimDone();
    }

    @Override
    protected void resetRound() {
        super.resetRound();
        // After the base reset, the last manual slim's grid goes back to the view's original
        // position, so restoreControlPos shows the untouched shape.
        getOrCreateManualSlim().controlPos = transformView.getOriginalPos();
    }

    @Override
    public void onPurchased(String suffix) {
        super.onPurchased(suffix);
        Set<String> eventIds = new HashSet<>();
        // Event ids are gathered only while the panel is visible, and a set is used so that rounds
        // with the same mode log each id once. Per round, only the first auto slim with a non-zero
        // strength in its own mode counts, and the same holds for manual slims.
        if (isVisible()) {
            for (EditRound<RoundWaistInfo> round : RoundPool.getInstance().getWaistRoundList()) {
                if (round == null || round.editInfo == null) {
                    continue;
                }

                for (RoundWaistInfo.AutoSlim autoSlim : round.editInfo.autoInfos) {
                    if (FloatUtils.notEqual(autoSlim.getAutoIntensity()[autoSlim.getAutoMode()], 0F)) {
                        // The mode index is mapped back to a menu id: index 1 gives 1203 and logs
                        // slim1, index 3 gives 1202 and logs slim2, and the other modes log
                        // nothing.
                        if (1203 == getSlimId(autoSlim.getAutoMode())) {
                            String eventID = "p_paypage_body_slim_slim1_unlock";
                            eventIds.add(eventID);
                            eventIds.add(eventID + "_" + suffix);
                        } else if (1202 == getSlimId(autoSlim.getAutoMode())) {
                            String eventID = "p_paypage_body_slim_slim2_unlock";
                            eventIds.add(eventID);
                            eventIds.add(eventID + "_" + suffix);
                        }
                        break;
                    }
                }
                for (RoundWaistInfo.ManualSlim manualSlim : round.editInfo.manualInfos) {
                    if (FloatUtils.notEqual(manualSlim.intensity, 0F)) {
                        String eventID = "p_paypage_body_slim_manual_unlock";
                        eventIds.add(eventID);
                        eventIds.add(eventID + "_" + suffix);
                        break;
                    }
                }
            }
        }
        for (String eventId : eventIds) {
            EventLogger.logEvent("manlook_android_photo", eventId, "1.1");
        }
    }

    /**
     * Hides the multi-person icon when there are no contours or their first value is at most 1;
     * otherwise it shows the icon and builds the selection overlay without the flag that
     * onMultiToggle passes.
     */
    private void refreshOverlayVisibility() {
        float[] contours = FaceInfoCache.getInstance().getContours(getCurrentId());
        if (contours == null || contours[0] <= 1) {
            activity.getMultiPersonIcon().setVisibility(View.GONE);
            return;
        }
        activity.getMultiPersonIcon().setVisibility(View.VISIBLE);
        createSelectionOverlay(1, contours, false);
    }

    private void notifyRoundChanged() {
        muscleRenderer.getSmoothLayer().setRoundIndex(getCurrentId());
    }

    /**
     * 将步骤中的瘦身信息复制到当前保存的round中
     *
     * @param newRound 步骤中保存的round
     */
    private void copyWaistInfo(EditRound<RoundWaistInfo> newRound) {
        EditRound<RoundWaistInfo> oldRound = RoundPool.getInstance().findWaistRound(newRound.id);
        oldRound.editInfo.updateAutoInfos(newRound.editInfo.autoInfos);
        oldRound.editInfo.updateManualInfos(newRound.editInfo.manualInfos);
    }

    /**
     * 按各人体选中的菜单更新自动瘦身模式
     */
    private void applyAutoModes() {
        EditRound<RoundWaistInfo> round = getRound();
        if (round.editInfo == null) {
            return;
        }
        for (int i = 0; i < round.editInfo.autoInfos.size(); i++) {
            RoundWaistInfo.AutoSlim autoSlim = round.editInfo.autoInfos.get(i);
            for (int j = 0; j < autoSlim.getAutoIntensity().length; j++) {
                autoSlim.setAutoMode(getSlimIndex(slimIds[autoSlim.targetIndex]));
            }
        }
        round.editInfo.auto = selectedMenu != null && isSlimId(selectedMenu.id);
    }

    private void updateGuidelines() {
        if (isActivityInvalid() || transformView == null) {
            return;
        }
        // Guidelines show only when no seek-bar drag is running, the multi-person icon is not
        // selected and the contrast button is not held.
        boolean show = !seekBar.isDragging() && !activity.getMultiPersonIcon().isSelected() && !activity.isContrastPressed();
        transformView.setShowGuidelines(show);
    }

    /**
     * A manual slim with no grid yet is given the view's original grid first. The view gets
     * controlPos.copy() rather than the stored grid itself.
     */
    private void restoreControlPos() {
        if (transformView == null) {
            return;
        }
        RoundWaistInfo.ManualSlim manualSlim = getOrCreateManualSlim();
        WarpGrid controlPos = manualSlim.controlPos;
        if (controlPos == null) {
            controlPos = transformView.getOriginalPos();
            manualSlim.controlPos = controlPos;
        }
        transformView.setPos(controlPos != null ? controlPos.copy() : null);
    }

    /**
     * Limits the transform view to the image bounds as mapped by the activity's transformer; a
     * null rect leaves the current limit in place.
     */
    private void resetControlRect() {
        if (transformView == null) {
            return;
        }
        RectF rect = activity.getTransformer().getMappedBounds();
        if (rect != null) {
            transformView.limitToRect(rect);
        }
    }

    private void updateControlVisibility() {
        if (transformView != null) {
            // Only the manual menu, 1204, makes the transform view visible.
            boolean manualSlim = selectedMenu != null && selectedMenu.id == 1204;
            transformView.setVisibility(manualSlim ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * hasEdit and the pro tip are refreshed even when the panel is hidden; only the menu redraw is
     * skipped then.
     */
    private void refreshMenuState() {
        hasEdit = hasActiveSlim();
        activity.updateProTip();
        if (menuAdapter == null || !isVisible()) {
            return;
        }
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Uses INVISIBLE rather than GONE, so the icon keeps its layout space;
     * refreshOverlayVisibility uses GONE.
     */
    private void updateOverlayVisibility() {
        if (selectedMenu != null && isSlimId(selectedMenu.id)) {
            float[] contours = FaceInfoCache.getInstance().getContours(getCurrentId());
            boolean hasWidth = contours != null && contours[0] > 1;
            activity.getMultiPersonIcon().setVisibility(hasWidth ? View.VISIBLE : View.INVISIBLE);
        } else {
            activity.getMultiPersonIcon().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the stored strength for the selected menu, so the last manual slim or the current
     * body's auto slim at that menu's mode index. The cast truncates, so 0.357 with a max of 100
     * shows as 35.
     */
    private void syncSeekBarProgress() {
        if (selectedMenu == null) {
            seekBar.setVisibility(View.INVISIBLE);
            return;
        }
        seekBar.setVisibility(View.VISIBLE);
        if (selectedMenu.id == 1204) {
            RoundWaistInfo.ManualSlim manualSlim = getOrCreateManualSlim();
            int progress = (int) (manualSlim.intensity * seekBar.getMax());
            seekBar.setProgress(progress);
        } else {
            RoundWaistInfo.AutoSlim autoSlim = getOrCreateAutoSlim();
            int progress = (int) (autoSlim.getAutoIntensity()[getSlimIndex(selectedMenu.id)] * seekBar.getMax());
            seekBar.setProgress(progress);
        }
    }

    // 由SeekBar调节当前slim强度
    private void applyIntensity(float value) {
        if (selectedMenu == null) {
            return;
        }
        if (selectedMenu.id == 1204) {
            RoundWaistInfo.ManualSlim manualSlim = getOrCreateManualSlim();
            manualSlim.intensity = value;
        } else {
            // 调整自动slim
            RoundWaistInfo.AutoSlim autoSlim = getOrCreateAutoSlim();
            autoSlim.getAutoIntensity()[getSlimIndex(selectedMenu.id)] = value;
            autoSlim.setAutoMode(getSlimIndex(slimIds[EditStatus.selectedBody]));
        }
        requestRender();
    }

    private void initSeekBar() {
        if (seekBar != null) {
            return;
        }
        // Created only once per entry into the panel; releaseSeekBar nulls the field so the next
        // onEnter builds a new one.
        seekBar = new AdjustSeekBar(activity, null, true, true);
        super.addSeekBar(seekBar);
        seekBar.setSeekBarListener(seekBarListener);
    }

    private void initControlView() {
        if (transformView != null) {
            return;
        }

        FrameLayout previewLayout = activity.getControlLayout();
        transformView = new ManualAdjustView2(activity, new ViewTransform());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        transformView.setVisibility(View.INVISIBLE);
        // The view size is read from the control layout at this moment, so that layout must
        // already be measured.
        transformView.setViewSize(previewLayout.getWidth(), previewLayout.getHeight());
        transformView.setDragIconTransform(true);
        previewLayout.addView(transformView, params);
        transformView.setControlListener(controlListener);

        // Centres the preview viewport inside the layout: a 1080x1920 layout with a 1080x1440
        // viewport gives a rect of left 0, top 240, right 1080, bottom 1680.
        Size imageSize = previewController.getViewport();
        float top = (previewLayout.getHeight() - imageSize.getHeight()) * 0.5f;
        float bottom = top + imageSize.getHeight();
        float left = (previewLayout.getWidth() - imageSize.getWidth()) * 0.5f;
        float right = left + imageSize.getWidth();
        RectF rectF = new RectF(left, top, right, bottom);
        transformView.setTransformRect(rectF);
    }

    private void selectFirstMenu() {
        // Goes through the adapter's select call, so menuListener runs just as it would for a tap.
        menuAdapter.callSelectPosition(0);
    }

    /**
     * When the last manual slim is adjusted, a new one is appended that starts from the current
     * transform, so later edits don't overwrite the finished one. The seek bar is then resynced to
     * the new entry's strength.
     */
    private void commitManualSlim() {
        RoundWaistInfo.ManualSlim manualSlim = getOrCreateManualSlim();
        if (manualSlim.adjusted()) {
            createManualSlim();
            syncSeekBarProgress();
        }
    }

    private void saveManualSlim() {
        RoundWaistInfo.ManualSlim manualSlim = getOrCreateManualSlim();
        captureManualSlim(manualSlim);
    }

    /**
     * Uses the same centring offsets as initControlView, so the corners come out relative to the
     * viewport under the activity's current matrix. It stores the rect, the rotation in radians
     * and the view's current grid. It does nothing when the view is gone.
     */
    private void captureManualSlim(RoundWaistInfo.ManualSlim manualSlim) {
        if (transformView == null) {
            return;
        }

        FrameLayout previewLayout = activity.getControlLayout();
        Size imageSize = previewController.getViewport();
        float offsetY = (previewLayout.getHeight() - imageSize.getHeight()) * 0.5f;
        float offsetX = (previewLayout.getWidth() - imageSize.getWidth()) * 0.5f;
        Matrix matrix = activity.getTransformer().getMatrix();
        PointF top = transformView.getTopLeftCorner(matrix, offsetX, offsetY);
        PointF right = transformView.getBottomRightCorner(matrix, offsetX, offsetY);
        float rotate = transformView.getRadian();

        manualSlim.slimRect.set(top.x, top.y, right.x, right.y);
        manualSlim.radian = rotate;
        manualSlim.controlPos = transformView.getCurrentPos();
    }

    /**
     * The new slim is appended to the current round, so it becomes the one findLastManualInfo
     * returns.
     */
    private RoundWaistInfo.ManualSlim createManualSlim() {
        EditRound<RoundWaistInfo> round = getRound();
        RoundWaistInfo.ManualSlim manualSlim = new RoundWaistInfo.ManualSlim();
        captureManualSlim(manualSlim);
        round.editInfo.addManualInfo(manualSlim);
        return manualSlim;
    }

    private void releaseSeekBar() {
        super.removeSeekBar(seekBar);
        seekBar = null;
    }

    private void removeControlView() {
        if (transformView != null) {
            activity.getControlLayout().removeView(transformView);
            transformView = null;
        }
    }

    /**
     * Covers the current round only. Each auto slim is tested for slim1 (index 1) first and then
     * slim2 (index 3). The set lets each mode log once, and a slim that matches slim1 skips the
     * slim2 test via continue. For example, two slims with non-zero index 1 log slim1 once, and a
     * third with only index 3 logs slim2.
     */
    private void reportSlimDone() {
        String category = "manlook_android_photo";
        EventLogger.logEvent(category, "p_body_slim_done", "1.1");

        EditRound<RoundWaistInfo> curRound = getRound();
        List<RoundWaistInfo.AutoSlim> autoSlims = new ArrayList<>(curRound.editInfo.autoInfos);
        List<RoundWaistInfo.ManualSlim> manualSlims = new ArrayList<>(curRound.editInfo.manualInfos);

        Set<Integer> autoCounted = new ArraySet<>(3);
        for (RoundWaistInfo.AutoSlim autoSlim : autoSlims) {
            int index1 = getSlimIndex(1203);
            if (FloatUtils.notEqual(autoSlim.getAutoIntensity()[index1], 0F)
                    && !autoCounted.contains(index1)) {
                autoCounted.add(index1);
                EventLogger.logEvent(category, "p_body_slim_donewith_slim1", "1.0");
                continue;
            }
            int index2 = getSlimIndex(1202);
            if (FloatUtils.notEqual(autoSlim.getAutoIntensity()[index2], 0F)
                    && !autoCounted.contains(index2)) {
                autoCounted.add(index2);
                EventLogger.logEvent(category, "p_body_slim_donewith_slim2", "1.0");
            }
        }
        for (RoundWaistInfo.ManualSlim manualSlim : manualSlims) {
            if (manualSlim != null && manualSlim.adjusted()) {
                EventLogger.logEvent(category, "v_savewith_body_slim_manual", "1.1");
                break;
            }
        }
        // The summary event fires when at least one auto mode was logged; manual slims alone don't
        // trigger it.
        if (autoCounted.size() > 0) {
            EventLogger.logEvent(category, "p_body_slim_donewithedit", "1.1");
        }
    }

    private RoundWaistInfo.AutoSlim getOrCreateAutoSlim() {
        EditRound<RoundWaistInfo> round = getRound();
        // Auto slims are kept one per body, looked up by the selected body index. A new one takes
        // its mode from that body's entry in slimIds before it is added to the round.
        RoundWaistInfo.AutoSlim autoSlim = round.editInfo.findAutoInfo(EditStatus.selectedBody);
        if (autoSlim == null) {
            autoSlim = new RoundWaistInfo.AutoSlim();
            autoSlim.targetIndex = EditStatus.selectedBody;
            int autoModeId = slimIds[autoSlim.targetIndex];
            int autoMode = getSlimIndex(autoModeId);
            autoSlim.setAutoMode(autoMode);
            round.editInfo.addAutoInfo(autoSlim);
        }
        return autoSlim;
    }

    private RoundWaistInfo.ManualSlim getOrCreateManualSlim() {
        EditRound<RoundWaistInfo> round = getRound();
        // The newest manual slim is the one being edited; when the round has none, one is created
        // from the current transform.
        RoundWaistInfo.ManualSlim manualSlim = round.editInfo.findLastManualInfo();
        if (manualSlim == null) {
            manualSlim = createManualSlim();
        }
        return manualSlim;
    }

    private void setupMenu() {
        menuBeans = new ArrayList<>(6);
        MenuFactory.addSlimMenus(menuBeans);
        menuAdapter = new DividedMenuListAdapter();
        // Integer division sizes the items so that all but one fit across the screen; six menus on
        // a 1080 px screen give 216 px, less 2 dp.
        menuAdapter.setItemWidth(ScreenUtils.getScreenWidth() / (menuBeans.size() - 1) - ScreenUtils.dpToPx(2.0f));
        menuAdapter.setItemMarginDp(0);
        menuAdapter.setShowPro(true);
        menuAdapter.setData(menuBeans);
        menuAdapter.setInterceptor(menuListener);
        recyclerView.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setAdapter(menuAdapter);
    }

    private void bindRecyclerView() {
        recyclerView = getBinding().rvSlimMenus;
    }

    /**
     * The auto flag is set on the live round before the snapshot, so the step records whether the
     * auto or the manual mode was active. When no round exists, the step carries a null round,
     * which restoreStep treats as a reset.
     */
    private void pushSlimStep() {
        EditRound<RoundWaistInfo> round = RoundPool.getInstance().findWaistRound(getCurrentId());
        if (round != null && round.editInfo != null) {
            round.editInfo.auto = selectedMenu != null && isSlimId(selectedMenu.id);
        }
        EditRound<RoundWaistInfo> copy = round != null ? round.instanceCopy() : null;
        FuncStep roundStep = new FuncStep(3, copy, EditStatus.selectedBody);
        steps.push(roundStep);
        refreshUndoState();
    }

    /**
     * The body index is restored first, so resetRound or the copy acts on the step's person.
     */
    private void restoreStep(FuncStep step) {
        restoreSelectedBody(step);
        if (step == null || step.round == null) {
            resetRound();
        } else {
            copyWaistInfo(step.castEditRound());
        }
    }

    private void restoreSelectedBody(FuncStep step) {
        // A null step, such as stepping back before the first push, restores body 0; the switch
        // tip shows only while the panel is visible.
        int previousSelectedBody = step != null ? step.person : 0;
        if (previousSelectedBody == EditStatus.selectedBody) {
            return;
        }
        if (!isVisible()) {
            EditStatus.selectedBody = previousSelectedBody;
            return;
        }
        EditStatus.selectedBody = previousSelectedBody;
        showSwitchTip(1);
    }

    /**
     * Puts a fresh copy of the pushed round into the pool, so later edits in the pool don't change
     * the stored step. It re-runs detection when the step carries an image.
     */
    private void redoStep(RoundStep roundStep) {
        if (roundStep.round != null) {
            EditRound<RoundWaistInfo> pushRound = roundStep.castEditRound();
            EditRound<RoundWaistInfo> copy = pushRound.instanceCopy();
            RoundPool.getInstance().addWaistRound(copy);
        }
        if (roundStep.roundImage != null) {
            detectAsync(roundStep.roundImage.path, roundStep.roundImage.width, roundStep.roundImage.height);
        }
    }

    /**
     * Reverting re-detects on the previous step's image, or just refreshes the preview when there
     * is none, and then drops the reverted round from the pool.
     */
    private void undoRoundStep(RoundStep currentRoundStep, RoundStep prevRoundStep) {
        if (prevRoundStep != null && prevRoundStep.roundImage != null) {
            detectAsync(prevRoundStep.roundImage.path, prevRoundStep.roundImage.width, prevRoundStep.roundImage.height);
        } else {
            refreshPreview();
        }
        if (currentRoundStep.round != null) {
            RoundPool.getInstance().deleteWaistRound(currentRoundStep.round.id);
        }
    }

    private void syncControls() {
        syncSeekBarProgress();
        restoreControlPos();
    }

    /**
     * Has two jobs. It sets each menu's used flag from the current round, where an auto menu
     * counts only for the selected body's slim when that menu's mode is active with a non-zero
     * strength. It also reports an edit when any round has an active non-zero auto strength or the
     * current round has a non-zero manual one.
     */
    private boolean hasActiveSlim() {
        if (menuBeans == null) {
            return false;
        }
        List<EditRound<RoundWaistInfo>> rounds = RoundPool.getInstance().getWaistRoundList();
        List<RoundWaistInfo.AutoSlim> allAutoInfos = new ArrayList<>();
        List<RoundWaistInfo.ManualSlim> curManualInfos = new ArrayList<>();
        List<RoundWaistInfo.AutoSlim> curAutoInfos = new ArrayList<>();
        for (EditRound<RoundWaistInfo> round : rounds) {
            allAutoInfos.addAll(round.editInfo.autoInfos);
            if (round.id == getCurrentId()) {
                curManualInfos.addAll(round.editInfo.manualInfos);
                curAutoInfos.addAll(round.editInfo.autoInfos);
            }
        }
        for (MenuBean menuBean : menuBeans) {
            menuBean.used = false;
            if (isSlimId(menuBean.id)) {
                for (RoundWaistInfo.AutoSlim autoInfo : curAutoInfos) {
                    if (autoInfo.targetIndex != EditStatus.selectedBody) {
                        continue;
                    }
                    if (menuBean.id == getSlimId(autoInfo.getAutoMode())) {
                        if (FloatUtils.notEqual(autoInfo.getAutoIntensity()[autoInfo.getAutoMode()], 0F)) {
                            menuBean.used = true;
                            if (menuBean.pro) {
                                String innerName = menuBean.innerName;
                            }
                            break;
                        }
                    }
                }
            } else {
                for (RoundWaistInfo.ManualSlim manualInfo : curManualInfos) {
                    if (FloatUtils.notEqual(manualInfo.intensity, 0F)) {
                        menuBean.used = true;
                        if (menuBean.pro) {
                            String innerName = menuBean.innerName;
                        }
                        break;
                    }
                }
            }
        }
        // Checks auto slims from every round but manual slims from the current round only.
        for (RoundWaistInfo.AutoSlim autoInfo : allAutoInfos) {
            if (FloatUtils.notEqual(autoInfo.getAutoIntensity()[autoInfo.getAutoMode()], 0F)) {
                return true;
            }
        }
        for (RoundWaistInfo.ManualSlim manualInfo : curManualInfos) {
            if (FloatUtils.notEqual(manualInfo.intensity, 0F)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same counting as reportSlimDone, but over the auto and manual slims of every round in the
     * pool and with the save events.
     */
    private void reportSaveEvents() {
        List<EditRound<RoundWaistInfo>> allRounds = RoundPool.getInstance().getWaistRoundList();
        List<RoundWaistInfo.AutoSlim> allAutoSlims = new ArrayList<>();
        List<RoundWaistInfo.ManualSlim> allManualSlims = new ArrayList<>();
        for (EditRound<RoundWaistInfo> round : allRounds) {
            allAutoSlims.addAll(round.editInfo.getAutoInfos());
            allManualSlims.addAll(round.editInfo.getManualInfos());
        }
        Set<Integer> autoCounted = new ArraySet<>(3);
        for (RoundWaistInfo.AutoSlim autoSlim : allAutoSlims) {
            int index1 = getSlimIndex(1203);
            if (FloatUtils.notEqual(autoSlim.getAutoIntensity()[index1], 0F)
                    && !autoCounted.contains(index1)) {
                autoCounted.add(index1);
                EventLogger.logEvent("manlook_android_photo", "p_savewith_body_slim1", "1.0");
                continue;
            }
            int index2 = getSlimIndex(1202);
            if (FloatUtils.notEqual(autoSlim.getAutoIntensity()[index2], 0F)
                    && !autoCounted.contains(index2)) {
                autoCounted.add(index2);
                EventLogger.logEvent("manlook_android_photo", "p_savewith_body_slim2", "1.0");
            }
        }
        for (RoundWaistInfo.ManualSlim manualSlim : allManualSlims) {
            if (manualSlim.adjusted()) {
                EventLogger.logEvent("manlook_android_photo", "p_savewith_body_slim_manual", "1.1");
                break;
            }
        }
        if (autoCounted.size() > 0) {
            EventLogger.logEvent("manlook_android_photo", "p_savewith_body_slim", "1.1");
        }
    }

    // 1200~1203 为自动瘦身菜单id
    private boolean isSlimId(int id) {
        return id == 1203 || id == 1200 || id == 1201 || id == 1202;
    }

    // 菜单id -> 自动瘦身模式下标
    private int getSlimIndex(int id) {
        // 1202 maps to 3, 1200 to 2 and 1203 to 1; any other id, 1201 and 1204 included, maps to
        // 0.
        switch (id) {
            case 1202:
                return 3;
            case 1200:
                return 2;
            case 1203:
                return 1;
            default:
                return 0;
        }
    }

    // 自动瘦身模式下标 -> 菜单id
    private int getSlimId(int index) {
        // Inverse of getSlimIndex for 0 to 3, so 1203 maps to 1 and back to 1203. Index 0 always
        // maps back to 1201, and an index outside 0 to 3 maps to -1.
        switch (index) {
            case 3:
                return 1202;
            case 2:
                return 1200;
            case 1:
                return 1203;
            case 0:
                return 1201;
            default:
                return -1;
        }
    }

    @Override
    public void onVipChanged() {
        if (!isViewCreated()) {
            return;
        }
        refreshMenuState();
    }

    @Override
    public void onTouch(MotionEvent motionEvent) {
        // While a finger is down the smooth layer gets round index -1, and on release it gets the
        // current round again; guidelines are re-evaluated at both ends.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            updateGuidelines();
            muscleRenderer.getSmoothLayer().setRoundIndex(-1);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            updateGuidelines();
            muscleRenderer.getSmoothLayer().setRoundIndex(getCurrentId());
        }
    }

    /**
     * Both ends of a gesture commit an adjusted manual slim, but only while the panel is visible.
     */
    @Override
    public void onGestureStart() {
        if (!isVisible()) {
            return;
        }
        commitManualSlim();
    }

    @Override
    public void onGestureEnd() {
        if (!isVisible()) {
            return;
        }
        commitManualSlim();
    }

    /**
     * Runs only while an auto menu is selected and the round is in auto mode, and then selects the
     * menu for the current body's active mode.
     */
    private void updateMenuSelection() {
        if (selectedMenu == null || !isSlimId(selectedMenu.id)) {
            return;
        }
        RoundWaistInfo roundInfo = getRound().editInfo;
        if (roundInfo == null) {
            return;
        }
        if (roundInfo.auto) {
            RoundWaistInfo.AutoSlim autoSlim = getOrCreateAutoSlim();
            menuAdapter.selectItemById(getSlimId(autoSlim.getAutoMode()));
        }
    }

    private void showTutorialIfNeeded() {
        // Returns when there are no contours or their first value is above 0. Otherwise it swaps
        // in a detect overlay and highlights the menu list's fourth visible child at 0.90f.
        float[] contours = FaceInfoCache.getInstance().getContours(getCurrentId());
        if (contours == null || contours[0] > 0) {
            return;
        }
        dismissOverlay();
        DetectFrameView overlay = super.createDetectOverlay(1);
        boostHighlight(overlay, recyclerView.getChildAt(3), 0.90f);
    }
}
