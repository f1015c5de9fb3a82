/*
 * Drives a stretch editing panel over the video preview. A full-size ManualAdjustView overlay lets
 * the user place a band and up to three manual circles, a shared seek bar sets the stretch scale,
 * and the menu toggles direction, auto protection and manual circles. The working
 * FreeStretchEditInfo is mirrored into the vertical, autoProtectOn and manualMode fields and
 * published to SegmentPool. Each committed change becomes a single whole-video edit-type-37 step
 * on a local StepStacker, and undo/redo callbacks walk that stack while the panel is visible. When
 * the panel hides, the latest local step is pushed to the activity only if it differs from the
 * activity's current type-37 step.
 */
package com.calvinia.muscle.editor.activity.tone;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.adapter.MenuAdapter;
import com.calvinia.muscle.editor.adapter.MenuListAdapter;
import com.calvinia.muscle.editor.adapter.SingleSelectAdapter;
import com.calvinia.muscle.editor.agreement.MenuConfig;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.detectdata.DetectPointUtils;
import com.calvinia.muscle.editor.detect2.PortraitDetector;
import com.calvinia.muscle.editor.manager.CustomDataSettings;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.beauty.PreviewEffect;
import com.calvinia.muscle.editor.model.EditSegment;
import com.calvinia.muscle.editor.model.EditStep;
import com.calvinia.muscle.editor.model.FreeStretchEditInfo;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.model.SegmentStep;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.util.BitmapUtils;
import com.calvinia.muscle.editor.util.FaceLandmarks;
import com.calvinia.muscle.editor.util.FrameRateLimiter;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.manualadjust.ManualAdjustView;

import java.util.ArrayList;
import java.util.List;

/**
 * 拉伸面板
 */
public class EditFreeStretchPanel extends GuidedPanel {
    
    /**
     * Also used by the tutorial button set up in initViews.
     */
    public Tutorials getTutorialType() {
        return Tutorials.TALLER;
    }
    
    /**
     * Written into FreeStretchEditInfo.isVertical by writeToInfo and pushed to the overlay by
     * setVertical.
     */
    private boolean vertical;
    private boolean autoProtectOn;
    /**
     * Counts manual circles added through cycleManualMode: 0 means none, and it steps 1, 2, 3,
     * then back to 0.
     */
    private int manualMode;
    TextView protectTipView;
    
    /**
     * Set only after a detection callback succeeds while the overlay exists, so
     * markAutoCircleShown acts once.
     */
    private boolean autoCircleShown;
    
    private MenuListAdapter menuAdapter;
    private List<MenuBean> menuBeans = new ArrayList<>(4);
    
    /**
     * Working copy of the edit. createDefaultInfo and applyStep replace it and publish the new
     * object to SegmentPool, so in-place edits here are what the renderer sees on resetEditor.
     */
    private FreeStretchEditInfo editInfo; // 当前的调整信息
    /**
     * Local undo stack for one panel session. pushInitialStep puts the activity's current type-37
     * step at its base, pushStretchStep adds later entries, and restoreCurrentStep and hidePanel
     * clear it.
     */
    private StepStacker<SegmentStep<FreeStretchEditInfo>> editStack = new StepStacker<>();
    
    /**
     * Passed to activity.updateMenuUsed and returned by canGoBack; refreshAdjustedState sets it to
     * false.
     */
    private boolean refreshPending;
    /**
     * Once any face point array has been read, checkBodyDetect stops doing work.
     */
    private boolean bodyDetected; // 是否已经检测到身体
    
    public EditFreeStretchPanel(EditActivity activity) {
        super(activity);
    }
    
    @Override
    protected int getLayoutId() {
        return R.layout.panel_edit_free_stretch;
    }
    
    @Override
    protected void onInflated() {
        // Order matters: initViews fetches the views the later steps use. createDefaultInfo runs
        // before initStretchView, so its writeToInfo call is a no-op and the default band values
        // stay.
        initViews();
        createDefaultInfo();
        initMenuList();
        initStretchView();
        initSeekBar();
    }
    
