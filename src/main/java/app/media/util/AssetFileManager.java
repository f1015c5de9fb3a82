package app.media.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import com.prilaren.utils.AppContext;

import java.io.IOException;
import java.util.HashMap;

public class AssetFileManager {
    /**
     * Read during class initialization, so AppContext.context must already be set before this
     * class is first touched.
     */
    private static final Context context = AppContext.context;
    public static final AssetFileManager instance = new AssetFileManager();
    private AssetManager assetManager = null;

    private AssetFileManager() {
        new HashMap();
        if (this.assetManager == null) {
            this.assetManager = context.getAssets();
        }
    }

    public AssetFileDescriptor openAssetFd(String path) {
        try {
            String assetPath = path;
            if (assetPath.startsWith("file:///android_asset/")) {
                assetPath = assetPath.substring("file:///android_asset/".length());
            }
            return this.assetManager.openFd(assetPath);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
