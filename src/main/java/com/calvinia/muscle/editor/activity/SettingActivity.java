/*
 * Settings screen that wires each row of the layout to its action and keeps the account area in
 * step with billing events. onCreate inflates the view binding, registers this activity on the
 * shared event bus, attaches click handlers in initView and then asks BillingHelper to post the
 * current login. The @Subscribe methods run on the main thread, receive login, bind, VIP and
 * redeem events, and repaint the user, VIP and login rows through the update helpers. The resumed
 * flag limits the payment dialog to times when this screen is in front.
 */
package com.calvinia.muscle.editor.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.prilaren.feedback.manager.FeedbackManager;
import com.prilaren.wxpay.billing.bean.VipState;
import com.prilaren.wxpay.billing.event.RedeemEvent;
import com.prilaren.wxpay.billing.event.RestoreEvent;
import com.prilaren.wxpay.billing.event.VipUpdateEvent;
import com.prilaren.wxpay.billing.event.WxBindEvent;
import com.prilaren.wxpay.billing.event.WxLoginEvent;
import com.prilaren.wxpay.wx.wechatpay1.bean.WxUserInfo;
import com.prilaren.wxpay.wx.wxbillingdialog.LogoffDialog;
import com.calvinia.muscle.editor.binding.ActivitySettingBinding;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.dialog.BodyModeDialog;
import com.calvinia.muscle.editor.manager.CustomDataSettings;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.StatusBarHelper;
import com.calvinia.muscle.editor.util.Throttle;
import com.calvinia.muscle.editor.util.ToastUtils;
import com.calvinia.muscle.editor.image2.ImageLoader;

