/*
 * One row of a refund progress timeline, inflated and inserted into the parent at the given index.
 * bindFull fills the time, icon, title and content from a WechatRefundProgress according to its
 * status code and whether the row is highlighted. bind and bindHighlight call bindFull without a
 * listener or retry button. For refusals that carry a short text, the detail text goes through
 * parseMarkup, which turns a small tag language (line breaks, bold, colour, bold plus colour) into
 * a SpannableString. The Context is kept for string lookups.
 */
package com.prilaren.feedback.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.debug.res.DrawableIds;
import app.debug.res.LayoutIds;
import app.debug.res.StringIds;
import app.debug.res.ViewIds;

import com.prilaren.feedback.message.callback.RefundActionListener;
import com.prilaren.feedback.refund.model.WechatRefundProgress;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProgressItemView {
    private Context context;
    private View rootView;

    private ImageView statusIcon;
    private TextView titleText;
    private TextView contentText;
    private TextView refundAgainText;
    private TextView timeText;

    public ProgressItemView(Context context, ViewGroup parent, int index) {
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(LayoutIds.view_progress_bar_item, parent, false);
        parent.addView(rootView, index);
        statusIcon = rootView.findViewById(ViewIds.iv_status);
        titleText = rootView.findViewById(ViewIds.tv_title);
        contentText = rootView.findViewById(ViewIds.tv_content);
        refundAgainText = rootView.findViewById(ViewIds.tv_refund_again);
        timeText = rootView.findViewById(ViewIds.tv_time);
    }

    /**
     * 文本中 标签说明：<br/>
     * <p>
     * &lt;br/&gt;替换为换行<br/>
     * &lt;b&gt;和&lt;b/&gt;包含的字符串变粗体<br/>
     * &lt;b#FF22AA&gt;和&lt;b#FF22AA/&gt;之间的字符串变粗体，并根据颜色代码包含的6个字符显示对应颜色<br/>
     * &lt;#FF22AA&gt;和&lt;#FF22AA/&gt;之间的字符串显示对应颜色<br/>
     *
     * @param text 需要解析的带标签字符串
     */
    private SpannableString parseMarkup(String text) {
        List<SpanInfo> spans = new ArrayList<>();
        // Line breaks are replaced first, so every index found below refers to text that already
        // has \n in place of <br/>.
        text = text.replaceAll("<br/>", "\n");

        // <b>字符串<b/> 加粗效果的标志
        Pattern pattern = Pattern.compile("<b>.*?<b/>");
        // The reluctant .*? stops at the first closing tag, so two bold pairs in one text give two
        // matches instead of one spanning both. Because . doesn't match \n, a pair containing a
        // <br/> is not matched and stays as literal text.
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            String matchedStr = matcher.group();
            // Adding 3 skips the opening tag. For <b>hi<b/> the bounds are 3 to 5, which gives
            // "hi".
            String str = safeSubstring(matchedStr, matchedStr.indexOf("<b>") + 3, matchedStr.indexOf("<b/>"));
            spans.add(new SpanInfo(matcher.start(), matchedStr, str, /* 0 为 Bold */0, ""));
        }

        // <#ffffff>字符串<#ffffff/> 设置颜色的标志
        pattern = Pattern.compile("<#[0-9a-zA-Z]{6}>.*?<#[0-9a-zA-Z]{6}/>");
        matcher = pattern.matcher(text);
        while (matcher.find()) {
            String matchedStr = matcher.group();
            // The inner text runs from after the first '>' to the start of the closing tag. For
            // <#FF22AA>ok<#FF22AA/> the bounds are 9 to 11, which gives "ok".
            String str = safeSubstring(matchedStr, matchedStr.indexOf(">") + 1, matchedStr.lastIndexOf("<#"));
            // Characters 1 to 8 are '#' plus the six code characters, the form Color.parseColor
            // reads. The closing tag's code is never compared with it.
            String color = safeSubstring(matchedStr, 1, 8);
            spans.add(new SpanInfo(matcher.start(), matchedStr, str, /* 1 为 Color */1, color));
        }

        // <b#ff22aa>字符串<b#ff22aa/> 加粗且设置颜色的标志
        pattern = Pattern.compile("<b#[0-9a-zA-Z]{6}>.*?<b#[0-9a-zA-Z]{6}/>");
        // None of the three patterns matches another's tags, because <b>, <# and <b# differ right
        // after the '<'.
        matcher = pattern.matcher(text);
        while (matcher.find()) {
            String matchedStr = matcher.group();
            String str = safeSubstring(matchedStr, matchedStr.indexOf(">") + 1, matchedStr.lastIndexOf("<b#"));
            // Characters 2 to 9 of <b#FF22AA> are "#FF22AA".
            String color = safeSubstring(matchedStr, 2, 9);
            spans.add(new SpanInfo(matcher.start(), matchedStr, str, /* 2 为 Bold+Color */ 2, color));
        }

        // 排序
        Collections.sort(spans, new Comparator<SpanInfo>() {
            // Sorting by start puts the tag pairs in reading order, which the offset pass below
            // relies on.
            @Override
            public int compare(SpanInfo o1, SpanInfo o2) {
                return o1.start - o2.start;
            }
        });

        // 去掉标签，并按已去掉的字符数修正起始位置
        int offset = 0;
        // Each pair is swapped for its inner text in order. Every earlier pair has already been
        // stripped, so subtracting the tag characters removed so far gives the start in the final
        // text. For <b>ab<b/>-<b>cd<b/> the starts are 0 and 10. After the first pass the offset
        // is 7, so the second start becomes 3, where "cd" sits in "ab-cd".
        for (SpanInfo info : spans) {
            // The quoting treats the tagged text and inner text literally, so characters such as $
            // or ( in them are not read as regex syntax. replaceFirst replaces the earliest
            // remaining occurrence.
            text = text.replaceFirst(Pattern.quote(info.source), Matcher.quoteReplacement(info.replacement));
            info.start -= offset;
            if (info.type == 0) {
                // The bold tags <b> and <b/> add 7 characters.
                offset += "<b><b/>".length();
            } else if (info.type == 1) {
                // 19 is 9 for <#FF22AA> plus 10 for <#FF22AA/>. This holds because the pattern
                // forces exactly six code characters.
                offset += 19;
            } else if (info.type == 2) {
                // 21 is 10 for <b#FF22AA> plus 11 for <b#FF22AA/>.
                offset += 21;
            }
        }
        // Each span covers the inner text's length from its corrected start. EXCLUSIVE_EXCLUSIVE
        // keeps text inserted later at either edge unstyled.
        SpannableString spannableString = new SpannableString(text);
        for (SpanInfo info : spans) {
            if (info.type == 0) {
                StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
                spannableString.setSpan(styleSpan,
                        info.start,
                        info.start + info.replacement.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (info.type == 1) {
                // Black is the fallback when parseColor rejects the code, for example six
                // characters that include letters past F, which the tag pattern still accepts.
                int color = Color.BLACK;
                try {
                    color = Color.parseColor(info.color);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
                spannableString.setSpan(foregroundColorSpan,
                        info.start,
                        info.start + info.replacement.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (info.type == 2) {
                StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
                // Type 2 gets both a bold span and a colour span over the same range.
                spannableString.setSpan(styleSpan,
                        info.start,
                        info.start + info.replacement.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                int color = Color.BLACK;
                try {
                    color = Color.parseColor(info.color);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
                spannableString.setSpan(foregroundColorSpan,
                        info.start,
                        info.start + info.replacement.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannableString;
    }

    /**
     * Returns "" for null or empty input. For out-of-range or reversed bounds it returns the whole
     * source instead of throwing, so from 3 to 2 gives the source unchanged. In parseMarkup this
     * makes a malformed match use its full tagged text as the replacement.
     */
    private String safeSubstring(String source, int from, int to) {
        if (TextUtils.isEmpty(source)) {
            return "";
        }
        if (from < 0 || to > source.length() || from > to) {
            return source;
        }
        return source.substring(from, to);
    }

    /**
     * Mutable record for one tag pair. The offset pass rewrites start to point into the stripped
     * text. replacement is both what gets substituted in and what sets the span length.
     */
    public static class SpanInfo {
        public int start;
        public String source;
        public String replacement;
        public int type;
        public String color;

        public SpanInfo(int start, String source, String replacement, int type, String color) {
            this.start = start;
            this.source = source;
            this.replacement = replacement;
            this.type = type;
            this.color = color;
        }
    }

    /**
     * 未高亮显示
     */
    public void bind(WechatRefundProgress progress) {
        bindHighlight(progress, false);
    }

    /**
     * Binds as a plain row: not responded, no retry button and no action listener.
     */
    public void bindHighlight(WechatRefundProgress progress, boolean isHighlight) {
        bindFull(progress, false, false, null, isHighlight);
    }

    /**
     * @param progress 进度数据
     */
    public void bindFull(WechatRefundProgress progress,
                         boolean isResponded,
                         boolean isNeedApplyRefund,
                         RefundActionListener actionListener,
                         boolean isHighlight) {
        // progressStatus must be non-null, because the Integer is unboxed at each comparison.
        // Codes other than 0, 1 and 2 leave the icon and texts as they were. gmtCreate is read as
        // epoch milliseconds and formatted in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String timeStr = sdf.format(new Date(progress.gmtCreate));
        timeText.setText(timeStr);

        // 只显示状态图标
        if (isResponded) {
            // A responded row only swaps its icon, using the now icon when highlighted and the
            // await icon otherwise. Title, content and retry button keep whatever they held
            // before.
            statusIcon.setImageResource(isHighlight ? DrawableIds.feedback_icon_now : DrawableIds.feedback_icon_await);
            return;
        }

        // progressStatus 取值范围： 0-处理中，提交成功 1-退款成功，2-拒绝退款
        if (progress.progressStatus == 0) {
            // 提交成功
            statusIcon.setImageResource(DrawableIds.feedback_icon_await);
            // Content is hidden here and never made visible again in this method, so a row rebound
            // with another status keeps it hidden.
            titleText.setText(context.getString(StringIds.text_submit_suc));
            // 当是 提交成功 的时候，没有content
            contentText.setVisibility(View.GONE);
        } else if (progress.progressStatus == 1) {
            // 退款成功
            statusIcon.setImageResource(isHighlight ? DrawableIds.feedback_icon_refund : DrawableIds.feedback_icon_await);
            // The refund icon shows only when highlighted; otherwise the row uses the same await
            // icon as a pending step.
            titleText.setText(context.getString(StringIds.text_refund_success));
            contentText.setText(context.getString(StringIds.content_refund_suc));
        } else if (progress.progressStatus == 2) {
            String refuseTitle = context.getString(StringIds.text_refuse_refund);
            String shortText = progress.shortText;
            // 拒绝退款
            if (TextUtils.isEmpty(shortText)) {
                // With no short text, only the icon and refusal title are set; the detail text and
                // retry button are left untouched.
                statusIcon.setImageResource(isHighlight ? DrawableIds.feedback_icon_refuse : DrawableIds.feedback_icon_refuse_pass);
                titleText.setText(refuseTitle);
            } else {
                String title = shortText;
                // The title is whatever comes before the first underscore, so "X_more" is compared
                // as "X". With no underscore the whole short text is the title.
                int firstUnderlineIndex = shortText.indexOf("_");
                if (firstUnderlineIndex != -1) {
                    title = safeSubstring(shortText, 0, firstUnderlineIndex);
                }

                // Only a title equal to the localised refusal string counts as a refusal. Any
                // other title is shown as a refund failure, with the refuse_pass icon whatever
                // isHighlight is.
                if (TextUtils.equals(title, refuseTitle)) {
                    // 是“拒绝退款”
                    statusIcon.setImageResource(isHighlight ? DrawableIds.feedback_icon_refuse : DrawableIds.feedback_icon_refuse_pass);
                    titleText.setText(refuseTitle);
                } else {
                    // 退款失败
                    statusIcon.setImageResource(DrawableIds.feedback_icon_refuse_pass);
                    titleText.setText(context.getString(StringIds.text_refund_failed));
                }

                // 解析说明文字中的标签后显示
                String detailText = progress.detailText;
                // detailText must be non-null here, because parseMarkup calls replaceAll on it
                // straight away.
                SpannableString spannableString = parseMarkup(detailText);
                contentText.setText(spannableString);

                // The retry button's visibility is set only on this branch. Its click listener is
                // attached even when it is hidden, and a null listener makes the tap do nothing.
                refundAgainText.setVisibility(isNeedApplyRefund ? View.VISIBLE : View.GONE);
                refundAgainText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionListener != null) {
                            actionListener.onRefund();
                        }
                    }
                });
            }
        }
    }
}
