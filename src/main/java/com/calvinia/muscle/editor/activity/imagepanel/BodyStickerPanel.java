/*
 * Runs an image-editing panel that places one body sticker over the photo preview, for abs or
 * pectorals as chosen in the constructor. A sticker mode tunes the sticker's opacity, brightness,
 * color temperature and hue, and a second edit mode paints or erases its mask. Sticker views live
 * in a StickerItemLayerView added to the activity's control layout, and their settings are
 * mirrored into the current round's RoundStickerInfo, which RoundPool keeps per body part.
 * Committed changes push a FuncStep holding a copy of the pooled round onto the step stack, and
 * undo/redo rebuild the views from those steps. Rendering work is queued on the body part's
 * StickerRenderer and results come back through ThreadUtils.runOnMainThread. onShowStart creates
 * the layer and pushes a base step; onHidden queues the renderer release and later detaches the
 * layer.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import com.calvinia.muscle.editor.manager.TutorialManager;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewbinding.ViewBinding;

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
import com.calvinia.muscle.editor.model.image.RoundBaseInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.model.image.RoundStickerInfo;
import com.calvinia.muscle.editor.render.preview.ImagePreviewController;
import com.calvinia.muscle.editor.sticker.render.MagnifyFilter;
import com.calvinia.muscle.editor.sticker.render.StickerRenderer;
import com.calvinia.muscle.editor.util.BitmapUtils;
import com.calvinia.muscle.editor.util.FrameRateLimiter;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.ToastUtils;
import com.calvinia.muscle.editor.utils.download.DownloadState;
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
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 腹肌/胸肌贴纸编辑面板。
 *
 * <p>支持两种模式：
 * <ul>
 *   <li>STICKER 模式：选择贴纸、调整透明度/亮度/色温/色调</li>
 *   <li>EDIT 模式：调整画笔虚化、画笔大小、涂抹/擦除</li>
 * </ul>
 */
public class BodyStickerPanel extends FaceBodyEditPanel<RoundStickerInfo> {

    /** 面板模式：贴纸编辑模式 / 精细编辑模式 */
    private enum PanelMode {
        /**
         * Constant order matters: applyPanelMode shows modeViews.get(mode.ordinal()), so STICKER
         * (0) pairs with the first view in modeViews and EDIT (1) with the second.
         */
        STICKER, EDIT
    }

    /** 当前面板模式 */
    private PanelMode currentMode = PanelMode.STICKER;

    /** 进入编辑模式时的步骤指针与步骤数 */
    private int[] stepPointers = {0, 0};

    /** 是否使用了付费贴纸（用于显示付费提示） */
    private boolean confirmEnabled = false;

    /** 是否处于精细编辑模式 */
    private boolean editModeActive;

    /**
     * Sub-menu adapter for the tools; its selection sets currentMenu, which most guards in this
     * class require to be non-null.
     */
    private AttachableMenuAdapter menuAdapter;
    /**
     * Opacity bar built in code by initSeekBars rather than inflated; it is attached on show and
     * detached on hide, and shares seekBarListener with sbStickerEdiBlend, so both bars write the
     * same blend value.
     */
    private AdjustSeekBar blendSeekBar;

    /**
     * Indexed by PanelMode ordinal; initViews fills it with the sticker panel layout first and the
     * edit layout second.
     */
    private List<View> modeViews;

    /** 保存的贴纸信息（进入编辑/取消时使用） */
    private RoundStickerInfo savedStickerInfo;

    /** 当前选中的菜单项 */
    private MenuBean currentMenu;

    /**
     * Created by ensureStickerView on show and set back to null on the main thread after the
     * render-thread release queued in onHidden, which is why many methods check it for null first.
     */
    private StickerItemLayerView stickerContainer;

    /**
     * Shows every group's stickers as one flat list; indexOfGroup gives positions within it.
     */
    private StickerAdapter stickerAdapter;
    private SmartLinearLayoutManager stickerLayoutManager;
    /**
     * Group tab bar, kept in step with the sticker list by the list's scroll listener and by
     * groupSelectListener.
     */
    private IconLabelAdapter<StickerGroup> groupAdapter;
    private SmartLinearLayoutManager groupLayoutManager;
    /**
     * Assigned on a background thread by loadStickerGroups; the methods that loop over it need
     * that load to have finished.
     */
    private List<StickerGroup> stickerGroups;
    /**
     * Fixed at construction; it selects the RoundPool list, the renderer layer, the edit type,
     * title, tutorial and analytics event names.
     */
    private StickerManager.StickerType bodyPart;

    public BodyStickerPanel(ImageEditActivity activity, StickerManager.StickerType stickerType) {
        super(activity);
        bodyPart = stickerType;
    }

    /**
     * Matches by group name, not identity. With no match it passes -1, which scrollToStickerIndex
     * handles by clearing the tab selection and returning the bar to its start.
     */
    private void scrollToGroup(StickerGroup group) {
        for (int position = 0; position < stickerGroups.size(); position++) {
            if (stickerGroups.get(position).name.equals(group.name)) {
                scrollToStickerIndex(position);
                return;
            }
        }
        scrollToStickerIndex(-1);
    }

    /**
     * Returns the flat list position of the group's first sticker by adding up the sticker counts
     * of the groups before it; with groups of 5 and 8 stickers ahead, the result is 13. If no name
     * matches, the loop ends with the total sticker count.
     */
    public int indexOfGroup(StickerGroup group) {
        int index = 0;
        for (StickerGroup item : stickerGroups) {
            if (item.name.equals(group.name)) {
                return index;
            }
            index += item.getStickers().size();
        }
        return index;
    }

    /**
     * 滚动贴纸分组栏到指定位置并高亮。
     */
    private void scrollToStickerIndex(int groupIndex) {
        groupAdapter.changeSelectPosition(groupIndex);
        // getChildAt looks among the laid-out children; when it returns null the offset below
        // drops the half-tab-width term.
        View tabView = getBinding().rvStickerTab.getChildAt(groupIndex);
        if (tabView != null || groupIndex != -1) {
            // Offset that centers the tab: half the screen width minus 70dp minus half the tab
            // width. On a 1080px screen where 70dp is 210px and the tab is 120px wide, that is 540
            // - 210 - 60 = 270.
            int offset = (int) (ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(70F) -
                    (tabView == null ? 0 : tabView.getWidth() / 2F));
            groupLayoutManager.scrollToPositionWithOffset(groupIndex, offset);
        } else {
            // Reached only for index -1 when no child is found, so the bar goes back to position
            // 0.
            groupLayoutManager.scrollToPosition(0);
        }
    }

    /**
     * 滚动贴纸列表到列表开头。
     */
    private void scrollStickerListToStart() {
        getBinding().rvStickerMenus.scrollToPosition(0);
    }

    /**
     * 根据菜单项更新贴纸面板的可视状态。
     */
    private void refreshPanelVisibility() {
        // Returns early until initSeekBars has built blendSeekBar and a menu is chosen, and also
        // while the sticker layer does not exist.
        if (blendSeekBar == null || currentMenu == null) {
            return;
        }
        if (stickerContainer == null) {
            return;
        }
        // The eraser icon follows the brush state: the erase icon for menu 2265 in state 0, the
        // smear icon otherwise.
        getBinding().ivStickerEraser.setImageResource(isEraseMenuSelected() ? R.drawable.edit_icon_adjust_erase : R.drawable.edit_icon_adjust_smear);

        // The opacity bar shows only in sticker mode for a visible selected sticker.
        ViewGroup stickerView = stickerContainer.getSelectedSticker();
        // 透明度
        blendSeekBar.setVisibility(
                stickerView != null && stickerView.getVisibility() == View.VISIBLE && isStickerMode()
                        ? View.VISIBLE
                        : View.INVISIBLE
        );
        // Brush controls show only under menu 2265 and reshape controls only under menu 2263;
        // INVISIBLE rather than GONE keeps their layout space.
        getBinding().eraseLayout.setVisibility(
                currentMenu.id == 2265 ? View.VISIBLE : View.INVISIBLE
        );
        getBinding().reshapeLayout.setVisibility(
                currentMenu.id == 2263 ? View.VISIBLE : View.INVISIBLE
        );
        // Erase state hides the scroll bar; otherwise it is drawn 2dp wide.
        if (isEraseMenuSelected()) {
            getBinding().scrollView.setScrollBarSize(0);
        } else {
            getBinding().scrollView.setScrollBarSize(ScreenUtils.dpToPx(2F));
        }
    }

    /**
     * 重置所有贴纸选中状态并切换到贴纸模式。
     */
    private void resetSelection() {
        // Turns off edit and mask drawing on the first sticker, refreshes the controls and ends in
        // sticker mode; used when the selection is cleared or a sticker is removed.
        StickerView2 sticker = getFirstSticker();
        if (sticker != null) {
            sticker.setEditMode(false);
            sticker.setDrawMask(false);
        }
        refreshPanelVisibility();
        syncSeekBarsWithSticker();
        refreshUndoState();
        setPanelMode(PanelMode.STICKER);
    }

    /** 初始化子菜单列表 */
    private void initMenuList() {
        menuAdapter = new AttachableMenuAdapter();
        // Items split the screen width minus 60dp equally.
        menuAdapter.setScreenWidth(ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(60F));
        menuAdapter.setEqualWidth(true);
        // Only the first interceptor: loadMenus swaps in menuClickListener after selecting the
        // first menu, so any interceptor call from that first selection only records currentMenu.
        menuAdapter.setInterceptor(menuSelectListener);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        getBinding().rvStickerEditMenus.setLayoutManager(linearLayoutManager);
        getBinding().rvStickerEditMenus.setAdapter(menuAdapter);
        loadMenus();
    }

    private void loadMenus() {
        final List<MenuBean> menus = new ArrayList<>(3);
        // MenuFactory fills the list, and the first entry becomes the default selection, so the
        // list must not be empty.
        MenuFactory.addStickerMenus(menus);
        menuAdapter.setData(menus);
        menuAdapter.select(menus.get(0));
        menuAdapter.setInterceptor(menuClickListener);
    }

    // 菜单切换监听器：记录当前选中的菜单项
    private final SingleSelectAdapter.SelectInterceptor<MenuBean> menuSelectListener
            = (int position, MenuBean item, boolean isUserClick) -> {
        // Only records the item; no sticker state is touched.
        currentMenu = item;
        return true;
    };

