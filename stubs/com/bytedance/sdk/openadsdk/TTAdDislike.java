// Stand-in for the Pangle (CSJ) ad SDK: the dislike dialog callback.
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {

    interface DislikeInteractionCallback {
        void onShow();

        void onSelected(int position, String value, boolean isEnforce);

        void onCancel();
    }
}
