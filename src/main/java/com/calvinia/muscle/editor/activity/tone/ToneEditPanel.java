/*
 * Drives a tone adjustment panel: a horizontal menu picks one adjustment id, and one of two seek
 * bars borrowed from the activity edits that id's value. The value is stored as a fraction in a
 * ToneEditInfo map and pushed live to the BodyEffect tone filter. Each finished drag pushes a copy
 * into a local StepStacker, which onStepApplied and onStepChanged walk forward and back while the
 * panel is visible. onShow seeds that history with the activity's stored type-7 step, onPanelHide
 * commits the working values as a new type-7 step, and hidePanel restores the stored step and
 * drops the history. A value counts as edited when it differs from its default, 0 for the
 * zero-based ids and 0.5 for the rest; this drives the menu usage marks and the analytics events.
 */
package com.calvinia.muscle.editor.activity.tone;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.adapter.MenuListAdapter;
import com.calvinia.muscle.editor.adapter.SingleSelectAdapter;
import com.calvinia.muscle.editor.agreement.MenuConfig;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.model.EditStep;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.model.ToneEditInfo;
import com.calvinia.muscle.editor.model.ToneEditStep;
import com.calvinia.muscle.editor.video.player.BodyEffect;
import com.calvinia.muscle.editor.util.GeometryUtils;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;

import java.util.List;
import java.util.Map;

public class ToneEditPanel extends BasePanel {
    /**
     * Working copy of the values being edited: applyStep replaces it with a copy of a step's info,
     * updateProgress writes into it, and pushToneStep snapshots it, so it is never itself a step
     * held in history.
     */
    private ToneEditInfo toneEditInfo;

    private MenuListAdapter menuAdapter;
    /**
     * Set only when the editor's effect is a BodyEffect; while null, touch preview and live filter
     * updates do nothing.
     */
    private BodyEffect toneEditor;

    private SmartRecyclerView menuRecycler;
    /**
     * Both seek bars come from the activity, so this panel attaches its listener on show and
     * detaches it and resets the track on hide.
     */
    private AdjustSeekBar primarySeekBar;
    private AdjustSeekBar secondarySeekBar;
    private ImageView cancelButton;
    private ImageView doneButton;

    private List<MenuBean> menuBeans;
    /**
     * Menu whose id the seek bars edit; it is not cleared on hide, so selectDefaultMenu acts only
     * while it is still null.
     */
    private MenuBean selectedMenu;
    /**
     * Local undo history for this visit, seeded in onShow and cleared by hidePanel, and by
     * resetToneEdit when it commits.
     */
    private final StepStacker<ToneEditStep> stepStacker = new StepStacker<>();

    public ToneEditPanel(EditActivity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_edit_tone;
    }

    @Override
    protected void createPanelView() {
        // The panel spans the container's width at panelHeight and is pinned to the container's
        // bottom.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                panelHeight);
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        activity.getPanelContainer().addView(panelView, params);
    }

    @Override
    protected void onInflated() {
        super.onInflated();
        findViews();
        setupMenu();
        findSeekBars();
        if (editor != null && editor.getEffect() instanceof BodyEffect) {
            toneEditor = (BodyEffect) editor.getEffect();
        }
    }

    private void findViews() {
        // 拦截面板点击事件
        panelView.setOnClickListener(view -> {

        });

        menuRecycler = panelView.findViewById(R.id.rv_tone_menus);
        cancelButton = panelView.findViewById(R.id.iv_btn_cancel);
        doneButton = panelView.findViewById(R.id.iv_btn_done);
        cancelButton.setOnClickListener(view -> activity.backFromSubPanel());
        doneButton.setOnClickListener(view -> activity.doneSubPanel());
    }

