/*
 * Runs the beard sticker panel of the image editor. It loads beard sticker groups into two linked
 * horizontal lists and places a chosen sticker on the selected face, using landmark points and
 * face rectangles cached per face. The panel has two modes: STICKER for choosing and blending, and
 * EDIT for reshape, erase/paint and flip tools. Entering EDIT snapshots the step pointer and
 * sticker info so that cancel can roll back. Each change is written into the current beard
 * EditRound through getBeardInfo and recorded as a FuncStep of edit type 46, which undo and redo
 * replay onto the sticker layer. Mask textures are rebuilt on the render thread, and UI work is
 * posted back to the UI thread.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import com.calvinia.muscle.editor.manager.TutorialManager;
import androidx.viewbinding.ViewBinding;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Size;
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
import com.calvinia.muscle.editor.agreement.FaceLandmarks;
import com.calvinia.muscle.editor.agreement.MenuFactory;
import com.calvinia.muscle.editor.agreement.SelectedFaceCache;
import com.calvinia.muscle.editor.bean.AttachableMenu;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.StickerBean;
import com.calvinia.muscle.editor.bean.StickerGroup;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.binding.PanelEditBeardBinding;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.detect2.FaceInfoCache;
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
import com.calvinia.muscle.editor.model.image.RoundBaseInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.model.image.RoundStickerInfo;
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
import com.calvinia.muscle.editor.view.sticker.StickerLayerView;
import com.calvinia.muscle.editor.view.sticker.StickerView;

import android.transition.TransitionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 胡子粘贴
 */
