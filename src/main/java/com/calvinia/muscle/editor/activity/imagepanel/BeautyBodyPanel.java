/*
 * Runs the body-shaping edit panel: the user picks a detected person, chooses one of three presets
 * (menu ids 3400, 3402 and 3403, stored as body modes 1, 3 and 4), and sets that person's strength
 * with a seek bar. Menu and seek-bar input goes into the PersonBodyInfo for the static
 * EditStatus.selectedBody inside the current round. That round is also registered in the shared
 * RoundPool. pushBodyStep records a copy of the pooled round plus the person index, and undo/redo
 * merge such copies back into the pool. Face contours come from FaceInfoCache, and element 0 is
 * read as a count that decides between the detect overlay, single-person detection and the
 * selection overlay. The menu is built in onViewCreated and the seek bar in onShowEnd, so seek-bar
 * syncing only works between onShowEnd and onHidden.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import com.calvinia.muscle.editor.manager.TutorialManager;
import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.calvinia.muscle.editor.adapter.DividedMenuListAdapter;
import com.calvinia.muscle.editor.adapter.SingleSelectAdapter;
import com.calvinia.muscle.editor.agreement.MenuFactory;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.binding.PanelEditBeautyBodyBinding;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.detect2.FaceInfoCache;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.manager.VipManager;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.RoundBeautyBodyInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.sticker.render.PreviewRenderFilter;
import com.calvinia.muscle.editor.render.util.FloatUtils;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 美体编辑面板，支持按人体选择并调节美体强度。
 */
public class BeautyBodyPanel extends FaceBodyEditPanel<RoundBeautyBodyInfo> {

    /**
     * Casts the base binding; the cast holds because createBinding always inflates
     * PanelEditBeautyBodyBinding.
     */
    protected PanelEditBeautyBodyBinding getBinding() {
        return (PanelEditBeautyBodyBinding) binding;
    }

    /**
     * Horizontal menu list, assigned in onViewCreated before initMenuList uses it.
     */
    private SmartRecyclerView smartRecyclerView;
    /**
     * Created by ensureSeekBar when the panel finishes showing and set back to null in onHidden;
     * syncSeekBarProgress dereferences it without a check.
     */
    private AdjustSeekBar adjustSeekBar;

    private DividedMenuListAdapter menuAdapter;
    /**
     * Filled once by MenuFactory; syncMenuSelection picks entries by index 0, 1 and 2, so it
     * depends on the order 3400, 3402, 3403.
     */
    private List<MenuBean> menuBeans;

    // 当前选中的功能项。
    private MenuBean selectedMenu;
    /**
     * Recomputed by refreshUsedMenus: true when some used item is marked pro and the user is not
     * VIP; isEdited returns it.
     */
    private boolean proLocked = false;

    public BeautyBodyPanel(ImageEditActivity activity) {
        super(activity);
    }

