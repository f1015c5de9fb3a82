/*
 * Manages filter definitions and their files. Definitions come from the bundled
 * filter_config.json, and each filter is tagged with its group's name and colour. At init the
 * bundled filter assets are copied into internal storage. LUT and example image files live under
 * materials and images and are fetched from the CDN when absent; a cover is taken from a local
 * file when one exists and otherwise from a CDN URL. The remaining methods build the list of
 * collected filters from stored names and look filters up within group lists.
 */
package com.calvinia.muscle.editor.manager;

import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prilaren.utils.JsonUtil;
import com.calvinia.muscle.editor.bean.FilterBean;
import com.calvinia.muscle.editor.bean.FilterGroup;
import com.calvinia.muscle.editor.util.AssetFiles;
import com.calvinia.muscle.editor.utils.download.DownloadHelper;
import com.calvinia.muscle.editor.utils.download.DownloadState;

import app.cdn.CdnManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FilterManager {
    private static final File filterDir = new File(ConfigManager.filesDir, "filter");
    private static final File coversDir = new File(filterDir, "covers");  //打包在assets下的封面图
    private static final File materialsDir = new File(filterDir, "materials");  //materials，lut文件
    private static final File imagesDir = new File(filterDir, "images");  //滤镜示例贴图

    public static void init() {
        ensureDirs();
        registerFilterDir();
        loadFilterGroups(0);
        loadFilterGroups(2);
    }

    private static void ensureDirs() {
        if (!filterDir.exists()) {
            filterDir.mkdirs();
        }
        if (!coversDir.exists()) {
            coversDir.mkdirs();
        }
    }

    private static String getConfigFileName() {
        return "filter_config.json";
    }

    public static List<FilterGroup> loadFilterGroups(int type) {
        String configFilePath = "config/" + getConfigFileName();
        String json = AssetFiles.readAssetText(configFilePath);
        try {
            if (!TextUtils.isEmpty(json)) {
                // Any failure, including a group whose filters list is null, is caught below and
                // yields an empty list.
                List<FilterGroup> groups = JsonUtil.readValue(json, new TypeReference<List<FilterGroup>>() {});
                for (FilterGroup group : groups) {
                    for (FilterBean filter : group.filters) {
                        filter.groupName = group.name;
                        filter.colorStr = group.color;
                        // A max of 0 is read as unset and replaced by 1.
                        if (filter.max == 0) {
                            filter.max = 1f;
                        }
                    }
                }
                return groups;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>(0);
    }

    private static void registerFilterDir() {
        // Copies the assets under filter into filterDir.
        AssetFiles.CopyAssets("filter", filterDir.getPath());
    }

    /**
     * @return 是否已下载
     */
    public static boolean isFilterDownloaded(FilterBean filter) {
        // Each file counts only when its name is set, so a filter with no LUT name and no image
        // name is treated as downloaded.
        if (!TextUtils.isEmpty(filter.lutName)) {
            if (!getLutFile(filter).exists()) {
                return false;
            }
        }
        if (!TextUtils.isEmpty(filter.imageName)) {
            File imageFile = getImageFile(filter);
            return imageFile != null && imageFile.exists();
        }
        return true;
    }

    public static void downloadFilter(FilterBean filter, DownloadHelper.DownloadListener listener) {
        File lutFile = getLutFile(filter);
        // When the filter is already complete, the listener still gets one call, with an empty
        // key, zero sizes and SUCCESS.
        if (isFilterDownloaded(filter)) {
            filter.downloadState = DownloadState.SUCCESS;
            listener.onProgress("", 0, 0, filter.downloadState);
            return;
        }

        filter.downloadState = DownloadState.ING;
        String lutUrl = getRemoteLutUrl(filter);
        // The LUT is requested whenever the filter is incomplete, even if only the image was
        // missing; both downloads report to the same listener under an empty key.
        DownloadHelper.getInstance().download("", lutUrl, lutFile, listener);

        if (!TextUtils.isEmpty(filter.imageName)) {
            File imageFile = getImageFile(filter);
            if (imageFile != null && !imageFile.exists()) {
                String imageUrl = getRemoteImageUrl(filter);
                DownloadHelper.getInstance().download("", imageUrl, imageFile, listener);
            }
        }
    }

    public static DownloadState getDownloadState(FilterBean filter) {
        // 如果实际已下载，更新缓存中的状态
        if (isFilterDownloaded(filter)) {
            filter.downloadState = DownloadState.SUCCESS;
        }
        return filter.downloadState;
    }

    public static File getImageFile(FilterBean filter) {
        if (TextUtils.isEmpty(filter.imageName)) {
            return null;
        }
        return new File(imagesDir, filter.imageName);
    }

    private static String getRemoteImageUrl(FilterBean filter) {
        String imagePath = "filter/images/" + filter.imageName;
        return CdnManager.getInstance().buildUrl(true, imagePath);
    }

    public static File getLutFile(FilterBean filter) {
        return new File(materialsDir, filter.lutName);
    }

    private static String getRemoteLutUrl(FilterBean filter) {
        String lutPath = "filter/materials/" + filter.lutName;
        return CdnManager.getInstance().buildUrl(true, lutPath);
    }

    /*** 收藏滤镜列表 ***/
    public static LinkedList<FilterBean> getCollectedFilters(List<FilterGroup> groups) {
        return buildCollectedFilters(groups, CollectionLoader.CollectionType.FILTER);
    }

    public static LinkedList<FilterBean> buildCollectedFilters(List<FilterGroup> groups,
                                                               CollectionLoader.CollectionType type) {
        if (groups == null) {
            return new LinkedList<>();
        }
        // 取得收藏列表（含 ho_ 前缀的条目）
        List<String> collection = CollectionLoader.getCollection(type);
        if (collection.isEmpty()) {
            return new LinkedList<>();
        }
        // 升级版本
        // 将之前收藏列表中只收藏一个版本的滤镜自动收藏另一个版本的滤镜
        List<String> upgradeList = new ArrayList<>();
        // First pass: for each stored name with the ho_ prefix, the labelled loop stops at the
        // first filter in any group whose LUT equals the name without ho_. If that filter sits in
        // a non-hot group, the name goes into upgradeList; if it sits in a hot group, it does not.
        for (String s : collection) {
            if (!s.startsWith("ho_")) {
                continue;
            }
            boolean isUnlockFilterExist = false;
            boolean isNormalFilterExist = false;

            SEARCH:
            for (FilterGroup group : groups) {
                for (FilterBean filter : group.filters) {
                    if (group.isHotPackage() &&
                            s.equals("ho_" + filter.lutName)) {
                        isUnlockFilterExist = true;
                        break SEARCH;
                    }
                    if (s.equals("ho_" + filter.lutName)) {
                        isNormalFilterExist = true;
                        break SEARCH;
                    }
                }
            }
            if (!isUnlockFilterExist && isNormalFilterExist) {
                upgradeList.add(s);
            }
        }
        LinkedList<FilterBean> result = new LinkedList<>();

        // 搜索每个filter
        for (String s : collection) {
            for (FilterGroup group : groups) {
                for (FilterBean filter : group.filters) {
                    // Any filter whose LUT equals the stored name, with or without ho_, is flagged
                    // collected even when it is not added to the result.
                    String lut = s.startsWith("ho_") ? s.substring(3) : s;
                    if (lut.equals(filter.lutName)) {
                        filter.collected = true;
                    }
                    String unlockFilterName = "ho_" + filter.lutName;
                    boolean unlockCollected = !filter.isHotPackageBean() && s.equals(filter.lutName);
                    boolean normalCollected = filter.isHotPackageBean() && s.equals(unlockFilterName);
                    // Example: stored ["ho_abc"], with LUT abc first found in a non-hot group,
                    // puts ho_abc into upgradeList. In the second pass, a filter with LUT abc
                    // whose isHotPackageBean() is false passes neither collected test, but both
                    // contains checks see ho_abc, so the filter is added and ho_abc is removed.
                    // Later filters with LUT abc are then not added for it.
                    boolean isUpgrade =
                            upgradeList.contains(s) && upgradeList.contains(unlockFilterName);
                    if (normalCollected || unlockCollected) {
                        filter.collected = true;
                        result.add(filter);
                        // This break leaves only the current group's loop; later groups are still
                        // scanned for the same name.
                        break;
                    }
                    if (isUpgrade) {
                        upgradeList.remove(unlockFilterName);
                        filter.collected = true;
                        result.add(filter);
                    }
                }
            }
        }
        return result;
    }

    public static String getCoverPath(FilterBean filter) {
        File source = getLocalCoverFile(filter);
        // A local cover in coversDir is preferred; otherwise the URL is built from the
        // language-specific cover name.
        if (source.exists()) {
            return source.getPath();
        }
        return getRemoteCoverUrl(filter);
    }

    private static File getLocalCoverFile(FilterBean filter) {
        return new File(coversDir, filter.coverName);
    }

    private static String getRemoteCoverUrl(FilterBean filter) {
        String path = "filter/covers/" + filter.getCoverNameByLanguage();
        return CdnManager.getInstance().buildUrl(true, path);
    }

    /**
     * 是否最后一组中的最后一个滤镜
     */
    public static boolean isLastInGroup(List<FilterGroup> filterGroups, FilterBean filter) {
        if (filterGroups == null || filterGroups.size() == 0) {
            return false;
        }
        FilterGroup lastGroup = filterGroups.get(filterGroups.size() - 1);
        // Only the last group is searched, and indexOf uses equals, so a filter from an earlier
        // group gives -1.
        int filterIndex = lastGroup.filters.indexOf(filter);
        return filterIndex == lastGroup.filters.size() - 1;
    }

    public static FilterGroup findGroupOf(List<FilterGroup> filterGroups, FilterBean filter) {
        if (filterGroups == null || filter == null) {
            return null;
        }
        for (FilterGroup group : filterGroups) {
            for (FilterBean f : group.filters) {
                // Matched by name rather than identity, and the first group holding that name
                // wins.
                if (f.name.equals(filter.name)) {
                    return group;
                }
            }
        }
        return null;
    }
}
