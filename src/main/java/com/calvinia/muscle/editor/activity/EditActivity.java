/*
 * Runs a video retouching screen: it loads the media from the launching Intent into a VideoPlayer,
 * builds the editing panels once the player reports it is prepared, and routes menu clicks, touch
 * gestures, undo and redo, and export through them. Most player callbacks arrive through
 * encodeListener, are posted to the main thread, and re-check isGone before touching views. At
 * most one BasePanel is active at a time: showPanel sets it, onSubPanelHidden clears it, and many
 * input handlers forward to it while it is set. Edit history lives in stepStacker, which panels
 * reach through pushStep and peekStep. Resources are released once, either from onPause when
 * finishing or from onDestroy.
 */
package com.calvinia.muscle.editor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.calvinia.muscle.editor.activity.tone.VideoProgressPanel;
import com.calvinia.muscle.editor.activity.tone.EditorPanel;
import com.calvinia.muscle.editor.activity.tone.BasePanel;
import com.calvinia.muscle.editor.activity.tone.BodyPanel;
import com.calvinia.muscle.editor.activity.tone.BeautyPanel;
import com.calvinia.muscle.editor.activity.tone.BellyEditPanel;
import com.calvinia.muscle.editor.activity.tone.ChestEditPanel;
import com.calvinia.muscle.editor.activity.tone.ButtEditPanel;
import com.calvinia.muscle.editor.activity.tone.PlaybackPanel;
import com.calvinia.muscle.editor.activity.tone.FaceEditPanel;
import com.calvinia.muscle.editor.activity.tone.FilterEditPanel;
import com.calvinia.muscle.editor.activity.tone.EditFreeStretchPanel;
import com.calvinia.muscle.editor.activity.tone.LegsSlimPanel;
import com.calvinia.muscle.editor.activity.tone.SkinEditPanel;
import com.calvinia.muscle.editor.activity.tone.WaistEditPanel;
import com.calvinia.muscle.editor.activity.tone.FaceTouchupPanel;
import com.calvinia.muscle.editor.activity.tone.ToneEditPanel;
import com.calvinia.muscle.editor.bean.FeatureIntent;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.TutorialBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.bean.VideoEditMedia;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.event.BuySuccessEvent;
import com.calvinia.muscle.editor.event.VipChangeEvent;
import com.calvinia.muscle.editor.adapter.MenuListAdapter;
import com.calvinia.muscle.editor.binding.EditActivityBinding;
import com.calvinia.muscle.editor.detectdata.DetectManager;
import com.calvinia.muscle.editor.detectdata.VideoDetectManager;
import com.calvinia.muscle.editor.dialog.LoadingDialog2;
import com.calvinia.muscle.editor.dialog.ConfirmDialog2;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.EditStep;
import com.calvinia.muscle.editor.model.IdGenerator;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.agreement.SelectedFaceCache;
import com.calvinia.muscle.editor.agreement.ExportHelper;
import com.calvinia.muscle.editor.agreement.MenuConfig;
import com.calvinia.muscle.editor.agreement.ActivityStack;
import com.calvinia.muscle.editor.agreement.ActivityHelper;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.manager.VipManager;
import com.calvinia.muscle.editor.manager.ExportController;
import com.calvinia.muscle.editor.manager.MediaFiles;
import com.calvinia.muscle.editor.manager.TutorialManager;
import com.calvinia.muscle.editor.video.player.BodyEffect;
import com.calvinia.muscle.editor.video.player.VideoPlayer;
import com.calvinia.muscle.editor.video.player.EncodeConfig;
import com.calvinia.muscle.editor.util.StatusBarHelper;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.AnimationHelper;
import com.calvinia.muscle.editor.util.ImageTransformer;
import com.calvinia.muscle.editor.util.UriUtils;
import com.calvinia.muscle.editor.util.DeviceInfo;
import com.calvinia.muscle.editor.util.ToastUtils;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.Throttle;
import com.calvinia.muscle.editor.util.FrameRateLimiter;
import com.calvinia.muscle.editor.image2.ImageLoader;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.TipToast;
import com.calvinia.muscle.editor.view.seekbar.VideoSeekBar;
import com.calvinia.muscle.editor.view.VideoExportView;
import com.calvinia.muscle.editor.view.FaceFrameView;
import com.calvinia.muscle.editor.view.TouchGestureLayout;
import com.calvinia.muscle.editor.UserSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 视频编辑
 */
public class EditActivity extends RedirectActivity {

    private static final String TAG = "EditActivity";
    /**
     * Set from the "editMedia" extra in readIntent; supplies the URI, play range, crop rectangle
     * and useModel flag used across the screen.
     */
    private VideoEditMedia media;
    private FeatureIntent featureIntent;

    /**
     * Guards releaseResources so it runs once, even though both onPause (when finishing) and
     * onDestroy call it.
     */
    private boolean released;
    /**
     * Set by panels through setAdjusting and reported by isBusy.
     */
    private boolean adjusting;
    private boolean guideShowing;
    /**
     * True from an accepted gesture intercept until a two-pointer pointer-up; onTouchMove only
     * moves the image while it is set.
     */
    private boolean interceptEnabled;

    /**
     * Created in initPlayer and nulled in releaseResources, which is why most methods null-check
     * it.
     */
    private VideoPlayer player;

    private LoadingDialog2 loadingDialog;
    private SurfaceView surfaceView;
    private EditActivityBinding binding;
    private FaceFrameView faceFrameView;
    private VideoExportView exportView;
    private MenuListAdapter menuAdapter;
    private MenuListAdapter subMenuAdapter;

    private VideoProgressPanel progressPanel;
    private PlaybackPanel playbackPanel;
    private FaceEditPanel faceEditPanel;
    private ToneEditPanel toneEditPanel;
    private FilterEditPanel filterEditPanel;
    private BeautyPanel beautyPanel;
    private FaceTouchupPanel faceTouchupPanel;
    private BodyPanel bodyPanel;
    private WaistEditPanel waistPanel;
    private ChestEditPanel chestPanel;
    private BellyEditPanel bellyPanel;
    private ButtEditPanel buttPanel;
    private LegsSlimPanel legsPanel;
    private SkinEditPanel skinPanel;
    private EditFreeStretchPanel stretchPanel;
    /**
     * The sub panel currently shown, or null while the bottom menu bar is visible; undo, redo,
     * contrast, playback and transform events go to it instead of acting globally.
     */
    private BasePanel activePanel;
    private final List<MenuBean> mainMenus = new ArrayList<>(4);
    private final List<MenuBean> subMenus = new ArrayList<>(18);
    /**
     * Filled with the thirteen editing panels in createPanels and empty before onPrepared; used
     * for broadcasts such as step changes, billing, VIP changes and rotation, in insertion order.
     */
    private final List<BasePanel> panels = new ArrayList<>(16);
    /**
     * Holds the progress and playback panels, which get the player through setEditor, onEnter at
     * creation and onExit in releaseResources.
     */
    private final List<EditorPanel> editorPanels = new ArrayList<>(3);
    /**
     * Edit history. undoStep moves it with next() and redoStep with prev(); the undo and redo
     * buttons are enabled by hasCurrent and hasNext.
     */
    private final StepStacker<EditStep> stepStacker = new StepStacker<>();
    final ImageTransformer imageTransformer = new ImageTransformer();
    /**
     * Starts at 1×1 so callers before onPrepared never get zero; computePreviewSize replaces it
     * with the fitted video size.
     */
    private Size previewSize = new Size(1, 1);

    /**
     * Generation counter for play requests: beginPlayback and stopPlayer bump it, and a pending
     * waitForPlayerReady poll abandons itself when the token it captured no longer matches.
     */
    private int playToken;
    /**
     * Export resolution picked in the export view; only 1080 (the default), 720, 2560 and 4096 are
     * ever assigned, and it feeds the label and save analytics.
     */
    private int playResolution = 1080;
    /**
     * Frame rate from the export view; here it is used only in save analytics.
     */
    private int frameRate = 30;
    /**
     * Cached VIP flag read in readIntent and refreshed in onVipChanged; it decides whether
     * vipButton is shown.
     */
    private boolean isVip = false;
    /**
     * Overlay label created lazily by showToast and added to the window's decor view.
     */
    private TextView toastView;
    private TipToast tipToast;

