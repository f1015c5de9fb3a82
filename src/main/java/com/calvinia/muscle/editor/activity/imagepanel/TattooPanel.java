/*
 * Runs the tattoo panel of the image editor. It loads sticker groups into a flat sticker list and
 * a group tab list, places chosen stickers on an overlay above the preview, and lets the user
 * blend, brighten, flip, erase or repaint each one. Each placed sticker view has its own undo
 * stack of round snapshots, while the pooled tattoo round stores each sticker's item info keyed by
 * the view's hash code. Changes flow from the view listeners into that info and then into mask
 * textures built on the render thread; undo, redo and edit-mode cancel flow back from the stacks
 * into the info and the views. The panel switches between a sticker-picking mode and an edit mode,
 * and it snapshots stack pointers on entry to edit mode so that cancel can roll back.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import com.calvinia.muscle.editor.manager.TutorialManager;
import androidx.viewbinding.ViewBinding;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.calvinia.muscle.editor.adapter.AttachableMenuAdapter;
import com.calvinia.muscle.editor.adapter.IconLabelAdapter;
import com.calvinia.muscle.editor.adapter.SingleSelectAdapter;
import com.calvinia.muscle.editor.adapter.StickerAdapter;
import com.calvinia.muscle.editor.agreement.MenuFactory;
import com.calvinia.muscle.editor.agreement.SelectedFaceCache;
import com.calvinia.muscle.editor.bean.AttachableMenu;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.StickerBean;
import com.calvinia.muscle.editor.bean.StickerGroup;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.binding.StickerPanelBinding;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.manager.EffectRenderer;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.manager.NewPackTracker;
import com.calvinia.muscle.editor.manager.StickerImageCache;
import com.calvinia.muscle.editor.manager.StickerManager;
import com.calvinia.muscle.editor.manager.VipManager;
import com.calvinia.muscle.editor.model.EditConst;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.model.image.RoundStickerInfo;
import com.calvinia.muscle.editor.render.preview.ImagePreviewController;
import com.calvinia.muscle.editor.sticker.render.MagnifyFilter;
import com.calvinia.muscle.editor.util.BitmapUtils;
import com.calvinia.muscle.editor.utils.download.DownloadState;
import com.calvinia.muscle.editor.util.FrameRateLimiter;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.ToastUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.SmartLinearLayoutManager;
import com.calvinia.muscle.editor.view.draw.BaseDrawView;
import com.calvinia.muscle.editor.view.sticker.StickerItemLayerView;
import com.calvinia.muscle.editor.view.sticker.StickerView2;

import android.transition.TransitionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 纹身
 */
public class TattooPanel extends FaceBodyEditPanel<RoundStickerInfo> {
    /**
     * The ordinals double as indexes into tabViews: STICKER (0) shows clStickerPanel and EDIT (1)
     * shows editLayout. New constants must keep that order in step with the list built in
     * initViews.
     */
    private enum PanelMode {
        STICKER,            // 普通贴纸模式
        EDIT                // 编辑模式
    }
    /**
     * The sticker type passed to StickerManager when loading groups, which limits this panel to
     * tattoo packs.
     */
    private final StickerManager.StickerType tattooType = StickerManager.StickerType.TATTOO;
    /**
     * Holds every sticker of every group in one flat horizontal list. getGroupStartPosition and
     * the scroll listener map between positions in this list and groups.
     */
    private StickerAdapter stickerAdapter;
    /**
     * Group tabs in the same order as stickerGroups, so a group's index there is also its tab
     * position for scrollGroupTo.
     */
    private IconLabelAdapter<StickerGroup> groupAdapter;
    private SmartLinearLayoutManager stickerLayoutManager;
    private SmartLinearLayoutManager groupLayoutManager;
    /**
     * The overlay that holds the placed sticker views. ensureStickerLayout creates it on enter,
     * and onExit removes it and sets it to null, so many callbacks check it for null.
     */
    private StickerItemLayerView stickerLayout;
    /**
     * Filled on a background thread by loadStickerGroups and null until that finishes.
     */
    private List<StickerGroup> stickerGroups;
    /**
     * Added to the activity's shared seekbar area on enter and removed on exit. It is visible only
     * in sticker mode while a sticker is selected.
     */
    private AdjustSeekBar blendSeekBar;     // 透明度seekbar
    /**
     * Changed only through setPanelMode.
     */
    private PanelMode panelMode = PanelMode.STICKER;
    /**
     * Mirrors panelMode == EDIT; refreshPanel reads it to force the pro flag off while editing.
     */
    private boolean editMode;
    /**
     * Built in initViews in PanelMode ordinal order.
     */
    private List<View> tabViews;
    /**
     * Its first position is selected again whenever edit mode ends or the panel is entered.
     */
    private AttachableMenuAdapter menuAdapter;
    /**
     * The last menu picked in the edit menu. Id 2265 is the eraser menu, whose attachable state 0
     * means eraser and any other state means brush; flip items never become the selection.
     */
    private MenuBean selectedMenu;
    // 每个sticker独立的undo和redo stackers
    private final Map<StickerView2, StepStacker<FuncStep>> stepStackers = new HashMap<>();
    // 进入编辑模式时各stacker的指针快照
    private final Map<StickerView2, int[]> pointerSnapshots = new HashMap<>();
    // 是否使用了pro贴纸
    private boolean hasProStickers = false;
    /**
     * A copy of the round's sticker info, taken by snapshotSteps when edit mode opens.
     * filterStickerInfos rebuilds the info from it on cancel.
     */
    private RoundStickerInfo snapshotInfo;

    public TattooPanel(ImageEditActivity act) {
        super(act);
    }

    // 选中的menu设置到sticker上
    private void applySelectedMenu() {
        // Without a selected sticker there is nothing to apply, and the menu choice only affects
        // which layouts updateMenuVisibility shows.
        StickerView2 sticker = stickerLayout.getSelectedSticker();
        if (sticker == null) return;

        // 橡皮菜单时绘制mask
        sticker.setDrawMask(selectedMenu.id == 2265);

        // Only the eraser menu changes the sticker's eraser flag. It then passes the layer's
        // stored radius and blur for the active tool back to the layer, so the eraser and the
        // brush keep their own separate values.
        if (selectedMenu.id == 2265) {
            // 橡皮
            sticker.eraser = ((AttachableMenu)selectedMenu).state == 0;

            // This reads the same menu state as the line above, so the branch always agrees with
            // the eraser flag just set on the sticker.
            if (isEraserSelected()) {
                stickerLayout.setEraserRadius(true, stickerLayout.eraserRadius);
                stickerLayout.setEraserBlur(false, stickerLayout.eraserBlur);
            }else {
                stickerLayout.setPaintRadius(true, stickerLayout.paintRadius);
                stickerLayout.setPaintBlur(false, stickerLayout.paintBlur);
            }
        }
    }

    // 取消并退出编辑模式
    public void onEditCancel() {
        // 恢复cancel快照
        restoreSnapshot();
        // Cancel calls restoreSnapshot before this point, so the rolled-back info and masks are
        // already applied when the overlay leaves edit mode and the first menu is selected again.
        stickerLayout.setEditMode(false);
        switchPanelMode(PanelMode.STICKER);
        // 选中第一个菜单
        menuAdapter.callSelectPosition(0);
        // Seekbars and undo buttons are refreshed last because the restore may have changed the
        // selected sticker's stored values and trimmed its stack.
        syncSeekBars();
        refreshUndoState();
    }

    // 确认并退出编辑模式
    public void onEditDone() {
        // Done keeps every step recorded in edit mode; the pointer snapshots stay until the next
        // edit entry replaces them.
        stickerLayout.setEditMode(false);
        switchPanelMode(PanelMode.STICKER);
        // 选中第一个菜单
        menuAdapter.callSelectPosition(0);
        syncSeekBars();
        refreshUndoState();
        EventLogger.logEvent("manlook_android_photo", "p_tattoo_secondsubpage_donewithedit", "1.1");
    }

    // 分组第一个sticker在列表中的位置
    public int getGroupStartPosition(StickerGroup group) {
        // Adds up the sticker counts of all groups before the one whose name matches. Example:
        // with groups of 3, 5 and 2 stickers the results are 0, 3 and 8; a name that matches no
        // group returns the total, 10.
        int position = 0;
        for (StickerGroup item : stickerGroups) {
            if (item.name.equals(group.name)) break;
            position += item.getStickers().size();
        }
        return position;
    }

    /**
     * Called from onStickerUpdated. put replaces any earlier stack for the same view, so that
     * sticker's history restarts.
     */
    private void createStepStacker(StickerView2 sticker) {
        StepStacker<FuncStep> stack = new StepStacker<>();
        stepStackers.put(sticker, stack);
    }

    /**
     * Removing the stack also lowers the count that addStickerFromBean checks against the limit of
     * five.
     */
    private void removeStepStacker(StickerView2 sticker) {
        stepStackers.remove(sticker);
    }

