/*
 * Holds the tutorial list parsed from the bundled tutorials_config.json. Each tutorial's
 * language-specific file is kept in a tutorials directory under filesDir. Loading the config marks
 * tutorials whose file exists as downloaded and starts CDN downloads for the rest. It also fills
 * each tutorial's keyword list with its titles and contents in every language for searching.
 * getTutorials loads lazily on first use, and initDir reloads the config and creates the
 * directory. Download state lives on each TutorialBean and is updated by the download listener.
 */
package com.calvinia.muscle.editor.manager;

import android.text.TextUtils;

import com.calvinia.muscle.editor.bean.TutorialBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.util.AssetFiles;
import com.calvinia.muscle.editor.utils.download.DownloadHelper;
import com.calvinia.muscle.editor.utils.download.DownloadState;

import com.prilaren.utils.JsonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TutorialManager {

    /**
     * String form of tutorialsDir with a trailing separator; getLocalPath appends file names to
     * it.
     */
    public static final String tutorialsPath = ConfigManager.filesDir + File.separator + "tutorials/";

    private static final File tutorialsDir = new File(ConfigManager.filesDir, "tutorials");

    private static List<TutorialBean> tutorials;

    private static void addKeywords(TutorialBean tutorial) {
        // Appends every localized title and then every localized content to the bean's existing
        // keyword list. Each call appends again rather than replacing.
        tutorial.getKeywords().add(tutorial.getTitle());
        tutorial.getKeywords().add(tutorial.getTitleCN());
        tutorial.getKeywords().add(tutorial.getTitleHK());
        tutorial.getKeywords().add(tutorial.getTitleDE());
        tutorial.getKeywords().add(tutorial.getTitleES());
        tutorial.getKeywords().add(tutorial.getTitlePT());
        tutorial.getKeywords().add(tutorial.getTitleFR());
        tutorial.getKeywords().add(tutorial.getTitleRU());
        tutorial.getKeywords().add(tutorial.getTitleKO());
        tutorial.getKeywords().add(tutorial.getTitleIT());
        tutorial.getKeywords().add(tutorial.getTitleJP());
        tutorial.getKeywords().add(tutorial.getContent());
        tutorial.getKeywords().add(tutorial.getContentCN());
        tutorial.getKeywords().add(tutorial.getContentHK());
        tutorial.getKeywords().add(tutorial.getContentDE());
        tutorial.getKeywords().add(tutorial.getContentES());
        tutorial.getKeywords().add(tutorial.getContentPT());
        tutorial.getKeywords().add(tutorial.getContentFR());
        tutorial.getKeywords().add(tutorial.getContentRU());
        tutorial.getKeywords().add(tutorial.getContentKO());
        tutorial.getKeywords().add(tutorial.getContentIT());
        tutorial.getKeywords().add(tutorial.getContentJP());
    }

    public static void downloadTutorial(TutorialBean tutorial, DownloadHelper.DownloadListener listener) {
        File tutorialFile = getTutorialFile(tutorial);
        // The listener may be null. An existing file sets SUCCESS and reports it once with zero
        // byte counts.
        if (tutorialFile.exists()) {
            tutorial.downloadState = DownloadState.SUCCESS;
            if (listener != null) {
                listener.onProgress(
                        "", 0L, 0L,
                        tutorial.downloadState);
            }
        } else {
            tutorial.downloadState = DownloadState.ING;
            final String url = getDownloadUrl(tutorial);
            DownloadHelper.getInstance().download("", url, tutorialFile, listener);
        }
    }

    public static List<TutorialBean> getVisibleTutorials() {
        // tutorials in config that are not marked noDisplay
        List<TutorialBean> tutorialBeans = new ArrayList<>(getTutorials());
        // Works on a copy so the shared list is untouched. Hidden tutorials are collected first
        // and removed in a second pass, because removing from a list while iterating it throws
        // ConcurrentModificationException.
        List<TutorialBean> tutorialBeans2 = new ArrayList<>();
        for (TutorialBean tutorial : tutorialBeans) {
            if (tutorial.isNoDisplay()) {
                tutorialBeans2.add(tutorial);
            }
        }
        for (TutorialBean tutorial : tutorialBeans2) {
            tutorialBeans.remove(tutorial);
        }
        return tutorialBeans;
    }

    public static TutorialBean findTutorial(Tutorials tableTutorial) {
        for (TutorialBean tutorialBean : getTutorials()) {
            // Matches by non-empty tag equality and returns the first match. Returns null when
            // nothing matches or tableTutorial is null.
            if (tableTutorial != null && tutorialBean != null &&
                    !TextUtils.isEmpty(tutorialBean.getTag()) &&
                    tutorialBean.getTag().equals(tableTutorial.getTag())) {
                return tutorialBean;
            }
        }
        return null;
    }

    public static List<TutorialBean> getTutorials() {
        // return all tutorial[] in config
        if (tutorials == null) {
            loadConfig();
        }
        return tutorials;
    }

    public static File getTutorialFile(TutorialBean tutorial) {
        // The file name comes from getNameByLanguage, so different languages map to different
        // files.
        return new File(tutorialsDir, tutorial.getNameByLanguage());
    }

    public static String getDownloadUrl(TutorialBean tutorial) {
        String tutorialUrl = "tutorials/" + tutorial.getNameByLanguage();
        return CdnManagerHolder.buildUrl(tutorialUrl);
    }

    public static String getLocalPath(TutorialBean tutorial) {
        return tutorialsPath + tutorial.getNameByLanguage();
    }

    public static void initDir() {
        // Each call reloads the config, replacing the list and re-running the download check for
        // every tutorial.
        loadConfig();

        if (!tutorialsDir.exists()) {
            tutorialsDir.mkdirs();
        }
    }

    private static void loadConfig() {
        String configInfo = AssetFiles.readAssetText("config/tutorials_config" + ".json");
        try {
            if (!TextUtils.isEmpty(configInfo)) {
                // Replaces the whole shared list. Beans from earlier loads keep their state but
                // are no longer returned.
                tutorials = JsonUtil.parseArray(configInfo, TutorialBean.class);
                if (tutorials != null) {
                    for (TutorialBean tutorialBean : tutorials) {
                        // 初始化下载状态，或下载文件
                        checkDownloaded(tutorialBean);
                        // 初始化搜索关键字
                        addKeywords(tutorialBean);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void checkDownloaded(TutorialBean tutorialBean) {
        // Same location as getTutorialFile, built from the string path instead of tutorialsDir.
        File tutorialFile = new File(ConfigManager.filesDir + File.separator + "tutorials/", tutorialBean.getNameByLanguage());
        if (tutorialFile.exists()) {
            tutorialBean.downloadState = DownloadState.SUCCESS;
        } else {
            downloadTutorial(tutorialBean, (path, downloadedBytes, totalBytes, state) -> {
                // Intermediate ING updates are skipped. Any other reported state is stored on the
                // bean, replacing the ING set by downloadTutorial.
                if (state == DownloadState.ING) {
                    return;
                }
                tutorialBean.downloadState = state;
            });
        }
    }

    private static class CdnManagerHolder {
        static String buildUrl(String path) {
            return app.cdn.CdnManager.getInstance().buildUrl(true, path);
        }
    }

}
