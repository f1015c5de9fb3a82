/*
 * Drives the belly editing panel. It keeps one round per detected person in the shared RoundPool,
 * each holding auto infos keyed by body index and a list of manual infos. The menu chooses what
 * the seek bar edits: id 601 edits the latest manual info, and any other id edits the auto info
 * for the selected body. The manual circle comes from a guideline view, and its position is turned
 * into image-relative, normalized coordinates. Undo and redo replay copied FuncStep snapshots, and
 * analytics events fire on done, save and purchase.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import com.calvinia.muscle.editor.manager.TutorialManager;
import android.graphics.Matrix;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.prilaren.album.view.SmartRecyclerView;
import com.calvinia.muscle.editor.adapter.MenuListAdapter;
import com.calvinia.muscle.editor.adapter.SingleSelectAdapter;
import com.calvinia.muscle.editor.agreement.MenuFactory;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.binding.PanelEditBellyBinding;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.detect2.FaceInfoCache;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.RoundBellyInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.render.util.FloatUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.manualadjust.BreastAdjustView;

import androidx.collection.ArraySet;
import androidx.viewbinding.ViewBinding;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 腹部编辑界面
 */
public class BellyEditPanel extends FaceBodyEditPanel<RoundBellyInfo> {

    /**
     * The cast holds because createBinding always inflates a PanelEditBellyBinding.
     */
    protected PanelEditBellyBinding getBinding() {
        return (PanelEditBellyBinding) binding;
    }

    /**
     * Created on every onEnter and removed and nulled on onExit, so it is null whenever the panel
     * is not entered.
     */
    private BreastAdjustView guidelineView; // 手动辅助线
    /**
     * Has the same lifecycle as guidelineView: created lazily in onEnter and released in onExit.
     */
    private AdjustSeekBar seekBar; // 进度条
    private SmartRecyclerView recyclerView;
    private MenuListAdapter adapter; // 菜单列表
    private List<MenuBean> menuBeans; // 菜单数据
    /**
     * Set only by the menu interceptor. While it is null, updateSeekBar hides the bar and
     * applyIntensity ignores progress.
     */
    private MenuBean selectedMenu; // 当前选择的菜单

    /**
     * Cached result of updateMenuUsed, refreshed by refreshState. It is true only when the current
     * round has a manual info with nonzero intensity, and isEdited returns it.
     */
    private boolean hasManualEdit = false;