    private void setupMenu() {
        menuBeans = MenuConfig.getToneMenus();
        menuAdapter = new MenuListAdapter();
        menuAdapter.setData(menuBeans);
        // Item width is screen width divided by 4.5, e.g. 1080 px gives 240 px, so four full items
        // and half of a fifth fit on screen.
        menuAdapter.setItemWidth((int) (ScreenUtils.getScreenWidth() / 4.5f));
        menuAdapter.setItemMarginDp(0);
        menuAdapter.setInterceptor(menuSelectListener);
        menuAdapter.setUsedAlwaysVisible(true);
        menuRecycler.setLayoutManager(new SmoothLinearLayoutManager(activity, SmoothLinearLayoutManager.HORIZONTAL));
        menuRecycler.setHasFixedSize(true);
        menuRecycler.setSpeed(0.5f);
        ((SimpleItemAnimator) menuRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        menuRecycler.setAdapter(menuAdapter);
    }

    private void findSeekBars() {
        primarySeekBar = activity.getAdjustSeekBar();
        secondarySeekBar = activity.getMultiAdjustSeekBar();
    }

    @Override
    protected void onShow() {
        super.onShow();
        setSeekBarsVisible(true);
        updateSeekBars();
        // The stored step is pushed before updateUndoRedo so that hasPrev and hasNext already
        // count it.
        restoreStoredStep();
        updateUndoRedo();
        selectDefaultMenu();
    }

    @Override
    public void onStepApplied(EditStep currentStep) {
        // Steps of other edit types are ignored; a null step passes this check and, while the
        // panel is hidden, clears the tone values.
        if (currentStep != null
                && currentStep.editType != 7) return;
        // While hidden, the activity's step is applied directly; while visible, the local history
        // moves forward and the passed step is not used.
        if (!isPanelVisible()) {
            applyStep((ToneEditStep) currentStep);
            refreshUi();
            return;
        }
        applyStep(stepStacker.next());
        refreshUi();
        updateUndoRedo();
    }

    @Override
    public void onStepChanged(EditStep currentStep, EditStep historyStep) {
        // While hidden, the filter rolls back to historyStep only for tone steps; a null
        // historyStep counts as valid and resets to no tone values.
        if (!isPanelVisible()) {
            boolean currentValid = currentStep != null
                    && currentStep.editType == 7;
            boolean historyValid = historyStep == null
                    || historyStep.editType == 7;
            if (currentValid & historyValid) {
                applyStep((ToneEditStep) historyStep);
                refreshUi();
            }
            return;
        }
        // While visible, the local history moves back one step instead.
        applyStep(stepStacker.prev());
        refreshUi();
        updateUndoRedo();
    }

    @Override
    public void hidePanel() {
        super.hidePanel();
        // Reverting to the activity's last stored tone step drops uncommitted slider changes
        // before the usage marks are recomputed.
        ToneEditStep storedStep = (ToneEditStep) activity.peekStep(7);
        applyStep(storedStep);
        refreshMenuUsage();
        stepStacker.clear(); // 取消时重置历史步骤
        EventLogger.logEvent3("manlook_android_video",
                "v_editparams_back", "1.0");
    }

    @Override
    public void onDestroy() {
        // Without an inflated view, menuBeans was never loaded, so there is nothing to report.
        if (!hasPanelView()) return;
        boolean edited = false;
        ToneEditInfo toneEditInfo = getToneEditInfo(false);
        if (toneEditInfo == null) return;
        for (MenuBean menuBean : menuBeans) {
            Float progress = toneEditInfo.toneProgress.get(menuBean.id);
            if (progress == null) continue;
            // Default is 0 for the zero-based ids and 0.5 for the rest; any value not
            // approximately equal to it counts as edited.
            final float initProgress = isZeroBased(menuBean.id)
                    ? 0f : 0.5f;
            if (GeometryUtils.isNotApproxEqual(progress, initProgress)) {
                EventLogger.logEvent3("manlook_android_video",
                        "v_savewith_editparams_" + menuBean.innerName, "1.0");
                edited = true;
            }
        }
        if (edited) {
            EventLogger.logEvent3("manlook_android_video",
                    "v_savewith_editparams", "1.0");
        }
    }

    @Override
    public void onTouch(MotionEvent e) {
        // Pressing shows the unfiltered original; lifting the finger restores the filtered view.
        if (toneEditor == null) return;
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            toneEditor.getToneFilter().setShowOriginal(true);
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            toneEditor.getToneFilter().setShowOriginal(false);
        }
    }