public class BeardStickerPanel extends FaceBodyEditPanel<RoundStickerInfo> {
    /**
     * Passed to StickerManager.loadStickerGroups, so the lists only ever show groups of the beard
     * category.
     */
    private final StickerManager.StickerType category = StickerManager.StickerType.BEARD;
    /**
     * Created by ensureStickerView and added to the activity's control layout. onExit removes it
     * and sets it to null later, on the UI thread, after a render-thread hop, so callbacks that
     * can run after exit check it for null.
     */
    private StickerLayerView stickerView;
    /**
     * Created once in initSeekBars and attached to the base panel's seek bar area on enter, then
     * removed on exit. updateVisibility shows it only in STICKER mode while a sticker is selected.
     */
    private AdjustSeekBar   blendSeekBar;
    /**
     * Filled on a background thread by loadGroups. Its order defines both the group tabs and the
     * flat sticker positions that getGroupStartIndex computes.
     */
    private List<StickerGroup>                  groups;
    private IconLabelAdapter<StickerGroup> groupAdapter;
    private SmartLinearLayoutManager        groupLayoutManager;
    private StickerAdapter                  stickerAdapter;
    private SmartLinearLayoutManager        stickerLayoutManager;
    private AttachableMenuAdapter           menuAdapter;
    /**
     * Selected edit tool. Its id chooses the visible controls (2265 erase/paint layout, 2263
     * reshape layout, 2268 transformation tip) and what updateDrawMode draws. It is null until the
     * menu adapter's first selection reaches an interceptor.
     */
    private MenuBean                        selectedMenu;
    // state
    private           PanelMode                       mode             = PanelMode.STICKER; // panel mode, 0 - sticker group, 1 - edit
    /**
     * Cached by updateActions. isEdited returns it, so this panel counts as edited only while a
     * non-VIP user has a pro sticker in some beard round and the panel is not in edit mode.
     */
    private           boolean                         showProHint;
    /**
     * Kept equal to mode == EDIT by applyMode. updateActions reads it to suppress the pro hint
     * during editing.
     */
    private           boolean                         isEditMode;
    /**
     * Deep copy of the beard info taken by snapshotState when editing starts. restoreStickerInfos
     * rebuilds the round's info from it on cancel.
     */
    private RoundStickerInfo                infoSnapshot;
    /**
     * Written by snapshotState and read by undoToSnapshot to cut away the steps pushed on the edit
     * page.
     */
    private           int[]                           stepRange        = {0, 0};           // [0]: step pointer before editing, [1]: step count before editing
    /**
     * Filled by computeFacePoints. With no detected face only key 0 exists, holding the base
     * shape. Callers pass Arrays.copyOf of an entry, so a sticker view never receives the cached
     * array itself.
     */
    private final     Map<Integer, float[]>           facePoints       = new HashMap<>();  // key: faceIdx
    /**
     * Face bounds filled by FaceLandmarks.normalizeAndCrop next to the points. Placement scales
     * them to the fitted bitmap size with scaleRect. A missing entry sends placement to the
     * centered 300x300 fallback box.
     */
    private final     Map<Integer, RectF>             faceRects        = new HashMap<>();  // key: faceIdx
    /**
     * Index 0 is the sticker panel and index 1 is the edit layout, matching PanelMode ordinals.
     * initViews builds the list in that order.
     */
    private List<View>                      modeTabs;                            // mode tabs
    /**
     * Magnifier drawing used while the brush is pressed: it clears the magnifier canvas and draws
     * the selected sticker's brush preview into it, in the coordinates of the magnified region.
     */
    private final MagnifyFilter.MagnifyDrawCallback drawListener = new MagnifyFilter.MagnifyDrawCallback() {
        @Override
        public void draw(Canvas canvas, float[] scales, RectF bounds) {
            if (stickerView == null) {return;}
            // The first two entries of scales are passed on as the brush x and y for
            // drawBrushPreview.
            float brushX = scales[0];
            float brushY = scales[1];
            // draw control
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); // init canvas
            int saveCount = canvas.save(); // save and reset canvas matrix
            // Fits the region to the whole canvas. For example, a 200x100 canvas with bounds 50
            // wide and 25 tall gives a scale of 4 on both axes. The translate then moves
            // bounds.left/top to the canvas origin, so drawing in view coordinates lands inside
            // the magnifier.
            float scaleX = canvas.getWidth() / bounds.width();
            float scaleY = canvas.getHeight() / bounds.height();
            canvas.scale(scaleX, scaleY); // scale the canvas
            canvas.translate(-bounds.left, -bounds.top); // move the canvas
            // brush and eraser
            StickerView stickerView2 = stickerView.getSelectedSticker();
            if (stickerView2 != null) {
                stickerView2.drawBrushPreview(canvas, brushX, brushY);
            }
            // Undoing the scale and translate here keeps them from affecting later drawing on the
            // same canvas.
            canvas.restoreToCount(saveCount); // restore canvas matrix
        }
    };
    /**
     * Sticker list callbacks. A selection goes to onStickerClick, a tap on the already selected
     * item goes to onStickerReselected, and a long press does nothing.
     */
    private final StickerAdapter.StickerListener stickerAdapterListener = new StickerAdapter.StickerListener() {
        @Override
        public void onItemSelected(StickerBean sticker) {
            onStickerClick(sticker);
        }

        @Override
        public void onItemLongClick(int pos, StickerBean sticker) {}

        @Override
        public void onReselected() {
            onStickerReselected();
        }
    };
    /**
     * Returning true lets the adapter accept the group selection after onGroupSelected has
     * scrolled both lists.
     */
    private final SingleSelectAdapter.SelectInterceptor<StickerGroup> groupSelectListener = (pos, item, fromUser) -> {
        onGroupSelected(pos, item, fromUser);
        stickerAdapter.setData(groups); // reset stickers' selected info
        return true;
    };
    /**
     * First interceptor installed by initMenuList. It only records the item. loadMenuItems swaps
     * it for menuClickListener after selecting the first menu item.
     */
    private final SingleSelectAdapter.SelectInterceptor<MenuBean> menuSelectListener = (pos, item, fromUser) -> {
        selectedMenu = item;
        return true;
    };
    /**
     * Handles edit menu taps. Flip ids act at once and leave selectedMenu unchanged. Any other id
     * becomes the active tool, which updates the visible controls, the undo buttons and what the
     * sticker draws. Seek bars are resynced only when the user tapped, not when code selected the
     * item.
     */
    private final SingleSelectAdapter.SelectInterceptor<MenuBean> menuClickListener = (pos, item, fromUser) -> {
        if (stickerView == null) {return true;}
        if (item.id == 2267 || item.id == 2266) { // one-shot sticker actions
            boolean horizontal = item.id == 2267;
            boolean vertical   = item.id == 2266;
            flipSticker(horizontal, vertical);
            return true;
        }
        selectedMenu = item;
        updateVisibility();       // 更新 UI 显隐
        if (fromUser) {
            syncSeekBars();
        }
        refreshUndoState();
        updateDrawMode();
        return true;
    };

    public BeardStickerPanel(ImageEditActivity activity) {super(activity);}

    /**
     * Maps 0–100 progress linearly onto STICKER_MIN..STICKER_MAX. Progress 0 gives the minimum and
     * progress 50 the midpoint. The result sets the eraser radius in erase state and the paint
     * radius otherwise.
     */
    private void setBrushRadius(int progress) {
        float radius = EditConst.STICKER_MIN + (EditConst.STICKER_MAX - EditConst.STICKER_MIN) * progress / 100.0F;
        if (isEraseState()) {
            stickerView.setEraserRadius(false, radius);
        } else {
            stickerView.setPaintRadius(false, radius);
        }
    }

    /**
     * Needs both a selected tool and a selected sticker. After flipping, it writes the view state
     * into the round, forces a mask refresh and pushes a step, so each flip can be undone on its
     * own.
     */
    private void flipSticker(boolean horizontal, boolean vertical) {
        StickerView stickerView2 = stickerView.getSelectedSticker();
        if (selectedMenu != null && stickerView2 != null) {
            if (horizontal) {
                stickerView2.flipHorizontal();
            }
            if (vertical) {
                stickerView2.flipVertical();
            }
            saveStickerInfo();
            refreshStickerMasks(true, false);
            pushBeardStep();
        }
    }

    /**
     * Scrolls the chosen tab to near the screen center. The offset is half the screen width minus
     * 70dp minus half the tab width; for example 540 − 210 − 100 = 230 on a 1080px screen at 3x
     * density with a 200px tab. An off-screen tab has no child view and counts as zero width.
     * Position −1 with no child resets the scroll to the start.
     */
    private void selectGroupTab(int pos) {
        groupAdapter.changeSelectPosition(pos);
        View childView = getBinding().tabList.getChildAt(pos);
        if (childView == null && pos == -1) {
            groupLayoutManager.scrollToPosition(0); // reset group menu scroll X
        } else {
            groupLayoutManager.scrollToPositionWithOffset(
                    pos,
                    (int) (ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(70.0F) - (childView == null ? 0.0F : childView.getWidth() / 2.0F)));
        }
    }

    private void attachBlendSeekBar() {
        super.addSeekBar(blendSeekBar);
    }

    private void detachBlendSeekBar() {
        super.removeSeekBar(blendSeekBar);
    }

    /**
     * Matches the sticker to its group by name and stops at the first match. It marks a new pack
     * as clicked, redraws the tabs and scrolls to the group. If no group name matches, nothing
     * changes.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void selectGroupOfSticker(StickerBean sticker) {
        for (int i = 0; i < groups.size(); i++) {
            StickerGroup group = groups.get(i);
            if (group.name.equals(sticker.groupName)) {
                StickerGroup selectedGroup = groups.get(i);
                if (selectedGroup != null) {
                    if (selectedGroup.newPack) {NewPackTracker.markPackClicked(selectedGroup.type, selectedGroup.name);}
                    groupAdapter.notifyDataSetChanged();
                    scrollToGroup(selectedGroup);
                }
                break;
            }
        }
    }

    /**
     * Compares groups by name, not identity. If no name matches, it falls back to
     * selectGroupTab(-1), which scrolls the tab list back to the start.
     */
    private void scrollToGroup(StickerGroup group) {
        for (int i = 0; i < groups.size(); i++) {
            StickerGroup cursorGroup = groups.get(i);
            if (cursorGroup.name.equals(group.name)) {
                selectGroupTab(i);
                return;
            }
        }
        selectGroupTab(-1);
    }

    private void switchMode(PanelMode targetMode) {
        applyMode(targetMode, true);
    }

    /**
     * Checks every beard round in the pool, not just the current one, so a pro sticker left in an
     * earlier round still counts. VIP users and a current id of −1 give false. Null beans are
     * skipped.
     */
    private boolean containsProSticker() {
        if (VipManager.getInstance().isVip()) {return false;}
        if (getCurrentId() == -1) {return false;}
        List<StickerBean> stickerList = collectAllStickerBeans();
        for (StickerBean sticker : stickerList) {
            if (sticker == null) {continue;}
            if (sticker.pro == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * The transition starts before the same-mode check. A call with the current mode therefore
     * changes neither the listeners nor the tab visibility. Because mode starts as STICKER, the
     * call in onEnter returns early on a fresh panel. Otherwise the back and confirm buttons are
     * rewired: in EDIT they go to onEditCancel/onEditConfirm, and in STICKER to
     * onCancel/onConfirm.
     */
    private void applyMode(PanelMode targetMode, boolean needAnim) {
        if (needAnim) {TransitionManager.beginDelayedTransition(getBinding().stickerPanel);}
        if (mode == targetMode) {return;}
        stickerView.setEditMode(targetMode == PanelMode.EDIT);
        mode = targetMode;
        for (int i = 0; i < modeTabs.size(); i++) {
            View tab = modeTabs.get(i);
            tab.setVisibility(targetMode.ordinal() == i ? View.VISIBLE : View.INVISIBLE);
        }
        if (targetMode == PanelMode.EDIT) { // to edit
            blendSeekBar.setVisibility(View.INVISIBLE);
            getBackButton().setOnClickListener(v -> onEditCancel());
            getConfirmButton().setOnClickListener(v -> onEditConfirm());
            isEditMode = true;
            updateActions(); // 去除蓝钻
            updateDrawMode();
        } else if (targetMode == PanelMode.STICKER) { // to sticker
            syncBlendProgress();
            getBackButton().setOnClickListener(v -> onCancel());
            getConfirmButton().setOnClickListener(v -> onConfirm());
            isEditMode = false;
            updateActions(); // 是否显示蓝钻
            updateDrawMode();
        }
    }

    /**
     * A null group only moves the tab selection. Otherwise a new pack is marked clicked only for
     * user taps, the tab is synced, and the sticker list scrolls so the group's first sticker sits
     * at the left edge.
     */
    private void onGroupSelected(int pos, StickerGroup group, boolean fromUser) {
        if (group == null) {
            selectGroupTab(pos);
            return;
        }
        if (group.newPack && fromUser) {NewPackTracker.markPackClicked(group.type, group.name);}
        scrollToGroup(group);
        stickerAdapter.selectedGroup = group;
        // scroll X
        int index = getGroupStartIndex(group);
        stickerLayoutManager.scrollToPositionWithOffset(index, 0);
        updateVisibility();
    }

    /**
     * Checks run in this order. First it logs the click. Next, a pro sticker for a non-VIP user
     * without model use opens billing and stores the name for onPurchased logging. Last comes the
     * download state: in progress is ignored, success applies the sticker, and failure restarts
     * the download, forwarding each state change to onDownloadStateChanged on the UI thread. Any
     * other state does nothing here.
     */
    private void onStickerClick(StickerBean sticker) {
        if (sticker == null) {return;}
        EventLogger.logPair("manlook_android_photo", "p_face_beard_click_" + sticker.groupName + "_" + sticker.displayName, "1.1");
        if (sticker.proBean() &&       // pro sticker
                !VipManager.getInstance().isVip() &&
                !(activity.isUseModel())) {
            activity.openBillingAndRefresh(8);
            EventLogger.logPair("manlook_android_photo", "p_paypage_beard", "1.1");
            SelectedFaceCache.getInstance().setName(sticker.displayName);
            return;
        }
        DownloadState downloadState = sticker.downloadState;
        if (downloadState == DownloadState.ING) {return;} // skip if downloading
        if (downloadState == DownloadState.SUCCESS) {
            applySticker(sticker);
        } else if (downloadState == DownloadState.FAIL) {
            // retry download
            StickerManager.downloadImage(sticker, (progress, curSize, total, state) -> {
                ThreadUtils.runOnUi(() -> {
                    onDownloadStateChanged(state, sticker);
                });
            });
            // Redraws the row so it shows the restarted download at once.
            int index = stickerAdapter.stickers.indexOf(sticker);
            stickerAdapter.notifyItemChanged(index);
        }
    }

    /**
     * On a re-tap of the selected list item, it makes sure the first sticker view is selected and
     * asks it to enter editing through performEdit.
     */
    private void onStickerReselected() {
        StickerView stickerView2 = getFirstStickerView();
        if (stickerView2 != null) {
            if (!stickerView2.isSelected()) {stickerView2.setSelected(true);}
            stickerView2.performEdit();
        }
    }

    /**
     * First it works out the image's fitted size in the view. For example, a 1080x1440 view (ratio
     * 0.75) and a 3000x2000 image (ratio 1.5) keep width 1080 and give height 1080 / 1.5 = 720.
     * The face rect is scaled to that size and shifted by the letterbox margin, here (1440 − 720)
     * / 2 = 360 vertically. It is then mapped through the activity's current transform matrix, so
     * zoom and pan are included.
     */
    private void placeStickerOnFace(StickerView stickerView2, StickerBean sticker) {
        // 定位到脸部
        int faceIdx = EditStatus.selectedFace;
        float viewRatio = previewController.getViewSize().getWidth() * 1.0f / previewController.getViewHeight();
        float imageRatio = previewController.getOriginalSize().getWidth() * 1.0f / previewController.getOriginalSize().getHeight();
        int bmpW1 = previewController.getViewSize().getWidth();
        int bmpH1 = previewController.getViewSize().getHeight();
        if (viewRatio > imageRatio) {
            bmpW1 = (int) (bmpH1 * imageRatio);
        } else {
            bmpH1 = (int) (bmpW1 / imageRatio);
        }
        RectF faceRect = faceRects.get(faceIdx);
        float startX;
        float startY;
        RectF bounds;
        if (faceRect != null) {
            bounds = FaceLandmarks.scaleRect(faceRect, bmpW1, bmpH1, previewController.getOriginalSize().getWidth(), previewController.getOriginalSize().getHeight());
            startX = (previewController.getViewSize().getWidth() - bmpW1) / 2f + bounds.left;
            startY = (previewController.getViewSize().getHeight() - bmpH1) / 2f + bounds.top;
            Matrix imageTransform = activity.getTransformer().getMatrix();
            imageTransform.mapRect(bounds);
            float[] matrixVal = {startX, startY};
            imageTransform.mapPoints(matrixVal);
            startX = matrixVal[0];
            startY = matrixVal[1];
        } else {
            // Without a face rect for this index, a 300x300 box centered in the view stands in for
            // the face bounds.
            Size viewSize = previewController.getViewSize();
            int width = 300; // default to 300x300
            int height = 300;
            bounds = new RectF();
            bounds.left = (viewSize.getWidth() - width) / 2f;
            bounds.top = (viewSize.getHeight() - height) / 2f;
            bounds.right = bounds.left + width;
            bounds.bottom = bounds.top + height;
            startX = bounds.left;
            startY = bounds.top;
        }
        float[] defaultPoints;
        defaultPoints = facePoints.get(faceIdx);
        // The sticker's anchor points come from its type, image size and origin position, so they
        // stay fixed within the sticker image while the face points move the sticker.
        float[] stickerPoints = FaceLandmarks.toRelativeCoords(sticker.customType, new Point(sticker.imageSize[0], sticker.imageSize[1]), new Point(sticker.originPosition[0], sticker.originPosition[1]));
        stickerView2.resetWithBounds(Arrays.copyOf(defaultPoints, defaultPoints.length), stickerPoints, bounds, startX, startY);
        stickerView2.setSelected(true);
    }

    /**
     * Outside EDIT mode the id is forced to 2263, so neither the mask nor the key points are
     * drawn. Under 2265 the menu item's state picks the tool: state 0 is the eraser and any other
     * state is paint. The matching radius and blur are then applied to the layer again.
     */
    private void updateDrawMode() {
        StickerView stickerView2 = stickerView.getSelectedSticker();
        if (stickerView2 == null) {return;}
        int selectedId = selectedMenu.id;
        if (mode != PanelMode.EDIT) { // outside edit mode nothing is drawn on the sticker
            selectedId = 2263;
        }
        stickerView2.setDrawMask(selectedId == 2265);
        stickerView2.setDrawKeyPoint(selectedId == 2268);
        if (selectedId == 2265) { // init canvas
            stickerView2.eraser = ((AttachableMenu) selectedMenu).state == 0; // eraser or paint
            if (isEraseState()) { // eraser
                stickerView.setEraserRadius(true, stickerView.eraserRadius); // 更新笔刷大小
                stickerView.setEraserBlur(false, stickerView.eraserBlur);    // 更新笔刷模糊
            } else { // paint
                stickerView.setPaintRadius(true, stickerView.paintRadius);
                stickerView.setPaintBlur(false, stickerView.paintBlur);
            }
        }
    }

    /**
     * With nothing selected, updateVisibility then hides the blend seek bar.
     */
    public void clearStickerSelection() { // deselect all the sticker
        if (stickerView != null) {
            for (StickerView sticker : stickerView.getStickerViewList()) {
                sticker.setSelected(false);
            }
        }
        updateVisibility();
    }

    /**
     * The base class redo runs first. The panel then forces STICKER mode and applies the next
     * step. syncStickerInfo and syncSelectedMask must come after applyStep, because they read the
     * round that applyStep has just restored.
     */
    @Override
    public void redo() {
        super.redo();
        switchMode(PanelMode.STICKER);
        applyStep(getStepStacker().next());
        refreshUndoState();
        updateVisibility();
        syncSeekBars();
        syncStickerInfo();
        syncSelectedMask(); // 刷新涂抹内容
        updateActions();
    }

    @Override
    protected boolean hasHistory() {
        // Being non-null is all that counts; the stack may still have no steps.
        return getStepStacker() != null;
    }

    /**
     * Rolls back the steps and sticker info to the snapshot taken when editing started, reloads
     * changed masks, and then returns to STICKER mode with the first edit tool.
     */
    public void onEditCancel() { // exit edit page
        undoToSnapshot();
        switchMode(PanelMode.STICKER);
        menuAdapter.callSelectPosition(0);
        syncSeekBars();
        refreshUndoState();
    }

    /**
     * Mirrors redo, but walks the step stack backwards with prev().
     */
    @Override
    public void undo() {
        super.undo();
        switchMode(PanelMode.STICKER);
        applyStep(getStepStacker().prev());
        refreshUndoState();
        updateVisibility();
        syncSeekBars();
        syncStickerInfo();
        syncSelectedMask(); // 刷新涂抹内容
        updateActions();
    }

    /**
     * Unlike onEditCancel, this keeps every step pushed on the edit page. It only leaves edit mode
     * and resets the tool and seek bars.
     */
    public void onEditConfirm() {
        switchMode(PanelMode.STICKER);
        menuAdapter.callSelectPosition(0);
        syncSeekBars();
        refreshUndoState();
        EventLogger.logEvent("manlook_android_photo", "p_beard_secondsubpage_donewithedit", "1.1");
    }

    /**
     * The sticker layer has to exist before applyMode, setPanelVisible and resetDefaults touch it,
     * so ensureStickerView runs first. pushBeardStep at the end records the round as it is on
     * entry as the base step for undo.
     */
    @Override
    protected void onEnter() {
        super.onEnter();
        clearMaskCache();
        attachBlendSeekBar();
        ensureStickerView(); // init panel
        applyMode(PanelMode.STICKER, false);
        setPanelVisible(true);
        stickerView.resetDefaults();
        muscleRenderer.getContourLayer().setEnabled(true);
        bindMaskSource();
        updateVisibility();
        menuAdapter.callSelectPosition(0);
        scrollStickersToStart();
        setMultiToggleMode(0);
        detect(0);
        applyTutorial(Tutorials.BEARD);
        pushBeardStep();
    }

    @Override
    protected void refreshUndoState() {
        // Drives the activity's undo/redo buttons straight from this panel's step stack.
        StepStacker<FuncStep> stepStacker = getStepStacker();
        activity.setStepButtons(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    @Override
    public void onSpringBackFinish() {
        // Redraws the selected sticker once the preview's spring-back animation ends.
        invalidateSticker();
    }

    /**
     * The contour and shoulder layers are released on the render thread. Only after that does the
     * sticker layer leave the layout and become null, back on the UI thread, so the field can
     * still be non-null briefly after onExit returns.
     */
    @Override
    protected void onExit() {
        super.onExit();
        detachBlendSeekBar();
        clearMaskCache();
        resetStickerView();
        menuAdapter.callSelectPosition(0);
        selectGroupTab(0);
        muscleRenderer.getContourLayer().setEnabled(false);
        previewController.postToRenderThread(() -> {
            muscleRenderer.getContourLayer().release();
            muscleRenderer.getShoulderLayer().release();
            ThreadUtils.runOnUi(() -> {
                activity.getControlLayout().removeView(stickerView);
                stickerView = null;
            });
        });
        setPanelVisible(false);
        StickerImageCache.clearCache();
        muscleRenderer.getContourLayer().setRoundId(-1);
        updateActions();
    }

    @Override
    protected void onHidden() {
        super.onHidden();
    }

    @Override
    public void onStepPushed(RoundStep step) {
        super.onStepPushed(step);
        if (step.editType == 46) {
            redoBeardStep(step);
            updateActions();
        }
    }

    @Override
    public void onStepReverted(RoundStep curStep, RoundStep redoStep) {
        super.onStepReverted(curStep, redoStep);
        if (curStep.editType == 46) {
            undoBeardRound(curStep, redoStep);
            updateActions();
        }
    }

    /**
     * Drops results for stickers that are not in this adapter, and results that arrive while the
     * panel is hidden or the activity is gone. Otherwise it stores the state on the bean, redraws
     * its row, and either applies the sticker or shows a network-error toast.
     */
    public void onDownloadStateChanged(DownloadState downloadState, StickerBean sticker) {
        if (sticker == null || downloadState == null) {return;}
        if (!stickerAdapter.stickers.contains(sticker) ||
                !isVisible() ||
                activity.isGone()) {return;}
        sticker.downloadState = downloadState;
        notifyItemChangedFor(sticker);
        if (downloadState == DownloadState.SUCCESS) {
            applySticker(sticker);
        } else if (downloadState == DownloadState.FAIL) {
            ToastUtils.showShortToast(getString(R.string.net_error));
        }
    }

    /**
     * Records a copy of the current beard round, or null when there is none, tagged with edit type
     * 46 and the selected face. Because it is a copy, later edits to the live round do not change
     * the recorded step. A null round makes applyStep reset the round when the step is replayed.
     */
    private void pushBeardStep() {
        EditRound<RoundStickerInfo> round = RoundPool.getInstance().findBeardRound(getCurrentId());
        EditRound roundSnapshot = round != null ? round.instanceCopy() : null;
        FuncStep curStep = new FuncStep(46, roundSnapshot, EditStatus.selectedFace);
        getStepStacker().push(curStep);
        refreshUndoState();
    }

    private boolean inEditMode() {
        return mode == PanelMode.EDIT;
    }

    /**
     * Same as pushBeardStep but pushes onto the given stack. A null stack records nothing and does
     * not refresh the undo buttons.
     */
    private void pushStepTo(StepStacker<FuncStep> lastSteps) {
        EditRound<RoundStickerInfo> round = RoundPool.getInstance().findBeardRound(getCurrentId());
        EditRound roundSnapshot = round != null ? round.instanceCopy() : null;
        FuncStep curStep = new FuncStep(46, roundSnapshot, EditStatus.selectedFace);
        if (lastSteps != null) {
            lastSteps.push(curStep);
            refreshUndoState();
        }
    }

    /**
     * generateMask disables the cancel and done buttons while a mask is being built. Each branch
     * of its callback, including both exits of applyMaskBitmap, turns them back on.
     */
    private void setUndoButtonsEnabled(boolean canUnblock) {
        getBinding().cancelButton.setEnabled(canUnblock); // enable or disable cancel button
        getBinding().doneButton.setEnabled(canUnblock); // enable or disable done button
    }

    /**
     * Replays a step in one of three ways. A null step or a step without a round resets the round.
     * An empty sticker list removes the sticker view and clears the list selection. Otherwise,
     * when the step belongs to the current round, the selected sticker's info is first copied into
     * the pooled round, and then the sticker view is restored from the step.
     */
    private void applyStep(FuncStep curStep) {
        if (curStep == null || curStep.round == null) {
            resetRound();
        } else {
            EditRound<RoundStickerInfo> round = getRound();
            EditRound<RoundStickerInfo> editRound1 = curStep.castEditRound();
            if (editRound1.editInfo.stickerItemInfos.size() == 0) { // no sticker in this step
                removeFirstSticker();
                stickerAdapter.setSelected(null);
            } else {
                if (round.id == curStep.round.id) {
                    syncRoundWithSticker(editRound1);
                }
                restoreRoundSticker(editRound1);
            }
        }
    }

    /**
     * Covers the current round only; collectAllStickerBeans covers the whole pool. Entries can be
     * null beans, and callers skip them.
     */
    private List<StickerBean> collectStickerBeans() { // 统计 editInfo 中贴纸相关信息
        List<StickerBean> stickerBeanList = new ArrayList<>();
        RoundBaseInfo editInfo = getRound().editInfo;
        if (editInfo != null && ((RoundStickerInfo) editInfo).stickerItemInfos != null) {
            for (RoundStickerInfo.StickerItemInfo info : ((RoundStickerInfo) editInfo).stickerItemInfos) {
                StickerBean sticker2 = info.stickerBean;
                stickerBeanList.add(sticker2);
            }
        }
        return stickerBeanList;
    }

    /**
     * Adds a copy rather than the step's own round, so later edits to the pooled round leave the
     * step unchanged.
     */
    private void redoBeardStep(RoundStep step) {
        if (step == null) {return;}
        if (step.round != null) { // 读取 redo 节点 Round 数据, 加入列表
            RoundPool.getInstance().addBeardRound(step.round.instanceCopy());
        }
        if (step.roundImage != null) {
            detectAsync(step.roundImage.path, step.roundImage.width, step.roundImage.height);
        }
    }

    /**
     * Creates the info on first use, so callers get a non-null RoundStickerInfo for the current
     * round.
     */
    private RoundStickerInfo getBeardInfo() {
        EditRound<RoundStickerInfo> round = getRound();
        if (round.editInfo == null) {round.editInfo = new RoundStickerInfo(round.id);}
        return round.editInfo;
    }

    /**
     * Clears the stickers but keeps the layer view, which onExit removes separately.
     */
    private void resetStickerView() {
        if (stickerView != null) {
            stickerView.clearStickers();
        }
        refreshUndoState();
    }

    private StepStacker<FuncStep> getStepStacker() {
        return steps;
    }

    private void scrollStickersToStart() {getBinding().menuList.scrollToPosition(0);}

    /**
     * Replaces the round's sticker list with this one view's info, so after this call the round
     * holds exactly the replaced sticker. When the info has a bean, the view is reloaded with a
     * copy of the selected face's landmark points and the bean's anchor points.
     */
    private void applyStickerToRound(StickerView stickerView2) {
        RoundStickerInfo editInfo = getBeardInfo();
        RoundStickerInfo.StickerItemInfo stickerItemInfo = stickerView2.getStickerItemInfo();
        editInfo.stickerItemInfos.clear();
        editInfo.stickerItemInfos.add(stickerItemInfo);
        muscleRenderer.getContourLayer().markStickersDirty();

        StickerBean stickerBean = stickerItemInfo.stickerBean;
        if (stickerBean != null) { // update sticker
            int faceIdx = EditStatus.selectedFace;
            float viewRatio = previewController.getViewSize().getWidth() * 1.0f / previewController.getViewHeight();
            float imageRatio = previewController.getOriginalSize().getWidth() * 1.0f / previewController.getOriginalSize().getHeight();
            int bmpW1 = previewController.getViewSize().getWidth();
            int bmpH1 = previewController.getViewSize().getHeight();
            if (viewRatio > imageRatio) {
                bmpW1 = (int) (bmpH1 * imageRatio);
            } else {
                bmpH1 = (int) (bmpW1 / imageRatio);
            }
            RectF faceRect = faceRects.get(faceIdx);
            if (faceRect != null) {
                RectF bounds = FaceLandmarks.scaleRect(faceRect, bmpW1, bmpH1, previewController.getOriginalSize().getWidth(), previewController.getOriginalSize().getHeight());
                float startX = (previewController.getViewSize().getWidth() - bmpW1) / 2f + bounds.left;
                float startY = (previewController.getViewSize().getHeight() - bmpH1) / 2f + bounds.top;
                Matrix imageTransform = activity.getTransformer().getMatrix();
                imageTransform.mapRect(bounds);
                imageTransform.mapPoints(new float[]{startX, startY});
            } else {
                Size viewSize = previewController.getViewSize();
                int width = 300; // default to 300x300
                int height = 300;
                RectF bounds = new RectF();
                bounds.left = (viewSize.getWidth() - width) / 2f;
                bounds.top = (viewSize.getHeight() - height) / 2f;
                bounds.right = bounds.left + width;
                bounds.bottom = bounds.top + height;
            }
            float[] updatedOffsets = FaceLandmarks.toRelativeCoords(stickerItemInfo.stickerBean.customType, new Point(stickerBean.imageSize[0], stickerBean.imageSize[1]), new Point(stickerBean.originPosition[0], stickerBean.originPosition[1]));
            float[] defaultPoints = facePoints.get(faceIdx);
            defaultPoints = Arrays.copyOf(defaultPoints, defaultPoints.length);
            getFirstStickerView().updateStickerData(stickerBean, defaultPoints, updatedOffsets);
        }
    }

    /**
     * The cache writes the bitmap and calls back with its path, and the rest runs on the UI
     * thread. The path goes into the selected sticker's info before pushBeardStep, so the recorded
     * step already carries the new mask. If the info is gone or the panel is hidden, only the
     * buttons and the loading state are restored.
     */
    private void applyMaskBitmap(Bitmap maskBitmap) {
         StickerImageCache.saveBitmap(maskBitmap, (path, maskBitmap1) -> ThreadUtils.runOnUi(() -> {
            BitmapUtils.recycleBitmap(maskBitmap1);
            // Turns off the inverted matrix that drawControlListener.onStart turned on when the
            // stroke began.
            muscleRenderer.getContourLayer().setInvertMatrix(false);
            int selectedStickerId = stickerView.getSelectedStickerId();
            RoundStickerInfo.StickerItemInfo stickerItemInfo = getBeardInfo().getStickerItemInfo(selectedStickerId);
            if (stickerItemInfo == null || !isVisible()) {setUndoButtonsEnabled(true); showLoading(false); return;} // may occur when exit panel
            stickerItemInfo.maskFilePath = path;
            pushBeardStep();
            syncStickerInfo();
            stickerView.getSelectedSticker().maskPath = path; // update canvas path
            setUndoButtonsEnabled(true);
            showLoading(false); // done
            requestRender();
        }));
    }

    /**
     * Goes through every beard round in the pool, including rounds that are no longer current
     * after undo. The pro check and save logging use it.
     */
    private List<StickerBean> collectAllStickerBeans() { // 统计胡子中所有贴纸(包括回退到非当前 Round)
        List<StickerBean> allStickerBeans = new ArrayList<>();
        for (EditRound cursorRound : RoundPool.getInstance().getBeardEditRoundList()) {
            RoundBaseInfo editInfo = cursorRound.editInfo;
            if (editInfo != null && ((RoundStickerInfo) editInfo).stickerItemInfos != null) {
                for (RoundStickerInfo.StickerItemInfo info : ((RoundStickerInfo) editInfo).stickerItemInfos) {
                    StickerBean sticker2 = info.stickerBean;
                    allStickerBeans.add(sticker2);
                }
            }
        }
        return allStickerBeans;
    }

    /**
     * Does nothing unless the sticker is downloaded and both the renderer and the layer exist. If
     * a sticker view already exists, the new sticker replaces it in place; otherwise a new view is
     * placed on the selected face. The pro hint is worked out again at the end.
     */
    private void applySticker(StickerBean sticker) {
        if (sticker == null) {return;}
        if (sticker.downloadState != DownloadState.SUCCESS || muscleRenderer == null || stickerView == null) {
            return;
        }
        StickerAdapter adapter = stickerAdapter;
        if (adapter != null) { // single select implementation
            adapter.setSelected(sticker);
            // Centers the item: the offset is half the screen width minus 25dp. For example, 540 −
            // 75 = 465 on a 1080px screen at 3x density.
            stickerLayoutManager.scrollToPositionWithOffset(stickerAdapter.stickers.indexOf(sticker), ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(25.0F)); // center current item
        }
        selectGroupOfSticker(sticker);
        updateVisibility();
        if (stickerView.getStickerViewList().size() > 0) {
            muscleRenderer.getContourLayer().markStickersDirty();
            stickerView.replaceFirstSticker(sticker);
        } else {
            addStickerView(sticker); // add sticker
        }
        syncBlendProgress();
        updateActions();
    }

    /**
     * Copies the selected view's eraser flag into its round info. The draw listener calls this
     * when a stroke is cancelled, and the same null guards as saveStickerInfo apply.
     */
    private void saveEraserState() {
        RoundStickerInfo editInfo = getBeardInfo();
        int selectedStickerId = stickerView.getSelectedStickerId();
        StickerView stickerView2 = stickerView.getSelectedSticker();
        if (editInfo == null || stickerView2 == null || stickerView2.sticker == null || selectedMenu == null) {return;}
        if (editInfo.getStickerItemInfo(selectedStickerId) == null) {return;}
        editInfo.getStickerItemInfo(selectedStickerId).eraser = stickerView2.eraser;
    }

    /**
     * The panel treats the first view in the layer as the beard sticker. It returns null when the
     * layer is missing or empty.
     */
    public StickerView getFirstStickerView() {
        if (stickerView == null) return null;
        if ((stickerView.getStickerViewList() == null) || (stickerView.getStickerViewList().size() == 0)) {
            return null;
        } else {
            return stickerView.getStickerViewList().get(0);
        }
    }

    /**
     * Adds up the sticker counts of the groups before the match. With group sizes 5, 8 and 3, the
     * third group starts at 13. An unknown group name returns the total count.
     */
    public int getGroupStartIndex(StickerGroup group) {
        int startIndex = 0;
        for (StickerGroup groupItem : groups) {
            if (groupItem.name.equals(group.name)) {
                return startIndex;
            }
            startIndex += groupItem.getStickers().size();
        }
        return startIndex;
    }

    public boolean hasStickerViews() {
        return stickerView != null && stickerView.getStickerViewList() != null && stickerView.getStickerViewList().size() > 0;
    }

    /**
     * Logs done events for the current round's stickers only. The summary event fires whenever
     * that round has any entries, even null beans.
     */
    private void logDoneEvents() {
        EventLogger.logEvent("manlook_android_photo", "p_face_beard_done", "1.1");
        List<StickerBean> stickerList = collectStickerBeans();
        for (StickerBean sticker : stickerList) {
            if (sticker == null) {continue;}
            EventLogger.logEvent("manlook_android_photo", "p_face_beard_donewith_" + sticker.groupName + "_" + sticker.displayName, "1.1");
        }
        if (stickerList.size() > 0) {
            EventLogger.logEvent("manlook_android_photo", "p_face_beard_donewithedit", "1.1");
        }
    }

    /**
     * Unlike logDoneEvents, this counts stickers from every beard round in the pool.
     */
    private void logSaveEvents() {
        List<StickerBean> stickerList = collectAllStickerBeans();
        for (StickerBean sticker : stickerList) {
            if (sticker == null) {continue;}
            EventLogger.logEvent("manlook_android_photo", "p_savewith_face_beard_" + sticker.groupName + "_" + sticker.displayName, "1.1");
        }
        if (stickerList.size() > 0) {
            EventLogger.logEvent("manlook_android_photo", "p_savewith_face_beard", "1.1");
        }
    }

    @Override
    public void onPurchased(String source) {
        // Logs purchase events only while the panel is visible. The sticker name stored when
        // billing was opened is logged if set, and so is each pro sticker in every beard round.
        if (!isVisible()) {return;}
        EventLogger.logEvent("manlook_android_photo", "p_paypage_beard_unlock", "1.1");
        EventLogger.logEvent("manlook_android_photo", "p_paypage_beard_unlock_" + source, "1.1");
        if (isVisible() && !TextUtils.isEmpty(SelectedFaceCache.getInstance().getName())) {
            EventLogger.logEvent("manlook_android_photo",
                    "p_paypage_beard_" + SelectedFaceCache.getInstance().getName() + "_unlock", "1.1");
        }
        for (EditRound cursorRound : RoundPool.getInstance().getBeardEditRoundList()) {
            if (cursorRound == null) {continue;}
            RoundBaseInfo editInfo = cursorRound.editInfo;
            if (editInfo == null || ((RoundStickerInfo) editInfo).stickerItemInfos == null) {continue;}
            for (RoundStickerInfo.StickerItemInfo info : ((RoundStickerInfo) editInfo).stickerItemInfos) {
                if (info == null) {continue;}
                StickerBean stickerBean = info.stickerBean;
                if (stickerBean == null || !stickerBean.proBean()) {continue;}
                EventLogger.logEvent("manlook_android_photo",
                        "p_paypage_face_beard_" + info.stickerBean.displayName + "_unlock", "1.1");
            }
        }
    }

    @Override
    protected void onMultiToggle(boolean isOriginal) {
        // True resets the compare toggle and reselects the first sticker. False shows the
        // face-selection overlay built from the current landmarks and deselects every sticker.
        if (isOriginal) {
            resetMultiToggle();
            if (getFirstStickerView() != null) {
                getFirstStickerView().setSelected(true);
            }
        } else {
            float[] faceDatas = FaceInfoCache.getInstance().getLandmarks(getCurrentId());
            dismissOverlay();
            createSelectionOverlay(0, faceDatas, true);
            clearStickerSelection();
        }
    }

    /**
     * Acts only when the selected sticker has pendingFinish set. In the capture callback, the
     * view's drawing canvas is cleared to transparent before the mask is handed to applyMaskBitmap
     * on the UI thread. If the canvas bitmap is not valid, only the buttons and loading state are
     * restored.
     */
    private void generateMask() {
        StickerView stickerView2 = stickerView.getSelectedSticker();
        if (stickerView2 != null && stickerView2.pendingFinish) {
            showLoading(true);
            setUndoButtonsEnabled(false);
            muscleRenderer.getContourLayer().captureStickerBitmap(getBeardInfo().getStickerItemInfo(stickerView.getSelectedStickerId()), maskBitmap -> {
                StickerView stickerView1 = stickerView.getSelectedSticker();
                if (stickerView1 != null && BitmapUtils.isValidBitmap(stickerView1.getCanvasBitmap())) {
                    stickerView1.getCanvasBitmap().eraseColor(Color.TRANSPARENT);
                    ThreadUtils.runOnUi(() -> {
                        applyMaskBitmap(maskBitmap);
                    });
                } else {
                    ThreadUtils.runOnUi(() -> {
                        setUndoButtonsEnabled(true);
                        showLoading(false);
                    });
                }
            });
        }
    }

    @Override
    protected void onAreaClick() {
        super.onAreaClick();
        activity.showTutorial(TutorialManager.findTutorial(Tutorials.BEARD)); // Tutorial tip
    }

    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup parent) {
        return PanelEditBeardBinding.inflate(inflater, parent, false);
    }

    /**
     * Updates the face state (no-face toast, multi-person icon, face selection) first, and then
     * rebuilds the landmark and rect caches from the current detection.
     */
    @Override
    protected void onDetectResult(boolean init) {
        super.onDetectResult(init);
        refreshFaceState();
        computeFacePoints();
    }

    @Override
    protected View getAreaView() {
        return getBinding().tutorialButton;
    }

    @Override
    protected View getBackButton() {return getBinding().cancelButton;}

    protected PanelEditBeardBinding getBinding() {
        // The binding is created by createBinding as a PanelEditBeardBinding, so this cast matches
        // it.
        return (PanelEditBeardBinding) binding;
    }

    @Override
    protected View getConfirmButton() {return getBinding().doneButton;}

    @Override
    public void release() {
        // Clears the list selection after the base release, so a reopened panel does not show a
        // stale selected sticker.
        super.release();
        StickerAdapter adapter = stickerAdapter;
        if (adapter != null) {adapter.setSelected(null);}
    }

    @Override
    public void onVipChanged() {
        // Refreshes only while the pro hint is shown. Once the user is VIP, updateActions clears
        // it and the list redraws its pro badges.
        if (!isEdited()) {return;}
        updateActions();
        stickerAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean isEdited() {
        // Edited here means pro content is present, as cached by updateActions, not that any
        // change was made.
        return showProHint;
    }

    @Override
    protected void beforeCancel() {
        super.beforeCancel();
        EventLogger.logEvent("manlook_android_photo", "p_face_beard_back", "1.1");
    }

    @Override
    protected void beforeConfirm() {
        super.beforeConfirm();
        logDoneEvents();
    }

    /**
     * Switching to another face while a sticker with a bean exists moves that sticker onto the new
     * face. Switching without such a sticker, or picking the same face again, runs
     * detectRegionAt(0, faceIdx) and reselects the first sticker if there is one.
     */
    @Override
    protected void onSelectRect(int faceIdx) {
        boolean isSameFace = EditStatus.selectedFace == faceIdx;
        EditStatus.selectedFace = faceIdx;
        if (!isSameFace) { // 切换了脸部，需要进行脸部定位
            if (hasStickerViews() && getFirstStickerView() != null && getFirstStickerView().getStickerItemInfo().stickerBean != null) {
                getFirstStickerView().setSelected(true);
                placeStickerOnFace(getFirstStickerView(), getFirstStickerView().getStickerItemInfo().stickerBean);
            } else {
                detectRegionAt(0, faceIdx);
                if (getFirstStickerView() != null) {
                    getFirstStickerView().setSelected(true);
                }
            }
        } else {
            detectRegionAt(0, faceIdx);
            if (getFirstStickerView() != null) { // 选中当前贴纸
                getFirstStickerView().setSelected(true);
            }
        }
    }

    @Override
    protected EditRound<RoundStickerInfo> createEditRound(int id) {
        // Every new round starts with empty sticker info and is registered in the beard pool;
        // releaseRound deletes it again by id.
        EditRound<RoundStickerInfo> newEditRound = new EditRound<>(id);
        newEditRound.editInfo = new RoundStickerInfo(id);
        RoundPool.getInstance().addBeardRound(newEditRound);
        return newEditRound;
    }

    @Override
    protected void releaseRound(int id) {
        RoundPool.getInstance().deleteBeardRound(id);
    }

    private boolean isStickerMode() {
        return mode == PanelMode.STICKER;
    }

    /**
     * Loads groups off the UI thread. Each adapter gets its own copy of the list. Both layout
     * managers are created on the UI thread after loading, so they are null until then. If the
     * activity has become invalid, no UI work is done.
     */
    private void loadGroups() {
        ThreadUtils.runInBackground(() -> {
            groups = StickerManager.loadStickerGroups(category);
            List tmpList1 = new ArrayList<>(groups);
            List tmpList2 = new ArrayList<>(groups);
            if (isActivityInvalid()) {return;}
            activity.runOnUiThread(() -> {
                // init sticker list
                stickerLayoutManager = new SmartLinearLayoutManager(activity);
                stickerLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
                getBinding().menuList.setLayoutManager(stickerLayoutManager);
                getBinding().menuList.setAdapter(stickerAdapter);
                stickerAdapter.setData(tmpList1);
                // init group list
                groupAdapter.setData(tmpList2);
                groupAdapter.setLastEdit(false);
                groupLayoutManager = new SmartLinearLayoutManager(activity);
                groupLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
                getBinding().tabList.setLayoutManager(groupLayoutManager);
                getBinding().tabList.setAdapter(groupAdapter);
                selectGroupTab(0);
            });
        });
    }

    @Override
    public void onTouch(MotionEvent ev) {
        // While a finger is down, the contour layer and sticker layer are hidden; lifting the
        // finger shows both again.
        super.onTouch(ev);
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            muscleRenderer.getContourLayer().setEnabled(false);
            stickerView.setVisibility(View.GONE);
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            muscleRenderer.getContourLayer().setEnabled(true);
            stickerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getEditType() {
        // Tags every step this panel pushes, and onStepPushed/onStepReverted match on the same
        // value.
        return 46;
    }

    @Override public void onSaveEnd() {
        super.onSaveEnd();
        // Save events are logged only when pro content is present (see isEdited).
        if (isEdited()) {
            logSaveEvents();
        }
    }

    @Override
    protected void onViewCreated() {
        // Views and adapters have to exist before loadGroups hands data to them on the UI thread.
        super.onViewCreated();
        initViews();
        loadGroups(); // load sticker menu
    }

    /**
     * Prefers re-detecting from the redo step's stored image. Without one, it just refreshes the
     * preview. The reverted round is then removed from the pool by id.
     */
    private void undoBeardRound(RoundStep curStep, RoundStep redoStep) {
        if (redoStep != null && redoStep.roundImage != null) {
            detectAsync(redoStep.roundImage.path, redoStep.roundImage.width, redoStep.roundImage.height);
        } else {
            refreshPreview();
        }
        if (curStep.round != null) {
            RoundPool.getInstance().deleteBeardRound(curStep.round.id);
        }
    }

    private void initMenuList() {
        menuAdapter = new AttachableMenuAdapter();
        // Spreads the menu items evenly over the screen width minus 60dp.
        menuAdapter.setScreenWidth(ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(60.0F));
        menuAdapter.setEqualWidth(true);
        menuAdapter.setInterceptor(menuSelectListener);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        getBinding().editMenuList.setLayoutManager(layoutManager);
        getBinding().editMenuList.setAdapter(menuAdapter);
        loadMenuItems();
    }

    /**
     * For each sticker view whose saved mask path differs from the view's path, it loads the saved
     * mask and swaps in the view's texture. A full mask rebuild is requested once, after the last
     * view has been handled. With one out-of-date view, the rebuild runs inside the
     * replaceStickerBitmap callback. With one up-to-date view, it runs straight away.
     */
    private void refreshMaskFiles() {
        for (int i = 0; i < stickerView.getStickerViewList().size(); i++) {
            RoundStickerInfo stickerInfo = getBeardInfo();
            StickerView stickerView2 = stickerView.getStickerViewList().get(i);
            if (stickerView2 == null) {continue;}
            RoundStickerInfo.StickerItemInfo stickerItemInfo = stickerInfo.getStickerItemInfo(stickerView2.getId());
            if (stickerItemInfo == null) {continue;}
            if (!TextUtils.equals(stickerItemInfo.maskFilePath, stickerView2.maskPath)) {
                int viewIndex = i;
                StickerImageCache.loadBitmap(stickerItemInfo.maskFilePath, (path, maskBitmap) -> {
                    if (!isVisible()) {return;} // may occur when exit panel
                    // update sticker
                    stickerView2.maskPath = stickerItemInfo.maskFilePath;
                    muscleRenderer.getContourLayer().replaceStickerBitmap(stickerItemInfo, maskBitmap, () -> {
                        ThreadUtils.runOnUi(() -> {
                            if (viewIndex == stickerView.getStickerViewList().size() - 1) {
                                refreshStickerMasks(true, true);
                            }
                        });
                    });
                });
            } else {
                if (i == stickerView.getStickerViewList().size() - 1) {
                    refreshStickerMasks(true, true);
                }
            }
        }
    }

    /**
     * Initializes EffectRenderer on the render thread with the activity's transformer, before any
     * mask is rendered.
     */
    private void bindMaskSource() {
        if (previewController != null) {
            previewController.postToRenderThread(() -> EffectRenderer.init(activity.getTransformer()));
        }
    }

    /**
     * Pushes each view's saved round info back into that view. Views without a sticker or info are
     * skipped, and all views are skipped while no tool is selected.
     */
    private void reapplyStickerInfo() {
        for (int i = 0; i < stickerView.getStickerViewList().size(); i++) {
            RoundStickerInfo stickerInfo = getBeardInfo();
            StickerView stickerView2 = stickerView.getStickerViewList().get(i);
            if (stickerInfo == null) {continue;}
            if (stickerView2 == null || stickerView2.sticker == null || selectedMenu == null) {continue;}
            if (stickerInfo.getStickerItemInfo(stickerView2.getId()) == null) {continue;}
            stickerView2.restoreState(stickerInfo.getStickerItemInfo(stickerView2.getId()));
        }
    }

    private void loadMenuItems() {
        // The menu is filled by MenuFactory. The first item is selected before menuClickListener
        // is installed, so that first selection does not run the click handling.
        List<MenuBean> menuItems = new ArrayList<>(3);
        MenuFactory.addReshapeStickerMenus(menuItems);
        menuAdapter.setData(menuItems);
        menuAdapter.select(menuItems.get(0));
        menuAdapter.setInterceptor(menuClickListener);
    }

    private void syncBlendProgress() {
        // Sets the brighten seek bar from the selected sticker's intensityPro.
        StickerView stickerView2 = stickerView.getSelectedSticker();
        if (stickerView2 != null && stickerView2.sticker != null) {
            getBinding().brightenSeekBar.setProgress(stickerView2.sticker.intensityPro); // brighten, lightness
        }
    }

    /**
     * faceDatas[0] holds the face count. With no data, only key 0 gets the base shape and the
     * rects stay empty. With a count of 2, keys 0 and 1 are filled, except for faces whose
     * alignment returns null, which have no entry.
     */
    private void computeFacePoints() {
        facePoints.clear();
        faceRects.clear();
        float[] faceDatas = FaceInfoCache.getInstance().getLandmarks(getCurrentId());
        if (faceDatas == null || faceDatas.length <= 0 || faceDatas[0] <= 0) { // 没有脸部数据时，使用基准位置
            facePoints.put(0, FaceLandmarks.getBaseShape()); // 基准的占位点
        } else { // 有脸部数据时，获取对应脸部位置
            for (int i = 0; i < faceDatas[0]; i++) {
                RectF tmpRect = new RectF();
                float[] alignedFacePoints = FaceLandmarks.normalizeAndCrop(faceDatas, i, tmpRect, previewController.getOriginalSize().getWidth(), previewController.getOriginalSize().getHeight());
                if (alignedFacePoints != null) {
                    facePoints.put(i, alignedFacePoints);
                    faceRects.put(i, tmpRect);
                }
            }
        }
    }

    /**
     * With no selected info or view, all mask textures are rebuilt. If the saved mask path differs
     * from the view's, the mask is loaded behind a loading indicator, its texture is replaced, and
     * then a full rebuild runs. Otherwise a forced refresh without a rebuild is enough.
     */
    private void syncSelectedMask() {
        RoundStickerInfo.StickerItemInfo stickerItemInfo = getBeardInfo().getStickerItemInfo(stickerView.getSelectedStickerId());
        StickerView stickerView2 = stickerView.getSelectedSticker();
        if (stickerItemInfo == null || stickerView2 == null) {
            refreshStickerMasks(true, true);
        } else {
            if (!TextUtils.equals(stickerItemInfo.maskFilePath, stickerView2.maskPath)) {
                showLoading(true);
                StickerImageCache.loadBitmap(stickerItemInfo.maskFilePath, (path, maskBitmap) -> ThreadUtils.runOnUi(() -> {
                    showLoading(false);
                    if (!isVisible()) {return;} // may occur when exit panel
                    stickerView2.maskPath = stickerItemInfo.maskFilePath;
                    muscleRenderer.getContourLayer().replaceStickerBitmap(stickerItemInfo, maskBitmap, () -> ThreadUtils.runOnUi(() -> refreshStickerMasks(true, true)));
                }));
            } else {
                refreshStickerMasks(true, false);
            }
        }
    }

    private void initLists() {
        initRecycler();
        initMenuList();
    }

    /**
     * Keeps only snapshot entries whose ids are in idSet, as copies, and takes the rest of the
     * info from the snapshot. An empty idSet leaves the round with no sticker entries. A null
     * snapshot also gives an empty list.
     */
    private void restoreStickerInfos(Set<Integer> idSet) {
        List<RoundStickerInfo.StickerItemInfo> itemInfoList = new ArrayList<>();
        if (infoSnapshot != null) {
            for (int i = 0; i < infoSnapshot.stickerItemInfos.size(); i++) {
                if (idSet.contains(infoSnapshot.stickerItemInfos.get(i).id)) {
                    itemInfoList.add(infoSnapshot.stickerItemInfos.get(i).instanceCopy());
                }
            }
        }
        RoundStickerInfo editInfo = getBeardInfo();
        editInfo.updateRoundStickerInfo(infoSnapshot);
        editInfo.stickerItemInfos = itemInfoList;
    }

    private void initSeekBars() {
        // The blend bar is created once and reused across enters. All four bound bars and the
        // blend bar share one listener, which tells them apart by instance.
        if (blendSeekBar == null) {
            blendSeekBar = new AdjustSeekBar(activity, null, false, true);
        }
        resetSeekBars();
        blendSeekBar.setSeekBarListener(seekBarListener);
        getBinding().editBlendSeekBar.setSeekBarListener(seekBarListener);
        getBinding().editBlendSeekBar.setThumbIvDrawable(R.drawable.shape_bg_ffffff_dot_6dp);
        getBinding().editBlendSeekBar.setProgressTvColor(Color.parseColor("#5272FD"));
        getBinding().brightenSeekBar.setSeekBarListener(seekBarListener);
        getBinding().brightenSeekBar.setThumbIvDrawable(R.drawable.shape_bg_ffffff_dot_6dp);
        getBinding().brightenSeekBar.setProgressTvColor(Color.parseColor("#5272FD"));
        getBinding().blurSeekBar.setSeekBarListener(seekBarListener);
        getBinding().blurSeekBar.setThumbIvDrawable(R.drawable.shape_bg_ffffff_dot_6dp);
        getBinding().blurSeekBar.setProgressTvColor(Color.parseColor("#5272FD"));
        getBinding().eraserSeekBar.setSeekBarListener(seekBarListener);
        getBinding().eraserSeekBar.setThumbIvDrawable(R.drawable.shape_bg_ffffff_dot_6dp);
        getBinding().eraserSeekBar.setProgressTvColor(Color.parseColor("#5272FD"));
        updateVisibility();
    }

    /**
     * faceDatas[0] is the face count. Null or zero shows the no-face toast. A count of one or less
     * hides the multi-person icon and selects face 0. A count above one shows the icon and the
     * face-selection overlay.
     */
    private void refreshFaceState() {
        float[] faceDatas = FaceInfoCache.getInstance().getLandmarks(getCurrentId());
        boolean multiFace = faceDatas != null && faceDatas[0] > 1.0F;
        if (faceDatas == null || faceDatas[0] == 0.0F) {
            ToastUtils.showShortToast(activity.getString(R.string.beard_detect_no_face_tip));
        }
        if (!multiFace) {
            activity.getMultiPersonIcon().setVisibility(View.GONE);
            onSelectRect(0);
            return;
        }
        activity.getMultiPersonIcon().setVisibility(View.VISIBLE);
        createSelectionOverlay(0, faceDatas, false);
    }

    /* listener */
    AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        // Brush controls are hidden when any drag ends. Eraser radius and blur drags end here
        // without a step. Blend and brighten drags force a mask refresh, save the info and push
        // one step per drag.
        @Override
        public void onTrackingStopped(AdjustSeekBar seekBar) {
            clearSelectionFlags();
            if (seekBar == getBinding().eraserSeekBar || seekBar == getBinding().blurSeekBar) { // brush size and blur are not recorded as steps
                return;
            }
            refreshStickerMasks(true, false); // progress changed
            saveStickerInfo();
            pushStepTo(getStepStacker()); // record step
        }

        // Ignores changes that were not touch-driven, such as setProgress from syncSeekBars, so
        // syncing never writes back into the round. Each touched change saves the info and asks
        // for a throttled mask refresh.
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean isTouched) {
            if (!isTouched) {
                return;
            }
            if (stickerView.getSelectedSticker() == null) {
                return;
            }
            StickerView stickerView2 = stickerView.getSelectedSticker();
            if (seekBar == blendSeekBar || seekBar == getBinding().editBlendSeekBar) {
                setBlendAmount(stickerView2, progress);
            } else if (seekBar == getBinding().brightenSeekBar) {
                setBrightenAmount(stickerView2, progress);
            } else if (seekBar == getBinding().blurSeekBar) {
                applyMenuStrength(progress);
            } else if (seekBar == getBinding().eraserSeekBar) {
                setBrushRadius(progress);
            }
            stickerView2.invalidate();
            saveStickerInfo();
            refreshStickerMasks(false, false);
        }

        @Override
        public void onTrackingStarted(AdjustSeekBar seekBar) {
            StickerView stickerView2 = stickerView.getSelectedSticker();
            if (stickerView2 != null) {
                stickerView2.setDrawMask(true);
            }
        }
    };

    /**
     * force skips the frame-rate limit; without it, calls that come too soon are dropped. On the
     * render thread, textures are rebuilt when asked or when the texture count differs from the
     * view count. The new map is applied only if every view rendered. If a single view returns −1,
     * the map size 0 does not equal 1, and the old map stays.
     */
    private void refreshStickerMasks(boolean force, boolean rebuildTextures) {
        if (FrameRateLimiter.isFrameTooSoon() && !force) {
            return;
        }
        previewController.postToRenderThread(() -> {
            if (stickerView == null) {return;}
            if (rebuildTextures || muscleRenderer.getContourLayer().textureIndexes.size() != stickerView.getStickerViewList().size()) {
                // rebuild the mask texture of every sticker
                Map<Integer, Integer> textureIds = new HashMap<>();
                for (int i = 0; i < stickerView.getStickerViewList().size(); i++) {
                    StickerView stickerView2 = stickerView.getStickerViewList().get(i);
                    int maskTextureId = EffectRenderer.render(stickerView2.getCanvasBitmap(), i);
                    if (maskTextureId != -1) {
                        textureIds.put(stickerView2.getId(), maskTextureId);
                    }
                }
                if (textureIds.size() == stickerView.getStickerViewList().size()) {
                    muscleRenderer.getContourLayer().setTextureIndexes(textureIds);
                }
            }
        });
    }

    // StickerView Listener
    private final StickerView.StickerListener stickerViewListener = new StickerView.StickerListener() {

        @Override
        public void onReloaded(StickerView ignoredStickerView) {
            saveStickerInfo();
            refreshStickerMasks(true, false);
            pushBeardStep();
        }

        @Override
        public void onReplaced(StickerView replacedStickerView) {
            applyStickerToRound(replacedStickerView);
            pushStepTo(getStepStacker()); // persist step
            replacedStickerView.setSelected(true);
            updateVisibility();
            syncSeekBars();
            updateActions();
        }

        @Override
        public void onFocus(StickerView selectedStickerView) {
            if (!isVisible() || isActivityInvalid()) {return;}
            if (selectedStickerView == null) {
                resetToSticker();
            } else {
                selectedStickerView.timestamp = System.currentTimeMillis(); // refresh focus time
                updateVisibility();
                syncSeekBars();
                selectedStickerView.setOnDrawControlListener(drawControlListener);
                refreshUndoState();
            }
        }

        @Override
        public void onInitialized(StickerView initializedStickerView, boolean isSelected) {
            if (!isVisible()) {return;}
            if (isSelected) {
                addStickerInfo(initializedStickerView);
                pushStepTo(getStepStacker()); // persist step
            }
            updateVisibility();
            syncSeekBars();
            updateActions();
        }

        @Override
        public void onChanged(boolean keepChanges, boolean changeEnabled) {
            if (!isVisible()) {return;}
            if (!isEraseMenu()) {
                saveStickerInfo();
            }
            refreshStickerMasks(keepChanges, changeEnabled);
        }

        @Override
        public void onDismiss(StickerView dismissedStickerView) {
            if (dismissedStickerView.pendingFinish || !isVisible()) {return;}
            saveStickerInfo();
            pushBeardStep();
        }

        @Override
        public void onDelete(StickerView deletedStickerView) {
            if (!isVisible()) {return;}
            int deletedStickerId = stickerView.getStickerId(deletedStickerView);
            stickerView.removeSticker(deletedStickerView);
            deleteStickerItem(deletedStickerId);
            updateActions();
            refreshStickerMasks(true, true);
            stickerAdapter.setSelected(null); // single select implementation
            resetToSticker();
            pushBeardStep();
        }

        @Override
        public void onEdit(StickerView focusedStickerView) {
            if (!isVisible()) {return;}
            if (!inEditMode()) {
                menuAdapter.callSelectPosition(0);
            }
            snapshotState();
            switchMode(PanelMode.EDIT);
            stickerView.setEditMode(true);
            syncSeekBars();
            EventLogger.logEvent("manlook_android_photo", "p_beard_secondsubpage_enter", "1.1");
        }
    };

    private void notifyItemChangedFor(Object item) {
        // Items that are not in the list are skipped, so no row is redrawn.
        int pos = stickerAdapter.stickers.indexOf(item);
        if (pos >= 0) {
            stickerAdapter.notifyItemChanged(pos);
        }
    }

    private boolean isEraseState() {
        // Erase state means the 2265 tool with state 0; any other state of that tool means paint.
        MenuBean menu = selectedMenu;
        return menu != null && menu.id == 2265 && ((AttachableMenu) menu).state == 0;
    }

    private void initViews() {
        // The order must follow PanelMode ordinals, because applyMode shows tab i for ordinal i.
        modeTabs = Arrays.asList(
                getBinding().stickerPanel,
                getBinding().editLayout
        );
        getBinding().titleText.setText(R.string.menu_beard); // beard
        initLists();
        initSeekBars();
    }

    private void saveStickerMask() {
        // Called on the render thread from onPressed. It renders the selected view's canvas into a
        // texture and stores it under the view's id in the contour layer.
        int pos = stickerView.getSelectedStickerIndex();
        StickerView stickerView2 = stickerView.getSelectedSticker();
        if (pos < 0 || stickerView2 == null) return;
        // 缓存 mask Texture Id
        int maskTextureId = EffectRenderer.render(stickerView2.getCanvasBitmap(), pos);
        muscleRenderer.getContourLayer().textureIndexes.put(stickerView2.getId(), maskTextureId);
    }

    private boolean isEraseMenu() {
        return selectedMenu != null && selectedMenu.id == 2265;
    }

    private void syncSeekBars() {
        // Converts stored values to 0–100 progress. For example, blend 0.6 gives 60, and a radius
        // halfway between STICKER_MIN and STICKER_MAX gives 50. The blur and size bars read the
        // eraser or paint values, depending on erase state.
        if (stickerView == null) return;
        RoundStickerInfo editInfo = getBeardInfo();
        int selectedStickerId = stickerView.getSelectedStickerId();
        StickerView stickerView2 = stickerView.getSelectedSticker();
        if (editInfo == null || stickerView2 == null || stickerView2.sticker == null || selectedMenu == null) {return;}
        if (editInfo.getStickerItemInfo(selectedStickerId) == null) {return;}
        RoundStickerInfo.StickerItemInfo stickerItemInfo = editInfo.getStickerItemInfo(selectedStickerId);
        blendSeekBar.setProgress((int) (stickerItemInfo.blend * 100));
        getBinding().editBlendSeekBar.setProgress((int) (stickerItemInfo.blend * 100));
        getBinding().brightenSeekBar.setProgress((int) (stickerItemInfo.brighten * 100));
        getBinding().blurSeekBar.setProgress((int) ((isEraseState() ? stickerView.eraserBlur : stickerView.paintBlur) * 100));
        float eraserRadius = isEraseState() ? stickerView.eraserRadius : stickerView.paintRadius;
        getBinding().eraserSeekBar.setProgress((int) ((eraserRadius - EditConst.STICKER_MIN) / (EditConst.STICKER_MAX - EditConst.STICKER_MIN) * 100));
    }

    private void updateVisibility() {
        // The blend bar needs a selected sticker in STICKER mode. The erase, reshape and tip
        // sections each show for their own tool id. Nothing changes until the seek bar, tool and
        // layer all exist.
        if (blendSeekBar == null || selectedMenu == null || stickerView == null) {return;}
        getBinding().eraserIcon.setImageResource(isEraseState() ? R.drawable.edit_icon_adjust_erase : R.drawable.edit_icon_adjust_smear);
        blendSeekBar.setVisibility(stickerView.getSelectedSticker() != null && isStickerMode() ? View.VISIBLE : View.INVISIBLE);
        getBinding().eraseLayout.setVisibility(selectedMenu.id == 2265 ? View.VISIBLE : View.INVISIBLE);
        getBinding().reshapeLayout.setVisibility(selectedMenu.id == 2263 ? View.VISIBLE : View.INVISIBLE);
        getBinding().transformationTipText.setVisibility(selectedMenu.id == 2268 ? View.VISIBLE : View.INVISIBLE);
    }

    private void resetToSticker() {
        // Controls are refreshed before the mode switch.
        updateVisibility();
        syncSeekBars();
        refreshUndoState();
        switchMode(PanelMode.STICKER);
    }

    private void updateActions() {
        // Edit mode hides the pro hint even when pro stickers exist. The activity then reads the
        // result through updateProTip.
        showProHint = containsProSticker();
        if (isEditMode) {
            showProHint = false; // hide pro icon for edit
        }
        activity.updateProTip();
    }

    /**
     * Uses the same fitting and face-rect mapping as placeStickerOnFace. It then adds a new view
     * with copied face points and the sticker's anchor points.
     */
    private void addStickerView(StickerBean sticker) {
        // 定位到脸部
        int faceIdx = EditStatus.selectedFace;
        float viewRatio = previewController.getViewSize().getWidth() * 1.0f / previewController.getViewHeight();
        float imageRatio = previewController.getOriginalSize().getWidth() * 1.0f / previewController.getOriginalSize().getHeight();
        int bmpW1 = previewController.getViewSize().getWidth();
        int bmpH1 = previewController.getViewSize().getHeight();
        if (viewRatio > imageRatio) {
            bmpW1 = (int) (bmpH1 * imageRatio);
        } else {
            bmpH1 = (int) (bmpW1 / imageRatio);
        }
        RectF faceRect = faceRects.get(faceIdx);
        float startX;
        float startY;
        RectF bounds;
        if (faceRect != null) {
            bounds = FaceLandmarks.scaleRect(faceRect, bmpW1, bmpH1, previewController.getOriginalSize().getWidth(), previewController.getOriginalSize().getHeight());
            startX = (previewController.getViewSize().getWidth() - bmpW1) / 2f + bounds.left;
            startY = (previewController.getViewSize().getHeight() - bmpH1) / 2f + bounds.top;
            Matrix imageTransform = activity.getTransformer().getMatrix();
            imageTransform.mapRect(bounds);
            float[] matrixVal = {startX, startY};
            imageTransform.mapPoints(matrixVal);
            startX = matrixVal[0];
            startY = matrixVal[1];
        } else {
            Size viewSize = previewController.getViewSize();
            int width = 300; // default to 300x300
            int height = 300;
            bounds = new RectF();
            bounds.left = (viewSize.getWidth() - width) / 2f;
            bounds.top = (viewSize.getHeight() - height) / 2f;
            bounds.right = bounds.left + width;
            bounds.bottom = bounds.top + height;
            startX = bounds.left;
            startY = bounds.top;
        }
        float[] updatedOffsets = FaceLandmarks.toRelativeCoords(sticker.customType, new Point(sticker.imageSize[0], sticker.imageSize[1]), new Point(sticker.originPosition[0], sticker.originPosition[1]));
        float[] defaultPoints = facePoints.get(faceIdx);
        defaultPoints = Arrays.copyOf(defaultPoints, defaultPoints.length);
        stickerView.addSticker(sticker, defaultPoints, updatedOffsets, bounds, startX, startY, true);
    }

    private void invalidateSticker() {
        // The selected view is redrawn; the layer's other views are not.
        StickerLayerView layer = stickerView;
        if (layer == null) return;
        ViewGroup selectedSticker = layer.getSelectedSticker();
        if (selectedSticker != null) {
            selectedSticker.invalidate();
        }
    }

    private void saveStickerInfo() {
        // Copies the selected view's state into the round. Nothing is written without a selected
        // sticker, a bean, a tool, or an existing entry for the view's id.
        RoundStickerInfo editInfo = getBeardInfo();
        int selectedStickerId = stickerView.getSelectedStickerId();
        StickerView stickerView2 = stickerView.getSelectedSticker();
        if (editInfo == null || stickerView2 == null || stickerView2.sticker == null || selectedMenu == null) {return;}
        if (editInfo.getStickerItemInfo(selectedStickerId) == null) {return;}
        editInfo.updateStickerItemInfo(selectedStickerId, stickerView2.getStickerItemInfo());
    }

    private void snapshotState() {
        // Records the pointer and the step count before any edit-page steps, for undoToSnapshot to
        // cut back to.
        StepStacker<FuncStep> stepStacker = getStepStacker();
        stepRange[0] = stepStacker.currentPointer(); // 当前进行到第几个 step
        stepRange[1] = stepStacker.getStepList().size();
        infoSnapshot = getBeardInfo().instanceCopy();
    }

    private void undoToSnapshot() {
        // Steps are cut back only when the current step holds a round with info. In that case the
        // first sticker's id is kept. Otherwise idSet stays empty, and restoreStickerInfos leaves
        // the round with no sticker entries.
        Set<Integer> idSet = new HashSet<>();
        // drop the steps made on the edit page
        StepStacker<FuncStep> stepStacker = getStepStacker();
        if (stepStacker.getCurrent() != null && stepStacker.getCurrent().round != null && stepStacker.getCurrent().round.editInfo != null) {
            stepStacker.movePointer(stepRange[0]);
            stepStacker.removeSubList(stepRange[1]);
            if (getFirstStickerView() != null) {idSet.add(getFirstStickerView().getId());}
        }
        restoreStickerInfos(idSet); // reset sticker info to the one before entering edit page
        reapplyStickerInfo();
        refreshMaskFiles();   // reapply drawn masks
    }

    private void removeFirstSticker() { // remove the first sticker
        // Removes the view and its round entry, then returns to STICKER mode. Textures are rebuilt
        // even when there was nothing to remove.
        List<StickerView> stickerViewList = stickerView.getStickerViewList();
        if (stickerViewList != null && stickerViewList.size() > 0) {
            StickerView stickerView1 = stickerViewList.get(0);
            int stickerId = stickerView.getStickerId(stickerView1);
            stickerView.removeSticker(stickerView1);
            deleteStickerItem(stickerId);
            resetToSticker();
        }
        refreshStickerMasks(true, true);
    }

    private void deleteStickerItem(int stickerId) {
        getBeardInfo().deleteStickerItemInfo(stickerId);
    }

    private void setBrightenAmount(StickerView stickerView2, int progress) {
        // Maps progress to a 0–1 factor: 35 becomes 0.35.
        stickerView2.brighten = progress / 100f;
    }

    private void addStickerInfo(StickerView stickerView2) {
        // Appends without checking for an existing entry with the same id.
        RoundStickerInfo editInfo = getBeardInfo();
        RoundStickerInfo.StickerItemInfo stickerItemInfo = stickerView2.getStickerItemInfo();
        editInfo.stickerItemInfos.add(stickerItemInfo);
    }

    private void clearSelectionFlags() {
        // Hides the selection controls and the layer's brush and radius indicators after a drag,
        // and redraws both.
        StickerView stickerView2 = stickerView.getSelectedSticker();
        if (stickerView2 != null) {
            stickerView2.showControls = false;
            stickerView2.showControls = false;
            StickerLayerView layer = stickerView;
            layer.showBrush = false; // hide brush indicator
            layer.showRadiusCircle = false; // hide radius circle
            stickerView2.invalidate(); // draw
            stickerView.invalidate(); // draw
        }
    }

    //region sticker
    private void setBlendAmount(StickerView stickerView2, int progress) {
        // Maps progress to a 0–1 blend factor: 100 becomes 1.0.
        stickerView2.blend = progress / 100f;
    }

    private void syncStickerInfo() {
        // Inverse of saveStickerInfo: it loads the round's entry for the selected view back into
        // the view, with the same guards.
        RoundStickerInfo editInfo = getBeardInfo();
        int selectedStickerId = stickerView.getSelectedStickerId();
        StickerView stickerView2 = stickerView.getSelectedSticker();
        if (editInfo == null || stickerView2 == null || stickerView2.sticker == null || selectedMenu == null) {return;}
        if (editInfo.getStickerItemInfo(selectedStickerId) == null) {return;}
        stickerView2.restoreState(editInfo.getStickerItemInfo(selectedStickerId));
    }

    private void applyMenuStrength(int progress) {
        // The slider's 0–100 progress becomes a 0–1 blur for whichever tool is active.
        if (isEraseState()) { // update eraser blur
            stickerView.setEraserBlur(true, progress / 100f);
        } else {
            stickerView.setPaintBlur(true, progress / 100f);
        }
    }

    private void restoreRoundSticker(EditRound<RoundStickerInfo> editRound1) {
        // The existing view is kept when it shows a sticker with the same name as the step's first
        // entry and is visible. Otherwise textures are marked dirty, and a view is added from the
        // step's info if none exists. The view is updated with a copy of the step's saved
        // landmarks and written back into the round, and the list selection follows.
        boolean notExistOrChanged = false;
        StickerView firstStickerView = getFirstStickerView();
        if (firstStickerView == null || firstStickerView.getStickerItemInfo() == null) {
            notExistOrChanged = true;
        } else {
            // 现有的
            firstStickerView.setSelected(true);
            StickerBean stickerBean = firstStickerView.getStickerItemInfo().stickerBean;
            StickerBean stickerBean2 = null;
            if (editRound1.editInfo.stickerItemInfos.size() > 0) {
                RoundStickerInfo.StickerItemInfo undoInfo = editRound1.editInfo.stickerItemInfos.get(0);
                if (undoInfo != null) {
                    stickerBean2 = undoInfo.stickerBean;
                }
            }
            if (stickerBean2 != null
                    && stickerBean != null
                    && stickerBean.name.equals(stickerBean2.name)
                    && getFirstStickerView() != null
                    && getFirstStickerView().getVisibility() == View.VISIBLE) {
                // 与选择的相同
                notExistOrChanged = false;
            } else {
                // 需要重置数据
                notExistOrChanged = true;
            }
        }
        if (notExistOrChanged) {
            muscleRenderer.getContourLayer().markStickersDirty();
            StickerBean sticker = null;
            RoundStickerInfo.StickerItemInfo itemInfo = null;
            if (editRound1.editInfo.stickerItemInfos.size() > 0) {
                itemInfo = editRound1.editInfo.stickerItemInfos.get(0);
                if (itemInfo != null) {
                    sticker = itemInfo.stickerBean;
                }
                if (getFirstStickerView() == null) { // add sticker when empty
                    stickerView.addStickerItem(itemInfo);
                    addStickerInfo(getFirstStickerView()); // sticker info
                    refreshStickerMasks(true, true);
                }
            }
            if (itemInfo != null && sticker != null) {
                // update sticker
                float[] updatedOffsets = FaceLandmarks.toRelativeCoords(sticker.customType, new Point(sticker.imageSize[0], sticker.imageSize[1]), new Point(sticker.originPosition[0], sticker.originPosition[1]));
                getFirstStickerView().updateStickerData(sticker, Arrays.copyOf(itemInfo.offsetLandmark, itemInfo.offsetLandmark.length), updatedOffsets);
                saveStickerInfo(); // sync stickerView back to roundBaseInfo
            }
            stickerAdapter.setSelected(sticker); // single select implementation
            stickerLayoutManager.scrollToPositionWithOffset(stickerAdapter.indexOfSelected(), ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(25.0F)); // center current item
        }
    }

    private void resetSeekBars() {
        // Defaults: full blend, no brighten, minimum brush size, and blur at 40%.
        blendSeekBar.setProgress(100);
        getBinding().editBlendSeekBar.setProgress(100);
        getBinding().brightenSeekBar.setProgress(0);
        getBinding().eraserSeekBar.setProgress(0);
        getBinding().blurSeekBar.setProgress(40);
    }

    /**
     * Flushes the contour layer's pending work on both enter and exit.
     */
    private void clearMaskCache() {muscleRenderer.getContourLayer().flushPending();}

    private void ensureStickerView() {
        // Creates the layer once, at full width and preview height, wired to the sticker and draw
        // listeners.
        if (stickerView == null) {
            // add sticker view
            int imageHeight = previewController.getViewHeight();
            stickerView = new StickerLayerView(activity);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageHeight);
            stickerView.setVisibility(View.VISIBLE);
            stickerView.setTransformHelper(activity.getTransformer());
            stickerView.setOnStickerListener(stickerViewListener); // apply sticker info
            stickerView.setOnDrawControlListener(drawControlListener);
            activity.getControlLayout().addView(stickerView, layoutParams);
        }
    }

    private void syncRoundWithSticker(EditRound<RoundStickerInfo> editRound1) { // sync selected sticker info into the pooled round
        // Copies the selected view's entry, file path and bean list from the step into the pooled
        // round with the same id. This runs only when the step's round id matches the current
        // round.
        EditRound<RoundStickerInfo> round = RoundPool.getInstance().findBeardRound(editRound1.id);
        // sticker
        RoundStickerInfo copyRoundStickerInfo = editRound1.editInfo.instanceCopy();
        int selectedStickerId = stickerView.getSelectedStickerId(); // sticker view id
        RoundStickerInfo.StickerItemInfo copyItemInfo = copyRoundStickerInfo.getStickerItemInfo(selectedStickerId);
        round.editInfo.updateStickerItemInfo(selectedStickerId, copyItemInfo);
        // round filePath
        round.editInfo.filePath = copyRoundStickerInfo.filePath;
        // round bean list
        round.editInfo.stickerBeanList = copyRoundStickerInfo.copySickerBeanList();
    }

    private void initRecycler() {
        // The sticker adapter's listener and the group interceptor are set here. The list data
        // arrives later from loadGroups.
        stickerAdapter = new StickerAdapter();
        groupAdapter = new IconLabelAdapter<StickerGroup>() {
            @Override
            protected String getLabel(StickerGroup item) {
                return item.getDisplayNameByLanguage();
            }
        };
        groupAdapter.onItemClick(ScreenUtils.dpToPx(2.0F));
        groupAdapter.setScale(1.2f);
        RecyclerView.ItemAnimator animator = getBinding().tabList.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        stickerAdapter.setListener(stickerAdapterListener);
        groupAdapter.setInterceptor(groupSelectListener);
        // 瀑布流滑动滚动组索引
        getBinding().menuList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                RecyclerView.LayoutManager layoutManager2 = recyclerView.getLayoutManager();
                if (layoutManager2 instanceof LinearLayoutManager) {
                    LinearLayoutManager layoutManager1 = (LinearLayoutManager) layoutManager2;
                    int lastVisibleItemPosition = layoutManager1.findLastVisibleItemPosition();
                    int firstVisibleItemPosition = layoutManager1.findFirstVisibleItemPosition();
                    int currentPosition = (firstVisibleItemPosition + lastVisibleItemPosition) / 2; // center
                    StickerGroup group = stickerAdapter.groupAt(currentPosition);
                    scrollToGroup(group);
                }
            }
        });
    }

    private void setPanelVisible(boolean isVisible) {
        // Does nothing when the layer is missing or the activity is invalid.
        if (stickerView == null || isActivityInvalid()) {return;}
        stickerView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Ordinals index modeTabs: STICKER is 0 and EDIT is 1.
     */
    private enum PanelMode {
        STICKER,
        EDIT
    }

    /**
     * Brush stroke callbacks. onStart turns on the contour layer's inverted matrix, and
     * applyMaskBitmap turns it off again.
     */
    private final BaseDrawView.DrawControlListener drawControlListener = new BaseDrawView.DrawControlListener() {
        @Override public void onStart() {
            muscleRenderer.getContourLayer().setInvertMatrix(true);
        }

        @Override public void onFinish() {
        }

        // Throttled only while pressed, so the release always gets through. On the render thread
        // it caches the mask texture, shows the magnifier while pressed, and on release builds the
        // mask on the UI thread.
        @Override public void onPressed(boolean pressed, float[] positions) {
            if (FrameRateLimiter.isAltFrameTooSoon() && pressed) return;
            if (stickerView == null) return;
            if (stickerView.getSelectedSticker() != null) {
                previewController.postToRenderThread(() -> {
                    saveStickerMask();
                    muscleRenderer.getShoulderLayer().setEnabled(pressed);
                    muscleRenderer.getShoulderLayer().magnify(positions, activity.getTransformer().getMatrix(), drawListener);
                    if (!pressed && stickerView != null) {
                        ThreadUtils.runOnUi(() -> generateMask());
                    }
                });
            }
        }

        @Override public void onCancel() {
            // A cancelled stroke stores only the eraser flag in the round; no mask or step is
            // produced.
            saveEraserState();
        }
    };

    private void setBrightenAmountPlaceholderGuard() {
    }
}