    SmartRecyclerView menuRecyclerView;
    AdjustSeekBar seekBar;
    FrameLayout stretchContainer;
    private ManualAdjustView stretchView;
    /**
     * Starts at 0; syncSeekBarProgress later sets the real value from editInfo.scale.
     */
    private void initSeekBar() {
        seekBar.setProgress(0);
        seekBar.setSeekBarListener(seekBarListener);
    }
    
    ImageView cancelButton;
    ImageView doneButton;
    private void initViews() {
        panelView.setClickable(false);
        
        // The seek bar and overlay container belong to the activity, not the panel layout, so
        // setSeekBarEnabled detaches the listener on hide to stop the shared bar driving this
        // panel.
        seekBar = activity.getAdjustSeekBar();
        stretchContainer = activity.getOverlayLayout();
        
        menuRecyclerView = panelView.findViewById(R.id.rv_free_stretch_menus);
        protectTipView = panelView.findViewById(R.id.tv_free_stretch_protect_tip);
        cancelButton = panelView.findViewById(R.id.iv_btn_cancel);
        doneButton = panelView.findViewById(R.id.iv_btn_done);
        
        cancelButton.setOnClickListener((View.OnClickListener) v -> activity.backFromSubPanel());
        doneButton.setOnClickListener((View.OnClickListener) v -> activity.doneSubPanel());

        panelView.findViewById(R.id.iv_btn_tutorial).setOnClickListener(v -> activity.openTutorial(getTutorialType(), "Stretch"));
    }
    
    private void refreshMenu() {
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }
    
