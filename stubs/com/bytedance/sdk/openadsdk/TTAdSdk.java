// Stand-in for the Pangle (CSJ) ad SDK: no ad network here, every load answers "no ad".
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {

    private static final TTAdManager MANAGER = new TTAdManager() {
        @Override
        public TTAdNative createAdNative(Context context) {
            return new TTAdNative() {
                @Override
                public void loadBannerExpressAd(AdSlot adSlot, NativeExpressAdListener listener) {
                    if (listener != null) {
                        // This stub fails every load at once on the caller's thread.
                        listener.onError(20001, "no ad");
                    }
                }
            };
        }
    };

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