    // 菜单点击拦截器：翻转按钮执行翻转操作，其他菜单项切换可视状态并同步滑杆进度和蒙版状态
    private final SingleSelectAdapter.SelectInterceptor<MenuBean> menuClickListener
            = (int position, MenuBean item, boolean isUserClick) -> {
        // Before the layer exists, selections pass through with no side effects.
        if (stickerContainer == null) {
            return true;
        }
        // Menu 2267 toggles the vertical flip and 2266 the horizontal flip; returning before
        // currentMenu is reassigned leaves the previous tool recorded as current.
        if (item.id == 2267 || item.id == 2266) {
            applyStickerFlip(item.id == 2267, item.id == 2266);
            return true;
        }
        currentMenu = item;
        refreshPanelVisibility();
        // The bars are reloaded from the sticker only when the user clicked.
        if (isUserClick) {
            syncSeekBarsWithSticker();
        }
        refreshUndoState();
        // Runs last so the mask uses the newly chosen menu's erase or paint state.
        updateStickerMask();
        return true;
    };

    /** 为选中贴纸应用水平/垂直翻转 */
    private void applyStickerFlip(boolean isVertical, boolean isHorizontal) {
        // Flips the selected sticker, writes its info back, rebuilds textures and then pushes an
        // undo step, so the step comes after the flipped state is saved.
        StickerView2 sticker = stickerContainer.getSelectedSticker();
        if (currentMenu == null || sticker == null) {
            return;
        }
        if (isVertical) {
            sticker.toggleVerticalFlip();
        }
        if (isHorizontal) {
            sticker.toggleHorizontalFlip();
        }
        saveStickerItem();
        updateStickerIndexMap(true, false);
        pushCurrentStep();
    }

    /** 同步当前选中贴纸的滑杆进度到 UI */
    private void syncSeekBarsWithSticker() {
        if (stickerContainer == null) {
            return;
        }
        RoundStickerInfo stickerInfo = getRoundStickerInfo();
        int id = stickerContainer.getSelectedStickerId();
        StickerView2 sticker = stickerContainer.getSelectedSticker();
        // Nothing reaches the bars unless a selected sticker with vertices and a saved item info
        // exists and a menu is chosen; the same guard recurs in saveStickerItem, applyStickerItem
        // and syncEraserState.
        if (stickerInfo == null || sticker == null || sticker.verts == null ||
                currentMenu == null || stickerInfo.getStickerItemInfo(id) == null) {
            return;
        }

        RoundStickerInfo.StickerItemInfo stickerItem = stickerInfo.getStickerItemInfo(id);
        // Blend is stored as 0..1 and shown as 0..100, for example 0.6 becomes 60, on both opacity
        // bars.
        blendSeekBar.setProgress((int) (stickerItem.blend * 100));
        getBinding().sbStickerEdiBlend.setProgress((int) (stickerItem.blend * 100));
        getBinding().sbStickerBrighten.setProgress((int) (stickerItem.brighten * 100));
        // Color temperature and hue are stored as 0..1 and shown as -100..100: 0.5 reads 0 and
        // 0.75 reads 50, the inverse of setStickerColorTemperature and setStickerHue.
        getBinding().sbStickerColorTemperature.setProgress((int) (stickerItem.colorTemperature * 200 - 100));
        getBinding().sbStickerHue.setProgress((int) (stickerItem.hue * 200 - 100));
        // The blur and size bars read the layer's eraser or paint values depending on the erase
        // state, so switching between erase and smear reloads them.
        getBinding().sbStickerBlur.setProgress((int) ((isEraseMenuSelected() ? stickerContainer.eraserBlur : stickerContainer.paintBlur) * 100));
        float size = isEraseMenuSelected() ? stickerContainer.eraserRadius : stickerContainer.paintRadius;
        // Inverse of applyStickerScale: the radius is placed on 0..100 between STICKER_MIN and
        // STICKER_MAX, so a radius halfway between them reads 50.
        getBinding().sbStickerEraser.setProgress((int) ((size - EditConst.STICKER_MIN) /
                (EditConst.STICKER_MAX - EditConst.STICKER_MIN) * 100));
    }

    /**
     * True only for menu 2265 in AttachableMenu state 0; the cast requires menu 2265 to be an
     * AttachableMenu.
     */
    private boolean isEraseMenuSelected() {
        return currentMenu != null && currentMenu.id == 2265 &&
                ((AttachableMenu) currentMenu).state == 0;
    }

    /**
     * True for menu 2265 in either state.
     */
    private boolean isBrushMenuSelected() {
        return currentMenu != null && currentMenu.id == 2265;
    }

    /**
     * 根据当前菜单设置选中贴纸的蒙版显示与擦除/涂抹画笔参数。
     */
    private void updateStickerMask() {
        // The mask overlay is drawn only under menu 2265. There the sticker's eraser flag follows
        // state 0, and the chosen tool's radius and blur are re-applied to the layer with their
        // current values. currentMenu must be set before this is called.
        StickerView2 sticker = stickerContainer.getSelectedSticker();
        if (sticker == null) {
            return;
        }
        sticker.setDrawMask(currentMenu.id == 2265);
        if (currentMenu.id == 2265) {
            sticker.eraser = ((AttachableMenu) currentMenu).state == 0;
            if (isEraseMenuSelected()) {
                stickerContainer.setEraserRadius(true, stickerContainer.eraserRadius);
                stickerContainer.setEraserBlur(false, stickerContainer.eraserBlur);
            } else {
                stickerContainer.setPaintRadius(true, stickerContainer.paintRadius);
                stickerContainer.setPaintBlur(false, stickerContainer.paintBlur);
            }
        }
    }

    private boolean isEditMode() {
        return currentMode == PanelMode.EDIT;
    }

    /**
     * Always animates the change.
     */
    private void setPanelMode(PanelMode mode) {
        applyPanelMode(mode, true);
    }

    /**
     * 切换面板模式（贴纸编辑/精细编辑），更新视图可见性与按钮监听器。
     *
     * @param mode 目标模式
     */
    private void applyPanelMode(PanelMode mode, boolean updateState) {
        // The delayed transition starts before the same-mode early return, so later layout changes
        // still animate. onShowStart passes false to skip it.
        if (updateState) {
            TransitionManager.beginDelayedTransition(getBinding().clStickerPanel);
        }
        if (currentMode == mode) {
            return;
        }
        currentMode = mode;
        // Shows the view whose index equals the mode ordinal and hides the others.
        for (int index = 0; index < modeViews.size(); index++) {
            modeViews.get(index).setVisibility(mode.ordinal() == index ? View.VISIBLE : View.INVISIBLE);
        }
        // Edit mode hides the opacity bar and routes back/confirm to the edit cancel and done
        // handlers. Sticker mode restores the panel's own cancel/confirm and reloads brightness
        // progress.
        if (mode == PanelMode.EDIT) {
            blendSeekBar.setVisibility(View.INVISIBLE);
            getBackButton().setOnClickListener(v -> onEditCancelClick());
            getConfirmButton().setOnClickListener(v -> onEditDoneClick());
            // While editModeActive is true, updateButtonState forces confirmEnabled to false, so
            // the pro hint is off during editing.
            editModeActive = true;
            updateButtonState();
        } else if (mode == PanelMode.STICKER) {
            syncBlendProgress();
            getBackButton().setOnClickListener(v -> onCancel());
            getConfirmButton().setOnClickListener(v -> onConfirm());
            editModeActive = false;
            updateButtonState();
        }
    }

    private boolean isStickerMode() {
        return currentMode == PanelMode.STICKER;
    }

    /**
     * Draws the brush cursor into the magnifier canvas; it is handed to the shoulder layer's
     * magnify call queued in drawControlListener.onPressed.
     */
    private final MagnifyFilter.MagnifyDrawCallback maskDrawer = new MagnifyFilter.MagnifyDrawCallback() {
        @Override
        public void draw(Canvas canvas, float[] verts, RectF screenRect) {
            if (stickerContainer == null) {
                return;
            }
            // The first vertex pair is the cursor position in screen coordinates.
            float[] pos = verts;
            float circleX = pos[0];
            float circleY = pos[1];
            // Clears first so earlier cursor positions do not remain.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // 将屏幕区域坐标转换到画布坐标
            int sa = canvas.save();
            // Maps screenRect onto the whole canvas: a 400x400 rect on a 200x200 canvas gives
            // scales of 0.5, and the translation moves the rect's corner to the origin.
            float sx = canvas.getWidth() / screenRect.width();
            float sy = canvas.getHeight() / screenRect.height();
            canvas.scale(sx, sy);
            canvas.translate(-screenRect.left, -screenRect.top);
            // 绘制贴纸光标
            StickerView2 stickerView = stickerContainer.getSelectedSticker();
            if (stickerView != null) {
                stickerView.drawEraserCursor(canvas, circleX, circleY);
            }
            // Restoring to the saved count keeps the scale and translation from affecting later
            // drawing.
            canvas.restoreToCount(sa);
        }
    };

    /**
     * Sets the brightness bar, not the opacity bars, from the selected sticker's
     * stickerBean.intensityPro.
     */
    private void syncBlendProgress() {
        StickerView2 sticker = stickerContainer.getSelectedSticker();
        if (sticker != null && sticker.stickerBean != null) {
            getBinding().sbStickerBrighten.setProgress(sticker.stickerBean.intensityPro);
        }
    }

    //////////////////////// Step ////////////////////////

    /** 保存当前状态快照，供编辑模式取消时回滚 */
    private void snapshotStepState() {
        // Records the stack pointer, the step count and a copy of the round info on entering edit
        // mode; revertToSnapshot rolls back to them when editing is cancelled.
        StepStacker<FuncStep> stepStacker = getStepStacker();
        stepPointers[0] = stepStacker.currentPointer();
        stepPointers[1] = stepStacker.getStepList().size();
        savedStickerInfo = getRoundStickerInfo().instanceCopy();
    }

    /** 从快照恢复贴纸状态并移除中间步骤 */
    private void revertToSnapshot() {
        Set<Integer> previous = new HashSet<>();
        // 移除中间步骤
        StepStacker<FuncStep> stepStacker = getStepStacker();
        // The stack is rolled back only when the current step carries round info: the pointer
        // returns to the saved position and removeSubList gets the saved count. Only in that case
        // is the first sticker's id kept.
        FuncStep step = stepStacker.getCurrent();
        if (step != null && step.round != null && step.round.editInfo != null) {
            stepStacker.movePointer(stepPointers[0]);
            stepStacker.removeSubList(stepPointers[1]);
            if (getFirstSticker() != null) {
                previous.add(getFirstSticker().getId());
            }
        }
        // With an empty id set, keepSelectedStickers leaves the round with no item infos.
        keepSelectedStickers(previous);
        // Views then take their state back from the rolled-back info, and masks are reloaded where
        // paths differ.
        restoreStickerInfos();
        refreshStickerMasks();
    }

    /**
     * 获取当前面板的步骤栈。
     */
    private StepStacker<FuncStep> getStepStacker() {
        return steps;
    }

    /**
     * Creates an empty RoundStickerInfo on first use, so callers get an info object from here.
     */
    private RoundStickerInfo getRoundStickerInfo() {
        EditRound<RoundStickerInfo> round = getRound();
        if (round.editInfo == null) {
            round.editInfo = new RoundStickerInfo(round.id);
        }
        return round.editInfo;
    }

