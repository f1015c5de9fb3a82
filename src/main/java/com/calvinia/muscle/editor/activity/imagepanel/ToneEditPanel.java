/*
 * Runs the tone adjustment panel: a horizontal menu of tone items and two seek bars that write
 * per-item values into the current tone round held in RoundPool. Picking a menu item shows one of
 * the two bars, loaded from the round's stored value. Moving a bar converts its position to a 0..1
 * value and renders it. Releasing the bar pushes an undo step of type 7. Undo, redo and pushed or
 * reverted round steps restore or replace tone rounds in the pool, then refresh the menu "used"
 * flags and the bars. Confirm and save log which items differ from their neutral values.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.DrawableRes;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.calvinia.muscle.editor.adapter.MenuListAdapter;
import com.calvinia.muscle.editor.adapter.SingleSelectAdapter;
import com.calvinia.muscle.editor.agreement.MenuFactory;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.binding.ToneBinding;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.model.image.RoundToneInfo;
import com.calvinia.muscle.editor.render.filter.base.util.MathUtil;
import com.calvinia.muscle.editor.render.preview.ImagePreviewController;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;

import androidx.collection.ArraySet;
import androidx.viewbinding.ViewBinding;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 色调调节面板
 */
public class ToneEditPanel extends FaceBodyEditPanel<RoundToneInfo> {

    /**
     * Created on each enter and removed and nulled on exit; shown for every item outside
     * usesCenterProgress, where a position of 0 means 0.5.
     */
    private AdjustSeekBar rangeSeekBar;
    /**
     * Shown only for items in usesCenterProgress, where the stored value is simply position
     * divided by max.
     */
    private AdjustSeekBar centerSeekBar;

    /**
     * Filled by setupMenu; refreshMenuUsed and both report methods walk this list, so they need
     * onViewCreated to have run.
     */
    private List<MenuBean> menuBeans;

    private MenuListAdapter menuAdapter;

    /**
     * Set in onEnter just before scrollMenuToStart; the next selection callback clears it and
     * skips smartShow once.
     */
    private boolean suppressScroll;

    /**
     * Last selected item; updateToneProgress uses its id as the key, so bar changes with no
     * selection are dropped.
     */
    private MenuBean selectedBean;

    /**
     * Runs on every selection: it scrolls the item into view unless suppressed, loads the bars for
     * the item, and logs a click event only for touch selections.
     */
    private final SingleSelectAdapter.SelectInterceptor<MenuBean> itemSelectListener = (pos, item, isTouch) -> {
        if (suppressScroll) {
            suppressScroll = false;
        } else {
            getBinding().rvToneMenus.smartShow(pos);
        }
        selectedBean = item;
        updateSeekBarValues();
        if (isTouch) {
            EventLogger.logEvent("manlook_android_photo", "p_editparams_click_" + item.innerName, "1.1");
        }
        return true;
    };

    public ToneEditPanel(ImageEditActivity activity) {
        super(activity);
    }

    @Override
    protected View getAreaView() {
        // No area view, so this panel takes no region selection.
        return null;
    }

    @Override
    public int getEditType() {
        // Edit type 7 also tags the FuncSteps pushed here and filters the round steps in
        // onStepReverted and onStepPushed.
        return 7;
    }

