/*
 * Runs a free-stretch editing panel. A ManualAdjustView overlay lets the user place a stretch band
 * and protect circles, and a seek bar sets the stretch strength; both are stored in the last
 * ItemInfo of the current RoundFreeStretchInfo round. Seek bar moves go through applyScale and
 * updateMatrixScale, which asks WarpSizer for the stretched size and writes a scale matrix into
 * MatrixPool about the control layout centre before the preview refreshes. Face landmarks from
 * FaceInfoCache drive the auto protect circles through ContourBuilder, and the two menu entries
 * toggle auto mode or cycle manual circles. FuncSteps pushed when tracking stops feed undo and
 * redo, and onEnter must run first because it creates the seek bar and the view the other methods
 * use.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import com.calvinia.muscle.editor.manager.TutorialManager;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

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
import com.calvinia.muscle.editor.binding.PanelEditFreeStretchBinding;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.detect2.FaceInfoCache;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.manager.VipManager;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.MatrixPool;
import com.calvinia.muscle.editor.model.image.RoundBaseInfo;
import com.calvinia.muscle.editor.model.image.RoundFreeStretchInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.freestretch.ContourBuilder;
import com.calvinia.muscle.editor.freestretch.MeshShape;
import com.calvinia.muscle.editor.freestretch.WarpSizer;
import com.calvinia.muscle.editor.render.util.FloatUtils;
import com.calvinia.muscle.editor.util.FaceLandmarks;
import com.calvinia.muscle.editor.util.FrameRateLimiter;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.DetectFrameView;
import com.calvinia.muscle.editor.view.HighlightOverlay;
import com.calvinia.muscle.editor.view.manualadjust.ManualAdjustView;

import java.util.ArrayList;
import java.util.List;

/**
 * 自由拉伸面板
 */
public class FreeStretchPanel extends FaceBodyEditPanel<RoundFreeStretchInfo> {
    /**
     * Reused for every size calculation: computeNormalizedSize sets its shape, strength and input
     * size, calls update and then reads the output, so it keeps no meaning between calls.
     */
    private WarpSizer stretchCalculator = new WarpSizer();
    /**
     * Rebuilt from the cached landmarks by updateFaceProtect; saveViewToItem copies its radii,
     * centers and contours after filtering them to the face indexes the view reports.
     */
    private ContourBuilder faceProtectHelper = new ContourBuilder();

    /**
     * Direction of the stretch band; saveViewToItem stores it in each item and syncStretchView
     * restores it through setVertical.
     */
    private boolean isVertical;

    /**
     * Decides whether saveViewToItem stores auto protect data or clears it, and which icon
     * refreshAutoIcon shows on the auto menu entry.
     */
    private boolean autoOn = true;
    /**
     * Failure overlay created by restoreAutoCircles; dismissGuide closes it and sets it back to
     * null.
     */
    private DetectFrameView guidePopup;

    /**
     * Manual circle state from 0 to 3: onManualToggle moves it 0→1→2→3 as circles are added, and 3
     * clears the circles back to 0; setManualMode maps each value to an icon and a label.
     */
    private int manualMode = 0;
    private ManualAdjustView stretchView;

    /**
     * Returned by isEdited and recomputed by refreshEditState from hasAdjustedArea;
     * syncStretchView uses it to choose between the initial rect and the saved one.
     */
    private boolean needsFaceCheck = false;
    // 标记是否准备进行人脸识别
    private boolean autoPending;
    /**
     * Created by ensureSeekBar in onEnter and nulled by releaseSeekBar in onHidden; resetSeekBar
     * dereferences it without a null check.
     */
    private AdjustSeekBar seekBar;

    private SmartRecyclerView menuRecycler;
    /**
     * getAutoMenu and setManualMode expect exactly two entries, auto at index 0 and manual at
     * index 1, and do nothing for any other size.
     */
    private List<MenuBean> menuBeans;
    private DividedMenuListAdapter menuAdapter;

    public FreeStretchPanel(ImageEditActivity activity) {
        super(activity);
    }

    @Override
    public int getEditType() {
        // The same code is given to the FuncStep in pushManualStep; onStepReverted and
        // onStepPushed ignore steps whose editType differs from it.
        return 37;
    }

