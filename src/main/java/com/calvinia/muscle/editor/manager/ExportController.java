package com.calvinia.muscle.editor.manager;

import android.opengl.EGLContext;
import android.view.SurfaceView;

import com.calvinia.muscle.editor.video.player.EncodeConfig;
import com.calvinia.muscle.editor.video.player.VideoPlayer;

/**
 * Holds the session of one video export: the source, the output size and the player whose frames are encoded.
 */
public class ExportController {

    private static final ExportController INSTANCE = new ExportController();

    private String sourcePath;
    private int width;
    private int height;
    private EGLContext sharedContext;
    private SurfaceView surfaceView;
    private VideoPlayer project;
    private EncodeConfig listener;
    private String outputPath;

    public static ExportController getInstance() {
        return INSTANCE;
    }

    public void prepare(String sourcePath, int width, int height, EGLContext sharedContext, SurfaceView surfaceView,
                        VideoPlayer project, EncodeConfig listener) {
        this.sourcePath = sourcePath;
        this.width = width;
        this.height = height;
        this.sharedContext = sharedContext;
        this.surfaceView = surfaceView;
        this.project = project;
        this.listener = listener;
    }

    public void cancel() {
        sharedContext = null;
        surfaceView = null;
        project = null;
        listener = null;
    }

    public long getDuration() {
        return project != null ? project.getDuration() : 0;
    }

    public int getFrameRate() {
        return project != null ? project.getFrameRate() : 0;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public VideoPlayer getProject() {
        return project;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setOutputPath(String path) {
        outputPath = path;
    }

    public String getOutputPath() {
        return outputPath;
    }
}