    private void initMenuList() {
        menuBeans.clear();
        MenuConfig.addStretchMenus(menuBeans);
        menuAdapter = new MenuAdapter();
        menuAdapter.setShowPro(true);
        // Splits the screen width evenly among the menus; for example, 1080 px across 3 items
        // gives 360 each. addStretchMenus must add at least one item, because integer division by
        // zero throws.
        menuAdapter.setItemWidth(ScreenUtils.getScreenWidth() / menuBeans.size());
        menuAdapter.setItemMarginDp(0);
        menuAdapter.setData(menuBeans);
        if (menuBeans.size() > 0) {
            menuAdapter.select(menuBeans.get(0));
        }
        menuAdapter.setInterceptor(menuClickListener);
        menuRecyclerView.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) menuRecyclerView.getItemAnimator();
        // With change animations off, the notifyItemChanged and notifyDataSetChanged calls after
        // icon swaps redraw items in place without a cross-fade.
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }
        menuRecyclerView.setAdapter(menuAdapter);
    }
    
    /**
     * Maps menu ids 3000, 3001 and 3002 to the direction, auto-protect and manual-circle toggles
     * and ignores any other id. It returns true for every bean.
     */
    private final SingleSelectAdapter.SelectInterceptor<MenuBean> menuClickListener = (position, bean, fromUser) -> {
        if (bean != null) {
            switch (bean.id) {
                case 3000: // 方向
                    toggleVertical();
                    break;
                case 3001: // 自动保护
                    toggleAutoProtect();
                    break;
                case 3002: // 手动保护
                    cycleManualMode();
                    break;
                default:
                    break;
            }
        }
        return true;
    };
    
    /**
     * 开关自动保护
     */
    private void toggleAutoProtect() {
        // Without an editInfo only the flag and icon change. With one, the view state is saved,
        // the preview re-rendered and a step recorded.
        setAutoProtect(!autoProtectOn);
        if (editInfo != null) {
            saveEditInfo();
            resetEditor();
            pushStretchStep();
        }
        // show then hide
        showAutoCircleHint();
    }

    private void toggleVertical() {
        // saveEditInfo returns at once on a null editInfo, so only the step push needs its own
        // guard here.
        setVertical(!vertical);
        saveEditInfo();
        resetEditor();
        if (editInfo != null) {
            pushStretchStep();
        }
    }
    
    /**
     * 手动调整方式切换
     */
    private void cycleManualMode() {
        // Manual-circle state machine. Each advance happens only when the view reports it could
        // add a circle, otherwise the mode stays. Mode 3 clears all circles and returns to 0.
        if (stretchView == null) {
            return;
        }
        boolean bodyLocked = false;
        switch (manualMode) {
            case 0:
                if (stretchView.addCenterCircle()) {
                    setManualMode(1);
                } else {
                    // Only the first circle gets feedback when there is no room; failures in modes
                    // 1 and 2 are silent.
                    activity.showToastDefault(true, activity.getString(R.string.free_stretch_no_space_for_manual));
                }
                break;
            case 1:
                if (stretchView.addNeighborCircle()) {
                    setManualMode(2);
                }
                break;
            case 2:
                if (stretchView.addOppositeNeighborCircle()) {
                    setManualMode(3);
                }
                break;
            case 3:
                setManualMode(0);
                stretchView.clearCircles(true);
                // Clearing still saves the emptied circles into editInfo, but no undo step is
                // pushed for this transition.
                bodyLocked = true;
                break;
        }
        saveEditInfo();
        if (editInfo != null && !bodyLocked) {
            pushStretchStep();
        }
    }
    
    private void restoreCurrentStep() {
        // Takes the newest local step before clearing. It is handed to the activity only when it
        // is not the activity's own latest type-37 step, so an untouched session, or one undone
        // back to its base, adds nothing.
        EditStep currentStep = editStack.peekCurrent();
        editStack.clear(); // void prev steps
        if (currentStep != null && currentStep != activity.peekStep(37)) {
            // have extra steps need to be removed
            activity.pushStep(currentStep);
        }
    }
    
    /**
     * 保存当前滑卡的状态
     */
    private void pushStretchStep() {
        // With a null editInfo the step carries an empty segment list, which applyStep treats as
        // "keep the current info".
        List<EditSegment<FreeStretchEditInfo>> editSegments = new ArrayList<>();
        if (editInfo != null) {
            EditSegment<FreeStretchEditInfo> segment = new EditSegment<>();
            segment.startTime = 0L;
            // One segment from 0 to the full duration, so the stretch applies to every frame.
            segment.endTime = editor.getDuration();
            // The step owns a copy, so later in-place edits to editInfo cannot change recorded
            // history.
            segment.editInfo = editInfo.instanceCopy();
            editSegments.add(segment);
        }
        // Falls back to 37 when the menu has no selection.
        int menuId = 37;
        if (menuAdapter != null && menuAdapter.getSelected() != null) {
            menuId = menuAdapter.getSelected().id;
        }
        SegmentStep<FreeStretchEditInfo> step = new SegmentStep<>(37, menuId, editSegments, 0);
        editStack.push(step);
        updateUndoRedo();
    }
    
    private void applyStep(SegmentStep<FreeStretchEditInfo> step) {
        // Three cases: a step with segments gives a fresh copy of its first segment's info, a null
        // step rebuilds the defaults, and a step without segments leaves editInfo unchanged.
        if (step != null && step.segments != null && step.segments.size() > 0) {
            editInfo = step.segments.get(0).editInfo.instanceCopy();
            SegmentPool.getInstance().setFreeStretchEditInfo(editInfo);
        } else {
            if (step == null) { // no initial step
                createDefaultInfo();
            }
        }
        // While the panel is visible this forces the renderer's adjusted flag on; otherwise it
        // follows editInfo.adjusted().
        updateAdjustedFlag(isPanelVisible());
        resetEditor();
    }
    
    private boolean refreshAdjustedState() {
        boolean adjusted = false;
        refreshPending = false;
        // Requires a non-null editInfo and at least one menu bean. The first bean's used flag
        // tracks whether the edit has any effect.
        MenuBean bodyBean = menuBeans.get(0);
        bodyBean.used = false;
        if (editInfo.adjusted()) {
            adjusted = true;
            bodyBean.used = true;
        }
        return adjusted;
    }
    
    /**
     * editInfo -> views
     */
    private void loadEditInfo() {
        if (editInfo == null || stretchView == null) {
            return;
        }
        setVertical(editInfo.isVertical);
        setAutoProtect(editInfo.autoProtectOpen);
        // Manual circles travel as parallel lists of centers and radii, filled from editInfo and
        // handed to the overlay together.
        ArrayList<PointF> centers = new ArrayList<>();
        ArrayList<Float> radii = new ArrayList<>();
        editInfo.getManualCenters(centers);
        editInfo.getManualRadii(radii);
        stretchView.setManualCircles(centers, radii);
        // The band is stored normalized, as produced by getLineNormalizeRectF in writeToInfo, for
        // example the defaults 0.55 to 0.85 vertically.
        RectF rectF = new RectF(editInfo.left, editInfo.top, editInfo.right, editInfo.bottom);
        stretchView.setRectInCrop(rectF);
    }

    /**
     * 刷新stretchView的可见性
     */
    private void refreshViewVisibility() {
        if (stretchView == null) {
            return;
        }
        // The overlay is also hidden while the activity is busy, even if the panel is visible.
        if (!isPanelVisible() || activity.isBusy()) {
            stretchView.setVisibility(View.GONE);
        } else {
            stretchView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * views -> editInfo
     */
    private void saveEditInfo() {
        if (editInfo == null) {
            return;
        }
        writeToInfo(editInfo);
    }
    
    /**
     * 将views的信息填充进一个info
     */
    private void writeToInfo(FreeStretchEditInfo info) {
        // Nothing is written until initStretchView has created the overlay.
        if (stretchView == null) {
            return;
        }
        // Flags come from the panel fields, not the view, so those fields must be current before
        // saving; the band and circles are read from the overlay.
        info.isVertical = vertical;
        info.autoProtectOpen = autoProtectOn;
        info.manualMode = manualMode;
        RectF rect = stretchView.getLineNormalizeRectF();
        info.left = rect.left;
        info.right = rect.right;
        info.top = rect.top;
        info.bottom = rect.bottom;
        info.updateManualCircles(stretchView.getManualCenters(), stretchView.getManualRadiis());
    }
    
    /**
     * editInfo -> views
     */
    private void readFromInfo() {
        if (editInfo != null) {
            // The setters are then called with the same values so the overlay, the menu icons and
            // the tip view follow the restored state.
            this.vertical = editInfo.isVertical;
            this.autoProtectOn = editInfo.autoProtectOpen;
            this.manualMode = editInfo.manualMode;
            // 通过set方法保持view状态同步
            setVertical(vertical);
            setAutoProtect(autoProtectOn);
            setManualMode(manualMode);
        }
    }
    
    public void setVertical(boolean vertical) {
        this.vertical = vertical;
        if (stretchView != null) {
            stretchView.setVertical(vertical);
        }
        if (menuBeans.size() != 4) {
            return;
        }
        MenuBean bean = menuBeans.get(0);
        if (bean == null) {
            return;
        }
        bean.iconId = this.vertical ? R.drawable.stretch_icon_direction_un_down : R.drawable.stretch_icon_direction_right_left;
        refreshMenu();
    }
    
    private void setAutoProtect(boolean protect) {
        this.autoProtectOn = protect;
        updateAutoIcon();
        if (stretchView != null) {
            stretchView.setAutoOn(protect);
        }
    }
    
    private void setManualMode(int manualMode) {
        this.manualMode = manualMode;
        
        boolean show = manualMode != 0;
        // INVISIBLE rather than GONE keeps the tip's layout space when no manual circle is active.
        protectTipView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        
        if (menuBeans.size() != 2) {
            return;
        }
        MenuBean bean = menuBeans.get(1);
        if (bean == null) {
            return;
        }
        switch (manualMode) {
            case 0:
                bean.iconId = R.drawable.stretch_manual_close;
                bean.name = getString2(R.string.menu_free_stretch_manual);
                refreshMenu();
                break;
            case 1:
                bean.iconId = R.drawable.tall_icon_1head;
                bean.name = getString2(R.string.menu_free_stretch_manual_one);
                refreshMenu();
                break;
            case 2:
                bean.iconId = R.drawable.tall_icon_2head;
                bean.name = getString2(R.string.menu_free_stretch_manual_two);
                refreshMenu();
                break;
            case 3:
                bean.iconId = R.drawable.tall_icon_3head;
                bean.name = getString2(R.string.menu_free_stretch_manual_three);
                refreshMenu();
                break;
        }
    }
    
    @Override
    protected void onShow() {
        // Order matters: detection is requested asynchronously first, then editInfo is loaded into
        // the views, and the initial step is pushed before updateUndoRedo so the stack base exists
        // when the buttons are enabled.
        super.onShow();
        setSeekBarEnabled(true);
        setStretchViewVisible(true);
        captureAndDetect(this::markAutoCircleShown);
        reloadFromEdit();
        checkBodyDetect();
        pushInitialStep();
        updateUndoRedo();
        refreshPanelState(true);
        updateAdjustedFlag(true);
        reportPageView(true);
    }
    
    private void setSeekBarEnabled(boolean enabled) {
        if (enabled) {
            seekBar.setVisibility(View.VISIBLE);
            // Reattached on every show because hiding sets the listener to null.
            seekBar.setSeekBarListener(seekBarListener);
        } else {
            seekBar.setVisibility(View.INVISIBLE);
            seekBar.setSeekBarListener(null);
        }
    }
    
    private void setStretchViewVisible(boolean show) {
        if (stretchView != null) {
            stretchView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
    
    private void markAutoCircleShown() {
        if (autoCircleShown) {
            return;
        }
        if (stretchView != null) {
            // not shown, set flag
            autoCircleShown = true;
        }
    }
    
    private void pushInitialStep() {
        // Whatever the activity holds as its current type-37 step becomes the base that undo
        // returns to; applyStep treats a null base as "rebuild defaults".
        SegmentStep<FreeStretchEditInfo> step = (SegmentStep<FreeStretchEditInfo>) activity.peekStep(37);
        // push init step
        editStack.push(step);
    }
    
    private void showAutoCircleHint() {
        if (!autoProtectOn) {
            return;
        }
        // Runs a fresh detection, then shows the auto-protect circles only briefly, clearing them
        // after a delay of 300 on the main thread.
        captureAndDetect(() -> {
            if (stretchView != null) {
                stretchView.setShowAutoCircle(true);
                ThreadUtils.runOnMainDelayed(() -> stretchView.setShowAutoCircle(false), 300);
            }
        });
    }
    
    /**
     * 主动触发自动识别的修图页icon变化
     */
    private void updateAutoIcon() {
        // Changes only the first menu bean's icon to reflect the auto-protect state.
        MenuBean bodyBean = getFirstMenuBean();
        if (bodyBean == null) {
            return;
        }
        if (autoProtectOn) {
            bodyBean.iconId = R.drawable.tall_icon_auto_on;
        } else {
            bodyBean.iconId = R.drawable.tall_icon_auto_off;
        }
        refreshMenu();
    }
    
    /**
     * editInfo -> views
     * reload slider
     */
    private void reloadFromEdit() {
        // Fields and views are synced from editInfo before loadEditInfo applies the band and
        // circles.
        readFromInfo();
        syncSeekBarProgress();
        refreshPanelState(false);
        loadEditInfo();
    }
    
    private void syncSeekBarProgress() {
        int progress = 0;
        if (editInfo != null) {
            // Scale is stored as a fraction of the bar's maximum; for example, scale 0.4 with max
            // 100 gives progress 40, and applyScale reverses it.
            progress = (int) (editInfo.scale * seekBar.getMax());
        }
        seekBar.setProgress(progress);
    }
    
    private void refreshPanelState(boolean menuChanged) {
        boolean hasFree = refreshAdjustedState();
        activity.updateMenuUsed(39, hasFree, refreshPending);
        if (menuAdapter != null) {
            // Only item 0 is refreshed because refreshAdjustedState changes only that bean's used
            // flag.
            menuAdapter.notifyItemChanged(0);
        }
    }
    
    private void updateUndoRedo() {
        activity.setUndoRedoEnabled(editStack.hasPrev(), editStack.hasNext());
    }
    
    /**
     * 检测人体数据
     */
    private void checkBodyDetect() {
        if (bodyDetected) {
            return;
        }
        // A first value of 0 counts as no body, which turns auto protection off unless the
        // activity is busy. Any non-null array stops later checks; a null array leaves detection
        // pending for the next paused frame.
        float[] fp = DetectPointUtils.getFacePointsNearby(0);
        boolean noBody = false;
        if (fp != null && fp[0] == 0) {
            noBody = true;
        }
        if (noBody && !activity.isBusy()) {
            setAutoProtect(false);
        }
        if (fp != null) {
            bodyDetected = true;
        }
    }
    
    /**
     * 调整效果
     */
    private void applyScale(AdjustSeekBar bar, int progress) {
        if (editInfo == null || editor == null) {
            return;
        }
        // Float division maps progress to 0..1; for example, 25 of max 50 gives 0.5. The effect is
        // re-rendered live without pushing a step.
        editInfo.scale = progress * 1.0f / bar.getMax();
        resetEditor();
    }
    
    private void updateAdjustedFlag(boolean adjusted) {
        if (adjusted) {
            layer.getRenderer().setAdjusted(true);
        } else {
            boolean adjusted2 = editInfo.adjusted();
            layer.getRenderer().setAdjusted(adjusted2);
        }
    }
    
    /**
     * Reads the current preview frame and runs landmark detection on a worker thread. Width and
     * height are taken before the bitmap is recycled, because normalization needs them. Results go
     * to the overlay on the main thread.
     */
    private void captureAndDetect(Runnable run) {
        if (stretchView == null) {
            return;
        }
        layer.getEffect().requestRead(null, new PreviewEffect.Callback() {
            @Override
            protected void onBitmapReady(Bitmap bitmap) {
                ThreadUtils.runOnWorker(() -> {
                    if (bitmap == null || bitmap.isRecycled()) {
                        Log.e("EditFreeStretchPanel", "onCaptured: invalid bitmap");
                        return;
                    }
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    float[] points = PortraitDetector.getInstance().detectFaceLandmarks(bitmap);
                    BitmapUtils.recycleBitmap(bitmap);
                    // A null result, a first value below 1, or fewer than 212 values clears the
                    // auto circles, and the callback is then not run.
                    if (points == null || points[0] < 1 || points.length < 212) {
                        ThreadUtils.runOnMain(() -> {
                            if (stretchView != null) {
                                stretchView.setAutoCircleRectFs(null);
                            }
                        });
                        return;
                    }
                    // Points are normalized to the frame size, then sorted, before FaceLandmarks
                    // turns them into the scaled rects the overlay draws.
                    points = DetectPointUtils.normalizePoints(points, width, height);
                    points = DetectPointUtils.sortFacePoints(points);
                    RectF[] rectFs = FaceLandmarks.getScaledRects(points);
                    ThreadUtils.runOnMain(() -> {
                        if (stretchView != null) {
                            stretchView.setAutoCircleRectFs(rectFs);
                        }
                        // The callback runs only after the rects are applied, so callers can rely
                        // on up-to-date auto circles.
                        if (run != null) {
                            run.run();
                        }
                    });
                });
            }
        });
    }
    
    /**
     * Always logs the done event; the two "with edit" events are logged only when the stored info
     * is adjusted.
     */
    private void reportEditDone() {
        EventLogger.logEvent("manlook_android_video", "v_body_height_done", "1.0");
        FreeStretchEditInfo endStretchInfo = SegmentPool.getInstance().getFreeStretchEditInfo();
        int[] arr = new int[CustomDataSettings.maxBody];
        boolean hasEdit = false;
        if (endStretchInfo.adjusted()) {
            hasEdit = true;
            if (endStretchInfo.autoOn()) {
                autoProtectOn = true;
            }
        }
        
        arr[endStretchInfo.targetIndex] ++;
        
        if (hasEdit) {
            EventLogger.logEvent("manlook_android_video", "v_subpage_donewithedit", "1.0");
            EventLogger.logEvent("manlook_android_video", "v_body_height_donewithedit", "1.0");
        }
    }
    
    @Override
    public void onTouch(MotionEvent event) {
        if (layer == null) {
            return;
        }
        // The overlay hides while a finger is down so the preview is seen unobstructed; other
        // actions, such as cancel, change nothing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setStretchViewVisible(false);
            layer.getRenderer().setTouching(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!activity.isBusy()) {
                setStretchViewVisible(true);
            }
            layer.getRenderer().setTouching(false);
        }
    }
    
    @Override
    public void onDone() {
        // isHidden is checked again inside the posted task because the panel can hide before it
        // runs.
        if (isHidden()) {
            return;
        }
        ThreadUtils.runOnMain(() -> {
            if (isHidden()) {
                return;
            }
            updateAutoIcon();
            refreshViewVisibility();
        });
    }
    
    @Override
    public void onPlayback(long startTime, long endTime, long newTime,
      long videoTotalTime) {}
    
    @Override
    public void onTime(long time) {
        if (isHidden()) {
            return;
        }
        ThreadUtils.runOnMain(() -> {
            if (isHidden()) {
                return;
            }
            refreshViewVisibility();
        });
    }
    
    @Override
    public void onTimeChanged(long time) {
        if (isHidden()) {
        }
    }
    
    @Override
    public void onFrame(long time, int frameIndex) {
        // Body detection is retried only on paused frames while the panel is visible.
        if (editor != null && !editor.isPlaying() && isPanelVisible()) {
            checkBodyDetect();
        }
    }
    
    @Override
    public void onStepChanged(EditStep from, EditStep to) {
        // While visible, any step change is treated as undo: from and to are ignored and the local
        // stack moves back one entry. While hidden, only a change between type-37 steps, or to
        // none, is applied.
        if (isPanelVisible()) {
            applyStep(editStack.prev());
            updateUndoRedo();
            refreshPanelState(false);
            reloadFromEdit();
        } else {
            if (from != null && from.editType == 37 &&
              (to == null || to.editType == 37)) {
                applyStep((SegmentStep<FreeStretchEditInfo>) to);
                refreshPanelState(false);
            }
        }
    }
    
    @Override
    public void onStepApplied(EditStep step) {
        // While visible, a null or type-37 step is treated as redo on the local stack; while
        // hidden, the step itself is applied.
        if (step == null || step.editType == 37) {
            if (isPanelVisible()) {
                applyStep(editStack.next());
                updateUndoRedo();
                refreshPanelState(false);
                reloadFromEdit();
            } else {
                applyStep((SegmentStep<FreeStretchEditInfo>) step);
                refreshPanelState(false);
            }
        }
    }
    
    @Override
    public void onEditChanged() {
    
    }
    
    @Override
    public void onResume() {
        if (!hasPanelView()) {
            return;
        }
        refreshPanelState(false);
    }
    
    @Override
    public void onDestroy() {
        if (!hasPanelView()) {
            return;
        }
        // Logs the save event only when the edit stored in SegmentPool is adjusted.
        FreeStretchEditInfo endStretchInfo = SegmentPool.getInstance().getFreeStretchEditInfo();
        int[] arr = new int[CustomDataSettings.maxBody];
        boolean hasEdit = false;
        if (endStretchInfo.adjusted()) {
            hasEdit = true;
            if (endStretchInfo.autoOn()) {
                autoProtectOn = true;
            }
        }
        
        arr[endStretchInfo.targetIndex] ++;
        
        if (hasEdit) {
            EventLogger.logEvent("manlook_android_video", "v_savewith_body_height", "1.0");
        }
    }
    
    @Override
    public void hidePanel() {
        super.hidePanel();
        // Reverts editInfo to the activity's current type-37 step and drops the local history.
        SegmentStep<FreeStretchEditInfo> step = (SegmentStep<FreeStretchEditInfo>) activity.peekStep(37);
        applyStep(step);
        refreshPanelState(false);
        editStack.clear(); // void prev steps
        // report
        EventLogger.logEvent("manlook_android_video", "v_body_height_back", "1.0");
    }
    
    @Override
    protected void onBeforeHide() {
        super.onBeforeHide();
        // Detaching the seek bar and forcing a real adjusted flag happen before the panel finishes
        // hiding.
        setSeekBarEnabled(false);
        refreshViewVisibility();
        updateAdjustedFlag(false);
    }
    
    @Override
    public void onPanelHide() {
        super.onPanelHide();
        // Commits the newest local step to the activity before the done events are logged.
        restoreCurrentStep();
        reportEditDone();
    }
    
    @Override
    public boolean canGoBack() {
        return refreshPending;
    }
    
    @Override
    public boolean canShow() {
        return false;
    }
    
    @Override
    protected void createPanelView() {
        // -1 is MATCH_PARENT width; bottomToBottom 0 is the parent id, so the panel is pinned to
        // the container's bottom at panelHeight.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(-1, panelHeight);
        params.bottomToBottom = 0;
        activity.getPanelContainer().addView(panelView, params);
    }
    
    private void createDefaultInfo() {
        editInfo = new FreeStretchEditInfo();
        // Default band covers 0.55 to 0.85 of the height. writeToInfo keeps it unless the overlay
        // already exists, because it then overwrites the band from the view.
        editInfo.top = 0.55f;
        editInfo.bottom = 0.85f;
        writeToInfo(editInfo);
        SegmentPool.getInstance().setFreeStretchEditInfo(editInfo); // 暂存到segmentPool
    }
    
    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onTrackingStopped(AdjustSeekBar bar) {
            // Re-shows the overlay, resets the bar when there is no info, and records a step only
            // if the progress actually moved during the drag.
            activity.setAdjusting(false);
            setStretchViewVisible(true);
            if (editInfo == null) {
                bar.setProgressInternal(0, false);
                return;
            }
            applyScale(bar, bar.getProgress());
            refreshPanelState(false);
            if (bar.hasProgressChanged()) {
                pushStretchStep();
            }
        }
        
        @Override
        public void onProgressChanged(AdjustSeekBar bar, int progress, boolean tracking) {
            applyScale(bar, progress);
        }
        
        @Override
        public void onTrackingStarted(AdjustSeekBar bar) {
            // The overlay is hidden during the drag, and playback stops whenever either an edit
            // info or an editor exists.
            activity.setAdjusting(true);
            setStretchViewVisible(false);
            if (editInfo != null) {
                activity.stopPlayback();
            } else if (editor != null) {
                activity.stopPlayback();
            }
        }
    };
    
    private final ManualAdjustView.ControlListener stretchControlListener = new ManualAdjustView.ControlListener() {
        @Override
        public void onDragStart() {
            activity.setAdjusting(true);
        }
        
        @Override
        public void onDragging() {
            // When FrameRateLimiter.alternateA() returns true this drag update is skipped,
            // thinning saves and re-renders during a drag.
            if (FrameRateLimiter.alternateA()) {
                return;
            }
            saveEditInfo();
            resetEditor();
        }
        
        @Override
        public void onDragEnd() {
            activity.setAdjusting(false);
            // A drag that leaves the edit without effect saves nothing and pushes no step.
            if (editInfo == null || !editInfo.adjusted()) {
                return;
            }
            saveEditInfo();
            resetEditor();
            pushStretchStep();
        }
    };
    
    private MenuBean getFirstMenuBean() {
        if (menuBeans.size() != 2) {
            return null;
        }
        return menuBeans.get(0);
    }
    
    private void initStretchView() {
        // Built once. It is added hidden and full size to the shared overlay, and its bounds come
        // from the container's size at this moment and the preview size.
        if (stretchView != null) {
            return;
        }
        stretchView = new ManualAdjustView(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        stretchView.setVisibility(View.GONE);
        stretchContainer.addView(stretchView, params);
        Size imSize = activity.getPreviewSize();
        stretchView.setImage(false);
        stretchView.setShowAutoCircleWhenTouch(false);
        stretchView.setViewBounds(stretchContainer.getWidth(), stretchContainer.getHeight(), imSize.getWidth(), imSize.getHeight());
        stretchView.setControlListener(stretchControlListener);
    }
}
