/*
 * Tracks per-bout question progress stored by LitePal: a resolution state, reply bookkeeping ids
 * and times, and the last question asked. The question is not a column. save writes it as its own
 * AppQuestion row, and getLastQuestion lazily reads the newest such row back. As a result, several
 * getters give different answers depending on whether the question has been loaded yet.
 */
package com.prilaren.feedback.message;

import android.util.Log;

import com.prilaren.feedback.http.response.AppQuestion;

import java.util.Objects;

import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;

/**
 * 问题数据, 会存储每一轮对话中的问题
 */
public class QuestionState extends DataSupport {
    @Column(ignore = true)
    public static final int STATE_NO = 2;
    @Column(ignore = true)
    public static final int STATE_UNTREATED = 0;
    @Column(ignore = true)
    public static final int STATE_YES = 1;

    /**
     * 0-未处理, 1-已解决, 2-未解决
     */
    private int state = STATE_UNTREATED;
    /**
     * A value of -1 here, and in askResolveTime and boutNewestMessageId, means not yet set.
     */
    private long lastReplyMsgId = -1;
    private long askResolveTime = -1;
    private int lastReplyIndex = 0;
    @Column(ignore = true)
    private AppQuestion lastQuestion;
    private long boutNewestMessageId = -1;

    public long getAskResolveTime() {
        return askResolveTime;
    }

    public long getBoutNewestMessageId() {
        return boutNewestMessageId;
    }

    /**
     * Eagerly loads the newest stored AppQuestion on the first call and caches it. If none is
     * stored, the field stays null and the lookup repeats on the next call.
     */
    public AppQuestion getLastQuestion() {
        if (lastQuestion == null) {
            lastQuestion = DataSupport.findLast(AppQuestion.class, true);
        }
        return lastQuestion;
    }

    public boolean isLastQuestionResolved() {
        return false;
    }

    /**
     * Reads the cached field without loading, so it gives 0 until getLastQuestion, isSolved or
     * setLastQuestion has filled it.
     */
    public int getLastReplyIndex() {
        return lastQuestion == null ? 0 : lastReplyIndex;
    }

    public long getLastReplyMsgId() {
        return lastReplyMsgId;
    }

    /**
     * Also uses only the cached question, giving -1 before it is loaded or when none exists.
     */
    public long getQid() {
        return lastQuestion != null ? lastQuestion.getQid() : -1;
    }

    public int getState() {
        return state;
    }

    /**
     * Loads the question first. With no stored question the bout counts as solved, whatever state
     * holds.
     */
    public boolean isSolved() {
        if (lastQuestion == null) getLastQuestion();
        return state == STATE_YES || lastQuestion == null;
    }

    /**
     * Unlike isSolved, this does not load the question, so it stays false until the cache is
     * filled.
     */
    public boolean isUntreated() {
        return state == STATE_UNTREATED && lastQuestion != null;
    }

    /**
     * 同时存储lastQuestion, 为null时删除已存储的问题
     */
    @Override public boolean save() {
        // Locks this object so that two saves on it cannot interleave the delete and insert of the
        // question row.
        synchronized (this) {
            if (lastQuestion != null) {
                // The newest stored question is the one compared by qid. When it matches, that row
                // is left as it is and nothing is rewritten.
                AppQuestion latestQuestion = DataSupport.findLast(AppQuestion.class);
                // On a different qid or an empty table, the newest row is deleted, and
                // clearSavedState makes the cached question insert as a fresh row.
                if (latestQuestion == null || !Objects.equals(latestQuestion.getQid(), lastQuestion.getQid())) {
                    // 清除之前存储的value值
                    if (latestQuestion != null) {
                        latestQuestion.delete();
                    }
                    lastQuestion.clearSavedState();
                    Log.i("QuestionData", "lastquestion save=" + lastQuestion.save());
                }
            } else {
                // With no question set, every stored AppQuestion row is removed, so
                // getLastQuestion later finds nothing.
                DataSupport.deleteAll(AppQuestion.class);
            }
            // The state row itself is saved last, after the question rows are settled.
            boolean ret = super.save();
            return ret;
        }
    }

    /**
     * 询问是否解决时间
     */
    public void setAskResolveTime(long askResolveTime) {
        this.askResolveTime = askResolveTime;
    }

    public void setBoutNewestMessageId(long boutNewestMessageId) {
        this.boutNewestMessageId = boutNewestMessageId;
    }

    public void setLastQuestion(AppQuestion lastQuestion) {
        this.lastQuestion = lastQuestion;
    }

    public void setLastReplyIndex(int lastReplyIndex) {
        this.lastReplyIndex = lastReplyIndex;
    }

    public void setLastReplyMsgId(long lastReplyMsgId) {
        this.lastReplyMsgId = lastReplyMsgId;
    }

    public void setState(int state) {
        this.state = state;
    }
}
