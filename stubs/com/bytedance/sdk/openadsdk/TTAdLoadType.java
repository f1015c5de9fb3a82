// Stand-in for the Pangle (CSJ) ad SDK: load types.
package com.bytedance.sdk.openadsdk;

public enum TTAdLoadType {
    UNKNOWN, PRELOAD, LOAD
}
