// Stand-in for the Pangle (CSJ) ad SDK: lifecycle callback marker of the SDK internals.
package com.bytedance.sdk.openadsdk.core.lifecycle;

public interface StageCallback<C> {
}
