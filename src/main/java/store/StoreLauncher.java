package store;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 应用商店启动器
 */
public class StoreLauncher {

    /**
     * 跳转到应用商店界面
     *
     * @param appId 应用包名
     */
    public static void openAppStore(Context context, String appId) {
        // appId must be non-null; the match is case-sensitive and may occur anywhere in the
        // string.
        if (appId.contains("huawei")) {
            openHuaweiAppGallery(context);
            return;
        }
        Uri uri = Uri.parse("market://details?id=" + appId);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            try {
                Uri browserUri = Uri.parse("https://play.google.com/store/apps/details?id=" + appId);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, browserUri);
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(browserIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 启动华为自带的应用商店
     *
     * @param context 上下文
     */
    public static void openHuaweiAppGallery(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The address is fixed and does not use any app id.
            intent.setData(Uri.parse("https://appgallery1.huawei.com/#/app/YOUR_APP_ID"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
