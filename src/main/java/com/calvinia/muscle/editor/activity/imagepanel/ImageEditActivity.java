/*
 * Runs the photo editing screen. It reads the media and feature intent from the launching Intent,
 * builds two menu rows, a map of editing panels keyed by menu id and two panel hosts, then starts
 * an ImagePreviewController that loads the image in the background. When the preview listener
 * reports the image loaded, the hosts and panels are bound to the controller and the first menu is
 * selected. When it reports ready, the renderer strength is set and the layout is fitted to the
 * surface. Gestures move an ImageTransformer whose mapped points are pushed into the renderer. A
 * shared RoundStep stack serves undo and redo whenever no panel is open; an open panel handles
 * undo, redo, back and contrast touches itself.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Size;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.collection.ArrayMap;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.calvinia.muscle.editor.activity.AlbumActivity;
import com.calvinia.muscle.editor.activity.BillingActivity;
import com.calvinia.muscle.editor.activity.RedirectActivity;
import com.calvinia.muscle.editor.activity.TutorialActivity;
import com.calvinia.muscle.editor.adapter.MenuListAdapter;
import com.calvinia.muscle.editor.agreement.ActivityStack;
import com.calvinia.muscle.editor.agreement.MenuFactory;
import com.calvinia.muscle.editor.agreement.SelectedFaceCache;
import com.calvinia.muscle.editor.bean.FeatureIntent;
import com.calvinia.muscle.editor.bean.ImageEditMedia;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.TutorialBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.binding.ActivityImageEditBinding;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.dialog.ConfirmDialog2;
import com.calvinia.muscle.editor.dialog.LoadingDialog2;
import com.calvinia.muscle.editor.dialog.TutorialDialog;
import com.calvinia.muscle.editor.event.BuySuccessEvent;
import com.calvinia.muscle.editor.event.VipChangeEvent;
import com.calvinia.muscle.editor.manager.CustomDataSettings;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.manager.ImageConfig;
import com.calvinia.muscle.editor.manager.StickerManager;
import com.calvinia.muscle.editor.manager.TutorialManager;
import com.calvinia.muscle.editor.manager.VipManager;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.IdGenerator;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.model.image.MatrixPool;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.render.preview.ImagePreviewController;
import com.calvinia.muscle.editor.render.preview.MuscleImageRenderer;
import com.calvinia.muscle.editor.render.preview.PreviewListener;
import com.calvinia.muscle.editor.util.FrameRateLimiter;
import com.calvinia.muscle.editor.util.ImageTransformer;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.StatusBarHelper;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.Throttle;
import com.calvinia.muscle.editor.util.ToastUtils;
import com.calvinia.muscle.editor.util.UriUtils;
import com.calvinia.muscle.editor.image2.ImageLoader;
import com.calvinia.muscle.editor.view.ProView;
import com.calvinia.muscle.editor.view.TouchGestureLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Panels and hosts call back into this activity through the package-private getters and callbacks
 * below, so those methods form the contract the panels rely on.
 */
public class ImageEditActivity extends RedirectActivity {

    /**
     * Inflated first in onCreate; every view lookup in this class goes through it.
     */
    private ActivityImageEditBinding binding;

    /**
     * Editing panels keyed by menu id and filled once in createPanels. getPanel throws for an id
     * with no entry, so every menu id that reaches getPanel, including those walked in
     * logUnlockEvents and logPayPage, needs a key here.
     */
    private final Map<Integer, BaseImagePanel> panels = new ArrayMap<>(16);
    /**
     * Holds the two non-menu hosts, for detection and export. findPanelHost finds them by exact
     * class, and the list order sets the order of bind, attach and detach calls.
     */
    private final List<PanelHost> panelHosts = new ArrayList<>(5);

    /**
     * MenuFactory.addMainMenus fills both lists. The sub row's data is then replaced by the sub
     * list of whichever top-row item is clicked.
     */
    private final List<MenuBean> mainMenus = new ArrayList<>(5);
    private final List<MenuBean> subMenus = new ArrayList<>(16);

    private MenuListAdapter mainAdapter;
    private MenuListAdapter subAdapter;

    /**
     * Set to null by release, so callbacks that can arrive afterwards check it before use.
     */
    private ImagePreviewController previewController;
    private MuscleImageRenderer renderer;
    private ConfirmDialog2 confirmDialog;

    /**
     * Edit history shared across panels. It is used for undo and redo only while no panel is open,
     * and a non-empty stack makes back ask before discarding.
     */
    private final StepStacker<RoundStep> roundSteps = new StepStacker<>();

    private LoadingDialog2 loadingDialog;
    private final ImageTransformer transformer = new ImageTransformer();
    /**
     * The panel now on screen, or null on the main menu view. Set by enterPanel and cleared by
     * resetAfterSave and onPanelClosed. Its null or non-null state decides who handles undo, redo,
     * back, contrast and gestures.
     */
    private BaseImagePanel currentPanel;

    private ImageEditMedia media;
    private FeatureIntent featureIntent;

    /**
     * Stays 0x0 until ensureRenderSize has measured the laid-out views.
     */
    private Size previewSize = new Size(0, 0);

    /**
     * Incremented by setEnterState, which runs both when a panel opens and when one closes.
     */
    private int enterCount;
    /**
     * Makes release idempotent, because both onPause (when finishing) and onDestroy call it.
     */
    private boolean released;
    /**
     * Set true only at the end of onCreate, so the event logging in onSubMenuClick and logSubPage
     * stays off during setup.
     */
    private boolean reportEnabled = false;

    /**
     * Dropped when Throttle reports a call within the last 400 ms. Otherwise it redoes one step,
     * in the open panel if there is one.
     */
    private void onRestoreClick() {
        if (Throttle.isRecentlyCalledWithin(400L)) {
            return;
        }
        redoStep();
        EventLogger.logEvent("manlook_android_photo", "p_editpage_restore", "1.1");
    }

    /**
     * Saving goes through the export host. The size-bucket events are logged right after the call
     * returns.
     */
    private void onSaveClick() {
        if (Throttle.isRecentlyCalledWithin(500L)) {
            return;
        }
        getExportPanel().saveToGallery();
        reportSaveSize();
    }

