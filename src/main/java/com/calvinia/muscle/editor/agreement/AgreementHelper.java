/*
 * Asks the user to accept the app's policies through a two-step dialog and reports the answer to
 * callers. The first dialog shows body text with three tappable phrases and a title with two more.
 * Declining it opens a second, shorter dialog, and only declining that one reports false.
 * Accepting either dialog stores the acceptance through UserSettings, fires the one callback
 * parked by requestAgreement, and then reports true to the dialog's own callback. Consent state
 * lives in UserSettings; the class itself keeps only the static parked callback.
 */
package com.calvinia.muscle.editor.agreement;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.calvinia.muscle.editor.UserSettings;
import com.calvinia.muscle.editor.activity.IndividuationActivity;
import com.calvinia.muscle.editor.activity.PrivacyActivity;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.dialog.TipDialog2;
import com.calvinia.muscle.editor.util.ScreenUtils;

import common.util.callback.Callback;

public class AgreementHelper {
    /**
     * Single static slot for a callback that asked for consent before it was given. A second
     * requestAgreement call before acceptance replaces the first, and invokePendingCallback clears
     * the slot, so each parked callback fires at most once.
     */
    private static Callback<Boolean> pendingCallback;

    static void onAgreed() {
        invokePendingCallback();
    }

    /**
     * Nothing here caches the flag, so each call asks UserSettings again.
     */
    public static boolean hasAgreed() {
        return UserSettings.isAgreePolicies();
    }

    private static void startIndividuationActivity(Activity activity) {
        Intent intent = new Intent(activity, IndividuationActivity.class);
        activity.startActivity(intent);
    }

    /**
     * The privacy-policy phrases pass type 0 and the terms phrases pass type 1, so the two kinds
     * of link differ only in this extra.
     */
    private static void startPrivacyActivity(Activity activity, int type) {
        Intent intent = new Intent(activity, PrivacyActivity.class);
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }

    /**
     * Calls back true at once when consent is already stored. Otherwise it parks the callback
     * without showing anything, so the callback fires only when onAgreed runs after a dialog is
     * accepted, and never with false. A null callback throws NullPointerException on the
     * already-agreed path.
     */
    public static void requestAgreement(Callback<Boolean> pendingCallback) {
        boolean hasAgreed = hasAgreed();
        if (hasAgreed) {
            pendingCallback.onCallback(true);
        } else {
            // The parameter shadows the field, hence the class-qualified name.
            AgreementHelper.pendingCallback = pendingCallback;
        }
    }

    /**
     * Passes true and then empties the slot, so a second onAgreed call does nothing.
     */
    private static void invokePendingCallback() {
        if (pendingCallback != null) {
            pendingCallback.onCallback(true);
            pendingCallback = null;
        }
    }

