/*
 * Supplies the prompt and cfg values for the AI muscle request from a JSON config. loadConfig
 * parses either the downloaded copy, when its stored version is newer than the version config, or
 * the bundled asset, and puts the result in the shared static configBean. onNetVersionLoaded
 * fetches a newer copy from the CDN, stores its version and reloads. The getter falls back to
 * built-in values, so it works before any load.
 */
package com.calvinia.muscle.aimuscle.config;

import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prilaren.utils.FileUtils;
import com.prilaren.utils.JsonUtil;
import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.bean.VersionBean;
import com.calvinia.muscle.editor.manager.ConfigManager;
import com.calvinia.muscle.editor.util.AssetFiles;
import com.calvinia.muscle.editor.util.DebugAssert;
import com.calvinia.muscle.editor.utils.download.DownloadHelper;
import com.calvinia.muscle.editor.utils.download.DownloadState;

import app.cdn.CdnManager;

import java.io.File;

public class AIMuscleConfigManager {

    /**
     * Stored version of the downloaded file, read with default 0.
     */
    private static final String KEY_VERSION = "aimuscleConfigVersion";
    private static final String NET_CONFIG_URL = "aimuscle/config/";
    /**
     * Reuses the CDN path as a folder under the files directory; App.appContext must be set before
     * this class loads.
     */
    private static final File SD_CONFIG_DIR = new File(App.appContext.getFilesDir(), NET_CONFIG_URL);
    private static final String AS_CONFIG_DIR = "aimuscle/config/";
    private static final String CONFIG_NAME = "aimuscle_config_v2.json";

    /**
     * Null until the first successful parse.
     */
    private static AIMuscleConfigBean configBean;

    /**
     * 获取 服务器调用p2p接口 的参数
     */
    public static AIMuscleConfigParams getAIMuscleConfigParams(int genderValue) {
        // 性别。0:男，其他:女
        if (genderValue == 0) {
            // Defaults apply when nothing is loaded or the entry is absent; otherwise only an
            // empty prompt is replaced, and textCfg and imgCfg are used as parsed.
            if (configBean == null || configBean.man == null) {
                return AIMuscleConfigParams.create("Give him six abs", 7.5f, 1.7f);
            }
            String prompt = TextUtils.isEmpty(configBean.man.prompt)
                    ? "Give him six abs"
                    : configBean.man.prompt;
            return AIMuscleConfigParams.create(
                    prompt,
                    configBean.man.textCfg,
                    configBean.man.imgCfg);
        } else {
            if (configBean == null || configBean.woman == null) {
                return AIMuscleConfigParams.create("Give her slimmer waist and six pack", 9f, 1.7f);
            }
            String prompt = TextUtils.isEmpty(configBean.woman.prompt)
                    ? "Give her slimmer waist and six pack"
                    : configBean.woman.prompt;
            return AIMuscleConfigParams.create(
                    prompt,
                    configBean.woman.textCfg,
                    configBean.woman.imgCfg);
        }
    }

    public static void loadConfig() {
        VersionBean versionConfig = ConfigManager.getVersionConfig();
        int cacheConfigVersion = ConfigManager.getInt(KEY_VERSION, 0);
        int netConfigVersion = versionConfig == null ? 0 : versionConfig.aimuscleConfigVersion;
        String jsonStr = null;
        // Example: stored 4 against version config 3 reads the local file; 3 against 3 uses the
        // asset, as does an empty read. A missing version config counts as 0.
        if (cacheConfigVersion > netConfigVersion) {
            File file = new File(SD_CONFIG_DIR, CONFIG_NAME);
            jsonStr = FileUtils.readText(file.getPath());
        }
        if (TextUtils.isEmpty(jsonStr)) {
            jsonStr = AssetFiles.readAssetText(AS_CONFIG_DIR + CONFIG_NAME);
        }
        // Parse errors are only reported in debug and keep the previous configBean.
        try {
            configBean = JsonUtil.readValue(jsonStr, new TypeReference<AIMuscleConfigBean>() {
            });
        } catch (Throwable e) {
            DebugAssert.reportInDebug(e);
        }
    }

    public static void onNetVersionLoaded(VersionBean versionBean) {
        if (versionBean == null) {
            return;
        }
        int cacheConfigVersion = ConfigManager.getInt(KEY_VERSION, 0);
        int netConfigVersion = versionBean.aimuscleConfigVersion;
        // Server 5 against stored 3 downloads; an equal or lower server version does nothing.
        if (netConfigVersion > cacheConfigVersion) {
            File file = new File(SD_CONFIG_DIR, CONFIG_NAME);
            String cdnPath = CdnManager.getInstance().buildUrl(true, NET_CONFIG_URL + CONFIG_NAME);
            DownloadHelper.getInstance().download("", cdnPath, file, (tag, progress, downloadedBytes, downloadState) -> {
                if (downloadState == DownloadState.SUCCESS) {
                    // Stored before reloading so loadConfig compares against the new version; a
                    // failed download keeps the old one, so a later call retries.
                    ConfigManager.putInt(KEY_VERSION, netConfigVersion);
                    loadConfig();
                }
            });
        }
    }

}