    @Override
    protected void onBeforeHide() {
        super.onBeforeHide();
        setSeekBarsVisible(false);
    }

    @Override
    public void onPanelHide() {
        super.onPanelHide();
        // Commits the working values to the activity first, then logs which menus end away from
        // their defaults.
        resetToneEdit();
        logDoneEvents();
    }

    private void resetToneEdit() {
        // Without a current local step, nothing is committed.
        ToneEditStep currentStep = stepStacker.getCurrent();
        if (currentStep != null) {
            // 如果有编辑，应用新的滤镜步骤
            ToneEditStep storedStep = (ToneEditStep) activity.peekStep(7);
            // A commit also happens when only the stored step had edits, so that returning every
            // value to its default replaces an earlier edited step; when neither step has edits,
            // nothing is pushed.
            if (hasToneEdits(currentStep.toneEditInfo)
                    || (storedStep != null && hasToneEdits(storedStep.toneEditInfo))) {
                stepStacker.clear();
                // A fresh copy keeps the committed step separate from the local history, which was
                // just cleared.
                ToneEditInfo resetInfo = currentStep.toneEditInfo.instanceCopy();
                ToneEditStep resetStep = new ToneEditStep(7, resetInfo);
                activity.pushStep(resetStep);
            }
        }
    }

    private void logDoneEvents() {
        // menuBeans is null when the view was never inflated; in that case neither the done event
        // nor the per-menu events fire.
        if (menuBeans == null) return;
        EventLogger.logEvent3("manlook_android_video",
                "v_editparams_done", "1.0");
        boolean edited = false;
        ToneEditInfo toneEditInfo = getToneEditInfo(false);
        if (toneEditInfo == null) return;
        for (MenuBean menuBean : menuBeans) {
            Float progress = toneEditInfo.toneProgress.get(menuBean.id);
            if (progress == null) continue;
            final float initProgress = isZeroBased(menuBean.id)
                    ? 0f : 0.5f;
            if (GeometryUtils.isNotApproxEqual(progress, initProgress)) {
                EventLogger.logEvent3("manlook_android_video",
                        "v_editparams_donewith_" + menuBean.innerName, "1.0");
                edited = true;
            }
        }
        if (edited) {
            EventLogger.logEvent3("manlook_android_video",
                    "v_editparams_donewithedit", "1.0");
            EventLogger.logEvent3("manlook_android_video",
                    "v_subpage_donewithedit", "1.0");
        }
    }

