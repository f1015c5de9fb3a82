/*
 * Face reshaping panel of the image editor. A top tab list picks a reshape category, a sub-menu
 * list picks an item, and a seek bar writes that item's strength into the current face's left and
 * right intensity arrays, where 0.5 means unchanged. A floating picker beside the multi-person
 * icon chooses whether the bar edits both halves, the left or the right; this choice is remembered
 * per item and per face. Face switches, shape choices and finished drags push FuncStep snapshots
 * for undo and redo, while RoundStep callbacks add or drop whole rounds in RoundPool.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import com.calvinia.muscle.editor.manager.TutorialManager;
import static com.calvinia.muscle.editor.geometry.FaceReshapeType.RESHAPE_TYPE_SHAPE;
import static com.calvinia.muscle.editor.geometry.FaceReshapeType.RESHAPE_TYPE_SHAPE_JAWLINE;
import static com.calvinia.muscle.editor.geometry.FaceReshapeType.RESHAPE_TYPE_SHAPE_NATURAL;
import static com.calvinia.muscle.editor.geometry.FaceReshapeType.RESHAPE_TYPE_SHAPE_OVAL;
import static com.calvinia.muscle.editor.geometry.FaceReshapeType.RESHAPE_TYPE_SHAPE_RECTANGLE;
import static com.calvinia.muscle.editor.geometry.FaceReshapeType.RESHAPE_TYPE_SHAPE_ROUND;

import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.calvinia.muscle.editor.adapter.LabelAdapter;
import com.calvinia.muscle.editor.adapter.MenuListAdapter;
import com.calvinia.muscle.editor.adapter.SingleSelectAdapter;
import com.calvinia.muscle.editor.agreement.MenuFactory;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.bean.FaceMenuBean;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.binding.PanelEditFaceBinding;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.RoundFaceInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.detect2.FaceInfoCache;
import com.calvinia.muscle.editor.geometry.FaceReshapeType;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.FaceSelectView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Edits live in RoundFaceInfo rounds held by RoundPool and looked up with getCurrentId(). The face
 * inside a round is chosen by EditStatus.selectedFace.
 */
public class FaceReshapePanel extends FaceBodyEditPanel<RoundFaceInfo> {

    private SmartRecyclerView menuRecycler;
    private SmartRecyclerView subMenuRecycler;
    private com.calvinia.muscle.editor.adapter.LabelAdapter<MenuBean> menuAdapter;
    private MenuListAdapter subMenuAdapter;
    private List<MenuBean> menuBeans;
    /**
     * The current top tab. It is set by menuSelectListener and read by the sub-menu listener,
     * syncShapeMenu and defaultShapeMode.
     */
    private MenuBean selectedMenu;
    private FaceMenuBean selectedFaceMenu; // 当前选择的面容子菜单
    /**
     * Recomputed by refreshMenus. isEdited returns it, so only non-default pro items make the
     * panel count as edited.
     */
    private boolean hasProFaceEdits; // 是否使用过人脸编辑的pro功能

    private ImageView toggleButton;  // 面容切换按钮
    private FaceSelectView facePickerView;  // 面容选择器
    private AdjustSeekBar intensitySeekBar;

    // 【选中位置】 菜单id -> 子菜单位置
    private final Map<Integer, Integer> selectionPositions = new ArrayMap<>(8);
    // 【面容选择记录】 子菜单id -> (人脸序号 -> 面容模式)
    private final Map<Integer, Map<Integer, Integer>> intensityByFace = new HashMap<>();
    // 面容选择器的选择
    private int sideMode = RECTIFY_BOTH;  // 1全部 / 2左 / 3右
    private static final int RECTIFY_BOTH = 1;
    private static final int RECTIFY_LEFT = 2;
    private static final int RECTIFY_RIGHT = 3;

    public FaceReshapePanel(ImageEditActivity activity) {
        super(activity);
    }

    @Override
    public int getEditType() {
        // Edit type 1 tags this panel's RoundSteps and FuncSteps. onStepPushed and onStepReverted
        // ignore steps of any other type.
        return 1;
    }

    @Override
    public void onStepPushed(RoundStep step) {
        if (step.editType != 1) {
            return;
        }
        // Puts a copy of the step's round back into the pool and re-runs detection on its image
        // before the pro flag and list are refreshed.
        restoreRoundStep(step);
        refreshMenus();
    }

