package com.calvinia.muscle.editor.manager;

import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.calvinia.muscle.editor.bean.ModelBean;
import com.calvinia.muscle.editor.util.AssetFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// Demo "model" photos and videos shown first in the album: copied from assets/model at startup.
public class ModelRepository {

    private static final String MODEL_DIR = MediaFiles.filesDir + File.separator + "model";

    private static final List<ModelBean> models = new ArrayList<>();

    public static synchronized void init() {
        AssetFiles.CopyAssets("model", MODEL_DIR);
        models.clear();
        File[] files = new File(MODEL_DIR).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String displayName = dot > 0 ? name.substring(0, dot) : name;
            if (name.toLowerCase().endsWith(".mp4")) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(file.getPath());
                    int width = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    int height = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    long duration = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    models.add(new ModelBean(displayName, file.getPath(), width, height, true, duration));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), options);
                if (options.outWidth > 0 && options.outHeight > 0) {
                    models.add(new ModelBean(displayName, file.getPath(), options.outWidth, options.outHeight, false, 0));
                }
            }
        }
    }

    private static int parseInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static synchronized List<ModelBean> getModels() {
        return new ArrayList<>(models);
    }
}
