/*
 * Persists user identity values in an MMKV store whose ID is built from the package name: a
 * generated user UUID, an access token, WeChat info JSON and a WeChat union ID. init must run
 * first to supply a context, because every accessor opens the store lazily and that step needs the
 * context.
 */
package app.vip;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

import java.util.UUID;

public class UserStore {
    private Context context;
    private MMKV store;
    private static UserStore instance;
    private static String mmkvId;


    private UserStore() {
        //防止外部实例化
    }

    /**
     * Creates the single instance on first use and locks only while it is still null.
     */
    public static UserStore getInstance() {
        if (instance == null) {
            //锁定代码块
            synchronized (UserStore.class) {
                if (instance == null) {
                    instance = new UserStore();
                }
            }
        }
        return instance;
    }

    //初始化MMKV
    private void initStore() {
        mmkvId = "prilaren_" + context.getPackageName();
        store = MMKV.mmkvWithID(mmkvId);
    }

    public String getUserUuid() {
        if (store == null) {
            initStore();
        }
        String uuid = store.getString("useruuid", "");
        if (TextUtils.isEmpty(uuid)) {
            // Generated once: a 32-character hex UUID with its dashes removed, followed by the
            // current time in milliseconds, then saved so that later calls return the same value.
            uuid = UUID.randomUUID().toString().replace("-", "") + System.currentTimeMillis();
            store.edit().putString("useruuid", uuid).apply();
        }
        return uuid;
    }

    public void setAccessToken(String request) {
        if (store == null) {
            initStore();
        }
        store.edit().putString("UserAccessToken", request).apply();
    }

    public String getWeixinInfo() {
        if (store == null) {
            initStore();
        }
        // Returns an empty string when nothing has been stored yet.
        return store.getString("UserWinxinInfo", "");
    }

    public void setWeixinInfo(String info) {
        if (store == null) {
            initStore();
        }
        store.edit().putString("UserWinxinInfo", info).apply();
    }

    public String getWeixinUnionId() {
        if (store == null) {
            initStore();
        }
        return store.getString("weixinunionid", "");
    }

    public void setWeixinUnionId(String unionId) {
        if (store == null) {
            initStore();
        }
        store.edit().putString("weixinunionid", unionId).apply();
    }

    public void init(Context context) {
        this.context = context;
        initStore();
    }
}