    /** 刷新撤销/重做按钮状态 */
    @Override
    protected void refreshUndoState() {
        // Undo and redo buttons follow the stack's hasPrev and hasNext.
        StepStacker<FuncStep> stepStacker = getStepStacker();
        activity.setStepButtons(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    /** 创建新的编辑轮次并加入轮次池 */
    @Override
    protected EditRound<RoundStickerInfo> createEditRound(int id) {
        // Registers the new round in this body part's pool list; for any other sticker type the
        // round is returned without being pooled.
        EditRound<RoundStickerInfo> round = new EditRound<>(id);
        round.editInfo = new RoundStickerInfo(id);
        if (bodyPart == StickerManager.StickerType.ABS) {
            RoundPool.getInstance().addAbsRound(round);
        } else if (bodyPart == StickerManager.StickerType.PECTORALS) {
            RoundPool.getInstance().addPectoralsRound(round);
        }
        return round;
    }

    @Override
    protected void releaseRound(int id) {
        // Removes the round by id from this body part's pool list.
        if (bodyPart == StickerManager.StickerType.ABS) {
            RoundPool.getInstance().deleteAbsRound(id);
        } else if (bodyPart == StickerManager.StickerType.PECTORALS) {
            RoundPool.getInstance().deletePectoralsRound(id);
        }
    }

    /** 将当前贴纸状态保存到 StepStacker */
    private void pushCurrentStep() {
        Log.e("qwe123456", "pushStepToStacker: ");
        // Reads the round from RoundPool by current id, not through getRound, and stores its
        // instanceCopy together with the selected face in a new step. When the pool has no such
        // round the step holds null, which restoreStep treats as a reset.
        EditRound<RoundStickerInfo> round = null;
        if (bodyPart == StickerManager.StickerType.ABS) {
            round = RoundPool.getInstance().findAbsRound(getCurrentId());
        } else if (bodyPart == StickerManager.StickerType.PECTORALS) {
            round = RoundPool.getInstance().findPectoralsRound(getCurrentId());
        }
        EditRound<RoundStickerInfo> copyRound = null;
        if (round != null) {
            copyRound = round.instanceCopy();
        }

        FuncStep step = new FuncStep(getEditType(), copyRound, EditStatus.selectedFace);
        getStepStacker().push(step);
        refreshUndoState();
    }

    /** 将当前轮次快照推入指定步骤栈 */
    private void pushStep(StepStacker<FuncStep> steps) {
        // Builds the same step as pushCurrentStep but pushes it onto the given stacker; with a
        // null stacker nothing is pushed and the buttons are not refreshed.
        EditRound<RoundStickerInfo> round = null;
        if (bodyPart == StickerManager.StickerType.ABS) {
            round = RoundPool.getInstance().findAbsRound(getCurrentId());
        } else if (bodyPart == StickerManager.StickerType.PECTORALS) {
            round = RoundPool.getInstance().findPectoralsRound(getCurrentId());
        }
        EditRound<RoundStickerInfo> roundCopy = null;
        if (round != null) {
            roundCopy = round.instanceCopy();
        }
        FuncStep step = new FuncStep(getEditType(), roundCopy, EditStatus.selectedFace);
        if (steps != null) {
            steps.push(step);
            refreshUndoState();
        }
    }

    /**
     * 恢复面板编辑轮次的步骤状态。
     */
    private void restoreStep(FuncStep context) {
        // A missing step, or one without a round, resets the panel's round.
        if (context == null || context.round == null) {
            resetRound();
            return;
        }
        EditRound<RoundStickerInfo> currentRound = getRound();
        EditRound<RoundStickerInfo> restoredRound = context.castEditRound();
        int stickerCount = restoredRound.editInfo.stickerItemInfos.size();
        // A step with no stickers removes the first sticker view and clears the list selection
        // without any rebuild.
        if (stickerCount == 0) {
            removeFirstSticker();
            stickerAdapter.setSelected(null);
            return;
        }
        // The pool's round is updated from the step only when the step belongs to the current
        // round.
        if (currentRound.id == context.round.id) {
            syncRoundSticker(restoredRound);
        }
        restoreSticker(restoredRound);
    }

    /** 按恢复的轮次重建或更新第一个贴纸 */
    private void restoreSticker(EditRound<RoundStickerInfo> round) {
        // The view is kept only if the first sticker has item info and its bean name equals that
        // of the restored round's first item; in every other case it is rebuilt.
        StickerView2 sticker = getFirstSticker();
        StickerBean restoredBean = null;
        boolean needRebuild;
        if (sticker != null && sticker.getStickerItemInfo() != null) {
            sticker.setSelected(true);
            StickerBean currentBean = sticker.getStickerItemInfo().stickerBean;
            RoundStickerInfo.StickerItemInfo firstInfo;
            StickerBean firstBean;
            if (round.editInfo.stickerItemInfos.size() > 0
                    && (firstInfo = round.editInfo.stickerItemInfos.get(0)) != null) {
                firstBean = firstInfo.stickerBean;
            } else {
                firstBean = null;
            }
            // Example: current bean named A and restored first item also A means no rebuild; an
            // empty restored list leaves firstBean null and forces a rebuild.
            needRebuild = !(firstBean != null && currentBean != null && currentBean.name.equals(firstBean.name)
                    && getFirstSticker() != null);
        } else {
            needRebuild = true;
        }
        if (needRebuild) {
            // Rebuild path: request a renderer rebuild, and when no view exists, add one from the
            // first item and register its info and textures.
            getStickerRenderer().requestRebuild();
            if (round.editInfo.stickerItemInfos.size() > 0) {
                RoundStickerInfo.StickerItemInfo firstInfo = round.editInfo.stickerItemInfos.get(0);
                if (firstInfo != null) {
                    restoredBean = firstInfo.stickerBean;
                }
                if (getFirstSticker() == null) {
                    stickerContainer.addStickerFromInfo(firstInfo);
                    addStickerInfo(getFirstSticker());
                    updateStickerIndexMap(true, true);
                }
            }
            // When a bean was found it is set on the first view and saved back to the round info.
            if (restoredBean != null) {
                getFirstSticker().setStickerBean(restoredBean);
                saveStickerItem();
            }
            // Selects the bean in the list (null clears the selection) and scrolls it near the
            // center, at half the screen width minus 25dp.
            stickerAdapter.setSelected(restoredBean);
            stickerLayoutManager.scrollToPositionWithOffset(stickerAdapter.indexOfSelected(),
                    ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(25F));
        }
    }

    /** 重做后恢复贴纸状态 */
    @Override
    public void redo() {
        // The base redo runs first, then the step returned by next() is applied; the refresh calls
        // follow in order so bars, sticker state and masks read the restored info.
        super.redo();
        restoreStep((FuncStep) getStepStacker().next());
        refreshUndoState();
        refreshPanelVisibility();
        syncSeekBarsWithSticker();
        applyStickerItem();
        refreshSelectedMask();
        updateButtonState();
    }

    /** 撤销后恢复贴纸状态 */
    @Override
    public void undo() {
        // Mirrors redo with the step returned by prev().
        super.undo();
        restoreStep((FuncStep) getStepStacker().prev());
        refreshUndoState();
        refreshPanelVisibility();
        syncSeekBarsWithSticker();
        applyStickerItem();
        refreshSelectedMask();
        updateButtonState();
    }

    /** 付费解锁后上报统计事件 */
    @Override
    public void onPurchased(String aa) {
        // Logs unlock events for this body part keyed by aa, plus one naming the cached sticker
        // when the panel is visible and a name is cached.
        if (bodyPart == StickerManager.StickerType.ABS) {
            EventLogger.logEvent("manlook_android_photo", "p_paypage_abs_unlock", "1.1");
            EventLogger.logEvent("manlook_android_photo", "p_paypage_abs_unlock_" + aa, "1.1");
            if (isVisible() && !TextUtils.isEmpty(SelectedFaceCache.getInstance().getName())) {
                EventLogger.logEvent("manlook_android_photo", "p_paypage_abs_" + SelectedFaceCache.getInstance().getName() + "_unlock", "1.1");
            }
        } else if (bodyPart == StickerManager.StickerType.PECTORALS) {
            EventLogger.logEvent("manlook_android_photo", "p_paypage_chest_unlock", "1.1");
            EventLogger.logEvent("manlook_android_photo", "p_paypage_chest_unlock_" + aa, "1.1");
            if (isVisible() && !TextUtils.isEmpty(SelectedFaceCache.getInstance().getName())) {
                EventLogger.logEvent("manlook_android_photo", "p_paypage_chest_" + SelectedFaceCache.getInstance().getName() + "_unlock", "1.1");
            }
        }
        // Then logs one unlock event for each pro sticker item across this body part's pooled
        // rounds; rounds or items without info or a bean are skipped.
        List<EditRound<RoundStickerInfo>> rounds = RoundPool.getInstance().getAbsEditRoundList();
        if (bodyPart == StickerManager.StickerType.ABS) {
            rounds = RoundPool.getInstance().getAbsEditRoundList();
        } else if (bodyPart == StickerManager.StickerType.PECTORALS) {
            rounds = RoundPool.getInstance().getPectoralsEditRoundList();
        }
        for (EditRound<RoundStickerInfo> round : rounds) {
            if (round == null || round.editInfo == null || round.editInfo.stickerItemInfos == null) {
                continue;
            }
            List<RoundStickerInfo.StickerItemInfo> list = round.editInfo.stickerItemInfos;
            for (RoundStickerInfo.StickerItemInfo item : list) {
                if (item == null || item.stickerBean == null || !item.stickerBean.proBean()) {
                    continue;
                }
                if (bodyPart == StickerManager.StickerType.ABS) {
                    EventLogger.logEvent("manlook_android_photo", "p_paypage_face_abs_" + item.stickerBean.displayName + "_unlock", "1.1");
                } else if (bodyPart == StickerManager.StickerType.PECTORALS) {
                    EventLogger.logEvent("manlook_android_photo", "p_paypage_face_chest_" + item.stickerBean.displayName + "_unlock", "1.1");
                }
            }
        }
    }

    /**
     * 确保贴纸视图存在
     */
    private void ensureStickerView() {
        // Builds the layer once per show: it spans the control layout's width (-1 is MATCH_PARENT)
        // at the preview's height, and gets the transform helper and both listeners before it is
        // added.
        if (stickerContainer == null) {
            int height = previewController.getViewHeight();
            stickerContainer = new StickerItemLayerView(activity);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, height);
            stickerContainer.setVisibility(View.VISIBLE);
            stickerContainer.setTransformHelper(activity.getTransformer());
            stickerContainer.setOnStickerListener(stickerListener);
            stickerContainer.setOnDrawControlListener(drawControlListener);
            activity.getControlLayout().addView(stickerContainer, lp);
        }
    }

    private void setStickerVisible(boolean isEnable) {
        // Does nothing when the layer is gone or the activity is no longer valid.
        if (stickerContainer != null && !isActivityInvalid()) {
            stickerContainer.setVisibility(isEnable ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 在渲染线程初始化效果渲染器
     */
    private void initStickerCanvas() {
        if (previewController != null) {
            // EffectRenderer.init runs on the render thread with the activity transformer; skipped
            // when there is no preview controller.
            previewController.postToRenderThread(() -> EffectRenderer.init(activity.getTransformer()));
        }
    }

    /**
     * Receives brush strokes from sticker views: start enables the renderer mask, presses drive
     * the magnifier and texture updates, and cancel stores the eraser flag.
     */
    private final BaseDrawView.DrawControlListener drawControlListener = new BaseDrawView.DrawControlListener() {
        @Override
        public void onStart() {
            getStickerRenderer().setMaskEnabled(true);
        }

        @Override
        public void onPressed(boolean isRemove, float[] verts) {
            // Calls with isRemove true are dropped while the frame limiter reports a frame too
            // soon; calls with false always pass.
            if (FrameRateLimiter.isFrameTooSoon() && isRemove) {
                return;
            }
            if (stickerContainer == null) {
                return;
            }
            StickerView2 sticker = stickerContainer.getSelectedSticker();
            if (sticker != null) {
                // Runs on the renderer queue: uploads the selected sticker's bitmap, enables the
                // shoulder layer only when isRemove is true, and draws the magnifier through
                // maskDrawer with the current transform matrix.
                getStickerRenderer().queueTask(() -> {
                    saveSelectedMask();
                    muscleRenderer.getShoulderLayer().setEnabled(isRemove);
                    muscleRenderer.getShoulderLayer().magnify(verts, activity.getTransformer().getMatrix(), maskDrawer);
                    // With isRemove false, applyEraseMask runs on the main thread to capture and
                    // save the mask.
                    if (!isRemove && stickerContainer != null) {
                        ThreadUtils.runOnMainThread(() -> applyEraseMask());
                    }
                });
            }
        }

        @Override
        public void onCancel() {
            syncEraserState();
        }

        @Override
        public void onFinish() {
        }
    };

    /**
     * 更新付费提示状态
     */
    private void updateButtonState() {
        // Recomputes the pro hint and asks the activity to redraw its pro tip; isEdited reports
        // the same flag.
        confirmEnabled = shouldShowProHint();
        if (editModeActive) {
            confirmEnabled = false;
        }
        activity.updateProTip();
    }

    /** 其他轮次中是否使用了付费贴纸 */
    private boolean shouldShowProHint() {
        // VIP users and a panel with no current round (-1) never get the hint. Otherwise any bean
        // with pro == 1 in another round of this body part turns it on; the current round's own
        // stickers are not counted.
        if (VipManager.getInstance().isVip()) {
            return false;
        }
        if (getCurrentId() == -1) {
            return false;
        }
        List<StickerBean> stickerList = collectOtherStickerBeans();
        for (StickerBean sticker : stickerList) {
            if (sticker != null && sticker.pro == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs a done event, one event per bean of the current round named by group and display name
     * (null beans skipped), and a with-edit event when the round's list is non-empty.
     */
    private void reportDoneEvents() {
        if (bodyPart == StickerManager.StickerType.ABS) {
            EventLogger.logEvent("manlook_android_photo", "p_body_abs_done", "1.1");
        } else if (bodyPart == StickerManager.StickerType.PECTORALS) {
            EventLogger.logEvent("manlook_android_photo", "p_body_chest_done", "1.1");
        }
        List<StickerBean> stickerList = collectStickerBeans();
        for (StickerBean sticker : stickerList) {
            if (sticker == null) {
                continue;
            }
            if (bodyPart == StickerManager.StickerType.ABS) {
                EventLogger.logEvent("manlook_android_photo", "p_body_abs_donewith_" + sticker.groupName + "_" + sticker.displayName, "1.1");
            } else if (bodyPart == StickerManager.StickerType.PECTORALS) {
                EventLogger.logEvent("manlook_android_photo", "p_body_chest_donewith_" + sticker.groupName + "_" + sticker.displayName, "1.1");
            }
        }
        if (stickerList.size() > 0) {
            if (bodyPart == StickerManager.StickerType.ABS) {
                EventLogger.logEvent("manlook_android_photo", "p_body_abs_donewithedit", "1.1");
            } else if (bodyPart == StickerManager.StickerType.PECTORALS) {
                EventLogger.logEvent("manlook_android_photo", "p_body_chest_donewithedit", "1.1");
            }
        }
    }

    /**
     * Gathers stickerBeanList entries from every round of this body part except the current one,
     * skipping rounds without info or item list. ABS reads the abs list; any other type reads the
     * pectorals list.
     */
    private List<StickerBean> collectOtherStickerBeans() {
        List<StickerBean> stickerList = new ArrayList<>();
        List<EditRound<RoundStickerInfo>> pectoralsRounds = RoundPool.getInstance().getPectoralsEditRoundList();
        List<EditRound<RoundStickerInfo>> rounds = bodyPart == StickerManager.StickerType.ABS
                ? RoundPool.getInstance().getAbsEditRoundList() : pectoralsRounds;
        for (EditRound<RoundStickerInfo> round : rounds) {
            if (round.editInfo == null || round.editInfo.stickerItemInfos == null) {
                continue;
            }
            if (round.id != getCurrentId()) {
                stickerList.addAll(round.editInfo.stickerBeanList);
            }
        }
        return stickerList;
    }

    /**
     * Logs one save event per sticker from rounds other than the current one, and a summary event
     * when there was at least one.
     */
    private void reportSaveEvents() {
        List<StickerBean> stickerList = collectOtherStickerBeans();
        for (StickerBean sticker : stickerList) {
            if (sticker == null) {
                continue;
            }
            if (bodyPart == StickerManager.StickerType.ABS) {
                EventLogger.logEvent("manlook_android_photo", "p_savewith_body_abs_" + sticker.groupName + "_" + sticker.displayName, "1.1");
            } else if (bodyPart == StickerManager.StickerType.PECTORALS) {
                EventLogger.logEvent("manlook_android_photo", "p_savewith_body_chest_" + sticker.groupName + "_" + sticker.displayName, "1.1");
            }
        }
        if (stickerList.size() > 0) {
            if (bodyPart == StickerManager.StickerType.ABS) {
                EventLogger.logEvent("manlook_android_photo", "p_savewith_body_abs", "1.1");
            } else if (bodyPart == StickerManager.StickerType.PECTORALS) {
                EventLogger.logEvent("manlook_android_photo", "p_savewith_body_chest", "1.1");
            }
        }
    }

    /**
     * 编辑返回
     */
    public void onEditCancelClick() {
        // Rolls back to the snapshot taken on entering edit mode, then leaves edit mode, returns
        // to the first menu and reloads the bars.
        revertToSnapshot();
        stickerContainer.setEditMode(false);
        setPanelMode(PanelMode.STICKER);
        menuAdapter.callSelectPosition(0);
        syncSeekBarsWithSticker();
        refreshUndoState();
    }

    /**
     * 编辑完成
     */
    public void onEditDoneClick() {
        // Keeps every step made while editing; only the mode, menu and bars are reset before
        // logging.
        stickerContainer.setEditMode(false);
        setPanelMode(PanelMode.STICKER);
        menuAdapter.callSelectPosition(0);
        syncSeekBarsWithSticker();
        refreshUndoState();
        if (bodyPart == StickerManager.StickerType.ABS) {
            EventLogger.logEvent("manlook_android_photo", "p_abs_secondsubpage_donewithedit", "1.1");
        } else if (bodyPart == StickerManager.StickerType.PECTORALS) {
            EventLogger.logEvent("manlook_android_photo", "p_chest_secondsubpage_donewithedit", "1.1");
        }
    }

    /**
     * Shared by all seven bars; the source bar is identified by reference.
     */
    AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean isUser) {
            // Only user-driven changes are applied; other progress changes are ignored.
            if (!isUser) {
                return;
            }
            if (stickerContainer.getSelectedSticker() == null) {
                return;
            }
            StickerView2 sticker = stickerContainer.getSelectedSticker();
            if (seekBar == blendSeekBar || seekBar == getBinding().sbStickerEdiBlend) {
                setStickerOpacity(sticker, progress);
            } else if (seekBar == getBinding().sbStickerBrighten) {
                setStickerBrighten(sticker, progress);
            } else if (seekBar == getBinding().sbStickerColorTemperature) {
                setStickerColorTemperature(sticker, progress);
            } else if (seekBar == getBinding().sbStickerHue) {
                setStickerHue(sticker, progress);
            } else if (seekBar == getBinding().sbStickerBlur) {
                // The blur bar goes to applyOpacityProgress and the eraser bar to
                // applyStickerScale, and both change the layer's brush settings rather than the
                // sticker.
                applyOpacityProgress(progress);
            } else if (seekBar == getBinding().sbStickerEraser) {
                applyStickerScale(progress);
            }
            // After any change the view is redrawn, its item info saved and textures refreshed
            // without force, which the frame limiter may skip.
            sticker.invalidate();
            saveStickerItem();
            updateStickerIndexMap(false, false);
        }

        @Override
        public void onTrackingStarted(AdjustSeekBar seekBar) {
            // Starting a drag shows the mask overlay and recenters the sticker.
            StickerView2 sticker = stickerContainer.getSelectedSticker();
            if (sticker != null) {
                sticker.setDrawMask(true);
                sticker.updateCenter();
            }
        }

        @Override
        public void onTrackingStopped(AdjustSeekBar seekBar) {
            clearStickerFlags();
            // The brush size and blur bars create no undo step; the others save and push one step
            // per drag, not one per progress change.
            if (seekBar != getBinding().sbStickerEraser && seekBar != getBinding().sbStickerBlur) {
                updateStickerIndexMap(true, false);
                saveStickerItem();
                pushStep(getStepStacker());
            }
            StickerView2 sticker = stickerContainer.getSelectedSticker();
            // Outside menu 2265 the mask overlay is hidden again when the drag ends.
            if (sticker != null && currentMenu.id != 2265) {
                sticker.setDrawMask(false);
            }
        }
    };

    /**
     * 贴纸不透明度
     */
    private void setStickerOpacity(StickerView2 sticker, int progress) {
        // Progress 0..100 becomes blend 0..1; 75 gives 0.75.
        sticker.blend = (progress / 100f);
    }

    /**
     * 画笔虚化程度：擦除模式调节橡皮擦，否则调节涂抹画笔
     */
    private void applyOpacityProgress(int progress) {
        // Blur goes to the eraser in erase state and to the paint brush otherwise; progress 40
        // gives 0.4.
        if (isEraseMenuSelected()) {
            stickerContainer.setEraserBlur(true, progress / 100f);
        } else {
            stickerContainer.setPaintBlur(true, progress / 100f);
        }
    }

    /**
     * 贴纸亮度
     */
    private void setStickerBrighten(StickerView2 sticker, int progress) {
        // Brightness is progress / 100; 30 gives 0.3.
        float value = (float) progress / 100;
        sticker.brightness = value;
    }

    /**
     * 贴纸色温
     */
    private void setStickerColorTemperature(StickerView2 sticker, int progress) {
        // Maps -100..100 onto 0..1: -100 gives 0, 0 gives 0.5, 100 gives 1.
        float value = (float) (progress + 100) / 200;
        sticker.colorTemperature = value;
    }

    /**
     * 贴纸色调
     */
    private void setStickerHue(StickerView2 sticker, int progress) {
        // Same mapping as color temperature, applied to hue.
        float value = (float) (progress + 100) / 200;
        sticker.hue = value;
    }

    /**
     * 画笔大小
     */
    private void applyStickerScale(int progress) {
        // Linear map of 0..100 onto STICKER_MIN..STICKER_MAX: 0 gives STICKER_MIN, 100 gives
        // STICKER_MAX, 50 their midpoint.
        float value = EditConst.STICKER_MIN + (EditConst.STICKER_MAX - EditConst.STICKER_MIN) * progress / 100.0f;
        if (isEraseMenuSelected()) {
            stickerContainer.setEraserRadius(false, value);
        } else {
            stickerContainer.setPaintRadius(false, value);
        }
    }

    /**
     * 同步擦涂贴纸
     */
    private void syncEraserState() {
        // Copies the view's eraser flag into the selected item info, under the same guard as
        // saveStickerItem.
        RoundStickerInfo info = getRoundStickerInfo();
        int id = stickerContainer.getSelectedStickerId();
        StickerView2 sticker = stickerContainer.getSelectedSticker();
        if (info == null || sticker == null || sticker.verts == null
                || currentMenu == null || info.getStickerItemInfo(id) == null) {
            return;
        }
        info.getStickerItemInfo(id).eraser = sticker.eraser;
    }

    /**
     * 收集当前编辑轮次中所有贴纸使用的 StickerBean。
     */
    private List<StickerBean> collectStickerBeans() {
        // Returns the current round's beans in item order, null beans included; empty when the
        // round has no info or list.
        List<StickerBean> stickerList = new ArrayList<>();
        RoundBaseInfo editInfo = getRound().editInfo;
        if (editInfo == null || ((RoundStickerInfo) editInfo).stickerItemInfos == null) {
            return stickerList;
        }
        for (RoundStickerInfo.StickerItemInfo item : ((RoundStickerInfo) editInfo).stickerItemInfos) {
            stickerList.add(item.stickerBean);
        }
        return stickerList;
    }

    /**
     * 移除第一个贴纸视图。
     */
    private void removeFirstSticker() {
        // Removes the view and its item info by the view's id, then resets the selection; the
        // forced texture rebuild runs even when there was no sticker.
        List<StickerView2> stickerList = stickerContainer.getStickerViewList();
        if (stickerList != null && stickerList.size() > 0) {
            StickerView2 stickerView = stickerList.get(0);
            int stickerId = stickerContainer.getStickerId(stickerView);
            stickerContainer.removeSticker(stickerView);
            deleteStickerInfo(stickerId);
            resetSelection();
        }
        updateStickerIndexMap(true, true);
    }

    /**
     * 保存贴纸数据信息
     */
    private void saveStickerItem() {
        // Overwrites the selected item info with the view's current info; nothing happens without
        // a chosen menu or vertices.
        RoundStickerInfo info = getRoundStickerInfo();
        int id = stickerContainer.getSelectedStickerId();
        StickerView2 sticker = stickerContainer.getSelectedSticker();
        if (info == null || sticker == null || sticker.verts == null
                || currentMenu == null || info.getStickerItemInfo(id) == null) {
            return;
        }
        info.updateStickerItemInfo(id, sticker.getStickerItemInfo());
    }

    /**
     * 清除辅助线与画笔显示
     */
    private void clearStickerFlags() {
        // Guides, brush and radius circle are cleared and both views redrawn only when a sticker
        // is selected.
        StickerView2 sticker = stickerContainer.getSelectedSticker();
        if (sticker != null) {
            sticker.showVerticalGuide = false;
            sticker.showHorizontalGuide = false;
            stickerContainer.showBrush = false;
            stickerContainer.showRadiusCircle = false;
            sticker.invalidate();
            stickerContainer.invalidate();
        }
    }

    /**
     * 应用贴纸数据信息
     */
    private void applyStickerItem() {
        // Reverse of saveStickerItem: the selected view takes its state from the saved item info.
        RoundStickerInfo info = getRoundStickerInfo();
        int id = stickerContainer.getSelectedStickerId();
        StickerView2 sticker = stickerContainer.getSelectedSticker();
        if (info == null || sticker == null || sticker.verts == null
                || currentMenu == null || info.getStickerItemInfo(id) == null) {
            return;
        }
        sticker.restoreFromInfo(info.getStickerItemInfo(id));
    }

    /**
     * 新增贴纸数据信息
     */
    private void addStickerInfo(StickerView2 sticker) {
        // Appends without checking for an existing item with the same id.
        RoundStickerInfo info = getRoundStickerInfo();
        RoundStickerInfo.StickerItemInfo itemInfo = sticker.getStickerItemInfo();
        info.stickerItemInfos.add(itemInfo);
    }

    /**
     * 选择贴纸
     */
    private void onStickerClicked(StickerBean sticker) {
        // Handles a list tap: logs it, sends non-VIP users to billing for pro stickers (unless
        // activity.isUseModel()), ignores stickers still downloading, applies downloaded ones and
        // restarts failed downloads. Other download states do nothing.
        if (sticker == null) {
            return;
        }
        if (bodyPart == StickerManager.StickerType.ABS) {
            EventLogger.logPair("manlook_android_photo", "p_body_abs_click_" + sticker.groupName + "_" + sticker.displayName, "1.1");
        } else if (bodyPart == StickerManager.StickerType.PECTORALS) {
            EventLogger.logPair("manlook_android_photo", "p_body_chest_click_" + sticker.groupName + "_" + sticker.displayName, "1.1");
        }
        if (sticker.proBean() && !VipManager.getInstance().isVip() && !activity.isUseModel()) {
            activity.openBillingAndRefresh(8);
            if (bodyPart == StickerManager.StickerType.ABS) {
                EventLogger.logPair("manlook_android_photo", "p_paypage_abs", "1.1");
            } else if (bodyPart == StickerManager.StickerType.PECTORALS) {
                EventLogger.logPair("manlook_android_photo", "p_paypage_chest", "1.1");
            }
            // onPurchased reads this cached display name back when logging the unlock.
            SelectedFaceCache.getInstance().setName(sticker.displayName);
            return;
        }
        if (sticker.downloadState == DownloadState.ING) {
            return;
        }
        if (sticker.downloadState == DownloadState.SUCCESS) {
            applyStickerBean(sticker);
        } else if (sticker.downloadState == DownloadState.FAIL) {
            // The download callback hops to the main thread for onDownloadStateChanged; the row is
            // refreshed right away.
            StickerManager.downloadImage(sticker, (path, current, total, downloadState) -> ThreadUtils.runOnMainThread(() -> onDownloadStateChanged(downloadState, sticker)));
            int position = stickerAdapter.stickers.indexOf(sticker);
            stickerAdapter.notifyItemChanged(position);
        }
    }

    /**
     * 更新选中贴纸的纹理
     */
    private void saveSelectedMask() {
        // Called on the renderer queue: renders the selected view's canvas bitmap into a texture
        // at its layer index and stores it under the view's id.
        int index = stickerContainer.getSelectedStickerIndex();
        StickerView2 sticker = stickerContainer.getSelectedSticker();
        if (index >= 0 && sticker != null) {
            int textureId = EffectRenderer.render(
                    sticker.getCanvasBitmap(),
                    index);
            getStickerRenderer().textureIdMap.put(sticker.getId(), textureId);
        }
    }

    /**
     * 生成并应用擦除蒙版
     */
    private void applyEraseMask() {
        // Shows loading and disables cancel/done while the renderer captures the selected
        // sticker's item into a bitmap. If the view or its canvas bitmap is missing, the buttons
        // and loading are restored; otherwise the canvas bitmap is cleared and the captured bitmap
        // is passed to applyMaskBitmap on the main thread.
        showLoading(true);
        setUndoRedoEnabled(false);
        getStickerRenderer().captureSticker(
                getRoundStickerInfo().getStickerItemInfo(stickerContainer.getSelectedStickerId()),
                bitmap -> {
                    BaseDrawView stickerView = stickerContainer.getSelectedSticker();
                    if (stickerView == null || !BitmapUtils.isValidBitmap(stickerView.getCanvasBitmap())) {
                        ThreadUtils.runOnMainThread(() -> {
                            setUndoRedoEnabled(true);
                            showLoading(false);
                        });
                        return;
                    }
                    stickerView.getCanvasBitmap().eraseColor(Color.TRANSPARENT);
                    ThreadUtils.runOnMainThread(() -> applyMaskBitmap(bitmap));
                }
        );
    }

    /**
     * Saves the mask to the image cache. In the main-thread callback the returned bitmap is
     * recycled and mask mode turned off; the saved path goes into the item info before
     * pushCurrentStep runs. If the item is gone or the panel hidden, only the buttons and loading
     * are restored.
     */
    private void applyMaskBitmap(Bitmap bitmap) {
        StickerImageCache.saveBitmap(bitmap, (path, bitmapCallback) -> ThreadUtils.runOnMainThread(() -> {
            BitmapUtils.recycleBitmap(bitmapCallback);
            getStickerRenderer().setMaskEnabled(false);
            int id = stickerContainer.getSelectedStickerId();
            RoundStickerInfo.StickerItemInfo itemInfo = getRoundStickerInfo().getStickerItemInfo(id);
            if (itemInfo == null || !isVisible()) {
                setUndoRedoEnabled(true);
                showLoading(false);
                return;
            }
            itemInfo.maskFilePath = path;
            pushCurrentStep();
            applyStickerItem();
            stickerContainer.getSelectedSticker().maskFilePath = path;
            // This path and the early returns all re-enable the buttons disabled in applyEraseMask
            // and hide loading.
            setUndoRedoEnabled(true);
            showLoading(false);
            requestRender();
        }));
    }

    /**
     * 启用/禁用取消与完成按钮
     */
    private void setUndoRedoEnabled(boolean enable) {
        // Toggles the panel's cancel and done buttons, not the activity's undo/redo buttons.
        getBinding().ivBtnCancel.setEnabled(enable);
        getBinding().ivBtnDone.setEnabled(enable);
    }

    /**
     * 重绘选中贴纸
     */
    private void invalidateSticker() {
        // Redraws the selected sticker, if any; does nothing before the layer exists.
        if (stickerContainer == null) {
            return;
        }
        ViewGroup stickerView = stickerContainer.getSelectedSticker();
        if (stickerView != null) {
            stickerView.invalidate();
        }
    }

    /**
     * 保存贴纸数据信息
     */
    private void saveStickerInfo(StickerView2 sticker) {
        // Replaces the round's items with this sticker's info alone, so after a replace the round
        // holds one item, then requests a renderer rebuild.
        RoundStickerInfo info = getRoundStickerInfo();
        RoundStickerInfo.StickerItemInfo itemInfo = sticker.getStickerItemInfo();
        info.stickerItemInfos.clear();
        info.stickerItemInfos.add(itemInfo);
        getStickerRenderer().requestRebuild();
    }

    /**
     * 删除贴纸数据信息
     */
    private void deleteStickerInfo(int id) {
        RoundStickerInfo info = getRoundStickerInfo();
        info.deleteStickerItemInfo(id);
    }

    /**
     * 初始化列表
     */
    private void initLists() {
        // Adapters are set up before the menu list.
        initAdapters();
        initMenuList();
    }

    /**
     * 初始化适配器
     */
    private void initAdapters() {
        stickerAdapter = new StickerAdapter();
        groupAdapter = new IconLabelAdapter<StickerGroup>() {
            @Override
            protected String getLabel(StickerGroup item) {
                return item.getDisplayNameByLanguage();
            }
        };
        groupAdapter.onItemClick(ScreenUtils.dpToPx(2F));
        groupAdapter.setScale(1.2f);
        RecyclerView.ItemAnimator animator = getBinding().rvStickerTab.getItemAnimator();
        // Change animations on the tab bar are turned off, so selection changes redraw without a
        // cross-fade.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        stickerAdapter.setListener(stickerItemListener);
        groupAdapter.setInterceptor(groupSelectListener);
        stickerLayoutManager = new SmartLinearLayoutManager(activity);
        stickerLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        getBinding().rvStickerMenus.setLayoutManager(stickerLayoutManager);
        getBinding().rvStickerMenus.setAdapter(stickerAdapter);
        groupLayoutManager = new SmartLinearLayoutManager(activity);
        groupLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        getBinding().rvStickerTab.setLayoutManager(groupLayoutManager);
        getBinding().rvStickerTab.setAdapter(groupAdapter);

        // Whenever the sticker list's scroll state changes, the group of the middle visible item
        // gets the tab highlight; with items 3 to 10 visible the middle is (3 + 10) / 2 = 6.
        getBinding().rvStickerMenus.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
                if (manager instanceof LinearLayoutManager) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) manager;
                    int last = layoutManager.findLastVisibleItemPosition();
                    int first = layoutManager.findFirstVisibleItemPosition();
                    int center = (first + last) / 2;
                    StickerGroup group = stickerAdapter.groupAt(center);
                    scrollToGroup(group);
                }
            }
        });
    }

