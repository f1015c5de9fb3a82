/*
 * Renders a consent line in which two embedded names are tappable links, plus a toggle marker
 * whose selected state records agreement. Setup runs once, from the three-argument constructor.
 * When ResultNotifier is disabled, the view hides itself and inflates nothing. A tap on either
 * link goes to ResultNotifier's listener with a type code. Dialogs call shakeIfUnchecked before
 * acting: it returns true to let them proceed, or shakes the view and returns false to stop them.
 */
package com.prilaren.wxpay.wx.wxbillingdialog;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.res.LayoutIds;
import app.lib.wxpay.StringIds;
import app.res.ViewIds;
import app.vip.ResultNotifier;

public class AgreementView extends RelativeLayout {
    /**
     * Its selected flag is the agreement state. It stays null when the notifier is disabled.
     */
    private ImageView tipsPoint;
    private TextView tipsText;
    /**
     * Two-argument constructor used by layout inflation. It delegates to the three-argument one so
     * that setup runs exactly once.
     */
    public AgreementView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Type 0 is sent for the privacy link and 1 for the terms link. With no listener registered,
     * the tap does nothing.
     */
    private void openAgreement( int type){
        if(ResultNotifier.getInstance().listener!=null){
            ResultNotifier.getInstance().listener.onResult(getContext(), type);
        }
    }
    private void setupViews( Context context) {
        // Returning early leaves tipsPoint null and the view GONE, so shakeIfUnchecked returns
        // true and callers are not blocked.
        if(!ResultNotifier.getInstance().enabled){
            setVisibility(GONE);
            return;
        }
        LayoutInflater.from(context).inflate(LayoutIds.view_agreement, this);
        tipsPoint = findViewById(ViewIds.ivTipsPoint);
        tipsText = findViewById(ViewIds.tvTips);

        String string = context.getString(StringIds.permission_agree);
        String term_name = context.getString(StringIds.term_name);
        String privacy_name = context.getString(StringIds.privacy_name);
        // The format string receives the terms name first and the privacy name second.
        String text = String.format(string, term_name, privacy_name);
        {
            // If the privacy name isn't found, indexOf gives -1. That is clamped to 0, so setSpan
            // still gets a valid start.
            int i = Math.max(0,text.indexOf(privacy_name));
            final int startIndex = i;
            final int endIndex = startIndex + privacy_name.length();
            SpannableString ss = new SpannableString(text);
            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick( View widget) {
                    openAgreement(0);
                }
            }, startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            // The underline span overrides updateDrawState to also tint the linked name with a
            // fixed color.
            ss.setSpan(new UnderlineSpan() {
                public void updateDrawState( TextPaint ds) {
                    ds.setColor(Color.parseColor("#5781EF"));
                }
            }, startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            int i1 = Math.max(0,text.indexOf(term_name));
            final int startIndex2 = i1;
            final int endIndex2 = startIndex2 + term_name.length();
            ss.setSpan(new ClickableSpan() {

                public void onClick( View widget) {
                    openAgreement(1);
                }
            }, startIndex2, endIndex2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            ss.setSpan(new UnderlineSpan() {
                public void updateDrawState( TextPaint ds) {
                    ds.setColor(Color.parseColor("#5781EF"));
                }
            }, startIndex2, endIndex2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            tipsText.setText(ss);
            // Without LinkMovementMethod the ClickableSpans would draw but never receive taps.
            tipsText.setMovementMethod(LinkMovementMethod.getInstance());
        }


        // Each tap toggles the marker; selected means agreed.
        tipsPoint.setOnClickListener(v -> {
            tipsPoint.setSelected(!tipsPoint.isSelected());
        });
    }
    /**
     * Rounds to the nearest pixel: 5 dp at density 2.0 gives 10.5, which truncates to 10.
     */
    public int dpToPx( float i) {
        return (int) (i * this.getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
    /**
     * Returns true when the marker is selected, when the view is not visible, or when setup
     * skipped inflation. Otherwise it shakes the whole view horizontally and returns false.
     */
    public boolean shakeIfUnchecked() {
        if(tipsPoint!=null && !tipsPoint.isSelected() && this.getVisibility()==VISIBLE){
            // Offsets are in pixels. At density 2.0, start is 10 and end is 20, so the view swings
            // between -20 and +20 px.
            int start=dpToPx(5),end=start*2;

            Property<View, Float> VIEW_TRANSLATION_X = View.TRANSLATION_X;
            // The keyframe fractions of the 500 ms run place the swing extremes at 60, 180, 300,
            // 420 and 500 ms.
            PropertyValuesHolder propertyValuesHolder = PropertyValuesHolder.ofKeyframe(VIEW_TRANSLATION_X,
                    Keyframe.ofFloat(0f, 0f),
                    Keyframe.ofFloat(.12f, -start),
                    Keyframe.ofFloat(.36f, end),
                    Keyframe.ofFloat(.6f, -end),
                    Keyframe.ofFloat(.84f, end),
                    Keyframe.ofFloat(1f, -start)
            );
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this,propertyValuesHolder);
            animator.setDuration(500);
            animator.start();

            return false;
        }
        return true;
    }
    public AgreementView( Context context,  AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews(context);
    }




}