    @Override
    protected DetectFrameView createDetectOverlay(int state) {
        if (muscleRenderer == null) return null;

        int ow = activity.getPreviewTopOnScreen();
        RectF rf = activity.getTransformer().getMappedBounds();
        // The mapped bounds are relative to the preview, so adding the preview's top offset on
        // screen moves them into the screen coordinates the overlay draws in.
        rf.top += ow;
        rf.bottom += ow;

        boolean isPopup;
        // State 0 gives the popup variant with face-recognition failure text and no confirm
        // highlight; any other state also highlights the confirm button and uses the
        // body-recognition text.
        isPopup = state == 0;

        int chooseHeight = 0;
        {
            // The menu list's screen y becomes the top of a full-width highlight rectangle as tall
            // as the list.
            int[] pos = new int[2];
            getBinding().menusRecycler.getLocationOnScreen(pos);
            chooseHeight = pos[1];
        }

        DetectFrameView overlay = (DetectFrameView) new DetectFrameView(activity, isPopup);
        HighlightOverlay.HighlightBuilder builder = new HighlightOverlay.HighlightBuilder();
        builder.view(getBackButton(), HighlightOverlay.ShapeType.Circle);
        overlay.addTarget(builder.build());

        builder = new HighlightOverlay.HighlightBuilder();
        builder.rect(new RectF(0, chooseHeight, ScreenUtils.getScreenWidth(), chooseHeight + getBinding().menusRecycler.getHeight()));
        overlay.addTarget(builder.build());


        // Only the non-popup variant highlights the confirm button, in addition to the back button
        // and the menu strip.
        if (!isPopup) {
            builder = new HighlightOverlay.HighlightBuilder();
            builder.view(getConfirmButton(), HighlightOverlay.ShapeType.Circle);
            overlay.addTarget(builder.build());
        }

        overlay.setBounds(rf);
        overlay.setTipText(getString(isPopup ? R.string.subpage_photofacerecognition_fail : R.string.subpage_photobodyrecognition_fail));

        overlay.show();

        // The detect button reruns detection for the same state with the rect the user drew on the
        // overlay, then closes the overlay.
        overlay.findViewById(R.id.tvBtnDetect).setOnClickListener(v -> {
            runDetection(state, overlay.getDetectRect(), true);
            overlay.dismiss();
        });

        return overlay;
    }