    /**
     * Returns null when the overlay is gone, nothing is selected, or the selected view never got a
     * stack; callers treat null as having no history.
     */
    private StepStacker<FuncStep> currentStepStacker() {
        if (stickerLayout == null) return null;
        StickerView2 sticker = stickerLayout.getSelectedSticker();
        if (sticker == null) return null;

        if (stepStackers.containsKey(sticker)) {
            return stepStackers.get(sticker);

        }else{
            return null;
        }
    }

    /**
     * The panel reports itself edited only while refreshPanel has found pro stickers in use
     * without VIP; ordinary edits do not set this flag.
     */
    @Override
    public boolean isEdited() {
        return hasProStickers;
    }

    /**
     * Creates the round's info lazily, so the value returned is never null.
     */
    private RoundStickerInfo currentStickerInfo() {
        EditRound<RoundStickerInfo> round = getRound();
        if (round.editInfo == null) {
            round.editInfo = new RoundStickerInfo(round.id);
        }
        return round.editInfo;
    }

    private void deleteStickerInfo(int id) {
        currentStickerInfo().deleteStickerItemInfo(id);
    }

    /**
     * Appends the item info built by the view to the round's list, which gives the new sticker its
     * stored entry.
     */
    private void addStickerInfo(StickerView2 sticker) {
        RoundStickerInfo info = currentStickerInfo();
        RoundStickerInfo.StickerItemInfo temp = sticker.getStickerItemInfo();
        info.stickerItemInfos.add(temp);
    }

    /**
     * Copies only the eraser flag of the selected sticker into its stored entry. The guard returns
     * silently when the view or its entry is gone or no menu is selected.
     */
    private void saveEraserState() {
        RoundStickerInfo info = currentStickerInfo();
        int selectedStickerId = stickerLayout.getSelectedStickerId();
        StickerView2 selectedSticker = stickerLayout.getSelectedSticker();
        // sticker有被删除的可能
        if (info == null || selectedSticker == null || selectedSticker.stickerBean == null||
            selectedMenu == null || info.getStickerItemInfo(selectedStickerId) == null) {
            return;
        }

        RoundStickerInfo.StickerItemInfo itemInfo = info.getStickerItemInfo(selectedStickerId);
        itemInfo.eraser = selectedSticker.eraser;
    }

    /**
     * Writes the selected view's full item info over its stored entry. Data flows from the view to
     * the info, the opposite direction from applySelectedInfo.
     */
    private void saveSelectedInfo() {
        RoundStickerInfo info = currentStickerInfo();
        int selectedStickerId = stickerLayout.getSelectedStickerId();
        StickerView2 selectedSticker = stickerLayout.getSelectedSticker();
        // sticker有被删除的可能
        if (info == null || selectedSticker == null || selectedSticker.stickerBean == null||
            selectedMenu == null || info.getStickerItemInfo(selectedStickerId) == null) {
            return;
        }

        info.updateStickerItemInfo(selectedStickerId, selectedSticker.getStickerItemInfo());
    }

    /**
     * Puts the stored entry back onto the selected view. It runs after undo, redo and mask saves
     * so the view matches the info.
     */
    private void applySelectedInfo() {
        RoundStickerInfo info = currentStickerInfo();
        int selectedStickerId = stickerLayout.getSelectedStickerId();
        StickerView2 selectedSticker = stickerLayout.getSelectedSticker();
        // sticker有被删除的可能
        if (info == null || selectedSticker == null || selectedSticker.stickerBean == null||
            selectedMenu == null || info.getStickerItemInfo(selectedStickerId) == null) {
            return;
        }

        selectedSticker.restoreFromInfo(info.getStickerItemInfo(selectedStickerId));
    }

    // 把当前round的快照压入给定的stacker
    private void pushStackerStep(StepStacker<FuncStep> stepStacker) {
        // Takes instanceCopy of the pooled round for the current id. If no round is found, the
        // step holds a null round, and restoreStep answers that with resetRound.
        EditRound<RoundStickerInfo> round = RoundPool.getInstance().findTattooRound(getCurrentId());
        EditRound<RoundStickerInfo> roundCopy = round != null ? round.instanceCopy() : null;
        // Each step carries type 27, the value getEditType returns, along with the face selected
        // when the step is pushed.
        FuncStep funcStep = new FuncStep(27, roundCopy, EditStatus.selectedFace);

        // Both callers pass currentStepStacker(), so this behaves like pushTattooStep. A null
        // stack skips both the push and the undo-button refresh.
        if (stepStacker != null) {
            stepStacker.push(funcStep);
            refreshUndoState();
        }
    }

    // 把当前round的快照压入选中sticker的stacker
    private void pushTattooStep() {
        EditRound<RoundStickerInfo> round = RoundPool.getInstance().findTattooRound(getCurrentId());
        EditRound<RoundStickerInfo> roundCopy = round != null ? round.instanceCopy() : null;
        FuncStep funcStep = new FuncStep(27, roundCopy, EditStatus.selectedFace);
        // The step is built before the stack is looked up, so it is discarded when no sticker with
        // a stack is selected.
        StepStacker<FuncStep> stepStacker = currentStepStacker();
        if (stepStacker != null) {
            stepStacker.push(funcStep);
            refreshUndoState();
        }
    }

    @Override
    public void onPurchased(String productId) {
        // Purchase events are logged only while this panel is showing.
        if (!isVisible()) {
            return;
        }
        EventLogger.logEvent("manlook_android_photo", "p_paypage_tattoo_unlock", "1.1");
        EventLogger.logEvent("manlook_android_photo", "p_paypage_tattoo_unlock_" + productId, "1.1");
        if (!TextUtils.isEmpty(SelectedFaceCache.getInstance().getName())) {
            EventLogger.logEvent("manlook_android_photo", "p_paypage_tattoo_" + SelectedFaceCache.getInstance().getName() + "_unlock", "1.1");
        }
        // Scans every pooled tattoo round, not just the current one, and logs one event per pro
        // item it finds.
        List<EditRound<RoundStickerInfo>> editRoundList = RoundPool.getInstance().getTattooEditRoundList();
        for (EditRound<RoundStickerInfo> round : editRoundList) {
            if (round == null) {
                continue;
            }
            RoundStickerInfo roundEditInfo = round.editInfo;
            if (roundEditInfo != null && roundEditInfo.stickerItemInfos != null) {
                for (RoundStickerInfo.StickerItemInfo itemInfo : roundEditInfo.stickerItemInfos) {
                    if (itemInfo != null && itemInfo.stickerBean != null && itemInfo.stickerBean.proBean()) {
                        EventLogger.logEvent("manlook_android_photo", "p_paypage_face_beard_" + itemInfo.stickerBean.displayName + "_unlock", "1.1");
                    }
                }
            }
        }
    }