    @Override
    public void onStepReverted(RoundStep step, RoundStep lastStep) {
        if (step.editType != 1) {
            return;
        }
        // Restores detection for the previous step's image and drops the round this step had
        // added.
        undoRoundStep(step, lastStep);
        refreshMenus();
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
    protected View getAreaView() {
        return getBinding().tutorialButton;
    }

    @Override
    public void redo() {
        // steps.next() can yield null. applyFuncStep then falls back to face 0 and resetRound
        // before the UI is refreshed.
        applyFuncStep(steps.next());
        refreshUndoState();
        refreshMenus();
        refreshFaceUi();
        refreshPreview();
    }

    @Override
    public void undo() {
        // Stepping back past the first snapshot gives null, which selects face 0 and resets the
        // round.
        applyFuncStep(steps.prev());
        refreshUndoState();
        refreshMenus();
        refreshFaceUi();
        refreshPreview();
    }

    @Override
    protected void onEnter() {
        super.onEnter();
        // The picker views and seek bar are built before the menus are refreshed and selected,
        // because setSideMode and updateIntensitySeekBar dereference them.
        addFaceViews();
        initIntensitySeekBar();
        refreshUndoState();
        setMultiToggleMode(0);
        refreshMenus();
        // 头部菜单默认选择第一个
        selectFirstMenu();
        // 聚焦当前人脸
        highlightCurrentFace();
        detect(0);
        applyTutorial(Tutorials.FACIAL_FEATURES);
    }

    @Override
    protected void onMultiToggle(boolean enabled) {
        // Turning multi-toggle on resets it. Turning it off redraws the selection overlay for the
        // current face from cached landmarks.
        if (enabled) {
            resetMultiToggle();
        } else {
            float[] landmarks = FaceInfoCache.getInstance().getLandmarks(getCurrentId());
            dismissOverlay();
            createSelectionOverlay(0, landmarks, true);
        }
    }

    @Override
    protected void onAreaClick() {
        super.onAreaClick();
        // The tutorial shown depends on whether the panel is in the face-selecting state.
        activity.showTutorial(TutorialManager.findTutorial(selecting ? Tutorials.FACES : Tutorials.FACIAL_FEATURES));
    }

    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup viewGroup) {
        return PanelEditFaceBinding.inflate(inflater, viewGroup, false);
    }

    @Override
    protected void onDetectResult(boolean hasFace) {
        super.onDetectResult(hasFace);
        // 更新人脸是否存在的状态
        refreshFaceAvailability(false);
    }

    @Override
    protected void resetEdits() {
        super.resetEdits();
        EventLogger.logEvent("manlook_android_photo", "p_face_reshape_back", "1.1.0");
    }

    protected PanelEditFaceBinding getBinding() {
        return (PanelEditFaceBinding) binding;
    }

    @Override
    public boolean isEdited() {
        return hasProFaceEdits;
    }

    @Override
    protected void beforeConfirm() {
        super.beforeConfirm();
        // After the base confirm work, this logs the done event plus one event per edited item and
        // face of the current round.
        reportDoneFaceEdits();
    }

// region 选脸

    @Override
    protected void onSelectRect(int selectedFace) {
        // Region detection runs on every tap, even for a negative index or the already selected
        // face. The rest runs only on a real switch.
        detectRegionAt(0, selectedFace);
        if (selectedFace < 0 || EditStatus.selectedFace == selectedFace) {
            return;
        }
        EditStatus.selectedFace = selectedFace;
        // 刷新UI
        syncShapeMenu();
        if (selectedFaceMenu != null) {
            // Restores the half-face side chosen earlier for this item on the new face. A pair not
            // seen before defaults to RECTIFY_BOTH.
            int position = getSelectionPosition(selectedFaceMenu.id, EditStatus.selectedFace);
            setSideMode(position);
        } else {
            setSideMode(RECTIFY_BOTH);
        }
        refreshFaceUi();
        // 刷新子菜单栏
        refreshMenus();
        // 记录人脸选择(以便撤销)
        pushFaceStep();
    }

    @Override
    protected EditRound<RoundFaceInfo> createEditRound(int facesId) {
        EditRound<RoundFaceInfo> round = new EditRound<>(facesId);
        // Each new round gets an empty RoundFaceInfo with the same id and is registered in the
        // pool, so findFaceRound and getFaceRoundList can reach it.
        round.editInfo = new RoundFaceInfo(facesId);

        RoundPool.getInstance().addFaceRound(round);
        return round;
    }

    @Override
    protected void releaseRound(int facesId) {
        RoundPool.getInstance().deleteFaceRound(facesId);
    }