    /**
     * Same 400 ms throttle as restore. It undoes one step in the open panel or in the shared
     * stack.
     */
    private void onRetreatClick() {
        if (Throttle.isRecentlyCalledWithin(400L)) {
            return;
        }
        undoStep();
        EventLogger.logEvent("manlook_android_photo", "p_editpage_retreat", "1.1");
    }

    /**
     * Starts billing with type 7 directly. Unlike openBilling, it does not call
     * refreshUnlockState, so no pay-page events are logged.
     */
    private void openBillingDefault() {
        BillingActivity.startWithType(this, 7);
    }

    /**
     * The order matters: hosts and panels must hold the controller before the initial menu
     * selection can open a panel, and hosts are told they are attached only after that.
     */
    private void afterLoaded() {
        bindPanelHosts();
        updateRenderers();
        selectInitialMenu();
        notifyPanelsAttached();
    }

    /**
     * Runs from onReady. It lays out the transformer from the renderer viewport, resets the
     * preview, and sizes the control frame to the surface height.
     */
    private void afterCancel() {
        updatePanelMedia();
        updatePreviewHeight();
    }

    /**
     * The checks join width and height with OR, so the smaller side picks the bucket. For
     * 1080x2400, the width fails the 720 test and passes "<= 1080", so it logs 720p1080p. For
     * 3000x5000 the width is past 2560 but within 3840, giving 2560p4k. If both sides exceed 3840,
     * only the save event is logged.
     */
    private void reportSaveSize() {
        EventLogger.logEvent("manlook_android_photo", "p_editpage_save", "1.1");
        if (previewController.getViewport().getWidth() < 720 || previewController.getViewport().getHeight() < 720) {
            EventLogger.logEvent("manlook_android_photo", "photo_export_720less", "1.1");
            return;
        }
        if (previewController.getViewport().getWidth() <= 1080 || previewController.getViewport().getHeight() <= 1080) {
            EventLogger.logEvent("manlook_android_photo", "photo_export_720p1080p", "1.1");
            return;
        }
        if (previewController.getViewport().getWidth() <= 1920 || previewController.getViewport().getHeight() <= 1920) {
            EventLogger.logEvent("manlook_android_photo", "photo_export_1080p1920p", "1.1");
            return;
        }
        if (previewController.getViewport().getWidth() <= 2560 || previewController.getViewport().getHeight() <= 2560) {
            EventLogger.logEvent("manlook_android_photo", "photo_export_1920p2560p", "1.1");
            return;
        }
        if (previewController.getViewport().getWidth() <= 3840 || previewController.getViewport().getHeight() <= 3840) {
            EventLogger.logEvent("manlook_android_photo", "photo_export_2560p4k", "1.1");
        }
    }

    /**
     * Installed as the interceptor of mainAdapter, so it handles the top row. An item with
     * children swaps the sub row's data, scrolls the sub row to its start, passes item.id to every
     * panel's onModeChanged and returns true. A leaf item opens its own panel and returns false.
     */
    private boolean onSubMenuClick(int position, MenuBean item, boolean byUser) {
        if (reportEnabled) {
            EventLogger.logEvent("manlook_android_photo", "p_editpage_" + item.innerName, "1.1");
        }
        if (item.hasSubMenus()) {
            subAdapter.setData((List<MenuBean>) item.subMenuBeans);
            binding.rvSubMenus.scrollToPosition(0);
            setPanelsIndex(item.id);
            return true;
        }
        enterPanel(getPanel(item.id));
        return false;
    }

    /**
     * Installed as the interceptor of subAdapter, so it handles the sub row. When the item needs
     * billing, the user is not VIP and the media is not useModel, billing opens instead of the
     * panel: type 11 for id 1001 (the ABS sticker panel), type 12 for id 1002 (the pectorals
     * sticker panel), and openVip otherwise. Every path returns false.
     */
    private boolean onMainMenuClick(int position, MenuBean item, boolean byUser) {
        if (item.needToBilling && !VipManager.getInstance().isVip() && !media.useModel) {
            if (item.id == 1001) {
                openBilling(11, false);
                EventLogger.logEvent("manlook_android_photo", "p_editpage_body_abs", "1.0");

            } else if (item.id == 1002) {
                openBilling(12, false);
                EventLogger.logEvent("manlook_android_photo", "p_editpage_body_chest", "1.0");

            } else {
                openVip();
            }
            return false;
        }
        enterPanel(getPanel(item.id));
        logSubPage(item);
        return false;
    }

    /**
     * Finishes every other activity once this one is started.
     */
    public static void start(Activity activity, ImageEditMedia editMedia, FeatureIntent featureIntent) {
        startEdit(activity, editMedia, featureIntent, true);
    }

    /**
     * The extra keys must match those read in readIntent. finishOtherActivities runs after
     * startActivity, and it excludes this class by passing ImageEditActivity.class.
     */
    public static void startEdit(Activity activity, ImageEditMedia editMedia, FeatureIntent featureIntent, boolean finishOthers) {
        Intent intent = new Intent(activity, ImageEditActivity.class);
        intent.putExtra("editMedia", editMedia);
        intent.putExtra("featureIntent", featureIntent);
        activity.startActivity(intent);
        if (finishOthers) {
            ActivityStack.finishOtherActivities(ImageEditActivity.class);
        }
    }

    /**
     * Clears process-wide edit state before a new session builds its panels. It runs before
     * readIntent and before any panel exists.
     */
    private void resetGlobals() {
        ImageLoader.clearMemoryIfLowEnd();
        IdGenerator.reset();
        EditStatus.reset();
    }

    /**
     * Returns true as soon as one panel is both pro and edited, and false when there are no such
     * panels. updateProTip and isProLocked read this result.
     */
    private boolean hasUnsavedEdits() {
        boolean edited = false;
        for (BaseImagePanel panel : panels.values()) {
            if (panel.isPro() && panel.isEdited()) {
                edited = true;
                break;
            }
        }
        return edited;
    }

    /**
     * Both values may be null if the extras are absent. media is dereferenced in initRenderer and
     * in menu clicks, so the launcher must always supply it.
     */
    private void readIntent() {
        media = getIntent().getParcelableExtra("editMedia");
        featureIntent = getIntent().getParcelableExtra("featureIntent");
    }

