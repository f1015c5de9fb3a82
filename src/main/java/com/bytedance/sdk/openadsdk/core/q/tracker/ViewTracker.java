/*
 * Holds the AdComponent for one tag and delivers view stages to its listeners. A stage method
 * stores the stage in the inherited field at once. It then posts the callbacks through the handler
 * from HandlerUtils, so listeners run after the caller returns. Only ViewStageListener instances
 * are called; other StageCallback entries in listeners are passed over.
 */
package com.bytedance.sdk.openadsdk.core.q.tracker;

import com.bytedance.sdk.component.utils.HandlerUtils;
import com.bytedance.sdk.openadsdk.core.component.AdComponent;
import com.bytedance.sdk.openadsdk.core.lifecycle.BaseTracker;
import com.bytedance.sdk.openadsdk.core.lifecycle.StageCallback;
import com.bytedance.sdk.openadsdk.core.lifecycle.StageEvent;
import com.bytedance.sdk.openadsdk.core.q.listener.ViewStageListener;
import com.bytedance.sdk.openadsdk.core.q.state.ViewStage;

/**
 * 按视图内生命周期触发
 */

public class ViewTracker extends BaseTracker<ViewStage, AdComponent> {


    /**
     * ViewManager's callback dispatch hands this same AdComponent to its ContextCallback, and
     * listeners receive it too, so both share one object per tag.
     */
    public ViewTracker(String tag) {
        super();
        this.context = new AdComponent(tag);
    }

    /**
     * Stage methods can be called in any order; nothing here checks that CREATE comes first or
     * that END comes last.
     */
    public void create() {
        dispatch(this.stage = ViewStage.CREATE);
    }

    public void start() {
        dispatch(this.stage = ViewStage.START);
    }

    public void click() {
        dispatch(this.stage = ViewStage.CLICK);
    }

    public void show() {
        dispatch(this.stage = ViewStage.SHOW);
    }

    public void end() {
        dispatch(this.stage = ViewStage.END);
    }

    /**
     * Because stage is a final copy, calls that overlap, such as show followed by click, each
     * deliver their own stage even after the field has changed.
     */
    private void dispatch(final ViewStage stage) {
        // Stamped at the call, so a click's time is when click() ran, not when the handler got to
        // it.
        final StageEvent event = new StageEvent(System.currentTimeMillis());
        HandlerUtils.getHandler()
                .post(new Runnable() {
                    @Override
                    public void run() {
                        // getContext() is re-read for each listener at delivery time rather than
                        // captured together with the event.
                        for (StageCallback callback : listeners) {
                            if (callback instanceof ViewStageListener) {
                                switch (stage) {
                                    case CREATE:
                                        ((ViewStageListener) callback).onCreate(getContext(), event);
                                    break;
                                    case START:
                                        ((ViewStageListener) callback).onStart(getContext(), event);
                                    break;
                                    case SHOW:
                                        ((ViewStageListener) callback).onShow(getContext(), event);
                                    break;
                                    case CLICK:
                                        ((ViewStageListener) callback).onClick(getContext(), event);
                                    break;
                                    case END:
                                        ((ViewStageListener) callback).onEnd(getContext(), event);
                                    break;
                                }
                            }
                        }
                    }
                });
    }


}
