/*
 * Base panel for the face and body editing sub-pages, generic over the round info type its
 * subclasses keep. Entering makes a new ID and an edit round, relaxes the transformer's bounds and
 * binds the back, confirm, area and multi-person toggle clicks. Exiting hides and unbinds the
 * toggle and moves the ID into previousId, and hiding cancels detections and drops the round.
 * Detection starts in runDetection: a renderer frame capture is handed to the detection panel, and
 * a serial counter drops results from runs that were superseded or cancelled before onDetectResult
 * fires. Confirm exports the adjusted image, pushes a RoundStep onto the activity's history and
 * then finishes, while subclasses react through the empty hook methods.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.calvinia.muscle.editor.agreement.TutorialStatus;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.detect2.FaceInfoCache;
import com.calvinia.muscle.editor.dialog.WaitingDialog;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.manager.TutorialManager;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.IdGenerator;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.RoundBaseInfo;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.sticker.render.PreviewRenderFilter;
import com.calvinia.muscle.editor.render.util.FloatUtils;
import com.calvinia.muscle.editor.util.FaceLandmarks;
import com.calvinia.muscle.editor.util.ImageTransformer;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.Throttle;
import com.calvinia.muscle.editor.util.ToastUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.DetectFrameView;
import com.calvinia.muscle.editor.view.FrameOverlayView;
import com.calvinia.muscle.editor.view.HighlightOverlay;
import com.calvinia.muscle.editor.view.TipToast;

import androidx.collection.ArraySet;

import common.util.callback.Callback;

import java.util.Set;

/**
 * 图片编辑面板基类
 */
public abstract class FaceBodyEditPanel<E extends RoundBaseInfo> extends BaseImagePanel {
    private final static String LOG_TAG = "o6";
    /**
     * Milliseconds the last detection took, from the capture request until the detector returned.
     * Starting at 1000 means the first detect() call shows the detecting overlay, because detect()
     * shows tips only when this is above 300.
     */
    private long lastDetectDuration = 1000;
    /**
     * Created lazily by showLoading(true) and set back to null on every dismiss, so each show
     * builds a new dialog.
     */
    private WaitingDialog loadingDialog;
    /**
     * The detecting overlay made by showDetectingOverlay; dismissOverlay closes it and clears the
     * reference.
     */
    private HighlightOverlay currentOverlay;
    /**
     * Incremented by each runDetection and by the cancel button on the detecting overlay. A frame
     * callback whose captured serial no longer equals this value treats its result as stale.
     */
    private int detectSerial;
    /**
     * True while a selection overlay from createSelectionOverlay is open; that overlay's dismiss
     * listener sets it back to false.
     */
    protected boolean selecting;
    /**
     * Detection types passed to runDetection; cancelDetections walks them when the panel is
     * hidden. Being a set, a repeated type is stored once.
     */
    private final Set<Integer> pendingIds = new ArraySet<>(10);
    /**
     * Undo stack of edits made in this sub-page; hasHistory reads its pointer, and both cancel and
     * confirm clear it.
     */
    protected final StepStacker<FuncStep> steps = new StepStacker<>();
    // 当前编辑回合的信息
    private EditRound<E> editRound;
    /**
     * -1 means no active round. onEnter sets it from IdGenerator, and it keys the face cache
     * lookups, round creation and the detection panel calls.
     */
    private int currentId = -1;
    /**
     * Receives currentId on exit; onCancel releases the round stored under this ID.
     */
    private int previousId = -1;
    /**
     * Created on the first showTip call and reused afterwards.
     */
    private TipToast tipView;

    public FaceBodyEditPanel(ImageEditActivity activity) {
        super(activity);
    }

    protected abstract View getBackButton();

    protected abstract View getConfirmButton();

    /**
     * May return null; bindAreaClick and createSelectionOverlay both check for that before using
     * it.
     */
    protected abstract View getAreaView();

    /**
     * Called by getRound when no round is held, and by resetRound, with the current ID in both
     * cases.
     */
    protected abstract EditRound<E> createEditRound(int currentId);

    /**
     * onCancel passes previousId here, and resetRound passes the current ID.
     */
    protected abstract void releaseRound(int currentId);

    /**
     * Hook run first in onCancel, before the base class cancel logic.
     */
    protected void beforeCancel() {}

    @Override
    protected void onEnter() {
        // The ID must exist before getRound, because createEditRound is given currentId. getRound
        // builds a round only when none is held, so a round that was not cleared by an earlier
        // hide is reused as it is.
        super.onEnter();
        // 生成新ID
        newId();
        // 创建编辑回合
        getRound();
        // Bounds stay relaxed while the panel is in use; onHidden turns them off again.
        setEditorEnabled(true);
        // 绑定按钮点击事件
        bindBackButton();
        bindConfirmButton();
        bindAreaClick();
        bindMultiToggle();
    }

