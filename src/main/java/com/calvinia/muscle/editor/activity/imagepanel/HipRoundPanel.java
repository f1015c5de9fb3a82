/*
 * Runs the hip edit panel, where a menu chooses between an auto adjustment and a manual one. The
 * auto adjustment keeps an intensity per selected body in RoundHipInfo.AutoInfo. The manual one
 * keeps the ManualTransformView position and intensity in RoundHipInfo.ManualInfo. Both sit in the
 * EditRound that RoundPool holds for the current id, so the seek bar, the control view, undo/redo
 * and the renderer all read and write one round. Each finished drag, control move or body switch
 * pushes a FuncStep carrying the round's instanceCopy and the selected body; undo and redo merge
 * that back into the pool, then resync the seek bar, menu and control view. onEnter builds the
 * seek bar and control view and onExit drops them, so helpers that touch intensitySeekBar without
 * a null check depend on being called between the two.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import com.calvinia.muscle.editor.manager.TutorialManager;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.collection.ArraySet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.calvinia.muscle.editor.adapter.MenuListAdapter;
import com.calvinia.muscle.editor.adapter.SingleSelectAdapter;
import com.calvinia.muscle.editor.agreement.MenuFactory;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.binding.PanelEditHipBinding;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.detect2.FaceInfoCache;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.RoundHipInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.manualadjust.ManualTransformView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The RoundHipInfo type argument ties the base panel's round handling to hip rounds;
 * createEditRound, releaseRound and the step callbacks route them through RoundPool's hip list.
 */
public class HipRoundPanel extends FaceBodyEditPanel<RoundHipInfo> {

    private MenuListAdapter menuAdapter;
    private List<MenuBean> menuBeans;
    /**
     * Set only by menuSelectListener; while it is null, refreshIntensity hides the seek bar and
     * setIntensity does nothing.
     */
    private MenuBean selectedMenu;
    private AdjustSeekBar intensitySeekBar; // 调整强度
    private ManualTransformView hipControlView;// 臀部控制点
    private SmartRecyclerView menuRecycler; // 菜单列表
    /**
     * Recomputed from updateMenuUsed on every refreshMenu call and returned by isEdited.
     */
    private boolean hasEdits; // 是否可以保存（是否做过修改）

    /**
     * Runs on each menu tap. For id 2010 it first shows the detection guide and folds an adjusted
     * ManualInfo into a new entry, then syncs the seek bar, the multi-person icon and the control
     * view's visibility to the chosen menu.
     */
    private final SingleSelectAdapter.SelectInterceptor<MenuBean> menuSelectListener = (index, data, self)->{
        selectedMenu = data;
        if(data.id == 2010){
            showGuideIfNeeded();
            commitManualIfAdjusted();
        }
        refreshIntensity();
        updateTipView();
        updateHipVisibility();
        return true;
    };

    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onTrackingStarted(AdjustSeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Progress is normalised by the bar's max and written to both sides of the active
            // info; for example 30 of a max of 100 gives 0.3.
            setIntensity(progress / (float) seekBar.getMax()) ;
        }

