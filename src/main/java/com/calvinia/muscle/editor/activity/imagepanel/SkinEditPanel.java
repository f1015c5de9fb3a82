/*
 * Lets the user recolor skin on the image. A color list, a custom palette and an on-image
 * eyedropper each write a color string and a viewer flag into the current round's RoundSkinInfo,
 * and a seek bar writes its intensity; every change requests a render. Round state lives in the
 * shared RoundPool. Finished choices become FuncStep entries on the panel's step stack, which undo
 * and redo re-apply through applyFuncStep, while RoundStep callbacks with editType 28 add or
 * delete pool rounds and rerun detection. The hasSkinEdits flag is recomputed after state changes
 * and backs isEdited and the pro tip refresh.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import com.calvinia.muscle.editor.manager.TutorialManager;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.calvinia.muscle.editor.adapter.SingleSelectAdapter;
import com.calvinia.muscle.editor.adapter.SkinColorAdapter;
import com.calvinia.muscle.editor.bean.Portrait;
import com.calvinia.muscle.editor.bean.SkinColorBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.binding.PanelEditImageSkinBinding;
import com.calvinia.muscle.editor.detect2.FaceInfoCache;
import com.calvinia.muscle.editor.manager.ColorPresets;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.manager.VipManager;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundSkinInfo;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.sticker.render.PreviewRenderFilter;
import com.calvinia.muscle.editor.util.AnimationHelper;
import com.calvinia.muscle.editor.util.HexColor;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.manualadjust.ColorPickerView;
import com.calvinia.muscle.editor.view.manualadjust.HitOverlayView;
import com.calvinia.muscle.editor.view.skin.SkinColorPaletteView2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SkinEditPanel extends FaceBodyEditPanel<RoundSkinInfo> {

    private SmartRecyclerView recyclerView;
    private AdjustSeekBar seekBar;
    private SkinColorAdapter colorAdapter;

    private ColorPickerView colorPickerView;

    /**
     * Snapshot of the round's skin info, taken when the palette opens, so cancelPalette can put
     * the previous color back after live palette previews overwrote it.
     */
    private RoundSkinInfo savedInfo;

    /**
     * Overlay shown together with the color picker; it is null whenever no overlay is showing, and
     * togglePalettePopup both dismisses it and clears the field.
     */
    private HitOverlayView palettePopup;

    public SkinEditPanel(ImageEditActivity activity) {
        super(activity);
    }

    /**
     * Cached result of hasSkinEditsInPool; it changes only inside updateEditState, so isEdited
     * reports the state as of the last such call.
     */
    private boolean hasSkinEdits = false;

    /**
     * Returning false keeps the adapter from selecting the picker or palette entry, while ordinary
     * colors return true; a step is pushed only when the adapter passes selected as true, so other
     * taps preview a color without adding undo history.
     */
    private final SingleSelectAdapter.SelectInterceptor<SkinColorBean> colorClickListener = (position, bean, selected) -> {
        if (bean.isColorPicker()) {
            // Acts as a toggle: an enabled picker is closed, otherwise the picker's circle is
            // recentered and its color display hidden before it opens.
            if (colorAdapter.isPickerEnabled()) {
                setColorPickerVisible(false);
            }
            else {
                endColorPicking();
                setColorPickerVisible(true);
            }
            return false;
        }
        if (bean.isColorPalette()) {
            setColorPickerVisible(false);
            savedInfo = getSkinInfo().instanceCopy();
            // The palette opens on the last custom color if the adapter has one, otherwise on the
            // preset default.
            getPanelBinding().viewSkinColorPalette.setColor(Color.parseColor(
                    colorAdapter.hasCustomColor() ? colorAdapter.getCustomColor() : ColorPresets.getDefaultPaletteColor()));
            showColorPalette(true);
            return false;
        }

        recyclerView.smoothScrollToMiddle(position);
        setColorInfo(bean.color, bean.isViewerColor());
        updateSeekBar();

        updateEditState();
        requestRender();

        if (selected) {
            pushSkinStep();
            setColorPickerVisible(false);
        }

        return true;
    };

    private void setColorPickerVisible(boolean visible) {
        // A null picker view counts as hidden, so asking to hide before the picker was ever
        // created returns here and creates nothing.
        if (visible == (colorPickerView != null && colorPickerView.getVisibility() == View.VISIBLE)) {
            return;
        }
        colorAdapter.setPickerEnabled(visible);
        setPickerVisible(visible);
    }

    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Maps progress to a 0..1 fraction, e.g. progress 30 with max 100 gives 0.3;
            // updateSeekBar does the reverse with getAbsoluteMax.
            float intensity = progress * 1F / seekBar.getMax();
            setIntensity(intensity);
        }

        @Override
        public void onTrackingStarted(AdjustSeekBar seekBar) {
            getSkinInfo();
        }

        @Override
        public void onTrackingStopped(AdjustSeekBar seekBar) {
            // One undo step is pushed per drag, when tracking stops, rather than one per progress
            // change.
            pushSkinStep();
        }
    };

    @Override
    protected void onViewCreated() {
        super.onViewCreated();

        recyclerView = getPanelBinding().rvSkinColors;

        setupColorList();
        setupPalette();
    }

    @Override
    protected void onShowEnd() {
        super.onShowEnd();

        // The seek bar is created first so updateSeekBar has a target, then the preview is pointed
        // at the current portrait, detection and undo state run, and the list is reset to its
        // first color.
        createSeekBar();
        resetRoundPreview();
        detect(2);
        refreshUndoState();

        resetColorList();
        applyTutorial(Tutorials.SKIN);
    }

    @Override
    protected void onDetectResult(boolean success) {
        super.onDetectResult(success);

        // When the cached portrait is missing or has no segmentation path, an overlay is created
        // through createDetectOverlay(2).
        checkPortraitSegment();
    }

    @Override
    protected void onDetectCancel() {}

    @Override
    protected void onEnter() {
        super.onEnter();
        updateSeekBar();
    }

    @Override
    protected void onHidden() {
        super.onHidden();

        // Tears down the seek bar, closes the picker and palette, and restores the preview's
        // portrait id before refreshing the edit state.
        destroySeekBar();
        setColorPickerVisible(false);
        showColorPalette(false);
        resetRoundPreview();

        updateEditState();

        // Release of the skin smooth layer is posted to the render thread instead of being called
        // on this thread.
        previewController.postToRenderThread(() -> muscleRenderer.getSkinSmoothLayer().release());
    }

    @Override
    public void onTouch(MotionEvent event) {
        if (muscleRenderer == null) {
            return;
        }
        // Pressing sets portrait id -1 on the skin layer; lifting the finger calls
        // resetRoundPreview, which restores the current id.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            muscleRenderer.getSkinSmoothLayer().setPortraitId(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            resetRoundPreview();
        }
    }

    @Override
    protected void onExit() {
        super.onExit();
    }

    @Override
    public void onSaveEnd() {
        super.onSaveEnd();
        // isEdited reads the cached flag, which hasSkinEditsInPool keeps false for VIP users, so
        // this save event is logged only for non-VIP users with a non-empty round.
        if (isEdited()) {
            trackSaveEvent();
        }
    }

    @Override
    public void onVipChanged() {
        if (isEdited()) {
            updateEditState();
        }
    }

    @Override
    public void onPurchased(String name) {
        super.onPurchased(name);
        Set<String> events = new HashSet<>();
        // Events are gathered only while the panel is visible and at least one pool round has a
        // non-empty edit; the loop stops at the first one, so the generic event and the
        // name-suffixed event are each logged once.
        if (isVisible()) {
            for (EditRound<RoundSkinInfo> round : RoundPool.getInstance().getSkinRoundList()) {
                if (round == null || round.editInfo == null || round.editInfo.isEmpty()) {
                    continue;
                }
                // 图片已经编辑了 肤色 的调整
                String event = "p_paypage_body_skin_unlock_" + name;
                events.add("p_paypage_body_skin_unlock");
                events.add(event);
                break;
            }
        }
        for (String event : events) {
            EventLogger.logEvent("manlook_android_photo", event, "1.1");
        }
    }

    @Override
    public void onStepPushed(RoundStep step) {
        // Steps whose editType differs from 28, the value getEditType returns, belong to other
        // panels and are ignored.
        if (step.editType != 28) {
            return;
        }
        redoSkinStep(step);
        updateEditState();
    }

    @Override
    public void onStepReverted(RoundStep curStep, RoundStep preStep) {
        if (curStep.editType != 28) {
            return;
        }
        undoSkinStep(curStep, preStep);
        updateEditState();
    }

    @Override
    public void redo() {
        // steps.next() or steps.prev() may yield null, which applyFuncStep turns into a round
        // reset; refreshSkinViews then syncs the list selection and seek bar with the restored
        // info.
        FuncStep step = steps.next();
        applyFuncStep(step);
        refreshUndoState();
        updateEditState();

        refreshSkinViews();
    }

    @Override
    public void undo() {
        FuncStep step = steps.prev();
        applyFuncStep(step);
        refreshUndoState();
        updateEditState();

        refreshSkinViews();
    }

    @Override
    protected void onAreaClick() {
        super.onAreaClick();

        activity.showTutorial(TutorialManager.findTutorial(Tutorials.SKIN));
    }

    @Override
    protected View getBackButton() {
        return getPanelBinding().ivBtnCancel;
    }

    @Override
    protected void beforeCancel() {
        super.beforeCancel();

        EventLogger.logEvent("manlook_android_photo", "p_body_skin_back", "1.1");
    }

    @Override
    protected View getConfirmButton() {
        return getPanelBinding().ivBtnDone;
    }

    @Override
    protected void beforeConfirm() {
        super.beforeConfirm();

        trackDoneEvent();
    }

    @Override
    protected View getAreaView() {
        return getPanelBinding().ivBtnTutorial;
    }

    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup content) {
        return PanelEditImageSkinBinding.inflate(inflater, content, false);
    }

    protected PanelEditImageSkinBinding getPanelBinding() {
        return (PanelEditImageSkinBinding) binding;
    }

    @Override
    protected EditRound<RoundSkinInfo> createEditRound(int roundId) {
        // The new round starts with an empty RoundSkinInfo carrying the same id and is registered
        // in the pool, where releaseRound later removes it by that id.
        EditRound<RoundSkinInfo> round = new EditRound<>(roundId);
        round.editInfo = new RoundSkinInfo(round.id);

        RoundPool.getInstance().addSkinRound(round);
        return round;
    }

    @Override
    protected void releaseRound(int roundId) {
        RoundPool.getInstance().deleteSkinRound(roundId);
    }

    @Override
    public int getEditType() {
        return 28;
    }

    /**
     * UI操作
     */

    private void checkPortraitSegment() {
        Portrait portrait = FaceInfoCache.getInstance().getPortrait(getCurrentId());
        if (portrait == null || TextUtils.isEmpty(portrait.segmentPath)) {
            createDetectOverlay(2);
        }
    }

    private void resetRoundPreview() {
        muscleRenderer.getSkinSmoothLayer().setPortraitId(getCurrentId());
    }

    private void undoSkinStep(RoundStep curStep, RoundStep preStep) {
        // If the previous step recorded an image, detection reruns on it; otherwise the preview is
        // simply refreshed. The undone step's round is removed from the pool afterwards.
        if (preStep == null || preStep.roundImage == null) {
            refreshPreview();
        } else {
            detectAsync(preStep.roundImage.path, preStep.roundImage.width, preStep.roundImage.height);
        }
        if (curStep.round != null) {
            RoundPool.getInstance().deleteSkinRound(curStep.round.id);
        }
    }

    private void redoSkinStep(RoundStep step) {
        if (step == null) {
            return;
        }
        if (step.round != null) {
            // The pool receives step.round.instanceCopy() rather than the stored round itself.
            RoundPool.getInstance().addSkinRound(step.round.instanceCopy());
        }
        if (step.roundImage != null) {
            detectAsync(step.roundImage.path, step.roundImage.width, step.roundImage.height);
        }
    }

    private void applyFuncStep(FuncStep step) {
        // A null step or a step without a round resets the round; otherwise the stored info is
        // merged into the pool round with the same id. A render is requested in both cases.
        if (step == null || step.round == null) {
            resetRound();
        } else {
            EditRound<RoundSkinInfo> round = step.castEditRound();
            applyRound(round);
        }
        requestRender();
    }

    private void applyRound(EditRound<RoundSkinInfo> round) {
        // Precondition: the pool must already hold a round with round.id, because the found
        // round's editInfo is dereferenced directly.
        RoundSkinInfo preInfo = RoundPool.getInstance().findSkinRound(round.id).editInfo;
        preInfo.updateInfo(round.editInfo);
    }

    private void updateColorView() {
        if (colorAdapter == null) {
            return;
        }
        RoundSkinInfo skinInfo = getSkinInfo();
        if (skinInfo != null) {
            // A viewer color with a non-empty string goes into the adapter's custom slot; anything
            // else is matched against the presets by string, and missing info selects by an empty
            // string.
            if (skinInfo.viewerColor && !TextUtils.isEmpty(skinInfo.colorString)) {
                colorAdapter.setCustomColor(skinInfo.colorString);
                colorAdapter.selectCustomColor();
            } else {
                colorAdapter.selectByColor(skinInfo.colorString);
            }
        } else {
            colorAdapter.selectByColor("");
        }
    }

    private void updateEditState() {
        hasSkinEdits = hasSkinEditsInPool();
        activity.updateProTip();
    }

    private void setColorInfo(String color, boolean isViewerColor) {
        RoundSkinInfo info = getRound().editInfo;
        info.colorString = color;
        info.viewerColor = isViewerColor;
    }

    private void updateSeekBar() {
        if (seekBar == null) {
            return;
        }
        RoundSkinInfo info = getSkinInfo();
        // The bar is hidden while the info is missing or empty; otherwise intensity 0..1 is scaled
        // by the absolute max, e.g. 0.5 with an absolute max of 100 gives progress 50.
        if (info == null || info.isEmpty()) {
            seekBar.setVisibility(View.INVISIBLE);
        } else {
            seekBar.setVisibility(View.VISIBLE);
            int progress = (int) (info.intensity * seekBar.getAbsoluteMax());
            seekBar.setProgress(progress);
        }
    }

    private void restoreInfo(RoundSkinInfo info) {
        if (info == null) {
            return;
        }
        // Only the color string is restored, and it is always marked as a viewer color; intensity
        // and the saved viewerColor flag are not applied.
        setColorInfo(info.colorString, true);
        requestRender();
    }

    /**
     * Returns the current round's info, creating nothing; callers that null-check still depend on
     * getRound returning a round.
     */
    private RoundSkinInfo getSkinInfo() {
        return getRound().editInfo;
    }

    private void setIntensity(float intensity) {
        RoundSkinInfo info = getSkinInfo();
        if (info != null) {
            info.intensity = intensity;
            requestRender();
        }
    }

    private void refreshSkinViews() {
        updateColorView();
        updateSeekBar();
    }

    private void createSeekBar() {
        // Built only once per show; it starts invisible, and updateSeekBar then makes it visible
        // if the round already has a non-empty edit.
        if (seekBar == null) {
            seekBar = new AdjustSeekBar(activity, null, false, true);
            super.addSeekBar(seekBar);
            seekBar.setVisibility(View.INVISIBLE);
            seekBar.setSeekBarListener(seekBarListener);

            updateSeekBar();
        }
    }

    private void destroySeekBar() {
        super.removeSeekBar(seekBar);
        // Clearing the field makes the next onShowEnd build a fresh bar and turns updateSeekBar
        // into a no-op while the panel is hidden.
        seekBar = null;
    }

    private void setupColorList() {
        colorAdapter = new SkinColorAdapter();
        colorAdapter.setInterceptor(colorClickListener);

        SmoothLinearLayoutManager layoutManager = new SmoothLinearLayoutManager(activity, 0);
        recyclerView.setLayoutManager(layoutManager);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setAdapter(colorAdapter);

        // Preset colors are turned into beans off the UI thread, each with 0 and its color string;
        // the list is posted to the UI thread unless the activity has become invalid in the
        // meantime.
        ThreadUtils.runBackground(() -> {
            List<String> rawClr = ColorPresets.getSkinColors();
            List<SkinColorBean> colorBeans = new ArrayList<>();
            for (String color : rawClr) {
                colorBeans.add(new SkinColorBean(0, color));
            }

            if (isActivityInvalid()) {
                return;
            }

            activity.runOnUiThread(() -> {
                colorAdapter.setData(colorBeans);
            });
        });
    }

    private void resetColorList() {
        if (colorAdapter != null) {
            recyclerView.scrollToPosition(0);
            // Selecting index 0 is posted so it runs after the scroll to the start has been
            // processed by the list.
            recyclerView.post(() -> {
                colorAdapter.select(0);
            });
        }
    }

    private void setupPalette() {
        getPanelBinding().viewSkinColorPalette.setColorPaletteListener(new SkinColorPaletteView2.OnColorPalette2Listener() {
            // Starts at 0, so a first reported color equal to 0 is skipped as unchanged.
            private int lastColor;

            @Override
            public void onConfirm(int color) {
                applyPaletteColor(color);
            }

            @Override
            public void onColorChanged(int color) {
                if (color == lastColor) {
                    return;
                }
                // Palette drags only preview: the color is written with the viewer flag and
                // rendered, and no undo step is pushed until the palette is confirmed.
                setColorInfo(HexColor.toHexString(color), true);
                requestRender();
                lastColor = color;
            }

            @Override
            public void onCancel(int color) {
                cancelPalette();
            }
        });
    }

    /**
     * event logger
     */

    private void trackDoneEvent() {
        EventLogger.logEvent("manlook_android_photo", "p_body_skin_done", "1.1");
        EditRound<RoundSkinInfo> round = getRound();
        // The done-with-edit event depends only on the current round having a non-empty color
        // string.
        boolean hasEdit = round.editInfo != null && !TextUtils.isEmpty(round.editInfo.colorString);
        if (hasEdit) {
            EventLogger.logEvent("manlook_android_photo", "p_body_skin_donewithedit", "1.1");
        }
    }

    private void trackSaveEvent() {
        boolean hasEdit = false;
        // Unlike hasSkinEditsInPool, this test looks only for a non-empty color string and ignores
        // VIP status.
        for (EditRound<RoundSkinInfo> round : RoundPool.getInstance().getSkinRoundList()) {
            if (round != null  && round.editInfo != null
                    && !TextUtils.isEmpty(round.editInfo.colorString)) {
                hasEdit = true;
                break;
            }
        }
        if (hasEdit) {
            EventLogger.logEvent("manlook_android_photo", "p_savewith_body_skin", "1.1");
        }
    }

    private void pushSkinStep() {
        EditRound<RoundSkinInfo> round = RoundPool.getInstance().findSkinRound(getCurrentId());
        // The step holds the current id's round via instanceCopy, or null when the pool has none;
        // a null round later makes applyFuncStep reset the round.
        final FuncStep step = new FuncStep(28, round != null ? round.instanceCopy() : null, -1);
        steps.push(step);

        refreshUndoState();
    }

    private void endColorPicking() {
        if (colorPickerView != null) {
            colorPickerView.centerCircle();
            colorPickerView.setShowColor(false);
        }
    }

    /**
     * color palette
     */

    private void showColorPalette(boolean show) {
        if (show) {
            // The palette slides in from its own height to zero; on hide it slides back and
            // becomes INVISIBLE after 300 ms, which keeps its measured height available for the
            // next slide-in.
            getPanelBinding().viewSkinColorPalette.setVisibility(View.VISIBLE);
            AnimationHelper.animateTranslationY(getPanelBinding().viewSkinColorPalette, getPanelBinding().viewSkinColorPalette.getHeight(), 0);
        } else {
            AnimationHelper.animateTranslationY(getPanelBinding().viewSkinColorPalette, 0, getPanelBinding().viewSkinColorPalette.getHeight());
            ThreadUtils.runOnUiDelayed(() -> getPanelBinding().viewSkinColorPalette.setVisibility(View.INVISIBLE), 300);
        }
    }

    private void cancelPalette() {
        restoreInfo(savedInfo);
        showColorPalette(false);
    }

    private void applyPaletteColor(int color) {
        // Confirms are ignored unless the palette is visible. The custom slot is selected and
        // given the hex color before the palette entry is selected, then a step is pushed with the
        // info that onColorChanged already wrote.
        if (getPanelBinding().viewSkinColorPalette.getVisibility() == View.VISIBLE) {
            colorAdapter.selectCustomColor();
            colorAdapter.setCustomColor(HexColor.toHexString(color));
            colorAdapter.selectPalette();
            showColorPalette(false);
            pushSkinStep();
        }
    }

    /**
     * color picker
     */

    private final ColorPickerView.ColorPickerListener colorPickerListener = new ColorPickerView.ColorPickerListener() {
        @Override
        public void onPress(float x, float y) {
            // A press turns preview on, hides the picker's color display, selects the custom slot
            // and samples under the finger.
            if (muscleRenderer != null) {
                muscleRenderer.setPreviewEnabled(true);
            }
            colorPickerView.setShowColor(false);
            colorAdapter.selectCustomColor();
            sampleColorAt(x, y);
        }

        @Override
        public void onDrag(float x, float y) {
            sampleColorAt(x, y);
        }

        @Override
        public void onMove(float x, float y) {
            // The last sample is taken before the picker closes; preview is then turned off and
            // the palette entry selected.
            sampleColorAt(x, y);
            setColorPickerVisible(false);

            if (muscleRenderer != null) {
                muscleRenderer.setPreviewEnabled(false);
            }
            colorAdapter.selectPalette();
        }

        @Override
        public void onClose() {
            setColorPickerVisible(false);
        }
    };

    // maps a view point to texture coordinates and reads the pixel color there
    private void sampleColorAt(float x, float y) {
        if (muscleRenderer == null) {
            return;
        }
        float[] points = new float[]{x, y};
        activity.getTransformer().getInverseMatrix().mapPoints(points);
        points[0] -= activity.getTransformer().getOffsetX();
        points[1] -= activity.getTransformer().getOffsetY();
        points[0] = Math.min(Math.max(0, points[0]), activity.getTransformer().getContentWidth() - 1);
        points[1] = Math.min(Math.max(0, points[1]), activity.getTransformer().getContentHeight() - 1);
        float scale = muscleRenderer.getSize().getWidth() * 1F / muscleRenderer.createFrontAdapter().getViewport()[2];
        points[0] *= scale;
        points[1] *= scale;
        muscleRenderer.createFrontAdapter().requestPixelPick(new Point((int) points[0], (int) points[1]), new PreviewRenderFilter.Callback() {
            @Override
            protected void onPixel(int pixel) {
                super.onPixel(pixel);
                // The pixel arrives in a renderer callback, so adapter and picker updates are
                // posted to the UI thread.
                ThreadUtils.runOnUi(() -> {
                    colorAdapter.setCustomColor(HexColor.toHexString(pixel));
                    colorPickerView.setColor(pixel);
                });
            }
        });
    }

    private void setPickerVisible(boolean visible) {
        // The picker is created on first use, so this path never sees a null view; hiding sets
        // GONE and closes the overlay.
        createColorPicker();
        colorPickerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        togglePalettePopup(visible);
    }

    private void createColorPicker() {
        if (colorPickerView == null) {
            // Added once, sized to fill the control layout, and kept for the panel's life; later
            // visibility changes reuse the same view.
            colorPickerView = new ColorPickerView(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            colorPickerView.setVisibility(View.VISIBLE);
            colorPickerView.setTransformHelper(activity.getTransformer());
            colorPickerView.setColorPickerListener(colorPickerListener);

            activity.getControlLayout().addView(colorPickerView, params);
        }
    }

    private void togglePalettePopup(boolean visible) {
        // An existing overlay is always dismissed, even when asked to show, so showing twice in a
        // row closes it. A new one is sized to the color list's screen top.
        if (!visible || palettePopup != null) {
            if (palettePopup != null) {
                palettePopup.dismiss();
                palettePopup = null;
            }
        } else {
            int[] pos = new int[2];
            recyclerView.getLocationOnScreen(pos);
            int limitTop = pos[1];
            List<HitOverlayView.HitArea> areaList = Arrays.asList();
            palettePopup = new HitOverlayView(activity, palettePopupListener);
            palettePopup.setHeight(limitTop);
            palettePopup.addRects(areaList);
            palettePopup.show();
        }
    }

    private HitOverlayView.OnHitListener palettePopupListener = index -> {
        // Any non-negative hit index closes the picker; returning false is passed back to the
        // overlay for every index.
        if (index >= 0) {
            setColorPickerVisible(false);
        }
        return false;
    };

    /**
     * has edited
     */

    // true if the user is not VIP and some skin round has a non-empty edit
    private boolean hasSkinEditsInPool() {
        if (VipManager.getInstance().isVip()) {
            return false;
        }
        int id = getCurrentId();
        // An id of -1 from getCurrentId counts as no edits, even when the pool has non-empty
        // rounds.
        if (id == -1) {
            return false;
        }
        boolean edited = false;
        List<EditRound<RoundSkinInfo>> skinRoundList = RoundPool.getInstance().getSkinRoundList();
        for (EditRound<RoundSkinInfo> round : skinRoundList) {
            if (round.editInfo != null && !round.editInfo.isEmpty()) {
                edited = true;
                break;
            }
        }
        return edited;
    }

    @Override
    public boolean isEdited() {
        return hasSkinEdits;
    }
}
