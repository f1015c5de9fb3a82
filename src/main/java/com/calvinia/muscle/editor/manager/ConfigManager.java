/*
 * Loads the app's version configuration and starts the other content managers. init() opens the
 * key-value store, makes the config folder and reads the bundled version_config.json from assets.
 * It then requests the same file from the CDN and sets up the banner, tutorial and filter
 * managers. The network result arrives later in a callback, which stores it and passes it to the
 * banner, sticker and AI muscle managers; until then the getters fall back to the bundled copy.
 * The static folders are built from App.appContext when the class first loads, so that context
 * must already exist.
 */
package com.calvinia.muscle.editor.manager;

import android.text.TextUtils;
import android.util.Log;

import com.prilaren.utils.JsonUtil;
import com.calvinia.muscle.aimuscle.config.AIMuscleConfigManager;
import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.bean.PriceInfo;
import com.calvinia.muscle.editor.bean.VersionBean;
import com.calvinia.muscle.editor.util.AssetFiles;
import com.calvinia.muscle.editor.net.HttpHelper;
import com.calvinia.muscle.editor.net.error.ApiError;
import com.tencent.mmkv.MMKV;

import app.cdn.CdnManager;

import java.io.File;
import java.io.IOException;

public class ConfigManager {
    /**
     * Resolved once at class load, so touching any static member here requires App.appContext to
     * be set first.
     */
    public static final File filesDir = App.appContext.getFilesDir();
    public static final File configDir = new File(filesDir, "config");
    private static MMKV mmkv;
    private static VersionBean versionConfig;     //本地版本配置
    private static VersionBean netVersionConfig;  //网络版本配置

    public static void init() {
        initMmkv();
        ensureConfigDir();
        loadLocalVersionConfig();
        // Returns at once; the remote config is applied only when its callback fires, so the calls
        // below run against the local copy.
        fetchNetVersionConfig();
        BannerManager.refreshBanners();
        TutorialManager.initDir();
        FilterManager.init();
    }

    private static void ensureConfigDir() {
        if (!configDir.exists()) {
            configDir.mkdirs();
        }
    }

    private static synchronized void initMmkv() {
        if (mmkv == null) {
            mmkv = MMKV.mmkvWithID("config_version");
        }
    }

    private static void loadLocalVersionConfig() {
        String json = AssetFiles.readAssetText("config/version_config.json");
        try {
            if (!TextUtils.isEmpty(json)) {
                // An empty or missing asset leaves versionConfig null, and a parse failure is only
                // printed.
                versionConfig = JsonUtil.readValue(json, VersionBean.class);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void fetchNetVersionConfig() {
        String url = CdnManager.getInstance().buildUrl(true,
                "config/version_config.json");
        HttpHelper.request(url, VersionBean.class, new HttpHelper.ResultCallback<VersionBean>() {
            @Override
            public void onSuccess(VersionBean result) {
                netVersionConfig = result;
                notifyVersionLoaded();
            }

            @Override
            public void onError(ApiError error) {
                Log.e("ConfigManager", "readNetVersionConfig onFailure: ");
            }
        });
    }

    static void notifyVersionLoaded() {
        applyNetVersion();
    }

    private static void applyNetVersion() {
        BannerManager.checkUpdate(netVersionConfig);
        StickerManager.updateConfigs(netVersionConfig);
        AIMuscleConfigManager.onNetVersionLoaded(netVersionConfig);
    }

    public static VersionBean getVersionConfig() {
        return versionConfig;
    }

    /**
     * Re-reads and parses the asset on every call, and returns null when the text is empty or
     * cannot be parsed.
     */
    public static PriceInfo getPriceInfo() {
        String json = AssetFiles.readAssetText("config/price_info.json");
        try {
            if (!TextUtils.isEmpty(json)) {
                return JsonUtil.readValue(json, PriceInfo.class);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean shouldShowRateUs() {
        // The network copy wins once it has arrived; before that the bundled copy decides, and
        // with neither the answer is false.
        if (netVersionConfig != null) {
            return netVersionConfig.showRateUs;
        }
        if (versionConfig != null) {
            return versionConfig.showRateUs;
        }
        return false;
    }

    public static void putInt(String key, int value) {
        // Opens the store lazily, so these helpers work even when init() has not run yet.
        if (mmkv == null) {
            initMmkv();
        }
        mmkv.putInt(key, value);
    }

    public static int getInt(String key, int defValue) {
        if (mmkv == null) {
            initMmkv();
        }
        return mmkv.getInt(key, defValue);
    }
}