    protected PanelEditFreeStretchBinding getBinding() {
        return (PanelEditFreeStretchBinding) binding;
    }

    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup parent) {
        return PanelEditFreeStretchBinding.inflate(inflater, parent, false);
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
    public void onVipChanged() {
        // Ignored while hidden; onEnter calls refreshEditState anyway when the panel opens.
        if (!isVisible()) return;
        refreshEditState();
    }

    @Override
    protected EditRound<RoundFreeStretchInfo> createEditRound(int editRoundId) {
        // The info shares the round id and is registered in RoundPool so findFreeStretchRound can
        // find it; releaseRound removes it by the same id.
        EditRound<RoundFreeStretchInfo> round = new EditRound<>(editRoundId);
        round.editInfo = new RoundFreeStretchInfo(round.id);
        RoundPool.getInstance().addFreeStretchRound(round);
        return round;
    }

    @Override
    protected void releaseRound(int editRoundId) {
        RoundPool.getInstance().deleteFreeStretchRound(editRoundId);
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();

        // menuRecycler must be assigned before setupMenu, which installs its layout manager and
        // adapter.
        menuRecycler = getBinding().menusRecycler;

        setupMenu();
    }

    @Override
    protected void onShowEnd() {
        super.onShowEnd();
    }

    @Override
    protected void beforeCancel() {
        super.beforeCancel();

        EventLogger.logEvent("manlook_android_photo", "p_body_height_back", "1.1");

        // With false, only this round's matrices leave the pool; the layout reset on the render
        // thread is skipped.
        discardMatrices(false);
    }

    @Override
    public boolean isEdited() {
        return needsFaceCheck;
    }

    @Override
    protected void beforeConfirm() {
        super.beforeConfirm();

        logHeightDone();
    }

    @Override
    protected void onConfirmDone() {
        super.onConfirmDone();

        // Once confirmed, the round's matrices are dropped from the pool and the transformer
        // layout is reset to the renderer's current viewport, whose four values are passed to
        // setLayout in order.
        MatrixPool.getInstance().removeMatricesByRound(getCurrentId());

        int[] region = muscleRenderer.createFrontAdapter().getViewport();
        activity.getTransformer().setLayout(region[0], region[1], region[2], region[3], true);
    }

    @Override
    protected void onEnter() {
        super.onEnter();

        // Order matters: flags are reset first, the view and seek bar are created before
        // resetSeekBar reads the current item's scale, and pushManualStep records the entry state
        // as the base step for undo.
        autoPending = false;
        setVertical(true);
        setAutoOn(true);
        ensureStretchView();
        setStretchViewVisible(true);
        ensureSeekBar();
        pushManualStep();
        bindRoundId();
        refreshUndoState();
        refreshEditState();
        resetSeekBar();
        // The define layer is enabled so the stretch matrices bound by bindRoundId show in the
        // preview.
        muscleRenderer.getDefineLayer().setEnabled(true);
        applyTutorial(Tutorials.TALLER);
    }

    @Override
    protected void onExit() {
        super.onExit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveEnd() {
        super.onSaveEnd();
        // The saved event is logged only while this panel is showing.
        if (isVisible()) {
            logHeightSaved();
        }
    }

    @Override
    public void onTouch(MotionEvent e) {
        if (muscleRenderer == null) return;

        // On press the overlay is hidden and the stretch index is set to -1; on release the view
        // returns and the index goes back to the current round id, while syncMatrix gets the
        // opposite values.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // 按下时预览原图
            setStretchViewVisible(false);

            muscleRenderer.getDefineLayer().setStretchIndex(-1);
            muscleRenderer.getDefineLayer().setStretchIndex(-1);
            activity.syncMatrix(getCurrentId());
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            // 松开时显示效果
            setStretchViewVisible(true);

            muscleRenderer.getDefineLayer().setStretchIndex(getCurrentId());
            muscleRenderer.getDefineLayer().setStretchIndex(getCurrentId());
            activity.syncMatrix(-1);
        }
    }

    public void setVertical(boolean isVertical) {
        this.isVertical = isVertical;


        // The flag is kept even before the view exists; ensureStretchView applies it when the view
        // is created.
        if (stretchView != null) {
            stretchView.setVertical(isVertical);
        }

        notifyMenuChanged();
    }

    @Override
    protected void onDetectCancel() {
        android.util.Log.e("qwe123456", "onDetectCancel: 检测取消 ");
        super.onDetectCancel();
    }

    /**
     * 引导提示相关
     */
    @Override
    protected void onAreaClick() {
        super.onAreaClick();
        activity.showTutorial(TutorialManager.findTutorial(Tutorials.TALLER));
    }

    /**
     * AI人脸识别相关
     */
    @Override
    protected void onDetectResult(boolean hasFace) {
        super.onDetectResult(hasFace);
        android.util.Log.e("qwe123456", "onDetectFinish: 检测完成 手动检测：" + hasFace);
        // Across this class, a non-null array with a first value above zero is the test for a
        // found face.
        float[] landmarks = FaceInfoCache.getInstance().getLandmarks(getCurrentId());

        // If a face is found, auto circles come from the landmarks. Otherwise the circles are
        // cleared, and then auto is turned off when no request was pending, or the failure overlay
        // is shown when startAutoDetect was waiting for this result.
        if (landmarks != null && landmarks[0] > 0) {
            //检到人脸
            showAutoCircles();
        } else {
            if (stretchView != null) {
                stretchView.setAutoCircleRectFs(null);
            }

            if (!autoPending) {
                // AI检测完且之前没有检到脸，则更新自动按钮状态
                checkAutoAvailable();
            } else {
                // 手动检测没有检测到人脸，显示AI人脸识别失败提示框
                restoreAutoCircles();
            }
        }
    }

    /**
     * 撤销重做和状态相关
     */
    @Override
    public void onStepReverted(RoundStep previous, RoundStep current) {
        // Steps from other panels share this callback and are ignored; previous is the reverted
        // step, current the one now on top.
        if (previous.editType != getEditType()) return;
        undoStep(previous, current);
        refreshEditState();
    }

    @Override
    public void onStepPushed(RoundStep current) {
        if (current.editType != getEditType()) return;
        redoStep(current);
        refreshEditState();
    }

    @Override
    public void redo() {
        // Undo mirrors this sequence with steps.prev(). The step is restored, manual circles are
        // cleared and the mode goes back to 0, the bar and view are resynced from the restored
        // item, and detection runs again in state 0.
        restoreStep(steps.next());
        if (stretchView != null) {
            stretchView.clearCircles(false);
            setManualMode(0);
        }
        refreshUndoState();
        resetSeekBar();
        syncStretchView();
        refreshAutoMenu();
        refreshEditState();
        detect(0);
    }

    @Override
    public void undo() {
        restoreStep(steps.prev());
        if (stretchView != null) {
            stretchView.clearCircles(false);
            setManualMode(0);
        }
        refreshUndoState();
        resetSeekBar();
        syncStretchView();
        refreshAutoMenu();
        refreshEditState();
        detect(0);
    }

    @Override
    protected void onHidden() {
        super.onHidden();

        // On hide the overlay is removed, the define layer is rebound, the view is reset, the
        // manual mode goes to 0, the seek bar is removed and the define layer is released later.
        setStretchViewVisible(false);
        bindRoundId();

        if (stretchView != null) {
            stretchView.reset();
        }
        setManualMode(0);

        releaseSeekBar();
        releaseController();
        refreshEditState();
    }



    private void setupMenu() {
        menuBeans = new ArrayList<>();
        MenuFactory.addStretchMenus(menuBeans);

        menuAdapter = new DividedMenuListAdapter();
        menuAdapter.setShowPro(true);
        // Entries split the screen width evenly; for example, a 1080 px screen with two entries
        // gives 540 px each.
        menuAdapter.setItemWidth(ScreenUtils.getScreenWidth() / menuBeans.size());
        menuAdapter.setItemMarginDp(0);
        menuAdapter.setData(menuBeans);
        if (menuBeans.size() > 0) {
            // The first entry starts selected.
            menuAdapter.select(menuBeans.get(0));
        }
        // The interceptor handles every click and returns true for every item, including null
        // ones.
        menuAdapter.setInterceptor(menuClickListener);
        // Change animations are turned off below so icon and label swaps done through
        // notifyDataSetChanged redraw in place.
        menuRecycler.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL));
        ((SimpleItemAnimator) menuRecycler.getItemAnimator()).setSupportsChangeAnimations(false);

        menuRecycler.setAdapter(menuAdapter);
        menuAdapter.setData(menuBeans);
    }

    private RoundFreeStretchInfo.ItemInfo addNewItem() {
        // 添加新的item
        EditRound<RoundFreeStretchInfo> round = getRound();
        // The new item takes the round id, is filled from the view's current state and appended,
        // so currentItem returns it next as the last item.
        RoundFreeStretchInfo.ItemInfo item = new RoundFreeStretchInfo.ItemInfo(round.id);
        saveViewToItem(item);
        round.editInfo.addItemInfo(item);
        return item;
    }

    private void refreshEditState() {
        // The edit flag is recomputed before the pro tip is updated.
        needsFaceCheck = hasAdjustedArea();

        activity.updateProTip();
    }

    private void undoStep(RoundStep previous, RoundStep current) {
        // If the step now on top carries an image, detection reruns on it in the background;
        // otherwise the preview is refreshed. The reverted step's round then leaves the pool.
        if (current != null && current.roundImage != null) {
            detectAsync(current.roundImage.path, current.roundImage.width, current.roundImage.height);
        } else {
            refreshPreview();
            refreshPreview();
        }

        if (previous.round != null) {
            RoundPool.getInstance().deleteFreeStretchRound(previous.round.id);
        }

        previewController.postToRenderThread(() -> {
            // The work runs later on the render thread, so it stops if the activity is no longer
            // valid by then.
            if (isActivityInvalid()) return;
            int[] region = muscleRenderer.createFrontAdapter().getViewport();
            activity.getTransformer().setLayout(region[0], region[1], region[2], region[3], true);
            activity.refreshPreview(false);
        });
    }

    private void redoStep(RoundStep current) {
        if (current == null) return;

        if (current.round != null) {
            // The step's round goes back into the pool through instanceCopy, then detection and
            // the layout reset run as in undoStep.
            EditRound<RoundFreeStretchInfo> round = current.castEditRound();
            RoundPool.getInstance().addFreeStretchRound(round.instanceCopy());
        }

        if (current.roundImage != null) {
            detectAsync(current.roundImage.path, current.roundImage.width, current.roundImage.height);
        }

        previewController.postToRenderThread(() -> {
            if (isActivityInvalid()) return;
            int[] region = muscleRenderer.createFrontAdapter().getViewport();
            activity.getTransformer().setLayout(region[0], region[1], region[2], region[3], true);
            activity.refreshPreview(false);
        });
    }

    private void pushManualStep() {
        // The current round is snapshotted through instanceCopy; a null round is allowed, and
        // restoreStep treats it as a request to reset the round.
        EditRound<RoundFreeStretchInfo> r = RoundPool.getInstance().findFreeStretchRound(getCurrentId());
        if (r != null) r = r.instanceCopy();

        FuncStep step = new FuncStep(37, r, EditStatus.selectedBody);
        steps.push(step);

        refreshUndoState();
    }

    private boolean hasAdjustedArea() {
        if (VipManager.getInstance().isVip()) {
        }
        return false;
    }

    private void discardMatrices(boolean justPreview) {
        MatrixPool.getInstance().removeMatricesByRound(getCurrentId());
        // The layout reset on the render thread happens only when justPreview is true.
        if (!justPreview) return;
        if (muscleRenderer == null || muscleRenderer == null) return;

        previewController.postToRenderThread(() -> {
            int[] region = muscleRenderer.createFrontAdapter().getViewport();
            activity.getTransformer().setLayout(region[0], region[1], region[2], region[3], true);
        });
    }

    private void restoreAutoCircles() {
        float[] landmarks = FaceInfoCache.getInstance().getLandmarks(getCurrentId());

        // Nothing is done when a face is already cached; otherwise the state-0 failure overlay
        // opens and the stretch view is hidden behind it.
        if (landmarks != null && landmarks[0] > 0) {
            return;
        }
        guidePopup = createDetectOverlay(0);
        setStretchViewVisible(false);
    }

    private void releaseController() {
        if (muscleRenderer != null) {
            muscleRenderer.getDefineLayer().releaseLater();
        }
    }

    /**
     * Points the define layer at the current round id so its stretch matrices apply.
     */
    private void bindRoundId() {
        muscleRenderer.getDefineLayer().setStretchIndex(getCurrentId());
        muscleRenderer.getDefineLayer().setStretchIndex(getCurrentId());
    }

    private void releaseSeekBar() {
        super.removeSeekBar(seekBar);
        // Nulled so ensureSeekBar builds a fresh bar on the next enter.
        seekBar = null;
    }

    private void restoreStep(FuncStep step) {
        // A missing step or round resets the round; a step is applied only when its round id
        // matches the current round, and in every case the preview refreshes.
        if (step == null || step.round == null) {
            resetRound();
        } else if (getRound().id == step.round.id) {
            applyRoundInfo(step.castEditRound());
        }

        activity.refreshPreview(false);
    }

    private void applyRoundInfo(EditRound<RoundFreeStretchInfo> round) {
        // Looks up the live round in the pool by id, swaps its matrices in MatrixPool for the
        // step's matrices, then copies the step's item infos into it; the live round must exist,
        // since r is dereferenced.
        EditRound<RoundFreeStretchInfo> r = RoundPool.getInstance().findFreeStretchRound(round.id);
        MatrixPool.getInstance().removeMatrices(r.editInfo.getItemInfoMatrices());
        MatrixPool.getInstance().addMatrices(round.editInfo.getItemInfoMatrices());
        r.editInfo.updateItemInfos(round.editInfo.getItemInfos());
    }

    private void keepIndexes(List<?> list, List<Integer> indexes) {
        // Walks backward so removing by position does not shift entries not yet visited; for
        // example, [a,b,c,d] with indexes [1,3] removes position 2, then 0, leaving [b,d].
        for (int i = list.size() - 1; i >= 0; i--) {
            if (!indexes.contains(i)) {
                list.remove(i);
            }
        }
    }

    private void setStretchViewVisible(boolean visible) {
        if (stretchView != null) {
            // The view is marked layout-ready before each visibility change.
            stretchView.markLayoutReady();
            stretchView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private boolean dismissGuide() {
        // The stretch view is shown in every case; true is returned only when an overlay was open,
        // which onDetectRequested uses to skip starting detection.
        setStretchViewVisible(true);
        if (guidePopup != null) {
            guidePopup.dismiss();
            guidePopup = null;
            return true;
        }
        return false;
    }

    private void logHeightDone() {
        EventLogger.logEvent("manlook_android_photo", "p_body_height_done", "1.1");

        boolean adjusted = false;
        // The done-with-edit event fires only if any item in the current round reports adjusted.
        for (RoundFreeStretchInfo.ItemInfo item : ((RoundFreeStretchInfo) getRound().editInfo).getItemInfos()) {
            if (item != null && item.adjusted()) {
                adjusted = true;
                break;
            }
        }

        if (adjusted) {
            EventLogger.logEvent("manlook_android_photo", "p_body_height_donewithedit", "1.1");
        }
    }

    private void logHeightSaved() {
        boolean edited = false;
        // Scans every stored round and stops at the first adjusted item; the check at the top of
        // the outer loop ends the scan once a round has set edited.
        for (EditRound<RoundFreeStretchInfo> round : RoundPool.getInstance().getFreeStretchEditRoundList()) {
            if (round == null || round.editInfo == null) continue;

            if (edited) break;
            for (RoundFreeStretchInfo.ItemInfo item : round.editInfo.getItemInfos()) {
                if (item != null && item.adjusted()) {
                    edited = true;
                    break;
                }
            }
        }

        if (edited) {
            EventLogger.logEvent("manlook_android_photo", "p_savewith_body_height", "1.1");
        }
    }

    // 刷新自动识别按钮图标
    private void refreshAutoMenu() {
        MenuBean auto = getAutoMenu();
        if (auto == null) return;

        boolean showOff = shouldShowAutoHint();
        // When faces exist but no auto circle lies inside the band, the off icon is forced even if
        // autoOn is true.
        if (showOff) {
            auto.iconId = R.drawable.tall_icon_auto_off;
            notifyMenuChanged();
        } else {
            // 里面调用 notifyMenuChanged
            refreshAutoIcon();
        }
    }

    private void setAutoOn(boolean autoOn) {
        this.autoOn = autoOn;
        // refreshAutoIcon does nothing until the stretch view exists.
        refreshAutoIcon();
        if (stretchView != null) stretchView.setAutoOn(autoOn);
    }

    private void checkAutoAvailable() {
        float[] landmarks = FaceInfoCache.getInstance().getLandmarks(getCurrentId());
        // This only ever turns auto off when no face is cached; it never turns it back on.
        if (landmarks == null || landmarks[0] <= 0) {
            // 人脸识别失败
            setAutoOn(false);
        }
    }

    private void setCanTouch(boolean canTouch) {
        if (stretchView != null) stretchView.setCanTouch(canTouch);
    }

    private void setManualMode(int mode) {
        manualMode = mode;

        // Modes outside 0 to 3 are stored but leave the icon and label unchanged.
        if (menuBeans.size() != 2) return;

        MenuBean manual = menuBeans.get(1);
        if (manual == null) return;

        switch (mode) {
            case 0:
                manual.iconId = R.drawable.stretch_manual_close;
                manual.name = getString(R.string.menu_free_stretch_manual);
                notifyMenuChanged();
                break;
            case 1:
                manual.iconId = R.drawable.tall_icon_1head;
                manual.name = getString(R.string.menu_free_stretch_manual_one);
                notifyMenuChanged();
                break;
            case 2:
                manual.iconId = R.drawable.tall_icon_2head;
                manual.name = getString(R.string.menu_free_stretch_manual_two);
                notifyMenuChanged();
                break;
            case 3:
                manual.iconId = R.drawable.tall_icon_3head;
                manual.name = getString(R.string.menu_free_stretch_manual_three);
                notifyMenuChanged();
                break;
        }
    }

    private void ensureSeekBar() {
        if (seekBar == null) {
            // Created once per visible session, added through the base class and wired to
            // seekBarListener.
            seekBar = new AdjustSeekBar(activity, null, true, true);
            super.addSeekBar(seekBar);
            seekBar.setSeekBarListener(seekBarListener);
        }
    }

    private void ensureStretchView() {
        if (stretchView == null) {
            // 初始化ManualAdjustView
            stretchView = new ManualAdjustView(activity);
            // Both -1 values are MATCH_PARENT, so the view fills the control layout.
            FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(-1, -1);
            // The view starts GONE; onEnter shows it through setStretchViewVisible.
            stretchView.setVisibility(View.GONE);
            activity.getControlLayout().addView(stretchView, vlp);

            Size s = previewController.getOriginalSize();
            stretchView.setViewBounds(activity.getControlLayout().getWidth(), activity.getControlLayout().getHeight(), s.getWidth(), s.getHeight());
            stretchView.setVertical(isVertical);
            stretchView.setControlListener(controlListener);
        } else {
            // On each call the bounds are recomputed from the control layout size and the original
            // image size.
            Size s = previewController.getOriginalSize();
            stretchView.setViewBounds(activity.getControlLayout().getWidth(), activity.getControlLayout().getHeight(), s.getWidth(), s.getHeight());
        }
    }

    /**
     * 修改缩放比例，同时更新矩阵和局部网格
     */
    private void applyScale(float strength) {
        if (muscleRenderer == null) return;

        RoundFreeStretchInfo.ItemInfo item = currentItem();
        // The strength is progress divided by max, so 30 of 100 stores 0.3 before the matrix is
        // rebuilt.
        item.scale = strength;
        updateMatrixScale();
        activity.updateProTip();
        refreshEditState();
    }

    private void syncStretchView() {
        RoundFreeStretchInfo.ItemInfo item = currentItem();
        // When not edited, the view returns to its initial rect; otherwise it gets the item's
        // direction, its saved normalized size and its show rect.
        if (!isEdited()) {
            if (stretchView != null) stretchView.restoreInitialRect();
            return;
        }

        RectF rect = new RectF(item.showLeft, item.showTop, item.showRight, item.showBottom);
        if (stretchView != null) {
            setVertical(item.isVertical);
            stretchView.setRectScaled(item.adjustWidth, item.adjustHeight, rect);
        }
    }

    /**
     * 对 stretchView 各项参数进行记录，用于矩阵效果的应用
     */
    private void saveViewToItem(RoundFreeStretchInfo.ItemInfo item) {
        if (item != null && stretchView != null) {
            // The band edges are normalized values taken from the view's line rect; the manual
            // circles and the show rect are saved with them.
            item.isVertical = isVertical;

            RectF r = stretchView.getLineNormalizeRectF();
            item.left = r.left;
            item.right = r.right;
            item.top = r.top;
            item.bottom = r.bottom;

            item.updateManualCircles(stretchView.getManualCenters(), stretchView.getManualRadiis());

            saveShowRect(item);

            if (autoOn) {
                // Only the faces whose indexes the view reports are kept, and the same filter runs
                // on radii, centers and contours so the three lists stay aligned by position.
                List<Integer> indexes = stretchView.getAutoFaceIndexs();

                ArrayList radii = new ArrayList<>(faceProtectHelper.getRadii());
                ArrayList centers = new ArrayList<>(faceProtectHelper.getCenters());
                ArrayList contours = new ArrayList<>(faceProtectHelper.getContours());

                keepIndexes(radii, indexes);
                keepIndexes(centers, indexes);
                keepIndexes(contours, indexes);

                item.updateAutoProtect(radii, centers, contours);
            } else {
                item.clearAutoProtect();
            }
        }
    }

    /**
     * 对 stretchView 的矩形大小进行记录，用于对view的还原
     */
    private void saveShowRect(RoundFreeStretchInfo.ItemInfo item) {
        if (item != null && stretchView != null) {
            // Index 0 is the normalized width and index 1 the height; the show rect equals the
            // band rect at save time.
            float[] size = stretchView.getNormalizeSize();
            item.adjustWidth = size[0];
            item.adjustHeight = size[1];

            RectF r = stretchView.getLineNormalizeRectF();
            item.showLeft = r.left;
            item.showRight = r.right;
            item.showTop = r.top;
            item.showBottom = r.bottom;
        }
    }

    private void refreshAutoIcon() {
        MenuBean auto = getAutoMenu();
        if (auto == null || stretchView == null) return;

        if (autoOn) {
            auto.iconId = R.drawable.tall_icon_auto_on;
        } else {
            auto.iconId = R.drawable.tall_icon_auto_off;
        }
        notifyMenuChanged();
    }

    private void updateMatrixScale() {
        if (muscleRenderer == null || stretchView == null) return;

        RoundFreeStretchInfo.ItemInfo item = currentItem();
        // The matrix is looked up by the item id; if it is missing, the item's own matrix is
        // registered and used.
        RoundBaseInfo.EditMatrix em = MatrixPool.getInstance().getMatrixById(item.id);
        if (em == null) {
            em = item.matrix;
            MatrixPool.getInstance().addMatrix(item.matrix);
        }


        // Holds the x and y scale, followed by the fitted stretched width and height in pixels.
        float[] size = computeAdjustScale(item);

        // The scale pivots on the centre of the control layout.
        float cx = activity.getControlLayout().getWidth() * 0.5F;
        float cy = activity.getControlLayout().getHeight() * 0.5F;
        em.matrix.setScale(size[0], size[1], cx, cy);
        activity.refreshPreview(false);

        if (stretchView != null) {
            RectF to = computeShowRect(item);
            // The view's rect is set to the stretched show rect, inside an area of the fitted size
            // truncated to int.
            stretchView.setRectInArea((int)size[2], (int)size[3], to);
        }
    }


    // 根据adjustScale计算出真实拉伸缩放后的大小
    private float[] computeAdjustScale(RoundFreeStretchInfo.ItemInfo item) {
        Size s = previewController.getViewport();


        // The source size is taken from the transform floats: indices 2 minus 0 give the width and
        // 5 minus 1 the height, each truncated to int.
        float[] source = activity.getTransformFloats(item.matrix.id);

        Size ss = new Size((int) (source[2] - source[0]), (int) (source[5] - source[1]));
        float[] adjustScale = computeNormalizedSize(item, ss);

        // 原始目标大小宽高比
        float adjustW = adjustScale[0];
        float adjustH = adjustScale[1];

        // The source ratio and the stretched ratio are each fitted into the viewport, and the
        // scale is the ratio of the fitted rects; for example, fitted widths of 400 and 500 give
        // an x scale of 0.8.
        float sourceRatio = (float) ss.getWidth() / ss.getHeight();
        Rect sourceScale = FloatUtils.fitRect(s.getWidth(), s.getHeight(), sourceRatio);
        Rect adjustWidthScale = FloatUtils.fitRect(s.getWidth(), s.getHeight(), adjustW / adjustH);

        return new float[]{
                (float) adjustWidthScale.width() / sourceScale.width(),
                (float) adjustWidthScale.height() / sourceScale.height(),
                adjustWidthScale.width(),
                adjustWidthScale.height()};
    }

    /**
     * 获取拉伸后的矩形，对应showRect
     */
    private RectF computeShowRect(RoundFreeStretchInfo.ItemInfo item) {
        float[] source = activity.getTransformFloats(item.matrix.id);
        Size ss = new Size((int) (source[2] - source[0]), (int) (source[5] - source[1]));
        float[] adjustW = computeNormalizedSize(item, ss);

        // Margins outside the band shrink by source size over stretched size. With left 0.2 and
        // right 0.8, a 1000 px width stretched to 1250 px gives left 0.2×1000/1250 = 0.16 and
        // right 1 − 0.2×0.8 = 0.84.
        float adjustLeft = item.left * ss.getWidth() / adjustW[0];
        float adjustRight = 1 - (1 - item.right) * ss.getWidth() / adjustW[0];
        float adjustTop = item.top * ss.getHeight() / adjustW[1];
        float adjustBottom = 1 - (1 - item.bottom) * ss.getHeight() / adjustW[1];
        return new RectF(adjustLeft, adjustTop, adjustRight, adjustBottom);
    }

    private float[] computeNormalizedSize(RoundFreeStretchInfo.ItemInfo item, Size bitmap) {
        MeshShape shape = new MeshShape();
        // The band edges and direction come from the item, the strength from its scale, and the
        // input from the source size in pixels.
        shape.vertical = item.isVertical;
        shape.left = item.left;
        shape.right = item.right;
        shape.top = item.top;
        shape.bottom = item.bottom;

        stretchCalculator.setShape(shape);
        stretchCalculator.setStrength(item.scale);
        stretchCalculator.setInputSize(bitmap.getWidth(), bitmap.getHeight());
        stretchCalculator.update();

        // The output size is valid only after update() has run with the settings above.
        Size s = stretchCalculator.getOutputSize();
        return new float[]{s.getWidth(), s.getHeight()};
    }

    private void updateFaceProtect() {
        if (muscleRenderer == null) return;

        float[] landmarks = FaceInfoCache.getInstance().getLandmarks(getCurrentId());
        Size input = previewController.getOriginalSize();
        // The protect shapes are built in the original image's pixel space, matching the size
        // given to the stretch view.
        faceProtectHelper.build(landmarks, input.getWidth(), input.getHeight());
    }

    private void finishAdjust(boolean finish) {
        RoundFreeStretchInfo.ItemInfo item = currentItem();

        // With finish true and an adjusted item, protection is rebuilt and a new item is appended
        // so later edits start fresh; false, passed when tracking starts, does nothing.
        if (finish && item.adjusted()) {
            updateFaceProtect();
            addNewItem(); // 保存编辑的 view 状态
            resetSeekBar();
        }
    }

    private void resetSeekBar() {
        seekBar.setVisibility(View.INVISIBLE);
        seekBar.setVisibility(View.VISIBLE);
        // The bar position comes from the current item's scale; for example, a scale of 0.25 with
        // a max of 100 gives progress 25.
        int p = (int) (currentItem().scale * seekBar.getMax());
        seekBar.setProgress(p);
    }

    private void showAutoCircles() {
        if (stretchView == null) return;
        float[] detect = FaceInfoCache.getInstance().getLandmarks(getCurrentId());
        // The cached landmarks become scaled rects that the view draws as auto circles.
        RectF[] rects = FaceLandmarks.getScaledRects(detect);
        stretchView.setAutoCircleRectFs(rects);
    }

    private boolean shouldShowAutoHint() {
        if (stretchView == null) return false;

        // True only when a face exists and no auto circle lies inside the stretch band.
        boolean inside = stretchView.hasAutoCircleInside();
        float[] landmarks = FaceInfoCache.getInstance().getLandmarks(getCurrentId());
        // 有人脸且圆圈显示出现在缩放框外
        return landmarks != null && landmarks[0] > 0 && !inside;
    }

    private void notifyMenuChanged() {
        if (menuAdapter != null) menuAdapter.notifyDataSetChanged();
    }

    private MenuBean getAutoMenu() {
        if (menuBeans.size() != 2) return null;

        return menuBeans.get(0);
    }

    private RoundFreeStretchInfo.ItemInfo currentItem() {
        // Returns the round's last item, or appends a new one when none exists, so the result is
        // never null.
        RoundFreeStretchInfo.ItemInfo item = ((RoundFreeStretchInfo) getRound().editInfo).findLastItemInfo();
        if (item == null) item = addNewItem();
        return item;
    }

    private final SingleSelectAdapter.SelectInterceptor<MenuBean> menuClickListener = (position, item, hasSelected) -> {
        if (item == null) return true;

        // Clicks are dispatched on the item id, either to the detection request or to the manual
        // toggle.
        switch (item.id) {
            case 3001:
                onDetectRequested();
                return true;

            case 3002:
                onManualToggle();
                return true;
        }

        return true;
    };

    private void onDetectRequested() {
        if (stretchView == null) return;

        float[] landmarks = FaceInfoCache.getInstance().getLandmarks(getCurrentId());
        boolean hasCircles = stretchView.hasAutoCircleInside();

        // 有人脸但不在拉伸区域内
        if (landmarks != null && landmarks[0] > 0 && !hasCircles) {
            refreshAutoMenu();
            showTipText(true, activity.getString(R.string.free_stretch_no_face_in_reshaping_area));
            return;
        }

        // 如果不是人脸或者是人脸但有人在拉伸区域内，则切换自动按钮的选择状态
        setAutoOn(!autoOn);

        if (!dismissGuide()) {
            startAutoDetect();
        }

        // 手动检测过人脸则更新自动按钮状态
        checkAutoAvailable();

        saveViewToItem(currentItem());
    }

    private void onManualToggle() {
        // A pending auto request is dropped, and any open overlay closes before circles change.
        autoPending = false;

        dismissGuide();
        checkAutoAvailable();

        if (stretchView == null) return;

        switch (manualMode) {
            case 0:
                // Mode 0 needs room for a centre circle; on success the previous adjusted item is
                // closed first so the circles go to a new item, and on failure a tip is shown and
                // the mode stays at 0.
                if (stretchView.addCenterCircle()) {
                    finishAdjust(true);
                    setManualMode(1);
                    saveViewToItem(currentItem());
                } else {
                    showTipText(true, activity.getString(R.string.free_stretch_no_space_for_manual));
                }
                break;

            case 1:
                if (stretchView.addNeighborCircle()) {
                    setManualMode(2);
                    saveViewToItem(currentItem());
                }
                break;

            case 2:
                if (stretchView.addOppositeNeighborCircle()) {
                    setManualMode(3);
                    saveViewToItem(currentItem());
                }
                break;

            case 3:
                // Mode 3 clears the circles and goes back to 0, so the next press starts over with
                // a centre circle.
                stretchView.clearCircles(true);
                setManualMode(0);
                break;
        }
    }

    private void startAutoDetect() {
        autoPending = false;
        // With auto off nothing happens. With no cached face, detection runs and the pending flag
        // marks it as requested; with a face, the auto circles flash for 300 ms.
        if (!autoOn) return;
        float[] landmarks = FaceInfoCache.getInstance().getLandmarks(getCurrentId());
        if (landmarks == null || landmarks[0] <= 0) {
            autoPending = true;
            detect(0);
        } else {
            if (stretchView != null) {
                stretchView.setShowAutoCircle(true);
                ThreadUtils.postDelayed(() -> {
                    stretchView.setShowAutoCircle(false);
                }, 300L);
            }
        }
    }

    private final ManualAdjustView.ControlListener controlListener = new ManualAdjustView.ControlListener() {

        @Override
        public void onDragStart() {
            // Closing the previous adjusted item at drag start means the drag edits a new item;
            // drag end saves the view into that item and refreshes the auto icon.
            finishAdjust(true);
        }

        @Override
        public void onDragging() {

        }

        @Override
        public void onDragEnd() {
            finishAdjust(true);

            RoundFreeStretchInfo.ItemInfo item = currentItem();
            saveViewToItem(item);
            refreshAutoMenu();
        }
    };

    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // Changes that come too close together are dropped; onTrackingStopped applies the
                // final value anyway.
                if (FrameRateLimiter.isFrameTooSoon()) return;
                applyScale((float) progress / seekBar.getMax());
            }
        }

        @Override
        public void onTrackingStarted(AdjustSeekBar bar) {
            // During a drag, touch on the view is disabled and the band line and circles are
            // hidden; finishAdjust(false) does nothing here.
            setCanTouch(false);

            finishAdjust(false);

            if (stretchView != null) {
                stretchView.setShowLine(false);
                stretchView.setShowManualCircle(false);
                stretchView.clearCircles(false);
            }
        }

        @Override
        public void onTrackingStopped(AdjustSeekBar seekBar) {
            setCanTouch(true);

            // The final progress is applied again in case the limiter dropped it, then the show
            // rect is saved, an undo step is pushed and detection reruns in state 0.
            applyScale((float) seekBar.getProgress() / seekBar.getMax());

            setManualMode(0);

            if (stretchView != null) {
                stretchView.setShowLine(true);
                stretchView.setShowManualCircle(true);
            }

            RoundFreeStretchInfo.ItemInfo item = currentItem();
            saveShowRect(item);

            pushManualStep();

            detect(0);
        }
    };
}