import app.dorratra.BillingHelper;
import app.dorratra.EventBusProvider;
import app.dorratra.RedeemDialogHelper;
import app.vip.VipManager;
import app.share.ShareHelper;
import store.StoreLauncher;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingActivity extends AppCompatActivity {
    /**
     * Created in onCreate; every click handler and update helper reads its views, so none of them
     * may run before inflation.
     */
    private ActivitySettingBinding binding;

    /**
     * True from onResume until onStop; onWxLogin reads it to decide whether a successful login may
     * open the payment dialog.
     */
    protected boolean resumed;

    @Override
    public void finish() {
        super.finish();
        // Replaces the closing transition with the x_out exit animation; 0 gives the screen
        // underneath no enter animation.
        overridePendingTransition(0, R.anim.x_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySettingBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        StatusBarHelper.resetStatusBar(this);

        // Registered before initBilling so the subscriber methods below are already on the bus
        // when BillingHelper is asked to post the current login; onDestroy undoes this.
        EventBusProvider.getEventBus().register(this);

        initView();
        initBilling();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so a destroyed screen no longer receives
        // billing events.
        EventBusProvider.getEventBus().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared in onStop rather than onPause, so the screen still counts as resumed while it is
        // only partly covered.
        this.resumed = false;
    }

    /**
     * Builds the static text and all click handlers; the VIP row and both logout rows are hidden
     * at the end and only the event handlers show them again.
     */
    private void initView() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("查询链接：").append("https://beian.miit.gov.cn/");
        // Characters 0 to 5 are the five-character label, tinted gray; the URL after it is 26
        // characters long, so its span runs from 5 to 31.
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#49494B")), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // An anonymous URLSpan subclass keeps the link clickable but overrides updateDrawState to
        // repaint it in a fixed blue after the default link styling.
        builder.setSpan(new URLSpan("https://beian.miit.gov.cn/") {
            @Override
            public void updateDrawState(TextPaint textPaint) {
                super.updateDrawState(textPaint);
                textPaint.setColor(Color.parseColor("#5272FD"));
            }
        }, 5, 31, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        binding.tvIcpLink.setText(builder);
        // Without LinkMovementMethod the URLSpan would be drawn, but taps on it would not open the
        // link.
        binding.tvIcpLink.setMovementMethod(LinkMovementMethod.getInstance());

        binding.ivBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        binding.rlBtnUpdateToPro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BillingActivity.startWithType(SettingActivity.this, 3);
            }
        });
        // The user-info card and the login row log the same event and both go through
        // startWxLogin, which does nothing when already logged in.
        binding.clUserInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logValue("settings_wechat", "1.0");
                startWxLogin();
            }
        });
        binding.rlLoginWx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logValue("settings_wechat", "1.0");
                startWxLogin();
            }
        });
        binding.rlLogoutWx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
        binding.rlLogoutAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutWithConfirm();
            }
        });
        binding.rlRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logValue("restore_click", "1.0");
                // Restore goes through BillingHelper's dialog, with a RestoreDismissListener that
                // is given this activity.
                BillingHelper.getInstance().showWxDialogWithListener(SettingActivity.this, new RestoreDismissListener(SettingActivity.this));
            }
        });
        binding.rlSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, SubInfoActivity.class));
            }
        });
        binding.rlRedeemCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logValue("settings_redemption", "1.0");
                RedeemDialogHelper.getInstance().showDialog(SettingActivity.this);
            }
        });
        binding.rlBtnContactUsCn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logValue("settings_customerservice", "1.0");
                FeedbackManager.getInstance().openFeedback(SettingActivity.this);
            }
        });
        binding.rlBtnTutorials.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, TutorialActivity.class));
                overridePendingTransition(R.anim.x_in, R.anim.none);
                EventLogger.logValue("settings_tutorials", "1.0");
            }
        });
        // detectMode 0 shows the multi-body label and any other value shows the single-body label;
        // the dialog callback below repeats the same mapping.
        binding.tvBodyMode.setText(getString(CustomDataSettings.detectMode == 0 ? R.string.multi_body : R.string.single_body));
        binding.rlBtnVideoBody.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BodyModeDialog dialog = new BodyModeDialog(SettingActivity.this);
                dialog.setListener(new BodyModeDialog.BodyModeListener() {
                    @Override
                    public void onConfirm() {
                        // Re-reads CustomDataSettings.detectMode after the dialog confirms, so the
                        // label follows the current mode value.
                        binding.tvBodyMode.setText(getString(CustomDataSettings.detectMode == 0 ? R.string.multi_body : R.string.single_body));
                    }
                });
                dialog.show();
                EventLogger.logValue("settings_multibody", "1.0");
            }
        });
        binding.rlBtnRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreLauncher.openAppStore(SettingActivity.this, getPackageName());
                EventLogger.logValue("settings_rateus", "1.0");
            }
        });
        binding.rlBtnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareHelper(SettingActivity.this, 1).shareApp();
                EventLogger.logValue("settings_share", "1.0");
            }
        });
        binding.ivBtnCopyEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the email_address string resource as plain text, then confirms with a
                // short toast.
                ClipData clipData = ClipData.newPlainText("Label", getString(R.string.email_address));
                clipboardManager.setPrimaryClip(clipData);
                ToastUtils.showShortToast(getString(R.string.copied));
                EventLogger.logValue("settings_contact_copied","1.0");
            }
        });
        binding.rlBtnPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, PrivacyActivity.class);
                // The privacy row passes type 0 and the terms row below passes type 1 to the same
                // PrivacyActivity.
                intent.putExtra("type", 0);
                startActivity(intent);
                EventLogger.logValue("settings_privacy", "1.0");
            }
        });
        binding.rlBtnTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, PrivacyActivity.class);
                intent.putExtra("type", 1);
                startActivity(intent);
                EventLogger.logValue("settings_terms", "1.0");
            }
        });
        binding.rlBtnIndividuation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, IndividuationActivity.class));
            }
        });
        {
            // Initial state: the VIP badge and both logout rows stay hidden until updateVipState
            // and updateLoginViews show them in response to billing events.
            binding.rlVipPro.setVisibility(View.GONE);
            binding.rlLogoutWx.setVisibility(View.GONE);
            binding.rlLogoutAccount.setVisibility(View.GONE);
        }
    }

    private void initBilling() {
        // Nothing is read back here; the account rows change only when the @Subscribe handlers
        // receive events.
        BillingHelper.getInstance().postCurrentLogin();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    void onRestore(RestoreEvent event) {
    }

    /**
     * Null or non-effective state hides the VIP row and shows the upgrade button and date text; an
     * effective VIP shows the VIP row with its level text and hides the date with INVISIBLE, which
     * keeps its layout space.
     */
    private void updateVipState(VipState vipState) {
        if (vipState == null || !vipState.isVipEffective()) {
            binding.rlVipPro.setVisibility(View.GONE);
            binding.rlBtnUpdateToPro.setVisibility(View.VISIBLE);
            binding.tvVipDate.setVisibility(View.VISIBLE);
        } else {
            // The level text fills the limited-VIP template with the formatted expiry; when that
            // expiry string is empty the one-time-VIP label replaces it, e.g. a blank expiry shows
            // cn_user_level_one_time_vip.
            String limitedVipName = String.format(getString(R.string.cn_user_level_limited_vip), vipState.formatVipExpiresTime());
            String displayedText = TextUtils.isEmpty(vipState.formatVipExpiresTime()) ? getString(R.string.cn_user_level_one_time_vip) : limitedVipName;
            binding.tvUserLevel.setText(displayedText);
            binding.rlVipPro.setVisibility(View.VISIBLE);
            binding.tvVipDate.setVisibility(View.INVISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipUpdate(VipUpdateEvent event) {
        updateVipState(event.vipState);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRedeem(RedeemEvent event) {
        // Redeem results are ignored once the screen is finishing or destroyed, when the event is
        // null, or when it reports a core user.
        if (!isDestroyed() && !isFinishing()) {
            if (event != null && !event.isCoreUser()) {
                // Code 0 calls redeem with the wxpay_exchanged text and the event's goodsId; any
                // other code goes to updateDialogMessage unchanged.
                if (event.getResultCode() == 0) {
                    RedeemDialogHelper.getInstance().redeem(this, getString(R.string.wxpay_exchanged), event.goodsId);
                } else {
                    RedeemDialogHelper.getInstance().updateDialogMessage(this, event.getResultCode());
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWxBind(WxBindEvent event) {
        // Only a non-zero result code has an effect, a short failure toast; code 0 changes nothing
        // on this screen.
        if (event.resultCode != 0) {
            ToastUtils.showShortToast(getString(R.string.cn_wx_bind_failed));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWxLogin(WxLoginEvent event) {
        // A login counts only when the code is 0 and user info came back; e.g. code 0 with null
        // info shows no failure toast but still leaves the logged-out views.
        boolean loggedIn = event.resultCode == 0 && event.wxUserInfo != null;
        if (event.resultCode != 0) {
            ToastUtils.showShortToast(getString(R.string.cn_wxlogin_failed));
        }
        if (loggedIn) {
            EventLogger.logValue("settings_wechat_loginsuccess", "1.0");
        }
        // These three updates run for every login event, success or not, so each event repaints
        // the screen from whatever user info and VIP state it carries.
        updateUserInfo(event.wxUserInfo);
        updateVipState(event.vipState);
        updateLoginViews(loggedIn);
        // The payment dialog opens only after a successful login while this screen is resumed and
        // BillingHelper reports payment as ready.
        if (resumed && loggedIn) {
            if (BillingHelper.getInstance().isPaymentReady()) {
                BillingHelper.getInstance().showWxDialog(this);
            }
        }

    }

    /**
     * Null info restores the default portrait and the not-logged-in name; otherwise the avatar URL
     * is loaded with center crop and then 22 dp rounded corners, applied in that order.
     */
    private void updateUserInfo(WxUserInfo info) {
        if (info == null) {
            binding.ivAvatar.setImageResource(R.drawable.set_icon_portrait);
            binding.tvUserName.setText(getString(R.string.cn_wx_unlogin));
        } else {
            ImageLoader imageLoader = ImageLoader.ofUrl(info.avatar);
            imageLoader.withOptions(
                new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(ScreenUtils.dpToPx(22.0F)))
            );
            imageLoader.into(binding.ivAvatar);
            binding.tvUserName.setText(info.nickname);
        }
    }

    private void logout() {
        // When Throttle.isIntervalElapsedWithin(500L) returns false the tap is dropped and no
        // logout happens.
        if (!Throttle.isIntervalElapsedWithin(500L)) {
            return;
        }
        BillingHelper.getInstance().logout();
    }

    private void logoutWithConfirm() {
        if (!Throttle.isIntervalElapsedWithin(500L)) {
            return;
        }
        LogoffDialog dialog = new LogoffDialog(this);
        // Logs out only when result is true and checkbox is false; any other pair leaves the
        // account as it is.
        dialog.setListener((result, checkbox) -> {
            if (!result || checkbox) return;
            BillingHelper.getInstance().logout();
        });
        dialog.show();
    }

    /**
     * Three early exits run in order: already logged in, isRestoring false (which shows the
     * cn_no_wxapp toast), then the 500 ms throttle; only past all three does VipManager get
     * setRefreshAndSkip(true, true).
     */
    private void startWxLogin() {
        if (BillingHelper.getInstance().isLoggedIn()) {
            return;
        }
        if (!BillingHelper.getInstance().isRestoring()) {
            ToastUtils.showShortToast(getString(R.string.cn_no_wxapp));
            return;
        }
        if (!Throttle.isIntervalElapsedWithin(500L)) {
            return;
        }
        VipManager.getInstance().setRefreshAndSkip(true, true);
    }

    /**
     * Logged in hides the login row and shows both logout rows; logged out does the reverse, so
     * the two sets are never visible together.
     */
    private void updateLoginViews(boolean loggedIn) {
        if (loggedIn) {
            binding.rlLoginWx.setVisibility(View.GONE);
            binding.rlLogoutWx.setVisibility(View.VISIBLE);
            binding.rlLogoutAccount.setVisibility(View.VISIBLE);
        } else {
            binding.rlLoginWx.setVisibility(View.VISIBLE);
            binding.rlLogoutWx.setVisibility(View.GONE);
            binding.rlLogoutAccount.setVisibility(View.GONE);
        }
    }
}