    /**
     * 保留贴纸数据信息
     */
    private void keepSelectedStickers(Set<Integer> ids) {
        // Rebuilds the item list from the snapshot, keeping copies of items whose id is in ids, in
        // snapshot order. The rest of the snapshot is applied first with updateRoundStickerInfo,
        // and the filtered list is assigned afterwards so it is what remains. Without a snapshot
        // the kept list is empty.
        List<RoundStickerInfo.StickerItemInfo> itemInfos = new ArrayList<>();
        if (savedStickerInfo != null) {
            for (int index = 0; index < savedStickerInfo.stickerItemInfos.size(); index++) {
                int id = savedStickerInfo.stickerItemInfos.get(index).id;
                if (ids.contains(id)) {
                    itemInfos.add(savedStickerInfo.stickerItemInfos.get(index).instanceCopy());
                }
            }
        }
        RoundStickerInfo stickerInfo = getRoundStickerInfo();
        stickerInfo.updateRoundStickerInfo(savedStickerInfo);
        stickerInfo.stickerItemInfos = itemInfos;
    }

    /**
     * Points the renderer's sticker index at the current round id; called on both show and hide.
     */
    private void clearCacheForRound() {
        getStickerRenderer().setStickerIndex(getCurrentId());
    }

    /**
     * 还原贴纸数据信息
     */
    private void restoreStickerInfos() {
        // Each view with vertices and a saved item info takes its state back from that info; other
        // views are left unchanged.
        for (int index = 0; index < stickerContainer.getStickerViewList().size(); index++) {
            RoundStickerInfo info = getRoundStickerInfo();
            StickerView2 sticker = stickerContainer.getStickerViewList().get(index);
            if (info == null || sticker == null || sticker.verts == null || currentMenu == null || info.getStickerItemInfo(sticker.getId()) == null) {
                continue;
            }
            sticker.restoreFromInfo(info.getStickerItemInfo(sticker.getId()));
        }
    }

