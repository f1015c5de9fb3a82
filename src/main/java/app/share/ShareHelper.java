/*
 * Builds Android share intents for text, images and videos and launches them through the system
 * chooser from the Activity given at construction. Text comes from the constructor or
 * formatShareText and is attached by share; file paths become content URIs through FileProvider on
 * API 24 and up, or file URIs below that. fileUri is shared state: each image or video method
 * overwrites it, and share attaches whatever it last held. shareVideoToApp targets one installed
 * package and reports whether it found it.
 */
package app.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.prilaren.utils.AppContext;

import java.io.File;
import java.util.List;

public class ShareHelper {

    public static String shareText = "型男必备宝藏App！去应用商店搜索“他颜腹肌p图型男相机” ，肌肉P图、五官重塑、精准微调、重塑身材、一键增高...等型男必备功能尽在他颜App！";
    public static String playStoreUrl = "https://play.google.com/store/apps/details?id=com.example.muscle.editor";
    public static String shareTextAlt = "型男必备宝藏App！去应用商店搜索“他颜型男相机” ，肌肉P图、五官重塑、精准微调、重塑身材、一键增高...等型男必备功能尽在他颜App！";
    /**
     * Values read by shareVideoToApp as appType; any other value keeps ACTION_SEND and the default
     * target package.
     */
    public static int TYPE_WHATSAPP = 1;
    public static int TYPE_INSTAGRAM_STORY = 2;
    public static int TYPE_INSTAGRAM_FEED = 3;

    /**
     * Defaults used by share; the image and video methods set their own MIME type and reuse only
     * chooserTitle.
     */
    String mimeType = "text/plain";
    String chooserTitle = "share";
    String text;

    final Activity activity;
    Uri fileUri;

    public ShareHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Chooses the text by type: -1 takes playStoreUrl, 5 takes shareTextAlt, and any other value
     * takes shareText. If the package lookup fails the exception is printed and text stays null,
     * so share then sends no text.
     */
    public ShareHelper(Activity activity, int type) {
        this.activity = activity;
        try {
            String PACKAGE_NAME;
            PACKAGE_NAME = activity.getPackageName();
            PackageInfo info = activity.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
            String appName = info.applicationInfo.loadLabel(activity.getPackageManager()).toString();
            if (type == -1) {
                text = String.format(playStoreUrl, appName, info.packageName);
            } else if (type == 5) {
                text = String.format(shareTextAlt, appName, info.packageName);
            } else {
                text = String.format(shareText, appName, info.packageName);
            }


        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills text only while it is null or empty, so text set by the constructor wins. The format
     * receives the app label as argument 1 and the package name as argument 2.
     */
    private void formatShareText(String format) {
        if (!TextUtils.isEmpty(text))
            return;
        try {
            String PACKAGE_NAME;
            PACKAGE_NAME = activity.getPackageName();
            PackageInfo info = activity.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
            String appName = info.applicationInfo.loadLabel(activity.getPackageManager()).toString();
            text = String.format(format, appName, info.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void share() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType(mimeType);
        // fileUri may still hold a URI from an earlier image or video share on this instance, and
        // is then attached to this text/plain intent too.
        if (fileUri != null) {
            sharingIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        }
        if (text != null && !"".equals(text)) {
            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        }
        sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        activity.startActivity(Intent.createChooser(sharingIntent, chooserTitle));
    }

    /**
     * The label-plus-store-link format applies only when the constructor left text unset.
     */
    public void shareApp() {
        formatShareText("%1$s \nhttps://play.google.com/store/apps/details?id=%2$s");
        share();
    }

    public void shareImage(Uri uri) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("image/*");
        fileUri = uri;
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(Intent.createChooser(sharingIntent, chooserTitle));
    }

    public void shareImageFile(String imagePath) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("image/*");
        // From API 24 a file URI handed to another app throws FileUriExposedException, so a
        // content URI is built from the fileprovider authority and the read grant flag lets the
        // target open it; a path outside the provider's roots makes getUriForFile throw
        // IllegalArgumentException, which is not caught here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(AppContext.context,
                    AppContext.context.getPackageName() + ".fileprovider",
                    new File(imagePath));
        } else {
            fileUri = Uri.fromFile(new File(imagePath));
        }
        sharingIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(sharingIntent, chooserTitle));
    }

    public void shareVideo(Uri uri) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("video/*");
        fileUri = uri;
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(Intent.createChooser(sharingIntent, chooserTitle));
    }

    public void shareVideoFile(String videoPath) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("video/*");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(AppContext.context,
                        AppContext.context.getPackageName() + ".fileprovider",
                        new File(videoPath));
            } else {
                fileUri = Uri.fromFile(new File(videoPath));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(sharingIntent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            activity.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        sharingIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(Intent.createChooser(sharingIntent, chooserTitle));
    }

    /**
     * Returns true only when the target package is installed and the chooser was started; a
     * missing package or any exception gives false. appType 2 and 3 swap in custom story and feed
     * actions, 1 switches the package, and other values keep ACTION_SEND.
     */
    public boolean shareVideoToApp(String videoPath, int appType) {
        Intent share = new Intent(Intent.ACTION_SEND);
        String targetAppName = "com.instagram.android";
        if (appType == TYPE_WHATSAPP) {
            targetAppName = "com.whatsapp";
        } else if (appType == TYPE_INSTAGRAM_STORY) {
            share = new Intent("com.instagram.share.ADD_TO_STORY");
            targetAppName = "com.instagram.android";
        } else if (appType == TYPE_INSTAGRAM_FEED) {
            share = new Intent("com.instagram.share.ADD_TO_FEED");
            targetAppName = "com.instagram.android";
        }

        boolean found = false;
        try {
            share.setType("video/*");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(AppContext.context,
                        AppContext.context.getPackageName() + ".fileprovider",
                        new File(videoPath));
            } else {
                fileUri = Uri.fromFile(new File(videoPath));
            }
            share.putExtra(Intent.EXTRA_STREAM, fileUri);
            share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            share.setPackage(targetAppName);
            // For the story and feed actions setFlags replaces the earlier flags, leaving only the
            // read grant, and the URI also becomes the intent data; setDataAndType is needed
            // because setData alone would clear the type.
            if (appType == TYPE_INSTAGRAM_STORY || appType == TYPE_INSTAGRAM_FEED) {
                share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.setDataAndType(fileUri, "video/*");
            }

            // The installed list is searched by case-insensitive package name; setPackage already
            // limits the chooser to that package.
            List<PackageInfo> pkgAppsList = activity.getPackageManager().getInstalledPackages(0);
            for (int i = 0; i < pkgAppsList.size(); i++) {
                PackageInfo packageInfo = pkgAppsList.get(i);
                if (packageInfo.packageName.equalsIgnoreCase(targetAppName)) {
                    activity.startActivity(Intent.createChooser(share, "share"));
                    found = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return found;
    }
}
