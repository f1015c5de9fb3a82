/*
 * Home screen that turns taps on its buttons and banners into album, AI model or billing screens.
 * Storage-dependent actions run through requestStoragePermission, and most are throttled and
 * logged to EventLogger. The Pro button follows VIP state at creation and through EventBus
 * VipChangeEvent updates. An "option" extra set by startWithOption can open the album or billing
 * right after creation. Only an instance that is the root of its task sets itself up; any other
 * instance finishes immediately.
 */
package com.calvinia.muscle.editor.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.prilaren.album.bean.MediaType;
import com.calvinia.muscle.aimuscle.activity.AIMuscleModelActivity;
import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.agreement.ActivityStack;
import com.calvinia.muscle.editor.agreement.MenuConfig;
import com.calvinia.muscle.editor.agreement.MenuFactory;
import com.calvinia.muscle.editor.agreement.PermissionHelper;
import com.calvinia.muscle.editor.bean.BannerConfig;
import com.calvinia.muscle.editor.bean.FeatureIntent;
import com.calvinia.muscle.editor.binding.ActivityMainBinding;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.dialog.ConfirmDialog2;
import com.calvinia.muscle.editor.event.VipChangeEvent;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.manager.VipManager;
import com.calvinia.muscle.editor.util.DeviceInfo;
import com.calvinia.muscle.editor.util.Throttle;
import com.calvinia.muscle.editor.view.MainDisplayView;