    /**
     * 恢复蒙版
     */
    private void refreshStickerMasks() {
        // For views whose mask path differs from the saved one, loads the saved mask and swaps it
        // into the renderer. The forced texture rebuild runs once the last view either already
        // matches or finishes its swap.
        for (int index = 0; index < stickerContainer.getStickerViewList().size(); index++) {
            RoundStickerInfo info = getRoundStickerInfo();
            StickerView2 sticker = stickerContainer.getStickerViewList().get(index);
            if (sticker == null) {
                continue;
            }
            RoundStickerInfo.StickerItemInfo itemInfo = info.getStickerItemInfo(sticker.getId());
            if (itemInfo == null) {
                continue;
            }
            if (!TextUtils.equals(itemInfo.maskFilePath, sticker.maskFilePath)) {
                // The index is captured so the async callback can tell whether it belongs to the
                // last view.
                int isLast = index;
                StickerImageCache.loadBitmap(itemInfo.maskFilePath, (path, bitmap) -> {
                    // A hidden panel discards the loaded mask.
                    if (!isVisible()) {
                        return;
                    }
                    sticker.maskFilePath = itemInfo.maskFilePath;
                    getStickerRenderer().replaceStickerBitmap(itemInfo, bitmap, () -> ThreadUtils.runOnMainThread(() -> {
                        if (isLast == stickerContainer.getStickerViewList().size() - 1) {
                            updateStickerIndexMap(true, true);
                        }
                    }));
                });
            } else if (index == stickerContainer.getStickerViewList().size() - 1) {
                updateStickerIndexMap(true, true);
            }
        }
    }

