/*
 * Runs a skin-color editing sub-panel. The user picks a preset, a palette color or a color sampled
 * from the preview, then sets an intensity slider, and each choice is written into one
 * SkinEditInfo that is registered with SegmentPool and redrawn through requestRender. Each
 * committed change is pushed onto a panel-local StepStacker as a whole-duration SegmentStep of
 * edit type 28. onShow records the starting step, onStepChanged and onStepApplied move back and
 * forward through that stack, onPanelHide hands only its top step to the activity history, and
 * hidePanel reverts to the activity's latest type-28 step. onInflated must run before the rest,
 * because it builds the views, the adapter and the first edit info that the other methods read.
 */
package com.calvinia.muscle.editor.activity.tone;

import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.adapter.SingleSelectAdapter;
import com.calvinia.muscle.editor.adapter.SkinColorAdapter;
import com.calvinia.muscle.editor.bean.SkinColorBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.detectdata.VideoDetectManager;
import com.calvinia.muscle.editor.manager.ColorPresets;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.manager.VipManager;
import com.calvinia.muscle.editor.beauty.PreviewEffect;
import com.calvinia.muscle.editor.model.EditSegment;
import com.calvinia.muscle.editor.model.EditStep;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.model.SegmentStep;
import com.calvinia.muscle.editor.model.SkinEditInfo;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.util.AnimationHelper;
import com.calvinia.muscle.editor.util.HexColor;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.manualadjust.ColorPickerView;
import com.calvinia.muscle.editor.view.manualadjust.HitOverlayView;
import com.calvinia.muscle.editor.view.seekbar.VideoSeekBar;
import com.calvinia.muscle.editor.view.skin.SkinColorPaletteView;

