/*
 * Runs the paid-plan screen: it shows plan prices from ConfigManager, lets the user pick one of
 * four plan tabs, and hands the matching product id to BillingHelper when payment starts. The
 * caller's entry type is stored in the SelectedFaceCache singleton in onCreate. reportEnter and
 * reportUnlock read it back to choose which EventLogger keys to send. Purchase results arrive as a
 * BuySuccessEvent over EventBus while the activity is registered, between onCreate and onDestroy.
 * The shared selectedType field links tab highlighting to the continue button, so both always buy
 * the plan that is currently shown as selected.
 */
package com.calvinia.muscle.editor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;

import com.prilaren.wxpay.billing.event.WxPayEvent;
import com.prilaren.wxpay.wx.wxbillingdialog.BillingActivity2;
import com.calvinia.muscle.editor.agreement.SelectedFaceCache;
import com.calvinia.muscle.editor.bean.PriceInfo;
import com.calvinia.muscle.editor.binding.ActivityBillingBinding;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.event.BuySuccessEvent;
import com.calvinia.muscle.editor.manager.ConfigManager;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.StatusBarHelper;
import com.calvinia.muscle.editor.util.TextColorHelper;
import com.calvinia.muscle.editor.util.ToastUtils;

import app.dorratra.BillingHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * VIP子页面.
 */
public class BillingActivity extends BillingActivity2 {
    private ActivityBillingBinding binding;

