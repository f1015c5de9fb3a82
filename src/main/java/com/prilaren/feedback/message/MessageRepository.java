/*
 * Singleton that moves chat messages between the feedback server and the local LitePal table.
 * Outgoing messages are posted as JSON with the user's token and saved locally only once the
 * server accepts them, taking the ids the server returns. Keyword lists, keyword replies and auto
 * replies are fetched with the token and handed to their callbacks with an error flag set when the
 * call or parsing failed. Local history is read synchronously in pages of 20, oldest first within
 * each page.
 */
package com.prilaren.feedback.message;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prilaren.feedback.http.HttpError;
import com.prilaren.feedback.http.NetworkClient;
import com.prilaren.feedback.http.response.AutoMsgSendResponse;
import com.prilaren.feedback.http.response.AutoReplyResponse;
import com.prilaren.feedback.http.response.KeywordReply;
import com.prilaren.feedback.manager.FeedbackManager;
import com.prilaren.feedback.message.callback.AutoReplyCallback;
import com.prilaren.feedback.message.callback.CompletionCallback;
import com.prilaren.feedback.message.callback.HistoryCallback;
import com.prilaren.feedback.message.callback.KeywordCallback;
import com.prilaren.feedback.message.callback.KeywordListCallback;
import com.prilaren.feedback.message.callback.ResultCallback;
import com.prilaren.utils.JsonUtil;

import org.litepal.crud.DataSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Messages of the customer-service chat: the feedback desk server and the local store.
 */
public class MessageRepository {

    /**
     * Page size for both local history reads.
     */
    private static final int PAGE_SIZE = 20;
    private static final MessageRepository instance = new MessageRepository();

    public static MessageRepository getInstance() {
        return instance;
    }

