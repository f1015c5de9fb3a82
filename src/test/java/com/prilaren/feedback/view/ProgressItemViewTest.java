/*
 * Robolectric test that binds one refund-progress entry, status 2 with the refusal short text, to
 * a ProgressItemView inside a bare FrameLayout. It then reads tv_content back as a Spanned and
 * checks that the markup tags are gone and that each tagged run carries its span at the right
 * offsets.
 */
package com.prilaren.feedback.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvinia.muscle.editor.cn.R;
import com.prilaren.feedback.refund.model.WechatRefundProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A refused refund's explanation from the desk, with its colour and bold tags, on the refund progress page. */
@RunWith(RobolectricTestRunner.class)
public class ProgressItemViewTest {

    @Test
    public void refusalWithTwoTaggedRunsMarksEachRunInTheText() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout bar = new FrameLayout(context);
        WechatRefundProgress progress = new WechatRefundProgress();
        progress.progressStatus = 2;
        progress.shortText = context.getString(R.string.text_refuse_refund);
        // The colour pair wraps 拒绝 and the <b> pair wraps 超过7天. Once the four tags are dropped,
        // the visible text is 8 characters long.
        progress.detailText = "<#FF0000>拒绝<#FF0000/>原因<b>超过7天<b/>";

        new ProgressItemView(context, bar, 0).bind(progress);

        // The cast to Spanned holds only if bind sets styled text rather than a plain String.
        Spanned content = (Spanned) ((TextView) bar.findViewById(R.id.tv_content)).getText();
        assertEquals("拒绝原因超过7天", content.toString());
        // Only the first span of each type is checked. Characters 0 to 2 are 拒绝, so the colour
        // span must cover exactly the first run.
        ForegroundColorSpan colour = content.getSpans(0, content.length(), ForegroundColorSpan.class)[0];
        assertEquals(0, content.getSpanStart(colour));
        assertEquals(2, content.getSpanEnd(colour));
        StyleSpan bold = content.getSpans(0, content.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        // 拒绝原因 takes 4 characters and 超过7天 4 more, so the bold run is 4 to 8.
        assertEquals(4, content.getSpanStart(bold));
        assertEquals(8, content.getSpanEnd(bold));
    }
}