    @Override
    protected void onExit() {
        // After this, getCurrentId returns -1 until the next enter, and the old ID is kept in
        // previousId.
        super.onExit();
        // 隐藏多选开关
        setMultiToggleVisible(false);
        // 解绑按钮
        unbindMultiToggle();
        // 备份当前ID
        backupIdAndReset();
    }

    @Override
    protected void onHidden() {
        super.onHidden();
        // Clearing the round only drops the reference, so the next getRound builds a new round
        // through createEditRound.
        setEditorEnabled(false);
        // 取消所有检测
        cancelDetections();
        // 释放编辑回合
        clearRound();
    }

    @Override
    protected void onShowStart() {
        super.onShowStart();
    }

    /**
     * 更新撤销按钮状态
     */
    protected void refreshUndoState() {
        // 通知Activity更新撤销/重做按钮状态
        activity.setStepButtons(steps.hasCurrent(), steps.hasNext());
    }

    /**
     * 取消时清除所有修图步骤
     */
    protected void resetEdits() {
        steps.clear();
        // 打点
        EventLogger.logEvent("manlook_android_photo", "p_subpage_back", "1.1");
    }

    /**
     * 确认时打点并清除所有修图步骤
     */
    protected void finishEdits() {
        // The done-with-edit event is logged only when the stack holds at least one step; the
        // plain done event is always logged.
        if (steps.size() > 0) {
            // 打点
            EventLogger.logEvent("manlook_android_photo", "p_subpage_donewithedit", "1.1");
        }
        // 打点
        EventLogger.logEvent("manlook_android_photo", "p_subpage_done", "1.1");
        // 清除所有修图步骤
        steps.clear();
    }

    /**
     * 备份当前ID，重置当前ID
     */
    private void backupIdAndReset() {
        previousId = currentId;
        currentId = -1;
    }

    /**
     * 生成新ID
     */
    private void newId() {
        currentId = IdGenerator.genId();
    }

    private void setEditorEnabled(boolean enable) {
        activity.getTransformer().setRelaxedBounds(enable);
    }

    /**
     * Zooms the preview onto srcRect and, when the animation ends, pushes the transformer's mapped
     * points to the front renderer adapter. If the transformer has no layout yet, it is first set
     * up from the four viewport values of that adapter, in order. Interaction is enabled before
     * the zoom and disabled afterwards only when the callback reports allowDetect.
     */
    protected final void detectRegion(RectF srcRect, float referenceScale) {
        ImageTransformer transformer = activity.getTransformer();
        if (transformer.isInitialized() == false) {
            int[] frontInfo = muscleRenderer.createFrontAdapter().getViewport();
            transformer.initLayout(frontInfo[0], frontInfo[1], frontInfo[2], frontInfo[3]);
        }
        // The layout is set up even while hidden, but no zoom starts then.
        if (isHidden()) {
            return;
        }
        // 缩放到目标矩形
        enableInteraction();
        transformer.animateToRect(srcRect, referenceScale, allowDetect -> {
            // Checked again because the panel can be hidden while the animation runs. onDetectDone
            // runs before interaction is possibly disabled.
            if (isHidden()) {
                return;
            }
            muscleRenderer.createFrontAdapter().setPoints(transformer.getMappedPoints());
            onDetectDone();
            if (allowDetect) {
                disableInteraction();
            }
        });
    }

    /**
     * Hook called after a zoom from detectRegion finishes, while the panel is still shown.
     */
    protected void onDetectDone() {}

    protected void disableInteraction() {
        activity.setIntercept(false);
        // The null check lets interaction be toggled even when no renderer is present.
        if (muscleRenderer != null) {
            muscleRenderer.setPreviewEnabled(false);
        }
    }

    protected void enableInteraction() {
        // Turns the activity's intercept and the renderer preview on together; disableInteraction
        // turns both off.
        activity.setIntercept(true);
        if (muscleRenderer != null) {
            muscleRenderer.setPreviewEnabled(true);
        }
    }

    protected void refreshPreview() {
        if (previewController == null) {
            return;
        }
        previewController.showPreviewImage();
    }

    @Override
    protected final void onCancel() {
        beforeCancel();
        super.onCancel();
        // 释放上一回合
        releaseRound(previousId);
        // Sets back the enter state that saveImage turns off while an export is running.
        activity.setEnterState(true);
        activity.updateStepButtons();
        resetEdits();
    }

    protected void beforeConfirm() {}

