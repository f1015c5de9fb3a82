/*
 * Runs the chest muscle enhancement panel of the image editor. It keeps one intensity per body for
 * the automatic mode and a list of circle-based records for the manual mode, both inside a
 * RoundChestInfo round stored in RoundPool under the current id. Seek bar drags and circle drags
 * write into that round and request a preview render. Releasing the control pushes a FuncStep
 * holding a copy of the round, and undo, redo and the step callbacks rebuild the pool from those
 * steps. EditStatus.selectedBody is shared with the rest of the editor and selects which automatic
 * record is read or written.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import com.calvinia.muscle.editor.view.DetectFrameView;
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
import com.calvinia.muscle.editor.binding.PanelEditChestBinding;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.detect2.FaceInfoCache;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.RoundChestInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.render.util.FloatUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.manualadjust.BreastAdjustView;

import androidx.viewbinding.ViewBinding;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

//胸肌增强
public class ChestMuscleEditPanel extends FaceBodyEditPanel<RoundChestInfo> {

    /**
     * Filled by MenuFactory in initMenuAdapter during onViewCreated. While it is null, hasAnyEdits
     * reports no edits.
     */
    private List<MenuBean> menuBeans;
    private MenuListAdapter menuAdapter;
    private SmartRecyclerView menuRecycler;
    private AdjustSeekBar intensitySeekBar;
    private BreastAdjustView muscleCircleView;

    /**
     * Null hides the seek bar and makes applyIntensity do nothing. Id 801 routes intensity reads
     * and writes to the last manual record; any other id routes them to the selected body's
     * automatic record.
     */
    private MenuBean selectedMenu;
    /**
     * Cached result of hasAnyEdits, updated only in refreshMenuState; isEdited returns this value
     * rather than recomputing it.
     */
    private boolean hasEdits;

    public ChestMuscleEditPanel(ImageEditActivity activity) {
        super(activity);
    }

    @Override
    public int getEditType() {
        // The same number is written into each FuncStep by pushEditStep and checked in
        // onStepReverted and onStepPushed, so those callbacks only act on this panel's steps.
        return 12;
    }

    /**
     * Returns true for every selection. Picking menu 800 shows the no-body hint when needed, and
     * first starts a fresh manual record if the last one was adjusted, so later circle work cannot
     * overwrite it. The seek bar, person icon and circle are then refreshed for the new menu.
     */
    private final SingleSelectAdapter.SelectInterceptor<MenuBean> menuSelectListener = (pos, nowMenu, selected) -> {
        selectedMenu = nowMenu;
        if (nowMenu.id == 800) {
            showNoBodyHint();
            commitIfAdjusted();
        }
        syncSeekBarProgress();
        updateTipVisibility();
        updateCircleVisibility();
        return true;
    };

    //信息栏seekBar回调：拖动结束时记录一步
    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onTrackingStarted(AdjustSeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Progress is scaled to a fraction of the bar's maximum, so progress 30 of max 100
            // gives 0.3. The data changes live while dragging, but no step is recorded yet.
            applyIntensity((float) progress / seekBar.getMax());
        }

        @Override
        public void onTrackingStopped(AdjustSeekBar seekBar) {
            // The step is pushed only on release, so a whole drag becomes one undo entry.
            pushEditStep();
            refreshMenuState();
        }
    };

    //调整圆圈view监听器
    private final BreastAdjustView.BreastControlListener circleControlListener = new BreastAdjustView.BreastControlListener() {
        @Override
        public void onInit() {
        }

        @Override
        public void onPosChanged() {
        }

        @Override
            //开始移动和缩放圆圈控制点时，若已调节过则新建一份手动数据
        public void onDragStart() {
            // Starts a new manual record before the circle moves when the current one already has
            // an adjustment, which keeps the earlier circle as its own entry.
            commitIfAdjusted();
        }

        @Override
            //移动和缩放圆圈控制点结束时，更新手动数据的模型数据，记录一次step
        public void onDragEnd() {
            // The circle position is written into the model before the step is pushed, so the
            // stored copy holds the final circle.
            commitManualInfo();
            pushEditStep();
        }
    };

    //刷新菜单全部状态
    private void refreshMenuState() {
        // The flag is recomputed before the activity's pro tip is refreshed. The adapter redraw is
        // skipped when the adapter is not built or the panel is hidden, but the flag still
        // updates.
        hasEdits = hasAnyEdits();
        activity.updateProTip();
        if (menuAdapter == null || !isVisible()) {
            return;
        }
        menuAdapter.notifyDataSetChanged();
    }

    //刷新多人切换按钮的显示
    private void updateTipVisibility() {
        if (selectedMenu == null || selectedMenu.id == 801) {
            //手动时隐藏
            activity.getMultiPersonIcon().setVisibility(View.INVISIBLE);
            return;
        }
        // Per the comment below, the first contour value is read as a person count. Null contours,
        // or a count of 1 or less, hide the icon; a value of 2 shows it.
        float[] rect = FaceInfoCache.getInstance().getContours(getCurrentId());
        //多于一人时显示
        boolean visible = rect != null && rect[0] > 1f;
        activity.getMultiPersonIcon().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    //同步seekBar的进度，取决于【当前选中的功能】和【当前选中的人】
    private void syncSeekBarProgress() {
        // With no menu selected, the bar is hidden and keeps whatever progress it had.
        if (selectedMenu == null) {
            intensitySeekBar.setVisibility(View.INVISIBLE);
            return;
        }
        intensitySeekBar.setVisibility(View.VISIBLE);
        if (selectedMenu.id == 801) {
            //手动设置回显
            RoundChestInfo.ManualInfo manualInfo = obtainManualInfo();
            // Stored intensity is a fraction and is scaled back to bar units with truncation. For
            // example, 0.375 with a maximum of 100 shows progress 37.
            int progress = (int) (manualInfo.intensity * intensitySeekBar.getMax());
            intensitySeekBar.setProgressInternal(progress, false);
        } else {
            //自动属性回显
            RoundChestInfo.AutoInfo autoInfo = obtainAutoInfo();
            int progress = (int) (autoInfo.intensity * intensitySeekBar.getMax());
            intensitySeekBar.setProgressInternal(progress, false);
        }
    }

    //应用强度修改（数据应用+预览渲染）
    private void applyIntensity(float intensity) {
        if (selectedMenu == null) {
            return;
        }
        if (selectedMenu.id == 801) {
            // obtainManualInfo creates and registers a manual record when the round has none, so
            // the first drag in manual mode always has a target.
            RoundChestInfo.ManualInfo info = obtainManualInfo();
            info.intensity = intensity;
        } else {
            RoundChestInfo.AutoInfo info = obtainAutoInfo();
            info.intensity = intensity;
        }
        // The render request follows the data write, so the preview reads the new intensity.
        requestRender();
    }

    //将当前圆圈位置写入手动数据并刷新预览
    private void commitManualInfo() {
        // Updates the existing last manual record in place; it does not add a new one.
        fillManualInfo(obtainManualInfo());
        requestRender();
    }

    //根据圆圈位置计算手动模型数据
    private void fillManualInfo(RoundChestInfo.ManualInfo info) {
        RoundChestInfo.ManualPos pos = currentManualPos();
        info.pos = pos;

        // The offsets center the original texture inside the circle view's area. For example, a
        // 1080x1600 view over a 1000x1500 texture gives offsets of 40 and 50.
        Size texSize = previewController.getOriginalSize();
        float offsetX = (muscleCircleView.getSizeWidth() - texSize.getWidth()) * 0.5f;
        float offsetY = (muscleCircleView.getSizeHeight() - texSize.getHeight()) * 0.5f;
        // The circle center is mapped through the activity's view matrix, shifted by the offsets
        // and divided by the texture size. Mapped (540, 800) with the sizes above gives (0.5,
        // 0.5). Negative results are clamped to 0; values past 1 are not clamped.
        Matrix matrix = activity.getTransformer().getMatrix();
        float[] dst = new float[]{pos.getCenterX(), pos.getCenterY()};
        matrix.mapPoints(dst);
        float radius = matrix.mapRadius(pos.getRadius());
        info.centerX = Math.max(0, dst[0] - offsetX) / texSize.getWidth();
        info.centerY = Math.max(0, dst[1] - offsetY) / texSize.getHeight();
        // The radius is normalized by texture width alone. A mapped radius of 100 over a width of
        // 1000 gives 0.1 whatever the height.
        info.radius = radius / texSize.getWidth();

        info.pos = currentManualPos();
    }

    private void initSeekBar() {
        // The null check makes repeated onEnter calls reuse the bar. releaseSeekBar clears the
        // field so the next entry builds a new one.
        if (intensitySeekBar == null) {
            intensitySeekBar = new AdjustSeekBar(activity, null, true, true);
            super.addSeekBar(intensitySeekBar);
            intensitySeekBar.setSeekBarListener(seekBarListener);
        }
    }

    private void initCircleView() {
        // The view is sized to the control layout's current width and height. It starts invisible;
        // updateCircleVisibility shows it only for menu 801.
        if (muscleCircleView == null) {
            FrameLayout container = activity.getControlLayout();
            int imageWidth = container.getWidth();
            int imageHeight = container.getHeight();
            Size size = new Size(imageWidth, imageHeight);
            muscleCircleView = new BreastAdjustView(activity);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size.getWidth(), size.getHeight());
            layoutParams.gravity = Gravity.CENTER;
            muscleCircleView.setSize(size.getWidth(), size.getHeight());
            container.addView(muscleCircleView, layoutParams);
            muscleCircleView.setControlListener(circleControlListener);
            muscleCircleView.setVisibility(View.INVISIBLE);
        }
    }

    private void selectAutoMenu() {
        // Does nothing when called before onViewCreated has built the adapter.
        if (menuAdapter != null) {
            menuAdapter.selectById(800);
        }
    }

    private void commitIfAdjusted() {
        // A new record is made only when the last one is adjusted, so an untouched record is
        // reused instead of piling up empty entries.
        if (obtainManualInfo().isAdjusted()) {
            //已调整过参数，就新建一份手动数据
            createManualInfo();
            syncSeekBarProgress();
        }
    }

    //创建一份手动调节的模型数据
    private RoundChestInfo.ManualInfo createManualInfo() {
        // Builds the record from the circle's current position, so muscleCircleView must already
        // exist. The record is appended to the round and becomes the last manual record returned
        // by findLastManualInfo.
        EditRound<RoundChestInfo> round = getRound();
        RoundChestInfo.ManualInfo info = new RoundChestInfo.ManualInfo();

        RoundChestInfo.ManualPos pos = currentManualPos();
        //修改模型数据的pos
        info.pos = pos;
        //修改模型数据的其他属性
        fillManualInfo(info);
        round.editInfo.addManualInfo(info);
        return info;
    }

    private void releaseSeekBar() {
        super.removeSeekBar(intensitySeekBar);
        intensitySeekBar = null;
    }

    private void releaseCircleView() {
        if (muscleCircleView != null) {
            activity.getControlLayout().removeView(muscleCircleView);
            muscleCircleView = null;
        }
    }

    /**
     * Always logs the base done event. It then logs one event if any automatic record, and one if
     * any manual record, of the current round has a nonzero intensity, plus a summary event when
     * either did.
     */
    private void reportDoneEvents() {
        //done事件
        EventLogger.logEvent("manlook_android_photo",
                "p_body_muscle_done", "1.1.0");
        //done进一步分析事件
        EditRound<RoundChestInfo> editRound = RoundPool.getInstance().findChestRound(getCurrentId());
        // Without a round for the current id, only the base done event is logged.
        if (editRound == null) {
            return;
        }
        boolean done = false;
        for (RoundChestInfo.AutoInfo info : editRound.editInfo.autoInfos) {
            if (Float.compare(info.intensity, 0) != 0) {
                EventLogger.logEvent("manlook_android_photo",
                        "p_body_muscle_donewith_auto", "1.1.0");
                done = true;
                break;
            }
        }
        for (RoundChestInfo.ManualInfo info : editRound.editInfo.manualInfos) {
            if (Float.compare(info.intensity, 0) != 0) {
                EventLogger.logEvent("manlook_android_photo",
                        "p_body_muscle_donewith_manual", "1.1.0");
                done = true;
                break;
            }
        }
        if (done) {
            EventLogger.logEvent("manlook_android_photo",
                    "p_body_muscle_donewithedit", "1.1.0");
        }
    }

    //获取当前圆圈的pos模型
    private RoundChestInfo.ManualPos currentManualPos() {
        // Wraps the circle's current position in a model object so it can be stored on a manual
        // record.
        BreastAdjustView.CirclePos muscleCirclePos = muscleCircleView.getCurrentPos();
        RoundChestInfo.ManualPos targetPos = new RoundChestInfo.ManualPos(
                muscleCirclePos.x,
                muscleCirclePos.y,
                muscleCirclePos.radius
        );
        return targetPos;
    }

    //获取圆圈原始的pos模型
    private RoundChestInfo.ManualPos originalManualPos() {
        // Used as a fallback whenever a manual record has no position, and by resetRound.
        BreastAdjustView.CirclePos muscleCirclePos = muscleCircleView.getOriginalPos();
        RoundChestInfo.ManualPos targetPos = new RoundChestInfo.ManualPos(
                muscleCirclePos.x,
                muscleCirclePos.y,
                muscleCirclePos.radius
        );
        return targetPos;
    }

    //获取当前选中人的自动数据模型
    private RoundChestInfo.AutoInfo obtainAutoInfo() {
        // Lookup is keyed by EditStatus.selectedBody. A missing record is created and added to the
        // round, so even a read such as syncSeekBarProgress can add data.
        EditRound<RoundChestInfo> round = getRound();
        RoundChestInfo.AutoInfo info = round.editInfo.findAutoInfo(EditStatus.selectedBody);
        if (info == null) {
            info = new RoundChestInfo.AutoInfo();
            info.targetIndex = EditStatus.selectedBody;
            round.editInfo.addAutoInfo(info);
        }
        return info;
    }

    //获取上一条被调节的手动数据，若没有就创建一条
    private RoundChestInfo.ManualInfo obtainManualInfo() {
        EditRound<RoundChestInfo> round = getRound();
        // Falls back to createManualInfo, so this never returns null but may add a record and
        // needs the circle view.
        RoundChestInfo.ManualInfo info = round.editInfo.findLastManualInfo();
        return info == null ? createManualInfo() : info;
    }

    private void initMenuAdapter() {
        // Capacity 2 only sizes the list; MenuFactory decides what is added to it.
        menuBeans = new ArrayList<>(2);
        MenuFactory.addChestMenus(menuBeans);
        menuAdapter = new MenuListAdapter();
        menuAdapter.setData(menuBeans);
        menuAdapter.setShowPro(true);
        menuAdapter.setEqualWidth(true);
        menuAdapter.setInterceptor(menuSelectListener);
        menuRecycler.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        ((SimpleItemAnimator) menuRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        menuRecycler.setAdapter(menuAdapter);
    }

    private void bindRecyclerView() {
        menuRecycler = getBinding().menuList;
    }

    //推送一步记录
    private void pushEditStep() {
        // Stores the result of instanceCopy rather than the live round. When no round exists, the
        // step still records the selected person with a null round.
        EditRound<RoundChestInfo> findRound = RoundPool.getInstance().findChestRound(getCurrentId());
        EditRound<RoundChestInfo> round = findRound == null ? null : findRound.instanceCopy();
        FuncStep step = new FuncStep(12, round, EditStatus.selectedBody);
        steps.push(step);
        refreshUndoState();
    }

    //恢复一步操作记录
    private void restoreStep(FuncStep step) {
        // The person is switched first, so the steps that follow read the body stored in the step.
        // A null step or a step without a round resets the round instead of merging.
        switchPerson(step);
        if (step == null || step.round == null) {
            resetRound();
        } else {
            EditRound<RoundChestInfo> round = step.castEditRound();
            // The merge looks up the pool round by the step's id and updates its auto and manual
            // lists from the step.
            mergeRoundInfo(round);
        }
    }

    @Override
    public void onStepReverted(RoundStep step, RoundStep nextStep) {
        if (step.editType != 12) {
            return;
        }
        undoRoundStep(step, nextStep);
        refreshMenuState();
    }

    @Override
    public void onStepPushed(RoundStep step) {
        if (step.editType != 12) {
            return;
        }
        redoRoundStep(step);
        refreshMenuState();
    }

    /**
     * Puts a copy of the step's round into the pool and reruns detection when the step carries an
     * image, so a redone step brings back both the data and its detection.
     */
    private void redoRoundStep(RoundStep step) {
        if (step.round != null) {
            EditRound<RoundChestInfo> round = step.castEditRound();
            RoundPool.getInstance().addChestRound(round.instanceCopy());
        }
        if (step.roundImage != null) {
            detectAsync(step.roundImage.path, step.roundImage.width, step.roundImage.height);
        }
    }

    /**
     * Produces two results. It sets the per-menu used flags for the current round and body, and it
     * returns whether any intensity is nonzero for the flag behind isEdited.
     */
    private boolean hasAnyEdits() {
        if (menuBeans == null) {
            return false;
        }

        //选中人的数据
        List<EditRound<RoundChestInfo>> chestRoundList = RoundPool.getInstance().getChestRoundList();
        // The auto list gathers every round, while the manual list and selectedAutoInfo gather
        // only the round whose id matches getCurrentId.
        List<RoundChestInfo.AutoInfo> allAutoInfo = new ArrayList<>();
        List<RoundChestInfo.ManualInfo> allManualInfo = new ArrayList<>();
        List<RoundChestInfo.AutoInfo> selectedAutoInfo = new ArrayList<>();
        for (EditRound<RoundChestInfo> round : chestRoundList) {
            allAutoInfo.addAll(round.editInfo.autoInfos);
            if (round.id == getCurrentId()) {
                allManualInfo.addAll(round.editInfo.manualInfos);
                selectedAutoInfo.addAll(round.editInfo.autoInfos);
            }
        }

        // Flags are cleared first, so a menu whose intensities went back to 0 loses its used mark.
        // Menu 800 checks the selected body's automatic record; any other menu checks every manual
        // record of the current round.
        for (MenuBean menuBean : menuBeans) {
            menuBean.used = false;
            if (menuBean.id == 800) {
                //已编辑：自动数据检测
                for (RoundChestInfo.AutoInfo info : selectedAutoInfo) {
                    if (info.targetIndex == EditStatus.selectedBody
                            && FloatUtils.notEqual(info.intensity, 0)) {
                        menuBean.used = true;
                        if (menuBean.pro) {
                            String innerName = menuBean.innerName;
                        }
                        break;
                    }
                }
            } else {
                //已编辑：手动数据检测
                for (RoundChestInfo.ManualInfo info : allManualInfo) {
                    if (FloatUtils.notEqual(info.intensity, 0f)) {
                        menuBean.used = true;
                        if (menuBean.pro) {
                            String innerName = menuBean.innerName;
                        }
                        break;
                    }
                }
            }
        }

        //全部人的数据
        boolean hasEdits = false;
        //已编辑：自动数据检测
        for (RoundChestInfo.AutoInfo info : allAutoInfo) {
            if (FloatUtils.notEqual(info.intensity, 0)) {
                hasEdits = true;
                break;
            }
        }
        //已编辑：手动数据检测
        for (RoundChestInfo.ManualInfo info : allManualInfo) {
            if (FloatUtils.notEqual(info.intensity, 0)) {
                hasEdits = true;
                break;
            }
        }
        return hasEdits;
    }

    /**
     * Skipped when the circle view is not present, since the fallback position comes from that
     * view.
     */
    private void restoreCirclePos() {
        if (muscleCircleView == null) {
            return;
        }
        RoundChestInfo.ManualInfo info = obtainManualInfo();
        RoundChestInfo.ManualPos pos = info.pos;
        // A record without a position takes the view's original position and keeps it, so later
        // reads see the same value.
        if (pos == null) {
            pos = originalManualPos();
            info.pos = pos;
        }

        muscleCircleView.setPos(new BreastAdjustView.CirclePos(
                pos.getCenterX(), pos.getCenterY(), pos.getRadius()
        ));
    }

    //上报这个功能的所有全局编辑保存事件
    private void reportSaveEvents() {
        List<EditRound<RoundChestInfo>> chestRoundList = RoundPool.getInstance().getChestRoundList();
        if (chestRoundList == null) {
            return;
        }
        boolean save = false;
        // Each kind is logged at most once per round. With three rounds that each have an
        // automatic edit, the auto event is logged three times and the summary event once.
        for (EditRound<RoundChestInfo> round : chestRoundList) {
            for (RoundChestInfo.AutoInfo autoInfo : round.editInfo.autoInfos) {
                if (Float.compare(autoInfo.intensity, 0) != 0) {
                    EventLogger.logEvent("manlook_android_photo",
                            "p_savewith_body_muscle_auto", "1.1.0");
                    save = true;
                    break;
                }
            }
            for (RoundChestInfo.ManualInfo manualInfo : round.editInfo.manualInfos) {
                if (Float.compare(manualInfo.intensity, 0) != 0) {
                    EventLogger.logEvent("manlook_android_photo",
                            "p_savewith_body_muscle_manual", "1.1.0");
                    save = true;
                    break;
                }
            }
        }
        if (save) {
            EventLogger.logEvent("manlook_android_photo",
                    "p_savewith_body_muscle", "1.1.0");
        }
    }

    //显示无人提示，没有人体时会调用
    private void showNoBodyHint() {
        // The hint shows only when contours exist and their first value is not above 0, which
        // includes NaN. Null contours show nothing.
        float[] rect = FaceInfoCache.getInstance().getContours(getCurrentId());
        if (rect != null && !(rect[0] > 0f)) {
            dismissOverlay();
            DetectFrameView highlightView = super.createDetectOverlay(1);
            View itemView = menuRecycler.getChildAt(1);
            boostHighlight(highlightView, itemView, 0.9f);
        }
    }

    //选择一个人
    private void switchPerson(FuncStep step) {
        // A null step selects body 0. An unchanged index returns at once, and a hidden panel just
        // stores the index without showing the switch tip.
        int selectIndex = 0;
        if (step != null) {
            selectIndex = step.person;
        }
        if (selectIndex == EditStatus.selectedBody) {
            return;
        }

        if (!isVisible()) {
            EditStatus.selectedBody = selectIndex;
            return;
        }

        EditStatus.selectedBody = selectIndex;
        showSwitchTip(1);
    }

    private void undoRoundStep(RoundStep step, RoundStep nextStep) {
        // Detection reruns only when the following step carries an image; otherwise the preview is
        // refreshed. The round the reverted step added is then deleted from the pool.
        if (nextStep == null || nextStep.roundImage == null) {
            refreshPreview();
        } else {
            RoundStep.RoundImage roundImage = nextStep.roundImage;
            detectAsync(roundImage.path, roundImage.width, roundImage.height);
        }
        if (step.round != null) {
            RoundPool.getInstance().deleteChestRound(step.round.id);
        }
    }

    //刷新多人切换按钮与目标框的显示
    private void updateProgressVisibility() {
        // Same threshold as updateTipVisibility, but it also draws the selection overlay and hides
        // the icon with GONE instead of INVISIBLE.
        float[] rect = FaceInfoCache.getInstance().getContours(getCurrentId());
        //多于一人时可切换
        boolean allVisible = rect != null && !(rect[0] <= 1f);
        if (allVisible) {
            //显示多人切换按钮
            activity.getMultiPersonIcon().setVisibility(View.VISIBLE);
            //刷新目标框状态
            createSelectionOverlay(1, rect, false);
        } else {
            activity.getMultiPersonIcon().setVisibility(View.GONE);
        }
    }

    //刷新编辑目标参数
    private void refreshEditTarget() {
        // Points the renderer's chest layer at the current id. onTouch and onExit set it to -1.
        muscleRenderer.getWaistLayer().setChestIndex(getCurrentId());
    }

    private void mergeRoundInfo(EditRound<RoundChestInfo> round) {
        // Assumes the pool holds a round with this id; the round's auto and manual lists are
        // updated, not replaced as an object.
        EditRound<RoundChestInfo> target = RoundPool.getInstance().findChestRound(round.id);
        target.editInfo.updateAutoInfos(round.editInfo.autoInfos);
        target.editInfo.updateManualInfos(round.editInfo.manualInfos);
    }

    //更新guideline显示状态（事件源：拖动seekBar，拖动调整圆圈，手指在area区域点击起始）
    private void updateGuidelines() {
        // Reads intensitySeekBar without a null check, so it relies on the bar existing whenever
        // the circle view does; both are created together in onEnter.
        if (isHidden() || muscleCircleView == null) {
            return;
        }
        // Guidelines show only when the seek bar is idle, the multi-person icon is not selected
        // and compare is not pressed. The result is recomputed on each touch down and up.
        boolean canShow = !intensitySeekBar.isDragging()
                && !activity.getMultiPersonIcon().isSelected()
                && !activity.isContrastPressed();
        //通知圆形guideLine显示
        muscleCircleView.setShowGuidelines(canShow);
    }

    //圆圈手动调整功能选中时才显示
    private void updateCircleVisibility() {
        if (muscleCircleView != null) {
            boolean visible = selectedMenu != null && selectedMenu.id == 801;
            muscleCircleView.setVisibility(visible ? View.VISIBLE : View.GONE);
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
    protected View getAreaView() {
        return getBinding().tutorialButton;
    }

    @Override
    protected String getFailText(int key) {
        // The key is ignored, so every failure shows the same no-body text.
        return getString(R.string.no_body_tip);
    }

    protected PanelEditChestBinding getBinding() {
        return (PanelEditChestBinding) binding;
    }

    @Override
    protected EditRound<RoundChestInfo> createEditRound(int faceId) {
        // Registering the round in the pool at creation lets findChestRound and hasAnyEdits find
        // it right away.
        EditRound<RoundChestInfo> round = new EditRound<>(faceId);
        round.editInfo = new RoundChestInfo(faceId);
        RoundPool.getInstance().addChestRound(round);
        return round;
    }

    @Override
    protected void resetRound() {
        // After the base reset, the last manual record, created if needed, gets the circle's
        // original position back.
        super.resetRound();
        obtainManualInfo().pos = originalManualPos();
    }

    @Override
    protected void releaseRound(int id) {
        RoundPool.getInstance().deleteChestRound(id);
    }

    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup parent) {
        return PanelEditChestBinding.inflate(inflater, parent, false);
    }

    @Override
    protected void beforeConfirm() {
        // Done events are logged after the base confirm handling.
        super.beforeConfirm();
        reportDoneEvents();
    }

    @Override
    protected void resetEdits() {
        super.resetEdits();
        //back
        EventLogger.logEvent("manlook_android_photo",
                "p_body_muscle_back", "1.1.0");
    }

    //是否有修改过
    @Override
    public boolean isEdited() {
        // May be stale until the next refreshMenuState call.
        return hasEdits;
    }

    @Override
    public void onPurchased(String place) {
        super.onPurchased(place);
        //各种pro解锁发生 - 自动手动调节事件
        Set<String> used = new HashSet<>();
        if (isVisible()) {
            for (EditRound<RoundChestInfo> round : RoundPool.getInstance().getChestRoundList()) {
                if (round == null || round.editInfo == null) {
                    continue;
                }
                //自动pro
                for (RoundChestInfo.AutoInfo info : round.editInfo.autoInfos) {
                    if (FloatUtils.notEqual(info.intensity, 0)) {
                        used.add("p_paypage_body_muscle_auto_unlock");
                        used.add("p_paypage_body_muscle_auto_unlock_" + place);
                        break;
                    }
                }
                //手动pro
                for (RoundChestInfo.ManualInfo info : round.editInfo.manualInfos) {
                    if (FloatUtils.notEqual(info.intensity, 0)) {
                        used.add("p_paypage_body_muscle_manual_unlock");
                        used.add("p_paypage_body_muscle_manual_unlock_" + place);
                        break;
                    }
                }
            }
        }
        for (String key : used) {
            EventLogger.logEvent("manlook_android_photo", key, "1.1");
        }
    }

    @Override
    public void onSpringBackStart() {
        // Spring-back start and finish both commit the circle into the last manual record, keeping
        // the model in line with the view as it settles. No step is pushed here.
        if (!isVisible()) {
            return;
        }
        //圆圈手动调节结束，更新手动数据
        if (muscleCircleView != null) {
            commitManualInfo();
        }
    }

    @Override
    public void onSpringBackFinish() {
        if (!isVisible()) {
            return;
        }
        //圆圈手动调节结束，更新手动数据
        if (muscleCircleView != null) {
            commitManualInfo();
        }
    }

    @Override
    public void onGestureStart() {
        // Runs at both gesture start and end, so an adjusted record is closed off before and after
        // view gestures.
        if (!isVisible()) {
            return;
        }
        commitIfAdjusted();
    }

    @Override
    public void onGestureEnd() {
        if (!isVisible()) {
            return;
        }
        commitIfAdjusted();
    }

    @Override
    protected void onAreaClick() {
        super.onAreaClick();
        // Shows the bodies tutorial while body selection is active, and the muscle tutorial
        // otherwise.
        activity.showTutorial(TutorialManager.findTutorial(selecting ? Tutorials.BODIES : Tutorials.MUSCLE_ENHANCER));
    }

    @Override
    public void onTouch(MotionEvent event) {
        // The chest index is -1 while a finger is down and is set back to the current id on
        // release. Other actions leave it and the guidelines unchanged.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            updateGuidelines();
            muscleRenderer.getWaistLayer().setChestIndex(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            updateGuidelines();
            muscleRenderer.getWaistLayer().setChestIndex(getCurrentId());
        }
    }

    @Override
    public void undo() {
        // Order matters: the step data is restored before the undo buttons, menus, seek bar and
        // circle read it, and rendering comes last.
        super.undo();
        restoreStep(steps.prev());
        refreshUndoState();
        refreshMenuState();
        syncSeekBarProgress();
        restoreCirclePos();
        requestRender();
    }

    @Override
    public void redo() {
        // Same order as undo, using the next step instead of the previous one.
        super.redo();
        restoreStep(steps.next());
        refreshUndoState();
        refreshMenuState();
        syncSeekBarProgress();
        restoreCirclePos();
        requestRender();
    }

    @Override
    protected void onMultiToggle(boolean toggle) {
        // Turning the toggle off redraws the target overlay from the current contours.
        if (toggle) {
            resetMultiToggle();
        } else {
            dismissOverlay();
            //刷新目标框状态
            createSelectionOverlay(1, FaceInfoCache.getInstance().getContours(getCurrentId()), true);
        }
    }

    @Override
    public void onSaveEnd() {
        super.onSaveEnd();
        if (isViewCreated()) {
            reportSaveEvents();
        }
    }

    @Override
    public void onVipChanged() {
        if (isViewCreated()) {
            refreshMenuState();
        }
    }

    @Override
    protected void onSelectRect(int faceIndex) {
        // Ignores negative indices and the already selected body. Otherwise it switches body,
        // shows that body's intensity and records the switch as an undoable step.
        if (!(faceIndex >= 0 && EditStatus.selectedBody != faceIndex)) {
            return;
        }
        EditStatus.selectedBody = faceIndex;
        syncSeekBarProgress();
        refreshMenuState();
        pushEditStep();
    }

    @Override
    protected void onDetectResult(boolean detected) {
        // Both are rerun on each detection result, whatever its outcome.
        updateProgressVisibility();
        showNoBodyHint();
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        // The recycler must be bound before initMenuAdapter, which sets its layout manager and
        // adapter.
        bindRecyclerView();
        initMenuAdapter();
    }

    @Override
    protected void onEnter() {
        super.onEnter();
        // The seek bar and circle view are created before the auto menu is selected, because the
        // selection handler's helpers use intensitySeekBar and muscleCircleView.
        initSeekBar();
        initCircleView();
        setMultiToggleMode(1);
        refreshUndoState();
        refreshEditTarget();
        selectAutoMenu();
        detect(1);
        applyTutorial(Tutorials.MUSCLE_ENHANCER);
    }

    @Override
    protected void onExit() {
        // Views are released before refreshMenuState, which still recomputes hasEdits while
        // skipping the adapter redraw. The chest index is set to -1 after refreshEditTarget, so it
        // ends at -1.
        super.onExit();
        releaseSeekBar();
        releaseCircleView();
        refreshMenuState();
        refreshEditTarget();
        muscleRenderer.getWaistLayer().setChestIndex(-1);
    }
}
