/*
 * A single shared instance that drives a feedback chat conversation. It sends user text, matches
 * it against downloaded keywords and queues keyword replies, and steps through an auto-reply list
 * by index. Question state is saved and cleared with LitePal on a private HandlerThread, and every
 * outcome is forwarded to one TalkListener. start2 creates the thread and loads saved state and
 * history before anything that posts to the handler is used. loadAutoReplies fills the reply list
 * separately, and release tears the thread down after a final state reset.
 */
package com.prilaren.feedback.message;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.prilaren.feedback.FeedbackConfig;
import com.prilaren.feedback.http.response.AppAutoReply;
import com.prilaren.feedback.http.response.AppQuesTypeReply;
import com.prilaren.feedback.http.response.AppQuestion;
import com.prilaren.feedback.http.response.AutoReplyResponse;
import com.prilaren.feedback.http.response.KeywordReply;
import com.prilaren.feedback.message.callback.AutoReplyCallback;
import com.prilaren.feedback.message.callback.CompletionCallback;
import com.prilaren.feedback.message.callback.HistoryCallback;
import com.prilaren.feedback.message.callback.KeywordCallback;
import com.prilaren.feedback.message.callback.KeywordListCallback;
import com.prilaren.feedback.message.callback.ResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.litepal.crud.DataSupport;

public class TalkManager {

    /**
     * Elapsed time, 60 * 60 * 1000 = 3,600,000 ms (one hour), after which checkResolveTimeout
     * resets a question whose askResolveTime is set.
     */
    public static long resolveTimeoutMillis = 60 * 60 * 1000;

    /**
     * Message id to withRefund flag, filled from local history in loadHistory and used by
     * loadMessagesBefore to re-mark paged messages.
     */
    private Map<Long, Boolean> refundFlags = new HashMap<>();
    private HandlerThread talkThread;
    private Handler talkHandler;
    /**
     * Messages waiting for the next flushPendingMessages batch; only that method empties it.
     */
    private LinkedList<Message> pendingMessages = new LinkedList<>();
    private TalkListener listener;

    private AutoReplyResponse autoReplyResponse;
    private List<String> keywords;
    private QuestionState questionState;
    /**
     * Position in autoReplyResponse.autoReplys of the next reply to send; index 1 is where
     * question-specific replies are inserted.
     */
    private int lastReplyIndex;
    /**
     * Keyword replies fetched from the server, waiting for the next sendNextAutoReply; accessed
     * only through the two synchronized methods below.
     */
    private LinkedList<KeywordReply> pendingKeywordReplies;

    /**
     * Restores the most recent stored QuestionState row, or builds a default one with no question
     * and lastReplyMsgId -1. It then copies the stored reply index into lastReplyIndex so auto
     * replies resume where they stopped.
     */
    private void loadState() {
        questionState = DataSupport.findLast(QuestionState.class);
        if (questionState == null) {
            questionState = new QuestionState();
            questionState.setLastQuestion(null);
            questionState.setLastReplyMsgId(-1);
        } else {
            questionState.getLastQuestion();
        }
        lastReplyIndex = questionState.getLastReplyIndex();
    }

    private void notifyMessage(Message message) {
        List<Message> tmp = (new ArrayList<>(1));
        tmp.add(message);
        notifyMessages(tmp);
    }

    private void notifyMessages(List<Message> messages) {
        if (listener != null) {
            listener.onMessagesAppended(messages);
        }
    }

    /**
     * Turns queued keyword replies into auto-reply text messages flagged as keyword replies,
     * keeping each server msgId. The finally block empties the queue even when conversion throws,
     * so the same replies are never delivered twice. Returns null when nothing is queued or
     * conversion fails.
     */
    private synchronized List<Message> takePendingKeywordReplies() {
        if (pendingKeywordReplies == null || pendingKeywordReplies.size() == 0) {
            return null;
        }
        try {
            List<Message> messages = new LinkedList<>();
            for (KeywordReply reply : pendingKeywordReplies) {
                Message message = Message.createAutoReplyTextMessage(reply.msg);
                message.setMsgId(reply.msgId);
                message.addKeywordFlag();
                messages.add(message);
            }
            return messages;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            pendingKeywordReplies.clear();
        }
        return null;
    }