    public BellyEditPanel(ImageEditActivity activity) {
        super(activity);
    }

    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup container) {
        return PanelEditBellyBinding.inflate(inflater, container, false);
    }

    @Override
    public int getEditType() {
        // Compared with RoundStep.editType so this panel only replays its own steps, and stamped
        // onto each FuncStep it pushes.
        return 23;
    }

    @Override
    protected View getAreaView() {
        return getBinding().tutorialButton;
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
    protected void onAreaClick() {
        super.onAreaClick();
        // The superclass flag selecting picks which tutorial opens: the bodies one while
        // selecting, the belly one otherwise.
        activity.showTutorial(TutorialManager.findTutorial(selecting ? Tutorials.BODIES : Tutorials.BELLY));
    }

    @Override
    public void onVipChanged() {
        if (!isVisible()) {
            return;
        }
        refreshState();
    }

    @Override
    protected void onViewCreated() {
        // initViews must run before initMenu, because initMenu attaches the adapter to the
        // recyclerView that initViews assigns.
        super.onViewCreated();
        initViews();
        initMenu();
    }

    @Override
    protected void onEnter() {
        // The seek bar and guideline view are created before the first menu is selected, because
        // menu selection updates both of them.
        super.onEnter();
        initSeekBar();
        initGuidelineView();
        setMultiToggleMode(1);
        refreshUndoState();
        notifyEditChanged();
        selectFirstMenu();
        detect(1);
        applyTutorial(Tutorials.BELLY);
    }

    @Override
    public void undo() {
        super.undo();
        // steps.prev() may return null; restoreStep then resets the round instead of merging.
        restoreStep(steps.prev());
        refreshUndoState();
        refreshState();
        updateSeekBar();
        // The guideline is repositioned after the round is restored so the circle matches the
        // restored manual info.
        restoreGuidelinePos();
        requestRender();
    }

    @Override
    public void redo() {
        super.redo();
        restoreStep(steps.next());
        refreshUndoState();
        refreshState();
        updateSeekBar();
        restoreGuidelinePos();
        requestRender();
    }

    @Override
    public void onSpringBackStart() {
        // A spring-back animation changes the view matrix, so the manual info's normalized center
        // and radius are recomputed at its start and its end.
        if (!isVisible()) return;
        if (guidelineView != null) {
            syncManualInfo();
        }
    }

    @Override
    public void onSpringBackFinish() {
        if (!isVisible()) return;
        if (guidelineView != null) {
            syncManualInfo();
        }
    }

    @Override
    public void onTouch(MotionEvent event) {
        // The leg layer gets -1 while a finger is down and the current id again on release; the
        // guidelines are re-evaluated at both moments.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            updateGuidelines();
            muscleRenderer.getLegLayer().setBellyIndex(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            updateGuidelines();
            muscleRenderer.getLegLayer().setBellyIndex(getCurrentId());
        }
    }

    @Override
    public void onGestureStart() {
        if (!isVisible()) return;
        // If the latest manual info reports adjusted(), a new one is appended, so the gesture
        // edits a fresh entry and the earlier one stays intact.
        saveManualIfAdjusted();
    }

    @Override
    public void onGestureEnd() {
        if (!isVisible()) return;
        saveManualIfAdjusted();
    }

    @Override
    public void onSaveEnd() {
        super.onSaveEnd();
        if (!isVisible()) {
            return;
        }
        reportSaveEvents();
    }

    @Override
    protected void onExit() {
        super.onExit();
        // After the seek bar and guideline view are released, refreshState recomputes
        // hasManualEdit from the pool; the adapter is not notified once the panel is hidden.
        releaseSeekBar();
        removeGuidelineView();
        refreshState();
        notifyEditChanged();
        requestRender();
    }

    @Override
    protected void onMultiToggle(boolean isOriginal) {
        // Toggling to the original view resets the toggle. Otherwise a selection overlay is
        // rebuilt from the current id's contours.
        if (isOriginal) {
            resetMultiToggle();
        } else {
            float[] face = FaceInfoCache.getInstance().getContours(getCurrentId());
            dismissOverlay();
            createSelectionOverlay(1, face, true);
        }
    }

    @Override
    protected void onSelectRect(int selectIndex) {
        // Negative indexes and re-selecting the same body are ignored. Otherwise the body switch
        // is recorded as an undo step, so undo can return to the previous person.
        if (selectIndex < 0 || EditStatus.selectedBody == selectIndex) {
            return;
        }
        EditStatus.selectedBody = selectIndex;
        updateSeekBar();
        refreshState();
        pushUndoStep();
    }

    @Override
    protected void onDetectResult(boolean isOriginal) {
        updateFaceVisibility();
        showTutorialHint();
    }

    @Override
    protected void beforeConfirm() {
        super.beforeConfirm();
        reportDoneEvents();
    }

    @Override
    public void onStepReverted(RoundStep roundStep, RoundStep lastRoundStep) {
        // Steps from other edit types are ignored. RoundStep undo deletes the round the step added
        // and re-runs detection on the previous image if it has one.
        if (roundStep.editType != getEditType()) {
            return;
        }
        undoStep(roundStep, lastRoundStep);
        refreshState();
    }

    @Override
    public void onStepPushed(RoundStep roundStep) {
        if (roundStep.editType != getEditType()) {
            return;
        }
        redoStep(roundStep);
        refreshState();
    }

    @Override
    protected void resetEdits() {
        super.resetEdits();
        EventLogger.logEvent("manlook_android_photo", "p_body_belly_back", "1.1.0");
    }

    @Override
    protected void resetRound() {
        super.resetRound();
        // Besides the superclass reset, the manual circle goes back to the guideline view's
        // original position. This needs guidelineView to exist, so it is only valid between
        // onEnter and onExit.
        getManualInfo().pos = originalManualPos();
    }

    @Override
    public boolean isEdited() {
        // Only manual edits count. An auto intensity alone leaves this false.
        return hasManualEdit;
    }

    @Override
    public void onPurchased(String from) {
        super.onPurchased(from);
        String[] eventIds = {
                "p_paypage_face_belly_manual_unlock",
        };
        // The set removes duplicates, so each id is logged once even when several rounds qualify.
        // For example, two rounds with nonzero manual intensity and from "x" log exactly two
        // events: the base id and the base id with "_x" appended.
        Set<String> idSet = new HashSet<>();
        if (isVisible()) {
            List<EditRound<RoundBellyInfo>> list = RoundPool.getInstance().getBellyRoundList();
            for (EditRound<RoundBellyInfo> e : list) {
                if (e == null || e.editInfo == null) {
                    continue;
                }
                List<RoundBellyInfo.ManualInfo> infos = e.editInfo.manualInfos;
                // Stops at the first nonzero manual info in each round, since one is enough to
                // mark that round.
                for (RoundBellyInfo.ManualInfo info : infos) {
                    if (FloatUtils.notEqual(info.intensity, 0)) {
                        String suffix = "_" + from;
                        idSet.add(eventIds[0]);
                        idSet.add(eventIds[0] + suffix);
                        break;
                    }
                }
            }
        }
        for (String id : idSet) {
            EventLogger.logEvent("manlook_android_photo", id, "1.1");
        }
    }

    private void initViews() {
        recyclerView = getBinding().menuList;
    }

    private void initSeekBar() {
        // Created only if absent, so repeated onEnter calls without an onExit do not add a second
        // bar.
        if (seekBar == null) {
            seekBar = new AdjustSeekBar(activity, null, true, true);
            super.addSeekBar(seekBar);
            seekBar.setSeekBarListener(seekBarListener);
        }
    }

    private void initGuidelineView() {
        if (guidelineView == null) {
            FrameLayout glLayout = activity.getControlLayout();
            // The guideline view takes the control layout's current width and height;
            // fillManualInfo later uses these values to center the bitmap.
            Size size = new Size(glLayout.getWidth(), glLayout.getHeight());
            guidelineView = new BreastAdjustView(activity);
            FrameLayout.LayoutParams layoutParams =
                    new FrameLayout.LayoutParams(size.getWidth(), size.getHeight());
            layoutParams.gravity = Gravity.CENTER;
            guidelineView.setSize(size.getWidth(), size.getHeight());
            glLayout.addView(guidelineView, layoutParams);
            guidelineView.setControlListener(controlListener);
            // It stays hidden until updateManualVisibility shows it for the manual menu.
            guidelineView.setVisibility(View.INVISIBLE); // 非手动界面时保持隐藏
        }
    }

    private void initMenu() {
        menuBeans = new ArrayList<>(2);
        MenuFactory.addBellyMenus(menuBeans);
        adapter = new MenuListAdapter();
        adapter.setData(menuBeans);
        adapter.setShowPro(true);
        adapter.setEqualWidth(true);
        // Every menu tap goes through onMenuSelected, which always returns true and so accepts the
        // selection.
        adapter.setInterceptor(onMenuSelected);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setAdapter(adapter);
    }

    private void releaseSeekBar() {
        super.removeSeekBar(this.seekBar);
        this.seekBar = null;
    }

    private void removeGuidelineView() {
        if (guidelineView != null) {
            activity.getControlLayout().removeView(guidelineView);
            guidelineView = null;
        }
    }

    /**
     * 人体美体—成功提交edit
     */
    private void reportDoneEvents() {
        EventLogger.logEvent("manlook_android_photo", "p_body_belly_done", "1.1.0");
        // Done events look only at the current person's round. With no round, only the plain done
        // event is logged.
        EditRound<RoundBellyInfo> round = RoundPool.getInstance().findBellyRound(getCurrentId());
        if (round == null) {
            return;
        }
        // 人体美体—成功提交edit-自动
        boolean hasAuto = false;
        // Float.compare treats only an exact 0 as unused, so even a tiny intensity counts as an
        // auto edit.
        for (RoundBellyInfo.AutoInfo info : round.editInfo.autoInfos) {
            if (Float.compare(info.intensity, 0) != 0) {
                EventLogger.logEvent("manlook_android_photo", "p_body_belly_donewith_auto", "1.1.0");
                hasAuto = true;
                break;
            }
        }
        // 人体美体—成功提交edit-调整
        boolean hasManual = false;
        for (RoundBellyInfo.ManualInfo info : round.editInfo.manualInfos) {
            if (Float.compare(info.intensity, 0) != 0) {
                EventLogger.logEvent("manlook_android_photo", "p_body_belly_donewith_manual", "1.1.0");
                hasManual = true;
                break;
            }
        }
        // 人体美体—成功提交edit
        if (hasAuto || hasManual) {
            EventLogger.logEvent("manlook_android_photo", "p_body_belly_donewithedit", "1.1.0");
        }
    }

    private void updateFaceVisibility() {
        float[] flatRects = FaceInfoCache.getInstance().getContours(getCurrentId());
        // The multi-person icon is shown, and a non-interactive selection overlay created, only
        // when contours exist and their first value is above 1.
        if (flatRects == null || flatRects[0] <= 1) {
            activity.getMultiPersonIcon().setVisibility(View.GONE);
        } else {
            activity.getMultiPersonIcon().setVisibility(View.VISIBLE);
            createSelectionOverlay(1, flatRects, false);
        }
    }

    private void showTutorialHint() {
        float[] flatRects = FaceInfoCache.getInstance().getContours(getCurrentId());
        // Continues only when contours exist and their first value is at most 0. It then swaps the
        // overlay for a detect overlay that highlights the second menu item at 0.9.
        if (flatRects == null || flatRects[0] > 0) {
            return;
        }
        dismissOverlay();
        boostHighlight(super.createDetectOverlay(1), recyclerView.getChildAt(1), 0.9f);
    }

    private void selectFirstMenu() {
        if (adapter != null) {
            // Selects menu id 600, which applyIntensity and updateSeekBar handle as the auto menu
            // because it is not 601.
            adapter.selectById(600);
        }
    }

    private void notifyEditChanged() {
        muscleRenderer.getLegLayer().setBellyIndex(getCurrentId());
    }

    private void pushUndoStep() {
        // The round is copied so later live edits cannot change the stored snapshot. A null round
        // is kept, and restoring it later resets the round. The selected body is stored with the
        // step.
        EditRound<RoundBellyInfo> round = RoundPool.getInstance().findBellyRound(getCurrentId());
        round = round != null ? round.instanceCopy() : null;
        FuncStep step = new FuncStep(getEditType(), round, EditStatus.selectedBody);
        steps.push(step);
        refreshUndoState();
    }

    private void refreshState() {
        // hasManualEdit is recomputed before the pro tip and the menu list are refreshed. The list
        // redraws only while the panel is visible.
        hasManualEdit = updateMenuUsed();
        activity.updateProTip();
        if (adapter != null && isVisible()) {
            adapter.notifyDataSetChanged();
        }
    }

    private boolean updateMenuUsed() {
        if (menuBeans == null) {
            return false;
        }
        // Only the current id's round feeds the used flags and the return value.
        List<EditRound<RoundBellyInfo>> roundList = RoundPool.getInstance().getBellyRoundList();
        List<RoundBellyInfo.AutoInfo> autoInfos = new ArrayList<>();
        List<RoundBellyInfo.ManualInfo> manualInfosCur = new ArrayList<>();
        List<RoundBellyInfo.AutoInfo> autoInfosCur = new ArrayList<>();
        for (EditRound<RoundBellyInfo> e : roundList) {
            autoInfos.addAll(e.editInfo.autoInfos);
            if (e.id == getCurrentId()) {
                manualInfosCur.addAll(e.editInfo.manualInfos);
                autoInfosCur.addAll(e.editInfo.autoInfos);
            }
        }
        for (MenuBean mb : menuBeans) {
            mb.used = false;
            // Menu 600 is used when the current round has an auto info for the selected body with
            // nonzero intensity. For example, if the selected body is 1 and the only nonzero auto
            // info targets body 0, it stays unused.
            if (mb.id == 600) {
                for (RoundBellyInfo.AutoInfo info : autoInfosCur) {
                    if (info.targetIndex != EditStatus.selectedBody || !FloatUtils.notEqual(info.intensity, 0)) {
                        continue;
                    }
                    mb.used = true;
                    if (mb.pro) {
                        String innerName = mb.innerName;
                    }
                    break;
                }
                continue;
            }
            // Every other menu is used when any manual info in the current round has a nonzero
            // intensity, whatever body is selected.
            for (RoundBellyInfo.ManualInfo info : manualInfosCur) {
                if (FloatUtils.notEqual(info.intensity, 0)) {
                    mb.used = true;
                    if (mb.pro) {
                        String innerName = mb.innerName;
                    }
                    break;
                }
            }
        }
        boolean manual = false;
        // The return value repeats the manual check, independent of the menu flags.
        for (RoundBellyInfo.ManualInfo info : manualInfosCur) {
            if (FloatUtils.notEqual(info.intensity, 0)) {
                manual = true;
                break;
            }
        }
        return manual;
    }

    private void updateSeekBar() {
        if (selectedMenu == null) {
            seekBar.setVisibility(View.INVISIBLE);
        } else {
            seekBar.setVisibility(View.VISIBLE);
            if (selectedMenu.id == 601) {
                RoundBellyInfo.ManualInfo info = getManualInfo();
                // Intensity maps back to progress by truncation. For example, 0.456 with a max of
                // 100 gives 45.
                int progress = (int) (info.intensity * seekBar.getMax());
                seekBar.setProgressInternal(progress, false);
            } else {
                RoundBellyInfo.AutoInfo info = getAutoInfo();
                int progress = (int) (info.intensity * seekBar.getMax());
                seekBar.setProgressInternal(progress, false);
            }
        }
    }

    private void updateGuidelines() {
        if (isHidden() || guidelineView == null) {
            return;
        }
        // The guidelines show only while the seek bar is not being dragged, the multi-person icon
        // is not selected and the contrast button is not pressed.
        boolean show = !seekBar.isDragging()
                && !activity.getMultiPersonIcon().isSelected()
                && !activity.isContrastPressed();
        guidelineView.setShowGuidelines(show);
    }

    private void updateHintVisibility() {
        // The manual menu always hides the multi-person icon. Other menus show it only when the
        // first contour value is above 1.
        if (selectedMenu == null || selectedMenu.id == 601) {
            activity.getMultiPersonIcon().setVisibility(View.INVISIBLE);
        } else {
            float[] contours = FaceInfoCache.getInstance().getContours(getCurrentId());
            boolean noFace = contours == null || !(contours[0] > 1);
            activity.getMultiPersonIcon().setVisibility(noFace ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void updateManualVisibility() {
        if (guidelineView != null) {
            boolean manual = selectedMenu != null && selectedMenu.id == 601;
            // The guideline view is visible only for menu 601; every other state sets it to GONE.
            guidelineView.setVisibility(manual ? View.VISIBLE : View.GONE);
        }
    }

    private void restoreStep(FuncStep step) {
        // The body index from the step is applied first, then the round is reset or merged.
        applyStepPerson(step);
        if (step == null || step.round == null) {
            resetRound();
        } else {
            EditRound<RoundBellyInfo> round = step.castEditRound();
            mergeRound(round);
        }
    }

    /**
     * 恢复到上一步
     */
    private void undoStep(RoundStep curStep, RoundStep lastStep) {
        // If the previous step has an image, detection runs again on it; otherwise only the
        // preview is refreshed.
        if (lastStep != null && lastStep.roundImage != null) {
            RoundStep.RoundImage ri = lastStep.roundImage;
            detectAsync(ri.path, ri.width, ri.height);
        } else {
            refreshPreview();
        }
        if (curStep.round != null) {
            RoundPool.getInstance().deleteBellyRound(curStep.round.id);
        }
    }

    private void redoStep(RoundStep curStep) {
        if (curStep.round != null) {
            EditRound<RoundBellyInfo> round = curStep.castEditRound();
            // A copy goes into the pool so the pool and the step never share one round object.
            RoundPool.getInstance().addBellyRound(round.instanceCopy());
        }
        RoundStep.RoundImage ri = curStep.roundImage;
        if (ri != null) {
            detectAsync(ri.path, ri.width, ri.height);
        }
    }

    private void applyStepPerson(FuncStep step) {
        // A null step means body 0.
        int targetIndex = step != null ? step.person : 0;
        if (targetIndex == EditStatus.selectedBody) {
            return;
        }
        // While the panel is hidden the index changes without the switch tip.
        if (!isVisible()) {
            EditStatus.selectedBody = targetIndex;
            return;
        }
        EditStatus.selectedBody = targetIndex;
        showSwitchTip(1);
    }

    /**
     * 将步骤中记录的编辑信息合并到现有轮次
     */
    private void mergeRound(EditRound<RoundBellyInfo> round) {
        // This needs the pool to already hold a round with the step's id. The step's auto and
        // manual infos replace the live ones in place.
        EditRound<RoundBellyInfo> edit = RoundPool.getInstance().findBellyRound(round.id);
        edit.editInfo.updateAutoInfos(round.editInfo.autoInfos);
        edit.editInfo.updateManualInfos(round.editInfo.manualInfos);
    }

    private void saveManualIfAdjusted() {
        RoundBellyInfo.ManualInfo info = getManualInfo();
        // A new manual info is created, filled from the current circle, and the bar is synced to
        // it.
        if (info.adjusted()) {
            createManualInfo();
            updateSeekBar();
        }
    }

    @Override
    protected String getFailText(int faceNum) {
        return getString(R.string.no_body_tip);
    }

    @Override
    protected EditRound<RoundBellyInfo> createEditRound(int id) {
        // The new round is put into the pool at once, so the find and list calls see it.
        EditRound<RoundBellyInfo> edit = new EditRound<>(id);
        edit.editInfo = new RoundBellyInfo(id);
        RoundPool.getInstance().addBellyRound(edit);
        return edit;
    }

    @Override
    protected void releaseRound(int id) {
        RoundPool.getInstance().deleteBellyRound(id);
    }

    private RoundBellyInfo.ManualPos currentManualPos() {
        BreastAdjustView.CirclePos curPos = guidelineView.getCurrentPos();
        return new RoundBellyInfo.ManualPos(curPos.x, curPos.y, curPos.radius);
    }

    private RoundBellyInfo.ManualPos originalManualPos(){
        BreastAdjustView.CirclePos originPos = guidelineView.getOriginalPos();
        return new RoundBellyInfo.ManualPos(originPos.x, originPos.y, originPos.radius);
    }
    /**
     * 进度条发生改变的强度参数内部会自动记录
     */
    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {

        @Override
        public void onTrackingStarted(AdjustSeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Progress becomes a fraction of the bar's max. For example, 50 of 100 gives 0.5.
            float intensity = progress / (float) seekBar.getMax();
            applyIntensity(intensity);
        }

        @Override
        public void onTrackingStopped(AdjustSeekBar seekBar) {
            // The undo step is pushed only when tracking stops, so a whole drag is a single undo
            // entry.
            pushUndoStep();
            refreshState();
        }
    };

    private final SingleSelectAdapter.SelectInterceptor<MenuBean> onMenuSelected =
            (oldPosition, newMenu, pageClick) -> {
                selectedMenu = newMenu;
                // Switching to the auto menu closes the current manual entry if it was adjusted,
                // so manual edits made later start a new one.
                if (newMenu.id == 600) {
                    showTutorialHint();
                    saveManualIfAdjusted();
                }
                updateSeekBar();
                updateHintVisibility();
                updateManualVisibility();
                return true;
            };

    private void applyIntensity(float intensity) {
        if (selectedMenu == null) {
            return;
        }
        if (selectedMenu.id == 601) {
            // Manual intensity always goes to the latest manual info, and auto intensity to the
            // selected body's auto info.
            getManualInfo().intensity = intensity;
        } else {
            getAutoInfo().intensity = intensity;
        }
        requestRender();
    }

    private RoundBellyInfo.AutoInfo getAutoInfo() {
        EditRound<RoundBellyInfo> r = getRound();
        // Auto infos are keyed by the selected body index and created on first use, so reading
        // also adds an entry.
        RoundBellyInfo.AutoInfo info = r.editInfo.findAutoInfo(EditStatus.selectedBody);
        if (info == null) {
            info = new RoundBellyInfo.AutoInfo(EditStatus.selectedBody);
            r.editInfo.addAutoInfo(info);
        }
        return info;
    }

    private RoundBellyInfo.ManualInfo getManualInfo() {
        EditRound<RoundBellyInfo> r = getRound();
        // Only the last manual info is edited. If none exists, one is made from the guideline
        // view, which therefore must exist.
        RoundBellyInfo.ManualInfo info = r.editInfo.findLastManualInfo();
        if (info == null) {
            info = createManualInfo();
        }
        return info;
    }

    private RoundBellyInfo.ManualInfo createManualInfo() {
        EditRound<RoundBellyInfo> r = getRound();
        RoundBellyInfo.ManualInfo info = new RoundBellyInfo.ManualInfo();
        fillManualInfo(info);
        r.editInfo.addManualInfo(info);
        return info;
    }

    private void fillManualInfo(RoundBellyInfo.ManualInfo info) {
        // The center is mapped through the transformer matrix, shifted by half the size gap
        // between the view and the bitmap, clamped at 0, and divided by the bitmap size. For
        // example, a 1080x1920 view and a 1000x1500 bitmap give offsets 40 and 210, so a mapped
        // center of (540, 960) becomes (0.5, 0.5).
        RoundBellyInfo.ManualPos pos = currentManualPos();
        info.pos = pos;

        // 美体的中心点是相对图片的，不应该是view层的
        Size bmpSize = previewController.getOriginalSize();
        float xOffset = (guidelineView.getSizeWidth() - bmpSize.getWidth()) * 0.5f;
        float yOffset = (guidelineView.getSizeHeight() - bmpSize.getHeight()) * 0.5f;

        Matrix matrix = activity.getTransformer().getMatrix();
        float[] center = new float[2];
        center[0] = pos.getCenterX();
        center[1] = pos.getCenterY();
        matrix.mapPoints(center);
        // The radius is divided by the bitmap width only. For example, a mapped radius of 200 on a
        // 1000-wide bitmap gives 0.2.
        float radius = matrix.mapRadius(pos.getRadius());

        // 中心点 处理图片和view的偏移
        info.centerX = Math.max(0, center[0] - xOffset) / bmpSize.getWidth();
        info.centerY = Math.max(0, center[1] - yOffset) / bmpSize.getHeight();
        info.radius = radius / bmpSize.getWidth();
        // pos keeps the view-space circle and is replaced with a new object read again from the
        // view.
        info.pos = currentManualPos();
    }

    private void restoreGuidelinePos() {
        if (guidelineView == null) {
            return;
        }
        RoundBellyInfo.ManualInfo manualInfo = getManualInfo();
        RoundBellyInfo.ManualPos pos = manualInfo.pos;
        // A manual info without a position gets the guideline's original position, which is also
        // written back into it.
        if (pos == null) {
            pos = originalManualPos();
            manualInfo.pos = pos;
        }
        BreastAdjustView.CirclePos guideLinePos =
                new BreastAdjustView.CirclePos(pos.getCenterX(), pos.getCenterY(), pos.getRadius());
        guidelineView.setPos(guideLinePos);
    }

    private final BreastAdjustView.BreastControlListener controlListener
            = new BreastAdjustView.BreastControlListener() {
        @Override
        public void onDragStart() {
            // Starting a drag closes a previously adjusted manual info, so the drag edits a new
            // entry.
            saveManualIfAdjusted();
        }

        @Override
        public void onDragEnd() {
            // On drag end the manual info is synced to the circle before the snapshot is taken, so
            // the undo step holds the final position.
            syncManualInfo();
            pushUndoStep();
        }

        @Override
        public void onPosChanged() {
        }

        @Override
        public void onInit() {

        }
    };

    private void syncManualInfo() {
        // Rewrites the latest manual info's view and image coordinates and renders again.
        RoundBellyInfo.ManualInfo info = getManualInfo();
        fillManualInfo(info);
        requestRender();
    }

    /**
     * 人体美体—成功提交edit-保存（用了manual，auto，其中之一）
     */
    private void reportSaveEvents() {
        List<EditRound<RoundBellyInfo>> rounds = RoundPool.getInstance().getBellyRoundList();
        if (rounds == null) {
            return;
        }
        // The set holds the menu ids already reported, so across all rounds each of the auto and
        // manual save events is logged at most once.
        Set<Integer> reported = new ArraySet<>(5);
        for (EditRound<RoundBellyInfo> round : rounds) {
            if (!reported.contains(600)) {
                for (RoundBellyInfo.AutoInfo ai : round.editInfo.autoInfos) {
                    if (Float.compare(ai.intensity, 0) != 0) {
                        // 人体美体—成功提交edit-保存（用了auto）
                        EventLogger.logEvent("manlook_android_photo", "p_savewith_body_belly_auto", "1.1.0");
                        reported.add(600);
                        break;
                    }
                }
            }
            if (!reported.contains(601)) {
                for (RoundBellyInfo.ManualInfo mi : round.editInfo.manualInfos) {
                    if (Float.compare(mi.intensity, 0) != 0) {
                        //人体美体—成功提交edit-保存（用了manual）
                        EventLogger.logEvent("manlook_android_photo", "p_savewith_body_belly_manual", "1.1.0");
                        reported.add(601);
                        break;
                    }
                }
            }
        }
        // The general save event fires when at least one round used auto or manual with a nonzero
        // intensity.
        if (reported.size() > 0) {
            EventLogger.logEvent("manlook_android_photo", "p_savewith_body_belly", "1.1.0");
        }
    }

}