    /**
     * Returns true at the first non-null entry that is away from its default; e.g. id 1700 at 0.0
     * matches its default, but another id at 0.6 differs from 0.5 and makes this true.
     */
    private boolean hasToneEdits(ToneEditInfo toneEditInfo) {
        if (toneEditInfo == null) return false;
        for (Map.Entry<Integer, Float> entry : toneEditInfo.toneProgress.entrySet()) {
            if (entry.getValue() == null) continue;
            final float initProgress = isZeroBased(entry.getKey())
                    ? 0f : 0.5f;
            // 滤镜比例跟默认比例不相等，表示有编辑
            if (GeometryUtils.isNotApproxEqual(initProgress, entry.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Showing attaches the shared listener. Hiding also resets the primary track to the plain
     * drawable, because updateSeekBars may have set a special track for ids 1609 or 1702.
     */
    private void setSeekBarsVisible(boolean visible) {
        if (visible) {
            primarySeekBar.setVisibility(View.VISIBLE);
            secondarySeekBar.setVisibility(View.VISIBLE);
            primarySeekBar.setSeekBarListener(seekBarListener);
            secondarySeekBar.setSeekBarListener(seekBarListener);
        } else {
            primarySeekBar.setTrackDrawable(R.drawable.drawable_adjust_seek_bar);
            primarySeekBar.setVisibility(View.INVISIBLE);
            secondarySeekBar.setVisibility(View.INVISIBLE);
            primarySeekBar.setSeekBarListener(null);
            secondarySeekBar.setSeekBarListener(null);
        }
    }

    /**
     * Selecting a menu scrolls it into view, records it, logs the click and loads that id's value
     * into the bars.
     */
    private final SingleSelectAdapter.SelectInterceptor<MenuBean> menuSelectListener =
            (position, target, fromUser) -> {
                menuRecycler.smartShow(position);
                selectedMenu = target;
                EventLogger.logEvent3("manlook_android_video",
                        "v_editparams_click_" + target.innerName, "1.0");
                updateSeekBars(); // 选中不同滤镜时更新 seek bar
                return true;
            };

    /**
     * Ids 1609 and 1702 get their own track drawables; every other id uses the plain adjust track.
     */
    private int getTrackDrawable(int id) {
        if (id == 1609) {
            return R.drawable.drawable_temp_color_seek_bar;
        } else if (id == 1702) {
            return R.drawable.drawable_hue_color_seek_bar;
        } else {
            return R.drawable.drawable_adjust_seek_bar;
        }
    }

    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onTrackingStarted(AdjustSeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            updateProgress(selectedMenu, progress, seekBar.getMax());
            refreshMenuUsage();
        }

        @Override
        public void onTrackingStopped(AdjustSeekBar seekBar) {
            // When the drag ends, playback pauses, the final position is read again and one undo
            // step is pushed for the whole drag; nothing happens without an editor.
            if (editor == null) return;
            editor.pause();
            updateProgress(selectedMenu, seekBar.getProgress(), seekBar.getMax());
            pushToneStep();
        }
    };

    private void applyStep(ToneEditStep step) {
        // The filter gets the step's own info while the panel keeps a copy, so later writes in
        // updateProgress go to the copy and not to the stored step; a null step clears both.
        ToneEditInfo stepInfo = step != null ? step.toneEditInfo : null;
        toneEditInfo = stepInfo != null ? stepInfo.instanceCopy() : null;
        if (toneEditor != null) {
            toneEditor.getToneFilter().setToneEditInfo(stepInfo);
        }
    }

    private void updateSeekBars() {
        // With no selection both bars are hidden, even when the panel is not visible.
        if (selectedMenu == null) {
            secondarySeekBar.setVisibility(View.INVISIBLE);
            primarySeekBar.setVisibility(View.INVISIBLE);
            return;
        }
        if (!isPanelVisible()) return;
        ToneEditInfo toneEditInfo = getToneEditInfo(/* instantiate= */ false);
        Float progress = toneEditInfo != null
                ? toneEditInfo.toneProgress.get(selectedMenu.id) : null;
        // Zero-based ids use the secondary bar with progress = primary max × value, default 0.
        // Other ids use the primary bar with progress = absoluteMax × value − max, default 0.5;
        // e.g. with max 100 and absoluteMax 200, a value of 0.4 gives 80 − 100 = −20.
        if (isZeroBased(selectedMenu.id)) { // 正负为例外
            primarySeekBar.setVisibility(View.INVISIBLE);
            secondarySeekBar.setVisibility(View.VISIBLE);
            int filterProgress = (int) (primarySeekBar.getMax() * (progress != null ? progress : 0f));
            secondarySeekBar.setTrackDrawable(getTrackDrawable(selectedMenu.id));
            secondarySeekBar.setProgress(filterProgress);
        } else {
            primarySeekBar.setVisibility(View.VISIBLE);
            secondarySeekBar.setVisibility(View.INVISIBLE);
            int filterProgress = (int) (primarySeekBar.getAbsoluteMax() * (progress != null ? progress : 0.5f))
                    - primarySeekBar.getMax();
            primarySeekBar.setTrackDrawable(getTrackDrawable(selectedMenu.id));
            primarySeekBar.setProgress(filterProgress);
        }
    }

    private void updateUndoRedo() {
        // The undo and redo buttons follow whether the local history has an earlier or a later
        // step.
        activity.setUndoRedoEnabled(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    private void updateProgress(MenuBean menu, int progress, int max) {
        // Without a selected menu or an editor, the change is dropped.
        if (menu == null || editor == null) return;
        float percent;
        // This reverses updateSeekBars: a zero-based progress of 30 of max 100 stores 0.3;
        // otherwise (−20 + 100) / 200 stores 0.4, and progress 0 stores 0.5.
        if (isZeroBased(menu.id)) {
            percent = 1f * progress / max;
        } else {
            percent = 1f * (progress + max) / (max * 2);
        }
        // The working info is created on the first write, so a drag works even when no step has
        // been applied yet.
        ToneEditInfo toneEditInfo = getToneEditInfo(/* instantiate= */ true);
        toneEditInfo.toneProgress.put(menu.id, percent);
        if (toneEditor != null) {
            toneEditor.getToneFilter().setToneEditInfo(toneEditInfo);
        }
    }

    private void refreshMenuUsage() {
        // Each menu is marked used only if its value exists and differs from its default; the
        // whole list is then redrawn.
        ToneEditInfo toneEditInfo = getToneEditInfo(/* instantiate= */ false);
        for (MenuBean menuBean : menuBeans) {
            if (toneEditInfo == null) {
                menuBean.used = false;
                continue;
            }
            Float filterProgress = toneEditInfo.toneProgress.get(menuBean.id);
            if (filterProgress == null) {
                menuBean.used = false;
                continue;
            }
            final float initProgress = isZeroBased(menuBean.id)
                    ? 0f : 0.5f;
            menuBean.used = GeometryUtils.isNotApproxEqual(
                    filterProgress, initProgress);
        }
        menuAdapter.notifyDataSetChanged();
    }

    private void pushToneStep() {
        ToneEditInfo toneEditInfo = getToneEditInfo(/* instantiate= */ false);
        // Without working info there is nothing to snapshot; the copy keeps the pushed step apart
        // from later drags, which keep writing into the working info.
        if (toneEditInfo == null) return;
        ToneEditInfo instanceCopy = toneEditInfo.instanceCopy();
        ToneEditStep instance = new ToneEditStep(7, instanceCopy);
        stepStacker.push(instance);
        updateUndoRedo();
    }

    private void restoreStoredStep() {
        // Seeds the local history with the activity's stored tone step, which may be null.
        ToneEditStep toneStep = (ToneEditStep) activity.peekStep(7);
        stepStacker.push(toneStep);
    }

    private void refreshUi() {
        updateSeekBars();
        refreshMenuUsage();
    }

    private boolean isZeroBased(int menuId) {
        // These three ids store progress divided by max with a default of 0 on the secondary bar;
        // every other id is centred on a default of 0.5.
        return menuId == 1700
                || menuId == 1704
                || menuId == 1705;
    }

    private void selectDefaultMenu() {
        // The adapter is asked to select item 0 only when nothing is selected, so an earlier
        // choice survives hiding and showing again.
        if (selectedMenu == null) {
            menuAdapter.callSelectPosition(0);
        }
    }

    private ToneEditInfo getToneEditInfo(boolean instantiate) {
        // Readers pass false and must handle null; only updateProgress passes true to create the
        // instance.
        if (toneEditInfo == null && instantiate) {
            toneEditInfo = new ToneEditInfo();
        }
        return toneEditInfo;
    }
}