    @Override
    public void onTouch(MotionEvent event) {
        // The glow highlight is hidden while a finger is down and put back on the current face
        // when it lifts. Other actions, such as moves, leave it unchanged.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            muscleRenderer.getGlowLayer().setFaceIndex(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            muscleRenderer.getGlowLayer().setFaceIndex(getCurrentId());
        }
    }

    @Override
    public void onSaveEnd() {
        super.onSaveEnd();
        // 覆盖后加上埋点
        if (isViewCreated()) {
            // The report walks menuBeans, which setupAdapters fills during view creation, so it
            // only runs once views exist.
            reportSavedFaceEdits();
        }
    }

// endregion 选脸

    @Override
    protected void onExit() {
        // The glow is pointed at the current face and then cleared at the end. The picker views
        // and seek bar are removed, so the next onEnter rebuilds them.
        super.onExit();
        highlightCurrentFace();
        removeFaceViews();
        releaseIntensitySeekBar();
        muscleRenderer.getGlowLayer().setFaceIndex(-1);
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        bindViews();
        setupAdapters();
    }

    // 菜单
    private void bindViews() {
        menuRecycler = getBinding().tabRecycler;
        subMenuRecycler = getBinding().menusRecycler;
    }

    private void refreshFaceUiNoop() {

    }

    private void setupAdapters() {
        // Six is only the initial capacity. MenuFactory decides the actual entries.
        menuBeans = new ArrayList<>(6);
        MenuFactory.addFaceReshapeMenus(menuBeans);

        menuAdapter = new LabelAdapter<>() {
            @Override
            protected int getIconRes(MenuBean item) {
                return item.iconId;
            }

            @Override
            protected String getText(MenuBean item) {
                return item.name;
            }
        };
        menuAdapter.setMargin(ScreenUtils.dpToPx(8.0f));
        menuAdapter.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        menuAdapter.setInterceptor(menuSelectListener);
        menuRecycler.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator) menuRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        menuRecycler.setAdapter(menuAdapter);
        menuAdapter.setData(menuBeans);

        subMenuAdapter = new MenuListAdapter();
        subMenuAdapter.setEqualWidth(true);
        subMenuAdapter.setShowPro(true);
        subMenuAdapter.setInterceptor(subMenuSelectListener);
        subMenuRecycler.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator) subMenuRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        subMenuRecycler.setAdapter(subMenuAdapter);

        // Fills the sub-menu list with the last tab's items at creation. onEnter later selects the
        // first tab.
        selectLastMenu();
    }

    private void selectFirstMenu() {
        // With an empty menu list nothing is selected.
        Iterator<MenuBean> iterator = menuBeans.iterator();
        if (iterator.hasNext()) {
            MenuBean menuBean = iterator.next();
            menuAdapter.select2(menuBean);
        }
    }

    private void selectLastMenu() {
        Iterator<MenuBean> iterator = menuBeans.iterator();
        MenuBean menuBean = null;
        // Walks to the end to find the last entry. On an empty list it returns without selecting,
        // leaving the sub-menu empty.
        while (iterator.hasNext()) {
            menuBean = iterator.next();
        }
        if (menuBean == null) {
            return;
        }
        menuAdapter.select(menuBean);
        subMenuAdapter.setData((List<MenuBean>) menuBean.subMenuBeans);
    }

    /**
     * Runs when a tab is chosen. User taps scroll the tab into view smoothly, while other
     * selections jump it quickly to the middle; it then swaps in the tab's items and returns true.
     */
    private final SingleSelectAdapter.SelectInterceptor<MenuBean> menuSelectListener = (i, m, byUser) -> {
        if (byUser) {
            menuRecycler.smartShow(i);
        } else {
            menuRecycler.scrollToMiddleQuickly(i);
        }
        selectedMenu = m;
        subMenuAdapter.replaceData((List<MenuBean>) m.subMenuBeans, false);
        subMenuAdapter.adjustItemMargin(activity, ScreenUtils.getScreenWidth());
        // On the shape tab, the selected item follows the face's stored shapeMode. Other tabs
        // reopen the item last picked there, or position 0 if none was picked.
        if (selectedMenu.id == RESHAPE_TYPE_SHAPE.ordinal()) {
            // 形状
            syncShapeMenu();
            updateIntensitySeekBar();
        } else {
            // 调节强度
            Integer position = selectionPositions.get(selectedMenu.id);
            if (position == null) {
                position = 0;
            }
            subMenuAdapter.callSelectPosition(position);
        }
        return true;
    };

    private final SingleSelectAdapter.SelectInterceptor<MenuBean> subMenuSelectListener = new SingleSelectAdapter.SelectInterceptor<>() {
        @Override
        public boolean intercept(int i, MenuBean m, boolean noRepeat) {
            if (noRepeat) {
                subMenuRecycler.smartShow(i);
            } else if (subMenuRecycler.isSmoothScrolling()) {
                // 正在平滑滚动
            } else {
                subMenuRecycler.smartShowQuickly(i);
            }
            selectedFaceMenu = (FaceMenuBean) m;
            // Each item keeps its own side mode per face, so changing items can change the
            // picker's state and the toggle icon.
            int position = getSelectionPosition(selectedFaceMenu.id, EditStatus.selectedFace);
            setSideMode(position);
            refreshFaceUiNoop();

            // The picker is hidden on every item change. The index is saved under the current
            // tab's id so menuSelectListener can restore it later.
            facePickerView.setVisibility(View.INVISIBLE);
            selectionPositions.put(selectedMenu.id, i);
            showShapeTipIfNeeded();
            // 形状选中处理
            if (isShapeMode(selectedFaceMenu.id) && noRepeat) {
                setShapeMode(selectedFaceMenu.id);
                // 记录撤销步骤
                pushFaceStep();
            }
            updateIntensitySeekBar();
            refreshPreview();
            // 使用统计
            if (selectedMenu != null) {
                EventLogger.logEvent("manlook_android_photo", String.format("p_face_reshape_click_%s_%s", selectedMenu.innerName, m.innerName), "1.1.0");
            }
            return true;
        }
    };

    /**
     * Syncs the shape item with the current face, then the bar with the selected item. It is used
     * after undo, redo and face switches.
     */
    private void refreshFaceUi() {
        syncShapeMenu();
        updateIntensitySeekBar();
    }

    private void showShapeTipIfNeeded() {
        // EditStatus is marked before the tip is displayed, and the showedFaceShapeSelectTip check
        // then gates later calls.
        if (!EditStatus.showedFaceShapeSelectTip && selectedFaceMenu != null && isShapeMode(selectedFaceMenu.id)) {
            EditStatus.setShowedFaceShapeSelectTip();
            showTipText(true, getString(R.string.face_shape_select_tip));
        }
    }

    private void refreshFaceAvailability(boolean checkMode) {
        float[] landmarks = FaceInfoCache.getInstance().getLandmarks(getCurrentId());
        // A face counts as detected only when landmarks exist and their first value exceeds 1. A
        // null array or a first value of 0 additionally gets the detect overlay.
        boolean detected = landmarks != null && landmarks[0] > 1f;
        if (landmarks == null || landmarks[0] == 0) {
            createDetectOverlay(0);
        }
        // With a face, the multi-person icon is shown and the selection overlay is drawn.
        // Otherwise the icon is hidden and face detection is started.
        if (detected) {
            activity.getMultiPersonIcon().setVisibility(View.VISIBLE);
            createSelectionOverlay(0, landmarks, checkMode);
        } else {
            activity.getMultiPersonIcon().setVisibility(View.GONE);
            detectFaces(0);
        }
    }

    private void syncShapeMenu() {
        // Acts only on the shape tab. Calling currentPersonFace here may create the face record.
        if (selectedMenu != null && selectedMenu.id == RESHAPE_TYPE_SHAPE.ordinal()) {
            RoundFaceInfo.PersonFace personFace = currentPersonFace();
            // Any value that is not oval, rectangle, round or jawline maps to NATURAL, so
            // selectItemById is always given a shape item id.
            int shapeMode = normalizeShape(personFace.shapeMode);
            FaceMenuBean b = (FaceMenuBean) subMenuAdapter.selectItemById(shapeMode);
            selectedFaceMenu = b;
            refreshFaceUiNoop();
        }
    }

    private void highlightCurrentFace() {
        muscleRenderer.getGlowLayer().setFaceIndex(getCurrentId());
    }

    private void pushFaceStep() {
        // The step stores the result of instanceCopy rather than the live pooled round. If the
        // current id has no round, the step holds null, which applyFuncStep treats as a reset.
        EditRound<RoundFaceInfo> round = RoundPool.getInstance().findFaceRound(getCurrentId());
        if (round != null) {
            round = round.instanceCopy();
        }
        // The selected face index travels with the snapshot, so undo and redo can switch back to
        // that face.
        FuncStep step = new FuncStep(1, round, EditStatus.selectedFace);
        steps.push(step);
        refreshUndoState();
    }

    private void setShapeMode(int shape) {
        if (!isShapeMode(shape)) {
            return;
        }
        RoundFaceInfo.PersonFace personFace = currentPersonFace();
        personFace.shapeMode = shape;
    }

    private void updateIntensitySeekBar() {
        // With no item chosen, the bar is hidden. Otherwise it is visible only while the sub-menu
        // list is shown.
        if (selectedFaceMenu == null) {
            intensitySeekBar.setVisibility(View.INVISIBLE);
            return;
        }
        intensitySeekBar.setVisibility(subMenuRecycler.isShown() ? View.VISIBLE : View.INVISIBLE);
        RoundFaceInfo.PersonFace faceInfo = currentPersonFace();
        float intensity;
        // Items without half-face support read the left array. In RECTIFY_BOTH mode, sides that
        // differ show 0.5, the neutral middle.
        if (!selectedFaceMenu.supportHalfFace) {
            intensity = faceInfo.leftIntensities[selectedFaceMenu.id];
        } else if (sideMode == RECTIFY_BOTH) {
            intensity = faceInfo.leftIntensities[selectedFaceMenu.id];
            if (intensity != faceInfo.rightIntensities[selectedFaceMenu.id]) {
                intensity = 0.5f;
            }
        } else if (sideMode == RECTIFY_LEFT) {
            intensity = faceInfo.leftIntensities[selectedFaceMenu.id];
        } else if (sideMode == RECTIFY_RIGHT) {
            intensity = faceInfo.rightIntensities[selectedFaceMenu.id];
        } else {
            intensity = 0.5f;
        }
        // Maps intensity to progress around 0.5. With getAbsoluteMax 100, intensity 0.75 gives 25
        // and 0.5 gives 0, and the int cast truncates toward zero.
        int progress = (int) ((intensity - 0.5f) * intensitySeekBar.getAbsoluteMax());
        intensitySeekBar.setProgressInternal(progress, false);
    }

    private int normalizeShape(int shape) {
        // Returns the value itself for oval, rectangle, round and jawline. Anything else, NATURAL
        // included, yields NATURAL.
        if (shape == RESHAPE_TYPE_SHAPE_OVAL.ordinal()) {
            return RESHAPE_TYPE_SHAPE_OVAL.ordinal();
        } else if (shape == RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal()) {
            return RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal();
        } else if (shape == RESHAPE_TYPE_SHAPE_ROUND.ordinal()) {
            return RESHAPE_TYPE_SHAPE_ROUND.ordinal();
        } else if (shape == RESHAPE_TYPE_SHAPE_JAWLINE.ordinal()) {
            return RESHAPE_TYPE_SHAPE_JAWLINE.ordinal();
        } else {
            return RESHAPE_TYPE_SHAPE_NATURAL.ordinal();
        }
    }

    private boolean isShapeMode(int mode) {
        // True only for the five shape types.
        return mode == RESHAPE_TYPE_SHAPE_NATURAL.ordinal() ||
                mode == RESHAPE_TYPE_SHAPE_OVAL.ordinal() ||
                mode == RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal() ||
                mode == RESHAPE_TYPE_SHAPE_ROUND.ordinal() ||
                mode == RESHAPE_TYPE_SHAPE_JAWLINE.ordinal();
    }

    private void setSideMode(int mode) {
        // Keeps the field, the toggle icon and the picker selection in step. Callers pass
        // RECTIFY_* values from the picker or the stored map.
        sideMode = mode;
        toggleButton.setImageResource(getFaceIconRes(mode));
        facePickerView.setSelectedMode(mode);
    }

    private int getFaceIconRes(int mode) {
        // Any value other than left or right, RECTIFY_BOTH included, shows the whole-face icon.
        return switch (mode) {
            case RECTIFY_LEFT -> R.drawable.btn_face_change_left;
            case RECTIFY_RIGHT -> R.drawable.btn_face_change_right;
            default -> R.drawable.btn_face_change_whole;
        };
    }