    /**
     * Every JSON request starts from this map holding the current token; form requests build their
     * own String map, since request takes only String values.
     */
    private Map<String, Object> baseParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("token", FeedbackManager.getInstance().getToken());
        return params;
    }

    public void sendMessage(Message message, CompletionCallback callback) {
        // Wraps one message in a list so single sends share the batch path.
        List<Message> messages = new ArrayList<>(1);
        messages.add(message);
        sendMessages(messages, callback);
    }

    public void sendMessages(final List<Message> messages, final CompletionCallback callback) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Message message : messages) {
            Map<String, Object> item = new HashMap<>();
            item.put("qid", message.getQid());
            item.put("msgContent", message.getContent());
            item.put("typeValue", MessageType.typeValueByType(message.getType()));
            // User messages are sent with NORMAL_MESSAGE, every other message with
            // AUTO_MESSAGE_FLAG.
            item.put("autoFlag", message.isUserMessage() ? Message.NORMAL_MESSAGE : Message.AUTO_MESSAGE_FLAG);
            item.put("sendTime", message.getSendTime());
            list.add(item);
        }
        Map<String, Object> params = baseParams();
        params.put("msgs", list);
        // Callbacks fire on the network thread; onFinished gets true on any failure and false
        // after all messages are saved.
        NetworkClient.getInstance().requestWithBody(FeedbackManager.baseUrl + "guest/c/msg", params, new NetworkClient.MessageListener() {
            @Override
            public void onError(HttpError error, String errorMsg) {
                callback.onFinished(true);
            }

            @Override
            public void onSuccess(String result) {
                AutoMsgSendResponse response = JsonUtil.fromJson(result, AutoMsgSendResponse.class);
                // An unparsable reply counts as failure and nothing is saved.
                if (response == null) {
                    callback.onFinished(true);
                    return;
                }
                for (int i = 0; i < messages.size(); i++) {
                    Message message = messages.get(i);
                    // Ids are matched by index, the i-th returned id going to the i-th message;
                    // messages past the end of the id list are saved without an id.
                    if (response.msgIds != null && i < response.msgIds.size()) {
                        message.setMsgId(response.msgIds.get(i));
                    }
                    message.save();
                }
                callback.onFinished(false);
            }
        });
    }

    public void fetchKeywordReplies(List<String> keywords, final KeywordCallback callback) {
        Map<String, Object> params = baseParams();
        params.put("keywords", keywords);
        NetworkClient.getInstance().requestWithBody(FeedbackManager.baseUrl + "guest/list/keyword/reply", params, new NetworkClient.MessageListener() {
            @Override
            public void onError(HttpError error, String errorMsg) {
                callback.onKeywordRepliesLoaded(true, null);
            }

            @Override
            public void onSuccess(String result) {
                List<KeywordReply> replies = JsonUtil.fromJson(result, new TypeReference<List<KeywordReply>>() {
                });
                // The flag is true when parsing gave null, so a failed parse and a failed request
                // look the same to the caller.
                callback.onKeywordRepliesLoaded(replies == null, replies);
            }
        });
    }

    public List<Message> loadLocalMessages() {
        // Reads the whole table and sorts it in memory by send time, oldest first.
        List<Message> messages = DataSupport.findAll(Message.class);
        Collections.sort(messages, new Comparator<Message>() {
            @Override
            public int compare(Message o1, Message o2) {
                return Long.compare(o1.getSendTime(), o2.getSendTime());
            }
        });
        // Keeps the newest 20: with 45 stored messages, from is 25 and indices 25 to 44 are
        // returned, still oldest first, in a new list.
        int from = Math.max(0, messages.size() - PAGE_SIZE);
        return new ArrayList<>(messages.subList(from, messages.size()));
    }

    public void loadMessagesBefore(long beforeTime, HistoryCallback callback) {
        List<Message> older = new ArrayList<>();
        for (Message message : DataSupport.findAll(Message.class)) {
            // Strictly earlier, so a message sharing beforeTime is not returned again.
            if (message.getSendTime() < beforeTime) {
                older.add(message);
            }
        }
        Collections.sort(older, new Comparator<Message>() {
            @Override
            public int compare(Message o1, Message o2) {
                return Long.compare(o1.getSendTime(), o2.getSendTime());
            }
        });
        int from = Math.max(0, older.size() - PAGE_SIZE);
        // Runs synchronously and never reports an error; the second argument is true when from is
        // 0, meaning 20 or fewer older messages remained, so this page reaches the start. With 30
        // older ones, from is 10, the flag is false and items 10 to 29 are returned.
        callback.onHistoryLoaded(false, from == 0, new ArrayList<>(older.subList(from, older.size())));
    }

    public void confirmResolved(long msgId, final ResultCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("token", FeedbackManager.getInstance().getToken());
        params.put("msgId", String.valueOf(msgId));
        // msgId goes as decimal text in a form post; any non-empty 2xx reply counts as success
        // without its content being read.
        NetworkClient.getInstance().request(FeedbackManager.baseUrl + "guest/c/msg/resolved", params, new NetworkClient.MessageListener() {
            @Override
            public void onError(HttpError error, String errorMsg) {
                callback.onResult(false);
            }

            @Override
            public void onSuccess(String result) {
                callback.onResult(true);
            }
        });
    }

    public void loadAutoReplies(final AutoReplyCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("token", FeedbackManager.getInstance().getToken());
        NetworkClient.getInstance().request(FeedbackManager.baseUrl + "guest/list/autoreply", params, new NetworkClient.MessageListener() {
            @Override
            public void onError(HttpError error, String errorMsg) {
                callback.onAutoRepliesLoaded(true, null);
            }

            @Override
            public void onSuccess(String result) {
                AutoReplyResponse response = JsonUtil.fromJson(result, AutoReplyResponse.class);
                // A null parse result is reported as an error with no response.
                callback.onAutoRepliesLoaded(response == null, response);
            }
        });
    }

    public void loadKeywords(final KeywordListCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("token", FeedbackManager.getInstance().getToken());
        NetworkClient.getInstance().request(FeedbackManager.baseUrl + "guest/list/keyword", params, new NetworkClient.MessageListener() {
            @Override
            public void onError(HttpError error, String errorMsg) {
                callback.onKeywordsLoaded(true, null);
            }

            @Override
            public void onSuccess(String result) {
                // Expects a JSON array of strings; a null parse result is reported as an error, as
                // with the other fetches.
                List<String> keywords = JsonUtil.fromJson(result, new TypeReference<List<String>>() {
                });
                callback.onKeywordsLoaded(keywords == null, keywords);
            }
        });
    }
}