import app.debug.menu.DebugMenuTrigger;
import store.StoreLauncher;
import app.data.NoticeHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends RedirectActivity {
    /**
     * Inflated in onCreate before anything else runs; every view access in this class goes through
     * it.
     */
    private ActivityMainBinding binding;
    /**
     * Replaced on every permission request, so onRequestPermissionsResult always forwards to the
     * helper whose callback belongs to the most recent request.
     */
    private PermissionHelper permissionHelper;

    /**
     * Runs onGranted synchronously when both storage permissions are already held, otherwise asks
     * for them and runs it from the helper callback once granted. A denial shows a non-cancelable
     * settings dialog instead. A null onGranted is allowed and just skips the action.
     */
    private void requestStoragePermission(Runnable onGranted) {
        permissionHelper = new PermissionHelper(MainActivity.this, isGranted -> {
            if (!isGranted) {
                PermissionHelper.showSettingsDialogNotCancelable(this, getString(R.string.no_permission_tip), getString(R.string.access_deny_pop), true);
            } else {
                if (onGranted != null) {
                    onGranted.run();
                }
            }});
        String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,};
        if (permissionHelper.checkPermissions(permissions, false)) {
            if (onGranted != null) {
                onGranted.run();
            }
        } else {
            permissionHelper.requestPermissions(permissions);
        }
    }
    /**
     * A missing extra reads as -1 and, like any value other than 1 or 2, does nothing;
     * SavePreviewActivity's next button passes 1 (album of all media) and its home button passes
     * -1.
     */
    private void handleLaunchOption() {
        int option = getIntent().getIntExtra("option", -1);
        if(option == 1) {
            requestStoragePermission(() -> {
                // The empty intent carries no "featureIntent" extra, so the album opens without a
                // preset feature.
                Intent intent = new Intent();
                AlbumActivity.openAlbumOfType(this, MediaType.ALL , intent);
            });
        } else if(option == 2) {
            BillingActivity.start(this);
        }
    }
    private void openAiModel() {
        // Unlike the other entry points, this needs no storage permission.
        NoticeHelper.getInstance().refresh();
        startActivity(new Intent(this, AIMuscleModelActivity.class));
    }
    private void initView() {
        binding.ivBtnSetting.setOnClickListener(v -> {
            startActivity(new Intent(this, SettingActivity.class));
            overridePendingTransition(R.anim.x_right_in, R.anim.none);
            EventLogger.logValue("homepage_settings", "1.0");
        });
        binding.rlBtnImportVideo.setOnClickListener(v -> requestStoragePermission(() -> {
            // The throttle check sits inside the granted callback, so it is applied after any
            // permission prompt; a false result drops the tap without opening the album or
            // logging.
            if (!Throttle.isIntervalElapsedWithin(500L)) return;
            // 0 is not a positive menu id, so openAlbumWithFeature attaches a null featureIntent;
            // the body and selfie buttons pass 1 and 2, which do get one.
            openAlbum(0);
            EventLogger.logValue("homepage_click_add", "1.0");
        }));
        binding.rlBtnEnhanceBody.setOnClickListener(v -> requestStoragePermission(() -> {
            if (!Throttle.isIntervalElapsedWithin(500L)) return;
            openAlbum(1);
            EventLogger.logValue("homepage_click_body", "1.0");
        }));
        binding.rlBtnRetouchSelfie.setOnClickListener(v -> requestStoragePermission(() -> {
            if (!Throttle.isIntervalElapsedWithin(500L)) return;
            openAlbum(2);
            EventLogger.logValue("homepage_click_face", "1.0");
        }));
        // vip
        binding.ivBtnPro.setVisibility(VipManager.getInstance().isVip() ? View.INVISIBLE : View.VISIBLE);
        binding.ivBtnPro.setOnClickListener(v -> BillingActivity.startWithType(this, 2));
        initBanner();
    }
    /**
     * Plain launch with no "option" extra, so handleLaunchOption treats it as -1.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, MainActivity.class));
    }
    public static void startWithOption(Activity activity, int option) {
        Intent intent = new Intent(activity, MainActivity.class);
        // CLEAR_TOP removes activities above an existing MainActivity in the task;
        // ActivityStack.finishOtherActivities is then called for everything other than
        // MainActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("fromLaunch", false);
        intent.putExtra("option", option);
        activity.startActivity(intent);
        ActivityStack.finishOtherActivities(MainActivity.class);
    }
    private void initBanner() {
        binding.displayView.setPagerListener(new MainDisplayView.PagerListener() {
            @Override
            public void onBannerSelected(int position, BannerConfig.BannerBean bean) {
                // Event names are built from bean.name, e.g. a banner named "slim" logs
                // "homepage_display_slim".
                EventLogger.logValue("homepage_display_" + bean.name, "1.0");
            }
            @Override
            public void onBannerClicked(BannerConfig.BannerBean bean) {
                EventLogger.logValue("homepage_click_" + bean.name, "1.0");
                // Logging happens before the throttle, so throttled clicks are still counted.
                if(!Throttle.isIntervalElapsedWithin(500L)) {
                    return;
                }
                // Only this exact pair opens the AI model screen, with no permission prompt; every
                // other banner goes through storage permission and the menu-id check.
                if(bean.bannerType == 0
                 && bean.menuId == 49) {
                    openAiModel();
                } else {
                    requestStoragePermission(() -> {
                        // The banner's menu id must be known for its media type: VIDEO checks
                        // MenuConfig, IMAGE checks MenuFactory, ALL needs both. For example, an
                        // ALL banner whose id only MenuConfig knows gives false. Any other media
                        // type leaves it false, which leads to the update dialog.
                        boolean hasBanner = false;
                        if(bean.mediaType == com.calvinia.muscle.editor.bean.MediaType.VIDEO) {
                            hasBanner = MenuConfig.containsMenuId(bean.menuId);
                        } else if(bean.mediaType == com.calvinia.muscle.editor.bean.MediaType.IMAGE) {
                            hasBanner = MenuFactory.hasMenuId(bean.menuId);
                        } else if(bean.mediaType == com.calvinia.muscle.editor.bean.MediaType.ALL) {
                            hasBanner = MenuConfig.containsMenuId(bean.menuId) && MenuFactory.hasMenuId(bean.menuId);
                        }
                        if(hasBanner) {
                            MainActivity.this.openAlbumForType(bean.mediaType, bean.menuId);
                        } else {
                            // the installed version does not know this menu, ask for an update
                            ConfirmDialog2 dialog = new ConfirmDialog2(MainActivity.this);
                            dialog.setHideTitle(true);
                            dialog.setMessage(getString(R.string.update_app_tip));
                            // The labels are crossed over: the confirm button reads "cancel" and
                            // only dismisses, while the cancel button reads "update" and runs
                            // onCancel, which opens the store page.
                            dialog.setConfirmText(getString(R.string.cancel));
                            dialog.setCancelText(getString(R.string.update));
                            dialog.setListener(new ConfirmDialog2.ButtonListener() {
                                @Override
                                public void onCancel() {
                                    dialog.dismiss();
                                    StoreLauncher.openAppStore(MainActivity.this, getPackageName());
                                }
                                @Override
                                public void onConfirm() {
                                    dialog.dismiss();
                                }});
                            dialog.show();
                        }});
                }
            }});
        binding.displayView.refreshBanners();
    }
    /**
     * Despite the name this only switches header views by locale: when
     * DeviceInfo.isChineseLocale() is true the two locale-specific views show and the four global
     * ones hide, otherwise the reverse. It runs on every onResume.
     */
    private void refreshVipViews() {
        if(DeviceInfo.isChineseLocale()) {
            binding.globalTitleView.setVisibility(View.INVISIBLE);
            binding.globalLogoView.setVisibility(View.INVISIBLE);
            binding.globalSloganView.setVisibility(View.INVISIBLE);
            binding.globalTipView.setVisibility(View.INVISIBLE);
            binding.cnLogoView.setVisibility(View.VISIBLE);
            binding.cnTitleView.setVisibility(View.VISIBLE);
        } else {
            binding.globalTitleView.setVisibility(View.VISIBLE);
            binding.globalLogoView.setVisibility(View.VISIBLE);
            binding.globalSloganView.setVisibility(View.VISIBLE);
            binding.globalTipView.setVisibility(View.VISIBLE);
            binding.cnLogoView.setVisibility(View.INVISIBLE);
            binding.cnTitleView.setVisibility(View.INVISIBLE);
        }
    }
    @Override
    protected void redirectToMain(Bundle savedInstanceState) {
        super.redirectToMain(savedInstanceState);
        // A non-null state means the activity is being recreated, and such an instance finishes
        // right after the superclass handling.
        if(savedInstanceState != null) {
            finish();
        }
    }
    /**
     * The given type is used directly as the menu id, with all media types allowed in the album.
     */
    public void openAlbum(int type) {
        openAlbumWithFeature(MediaType.ALL, type);
    }
    public void openAlbumWithFeature(MediaType mediaType, int menuId) {
        Intent intent = new Intent();
        // Only positive menu ids get a FeatureIntent; zero or negative ids put null, so the album
        // opens without a preset feature.
        intent.putExtra("featureIntent", menuId > 0 ? FeatureIntent.detectIntent("", menuId, false) : null);
        AlbumActivity.openAlbumOfType(this, mediaType, intent);
    }
    /**
     * Maps the bean MediaType onto the album library's MediaType: IMAGE and VIDEO map directly,
     * and anything else falls back to ALL.
     */
    public void openAlbumForType(com.calvinia.muscle.editor.bean.MediaType mediaType, int menuId) {
        MediaType myMediaType = MediaType.ALL;
        if(mediaType == com.calvinia.muscle.editor.bean.MediaType.IMAGE) {
            myMediaType = MediaType.IMAGE;
        } else if(mediaType == com.calvinia.muscle.editor.bean.MediaType.VIDEO) {
            myMediaType = MediaType.VIDEO;
        }
        openAlbumWithFeature(myMediaType, menuId);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // A MainActivity launched on top of other activities in the task finishes at once; the
        // return also skips the debug trigger and EventBus registration below.
        if(isTaskRoot()) {
            initView();
            handleLaunchOption();
        } else {
            finish();
            return;
        }

        if(App.isDebugBuild) {
            binding.tvDebugBtn.setVisibility(View.VISIBLE);
            DebugMenuTrigger.bindTrigger(binding.tvDebugBtn);
        }

        // Registered last, so onVipUpdate receives events on the main thread from here until
        // onDestroy.
        EventBus.getDefault().register(this);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Without any earlier request there is no helper, and the default handling applies.
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        refreshVipViews();

        // Logged on every resume, including returns from other screens.
        EventLogger.logValue("homepage_enter", "1.0");
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipUpdate(VipChangeEvent e) {
        binding.ivBtnPro.setVisibility(VipManager.getInstance().isVip() ? View.INVISIBLE : View.VISIBLE);
    }
}