    /**
     * The loading dialog shown here is dismissed only in the listener's onReady. A local uri goes
     * through the application context and media.buildEditUri(); anything else is treated as a file
     * path. ensureRenderSize then waits for layout and passes the preview size on.
     */
    private void initRenderer() {
        showLoading();
        previewController = new ImagePreviewController();
        renderer = new MuscleImageRenderer();
        previewController.setMaxSize(ImageConfig.getMaxTextureSize());
        previewController.setFitToView(false);
        previewController.bindSurfaceView(binding.svRender);
        previewController.setRenderer(renderer, true);
        previewController.setListener(previewListener);
        if (UriUtils.isLocalUri(media.editUri)) {
            previewController.loadFromUri(getApplicationContext(), media.buildEditUri());
        } else {
            previewController.loadFromPath(media.editUri);
        }
        ensureRenderSize();
    }

    /**
     * Top items are (screen width minus 50 dp) / 4 wide. For a 1080 px screen at density 3, that
     * is (1080 - 150) / 4 = 232 px. Sub items are screen width / 5.5, giving 196 px on the same
     * screen. Change animations are turned off so that reselecting an item does not cross-fade.
     */
    private void initMenus() {
        MenuFactory.addMainMenus(mainMenus, subMenus);
        mainAdapter = new MenuListAdapter();
        mainAdapter.setItemMarginDp(0);
        mainAdapter.setShowPro(false);
        mainAdapter.setShowUsed(false);
        mainAdapter.setEqualWidth(false);
        mainAdapter.setItemWidth((int) ((ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(50.0f)) / 4f));
        mainAdapter.setShowIcon(false);
        mainAdapter.setData(mainMenus);
        mainAdapter.setInterceptor((position, item, byUser) -> onSubMenuClick(position, item, byUser));
        binding.rvMainMenus.setLayoutManager(new SmoothLinearLayoutManager(this, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator) binding.rvMainMenus.getItemAnimator()).setSupportsChangeAnimations(false);
        binding.rvMainMenus.setAdapter(mainAdapter);

        subAdapter = new MenuListAdapter();
        subAdapter.setItemMarginDp(0);
        subAdapter.setUsedAlwaysVisible(true);
        subAdapter.setShowPro(true);
        subAdapter.setEqualWidth(true);
        subAdapter.setItemWidth((int) (ScreenUtils.getScreenWidth() / 5.5f));
        subAdapter.setInterceptor((position, item, byUser) -> onMainMenuClick(position, item, byUser));
        binding.rvSubMenus.setLayoutManager(new SmoothLinearLayoutManager(this, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator) binding.rvSubMenus.getItemAnimator()).setSupportsChangeAnimations(false);
        binding.rvSubMenus.setAdapter(subAdapter);
    }

    /**
     * The sub-page enter event is logged even before reportEnabled is set. The face or body event
     * is chosen by the parent menu's id, 2 or 1; any other parent, or none, logs nothing more.
     */
    private void logSubPage(MenuBean item) {
        EventLogger.logEvent("manlook_android_photo", "p_subpage_enter", "1.1");
        MenuBean menu = findParentMenu(item);
        if (!reportEnabled) return;
        if (menu != null && menu.id == 2) {
            EventLogger.logEvent("manlook_android_photo", "p_editpage_face_" + item.innerName, "1.1");
        } else if (menu != null && menu.id == 1) {
            EventLogger.logEvent("manlook_android_photo", "p_editpage_body_" + item.innerName, "1.1");
        }
    }

    /**
     * Insertion order is the order in which bindPanelHosts, notifyPanelsAttached and pauseAll
     * visit the hosts.
     */
    private void createPanelHosts() {
        panelHosts.add(new ImageDetectionPanel(this));
        panelHosts.add(new ImageExportPanel(this));
    }

    /**
     * A top-level menu with no children counts when its panel is edited; a child counts only when
     * its panel is both edited and pro. For example, innerNames "a" and "b" with key "k" give
     * "p_paypage_a_b_unlock_k". An extra popup event is added when SelectedFaceCache's index is 9.
     */
    private void logUnlockEvents(String key) {
        for (MenuBean main : mainMenus) {
            List<MenuBean> subs = (List<MenuBean>) main.subMenuBeans;
            if (subs == null) {
                BaseImagePanel panel = getPanel(main.id);
                if (panel.isEdited()) {
                    EventLogger.logEvent("manlook_android_photo", String.format("p_paypage_%s_unlock_%s", main.innerName, key), "1.1");
                }
                continue;
            }
            for (MenuBean item : subs) {
                BaseImagePanel panel = getPanel(item.id);
                if (panel.isEdited() && panel.isPro()) {
                    EventLogger.logEvent("manlook_android_photo", String.format("p_paypage_%s_%s_unlock_%s", main.innerName, item.innerName, key), "1.1");
                    if (SelectedFaceCache.getInstance().getIndex() == 9 && panel.isPro()) {
                        EventLogger.logEvent("manlook_android_photo", String.format("p_paypage_%s_%s_popup_unlock_%s", main.innerName, item.innerName, key), "1.1");
                    }
                }
            }
        }
    }

    /**
     * Keys are the menu ids used by the menus and by getPanel. 4101 and 4102 share a class and
     * differ only by the constructor argument 1 or 0. 1001 and 1002 share the sticker class with
     * different sticker types.
     */
    private void createPanels() {
        panels.put(24, new FaceReshapePanel(this));
        panels.put(7, new FaceBeautyPanel(this));
        panels.put(14, new FaceTouchUpPanel(this));
        panels.put(40, new ArmsEditPanel(this));
        panels.put(42, new BeautyBodyPanel(this));
        panels.put(8, new WaistPanel(this));
        panels.put(39, new FreeStretchPanel(this));
        panels.put(34, new SkinEditPanel(this));
        panels.put(1001, new BodyStickerPanel(this, StickerManager.StickerType.ABS));
        panels.put(1002, new BodyStickerPanel(this, StickerManager.StickerType.PECTORALS));
        panels.put(20, new TattooPanel(this));
        panels.put(13, new ChestMuscleEditPanel(this));
        panels.put(16, new BellyEditPanel(this));
        panels.put(10, new LegsEditPanel(this));
        panels.put(11, new HipRoundPanel(this));
        panels.put(48, new BeardStickerPanel(this));
        panels.put(4101, new ReshapeEditPanel(this, 1));
        panels.put(4102, new ReshapeEditPanel(this, 0));
        panels.put(5, new FilterPanel(this));
        panels.put(6, new ToneEditPanel(this));
    }

