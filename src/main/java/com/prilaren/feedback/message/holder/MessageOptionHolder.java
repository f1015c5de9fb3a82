/*
 * Shows a message's question options in a nested vertical list whose adapter is built once in the
 * constructor. Each bind copies the message's questions and passes them, with the current
 * question, to the adapter, then hands over the click listener. Both are read only during binding,
 * so their setters must run before resetWithData to take effect.
 */
package com.prilaren.feedback.message.holder;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.feedback.http.response.AppQuestion;
import com.prilaren.feedback.message.Message;
import com.prilaren.feedback.message.option.QuestionOptionAdapter;

import app.debug.res.ViewIds;

import java.util.ArrayList;

public class MessageOptionHolder extends MessageHolder {

    private RecyclerView optionsRv;
    private QuestionOptionAdapter adapter;
    private AppQuestion curAppQuestion;

    public MessageOptionHolder(View itemView) {
        super(itemView);
        initView();
    }

    private void initView() {
        optionsRv = itemView.findViewById(ViewIds.rv_options);

        LinearLayoutManager layoutManager = new LinearLayoutManager(itemView.getContext());
        optionsRv.setLayoutManager(layoutManager);

        adapter = new QuestionOptionAdapter();
        optionsRv.setAdapter(adapter);
    }

    @Override
    public void resetWithData(Message message) {
        super.resetWithData(message);
        // The message must return a non-null question list; copying it keeps the adapter from
        // sharing the message's own list.
        ArrayList<AppQuestion> questions = new ArrayList<>(this.message.getQuestions());
        adapter.setOptions(questions, curAppQuestion);
        adapter.setOnOptionClickListener(listener);
    }

    private QuestionOptionAdapter.OnOptionClickListener listener;

    public void setClickOptionListener(QuestionOptionAdapter.OnOptionClickListener listener) {
        this.listener = listener;
    }

    public void setCurAppQuestion(AppQuestion curAppQuestion) {
        this.curAppQuestion = curAppQuestion;
    }
}