    // -------------------------------------------------------------------------
    // Abstract method implementation
    // -------------------------------------------------------------------------

    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup container) {
        // Inflates without attaching to the container, leaving attachment to the caller.
        return PanelEditBeautyBodyBinding.inflate(inflater, container, false);
    }

    @Override
    protected View getBackButton() {
        return getBinding().cancelButton;
    }

    @Override
    protected View getAreaView() {
        return getBinding().tutorialButton;
    }

    @Override
    protected View getConfirmButton() {
        return getBinding().doneButton;
    }

    @Override
    protected void onViewCreated() {
        // The base setup runs first so the binding exists before the menu list is read from it.
        super.onViewCreated();
        smartRecyclerView = getBinding().menuList;
        initMenuList();
    }

    @Override
    protected void onEnter() {
        super.onEnter();
    }

    @Override
    protected void onExit() {
        // Detection results for the current id are cleared before the base exit logic runs.
        clearDetectResults();
        super.onExit();
    }

    @Override
    protected void beforeConfirm() {
        super.beforeConfirm();
        // Analytics run after the base confirm steps, so they read the round as confirmed.
        trackAutoDoneEvents();
    }

    /**
     * Maps the chosen menu to a body mode and seeds a default strength only when the person is not
     * yet adjusted. For example, choosing 3403 for an untouched person sets mode 4 and top
     * intensity 0.75. An adjusted person keeps its value, and unknown ids change nothing.
     */
    private void applyDefaultIntensity() {
        if (selectedMenu == null) {
            return;
        }
        RoundBeautyBodyInfo.PersonBodyInfo current = currentBodyInfo();
        switch (selectedMenu.id) {
            case 3400:
                current.setBeautyBodyMode(1);
                if (!current.isAdjusted()) {
                    current.setNatureIntensity(.6f);
                }
                break;
            case 3402:
                current.setBeautyBodyMode(3);
                if (!current.isAdjusted()) {
                    current.setBananaIntensity(.6f);
                }
                break;
            case 3403:
                current.setBeautyBodyMode(4);
                if (!current.isAdjusted()) {
                    current.setTopIntensity(.75f);
                }
                break;
        }
    }

    private void clearDetectResults() {
        // Calls the detection panel's applyAdjustment for the current id twice, with 1 and then 0,
        // in that order.
        activity.getDetectionPanel().applyAdjustment(getCurrentId(), 1);
        activity.getDetectionPanel().applyAdjustment(getCurrentId(), 0);
    }

    /**
     * Logs the confirm event, then at most one event per preset, however many people use it. The
     * autoEdit list holds menu ids that were already logged. Two people both in mode 1 with
     * non-zero strength give one robust event, and any logged preset adds a final with-edit event.
     */
    private void trackAutoDoneEvents() {
        EventLogger.logEvent("manlook_android_photo", "p_body_auto_done", "1.1");
        EditRound<RoundBeautyBodyInfo> round = getRound();
        List<Integer> autoEdit = new ArrayList<>();
        // A round with no editInfo skips the per-preset events and the with-edit event.
        if (round.editInfo != null) {
            for (RoundBeautyBodyInfo.PersonBodyInfo info : round.editInfo.personInfos) {
                if (!autoEdit.contains(3400) && info.getBeautyBodyMode() == 1 && FloatUtils.isNotEqual(info.getIntensity(), 0)) {
                    autoEdit.add(3400);
                    EventLogger.logEvent("manlook_android_photo", "p_body_auto_donewith_robust", "1.1");
                }
                if (!autoEdit.contains(3402) && info.getBeautyBodyMode() == 3 && FloatUtils.isNotEqual(info.getIntensity(), 0)) {
                    autoEdit.add(3402);
                    EventLogger.logEvent("manlook_android_photo", "p_body_auto_donewith_macho", "1.1");
                }
                if (!autoEdit.contains(3403) && info.getBeautyBodyMode() == 4 && FloatUtils.isNotEqual(info.getIntensity(), 0)) {
                    autoEdit.add(3403);
                    EventLogger.logEvent("manlook_android_photo", "p_body_auto_donewith_top", "1.1");
                }
            }
        }
        if (!autoEdit.isEmpty()) {
            EventLogger.logEvent("manlook_android_photo", "p_body_auto_donewithedit", "1.1");
        }
    }

    /**
     * Scans every pooled round and person, not just the current round, logging each mode at most
     * once. The set is keyed by mode value (1, 3, 4), not menu id, and a summary event follows if
     * any mode was found.
     */
    private void trackSaveBodyEvents() {
        List<EditRound<RoundBeautyBodyInfo>> rounds = RoundPool.getInstance().getBeautyBodyRoundList();
        Set<Integer> eventEditSet = new HashSet<>();
        for (EditRound<RoundBeautyBodyInfo> round : rounds) {
            for (RoundBeautyBodyInfo.PersonBodyInfo info : round.editInfo.personInfos) {
                if (!eventEditSet.contains(1) && info.getBeautyBodyMode() == 1 && FloatUtils.isNotEqual(info.getIntensity(), 0)) {
                    EventLogger.logEvent("manlook_android_photo", "p_savewith_body_auto_robust", "1.1");
                    eventEditSet.add(1);
                }
                if (!eventEditSet.contains(3) && info.getBeautyBodyMode() == 3 && FloatUtils.isNotEqual(info.getIntensity(), 0)) {
                    EventLogger.logEvent("manlook_android_photo", "p_savewith_body_auto_macho", "1.1");
                    eventEditSet.add(3);
                }
                if (!eventEditSet.contains(4) && info.getBeautyBodyMode() == 4 && FloatUtils.isNotEqual(info.getIntensity(), 0)) {
                    EventLogger.logEvent("manlook_android_photo", "p_savewith_body_auto_top", "1.1");
                    eventEditSet.add(4);
                }
            }
        }
        if (eventEditSet.size() > 0) {
            EventLogger.logEvent("manlook_android_photo", "p_savewith_body_auto", "1.1");
        }
    }

    @Override
    protected void onMultiToggle(boolean checked) {
        // Clears the selecting flag first. An unchecked toggle becomes selected, drops the overlay
        // and re-runs detection with fromToggle true; a checked one is only deselected.
        selecting = false;
        if (!checked) {
            setMultiToggleSelected(true);
            dismissOverlay();
            runFaceDetect(true);
        } else {
            setMultiToggleSelected(false);
        }
    }

    @Override
    protected void onAreaClick() {
        super.onAreaClick();
        // Picks the bodies tutorial while a person is being selected, otherwise the body tutorial.
        activity.showTutorial(TutorialManager.findTutorial(selecting ? Tutorials.BODIES : Tutorials.BODY_PERFECTION));
    }

    private void ensureSeekBar() {
        // Idempotent: a second call while a seek bar exists does nothing, so the listener is
        // attached once.
        if (adjustSeekBar == null) {
            adjustSeekBar = new AdjustSeekBar(activity, null, true, true);
            addSeekBar(adjustSeekBar);
            adjustSeekBar.setSeekBarListener(seekBarListener);
        }
    }

    private void releaseSeekBar() {
        // Removes the bar from the base container and drops the reference; ensureSeekBar builds a
        // new one on the next show.
        super.removeSeekBar(adjustSeekBar);
        adjustSeekBar = null;
    }

    /**
     * Clears only the adapter highlight; selectedMenu is left as is, so the seek bar stays visible
     * if a menu is still selected.
     */
    private void resetMenuState() {
        if (menuAdapter != null) {
            menuAdapter.clearSelection();
        }
        syncSeekBarProgress();
    }

    /**
     * Writes the live value into the current person and redraws, but pushes no undo step; steps
     * are pushed when tracking stops.
     */
    private void applyIntensity(float intensity) {
        if (selectedMenu == null) {
            return;
        }
        RoundBeautyBodyInfo.PersonBodyInfo current = currentBodyInfo();
        applyMenuIntensity(current, intensity);
        refreshPreview();
    }

    @Override
    protected void onHidden() {
        // Order matters: the seek bar is removed, the fat layer is pointed back at the current id,
        // and its resources are released later. A final refresh follows so the used flags and
        // preview reflect the hidden state.
        super.onHidden();
        releaseSeekBar();
        commitBodyEdit();
        muscleRenderer.getFatLayer().releaseLater();
        refreshEditState();
    }

    @Override
    public void onVipChanged() {
        // A VIP change can lift the pro lock, so the used flags and preview are refreshed, but
        // only while the panel is shown.
        if (isVisible()) {
            refreshEditState();
        }
    }

    @Override
    protected void onShowEnd() {
        super.onShowEnd();
        // The seek bar must exist before resetMenuState, which calls syncSeekBarProgress on it.
        ensureSeekBar();
        setMultiToggleMode(1);
        commitBodyEdit();
        refreshUndoState();
        resetMenuState();
        // May start a manual detection when no contours are cached for the current id.
        checkFaceDetect();
        refreshEditState();
        applyTutorial(Tutorials.BODY_PERFECTION);
    }

    private void checkFaceDetect() {
        // Element 0 of the contour array acts as a target count; a positive count means detection
        // already ran, so nothing is redone.
        float[] faceRectInfos = FaceInfoCache.getInstance().getContours(getCurrentId());
        if (faceRectInfos != null && faceRectInfos[0] > 0) {
            return;
        }
        Log.e("qwe123456", "checkShowManualIdentify: 人脸检测数据为空，需要检测。");
        // A null rectangle is passed to detectManualFace, which uses the captured frame rather
        // than a user-drawn area.
        detectManualFace(null);
    }

    /**
     * Finds the info for EditStatus.selectedBody or creates and adds one with that target index.
     * Callers therefore always get a non-null entry, and the call itself may grow the round's
     * person list.
     */
    private RoundBeautyBodyInfo.PersonBodyInfo currentBodyInfo() {
        EditRound<RoundBeautyBodyInfo> round = getRound();
        RoundBeautyBodyInfo.PersonBodyInfo info = round.editInfo.findPersonInfos(EditStatus.selectedBody);
        if (info == null) {
            info = new RoundBeautyBodyInfo.PersonBodyInfo();
            info.targetIndex = EditStatus.selectedBody;
            round.editInfo.addPersonInfo(info);
        }
        return info;
    }

    /**
     * Copies a snapshot's body data into the pooled round with the same id; that pooled round must
     * exist.
     */
    private void mergeBodyRound(EditRound<RoundBeautyBodyInfo> round) {
        RoundBeautyBodyInfo shared = RoundPool.getInstance().findBeautyBodyRound(round.id).editInfo;
        shared.updateBodyInfo(round.editInfo);
    }

    @Override
    protected EditRound<RoundBeautyBodyInfo> createEditRound(int id) {
        // Each new round is registered in the pool at once so pushBodyStep and refreshUsedMenus
        // can find it by id.
        EditRound<RoundBeautyBodyInfo> round = new EditRound<>(id);
        round.editInfo = new RoundBeautyBodyInfo(round.id);
        RoundPool.getInstance().addBeautyBodyRound(round);
        return round;
    }

    @Override
    protected void releaseRound(int id) {
        RoundPool.getInstance().deleteBeautyBodyRound(id);
    }

    @Override
    protected void onSelectRect(int face) {
        // Negative indexes and re-selecting the same person are ignored. A real switch updates the
        // static selection and the renderer's person, then syncs the menu before the seek bar,
        // because the bar reads selectedMenu. It then pushes a step so undo can return to the
        // previous person.
        super.onSelectRect(face);
        if (face >= 0 && EditStatus.selectedBody != face) {
            EditStatus.selectedBody = face;
            notifyBodySelected(face);
            // 同步当前选中的编辑项。
            syncMenuSelection();
            syncSeekBarProgress();
            pushBodyStep();
            refreshEditState();
        }
    }

    @Override
    public void onSaveEnd() {
        super.onSaveEnd();
        if (isVisible()) {
            trackSaveBodyEvents();
        }
    }

    @Override
    public void undo() {
        // prev() may give null at the start of history, which applyFuncStep turns into a round
        // reset.
        applyFuncStep(steps.prev());
        refreshUndoState();
        refreshEditState();
        syncMenuSelection();
        syncSeekBarProgress();
    }

    @Override
    public void redo() {
        applyFuncStep(steps.next());
        refreshUndoState();
        refreshEditState();
        syncMenuSelection();
        syncSeekBarProgress();
    }

    @Override
    public void onStepPushed(RoundStep step) {
        // Only steps of edit type 40, the value getEditType returns, belong to this panel.
        if (step.editType != 40) {
            return;
        }
        restoreRoundStep(step);
    }

    @Override
    public void onStepReverted(RoundStep step, RoundStep prevStep) {
        if (step.editType != 40) {
            return;
        }
        undoBodyRound(step, prevStep);
        refreshEditState();
    }

    /**
     * The person is restored before merging so later syncs read the right person. A null step, or
     * one without a round, resets the round instead of merging.
     */
    private void applyFuncStep(FuncStep step) {
        restorePerson(step);
        if (step != null && step.round != null) {
            mergeBodyRound(step.castEditRound());
        } else {
            resetRound();
        }
        refreshPreview();
    }

    @Override
    public boolean isEdited() {
        // Reports the pro-lock flag from the latest refreshUsedMenus run, not whether any strength
        // is non-zero.
        return proLocked;
    }

    private void restoreRoundStep(RoundStep step) {
        if (step == null) {
            return;
        }
        if (step.round != null) {
            // A copy is pooled so later edits to the pool leave the step's own round unchanged.
            RoundPool.getInstance().addBeautyBodyRound(step.round.instanceCopy());
        }
        if (step.roundImage != null) {
            // When the step carries an image, detection runs again asynchronously on that image's
            // path and size.
            detectAsync(step.roundImage.path, step.roundImage.width, step.roundImage.height);
        }
    }

    private void undoBodyRound(RoundStep step, RoundStep prevStep) {
        // Reverting re-detects on the previous step's image when there is one, otherwise just
        // redraws. The reverted step's round is then removed from the pool.
        if (prevStep != null && prevStep.roundImage != null) {
            detectAsync(prevStep.roundImage.path, prevStep.roundImage.width, prevStep.roundImage.height);
        } else {
            refreshPreview();
        }
        if (step.round != null) {
            RoundPool.getInstance().deleteBeautyBodyRound(step.round.id);
        }
    }

    @Override
    protected void onDetectResult(boolean manual) {
        super.onDetectResult(manual);
        // 检测结果后，如果展示的是多人脸，则显示多选框。
        Log.e("qwe123456", "onDetectFinish: 检测完成 手动检测：" + manual);

        // Each detection result, manual or not, routes through runFaceDetect with fromToggle
        // false.
        runFaceDetect(false);
    }

    @Override
    protected void onDetectCancel() {
        Log.e("qwe123456", "onDetectCancel: 检测取消 ");
    }

    /**
     * Picks the UI by the cached count in element 0. Null or 0 shows the detect overlay. A count
     * of 1 hides the multi toggle and calls detectFaces(1). A count such as 2 shows the toggle and
     * the selection overlay over the contours.
     */
    private void runFaceDetect(boolean fromToggle) {
        float[] faceRectInfos = FaceInfoCache.getInstance().getContours(getCurrentId());
        boolean multiBody = faceRectInfos != null && faceRectInfos[0] > 1;
        if (faceRectInfos == null || faceRectInfos[0] == 0) {
            createDetectOverlay(1);
            return;
        }
        if (!multiBody) {
            setMultiToggleVisible(false);
            detectFaces(1);
        } else {
            setMultiToggleVisible(true);
            createSelectionOverlay(1, faceRectInfos, fromToggle);
        }
    }

    protected void detectManualFace(Rect manualRect) {
        // Does nothing until the preview is ready and a renderer exists.
        if (previewController == null || !previewController.isReady() || muscleRenderer == null) {
            return;
        }
        showDetectingTip(1);
        muscleRenderer.createFrontAdapter().requestFrameCapture(new PreviewRenderFilter.Callback() {
            @Override
            protected void onFrame(int textureId, int width, int height) {
                // Runs on the frame callback. A -1 from the first detectTarget call stops the
                // chain before the second call with 0.
                int i = activity.getDetectionPanel().detectTarget(1, textureId, getCurrentId(), manualRect);
                if (i == -1) {
                    Log.e(getClass().getSimpleName(), "detect error, id= " + i);
                    return;
                }
                activity.getDetectionPanel().detectTarget(0, textureId, getCurrentId(), manualRect);
                // The panel may be hidden between capture and the main-thread post, so the hidden
                // check runs on both sides.
                if (isHidden()) {
                    return;
                }
                ThreadUtils.runOnMainThread(() -> {
                    if (isHidden()) {
                        return;
                    }
                    dismissOverlay();
                    onDetectResult(false);
                });
            }
        });
    }

    private void showSwitchBodyTip() {
        // The index is zero-based, so person 0 shows as 1 in the tip.
        String text = String.format(getString(R.string.switch_body), EditStatus.selectedBody + 1);
        showTipText(true, text);
    }

    private void syncMenuSelection() {
        if (menuAdapter == null) {
            return;
        }
        // With fewer than two beans, selection is reset instead of mapped.
        if (menuBeans == null || menuBeans.size() < 2) {
            resetMenuState();
            return;
        }
        RoundBeautyBodyInfo.PersonBodyInfo info = currentBodyInfo();
        // Mode 1, 3 or 4 selects the matching bean and adapter item; any other mode clears
        // selectedMenu and the highlight.
        switch (info.getBeautyBodyMode()) {
            case 1:
                selectedMenu = menuBeans.get(0);
                menuAdapter.selectItemById(3400);
                break;
            case 3:
                selectedMenu = menuBeans.get(1);
                menuAdapter.selectItemById(3402);
                break;
            case 4:
                selectedMenu = menuBeans.get(2);
                menuAdapter.selectItemById(3403);
                break;
            default:
                selectedMenu = null;
                resetMenuState();
                break;
        }
    }

    /**
     * Two passes. The first sets each bean's used flag from the current person's mode and strength
     * and may set proLocked. The second scans every person in every pooled round, feeding only the
     * return value and proLocked, not the beans' used flags. With no current id, proLocked is
     * cleared and the beans keep their old flags.
     */
    private boolean refreshUsedMenus() {
        if (menuBeans == null) {
            return false;
        }
        proLocked = false;
        if (getCurrentId() == -1) {
            return false;
        }
        boolean anyUsed = false;

        for (MenuBean bean : menuBeans) {
            bean.used = false;
            // Fetching here may add an empty entry for the selected person if none exists yet.
            RoundBeautyBodyInfo.PersonBodyInfo personInfos = currentBodyInfo();
            if (bean.id == 3400) {
                if (personInfos.getBeautyBodyMode() == 1 && FloatUtils.isNotEqual(personInfos.getNatureIntensity(), 0)) {
                    bean.used = true;
                }
            } else if (bean.id == 3402) {
                if (personInfos.getBeautyBodyMode() == 3 && FloatUtils.isNotEqual(personInfos.getBananaIntensity(), 0)) {
                    bean.used = true;
                }
            } else if (bean.id == 3403) {
                if (personInfos.getBeautyBodyMode() == 4 && FloatUtils.isNotEqual(personInfos.getTopIntensity(), 0)) {
                    bean.used = true;
                }
            }
            anyUsed = anyUsed || bean.used;
            if (bean.used && bean.pro && !VipManager.getInstance().isVip()) {
                proLocked = true;
            }
        }

        // Null rounds or rounds without editInfo are skipped in this pass.
        for (EditRound<RoundBeautyBodyInfo> round : RoundPool.getInstance().getBeautyBodyRoundList()) {
            if(round == null || round.editInfo == null){
                continue;
            }
            for (RoundBeautyBodyInfo.PersonBodyInfo personInfos : round.editInfo.personInfos) {
                for (MenuBean bean : menuBeans) {
                    boolean used = false;
                    if (bean.id == 3400) {
                        if (personInfos.getBeautyBodyMode() == 1 && FloatUtils.isNotEqual(personInfos.getNatureIntensity(), 0)) {
                            used = true;
                        }
                    } else if (bean.id == 3402) {
                        if (personInfos.getBeautyBodyMode() == 3 && FloatUtils.isNotEqual(personInfos.getBananaIntensity(), 0)) {
                            used = true;
                        }
                    } else if (bean.id == 3403) {
                        if (personInfos.getBeautyBodyMode() == 4 && FloatUtils.isNotEqual(personInfos.getTopIntensity(), 0)) {
                            used = true;
                        }
                    }
                    anyUsed = anyUsed || used;
                    if(!proLocked && used&& bean.pro && !VipManager.getInstance().isVip()){
                        proLocked = true;
                    }
                }
            }
        }
        return anyUsed;
    }

    /**
     * The adapter is notified only while visible, so the used markers redraw with the new flags.
     */
    private void refreshEditState() {
        refreshUsedMenus();
        activity.refreshPreview(false);
        if (menuAdapter != null && isVisible()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    private void syncSeekBarProgress() {
        // Hidden first so that, with no selected menu, the bar stays invisible.
        adjustSeekBar.setVisibility(View.INVISIBLE);
        if (selectedMenu == null) {
            return;
        }
        adjustSeekBar.setVisibility(View.VISIBLE);
        float value = getIntensityOf(currentBodyInfo());
        // Scales the strength to the bar's range with truncation; with a max of 100, 0.6 gives 60
        // and 0.755 gives 75.
        int progress = (int) (value * adjustSeekBar.getMax());
        adjustSeekBar.setProgress(progress);
    }

    private float getIntensityOf(RoundBeautyBodyInfo.PersonBodyInfo info) {
        if (info == null) {
            return 0;
        }
        return info.getIntensity();
    }

    /**
     * Order matters: the person entry is ensured, the default strength is applied, then the bar,
     * used flags and preview are updated. A step is pushed so one undo reverses the menu change.
     */
    private final SingleSelectAdapter.SelectInterceptor<MenuBean> menuSelectListener = (pos, item, fromUser) -> {
        smartRecyclerView.smartShow(pos);
        showSelectTip();
        selectedMenu = item;
        currentBodyInfo();
        applyDefaultIntensity();
        syncSeekBarProgress();
        refreshEditState();
        pushBodyStep();
        refreshPreview();
        return true;
    };

    private void showSelectTip() {
        // The tip shows once, guarded by a flag stored in EditStatus.
        if (!EditStatus.showedBeautyBodySelectTip && selectedMenu != null) {
            EditStatus.setShowedBeautyBodySelectTip();
            showTipText(true, getString(R.string.face_shape_select_tip));
        }
    }

    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onTrackingStarted(AdjustSeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Each progress change updates the preview live; the ratio keeps values between 0 and
            // 1 whatever the bar's max is.
            applyIntensity((float) progress / seekBar.getMax());
        }

        @Override
        public void onTrackingStopped(AdjustSeekBar seekBar) {
            // On release the final value is applied again and exactly one undo step is pushed for
            // the whole drag.
            applyIntensity((float) seekBar.getProgress() / seekBar.getMax());
            pushBodyStep();
            refreshEditState();
        }
    };

    private void initMenuList() {
        menuBeans = new ArrayList<>();
        MenuFactory.addBeautyBodyMenus(menuBeans);
        menuAdapter = new DividedMenuListAdapter();
        // Each item takes a third of the screen width, so the three presets fill the row.
        menuAdapter.setItemWidth((int) (ScreenUtils.getScreenWidth() / 3f));
        menuAdapter.setItemMarginDp(0);
        menuAdapter.setEqualWidth(true);
        menuAdapter.setInterceptor(menuSelectListener);
        menuAdapter.setShowPro(true);
        smartRecyclerView.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator) smartRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        smartRecyclerView.setAdapter(menuAdapter);
        menuAdapter.setData(menuBeans);
    }

    @Override
    protected void beforeCancel() {
        super.beforeCancel();
        EventLogger.logEvent("manlook_android_photo", "p_body_auto_back", "1.1");
    }

    @Override
    public int getEditType() {
        // Also the step type written by pushBodyStep and checked in onStepPushed and
        // onStepReverted.
        return 40;
    }

    private void commitBodyEdit() {
        // Passes getCurrentId(), not EditStatus.selectedBody, to the fat layer.
        muscleRenderer.getFatLayer().setPersonIndex(getCurrentId());
    }

    private void notifyBodySelected(int bodyIndex) {
        muscleRenderer.getFatLayer().setPersonIndex(bodyIndex);
    }

    @Override
    public void onTouch(MotionEvent event) {
        if (muscleRenderer == null) {
            return;
        }
        // While a finger is down the fat layer gets index -1. Release restores the current id, and
        // other actions such as move leave it unchanged.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            muscleRenderer.getFatLayer().setPersonIndex(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            commitBodyEdit();
        }
    }

    /**
     * Sets the mode along with its strength field, so switching menus also switches mode. Each
     * mode keeps its own field, and selectedMenu must be non-null here.
     */
    private void applyMenuIntensity(RoundBeautyBodyInfo.PersonBodyInfo info, float value) {
        switch (selectedMenu.id) {
            case 3400:
                info.setBeautyBodyMode(1);
                info.setNatureIntensity(value);
                break;
            case 3402:
                info.setBeautyBodyMode(3);
                info.setBananaIntensity(value);
                break;
            case 3403:
                info.setBeautyBodyMode(4);
                info.setTopIntensity(value);
                break;
        }
    }


    private void pushBodyStep() {
        EditRound<RoundBeautyBodyInfo> shared = RoundPool.getInstance().findBeautyBodyRound(getCurrentId());
        // With no pooled round for the current id, the step stores a null snapshot, which
        // applyFuncStep later treats as a reset.
        EditRound<RoundBeautyBodyInfo> snapshot = shared != null ? shared.instanceCopy() : null;
        // The selected person is stored too, so undo can return to the person the edit was made
        // on.
        FuncStep step = new FuncStep(40, snapshot, EditStatus.selectedBody);
        steps.push(step);
        refreshUndoState();
    }

    private void restorePerson(FuncStep step) {
        // A null step means person 0, and an unchanged person skips all work. While hidden only
        // the static index changes, with no renderer update or tip.
        int nextPerson = step != null ? step.person : 0;
        if (nextPerson == EditStatus.selectedBody) {
            return;
        }
        if (!isVisible()) {
            EditStatus.selectedBody = nextPerson;
            return;
        }
        EditStatus.selectedBody = nextPerson;
        notifyBodySelected(nextPerson);
        showSwitchBodyTip();
    }

    @Override
    public void onPurchased(String from) {
        super.onPurchased(from);
        // A set dedupes tracks, so each name is logged once however many people match. Only modes
        // 3 and 4 are checked, and only while the panel is visible. For example, with from "menu"
        // and one mode-3 person, two events are logged: the plain unlock name and the one ending
        // in "_menu".
        Set<String> editTracks = new HashSet<>();
        if (isVisible()) {
            for (EditRound<RoundBeautyBodyInfo> round : RoundPool.getInstance().getBeautyBodyRoundList()) {
                if (round == null || round.editInfo == null || round.editInfo.personInfos == null) {
                    continue;
                }
                for (RoundBeautyBodyInfo.PersonBodyInfo info : round.editInfo.personInfos) {
                    if (info == null) {
                        continue;
                    }
                    if (info.beautyBodyMode == 3 && FloatUtils.isNotEqual(info.bananaIntensity, 0)) {
                        String stage = "p_paypage_body_auto_macho_unlock_" + from;
                        editTracks.add("p_paypage_body_auto_macho_unlock");
                        editTracks.add(stage);
                    }
                    if (info.beautyBodyMode == 4 && FloatUtils.isNotEqual(info.topIntensity, 0)) {
                        String stage = "p_paypage_body_body_top_unlock_" + from;
                        editTracks.add("p_paypage_body_body_top_unlock");
                        editTracks.add(stage);
                    }
                }
            }
        }
        for (String track : editTracks) {
            EventLogger.logEvent("manlook_android_photo", track, "1.1");
        }
    }

}
