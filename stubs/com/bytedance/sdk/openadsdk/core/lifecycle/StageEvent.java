// Stand-in for the Pangle (CSJ) ad SDK: a stage event with its time.
package com.bytedance.sdk.openadsdk.core.lifecycle;

public class StageEvent {

    public final long time;

    public StageEvent(long time) {
        this.time = time;
    }
}