    /**
     * 初始化面板视图
     */
    private void initViews() {
        // 模式与视图映射
        modeViews = Arrays.asList(getBinding().clStickerPanel, getBinding().editLayout);
        // The abs title is the default and is replaced for pectorals.
        getBinding().tvTitle.setText(R.string.menu_abs);
        if (bodyPart == StickerManager.StickerType.PECTORALS) {
            getBinding().tvTitle.setText(R.string.menu_pectorals);
        }
        initLists();
        initSeekBars();
    }

    /**
     * 初始化滑杆
     */
    private void initSeekBars() {
        // Created once and reused across shows.
        if (blendSeekBar == null) {
            blendSeekBar = new AdjustSeekBar(activity, null, false, true);
        }
        // Defaults are set before the listeners are attached.
        resetSeekBarProgress();
        blendSeekBar.setSeekBarListener(seekBarListener);

        getBinding().sbStickerEdiBlend.setSeekBarListener(seekBarListener);
        getBinding().sbStickerEdiBlend.setThumbIvDrawable(R.drawable.shape_bg_ffffff_dot_6dp);
        getBinding().sbStickerEdiBlend.setProgressTvColor(Color.parseColor("#5272FD"));

        // 亮度
        getBinding().sbStickerBrighten.setSeekBarListener(seekBarListener);
        getBinding().sbStickerBrighten.setThumbIvDrawable(R.drawable.shape_bg_ffffff_dot_6dp);
        getBinding().sbStickerBrighten.setProgressTvColor(Color.parseColor("#5272FD"));

        // 色温
        getBinding().sbStickerColorTemperature.setSeekBarListener(seekBarListener);
        getBinding().sbStickerColorTemperature.setThumbIvDrawable(R.drawable.shape_bg_ffffff_dot_6dp);
        getBinding().sbStickerColorTemperature.setTrackDrawable(R.drawable.drawable_temp_color_seek_bar);

        // 色调
        getBinding().sbStickerHue.setSeekBarListener(seekBarListener);
        getBinding().sbStickerHue.setThumbIvDrawable(R.drawable.shape_bg_ffffff_dot_6dp);
        getBinding().sbStickerHue.setTrackDrawable(R.drawable.drawable_hue_color_seek_bar);

        // 画笔虚化
        getBinding().sbStickerBlur.setSeekBarListener(seekBarListener);
        getBinding().sbStickerBlur.setThumbIvDrawable(R.drawable.shape_bg_ffffff_dot_6dp);
        getBinding().sbStickerBlur.setProgressTvColor(Color.parseColor("#5272FD"));

        // 画笔大小
        getBinding().sbStickerEraser.setSeekBarListener(seekBarListener);
        getBinding().sbStickerEraser.setThumbIvDrawable(R.drawable.shape_bg_ffffff_dot_6dp);
        getBinding().sbStickerEraser.setProgressTvColor(Color.parseColor("#5272FD"));

        refreshPanelVisibility();
    }

    /**
     * 同步贴纸数据信息
     */
    private void syncRoundSticker(EditRound<RoundStickerInfo> round) {
        // Writes a restored round into the pool round with the same id: the selected item, the
        // file path and a bean list copy come from an instanceCopy of the restored info. A missing
        // pool round leaves everything as it was.
        EditRound<RoundStickerInfo> stickerRound = null;
        if (bodyPart == StickerManager.StickerType.ABS) {
            stickerRound = RoundPool.getInstance().findAbsRound(round.id);
        } else if (bodyPart == StickerManager.StickerType.PECTORALS) {
            stickerRound = RoundPool.getInstance().findPectoralsRound(round.id);
        }
        if (stickerRound == null) {
            return;
        }
        RoundStickerInfo info = round.editInfo.instanceCopy();
        final int itemId = stickerContainer.getSelectedStickerId();
        RoundStickerInfo.StickerItemInfo itemInfo = info.getStickerItemInfo(itemId);
        ((RoundStickerInfo) stickerRound.editInfo).updateStickerItemInfo(itemId, itemInfo);
        ((RoundStickerInfo) stickerRound.editInfo).filePath = info.filePath;
        ((RoundStickerInfo) stickerRound.editInfo).stickerBeanList = info.copySickerBeanList();
    }

