/*
 * Holds the LoadComponent for one tag and fans each load stage out to its listeners. Each public
 * stage method records the stage in the inherited stage field at once. It then posts delivery to
 * the handler from HandlerUtils, so listeners run asynchronously rather than inside the caller.
 * Listeners that are not LoadListener instances are skipped.
 */
package com.bytedance.sdk.openadsdk.core.q.tracker;

import com.bytedance.sdk.component.utils.HandlerUtils;
import com.bytedance.sdk.openadsdk.core.component.LoadComponent;
import com.bytedance.sdk.openadsdk.core.lifecycle.BaseTracker;
import com.bytedance.sdk.openadsdk.core.lifecycle.StageCallback;
import com.bytedance.sdk.openadsdk.core.lifecycle.StageEvent;
import com.bytedance.sdk.openadsdk.core.q.listener.LoadListener;
import com.bytedance.sdk.openadsdk.core.q.state.LoadStage;

/**
 * 按广告请求进行分发
 */

public class LoadTracker extends BaseTracker<LoadStage, LoadComponent> {


    /**
     * The context is created once here, and the same object is passed to every listener for this
     * tag.
     */
    public LoadTracker(String tag) {
        super();
        this.context = new LoadComponent(tag);
    }


    /**
     * The stage field changes immediately, before any listener hears about it.
     */
    public void start() {
        dispatch(this.stage = LoadStage.START);
    }

    public void request() {
        dispatch(this.stage = LoadStage.REQ);
    }

    public void loaded() {
        dispatch(this.stage = LoadStage.LOADED);
    }

    public void receive() {
        dispatch(this.stage = LoadStage.RECEIVE);
    }

    /**
     * stage is captured as a final parameter, so if the field moves on before the Runnable runs,
     * this event still reports the stage it was posted with.
     */
    private void dispatch(final LoadStage stage) {
        // The timestamp is taken at the call, not at delivery, so it marks when the stage happened
        // even if the handler runs later.
        final StageEvent event = new StageEvent(System.currentTimeMillis());
        HandlerUtils.getHandler()
                .post(new Runnable() {
                    @Override
                    public void run() {
                        // listeners is read when the Runnable runs, so a listener added after the
                        // call but before delivery still receives this stage.
                        for (StageCallback callback : listeners) {
                            if (callback instanceof LoadListener) {
                                switch (stage) {
                                    case START:
                                        ((LoadListener) callback).onStart(getContext(), event);
                                    break;
                                    case REQ:
                                        ((LoadListener) callback).onRequest(getContext(), event);
                                    break;
                                    case RECEIVE:
                                        ((LoadListener) callback).onReceive(getContext(), event);
                                    break;
                                    case LOADED:
                                        ((LoadListener) callback).onLoaded(getContext(), event);
                                    break;
                                }
                            }
                        }
                    }
                });
    }


}