    /**
     * Ignores null or empty input and creates the queue lazily, so pendingKeywordReplies stays
     * null until the first real reply arrives.
     */
    private synchronized void addPendingKeywordReplies(List<KeywordReply> replies) {
        if (replies == null || replies.size() == 0) {
            return;
        }
        if (pendingKeywordReplies == null) {
            pendingKeywordReplies = new LinkedList<>();
        }
        pendingKeywordReplies.addAll(replies);
    }

    private void clearListener() {
        listener = null;
    }

    /**
     * Deletes every stored QuestionState row, then saves the current object with its saved state
     * cleared but the reply index kept. The next loadState therefore resumes at the same
     * auto-reply position. Runs on the talk thread from release.
     */
    private void clearState() {
        DataSupport.deleteAll(QuestionState.class);
        if (questionState != null) {
            questionState.clearSavedState();
            questionState.setLastReplyIndex(lastReplyIndex);
            questionState.save();
        }
    }

    /**
     * Writes lastReplyIndex into the state and saves it on the talk thread. Does nothing before
     * start2 or after release, because talkHandler is null then.
     */
    private void saveStateAsync() {
        if (talkHandler == null) {
            return;
        }
        talkHandler.post(new Runnable() {
            @Override
            public void run() {
                if (questionState != null) {
                    questionState.setLastReplyIndex(lastReplyIndex);
                    questionState.save();
                }
            }
        });
    }

    private void appendMessage(Message message, boolean delay) {
        List<Message> messageList = new ArrayList<>(1);
        messageList.add(message);
        appendMessages(messageList, delay);
    }

    /**
     * Always queues the messages for sending. With delay they are sent now and shown only once the
     * request finishes. Without delay the listener sees them at once and they are marked showed,
     * so they go out with the next flush and the flush callback skips re-notifying them.
     */
    private void appendMessages(final List<Message> messages, boolean delay) {
        pendingMessages.addAll(messages);

        if (delay) {
            flushPendingMessages(null);
        } else {
            notifyMessages(messages);
            for (Message message : messages) {
                message.setShowed(true);
            }
        }
    }