    /**
     * Interceptor for main menu items; it logs per id before deciding what to open.
     */
    private boolean onMainMenuClick(int position, MenuBean menuBean, boolean alreadySelected) {
        int menuId = menuBean.id;
        if (menuId == 1) {
            EventLogger.log("manlook_android_video", "v_editpage_body", "1.0");
        } else if (menuId == 2) {
            EventLogger.log("manlook_android_video", "v_editpage_face", "1.0");
        } else if (menuId == 5) {
            EventLogger.log("manlook_android_video", "v_editpage_filter", "1.0");
        } else if (menuId == 6) {
            EventLogger.log("manlook_android_video", "v_editpage_editparams", "1.0");
        }
        // A main menu with children only swaps the sub menu list, scrolls it back to the start and
        // passes the id to every panel through onRotate; it returns true and opens no panel.
        if (menuBean.hasSubMenus()) {
            subMenuAdapter.setData((List<MenuBean>) menuBean.subMenuBeans);
            binding.subMenusRecycler.scrollToPosition(0);
            notifyRotate(menuBean.id);
            return true;
        }
        // Leaf ids 5 and 6 open the filter and tone panels directly; any other id falls through
        // and returns false.
        switch (menuId) {
            case 5:
                showPanel(filterEditPanel, true);
                break;
            case 6:
                showPanel(toneEditPanel, true);
                break;
        }
        return false;
    }

    /**
     * Toggles playback. The play button's selected state means playing, because setPlayButtonState
     * sets it. Throttled taps and taps before the player is initialized are ignored.
     */
    private void onPlayClick() {
        if (Throttle.isRecentlyCalledWithin(200)) {
            return;
        }
        if (player != null && player.isInitialized()) {
            if (binding.playButton.isSelected()) {
                EventLogger.log("manlook_android_video", "v_editpage_stop", "1.0");
                stopPlayback();
            } else {
                EventLogger.log("manlook_android_video", "v_editpage_play", "1.0");
                beginPlayback();
            }
        }
    }

    /**
     * Wired to the redo button. It logs only while that button is enabled, then calls undoStep,
     * which advances stepStacker with next().
     */
    private void onRestoreClick() {
        if (!Throttle.isIntervalElapsedWithin(400)) {
            return;
        }
        if (binding.redoButton.isEnabled()) {
            EventLogger.log("manlook_android_video", "v_editpage_restore", "1.0");
        }
        undoStep();
    }

    /**
     * Wired to the undo button. It logs only while enabled, then calls redoStep, which moves
     * stepStacker back with prev().
     */
    private void onRetreatClick() {
        if (!Throttle.isIntervalElapsedWithin(400)) {
            return;
        }
        if (binding.undoButton.isEnabled()) {
            EventLogger.log("manlook_android_video", "v_editpage_retreat", "1.0");
        }
        redoStep();
    }

    /**
     * Export flow: pause and stop the player, log, then give ExportController the player's output
     * size, shared render context, surface and encodeListener before ExportHelper runs the export.
     * For non-VIP users the watermark flag is true.
     */
    private void onSaveClick() {
        if (player == null || !player.isInitialized()) {
            return;
        }
        EventLogger.log("manlook_android_video", "v_editpage_save", "1.0");
        playbackPanel.onPause();
        player.stop();
        logSaveEvents();
        VideoDetectManager.getInstance();
        // When the media has a crop, clearCaches set this output size through setOutputSize; the
        // same width and height are later passed to the preview screen.
        Size videoSize = player.getOutputSize();
        int width = videoSize.getWidth();
        int height = videoSize.getHeight();
        boolean hasVerticalWatermark = !VipManager.getInstance().isVip();
        ExportController.getInstance().prepare(media.originalUri, width, height, player.getRenderer().getSharedContext(), surfaceView, player, encodeListener);
        ExportHelper exportHelper = new ExportHelper();
        exportHelper.start(this, hasVerticalWatermark, new ExportHelper.ExportListener() {
            @Override
            public void onExported(String str) {
                // Opening the preview and broadcasting the file URI to the media scanner are
                // posted to the main thread, using the width and height captured before export.
                ThreadUtils.runOnMain(() -> {
                    openSavePreview(str, width, height);
                    sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + str)));
                });
                EventLogger.log("manlook_android_video", "v_editpage_save_success", "1.0");
                EventLogger.log("manlook_android_video", "video_export_" + DeviceInfo.getTotalMemoryGb() + "g_success", "1.0");
            }

