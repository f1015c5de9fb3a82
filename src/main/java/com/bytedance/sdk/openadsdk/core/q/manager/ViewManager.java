/*
 * Keeps one ViewTracker per ad tag and routes ViewStage values to it. register attaches the one
 * shared closeListener to each new tracker. dispatch finds the tracker by tag and fires the stage.
 * Once END is delivered, the listener drops the tracker from the trackers map and detaches itself.
 * The three-argument dispatch also hands the tracker's AdComponent to a caller before the stage
 * goes out.
 */
package com.bytedance.sdk.openadsdk.core.q.manager;

import com.bytedance.sdk.openadsdk.core.component.AdComponent;
import com.bytedance.sdk.openadsdk.core.lifecycle.BaseManager;
import com.bytedance.sdk.openadsdk.core.lifecycle.BaseTracker;
import com.bytedance.sdk.openadsdk.core.lifecycle.StageEvent;
import com.bytedance.sdk.openadsdk.core.q.listener.ViewStageListener;
import com.bytedance.sdk.openadsdk.core.q.state.ViewStage;
import com.bytedance.sdk.openadsdk.core.q.tracker.ViewTracker;

/**
 * 广告展示周期 管理器
 */

public class ViewManager extends BaseManager<ViewStage, AdComponent> {

    /**
     * Lets a caller read or fill in the AdComponent of a tracked tag just before a stage is fired.
     */
    public interface ContextCallback {
        void onContext(AdComponent context);
    }


    // 结束时移除对应的 tracker 并注销自身
    private final ViewStageListener closeListener = new ViewStageListener() {
        @Override
        public void onCreate(AdComponent context, StageEvent event) {

        }

        @Override
        public void onStart(AdComponent context, StageEvent event) {

        }

        @Override
        public void onShow(AdComponent context, StageEvent event) {

        }

        @Override
        public void onClick(AdComponent context, StageEvent event) {

        }

        // Called from the tracker's posted Runnable, so the tracker stays registered between the
        // END dispatch call and this point.
        @Override
        public void onEnd(AdComponent context, StageEvent event) {
            if (context == null || context.getTag() == null) {
                return;
            }

            String tag = context.getTag();
            // The component's tag came from the registration tag in ViewTracker's constructor, so
            // this removes the entry register stored.
            BaseTracker tracker = trackers.remove(tag);
            if (tracker != null) {
                tracker.removeListener(closeListener);
            }

        }


    };

    public void register(String tag) {
        if (tag == null) {
            return;
        }
        ViewTracker tracker = new ViewTracker(tag);
        tracker.addListener(closeListener);
        putTracker(tag, tracker);
    }

    /**
     * The callback runs on the calling thread, while listeners are reached later through the
     * handler. Any change the callback makes to the context is therefore already in place when
     * they run.
     */
    public void dispatch(String tag, ViewStage stage, ContextCallback callback) {

        // The callback is skipped for a null or unregistered tag. It needs only a non-null
        // tracker, not specifically a ViewTracker.
        if (callback != null && tag != null) {
            BaseTracker<ViewStage, AdComponent> tracker = getTracker(tag);
            if (tracker != null) {
                callback.onContext(tracker.getContext());
            }
        }
        dispatch(tag, stage);

    }

    public void dispatch(String tag, ViewStage stage) {
        BaseTracker<ViewStage, AdComponent> baseTracker = getTracker(tag);
        // instanceof is false for null, so unknown or already ended tags are ignored; a null stage
        // would throw from the switch once a tracker is found.
        if (!(baseTracker instanceof ViewTracker)) {
            return;
        }
        ViewTracker tracker = (ViewTracker) baseTracker;
        switch (stage) {
            case CREATE:
                tracker.create();
                break;
            case START:
                tracker.start();
                break;
            case SHOW:
                tracker.show();
                break;
            case CLICK:
                tracker.click();
                break;
            case END:
                tracker.end();
                break;
        }

    }


}
