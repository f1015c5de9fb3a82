/*
 * Binds a text chat message: it sets the text, shows a refund label when the message carries one
 * and refund is globally enabled, and shows a copy-email row when a non-user message contains an
 * address. Tapping the refund label calls the registered listener, and tapping the copy row puts
 * the found address on the clipboard and shows a toast.
 */
package com.prilaren.feedback.message.holder;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prilaren.feedback.FeedbackCore;
import com.prilaren.feedback.message.Message;
import com.prilaren.feedback.message.callback.RefundActionListener;

import app.debug.res.StringRes;
import app.debug.res.ViewIds;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageTextHolder extends MessageHolder {

    private TextView contentTv;
    private RelativeLayout contentRl;
    private LinearLayout copyEmailLl;
    private TextView tvRefund;

    private RefundActionListener refundCb;

    public MessageTextHolder(View itemView) {
        super(itemView);
        contentRl = itemView.findViewById(ViewIds.chat_item_layout_content);
        contentTv = itemView.findViewById(ViewIds.chat_item_content_text);
        copyEmailLl = itemView.findViewById(ViewIds.ll_copy);
        tvRefund = itemView.findViewById(ViewIds.tv_refund);
    }

    public static String findEmail(String content) {
        if (content == null) {
            return null;
        }
        //匹配邮箱正则
        Pattern pattern = Pattern.compile("\\w+@\\w+\\.(com\\.cn)|\\w+@\\w+\\.(com|cn)");
        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }

    @Override
    public void resetWithData(Message message) {
        super.resetWithData(message);

        // The refund label may be missing from the layout, so each branch checks it for null
        // before use.
        if (message.isWithRefund()
                && tvRefund != null
                && FeedbackCore.getInstance().isRefundEnabled()) {
            tvRefund.setVisibility(View.VISIBLE);
        } else {
            if (tvRefund != null) {
                tvRefund.setVisibility(View.GONE);
            }
        }
        if (tvRefund != null) {
            tvRefund.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The global refund flag is checked again at tap time, not only when
                    // visibility was set at bind.
                    if (refundCb != null && FeedbackCore.getInstance().isRefundEnabled()) {
                        refundCb.onRefund();
                    }
                }
            });
        }
        contentTv.setText(message.getContent());

        //检查邮箱地址
        final String email = findEmail(message.getContent());
        // Hidden for the user's own messages and when no address is found. The final email is
        // captured so the click handler copies the address from this bind.
        if (TextUtils.isEmpty(email) || this.message.isUserMessage()) {
            copyEmailLl.setVisibility(View.GONE);
        } else {
            copyEmailLl.setVisibility(View.VISIBLE);
        }
        copyEmailLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager cmb = (ClipboardManager) itemView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                //绑定"标签"和需要复制的文本信息
                cmb.setPrimaryClip(ClipData.newPlainText("Label", email));
                //提示已复制
                Toast.makeText(itemView.getContext(), itemView.getContext().getString(StringRes.copy_tip), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void setRefundCb(RefundActionListener refundCb) {
        this.refundCb = refundCb;
    }
}
