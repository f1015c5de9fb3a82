/*
 * Adapter for a list of question options: setOptions stores the list and any already selected
 * question, each row shows a question's content, and a tap records that question and notifies the
 * listener. Once any question is selected, later taps on every row are ignored, so one choice per
 * list gets through. Passing a non-null selection to setOptions locks the list from the start.
 */
package com.prilaren.feedback.message.option;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.feedback.http.response.AppQuestion;

import app.debug.res.LayoutIds;
import app.debug.res.ViewIds;

import java.util.List;

public class QuestionOptionAdapter extends RecyclerView.Adapter {

    private List<AppQuestion> options;
    private OnOptionClickListener clickListener;
    private AppQuestion selectedQuestion = null;

    @Override
    public int getItemCount() {
        // An adapter with no options set yet reports zero rows.
        return options != null ? options.size() : 0;
    }

    /**
     * A null list is ignored, keeping the previous options and selection unchanged.
     */
    public void setOptions(List<AppQuestion> options, AppQuestion selectedQuestion) {
        if (options == null) {
            return;
        }
        this.options = options;
        this.selectedQuestion = selectedQuestion;
        refresh();
    }

    public void setOnOptionClickListener(OnOptionClickListener listener) {
        clickListener = listener;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((OptionViewHolder) holder).bind(position, options.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.item_option_question, parent, false);
        return new OptionViewHolder(itemView);
    }

    private void refresh() {
    }

    public interface OnOptionClickListener {
        void onOptionClick(AppQuestion question);
    }

    class OptionViewHolder extends RecyclerView.ViewHolder {

        private TextView contentView;

        public OptionViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(ViewIds.tv_content);
        }

        public void bind(int position, final AppQuestion question) {
            contentView.setText(question.getContent());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //禁止重复选择
                    if (selectedQuestion != null) {
                        return;
                    }
                    // Recorded before notifying the listener, so the chosen question is already
                    // stored when the callback runs.
                    selectedQuestion = question;
                    if (clickListener != null) {
                        clickListener.onOptionClick(question);
                    }
                    refresh();
                }
            });
        }
    }
}
