/*
 * Keeps one LoadTracker per request tag and turns LoadStage values into calls on it. register
 * creates the tracker and attaches the one shared closeListener. dispatch finds the tracker by tag
 * and fires the matching stage. When LOADED reaches the listener, it drops the tracker from the
 * trackers map and detaches itself, so register must come before dispatch for a tag.
 */
package com.bytedance.sdk.openadsdk.core.q.manager;

import com.bytedance.sdk.openadsdk.core.component.LoadComponent;
import com.bytedance.sdk.openadsdk.core.lifecycle.BaseManager;
import com.bytedance.sdk.openadsdk.core.lifecycle.BaseTracker;
import com.bytedance.sdk.openadsdk.core.lifecycle.StageEvent;
import com.bytedance.sdk.openadsdk.core.q.listener.LoadListener;
import com.bytedance.sdk.openadsdk.core.q.state.LoadStage;
import com.bytedance.sdk.openadsdk.core.q.tracker.LoadTracker;

/**
 * 广告加载周期 监听
 */

public class LoadManager extends BaseManager<LoadStage, LoadComponent> {

    // 加载完成时移除对应的 tracker 并注销自身
    private final LoadListener closeListener = new LoadListener() {
        @Override
        public void onStart(LoadComponent context, StageEvent event) {

        }

        @Override
        public void onRequest(LoadComponent context, StageEvent event) {

        }

        @Override
        public void onReceive(LoadComponent context, StageEvent event) {

        }

        // Runs from the tracker's posted Runnable, so the tracker is removed some time after the
        // LOADED dispatch call returns, not during it.
        @Override
        public void onLoaded(LoadComponent context, StageEvent event) {
            // Without a context or tag there is no key to remove by, so the tracker is left in
            // place.
            if (context == null || context.getTag() == null) {
                return;
            }
            String tag = context.getTag();
            // The component's tag was built from the registration tag in LoadTracker's
            // constructor, so this removes the entry register stored.
            BaseTracker tracker = trackers.remove(tag);
            if (tracker != null) {
                tracker.removeListener(closeListener);
            }
        }
    };

    /**
     * A null tag registers nothing; otherwise each call builds a fresh tracker that can clean
     * itself up through closeListener.
     */
    public void register(String tag) {
        if (tag == null) {
            return;
        }
        LoadTracker tracker = new LoadTracker(tag);
        tracker.addListener(closeListener);
        putTracker(tag, tracker);
    }

    public void dispatch(String tag, LoadStage stage) {

        BaseTracker<LoadStage, LoadComponent> baseTracker = getTracker(tag);
        // instanceof is false for null, so an unknown or already finished tag is ignored silently;
        // a null stage would throw from the switch once a tracker is found.
        if (!(baseTracker instanceof LoadTracker)) {
            return;
        }
        LoadTracker tracker = (LoadTracker) baseTracker;
        switch (stage) {
            case START:
                tracker.start();
                break;
            case REQ:
                tracker.request();
                break;
            case RECEIVE:
                tracker.receive();
                break;
            case LOADED:
                tracker.loaded();
                break;
        }

    }


}
