/*
 * Generic server envelope; the helpers classify resultCode, and @JsonIgnore keeps them from being
 * treated as JSON properties.
 */
package com.calvinia.muscle.aimuscle.server.respond;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * 后台返回json对象泛型
 *
 * @param <T>
 */
public class ServerResponse<T> {

    /**
     * 是否成功
     */
    public boolean success;
    /**
     * 100 是成功 其他是错误码
     */
    public int resultCode;
    /**
     * 消息
     */
    public String msg;
    /**
     * 返回的数据
     */
    public T data;

    /**
     * Depends on resultCode alone; the success field is not consulted.
     */
    @JsonIgnore
    public boolean successful() {
        return resultCode == 100;
    }

    @JsonIgnore
    public boolean gpuReject() {
        return resultCode == -20001;
    }
    /**
     * token无效 重新获取
     */
    @JsonIgnore
    public boolean invalidToken() {
        return resultCode == -106;
    }
}
