/*
 * Chat message model stored by LitePal and built through static factories for ask prompts, auto
 * replies, option lists and user texts. Its kind is kept twice: as the MessageType in type and as
 * its integer typeValue. The factories and setType write both, getType decodes typeValue, and
 * isAskType reads type. isAutoReply and isUserMessage classify a message by checking, in order,
 * autoFlag, the keys in extendMap, the sender and user ids, and msgTypeFlag.
 */
package com.prilaren.feedback.message;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.prilaren.feedback.http.response.AppQuestion;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;

public class Message extends DataSupport {
    private long msgId;
    /**
     * Defaults to -1 until a question id is set, so getRequestQidString then gives "qid--1".
     */
    private long qid = -1;
    private String msgContent;
    private int boutEnd;
    private long senderId;
    private long uid;
    private long sendTime;

    // expand
    private Map<String, Integer> extendMap;
    /**
     * Reply origin, set only by createAutoReplyTextMessage. It is neither stored by LitePal nor
     * written to JSON, so it lives only on the in-memory object.
     */
    @JsonIgnore
    @Column(ignore = true)
    public ReplyFlag msgTypeFlag = ReplyFlag.REPLY_DEF;
    /**
     * Legacy flag. isAutoReply counts autoFlag == AUTO_MESSAGE_FLAG as an auto reply only while
     * extendMap is null.
     */
    @Deprecated
    private int autoFlag;

    private int typeValue;
    private int hasMail;
    private List<AppQuestion> questions;
    private MessageType type;
    private boolean userMessage;
    private boolean showed;

    private boolean withRefund;

    /**
     * Sets the content to the empty string but leaves sendTime at 0, unlike the text factories.
     */
    @JsonIgnore
    public static Message createAskMessage() {
        Message message = new Message();
        message.type = MessageType.ASK;
        message.typeValue = message.type.typeValue;
        message.msgContent = "";
        return message;
    }

    @JsonIgnore
    public static Message createAutoReplyTextMessage(String msgStr) {
        // Shorthand for a default-flag auto reply with no refund offer.
        return createAutoReplyTextMessage(msgStr, ReplyFlag.REPLY_DEF, false);
    }

    /**
     * Builds a TEXT message stamped with the current time. replyFlag goes to msgTypeFlag, and any
     * value other than REPLY_DEF makes isAutoReply return false.
     */
    @JsonIgnore
    public static Message createAutoReplyTextMessage(String msg, ReplyFlag replyFlag, boolean supportRefund) {
        Message m = new Message();
        m.type = MessageType.TEXT;
        m.msgTypeFlag = replyFlag;
        m.typeValue = m.type.typeValue;
        m.msgContent = msg;
        m.withRefund = supportRefund;
        m.setSendTimeCurMs();
        return m;
    }

    /**
     * 创建options Message
     *
     * @param questions options中所有的问题
     * @return message
     */
    @JsonIgnore
    public static Message createOptionMessage( List<AppQuestion> questions) {
        // The list reference is kept as passed. Content stays null and sendTime stays 0.
        Message m = new Message();
        m.type = MessageType.OPTION;
        m.typeValue = m.type.typeValue;
        m.questions = questions;
        return m;
    }

    /**
     * userMessage is set, so isUserMessage returns true whatever the ids. The message is stamped
     * with the current time.
     */
    @JsonIgnore
    public static Message createUserTextMessage(String content) {
        Message msg = new Message();
        msg.type = MessageType.TEXT;
        msg.typeValue = msg.type.typeValue;
        msg.msgContent = content;
        msg.userMessage = true;
        msg.setSendTimeCurMs();
        return msg;
    }

    /**
     * Key written by addKeywordFlag and checked by isAutoReply alongside the ReplyFlag names.
     */
    @Column(ignore = true)
    public static final String KEY_KEYWORD_FLAG = "kwReplyFlag";
    @Column(ignore = true)
    public static final int EXTEND_MAP_YES_VALUE = 1;
    /**
     * The autoFlag value that the older rule in isAutoReply takes as an auto reply.
     */
    @Column(ignore = true)
    public static final int AUTO_MESSAGE_FLAG = 1;
    @Column(ignore = true)
    public static final int NORMAL_MESSAGE = 0;

    /**
     * 标记为通过关键字获取到的reply message
     */
    @JsonIgnore
    public void addKeywordFlag() {
        // The map is created on first use with room for two entries. An existing map, including
        // one given through setExtendMap, is reused and only gains the keyword key.
        if (extendMap == null) {
            extendMap = new HashMap<>(2);
        }
        extendMap.put(KEY_KEYWORD_FLAG, EXTEND_MAP_YES_VALUE);
    }

    public int getAutoFlag() {
        return autoFlag;
    }

    public int getBoutEnd() {
        return boutEnd;
    }

    public String getContent() {
        return msgContent;
    }

    public Map getExtendMap() {
        return extendMap;
    }