    /**
     * Snapshots and clears the queue first, so messages added while the request runs fall into the
     * next batch. On finish it records the last message id as the bout's newest and runs
     * finishedCallback even without a listener. It then reports failure, or notifies each message
     * not yet shown, one at a time.
     */
    private void flushPendingMessages(CompletionCallback finishedCallback) {
        final List<Message> messages = new LinkedList<>(pendingMessages);
        pendingMessages.clear();
        MessageRepository.getInstance().sendMessages(
                messages,
                new CompletionCallback() {
                    @Override
                    public void onFinished(boolean requestFailed) {
                        if (questionState != null && messages != null && messages.size() > 0) {
                            questionState.setBoutNewestMessageId(messages.get(messages.size() - 1).getMsgId());
                        }

                        if (finishedCallback != null) {
                            finishedCallback.onFinished(requestFailed);
                        }

                        if (listener == null) {
                            return;
                        }

                        if (requestFailed) {
                            listener.onRequestFailed();
                        } else {
                            for (Message message : messages) {
                                if (!message.isShowed()) {
                                    notifyMessage(message);
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Stamps the current question id on the message before sending and records its id as the
     * bout's newest once the request finishes. Listener callbacks fire only when checkQuestion is
     * true: onRequestFailed on failure, otherwise the message is handed to onMessageFailed.
     */
    private void sendMessage(final Message message, final CompletionCallback finishedCallback, final boolean checkQuestion) {
        if (questionState != null) {
            message.setQid(questionState.getQid());
        }
        MessageRepository.getInstance().sendMessage(
                message,
                new CompletionCallback() {

                    @Override
                    public void onFinished(boolean requestFailed) {
                        if (questionState != null) {
                            questionState.setBoutNewestMessageId(message.getMsgId());
                        }
                        if (listener != null && checkQuestion) {
                            if (requestFailed) {
                                listener.onRequestFailed();
                            } else {
                                listener.onMessageFailed(message);
                            }
                        }

                        if (finishedCallback != null) {
                            finishedCallback.onFinished(requestFailed);
                        }
                    }
                }
        );
    }

    /**
     * Case-sensitive substring match against the downloaded keywords. For example, keywords
     * [refund, login] and content "refund please" give [refund]. Returns null instead of an empty
     * list, and also returns null before loadKeywords has delivered a list.
     */
    private List<String> matchKeywords(String content) {
        if (content == null || keywords == null) {
            return null;
        }
        List<String> result = new LinkedList<>();
        for (String keyword : keywords) {
            if (content.contains(keyword)) {
                result.add(keyword);
            }
        }
        return result.isEmpty() ? null : result;
    }

    public static TalkManager getInstance() {
        return TalkManager.InstanceHolder.INSTANCE;
    }

    ///////////////////////////////////////////////////////////////////////////
    // 启动
    ///////////////////////////////////////////////////////////////////////////

    private void startThread() {
        // Quits any previous thread so a repeated start2 does not leave an old looper running
        // alongside the new one.
        if (talkThread != null) {
            talkThread.quit();
        }
        talkThread = new HandlerThread("TalkThread");
        talkThread.start();
        talkHandler = new Handler(talkThread.getLooper());
    }

    /**
     * Inserts the reply configured for this question's type at index 1 of the auto-reply list. If
     * no type reply matches, lastReplyIndex is left unchanged.
     */
    private void applyQuestionAutoReply(AppQuestion question) {
        if (question == null || autoReplyResponse == null
                || autoReplyResponse.autoReplaysIsNull()
                || autoReplyResponse.questionTypeRepliesIsNull()) {
            return;
        }

        List<AppAutoReply> autoReplys = autoReplyResponse.autoReplys;

        // Removes the reply inserted for an earlier question, so at most one question reply sits
        // in the list at a time.
        Iterator<AppAutoReply> iterator = autoReplys.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().isReplyForQues) {
                iterator.remove();
            }
        }

        for (AppQuesTypeReply typeReply : autoReplyResponse.appQuesTypeReplies) {
            if (!typeReply.getQuesId().equals(question.qid)) {
                continue;
            }
            String replyContent = typeReply.getReplayContent(FeedbackConfig.language);
            // With no text for the current language nothing is inserted, yet the index still
            // points at 1, so the list's own second entry comes next.
            if(TextUtils.isEmpty(replyContent)){
                lastReplyIndex = 1;
                return;
            }
            AppAutoReply appAutoReply = new AppAutoReply();
            appAutoReply.eContent = replyContent;
            appAutoReply.cContent = replyContent;
            appAutoReply.isQuestionAutoReply = question.inviteFlag;

            JsonNode supportRefund = question.getDataFromExtend("supportRefund");
            if (supportRefund != null) {
                appAutoReply.extendObj.supportRefund = supportRefund.asInt();
            }

            appAutoReply.isReplyForQues = true;

            // Placing the reply at index 1 with lastReplyIndex 1 makes it the very next reply
            // sendNextAutoReply sends.
            autoReplys.add(1, appAutoReply);
            lastReplyIndex = 1;
            break;
        }
    }

    /**
     * On success the replies are only queued; sendNextAutoReply delivers them later, ahead of the
     * regular list. finishedCallback runs whether or not the fetch failed.
     */
    private void fetchKeywordReplies(final List<String> keywords, final CompletionCallback finishedCallback) {
        MessageRepository.getInstance().fetchKeywordReplies(keywords, new KeywordCallback() {
            @Override
            public void onKeywordRepliesLoaded(boolean requestFailed, List<KeywordReply> list) {
                if (!requestFailed) {
                    addPendingKeywordReplies(list);
                }
                if (finishedCallback != null) {
                    finishedCallback.onFinished(requestFailed);
                }
            }
        });
    }

    /**
     * Runs on the talk thread and records each local message's refund flag before handing the
     * history to the listener.
     */
    private void loadHistory() {
        talkHandler.post(new Runnable() {
            @Override
            public void run() {

                List<Message> messages = MessageRepository.getInstance().loadLocalMessages();
                for (Message message : messages) {
                    refundFlags.put(message.getMsgId(), message.isWithRefund());
                }

                if (listener != null) {
                    listener.onHistoryLoaded(messages);
                }
            }
        });
    }

    /**
     * Requests a page of older messages. Refund flags from local history are only ever set to
     * true, never cleared. The page is adjusted and reported only while a listener is attached.
     */
    public void loadMessagesBefore(final long beforeTime) {
        MessageRepository.getInstance().loadMessagesBefore(
                beforeTime, new HistoryCallback() {
                    @Override
                    public void onHistoryLoaded(boolean requestFailed, boolean noMoreData, List<Message> messages) {
                        if (requestFailed || messages == null) {
                            if (listener != null) {
                                listener.onHistoryUnavailable();
                            }
                        } else {
                            if (listener != null) {
                                for (Message message : messages) {
                                    Boolean refundFlag = refundFlags.get(message.getMsgId());
                                    if (refundFlag != null && refundFlag) {
                                        message.setWithRefund(true);
                                    }
                                }
                                listener.onHistoryPageLoaded(beforeTime, messages);
                            }
                        }
                    }
                });

    }

    /**
     * The option message is shown directly through the listener and is neither queued nor sent to
     * the server.
     */
    public void sendQuestionOptions() {
        if (autoReplyResponse == null) {
            if (listener != null) {
                listener.onAutoRepliesUnavailable();
            }
        } else {
            Message message = Message.createOptionMessage(autoReplyResponse.questions);
            notifyMessage(message);
        }
    }

    public void appendAutoReplyText(String text) {
        appendMessage(Message.createAutoReplyTextMessage(text), true);
    }

    /**
     * State 2 with askResolveTime -1 keeps checkResolveTimeout from firing, since that check
     * requires a positive time.
     */
    public void markAwaitingResolve(long messageId) {
        if (questionState == null) {
            questionState = new QuestionState();
        }
        questionState.setLastReplyMsgId(messageId);
        questionState.setAskResolveTime(-1);
        questionState.setState(2);
    }

    ///////////////////////////////////////////////////////////////////////////
    // 常规使用方法
    ///////////////////////////////////////////////////////////////////////////

    public void resetConversation(long newestSendMessageId) {
        if (questionState == null) {
            questionState = new QuestionState();
        }
        questionState.setLastQuestion(null);
        questionState.setState(1);
        questionState.setLastReplyMsgId(newestSendMessageId);
        questionState.setLastReplyIndex(0);
        questionState.setBoutNewestMessageId(-1);
        lastReplyIndex = 0;
        if (newestSendMessageId < 0) {
            return;
        }
        MessageRepository.getInstance().confirmResolved(
                newestSendMessageId,
                new ResultCallback() {
                    @Override
                    public void onResult(boolean resolved) {
                        if (resolved) {
                            if (listener != null) {
                                listener.onResolveConfirmed();
                            }
                        } else {
                            if (listener != null) {
                                listener.onRequestFailed();
                            }
                        }
                    }
                }
        );
    }

    public void setListener(TalkListener listener) {
        this.listener = listener;
    }

    /**
     * Requires questionState to be set, normally by loadState during start2 or by an earlier
     * question.
     */
    public void restartAutoReplies() {
        lastReplyIndex = 0;
        questionState.setLastReplyIndex(0);
        sendNextAutoReply();
    }

    public void sendUserText(final String text) {
        sendText(text, true, null);
    }

    /**
     * Returns true when at least one keyword matched. On that path the send runs with
     * checkQuestion false, so its own listener calls are suppressed. Keyword replies are then
     * fetched whatever the send result was, and the listener outcome follows the fetch result.
     */
    public boolean sendText(final String text, boolean matchKeywords, final CompletionCallback finishedCallback) {
        final Message message = Message.createUserTextMessage(text);
        final List<String> matchedKeywords = matchKeywords ? matchKeywords(message.getContent()) : null;
        if (matchedKeywords == null) {
            sendMessage(message, finishedCallback, true);
        } else {
            sendMessage(message, new CompletionCallback() {
                @Override
                public void onFinished(boolean requestFailed) {
                    if (questionState != null) {
                        questionState.setBoutNewestMessageId(message.getMsgId());
                    }
                    fetchKeywordReplies(matchedKeywords,new CompletionCallback(){
                        @Override
                        public void onFinished(boolean cRequestFailed) {
                            if(listener == null){
                                return;
                            }

                            if(cRequestFailed){
                                listener.onRequestFailed();
                            }else{
                                listener.onMessageFailed(message);
                            }
                        }
                    });

                }
            }, false);
        }
        return matchedKeywords != null;
    }

    /**
     * Marks state 0 for the new question. Because sendText is called with matchKeywords false it
     * returns false here, so askResolveTime becomes the current time only for invite questions and
     * -1 otherwise. The state is saved and the question reply applied right away, before the
     * asynchronous send finishes.
     */
    public void askQuestion(
            AppQuestion question,
            final CompletionCallback finishedCallback) {
        if (question == null) {
            return;
        }

        questionState = questionState != null ? questionState : new QuestionState();
        questionState.setLastQuestion(question);
        questionState.setState(0);
        boolean isWithRefund = sendText(
                question.getContent(),
                false,
                finishedCallback);
        questionState.setAskResolveTime(
                !isWithRefund && !question.inviteFlag ? -1 : System.currentTimeMillis()
        );
        saveStateAsync();
        applyQuestionAutoReply(question);
    }

    /**
     * Reports unavailable when no reply list is loaded. Any queued keyword replies are shown
     * instead of a list reply, without advancing the index.
     */
    public void sendNextAutoReply() {

        if (autoReplyResponse == null || autoReplyResponse.autoReplaysIsNull()
                || autoReplyResponse.autoReplys == null
                || autoReplyResponse.autoReplys.size() == 0) {
            if (listener != null) {
                listener.onAutoRepliesUnavailable();
            }
            return;
        }

        List<Message> keywordMessages = takePendingKeywordReplies();
        if (keywordMessages != null) {
            notifyMessages(keywordMessages);
            return;
        }

        // Clamps the index into the list. For example, with 4 replies, index 7 becomes 3 and then
        // 4 after the get, so later calls keep repeating the last reply; index -2 becomes 0.
        lastReplyIndex = Math.max(0, lastReplyIndex);
        lastReplyIndex = Math.min(autoReplyResponse.autoReplys.size() - 1, lastReplyIndex);
        AppAutoReply autoReply = autoReplyResponse.autoReplys.get(lastReplyIndex++);

        Message message = Message.createAutoReplyTextMessage(
                autoReply.getReplyContent(),
                autoReply.isQuestionAutoReply ? Message.ReplyFlag.REPLY_QUES : Message.ReplyFlag.REPLY_DEF,
                autoReply.extendObj.supportRefund == 1);
        List<Message> tmp = new LinkedList<>();
        tmp.add(message);
        // The reply taken from index 0 is shown immediately and followed by the question options;
        // every later reply goes through the delayed send-then-show path.
        if (lastReplyIndex == 1) {
            appendMessages(tmp, false);
            sendQuestionOptions();
        } else {
            appendMessages(tmp, true);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // 生命周期事件
    ///////////////////////////////////////////////////////////////////////////
    public void checkResolveTimeout() {
        if (questionState != null
                && questionState.getAskResolveTime() > 0
                && System.currentTimeMillis() - questionState.getAskResolveTime() >= resolveTimeoutMillis) {
            resetConversation(questionState.getBoutNewestMessageId());
        }
    }

    /**
     * Fields are nulled first so later saveStateAsync calls become no-ops. Because the handler
     * runs posts in order, clearState finishes before the posted quit stops the old thread.
     */
    public void release() {
        clearListener();
        pendingMessages.clear();
        keywords = null;
        final Handler tmpHandler = talkHandler;
        final HandlerThread tmpThread = talkThread;
        talkHandler = null;
        talkThread = null;
        if (tmpHandler == null) {
            return;
        }
        tmpHandler.post(new Runnable() {
            @Override
            public void run() {
                clearState();
            }
        });
        tmpHandler.post(new Runnable() {
            @Override
            public void run() {
                if (tmpThread != null) {
                    tmpThread.quit();
                }
            }
        });
    }

    /**
     * loadState must run before checkResolveTimeout, which reads questionState; both run on the
     * new talk thread while keyword loading proceeds in parallel.
     */
    public void start2() {
        startThread();
        talkHandler.post(new Runnable() {
            @Override
            public void run() {
                loadState();
                checkResolveTimeout();
                loadHistory();
            }
        });
        loadKeywords();
    }

    public boolean isSolved() {
        return questionState != null && questionState.isSolved();
    }

    /**
     * A fresh state has lastReplyMsgId -1, so this is false for any non-negative id until a reply
     * id is recorded.
     */
    public boolean hasRepliedSince(long messageId) {
        return questionState != null && questionState.getLastReplyMsgId() >= messageId;
    }

    /**
     * On failure the previously loaded response, if any, is kept and only the listener is told
     * replies are unavailable.
     */
    public void loadAutoReplies(){
        MessageRepository.getInstance().loadAutoReplies(
                new AutoReplyCallback() {
                    @Override
                    public void onAutoRepliesLoaded(boolean requestFailed, AutoReplyResponse response) {
                        if(requestFailed || response == null){
                            if(listener != null){
                                listener.onAutoRepliesUnavailable();
                            }
                            Log.e("TalkManager", "loadAutoReplayMessages: 自动回复消息列表获取失败，请检查:\n" +
                                    "1.网络连接是否有效\n2.数据库中是否已经添加该应用的GzyName");
                        }else{
                            autoReplyResponse = response;
                            if(listener != null) {
                                listener.onAutoRepliesLoaded();
                            }
                        }
                    }
                });
    }

    public void loadKeywords(){
        MessageRepository.getInstance().loadKeywords(new KeywordListCallback() {
            @Override
            public void onKeywordsLoaded(boolean requestFailed, List<String> list) {
                // Assigned whatever the failure flag says, so matchKeywords uses this list, or
                // returns null when it is null.
                keywords = list;
            }
        });
    }

    private TalkManager() {
    }

    /**
     * The instance is created once, when getInstance first loads this holder class.
     */
    private static class InstanceHolder {
        private final static TalkManager INSTANCE = new TalkManager();
    }

    /**
     * Receives every outcome of the conversation. Calls may arrive from the talk thread or from
     * repository callbacks.
     */
    public interface TalkListener {

        void onRequestFailed();

        void onMessagesAppended(List<Message> messages);

        void onHistoryLoaded(List<Message> messages);

        void onAutoRepliesLoaded();

        void onResolveConfirmed();

        void onAutoRepliesUnavailable();

        void onMessageFailed(Message message);

        void onHistoryUnavailable();

        void onHistoryPageLoaded(long beforeTime, List<Message> messages);
    }
}
