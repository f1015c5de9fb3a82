/*
 * Static accessor that returns the TTAdSdk ad manager on every call, without caching it.
 */
package app;

import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

public class AdManagerProvider {

    public static TTAdManager getAdManager() {
        return TTAdSdk.getAdManager();
    }
}
