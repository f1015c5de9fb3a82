/*
 * Holds a model's display name, the path that decides the actual model, its width and height,
 * whether it is a video, and its duration.
 */
package com.calvinia.muscle.editor.bean;

public class ModelBean {
    public String name; // 用于显示
    public String path; // 决定实际的模型

    public int width;
    public int height;
    public boolean video;
    public long duration;

    public ModelBean(String name, String path, int width, int height, boolean video, long duration) {
        this.name = name;
        this.path = path;
        this.width = width;
        this.height = height;
        this.video = video;
        this.duration = duration;
    }
}