    protected ToneBinding getBinding() {
        return (ToneBinding) binding;
    }

    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup viewGroup) {
        return ToneBinding.inflate(inflater, viewGroup, false);
    }

    @Override
    protected View getBackButton() {
        return getBinding().ivBtnCancel;
    }

    @Override
    protected View getConfirmButton() {
        return getBinding().ivBtnDone;
    }

    @Override
    protected void beforeCancel() {
        super.beforeCancel();
        EventLogger.logEvent("manlook_android_photo", "p_editparams_back", "1.1");
    }

    @Override
    protected void beforeConfirm() {
        super.beforeConfirm();
        reportEditDone();
    }

    /**
     * 创建编辑模型
     */
    @Override
    protected EditRound<RoundToneInfo> createEditRound(int id) {
        EditRound<RoundToneInfo> round = new EditRound<>(id);
        round.editInfo = new RoundToneInfo(round.id);
        // The new round is registered in the shared pool, where pushToneStep, mergeToneInfo and
        // the save report look it up by id.
        RoundPool.getInstance().addToneRound(round);
        return round;
    }

    @Override
    protected void releaseRound(int id) {
        RoundPool.getInstance().deleteToneRound(id);
    }

    @Override
    public void onTouch(MotionEvent event) {
        // Pressing sets the lighting layer's round index to -1 and releasing sets it back to the
        // current round; other actions are ignored.
        if (muscleRenderer == null) {
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            muscleRenderer.getLightingLayer().setRoundIndex(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            muscleRenderer.getLightingLayer().setRoundIndex(getCurrentId());
        }
    }

    @Override
    public void onSaveEnd() {
        super.onSaveEnd();
        if (isEdited()) {
            reportSaveWithEdits();
        }
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        setupMenu();
    }

    @Override
    protected void onEnter() {
        super.onEnter();
        // Bars must exist before the menu selection below, because updateSeekBarValues
        // dereferences both bars without a null check.
        ensureSeekBars();
        updatePreviewRound();
        refreshMenuUsed();
        refreshUndoState();
        suppressScroll = true;
        scrollMenuToStart();
    }

    @Override
    protected void onExit() {
        super.onExit();
        releaseSeekBars();
        updatePreviewRound();
        // updatePreviewRound has just set the current id; this overrides it, so after exit the
        // lighting layer is left at -1.
        muscleRenderer.getLightingLayer().setRoundIndex(-1);
    }

    @Override
    public void redo() {
        // steps.next() may return null, which restoreFromStep turns into a reset of the round
        // before the flags and bars are refreshed.
        restoreFromStep(steps.next());
        refreshMenuAfterStep();
        syncSeekBars();
        refreshUndoState();
    }

    @Override
    public void undo() {
        restoreFromStep(steps.prev());
        refreshMenuAfterStep();
        syncSeekBars();
        refreshUndoState();
    }

    @Override
    public void onStepReverted(RoundStep step, RoundStep newLast) {
        // Only steps of this panel's type (7) touch tone rounds; other panels' steps are ignored.
        if (step.editType != 7) {
            return;
        }
        revertRoundStep(step, newLast);
    }

    @Override
    public void onStepPushed(RoundStep step) {
        if (step.editType != 7) {
            return;
        }
        applyRoundStep(step);
    }

    private void setupMenu() {
        menuBeans = MenuFactory.getToneMenus();
        menuAdapter = new MenuListAdapter();
        menuAdapter.setData(menuBeans);
        // The item width is a fraction of the screen width, so about four and a half items fit
        // across: 1080 px gives items 240 px wide.
        menuAdapter.setItemWidth((int) (ScreenUtils.getScreenWidth() / 4.5f));
        menuAdapter.setItemMarginDp(0);
        menuAdapter.setUsedAlwaysVisible(true);
        menuAdapter.setInterceptor(itemSelectListener);
        // horizontal orientation
        getBinding().rvToneMenus.setLayoutManager(new SmoothLinearLayoutManager(activity, 0));
        getBinding().rvToneMenus.setHasFixedSize(true);
        getBinding().rvToneMenus.setSpeed(0.5f);
        ((SimpleItemAnimator) getBinding().rvToneMenus.getItemAnimator()).setSupportsChangeAnimations(false);
        getBinding().rvToneMenus.setAdapter(menuAdapter);
    }

    private void ensureSeekBars() {
        // Each bar is created only if absent, so entering twice without an exit does not add a
        // second copy to the panel.
        if (rangeSeekBar == null) {
            rangeSeekBar = new AdjustSeekBar(activity, null, true, true);
            super.addSeekBar(rangeSeekBar);
            rangeSeekBar.setSeekBarListener(seekBarListener);
        }
        if (centerSeekBar == null) {
            centerSeekBar = new AdjustSeekBar(activity, null, false, true);
            super.addSeekBar(centerSeekBar);
            centerSeekBar.setSeekBarListener(seekBarListener);
        }
    }

    private void releaseSeekBars() {
        // Both fields are nulled so the next ensureSeekBars builds fresh bars.
        super.removeSeekBar(rangeSeekBar);
        rangeSeekBar = null;
        super.removeSeekBar(centerSeekBar);
        centerSeekBar = null;
    }

    private void scrollMenuToStart() {
        // Selecting position 0 goes through the interceptor and sets up the bars; the scroll to
        // the left edge is posted so it runs after the list lays out.
        if (menuAdapter != null) {
            menuAdapter.callSelectPosition(0);
            getBinding().rvToneMenus.post(() ->
                    getBinding().rvToneMenus.scrollToLeft(0));
        }
    }

    /**
     * Field initializers run in order before the constructor body, so this listener exists before
     * ensureSeekBars attaches it to the bars.
     */
    private final AdjustSeekBar.SeekBarListener seekBarListener = createSeekBarListener();

    private AdjustSeekBar.SeekBarListener createSeekBarListener() {
        return new AdjustSeekBar.SeekBarListener() {
            @Override
            public void onProgressChanged(AdjustSeekBar bar, int pos, boolean fromUser) {
                // The value is written on every change, but rendering is requested only for user
                // drags; programmatic setProgress calls just update the model.
                updateToneProgress(selectedBean, pos, bar.getMax());
                if (fromUser) {
                    if (muscleRenderer != null) {
                        previewController.pauseRender();
                    }
                    requestRender();
                }
            }

            @Override
            public void onTrackingStarted(AdjustSeekBar bar) {
            }

            @Override
            public void onTrackingStopped(AdjustSeekBar bar) {
                // Without a preview controller nothing is rendered or recorded for this drag.
                ImagePreviewController controller = previewController;
                if (controller == null) {
                    return;
                }
                previewController.pauseRender();
                // The final position is written again before pushToneStep, so the undo snapshot
                // holds the value where the drag stopped.
                updateToneProgress(selectedBean, bar.getProgress(), bar.getMax());
                refreshMenuUsed();
                requestRender();
                pushToneStep();
            }
        };
    }

    /**
     * Stores the seek bar position as a 0..1 value; centered bars map -max..max onto 0..1.
     */
    private void updateToneProgress(MenuBean menu, int pos, int max) {
        if (menu != null && muscleRenderer != null) {
            float value;
            // With max 100, a centered item at position 30 stores 0.3; any other item at -50
            // stores (100 - 50) / 200 = 0.25, and position 0 stores 0.5.
            if (usesCenterProgress(menu.id)) {
                value = pos * 1.0f / max;
            } else {
                value = (max + pos) * 1.0f / (max * 2);
            }
            getRound().editInfo.toneProgress.put(menu.id, value);
        }
    }

    private void pushToneStep() {
        EditRound<RoundToneInfo> round = RoundPool.getInstance().findToneRound(getCurrentId());
        // The snapshot is the round's instanceCopy; if the pool has no round for the current id,
        // null is stored, and restoring that step resets the round.
        steps.push(new FuncStep(7, round != null ? round.instanceCopy() : null, 0));
        refreshUndoState();
    }

    private void restoreFromStep(FuncStep step) {
        // A missing step or a step without a round means the state is back at the start, so the
        // round is reset rather than merged.
        if (step == null || step.round == null) {
            resetRound();
        } else {
            // Merging copies the step's values into the round already in the pool with the same
            // id, instead of replacing the pool entry.
            mergeToneInfo(step.castEditRound());
        }
        requestRender();
    }

    private RoundToneInfo currentToneInfo() {
        EditRound<RoundToneInfo> round = getRound();
        // A missing editInfo yields a new empty info that is not stored, so callers can read
        // toneProgress without a null check.
        return round.editInfo == null ? new RoundToneInfo(round.id) : round.editInfo;
    }

    private void mergeToneInfo(EditRound<RoundToneInfo> other) {
        // Assumes the pool still holds a round with the step's id.
        RoundToneInfo target = RoundPool.getInstance().findToneRound(other.id).editInfo;
        target.updateInfo(other.editInfo);
    }

    private void refreshMenuAfterStep() {
        refreshMenuUsed();
    }

    private void updateSeekBarValues() {
        // With no selection both bars are hidden and no value is read.
        if (selectedBean == null) {
            centerSeekBar.setVisibility(View.INVISIBLE);
            rangeSeekBar.setVisibility(View.INVISIBLE);
            return;
        }
        RoundToneInfo info = getRound().editInfo;
        Float value = info == null ? null : info.toneProgress.get(selectedBean.id);
        if (usesCenterProgress(selectedBean.id)) {
            // A missing value loads as 0; with max 100, a stored 0.3 puts the bar at 30.
            int progress = (int) ((value == null ? 0.0f : value) * centerSeekBar.getMax());
            rangeSeekBar.setVisibility(View.INVISIBLE);
            centerSeekBar.setVisibility(View.VISIBLE);
            centerSeekBar.setProgress(progress);
        } else {
            // A missing value loads as 0.5. When getAbsoluteMax is 200 and getMax is 100, a stored
            // 0.25 gives 50 - 100 = -50, which reverses updateToneProgress.
            int progress = (int) ((value == null ? 0.5f : value) * rangeSeekBar.getAbsoluteMax()) - rangeSeekBar.getMax();
            rangeSeekBar.setTrackDrawable(getTrackDrawable(selectedBean.id));
            centerSeekBar.setVisibility(View.INVISIBLE);
            rangeSeekBar.setVisibility(View.VISIBLE);
            rangeSeekBar.setProgress(progress);
        }
    }

    /**
     * Items in this set use position divided by max with 0 as neutral; all other items use a
     * two-sided bar with 0.5 as neutral.
     */
    private boolean usesCenterProgress(int menuId) {
        return menuId == 1700
                || menuId == 1704
                || menuId == 1705;
    }

    @DrawableRes
    private int getTrackDrawable(int menuId) {
        // Two items get a colored track; every other id gets 0.
        if (menuId == 1609) {
            return R.drawable.drawable_temp_color_seek_bar;
        }
        if (menuId == 1702) {
            return R.drawable.drawable_hue_color_seek_bar;
        }
        return 0;
    }

    private void updatePreviewRound() {
        if (muscleRenderer == null) {
            return;
        }
        // Points the lighting layer at the round now being edited.
        muscleRenderer.getLightingLayer().setRoundIndex(getCurrentId());
    }

    private void reportSaveWithEdits() {
        List<RoundToneInfo> infos = new ArrayList<>();
        // Rounds or infos that are null are skipped, so an empty pool yields no events.
        for (EditRound<RoundToneInfo> round : RoundPool.getInstance().getToneRoundList()) {
            if (round != null && round.editInfo != null) {
                infos.add(round.editInfo);
            }
        }
        boolean changed = false;
        Set<Integer> sent = new ArraySet<>();
        // Each menu item is checked against every round; the sent set limits it to one event even
        // when several rounds differ.
        for (MenuBean menu : menuBeans) {
            for (RoundToneInfo info : infos) {
                Float value = info.toneProgress.get(menu.id);
                if (sent.contains(menu.id) || value == null) {
                    continue;
                }
                // The baselines are the values a bar at position 0 stores: 0 for centered items
                // and 0.5 for the rest, so untouched items are not logged.
                float baseline = usesCenterProgress(menu.id) ? 0.0f : 0.5f;
                if (!MathUtil.notEqual(value, baseline)) {
                    continue;
                }
                sent.add(menu.id);
                EventLogger.logEvent("manlook_android_photo", "p_savewith_editparams_" + menu.innerName, "1.1");
                changed = true;
            }
        }
        // The summary event is logged only when at least one item was logged above.
        if (changed) {
            EventLogger.logEvent("manlook_android_photo", "p_savewith_editparams", "1.1");
        }
    }

    private void reportEditDone() {
        EventLogger.logEvent("manlook_android_photo", "p_editparams_done", "1.1");
        List<RoundToneInfo> infos = new ArrayList<>();
        // Only the round being edited is checked here, unlike the save report, which checks every
        // round in the pool.
        infos.add(getRound().editInfo);
        boolean changed = false;
        Set<Integer> sent = new ArraySet<>();
        for (MenuBean menu : menuBeans) {
            for (RoundToneInfo info : infos) {
                Float value = info.toneProgress.get(menu.id);
                if (sent.contains(menu.id) || value == null) {
                    continue;
                }
                float baseline = usesCenterProgress(menu.id) ? 0.0f : 0.5f;
                // A value equal to its neutral baseline counts as unedited and is not logged.
                if (!MathUtil.notEqual(value, baseline)) {
                    continue;
                }
                sent.add(menu.id);
                EventLogger.logEvent("manlook_android_photo", "p_editparams_donewith_" + menu.innerName, "1.1");
                changed = true;
            }
        }
        if (changed) {
            EventLogger.logEvent("manlook_android_photo", "p_editparams_donewithedit", "1.1");
        }
    }

    private void revertRoundStep(RoundStep step, RoundStep newLast) {
        // When the new last step has a round image, detection reruns on that image; otherwise the
        // preview is only refreshed.
        if (newLast != null && newLast.roundImage != null) {
            detectAsync(newLast.roundImage.path, newLast.roundImage.width, newLast.roundImage.height);
        } else {
            refreshPreview();
        }
        // The reverted step's round is removed from the pool by id.
        if (step.round != null) {
            RoundPool.getInstance().deleteToneRound(step.round.id);
        }
    }

    private void applyRoundStep(RoundStep step) {
        if (step == null) {
            return;
        }
        // The pool receives the step round's instanceCopy rather than the step's own round object.
        if (step.round != null) {
            //noinspection unchecked
            RoundPool.getInstance().addToneRound((EditRound<RoundToneInfo>) step.round.instanceCopy());
        }
        // Detection runs only when the step has a round image.
        if (step.roundImage != null) {
            detectAsync(step.roundImage.path, step.roundImage.width, step.roundImage.height);
        }
    }

    private void syncSeekBars() {
        updateSeekBarValues();
    }

    private void refreshMenuUsed() {
        // Reading through currentToneInfo keeps this safe when the round has no editInfo yet.
        RoundToneInfo info = currentToneInfo();
        Map<Integer, Float> progressMap = info.toneProgress;
        // An item counts as used when its stored value differs from its neutral value by more than
        // 1e-5; ids without a case keep their current used flag.
        for (MenuBean menu : menuBeans) {
            switch (menu.id) {
                case 1600: {
                    Float value = progressMap.get(1600);
                    menu.used = value != null && differs(value, 0.5f);
                    break;
                }
                case 1601: {
                    Float value = progressMap.get(1601);
                    menu.used = value != null && differs(value, 0.5f);
                    break;
                }
                case 1602: {
                    Float value = progressMap.get(1602);
                    menu.used = value != null && differs(value, 0.5f);
                    break;
                }
                case 1603: {
                    Float value = progressMap.get(1603);
                    menu.used = value != null && differs(value, 0.5f);
                    break;
                }
                case 1604: {
                    Float value = progressMap.get(1604);
                    menu.used = value != null && differs(value, 0.5f);
                    break;
                }
                case 1605: {
                    Float value = progressMap.get(1605);
                    menu.used = value != null && differs(value, 0.5f);
                    break;
                }
                case 1606: {
                    Float value = progressMap.get(1606);
                    menu.used = value != null && differs(value, 0.5f);
                    break;
                }
                case 1607: {
                    Float value = progressMap.get(1607);
                    menu.used = value != null && differs(value, 0.5f);
                    break;
                }
                case 1609: {
                    Float value = progressMap.get(1609);
                    menu.used = value != null && differs(value, 0.5f);
                    break;
                }
                case 1700: {
                    Float value = progressMap.get(1700);
                    menu.used = value != null && differs(value, 0.0f);
                    break;
                }
                case 1701: {
                    Float value = progressMap.get(1701);
                    menu.used = value != null && differs(value, 0.5f);
                    break;
                }
                case 1702: {
                    Float value = progressMap.get(1702);
                    menu.used = value != null && differs(value, 0.5f);
                    break;
                }
                case 1705: {
                    Float value = progressMap.get(1705);
                    menu.used = value != null && differs(value, 0.0f);
                    break;
                }
                case 1706: {
                    Float value = progressMap.get(1706);
                    menu.used = value != null && differs(value, 0.5f);
                    break;
                }
            }
        }
        // The list is redrawn only once the view exists, since onEnter and onTrackingStopped can
        // call this at any time.
        if (menuAdapter != null && isViewCreated()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    private boolean differs(float value, float baseline) {
        // The tolerance keeps float rounding from marking an item as used: 0.500004 against 0.5
        // still counts as unchanged.
        return Math.abs(value - baseline) > 1e-5F;
    }

}
