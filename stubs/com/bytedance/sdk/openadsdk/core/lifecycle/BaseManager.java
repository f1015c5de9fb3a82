// Stand-in for the Pangle (CSJ) ad SDK: trackers by tag.
package com.bytedance.sdk.openadsdk.core.lifecycle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BaseManager<S, C> {

    protected final Map<String, BaseTracker<S, C>> trackers = new ConcurrentHashMap<>();

    protected void putTracker(String tag, BaseTracker<S, C> tracker) {
        trackers.put(tag, tracker);
    }

    protected BaseTracker<S, C> getTracker(String tag) {
        return tag == null ? null : trackers.get(tag);
    }
}
