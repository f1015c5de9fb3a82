package com.bytedance.sdk.openadsdk.core.q.state;

/**
 * 展示生命周期 事件
 */

public enum ViewStage {

    /**
     * Creation finished; delivered to listeners through onCreate.
     */
    CREATE,
    /**
     * 开始
     */
    START,
    /**
     * 展示
     */
    SHOW,
    /**
     * 点击
     */
    CLICK,
    /**
     * 结束
     */
    END
}
