/*
 * Chooses which banner groups to show and keeps their image files on disk. loadBanners reads the
 * banner config JSON and filters its groups through filterBanners. It reads the downloaded copy in
 * the config directory only when the locally recorded version is newer than the published one;
 * otherwise it reads the bundled asset. The result goes into the shared cachedBanners list.
 * checkUpdate downloads a newer config, records its version, reloads, and fetches missing images.
 * refreshBanners reloads and then deletes banner files no cached group names, while getBanners
 * answers from the cache or reloads on a background thread.
 */
package com.calvinia.muscle.editor.manager;

import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prilaren.utils.FileUtils;
import com.prilaren.utils.JsonUtil;
import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.bean.BannerConfig;
import com.calvinia.muscle.editor.bean.VersionBean;
import com.calvinia.muscle.editor.util.AssetFiles;
import com.calvinia.muscle.editor.util.DeviceInfo;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.utils.download.DownloadHelper;
import com.calvinia.muscle.editor.utils.download.DownloadState;

import app.cdn.CdnManager;
import app.crash.Callback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BannerManager {

    /**
     * Banner images live in a "banner" subdirectory of this directory; getBannerPath and the
     * cleanup both build paths under it.
     */
    public static final File filesDir = App.appContext.getFilesDir();
    private static final File configDir = ConfigManager.configDir;

    /**
     * Result of the last loadBanners call, null only before the first load and otherwise at least
     * an empty list. It is written inside synchronized loadBanners, and callers are handed copies
     * of it.
     */
    private static List<BannerConfig.BannerBean> cachedBanners;

    /**
     * 移除没有被使用的Banner文件
     *
     * @param effectiveGroups 有效的banner组
     */
    private static void removeUnusedFiles(List<BannerConfig.BannerBean> effectiveGroups) {
        // A null list deletes nothing. An empty list deletes every file in the directory, because
        // no file can find a matching name.
        if (effectiveGroups == null) {
            return;
        }
        final File dir = new File(filesDir, "banner");
        final File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        // A file is kept only if its full path string equals getBannerPath of some image name in
        // some group. For example, filesDir/banner/a_en.webp survives when any group lists
        // "a_en.webp".
        for (File file : files) {
            boolean delete = true;
            for (BannerConfig.BannerBean group : effectiveGroups) {
                boolean found = false;
                for (final String imageName : group.getImagesName()) {
                    final String path = BannerManager.getBannerPath(imageName);
                    if (path.equals(file.getPath())) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    delete = false;
                    break;
                }
            }
            if (delete) {
                FileUtils.deleteFile(file);
            }
        }
    }


    /**
     * 在给定的配置中查找有效的banner group
     *
     * @param bannerGroups banner配置文件中的banner group
     * @return 有效的banner group
     */
    private static List<BannerConfig.BannerBean> filterBanners(List<BannerConfig> bannerGroups) {
        if (bannerGroups == null) {
            return null;
        }
        // Country code of the default locale, matched against each group's countries list.
        final String country = Locale.getDefault().getCountry();
        final int versionCode = 12;
        List<BannerConfig.BannerBean> banners = new ArrayList<>();
        loop:
        for (BannerConfig group : bannerGroups) {
            final int minVersion = group.minVersionCode;
            // A max of zero or below means no upper bound. Example: min 10 and max 0 give the
            // range 10..Integer.MAX_VALUE, so the fixed value 12 passes, whereas min 13 would skip
            // the group.
            final int maxVersion = group.maxVersionCode <= 0 ? Integer.MAX_VALUE : group.maxVersionCode;
            if (versionCode >= minVersion && versionCode <= maxVersion) {
                // 如果配置了banner countries
                if (group.countries != null && !group.countries.isEmpty()) {
                    // The first group whose countries include the device country wins outright:
                    // banners gathered from unrestricted groups are discarded and the scan stops.
                    if (group.isContainCountry(country)) {
                        // 精确匹配的banner组，只显示该banner组
                        banners.clear();
                        banners.addAll(group.bannerBeans);
                        break loop;
                    }
                } else {
                    // 除了精确匹配外的banner组
                    if (banners.isEmpty()) {
                        // Groups without countries fill the result only while it is still empty,
                        // so the first non-empty one is used unless a later country match replaces
                        // it.
                        banners.addAll(group.bannerBeans);
                    }
                }
            }
        }
        // Empty when no group matches; null is returned only for null input.
        return banners;
    }

    /**
     * 获取banner目录中的banner文件
     */
    public static String getBannerPath(String name) {
        return new File(filesDir, "banner" + File.separator + name).getPath();
    }

    /**
     * 获取目录中的banner文件
     */
    public static String getBannerUrl(String nameEn) {
        String bannerName = nameEn; // 默认展示英文的
        // The asset check uses the English name. On a Chinese locale, a "_en.webp" name is swapped
        // for "_cn.webp" (e.g. "x_en.webp" becomes "x_cn.webp") without checking that variant.
        // Non-bundled banners resolve to the local file path, whether or not it exists.
        if (AssetFiles.assetExists("banner", nameEn)) {
            if (DeviceInfo.isChineseLocale()) {
                bannerName = nameEn.replace("_en.webp", "_cn.webp");
            }
            return "file:///android_asset/banner" + File.separator + bannerName;
        } else {
            return new File(filesDir, "banner" + File.separator + nameEn).getPath();
        }
    }

    /**
     * 刷新本地缓存的banner数据
     */
    public static void refreshBanners() {
        // Loading first makes cachedBanners reflect the current config before the cleanup decides
        // which files to keep.
        loadBanners();
        // 删除无用bannaer图
        removeUnusedFiles(cachedBanners);
    }

    /**
     * 获取有效的banner集合
     */
    public static synchronized List<BannerConfig.BannerBean> loadBanners() {
        // Published banner version; it stays 0 when no version config is available.
        VersionBean versionBean = ConfigManager.getVersionConfig();
        int bannerVersion = 0;
        if (versionBean != null) {
            bannerVersion = versionBean.bannerVersion;
        }
        int localVersion = ConfigManager.getInt("bannerVersion", 0);

        String configString = null;
        final File config = new File(configDir, "banner_config_beta_2.json");
        // The downloaded file is read only when the local version is strictly greater than the
        // published one. Example: local 6 and published 5 read the file, while local 5 and
        // published 5 use the asset.
        if (config.exists() && localVersion > bannerVersion) {
            configString = FileUtils.readText(config.getPath());
        }
        // A missing, unreadable or empty download falls back to the bundled asset.
        if (TextUtils.isEmpty(configString)) {
            configString = AssetFiles.readAssetText("config/banner_config_beta_2.json");
        }
        List<BannerConfig.BannerBean> banners = null;
        // A parse failure is only logged and leaves banners null, which the cache then stores as
        // an empty list.
        try {
            if (!TextUtils.isEmpty(configString)) {
                List<BannerConfig> bannerGroups = JsonUtil.readValue(configString, new TypeReference<List<BannerConfig>>() {
                });
                banners = filterBanners(bannerGroups);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The cache keeps its own copy and the caller gets another, so changes on one side never
        // reach the other.
        cachedBanners = banners != null ? new ArrayList<>(banners) : new ArrayList<>(0);
        return new ArrayList<>(cachedBanners);
    }

    /**
     * 获取有效的banner集合，异步
     */
    public static synchronized void getBanners(boolean bg, Callback<List<BannerConfig.BannerBean>> callback) {
        // With no cache yet, or when bg is true, the list is reloaded off the calling thread and
        // the callback runs on that background thread. Otherwise the callback is answered at once
        // with a copy of the cache.
        if (cachedBanners == null || bg) {
            ThreadUtils.runBackground(() -> callback.onResult(loadBanners()));
        } else {
            if (callback != null) {
                callback.onResult(new ArrayList<>(cachedBanners));
            }
        }
    }

    /**
     * 下载assets和banner目录中都没有的banner图
     */
    private static void downloadImages(List<BannerConfig.BannerBean> banners) {
        for (BannerConfig.BannerBean banner : banners) {
            for (BannerConfig.BannerImage image : banner.images) {
                final File file = new File(getBannerPath(image.image));
                // Skips images that are bundled as assets or already downloaded. Any other image
                // is fetched from the CDN path "banner/<name>" into the banner directory, with no
                // listener.
                if (!AssetFiles.assetExists("banner", image.image) && !file.exists()) {
                    final String url = CdnManager.getInstance().buildUrl(true, "banner/" + image.image);
                    DownloadHelper.getInstance().download("", url, file, null);
                }
            }
        }
    }

    /**
     * 下载新的banner配置文件
     */
    public static void checkUpdate(VersionBean versionBean) {
        int localVersion = ConfigManager.getInt("bannerVersion", 0);
        // Downloads only when the published version exceeds the recorded one. The recorded version
        // changes only on success, so a failed download is retried on a later call.
        if (versionBean != null && localVersion < versionBean.bannerVersion) {
            final int deleteConfigVersion = versionBean.bannerVersion;
            final String configFileName = "banner_config_beta_2.json";
            final File deleteConfigFile = new File(configDir, configFileName);
            final String configUrl = CdnManager.getInstance().buildUrl(true, "config/" + configFileName);
            DownloadHelper.getInstance().download("", configUrl, deleteConfigFile,
                    (path, downloadedBytes, totalBytes, state) -> {
                        if (state == DownloadState.SUCCESS) {
                            // Records the downloaded version, then reloads the cache and fetches
                            // any images the reloaded banners need.
                            ConfigManager.putInt("bannerVersion", deleteConfigVersion);
                            // 刷新banner缓存集合
                            downloadImages(loadBanners());
                        }
                    });
        }
    }

}