            @Override
            public void onExportFailed(int errorCode) {
                ToastUtils.showShortToast("export error");
            }
        });
    }

    /**
     * Logs the save with the chosen resolution, frame rate and device memory bucket. For example,
     * playResolution 2560 logs both v_editpage_savewith_res_2560 and video_export_2k. After
     * logging, every panel gets onDestroy.
     */
    private void logSaveEvents() {
        EventLogger.log("manlook_android_video", "v_editpage_save", "1.0");
        EventLogger.log("manlook_android_video", "v_editpage_savewith_res_" + playResolution, "1.0");
        EventLogger.log("manlook_android_video", "v_editpage_savewith_frame_" + frameRate, "1.0");
        if (playResolution == 720) {
            EventLogger.log("manlook_android_video", "video_export_720p", "1.0");
        } else if (playResolution == 1080) {
            EventLogger.log("manlook_android_video", "video_export_1080p", "1.0");
        } else if (playResolution == 2560) {
            EventLogger.log("manlook_android_video", "video_export_2k", "1.0");
        } else if (playResolution == 4096) {
            EventLogger.log("manlook_android_video", "video_export_4k", "1.0");
        }
        EventLogger.log("manlook_android_video", "video_export_" + DeviceInfo.getTotalMemoryGb() + "g", "1.0");
        for (BasePanel panel : panels) {
            panel.onDestroy();
        }
    }

    /**
     * Opens the panel for a sub menu item. The click is refused while any panel is visible, when a
     * billed item is picked by a non-VIP user whose media lacks useModel (billing opens instead),
     * or when interceptAutoMenu hands the click to the trimmer. Every path returns false.
     */
    private boolean onSubMenuClick(int position, MenuBean subMenuBean, boolean alreadySelected) {
        for (BasePanel panel : panels) {
            if (panel != null && panel.isPanelVisible()) {
                return false;
            }
        }
        findParentMenu(subMenuBean);
        if (subMenuBean.needToBilling && !VipManager.getInstance().isVip() && !media.useModel) {
            openBilling(5);
            return false;
        }
        if (interceptAutoMenu(subMenuBean)) {
            return false;
        }
        // Centers the tapped item after 80 ms, skipping it if the activity has gone by then.
        ThreadUtils.runOnMainDelayed(() -> {
            if (isGone()) {
                return;
            }
            binding.subMenusRecycler.smoothScrollToMiddle(position);
        }, 80);
        // Each case logs, shows its panel in re-edit mode, then starts face or body detection
        // progress; the id-to-panel pairs match findSubPanel.
        switch (subMenuBean.id) {
            case 7:
                EventLogger.log("manlook_android_video", "v_editpage_face_retouch", "1.0");
                showPanel(beautyPanel, true);
                showFaceEditor();
                break;
            case 8:
                EventLogger.log("manlook_android_video", "v_editpage_body_slim", "1.0");
                showPanel(waistPanel, true);
                showBodyEditor();
                break;
            case 10:
                EventLogger.log("manlook_android_video", "v_editpage_body_legs", "1.0");
                showPanel(legsPanel, true);
                showBodyEditor();
                break;
            case 11:
                EventLogger.log("manlook_android_video", "v_editpage_body_hip", "1.0");
                showPanel(buttPanel, true);
                showBodyEditor();
                break;
            case 13:
                EventLogger.log("manlook_android_video", "v_editpage_body_muscle", "1.0");
                showPanel(chestPanel, true);
                showBodyEditor();
                break;
            case 14:
                EventLogger.log("manlook_android_video", "v_editpage_face_touchup", "1.0");
                showPanel(faceTouchupPanel, true);
                showFaceEditor();
                break;
            case 16:
                EventLogger.log("manlook_android_video", "v_editpage_body_belly", "1.0");
                showPanel(bellyPanel, true);
                showBodyEditor();
                break;
            case 24:
                EventLogger.log("manlook_android_video", "v_editpage_face_reshape", "1.0");
                showPanel(faceEditPanel, true);
                showFaceEditor();
                break;
            case 34:
                EventLogger.log("manlook_android_video", "v_editpage_body_skin", "1.0");
                showPanel(skinPanel, true);
                showBodyEditor();
                break;
            case 39:
                EventLogger.log("manlook_android_video", "v_editpage_body_height", "1.0");
                showPanel(stretchPanel, true);
                showFaceEditor();
                break;
            case 42:
                EventLogger.log("manlook_android_video", "v_editpage_body_auto", "1.0");
                showPanel(bodyPanel, true);
                showBodyEditor();
                break;
        }
        return false;
    }

    /**
     * Launches the editor with the media and feature intent under the extra keys readIntent reads,
     * plays the slide-in transition, and asks ActivityStack to finish the other activities,
     * passing EditActivity.class.
     */
    public static void openEditActivity(Activity activity,
                                        VideoEditMedia media,
                                        FeatureIntent featureIntent) {
        Intent intent = new Intent(activity, EditActivity.class);
        intent.putExtra("editMedia", media);
        intent.putExtra("featureIntent", featureIntent);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.x_in, R.anim.none);
        ActivityStack.finishOtherActivities(EditActivity.class);
    }

    private void openBilling(int index) {
        openBillingPage(index, false);
    }

    /**
     * After a purchase, logs an unlock event per entered feature: leaf main menus are checked
     * through findPanel and canGoBack, and sub menus through findSubPanel and isPanelVisible. A
     * popup variant is added when SelectedFaceCache reports index 6.
     */
    private void logUnlockEvents(String billingKey) {
        for (MenuBean menuBean : mainMenus) {
            if (menuBean.subMenuBeans == null) {
                BasePanel basePanel = findPanel(menuBean.id);
                if (basePanel != null && basePanel.canGoBack()) {
                    EventLogger.log("manlook_android_video", String.format("v_paypage_%s_unlock_%s", menuBean.innerName, billingKey), "1.1");
                    if (SelectedFaceCache.getInstance().getIndex() == 6 && basePanel.isPanelVisible()) {
                        EventLogger.log("manlook_android_video", String.format("v_paypage_%s_popup_unlock_%s", menuBean.innerName, billingKey), "1.1");
                    }
                }
            } else {
                for (MenuBean subBean : (List<MenuBean>) menuBean.subMenuBeans) {
                    BasePanel panel = findSubPanel(subBean.id);
                    if (!panel.isPanelVisible()) continue;
                    EventLogger.log("manlook_android_video", String.format("v_paypage_%s_%s_unlock_%s", menuBean.innerName, subBean.innerName, billingKey), "1.1");
                    if (SelectedFaceCache.getInstance().getIndex() == 6) {
                        EventLogger.log("manlook_android_video", String.format("v_paypage_%s_%s_popup_unlock_%s", menuBean.innerName, subBean.innerName, billingKey), "1.1");
                    }
                }
            }
        }
    }

    /**
     * Starts BillingActivity with the given type, then notifies panels and logs pay page views;
     * the pro tip view's callback is the caller that passes true.
     */
    private void openBillingPage(int index,
                                 boolean shouldShowPopup) {
        BillingActivity.startWithType(this, index);
        notifyPurchased(shouldShowPopup);
    }

    /**
     * Same walk as logUnlockEvents, but both branches require canGoBack; the _popup variant is
     * logged only when the caller asked for it and the panel is visible.
     */
    private void logPayPageViews(boolean shouldShowPopup) {
        for (MenuBean menuBean : mainMenus) {
            if (menuBean.subMenuBeans == null) {
                BasePanel basePanel = findPanel(menuBean.id);
                if (basePanel != null && basePanel.canGoBack()) {
                    EventLogger.log("manlook_android_video", String.format("v_paypage_%s", menuBean.innerName), "1.1");
                    if (shouldShowPopup && basePanel.isPanelVisible()) {
                        EventLogger.log("manlook_android_video", String.format("v_paypage_%s_popup", menuBean.innerName), "1.1");
                    }
                }
            } else {
                for (MenuBean subBean : (List<MenuBean>) menuBean.subMenuBeans) {
                    BasePanel basePanel = findSubPanel(subBean.id);
                    if (basePanel == null || !basePanel.canGoBack()) {
                        continue;
                    }
                    EventLogger.log("manlook_android_video", String.format("v_paypage_%s_%s", menuBean.innerName, subBean.innerName), "1.1");
                    if (shouldShowPopup && basePanel.isPanelVisible()) {
                        EventLogger.log("manlook_android_video", String.format("v_paypage_%s_%s_popup", menuBean.innerName, subBean.innerName), "1.1");
                    }
                }
            }
        }
    }

    /**
     * Hands the file path and export size to SavePreviewActivity, then counts the save. On even
     * counts for non-VIP users, such as the 2nd and 4th save, it calls ActivityHelper.canDisplay
     * and logs the popup.
     */
    private void openSavePreview(String videoPath, int width, int height) {
        Intent intent = new Intent(this, SavePreviewActivity.class);
        intent.putExtra("path", videoPath);
        intent.putExtra("isVideo", true);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        startActivity(intent);
        int saveCount = UserSettings.incrementUserSaveTime();
        if (saveCount % 2 == 0 && !VipManager.getInstance().isVip()) {
            ActivityHelper.canDisplay(this);
            EventLogger.log("manlook_android_video", "saveads_popup", "1.0");
        }
    }

    /**
     * Restores the static play icon and re-enables the button, undoing the loading state set in
     * waitForPlayerReady.
     */
    private void setPlayButtonState(boolean isPlaying) {
        binding.playButton.setImageResource(R.drawable.selector_icon_video_play);
        binding.playButton.setEnabled(true);
        binding.playButton.setSelected(isPlaying);
    }

    /**
     * Cancel carries the yes label and confirm the no label, so onCancel is the discard path. It
     * clears stepStacker, so the re-entered onBackPressed reaches exitEditor with an empty stack
     * and leaves. onConfirm only closes the dialog.
     */
    private void showDiscardDialog() {
        ConfirmDialog2 confirmDialog2 = new ConfirmDialog2(this);
        confirmDialog2.setCancelText(getString(com.weltetec.moledetect.R.string.yes));
        confirmDialog2.setConfirmText(getString(com.weltetec.moledetect.R.string.no));
        confirmDialog2.setMessage(getString(R.string.are_you_sure_to_discard_all_change));
        confirmDialog2.setHideTitle(true);
        ConfirmDialog2.ButtonListener buttonListener = new ConfirmDialog2.ButtonListener() {
            @Override
            public void onConfirm() {
                confirmDialog2.dismiss();
                EventLogger.log("manlook_android_video", "v_editpage_back_close", "1.0");
            }
            @Override
            public void onCancel() {
                confirmDialog2.dismiss();
                stepStacker.clear();
                onBackPressed();
                EventLogger.log("manlook_android_video", "v_editpage_back_yes", "1.0");
            }
        };
        confirmDialog2.setListener(buttonListener);
        confirmDialog2.show();
        EventLogger.log("manlook_android_video", "v_editpage_back_popup", "1.0");
    }

    /**
     * Reverse of showPanel: slides the bottom bar back into place and the panel out by its own
     * height, then finishes in onSubPanelHidden when the animation ends. It does nothing with no
     * active panel or with a blocking one. The flag is passed on as onSubPanelHidden's commit
     * flag, true only from doneSubPanel.
     */
    private void hideSubPanel(
            boolean notifyCancel) {
        if (activePanel == null || activePanel.isBlocking()) {
            return;
        }
        binding.proView.hideTip();
        binding.bottomBarLayout.setVisibility(View.VISIBLE);
        ViewGroup toolbarLayout = binding.bottomBarLayout;
        AnimationHelper.slideInDefault(toolbarLayout, -toolbarLayout.getHeight(), 0);
        AnimationHelper.slideInWithListener(activePanel.getPanelView(), 0, activePanel.getPanelHeight(), new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                onSubPanelHidden(notifyCancel);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        });
    }

    /**
     * Wires the top and bottom controls. It reads isVip, so it must run after readIntent. The
     * contrast button consumes every touch, so both down and up reach onContrastTouch.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindClicks() {
        binding.backButton.setOnClickListener(view -> onBackPressed());
        binding.vipButton.setVisibility(isVip ? View.INVISIBLE : View.VISIBLE);
        binding.vipButton.setOnClickListener(view -> BillingActivity.startWithType(this, 4));
        binding.videoRateLayout.setOnClickListener(view -> {
            EventLogger.log("manlook_android_video", "v_editpage_saveparams", "1.0");
            showExportParams();
        });
        binding.saveButton.setOnClickListener(view -> onSaveClick());
        binding.undoButton.setOnClickListener(view -> onRetreatClick());
        binding.redoButton.setOnClickListener(view -> onRestoreClick());
        binding.playButton.setOnClickListener(view -> onPlayClick());
        binding.contrastButton.setOnTouchListener((view, motionEvent) -> {
            onContrastTouch(motionEvent);
            return true;
        });
        binding.proView.setCallBack(() -> openBillingPage(6, true));
        updateResolutionLabel();
        updateUndoRedo();
    }

    /**
     * Makes panel the active one. It stops playback, slides the bottom bar up and hides it at the
     * end, slides the panel in from its own height to 0, then resets the transform. activePanel is
     * assigned before the animations so the start listener can show its view.
     */
    private void showPanel(BasePanel panel, boolean reEditMode) {
        stopPlayback();
        panel.togglePanel(true);
        setUndoRedoVisible(reEditMode);
        activePanel = panel;
        ViewGroup toolbarLayout = binding.bottomBarLayout;
        AnimationHelper.slideInWithListener(toolbarLayout, 0, -toolbarLayout.getHeight(), new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                binding.bottomBarLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationStart(Animation animation) {
                activePanel.getPanelView().setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        AnimationHelper.slideInDefault(panel.getPanelView(), activePanel.getPanelHeight(), 0);
        refreshEditState();
        EventLogger.log("manlook_android_video", "v_subpage_enter", "1.0");
    }

    /**
     * The extra keys match those written by openEditActivity.
     */
    private void readIntent() {
        isVip = VipManager.getInstance().isVip();
        media = getIntent().getParcelableExtra("editMedia");
        featureIntent = getIntent().getParcelableExtra("featureIntent");
    }

    /**
     * Builds the export parameter view on first use and reuses it afterwards. Closing it starts
     * the save. Parameter changes update frameRate and playResolution, for example "2K" maps to
     * 2560, and an unrecognized resolution string keeps the previous value.
     */
    private void showExportParams() {
        if (player == null) {
            return;
        }
        if (exportView == null) {
            exportView = new VideoExportView(this);
            exportView.setData(player);
            exportView.setCallBack(new VideoExportView.ExportCallback() {
                @Override
                public void onClose() {
                    onSaveClick();
                }

                @Override
                public void onParamsChanged(String resolutionString, int frame) {
                    frameRate = frame;
                    if ("720p".equals(resolutionString)) {
                        playResolution = 720;
                    } else if ("1080p".equals(resolutionString)) {
                        playResolution = 1080;
                    } else if ("2K".equals(resolutionString)) {
                        playResolution = 2560;
                    } else if ("4K".equals(resolutionString)) {
                        playResolution = 4096;
                    }
                    updateResolutionLabel();
                }
            });
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.MATCH_PARENT);
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            binding.mainLayout.addView(exportView, layoutParams);
        }
        exportView.show();
    }

    /**
     * Creates the player on the surface with a BodyEffect. Local URIs go through setDataSource
     * with buildEditUri, and other values are passed as a path. The rest of setup waits for
     * encodeListener.onPrepared.
     */
    private void initPlayer() {
        surfaceView = binding.surfaceView;
        player = new VideoPlayer();
        player.setSurfaceView(surfaceView);
        player.setCallback(encodeListener);
        player.setEffect(new BodyEffect(), true);
        if (UriUtils.isLocalUri(media.editUri)) {
            player.setDataSource(this, media.buildEditUri());
        } else {
            player.setDataPath(media.editUri);
        }
    }

    /**
     * Fits the video aspect into displayFrame: the width fills first, and when the container is
     * relatively wider the height fills instead. Example: a 1080×1920 video (ratio 0.5625) in a
     * 1080×1500 frame (ratio 0.72) gives height 1500 and width 843; a 1920×1080 video keeps width
     * 1080 and gets height 607.
     */
    private void computePreviewSize() {
        Size videoSize = player.getVideoSize();
        float videoRatio = (float) videoSize.getWidth() / videoSize.getHeight();
        // A crop changes the ratio. The cropRect sides are used as fractions of the frame, as in
        // clearCaches: 0.5×1.0 of 1920×1080 gives 960/1080, about 0.889.
        if (media.cropRect != null) {
            videoRatio = media.cropRect.width() * videoSize.getWidth() / (media.cropRect.height() * videoSize.getHeight());
        }
        float containerRatio = (float) binding.displayFrame.getWidth() / binding.displayFrame.getHeight();
        int contentWidth = binding.displayFrame.getWidth();
        int contentHeight = (int) (contentWidth / videoRatio);
        if (containerRatio > videoRatio) {
            contentHeight = binding.displayFrame.getHeight();
            contentWidth = (int) (contentHeight * videoRatio);
        }
        previewSize = new Size(contentWidth, contentHeight);
    }

    private void  initMenus() {
        // MenuConfig fills both lists; findMenuPair searches subMenus before mainMenus.
        MenuConfig.addMainMenus(mainMenus, subMenus);
        menuAdapter = new MenuListAdapter();
        menuAdapter.setItemMarginDp(0);
        menuAdapter.setShowPro(false);
        menuAdapter.setShowUsed(false);
        menuAdapter.setEqualWidth(false);
        // Main items split the screen width minus 50 dp into four: 1080 px minus 150 px at density
        // 3 gives 232 px. Sub items below get the screen width over 5.5, about 196 px.
        int menuItemWidth = (int) (((float) ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(50)) / 4.f);
        menuAdapter.setItemWidth(menuItemWidth);
        menuAdapter.setShowIcon(false);
        menuAdapter.setData(mainMenus);
        menuAdapter.setInterceptor(this::onMainMenuClick);
        binding.mainMenusRecycler.setLayoutManager(new SmoothLinearLayoutManager(this, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator) binding.mainMenusRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        binding.mainMenusRecycler.setAdapter(menuAdapter);
        subMenuAdapter = new MenuListAdapter();
        subMenuAdapter.setItemMarginDp(0);
        subMenuAdapter.setUsedAlwaysVisible(true);
        subMenuAdapter.setShowPro(true);
        subMenuAdapter.setEqualWidth(true);
        int subMenuItemWidth = (int) (ScreenUtils.getScreenWidth() / 5.5f);
        subMenuAdapter.setItemWidth(subMenuItemWidth);
        subMenuAdapter.setInterceptor(this::onSubMenuClick);
        binding.subMenusRecycler.setLayoutManager(new SmoothLinearLayoutManager(this, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator) binding.subMenusRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        binding.subMenusRecycler.setAdapter(subMenuAdapter);
    }

    /**
     * Runs from onPrepared. Each editing panel is registered in panels and bound to the player,
     * and this order is the broadcast order for steps, billing and VIP changes. The two editor
     * panels then get the player and onEnter.
     */
    private void createPanels() {
        toneEditPanel = new ToneEditPanel(this);
        panels.add(toneEditPanel);

        filterEditPanel = new FilterEditPanel(this);
        panels.add(filterEditPanel);

        faceEditPanel = new FaceEditPanel(this);
        panels.add(faceEditPanel);

        beautyPanel = new BeautyPanel(this);
        panels.add(beautyPanel);

        faceTouchupPanel = new FaceTouchupPanel(this);
        panels.add(faceTouchupPanel);

        bodyPanel = new BodyPanel(this);
        panels.add(bodyPanel);

        waistPanel = new WaistEditPanel(this);
        panels.add(waistPanel);

        chestPanel = new ChestEditPanel(this);
        panels.add(chestPanel);

        bellyPanel = new BellyEditPanel(this);
        panels.add(bellyPanel);

        buttPanel = new ButtEditPanel(this);
        panels.add(buttPanel);

        legsPanel = new LegsSlimPanel(this);
        panels.add(legsPanel);

        skinPanel = new SkinEditPanel(this);
        panels.add(skinPanel);

        stretchPanel = new EditFreeStretchPanel(this);
        panels.add(stretchPanel);

        for (BasePanel displayedPanel : panels) {
            displayedPanel.bindEditor(player);
        }
        progressPanel = new VideoProgressPanel(this);
        editorPanels.add(progressPanel);
        playbackPanel = new PlaybackPanel(this);
        editorPanels.add(playbackPanel);
        for (EditorPanel editorPanel : editorPanels) {
            editorPanel.setEditor(player);
            editorPanel.onEnter();
        }
    }

    /**
     * Picks the starting menu from featureIntent, using id 1 when there is none or its menuId is
     * 0. A main id selects that item; a sub id selects its parent and then the sub item.
     */
    private void selectInitialMenu() {
        int initialMenuId = featureIntent == null || featureIntent.menuId == 0
                ? 1
                : featureIntent.menuId;
        for (MenuBean menuBean : mainMenus) {
            if (menuBean.id == initialMenuId) {
                menuAdapter.selectItem(menuBean);
                return;
            }
            if (menuBean.subMenuBeans == null) {
                continue;
            }
            for (MenuBean subMenuBean : (List<MenuBean>) menuBean.subMenuBeans) {
                if (subMenuBean.id == initialMenuId) {
                    menuAdapter.selectItem(menuBean);
                    subMenuAdapter.selectItem(subMenuBean);
                    break;
                }
            }
        }
    }

    /**
     * Connects transformView gestures to imageTransformer and the BodyEffect transform filter. A
     * one-finger drag moves the image only after onGestureIntercept accepts it. Matrix updates are
     * dropped while FrameRateLimiter reports the last one was too recent.
     */
    private void bindTouchListeners() {
        binding.transformView.setOnTouchListener(new TouchGestureLayout.OnTouchGestureListener() {
            @Override
            public void onPointerDown(MotionEvent event) {
                // A second finger pauses playback and marks the effect as touched before the pinch
                // begins.
                pausePlayback();
                imageTransformer.onTwoFingerDown(event);
            }

            @Override
            public void onPointerUp(MotionEvent event) {
                // Lifting from two pointers ends the intercepted drag, so the remaining finger
                // does not pan.
                if (event.getPointerCount() == 2) {
                    interceptEnabled = false;
                }
            }

            @Override
            public void onGestureEnd(MotionEvent event) {
                // Lets the transformer spring back; its listener below pushes each spring frame to
                // the filter.
                if (player != null) {
                    imageTransformer.springBack();
                }
            }

            @Override
            public boolean onGestureIntercept(MotionEvent event) {
                if (player == null) {
                    return false;
                }
                if (!(player.getEffect() instanceof BodyEffect)) {
                    return false;
                }
                // Declines when the active panel says it cannot show, leaving the touch to other
                // handlers.
                if (activePanel != null && !activePanel.canShow()) {
                    return false;
                }
                if (activePanel != null) {
                    activePanel.onEditChanged();
                }
                imageTransformer.onTouchDown(event);
                // Bounds are read fresh from the transform filter on each accepted gesture and
                // passed to initLayout as four values.
                int[] bounds = ((BodyEffect) player.getEffect()).getTransformFilter().getBounds();
                imageTransformer.initLayout(bounds[0], bounds[1], bounds[2], bounds[3]);
                interceptEnabled = true;
                return true;
            }

            @Override
            public void onTouchMove(MotionEvent event) {
                if (player == null) {
                    return;
                }
                if (!(player.getEffect() instanceof BodyEffect)) {
                    return;
                }
                if (FrameRateLimiter.isTooSoon(FrameRateLimiter.getFrameDelay())) {
                    return;
                }
                if (interceptEnabled) {
                    pausePlayback();
                    imageTransformer.onTouchMove(event);
                    ((BodyEffect) player.getEffect()).getTransformFilter().updateMatrix(imageTransformer.getMatrix());
                }
            }

            @Override
            public void onMultiTouchMove(MotionEvent event) {
                if (player == null) {
                    return;
                }
                if (!(player.getEffect() instanceof BodyEffect)) {
                    return;
                }
                if (FrameRateLimiter.isTooSoon(FrameRateLimiter.getFrameDelay())) {
                    return;
                }
                // Only moves with up to two pointers are applied; three or more pointers are
                // ignored.
                if (event.getPointerCount() <= 2) {
                    imageTransformer.onTouchMove(event);
                    ((BodyEffect) player.getEffect()).getTransformFilter().updateMatrix(imageTransformer.getMatrix());
                }
            }
        });

        // Transformer callbacks feed the active panel and the filter; onSpringBackFinish clears
        // the touching flag that pausePlayback set.
        imageTransformer.setListener(new ImageTransformer.GestureListener() {
            @Override
            public void onGestureStart() {
                if (activePanel != null) {
                    activePanel.onTransformStart();
                }
            }

            @Override
            public void onPointerCountChanged(int overshootCount) {
                if (activePanel != null) {
                    activePanel.onTransformChanged(overshootCount);
                }
            }

            @Override
            public void onSpringBack() {
                if (player == null) {
                    return;
                }
                if (!(player.getEffect() instanceof BodyEffect)) {
                    return;
                }
                ((BodyEffect) player.getEffect()).getTransformFilter().updateMatrix(imageTransformer.getMatrix());
                if (activePanel != null) {
                    activePanel.onSpringBack();
                }
            }

            @Override
            public void onSpringBackFinish() {
                if (activePanel != null) {
                    activePanel.onRefresh();
                }
                if (player == null) {
                    return;
                }
                if (!(player.getEffect() instanceof BodyEffect)) {
                    return;
                }
                ((BodyEffect) player.getEffect()).setTouching(false);
            }
        });
    }

    /**
     * Called from onReady. It applies the media's play range and, when there is a crop, sets the
     * crop filter and an output size scaled by the crop fractions before redrawing: 1920×1080 with
     * 0.5×1.0 becomes 960×1080. The BodyEffect cast relies on initPlayer having set one.
     */
    private void clearCaches() {
        player.setPlayRange(media.startTimeUs, media.endTimeUs);
        if (media.cropRect != null) {
            Size videoSize = player.getVideoSize();
            int boundedWidth = (int) (videoSize.getWidth() * media.cropRect.width());
            int boundedHeight = (int) (videoSize.getHeight() * media.cropRect.height());
            ((BodyEffect) player.getEffect()).getCropFilter().setCropRect(media.cropRect);
            player.setOutputSize(boundedWidth, boundedHeight);
            player.refreshFrame();
        }
    }

    /**
     * Only the four resolutions set in showExportParams have labels; any other value leaves the
     * text unchanged.
     */
    private void updateResolutionLabel() {
        if (playResolution == 720) {
            binding.rateText.setText("720P");
        } else if (playResolution == 1080) {
            binding.rateText.setText("1080P");
        } else if (playResolution == 2560) {
            binding.rateText.setText("2K");
        } else if (playResolution == 4096) {
            binding.rateText.setText("4K");
        }
    }

    /**
     * Marks the sub item, then marks the parent used if this item is used or isSubMenusUsedPro
     * reports true, and redraws both lists. The pro tip is shown only when a popup is requested
     * and a panel is active; otherwise it is hidden.
     */
    private void applyMenuUsed(MenuBean mainMenuBean, MenuBean subMenuBean, boolean used, boolean shouldShowPopup) {
        if (mainMenuBean == null) {
            return;
        }
        if (subMenuBean != null) {
            subMenuBean.used = used;
        }
        mainMenuBean.used = used || mainMenuBean.isSubMenusUsedPro();
        menuAdapter.notifyDataSetChanged();
        subMenuAdapter.notifyDataSetChanged();
        if (shouldShowPopup && activePanel != null) {
            EventLogger.log("manlook_android_video", "v_subpage_popup", "1.0");
            binding.proView.showTip();
        } else {
            binding.proView.hideTip();
        }
    }

    /**
     * Used by the body sub menus; showFaceEditor is the face counterpart, and onSubPanelHidden
     * passes null to clear the mode.
     */
    private void showBodyEditor() {
        getProgressPanel().showDetectProgress(VideoSeekBar.DetectMode.BODY);
        VideoDetectManager.getInstance().releaseBodyDecoder();
    }

    private void showFaceEditor() {
        getProgressPanel().showDetectProgress(VideoSeekBar.DetectMode.FACE);
        VideoDetectManager.getInstance().releaseFaceDecoder();
    }

    /**
     * For the listed body menu ids, the playback panel may take over through startTrimmer. When it
     * returns true the click is swallowed, and its callback later reselects the sub item in the
     * adapter.
     */
    private boolean interceptAutoMenu(MenuBean subMenuBean) {
        List<Integer> autoMenuIds = Arrays.asList(16, 13, 11, 10, 8, 42);
        if (!autoMenuIds.contains(subMenuBean.id)) {
            return false;
        }
        return playbackPanel.startTrimmer(() -> subMenuAdapter.selectItem(subMenuBean));
    }

    // Polls until the player has finished loading, then runs the callback.
    private void waitForPlayerReady(int token, Consumer<Object> callback) {
        if (!player.isLoading()) {
            callback.accept(null);
            return;
        }
        // While loading, the button is disabled and switched to the loading animation once;
        // setPlayButtonState restores it.
        if (binding.playButton.isEnabled()) {
            binding.playButton.setEnabled(false);
            binding.playButton.setImageResource(R.drawable.anim_play_loading);
        }
        // Re-polls every 40 ms. Example: beginPlayback captures token 3, a stop meanwhile bumps
        // playToken to 4, so the next poll returns and the callback never plays.
        ThreadUtils.runOnMainDelayed(() -> {
            if (isGone()) {
                return;
            }
            if (playToken != token) {
                return;
            }
            waitForPlayerReady(token, callback);
        }, 40);
    }

    /**
     * Teardown order: unregister events, pause the panels, exit the editor panels, stop and
     * release the player and null it so later calls see no player, then clear the segment pool,
     * cancel any export and release detection. The media cache is cleared in the background.
     */
    private void releaseResources() {
        if (released) {
            return;
        }
        released = true;
        EventBus.getDefault().unregister(this);
        for (BasePanel basePanel : panels) {
            basePanel.onPause();
        }
        for (EditorPanel editorPanel : editorPanels) {
            editorPanel.onExit();
        }
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        SegmentPool.getInstance().clear();
        ExportController.getInstance().cancel();
        VideoDetectManager.getInstance().release();

        ThreadUtils.runInBackground(MediaFiles::clearMediaCache);
    }

    /**
     * A fresh token per request lets a later stop cancel this play before it starts.
     */
    private void beginPlayback() {
        int token = ++playToken;
        waitForPlayerReady(token, o -> {
            player.play();
            setPlayButtonState(true);
        });
    }

    /**
     * Used when a gesture starts. It marks the BodyEffect as touched and stops with requestBitmap
     * true, so the playback panel seeks to the current time. Without a BodyEffect it does nothing.
     */
    private void pausePlayback() {
        if (player == null) {
            return;
        }
        if (!(player.getEffect() instanceof BodyEffect)) {
            return;
        }
        ((BodyEffect) player.getEffect()).setTouching(true);
        stopPlayer(true);
    }

    /**
     * Passes the opened main menu id to every panel; called from onMainMenuClick.
     */
    private void notifyRotate(int menuId) {
        for (BasePanel panel : panels) {
            panel.onRotate(menuId);
        }
    }

    /**
     * Re-reads VIP state, lets each panel refresh through onResume, and redraws both menus so pro
     * marks update; the pro tip is hidden once the user is VIP.
     */
    private void onVipChanged() {
        isVip = VipManager.getInstance().isVip();
        binding.vipButton.setVisibility(isVip ? View.INVISIBLE : View.VISIBLE);
        for (BasePanel panel : panels) {
            panel.onResume();
        }
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
        if (subMenuAdapter != null) {
            subMenuAdapter.notifyDataSetChanged();
        }
        if (isVip) {
            binding.proView.hideTip();
        }
    }

    /**
     * While a panel is open, only that panel handles the step and it receives null. Otherwise the
     * stacker advances with next(), the step goes to every panel, and then the buttons refresh.
     */
    private void undoStep() {
        if (activePanel != null) {
            activePanel.onStepApplied(null);
            return;
        }
        EditStep step = stepStacker.next();
        for (BasePanel panel : panels) {
            panel.onStepApplied(step);
        }
        updateUndoRedo();
    }

    /**
     * Returns the main menu itself when its own id matches, its parent when a child matches, or
     * null when nothing matches.
     */
    private MenuBean findParentMenu(MenuBean childMenuBean) {
        for (MenuBean mainMenuBean : mainMenus) {
            if (mainMenuBean.id == childMenuBean.id) {
                return mainMenuBean;
            }
            if (mainMenuBean.subMenuBeans == null) {
                continue;
            }
            for (MenuBean subMenuBean : (List<MenuBean>) mainMenuBean.subMenuBeans) {
                if (subMenuBean.id == childMenuBean.id) {
                    return mainMenuBean;
                }
            }
        }
        return null;
    }

    /**
     * Sub menus are searched first and give (parent, sub); a main id gives (main, null); no match
     * gives null, which updateMenuUsed ignores.
     */
    private Pair<MenuBean, MenuBean> findMenuPair(int menuId) {
        for (MenuBean subMenuBean : subMenus) {
            if (subMenuBean.id == menuId) {
                return Pair.create(findParentMenu(subMenuBean), subMenuBean);
            }
        }
        for (MenuBean mainMenuBean : mainMenus) {
            if (mainMenuBean.id == menuId) {
                return Pair.create(mainMenuBean, null);
            }
        }
        return null;
    }

    /**
     * Reads the current step and the earlier step of the same editType before stepping back with
     * prev(), so panels get both the step being left and the one to restore. On an empty stack
     * both are null.
     */
    private void redoStep() {
        if (activePanel != null) {
            activePanel.onStepChanged(null, null);
            return;
        }
        EditStep step = stepStacker.peekCurrent();
        EditStep previousStep = step == null ? null : stepStacker.peekPrev(step.editType);
        stepStacker.prev();
        for (BasePanel panel : panels) {
            panel.onStepChanged(step, previousStep);
        }
        updateUndoRedo();
    }

    public VideoProgressPanel getProgressPanel() {
        return progressPanel;
    }

    /**
     * Leaves the active panel without committing; throttled to 800 ms.
     */
    public void backFromSubPanel() {
        if (Throttle.isRecentlyCalledWithin(800)) {
            return;
        }
        hideSubPanel(false);
        EventLogger.log("manlook_android_video", "v_subpage_back", "1.0");
    }

    public AdjustSeekBar getAdjustSeekBar() {
        return binding.bidirectionalFilterBar;
    }

    public ConstraintLayout getPanelContainer() {
        return binding.mainLayout;
    }

    public FrameLayout getOverlayLayout() {
        return binding.displayFrame;
    }

    public VideoEditMedia getEditMedia() {
        return media;
    }

    public Size getPreviewSize() {
        return previewSize;
    }


    /**
     * Commits the active panel. While the pro tip is showing and the media lacks useModel, billing
     * opens instead and the panel stays open.
     */
    public void doneSubPanel() {
        if (Throttle.isRecentlyCalledWithin(800)) {
            return;
        }
        if (binding.proView.isShowing() && !media.useModel) {
            openBilling(5);
            return;
        }
        hideSubPanel(true);
        EventLogger.log("manlook_android_video", "v_subpage_done", "1.0");
    }

    public EditStep peekStep(int editType) {
        return stepStacker.peekCurrent(editType);
    }

    /**
     * Runs when the hide animation ends. refreshEditState runs while activePanel is still set, so
     * the closing panel also gets onReset. The panel then commits with onPanelHide or discards
     * with hidePanel before activePanel is cleared.
     */
    public void onSubPanelHidden(boolean shouldCommit) {
        updateUndoRedo();
        refreshEditState();
        setUndoRedoVisible(true);
        getProgressPanel().showDetectProgress(null);
        if (activePanel != null) {
            activePanel.getPanelView().setVisibility(View.GONE);
            if (shouldCommit) {
                activePanel.onPanelHide();
            } else {
                activePanel.hidePanel();
            }
            activePanel = null;
        }
    }

    /**
     * Only main menu 5 has a panel here; other ids give null, which logUnlockEvents and
     * logPayPageViews check.
     */
    public BasePanel findPanel(int menuId) {
        switch (menuId) {
            case 5:
                return filterEditPanel;
        }
        return null;
    }

    public ImageView getMultiBodyButton() {
        return binding.multiBodyButton;
    }

    public ImageView getMultiFaceButton() {
        return binding.multiFaceButton;
    }

    /**
     * Maps sub menu ids to their panels using the same pairs as onSubMenuClick, and returns null
     * for other ids.
     */
    public BasePanel findSubPanel(int menuId) {
        switch (menuId) {
            case 42:
                return bodyPanel;
            case 8:
                return waistPanel;
            case 34:
                return skinPanel;
            case 16:
                return bellyPanel;
            case 13:
                return chestPanel;
            case 10:
                return legsPanel;
            case 11:
                return buttPanel;
            case 39:
                return stretchPanel;
            case 14:
                return faceTouchupPanel;
            case 24:
                return faceEditPanel;
            case 7:
                return beautyPanel;
        }
        return null;
    }

    /**
     * Created on first request at previewSize and centered in displayFrame, then reused without
     * resizing, so a first call before onPrepared would size it 1×1.
     */
    public FaceFrameView getFaceFrameView() {
        if (faceFrameView != null) {
            return faceFrameView;
        }
        faceFrameView = new FaceFrameView(this);
        faceFrameView.setViewSize(previewSize.getWidth(), previewSize.getHeight());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(previewSize.getWidth(), previewSize.getHeight());
        layoutParams.gravity = Gravity.CENTER;
        binding.displayFrame.addView(faceFrameView, layoutParams);
        return faceFrameView;
    }

    /**
     * Recording a step also refreshes the enabled state of the buttons.
     */
    public void pushStep(EditStep step) {
        stepStacker.push(step);
        updateUndoRedo();
    }

    public AdjustSeekBar getMultiAdjustSeekBar() {
        return binding.singleFilterBar;
    }

    /**
     * Resets shared static state: image memory on low-end devices, edit status, the id generator
     * and detection data. It runs in onCreate before any panel exists.
     */
    public void clearStaticCaches() {
        ImageLoader.clearMemoryIfLowEnd();
        EditStatus.reset();
        IdGenerator.reset();
        DetectManager.getInstance().clearAll();
    }

    public ImageTransformer getImageTransformer() {
        return imageTransformer;
    }

    /**
     * Resets the pan and zoom matrix on the transform filter and tells the active panel to reset.
     */
    public void resetTransform() {
        if (player != null && player.getEffect() instanceof BodyEffect) {
            imageTransformer.resetMatrix();
            ((BodyEffect) player.getEffect()).getTransformFilter().setMatrix(imageTransformer.getMatrix());
        }
        if (activePanel != null) {
            activePanel.onReset();
        }
    }

    public TextView getToastView() {
        return toastView;
    }

    /**
     * Same reset as resetTransform, but it also blocks touches on transformView; runs when a panel
     * opens or closes.
     */
    public void refreshEditState() {
        if (player != null && player.getEffect() instanceof BodyEffect) {
            binding.transformView.blockTouch();
            imageTransformer.resetMatrix();
            ((BodyEffect) player.getEffect()).getTransformFilter().setMatrix(imageTransformer.getMatrix());
        }
        if (activePanel != null) {
            activePanel.onReset();
        }
    }

    /**
     * Only dismisses a dialog that is showing; nulling it makes showLoading build a new one next
     * time.
     */
    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog2(this);
        }
        loadingDialog.show();
    }

    /**
     * Places one shared label in the decor view, with a bottom margin y above controlFrame's top.
     * Example: decor height 2400, frame top 1800 and y 150 give a margin of 750.
     */
    public void showToast(boolean visible, int y,String message) {
        if (isGone()) {
            return;
        }
        int[] location = new int[2];
        binding.controlFrame.getLocationOnScreen(location);
        if (toastView == null) {
            toastView = new TextView(this);
            toastView.setTextColor(Color.parseColor("#FF49494B"));
            toastView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            int paddingVertical = ScreenUtils.dpToPx(10);
            int paddingHorizontal = ScreenUtils.dpToPx(15);
            toastView.setPadding(paddingHorizontal, paddingVertical,paddingHorizontal, paddingVertical);
            toastView.setGravity(Gravity.CENTER);
            toastView.setBackgroundResource(R.drawable.bg_toast_light);
            FrameLayout decorView = (FrameLayout)getWindow().getDecorView();
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            binding.controlFrame.getLocationOnScreen(location);
            int bottomMargin = decorView.getHeight() - location[1] + y;
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            layoutParams.bottomMargin = bottomMargin;
            layoutParams.setMarginStart(ScreenUtils.dpToPx(50));
            layoutParams.setMarginEnd(ScreenUtils.dpToPx(50));
            decorView.addView(toastView, layoutParams);
        } else {
            FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams)toastView.getLayoutParams();
            FrameLayout decorView = (FrameLayout)getWindow().getDecorView();
            // When the stored margin differs from decor height minus frame top, the label is
            // removed and rebuilt by calling this method again.
            if (layoutParams1.bottomMargin != decorView.getHeight() - location[1]) {
                decorView.removeView(toastView);
                toastView = null;
                showToast(visible, y, message);
                return;
            }
        }
        // A null or empty message always hides the label.
        visible &= !TextUtils.isEmpty(message);
        if (visible) {
            toastView.setText(message);
        }
        toastView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showToastDefault(boolean visible, String message) {
        showToast(visible, ScreenUtils.dpToPx(50), message);
    }

    /**
     * The offset, 10 dp above controlFrame's top, is computed only on the first call; show
     * receives 500 as its second argument.
     */
    public void showTip(boolean show,String tip){
        if (tipToast == null){
            tipToast = new TipToast(this);
            int loc[] = new int[2];
            binding.controlFrame.getLocationOnScreen(loc);
            float y = loc[1] - ScreenUtils.dpToPx(10);
            tipToast.setOffsetY((int) y);
        }
        tipToast.show(tip,500);
    }

    /**
     * Stops playback and opens the tutorials at the index of the matching visible tutorial. The
     * index is 0 when no tutorial is given, and indexOf gives -1 when it is not in the visible
     * list.
     */
    public void openTutorial(Tutorials tutorial,String flag){
        EventLogger.log("manlook_android_video","v_subpage_tutorial","1.0");
        EventLogger.log("manlook_android_video","v_subpage_tutorial_"+flag,"1.0");
        stopPlayback();
        int targetIndex = 0;
        if (tutorial != null){
            TutorialBean tutorialBean = TutorialManager.findTutorial(tutorial);
            targetIndex = TutorialManager.getVisibleTutorials().indexOf(tutorialBean);
        }
        Intent intent = new Intent(this,TutorialActivity.class);
        intent.putExtra("INTENT_TYPE",targetIndex);
        startActivity(intent);
        overridePendingTransition(R.anim.y_in,R.anim.none);
    }

    public void setUndoRedoVisible(boolean visible) {
        binding.undoButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        binding.redoButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Delayed and posted work checks this before touching views.
     */
    @Override
    public boolean isGone() {
        return isDestroyed() || isFinishing();
    }

    public void seekPlayer(long time, boolean accurate) {
        if (player == null) {
            return;
        }
        player.seekTo(time, accurate);
    }

    /**
     * Bumps playToken so pending waits give up, stops the player and resets the button; with
     * requestBitmap the playback panel also seeks to the current time.
     */
    public void stopPlayer(boolean requestBitmap) {
        if (player == null) {
            return;
        }
        ++playToken;
        player.stop();
        setPlayButtonState(false);
        if (requestBitmap) {
            playbackPanel.seekTo(player.getCurrentTimeUs());
        }
    }

    public boolean isContrastPressed() {
        return binding.contrastButton.isPressed();
    }

    /**
     * The button stays pressed until ACTION_UP. With a panel open the event goes to it; otherwise
     * down turns the effect's contrast on and up turns it off.
     */
    public void onContrastTouch(MotionEvent motionEvent) {
        if (player == null || player.getEffect() == null) {
            return;
        }
        binding.contrastButton.setPressed(motionEvent.getAction() != MotionEvent.ACTION_UP);
        if (activePanel != null) {
            activePanel.onTouch(motionEvent);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            EventLogger.log("manlook_android_video", "v_editpage_contrast", "1.0");
            player.getEffect().setContrast(true);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            player.getEffect().setContrast(false);
        }
    }

    public boolean isPlayerReady() {
        return player != null && player.isReady();
    }

    public void updateMenuUsed(int menuId,boolean used,boolean shouldShowPopup){
        Pair<MenuBean, MenuBean> menuPair = findMenuPair(menuId);
        if (menuPair != null) {
            applyMenuUsed(menuPair.first, menuPair.second, used, shouldShowPopup);
        }
    }

    /**
     * Unregisters from EventBus as finishing starts and plays the slide-out transition.
     */
    @Override
    public void finish() {
        super.finish();
        EventBus.getDefault().unregister(this);
        overridePendingTransition(R.anim.x_right_in, R.anim.x_left_out);
    }

    /**
     * Undo is enabled by hasCurrent and redo by hasNext.
     */
    public void updateUndoRedo() {
        setUndoRedoEnabled(stepStacker.hasCurrent(), stepStacker.hasNext());
    }

    public void setUndoRedoEnabled(boolean undoEnabled,
                                   boolean redoEnabled) {
        binding.undoButton.setEnabled(undoEnabled);
        binding.redoButton.setEnabled(redoEnabled);
    }

    /**
     * Throttled to 500 ms. With a panel open it leaves the panel; otherwise it goes to exitEditor.
     */
    @Override
    public void onBackPressed() {
        if (Throttle.isRecentlyCalledWithin(500)) {
            return;
        }
        if (activePanel != null) {
            backFromSubPanel();
            return;
        }
        exitEditor();
    }

    /**
     * Order matters: the loading dialog appears first and onReady dismisses it; readIntent
     * supplies media and isVip to later steps; menus exist before onPrepared selects one;
     * initPlayer starts the load whose callbacks build the panels.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = EditActivityBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        StatusBarHelper.resetStatusBar(this);
        showLoading();
        readIntent();
        clearStaticCaches();
        bindClicks();
        initMenus();
        bindTouchListeners();
        initPlayer();
        EventBus.getDefault().register(this);
        EventLogger.log("manlook_android_video", "v_editpage_enter", "1.0");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    /**
     * Releases early when finishing so the player stops before destruction; the released flag
     * keeps onDestroy from repeating this.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            releaseResources();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Playback stops whenever the screen leaves view.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopPlayback();
    }

    /**
     * Callbacks shared by the player and ExportController, since both receive this same instance.
     */
    public EncodeConfig encodeListener = new EncodeConfig() {

        @Override
        public void onPrepared(boolean success) {
            ThreadUtils.runOnMain(() -> {
                if (isGone()) {
                    return;
                }
                // A failed prepare shows the decoder error toast and leaves the editor.
                if (!success) {
                    ToastUtils.showShortToast(getString(R.string.decoder_err_tip));
                    exitEditor();
                    return;
                }
                // Preview size is computed before the panels, so getPreviewSize returns fitted
                // dimensions rather than 1×1; the menu is selected last, once panels exist.
                computePreviewSize();
                createPanels();
                selectInitialMenu();
            });
        }

        @Override
        public void onPlayProgress(long startTime, long leftDuration, long rightDuration, long framePos, long frameCount) {
            ThreadUtils.runOnMain(() -> {
                if (isGone()) {
                    return;
                }
                if (EditActivity.this.progressPanel != null) {
                    EditActivity.this.progressPanel.onTrimProgress(startTime, leftDuration, rightDuration, framePos, frameCount);
                }
                if (EditActivity.this.activePanel != null) {
                    EditActivity.this.activePanel.onTrimRange(startTime, leftDuration, rightDuration, framePos, frameCount);
                }
                // Detection seeks along with the trim start time.
                VideoDetectManager.getInstance().seek(startTime);
            });
        }

        @Override
        public void onPlayStopped() {
            ThreadUtils.runOnMain(() -> {
                if (isGone()) {
                    return;
                }
                if (EditActivity.this.activePanel != null) {
                    EditActivity.this.activePanel.onDone();
                }
                EditActivity.this.setPlayButtonState(false);
            });
        }

        @Override
        public void onPlayCompleted() {
            ThreadUtils.runOnMain(() -> {
                if (isGone()) {
                    return;
                }
                if (EditActivity.this.activePanel != null) {
                    EditActivity.this.activePanel.onPlay();
                }
            });
        }

        @Override
        public void onDecodeError() {
            ThreadUtils.runOnMain(() -> {
                if (isGone()) {
                    return;
                }
                ToastUtils.showShortToast(getString(R.string.decoder_err_tip));
                exitEditor();
            });
        }

        // Unlike the others, its first steps run without posting: it applies range and crop and
        // seeks accurately to startTimeUs. After 200 ms it hides the shadow view and the loading
        // dialog.
        @Override
        public void onReady() {
            if (isDestroyed()) {
                return;
            }
            clearCaches();
            EditActivity.this.player.seekTo(EditActivity.this.media.startTimeUs, true);
            ThreadUtils.runOnMainDelayed(() -> {
                if (isDestroyed()) {
                    return;
                }
                binding.shadowView.setVisibility(View.GONE);
                EditActivity.this.dismissLoading();
            }, 200);
        }

        @Override
        public void onPlayStarted() {}

        @Override
        public void onContextShutdown() {
            Log.d(TAG, "onContextShutdown: ");
        }

        // Render progress goes to the progress panel and, when one is open, to the active panel.
        @Override
        public void onFrameRendered(long currUs, long startUs, long baseUs, long totalUs) {
            ThreadUtils.runOnMain(() -> {
                if (isGone()) {
                    return;
                }
                EditActivity.this.progressPanel.onPlayProgress(currUs, startUs, baseUs, totalUs);
                if (EditActivity.this.activePanel != null) {
                    EditActivity.this.activePanel.onPlayback(currUs, startUs, baseUs, totalUs);
                }
            });
        }
    };

    /**
     * EventBus delivers this on the main thread; a successful purchase unlocks with the event's
     * key.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipBuySuccess(BuySuccessEvent event) {
        if (event == null) {
            return;
        }
        if (event.isSuccess()) {
            onVipUnlock(event.getKey());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipUpdate(VipChangeEvent event) {
        onVipChanged();
    }

    public void stopPlayback() {
        stopPlayer(false);
    }

    /**
     * Cancels the export controller and redraws the current frame; the cancel callback shares this
     * path.
     */
    public void onExportEnded() {
        ExportController.getInstance().cancel();
        if (player != null) {
            player.refreshFrame();
        }
    }

    public void onExportCancelled() {
        onExportEnded();
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void setAdjusting(boolean adjusting) {
        this.adjusting = adjusting;
    }

    public boolean isBusy() {
        return adjusting;
    }

    /**
     * Shows or hides the guide text in the default toast position, 50 dp above controlFrame.
     */
    public void setGuideShowing(boolean showing, String tip) {
        guideShowing = showing;
        showToastDefault(showing, tip);
    }

    public boolean isGuideShowing() {
        return guideShowing;
    }

    /**
     * Only panels whose view exists get the new key; unlock events are logged afterwards.
     */
    public void onVipUnlock(String key) {
        for (BasePanel panel : panels) {
            if (panel != null && panel.hasPanelView()) {
                panel.onTitleChanged(key);
            }
        }
        logUnlockEvents(key);
    }

    /**
     * Passes frame times to the active panel, with 0 as the second value.
     */
    public void onFrame(long frameTimeUs) {
        if (activePanel != null) {
            activePanel.onFrame(frameTimeUs, 0);
        }
    }

    /**
     * Unsaved steps open the discard dialog. Otherwise it finishes, first opening the album when
     * this activity is the task root.
     */
    public void exitEditor() {
        EventLogger.log("manlook_android_video", "v_editpage_back", "1.0");
        if (!stepStacker.empty()) {
            showDiscardDialog();
            return;
        }
        if (!isTaskRoot()) {
            finish();
            return;
        }
        AlbumActivity.openAlbum(this, null);
        finish();
    }

    /**
     * Called right after billing opens, before any result: panels with views get onBillingOpened,
     * then pay page views are logged.
     */
    public void notifyPurchased(boolean paywallShown) {
        for (BasePanel panel : panels) {
            if (panel == null) {
                continue;
            }
            if (panel.hasPanelView()) {
                panel.onBillingOpened();
            }
        }
        logPayPageViews(paywallShown);
    }

    public void onTimeChanged(long currentSourceTimeUs) {
        if (activePanel != null) {
            activePanel.onTime(currentSourceTimeUs);
        }
    }

    public void onToggle(boolean isPlaying) {}
}
