/*
 * Runs the legs editing panel of the image editor. A horizontal menu switches between menu 1003,
 * which edits ManualInfo entries (a rectangle, rotation, warp grid and intensity taken from an
 * on-screen ManualAdjustView2), and the other menu, which edits a per-person AutoInfo intensity.
 * Both kinds live in the EditRound of the current image, kept in the shared RoundPool and found by
 * getCurrentId(), and the chosen person is read from the static EditStatus.selectedBody. Seek bar
 * moves and manual drags write into that round and refresh the preview. Tracking stops, drag ends
 * and person switches push FuncStep snapshots, which undo and redo merge back. onEnter builds the
 * seek bar and manual view and onExit removes them, because the helpers between them use those
 * views.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import com.calvinia.muscle.editor.manager.TutorialManager;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.collection.ArraySet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.calvinia.muscle.editor.adapter.MenuListAdapter;
import com.calvinia.muscle.editor.adapter.SingleSelectAdapter;
import com.calvinia.muscle.editor.agreement.MenuFactory;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.binding.PanelEditLegsBinding;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.detect2.FaceInfoCache;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.RoundLegsInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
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

public class LegsEditPanel extends FaceBodyEditPanel<RoundLegsInfo> {
    private SmartRecyclerView recyclerView;
    private AdjustSeekBar seekBar;
    private ManualAdjustView2 manualView;

    /**
     * Accepts every selection by returning true. Choosing menu 1002 also shows the guide tip and
     * closes off any adjusted manual entry before the seek bar, person icon and manual view are
     * brought in line with the new menu.
     */
    private final SingleSelectAdapter.SelectInterceptor<MenuBean> menuSelectCallback = (index, bean, isFromUser) -> {
        selectedMenu = bean;
        if (bean.id == 1002) {
            showGuideTip();
            commitAdjustment();
        }
        updateSeekBar();
        updateBodyVisibility();
        updateManualVisibility();
        return true;
    };
    /**
     * Intensity changes are applied live while the user drags. Only onTrackingStopped pushes an
     * undo step, so one drag of the thumb becomes a single undo entry.
     */
    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onTrackingStarted(AdjustSeekBar seekBar) {
        }

        @Override
        public void onTrackingStopped(AdjustSeekBar seekBar) {
            pushUndoStep();
            refreshPanel();
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean byUser) {
            // Maps the thumb position to 0..1. For example, progress 50 with max 100 gives 0.5,
            // which applyIntensity stores on the manual or auto info for the selected menu.
            float intensity = 1.0F * progress / seekBar.getMax();
            applyIntensity(intensity);
        }
    };
    /**
     * Listens to gestures on the manual adjust view. Pointer-up and drag updates record the box
     * position and push an undo step, and the end of a control gesture commits the adjusted manual
     * entry.
     */
    private final TwoFingerGestureView.ControlListener controlListener = new TwoFingerGestureView.ControlListener() {
        @Override
        public void onPointerDown() {}

        @Override
        public void onDragChanged() {}

        @Override
        public void onControlStart() {}

        @Override
        public void onPointerUp() {
            finishDrag();
        }

        @Override
        public void onDragUpdate() {
            finishDrag();
        }

        @Override
        public void onControlEnd() {
            commitAdjustment();
        }

        // Captures the view state into the last ManualInfo before the undo snapshot is taken, so
        // the pushed step holds the new position.
        private void finishDrag() {
            saveManualPos();
            pushUndoStep();
        }
    };

    /**
     * Cached result of computeHasEdits, recalculated in refreshPanel and returned by isEdited.
     */
    private boolean hasEdits;
    private MenuBean selectedMenu;
    private MenuListAdapter menuAdapter;
    private List<MenuBean> menuBeans;
    public LegsEditPanel(final ImageEditActivity activity) {
        super(activity);
    }

    @Override
    public int getEditType() {
        // Tags the FuncSteps pushed by this panel and filters the RoundSteps handled in
        // onStepPushed and onStepReverted.
        return 5;
    }

    private void ensureSeekBar() {
        // Created only once per entry; destroySeekBar sets the field back to null so the next
        // onEnter builds a new bar.
        if (seekBar != null) return;
        AdjustSeekBar seekBar = new AdjustSeekBar(this.activity, null, true, true);
        this.seekBar = seekBar;
        super.addSeekBar(seekBar);
        seekBar.setSeekBarListener(seekBarListener);
    }

    /**
     * Builds the manual adjust view at the control layout's current size and adds it to that
     * layout. It starts invisible, and updateManualVisibility shows it only while menu 1003 is
     * selected.
     */
    private void ensureManualView() {
        if (manualView != null) {
            return;
        }
        FrameLayout layout = activity.getControlLayout();
        Size outSize = new Size(layout.getWidth(), layout.getHeight());
        ManualAdjustView2 adjustView = new ManualAdjustView2(activity, new ViewTransform());
        manualView = adjustView;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(outSize.getWidth(), outSize.getHeight());
        adjustView.setViewSize(outSize.getWidth(), outSize.getHeight());
        layout.addView(adjustView, lp);
        adjustView.setDragIconTransform(true);
        adjustView.setVisibility(View.INVISIBLE);
        adjustView.setControlListener(controlListener);
    }

    /**
     * Shows the intensity stored for the selected menu. Menu 1003 reads the last ManualInfo, and
     * any other menu reads the AutoInfo of the selected person. For example, intensity 0.42 with
     * max 100 gives progress 42; the int cast truncates rather than rounds.
     */
    private void updateSeekBar() {
        if (selectedMenu == null) {
            seekBar.setVisibility(View.INVISIBLE);
            return;
        }
        seekBar.setVisibility(View.VISIBLE);
        if (selectedMenu.id == 1003) {
            RoundLegsInfo.ManualInfo manualInfo = getManualInfo();
            int p = (int) (manualInfo.intensity * seekBar.getMax());
            seekBar.setProgressInternal(p, false);
        } else {
            RoundLegsInfo.AutoInfo autoInfo = getAutoInfo();
            int p = (int) (autoInfo.intensity * seekBar.getMax());
            seekBar.setProgressInternal(p, false);
        }
    }

    /**
     * Writes to the same info that updateSeekBar reads, so the bar and the stored value stay
     * paired. It does nothing when no menu is selected.
     */
    private void applyIntensity(float progress) {
        if (selectedMenu == null) return;
        if (selectedMenu.id == 1003) {
            getManualInfo().intensity = progress;
        } else {
            getAutoInfo().intensity = progress;
        }
        refreshPreview();
    }

    /**
     * Does nothing until both the manual view and the renderer exist. It converts the view's
     * corners through the activity's display matrix into image space.
     */
    private void captureManualInfo(RoundLegsInfo.ManualInfo info) {
        if (manualView != null && muscleRenderer != null) {
            FrameLayout layout = activity.getControlLayout();
            Size outSize = previewController.getOriginalSize();
            // Centring offset of the image inside the control layout. For example, a layout width
            // of 1080 with an original width of 720 gives (1080 - 720) * 0.5 = 180.
            float transX = (layout.getWidth() - outSize.getWidth()) * 0.5F;
            float transY = (layout.getHeight() - outSize.getHeight()) * 0.5F;
            Matrix displayMatrix = activity.getTransformer().getMatrix();
            PointF topLeft = manualView.getTopLeftCorner(displayMatrix, transX, transY);
            PointF bottomRight = manualView.getBottomRightCorner(displayMatrix, transX, transY);
            float radian = manualView.getRadian();
            info.rect.set(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
            info.radian = radian;
            info.pos = manualView.getCurrentPos();
        }
    }

    private void saveManualPos() {
        captureManualInfo(getManualInfo());
        refreshPreview();
    }

    /**
     * Once the last manual entry reports adjusted(), a fresh ManualInfo is appended so later drags
     * edit a new entry and leave the finished one in place. The seek bar is then refreshed to show
     * the new entry's intensity.
     */
    private void commitAdjustment() {
        if (!getManualInfo().adjusted()) return;
        createManualInfo();
        updateSeekBar();
    }

    private void destroySeekBar() {
        super.removeSeekBar(seekBar);
        seekBar = null;
    }

    private void removeManualView() {
        if (manualView != null) {
            activity.getControlLayout().removeView(manualView);
            manualView = null;
        }
    }

    /**
     * Looks up the AutoInfo for the selected person and, on first use, creates one tagged with
     * that person's index and adds it to the round. The getter therefore never returns null, but
     * reading it can change the round.
     */
    private RoundLegsInfo.AutoInfo getAutoInfo() {
        EditRound<RoundLegsInfo> round = getRound();
        RoundLegsInfo.AutoInfo autoInfo = round.editInfo.findAutoInfo(EditStatus.selectedBody);
        if (autoInfo == null) {
            autoInfo = new RoundLegsInfo.AutoInfo();
            autoInfo.targetIndex = EditStatus.selectedBody;
            round.editInfo.addAutoInfo(autoInfo);
        }
        return autoInfo;
    }

    /**
     * Returns the last manual entry. If there is none, it creates one from the current view state
     * and appends it to the round.
     */
    private RoundLegsInfo.ManualInfo getManualInfo() {
        EditRound<RoundLegsInfo> round = getRound();
        RoundLegsInfo.ManualInfo info = round.editInfo.findLastManualInfo();
        if (info == null) {
            info = createManualInfo();
        }
        return info;
    }

    private void refreshMenuSelection() {
        if (menuAdapter != null) {
            menuAdapter.selectById(1002);
        }
    }

    /**
     * Snapshots the pooled round with instanceCopy together with the selected person. When no
     * round exists the step holds a null round, and restoreFuncStep turns that into a round reset
     * on undo or redo.
     */
    private void pushUndoStep() {
        EditRound<RoundLegsInfo> clone = null;
        EditRound<RoundLegsInfo> round = RoundPool.getInstance().findLegsRound(getCurrentId());
        if (round != null) {
            clone = round.instanceCopy();
        }
        FuncStep step = new FuncStep(getEditType(), clone, EditStatus.selectedBody);
        steps.push(step);
        refreshUndoState();
    }

    @Override
    protected EditRound<RoundLegsInfo> createEditRound(int nativeImageId) {
        // Registers the new round in RoundPool so the lookups by image id elsewhere in the panel
        // can find it; releaseRound removes it again.
        EditRound<RoundLegsInfo> round = new EditRound<>(nativeImageId);
        round.editInfo = new RoundLegsInfo(nativeImageId);
        RoundPool.getInstance().addLegsRound(round);
        return round;
    }

    @Override
    protected void resetRound() {
        super.resetRound();
        // After the base reset, the last manual entry gets the view's original warp grid, so the
        // box returns to its starting shape as well.
        getManualInfo().pos = manualView.getOriginalPos();
    }

    @Override
    protected void releaseRound(final int nativeImageId) {
        RoundPool.getInstance().deleteLegsRound(nativeImageId);
    }

    @Override
    protected void onDetectResult(boolean success) {
        // The success flag is not read; the person indicator and guide tip are refreshed either
        // way.
        refreshIndicator();
        showGuideTip();
    }

    @Override
    protected void onDetectCancel() {
        super.onDetectCancel();
        EventLogger.logEvent("manlook_android_photo", "p_body_legs_back", "1.1.0");
    }

    private void showGuideTip() {
        FaceInfoCache infoCache = FaceInfoCache.getInstance();
        float[] personRect = infoCache.getContours(getCurrentId());
        // Runs only when contours exist for the current image and their first value is not greater
        // than zero.
        if (personRect != null && !(personRect[0] > 0.0F)) {
            dismissOverlay();
            // points at the second menu item
            boostHighlight(super.createDetectOverlay(1), recyclerView.getChildAt(1), 0.9F);
        }
    }

    @Override
    public boolean isEdited() {
        return hasEdits;
    }

    @Override
    protected void beforeConfirm() {
        super.beforeConfirm();
        reportDoneAnalytics();
    }

    /**
     * Logs the done event, then at most one auto event and one manual event, because each loop
     * stops at its first non-zero intensity. It logs the combined edit event when either was
     * found. Nothing past the first event is logged when the current image has no round.
     */
    private void reportDoneAnalytics() {
        boolean usedAuto;
        boolean usedManual;
        EventLogger.logEvent("manlook_android_photo", "p_body_legs_done", "1.1.0");
        EditRound<RoundLegsInfo> round = RoundPool.getInstance().findLegsRound(getCurrentId());
        if (round == null) return;
        usedAuto = false;
        for (RoundLegsInfo.AutoInfo autoInfo : round.editInfo.autoInfos) {
            if (Float.compare(autoInfo.intensity, 0.0F) != 0) {
                EventLogger.logEvent("manlook_android_photo", "p_body_legs_donewith_auto", "1.1.0");
                usedAuto = true;
                break;
            }
        }
        usedManual = false;
        for (RoundLegsInfo.ManualInfo manualInfo : round.editInfo.manualInfos) {
            if (Float.compare(manualInfo.intensity, 0.0F) != 0) {
                EventLogger.logEvent("manlook_android_photo", "p_body_legs_donewith_manual", "1.1.0");
                usedManual = true;
                break;
            }
        }
        if (usedAuto || usedManual) {
            EventLogger.logEvent("manlook_android_photo", "p_body_legs_donewithedit", "1.1.0");
        }
    }

    @Override
    protected void onSelectRect(int newSelect) {
        // Ignores negative indices and reselection of the same person. The undo step is pushed
        // last so it records the new selection.
        if (newSelect < 0 || EditStatus.selectedBody == newSelect) return;
        EditStatus.selectedBody = newSelect;
        updateSeekBar();
        refreshPanel();
        pushUndoStep();
    }

    /**
     * Recomputes the edited flag, redraws the preview, and redraws the menu (for its used markers)
     * only while the panel is visible.
     */
    private void refreshPanel() {
        hasEdits = computeHasEdits();
        activity.refreshPreview(false);
        if (menuAdapter != null && isVisible()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Auto infos are gathered from every pooled round, but manual infos and the auto infos for the
     * used markers come only from the current image's round. The result is true if any of those
     * intensities is non-zero. For example, a non-zero auto intensity on another image still makes
     * this return true, while a non-zero manual intensity on another image does not.
     */
    private boolean computeHasEdits() {
        if (menuBeans == null) {
            return false;
        }
        List<EditRound<RoundLegsInfo>> rounds = RoundPool.getInstance().getLegsRoundList();
        List<RoundLegsInfo.AutoInfo> allAutoInfos = new ArrayList<>();
        List<RoundLegsInfo.ManualInfo> allManualInfos = new ArrayList<>();
        List<RoundLegsInfo.AutoInfo> currentAutoInfos = new ArrayList<>();
        for (EditRound<RoundLegsInfo> r : rounds) {
            allAutoInfos.addAll(r.editInfo.autoInfos);
            if (r.id == getCurrentId()) {
                allManualInfos.addAll(r.editInfo.manualInfos);
                currentAutoInfos.addAll(r.editInfo.autoInfos);
            }
        }

        // Menu 1002 is marked used only when the current round has a non-zero auto intensity for
        // the selected person. The other menu is marked used when any manual entry of the current
        // round is non-zero.
        for (MenuBean bean : menuBeans) {
            bean.used = false;
            if (bean.id == 1002) {
                for (RoundLegsInfo.AutoInfo autoInfo : currentAutoInfos) {
                    if (autoInfo.targetIndex == EditStatus.selectedBody && FloatUtils.floatNotEquals(autoInfo.intensity, 0.0F)) {
                        bean.used = true;
                        if (bean.pro) {
                            String innerName = bean.innerName;
                        }
                        break;
                    }
                }
            } else {
                for (RoundLegsInfo.ManualInfo manualInfo : allManualInfos) {
                    if (FloatUtils.floatNotEquals(manualInfo.intensity, 0.0F)) {
                        bean.used = true;
                        if (bean.pro) {
                            String innerName = bean.innerName;
                        }
                        break;
                    }
                }
            }
        }

        for (RoundLegsInfo.AutoInfo autoInfo : allAutoInfos) {
            if (FloatUtils.floatNotEquals(autoInfo.intensity, 0.0F)) {
                return true;
            }
        }
        for (RoundLegsInfo.ManualInfo manualInfo : allManualInfos) {
            if (FloatUtils.floatNotEquals(manualInfo.intensity, 0.0F)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected View getAreaView() {
        return getBinding().ivLegsTutorial;
    }

    @Override
    protected View getBackButton() {
        return getBinding().ivLegsCancel;
    }

    @Override
    protected View getConfirmButton() {
        return getBinding().ivLegsDone;
    }

    @Override
    protected void onAreaClick() {
        super.onAreaClick();
        // Shows the bodies tutorial while a person is being selected and the legs tutorial
        // otherwise.
        activity.showTutorial(TutorialManager.findTutorial(selecting ? Tutorials.BODIES : Tutorials.LEGS));
    }

    protected PanelEditLegsBinding getBinding() {
        return (PanelEditLegsBinding) binding;
    }

    private void bindViews() {
        recyclerView = getBinding().rvLegsMenus;
    }

    private void initRecycler() {
        // The menu list is filled by MenuFactory and handed to the adapter, and computeHasEdits
        // later updates the used flags on these same beans.
        menuBeans = new ArrayList<>(2);
        MenuFactory.addSlimLegsMenus(menuBeans);
        menuAdapter = new MenuListAdapter();
        menuAdapter.setData(menuBeans);
        menuAdapter.setShowPro(true);
        menuAdapter.setEqualWidth(true);
        menuAdapter.setInterceptor(menuSelectCallback);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        // Change animations are turned off, so the notifyDataSetChanged calls from refreshPanel
        // redraw the items without a change animation.
        itemAnimator.setSupportsChangeAnimations(false);
        recyclerView.setAdapter(menuAdapter);
    }

    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup container) {
        return PanelEditLegsBinding.inflate(inflater, container, false);
    }

    private void updateBodyVisibility() {
        // The multi-person icon is hidden while no menu or menu 1003 is selected. Otherwise it is
        // shown only when the first contour value is above 1.0.
        if (selectedMenu == null || selectedMenu.id == 1003) {
            activity.getMultiPersonIcon().setVisibility(View.INVISIBLE);
            return;
        }
        FaceInfoCache infoCache = FaceInfoCache.getInstance();
        float[] secondaryRect = infoCache.getContours(getCurrentId());
        boolean hasSecondary = secondaryRect != null && secondaryRect[0] > 1.0F;
        activity.getMultiPersonIcon().setVisibility(hasSecondary ? View.VISIBLE : View.INVISIBLE);
    }

    private void updateManualVisibility() {
        if (manualView != null) {
            boolean shown = selectedMenu != null && selectedMenu.id == 1003;
            manualView.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    private void refreshIndicator() {
        float[] personRect = FaceInfoCache.getInstance().getContours(getCurrentId());
        // Uses the same above-1.0 test as updateBodyVisibility, but hides the icon with GONE. When
        // it shows the icon, it also draws the person selection overlay.
        if (personRect == null || personRect[0] <= 1.0F) {
            activity.getMultiPersonIcon().setVisibility(View.GONE);
        } else {
            activity.getMultiPersonIcon().setVisibility(View.VISIBLE);
            createSelectionOverlay(1, personRect, false);
        }
    }

    private void updateRoundSelection() {
        muscleRenderer.getChestLayer().setLegsIndex(getCurrentId());
    }

    private void updateGuidelines() {
        if (!isVisible() && manualView != null) {
            // Guidelines are enabled only while the seek bar is not being dragged, the
            // multi-person icon is not selected and the contrast button is not pressed.
            boolean enabled = !seekBar.isDragging() && !activity.getMultiPersonIcon().isSelected() && !activity.isContrastPressed();
            manualView.setShowGuidelines(enabled);
        }
    }

    /**
     * Pushes the last manual entry's warp grid into the view after undo or redo. A missing grid is
     * first filled from the view's original grid, and the view is given a copy() of the grid.
     */
    private void syncManualPos() {
        if (manualView == null) return;
        RoundLegsInfo.ManualInfo manual = getManualInfo();
        WarpGrid grid = manual.pos;
        if (grid == null) {
            grid = manualView.getOriginalPos();
            manual.pos = grid;
        }
        manualView.setPos(grid.copy());
    }

    private void applySelectedBody(FuncStep step) {
        // A null step means the start of the history, which maps to person 0. The switch tip
        // appears only while the panel is visible.
        int targetBody = step != null ? step.person : 0;
        if (targetBody == EditStatus.selectedBody) return;
        if (!isVisible()) {
            EditStatus.selectedBody = targetBody;
        } else {
            EditStatus.selectedBody = targetBody;
            showSwitchTip(1);
        }
    }

    /**
     * Scans every pooled round. The menuIds set stops each of the auto and manual events from
     * being logged more than once, and the summary event fires when either was logged.
     */
    private void reportSaveAnalytics() {
        List<EditRound<RoundLegsInfo>> rounds = RoundPool.getInstance().getLegsRoundList();
        if (rounds == null) {
            return;
        }
        Set<Integer> menuIds = new ArraySet<>(5);
        for (EditRound<RoundLegsInfo> r : rounds) {
            if (!menuIds.contains(1002)) {
                for (RoundLegsInfo.AutoInfo autoInfo : r.editInfo.autoInfos) {
                    if (Float.compare(autoInfo.intensity, 0.0F) != 0) {
                        EventLogger.logEvent("manlook_android_photo", "p_savewith_body_legs_auto", "1.1.0");
                        menuIds.add(1002);
                        break;
                    }
                }
            }
            if (!menuIds.contains(1003)) {
                for (RoundLegsInfo.ManualInfo manualInfo : r.editInfo.manualInfos) {
                    if (Float.compare(manualInfo.intensity, 0.0F) != 0) {
                        EventLogger.logEvent("manlook_android_photo", "p_savewith_body_legs_manual", "1.1.0");
                        menuIds.add(1003);
                        break;
                    }
                }
            }
        }
        if (menuIds.size() > 0) {
            EventLogger.logEvent("manlook_android_photo", "p_savewith_body_legs", "1.1.0");
        }
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        bindViews();
        initRecycler();
    }

    /**
     * The seek bar and manual view are created before the steps that follow, which reach helpers
     * such as updateSeekBar that use them without null checks.
     */
    @Override
    protected void onEnter() {
        super.onEnter();
        ensureSeekBar();
        ensureManualView();
        setMultiToggleMode(1);
        refreshUndoState();
        updateRoundSelection();
        refreshMenuSelection();
        detect(1);
        applyTutorial(Tutorials.LEGS);
    }

    @Override
    protected void onExit() {
        // Both views are removed and nulled, and the edited flag is recomputed. setLegsIndex(-1)
        // runs after updateRoundSelection, so the renderer ends with index -1.
        super.onExit();
        destroySeekBar();
        removeManualView();
        refreshPanel();
        updateRoundSelection();
        muscleRenderer.getChestLayer().setLegsIndex(-1);
    }

    @Override
    protected String getFailText(int failType) {
        // The same no-body text is returned for every failure type.
        return getString(R.string.no_body_tip);
    }

    @Override
    protected void onMultiToggle(boolean show) {
        // Turning the toggle on resets it. Turning it off replaces any overlay with a selection
        // overlay built from the current image's contours.
        if (show) {
            resetMultiToggle();
            return;
        }
        float[] personRect = FaceInfoCache.getInstance().getContours(getCurrentId());
        dismissOverlay();
        createSelectionOverlay(1, personRect, true);
    }

    @Override
    public void onTouch(MotionEvent event) {
        // The legs index is set to -1 while a finger is down and restored to the current image id
        // on release; other actions are ignored.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            updateGuidelines();
            muscleRenderer.getChestLayer().setLegsIndex(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            updateGuidelines();
            muscleRenderer.getChestLayer().setLegsIndex(getCurrentId());
        }
    }

    /**
     * Starting a drag or ending a gesture on the canvas closes off an adjusted manual entry, as
     * the menu callback does.
     */
    @Override
    public void onDragStart() {
        if (!isVisible()) return;
        commitAdjustment();
    }

    @Override
    public void onGestureEnd() {
        if (!isVisible()) return;
        commitAdjustment();
    }

    @Override
    public void onSpringBackFinish() {
        // Both spring-back callbacks record the manual box position so the preview follows the
        // animated view.
        if (!isVisible() || manualView == null) return;
        saveManualPos();
    }

    @Override
    public void onSpringBackStart() {
        if (!isVisible() || manualView == null) return;
        saveManualPos();
    }

    @Override
    public void onSaveStart() {
        super.onSaveStart();
        if (isVisible()) {
            reportSaveAnalytics();
        }
    }

    /**
     * redo and undo move the step cursor and restore that step. They then refresh, in order: the
     * undo buttons, the edited flag, the seek bar, the manual box and the preview.
     */
    @Override
    public void redo() {
        super.redo();
        FuncStep step = steps.next();
        restoreFuncStep(step);
        refreshUndoState();
        refreshPanel();
        updateSeekBar();
        syncManualPos();
        refreshPreview();
    }

    @Override
    public void undo() {
        super.undo();
        FuncStep step = steps.prev();
        restoreFuncStep(step);
        refreshUndoState();
        refreshPanel();
        updateSeekBar();
        syncManualPos();
        refreshPreview();
    }

    /**
     * The person is restored first, so the seek bar and manual box refreshed afterwards read the
     * infos of the restored person.
     */
    private void restoreFuncStep(FuncStep step) {
        applySelectedBody(step);
        if (step == null || step.round == null) {
            resetRound();
        } else {
            mergeRoundInfo(step.castEditRound());
        }
    }

    @Override
    public void onVipChanged() {
        if (isVisible()) {
            refreshPanel();
        }
    }

    /**
     * Looks up the pooled round with the snapshot's id and passes it the snapshot's auto and
     * manual lists; a missing pooled round would throw here.
     */
    private void mergeRoundInfo(EditRound<RoundLegsInfo> snap) {
        EditRound<RoundLegsInfo> current = RoundPool.getInstance().findLegsRound(snap.id);
        current.editInfo.updateAutoInfos(snap.editInfo.autoInfos);
        current.editInfo.updateManualInfos(snap.editInfo.manualInfos);
    }

    /**
     * The new entry starts from the manual view's current box, rotation and grid, and is appended
     * to the current round.
     */
    private RoundLegsInfo.ManualInfo createManualInfo() {
        EditRound<RoundLegsInfo> round = getRound();
        RoundLegsInfo.ManualInfo info = new RoundLegsInfo.ManualInfo();
        captureManualInfo(info);
        round.editInfo.addManualInfo(info);
        return info;
    }

    @Override
    public void onStepPushed(RoundStep step) {
        // Steps from other edit types are ignored. For this panel's type, the round is restored
        // into the pool and the used markers are refreshed.
        if (step.editType != getEditType()) {
            return;
        }
        restoreRoundStep(step);
        refreshPanel();
    }

    @Override
    public void onStepReverted(RoundStep nextStep, RoundStep prevStep) {
        if (nextStep.editType != getEditType()) {
            return;
        }
        undoRoundStep(nextStep, prevStep);
        refreshPanel();
    }

    /**
     * When the previous step carries an image, detection is re-run on it; otherwise only the
     * preview is redrawn. The round created by the undone step is then deleted from the pool.
     */
    private void undoRoundStep(RoundStep nextStep, RoundStep prevStep) {
        if (prevStep != null && prevStep.roundImage != null) {
            RoundStep.RoundImage img = prevStep.roundImage;
            detectAsync(img.path, img.width, img.height);
        } else {
            refreshPreview();
        }
        if (nextStep.round != null) {
            RoundPool.getInstance().deleteLegsRound(nextStep.round.id);
        }
    }

    /**
     * Adds an instanceCopy of the step's round to the pool and re-runs detection on the step's
     * image when it has one.
     */
    private void restoreRoundStep(RoundStep step) {
        if (step.round != null) {
            EditRound<RoundLegsInfo> round = step.castEditRound();
            RoundPool.getInstance().addLegsRound(round.instanceCopy());
        }
        RoundStep.RoundImage img = step.roundImage;
        if (img != null) {
            detectAsync(img.path, img.width, img.height);
        }
    }

    @Override
    public void onPurchased(String unlockName) {
        super.onPurchased(unlockName);
        // Events are gathered only while the panel is visible. The HashSet keeps each event once
        // even when several rounds match, so nothing is logged when the panel is hidden.
        Set<String> events = new HashSet<>();
        if (isVisible()) {
            for (EditRound<RoundLegsInfo> r : RoundPool.getInstance().getLegsRoundList()) {
                if (r == null || r.editInfo == null) {
                    continue;
                }
                for (RoundLegsInfo.AutoInfo autoInfo : r.editInfo.autoInfos) {
                    if (FloatUtils.floatNotEquals(autoInfo.intensity, 0.0F)) {
                        events.add("p_paypage_body_legs_auto_unlock");
                        events.add("p_paypage_body_legs_auto_unlock_" + unlockName);
                        break;
                    }
                }
                for (RoundLegsInfo.ManualInfo manualInfo : r.editInfo.manualInfos) {
                    if (FloatUtils.floatNotEquals(manualInfo.intensity, 0.0F)) {
                        events.add("p_paypage_body_legs_manual_unlock");
                        events.add("p_paypage_body_legs_manual_unlock_" + unlockName);
                        break;
                    }
                }
            }
        }
        for (String ev : events) {
            EventLogger.logEvent("manlook_android_photo", ev, "1.1");
        }
    }
}
