/*
 * Screen for picking the man or the woman mode before photo selection. Each choice first requires
 * a WeChat login (otherwise a login tip dialog is shown), then storage permission, and only then
 * opens the feature album. After a successful login arrives as a WxLoginEvent, the flow continues
 * with the permission step. The activity registers on two event buses in onCreate and unregisters
 * from both in onDestroy. The resumed flag limits login handling to the visible screen, and
 * permissionHelper holds the latest permission request so that system results can be routed back
 * to it.
 */
package com.calvinia.muscle.aimuscle.activity;

import android.Manifest;
import android.os.Bundle;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.prilaren.wxpay.billing.event.WxLoginEvent;
import com.calvinia.muscle.aimuscle.config.AIMuscleConfigManager;
import com.calvinia.muscle.editor.activity.AlbumActivity;
import com.calvinia.muscle.editor.activity.RedirectActivity;
import com.calvinia.muscle.editor.agreement.PermissionHelper;
import com.calvinia.muscle.editor.binding.ActivityAimuscleModelBinding;
import com.calvinia.muscle.editor.bean.EditIntent;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.event.VipChangeEvent;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.StatusBarHelper;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.ToastUtils;
import com.calvinia.muscle.editor.util.Throttle;

import app.data.AIMuscleAccess;
import app.dialog.WechatLoginTipDialog;
import app.dorratra.BillingHelper;
import app.dorratra.EventBusProvider;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AIMuscleModelActivity extends RedirectActivity {

    private ActivityAimuscleModelBinding binding;
    /**
     * Rebuilt on every requestStoragePermission call, so onRequestPermissionsResult always
     * forwards to the callback of the most recent request.
     */
    private PermissionHelper permissionHelper;
    /**
     * Set true in onResume and false in onStop, not onPause, so it stays true while the screen is
     * only partly covered.
     */
    protected boolean resumed;

    /**
     * Runs corePermissionTask at once when both storage permissions are already held. Otherwise it
     * asks the system, and the task runs later from the PermissionHelper callback. A null task is
     * allowed and simply skipped.
     */
    private void requestStoragePermission(Runnable corePermissionTask) {
        permissionHelper = new PermissionHelper(this, granted -> {
            // On denial a non-cancelable settings dialog is shown and the task is dropped, so the
            // album never opens without storage access.
            if (!granted) {
                PermissionHelper.showSettingsDialogNotCancelable(this,
                        getString(R.string.no_permission_tip),
                        getString(R.string.access_deny_pop),
                        true);
                return;
            }
            if (corePermissionTask != null) {
                corePermissionTask.run();
            }
        });

        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
        };
        if (permissionHelper.checkPermissions(permissions, false)) {
            if (corePermissionTask != null) {
                corePermissionTask.run();
            }
        } else {
            permissionHelper.requestPermissions(permissions);
        }
    }

    /**
     * Returns true only when already logged in. Otherwise it shows the login dialog and returns
     * false, so callers must stop. The flow resumes only through onWxLogin after a successful
     * login.
     */
    private boolean checkLoggedIn() {
        if (AIMuscleAccess.isLogin()) {
            return true;
        }
        WechatLoginTipDialog dialog = new WechatLoginTipDialog(this);
        dialog.setTitle("请先登录");
        dialog.setTip("请在使用此功能前先登录微信账号以注册成为他颜App用户。我们严格遵循国家相关法律法规，承诺绝不过度获取用户隐私信息。\n退出后您能正常使用其他功能，但使用此功能需要先进行登录。");
        dialog.setListener(new WechatLoginTipDialog.WechatLoginListener() {
            @Override
            public void onClose() {}

            @Override
            public void onWechatLogin() {
                startWxLogin();
            }
        });
        dialog.show();
        EventLogger.logValue("typepage_wechatpop", "1.2");
        return false;
    }

    private void initViews() {
        binding.clMan.setOnClickListener(v -> onManClick());
        binding.clWomen.setOnClickListener(v -> onWomanClick());
        binding.ivBtnBack.setOnClickListener(v -> {
            finish();
            EventLogger.logValue("typepage_back", "1.2");
        });
        // INVISIBLE rather than GONE keeps the badge's space, so the card layout does not shift
        // when VIP status changes.
        binding.ivProMan.setVisibility(AIMuscleAccess.isVip() ? View.INVISIBLE : View.VISIBLE);
        binding.ivProWoman.setVisibility(!AIMuscleAccess.isVip() ? View.VISIBLE : View.INVISIBLE);
        // Card width: 74.6% of the screen width, limited by the free height, never below 280dp
        float minWidth = ScreenUtils.dpToPx(280);
        // Example at 1080x2340 px with 3 px per dp: 1080*0.746 = 805. The height is 2340-198 =
        // 2142, whose cap 2142*0.466 = 998 does not apply. The 280 dp floor of 840 px then wins,
        // so both cards are 840 px wide.
        float actualWidth = ScreenUtils.getScreenWidth() * 0.746f;
        float height = ScreenUtils.getScreenHeight() - ScreenUtils.dpToPx(66);
        // On short, wide screens this caps the width relative to the free height, so both stacked
        // cards can still fit vertically.
        if (actualWidth > height * 0.466f) {
            actualWidth = height * 0.466f;
        }
        int width = Math.max(((int) actualWidth), (int) minWidth);
        ConstraintLayout.LayoutParams layoutParams1 = (ConstraintLayout.LayoutParams) binding.cardMan.getLayoutParams();
        layoutParams1.width = width;
        binding.cardMan.setLayoutParams(layoutParams1);
        ConstraintLayout.LayoutParams layoutParams2 = (ConstraintLayout.LayoutParams) binding.cardWoman.getLayoutParams();
        layoutParams2.width = width;
        // The gap between the cards is 1.45% of the screen height, clamped to 10–20 dp. For
        // example, 2340*0.0145 = 33 px lies inside 30–60 px and is kept.
        float topMargin = ScreenUtils.getScreenHeight() * 0.0145f;
        topMargin = Math.min(Math.max(topMargin, ScreenUtils.dpToPx(10)), ScreenUtils.dpToPx(20));
        layoutParams2.topMargin = (int) topMargin;
        binding.cardWoman.setLayoutParams(layoutParams2);
        EventLogger.logValue("typepage_enter", "1.2");
    }

    /**
     * The click is logged even when login fails. The mode is stored only after checkLoggedIn
     * succeeds.
     */
    private void onManClick() {
        if (checkLoggedIn()) {
            AIMuscleAccess.setMode(0);
            requestStoragePermission(this::openAlbum);
        }
        EventLogger.logValue("typepage_click_man", "1.2");
    }

    private void onWomanClick() {
        if (checkLoggedIn()) {
            AIMuscleAccess.setMode(1);
            requestStoragePermission(this::openAlbum);
        }
        EventLogger.logValue("typepage_click_woman", "1.2");
    }

    private void openAlbum() {
        AlbumActivity.openFeatureAlbum(this, null, new EditIntent(3));
        EventLogger.logValue("aienhancer_album_enter", "1.2");
    }

    /**
     * Repeated taps within the throttle interval are ignored.
     */
    private void startWxLogin() {
        if (!Throttle.isIntervalElapsedWithin(500)) {
            return;
        }
        // The VIP refresh is reached only when BillingHelper reports isRestoring. In every other
        // case only the string resource is shown as a short toast.
        if (!BillingHelper.getInstance().isRestoring()) {
            ToastUtils.showShortToast(getString(R.string.cn_no_wxapp));
            return;
        }
        app.vip.VipManager.getInstance().setRefreshAndSkip(true, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarHelper.setLightStatusBar(this);
        binding = ActivityAimuscleModelBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Subscribes to both the default EventBus and the provider's bus, since onVipUpdate and
        // onWxLogin may be posted on either. onDestroy must unregister from both.
        EventBus.getDefault().register(this);
        EventBusProvider.getEventBus().register(this);
        initViews();
        // The config is loaded off the main thread while the user is still choosing a mode.
        ThreadUtils.runInBackground(AIMuscleConfigManager::loadConfig);
    }

    @Override
    protected void onDestroy() {
        EventBusProvider.getEventBus().unregister(this);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // permissionHelper is null until the first card click. Results before then go to the
        // default handling.
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        resumed = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipUpdate(VipChangeEvent event) {
        binding.ivProMan.setVisibility(AIMuscleAccess.isVip() ? View.INVISIBLE : View.VISIBLE);
        binding.ivProWoman.setVisibility(!AIMuscleAccess.isVip() ? View.VISIBLE : View.INVISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWxLogin(WxLoginEvent loginEvent) {
        // Login events reaching a stopped instance are ignored, so only the visible screen
        // continues the flow.
        if (!resumed) {
            return;
        }
        // Success needs both resultCode 0 and non-null user info; any other combination does
        // nothing.
        boolean loginSuccess = loginEvent.resultCode == 0 && loginEvent.wxUserInfo != null;
        if (loginSuccess) {
            requestStoragePermission(this::openAlbum);
        }
    }

}
