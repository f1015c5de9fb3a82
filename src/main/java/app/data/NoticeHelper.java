/*
 * Caches three server responses (the notice board, the API switches and the localized notice
 * content) and uses them to decide whether a blocking notice dialog should appear. refresh starts
 * the three fetches, running at most once per second and keeping at most one request of each kind
 * in flight. showNotice reads only the cached values and shows the localized dialog when it
 * blocks. A single instance is shared through a lazy holder.
 */
package app.data;

import android.app.Activity;
import android.util.Log;

import com.prilaren.utils.JsonUtil;
import com.calvinia.muscle.aimuscle.server.respond.ApiContentConfig;
import com.calvinia.muscle.aimuscle.server.respond.ApiContentItem;
import com.calvinia.muscle.aimuscle.server.respond.ApiSwitchConfig;
import com.calvinia.muscle.aimuscle.server.respond.NoticeInfo;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.util.LanguageUtils;

import app.dialog.NoticeDialog;
import app.server.ServerApi;
import app.server.TextArtApi;

import java.util.List;

public class NoticeHelper {

    /**
     * The loading flags are volatile so that writes made inside fetch callbacks are visible to
     * refresh on other threads.
     */
    private volatile boolean noticeLoading;
    private volatile boolean switchLoading;
    private volatile boolean contentLoading;
    private NoticeInfo notice;
    private ApiSwitchConfig switchConfig;
    private ApiContentConfig contentConfig;
    /**
     * The time of the last refresh, which is used only to throttle refresh.
     */
    private long lastUpdateTime;

    private NoticeHelper() {
    }

    public static NoticeHelper getInstance() {
        return NoticeHelper.SingletonHolder.instance;
    }

    private ApiContentItem getLocalizedItem(ApiContentConfig apiContentConfig) {
        ApiContentItem localizedItem;
        // The language id selects the matching locale field, with ids 3 and 8 sharing zh_TW. An
        // unknown id or a missing locale falls back to en, which may itself be null.
        switch (LanguageUtils.getLanguageId()) {
            case 2:
                localizedItem = apiContentConfig.zh_CN;
                break;
            case 3:
            case 8:
                localizedItem = apiContentConfig.zh_TW;
                break;
            case 4:
                localizedItem = apiContentConfig.de;
                break;
            case 5:
                localizedItem = apiContentConfig.pt;
                break;
            case 6:
                localizedItem = apiContentConfig.es;
                break;
            case 7:
                localizedItem = apiContentConfig.ko;
                break;
            case 9:
                localizedItem = apiContentConfig.fr;
                break;
            case 10:
                localizedItem = apiContentConfig.ru;
                break;
            case 11:
                localizedItem = apiContentConfig.it;
                break;
            case 12:
                localizedItem = apiContentConfig.ja;
                break;
            default:
                localizedItem = null;
                break;
        }
        if (localizedItem == null) {
            localizedItem = apiContentConfig.en;
        }
        return localizedItem;
    }

    private void showDialog(Activity activity, String title, List<String> content, String btnText) {
        // Puts each content line on its own line; trim removes the final newline.
        StringBuilder tip = new StringBuilder();
        for (String s : content) {
            tip.append(s).append("\n");
        }
        NoticeDialog noticeDialog = new NoticeDialog(activity);
        noticeDialog.setTitle(title);
        noticeDialog.setTip(tip.toString().trim());
        noticeDialog.setOkText(btnText);
        noticeDialog.show();
        EventLogger.logValue("serveralert_pop", "1.2");
    }

    public boolean showNotice(Activity activity, boolean isVip) {
        // Nothing blocks until the content config has arrived, whatever the notice or switch flags
        // say.
        if (contentConfig == null) {
            return false;
        }
        // The notice shows when its flag for the user's tier is set, or when the feature's API
        // switch is 0.
        boolean show = notice != null && (isVip ? notice.vipShow : notice.freeShow);
        // 接口是否被关闭
        boolean limitApi = switchConfig != null &&
                (AIMuscleAccess.isEnabled() ? (switchConfig.cnP2pApi == 0) : (switchConfig.p2pApi == 0));
        if (!show && !limitApi) {
            return false;
        }
        ApiContentItem localizedItem = getLocalizedItem(contentConfig);
        if (localizedItem == null) {
            return false;
        }
        showDialog(activity, localizedItem.title, localizedItem.content, localizedItem.btnText);
        // A true return means the dialog is shown and the caller should stop its flow.
        return true;
    }

    public void refresh() {
        // The absolute difference also throttles correctly if the clock has moved backwards.
        if (Math.abs(System.currentTimeMillis() - lastUpdateTime) < 1_000) {
            return;
        }
        lastUpdateTime = System.currentTimeMillis();
        // A kind is not fetched again until its previous callback has run and cleared its flag.
        if (!noticeLoading) {
            noticeLoading = true;
            TextArtApi.getInstance().getNoticeBoard(noticeInfo -> {
                notice = noticeInfo;
                noticeLoading = false;
                Log.e("AIMuscleNoticeHelper", "update: imageNoticeInfo=" + JsonUtil.toJson(notice));
            });
        }
        if (!switchLoading) {
            switchLoading = true;
            ServerApi.getInstance().getApiSwitch(apiSwitchConfig -> {
                switchConfig = apiSwitchConfig;
                switchLoading = false;
                Log.e("AIMuscleNoticeHelper", "update: apiSwitchConfig=" + JsonUtil.toJson(switchConfig));
            });
        }
        if (!contentLoading) {
            contentLoading = true;
            TextArtApi.getInstance().getBoardConfig(apiContentConfig -> {
                contentConfig = apiContentConfig;
                contentLoading = false;
                Log.e("AIMuscleNoticeHelper", "update: imageApiContentConfig=" + JsonUtil.toJson(contentConfig));
            });
        }
    }

    /**
     * The holder class is loaded, and the instance created, on the first getInstance call; JVM
     * class initialisation makes that creation thread-safe.
     */
    private static final class SingletonHolder {
        public static final NoticeHelper instance = new NoticeHelper();
    }

}