    /**
     * Neutral defaults: full opacity (100); brightness, temperature and hue at 0 (for temperature
     * and hue that is the stored 0.5); the smallest brush; blur at 40.
     */
    private void resetSeekBarProgress() {
        blendSeekBar.setProgress(100);
        getBinding().sbStickerEdiBlend.setProgress(100);
        getBinding().sbStickerBrighten.setProgress(0);
        getBinding().sbStickerColorTemperature.setProgress(0);
        getBinding().sbStickerHue.setProgress(0);
        getBinding().sbStickerEraser.setProgress(0);
        getBinding().sbStickerBlur.setProgress(40);
    }

    /**
     * 加载贴纸
     */
    private void applyStickerBean(StickerBean sticker) {
        // Only downloaded stickers are applied, and only once the renderer and layer exist.
        if (sticker == null || sticker.downloadState != DownloadState.SUCCESS) {
            return;
        }
        if (muscleRenderer == null || stickerContainer == null) {
            return;
        }
        if (stickerAdapter != null) {
            stickerAdapter.setSelected(sticker);
        }
        // Scrolls the list so the sticker sits near the center (half the screen minus 25dp), then
        // highlights its group.
        stickerLayoutManager.scrollToPositionWithOffset(
                stickerAdapter.stickers.indexOf(sticker),
                ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(25F)
        );
        selectGroupOfBean(sticker);
        refreshPanelVisibility();
        // An existing sticker is replaced in place after resetting the shoulder layer; otherwise a
        // new one is added.
        if (stickerContainer.getStickerViewList().size() > 0) {
            muscleRenderer.getShoulderLayer().reset();
            stickerContainer.replaceFirstSticker(sticker);
        } else {
            stickerContainer.addSticker(sticker);
        }
        syncBlendProgress();
        updateButtonState();
    }

    /**
     * 处理贴纸下载状态变化
     */
    public void onDownloadStateChanged(DownloadState downloadState, StickerBean sticker) {
        // Ignores beans no longer in the list and results that arrive while the panel is hidden or
        // the activity gone; in those cases the bean keeps its old state.
        if (sticker == null || downloadState == null
                || !stickerAdapter.stickers.contains(sticker)) {
            return;
        }
        if (!isVisible() || activity.isGone()) {
            return;
        }
        sticker.downloadState = downloadState;
        notifyAdapterItem(sticker);
        // Success applies the sticker at once; failure shows a network error toast.
        if (downloadState == DownloadState.SUCCESS) {
            applyStickerBean(sticker);
        } else if (downloadState == DownloadState.FAIL) {
            ToastUtils.showShortToast(getString(R.string.net_error));
        }
    }

    /**
     * Finds the bean's group by name; a new pack is marked as clicked, the whole tab list is
     * redrawn and the tab bar scrolls to the group.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void selectGroupOfBean(StickerBean bean) {
        for (int i = 0; i < stickerGroups.size(); i++) {
            if (stickerGroups.get(i).name.equals(bean.groupName)) {
                StickerGroup group = stickerGroups.get(i);
                if (group != null) {
                    if (group.newPack) {
                        NewPackTracker.markPackClicked(group.type, group.name);
                    }
                    groupAdapter.notifyDataSetChanged();
                    scrollToGroup(group);
                }
                return;
            }
        }
    }

    /**
     * Without a selected item only a forced texture rebuild runs. When the saved mask path differs
     * from the view's, the mask is loaded with loading shown and swapped in before a forced
     * rebuild; otherwise a non-forced rebuild runs.
     */
    private void refreshSelectedMask() {
        RoundStickerInfo.StickerItemInfo itemInfo = getRoundStickerInfo().getStickerItemInfo(stickerContainer.getSelectedStickerId());
        StickerView2 sticker = stickerContainer.getSelectedSticker();
        if (itemInfo == null || sticker == null) {
            updateStickerIndexMap(true, true);
            return;
        }
        if (!TextUtils.equals(itemInfo.maskFilePath, sticker.maskFilePath)) {
            showLoading(true);
            StickerImageCache.loadBitmap(itemInfo.maskFilePath, (path, bitmap) -> ThreadUtils.runOnMainThread(() -> {
                showLoading(false);
                if (!isVisible()) {
                    return;
                }
                sticker.maskFilePath = itemInfo.maskFilePath;
                getStickerRenderer().replaceStickerBitmap(itemInfo, bitmap, () -> ThreadUtils.runOnMainThread(() -> updateStickerIndexMap(true, true)));
            }));
        } else {
            updateStickerIndexMap(true, false);
        }
    }

    /**
     * 刷新指定贴纸项
     */
    private void notifyAdapterItem(StickerBean sticker) {
        // Only beans found in the list get their row refreshed.
        int position = stickerAdapter.stickers.indexOf(sticker);
        if (position >= 0) {
            stickerAdapter.notifyItemChanged(position);
        }
    }

    /**
     * 更新贴纸纹理映射
     */
    private void updateStickerIndexMap(boolean isBuild, boolean force) {
        // Throttled calls are dropped only when isBuild is false; builds always go through. The
        // job is queued ahead of other renderer tasks.
        if (FrameRateLimiter.isFrameTooSoon()) {
            if (!isBuild) {
                return;
            }
        }
        getStickerRenderer().queueTaskFirst(() -> {
            if (stickerContainer == null) {
                return;
            }
            // Without force, a map that already has one texture per view is kept as it is.
            if (!force && getStickerRenderer().textureIdMap.size() == stickerContainer.getStickerViewList().size()) {
                return;
            }
            Map<Integer, Integer> textureIdMap = new HashMap<>();
            for (int index = 0; index < stickerContainer.getStickerViewList().size(); index++) {
                StickerView2 stickerView = stickerContainer.getStickerViewList().get(index);
                // Each view's canvas is rendered at its list index; results of -1 are left out of
                // the map.
                int textureId = EffectRenderer.render(
                        stickerView.getCanvasBitmap(),
                        index);
                if (textureId != -1) {
                    textureIdMap.put(stickerView.getId(), textureId);
                }
            }
            // The new map replaces the old one only when every view produced a texture; otherwise
            // the previous map stays.
            if (textureIdMap.size() == stickerContainer.getStickerViewList().size()) {
                getStickerRenderer().setTextureIdMap(textureIdMap);
            }
        });
    }

    /**
     * 重做时恢复本面板的轮次
     */
    @Override
    public void onStepPushed(RoundStep roundStep) {
        super.onStepPushed(roundStep);
        // Only steps of this panel's edit type re-add their round and re-detect the image.
        if (roundStep.editType == getEditType()) {
            redoRoundStep(roundStep);
            updateButtonState();
        }
    }

    /** 将轮次重新加入轮次池并加载对应图片 */
    private void redoRoundStep(RoundStep roundStep) {
        if (roundStep == null) {
            return;
        }
        // The pool gets an instanceCopy of the step's round; the step's image, when present, is
        // detected again at its stored size.
        if (roundStep.round != null) {
            if (bodyPart == StickerManager.StickerType.ABS) {
                RoundPool.getInstance().addAbsRound(roundStep.round.instanceCopy());
            } else if (bodyPart == StickerManager.StickerType.PECTORALS) {
                RoundPool.getInstance().addPectoralsRound(roundStep.round.instanceCopy());
            }
        }
        RoundStep.RoundImage roundImage = roundStep.roundImage;
        if (roundImage != null) {
            detectAsync(roundImage.path, roundImage.width, roundImage.height);
        }
    }

    /**
     * 撤销时移除本面板的轮次
     */
    @Override
    public void onStepReverted(RoundStep redoStep, RoundStep undoStep) {
        super.onStepReverted(redoStep, undoStep);
        if (redoStep.editType == getEditType()) {
            undoRoundStep(redoStep, undoStep);
            updateButtonState();
        }
    }

    private void undoRoundStep(RoundStep redoStep, RoundStep undoStep) {
        // The earlier step's image is re-detected when it has one; otherwise the preview is only
        // refreshed. The reverted step's round is then removed from the pool by id.
        if (undoStep != null && undoStep.roundImage != null) {
            RoundStep.RoundImage roundImage = undoStep.roundImage;
            detectAsync(roundImage.path, roundImage.width, roundImage.height);
        } else {
            refreshPreview();
        }
        if (redoStep.round != null) {
            if (bodyPart == StickerManager.StickerType.ABS) {
                RoundPool.getInstance().deleteAbsRound(redoStep.round.id);
            } else if (bodyPart == StickerManager.StickerType.PECTORALS) {
                RoundPool.getInstance().deletePectoralsRound(redoStep.round.id);
            }
        }
    }

    /**
     * 编辑类型
     */
    @Override
    public int getEditType() {
        // ABS gives 44; pectorals and any other type give 45.
        if (bodyPart == StickerManager.StickerType.ABS) {
            return 44;
        } else if (bodyPart == StickerManager.StickerType.PECTORALS) {
            return 45;
        } else {
            return 45;
        }
    }

    @Override
    public boolean isEdited() {
        // Reports the pro-hint flag, so this is true only for a non-VIP user with pro stickers in
        // other rounds while not in edit mode.
        return confirmEnabled;
    }

    @Override
    public void onSaveEnd() {
        super.onSaveEnd();
        // Save events are logged only once the view has been created.
        if (isViewCreated()) {
            reportSaveEvents();
        }
    }

    @Override
    protected void onViewCreated() {
        // Views are built first, then sticker groups load in the background.
        super.onViewCreated();
        initViews();
        loadStickerGroups();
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
    protected View getAreaView() {
        return getBinding().ivBtnTutorial;
    }

    /**
     * 获取第一个贴纸视图
     */
    public StickerView2 getFirstSticker() {
        // Null when the layer is missing, has no list or is empty; this panel treats the first
        // view as its sticker.
        if (stickerContainer == null) {
            return null;
        }
        if (stickerContainer.getStickerViewList() == null) {
            return null;
        }
        if (stickerContainer.getStickerViewList().size() != 0) {
            return stickerContainer.getStickerViewList().get(0);
        }
        return null;
    }

    /**
     * 按下时隐藏贴纸，抬起时恢复显示
     */
    @Override
    public void onTouch(MotionEvent event) {
        super.onTouch(event);
        // Pressing hides the sticker layer and disables its renderer; lifting shows both again.
        // Other actions, ACTION_CANCEL included, match neither branch.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            getStickerRenderer().setEnabled(false);
            stickerContainer.setVisibility(View.GONE);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            getStickerRenderer().setEnabled(true);
            stickerContainer.setVisibility(View.VISIBLE);
        }
    }

    protected StickerPanelBinding getBinding() {
        return (StickerPanelBinding) binding;
    }