    /**
     * Walks the menus the same way as logUnlockEvents. popup only picks the "_popup" suffix for
     * children; top-level panels always log the plain event.
     */
    private void logPayPage(boolean popup) {
        for (MenuBean main : mainMenus) {
            List<MenuBean> subs = (List<MenuBean>) main.subMenuBeans;
            if (subs == null) {
                BaseImagePanel panel = getPanel(main.id);
                if (panel.isEdited()) {
                    EventLogger.logEvent("manlook_android_photo", String.format("p_paypage_%s", main.innerName), "1.1");
                }
                continue;
            }
            for (MenuBean item : subs) {
                BaseImagePanel panel = getPanel(item.id);
                if (panel.isEdited() && panel.isPro()) {
                    if (popup) {
                        EventLogger.logEvent("manlook_android_photo", String.format("p_paypage_%s_%s_popup", main.innerName, item.innerName), "1.1");
                    } else {
                        EventLogger.logEvent("manlook_android_photo", String.format("p_paypage_%s_%s", main.innerName, item.innerName), "1.1");
                    }
                }
            }
        }
    }

    /**
     * Uses the feature intent's menu id when it is non-zero, and 1 otherwise. A matching top-level
     * id selects only that top item. A matching child selects both its parent and itself, and the
     * selected flag breaks the outer loop. If nothing matches, nothing is selected.
     */
    private void selectInitialMenu() {
        int menuId = featureIntent != null && featureIntent.menuId != 0 ? featureIntent.menuId : 1;
        boolean selected = false;
        for (MenuBean main : mainMenus) {
            if (main.id == menuId) {
                mainAdapter.selectItem(main);
                break;
            }

            List<MenuBean> subs = (List<MenuBean>) main.subMenuBeans;
            if (subs == null) {
                continue;
            }
            for (MenuBean item : subs) {
                if (item.id == menuId) {
                    mainAdapter.selectItem(main);
                    subAdapter.selectItem(item);
                    selected = true;
                    break;
                }
            }
            if (selected) {
                break;
            }
        }
    }

    /**
     * Assumes the controller's renderer is the MuscleImageRenderer set in initRenderer, or the
     * cast fails. Runs on each onReady.
     */
    private void setRendererMode() {
        ((MuscleImageRenderer) previewController.getRenderer()).setStrength(CustomDataSettings.maxBody);
    }


    /**
     * Runs at the end of onCreate while the stack is still empty, so both step buttons start
     * disabled. The top row is then preselected on id 2.
     */
    private void resetEditState() {
        ImageLoader.clearMemoryIfLowEnd();
        IdGenerator.reset();
        updateStepButtons();
        refreshMenuSelectionData();
    }

    /**
     * Each host receives the same controller that the panels get in updateRenderers.
     */
    private void bindPanelHosts() {
        for (PanelHost panelHost : panelHosts) {
            panelHost.bindEngine(previewController);
        }
    }

    /**
     * The first four viewport values lay out the transformer; refreshRenderTransform then pushes
     * the reset points to the renderer.
     */
    private void updatePanelMedia() {
        int[] rect = renderer.createFrontAdapter().getViewport();
        transformer.initLayout(rect[0], rect[1], rect[2], rect[3]);
        refreshRenderTransform();
    }

    private void updateRenderers() {
        for (BaseImagePanel panel : panels.values()) {
            panel.setPreviewController(previewController);
        }
    }


    /**
     * Touches on the transform view drive the transformer, and the transformer reports spring-back
     * progress through transformListener.
     */
    private void bindTouch() {
        binding.viewTransform.setOnTouchListener(touchListener);
        transformer.setListener(transformListener);
    }

