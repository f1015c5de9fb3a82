/*
 * Forwards app events to the Umeng analytics SDK through a single lazily created instance held by
 * InstanceHolder. init or preInit must run first, because both event methods report with the
 * context those methods store.
 */
package com.calvinia.muscle.editor.analytics;

import android.content.Context;

import app.debug.event.DebugEventListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.umcrash.UMCrash;

import java.util.HashMap;
import java.util.Map;

public class UmengAnalytics implements DebugEventListener {
    private static Context appContext;

    public static UmengAnalytics getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 事件分析
     * @param key key
     * @param value value
     */
    @Override
    public void onVersionEvent(String key, String value) {
        // Each call sends one key–value pair under the same fixed event ID.
        Map<String, Object> map = new HashMap<>(1);
        map.put(key, value);
        MobclickAgent.onEventObject(appContext, "manlook_android_total", map);
    }

    @Override
    public void onEvent(String msg) {
        Map<String, Object> map = new HashMap<>(1);
        // Only the message carries meaning here; it goes in as a key with a null value.
        map.put(msg, null);
        MobclickAgent.onEventObject(appContext, "manlook_android_total", map);
    }

    /**
     * 友盟初始化
     */
    public void init(Context context) {
        appContext = context;
        UMConfigure.init(context, "YOUR_UMENG_APP_KEY", "cn", UMConfigure.DEVICE_TYPE_PHONE, "");
        UMCrash.setAppVersion("1.3.3", "publish", "1");
    }

    public void preInit(Context context) {
        appContext = context;
        UMConfigure.preInit(context, "YOUR_UMENG_APP_KEY", "cn");
    }

    private UmengAnalytics() {
    }

    private final static class InstanceHolder {
        /**
         * Created on the first getInstance call, when the JVM initializes this holder class.
         */
        private static final UmengAnalytics instance = new UmengAnalytics();
    }
}