// region 选脸

    private void resetFaceState() {
        // Shows the switch tip and re-runs region detection for the newly selected face.
        super.showSwitchTip(0);
        detectRegionAt(0, EditStatus.selectedFace);
    }

    private void switchFace(FuncStep step) {
        // A null step means face 0. Without views only the index changes; with views the face
        // state is also reset.
        int person = (step != null) ? step.person : 0;
        if (person == EditStatus.selectedFace) {
            return;
        }
        if (!isViewCreated()) {
            EditStatus.selectedFace = person;
            return;
        }
        EditStatus.selectedFace = person;
        resetFaceState();
    }

    private void addFaceViews() {
        // Views are created once per enter. removeFaceViews nulls toggleButton, so the next enter
        // builds them again.
        if (toggleButton != null) {
            return;
        }
        ImageView faceButton = activity.getMultiPersonIcon();
        toggleButton = new ImageView(activity);
        toggleButton.setImageResource(R.drawable.btn_face_change_whole);
        // A 36dp square button placed 6dp above the multi-person icon and 14dp from the parent's
        // end; an endToEnd of 0 is ConstraintLayout's parent id.
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ScreenUtils.dpToPx(36.0f), ScreenUtils.dpToPx(36.0f));
        layoutParams.bottomToTop = faceButton.getId();
        layoutParams.endToEnd = 0;
        layoutParams.setMarginEnd(ScreenUtils.dpToPx(14.0f));
        layoutParams.bottomMargin = ScreenUtils.dpToPx(6.0f);
        // 添加到容器中
        int btnIndex = activity.getRootLayout().indexOfChild(faceButton);
        activity.getRootLayout().addView(toggleButton, btnIndex, layoutParams);
        // 默认不显示
        toggleButton.setVisibility(View.GONE);

        facePickerView = new FaceSelectView(activity);
        // -2 is WRAP_CONTENT. The picker sits 41dp above the icon, clear of the 36dp toggle button
        // placed 6dp above it.
        ConstraintLayout.LayoutParams layoutParams1 = new ConstraintLayout.LayoutParams(-2, -2);
        layoutParams1.bottomToTop = faceButton.getId();
        layoutParams1.endToEnd = 0;
        layoutParams1.setMarginEnd(ScreenUtils.dpToPx(12.0f));
        layoutParams1.bottomMargin = ScreenUtils.dpToPx(41.0f);
        facePickerView.setVisibility(View.GONE);

        activity.getRootLayout().addView(facePickerView, btnIndex, layoutParams1);
        // 监听点击以显示/隐藏选择界面
        toggleButton.setOnClickListener(view -> {
            // Each tap on the toggle flips the picker between visible and invisible.
            int visibility = facePickerView.isShown() ? View.INVISIBLE : View.VISIBLE;
            facePickerView.setVisibility(visibility);
        });
        facePickerView.setCallback(FaceReshapePanel.this::onFacePickerChosen);
        refreshFaceUiNoop();
    }

    private void onFacePickerChosen(int mode) {
        // The chosen side is stored for the current item and face, then applied to the field, the
        // icon and the bar.
        if (selectedFaceMenu != null) {
            storeSelectionPosition(selectedFaceMenu.id, EditStatus.selectedFace, mode);
        }
        setSideMode(mode);
        updateIntensitySeekBar();
        // Hides the picker after one second, unless the activity is gone or removeFaceViews has
        // already dropped it.
        ThreadUtils.runDelayed(() -> {
            if (isActivityInvalid() || facePickerView == null) {
                return;
            }
            facePickerView.setVisibility(View.INVISIBLE);
        }, 1000L);
    }

    private void storeSelectionPosition(int id, int person, int position) {
        // Creates the inner face map the first time an item id is used.
        Map<Integer, Integer> map = intensityByFace.get(id);
        if (map == null) {
            map = new HashMap<>();
            intensityByFace.put(id, map);
        }
        map.put(person, position);
    }

    private int getSelectionPosition(int id, int person) {
        // Returns the stored RECTIFY_* side mode for the item and face. A missing entry is written
        // as RECTIFY_BOTH, so a read can grow both maps.
        Map<Integer, Integer> map = intensityByFace.get(id);
        if (map == null) {
            map = new HashMap<>();
            intensityByFace.put(id, map);
        }
        Integer position = map.get(person);
        if (position == null) {
            position = RECTIFY_BOTH;
            map.put(person, position);
        }
        return position;
    }

