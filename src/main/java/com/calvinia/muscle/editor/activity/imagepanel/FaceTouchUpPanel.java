/*
 * Lets the user adjust per-face touch-up intensities on a still image: one overall value plus
 * brow, nose, mouth, forehead, cheek and jaw. The chosen menu item decides which intensity the
 * seek bar reads and writes. A drag writes into the record of the selected face inside the current
 * stereo round and requests a render. Releasing the bar pushes an undo step and refreshes the
 * menu's used and pro flags. Undo and redo restore copied rounds from those steps and reselect the
 * face and menu. The selected face is shared through the static EditStatus.selectedFace, and
 * rounds are kept in RoundPool.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import com.calvinia.muscle.editor.manager.TutorialManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.calvinia.muscle.editor.adapter.DividedMenuListAdapter;
import com.calvinia.muscle.editor.adapter.SingleSelectAdapter;
import com.calvinia.muscle.editor.agreement.MenuFactory;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.binding.PanelEditStereoBinding;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.detect2.FaceInfoCache;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.manager.VipManager;
import com.calvinia.muscle.editor.model.EditSegment;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.model.StereoEditInfo;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.model.image.RoundStereoInfo;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FaceTouchUpPanel extends FaceBodyEditPanel<RoundStereoInfo> {

    private DividedMenuListAdapter menuAdapter;
    private SmartRecyclerView menuRecycler;
    private List<MenuBean> menuBeans;
    /**
     * The menu item whose intensity the seek bar edits. While null the bar is hidden and writes
     * are ignored.
     */
    private MenuBean selectedMenu;
    /**
     * Set by refreshUsedState and onPurchased, and returned by isEdited.
     */
    private boolean needsUnlock;

    /**
     * Both branches store the item and resync the seek bar to the stored intensity of the item's
     * field. Only the selected branch logs a click event.
     */
    private final SingleSelectAdapter.SelectInterceptor<MenuBean> menuSelectListener = (p, item, selected) -> {
        // 区分点击和回弹居中
        if (selected) {
            menuRecycler.smartShow(p);
            EventLogger.logEvent("manlook_android_photo", "p_face_touchup_click_" + item.innerName, "1.1");
        } else {
            menuRecycler.scrollToMiddleQuickly(p);
        }

        selectedMenu = item;
        updateSeekBarProgress();
        return true;
    };

    /**
     * Converts the stored 0..1 intensity to bar progress by multiplying by the absolute max. For
     * example, 0.4 with an absolute max of 100 gives 40. The int cast truncates. It dereferences
     * seekBar, so the bar must already exist when a menu is selected. Reading through
     * currentPersonStereo may add an empty record for the selected face.
     */
    private void updateSeekBarProgress() {
        if (selectedMenu == null) {
            seekBar.setVisibility(View.INVISIBLE);
            return;
        }
        seekBar.setVisibility(View.VISIBLE);
        float intensity = readIntensity(currentPersonStereo());
        int progress = (int) (intensity * seekBar.getAbsoluteMax());
        seekBar.setProgress(progress);
    }

    /**
     * Maps each menu id to the matching field of the person, as writeIntensity does. Any other id
     * reads as 0. Callers guarantee that selectedMenu is not null.
     */
    private float readIntensity(RoundStereoInfo.PersonStereo person) {
        float intensity = 0;
        switch (selectedMenu.id) {
            case 1900:
                intensity = person.oneKeyIntensity;
                break;
            case 1901:
                intensity = person.browIntensity;
                break;
            case 1905:
                intensity = person.cheekIntensity;
                break;
            case 1904:
                intensity = person.foreheadIntensity;
                break;
            case 1906:
                intensity = person.jawIntensity;
                break;
            case 1903:
                intensity = person.mouthIntensity;
                break;
            case 1902:
                intensity = person.noseIntensity;
                break;
            default:
        }
        return intensity;
    }

    private AdjustSeekBar seekBar;
    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onTrackingStarted(AdjustSeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Converts progress back to a fraction, for example 50 of max 100 gives 0.5. The value
            // is applied live on every change, but no history step is pushed here.
            float intensity = progress / (float) seekBar.getMax();
            applyIntensity(intensity);
        }

        // Applies the final value again, then pushes a single undo step for the whole drag, then
        // refreshes the used and pro flags so the menu reflects the new value.
        @Override
        public void onTrackingStopped(AdjustSeekBar seekBar) {
            int progress = seekBar.getProgress();
            float intensity = progress / (float) seekBar.getMax();
            applyIntensity(intensity);

            pushHistoryStep();
            refreshMenuState();
        }
    };

    public FaceTouchUpPanel(ImageEditActivity activity) {
        super(activity);
    }

    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup parent) {
        return PanelEditStereoBinding.inflate(inflater, parent, false);
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        // The recycler must be assigned before initMenu, which configures it.
        menuRecycler = getBinding().menusList;
        initMenu();
    }

    /**
     * History is driven by this panel's own undo and redo overrides, which call restoreStep, so
     * the step callbacks do nothing.
     */
    @Override
    public void onStepPushed(RoundStep step) {
        // do nothing
    }

    @Override
    public void onStepReverted(RoundStep prev, RoundStep next) {
        // do nothing
    }

    @Override
    protected void onEnter() {
        super.onEnter();
    }

    // 切换选中的人脸
    @Override
    protected void onSelectRect(int faceIndex) {
        // Negative indices and reselecting the current face change nothing, so no duplicate step
        // is pushed. The face is stored first so the seek bar, the menu flags and the pushed step
        // all describe the new face.
        super.onSelectRect(faceIndex);
        detectRegionAt(0, faceIndex);
        if (faceIndex >= 0) {
            int oldSelectedFace = EditStatus.selectedFace;
            if (oldSelectedFace != faceIndex) {
                EditStatus.selectedFace = faceIndex;
                updateSeekBarProgress();
                refreshMenuState();
                pushHistoryStep();
            }
        }
    }

    protected PanelEditStereoBinding getBinding() {
        return (PanelEditStereoBinding) binding;
    }

    // 应用调整
    private void applyIntensity(float intensity) {
        // Without a selected menu there is no target field, so the drag has no effect.
        if (selectedMenu == null) {
            return;
        }
        RoundStereoInfo.PersonStereo person = currentPersonStereo();
        writeIntensity(person, intensity);
        requestRender();
    }

    /**
     * For 1900, setAllIntensity is called only when the value differs from oneKeyIntensity. Any
     * other listed id sets one field, and unknown ids change nothing.
     */
    private void writeIntensity(RoundStereoInfo.PersonStereo person, float value) {
        if (selectedMenu == null) {
            return;
        }
        switch (selectedMenu.id) {
            case 1900:
                if (person.oneKeyIntensity != value) {
                    person.setAllIntensity(value);
                }
                break;
            case 1901:
                person.browIntensity = value;
                break;
            case 1905:
                person.cheekIntensity = value;
                break;
            case 1904:
                person.foreheadIntensity = value;
                break;
            case 1906:
                person.jawIntensity = value;
                break;
            case 1903:
                person.mouthIntensity = value;
                break;
            case 1902:
                person.noseIntensity = value;
                break;
            default:
        }
    }

    /**
     * Never returns null. When the round has no record for the selected face, an empty one is
     * created with that index and added to the round. Because of this, even a read registers the
     * face.
     */
    private RoundStereoInfo.PersonStereo currentPersonStereo() {
        EditRound<RoundStereoInfo> round = getRound();
        RoundStereoInfo.PersonStereo person = round.editInfo.findPersonInfos(EditStatus.selectedFace);
        if (person == null) {
            person = new RoundStereoInfo.PersonStereo();
            person.targetIndex = EditStatus.selectedFace;
            round.editInfo.addPersonInfo(person);
        }
        return person;
    }

    /**
     * Each item is a fixed 1/4.5 of the screen width. For example, a 1080 px screen gives 240 px
     * per item.
     */
    private void initMenu() {
        menuBeans = new ArrayList<>();
        MenuFactory.addTouchupMenus(menuBeans);

        menuAdapter = new DividedMenuListAdapter();
        menuAdapter.setItemWidth((int) (ScreenUtils.getScreenWidth() / 4.5f));
        menuAdapter.setItemMarginDp(0);
        menuAdapter.setInterceptor(menuSelectListener);
        menuAdapter.setShowPro(true);
        menuRecycler.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL));
        ((SimpleItemAnimator) menuRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        menuRecycler.setAdapter(menuAdapter);
        menuAdapter.setData(menuBeans);
    }

    @Override
    public boolean isEdited() {
        return needsUnlock;
    }

    @Override
    protected void onDetectResult(boolean hasFace) {
        super.onDetectResult(hasFace);
        applyDefaultIntensity(false);
    }

    // 根据检测到的人脸数显示选脸框
    private void applyDefaultIntensity(boolean show) {
        // The first landmark value is compared as a face count. A null array or a count of 0 gives
        // the detect overlay. A count of 1 hides the multi-face toggle and detects that face.
        // Anything above 1 shows the toggle and a selection overlay, with show passed through;
        // onDetectResult passes false.
        float[] points = FaceInfoCache.getInstance().getLandmarks(getCurrentId());
        boolean hasMulti = points != null && points[0] > 1;
        if (points == null || points[0] == 0) {
            createDetectOverlay(0);
            return;
        }

        if (!hasMulti) {
            setMultiToggleVisible(false);
            detectFaces(0);
            return;
        }

        setMultiToggleVisible(true);
        createSelectionOverlay(0, points, show);
    }

    @Override
    protected void onMultiToggle(boolean localEnabled) {
        // When enabled the toggle is reset. When disabled the current overlay is dismissed and
        // rebuilt from fresh landmarks with show set to true.
        if (localEnabled) {
            resetMultiToggle();
        } else {
            float[] points = FaceInfoCache.getInstance().getLandmarks(getCurrentId());
            dismissOverlay();
            createSelectionOverlay(0, points, true);
        }
    }

    private void resetPreviewFace() {
        // Points the toner layer at the current round id. onTouch and onHidden set it to -1
        // instead.
        muscleRenderer.getTonerLayer().setRoundIndex(getCurrentId());
    }

    @Override
    public void onTouch(MotionEvent event) {
        if (muscleRenderer == null) {
            return;
        }
        // While a finger is down the toner layer gets round index -1, and on release it returns to
        // the current round. Other actions are ignored.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            muscleRenderer.getTonerLayer().setRoundIndex(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            resetPreviewFace();
        }
    }

    @Override
    protected void onShowStart() {
        super.onShowStart();
        // ensureSeekBar runs before the first menu is selected, because a selection can reach
        // updateSeekBarProgress, which dereferences seekBar.
        detect(0);
        ensureSeekBar();
        resetPreviewFace();
        refreshUndoState();
        selectFirstUsedMenu();
        refreshMenuState();
        applyTutorial(Tutorials.TOUCH_UP);
    }

    @Override
    protected void onExit() {
        super.onExit();
    }

    @Override
    protected void beforeCancel() {
        super.beforeCancel();
        EventLogger.logEvent("manlook_android_photo", "p_face_touchup_back", "1.1");
    }

    @Override
    protected void beforeConfirm() {
        super.beforeConfirm();
        trackDoneEvents();
    }

    @Override
    public void onSaveEnd() {
        super.onSaveEnd();
        if (isViewCreated()) {
            trackSaveEvents();
        }
    }

    @Override
    public void redo() {
        // Restores first, then refreshes the undo buttons, the menu flags and the seek bar so they
        // all describe the restored round.
        restoreStep(steps.next());
        refreshUndoState();
        refreshMenuState();
        updateSeekBarProgress();
    }

    @Override
    public void undo() {
        // Same order as redo, applied to the previous step.
        restoreStep(steps.prev());
        refreshUndoState();
        refreshMenuState();
        updateSeekBarProgress();
    }

    @Override
    public void onVipChanged() {
        // Menu flags depend on VIP status, so they are recomputed only when the views exist.
        if (isViewCreated()) {
            refreshMenuState();
        }
    }

    @Override
    protected void onHidden() {
        super.onHidden();
        // resetPreviewFace runs before the toner index is forced to -1, so the layer ends at -1.
        // removeSeekBar nulls the field, so the next show creates a new bar.
        resetPreviewFace();
        removeSeekBar();
        muscleRenderer.getTonerLayer().setRoundIndex(-1);
        refreshMenuState();
    }

    /**
     * Looks only at the current round. Records with targetIndex above 2 are skipped. doneList lets
     * each feature log at most once, so two faces both with brow above 0 give one brow event. One
     * summary event follows if anything was logged.
     */
    private void trackDoneEvents() {
        EventLogger.logEvent("manlook_android_photo", "p_face_touchup_done", "1.1");

        EditRound<RoundStereoInfo> round = getRound();
        // Iterates a copy of the person list rather than the round's own list.
        List<RoundStereoInfo.PersonStereo> personList = new ArrayList<>(round.editInfo.personInfos);
        List<Integer> doneList = new ArrayList<>(5);
        for (RoundStereoInfo.PersonStereo person : personList) {
            if (person.targetIndex > 2) {
                continue;
            }
            if (!doneList.contains(1900) && person.oneKeyIntensity > 0) {
                doneList.add(1900);
                EventLogger.logEvent("manlook_android_photo", "p_face_touchup_donewith_auto", "1.1");
            }
            if (!doneList.contains(1901) && person.browIntensity > 0) {
                doneList.add(1901);
                EventLogger.logEvent("manlook_android_photo", "p_face_touchup_donewith_brow", "1.1");
            }
            if (!doneList.contains(1902) && person.noseIntensity > 0) {
                doneList.add(1902);
                EventLogger.logEvent("manlook_android_photo", "p_face_touchup_donewith_nose", "1.1");
            }
            if (!doneList.contains(1903) && person.mouthIntensity > 0) {
                doneList.add(1903);
                EventLogger.logEvent("manlook_android_photo", "p_face_touchup_donewith_lip", "1.1");
            }
            if (!doneList.contains(1904) && person.foreheadIntensity > 0) {
                doneList.add(1904);
                EventLogger.logEvent("manlook_android_photo", "p_face_touchup_donewith_forehead", "1.1");
            }
            if (!doneList.contains(1905) && person.cheekIntensity > 0) {
                doneList.add(1905);
                EventLogger.logEvent("manlook_android_photo", "p_face_touchup_donewith_cheek", "1.1");
            }
            if (!doneList.contains(1906) && person.jawIntensity > 0) {
                doneList.add(1906);
                EventLogger.logEvent("manlook_android_photo", "p_face_touchup_donewith_jaw", "1.1");
            }
        }
        if (!doneList.isEmpty()) {
            EventLogger.logEvent("manlook_android_photo", "p_face_touchup_donewithedit", "1.1");
        }
    }

    private void trackSaveEvents() {
        // Same rules as trackDoneEvents, but every stereo round in the pool is scanned, and null
        // rounds or rounds without edit info are skipped.
        List<EditRound<RoundStereoInfo>> roundList = RoundPool.getInstance().getStereoRoundList();
        List<Integer> logedList = new ArrayList<>(5);
        for (EditRound<RoundStereoInfo> round : roundList) {
            if (round == null || round.editInfo == null) {
                continue;
            }
            for (RoundStereoInfo.PersonStereo person : round.editInfo.getPersonInfos()) {
                if (person.targetIndex > 2) {
                    continue;
                }
                if (!logedList.contains(1900) && person.oneKeyIntensity > 0) {
                    logedList.add(1900);
                    EventLogger.logEvent("manlook_android_photo", "p_savewith_face_touchup_auto", "1.1");
                }
                if (!logedList.contains(1901) && person.browIntensity > 0) {
                    logedList.add(1901);
                    EventLogger.logEvent("manlook_android_photo", "p_savewith_face_touchup_brow", "1.1");
                }
                if (!logedList.contains(1902) && person.noseIntensity > 0) {
                    logedList.add(1902);
                    EventLogger.logEvent("manlook_android_photo", "p_savewith_face_touchup_nose", "1.1");
                }
                if (!logedList.contains(1903) && person.mouthIntensity > 0) {
                    logedList.add(1903);
                    EventLogger.logEvent("manlook_android_photo", "p_savewith_face_touchup_lip", "1.1");
                }
                if (!logedList.contains(1904) && person.foreheadIntensity > 0) {
                    logedList.add(1904);
                    EventLogger.logEvent("manlook_android_photo", "p_savewith_face_touchup_forehead", "1.1");
                }
                if (!logedList.contains(1905) && person.cheekIntensity > 0) {
                    logedList.add(1905);
                    EventLogger.logEvent("manlook_android_photo", "p_savewith_face_touchup_cheek", "1.1");
                }
                if (!logedList.contains(1906) && person.jawIntensity > 0) {
                    logedList.add(1906);
                    EventLogger.logEvent("manlook_android_photo", "p_savewith_face_touchup_jaw", "1.1");
                }
            }
        }
        if (!logedList.isEmpty()) {
            EventLogger.logEvent("manlook_android_photo", "p_savewith_face_touchup", "1.1");
        }
    }

    /**
     * Registers the new round in RoundPool, so that findStereoRound in pushHistoryStep and
     * updateStereoRound can find it by id.
     */
    @Override
    protected EditRound<RoundStereoInfo> createEditRound(int id) {
        EditRound<RoundStereoInfo> round = new EditRound<>(id);
        round.editInfo = new RoundStereoInfo(round.id);
        RoundPool.getInstance().addStereoRound(round);
        return round;
    }

    @Override
    protected void releaseRound(int id) {
        // Removes the round from the pool by id, the reverse of createEditRound.
        RoundPool.getInstance().deleteStereoRound(id);
    }

    /**
     * Runs only while the panel is visible. Each pro menu whose field is above 0 for any person in
     * any stereo round sets needsUnlock. It also adds two names: prefix + innerName + "_unlock",
     * and the same with "_" + source appended. Unlike the done and save trackers, targetIndex is
     * not filtered here.
     */
    @Override
    public void onPurchased(String source) {
        super.onPurchased(source);

        // The set removes duplicates when several persons or rounds use the same pro menu, so each
        // name is logged once.
        Set<String> logList = new HashSet<>();
        String str = "p_paypage_face_touchup_";
        if (isVisible()) {
            for (EditRound<RoundStereoInfo> editRound : RoundPool.getInstance().getStereoRoundList()) {
                if (editRound != null && editRound.editInfo != null && editRound.editInfo.getPersonInfos() != null) {
                    for (RoundStereoInfo.PersonStereo personStereo : editRound.editInfo.getPersonInfos()) {
                        for (MenuBean menuItem : menuBeans) {
                            boolean isSelected = false;
                            switch (menuItem.id) {
                                case 1900:
                                    isSelected = personStereo.oneKeyIntensity > 0.0f;
                                    break;
                                case 1901:
                                    isSelected = personStereo.browIntensity > 0.0f;
                                    break;
                                case 1905:
                                    isSelected = personStereo.cheekIntensity > 0.0f;
                                    break;
                                case 1904:
                                    isSelected = personStereo.foreheadIntensity > 0.0f;
                                    break;
                                case 1906:
                                    isSelected = personStereo.jawIntensity > 0.0f;
                                    break;
                                case 1903:
                                    isSelected = personStereo.mouthIntensity > 0.0f;
                                    break;
                                case 1902:
                                    isSelected = personStereo.noseIntensity > 0.0f;
                                    break;
                            }
                            if (isSelected && menuItem.pro) {
                                needsUnlock = true;
                                logList.add(str + menuItem.innerName + "_unlock");
                                logList.add(str + menuItem.innerName + "_unlock_" + source);
                            }
                        }
                    }
                }
            }
        }
        for (String string : logList) {
            EventLogger.logEvent("manlook_android_photo", string, "1.1");
        }
    }

    @Override
    protected View getAreaView() {
        return getBinding().tutorialButton;
    }

    @Override
    protected void onAreaClick() {
        super.onAreaClick();
        // Opens the touch-up tutorial when the panel's tutorial button is clicked.
        activity.showTutorial(TutorialManager.findTutorial(Tutorials.TOUCH_UP));
    }

    // 选中第一个id > 0的功能
    private void scrollToFirstUsedMenu() {
        // Picks the first item with a positive id, whatever its used flag. The list is scrolled to
        // the start and the item is selected through the adapter. If no item qualifies, the
        // selection stays as it was.
        for (int i = 0; i < menuBeans.size(); i++) {
            MenuBean menuItem = menuBeans.get(i);
            if (menuItem.id > 0) {
                menuRecycler.scrollToPosition(0);
                menuAdapter.callSelectPosition(i);
                break;
            }
        }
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
    public int getEditType() {
        return 10;
    }

    private void ensureSeekBar() {
        // Creates and attaches the bar only once per showing. onHidden removes it and clears the
        // field.
        if (seekBar == null) {
            seekBar = new AdjustSeekBar(activity, null, false, true);
            super.addSeekBar(seekBar);
            seekBar.setSeekBarListener(seekBarListener);
        }
    }

    private void selectFirstUsedMenu() {
        scrollToFirstUsedMenu();
    }

    private void removeSeekBar() {
        super.removeSeekBar(seekBar);
        seekBar = null;
    }

    /**
     * Snapshots a copy of the current round, tagged with the selected menu id so undo can reselect
     * that menu. If the pool has no round for the id, the step carries a null round, which
     * restoreStep treats as a reset. The step also records the selected face.
     */
    private void pushHistoryStep() {
        int roundId = getCurrentId();
        EditRound<RoundStereoInfo> round = RoundPool.getInstance().findStereoRound(roundId);
        EditRound<RoundStereoInfo> copy = round == null ? null : round.instanceCopy();
        if (copy != null) {
            if (selectedMenu != null) {
                copy.editInfo.menuId = selectedMenu.id;
            }
        }
        FuncStep step = new FuncStep(2, copy, EditStatus.selectedFace);
        steps.push(step);
        refreshUndoState();
    }

    /**
     * The face is switched before the round is applied, so the menu and render use the restored
     * face. A null step or null round (no step to restore) resets the round. Otherwise the pool
     * round takes the step's person data and its menu.
     */
    private void restoreStep(FuncStep step) {
        switchPersonFromStep(step);
        if (step == null || step.round == null) {
            resetRound();
        } else {
            EditRound<RoundStereoInfo> round = step.castEditRound();
            updateStereoRound(round);
            selectMenuById(round.editInfo.menuId);
        }
        requestRender();
    }

    private void switchPersonFromStep(FuncStep step) {
        int oldSelected = EditStatus.selectedFace;
        // A null step selects face 0. The toast shows only when the face actually changes while
        // the panel is visible; otherwise the index is set silently.
        int newSelected = step != null ? step.person : 0;
        if (oldSelected != newSelected && isVisible()) {
            EditStatus.selectedFace = newSelected;
            showSwitchFaceToast();
            return;
        }
        EditStatus.selectedFace = newSelected;
    }

    private void showSwitchFaceToast() {
        String string = getString(R.string.switch_face);
        // The face index is shown one-based, so face 0 appears as 1. The region is then
        // highlighted for the new face.
        showTipText(true, String.format(string, EditStatus.selectedFace + 1));
        detectRegionAt(0, EditStatus.selectedFace);
    }

    private void selectMenuById(int menuId) {
        // Before the menu exists there is nothing to select. An id with no matching item leaves
        // the selection unchanged.
        if (menuBeans == null) {
            return;
        }
        for (MenuBean menuBean : menuBeans) {
            if (menuBean != null && menuBean.id == menuId) {
                menuAdapter.selectItem(menuBean);
                break;
            }
        }
    }

    private void updateStereoRound(EditRound<RoundStereoInfo> bRound) {
        // Copies the person records into the pool's existing round instead of replacing the round
        // object. It assumes a round with this id is registered.
        EditRound<RoundStereoInfo> aRound = RoundPool.getInstance().findStereoRound(bRound.id);
        aRound.editInfo.updatePersonInfos(bRound.editInfo.personInfos);
    }

    /**
     * The first pass sets each menu's used flag from the selected face. A pro item that is used
     * without VIP sets needsUnlock. The second pass checks every stereo segment in SegmentPool; it
     * never changes used flags but can set needsUnlock and hasEdited. needsUnlock is cleared up
     * front, so an id of -1 returns false with it cleared.
     */
    private boolean refreshUsedState() {
        if (menuBeans == null) {
            return false;
        }
        boolean hasEdited = false;
        needsUnlock = false;
        int id = getCurrentId();
        if (id == -1) {
            return false;
        }
        for (MenuBean menu : menuBeans) {
            menu.used = false;
            if (menu.id == 1900) {
                menu.used = currentPersonStereo().oneKeyIntensity > 0.0f;
            } else if (menu.id == 1901) {
                menu.used = currentPersonStereo().browIntensity > 0.0f;
            } else if (menu.id == 1905) {
                menu.used = currentPersonStereo().cheekIntensity > 0.0f;
            } else if (menu.id == 1904) {
                menu.used = currentPersonStereo().foreheadIntensity > 0.0f;
            } else if (menu.id == 1906) {
                menu.used = currentPersonStereo().jawIntensity > 0.0f;
            } else if (menu.id == 1903) {
                menu.used = currentPersonStereo().mouthIntensity > 0.0f;
            } else if (menu.id == 1902) {
                menu.used = currentPersonStereo().noseIntensity > 0.0f;
            }
            if (menu.pro && menu.used && !VipManager.getInstance().isVip()) {
                needsUnlock = true;
            }
            hasEdited = hasEdited || menu.used;
        }

        EditSegment segment = null;
        for (EditSegment editSegment : SegmentPool.getInstance().getStereoSegmentList()) {
            if (editSegment == null || editSegment.editInfo == null) {
                continue;
            }
            segment = editSegment;
            for (MenuBean menu : menuBeans) {
                boolean used = false;

                if (menu.id == 1900) {
                    used = ((StereoEditInfo) segment.editInfo).oneKeyIntensity > 0.0f;
                } else if (menu.id == 1901) {
                    used = ((StereoEditInfo) segment.editInfo).browIntensity > 0.0f;
                } else if (menu.id == 1905) {
                    used = ((StereoEditInfo) segment.editInfo).cheekIntensity > 0.0f;
                } else if (menu.id == 1904) {
                    used = ((StereoEditInfo) segment.editInfo).foreheadIntensity > 0.0f;
                } else if (menu.id == 1906) {
                    used = ((StereoEditInfo) segment.editInfo).jawIntensity > 0.0f;
                } else if (menu.id == 1903) {
                    used = ((StereoEditInfo) segment.editInfo).mouthIntensity > 0.0f;
                } else if (menu.id == 1902) {
                    used = ((StereoEditInfo) segment.editInfo).noseIntensity > 0.0f;
                }
                if (!needsUnlock && used && menu.pro && !VipManager.getInstance().isVip()) {
                    needsUnlock = true;
                }

                hasEdited = hasEdited || used;
            }
        }
        return hasEdited;
    }

    private void refreshMenuState() {
        // Flags are recomputed before the pro tip and the adapter redraw so both read current
        // values.
        refreshUsedState();
        activity.updateProTip();
        menuAdapter.notifyDataSetChanged();
    }
}