    /**
     * Formats sendTime in the default locale's date-time style, so a message that was never
     * stamped shows the epoch instant.
     */
    public String getFormatTime() {
        DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
        return dateFormat.format(new Date(sendTime));
    }

    public int getHasMail() {
        return hasMail;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public long getMsgId() {
        return msgId;
    }

    public long getQid() {
        return qid;
    }

    public List<AppQuestion> getQuestions() {
        return questions;
    }

    /**
     * Prefixes the question id; e.g. qid 42 gives "qid-42".
     */
    public String getRequestQidString() {
        return "qid-" + qid;
    }

    public long getSendTime() {
        return sendTime;
    }

    public long getSenderId() {
        return senderId;
    }

    /**
     * Decodes the integer typeValue through MessageType.typeForInt instead of reading the type
     * field.
     */
    @JsonIgnore
    public MessageType getType() {
        return MessageType.typeForInt(typeValue);
    }

    public long getUid() {
        return uid;
    }

    /**
     * Reads the type field, not typeValue, so it is true only when a factory or setType has set
     * type to ASK on this object.
     */
    @JsonIgnore
    public boolean isAskType() {
        return type == MessageType.ASK;
    }

    /**
     * 是否是自动回复
     *
     * @return true表示是自动回复
     */
    @JsonIgnore
    public boolean isAutoReply() {
        // Older rule: autoFlag 1 with no extendMap counts as an auto reply before any other check
        // runs.
        if (autoFlag == AUTO_MESSAGE_FLAG && extendMap == null) {
            return true;//服务器老版本的判断
        }
        // 是否是通过自动回复问题的规则回复
        if (extendMap != null) {
            // If any of the three flag keys maps to 1, the message is a question or keyword reply
            // and is not counted as an auto reply.
            Integer quesReply = extendMap.get(ReplyFlag.REPLY_QUES.name());
            if (quesReply != null && quesReply == EXTEND_MAP_YES_VALUE) return false;
            Integer keywordReply = extendMap.get(ReplyFlag.REPLY_KW.name());
            if (keywordReply != null && keywordReply == EXTEND_MAP_YES_VALUE) return false;
            Integer keywordFlag = extendMap.get(KEY_KEYWORD_FLAG);
            if (keywordFlag != null && keywordFlag == EXTEND_MAP_YES_VALUE) return false;
        }

        // 是否是其他人发的
        if (senderId > 0 && senderId != uid) {
            // For example, senderId 7 with uid 3 returns false here, while a senderId of 0 or one
            // equal to uid falls through to the next check.
            return false;
        }
        // 是否是默认消息
        if (msgTypeFlag != ReplyFlag.REPLY_DEF) {
            // Only REPLY_DEF passes, so a REPLY_QUES or REPLY_KW flag given to
            // createAutoReplyTextMessage excludes the message.
            return false;
        }
        // Reached only when no earlier check has excluded the message.
        return true;
    }

    public boolean isShowed() {
        return showed;
    }

    @JsonIgnore
    public boolean isTalkBoutEnd() {
        // Only the value 1 ends a bout; any other boutEnd value, including 0, does not.
        return boutEnd == 1;
    }

    @JsonIgnore
    public boolean isUserMessage() {
        // A positive uid that matches senderId also marks the user's own message, but uid 0 with
        // senderId 0 does not.
        if (userMessage) return true;
        if (uid > 0 && uid == senderId) return true;
        return false;
    }

    public boolean isWithRefund() {
        return withRefund;
    }

    public void setAutoFlag(int autoFlag) {
        this.autoFlag = autoFlag;
    }

    public void setBoutEnd(int boutEnd) {
        this.boutEnd = boutEnd;
    }

    public void setContent(String content) {
        this.msgContent = content;
    }

    /**
     * Accepts a raw Map. isAutoReply reads the values under its flag keys as Integer.
     */
    public void setExtendMap(Map extendMap) {
        this.extendMap = extendMap;
    }

    public void setHasMail(int hasMail) {
        this.hasMail = hasMail;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public void setQid(long qid) {
        this.qid = qid;
    }

    public void setQuestions(List<AppQuestion> questions) {
        this.questions = questions;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    /**
     * Stamps the current wall-clock time in milliseconds.
     */
    public void setSendTimeCurMs() {
        this.sendTime = System.currentTimeMillis();
    }

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    public void setShowed(boolean showed) {
        this.showed = showed;
    }

    @JsonIgnore
    public void setType(MessageType type) {
        // Writes typeValue and type together, so getType and isAskType agree after this call.
        this.typeValue = MessageType.typeValueByType(type);
        this.type = type;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    @JsonIgnore
    public void setUserMessage(boolean userMessage) {
        this.userMessage = userMessage;
    }

    public void setWithRefund(boolean withRefund) {
        this.withRefund = withRefund;
    }

    public enum ReplyFlag {
        /**
         * 问题自动回复
         */
        REPLY_QUES,
        /**
         * 关键字自动回复
         */
        REPLY_KW,
        /**
         * 默认的回复
         */
        REPLY_DEF,
    }


}