    @Override
    protected final void onConfirm() {
        beforeConfirm();
        if (activity.isProLocked() && activity.isUseModel() == false) {
            activity.onProClick();
            return;
        }
        // 没有修图步骤时直接确认
        if(hasHistory() == false) {
            super.onConfirm();
            activity.setEnterState(true);
            activity.updateStepButtons();
            return;
        }
        // 提取出图片，已经应用了调整参数
        showLoading(true);
        saveImage(done -> {
            // isActivityInvalid is checked before posting and again on the UI thread, because the
            // activity can finish in between.
            if (isActivityInvalid()) {
                return;
            }
            activity.runOnUiThread(() -> {
                if (isActivityInvalid()) {
                    return;
                }
                showLoading(false);
                // On failure the panel stays open with its steps kept, so the user can confirm
                // again.
                if (done == false) {
                    return;
                }
                //刷新ui
                onConfirmDone();
                super.onConfirm();
                finishEdits();
            });
        });
    }

    protected void onConfirmDone() {}

    /**
     * Places the seek bar between the multi-person icon and the contrast button and centres it
     * vertically on the contrast button. A width of 0 with start and end constraints makes it fill
     * the gap, less 10dp on each side.
     */
    protected void addSeekBar(AdjustSeekBar seekBar) {
        View lockPointView = activity.getBinding().ivMultiPerson;
        View fullScreenView = activity.getBinding().ivBtnContrast;
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.startToEnd = lockPointView.getId();
        layoutParams.endToStart = fullScreenView.getId();
        layoutParams.topToTop = fullScreenView.getId();
        layoutParams.bottomToBottom = fullScreenView.getId();
        layoutParams.setMarginStart(ScreenUtils.dpToPx(10));
        layoutParams.setMarginEnd(ScreenUtils.dpToPx(10));
        activity.getRootLayout().addView(seekBar, layoutParams);
    }

    protected void removeSeekBar(AdjustSeekBar seekBar) {
        if (seekBar != null) {
            activity.getRootLayout().removeView(seekBar);
        }
    }

    /**
     * 是否有修图步骤需要保存
     * @return true 有修图步骤
     */
    protected boolean hasHistory() {
        // A pointer of -1 means no current step; 0 or more means at least one edit is applied.
        return steps.currentPointer() >= 0;
    }

    /**
     * Lazily builds the round for the current ID; it returns the same instance until clearRound or
     * resetRound replaces it.
     */
    protected EditRound<E> getRound() {
        if (editRound == null) {
            editRound = createEditRound(getCurrentId());
        }
        return editRound;
    }