    /**
     * Calling this while the dialog is showing just dismisses it. Confirm clears the step stack
     * before calling onBackPressed, so that call finds an empty stack and exits instead of
     * reopening this dialog.
     */
    private void showBackConfirm() {
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
            return;
        }
        confirmDialog = new ConfirmDialog2(this);
        confirmDialog.setConfirmText(getString(com.weltetec.moledetect.R.string.yes));
        confirmDialog.setCancelText(getString(com.weltetec.moledetect.R.string.no));
        confirmDialog.setMessage(getString(R.string.are_you_sure_to_discard_all_change));
        confirmDialog.setHideTitle(true);
        confirmDialog.setListener(new ConfirmDialog2.ButtonListener() {
            @Override
            public void onCancel() {
                confirmDialog.dismiss();
                EventLogger.logEvent("manlook_android_photo", "p_editpage_back_close", "1.1");
            }

            @Override
            public void onConfirm() {
                confirmDialog.dismiss();
                roundSteps.clear();
                onBackPressed();
                EventLogger.logEvent("manlook_android_photo", "p_editpage_back_yes", "1.1");
            }
        });
        confirmDialog.show();
        EventLogger.logEvent("manlook_android_photo", "p_editpage_back_popup", "1.1");
    }

    /**
     * INVISIBLE keeps the button's layout space for VIP users.
     */
    private void initView() {
        binding.ivBtnVip.setVisibility(VipManager.getInstance().isVip() ? View.INVISIBLE : View.VISIBLE);
        bindClicks();
        bindTouch();
    }

    /**
     * Polls every 20 ms until the bottom bar and the surface both have a height, and stops polling
     * once the activity is gone. The preview size is the surface minus the bar: a 1080x2000
     * surface with a 400 px bar gives 1080x1600.
     */
    private void ensureRenderSize() {
        if (binding.clBottomBar.getHeight() <= 0 || binding.svRender.getHeight() <= 0) {
            ThreadUtils.runDelayed(() -> {
                if (isGone()) return;
                ensureRenderSize();
            }, 20L);
            return;
        }
        int h = binding.svRender.getHeight() - binding.clBottomBar.getHeight();
        int w = binding.svRender.getWidth();
        previewSize = new Size(w, h);
        previewController.setPreviewSize(previewSize);
    }

    /**
     * Preselects the top-row item with id 2.
     */
    private void refreshMenuSelectionData() {
        mainAdapter.selectById(2);
    }

    /**
     * Acts as press-and-hold compare and consumes every event; events are ignored until the
     * controller is ready. With a panel open, the whole event stream goes to that panel. Otherwise
     * ACTION_DOWN shows the original image fitted to the preview, and ACTION_UP restores the
     * current transform.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindContrast() {
        binding.ivBtnContrast.setOnTouchListener((v, event) -> {
            if (previewController == null || !previewController.isReady()) return true;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                EventLogger.logEvent("manlook_android_photo", "p_editpage_contrast", "1.1");
            }
            // The button stays pressed for every action except ACTION_UP, and isContrastPressed
            // reads that state.
            binding.ivBtnContrast.setPressed(event.getAction() != MotionEvent.ACTION_UP);
            if (currentPanel != null) {
                currentPanel.onTouch(event);
            } else {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    previewController.showOriginalImage(true, getTransformMatrix(true));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    previewController.showOriginalImage(false, getTransformMatrix(false));
                }
            }
            return true;
        });
    }

    /**
     * Back, undo, redo, save and VIP clicks all route through the throttled handlers above; the
     * pro view routes to onProClick.
     */
    private void bindClicks() {
        binding.ivBtnBack.setOnClickListener(v -> onBackPressed());
        binding.ivBtnUndo.setOnClickListener(v -> onRetreatClick());
        binding.ivBtnRedo.setOnClickListener(v -> onRestoreClick());
        binding.ivBtnSave.setOnClickListener(v -> onSaveClick());
        binding.ivBtnVip.setOnClickListener(v -> openBillingDefault());
        binding.proView.setCallBack(this::onProClick);
        bindContrast();
    }

    /**
     * When other activities sit below this one in the task, finishing returns to them. As the task
     * root, it opens the album first, so the user lands on the album rather than leaving the app.
     */
    private void openAlbumOrExit() {
        if (!isTaskRoot()) {
            finish();
            return;
        }
        AlbumActivity.openAlbum(this, null);
        finish();
        overridePendingTransition(R.anim.x_right_in, R.anim.x_left_out);
    }

    /**
     * Called from onDestroy before release, so panels are destroyed while the controller still
     * exists.
     */
    private void destroyPanels() {
        for (BaseImagePanel panel : panels.values()) {
            panel.onDestroy();
        }
    }

    /**
     * Releases every panel, then detaches every host in list order.
     */
    private void pauseAll() {
        for (BaseImagePanel panel : panels.values()) {
            panel.release();
        }
        for (PanelHost panelHost : panelHosts) {
            panelHost.onDetach();
        }
    }

    /**
     * The flag makes a second call a no-op. It unregisters from the EventBus registered in
     * onCreate, then releases panels and hosts before the controller, nulls the controller for
     * later null checks, and clears the shared round and matrix pools.
     */
    private void release() {
        if (released) return;
        released = true;
        EventBus.getDefault().unregister(this);
        pauseAll();
        if (previewController != null) {
            previewController.release();
            previewController = null;
        }
        RoundPool.getInstance().clear();
        MatrixPool.getInstance().clear();
    }

    /**
     * Returns the item itself if its id matches a top-level menu, the top-level menu that contains
     * it if it is a child, or null when no menu matches.
     */
    private MenuBean findParentMenu(MenuBean item) {
        for (MenuBean main : mainMenus) {
            if (main.id == item.id) {
                return main;
            }
            List<MenuBean> subs = (List<MenuBean>) main.subMenuBeans;
            if (subs == null) {
                continue;
            }
            for (MenuBean sub : subs) {
                if (sub.id == item.id) {
                    return main;
                }
            }
        }
        return null;
    }

    private void resumePanels() {
        for (BaseImagePanel panel : panels.values()) {
            panel.onResume();
        }
    }

    /**
     * Matches only the exact runtime class, so a subclass of the requested class is not found.
     * Throws when no host matches. The cast to T is unchecked.
     */
    private  <T> T findPanelHost(Class<? extends PanelHost> clazz) {
        for (PanelHost panelHost : panelHosts) {
            if (panelHost.getClass() == clazz) {
                return (T) panelHost;
            }
        }
        throw new IllegalArgumentException("?");
    }

    private void stopPanels() {
        for (BaseImagePanel panel : panels.values()) {
            panel.onStop();
        }
    }

    /**
     * Throws for an id with no panel. The cast to the caller's type is unchecked, so a wrong type
     * fails at the caller with a ClassCastException.
     */
    private  <T> T getPanel(int menu) {
        BaseImagePanel baseImagePanel = panels.get(menu);
        if (baseImagePanel == null) {
            throw new IllegalArgumentException("?");
        }
        return (T) baseImagePanel;
    }

    /**
     * Every panel receives the id of the top-level menu that was just expanded.
     */
    private void setPanelsIndex(int index) {
        for (BaseImagePanel panel : panels.values()) {
            panel.onModeChanged(index);
        }
    }

    private void notifyPanelsAttached() {
        for (PanelHost panelHost : panelHosts) {
            panelHost.onAttach();
        }
    }

    /**
     * Runs on the main thread from the EventBus handler. The sub row is rebound so its pro markers
     * redraw, and each panel then gets its own onVipChanged.
     */
    private void onVipChanged() {
        binding.ivBtnVip.setVisibility(VipManager.getInstance().isVip() ? View.GONE : View.VISIBLE);
        subAdapter.notifyDataSetChanged();
        for (BaseImagePanel panel : panels.values()) {
            panel.onVipChanged();
        }
    }

    /**
     * false returns the transformer's current mapped points. true returns the corners of the
     * original image fitted into previewSize, for the compare view.
     */
    private float[] getTransformMatrix(boolean contrast) {
        if (!contrast) {
            return transformer.getMappedPoints();
        }
        Size resolution = previewController.getOriginalSize();
        Size size = computeSize(previewSize.getWidth(), previewSize.getHeight(),
                        resolution.getWidth(), resolution.getHeight());
        return transformer.getCenteredCorners(size.getWidth(), size.getHeight());
    }

    /**
     * Aspect-fit: the smaller of the two ratios scales both sides. A 1080x1600 view with a
     * 3000x4000 image gives ratios 0.36 and 0.4; 0.36 wins, yielding 1080x1440.
     */
    private static Size computeSize(int viewWidth, int viewHeight, int imageWidth, int imageHeight) {
        float scale = Math.min((float) viewWidth / imageWidth, (float) viewHeight / imageHeight);
        return new Size(Math.round(imageWidth * scale), Math.round(imageHeight * scale));
    }

    /**
     * An open panel redoes on its own. Otherwise the next step from the stack is replayed into
     * every panel whose edit type matches it; with no next step, nothing changes and the buttons
     * are not refreshed.
     */
    private void redoStep() {
        if (currentPanel != null) {
            currentPanel.redo();
            return;
        }
        RoundStep next = roundSteps.next();
        if (next == null) return;
        for (BaseImagePanel panel : panels.values()) {
            if (panel.getEditType() != next.editType) continue;
            panel.onStepPushed(next);
        }
        updateStepButtons();
    }

    /**
     * peekCurrent must come before prev, because prev moves the cursor back. The panels receive
     * both the step being undone and the step that is now current, which may be null.
     */
    private void undoStep() {
        if (currentPanel != null) {
            currentPanel.undo();
            return;
        }
        RoundStep current = roundSteps.peekCurrent();
        RoundStep prev = roundSteps.prev();
        if (current == null) return;
        for (BaseImagePanel panel : panels.values()) {
            if (current.editType != panel.getEditType()) continue;
            panel.onStepReverted(current, prev);
        }
        updateStepButtons();
    }

    /**
     * Throws if the detection host was not created in createPanelHosts.
     */
    ImageDetectionPanel getDetectionPanel() {
        return findPanelHost(ImageDetectionPanel.class);
    }

    ImageEditMedia getMedia() {
        return media;
    }

    ImageExportPanel getExportPanel() {
        return findPanelHost(ImageExportPanel.class);
    }

    ImageView getMultiPersonIcon() {
        return binding.ivMultiPerson;
    }

    /**
     * 0x0 until ensureRenderSize has run.
     */
    Size getPreviewSize() {
        return previewSize;
    }

    /**
     * Callbacks may arrive off the UI thread, so each one posts to the UI and does nothing once
     * the activity is gone. A failed load shows a toast and goes back through onBackPressed.
     */
    private final PreviewListener previewListener = new PreviewListener() {
        @Override
        public void onImageLoaded(boolean success) {
            ThreadUtils.runOnUi(() -> {
                if (isGone()) return;
                if (!success) {
                    ToastUtils.showShortToast(getString(R.string.image_read_err_tip));
                    onBackPressed();
                    return;
                }
                afterLoaded();
            });
        }

        @Override
        public void onReady() {
            ThreadUtils.runOnUi(() -> {
                if (isGone()) return;
                setRendererMode();
                afterCancel();
                // Removing the mask view is what exposes the rendered preview once it is ready.
                binding.clRoot.removeView(binding.viewMask);
                dismissLoading();
            });
        }

        @Override
        public void onPreviewUpdated() {
        }
    };

    ProView getProView() {
        return binding.proView;
    }

    SurfaceView getPreviewSurface() {
        return binding.svRender;
    }

    /**
     * Every panel is told the save ended before the success event is logged.
     */
    void onSaveSuccess() {
        for (BaseImagePanel panel : panels.values()) {
            panel.onSaveEnd();
        }
        EventLogger.logEvent("manlook_android_photo", "p_editpage_save_success", "1.1");
    }

    int getPreviewHeight() {
        return binding.svRender.getHeight();
    }

    /**
     * Restores the main controls and leaves panel mode without calling onPanelClosed, so the step
     * buttons and enterCount are left unchanged.
     */
    void resetAfterSave() {
        setControlsVisible(true);
        currentPanel = null;
        if (getProView().isShowing()) {
            getProView().hideTip();
        }
    }

    /**
     * location[1] is the surface's y offset on screen.
     */
    int getPreviewTopOnScreen() {
        int[] location = new int[2];
        binding.svRender.getLocationOnScreen(location);
        return location[1];
    }

    ConstraintLayout getRootLayout() {
        return binding.clRoot;
    }

    ImageTransformer getTransformer() {
        return transformer;
    }

    public int getEnterCount() {
        return enterCount;
    }

    public void openVip() {
        openBilling(8, false);
    }

    /**
     * Starts billing, then marks pro panels as having shown billing and logs the pay-page events
     * without the popup suffix.
     */
    public void openBillingAndRefresh(int billType) {
        BillingActivity.startWithType(this, billType);
        refreshUnlockState(false);
    }

    /**
     * Only records the step. The undo and redo buttons change only when updateStepButtons is
     * called.
     */
    public void pushStep(RoundStep step) {
        roundSteps.push(step);
    }

    /**
     * useSub is passed on to refreshUnlockState, where it picks the popup variant of the pay-page
     * events.
     */
    public void openBilling(int billType, boolean useSub) {
        BillingActivity.startWithType(this, billType);
        refreshUnlockState(useSub);
    }

    public void refreshRenderTransform() {
        refreshPreview(true);
    }

    /**
     * Clears the field so the next showLoading builds a new dialog.
     */
    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Pushes the transformer's points with the entry for the given id left out. It does nothing
     * before the renderer exists.
     */
    public void syncMatrix(int id) {
        if (renderer == null) {
            return;
        }
        float[] matrix = transformer.getMappedPointsExceptRound(id);
        renderer.createFrontAdapter().setPoints(matrix);
    }

    /**
     * Does nothing until the renderer is initialized. The transform is reset before the points are
     * pushed, and only when blend is true is the open panel told through onPreviewReset.
     */
    public void refreshPreview(boolean blend) {
        if (renderer == null || !renderer.isInitialized()) {
            return;
        }
        transformer.resetMatrix();
        renderer.createFrontAdapter().setPoints(transformer.getMappedPoints());
        if (currentPanel != null && blend) {
            currentPanel.onPreviewReset();
        }
    }

    public float[] getTransformFloats(int id) {
        return transformer.getMappedPointsExceptId(id);
    }

    /**
     * Sets the control frame to the surface's current height, with no follow-up action.
     */
    void updatePreviewHeight() {
        resizeContainer(binding.svRender.getHeight(), null);
    }

    /**
     * Reuses the existing dialog when one is held, and otherwise creates it.
     */
    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog2(this);
        }
        loadingDialog.show();
    }

    boolean isContrastPressed() {
        return binding.ivBtnContrast.isPressed();
    }

    /**
     * INVISIBLE keeps the layout stable while a panel is open. The VIP button shows only when the
     * controls are visible and the user is not VIP.
     */
    public void setControlsVisible(boolean visible) {
        binding.rvMainMenus.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        binding.rvSubMenus.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        binding.ivBtnBack.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        binding.ivBtnSave.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        binding.clBottomBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        binding.ivBtnVip.setVisibility(VipManager.getInstance().isVip() || !visible ? View.INVISIBLE : View.VISIBLE);
    }

    boolean isUseModel() {
        return media.useModel;
    }

    /**
     * setEnterState also increments enterCount. currentPanel is set last, after the panel is
     * visible, and from then on it routes undo, redo, back and touches.
     */
    public void enterPanel(BaseImagePanel panel) {
        setEnterState(panel.hasStepButtons());
        setControlsVisible(false);
        panel.setVisible(true);
        currentPanel = panel;
    }

    /**
     * The three flags on the transform view carry gesture state between these callbacks. Pointer
     * down sets all three, the first move clears dragging, and a two-pointer lift clears
     * gesturing.
     */
    private final TouchGestureLayout.OnTouchGestureListener touchListener = new TouchGestureLayout.OnTouchGestureListener() {

        @Override
        public void onPointerDown(MotionEvent event) {
            if (renderer == null) {
                return;
            }
            // An open panel can veto transforms, in which case the second finger is ignored
            // entirely.
            if (currentPanel != null && !currentPanel.canTransform()) {
                return;
            }
            if (currentPanel != null) {
                currentPanel.onGestureStart();
            }
            // Lays out the transformer from the viewport when a gesture arrives before afterCancel
            // has done so.
            if (!transformer.isInitialized()) {
                int[] rect = renderer.createFrontAdapter().getViewport();
                transformer.initLayout(rect[0], rect[1], rect[2], rect[3]);
            }
            transformer.onTwoFingerDown(event);
            binding.viewTransform.gesturing = true;
            binding.viewTransform.scaling = true;
            binding.viewTransform.dragging = true;
        }

        @Override
        public boolean onGestureIntercept(MotionEvent event) {
            if (renderer != null) {
                renderer.setPreviewEnabled(true);
            }
            transformer.onTouchDown(event);
            return true;
        }

        @Override
        public void onMultiTouchMove(MotionEvent event) {
            if (!binding.viewTransform.gesturing) return;
            // Move events arriving sooner than the limiter's frame delay are dropped, so the
            // renderer is updated at most once per frame.
            if (renderer != null && !FrameRateLimiter.isTooSoon(FrameRateLimiter.getFrameDelay())) {
                if (renderer != null) {
                    renderer.setPreviewEnabled(true);
                }
                // dragging is set on pointer down and cleared here, so onDragStart fires once per
                // gesture.
                if (binding.viewTransform.dragging && currentPanel != null) {
                    binding.viewTransform.dragging = false;
                    currentPanel.onDragStart();
                }
                transformer.onTouchMove(event);
                renderer.createFrontAdapter().setPoints(transformer.getMappedPoints());
            }
        }

        @Override
        public void onPointerUp(MotionEvent event) {
            // A count of 2 here means one of two fingers is lifting, which ends multi-touch moves
            // until the next pointer down.
            if (event.getPointerCount() == 2) {
                binding.viewTransform.gesturing = false;
            }
        }

        @Override
        public void onTouchMove(MotionEvent event) {
            // Single-finger moves take the same frame limit and drag-start handling as multi-touch
            // moves.
            if (previewController != null && !FrameRateLimiter.isTooSoon(FrameRateLimiter.getFrameDelay())) {
                if (binding.viewTransform.dragging && currentPanel != null) {
                    binding.viewTransform.dragging = false;
                    currentPanel.onDragStart();
                }
                transformer.onTouchMove(event);
                renderer.createFrontAdapter().setPoints(transformer.getMappedPoints());
            }
        }

        // springBack reports its progress through transformListener, where the renderer is updated
        // and preview mode is finally turned off.
        @Override
        public void onGestureEnd(MotionEvent event) {
            transformer.springBack();
            if (currentPanel != null) {
                currentPanel.onGestureEnd();
            }
            binding.viewTransform.scaling = false;
            binding.viewTransform.dragging = false;
        }
    };

    /**
     * Relays the transformer's spring-back phases to the open panel and keeps the renderer's
     * points in step with each phase.
     */
    private final ImageTransformer.GestureListener transformListener = new ImageTransformer.GestureListener() {

        @Override
        public void onGestureStart() {
            if (currentPanel != null) {
                currentPanel.onSpringBackStart();
            }
        }

        @Override
        public void onPointerCountChanged(int state) {
        }

        @Override
        public void onSpringBack() {
            if (renderer != null) {
                // The points are pushed on every spring-back step, so the preview follows the
                // animation.
                renderer.createFrontAdapter().setPoints(transformer.getMappedPoints());
                if (currentPanel != null) {
                    currentPanel.onSpringBack();
                }
            }
        }

        @Override
        public void onSpringBackFinish() {
            if (currentPanel != null) {
                currentPanel.onSpringBackFinish();
            }
            if (renderer != null) {
                // Preview mode, enabled when touch began, is turned off only after spring-back has
                // finished.
                renderer.setPreviewEnabled(false);
            }
        }

    };

    /**
     * Returns false only for a null tutorial. Both the item listener and the dismiss listener do
     * nothing.
     */
    public boolean showTutorial(TutorialBean tutorial) {
        if (tutorial == null) {
            return false;
        }

        TutorialDialog tutorialDialog = new TutorialDialog(this);
        tutorialDialog.setTutorial(tutorial);
        tutorialDialog.setListener((dialog, position) -> {
        });
        tutorialDialog.show();
        tutorialDialog.setOnDismissListener(dialog -> {
        });
        return true;
    }

    /**
     * Returns the count after the increment: the first panel entry returns 1, and closing that
     * panel makes it 2.
     */
    public int setEnterState(boolean showUndo) {
        binding.ivBtnUndo.setVisibility(showUndo ? View.VISIBLE : View.INVISIBLE);
        binding.ivBtnRedo.setVisibility(showUndo ? View.VISIBLE : View.INVISIBLE);
        return ++enterCount;
    }

    /**
     * indexOf returns -1 when the tutorial is not among the visible ones, and that value is still
     * passed as INTENT_TYPE.
     */
    void openTutorialActivity(Tutorials tutorialType) {
        EventLogger.logEvent("manlook_android_photo", "p_subpage_tutorial", "1.1");
        EventLogger.logEvent("manlook_android_photo", "p_subpage_tutorial_" + tutorialType.getEvent(), "1.1");
        TutorialBean tutorial = TutorialManager.findTutorial(tutorialType);
        int index = TutorialManager.getVisibleTutorials().indexOf(tutorial);
        Intent intent = new Intent(this, TutorialActivity.class);
        intent.putExtra("INTENT_TYPE", index);
        intent.putExtra("ENTER_TYPE", 1);
        startActivity(intent);
        overridePendingTransition(R.anim.y_bottom_in, R.anim.none);
    }

    /**
     * When the height already matches, no layout change is made, but the callback is still posted.
     * Otherwise the width follows the surface width, and the post runs the callback after the new
     * layout is queued.
     */
    void resizeContainer(int height, Runnable onLayoutChange) {
        if (binding.flControl.getHeight() == height) {
            if (onLayoutChange != null) {
                binding.flControl.post(onLayoutChange);
            }
            return;
        }
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) binding.flControl.getLayoutParams();
        params.width = binding.svRender.getWidth();
        params.height = height;
        binding.flControl.setLayoutParams(params);
        if (onLayoutChange != null) {
            binding.flControl.post(onLayoutChange);
        }
    }

    /**
     * VIP users never see the tip. With no panel open, the tip is left as it is. The popup event
     * is logged only when the tip goes from hidden to shown.
     */
    public void updateProTip() {
        if (VipManager.getInstance().isVip()) {
            if (binding.proView.isShowing()) {
                binding.proView.hideTip();
            }
            return;
        }
        if (currentPanel == null) return;
        boolean showTip = hasUnsavedEdits();
        if (showTip && !binding.proView.isShowing()) {
            EventLogger.logPair("manlook_android_photo", "p_subpage_popup", "1.0");
            binding.proView.showTip();
        } else if (!showTip) {
            binding.proView.hideTip();
        }
    }

    /**
     * Undo is enabled when the stack has a current step, and redo when it has a next step.
     */
    public void updateStepButtons() {
        setStepButtons(roundSteps.hasCurrent(), roundSteps.hasNext());
    }

    public void setStepButtons(boolean undoEnabled, boolean redoEnabled) {
        binding.ivBtnUndo.setEnabled(undoEnabled);
        binding.ivBtnRedo.setEnabled(redoEnabled);
    }

    /**
     * Only prepared panels hear of the purchase. The unlock events are then logged with the sku as
     * key.
     */
    public void onPurchaseSuccess(String skuId) {
        for (Integer menuId : panels.keySet()) {
            BaseImagePanel panel = panels.get(menuId);
            if (panel == null) continue;
            if (panel.isPrepared()) {
                panel.onPurchased(skuId);
            }
        }
        logUnlockEvents(skuId);
    }

    /**
     * The 200 ms throttle runs first. An open panel handles back itself; otherwise a non-empty
     * stack asks before discarding, and an empty stack leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (Throttle.isRecentlyCalledWithin(200L)) return;
        EventLogger.logEvent("manlook_android_photo", "p_editpage_back", "1.1");
        if (currentPanel != null) {
            currentPanel.onBack();
        } else if (!roundSteps.empty() ) {
            showBackConfirm();
        } else {
            openAlbumOrExit();
        }
    }

    /**
     * readIntent must run before initRenderer and the menu handlers, which use media. Panels exist
     * before the renderer's listener can fire afterLoaded. EventBus registration and reportEnabled
     * come last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarHelper.resetStatusBar(this);
        binding = ActivityImageEditBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        resetGlobals();
        readIntent();
        initView();
        initMenus();
        createPanelHosts();
        createPanels();
        initRenderer();
        resetEditState();
        EventBus.getDefault().register(this);
        reportEnabled = true;
        EventLogger.logEvent("manlook_android_photo", "p_editpage_enter", "1.1");
    }

    /**
     * The loading dialog is dismissed before the window goes away. Panels are destroyed before
     * release, which then releases them again and frees the controller.
     */
    @Override
    protected void onDestroy() {
        dismissLoading();
        super.onDestroy();
        destroyPanels();
        release();
    }

    /**
     * When finishing, release already runs here, and the released flag turns the later call in
     * onDestroy into a no-op.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            release();
        }
    }

    /**
     * Forwards resume to every panel after the framework call.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumePanels();
    }

    /**
     * Forwards stop to every panel after the framework call.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopPanels();
    }

    /**
     * EventBus delivers this on the main thread. A null event or a failed purchase is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipBuySuccess(BuySuccessEvent event) {
        if (event == null) return;
        if (event.isSuccess()) {
            onPurchaseSuccess(event.getKey());
        }
    }

    /**
     * Delivered on the main thread, as the views and adapter touched here require.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipUpdate(VipChangeEvent event) {
        onVipChanged();
    }

    // 屏蔽触摸事件
    void setIntercept(boolean intercept) {
        binding.clRoot.setIntercept(intercept);
    }

    /**
     * Only prepared pro panels are told billing was shown. The pay-page events follow, with self
     * choosing the popup variant.
     */
    public void refreshUnlockState(boolean self) {
        for (Integer menuId : panels.keySet()) {
            BaseImagePanel panel = panels.get(menuId);
            if (panel == null) continue;
            if (panel.isPrepared() && panel.isPro()) {
                panel.onBillingShown();
            }
        }
        logPayPage(self);
    }

    ActivityImageEditBinding getBinding() {
        return binding;
    }

    ConstraintLayout getBottomBar() {
        return binding.clBottomBar;
    }

    FrameLayout getControlLayout() {
        return binding.flControl;
    }

    ImagePreviewController getPreviewController() {
        return previewController;
    }

    /**
     * The reverse of enterPanel: currentPanel is cleared first so undo and redo go back to the
     * shared stack, then the buttons and pro tip are refreshed.
     */
    void onPanelClosed() {
        currentPanel = null;
        setControlsVisible(true);
        setEnterState(true);
        updateStepButtons();
        updateProTip();
    }

    /**
     * Locked only for non-VIP users with at least one edited pro panel.
     */
    boolean isProLocked() {
        return !VipManager.getInstance().isVip() && hasUnsavedEdits();
    }

    /**
     * The step the stack cursor now points at.
     */
    public RoundStep getCurrentStep() {
        return roundSteps.getCurrent();
    }

    /**
     * Opens billing type 9 and logs the pay-page events with the popup suffix.
     */
    public void onProClick() {
        openBilling(9, true);
    }
}