    /**
     * 初始化界面
     */
    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup vg) {
        return StickerPanelBinding.inflate(inflater, vg, false);
    }

    /**
     * 退出面板时释放资源
     */
    @Override
    protected void onHidden() {
        // Sticker views are cleared and the renderer disabled at once, while releasing the
        // renderer and shoulder layer is queued to the render thread. Only after that job does the
        // main thread detach the layer and null stickerContainer, so setStickerVisible below still
        // finds the layer.
        super.onHidden();
        removeBlendSeekBar();
        clearStickerView();
        clearCacheForRound();
        getStickerRenderer().setEnabled(false);
        menuAdapter.callSelectPosition(0);
        scrollToStickerIndex(0);
        updateButtonState();
        getStickerRenderer().queueTask(() -> {
            getStickerRenderer().release();
            muscleRenderer.getShoulderLayer().release();
            ThreadUtils.runOnMainThread(() -> {
                activity.getControlLayout().removeView(stickerContainer);
                stickerContainer = null;
            });
        });
        setStickerVisible(false);
        StickerImageCache.clearCache();
        // Pointers are zeroed so a later edit cancel does not roll back to this show's positions.
        stepPointers = new int[]{0, 0};
        // flush is called last, after the release job has been queued.
        getStickerRenderer().flush();
    }

    /**
     * 初始化贴纸
     */
    @Override
    protected void onShowStart() {
        super.onShowStart();
        clearCacheForRound();
        addBlendSeekBar();
        // The layer must exist before the mode switch and default reset that follow.
        ensureStickerView();
        // Switches to sticker mode without the transition animation.
        applyPanelMode(PanelMode.STICKER, false);
        setStickerVisible(true);
        stickerContainer.resetDefaults();
        getStickerRenderer().setEnabled(true);
        initStickerCanvas();
        refreshPanelVisibility();
        menuAdapter.callSelectPosition(0);

        scrollToStickerIndex(0);
        scrollStickerListToStart();

        if (bodyPart == StickerManager.StickerType.ABS) {
            applyTutorial(Tutorials.ABS);
        } else if (bodyPart == StickerManager.StickerType.PECTORALS) {
            applyTutorial(Tutorials.PECTORALS);
        }
        // The show ends by pushing the current round as the base step that undo can return to.
        pushCurrentStep();
    }

    @Override
    public void release() {
        super.release();
        if (stickerAdapter != null) {
            stickerAdapter.setSelected(null);
        }
    }

    @Override
    public void onVipChanged() {
        // Before view creation the adapters do not exist, so VIP changes are ignored.
        if (isViewCreated()) {
            updateButtonState();
            stickerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected boolean hasHistory() {
        return getStepStacker() != null;
    }

    @Override
    public void onSpringBackFinish() {
        invalidateSticker();
    }

    /**
     * ABS uses muscleRenderer's abs layer; every other type uses the pectorals layer.
     */
    public StickerRenderer getStickerRenderer() {
        if (bodyPart == StickerManager.StickerType.ABS) {
            return muscleRenderer.getAbsLayer();
        }
        if (bodyPart == StickerManager.StickerType.PECTORALS) {
            return muscleRenderer.getPectoralsLayer();
        }
        return muscleRenderer.getPectoralsLayer();
    }

    /**
     * 贴纸监听器
     */
    private final StickerAdapter.StickerListener stickerItemListener = new StickerAdapter.StickerListener() {
        @Override
        public void onReselected() {
            refreshSelectedSticker();
        }

        @Override
        public void onItemSelected(StickerBean sticker) {
            onStickerClicked(sticker);
        }

        @Override
        public void onItemLongClick(int position, StickerBean sticker) {
        }
    };

    /**
     * Tapping the already selected list item reselects the first sticker view and refreshes it.
     */
    private void refreshSelectedSticker() {
        StickerView2 sticker = getFirstSticker();
        if (sticker != null) {
            if (!sticker.isSelected()) {
                sticker.setSelected(true);
            }
            sticker.refresh();
        }
    }

    /**
     * 加载贴纸特效分组
     */
    private void loadStickerGroups() {
        // Loads groups off the main thread and hands separate list copies to the sticker and tab
        // adapters on the UI thread; stickerGroups itself is assigned on the background thread
        // before the post.
        ThreadUtils.runInBackground(() -> {
            stickerGroups = StickerManager.loadStickerGroups(bodyPart);
            List<StickerGroup> stickerUIList = new ArrayList<>(stickerGroups);
            List<StickerGroup> tabGroups = new ArrayList<>(stickerGroups);
            // Nothing is posted if the activity became invalid in the meantime.
            if (isActivityInvalid()) {
                return;
            }
            activity.runOnUiThread(() -> {
                stickerAdapter.setData(stickerUIList);
                groupAdapter.setData(tabGroups);
                groupAdapter.setLastEdit(false);
                scrollToStickerIndex(0);
            });
        });
    }

    @Override
    protected void beforeConfirm() {
        super.beforeConfirm();
        reportDoneEvents();
    }

    @Override
    protected void beforeCancel() {
        super.beforeCancel();
        if (bodyPart == StickerManager.StickerType.ABS) {
            EventLogger.logEvent("manlook_android_photo", "p_body_abs_back", "1.1");
        } else if (bodyPart == StickerManager.StickerType.PECTORALS) {
            EventLogger.logEvent("manlook_android_photo", "p_body_chest_back", "1.1");
        }
    }

    /**
     * 显示教程
     */
    @Override
    protected void onAreaClick() {
        super.onAreaClick();
        if (bodyPart == StickerManager.StickerType.ABS) {
            activity.showTutorial(TutorialManager.findTutorial(Tutorials.ABS));
        } else if (bodyPart == StickerManager.StickerType.PECTORALS) {
            activity.showTutorial(TutorialManager.findTutorial(Tutorials.PECTORALS));
        }
    }

    private void addBlendSeekBar() {
        super.addSeekBar(blendSeekBar);
    }

    private void removeBlendSeekBar() {
        super.removeSeekBar(blendSeekBar);
    }

    /**
     * 贴纸编辑监听器
     */
    private final StickerView2.StickerListener stickerListener = new StickerView2.StickerListener() {
        @Override
        public void onStickerChanged(boolean isRemove, boolean force) {
            if (!isVisible()) {
                return;
            }
            // While menu 2265 is selected, changes are not saved to the item info here; textures
            // are still refreshed.
            if (!isBrushMenuSelected()) {
                saveStickerItem();
            }
            updateStickerIndexMap(isRemove, force);
        }

        @Override
        public void onStickerSelected(StickerView2 sticker) {
            if (!isVisible() || isActivityInvalid()) {
                return;
            }
            // A null selection resets the panel to sticker mode with the mask off.
            if (sticker == null) {
                resetSelection();
                return;
            }
            // Stamps the selection time on the view and attaches drawControlListener so brush
            // strokes on it reach this panel.
            sticker.lastUpdateTime = System.currentTimeMillis();
            refreshPanelVisibility();
            syncSeekBarsWithSticker();
            sticker.setOnDrawControlListener(drawControlListener);
            refreshUndoState();
        }

        @Override
        public void onEditRequested(StickerView2 sticker) {
            if (!isVisible()) {
                return;
            }
            // Entering from sticker mode first resets the menu to its first entry; the snapshot
            // then lets edit cancel roll back everything done in edit mode.
            if (!isEditMode()) {
                menuAdapter.callSelectPosition(0);
            }
            snapshotStepState();
            setPanelMode(PanelMode.EDIT);
            stickerContainer.setEditMode(true);
            syncSeekBarsWithSticker();
            if (bodyPart == StickerManager.StickerType.ABS) {
                EventLogger.logEvent("manlook_android_photo", "p_abs_secondsubpage_enter", "1.1");
            } else if (bodyPart == StickerManager.StickerType.PECTORALS) {
                EventLogger.logEvent("manlook_android_photo", "p_chest_secondsubpage_enter", "1.1");
            }
        }

        @Override
        public void onStickerReplaced(StickerView2 sticker) {
            // A replaced sticker becomes the round's only item and gets an undo step.
            saveStickerInfo(sticker);
            pushStep(getStepStacker());
            sticker.setSelected(true);
            refreshPanelVisibility();
            syncSeekBarsWithSticker();
            updateButtonState();
        }

        @Override
        public void onStickerUpdated(StickerView2 sticker, boolean forceRebuild) {
            if (!isVisible()) {
                return;
            }
            // Only a forced rebuild adds a new item info and pushes a step; other updates just
            // refresh the controls.
            if (forceRebuild) {
                addStickerInfo(sticker);
                pushStep(getStepStacker());
            }
            refreshPanelVisibility();
            syncSeekBarsWithSticker();
            updateButtonState();
        }

        @Override
        public void onStickerFocused(StickerView2 sticker) {
            // Focus while the mask overlay is drawn saves nothing and pushes no step.
            if (sticker.drawMask) {
                return;
            }
            if (!isVisible()) {
                return;
            }
            saveStickerItem();
            pushCurrentStep();
        }

        @Override
        public void onStickerDeleted(StickerView2 sticker) {
            if (!isVisible()) {
                return;
            }
            // Removes the view and its info by id, rebuilds textures, clears the list selection,
            // resets the controls and records the deletion as an undo step.
            int id = stickerContainer.getStickerId(sticker);
            stickerContainer.removeSticker(sticker);
            deleteStickerInfo(id);
            updateButtonState();
            updateStickerIndexMap(true, true);
            stickerAdapter.setSelected(null);
            resetSelection();
            pushCurrentStep();
        }
    };

    /**
     * 清除贴纸视图
     */
    private void clearStickerView() {
        // Clears the sticker views but keeps the layer, which onHidden's queued job removes later.
        if (stickerContainer != null) {
            stickerContainer.clearStickers();
        }
        refreshUndoState();
    }

    private final SingleSelectAdapter.SelectInterceptor<StickerGroup> groupSelectListener = (position, stickerGroup, isUserClick) -> {
        onGroupSelected(position, stickerGroup, isUserClick);
        // After any tab selection the sticker list is reset to every group's stickers.
        stickerAdapter.setData(stickerGroups);
        return true;
    };

    /**
     * 选中贴纸分组
     */
    private void onGroupSelected(int position, StickerGroup group, boolean isByUser) {
        // A null group only moves the tab bar to the given position.
        if (group == null) {
            scrollToStickerIndex(position);
            return;
        }
        if (group.newPack) {
            if (isByUser) {
                NewPackTracker.markPackClicked(group.type, group.name);
            }
        }
        scrollToGroup(group);
        stickerAdapter.selectedGroup = group;
        // Scrolls the list so the group's first sticker, at its flat index from indexOfGroup, sits
        // at the start.
        final int index = indexOfGroup(group);
        stickerLayoutManager.scrollToPositionWithOffset(index, 0);
        refreshPanelVisibility();
    }

}