    /**
     * Holds the last product id sent by payProduct, so onRetryPay can resend the same id; it stays
     * null until the first purchase attempt.
     */
    private String pendingSku;
    /**
     * Plan code shared by tab clicks and the continue button: 1 year, 2 month, 3 permanent, 4
     * weekly. The starting value 1 makes the yearly tab preselected when onCreate calls
     * updateTabSelection.
     */
    private int selectedType = 1;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, BillingActivity.class);
        activity.startActivity(intent);
    }

    //enterType 来自哪个页面
    public static void startWithType(Activity activity, int enterType){
        Intent intent = new Intent(activity, BillingActivity.class);
        intent.putExtra("enterType", enterType);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityBillingBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        StatusBarHelper.setLightStatusBar(this);

        // This must run before reportEnter and before any purchase event, because both read the
        // index back from the cache; with -1 only the generic keys are logged.
        SelectedFaceCache.getInstance().setIndex(getIntent().getIntExtra("enterType", -1));

        initView();
        updateTabSelection(selectedType);
        reportEnter();

        // Registered last, so onVipBuySuccess can only fire after the binding and the cache index
        // are set.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here pairs with the register in onCreate, so a destroyed screen stops
        // receiving purchase events.
        EventBus.getDefault().unregister(this);
    }

    /**
     * 买VIP成功
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipBuySuccess(BuySuccessEvent event) {
        // Guards against a null event, because EventBus subscribers can be called directly as
        // well.
        if(event == null){
            return;
        }

        // Only successful purchases are logged; failed results are ignored here.
        if (event.isSuccess()) {
            reportUnlock(event.getKey());
        }
    }

    // 根据入口类型上报解锁事件
    private void reportUnlock(String key) {
            // Always logs the generic unlock pair, then one pair chosen by the entry index, with
            // key as a suffix. For example, index 3 and key "k" log paypage_settings_unlock and
            // paypage_settings_unlock_k. An index with no branch, such as -1, gets only the
            // generic pair.
            EventLogger.logValue("paypage_unlock", "1.0");
            EventLogger.logValue("paypage_unlock_" + key, "1.0");

            if (SelectedFaceCache.getInstance().getIndex() == 1) {
                EventLogger.logValue("v_paypage_endpage_watermark_unlock", "1.0");
                EventLogger.logValue("v_paypage_endpage_watermark_unlock_" + key, "1.0");
            } else if (SelectedFaceCache.getInstance().getIndex() == 10) {
                EventLogger.logValue("p_paypage_endpage_watermark_unlock", "1.0");
                EventLogger.logValue("p_paypage_endpage_watermark_unlock_" + key, "1.0");
            } else if (SelectedFaceCache.getInstance().getIndex() == 2) {
                EventLogger.logValue("paypage_homepage_unlock", "1.0");
                EventLogger.logValue("paypage_homepage_unlock_" + key, "1.0");
            } else if (SelectedFaceCache.getInstance().getIndex() == 3) {
                EventLogger.logValue("paypage_settings_unlock", "1.0");
                EventLogger.logValue("paypage_settings_unlock_" + key, "1.0");
            } else if (SelectedFaceCache.getInstance().getIndex() == 4) {
                EventLogger.logValue("v_paypage_editpagebutton_unlock", "1.0");
                EventLogger.logValue("v_paypage_editpagebutton_unlock_" + key, "1.0");
            } else if (SelectedFaceCache.getInstance().getIndex() == 7) {
                EventLogger.logValue("p_paypage_editpagebutton_unlock", "1.0");
                EventLogger.logValue("p_paypage_editpagebutton_unlock_" + key, "1.0");
            } else if (SelectedFaceCache.getInstance().getIndex() == 6) {
                EventLogger.logValue("v_paypage_subpage_popup_unlock", "1.0");
                // For entry types 6 and 9 the suffixed key is skipped when key is null or empty,
                // so only the base event is sent.
                if (!TextUtils.isEmpty(key)) {
                    EventLogger.logValue("v_paypage_subpage_popup_unlock_" + key, "1.0");
                }
            } else if (SelectedFaceCache.getInstance().getIndex() == 9) {
                EventLogger.logValue("p_paypage_subpage_popup_unlock", "1.0");
                if (!TextUtils.isEmpty(key)) {
                    EventLogger.logValue("p_paypage_subpage_popup_unlock_" + key, "1.0");
                }
            } else if (SelectedFaceCache.getInstance().getIndex() == 11) {
                EventLogger.logValue("p_paypage_abs_unlock", "1.0");
                EventLogger.logValue("p_paypage_abs_unlock_" + key, "1.0");
            } else if (SelectedFaceCache.getInstance().getIndex() == 12) {
                EventLogger.logValue("p_paypage_chest_unlock", "1.0");
                EventLogger.logValue("p_paypage_chest_unlock_" + key, "1.0");
            } else if (SelectedFaceCache.getInstance().getIndex() == 13) {
                // Indexes 13 to 16 pass values other than "1.0"; keep each value paired with its
                // key when editing.
                EventLogger.logValue("album_subpage_paymentpop_unlock", "1.1.0");
                EventLogger.logValue("album_subpage_paymentpop_unlock_" + key, "1.1.0");
            } else if (SelectedFaceCache.getInstance().getIndex() == 14) {
                EventLogger.logValue("paypage_aienhancer_watermark_unlock", "1.2");
                EventLogger.logValue("paypage_aienhancer_watermark_unlock_" + key, "1.2");
            }else if (SelectedFaceCache.getInstance().getIndex() == 15) {
                EventLogger.logValue("paypage_aienhancer_nofreeuse_unlock", "1.2");
                EventLogger.logValue("paypage_aienhancer_nofreeuse_unlock_" + key, "1.2");
            }else if(SelectedFaceCache.getInstance().getIndex() == 16){
                EventLogger.logValue("paypage_airesultedit_unlock", "1.3");
                EventLogger.logValue("paypage_airesultedit_unlock_" + key, "1.3");
            }
    }

    private void initView() {
        adjustCoverSize();
        // Each plan label is rewritten only when its price exists and its integer price is above
        // zero; otherwise the layout's own text stays.
        PriceInfo priceInfo = ConfigManager.getPriceInfo();
        if(priceInfo!=null){
            if(priceInfo.monthlyPrice!=null && priceInfo.monthlyPrice.getIntPrice()>0) {
                String monthText = getString(R.string.one_month) + String.format(getString(R.string.price_cn), ""+priceInfo.monthlyPrice.getIntPrice());
                // The label joins the plan name and the formatted price, then highlightSubstring
                // colours just the price part, so the same formatted string must be built twice.
                TextColorHelper.highlightSubstring(binding.monthText, monthText, String.format(getString(R.string.price_cn), ""+priceInfo.monthlyPrice.getIntPrice()), Color.parseColor("#49494B"));
            }
            if(priceInfo.yearlyPrice!=null && priceInfo.yearlyPrice.getIntPrice()>0) {
                String yearText = getString(R.string.one_year) + String.format(getString(R.string.price_cn), ""+priceInfo.yearlyPrice.getIntPrice());
                TextColorHelper.highlightSubstring(binding.yearText, yearText, String.format(getString(R.string.price_cn), ""+priceInfo.yearlyPrice.getIntPrice()), Color.parseColor("#49494B"));
                // Divides by 12.0f to get a float: a yearly price of 120 gives 10.0, and a price
                // of 100 gives about 8.33. The value is passed to the price_month_cn format.
                float priceMonth = priceInfo.yearlyPrice.getIntPrice()/12.0f;
                binding.discordYearText.setText( String.format(getString(R.string.price_month_cn),priceMonth) );
            }
            if(priceInfo.weeklyPrice!=null && priceInfo.weeklyPrice.getIntPrice()>0) {
                String weeklyText = getString(R.string.one_weekly) + String.format(getString(R.string.price_cn), ""+priceInfo.weeklyPrice.getIntPrice());
                TextColorHelper.highlightSubstring(binding.weeklyText, weeklyText, String.format(getString(R.string.price_cn), ""+priceInfo.weeklyPrice.getIntPrice()), Color.parseColor("#49494B"));
            }
            if(priceInfo.onetimePrice!=null && priceInfo.onetimePrice.getIntPrice()>0) {
                String onetimeText = getString(R.string.permanent_purchase)  + String.format(getString(R.string.price_cn), ""+priceInfo.onetimePrice.getIntPrice());
                TextColorHelper.highlightSubstring(binding.permanentText, onetimeText, String.format(getString(R.string.price_cn), ""+priceInfo.onetimePrice.getIntPrice()), Color.parseColor("#49494B"));
            }
        }

        binding.cancelButton.setOnClickListener(view -> onBackPressed());

        // Tab codes are not in screen order: the weekly tab sends 4 and the permanent tab sends 3,
        // matching updateTabSelection and startPurchase.
        binding.yearButton.setOnClickListener(view -> onTabClick(1));
        binding.monthButton.setOnClickListener(view -> onTabClick(2));
        binding.weeklyButton.setOnClickListener(view -> onTabClick(4));
        binding.permanentButton.setOnClickListener(view -> onTabClick(3));

        // Reads selectedType when clicked, not when registered, so it always buys the tab that is
        // currently selected.
        binding.continueButton.setOnClickListener(view -> startPurchase(selectedType));

        SpannableString spannableString = new SpannableString(getString(R.string.subscribe_explain));
        // Spans the whole string, from 0 to length, with flags 0, so the full label is underlined.
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        binding.subscribeText.setText(spannableString);

        SpannableString spannableString2 = new SpannableString(getString(R.string.restore));
        spannableString2.setSpan(new UnderlineSpan(), 0, spannableString2.length(), 0);
        binding.restoreButton.setText(spannableString2);

        binding.subscribeText.setOnClickListener(view -> {
            Intent intent = new Intent(BillingActivity.this, SubInfoActivity.class);
            startActivity(intent);
        });

        binding.restoreButton.setOnClickListener(view -> restorePurchase());
    }

    private void adjustCoverSize() {
        ViewGroup.LayoutParams params = binding.topNav.getLayoutParams();
        params.width = ScreenUtils.getScreenWidth();
        // Height follows the screen width at a fixed ratio. For example, a width of 1080 gives
        // 1080 / 1.4425087 ≈ 748.7, which the int cast truncates to 748.
        params.height = (int) (ScreenUtils.getScreenWidth() / 1.4425087f);
        binding.topNav.setLayoutParams(params);
    }

    private void onTabClick(int index) {
        // A second tap on the tab that is already selected starts payment right away. The
        // updateTabSelection call after it then reapplies the same selection.
        if (selectedType == index) {
            startPurchase(selectedType);
        }
        updateTabSelection(index);
    }

    private void startPurchase(int index) {
        // For entry index 1 this key is logged on every purchase attempt, even when the check
        // below stops the purchase.
        if (SelectedFaceCache.getInstance().getIndex()==1) {
            EventLogger.logValue("v_endpage_watermark_paypage", "1.0");
        }
        // When BillingHelper reports false, only the cn_no_wxapp toast appears and no product id
        // is sent.
        if(!BillingHelper.getInstance().isRestoring()){
            ToastUtils.showShortToast(getString(R.string.cn_no_wxapp));
            return;
        }
        // Maps the tab code to a product id; a code outside 1 to 4 sends nothing.
        if(index == 2){
            payProduct("manlook_vip_month_caa7c92295a46355");
        }
        else if(index==1){
            payProduct("manlook_vip_year_1c917bbfa9fed865");
        }else if(index==4){
            payProduct("manlook_vip_week_782578a2ff110086");
        }else if(index==3){
            payProduct("manlook_vip_forever_9d15a3736b29aa53");
        }

    }

    private void restorePurchase() {
        BillingHelper.getInstance().showWxDialog(this);
    }

    /**
     * Clears all four tabs, their borders, and the weekly extra text first. The chosen branch then
     * re-enables only its own views, so exactly one tab looks selected for codes 1 to 4.
     */
    private void updateTabSelection(int index) {
        binding.yearButton.setSelected(false);
        binding.monthButton.setSelected(false);
        binding.weeklyButton.setSelected(false);
        binding.permanentButton.setSelected(false);

        binding.yearBorder.setVisibility(View.INVISIBLE);
        binding.monthBorder.setVisibility(View.INVISIBLE);
        binding.weeklyBorder.setVisibility(View.INVISIBLE);
        binding.permanentBorder.setVisibility(View.INVISIBLE);

        binding.saveOffWeeklyText.setVisibility(View.INVISIBLE);

        // This is stored before the branches, so an unknown code still becomes selectedType, and
        // no tab appears selected.
        selectedType = index;

        if (1 == index) {
            binding.yearButton.setSelected(true);
            binding.yearBorder.setVisibility(View.VISIBLE);
        } else if (2 == index) {
            binding.monthButton.setSelected(true);
            binding.monthBorder.setVisibility(View.VISIBLE);
        } else if (4 == index) {
            binding.weeklyButton.setSelected(true);
            binding.weeklyBorder.setVisibility(View.VISIBLE);
            binding.saveOffWeeklyText.setVisibility(View.VISIBLE);
        } else if (3 == index) {
            binding.permanentButton.setSelected(true);
            binding.permanentBorder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An empty id is ignored. TextUtils.isEmpty is also true for null, so a retry before any
     * purchase does nothing.
     */
    protected void payProduct(String id) {
        if(TextUtils.isEmpty(id)){
            return;
        }
        // Stored before the request so onRetryPay can reuse it if this attempt fails.
        pendingSku = id;
        BillingHelper.getInstance().redeemCode(id);
    }

    @Override
    protected void showPayResult(WxPayEvent payEvent) {
        super.showPayResult(payEvent);
    }

    @Override
    public void finish() {
        // Clears the entry index whenever the screen closes, including through the cancel button's
        // onBackPressed, so a later screen does not inherit it.
        SelectedFaceCache.getInstance().reset();
        super.finish();
    }

    @Override
    protected void onRetryPay() {
       // Resends the id saved by the last payProduct call; the user's current tab choice is not
       // read again.
       payProduct(pendingSku);
    }

    /**
     * Always logs paypage_enter, then at most one key for the entry index. Indexes 10 and 16
     * differ from reportUnlock: 10 has no branch here, while 16 does.
     */
    private void reportEnter(){
        EventLogger.logValue("paypage_enter", "1.0");
        if (SelectedFaceCache.getInstance().getIndex()== 2) {
            EventLogger.logValue("paypage_homepage", "1.0");
        } else if (SelectedFaceCache.getInstance().getIndex()==3) {
            EventLogger.logValue("paypage_settings", "1.0");
        } else if (SelectedFaceCache.getInstance().getIndex()==4) {
            EventLogger.logValue("v_paypage_editpagebutton", "1.0");
        } else if (SelectedFaceCache.getInstance().getIndex()==7) {
            EventLogger.logValue("p_paypage_editpagebutton", "1.0");
        } else if (SelectedFaceCache.getInstance().getIndex()==1) {
            EventLogger.logValue("v_paypage_endpage_watermark", "1.0");
        } else if (SelectedFaceCache.getInstance().getIndex()==6) {
            EventLogger.logValue("v_paypage_subpage_popup", "1.0");
        } else if (SelectedFaceCache.getInstance().getIndex()==9) {
            EventLogger.logValue("p_paypage_subpage_popup", "1.0");
        } else if (SelectedFaceCache.getInstance().getIndex()==11) {
            // Indexes 11 and 12 use logEvent with an extra first argument, unlike the logValue
            // calls used for every other index.
            EventLogger.logEvent("manlook_android_photo", "p_paypage_abs", "1.0");
        } else if (SelectedFaceCache.getInstance().getIndex()==12) {
            EventLogger.logEvent("manlook_android_photo", "p_paypage_chest", "1.0");
        } else if (SelectedFaceCache.getInstance().getIndex()==13) {
            EventLogger.logValue("album_subpage_paymentpop", "1.1.0");
        } else if (SelectedFaceCache.getInstance().getIndex() == 14) {
            EventLogger.logValue("paypage_aienhancer_watermark", "1.2");
        } else if (SelectedFaceCache.getInstance().getIndex() == 15) {
            EventLogger.logValue("paypage_aienhancer_nofreeuse", "1.2");
        }else if(SelectedFaceCache.getInstance().getIndex() == 16){
            EventLogger.logValue("paypage_airesultedit",  "1.3");
        }
    }
}
