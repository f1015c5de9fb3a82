// Stand-in for the Pangle (CSJ) ad SDK: the tag of one ad.
package com.bytedance.sdk.openadsdk.core.component;

public class LoadComponent {

    private final String tag;

    public LoadComponent(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