    protected StickerPanelBinding getBinding() {
        return (StickerPanelBinding) binding;
    }

    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup parent) {
        return StickerPanelBinding.inflate(inflater, parent, false);
    }

    @Override
    protected EditRound<RoundStickerInfo> createEditRound(int id) {
        // Each new round starts with empty sticker info and is registered in the pool, where
        // pushStackerStep and restoreRoundFromStep look rounds up.
        EditRound<RoundStickerInfo> round = new EditRound<>(id);
        round.editInfo = new RoundStickerInfo(id);

        RoundPool.getInstance().addTattooRound(round);
        return round;
    }

    @Override
    protected void releaseRound(int id) {
        // Once the round leaves the pool, its stickers no longer count in hasProSticker or in save
        // events.
        RoundPool.getInstance().deleteTattooRound(id);
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        // Views come first because loadStickerGroups hands its data to the adapters that initViews
        // creates.
        initViews();
        loadStickerGroups();
    }

    @Override
    protected void onExit() {
        super.onExit();
        // Detaches the seekbar, clears the stickers and stacks, and resets list positions, then
        // disables the shape layer before its resources are released.
        detachBlendSeekBar();

        resetStickers();
        resetRoundCache();
        menuAdapter.callSelectPosition(0);
        scrollGroupTo(0);
        muscleRenderer.getShapeLayer().setEnabled(false);

        // release Resource
        previewController.postToRenderThread(() -> {
            // Runs on the render thread. The overlay is removed from the control layout and set to
            // null only after both layers are released, back on the UI thread, so onEnter builds a
            // new one.
            muscleRenderer.getShapeLayer().release();
            muscleRenderer.getShoulderLayer().release();
            ThreadUtils.runOnUiThread(() -> {
                activity.getControlLayout().removeView(stickerLayout);
                stickerLayout = null;
            });
        });

        // These lines run without waiting for the posted release, so they can still find the
        // overlay in place.
        setStickerLayoutVisible(false);
        refreshPanel();
        StickerImageCache.clearCache();
        // Drops the edit-mode pointer snapshots along with the stacks cleared by resetStickers.
        pointerSnapshots.clear();
        muscleRenderer.getShapeLayer().queueRelease();
    }

    @Override
    protected void onEnter() {
        super.onEnter();
        // Points the shape layer at the current round. ensureStickerLayout then recreates the
        // overlay that onExit set to null.
        resetRoundCache();
        attachBlendSeekBar();
        ensureStickerLayout();
        // Entering always starts in sticker mode without animation, which also rebinds back and
        // confirm to leaving the panel.
        setPanelMode(PanelMode.STICKER, false);
        setStickerLayoutVisible(true);

        stickerLayout.invalidate();
        // Turns the layer back on after onExit disabled it.
        muscleRenderer.getShapeLayer().setEnabled(true);
        updatePreviewTransform();
        updateMenuVisibility();
        menuAdapter.callSelectPosition(0);
        scrollMenuToStart();

        activity.showTutorial(TutorialManager.findTutorial(Tutorials.TATTOO));
    }

    @Override
    public void release() { super.release();
        }

    // 列表显示新下载的pro sticker解锁信息
    @Override
    public void onVipChanged() {
        // Before the views exist the adapters don't either. refreshPanel recomputes the pro flag
        // because VIP status may have changed.
        if (isViewCreated()) {
            refreshPanel();
            stickerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void refreshUndoState() {
        // Undo and redo work per selected sticker; both buttons are off when no sticker with a
        // stack is selected.
        StepStacker<FuncStep> stepStacker = currentStepStacker();
        if (stepStacker == null) {
            activity.setStepButtons(false, false);
            return;
        }
        activity.setStepButtons(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    @Override
    public void redo() {
        // The base class runs first. The selected sticker's stack then moves forward, its step is
        // restored into the pooled round, and the view, seekbars and mask are brought in line with
        // the restored info.
        super.redo();
        StepStacker<FuncStep> stacker = currentStepStacker();
        if (stacker != null) {
            FuncStep funcStep = stacker.next();
            // If next() or prev() yields null, restoreStep resets the round.
            restoreStep(funcStep);
            refreshUndoState();
        }
        updateMenuVisibility();
        syncSeekBars();
        // The restored info went into the pool only. This line copies it onto the selected view,
        // and refreshSelectedMask reloads the mask if its stored path changed.
        applySelectedInfo();
        refreshSelectedMask();
        refreshPanel();
    }

    @Override
    protected boolean hasHistory() {
        // True once any sticker has a stack, even if each stack holds only its first step.
        return stepStackers.size() > 0;
    }

    @Override
    public void undo() {
        // Mirrors redo, stepping the selected sticker's stack back with prev().
        super.undo();
        StepStacker<FuncStep> stacker = currentStepStacker();
        if (stacker != null) {
            FuncStep funcStep = stacker.prev();
            restoreStep(funcStep);
            refreshUndoState();
        }
        updateMenuVisibility();
        syncSeekBars();
        applySelectedInfo();
        refreshSelectedMask();
        refreshPanel();
    }

    @Override
    public int getEditType() { return 27; }

    @Override
    public void onSpringBackFinish() {
        invalidateSelected();
    }

    @Override
    protected View getAreaView() {
        return getBinding().ivBtnTutorial;
    }

    @Override
    protected View getConfirmButton() {
        return getBinding().ivBtnDone;
    }

    @Override
    protected View getBackButton() {
        return getBinding().ivBtnCancel;
    }


    @Override
    public void onTouch(MotionEvent ev) {
        super.onTouch(ev);
        // 按下时隐藏sticker layout
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // While a finger is down, the shape layer and the overlay are hidden; ACTION_UP shows
            // both again, and other actions leave them unchanged.
            muscleRenderer.getShapeLayer().setEnabled(false);
            stickerLayout.setVisibility(View.GONE);

        // 抬起时恢复显示
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            muscleRenderer.getShapeLayer().setEnabled(true);
            stickerLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void beforeCancel() {
        super.beforeCancel();
        EventLogger.logEvent("manlook_android_photo", "p_body_tattoo_back", "1.1");
    }

    public void onDownloadStateChanged(DownloadState state, StickerBean bean) {
        // Only beans in the flat list are handled, and only while the panel and activity are
        // showing. For any other bean the event is dropped and its stored state is not updated.
        if (bean != null && state != null) {
            if (stickerAdapter.stickers.contains(bean) && isVisible() && !activity.isGone())
            {
                bean.downloadState = state;
                refreshItem(bean);
                if (state == DownloadState.SUCCESS) {
                    // A finished download is placed on the photo immediately, the same way as
                    // tapping a downloaded sticker.
                    addStickerFromBean(bean);
                } else if (state == DownloadState.FAIL) {
                    ToastUtils.showShortToast(getString(R.string.net_error));
                }
            }
        }
    }

    @Override
    protected void beforeConfirm() {
        super.beforeConfirm();
        reportTattooDone();
    }

    @Override
    public void onSaveEnd() {
        super.onSaveEnd();
        if (isViewCreated()) {
            reportSaveEvents();
        }
    }

    private void loadStickerGroups() {
        // Groups load off the UI thread. Each adapter gets its own copy of the list, so later
        // changes to one list don't reach the other.
        ThreadUtils.runInBackground(() -> {
            stickerGroups = StickerManager.loadStickerGroups(tattooType);
            final List<StickerGroup> stickerList = new ArrayList<>(stickerGroups);
            final List<StickerGroup> groupList = new ArrayList<>(stickerGroups);
            // Stops without touching any views if the activity became invalid during the load.
            if (isActivityInvalid()) return;
            activity.runOnUiThread(() -> {
                stickerLayoutManager = new SmartLinearLayoutManager(activity);
                stickerLayoutManager.setOrientation(SmartLinearLayoutManager.HORIZONTAL);
                getBinding().rvStickerMenus.setLayoutManager(stickerLayoutManager);
                getBinding().rvStickerMenus.setAdapter(stickerAdapter);
                stickerAdapter.setData(stickerList);
                groupAdapter.setData(groupList);
                groupAdapter.setSelectable(false);

                groupLayoutManager = new SmartLinearLayoutManager(activity);
                groupLayoutManager.setOrientation(SmartLinearLayoutManager.HORIZONTAL);
                getBinding().rvStickerTab.setLayoutManager(groupLayoutManager);
                getBinding().rvStickerTab.setAdapter(groupAdapter);

                // Starts with the first group tab centred.
                scrollGroupTo(0);
            });
        });
    }

    private void refreshSelectedMask() {
        // Has three outcomes. With no stored entry or no selected view, every mask is redrawn.
        // With a stored mask path that differs from the view's, the bitmap is loaded first.
        // Otherwise a partial refresh runs.
        RoundStickerInfo info = currentStickerInfo();
        RoundStickerInfo.StickerItemInfo itemInfo = info.getStickerItemInfo(stickerLayout.getSelectedStickerId());
        StickerView2 sticker = stickerLayout.getSelectedSticker();
        if (itemInfo == null || sticker == null) {
            refreshStickerMasks(true, true);

        }else if (!TextUtils.equals(itemInfo.maskFilePath, sticker.maskFilePath)) {
            // 加载mask期间显示loading
            showLoading(true);

            // The callback moves to the UI thread and stops the loading indicator even if the
            // panel has closed. Only while the panel is visible does it record the path on the
            // view and upload the texture, followed by a full redraw.
            StickerImageCache.loadBitmap(itemInfo.maskFilePath,
                    (requestPath, bitmap) -> {
                        ThreadUtils.runOnUiThread(()->{
                            showLoading(false);

                            if (!isVisible()) return;
                            // 记录已加载的mask路径
                            sticker.maskFilePath = itemInfo.maskFilePath;
                            muscleRenderer.getShapeLayer().updateStickerTexture(itemInfo, bitmap, () ->
                                ThreadUtils.runOnUiThread(() -> refreshStickerMasks(true, true)));
                        });

                    });
        }else {
            refreshStickerMasks(true, false);
        }
    }

    /**
     * 删除后若已没有sticker则回到贴纸模式
     */

    private boolean ensureStickersRemain() {
        // Returns false after switching back to sticker mode when the last sticker is gone;
        // otherwise it selects the newest remaining sticker and returns true.
        if (stickerLayout.getStickerViewList().isEmpty()) {
            resetToStickerMode();
            return false;
        }

        stickerLayout.selectLatestSticker();
        return true;
    }
    /**
     * 保存当前的Sticker mask
     */
    private void saveStickerMask() {
        // Re-renders only the selected sticker's canvas into a mask texture and stores it under
        // the view's hash code. A negative index skips the work.
        int index = stickerLayout.getSelectedStickerIndex();
        BaseDrawView sticker = stickerLayout.getSelectedSticker();
        if (index >= 0 && sticker != null) {
            int tempMaskTextureId = EffectRenderer.render(sticker.getCanvasBitmap(), index);
            muscleRenderer.getShapeLayer().stickerIndexes.put(sticker.hashCode(), tempMaskTextureId);
        }
    }

    private void refreshStickerMasks(boolean isTouchUp, boolean isFullRedraw) {

        // Intermediate calls are dropped when frames come too fast. Touch-up calls always pass, so
        // the final state is always drawn.
        if (FrameRateLimiter.isFrameTooSoon() && !isTouchUp) {
            return;
        }

        previewController.postToRenderThread(() -> {
            // onExit may have removed the overlay before this task runs.
            if (stickerLayout == null) {
                return;
            }

            // 必要时重新刷新所有mask数据
            if (!isFullRedraw && muscleRenderer.getShapeLayer().stickerIndexes.size() == stickerLayout.getStickerViewList().size()) {
                // A partial refresh is skipped when the layer already has as many mask textures as
                // there are stickers; a full redraw always rebuilds them.
                return;
            }

            // Each sticker's canvas is rendered with its list index and stored under its hash
            // code. The new map replaces the layer's only if every sticker produced a texture.
            // Example: with three stickers and one render returning -1, the map has two entries,
            // so the old map stays.
            Map<Integer, Integer> maskTextureIdMap = new HashMap<>();
            for (int i = 0; i < stickerLayout.getStickerViewList().size(); i++) {
                StickerView2 sticker = (StickerView2) stickerLayout.getStickerViewList().get(i);
                int maskTextureId = EffectRenderer.render(sticker.getCanvasBitmap(), i);
                if (maskTextureId != -1) {
                    maskTextureIdMap.put(sticker.hashCode(), maskTextureId);
                }
            }
            if (maskTextureIdMap.size() == stickerLayout.getStickerViewList().size()) {
                muscleRenderer.getShapeLayer().setStickerIndexes(maskTextureIdMap);
            }
        });
    }

    @Override
    protected void onAreaClick() {
        super.onAreaClick();
        activity.openTutorialActivity(Tutorials.TATTOO);
    }

    private void selectGroup(int pos, StickerGroup group, boolean needCheckPro) {
        // A null group only moves the tab list.
        if (group == null) {
            scrollGroupTo(pos);
            return;
        }
        
        // New-pack marks are cleared only when needCheckPro is true, which the group interceptor
        // fills from its interact flag.
        if (group.newPack && needCheckPro) {
            NewPackTracker.markPackClicked(group.type, group.name);
        }

        selectGroupItem(group);
        stickerAdapter.selectedGroup = group;
        // Scrolls the flat sticker list so the group's first sticker sits at the left edge.
        int index = getGroupStartPosition(group);
        stickerLayoutManager.scrollToPositionWithOffset(index, 0);
        updateMenuVisibility();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void selectGroupOfBean(StickerBean bean) {
        // Finds the bean's group by name; an unknown name leaves the tabs untouched.
        StickerGroup group = null;
        for (int i = 0; i < stickerGroups.size(); i++) {
            if (stickerGroups.get(i).name.equals(bean.groupName)) {
                group = stickerGroups.get(i);
                break;
            }
        }
        if (group != null) {
            if (group.newPack) {
                NewPackTracker.markPackClicked(group.type, group.name);
            }
            // Redraws all tabs so a cleared new-pack mark disappears before the tab is brought
            // into view.
            groupAdapter.notifyDataSetChanged();
            selectGroupItem(group);
        }
    }

    private void addStickerFromBean(StickerBean bean) {
        // Needs a downloaded bean, a renderer and the overlay; any other call does nothing.
        if (bean != null && bean.downloadState == DownloadState.SUCCESS && muscleRenderer != null && stickerLayout != null) {
            // There is one stack per placed sticker, so this caps the panel at five stickers, and
            // the tip text is formatted with that count.
            if (stepStackers.size() >= 5) {
                ToastUtils.showShortToast(String.format(getString(R.string.sticker_count_tip), 5));
                return;
            }

            // Centres the bean: the offset is half the screen width minus 25 dp. Example: on a
            // 1080 px screen where 25 dp is 75 px, the item's left edge lands at 465 px.
            stickerLayoutManager.scrollToPositionWithOffset(
                    stickerAdapter.stickers.indexOf(bean),
                    ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dp2px(25));

            selectGroupOfBean(bean);
            updateMenuVisibility();
            // 加载图片资源更新
            stickerLayout.addSticker(bean);
            // After adding, the brighten bar takes the default intensity of the selected sticker's
            // bean.
            syncIntensityProgress();
            refreshPanel();
        }
    }

    private void loadMenuItems() {
        // The factory's list must not be empty, because its first item is selected as the default.
        List<MenuBean> menuList = new ArrayList<>(3);
        MenuFactory.addStickerMenus(menuList);
        menuAdapter.setData(menuList);

        // 默认选中第一项
        menuAdapter.select(menuList.get(0));
        // Set after initMenuList installed menuSelectListener, so this is the last interceptor
        // installed on the menu adapter.
        menuAdapter.setInterceptor(menuClickListener);
    }

    private void initViews() {
        // The order here must match the PanelMode ordinals.
        this.tabViews = Arrays.asList(getBinding().clStickerPanel, getBinding().editLayout);
        getBinding().tvTitle.setText(R.string.menu_tattoo);
        // The colour template and hue rows of the shared layout are not used by this panel.
        getBinding().rlColorTemplate.setVisibility(View.GONE);
        getBinding().rlHue.setVisibility(View.GONE);

        initPanels();
        initSeekBars();
    }

    private void initPanels() {
        initStickerAdapters();
        initMenuList();
    }

    private void resetStickers() {
        // stickerLayout might be null here
        if (stickerLayout != null) {
            stickerLayout.clearStickers();
        }
        // Clearing the stacks also turns hasHistory false and resets the five-sticker count.
        stepStackers.clear();
        refreshUndoState();
    }

    private void restoreStep(FuncStep funcStep) {
        // A null step or a null round resets the round. A step whose round id differs from the
        // current round is ignored, so one round's history cannot overwrite another's.
        if (funcStep == null || funcStep.round == null) {
            resetRound();
        } else if (getRound().id == funcStep.round.id) {
            restoreRoundFromStep(funcStep.castEditRound());
        }
    }

    private void restoreRoundFromStep(EditRound<RoundStickerInfo> round) {
        // Writes only the selected sticker's entry, the file path and the bean list into the
        // pooled round. Other stickers' entries keep their current values, which is what keeps
        // undo per sticker.
        EditRound<RoundStickerInfo> roundPool = RoundPool.getInstance().findTattooRound(round.id);
        RoundStickerInfo info = round.editInfo.instanceCopy();
        int stickerId = stickerLayout.getSelectedStickerId();
        RoundStickerInfo.StickerItemInfo itemInfo = info.getStickerItemInfo(stickerId);
        ((RoundStickerInfo)roundPool.editInfo).updateStickerItemInfo(stickerId, itemInfo);
        ((RoundStickerInfo)roundPool.editInfo).filePath = info.filePath;
        ((RoundStickerInfo)roundPool.editInfo).stickerBeanList = info.copySickerBeanList();
    }

    private void reapplyStickerInfo() {
        // Puts each sticker's stored entry, found by the view's hash code, back onto its view;
        // views without an entry are skipped.
        for (int i = 0; i < stickerLayout.getStickerViewList().size(); i++) {
            RoundStickerInfo info = currentStickerInfo();
            StickerView2 sticker = (StickerView2) stickerLayout.getStickerViewList().get(i);
            if (info == null || sticker == null || sticker.stickerBean == null ||
                selectedMenu == null || info.getStickerItemInfo(sticker.hashCode()) == null) {
                continue;
            }
            sticker.restoreFromInfo(info.getStickerItemInfo(sticker.hashCode()));
        }
    }

    private void reloadMasks() {
        // For each sticker whose stored mask path differs from the one it shows, the bitmap is
        // loaded and uploaded. The full redraw is started only from the last index, either
        // directly or after that index's own upload.
        for (int i = 0; i < stickerLayout.getStickerViewList().size(); i++) {
            // 图片加载需要异步，以此使用final变量
            final int finefinalIndex = i;
            RoundStickerInfo info = currentStickerInfo();
            StickerView2 sticker = (StickerView2) stickerLayout.getStickerViewList().get(i);
            if (sticker == null) continue;

            RoundStickerInfo.StickerItemInfo itemInfo = info.getStickerItemInfo(sticker.hashCode());
            if (itemInfo == null) continue;

            if (!TextUtils.equals(itemInfo.maskFilePath, sticker.maskFilePath)) {
                StickerImageCache.loadBitmap(itemInfo.maskFilePath,
                    (requestPath, bitmap) -> {
                        if (!isVisible()) return;
                        // 记录已加载的mask路径
                        sticker.maskFilePath = itemInfo.maskFilePath;
                        muscleRenderer.getShapeLayer().updateStickerTexture(itemInfo, bitmap, () -> ThreadUtils.runOnUiThread(() -> {
                            if (finefinalIndex == stickerLayout.getStickerViewList().size() - 1) {
                                refreshStickerMasks(true, true);
                            }
                        }));
                    });

            }else if (finefinalIndex == stickerLayout.getStickerViewList().size() - 1) {
                refreshStickerMasks(true, true);
            }
        }
    }

    private void restoreTattooRound(RoundStep step) {
        // Replays a global tattoo step: it adds a copy of the step's round to the pool and runs
        // detection again on the step's image.
        if (step == null) return;
        if (step.round != null) {
            RoundPool.getInstance().addTattooRound(step.round.instanceCopy());
        }

        RoundStep.RoundImage rImage = step.roundImage;
        if (rImage != null) {
            detectAsync(rImage.path, rImage.width, rImage.height);
        }
    }

    private void setPanelMode(PanelMode mode, boolean animate) {
        // Only switchPanelMode animates; onEnter passes false.
        if (animate) {
            TransitionManager.beginDelayedTransition(getBinding().clStickerPanel);
        }
        panelMode = mode;
        for (int i = 0; i < tabViews.size(); i++) {
            // Exactly one tab view is visible. The other is INVISIBLE, so it still takes up its
            // space in the layout.
            tabViews.get(i).setVisibility(mode.ordinal() == i ? View.VISIBLE : View.INVISIBLE);
        }

        // Edit mode hides the blend bar and rebinds back and confirm to cancel or finish editing.
        // Sticker mode binds them back to leaving the panel.
        if (mode == PanelMode.EDIT) {
            blendSeekBar.setVisibility(View.INVISIBLE);
            getBackButton().setOnClickListener(v -> onEditCancel());
            getConfirmButton().setOnClickListener(v -> onEditDone());

            this.editMode = true;
            refreshPanel();

        } else if (mode == PanelMode.STICKER) {
            syncIntensityProgress();
            getBackButton().setOnClickListener(v -> onCancel());
            getConfirmButton().setOnClickListener(v -> onConfirm());
            this.editMode = false;
            refreshPanel();
        }
    }

    private boolean isEraserSelected() {
        // 仅橡皮时使用
        return selectedMenu != null && selectedMenu.id == 2265 && ((AttachableMenu)selectedMenu).state == 0;
    }

    /**
     * True for the 2265 menu in either state, eraser or brush.
     */
    private boolean isAttachableMenu() {
        return selectedMenu != null && selectedMenu.id == 2265;
    }

    private void refreshPanel() {
        // isEdited returns this flag, and forcing it off in edit mode keeps isEdited false while
        // editing.
        hasProStickers = hasProSticker();
        if (this.editMode) hasProStickers = false;
        activity.updateProTip();
    }

    private boolean isEditMode() {
        return this.panelMode == PanelMode.EDIT;
    }

    private boolean isStickerMode() {
        return this.panelMode == PanelMode.STICKER;
    }

    private void scrollGroupTo(int position) {
        // Position -1 comes from selectGroupItem when no name matches. The offset centres the tab:
        // half the screen width, minus 70 dp, minus half the child's width. Example: a 1080 px
        // screen, 210 px for 70 dp and a 200 px child give 540 - 210 - 100 = 230 px.
        groupAdapter.changeSelectPosition(position);
        View child = getBinding().rvStickerTab.getChildAt(position);
        if (child == null && position == -1) {
            groupLayoutManager.scrollToPosition(0);
        } else {
            groupLayoutManager.scrollToPositionWithOffset(position,
                    (int) (ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dp2px(70) - (child == null ? 0f : child.getWidth() / 2f)));
        }
    }

    private void selectGroupItem(StickerGroup group) {
        for (int i = 0; i < stickerGroups.size(); i++) {
            if (stickerGroups.get(i).name.equals(group.name)) {
                scrollGroupTo(i);
                return;
            }
        }
        scrollGroupTo(-1);
    }

    private void resetToStickerMode() {
        // Brings menus, seekbars and undo buttons up to date before the animated switch back.
        updateMenuVisibility();
        syncSeekBars();
        refreshUndoState();

        switchPanelMode(PanelMode.STICKER);
    }

    private void switchPanelMode(PanelMode mode) {
        setPanelMode(mode, true);
    }

    private void initStickerAdapters() {
        stickerAdapter = new StickerAdapter();
        // Tab labels use each group's language-dependent display name.
        groupAdapter = new IconLabelAdapter<StickerGroup>() {
            @Override
            protected String getLabel(StickerGroup data) {
                return data.getDisplayNameByLanguage();
            }
        };
        groupAdapter.setItemPadding(ScreenUtils.dp2px(2));
        groupAdapter.setScale(1.2f);
        // Change animations are turned off on the tab list, so item updates redraw in place.
        RecyclerView.ItemAnimator itemAnimator = getBinding().rvStickerTab.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        stickerAdapter.setListener(drawControlCallback);
        groupAdapter.setInterceptor(groupSelectListener);
        getBinding().rvStickerMenus.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
                    // On each scroll state change, the tab follows the group of the middle visible
                    // sticker. Example: first visible 4 and last visible 10 give index 7.
                    int backIndex = llm.findLastVisibleItemPosition();
                    int frontIndex = llm.findFirstVisibleItemPosition();
                    int centerIndex = (frontIndex + backIndex) / 2;
                    StickerGroup group = stickerAdapter.groupAt(centerIndex);
                    selectGroupItem(group);
                }
            }
        });
    }

    /**
     * Handles drawing on the selected sticker. onStart inverts the shape layer; each press updates
     * the mask and magnifier on the render thread; a non-preview press starts capturing the erased
     * mask.
     */
    private final BaseDrawView.DrawControlListener drawControlListener = new BaseDrawView.DrawControlListener() {
        @Override
        public void onStart() {
            // applyMaskBitmap sets this back to false once the new mask is saved.
            muscleRenderer.getShapeLayer().setInverted(true);
        }

        @Override
        public void onPressed(boolean isPreview, float[] line) {
            // Preview presses are throttled, but the final non-preview press always goes through.
            if (FrameRateLimiter.isFrameTooSoon() && isPreview) return;
            if (stickerLayout == null) return;

            Runnable specificDrawTask = () -> {
                // 刷新当前sticker的mask纹理
                saveStickerMask();

                // The magnifier layer is enabled only for preview presses and draws through
                // drawCallback using the transformer's matrix.
                muscleRenderer.getShoulderLayer().setEnabled(isPreview);
                muscleRenderer.getShoulderLayer().magnify(line, activity.getTransformer().getMatrix(), drawCallback);
                // 非预览时回写mask
                if(!isPreview && stickerLayout != null) {
                    // Switches to the UI thread because requestMaskErase changes views and
                    // buttons.
                    ThreadUtils.runOnUiThread(() -> requestMaskErase());
                }
            };
            if (stickerLayout.getSelectedSticker() != null) {
                previewController.postToRenderThread(specificDrawTask);
            }
        }

        @Override
        public void onStroke() {
            // Each stroke stores the sticker's eraser flag, so the stored entry matches the tool
            // in use.
            saveEraserState();
        }

        @Override
        public void onFinish() {
        }
    };

    private final MagnifyFilter.MagnifyDrawCallback drawCallback = new MagnifyFilter.MagnifyDrawCallback() {
        @Override
        public void draw(Canvas canvas, float[] line, RectF rawRect) {
            if (stickerLayout == null) return;

            // line[0] is the cursor radius and line[1] the brush value passed on to
            // drawEraserCursor.
            float radius = line[0];
            float preBrush = line[1];

            // The canvas is cleared, then scaled and shifted so rawRect fills it. Example: a
            // 200x100 rawRect at (50,20) on a 400x200 canvas gives a scale of 2 and maps (50,20)
            // to the origin.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            int count = canvas.save();
            canvas.scale(canvas.getWidth() / rawRect.width(), canvas.getHeight() / rawRect.height());
            canvas.translate(-rawRect.left, -rawRect.top);

            StickerView2 sticker = stickerLayout.getSelectedSticker();
            if (sticker != null) {
                sticker.drawEraserCursor(canvas, radius, preBrush);
            }

            // Restoring to the saved count keeps the scale and translate from affecting later
            // draws.
            canvas.restoreToCount(count);
        }
    };

    private void onStickerClicked(StickerBean bean) {
        if (bean == null) return;

        EventLogger.logEvent("manlook_android_photo", "p_body_tattoo_click_" + bean.groupName + "_" + bean.displayName, "1.1");
        // Tapping a pro bean without VIP opens billing, unless the activity is in model mode. The
        // face cache keeps the bean's name for onPurchased logging.
        if (bean.proBean() && !VipManager.getInstance().isVip() && !activity.isUseModel()) {
            activity.openBillingAndRefresh(8);
            EventLogger.logEvent("manlook_android_photo", "p_paypage_tattoo", "1.1");
            SelectedFaceCache.getInstance().setName(bean.displayName);
        } else {

            // A tap during a download does nothing, a downloaded bean is placed, and a failed
            // download starts again; any other state does nothing.
            if (bean.downloadState == DownloadState.ING) {
                return;
            }
            if (bean.downloadState ==  DownloadState.SUCCESS) {
                addStickerFromBean(bean);
            } else if (bean.downloadState == DownloadState.FAIL) {
                // State callbacks are forwarded to the UI thread, and the tapped item is redrawn
                // to show its new state.
                StickerManager.downloadImage(bean, (p, t, c, s) -> ThreadUtils.runOnUiThread(() -> onDownloadStateChanged(s, bean)));
                int pos = stickerAdapter.stickers.indexOf(bean);
                stickerAdapter.notifyItemChanged(pos);
            }
        }
    }

    private final StickerAdapter.StickerListener drawControlCallback = new StickerAdapter.StickerListener() {
        @Override
        public void onReselected() { }

        @Override
        public void onItemLongClick(int position, StickerBean data) {}
        // Only plain selection acts; reselect and long press do nothing.
        @Override
        public void onItemSelected(StickerBean data) {
            onStickerClicked(data);
        }
    };

    private final SingleSelectAdapter.SelectInterceptor<StickerGroup> groupSelectListener = (pos, data, interact) -> {
        // After the selection, the flat sticker list is given the full group list again.
        selectGroup(pos, data, interact);
        stickerAdapter.setData(stickerGroups);
        return true;
    };

    private final SingleSelectAdapter.SelectInterceptor<MenuBean> menuSelectListener = (pos, data, interact) -> {
        // Installed by initMenuList; it only records the chosen menu.
        selectedMenu = data;
        return true;
    };

    private final SingleSelectAdapter.SelectInterceptor<MenuBean> menuClickListener = (pos, data, interact) -> {
        // Taps that arrive before the overlay exists are accepted and ignored.
        if (stickerLayout == null) return true;

        // Flip items act once and leave selectedMenu on the previous menu: 2267 flips horizontally
        // and 2266 vertically.
        if (data.id == 2267 || data.id == 2266) {
            // 翻转选项
            flipSticker(data.id == 2267, data.id == 2266);
        } else {
            selectedMenu = data;
            updateMenuVisibility();

            // Seekbars are synced only when interact is true.
            if (interact) {
                syncSeekBars();
            }
            refreshUndoState();
            applySelectedMenu();
        }
        return true;
    };

    private void flipSticker(boolean flipH, boolean flipV) {
        StickerView2 sticker = stickerLayout.getSelectedSticker();
        if (selectedMenu == null || sticker == null) return;

        if (flipH) sticker.toggleHorizontalFlip();
        if (flipV) sticker.toggleVerticalFlip();

        // The flip is stored, masks are redrawn and a step is pushed, so undo can return to the
        // unflipped state.
        saveSelectedInfo();

        refreshStickerMasks(true, false);
        pushTattooStep();
    }

    private void invalidateSelected() {
        if (stickerLayout == null) return;
        StickerView2 sticker = stickerLayout.getSelectedSticker();
        if (sticker != null) {
            sticker.invalidate();
        }
    }

    private void requestMaskErase() {
        // Shows loading and disables both nav buttons until capture and saving finish; every exit
        // path turns them back on.
        showLoading(true);
        setNavButtonsEnabled(false);

        // Captures the selected sticker's entry as a bitmap. If the view or its canvas bitmap is
        // gone, only the UI is restored; otherwise the canvas is cleared before the captured
        // bitmap is saved.
        muscleRenderer.getShapeLayer().captureSticker(currentStickerInfo().getStickerItemInfo(stickerLayout.getSelectedStickerId()),
                bitmap -> {
                    BaseDrawView sticker = stickerLayout.getSelectedSticker();
                    if (sticker == null || !BitmapUtils.isValidBitmap(sticker.getCanvasBitmap())) {
                        ThreadUtils.runOnUiThread(() -> {
                            setNavButtonsEnabled(true);
                            showLoading(false);
                        });
                        return;
                    }

                    // 清空canvas bitmap
                    sticker.getCanvasBitmap().eraseColor(Color.TRANSPARENT);
                    ThreadUtils.runOnUiThread(() -> applyMaskBitmap(bitmap));
                });
    }

    private void applyMaskBitmap(Bitmap bitmap) {
        // Writes the captured bitmap to the image cache; the bitmap handed to the callback is
        // recycled once the path is known.
        StickerImageCache.saveBitmap(bitmap, (path, b2) -> ThreadUtils.runOnUiThread(() -> {
            BitmapUtils.recycleBitmap(b2);
            muscleRenderer.getShapeLayer().setInverted(false);
            int stickerId = stickerLayout.getSelectedStickerId();
            RoundStickerInfo.StickerItemInfo itemInfo = currentStickerInfo().getStickerItemInfo(stickerId);
            // The path is recorded and a step pushed only if the sticker still has an entry and
            // the panel is showing. Buttons and loading are restored either way.
            if (itemInfo != null && isVisible()) {
                itemInfo.maskFilePath = path;

                pushTattooStep();
                applySelectedInfo();

                stickerLayout.getSelectedSticker().maskFilePath = path;
                requestRender();
            }
            setNavButtonsEnabled(true);
            showLoading(false);
        }));
    }

    @Override
    public void onStepPushed(RoundStep step) {
        super.onStepPushed(step);

        // Global history steps of type 27 put their round back into the pool; other types are left
        // to the base class.
        if (step.editType == 27) {
            restoreTattooRound(step);
            refreshPanel();
        }
    }

    @Override
    public void onStepReverted(RoundStep step, RoundStep previous) {
        super.onStepReverted(step, previous);

        if (step.editType == 27) {
            undoTattooStep(step, previous);
            refreshPanel();
        }
    }

    private void undoTattooStep(RoundStep step, RoundStep previous) {
        // Undoing a global step runs detection on the previous step's image, or refreshes the
        // preview when there is none, and then removes the undone round from the pool.
        if (previous != null && previous.roundImage != null) {
            RoundStep.RoundImage rImage = previous.roundImage;
            detectAsync(rImage.path, rImage.width, rImage.height);
        } else {
            refreshPreview();
        }

        if (step.round != null) {
            RoundPool.getInstance().deleteTattooRound(step.round.id);
        }
    }

    /**
     * 当前round中所有sticker的StickerBean
     */
    private List<StickerBean> collectStickerBeans() {
        // Collects beans from the current round only; null beans are kept here and skipped by the
        // caller.
        List<StickerBean> beans = new ArrayList<>();
        RoundStickerInfo info = getRound().editInfo;
        if (info != null && info.stickerItemInfos != null) {
            for (RoundStickerInfo.StickerItemInfo item : info.stickerItemInfos) {
                beans.add(item.stickerBean);
            }
        }
        return beans;
    }

    /**
     * 所有纹身round中sticker的StickerBean
     */
    private List<StickerBean> collectAllStickerBeans() {
        // collect all sticker beans
        List<StickerBean> beans = new ArrayList<>();
        // Collects across every pooled tattoo round; save events and the pro check both use this.
        List<EditRound<RoundStickerInfo>> rounds = RoundPool.getInstance().getTattooEditRoundList();
        for (EditRound<RoundStickerInfo> r : rounds) {
            RoundStickerInfo info = r.editInfo;
            if (info != null && info.stickerItemInfos != null) {
                for (RoundStickerInfo.StickerItemInfo item : info.stickerItemInfos) {
                    beans.add(item.stickerBean);
                }
            }
        }
        return beans;
    }

    private void reportTattooDone() {
        EventLogger.logEvent("manlook_android_photo", "p_body_tattoo_done", "1.1");
        // Logs one event per placed sticker, plus one more when any sticker was used.
        List<StickerBean> beans = collectStickerBeans();
        for (StickerBean bean : beans) {
            if (bean == null) continue;
            EventLogger.logEvent("manlook_android_photo",
                "p_body_tattoo_donewith_" + bean.groupName + "_" + bean.displayName, "1.1");
        }
        if (beans.size() > 0) {
            EventLogger.logEvent("manlook_android_photo", "p_body_tattoo_donewithedit", "1.1");
        }
    }

    private void reportSaveEvents() {
        List<StickerBean> stickerBeans = collectAllStickerBeans();
        for (StickerBean bean : stickerBeans) {
            if (bean == null) continue;
            EventLogger.logEvent("manlook_android_photo", "p_savewith_body_tattoo_" + bean.groupName + "_" + bean.displayName, "1.1");
        }
        if (stickerBeans.size() > 0) {
            EventLogger.logEvent("manlook_android_photo", "p_savewith_body_tattoo", "1.1");
        }
    }

    private boolean hasProSticker() {
        // 已经是VIP了
        if (VipManager.getInstance().isVip()) {
            return false;
        }
        // 没有当前round
        if (getCurrentId() == -1) {
            return false;
        }

        // Checks all rounds, so a pro sticker on any round sets the flag; pro status is tested as
        // pro == 1.
        List<StickerBean> stickerBeans = collectAllStickerBeans();
        for (StickerBean bean : stickerBeans) {
            if (bean == null) continue;
            if (bean.pro == 1) {
                return true;
            }
        }

        return false;
    }


    private void setStrengthLevel(StickerView2 sticker, int progress) {
        // Maps progress 0..100 to 0..1, so 60 gives 0.6.
        sticker.blend = progress / 100f;
    }

    private void setBrightenLevel(StickerView2 sticker, int progress) {
        sticker.brightness = progress / 100f;
    }

    /**
     * The blur bar controls whichever tool the eraser menu state selects.
     */
    private void applyAlphaProgress(int progress) {
        if (isEraserSelected()) {
            stickerLayout.setEraserBlur(true, progress / 100f);
        } else {
            stickerLayout.setPaintBlur(true, progress / 100f);
        }
    }

    private void applySizeProgress(int progress) {
        // A linear map from 0..100 into STICKER_MIN..STICKER_MAX: 0 gives MIN, 100 gives MAX and
        // 50 the midpoint. syncSeekBars applies the inverse.
        float size = EditConst.STICKER_MIN + (EditConst.STICKER_MAX - EditConst.STICKER_MIN) * progress / 100f;
        if (isEraserSelected()) {
            stickerLayout.setEraserRadius(false, size);
        } else {
            stickerLayout.setPaintRadius(false, size);
        }
    }

    private void attachBlendSeekBar() {
        super.addSeekBar(blendSeekBar);
    }

    private void detachBlendSeekBar() {
        super.removeSeekBar(blendSeekBar);
    }

    private void initSeekBars() {
        // The blend bar is created once and reused across later calls.
        if (blendSeekBar == null) {
            blendSeekBar = new AdjustSeekBar(activity, null, false, true);
        }

        // The defaults before any sticker is chosen are full blend, no brighten, smallest size and
        // blur 40.
        resetSeekBarProgress();

        blendSeekBar.setSeekBarListener(seekBarListener);

        // All four edit bars share seekBarListener, which tells them apart by identity.
        getBinding().sbStickerEdiBlend.setSeekBarListener(seekBarListener);
        getBinding().sbStickerEdiBlend.setThumbIvDrawable(R.drawable.shape_bg_ffffff_dot_6dp);
        getBinding().sbStickerEdiBlend.setProgressTvColor(Color.parseColor("#5272FD"));

        getBinding().sbStickerBrighten.setSeekBarListener(seekBarListener);
        getBinding().sbStickerBrighten.setThumbIvDrawable(R.drawable.shape_bg_ffffff_dot_6dp);
        getBinding().sbStickerBrighten.setProgressTvColor(Color.parseColor("#5272FD"));

        getBinding().sbStickerBlur.setSeekBarListener(seekBarListener);
        getBinding().sbStickerBlur.setThumbIvDrawable(R.drawable.shape_bg_ffffff_dot_6dp);
        getBinding().sbStickerBlur.setProgressTvColor(Color.parseColor("#5272FD"));

        getBinding().sbStickerEraser.setSeekBarListener(seekBarListener);
        getBinding().sbStickerEraser.setThumbIvDrawable(R.drawable.shape_bg_ffffff_dot_6dp);
        getBinding().sbStickerEraser.setProgressTvColor(Color.parseColor("#5272FD"));

        updateMenuVisibility();
    }

    private void syncSeekBars() {
        // The bars stay unchanged when nothing valid is selected.
        if (stickerLayout == null) return;

        RoundStickerInfo info = currentStickerInfo();
        int stickerId = stickerLayout.getSelectedStickerId();
        StickerView2 sticker = stickerLayout.getSelectedSticker();
        // 没有Sticker或选择菜单
        if (info == null || sticker == null || sticker.stickerBean == null ||
                selectedMenu == null || info.getStickerItemInfo(stickerId) == null) {
            return;
        }

        RoundStickerInfo.StickerItemInfo itemInfo = info.getStickerItemInfo(stickerId);
        // Stored blend and brighten run 0..1, so 0.75 shows as 75; the cast truncates, so 0.759
        // also gives 75.
        blendSeekBar.setProgress((int) (itemInfo.blend * 100));

        getBinding().sbStickerEdiBlend.setProgress((int) (itemInfo.blend * 100));

        getBinding().sbStickerBrighten.setProgress((int) (itemInfo.brighten * 100));
        // Blur and size come from the layer's per-tool values, not from the sticker's entry.
        getBinding().sbStickerBlur.setProgress((int) ((isEraserSelected() ? stickerLayout.eraserBlur : stickerLayout.paintBlur) * 100));
        float size = isEraserSelected() ? stickerLayout.eraserRadius : stickerLayout.paintRadius;
        // The inverse of applySizeProgress: a size halfway between MIN and MAX gives 50.
        getBinding().sbStickerEraser.setProgress((int)((size - EditConst.STICKER_MIN) / (EditConst.STICKER_MAX - EditConst.STICKER_MIN) * 100));
    }

    private void resetSeekBarProgress() {
        blendSeekBar.setProgress(100);
        getBinding().sbStickerEdiBlend.setProgress(100);
        getBinding().sbStickerBrighten.setProgress(0);
        getBinding().sbStickerEraser.setProgress(0);
        getBinding().sbStickerBlur.setProgress(40);
    }

    private void resetRoundCache() {
        // Tells the shape layer which round's textures to use.
        muscleRenderer.getShapeLayer().setRoundIndex(getCurrentId());
    }

    private void refreshItem(Object data) {
        // Items not in the flat list are ignored.
        int pos = stickerAdapter.stickers.indexOf(data);
        if (pos >= 0) {
            stickerAdapter.notifyItemChanged(pos);
        }
    }

    private void setStickerLayoutVisible(boolean visible) {
        // Does nothing when the overlay is gone or the activity is invalid.
        if (stickerLayout != null && !isActivityInvalid()) {
            stickerLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void ensureStickerLayout() {
        if (stickerLayout == null) {
            // The overlay fills the width (-1 is MATCH_PARENT) and takes the preview view's
            // height.
            int height = previewController.getViewHeight();
            stickerLayout = new StickerItemLayerView(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, height);
            stickerLayout.setVisibility(View.VISIBLE);
            stickerLayout.setTransformHelper(activity.getTransformer());
            // Sticker and drawing callbacks are attached once, when the overlay is created.
            stickerLayout.setOnStickerListener(stickerActionListener);
            stickerLayout.setOnDrawControlListener(drawControlListener);
            activity.getControlLayout().addView(stickerLayout, params);
        }
    }

    private void updatePreviewTransform() {
        ImagePreviewController controller = previewController;
        if (controller != null) {
            // EffectRenderer is set up with the transformer on the render thread.
            previewController.postToRenderThread(() -> EffectRenderer.init(activity.getTransformer()));
        }
    }

    private void syncIntensityProgress() {
        StickerView2 selectedSticker = stickerLayout.getSelectedSticker();
        if (selectedSticker != null && selectedSticker.stickerBean != null) {
            // Uses the bean's default intensity, not the sticker's stored brighten value.
            getBinding().sbStickerBrighten.setProgress(selectedSticker.stickerBean.intensityPro);
        }
    }

    private void updateMenuVisibility() {
        if (blendSeekBar == null || selectedMenu == null || stickerLayout == null) {
            return;
        }
        // The erase icon shows for eraser state 0 and the smear icon for any other state.
        getBinding().ivStickerEraser.setImageResource(isEraserSelected() ? R.drawable.edit_icon_adjust_erase : R.drawable.edit_icon_adjust_smear);

        // The blend bar shows only in sticker mode with a sticker selected; the erase and reshape
        // rows follow menus 2265 and 2263.
        blendSeekBar.setVisibility(stickerLayout.getSelectedSticker() != null && isStickerMode() ? View.VISIBLE : View.INVISIBLE);
        getBinding().eraseLayout.setVisibility(selectedMenu.id == 2265 ? View.VISIBLE : View.INVISIBLE);
        getBinding().reshapeLayout.setVisibility(selectedMenu.id == 2263 ? View.VISIBLE : View.INVISIBLE);
    }

    private void scrollMenuToStart() {
        getBinding().rvStickerMenus.scrollToPosition(0);
    }

    private void initMenuList() {
        menuAdapter = new AttachableMenuAdapter();
        // Menu items share the screen width minus 60 dp.
        menuAdapter.setScreenWidth(ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(60));
        menuAdapter.setSelectable(true);
        menuAdapter.setInterceptor(menuSelectListener);
        LinearLayoutManager llm = new LinearLayoutManager(activity);
        llm.setOrientation(SmartLinearLayoutManager.HORIZONTAL);
        getBinding().rvStickerEditMenus.setLayoutManager(llm);
        getBinding().rvStickerEditMenus.setAdapter(menuAdapter);

        loadMenuItems();
    }

    private void clearSelectionFlags() {
        // After a seekbar drag, clears the touch state and guides of the selected sticker and
        // redraws both it and the overlay.
        StickerView2 sticker = stickerLayout.getSelectedSticker();
        if (sticker != null) {
            sticker.resetTouchState();
            sticker.showVerticalGuide = false;
            sticker.showHorizontalGuide = false;
            sticker.invalidate();
            stickerLayout.invalidate();
        }
    }

    private void snapshotSteps() {
        // Records each stack's pointer and step count, then copies the round info, so cancel can
        // roll both back. Example: a stack at pointer 2 with 3 steps is stored as {2, 3}.
        if (pointerSnapshots == null) return;
        pointerSnapshots.clear();

        Iterator<StickerView2> it = stepStackers.keySet().iterator();
        while(it.hasNext()) {
            StickerView2 sticker = it.next();
            StepStacker<FuncStep> pointer = stepStackers.get(sticker);
            if (pointer == null) continue;
            int[] snapshot = new int[]{pointer.currentPointer(), pointer.getStepList().size()};
            pointerSnapshots.put(sticker, snapshot);
        }

        // filterStickerInfos rebuilds the round from this copy on cancel.
        snapshotInfo = currentStickerInfo().instanceCopy();
    }

    private void restoreSnapshot() {
        // Collects the ids (view hash codes) of stickers whose stacks existed at entry and still
        // have a usable current step.
        Set<Integer> stickerIds = new HashSet<>();

        for(StickerView2 sticker : pointerSnapshots.keySet()) {
            if (!stepStackers.containsKey(sticker)) {
                continue;
            }
            StepStacker<FuncStep> stepStacker = stepStackers.get(sticker);
            // Stacks without a current step that holds round info are skipped, so those stickers'
            // entries are dropped by filterStickerInfos.
            if ( stepStacker == null || stepStacker.getCurrent() == null
                || stepStacker.getCurrent().round == null || stepStacker.getCurrent().round.editInfo == null) continue;
            int[] snapshot =pointerSnapshots.get(sticker);
            if (snapshot == null) continue;
            // 回到进入编辑模式时的指针并丢弃之后的步骤
            stepStacker.movePointer(snapshot[0]);
            // Example: a snapshot of {2, 3} with five steps after editing moves the pointer back
            // to 2 and passes 3, leaving the three steps that existed at entry.
            stepStacker.removeSubList(snapshot[1]);

            stickerIds.add(sticker.hashCode());
        }

        // Stickers added during edit mode have no snapshot, so their entries are not kept.
        filterStickerInfos(stickerIds);

        // Stored entries are put back on the views and changed masks are reloaded before the
        // snapshots are cleared.
        reapplyStickerInfo();
        reloadMasks();
        pointerSnapshots.clear();
    }

    // 用快照恢复当前round的sticker信息，只保留给定id的sticker
    private void filterStickerInfos(Set<Integer> round_ids) {
        // Keeps copies of snapshot entries whose id is in the set; with no snapshot the list stays
        // empty.
        List<RoundStickerInfo.StickerItemInfo> _infos = new ArrayList<>();
        if (snapshotInfo != null) {
            for(int i =0 ;i < snapshotInfo.stickerItemInfos.size(); i++) {
                if (round_ids.contains(snapshotInfo.stickerItemInfos.get(i).id)) {
                    _infos.add(snapshotInfo.stickerItemInfos.get(i).instanceCopy());
                }
            }
        }

        RoundStickerInfo info = currentStickerInfo();
        // Round-level fields come from the snapshot, and then the filtered list replaces the
        // sticker list.
        info.updateRoundStickerInfo(snapshotInfo);
        info.stickerItemInfos = _infos;
    }

    private void setNavButtonsEnabled(boolean enabled) {
        getBinding().ivBtnCancel.setEnabled(enabled);
        getBinding().ivBtnDone.setEnabled(enabled);
    }

    private final StickerView2.StickerListener stickerActionListener = new StickerView2.StickerListener() {
        @Override
        public void onEditRequested(StickerView2 sticker) {
            if (!isVisible()) {
                return;
            }

            // Outside edit mode the first menu is selected first. Snapshots are taken before the
            // switch, so cancel returns to this exact point.
            if (!isEditMode()) {
                menuAdapter.callSelectPosition(0);
            }

            snapshotSteps();
            switchPanelMode(PanelMode.EDIT);
            stickerLayout.setEditMode(true);
            syncSeekBars();

            EventLogger.logEvent("manlook_android_photo", "p_tattoo_secondsubpage_enter", "1.1");
        }

        @Override
        public void onStickerChanged(boolean frameChanged, boolean layerChanged) {
            if (!isVisible()) {
                return;
            }

            // While the 2265 menu is active, the view's info is not written back here.
            if ((!isAttachableMenu())) {
                saveSelectedInfo();
            }

            // frameChanged is passed as the touch-up flag and layerChanged as the full-redraw
            // flag.
            refreshStickerMasks(frameChanged, layerChanged);
        }

        @Override
        public void onStickerReplaced(StickerView2 sticker) { }

        @Override
        public void onStickerFocused(StickerView2 sticker) {
            // Focusing a sticker records a step only when it is not showing its drawing mask.
            if (sticker.drawMask == false && isVisible()) {
                saveSelectedInfo();

                pushTattooStep();
            }
        }

        @Override
        public void onStickerDeleted(StickerView2 sticker) {
            if (!isVisible()) {
                return;
            }

            // 记录删除前位置
            int deleteIndex = stickerLayout.indexOfSticker(sticker);
            // The index is read before removeSticker takes the view out of the list, and then it
            // is passed to deleteStickerInfo.
            stickerLayout.removeSticker(sticker);
            deleteStickerInfo(deleteIndex);
            removeStepStacker(sticker);
            refreshPanel();

            // With no stickers left every mask is redrawn; otherwise the newest sticker becomes
            // selected.
            if (!ensureStickersRemain()) {
                refreshStickerMasks(true, true);
            }
        }

        @Override
        public void onStickerSelected(StickerView2 sticker) {
            if (!isVisible() || isActivityInvalid()) {
                return;
            }

            // A null selection returns the panel to sticker mode.
            if (sticker == null) {
                resetToStickerMode();
                return;
            }

            sticker.lastUpdateTime = System.currentTimeMillis();
            updateMenuVisibility();
            syncSeekBars();

            // The drawing listener is attached to each selected sticker as well as to the overlay.
            sticker.setOnDrawControlListener(drawControlListener);

            refreshUndoState();
        }

        @Override
        public void onStickerUpdated(StickerView2 sticker, boolean isNew) {
            if (!isVisible()) {
                return;
            }
            // Every update, whatever isNew says, creates a new stack, appends an info entry and
            // pushes a first step, so the earliest undo target is the sticker as placed.
            createStepStacker(sticker);
            addStickerInfo(sticker);
            pushStackerStep(currentStepStacker());
            updateMenuVisibility();
            syncSeekBars();
            refreshPanel();
        }
    };

    AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean touchByUser) {
            // Only changes flagged touchByUser act, and only while a sticker is selected.
            StickerView2 sticker = stickerLayout.getSelectedSticker();
            if (touchByUser && stickerLayout.getSelectedSticker() != null) {
                if (seekBar == blendSeekBar || seekBar == getBinding().sbStickerEdiBlend) {
                    setStrengthLevel(sticker, progress);

                } else if (seekBar == getBinding().sbStickerBrighten) {
                    //brighten
                    setBrightenLevel(sticker, progress);

                } else if (seekBar == getBinding().sbStickerBlur) {
                    applyAlphaProgress(progress);
                } else if (seekBar == getBinding().sbStickerEraser) {
                    applySizeProgress(progress);
                }

                // Each change redraws the view, stores its info and asks for a throttled mask
                // refresh.
                sticker.invalidate();
                saveSelectedInfo();
                refreshStickerMasks(false, false);
            }
        }

        @Override
        public void onTrackingStarted(AdjustSeekBar seekBar) {
            StickerView2 sticker = stickerLayout.getSelectedSticker();
            if (sticker != null) {
                // The sticker shows its drawing mask while the bar is being dragged.
                sticker.setDrawMask(true);
                sticker.refresh();
            }
        }

        @Override
        public void onTrackingStopped(AdjustSeekBar seekBar) {
            clearSelectionFlags();

            // Blend and brighten drags end with a full mask refresh, a save and one undo step.
            // Size and blur drags change layer-wide tool settings and record no step.
            if (seekBar != getBinding().sbStickerEraser && seekBar != getBinding().sbStickerBlur) {
                refreshStickerMasks(true, false);
                saveSelectedInfo();
                pushStackerStep(currentStepStacker());
            }

            StickerView2 sticker = stickerLayout.getSelectedSticker();
            // The mask stays visible while the eraser menu is selected.
            if (sticker != null && selectedMenu.id != 2265) {
                sticker.setDrawMask(false);
            }
        }
    };
}
