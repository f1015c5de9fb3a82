package com.bytedance.sdk.openadsdk.core.q.listener;

import com.bytedance.sdk.openadsdk.core.component.LoadComponent;
import com.bytedance.sdk.openadsdk.core.lifecycle.StageCallback;
import com.bytedance.sdk.openadsdk.core.lifecycle.StageEvent;

/**
 * 获取广告内生命周期 回调
 */

public interface LoadListener extends StageCallback<LoadComponent> {


    /**
     * 开始
     */
    void onStart(LoadComponent context, StageEvent event);

    /**
     * 请求
     */
    void onRequest(LoadComponent context, StageEvent event);

    /**
     * 收到数据
     */
    void onReceive(LoadComponent context, StageEvent event);

    /**
     * 加载完成
     */
    void onLoaded(LoadComponent context, StageEvent event);

}
