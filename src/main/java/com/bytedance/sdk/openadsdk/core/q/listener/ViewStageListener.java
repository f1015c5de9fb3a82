package com.bytedance.sdk.openadsdk.core.q.listener;

import com.bytedance.sdk.openadsdk.core.component.AdComponent;
import com.bytedance.sdk.openadsdk.core.lifecycle.StageCallback;
import com.bytedance.sdk.openadsdk.core.lifecycle.StageEvent;

/**
 * 视图展示生命周期 回调
 */

public interface ViewStageListener extends StageCallback<AdComponent> {

    /**
     * 创建完成
     */
    void onCreate(AdComponent context, StageEvent event);

    /**
     * 开始展示
     */
    void onStart(AdComponent context, StageEvent event);

    /**
     * 展示
     */
    void onShow(AdComponent context, StageEvent event);

    /**
     * 点击
     */
    void onClick(AdComponent context, StageEvent event);

    /**
     * 终结
     */
    void onEnd(AdComponent context, StageEvent event);


}