import androidx.collection.ArraySet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SkinEditPanel extends GuidedPanel {

    /**
     * Local step history for one open session of the panel. consumeCurrentStep and hidePanel both
     * clear it, so it never carries steps from one session into the next.
     */
    private final StepStacker<SegmentStep<SkinEditInfo>> stepStacker = new StepStacker<>();

    ImageView cancelButton;

    ImageView doneButton;

    AdjustSeekBar intensitySeekBar;

    FrameLayout panelContainer;

    SmartRecyclerView colorList;

    SkinColorPaletteView colorPalette;

    /**
     * Fixed height of 220 dp converted to pixels. createPanelView uses it as the panel's layout
     * height.
     */
    protected int panelHeight2 = ScreenUtils.dpToPx(220);
    /**
     * Live edit state. resetEditInfo and restoreStep register each new instance with SegmentPool,
     * so the later getSkinEditInfo calls in this class read this same object.
     */
    private SkinEditInfo editInfo;
    /**
     * Copy taken when the palette opens, so that restoreSavedColor can put the earlier color back
     * if the palette is closed without confirming.
     */
    private SkinEditInfo savedEditInfo;

    private SkinColorAdapter colorAdapter;

    /**
     * True only when a color is set and the user is not VIP. canGoBack returns it unchanged.
     */
    private boolean colorLocked;

    /**
     * Currently selected list item. It stays null until selectDefaultColor or loadSelectedColor
     * sets it, and while it is null or has an empty color the slider is hidden.
     */
    private SkinColorBean selectedColor;

    /**
     * Created on demand by ensureColorPicker and added to the overlay container, so it stays null
     * until the picker is first shown.
     */
    private ColorPickerView colorPickerView;
    /**
     * Non-null only while the tip overlay is showing.
     */
    private HitOverlayView tipPopup;

    public SkinEditPanel(EditActivity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_edit_skin;
    }

    /**
     * Must run before any code that touches colorList, colorAdapter or colorPalette. onInflated
     * calls it first.
     */
    private void initViews() {
        panelView.setClickable(false);

        // The seek bar and the overlay layout belong to the activity rather than this panel, which
        // is why setSeekBarEnabled attaches and removes this panel's listener explicitly.
        intensitySeekBar = activity.getAdjustSeekBar();
        panelContainer = activity.getOverlayLayout();

        colorList = panelView.findViewById(R.id.rv_skin_colors);
        colorPalette = panelView.findViewById(R.id.view_skin_color_palette);

        // 拦截面板上的点击事件
        panelView.findViewById(R.id.cl_skin_panel).setOnClickListener(view -> {});

        // 取消、完成
        cancelButton = panelView.findViewById(R.id.iv_btn_cancel);
        doneButton = panelView.findViewById(R.id.iv_btn_done);
        cancelButton.setOnClickListener(view -> activity.backFromSubPanel());
        doneButton.setOnClickListener(view -> activity.doneSubPanel());

        panelView.findViewById(R.id.iv_btn_tutorial).setOnClickListener(view -> {
            activity.openTutorial(getTutorial(), "Skin");
        });

        // 初始化颜色滚动列表
        colorAdapter = new SkinColorAdapter();
        // Every tap on a list item goes through colorSelectListener, which splits it into the
        // picker, the palette or a plain color.
        colorAdapter.setInterceptor(colorSelectListener);

        colorList.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator) colorList.getItemAnimator()).setSupportsChangeAnimations(false);
        colorList.setAdapter(colorAdapter);

        // 异步加载数据
        ThreadUtils.runBackground(() -> {
            // The beans are built off the UI thread. Each preset name becomes a bean of type 0.
            List<String> colorNames = ColorPresets.getSkinColors();
            // 加入色彩数据
            List<SkinColorBean> data = new ArrayList<>();
            for (String colorName : colorNames) {
                data.add(new SkinColorBean(0, colorName));
            }
            // Stops here if the activity is no longer available, so nothing is posted to a closing
            // activity.
            if (isActivityUnavailable()) {
                return;
            }
            // The adapter data is set on the UI thread. A default color is selected here only if
            // the panel is already showing.
            activity.runOnUiThread(() -> {
                colorAdapter.setData(data);
                if (isPanelVisible()) {
                    selectDefaultColor();
                }
            });
        });
    }

    /**
     * Called when the palette closes without confirming. applyEditInfo copies back only
     * colorString and viewerColor from the snapshot, so the intensity set in the meantime is kept.
     */
    private void restoreSavedColor() {
        applyEditInfo(savedEditInfo);
        setPaletteVisible(false);
    }

    /**
     * Does nothing unless the palette is visible, so the call from onPanelHide commits a color
     * only if the palette was still open. Otherwise it stores the hex string in the custom slot,
     * marks the palette item, applies the color as a type-4 bean, records a step and slides the
     * palette away.
     */
    private void applyPaletteColor(int color) {
        if (colorPalette.getVisibility() == View.VISIBLE) {
            colorAdapter.selectCustomColor();
            String colorStr = HexColor.toHexString(color);
            colorAdapter.setCustomColor(colorStr);
            colorAdapter.selectPalette();
            applyColorBean(new SkinColorBean(4, colorStr));
            recordStep();
            setPaletteVisible(false);
        }
    }

    /**
     * Takes the top local step, then clears the stack. The step is pushed to the activity only if
     * it is a different object from the activity's latest type-28 step, so closing with no changes
     * adds no duplicate history entry.
     */
    private void consumeCurrentStep() {
        SegmentStep<SkinEditInfo> skinStep = stepStacker.peekCurrent();
        stepStacker.clear();
        if (skinStep != null && skinStep != activity.peekStep(28)) {
            activity.pushStep(skinStep);
        }
    }

    /**
     * Each step holds one segment running from 0 to the editor's duration, with a copy of
     * editInfo, so later edits cannot change steps already stored. If editInfo is null, the step
     * has an empty segment list, and restoreStep then leaves editInfo untouched.
     */
    private void recordStep() {
        List<EditSegment<SkinEditInfo>> segments = new ArrayList<>();
        if (editInfo != null) {
            EditSegment<SkinEditInfo> segment = new EditSegment<>();
            segment.startTime = 0;
            segment.endTime = editor.getDuration();
            segment.editInfo = editInfo.instanceCopy();
            segments.add(segment);
        }
        SegmentStep<SkinEditInfo> step = new SegmentStep<>(28, 28, segments, 0);
        stepStacker.push(step);
        updateUndoRedo();
    }

    /**
     * Handles three cases. A step with segments copies its first segment's info into a new
     * editInfo and registers it with SegmentPool. A null step resets to defaults. A non-null step
     * with no segments keeps the current info. In every case the renderer state is then refreshed
     * and a redraw is requested.
     */
    private void restoreStep(SegmentStep<SkinEditInfo> currentStep) {
        List<EditSegment<SkinEditInfo>> segments;
        if (currentStep != null && (segments = currentStep.segments) != null && segments.size() > 0) {
            editInfo = segments.get(0).editInfo.instanceCopy();
            SegmentPool.getInstance().setSkinEditInfo(editInfo);
        } else if (currentStep == null) {
            resetEditInfo();
        }
        updateDoneButton(isPanelVisible());
        requestRender();
    }

    /**
     * Null-safe because the picker is created on demand. It recenters the picker and turns off its
     * color display before the picker is shown again.
     */
    private void hideColorPicker() {
        if (colorPickerView != null) {
            colorPickerView.centerCircle();
            colorPickerView.setShowColor(false);
        }
    }

    /**
     * 色彩盘动画显示/隐藏
     */
    private void setPaletteVisible(boolean visible) {
        // Showing slides the palette up from its own height to 0. Hiding slides it back down and
        // sets it INVISIBLE only after 300 ms, so it stays on screen while the move runs.
        // INVISIBLE keeps its measured height for the next slide-in.
        if (visible) {
            colorPalette.setVisibility(View.VISIBLE);
            AnimationHelper.animateTranslationY(colorPalette, colorPalette.getHeight(), 0);
        } else {
            AnimationHelper.animateTranslationY(colorPalette, 0, colorPalette.getHeight());
            ThreadUtils.runUiDelayed(() -> colorPalette.setVisibility(View.INVISIBLE), 300L);
        }
    }

    private void setPanelVisible(boolean visible) {
        // ensureColorPicker runs first, so colorPickerView is never null on the next line.
        ensureColorPicker();
        colorPickerView.setVisibility(visible ? View.VISIBLE:View.GONE);
        setTipVisible(visible);
    }

    /**
     * 显示/隐藏提示操作
     */
    private void setTipVisible(boolean visible) {
        // The tip's height is the on-screen y of the color list's top, so the overlay covers the
        // area above the list. A call with true while a tip is already showing falls into the else
        // branch and dismisses it.
        if (visible && this.tipPopup == null) {
            int[] position = new int[2];
            colorList.getLocationOnScreen(position);
            int maskHeight = position[1];

            ArrayList<HitOverlayView.HitArea> rects = new ArrayList<>();

            HitOverlayView tipPopup = this.tipPopup = new HitOverlayView(activity, tipDismissListener);
            tipPopup.setHeight(maskHeight);
            tipPopup.addRects(rects);
            tipPopup.show();
        } else if (this.tipPopup != null) {
            this.tipPopup.dismiss();
            this.tipPopup = null;
        }
    }

    private void setPanelShown(boolean shown) {
        // Acts only when the requested state differs from the picker's current visibility. This
        // keeps the adapter's picker flag in step with the overlay and avoids toggling the tip
        // twice.
        boolean hasShown = colorPickerView != null && colorPickerView.getVisibility() == View.VISIBLE;
        if (shown != hasShown) {
            colorAdapter.setPickerEnabled(shown);
            setPanelVisible(shown);
        }
    }

    private void refreshPreview() {
        // Releases the human-segment decoder, and shows detection progress in segment mode only
        // while the panel is visible.
        VideoDetectManager.getInstance().releaseHumanSegmentDecoder();
        if (isPanelVisible()) {
            activity.getProgressPanel().showDetectProgress(VideoSeekBar.DetectMode.SEGMENT);
        }
    }

    private void recordInitialStep() {
        // On show, this becomes the first entry in the fresh stack, the baseline that stepping
        // back returns to.
        recordStep();
    }

    /**
     * 取色预览颜色
     */
    private void pickColorAt(float x, float y) {
        if (editor == null) {
            return;
        }
        float[] point = new float[]{x, y};
        // Maps a view touch point into content pixels: the inverse matrix undoes the display
        // transform, then the content offset is subtracted.
        activity.getImageTransformer().getInverseMatrix().mapPoints(point);
        point[0] -= activity.getImageTransformer().getOffsetX();
        point[1] -= activity.getImageTransformer().getOffsetY();
        // Clamps into the range 0 to size - 1. For example, with a content width of 1080, a mapped
        // x of -12 becomes 0 and an x of 1200 becomes 1079.
        point[0] = Math.min(Math.max(0, point[0]), activity.getImageTransformer().getContentWidth() - 1);
        point[1] = Math.min(Math.max(0, point[1]), activity.getImageTransformer().getContentHeight() - 1);

        layer.getColorSampler().sample(new Point((int) point[0], (int) point[1]),
                new PreviewEffect.Callback() {
                    @Override
                    protected void onColorReady(final int color) {
                        super.onColorReady(color);
                        // The sampled color is handed to the UI thread before any view is touched.
                        ThreadUtils.runUi(() -> {
                            // Drops the result if the panel has been hidden since the sample was
                            // requested.
                            if (isHidden()) {
                                return;
                            }
                            String colorStr = HexColor.toHexString(color);
                            colorAdapter.setCustomColor(colorStr);
                            colorPickerView.setColor(color);
                        });
                    }
                });
    }

    /**
     * 检查是否上锁，刷新功能状态显示
     */
    private void updateFeatureState() {
        // Shows the real lock state. hidePanel instead calls updateLockState(true).
        updateLockState(false);
    }

    /**
     * 检查是否上锁，刷新功能状态显示
     * @param isFaked 为 true 时不显示上锁状态
     */
    private void updateLockState(boolean isFaked) {
        // Requires editInfo to be set. A lock applies only when a color string is present and the
        // user is not VIP. Menu 34 is then updated with whether an edit exists, and with the lock
        // flag unless isFaked is true.
        colorLocked = false;
        boolean hasEdit = false;
        if (!TextUtils.isEmpty(editInfo.colorString)) {
            colorLocked = !VipManager.getInstance().isVip();
            hasEdit = true;
        }
        activity.updateMenuUsed(34, hasEdit, colorLocked && !isFaked);
    }

    private void setSeekBarEnabled(boolean enabled) {
        // Enabling only attaches the listener, and updateIntensityBar decides visibility.
        // Disabling also hides the bar, so the shared bar stops driving this panel.
        if (enabled) {
            intensitySeekBar.setSeekBarListener(intensityListener);
        } else {
            intensitySeekBar.setVisibility(View.INVISIBLE);
            intensitySeekBar.setSeekBarListener(null);
        }
    }

    private void updateIntensityBar() {
        if (editInfo != null && selectedColor != null && !TextUtils.isEmpty(selectedColor.color)) {
            intensitySeekBar.setVisibility(View.VISIBLE);
            // Converts the 0..1 intensity into slider progress. For example, 0.6 with a max of 100
            // gives 60, and the cast truncates fractions.
            int progress = (int) (editInfo.intensity * intensitySeekBar.getMax());
            intensitySeekBar.setProgress(progress);
        } else {
            intensitySeekBar.setVisibility(View.INVISIBLE);
        }
    }

    private void refreshColorAndIntensity() {
        loadSelectedColor();
        updateIntensityBar();
    }

    private void loadSelectedColor() {
        if (editInfo != null) {
            String color = editInfo.colorString;
            // A viewer-chosen color with a non-empty string is placed in the custom slot and
            // selected there. Anything else is matched against the list by its string, which may
            // be null.
            if (editInfo.viewerColor && !TextUtils.isEmpty(color)) {
                colorAdapter.setCustomColor(color);
                selectedColor = colorAdapter.selectCustomColor();
            } else {
                selectedColor = colorAdapter.selectByColor(color);
            }
        } else {
            selectedColor = colorAdapter.selectByColor(null);
        }
    }

    private void applyColorBean(SkinColorBean colorBean) {
        // Copies only the color fields. The intensity is left unchanged.
        if (editInfo == null || colorBean == null) {
            return;
        }
        editInfo.colorString = colorBean.color;
        editInfo.viewerColor = colorBean.isViewerColor();
        requestRender();
    }

    private void applyEditInfo(SkinEditInfo info) {
        if (editInfo == null || info == null) {
            return;
        }
        editInfo.colorString = info.colorString;
        editInfo.viewerColor = info.viewerColor;
        requestRender();
    }

    private void updateUndoRedo() {
        // Enables undo and redo from this panel's local stack, not from the activity history.
        activity.setUndoRedoEnabled(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    private void setIntensity(float intensity) {
        if (editInfo == null) {
            return;
        }
        // Stored as a fraction of the slider's max, in the range 0 to 1.
        editInfo.intensity = intensity;
        requestRender();
    }

    private void selectDefaultColor() {
        // Picks the first item only when the data has loaded and nothing is selected yet, then
        // shows the slider for that item.
        if (colorAdapter != null && selectedColor == null && !colorAdapter.hasNoData()) {
            selectedColor = colorAdapter.selectIndex(0);
            updateIntensityBar();
        }
    }

    private void resetEditInfo() {
        // A fresh default edit with target index 0, registered with SegmentPool so that later pool
        // reads return it.
        editInfo = new SkinEditInfo();
        editInfo.targetIndex = 0;
        SegmentPool.getInstance().setSkinEditInfo(editInfo);
    }

    /**
     * Only switches the skin renderer. While shown it is always enabled, and after hiding it stays
     * enabled only if a color string is set.
     */
    private void updateDoneButton(boolean show) {
        if (show) {
            layer.getSkinRenderer().setEnabled(true);
        } else {
            boolean isLegal = true;
            isLegal &= !TextUtils.isEmpty(editInfo.colorString);
            layer.getSkinRenderer().setEnabled(isLegal);
        }
    }

    private void initPalette() {
        // onColorChanged previews a color only when the index changes, reusing one type-4 bean
        // whose color is the index turned into hex. lastIndex starts at 0, so a first change to
        // index 0 is not applied. onConfirm commits the color, and onClose reverts it.
        colorPalette.setColorPaletteListener(new SkinColorPaletteView.OnColorPaletteListener() {
            private int lastIndex;
            private SkinColorBean colorBean = new SkinColorBean(4, "#ffffff");

            @Override
            public void onConfirm(int color) {
                applyPaletteColor(color);
            }

            @Override
            public void onColorChanged(int index) {
                if (index != lastIndex) {
                    colorBean.color = HexColor.toHexString(index);
                    applyColorBean(colorBean);
                    lastIndex = index;
                }
            }

            @Override
            public void onClose() {
                restoreSavedColor();
            }
        });
        // Bottom margin of 12 dp for the HSV seek bar.
        colorPalette.setHsvSeekBarMarginBottom(ScreenUtils.dpToPx(12));
    }

    private void ensureColorPicker() {
        if (colorPickerView == null) {
            // A full-size picker is laid over the overlay container and starts visible. It is
            // given the same image transformer that pickColorAt uses to map touches.
            colorPickerView = new ColorPickerView(activity);
            FrameLayout.LayoutParams colorPickLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            colorPickerView.setVisibility(View.VISIBLE);
            colorPickerView.setTransformHelper(activity.getImageTransformer());
            colorPickerView.setColorPickerListener(colorPickerListener);
            panelContainer.addView(colorPickerView, colorPickLp);
        }
    }
    /**************************************** 生命周期 ****************************************/

    @Override
    public void onResume() {
        // Guarded because the views and editInfo exist only after inflation.
        if (hasPanelView()) {
            updateFeatureState();
        }
    }

    @Override
    public void onStepApplied(EditStep step) {
        // Steps of other types are ignored, but a null step passes through.
        if (step != null && step.editType != 28) {
            return;
        }
        if (!isPanelVisible()) {// 不可见时
            // While hidden, the given step is restored directly.
            restoreStep((SegmentStep<SkinEditInfo>) step);
            updateFeatureState();
            return;
        }
        // While visible, the argument is ignored and the local stack moves forward with next().
        restoreStep(stepStacker.next());
        updateUndoRedo();
        refreshColorAndIntensity();
        updateFeatureState();
        // Reads back from the pool, which restoreStep has just pointed at the current editInfo.
        colorAdapter.selectByColor(SegmentPool.getInstance().getSkinEditInfo().colorString);
    }

    @Override
    public void onDestroy() {
        if (!hasPanelView()) {
            return;
        }

        Set<String> eventIds = new ArraySet<>();

        // Logs the save event only if a color is set. The id set is only checked for being empty.
        SkinEditInfo info = SegmentPool.getInstance().getSkinEditInfo();
        if (info != null && !TextUtils.isEmpty(info.colorString)) {
            String color = info.colorString.replace("#", "");
            eventIds.add(color);
        }

        if (!eventIds.isEmpty()) {
            EventLogger.logEvent("manlook_android_video", "v_savewith_body_skin", "1.0");
        }
    }

    /**************************************** 对外方法 ****************************************/

    @Override
    protected void onShow() {
        super.onShow();
        // The listener is attached first. Then the selection and slider are loaded, the baseline
        // step is recorded from the current editInfo, undo and redo are updated, preview detection
        // starts and the renderer is switched on.
        setSeekBarEnabled(true);
        refreshColorAndIntensity();
        recordInitialStep();
        updateUndoRedo();
        refreshPreview();
        updateDoneButton(true);
    }

    @Override
    protected void onBeforeHide() {
        super.onBeforeHide();
        // Removes the slider listener, closes the picker and tip, slides the palette away and
        // removes the slider from layout. The renderer stays on only if a color is set.
        setSeekBarEnabled(false);
        setPanelShown(false);
        setPaletteVisible(false);
        intensitySeekBar.setVisibility(View.GONE);
        updateDoneButton(false);
    }

    @Override
    public boolean canGoBack() {
        return colorLocked;
    }

    @Override
    public void onTouch(MotionEvent event) {
        // Only DOWN and UP are handled. Pressing disables the skin renderer, and releasing
        // re-enables it only while the panel is visible.
        if (layer == null) {
            return;
        }
        // 显示面板时触摸预览区域隐藏预览
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            layer.getSkinRenderer().setEnabled(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            layer.getSkinRenderer().setEnabled(isPanelVisible());
        }
    }

    @Override
    public void onTimeChanged(long time) {
        if (!isPanelVisible() || isActivityUnavailable()) {
            return;
        }
    }

    @Override
    public void onTime(long time) {
        if (isActivityUnavailable() || isPanelVisible()) {
            return;
        }
    }

    @Override
    public void onFrame(long time, int frameIndex) {
        // Works only while visible. It passes the current time and refreshes the progress bar.
        if (!isPanelVisible()) {
            return;
        }
        onSeekPosition(editor.getCurrentTime());
        activity.getProgressPanel().refreshProgress();
    }

    private void onSeekPosition(long time) {
    }

    @Override
    public void onStepChanged(EditStep prevStep, EditStep step) {
        if (!isPanelVisible()) {
            // While hidden, this reacts only when the previous step was type 28 and the new step
            // is null or type 28. The non-short-circuit & evaluates both sides with the same
            // result. For example, a previous type-28 step with a null new step resets editInfo to
            // defaults.
            if (!((prevStep != null && prevStep.editType == 28)
                    & (step == null || step.editType == 28))) {
                return;
            }

            restoreStep((SegmentStep<SkinEditInfo>) step);
            updateFeatureState();
            return;
        }

        // While visible, the arguments are ignored and the local stack moves back with prev().
        restoreStep(stepStacker.prev());
        updateUndoRedo();
        refreshColorAndIntensity();
        updateFeatureState();
        colorAdapter.selectByColor(SegmentPool.getInstance().getSkinEditInfo().colorString);
    }

    @Override
    public void onDone() {
        if (!isPanelVisible() || isActivityUnavailable()) {
            return;
        }
    }

    @Override
    public void onTitleChanged(String title) {
        super.onTitleChanged(title);

        Set<String> eventIds = new HashSet<>();

        // While visible with a color set, this logs two pay-page events, one of them suffixed with
        // the title. The HashSet removes duplicates.
        if (isPanelVisible()) {
            SkinEditInfo info = SegmentPool.getInstance().getSkinEditInfo();
            if (info != null && !TextUtils.isEmpty(info.colorString)) {
                eventIds.add("v_paypage_body_skin_unlock_" + title);
                eventIds.add("v_paypage_body_skin_unlock");
            }
        }

        for (String key : eventIds) {
            EventLogger.logEvent("manlook_android_video", key, "1.1");
        }
    }

    @Override
    protected void createPanelView() {
        // The panel is full width, has a fixed height and is anchored to the bottom of the parent
        // ConstraintLayout.
        ConstraintLayout.LayoutParams layoutParams
                = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, panelHeight2);
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        activity.getPanelContainer().addView(panelView, layoutParams);
    }

    @Override
    protected void onInflated() {
        super.onInflated();

        // Order matters: the views and adapter come first, then the edit info that updateLockState
        // and updateDoneButton read, then the palette. The image transformer is then set up from
        // the four values of the sampler's image rect.
        initViews();
        resetEditInfo();
        initPalette();
        int[] rect = layer.getColorSampler().getImageRect();
        activity.getImageTransformer().initLayout(rect[0], rect[1], rect[2], rect[3]);
    }

    public Tutorials getTutorial() {
        return Tutorials.SKIN;
    }

    @Override
    public void hidePanel() {
        super.hidePanel();
        // 回到初始状态
        restoreStep((SegmentStep<SkinEditInfo>) activity.peekStep(28));
        stepStacker.clear();
        loadSelectedColor();
        updateLockState(true);

        EventLogger.logEvent("manlook_android_video", "v_body_skin_back", "1.0");
    }

    @Override
    public void onPanelHide() {
        // Runs before the superclass call and consumeCurrentStep, so a color still open in the
        // palette is recorded as the top step before that step is handed to the activity.
        applyPaletteColor(colorPalette.getColor());
        super.onPanelHide();
        consumeCurrentStep();

        trackDoneEvent();
    }

    private void trackDoneEvent() {
        // Always logs the done event. The two edit-done events are logged only when a color string
        // is set.
        EventLogger.logEvent("manlook_android_video", "v_body_skin_done", "1.0");

        Set<String> eventIds = new ArraySet<>();

        SkinEditInfo info = SegmentPool.getInstance().getSkinEditInfo();
        if (info != null && !TextUtils.isEmpty(info.colorString)) {
            String color = info.colorString.replace("#", "");
            String eventId = color;
            eventIds.add(eventId);
        }

        boolean hasEditEvent = !eventIds.isEmpty();
        if (hasEditEvent) {
            EventLogger.logEvent("manlook_android_video", "v_body_skin_donewithedit", "1.0");
            EventLogger.logEvent("manlook_android_video", "v_subpage_donewithedit", "1.0");
        }
    }

    /**************************************** 监听器 ****************************************/

    private HitOverlayView.OnHitListener tipDismissListener = index -> {
        // Any non-negative hit index closes the picker and the tip. The listener always returns
        // false.
        if (index >= 0) {
            setPanelShown(false);
        }
        return false;
    };

    /**************************************** 监听器 ****************************************/

    private ColorPickerView.ColorPickerListener colorPickerListener = new ColorPickerView.ColorPickerListener() {
        // Press pauses playback, hides the picker's color display, selects the custom slot and
        // samples. Move samples again, closes the picker overlay and marks the palette item. Drag
        // only samples.
        @Override
        public void onPress(float x, float y) {
            if (editor != null) {
                editor.pause();
            }
            colorPickerView.setShowColor(false);
            colorAdapter.selectCustomColor();
            pickColorAt(x, y);
        }

        @Override
        public void onMove(float x, float y) {
            pickColorAt(x, y);
            setPanelShown(false);
            if (editor != null) {
                editor.pause();
            }
            colorAdapter.selectPalette();
        }

        @Override
        public void onDrag(float x, float y) {
            pickColorAt(x, y);
        }

        @Override
        public void onClose() {
            setPanelShown(false);
        }
    };

    /**
     * 颜色选择监听，切换为颜色面板/返回颜色列表
     */
    private final SingleSelectAdapter.SelectInterceptor<SkinColorBean> colorSelectListener
            = new SingleSelectAdapter.SelectInterceptor<SkinColorBean>() {
        @Override
        public boolean intercept(int index, final SkinColorBean selectedItem, boolean dueToBefore) {
            // Every tap refreshes the activity's undo and redo first. The picker item toggles the
            // overlay according to the adapter flag and returns false, and so does the palette
            // item.
            activity.updateUndoRedo();
            if (selectedItem.isColorPicker()) {
                if (colorAdapter.isPickerEnabled()) {
                    setPanelShown(false);
                } else {
                    hideColorPicker();
                    setPanelShown(true);
                }
                return false;
            }
            if (selectedItem.isColorPalette()) {
                setPanelShown(false);

                // Snapshot taken so that the palette's onClose can restore this color.
                savedEditInfo = editInfo.instanceCopy();

                // Seeds the palette with the custom color if one exists, otherwise with the
                // default preset. The string must be one that Color.parseColor accepts, or it
                // throws IllegalArgumentException.
                colorPalette.setColor(Color.parseColor(colorAdapter.hasCustomColor()
                                ? colorAdapter.getCustomColor() : ColorPresets.getDefaultPaletteColor()));
                setPaletteVisible(true);
                return false;
            }
            // A plain color is centred in the list, applied and recorded as a step, and the lock
            // state is updated. If dueToBefore is true, the picker is also closed.
            colorList.smoothScrollToMiddle(index);
            selectedColor = selectedItem;
            applyColorBean(selectedItem);
            updateIntensityBar();
            recordStep();
            updateFeatureState();
            if (dueToBefore) {
                setPanelShown(false);
            }
            return true;
        }
    };

    /**
     * Playback stops when a drag starts with an edit present. Each progress change sets the
     * intensity live without recording, so one step is recorded per drag on release. For example,
     * 45 of max 100 gives 0.45. Without an edit, the bar snaps back to 0.
     */
    private final AdjustSeekBar.SeekBarListener intensityListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onTrackingStarted(AdjustSeekBar seekBar) {
            activity.setAdjusting(true);
            if (editInfo != null) {
                activity.stopPlayback();
            }
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            float intensity = progress / (float) seekBar.getMax();
            setIntensity(intensity);
        }

        @Override
        public void onTrackingStopped(AdjustSeekBar seekBar) {
            activity.setAdjusting(false);
            if (editInfo == null) {
                seekBar.setProgressInternal(0, false);
            } else {
                // 将当前 seekBar 的值应用于当前所选的 editStep 和 SkinEditInfo
                float intensity = seekBar.getProgress() / (float) seekBar.getMax();
                setIntensity(intensity);
                recordStep();
            }
        }
    };
}