// endregion 选脸

    private void reportDoneFaceEdits() {
        // The done event is logged before the round lookup, so it is sent even when the current id
        // has no round.
        EventLogger.logEvent("manlook_android_photo", "p_face_reshape_done", "1.1.0");

        EditRound<RoundFaceInfo> round = RoundPool.getInstance().findFaceRound(getCurrentId());
        if (round == null) {
            return;
        }

        boolean useAny = false;
        for (MenuBean menuBean : menuBeans) {
            if (menuBean.subMenuBeans == null) {
                continue;
            }
            for (MenuBean subMenu : menuBean.subMenuBeans) {
                // Only the current round is checked, using left intensities. One event is logged
                // per face whose value differs from exactly 0.5, so a right-only edit is not
                // counted.
                for (RoundFaceInfo.PersonFace person : round.editInfo.personInfos) {
                    if (Float.compare(person.leftIntensities[subMenu.id], 0.5f) == 0) {
                        continue;
                    }
                    EventLogger.logEvent("manlook_android_photo", String.format("p_face_reshape_donewith_%s_%s", menuBean.innerName, subMenu.innerName), "1.1.0");
                    useAny = true;
                }
            }
        }
        if (useAny) {
            EventLogger.logEvent("manlook_android_photo", "p_face_reshape_donewithedit", "1.1.0");
        }
    }

    private void reportSavedFaceEdits() {
        List<EditRound<RoundFaceInfo>> rounds = RoundPool.getInstance().getFaceRoundList();
        if (rounds == null) {
            return;
        }

        boolean useAny = false;
        for (MenuBean menuBean : menuBeans) {
            if (menuBean.subMenuBeans == null) {
                continue;
            }
            for (MenuBean subMenu : menuBean.subMenuBeans) {
                for (EditRound<RoundFaceInfo> round : rounds) {
                    // Every round in the pool is scanned. A face counts for an item only when both
                    // sides are equal and not default, so one-sided edits are skipped.
                    for (RoundFaceInfo.PersonFace person : round.editInfo.personInfos) {
                        // 两侧一致的有效编辑
                        if (person.leftIntensities[subMenu.id] == person.rightIntensities[subMenu.id] &&
                                !person.isDefaultValue(subMenu.id)) {
                            EventLogger.logEvent("manlook_android_photo", String.format("p_savewith_face_reshape_%s_%s", menuBean.innerName, subMenu.innerName), "1.1.0");
                            useAny = true;
                        }
                    }
                }
            }
        }
        if (useAny) {
            EventLogger.logEvent("manlook_android_photo", "p_savewith_face_reshape", "1.1.0");
        }
    }

    private void refreshMenus() {
        // Recomputes pro usage and each item's used flag, then updates the activity's pro tip. The
        // list is redrawn only after view creation.
        hasProFaceEdits = checkProFaceUsed();
        activity.updateProTip();
        if (subMenuAdapter != null && isViewCreated()) {
            subMenuAdapter.notifyDataSetChanged();
        }
    }

    private boolean checkProFaceUsed() {
        if (menuBeans == null) {
            return false;
        }

        // Collects every face of every round. currentFace is the selected face within the round
        // whose id equals getCurrentId.
        List<EditRound<RoundFaceInfo>> rounds = RoundPool.getInstance().getFaceRoundList();
        boolean hasPro = false;

        List<RoundFaceInfo.PersonFace> personFaces = new ArrayList<>();
        RoundFaceInfo.PersonFace currentFace = null;
        for (EditRound<RoundFaceInfo> round : rounds) {
            if (round.id == getCurrentId()) {
                currentFace = round.editInfo.findPersonFace(EditStatus.selectedFace);
            }
            personFaces.addAll(round.editInfo.personInfos);
        }

        for (MenuBean menuBean : menuBeans) {
            for (MenuBean subMenu : menuBean.subMenuBeans) {
                // 当前人脸的菜单
                subMenu.used = false;
                if (currentFace != null) {
                    subMenu.used = !currentFace.isDefaultValue(subMenu.id);
                }
                // 若没有pro功能，则检查下是否使用过
                if (subMenu.pro && !hasPro) {
                    String effectId = subMenu.innerName;
                    for (RoundFaceInfo.PersonFace personFace : personFaces) {
                        if (personFace.isDefaultValue(subMenu.id)) {
                            continue;
                        }
                        hasPro = true;
                        break;
                    }
                }
            }
        }
        return hasPro;
    }

    private RoundFaceInfo.PersonFace currentPersonFace() {
        EditRound<RoundFaceInfo> round = getRound();
        // Face records are created on demand, so just reading the current face can add it to the
        // round.
        RoundFaceInfo.PersonFace personFace = round.editInfo.findPersonFace(EditStatus.selectedFace);
        if (personFace == null) {
            personFace = new RoundFaceInfo.PersonFace();
            personFace.targetIndex = EditStatus.selectedFace;
            // The arrays are sized to all FaceReshapeType values because item ids index them
            // directly.
            personFace.leftIntensities = new float[FaceReshapeType.values().length];
            personFace.rightIntensities = new float[FaceReshapeType.values().length];
            personFace.intensities2Default();
            // A new face takes the selected shape when the shape tab has a shape item chosen.
            // Otherwise it gets NATURAL.
            personFace.shapeMode = defaultShapeMode();
            round.editInfo.addPersonInfo(personFace);
        }
        return personFace;
    }

    private int defaultShapeMode() {
        if (selectedMenu != null &&
                selectedMenu.id == RESHAPE_TYPE_SHAPE.ordinal() &&
                selectedFaceMenu != null &&
                isShapeMode(selectedFaceMenu.id)) {
            return selectedFaceMenu.id;
        }
        return RESHAPE_TYPE_SHAPE_NATURAL.ordinal();
    }

    private void restoreRoundStep(RoundStep step) {
        // Restores a copy of the step's round into the pool and starts async detection on the
        // step's image.
        if (step.round != null) {
            EditRound<RoundFaceInfo> round = step.castEditRound();
            RoundPool.getInstance().addFaceRound(round.instanceCopy());
        }
        if (step.roundImage != null) {
            detectAsync(step.roundImage.path, step.roundImage.width, step.roundImage.height);
        }
    }

    private void undoRoundStep(RoundStep step, RoundStep lastStep) {
        // After reverting, detection re-runs on the previous step's image; with no such image,
        // only the preview is refreshed. The step's round is then removed from the pool.
        if (lastStep != null && lastStep.roundImage != null) {
            detectAsync(lastStep.roundImage.path, lastStep.roundImage.width, lastStep.roundImage.height);
        } else {
            refreshPreview();
        }
        if (step.round != null) {
            RoundPool.getInstance().deleteFaceRound(step.round.id);
        }
    }

    private void applyFuncStep(FuncStep step) {
        // Switches to the step's face first, then either copies its person infos into the pooled
        // round or, for a null or round-less step, resets the round.
        switchFace(step);
        if (step != null && step.round != null) {
            restorePersonInfos(step.castEditRound());
        } else {
            resetRound();
        }
    }

    private void restorePersonInfos(EditRound<RoundFaceInfo> round) {
        // Looks up the live pooled round with the snapshot's id and replaces its person infos with
        // the snapshot's.
        EditRound<RoundFaceInfo> round1 = RoundPool.getInstance().findFaceRound(round.id);
        round1.editInfo.updatePersonInfos(round.editInfo.personInfos);
    }

    private void hideFacePicker() {
        // Called when a drag on the bar starts. Only a picker that is currently visible is hidden.
        if (facePickerView != null && facePickerView.getVisibility() == View.VISIBLE) {
            facePickerView.setVisibility(View.INVISIBLE);
        }
    }

    // region seekbar

    private void initIntensitySeekBar() {
        // The bar is created and registered once per enter. releaseIntensitySeekBar nulls it on
        // exit so it is built again next time.
        if (intensitySeekBar == null) {
            intensitySeekBar = new AdjustSeekBar(activity, null, true, true);
            super.addSeekBar(intensitySeekBar);
            intensitySeekBar.setSeekBarListener(seekBarListener);
        }
    }

    private void onIntensityChanged(int v) {
        if (selectedFaceMenu == null) {
            return;
        }
        RoundFaceInfo.PersonFace faceInfo = currentPersonFace();
        // Maps progress back to intensity around 0.5. With getMax 100, a value of 50 gives 0.75
        // and 0 gives 0.5.
        float progress = (v * 0.5f / intensitySeekBar.getMax()) + 0.5f;
        // Both arrays are written when editing both sides or when the item lacks half-face
        // support.
        if (sideMode == RECTIFY_BOTH || !selectedFaceMenu.supportHalfFace) {
            faceInfo.leftIntensities[selectedFaceMenu.id] = progress;
            faceInfo.rightIntensities[selectedFaceMenu.id] = progress;
        } else if (sideMode == RECTIFY_LEFT) {
            faceInfo.leftIntensities[selectedFaceMenu.id] = progress;
        } else if (sideMode == RECTIFY_RIGHT) {
            faceInfo.rightIntensities[selectedFaceMenu.id] = progress;
        }
        refreshPreview();
    }

    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int value, boolean fromUser) {
            // fromUser is ignored, so any progress change reported here writes the intensity and
            // refreshes the preview.
            onIntensityChanged(value);
        }

        @Override
        public void onTrackingStarted(AdjustSeekBar seekBar) {
            hideFacePicker();
        }

        @Override
        public void onTrackingStopped(AdjustSeekBar seekBar) {
            // 记录面部处理的最终步骤(用于撤销)
            pushFaceStep();
            // 刷新公共按钮
            refreshMenus();
        }
    };

    private void releaseIntensitySeekBar() {
        super.removeSeekBar(intensitySeekBar);
        intensitySeekBar = null;
    }

    // endregion seekbar

    private void removeFaceViews() {
        // Each view is removed from the root layout and nulled. The delayed hide in
        // onFacePickerChosen checks for that null.
        if (toggleButton != null) {
            activity.getRootLayout().removeView(toggleButton);
            toggleButton = null;
        }
        if (facePickerView != null) {
            activity.getRootLayout().removeView(facePickerView);
            facePickerView = null;
        }
    }
}
