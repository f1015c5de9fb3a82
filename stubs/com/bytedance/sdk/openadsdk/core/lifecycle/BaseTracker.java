// Stand-in for the Pangle (CSJ) ad SDK: a tracker holding one ad's context, stage and listeners.
package com.bytedance.sdk.openadsdk.core.lifecycle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BaseTracker<S, C> {

    protected C context;
    protected S stage;
    protected final List<StageCallback> listeners = new CopyOnWriteArrayList<>();

    public C getContext() {
        return context;
    }

    public void addListener(StageCallback listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(StageCallback listener) {
        listeners.remove(listener);
    }
}