        @Override
        public void onTrackingStopped(AdjustSeekBar seekBar) {
            // The step is pushed only when the drag ends, so one drag makes one undo step rather
            // than one per progress change.
            pushHipStep();
            refreshMenu();
        }
    };

    private final ManualTransformView.ControlListener controlListener = new ManualTransformView.ControlListener() {
        @Override
        public void onControlStart() {
            // If the last ManualInfo already holds an adjustment, a new one seeded from the
            // current control position is added before the move starts, so each move edits its own
            // entry.
            commitManualIfAdjusted();
        }

        @Override
        public void onControlChange() {

        }

        @Override
        public void onControlEnd() {
            // The position is copied into the manual info before the step is pushed, so the round
            // stored in the step includes the finished move.
            saveButtPos();
            pushHipStep();
        }
    };

    public HipRoundPanel(ImageEditActivity activity) {
        super(activity);
    }

    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup root) {
        return PanelEditHipBinding.inflate(inflater, root, false);
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        // Must come before initMenu, which uses menuRecycler to attach the adapter.
        bindViews();
        initMenu();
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
    protected String getFailText(int content) {
        return getString(R.string.no_body_tip);
    }

    @Override
    protected void onEnter() {
        super.onEnter();
        // The seek bar and control view are built here before selectAutoMenu, because the
        // selection listener calls refreshIntensity, which dereferences intensitySeekBar without a
        // null check.
        initSeekBar();
        initHipView();
        setMultiToggleMode(1);
        refreshUndoState();
        refreshEditState();
        selectAutoMenu();
        detect(1);
        // 显示臀部教程
        applyTutorial(Tutorials.HIP);
    }

    @Override
    public void onVipChanged() {
        // Menu state depends on menuBeans and the adapter, which only exist after onViewCreated.
        if(isViewCreated()){
            refreshMenu();
        }
    }

    @Override
    protected void onExit() {
        super.onExit();
        // Seek bar and control view are discarded on each exit; the next onEnter builds fresh ones
        // through the null guards in initSeekBar and initHipView.
        releaseSeekBar();
        removeHipView();
        // 更新预览和菜单状态
        refreshMenu();
        refreshEditState();
        muscleRenderer.getBackLayer().setHipIndex(-1);
    }

    @Override
    public void onPause() {
        // Pause and resume are ignored while the panel is hidden. When it is shown, the control
        // view's current position is flushed into the manual info and a render is requested.
        if(!isVisible()){
            return;
        }
        if(hipControlView != null){
            saveButtPos();
        }
    }

    @Override
    public void onResume() {
        if(!isVisible()){
            return;
        }
        if(hipControlView != null){
            saveButtPos();
        }
    }

    @Override
    public void onGestureStart() {
        // Gestures on the canvas seal an adjusted manual entry at both ends, so later control
        // moves start a new ManualInfo.
        if(!isVisible()){
            return;
        }
        commitManualIfAdjusted();
    }

    @Override
    public void onGestureEnd() {
        if(!isVisible()){
            return;
        }
        commitManualIfAdjusted();
    }

    @Override
    protected void resetEdits() {
        super.resetEdits();
        EventLogger.logEvent("manlook_android_photo", "p_body_hip_back", "1.1.0");
    }

    @Override
    protected void beforeConfirm() {
        super.beforeConfirm();
        reportDoneEvents();
    }

    @Override
    protected void onAreaClick() {
        super.onAreaClick();
        // While selecting is true the body-selection tutorial is shown instead of the hip one.
        activity.showTutorial(TutorialManager.findTutorial(selecting ? Tutorials.BODIES : Tutorials.HIP));
    }

    @Override
    protected void onMultiToggle(boolean checked) {
        if(checked){
            // Unchecking clears any overlay and builds a new selection overlay from the contours
            // cached for the current id.
            resetMultiToggle();
        }else{
            float[] face = FaceInfoCache.getInstance().getContours(getCurrentId());
            dismissOverlay();
            createSelectionOverlay(1, face, true);
        }
    }

    @Override
    protected void onDetectResult(boolean success) {
        updateTipVisibility(); // 多人选择
        showGuideIfNeeded(); // 检测失败显示指引
    }

    @Override
    protected EditRound<RoundHipInfo> createEditRound(int id) {
        // The RoundHipInfo shares the round's id, and the round is registered in RoundPool right
        // away so findHipRound(id) finds it; releaseRound deletes it again.
        EditRound<RoundHipInfo> round = new EditRound<>(id);
        round.editInfo = new RoundHipInfo(id);
        RoundPool.getInstance().addHipRound(round);
        return round;
    }

    @Override
    protected void onSelectRect(int index) {
        // Negative indices and a tap on the body already selected are ignored, so no duplicate
        // step is pushed. A real switch is pushed as a step so undo can bring back the previous
        // body.
        if(index >= 0 && EditStatus.selectedBody != index){
            EditStatus.selectedBody = index;
            refreshIntensity();
            refreshMenu();
            // 保存切换人到步骤中，使得切换人可以被撤销
            pushHipStep();
        }
    }

    @Override
    protected void resetRound() {
        super.resetRound();
        // Without a control view there is no original position to return to, so only the base
        // reset runs.
        if(hipControlView == null){
            return;
        }
        // getManualInfo adds a ManualInfo if the round has none. Its position fields are then set
        // to the view's original position, while its intensities are left as they are.
        RoundHipInfo.ManualInfo info = getManualInfo();
        ManualTransformView.ButtPos pos = hipControlView.getOriginalPos();
        info.centerX = pos.xRatio;
        info.centerY = pos.yRatio;
        info.radian = pos.rotation;
        info.width= pos.widthRatio;
        info.height = pos.heightRatio;
    }

    @Override
    protected void releaseRound(int id) {
        RoundPool.getInstance().deleteHipRound(id);
    }

    @Override
    public void redo() {
        super.redo();
        // 执行重做
        applyStep(steps.next());
        // 还原后更新页面内容
        refreshUndoState();
        refreshMenu();
        refreshIntensity();
        // Moves the control view to the restored manual position without pushing another step.
        pushButtPosToView();
        requestRender();
    }

    @Override
    public void undo() {
        super.undo();
        // 执行撤销
        applyStep(steps.prev());
        // 还原后更新页面内容
        refreshUndoState();
        refreshMenu();
        refreshIntensity();
        pushButtPosToView();
        requestRender();
    }

    @Override
    public void onStepPushed(RoundStep step) {
        // Steps whose editType differs from this panel's getEditType value (13) belong to other
        // panels and are left alone.
        if(step.editType != 13){
            return;
        }
        redoRoundStep(step);
        // 重做时，刷新已用状态
        refreshMenu();
    }

    @Override
    public void onStepReverted(RoundStep undo, RoundStep redo) {
        // The same edit-type filter as onStepPushed; only hip steps are reverted here.
        if(undo.editType != 13){
            return;
        }
        undoRoundStep(undo, redo);
        // 撤销时，刷新已用状态
        refreshMenu();
    }

    @Override
    public boolean isEdited() {
        return hasEdits;
    }

    @Override
    public int getEditType() {
        return 13;
    }

    @Override
    public void onTouch(MotionEvent event) {
        // On press and on release the guide lines are recomputed. While a finger is down the back
        // layer's hip index is set to -1, and on release it is set back to the current id.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            updateGuideLines();
            muscleRenderer.getBackLayer().setHipIndex(-1);
        }else if(event.getAction() == MotionEvent.ACTION_UP){
            updateGuideLines();
            muscleRenderer.getBackLayer().setHipIndex(getCurrentId());
        }
    }

    @Override
    public void onSaveEnd() {
        super.onSaveEnd();
        if(isViewCreated()){
            reportSaveEvents();
        }
    }

    @Override
    public void onPurchased(String folder) {
        super.onPurchased(folder);
        Set<String> done = new HashSet<>();
        if(isVisible()){
            List<EditRound<RoundHipInfo>> hips = RoundPool.getInstance().getHipRoundList();
            for(EditRound<RoundHipInfo> round : hips){
            }
        }
        for(String event : done){
            EventLogger.logEvent("manlook_android_photo", event, "1.1");
        }
    }

    protected PanelEditHipBinding getBinding(){
        // The cast holds because createBinding always inflates PanelEditHipBinding.
        return (PanelEditHipBinding) binding;
    }

    private void initSeekBar(){
        // The guard stops a repeat onEnter from adding a second bar; releaseSeekBar nulls the
        // field so the next enter builds a new one.
        if(intensitySeekBar == null){
            intensitySeekBar = new AdjustSeekBar(activity, null, true, true);
            super.addSeekBar(intensitySeekBar);
            intensitySeekBar.setSeekBarListener(seekBarListener);
        }
    }

    private void releaseSeekBar(){
        super.removeSeekBar(intensitySeekBar);
        intensitySeekBar = null;
    }

    /**
     * 更新调整的强度
     */
    private void refreshIntensity(){
        // Only leftIntensity is read, because setIntensity writes the same value to both sides.
        // With 0.45 and a max of 100 the progress is 45, and the int cast truncates any fraction.
        // In auto mode this can add an AutoInfo for the selected body just by refreshing the bar.
        if(selectedMenu == null){
            intensitySeekBar.setVisibility(View.INVISIBLE);
        }else{
            intensitySeekBar.setVisibility(View.VISIBLE);
            if(selectedMenu.id == 2011){
                RoundHipInfo.ManualInfo info = getManualInfo();
                int progress = (int)(info.leftIntensity * intensitySeekBar.getMax());
                intensitySeekBar.setProgressInternal(progress, false);
            }else{
                RoundHipInfo.AutoInfo info = findOrCreateAutoInfo();
                int progress = (int)(info.leftIntensity * intensitySeekBar.getMax());
                intensitySeekBar.setProgressInternal(progress, false);
            }
        }
    }

    // 调节强度
    private void setIntensity(float intensity){
        // With id 2011 the manual info is changed, otherwise the AutoInfo for
        // EditStatus.selectedBody. Only a render is requested here; the step is pushed when
        // tracking stops.
        if(selectedMenu == null){
            return;
        }
        if(selectedMenu.id == 2011){
            RoundHipInfo.ManualInfo info = getManualInfo();
            info.leftIntensity = intensity;
            info.rightIntensity = intensity;
        }else {
            RoundHipInfo.AutoInfo info = findOrCreateAutoInfo();
            info.leftIntensity = intensity;
            info.rightIntensity = intensity;
        }
        requestRender();
    }

    private void initHipView(){
        if(hipControlView == null){
            // The view takes the control layout's current width and height, so that layout must
            // already be measured for the size to be non-zero.
            FrameLayout frameLayout = activity.getControlLayout();
            Size size = new Size(frameLayout.getWidth(), frameLayout.getHeight());
            hipControlView = new ManualTransformView(activity);
            hipControlView.setTransformHelper(activity.getTransformer());
            hipControlView.loadIcons();
            hipControlView.initFromView();
            frameLayout.addView(hipControlView, new FrameLayout.LayoutParams(size.getWidth(), size.getHeight()));
            // Starts invisible; updateHipVisibility shows it only while menu 2011 is selected.
            hipControlView.setVisibility(View.INVISIBLE);
            hipControlView.setOnControlListener(controlListener);
        }
    }

    private void removeHipView(){
        if(hipControlView != null){
            // Nulling the field makes initHipView build a new view on the next enter, and makes
            // the null checks in the other methods skip the control view.
            activity.getControlLayout().removeView(hipControlView);
            hipControlView = null;
        }
    }

    private void initMenu(){
        // Filled by MenuFactory.addHipMenus; the adapter shows this same list, so updateMenuUsed's
        // used flags appear after notifyDataSetChanged.
        menuBeans = new ArrayList<>(2);
        MenuFactory.addHipMenus(menuBeans);
        menuAdapter = new MenuListAdapter();
        menuAdapter.setData(menuBeans);
        menuAdapter.setShowPro(true);
        menuAdapter.setEqualWidth(true);
        menuAdapter.setInterceptor(menuSelectListener);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        menuRecycler.setLayoutManager(layoutManager);
        ((SimpleItemAnimator) menuRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        menuRecycler.setAdapter(menuAdapter);
    }

    private void bindViews(){
        menuRecycler = getBinding().menusRecycler;
    }

    /**
     * 选中自动调整
     */
    private void selectAutoMenu(){
        if(menuAdapter != null){
            // Does nothing if called before initMenu has created the adapter.
            menuAdapter.selectById(2010);
        }
    }

    /**
     * 提交手动调整的位置信息
     */
    private void commitManualIfAdjusted(){
        // An unadjusted last ManualInfo is kept and reused. An adjusted one is left as it stands,
        // and a new entry seeded from the current control position takes later changes, so the
        // seek bar is re-read from it.
        if(getManualInfo().adjusted()){
            createManualInfo();
            refreshIntensity();
        }
    }

    private RoundHipInfo.AutoInfo findOrCreateAutoInfo(){
        // One AutoInfo per targetIndex. It is created on first use for EditStatus.selectedBody and
        // stored on the current round, so later calls for the same body find it through
        // findAutoInfo.
        EditRound<RoundHipInfo> round = getRound();
        RoundHipInfo.AutoInfo autoInfo = round.editInfo.findAutoInfo(EditStatus.selectedBody);
        if(autoInfo == null){
            autoInfo = new RoundHipInfo.AutoInfo();
            autoInfo.targetIndex = EditStatus.selectedBody;
            round.editInfo.addAutoInfo(autoInfo);
        }
        return autoInfo;
    }

    private RoundHipInfo.ManualInfo createManualInfo(){
        EditRound<RoundHipInfo> round = getRound();
        RoundHipInfo.ManualInfo manualInfo = new RoundHipInfo.ManualInfo();
        // If the control view or renderer is missing, the new info keeps its default position
        // fields.
        copyButtPos(manualInfo);
        round.editInfo.addManualInfo(manualInfo);
        return manualInfo;
    }

    private void copyButtPos(RoundHipInfo.ManualInfo info){
        // The field is read once into a local, and the null check and reads below use that local.
        ManualTransformView hipControlView = this.hipControlView;
        if(hipControlView == null || muscleRenderer == null){
            return;
        }
        ManualTransformView.ButtPos buttPos = hipControlView.getButtPos();
        info.centerX = buttPos.xRatio;
        info.centerY = buttPos.yRatio;
        info.width = buttPos.widthRatio;
        info.height = buttPos.heightRatio;
        info.radian = buttPos.rotation;
    }

    /**
     * 保存位置
     */
    private void saveButtPos(){
        // getManualInfo may first add an entry, so this always has a target to write the view
        // position into.
        copyButtPos(getManualInfo());
        requestRender();
    }

    /**
     * 把当前手动调整信息同步到控制视图，不会生成新的step
     */
    private void pushButtPosToView(){
        if(hipControlView == null){
            return;
        }
        RoundHipInfo.ManualInfo manualInfo = getManualInfo();
        ManualTransformView.ButtPos buttPos = new ManualTransformView.ButtPos();
        buttPos.xRatio = manualInfo.centerX;
        buttPos.yRatio = manualInfo.centerY;
        buttPos.rotation = manualInfo.radian;
        buttPos.widthRatio = manualInfo.width;
        buttPos.heightRatio = manualInfo.height;
        hipControlView.setButtPos(buttPos);
    }

    private RoundHipInfo.ManualInfo getManualInfo(){
        EditRound<RoundHipInfo> round = getRound();
        // If the round has no manual info yet one is created, so callers never get null.
        // createManualInfo uses getRound directly, so the two do not call each other in a loop.
        RoundHipInfo.ManualInfo manualInfo = round.editInfo.findLastManualInfo();
        if(manualInfo == null){
            manualInfo = createManualInfo();
        }
        return manualInfo;
    }

    /**
     * 执行撤销或者重做
     */
    private void applyStep(FuncStep step){
        // The body is restored first so the merge and later refreshes use the step's person. A
        // null step, or one with no round, means the starting state, so the round is reset instead
        // of merged.
        restoreBody(step); // 恢复选中的人
        if(step != null && step.round != null){
            mergeRoundInfos(step.castEditRound());
        }else{
            resetRound();
        }
    }

    /**
     * 重做会走到这里
     */
    private void redoRoundStep(RoundStep step){
        // A step with a round puts its instanceCopy into the pool; a step with an image also
        // re-runs detection on that image's path and size.
        if(step.round != null){
            EditRound<RoundHipInfo> round = step.castEditRound();
            RoundPool.getInstance().addHipRound(round.instanceCopy());
        }
        RoundStep.RoundImage roundImage = step.roundImage;
        if(roundImage != null){
            detectAsync(roundImage.path, roundImage.width, roundImage.height);
        }
    }

    private void undoRoundStep(RoundStep undo, RoundStep redo){
        // Detection re-runs on the redo step's image when there is one, otherwise the round is
        // reset. The undone step's round id is then removed from the pool, which reverses the add
        // done in redoRoundStep.
        if(redo != null && redo.roundImage != null){
            RoundStep.RoundImage roundImage = redo.roundImage;
            detectAsync(roundImage.path, roundImage.width, roundImage.height);
        }else{
            resetRound();
        }
        if(undo.round != null){
            RoundPool.getInstance().deleteHipRound(undo.round.id);
        }
    }

    /**
     * 只更新臀部的调整信息到RoundPool
     */
    private void mergeRoundInfos(EditRound<RoundHipInfo> round){
        // Only the auto and manual info lists are written into the pooled round, which keeps its
        // identity. A round with the step's id is expected to be in the pool.
        EditRound roundInPool = RoundPool.getInstance().findHipRound(round.id);
        ((RoundHipInfo) roundInPool.editInfo).updateAutoInfos(round.editInfo.autoInfos);
        ((RoundHipInfo) roundInPool.editInfo).updateManualInfos(round.editInfo.manualInfos);
    }

    private void refreshEditState(){
        muscleRenderer.getBackLayer().setHipIndex(getCurrentId());
    }

    /**
     * 更新菜单的使用状态
     */
    private boolean updateMenuUsed(){
        // The auto menu (2010) counts as used when the current round has an adjusted AutoInfo for
        // the selected body. Every other menu counts as used when any ManualInfo of the current
        // round is adjusted, whichever body is selected.
        if(menuBeans == null){
            return false;
        }
        List<EditRound<RoundHipInfo>> rounds = RoundPool.getInstance().getHipRoundList();
        List<RoundHipInfo.AutoInfo> autoList = new ArrayList<>();
        List<RoundHipInfo.ManualInfo> manualList = new ArrayList<>();
        List<RoundHipInfo.AutoInfo> autoInfos = new ArrayList<>();
        for(EditRound<RoundHipInfo> round : rounds){
            autoList.addAll(round.editInfo.autoInfos);
            if(round.id == getCurrentId()){
                manualList.addAll(round.editInfo.manualInfos);
                autoInfos.addAll(round.editInfo.autoInfos);
            }
        }
        for(MenuBean bean : menuBeans){
            // Cleared first, so a menu whose check finds nothing ends up unmarked.
            bean.used = false;
            if(bean.id != 2010){
                // 当前人 有 调整中使用manual
                for(RoundHipInfo.ManualInfo manualInfo : manualList){
                    if(manualInfo.adjusted()){
                        bean.used = true;
                        if(bean.pro){
                            // 打点
                            String tag = bean.innerName;
                        }
                        break;
                    }
                }
            }else{
                // 当前人 有调整记录 调整中使用auto
                for(RoundHipInfo.AutoInfo auto : autoInfos){
                    if(auto.targetIndex == EditStatus.selectedBody && auto.adjusted()){
                        bean.used = true;
                        if(bean.pro){
                            // 打点
                            String tag = bean.innerName;
                        }
                        break;
                    }
                }
            }
        }
        return false;
    }

    private void refreshMenu(){
        // The used flags and the pro tip are updated even while hidden; only the adapter redraw is
        // skipped when the panel is not visible.
        hasEdits = updateMenuUsed();
        activity.updateProTip();
        if(menuAdapter != null){
            if(!isVisible()){
                return;
            }
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 更新提示文本 显示/隐藏
     */
    private void updateTipView(){
        // The multi-person icon shows only outside manual mode and when contours[0] is above 1.
        // For example 2 shows it, while 1 or a null array hides it.
        if(selectedMenu == null || selectedMenu.id == 2011){
            activity.getMultiPersonIcon().setVisibility(View.INVISIBLE);
        }else{
            float[] contours = FaceInfoCache.getInstance().getContours(getCurrentId());
            boolean show;
            if(contours == null || !(contours[0] > 1)){
                show = false;
            }else{
                show = true;
            }
            activity.getMultiPersonIcon().setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * 检测到多人时显示多人选择
     */
    private void updateTipVisibility(){
        float[] contours = FaceInfoCache.getInstance().getContours(getCurrentId());
        // Uses the same threshold as updateTipView, but hides with GONE and also builds the
        // selection overlay when shown.
        if(contours != null && !(contours[0] <= 1)){
            activity.getMultiPersonIcon().setVisibility(View.VISIBLE);
            createSelectionOverlay(1, contours, false);
            return;
        }
        activity.getMultiPersonIcon().setVisibility(View.GONE);
    }

    /**
     * 更新控制视图的参考线显示
     */
    private void updateGuideLines(){
        // Runs only while the panel is shown and the control view exists, since it reads
        // intensitySeekBar and sets guide lines on the view.
        if(isHidden() || hipControlView == null){
            return;
        }
        // Guide lines show only when the seek bar is not being dragged, the multi-person icon is
        // not selected and the contrast button is not pressed.
        boolean show = !intensitySeekBar.isDragging() && !activity.getMultiPersonIcon().isSelected() && !activity.isContrastPressed();
        hipControlView.setShowGuidLines(show);
    }

    /**
     * 更新手动调整按钮可见性
     */
    private void updateHipVisibility(){
        if(hipControlView != null){
            // The control view shows only in manual mode (id 2011). Otherwise it uses GONE, unlike
            // the INVISIBLE it starts with in initHipView.
            boolean show = selectedMenu != null && selectedMenu.id == 2011;
            hipControlView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void reportDoneEvents(){
        // The done event is always logged. At most one auto and one manual event follow, each on
        // the first adjusted info, plus a combined event if either fired.
        EventLogger.logEvent("manlook_android_photo", "p_body_hip_done", "1.1.0");
        EditRound<RoundHipInfo> round = RoundPool.getInstance().findHipRound(getCurrentId());
        if(round == null){
            return;
        }
        boolean adjusted = false;
        for(RoundHipInfo.AutoInfo autoInfo : round.editInfo.autoInfos){
            if(autoInfo.adjusted()){
                EventLogger.logEvent("manlook_android_photo", "p_body_hip_donewith_auto", "1.1.0");
                adjusted = true;
                break;
            }
        }
        for(RoundHipInfo.ManualInfo manualInfo : round.editInfo.manualInfos){
            if(manualInfo.adjusted()){
                EventLogger.logEvent("manlook_android_photo", "p_body_hip_donewith_manual", "1.1.0");
                adjusted = true;
                break;
            }
        }
        if(adjusted){
            EventLogger.logEvent("manlook_android_photo", "p_body_hip_donewithedit", "1.1.0");
        }
    }

    /**
     * 保存时上报用过的臀部功能
     */
    private void reportSaveEvents(){
        // Across all rounds each kind is logged once. The reported set gains 2010 or 2011 at the
        // first info with a non-zero intensity on either side, so auto left 0 and right 0.2
        // counts. The summary event fires if any kind was logged.
        List<EditRound<RoundHipInfo>> rounds = RoundPool.getInstance().getHipRoundList();
        if(rounds == null){
            return;
        }
        Set<Integer> reported = new ArraySet<>(5);
        for(EditRound<RoundHipInfo> round : rounds){
            if(!reported.contains(2010)){
                for(RoundHipInfo.AutoInfo autoInfo : round.editInfo.autoInfos){
                    if(Float.compare(autoInfo.leftIntensity, 0.0F) == 0 && Float.compare(autoInfo.rightIntensity, 0.0F) == 0){
                        continue;
                    }
                    EventLogger.logEvent("manlook_android_photo", "p_savewith_body_hip_auto", "1.1.0");
                    reported.add(2010);
                    break;
                }
            }
            if(!reported.contains(2011)){
                for(RoundHipInfo.ManualInfo manualInfo : round.editInfo.manualInfos){
                    if(Float.compare(manualInfo.leftIntensity, 0.0F) == 0 && Float.compare(manualInfo.rightIntensity, 0.0F) == 0){
                        continue;
                    }
                    EventLogger.logEvent("manlook_android_photo", "p_savewith_body_hip_manual", "1.1.0");
                    reported.add(2011);
                    break;
                }
            }
        }
        if(reported.size() > 0){
            EventLogger.logEvent("manlook_android_photo", "p_savewith_body_hip", "1.1.0");
        }
    }

    private void showGuideIfNeeded(){
        float[] face = FaceInfoCache.getInstance().getContours(getCurrentId());
        // The guide shows when contours exist but contours[0] is not above 0; a null array shows
        // nothing. The second child of the menu list is highlighted over the detect overlay.
        if(face != null && !(face[0] > 0)){
            // 检测失败时显示指引
            dismissOverlay();
            boostHighlight(super.createDetectOverlay(1), menuRecycler.getChildAt(1), 0.9F);
        }
    }

    /**
     * 还原时更换了人，需要提示
     */
    private void restoreBody(FuncStep swap){
        // A null step stands for the start and maps to body 0. If that is already selected nothing
        // changes.
        int targetIndex = 0;
        if(swap != null){
            targetIndex = swap.person;
        }
        if(targetIndex == EditStatus.selectedBody){
            // 需要切换的人 和 当前选择的人一样 不操作
            return;
        }
        // While hidden only the index is updated; when visible showSwitchTip also tells the user
        // the body changed during undo or redo.
        if(!isVisible()){
            // 还在人物选择步骤不需要显示提示
            EditStatus.selectedBody = targetIndex;
            return;
        }
        // 还原把当前选中的人 切换
        EditStatus.selectedBody = targetIndex;
        showSwitchTip(1);
    }

    private void pushHipStep(){
        // The step holds the round's instanceCopy, or null if no round is pooled, along with the
        // selected body. applyStep later reads both back through restoreBody and mergeRoundInfos.
        EditRound<RoundHipInfo> round = RoundPool.getInstance().findHipRound(getCurrentId());
        EditRound subRound = round != null ? round.instanceCopy() : null;
        FuncStep step = new FuncStep(13, subRound, EditStatus.selectedBody);
        steps.push(step);
        refreshUndoState();
    }

}
