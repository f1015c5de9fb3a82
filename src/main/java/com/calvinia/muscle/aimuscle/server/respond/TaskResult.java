/*
 * Result of one task; the helpers turn resultCode and the enhance state into done, waiting or
 * rejected.
 */
package com.calvinia.muscle.aimuscle.server.respond;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * 后台返回json对象
 */
public class TaskResult {

    /**
     * 100 成功
     */
    public int resultCode;

    /**
     * 任务结果
     */
    public P2PEnhanceResultVO data;

    /**
     * 消息
     */
    public String msg;

    @JsonIgnore
    public boolean gpuReject() {
        return resultCode == -10008;
    }

    /**
     * Code 100 with data whose enhanceState is 0 counts as waiting, not successful; code -112 is
     * waiting even without data.
     */
    @JsonIgnore
    public boolean successful() {
        return resultCode == 100 && data != null && data.enhanceState != 0;
    }

    @JsonIgnore
    public boolean waiting() {
        return resultCode == -112 || data != null && data.enhanceState == 0;
    }
}