    /**
     * 提取图片，已经应用了调整参数
     */
    private void saveImage(Callback<Boolean> callback) {
        // setEnterState(false) returns a sequence that is compared later, so only the export that
        // turned the enter state off turns it back on. The step is built now, so it holds the
        // round as it is when saving starts. onBitmapReady hands the bitmap and the outer callback
        // to the preview controller, onSaved attaches the cached file and pushes the step, and
        // onError reports failure.
        int currentSequence = activity.setEnterState(false);
        RoundStep step = createRoundStep();
        activity.getExportPanel().exportToCache(new ImageExportPanel.ExportCallback() {
            @Override
            public void onSaved(String path, int width, int height) {
                if (isActivityInvalid()) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    // The cached image is attached before pushStep, so the pushed step already
                    // carries its file path and size.
                    step.roundImage = new RoundStep.RoundImage(path, width, height);
                    activity.pushStep(step);
                    activity.updateStepButtons();
                    int sequence = activity.getEnterCount();
                    // For example, if this export got sequence 5 but a later entry raised the
                    // count to 6, 5 != 6 and the enter state is left as that later entry set it.
                    if (currentSequence == sequence) {
                        activity.setEnterState(true);
                    }
                });
            }

            @Override
            public void onBitmapReady(Bitmap result, int width, int height) {
                if (isActivityInvalid()) {
                    return;
                }
                if (previewController != null) {
                    previewController.setPreview(result, callback);
                }
            }

            @Override
            public void onError(int errorCode) {
                if (isActivityInvalid()) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    // Error code 1 shows the storage message, 2 the memory message, and any other
                    // code the generic failure message.
                    if (errorCode == 1) {
                        ToastUtils.showShortToast(getString(R.string.image_save_storage_error));
                    } else if (errorCode == 2) {
                        ToastUtils.showShortToast(getString(R.string.image_save_memory_error));
                    } else {
                        ToastUtils.showShortToast(getString(R.string.image_save_image_failed));
                    }
                    // The enter state is restored before the false result, so onConfirm's callback
                    // only hides the loading dialog and keeps the panel open.
                    activity.setEnterState(true);
                    callback.onCallback(false);
                });
            }
        });
    }

    /**
     * 创建当前回合的步骤
     */
    protected RoundStep createRoundStep() {
        // Pairs the panel's edit type with the current round, building the round if none is held;
        // the third argument is left null.
        RoundStep step = new RoundStep(getEditType(), getRound(), null);
        return step;
    }

    /**
     * 中断所有检测
     */
    private void cancelDetections() {
        // For every type ever requested, calls the same applyAdjustment that the detecting
        // overlay's cancel button makes, using the current ID.
        for (Integer type : pendingIds) {
            activity.getDetectionPanel().applyAdjustment(currentId, type);
        }
    }

    /**
     * 释放编辑回合
     */
    private void clearRound() {
        editRound = null;
    }

    /**
     * Returns -1 between an exit and the next enter.
     */
    public int getCurrentId() {
        return currentId;
    }

    /**
     * 绑定返回按钮
     */
    private void bindBackButton() {
        getBackButton().setOnClickListener(v -> {
            onCancel();
        });
    }

    /**
     * 绑定确认按钮
     */
    private void bindConfirmButton() {
        getConfirmButton().setOnClickListener(v -> {
            onConfirm();
        });
    }

    /**
     * Hook for taps on the area view, throttled to one per 200 ms.
     */
    protected void onAreaClick() {}

    /**
     * 绑定多选开关
     */
    private void bindMultiToggle() {
        activity.getMultiPersonIcon().setOnClickListener(v -> {
            // Taps within 200 ms of a previous throttled call are ignored.
            if (Throttle.isRecentlyCalledWithin(200)) {
                return;
            }
            // The selected state is read before onMultiToggle runs, so the click event below
            // depends on the state at tap time, not on any change the hook makes.
            boolean selected = activity.getMultiPersonIcon().isSelected();
            onMultiToggle(selected);
            // Logs only when the toggle was not selected. Tag 0 (face) and tag 1 (body) come from
            // setMultiToggleMode; with no tag set, nothing is logged.
            if (selected == false && activity.getMultiPersonIcon().getTag() != null) {
                if ((int) activity.getMultiPersonIcon().getTag() == 0) {
                    EventLogger.logEvent("manlook_android_photo", "p_subpage_multipleface_click", "1.1");
                } else if ((int) activity.getMultiPersonIcon().getTag() == 1) {
                    EventLogger.logEvent("manlook_android_photo", "p_subpage_multiplebody_click", "1.1");
                }
            }
        });
    }

    protected void onMultiToggle(boolean selected) {}

    private void bindAreaClick() {
        View areaView = getAreaView();
        if (areaView == null) {
            return;
        }
        areaView.setOnClickListener(v -> {
            if (Throttle.isRecentlyCalledWithin(200)) {
                return;
            }
            onAreaClick();
        });
    }

    /**
     * 取消绑定 multi_toggle 点击事件
     */
    private void unbindMultiToggle() {
        activity.getMultiPersonIcon().setOnClickListener(null);
    }

    protected void resetMultiToggle() {
        activity.getMultiPersonIcon().setSelected(false);
    }

    protected void setMultiToggleVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the icon's space in the layout.
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        activity.getMultiPersonIcon().setVisibility(visibility);
    }

    protected void setMultiToggleSelected(boolean selected) {
        activity.getMultiPersonIcon().setSelected(selected);
    }

    /**
     * Type 0 sets the face icon and tag 0, type 1 the body icon and tag 1; any other type leaves
     * the icon and tag unchanged.
     */
    protected void setMultiToggleMode(int type) {
        if (type == 0) {
            activity.getMultiPersonIcon().setImageResource(R.drawable.selector_multi_face);
            activity.getMultiPersonIcon().setTag(0);
        } else if (type == 1) {
            activity.getMultiPersonIcon().setImageResource(R.drawable.selector_multi_body);
            activity.getMultiPersonIcon().setTag(1);
        }
    }

    /**
     * 放大到第一个检测区域
     */
    protected void detectRegions(int type, float referenceScale) {
        // Reads landmarks for type 0 or contours for any other type from the cache under
        // currentId. It goes on only when the array exists and its first element equals 1, then
        // zooms to the first region, grown by referenceScale, with a zoom scale of 3.0.
        // detectFaces calls it with 1.8.
        boolean isVaild = false;
        float[] arr;
        if (type == 0) {
            arr = FaceInfoCache.getInstance().getLandmarks(currentId);
        } else {
            arr = FaceInfoCache.getInstance().getContours(currentId);
        }
        if (arr != null && arr[0] == 1) {
            isVaild = true;
        }
        if (isVaild) {
            // 构建一个区域矩形
            RectF sourceRect = null;
            RectF[] srcRects;
            if (type == 0) {
                // Faces use scaled rectangles from the landmarks, while bodies use bounding
                // rectangles of the contours; createSelectionOverlay makes the same split.
                srcRects = FaceLandmarks.getScaledRects(arr);
            } else {
                srcRects = FaceLandmarks.getBoundingRects(arr);
            }
            if (srcRects != null) {
                sourceRect = srcRects[0];
                detectRegion(FloatUtils.scaleRect(sourceRect, referenceScale), 3.0F);
            }
        }

    }

    /**
     * 重新设置当前回合
     */
    protected void resetRound() {
        // Unlike clearRound, this also calls releaseRound and builds the replacement at once under
        // the same ID.
        releaseRound(getCurrentId());
        editRound = createEditRound(getCurrentId());
    }

    protected void detectFaces(int type) {
        detectRegions(type, 1.8f);
    }

    /**
     * Like detectRegions, but zooms to the region at faceNumber. The index is checked against the
     * raw array length and then against the rectangle count; for example, faceNumber 2 with only
     * two rectangles does nothing.
     */
    protected void detectRegionAtScale(int type, int faceNumber, float referenceScale) {
        float[] arr;
        if (type == 0) {
            arr = FaceInfoCache.getInstance().getLandmarks(currentId);
        } else {
            arr = FaceInfoCache.getInstance().getContours(currentId);
        }
        boolean isVaild = false;
        if (arr != null && faceNumber < arr.length && faceNumber >= 0) {
            isVaild = true;
        }
        if (isVaild) {
            // 构建一个区域矩形
            RectF sourceRect = null;
            RectF[] srcRects;
            if (type == 0) {
                srcRects = FaceLandmarks.getScaledRects(arr);
            } else {
                srcRects = FaceLandmarks.getBoundingRects(arr);
            }
            if (srcRects != null && faceNumber < srcRects.length) {
                sourceRect = srcRects[faceNumber];
                detectRegion(FloatUtils.scaleRect(sourceRect, referenceScale), 3.0F);
            }
        }
    }

    protected void detectRegionAt(int type, int faceNumber) {
        detectRegionAtScale(type, faceNumber, 1.8f);
    }

    /**
     * The offset, 10dp above the bottom bar's top on screen, is measured only when the toast is
     * first created. The duration is passed straight to TipToast.show.
     */
    public TipToast showTip(boolean keep, String tip, long duration) {
        if (tipView == null) {
            tipView = new TipToast(activity);
            int[] location = new int[2];
            activity.getBottomBar().getLocationOnScreen(location);
            float offsetY = location[1] - ScreenUtils.dpToPx(10);
            tipView.setOffsetY((int) offsetY);
        }
        tipView.show(tip, duration);
        return tipView;
    }

    protected void showSwitchTip(int type) {
        // Shows the selected index counted from 1, so a selectedFace of 0 reads as face 1.
        showTipText(true, (type == 0) ? String.format(getString(R.string.switch_face), EditStatus.selectedFace + 1) : String.format(getString(R.string.switch_body), EditStatus.selectedBody + 1));
    }

    public void showTipText(boolean keep, String tip) {
        // Tips shown this way last 500 ms.
        showTip(keep, tip, 500);
    }

    /**
     * Each tutorial tag is shown at most once. It is marked as shown only when the activity
     * actually displayed it, so a refused attempt can show again later.
     */
    protected void applyTutorial(Tutorials tutorial) {
        if (tutorial == null) {
            return;
        }
        if (TutorialStatus.isTutorialShown(tutorial.getTag())) {
            return;
        }
        if (activity.showTutorial(TutorialManager.findTutorial(tutorial))) {
            TutorialStatus.markTutorialShown(tutorial.getTag());
        }
    }

    protected void detectAsync(String path, int currentSequence, int sequence) {
        boolean tag = true;
        detectAsyncWithTip(path, currentSequence, sequence, tag);
    }

    /**
     * Loads the image at path into the preview behind the loading dialog, then asks for a redraw
     * and hides the dialog on the UI thread. It does nothing without a preview controller.
     */
    protected void detectAsyncWithTip(String path, int currentSequence, int sequence, boolean tag) {
        if (previewController == null) {
            return;
        }
        showLoading(true);
        previewController.setPreview(path, result -> {
            if (isActivityInvalid()) {
                return;
            }
            previewController.requestRedraw();
            activity.runOnUiThread(() -> showLoading(false));
        });
    }

    protected void showLoading(boolean b) {
        // The dialog is created only when showing; hiding dismisses any existing one and discards
        // it.
        if (b) {
            if (loadingDialog == null) {
                loadingDialog = new WaitingDialog(activity);
            }
        }
        if (b) {
            loadingDialog.show();
        } else if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Builds and shows the face or body picker over the preview, returning null when no rectangles
     * come from arr. With tipText, the currently selected face or body is preselected and the
     * multi-person toggle is highlighted and made visible. Without it, nothing is preselected and
     * the toggle is hidden.
     */
    protected FrameOverlayView createSelectionOverlay(int type, float[] arr, boolean tipText) {
        boolean isFace = (type == 0);
        RectF[] rects;
        if (isFace) {
            rects = FaceLandmarks.getScaledRects(arr);
        } else {
            rects = FaceLandmarks.getBoundingRects(arr);
        }
        if(rects == null) {
            return null;
        }
        int isSelect = -1;
        if (tipText) {
            isSelect = isFace ? EditStatus.selectedFace : EditStatus.selectedBody;
        }
        // 1.全屏半透明背景（带选中效果），根据图片绘制尺寸（左右、上下留空区域）和坐标
        int[] location = ScreenUtils.getLocationOnScreen(activity.getControlLayout());
        // The frame centres the scaled image inside the transformer's view, offset by the control
        // layout's screen position.
        Size previewSize = activity.getTransformer().getScaledSize();
        float cutHeight = activity.getTransformer().viewHeight;
        float cutWidth = activity.getTransformer().viewWidth;
        // Example: a 1080x1600 view, a 1080x1440 image and the control layout at (0, 200) give
        // left 0, top 200 + 80 = 280, so the frame is (0, 280, 1080, 1720).
        float left = location[0] + (cutWidth - previewSize.getWidth()) * 0.5f;
        float top = location[1] + (cutHeight - previewSize.getHeight()) * 0.5f;
        RectF frameRect = new RectF(left, top, left + previewSize.getWidth(), top + previewSize.getHeight());
        FrameOverlayView container = new FrameOverlayView(activity);
        container.setFrameRect(frameRect);
        container.setFaceType(isFace);
        container.setSelectRectIndex(isSelect);
        container.setRects(rects);
        container.setEnableTouchListen(false);
        // 高亮返回按钮
        if (getBackButton().isShown()) {
            HighlightOverlay.HighlightBuilder backCircleBuilder = new HighlightOverlay.HighlightBuilder();
            backCircleBuilder.view(getBackButton(), HighlightOverlay.ShapeType.Rectangle);
            backCircleBuilder.setScale(0.69f);
            backCircleBuilder.setCornerRadius(ScreenUtils.dpToPx(6));
            container.addTarget(backCircleBuilder.build());
            container.invalidate();
        }
        // The area view's highlight does not dismiss the overlay when tapped, unlike the back
        // button's.
        if (getAreaView() != null && getAreaView().isShown()) {
            HighlightOverlay.HighlightBuilder backCircleBuilder = new HighlightOverlay.HighlightBuilder();
            backCircleBuilder.view(getAreaView(), HighlightOverlay.ShapeType.Rectangle);
            backCircleBuilder.setScale(0.69f);
            backCircleBuilder.setCornerRadius(ScreenUtils.dpToPx(6));
            backCircleBuilder.setDismissOnTap(false);
            container.addTarget(backCircleBuilder.build());
            container.invalidate();
        }
        // 添加多选开关的圆形高亮
        if (tipText) {
            // The toggle is made non-clickable while the overlay is up; the dismiss listener makes
            // it clickable again.
            activity.getMultiPersonIcon().setClickable(false);
            HighlightOverlay.HighlightBuilder backCircleBuilder1 = new HighlightOverlay.HighlightBuilder();
            backCircleBuilder1.view(activity.getMultiPersonIcon(), HighlightOverlay.ShapeType.Circle);
            backCircleBuilder1.setScale(0.76f);
            container.addTarget(backCircleBuilder1.build());
        }
        // 添加确认按钮
        if (tipText && getConfirmButton().isShown()) {
            HighlightOverlay.HighlightBuilder confirmCircleBuilder = new HighlightOverlay.HighlightBuilder();
            confirmCircleBuilder.view(getConfirmButton(), HighlightOverlay.ShapeType.Rectangle);
            confirmCircleBuilder.setScale(0.69f);
            confirmCircleBuilder.setCornerRadius(ScreenUtils.dpToPx(6));
            container.addTarget(confirmCircleBuilder.build());
            container.invalidate();
        }
        // The overlay is shown before the title is added, and the title sits 50dp above the bottom
        // bar's top on screen.
        container.show();
        // 2.添加标题（圈选人脸or身体）
        // 选择人脸|身体 的标题
        TextView titleView = (TextView) LayoutInflater.from(activity).inflate(R.layout.view_edit_tip, null);
        String tip =(isFace) ? getString(R.string.choose_face_tip) : getString(R.string.choose_body_tip);
        titleView.setText(tip);
        titleView.setTag("tip");
        int[] tipLocation = ScreenUtils.getLocationOnScreen(activity.getBottomBar());
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleParams.topMargin = tipLocation[1] - ScreenUtils.dpToPx(50);
        container.addView(titleView, titleParams);
        int[] previewLocation = ScreenUtils.getLocationOnScreen(activity.getControlLayout());
        // Valid taps are limited to the control layout's width and the preview controller's view
        // height, starting at the control layout's screen position.
        container.setValidRect(new RectF(previewLocation[0], previewLocation[1], previewLocation[0] + activity.getControlLayout().getWidth(), previewLocation[1] + previewController.getViewHeight()));
        // Choosing a rectangle shows the toggle before the subclass reacts to the index.
        container.setRectSelectListener(which -> {
            setMultiToggleVisible(true);
            onSelectRect(which);
        });
        container.setDismissListener(() -> {
            activity.getMultiPersonIcon().setClickable(true);
            selecting = false;
            onRectDeselect();
            setMultiToggleSelected(false);
        });
        // The toggle is marked selected while picking; the dismiss listener clears that again.
        setMultiToggleSelected(true);
        setMultiToggleVisible(tipText);
        selecting = true;
        onSelectionShown();
        return container;
    }

    protected void onSelectionShown() {}

    protected void onSelectRect(int which) {}

    protected void onRectDeselect() {}

    /**
     * Adds a circle of 70dp radius, scaled by scalex, centred on targetView to an overlay that is
     * already showing. For example, a 60x60 view at (100, 1800) gives the centre (130, 1830). It
     * does nothing when the view or overlay is missing, the overlay is not showing, or the panel
     * is not visible.
     */
    protected void boostHighlight(HighlightOverlay overlay, View targetView, float scalex) {
        if (targetView == null || overlay == null || overlay.isShowing() == false || isVisible() == false) {
            return;
        }
        int[] buttonPos = new int[2];
        targetView.getLocationOnScreen(buttonPos);
        float centerX = buttonPos[0] + (float) targetView.getWidth() * 0.5f;
        float centerY = buttonPos[1] + (float) targetView.getHeight() * 0.5f;
        HighlightOverlay.HighlightBuilder circleBuilder1 = new HighlightOverlay.HighlightBuilder();
        circleBuilder1.view(targetView, HighlightOverlay.ShapeType.Circle);
        int dpToPx = ScreenUtils.dpToPx(70);
        PointF tempPointF = new PointF(centerX, centerY);
        circleBuilder1.circle(tempPointF, dpToPx);
        circleBuilder1.setScale(scalex);
        circleBuilder1.attachTo(overlay);
        overlay.invalidate();
    }

    protected void dismissOverlay() {
        if (currentOverlay != null) {
            currentOverlay.dismiss();
            currentOverlay = null;
        }
    }

    protected void showDetectingTip(int type) {
        showDetectingOverlay(type, getRecognizingText(type));
    }

    /**
     * Type 1 and any other non-zero type share the body text.
     */
    protected String getRecognizingText(int type) {
        if (type == 0) {
            return getString(R.string.subpage_facerecognition_ing);
        } else if (type == 1) {
            return getString(R.string.subpage_bodyrecognition_ing);
        } else {
            return getString(R.string.subpage_bodyrecognition_ing);
        }
    }

    /**
     * 显示检测遮罩
     * @param type 检测类型
     * @param tip 提示文本
     */
    protected void showDetectingOverlay(int type, String tip) {
        // The cancel button bumps detectSerial, so the running capture sees a mismatch and drops
        // its result. It then calls applyAdjustment, closes the overlay, runs onDetectCancel and
        // finally clicks the back button, which runs onCancel.
        HighlightOverlay detectContainer = new HighlightOverlay(activity, R.layout.view_image_detecting);
        detectContainer.show();
        currentOverlay = detectContainer;
        ((TextView)detectContainer.findViewById(R.id.tvTip)).setText(tip);
        currentOverlay.findViewById(R.id.tvBtnCancel).setOnClickListener(v -> {
            ++detectSerial;
            activity.getDetectionPanel().applyAdjustment(getCurrentId(), type);
            dismissOverlay();
            onDetectCancel();
            getBackButton().callOnClick();
        });
    }

    protected void onDetectCancel() {}

    protected void detect(int type) {
        // Example: the first call shows the overlay because the duration starts at 1000; if the
        // previous run took 200 ms, no overlay is shown.
        runDetection(type, null, lastDetectDuration > 300);
    }

    /**
     * 统一执行检测
     */
    protected final void runDetection(int type, Rect detectRect, boolean showTips) {
        // Without a renderer nothing is recorded or captured. Otherwise the type is added to
        // pendingIds and this run's serial is captured before the frame request.
        if (muscleRenderer == null) {
            return;
        }
        pendingIds.add(type);
        int currentSerial = ++detectSerial;
        long startTime = System.currentTimeMillis();
        if (showTips) {
            showDetectingTip(type);
        }
        muscleRenderer.createFrontAdapter().requestFrameCapture(new PreviewRenderFilter.Callback() {
            @Override
            protected void onFrame(final int id, int orient, int textureId) {
                int serial = activity.getDetectionPanel().detectTarget(type, id, getCurrentId(), detectRect);
                // A serial of -1 from the detection panel is logged and ends the run here.
                if (serial == -1) {
                    Log.e(LOG_TAG, "detect error, id= " + serial);
                    return;
                }
                // Measured up to the detector's return, and used by the next detect() call to
                // decide whether to show the overlay.
                lastDetectDuration = System.currentTimeMillis() - startTime;
                long delayTime = 0;
                // Runs limited to one region are padded to 800 ms in total; for example, a
                // detection that took 300 ms waits 500 ms more.
                if (detectRect != null) {
                    // 单人脸、身体检测时，补足0.8秒后再返回结果
                    delayTime = 800 - lastDetectDuration;
                }
                if (isHidden()) {
                    return;
                }
                // A newer run or a cancel has changed the serial, so this result is discarded: the
                // adjustment is applied and the overlay is closed without calling onDetectResult.
                if (currentSerial != detectSerial) {
                    activity.getDetectionPanel().applyAdjustment(getCurrentId(), type);
                    ThreadUtils.runOnUiThread(() -> {
                        if (isHidden()) {
                            return;
                        }
                        dismissOverlay();
                    });
                    return;
                }
                ThreadUtils.runOnUiThreadDelayed(() -> {
                    if (isHidden()) {
                        return;
                    }
                    dismissOverlay();
                    // Checked again after the delay, because a cancel or a new run can happen
                    // during the 800 ms padding.
                    if (currentSerial != detectSerial) {
                        activity.getDetectionPanel().applyAdjustment(getCurrentId(), type);
                        return;
                    }
                    onDetectResult(detectRect != null);
                }, delayTime);
            }
        });
    }

    /**
     * 检测结果处理
     * @param isSinglePerson 是否是检测单个人脸、身体
     */
    protected void onDetectResult(boolean isSinglePerson) {}

    /**
     * Shows the detection frame over the image, using the mapped image bounds moved down by the
     * preview's top on screen. The back button is always highlighted, and the confirm button only
     * for bodies. The frame's detect button reruns detection with tips, limited to the rectangle
     * the user drew, then closes the frame.
     */
    protected DetectFrameView createDetectOverlay(int type) {
        if (muscleRenderer == null) {
            return null;
        }
        int bottomGallerys = activity.getPreviewTopOnScreen();
        RectF imagerect = activity.getTransformer().getMappedBounds();
        imagerect.top += bottomGallerys;
        imagerect.bottom += bottomGallerys;
        boolean isFace = (type == 0);
        HighlightOverlay overlay = new DetectFrameView(activity, isFace);
        HighlightOverlay.HighlightBuilder backCircleBuilder = new HighlightOverlay.HighlightBuilder();
        backCircleBuilder.view(getBackButton(), HighlightOverlay.ShapeType.Circle);
        overlay.addTarget(backCircleBuilder.build());
        // 添加确认按钮
        DetectFrameView detectFrameView = (DetectFrameView) overlay;
        if (isFace == false) {
            HighlightOverlay.HighlightBuilder tapCircleBuilder = new HighlightOverlay.HighlightBuilder();
            tapCircleBuilder.view(getConfirmButton(), HighlightOverlay.ShapeType.Circle);
            detectFrameView.addTarget(tapCircleBuilder.build());
        }
        detectFrameView.setBounds(imagerect);
        detectFrameView.setTipText(getFailText(type));
        detectFrameView.show();
        detectFrameView.findViewById(R.id.tvBtnDetect).setOnClickListener(v -> {
            runDetection(type, detectFrameView.getDetectRect(), true);
            detectFrameView.dismiss();
        });
        return detectFrameView;
    }

    protected String getFailText(int type) {
        return type == 0 ? getString(R.string.subpage_photofacerecognition_fail) : getString(R.string.subpage_photobodyrecognition_fail);
    }
}
