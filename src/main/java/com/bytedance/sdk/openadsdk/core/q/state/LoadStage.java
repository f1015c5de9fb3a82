package com.bytedance.sdk.openadsdk.core.q.state;

/**
 * 广告请求流程 事件
 */

public enum LoadStage {
    /**
     * 开始
     */
    START,
    /**
     * 请求
     */
    REQ,
    /**
     * 接收到数据
     */
    RECEIVE,
    /**
     * 加载完成
     */
    LOADED,

}
