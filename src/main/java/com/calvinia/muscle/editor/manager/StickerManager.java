/*
 * Loads sticker configs and downloads sticker images for four sticker kinds. The current* helpers
 * read the shared static currentType, which loadStickerGroups and setCurrentType set. As a result,
 * imageFile, getCoverPath, getDownloadState and downloadImage work on whichever type was selected
 * last. updateConfigs compares every type's recorded version against the published one and
 * downloads newer configs. loadStickerGroups then reads a downloaded config only when its recorded
 * version is strictly newer than the published one; otherwise it reads the bundled asset.
 */
package com.calvinia.muscle.editor.manager;

import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prilaren.utils.FileUtils;
import com.prilaren.utils.JsonUtil;
import com.calvinia.muscle.editor.bean.StickerBean;
import com.calvinia.muscle.editor.bean.StickerGroup;
import com.calvinia.muscle.editor.bean.VersionBean;
import com.calvinia.muscle.editor.util.AssetFiles;
import com.calvinia.muscle.editor.utils.download.DownloadHelper;
import com.calvinia.muscle.editor.utils.download.DownloadState;

import app.cdn.CdnManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StickerManager {

    /**
     * Config JSON files for all types sit directly in ConfigManager's config directory, named per
     * type by configFileName.
     */
    private static final File stickerRootDir = ConfigManager.configDir;

    /**
     * Each type has a root under filesDir with "covers" and "materials" subdirectories. These
     * mirror the relative CDN paths built by currentCoversPath and currentMaterialsPath.
     */
    private static final File absDir = new File(ConfigManager.filesDir, "sticker/abs");
    private static final File tattooDir = new File(ConfigManager.filesDir, "sticker/tattoo");
    private static final File pectoralsDir = new File(ConfigManager.filesDir, "sticker/pectorals");
    private static final File beardDir = new File(ConfigManager.filesDir, "sticker/beard");

    private static final File absCoversDir = new File(absDir, "covers");
    private static final File tattooCoversDir = new File(tattooDir, "covers");
    private static final File pectoralsCoversDir = new File(pectoralsDir, "covers");
    private static final File beardCoversDir = new File(beardDir, "covers");

    private static final File absMaterialsDir = new File(absDir, "materials");
    private static final File tattooMaterialsDir = new File(tattooDir, "materials");
    private static final File pectoralsMaterialsDir = new File(pectoralsDir, "materials");
    private static final File beardMaterialsDir = new File(beardDir, "materials");

    /**
     * Set to true for a type when its config download succeeds, and reset to false when that type
     * is loaded. It is written both from download callbacks and from loadStickerGroups.
     */
    private static Map<StickerType, Boolean> typeUpdated = new HashMap<>();

    /**
     * Selection read by every current* helper; it is ABS until another type is set.
     */
    private static StickerType currentType = StickerType.ABS;

    public static void downloadImage(StickerBean stickerBean, DownloadHelper.DownloadListener listener) {
        File imageFile = imageFile(stickerBean);
        // An existing file reports SUCCESS at once with zero byte counts and stores that state in
        // the bean, so listener must be non-null here. Otherwise the bean is marked ING and
        // DownloadHelper reports progress to the listener.
        if (imageFile.exists()) {
            listener.onProgress(
                    "", 0L, 0L,
                    stickerBean.downloadState = DownloadState.SUCCESS);
        } else {
            stickerBean.downloadState = DownloadState.ING;
            final String url = imageUrl(stickerBean);
            DownloadHelper.getInstance().download("", url, imageFile, listener);
        }
    }

    private static String currentConfigFileName() {
        return configFileName(currentType);
    }

    private static String configFileName(StickerType type) {
        switch (type) {
            // The default falls through to the ABS case, so an unlisted type reads
            // abs_config.json.
            default:
            case ABS:
                return "abs_config.json";
            case TATTOO:
                return "tattoo_config.json";
            case PECTORALS:
                return "pectorals_config.json";
            case BEARD:
                return "beard_config.json";
        }
    }

    private static int currentConfigVersion(VersionBean versionBean) {
        return configVersion(versionBean, currentType);
    }

    private static int configVersion(VersionBean versionBean, StickerType type) {
        // versionBean must be non-null; each type reads its own published version field, and
        // unlisted types get 0.
        switch (type) {
            case ABS:
                return versionBean.absConfigVersion;
            case TATTOO:
                return versionBean.tattooConfigVersion;
            case PECTORALS:
                return versionBean.pectoralsConfigVersion;
            case BEARD:
                return versionBean.beardConfigVersion;
            default:
                return 0;
        }
    }

    private static String currentVersionKey() {
        return versionKey(currentType);
    }

    private static String versionKey(StickerType type) {
        // ConfigManager keys holding each type's last downloaded config version; an unlisted type
        // gets null.
        switch (type) {
            case ABS:
                return "stickerVersionAbs";
            case TATTOO:
                return "stickerVersionTattoo";
            case PECTORALS:
                return "stickerVersionPectorals";
            case BEARD:
                return "stickerVersionBeard";
        }
        return null;
    }

    private static String currentCoversPath() {
        switch (currentType) {
            case ABS:
                return "sticker/abs/covers/";
            case TATTOO:
                return "sticker/tattoo/covers/";
            case PECTORALS:
                return "sticker/pectorals/covers/";
            case BEARD:
                return "sticker/beard/covers/";
            default:
                return "sticker/abs/covers/";
        }
    }

    private static String currentMaterialsPath() {
        switch (currentType) {
            case ABS:
                return "sticker/abs/materials/";
            case TATTOO:
                return "sticker/tattoo/materials/";
            case PECTORALS:
                return "sticker/pectorals/materials/";
            case BEARD:
                return "sticker/beard/materials/";
            default:
                return "sticker/abs/materials/";
        }
    }

    private static File currentCoversDir() {
        switch (currentType) {
            case ABS:
                return absCoversDir;
            case TATTOO:
                return tattooCoversDir;
            case PECTORALS:
                return pectoralsCoversDir;
            case BEARD:
                return beardCoversDir;
            default:
                return absCoversDir;
        }
    }

    private static File currentMaterialsDir() {
        switch (currentType) {
            case ABS:
                return absMaterialsDir;
            case TATTOO:
                return tattooMaterialsDir;
            case PECTORALS:
                return pectoralsMaterialsDir;
            case BEARD:
                return beardMaterialsDir;
            default:
                return absMaterialsDir;
        }
    }

    private static String getCoverUrl(StickerBean stickerBean) {
        String coverUrl = currentCoversPath() + stickerBean.coverName;
        return CdnManager.getInstance().buildUrl(true, coverUrl);
    }

    public static String getCoverPath(StickerBean stickerBean) {
        File coverFile = coverFile(stickerBean);
        // Returns a local path when the cover was downloaded, and the CDN URL otherwise.
        if (coverFile.exists()) {
            return coverFile.getPath();
        } else {
            return getCoverUrl(stickerBean);
        }
    }

    private static File coverFile(StickerBean stickerBean) {
        return new File(currentCoversDir(), stickerBean.coverName);
    }

    public static File imageFile(StickerBean stickerBean) {
        return new File(currentMaterialsDir(), stickerBean.imageName);
    }

    private static String imageUrl(StickerBean stickerBean) {
        String imageUrl = currentMaterialsPath() + stickerBean.imageName;
        return CdnManager.getInstance().buildUrl(true, imageUrl);
    }

    public static DownloadState getDownloadState(StickerBean stickerBean) {
        File image = imageFile(stickerBean);
        // Upgrades the bean to SUCCESS when the image exists but never downgrades it, so a missing
        // file keeps whatever state the bean already held.
        if (image.exists()) {
            stickerBean.downloadState = DownloadState.SUCCESS;
        }
        return stickerBean.downloadState;
    }

    public static void updateConfigs(VersionBean versionBean) {
        for (StickerType type : StickerType.values()) {
            final String versionKey = versionKey(type);
            final String configFileName = configFileName(type);
            int currentConfigVersion = ConfigManager.getInt(versionKey, 0);
            final int deleteConfigVersion = versionBean != null ? configVersion(versionBean, type) : 0;
            // Downloads only when the published version exceeds the stored one. Example: stored 3
            // and published 4 download the type's config and store 4 on success, while stored 4
            // skips. A failed download leaves the stored version unchanged, so the next call
            // retries.
            if (versionBean != null && currentConfigVersion < deleteConfigVersion) {
                final File deleteConfigFile = new File(stickerRootDir, configFileName);
                final String configUrl = CdnManager.getInstance().buildUrl(true, "config/" + configFileName);
                DownloadHelper.getInstance().download("", configUrl, deleteConfigFile,
                        (path, downloadedBytes, totalBytes, state) -> {
                            if (state == DownloadState.SUCCESS) {
                                ConfigManager.putInt(versionKey, deleteConfigVersion);
                                typeUpdated.put(type, true);
                            }
                        });
            }
        }
    }

    public static List<StickerGroup> loadStickerGroups(StickerType type) {
        // currentType is set before any current* helper below runs, so the config name and version
        // key match the requested type.
        ensureDirs();
        setCurrentType(type);
        typeUpdated.put(type, false);

        VersionBean versionBean = ConfigManager.getVersionConfig();
        int configVersion = 0;
        if (versionBean != null) {
            configVersion = currentConfigVersion(versionBean);
        }
        int localVersion = ConfigManager.getInt(currentVersionKey(), 0);
        String configInfo = null;
        File config = new File(stickerRootDir, currentConfigFileName());
        // With no version config the published value is 0, so any stored version above 0 selects
        // the downloaded file.
        if (config.exists() && localVersion > configVersion) {
            configInfo = FileUtils.readText(config.getPath());
        }
        if (TextUtils.isEmpty(configInfo)) {
            // Missing, unreadable or empty downloads fall back to the bundled asset under
            // config/sticker/.
            configInfo = AssetFiles.readAssetText("config/sticker/" + currentConfigFileName());
        }
        try {
            if (!TextUtils.isEmpty(configInfo)) {
                List<StickerGroup> loadStickerGroups = JsonUtil.readValue(configInfo, new TypeReference<List<StickerGroup>>() {
                });
                // Copies the group name, type and color onto every sticker so each bean carries
                // them without its group.
                for (StickerGroup stickerGroup : loadStickerGroups) {
                    for (StickerBean stickerBean : stickerGroup.stickers) {
                        stickerBean.groupName = stickerGroup.name;
                        stickerBean.type = stickerGroup.type;
                        stickerBean.colorStr = stickerGroup.color;
                    }
                }
                return loadStickerGroups;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Parse failures and empty configs both give an empty list, never null.
        return new ArrayList<>(0);
    }

    private static void ensureDirs() {
        // Creates the abs root and the covers directories of tattoo, pectorals and beard when they
        // are missing.
        File cache = new File(ConfigManager.filesDir, "sticker/abs");
        if (!cache.exists()) {
            cache.mkdirs();
        }
        if (!tattooCoversDir.exists()) {
            tattooCoversDir.mkdirs();
        }
        if (!pectoralsCoversDir.exists()) {
            pectoralsCoversDir.mkdirs();
        }
        if (!beardCoversDir.exists()) {
            beardCoversDir.mkdirs();
        }
    }

    public static void setCurrentType(StickerType type) {
        // Changes the type used by every later current* lookup, including those made from other
        // threads.
        StickerManager.currentType = type;
    }

    public enum StickerType {
        ABS,
        TATTOO,
        PECTORALS,
        BEARD,
    }

}
