package com.calvinia.muscle.editor.manager;

import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.util.ThreadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageFileSaver {

    private static final String cacheDir = App.appContext.getCacheDir()
            + File.separator + "reshape_cache";

    public static void save(byte[] bytes, BytesCallback callback) {
        ThreadUtils.runBackground(() -> {
            File dir = new File(cacheDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String path = cacheDir + File.separator + System.currentTimeMillis() + ".bin";
            try (FileOutputStream out = new FileOutputStream(path)) {
                if (bytes != null) {
                    out.write(bytes);
                }
            } catch (IOException e) {
                e.printStackTrace();
                path = null;
            }
            if (callback != null) {
                callback.onResult(path, bytes);
            }
        });
    }

    public static void load(String path, BytesCallback callback) {
        ThreadUtils.runBackground(() -> {
            byte[] bytes = null;
            if (path != null) {
                File file = new File(path);
                try (FileInputStream in = new FileInputStream(file)) {
                    bytes = new byte[(int) file.length()];
                    int read = 0;
                    while (read < bytes.length) {
                        int n = in.read(bytes, read, bytes.length - read);
                        if (n < 0) break;
                        read += n;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    bytes = null;
                }
            }
            if (callback != null) {
                callback.onResult(path, bytes);
            }
        });
    }

    public interface BytesCallback {
        void onResult(String path, byte[] bytes);
    }
}
