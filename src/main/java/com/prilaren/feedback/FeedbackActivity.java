package com.prilaren.feedback;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvinia.muscle.editor.cn.R;
import com.prilaren.feedback.http.response.AppQuestion;
import com.prilaren.feedback.manager.FeedbackManager;
import com.prilaren.feedback.message.Message;
import com.prilaren.feedback.message.MessageType;
import com.prilaren.feedback.message.TalkManager;
import com.prilaren.feedback.message.callback.RefundActionListener;
import com.prilaren.feedback.message.holder.MessageAskHolder;
import com.prilaren.feedback.message.holder.MessageHolder;
import com.prilaren.feedback.message.holder.MessageOptionHolder;
import com.prilaren.feedback.message.holder.MessageTextHolder;
import com.prilaren.feedback.message.option.QuestionOptionAdapter;

import java.util.ArrayList;
import java.util.List;

import app.crash.Callback;

/**
 * Customer-service chat: auto replies, question options, keyword replies and the user's messages.
 */
public class FeedbackActivity extends AppCompatActivity implements TalkManager.TalkListener {

    /**
     * Every change goes through append on the UI thread; the adapter, lastMessageId and
     * oldestSendTime also read it there.
     */
    private final List<Message> messages = new ArrayList<>();
    private RecyclerView messageList;
    /**
     * Cleared when a history page comes back empty, which stops further loads at the top of the
     * list.
     */
    private boolean moreHistory = true;
    // the desk's answer to what was just sent: a fetched keyword reply, a question's answer or the next auto reply
    private final Runnable nextAutoReply = new Runnable() {
        @Override
        public void run() {
            TalkManager.getInstance().sendNextAutoReply();
        }
    };
    /**
     * View types come from MessageType values; any type other than OPTION or ASK gets a text
     * holder.
     */
    private final RecyclerView.Adapter<MessageHolder> adapter = new RecyclerView.Adapter<MessageHolder>() {
        @Override
        public int getItemViewType(int position) {
            return messages.get(position).getType().typeValue;
        }

        @Override
        public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == MessageType.OPTION.typeValue) {
                MessageOptionHolder holder = new MessageOptionHolder(inflater.inflate(R.layout.item_chat_option, parent, false));
                holder.setClickOptionListener(new QuestionOptionAdapter.OnOptionClickListener() {
                    @Override
                    public void onOptionClick(AppQuestion question) {
                        TalkManager.getInstance().askQuestion(question, null);
                    }
                });
                return holder;
            }
            if (viewType == MessageType.ASK.typeValue) {
                MessageAskHolder holder = new MessageAskHolder(inflater.inflate(R.layout.item_chat_ask, parent, false));
                holder.setAskListenr(new MessageAskHolder.AskClickListener() {
                    @Override
                    public void onClick(boolean isOk) {
                        // Yes resets the conversation from the newest message with a server id, or
                        // from -1 when there is none; no restarts the auto replies.
                        if (isOk) {
                            TalkManager.getInstance().resetConversation(lastMessageId());
                        } else {
                            TalkManager.getInstance().restartAutoReplies();
                        }
                    }
                });
                return holder;
            }
            MessageTextHolder holder = new MessageTextHolder(inflater.inflate(R.layout.item_chat_text, parent, false));
            holder.setRefundCb(new RefundActionListener() {
                @Override
                public void onRefund() {
                    startActivity(new Intent(FeedbackActivity.this, RefundFormActivity.class));
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(MessageHolder holder, int position) {
            holder.resetWithData(messages.get(position));
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        messageList = findViewById(R.id.rv_messages);
        messageList.setLayoutManager(new LinearLayoutManager(this));
        messageList.setAdapter(adapter);
        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Older history is requested only when scrolling stops at the very top and the
                // last page was not empty.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && moreHistory && !recyclerView.canScrollVertically(-1)) {
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            TalkManager.getInstance().loadMessagesBefore(oldestSendTime());
                        }
                    });
                }
            }
        });
        findViewById(R.id.ll_refund_entry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FeedbackActivity.this, RefundProcessActivity.class));
            }
        });
        final EditText input = findViewById(R.id.et_input);
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input is ignored, and the box is cleared only when something is
                // sent.
                String text = input.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                input.setText("");
                TalkManager.getInstance().sendUserText(text);
            }
        });
        // The listener is set before start2, so callbacks from the start reach this screen.
        TalkManager.getInstance().setListener(this);
        TalkManager.getInstance().start2();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The refund entry stays hidden unless the flag is set; once set, the entry is shown and
        // the unread count refetched on every resume.
        SharedPreferences prefs = getSharedPreferences("SP_NAME", MODE_PRIVATE);
        if (!prefs.getBoolean("SHOW_REFUND_ENTRY", false)) {
            return;
        }
        findViewById(R.id.ll_refund_entry).setVisibility(View.VISIBLE);
        FeedbackManager.getInstance().getUnreadRefundCount(new Callback<Integer>() {
            @Override
            public void onResult(final Integer count) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView unread = findViewById(R.id.tv_unread);
                        unread.setText(String.valueOf(count));
                        unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases the shared TalkManager when this screen goes away; the next screen sets its
        // listener again in onCreate.
        TalkManager.getInstance().release();
        super.onDestroy();
    }

    /**
     * Scans from the newest message back; -1 when no message has a positive id.
     */
    private long lastMessageId() {
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).getMsgId() > 0) {
                return messages.get(i).getMsgId();
            }
        }
        return -1;
    }

    /**
     * History pages are prepended and new messages appended, so the first positive send time is
     * the oldest. Returns 0 when none has one.
     */
    private long oldestSendTime() {
        for (Message message : messages) {
            if (message.getSendTime() > 0) {
                return message.getSendTime();
            }
        }
        return 0;
    }

    /**
     * A finishing activity or a null list changes nothing. Only appends jump to the newest
     * message; a prepended history page leaves the scroll position alone.
     */
    private void append(final List<Message> list, final boolean atStart) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || list == null) {
                    return;
                }
                if (atStart) {
                    messages.addAll(0, list);
                } else {
                    messages.addAll(list);
                }
                adapter.notifyDataSetChanged();
                if (!atStart && messages.size() > 0) {
                    messageList.scrollToPosition(messages.size() - 1);
                }
            }
        });
    }

    @Override
    public void onRequestFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(FeedbackActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onMessagesAppended(List<Message> list) {
        // Copied because append reads the list later on the UI thread, by which time the caller
        // may have changed it.
        append(new ArrayList<>(list), false);
    }

    @Override
    public void onHistoryLoaded(List<Message> list) {
        append(list, false);
        // the saved conversation state is loaded: the auto replies go on from where it left off
        TalkManager.getInstance().loadAutoReplies();
    }

    @Override
    public void onAutoRepliesLoaded() {
        // The next auto reply is sent on the UI thread once the replies are loaded.
        runOnUiThread(nextAutoReply);
    }

    /**
     * These events change nothing on this screen.
     */
    @Override
    public void onResolveConfirmed() {
    }

    @Override
    public void onAutoRepliesUnavailable() {
    }

    // called when a message of the user has been sent
    @Override
    public void onMessageFailed(Message message) {
        // The message is still added to the list, and the desk's next reply follows just as after
        // a send.
        List<Message> list = new ArrayList<>(1);
        list.add(message);
        append(list, false);
        runOnUiThread(nextAutoReply);
    }

    @Override
    public void onHistoryUnavailable() {
    }

    @Override
    public void onHistoryPageLoaded(long beforeTime, List<Message> list) {
        // An empty page means there is no older history; pages go to the start so the list stays
        // oldest first.
        moreHistory = !list.isEmpty();
        append(list, true);
    }
}
