/*
 * Displays one RecyclerView row per refund case, showing the order number, a status title taken
 * from the first progress entry, the time of the last entry, and dynamically built rows for every
 * other entry. setProgressList swaps the data and redraws everything. An optional callback
 * receives the refund whose action link is tapped.
 */
package com.prilaren.feedback.manager;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.feedback.message.callback.RefundActionListener;
import com.prilaren.feedback.refund.model.WechatRefund;
import com.prilaren.feedback.refund.model.WechatRefundProgress;
import com.prilaren.feedback.refund.model.WechatRefundProgressDto;
import com.prilaren.feedback.view.ProgressItemView;

import com.calvinia.muscle.editor.cn.R;
import app.crash.Callback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RefundProgressAdapter extends RecyclerView.Adapter {

    private List<WechatRefundProgressDto> progressList;
    private Callback<WechatRefund> refundClickCallback;

    private Context context;

    /**
     * Keeps the caller's list as is, without copying, and calls notifyDataSetChanged, so later
     * changes to that list appear only after another refresh.
     */
    public void setProgressList(List<WechatRefundProgressDto> progressList) {
        this.progressList = progressList;
        notifyDataSetChanged();
    }

    public void setRefundClickCallback(Callback<WechatRefund> refundClickCallback) {
        this.refundClickCallback = refundClickCallback;
    }

    @Override
    public int getItemCount() {
        return progressList == null ? 0 : progressList.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RefundProgressViewHolder) {
            ((RefundProgressViewHolder) holder).bind(progressList.get(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Saves the parent's context for bind() to use for strings and new ProgressItemView rows.
        // RecyclerView always creates a holder before binding it, so the field is set before use.
        this.context = parent.getContext();
        View itemView = LayoutInflater.from(context).inflate(R.layout.view_item_refund_progress, parent, false);
        return new RefundProgressViewHolder(itemView);
    }

    class RefundProgressViewHolder extends RecyclerView.ViewHolder {

        TextView orderNumView;//订单号
        TextView checkStatusView;//审核状态
        LinearLayout progressBar;//进度条
        TextView waitCheckTimeView;//等待审核时间
        TextView submitTimeView;//提交订单时间
        ImageView checkIcon; //审核状态icon

        public RefundProgressViewHolder(View itemView) {
            super(itemView);
            orderNumView = itemView.findViewById(R.id.tv_order_num);
            checkStatusView = itemView.findViewById(R.id.tv_check_status);
            progressBar = itemView.findViewById(R.id.ll_progress_bar);
            waitCheckTimeView = itemView.findViewById(R.id.tv_wait_check_time);
            submitTimeView = itemView.findViewById(R.id.tv_submit_time);
            checkIcon = itemView.findViewById(R.id.iv_check);
        }

        /**
         * The first entry sets the status title, the last entry sets both time labels and the
         * icon, and every entry except the last adds rows to progressBar. Example with statuses
         * [2, 0, 0]: i=0 sets a refusal title and adds one row with a refund action, i=1 adds two
         * rows, and i=2 writes the times and, since size is above 1, the await icon. A single
         * entry adds no rows, sets the title from that entry, and uses the "now" icon.
         */
        public void bind(WechatRefundProgressDto progressDto) {
            if (progressDto == null) {
                return;
            }
            final WechatRefund refund = progressDto.refund;
            if (refund != null) {
                orderNumView.setText(refund.wxorderNum);
            }
            List<WechatRefundProgress> progressList = progressDto.refundProgressList;
            if (progressList != null && !progressList.isEmpty()) {
                // Recycled holders keep the rows from the previous bind, so children are removed
                // from the front until only the last two remain before new rows are added.
                while (progressBar.getChildCount() > 2) {
                    progressBar.removeView(progressBar.getChildAt(0));
                }
                // Index given to each new ProgressItemView: a status 0 entry uses two indices and
                // the other statuses use one.
                int pos = 0;
                for (int i = 0; i < progressList.size(); i++) {
                    WechatRefundProgress progress = progressList.get(i);
                    if (progress != null) {
                        if (i == 0) {
                            if (progress.progressStatus == 0) {
                                checkStatusView.setText(context.getString(R.string.text_wait_check_title));
                            } else if (progress.progressStatus == 1) {
                                checkStatusView.setText(context.getString(R.string.text_refund_suc));
                                checkStatusView.setTextColor(Color.parseColor("#10CB4E"));
                            } else {
                                String refuseRefund = context.getString(R.string.text_refuse_refund);
                                String shortText = progress.shortText;
                                if (TextUtils.isEmpty(shortText)) {
                                    checkStatusView.setText(refuseRefund);
                                    checkStatusView.setTextColor(Color.parseColor("#F92250"));
                                } else {
                                    // Only the part before the first underscore is shown, so
                                    // "Refused_no proof" shows "Refused". It turns red only when
                                    // it equals the refusal string and grey otherwise.
                                    int index = shortText.indexOf("_");
                                    if (index != -1) {
                                        shortText = shortText.substring(0, index);
                                    }
                                    checkStatusView.setText(shortText);
                                    if (TextUtils.equals(shortText, refuseRefund)) {
                                        checkStatusView.setTextColor(Color.parseColor("#F92250"));
                                    } else {
                                        checkStatusView.setTextColor(Color.parseColor("#54576C"));
                                    }
                                }
                            }
                        }
                        if (i == progressList.size() - 1) {
                            // gmtCreate is read as epoch milliseconds and shown in the device's
                            // default time zone, and the same text goes to both the submit and the
                            // wait label.
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            String time = format.format(new Date(progress.gmtCreate));
                            submitTimeView.setText(time);
                            waitCheckTimeView.setText(time);
                            checkIcon.setImageResource(progressList.size() > 1 ? R.drawable.feedback_icon_await : R.drawable.feedback_icon_now);
                        } else {
                            if (progress.progressStatus == 0) {
                                ProgressItemView half = new ProgressItemView(context, progressBar, pos);
                                half.bindFull(progress, true, false, null, i == 0);
                                pos++;
                                ProgressItemView last = new ProgressItemView(context, progressBar, pos);
                                last.bind(progress);
                                pos++;
                            } else if (progress.progressStatus == 1) {
                                ProgressItemView half = new ProgressItemView(context, progressBar, pos);
                                half.bindHighlight(progress, i == 0);
                                pos++;
                            } else {
                                ProgressItemView half = new ProgressItemView(context, progressBar, pos);
                                // The listener captures this row's refund, which may be null, and
                                // reads refundClickCallback only when tapped, so a callback set
                                // after binding still receives it.
                                half.bindFull(progress, false, i == 0, new RefundActionListener() {
                                    @Override
                                    public void onRefund() {
                                        if (refundClickCallback != null) {
                                            refundClickCallback.onResult(refund);
                                        }
                                    }
                                }, i == 0);
                                pos++;
                            }
                        }
                    }
                }
            }
        }
    }
}