    /**
     * Dialog shown after the first one is declined. It has two links instead of three and no
     * checkbox. Its cancel button ends the flow by reporting false without storing consent.
     */
    private static void showAgreementAgain(Activity activity, Callback<Boolean> callback) {
        String str = activity.getString(R.string.agreement_again_tip);
        // The tip has a format slot that receives the app name, and the link phrases are searched
        // for in the formatted text, not the raw resource.
        str = String.format(str, activity.getString(R.string.app_name));
        String privacyName = activity.getString(R.string.agreement_privacy_name2);
        String fullClause = activity.getString(R.string.agreement_term_name2);
        // 隐私政策内容加超链接
        int s = Math.max(0, str.indexOf(privacyName));
        // indexOf gives -1 when the phrase is missing. The clamp turns that into 0, so the span
        // then covers the first privacyName.length() characters rather than getting a negative
        // start.
        int e = s + privacyName.length();
        SpannableString spanStr = new SpannableString(str);
        spanStr.setSpan(new ForegroundColorSpan(Color.parseColor("#5781EF")), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        startPrivacyActivity(activity, 0);
                    }
                },
                s, e, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // updateDrawState is overridden to set only the colour and does not call super, so this
        // span itself adds no underline; it just repaints the link text.
        spanStr.setSpan(new UnderlineSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(Color.parseColor("#5781EF"));
            }
        }, s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 完整款型内容加超链接
        s = Math.max(0, str.indexOf(fullClause));
        e = s + fullClause.length();
        spanStr.setSpan(new ForegroundColorSpan(Color.parseColor("#5781EF")), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        startPrivacyActivity(activity, 1);
                    }
                }, s, e, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(new UnderlineSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(Color.parseColor("#5781EF"));
            }
        }, s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Width is 320 dp capped at 90% of the screen. If dpToPx(320) gives 960 on a 1080-px-wide
        // screen, min(960, 972) keeps 960; on a 720-px screen the result becomes 648.
        int dialogWidth = (int) Math.min(ScreenUtils.dpToPx(320), ScreenUtils.getScreenWidth() * 0.9f);
        TipDialog2 dialog = new TipDialog2(activity);
        dialog.setSizeHint(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Height is capped at 80% of the screen height, for example 1536 px on a 1920-px screen,
        // while the dialog wraps its content below that.
        dialog.setHeightLimit((int) (ScreenUtils.getScreenHeight() * 0.8f));
        dialog.setNoCheckbox(true);
        dialog.setContent(spanStr);
        dialog.setExtraText(activity.getString(R.string.warm_prompt_title));
        dialog.setConfirmLabel(activity.getString(R.string.agree_prompt));
        dialog.setCancelLabel(activity.getString(R.string.exit_app));
        dialog.setListener(new TipDialog2.TipActionListener() {
            @Override
            public void onConfirm() {
                // Order matters: consent is stored first, then the callback parked by
                // requestAgreement fires, and only then this dialog's own callback.
                UserSettings.acceptPolicies();
                onAgreed();
                if (callback != null) {
                    callback.onCallback(true);
                }
            }

            @Override
            public void onCancel() {
                // Declining here stores nothing and leaves any parked callback in place, so it can
                // still fire on a later acceptance.
                if (callback != null) {
                    callback.onCallback(false);
                }
            }
        });
        dialog.show();
    }

    /**
     * Main consent dialog. The body links the privacy and terms phrases to PrivacyActivity and a
     * third phrase to IndividuationActivity. The title is a formatted sentence with its own two
     * links. Unlike showAgreementAgain, it leaves the checkbox setting untouched.
     */
    public static void showAgreementDialog(Activity activity, Callback<Boolean> callback) {
        String str = activity.getString(R.string.agreement_tip);
        String privacyName = activity.getString(R.string.agreement_privacy_name);
        String fullClause = activity.getString(R.string.agreement_term_name);
        String privacyClause = activity.getString(R.string.agreement_individuation_name);

        // 隐私政策内容加超链接
        int s = Math.max(0, str.indexOf(privacyName));
        int e = s + privacyName.length();
        SpannableString spanStr = new SpannableString(str);
        spanStr.setSpan(new ForegroundColorSpan(Color.parseColor("#5781EF")), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        startPrivacyActivity(activity, 0);
                    }
                },
                s, e, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(new UnderlineSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(Color.parseColor("#5781EF"));
            }
        }, s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 完整款型内容加超链接
        s = Math.max(0, str.indexOf(fullClause));
        e = s + fullClause.length();
        spanStr.setSpan(new ForegroundColorSpan(Color.parseColor("#5781EF")), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        startPrivacyActivity(activity, 1);
                    }
                }, s, e, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(new UnderlineSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(Color.parseColor("#5781EF"));
            }
        }, s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 个性化内容加超链接
        s = Math.max(0, str.indexOf(privacyClause));
        // Third link: the agreement_individuation_name phrase opens IndividuationActivity, which
        // is started with no extras.
        e = s + privacyClause.length();
        spanStr.setSpan(new ForegroundColorSpan(Color.parseColor("#5781EF")), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        startIndividuationActivity(activity);
                    }
                }, s, e, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(new UnderlineSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(Color.parseColor("#5781EF"));
            }
        }, s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 标题内容加超链接
        String tip = activity.getString(R.string.permission_agree);
        String title = activity.getString(R.string.term_name);
        String desc = activity.getString(R.string.agreement_privacy_name);
        // permission_agree is formatted with term_name and agreement_privacy_name in that order.
        // Both phrases are then located in the result by indexOf, which finds their first
        // occurrence.
        String tipStr = String.format(tip, title, desc);
        // 隐私政策内容加超链接
        s = Math.max(0, tipStr.indexOf(desc));
        e = s + desc.length();
        SpannableString spanStr2 = new SpannableString(tipStr);
        // Title links get no ForegroundColorSpan; their colour comes only from the UnderlineSpan
        // overrides. All title spans use SPAN_INCLUSIVE_EXCLUSIVE.
        spanStr2.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        startPrivacyActivity(activity, 0);
                    }
                },
                s, e, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanStr2.setSpan(new UnderlineSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(Color.parseColor("#5781EF"));
            }
        }, s, e, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // 用户协议内容加超链接
        s = Math.max(0, tipStr.indexOf(title));
        e = s + title.length();
        spanStr2.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        startPrivacyActivity(activity, 1);
                    }
                }, s, e, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanStr2.setSpan(new UnderlineSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(Color.parseColor("#5781EF"));
            }
        }, s, e, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        int dialogWidth = (int) Math.min(ScreenUtils.dpToPx(320), ScreenUtils.getScreenWidth() * 0.9f);
        TipDialog2 dialog = new TipDialog2(activity);
        dialog.setSizeHint(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setHeightLimit((int) (ScreenUtils.getScreenHeight() * 0.8f));
        dialog.setContent(spanStr);
        dialog.setTitle(spanStr2);
        dialog.setExtraText(activity.getString(R.string.agreement_title));
        dialog.setConfirmLabel(activity.getString(R.string.agreement_agree));
        dialog.setCancelLabel(activity.getString(R.string.agreement_disagree));
        dialog.setListener(new TipDialog2.TipActionListener() {
            @Override
            public void onConfirm() {
                UserSettings.acceptPolicies();
                onAgreed();
                if (callback != null) {
                    callback.onCallback(true);
                }
            }

            // Declining does not report false here. The callback is handed on to
            // showAgreementAgain, which reports false only if that dialog is declined too.
            @Override
            public void onCancel() {
                // 不同意时再次弹出提示
                showAgreementAgain(activity, callback);
            }
        });
        dialog.show();
    }

}
