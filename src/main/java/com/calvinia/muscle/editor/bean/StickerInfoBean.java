/*
 * Holds a sticker's width and height together with a GL texture id, a GlOffscreenFrame and an
 * optional file path; the fields are private, and each setter stores its value without checks.
 */
package com.calvinia.muscle.editor.bean;

import com.calvinia.muscle.editor.gl.frame.GlOffscreenFrame;

public class StickerInfoBean {
    private int width;
    private int height;
    private GlOffscreenFrame glFrameBuffer;
    /**
     * Kept as a plain int; this class makes no GL calls, so it neither creates nor deletes the
     * texture or the frame it refers to.
     */
    private int textureId;
    private String path;

    /**
     * Leaves path null, so getPath returns null until setPath is called or the five-argument
     * constructor is used.
     */
    public StickerInfoBean(int width, int height, int textureId, GlOffscreenFrame glFrameBuffer) {
        this.width = width;
        this.height = height;
        this.textureId = textureId;
        this.glFrameBuffer = glFrameBuffer;
    }

    public StickerInfoBean(int width, int height, int textureId, String path, GlOffscreenFrame glFrameBuffer) {
        this.width = width;
        this.height = height;
        this.textureId = textureId;
        this.path = path;
        this.glFrameBuffer = glFrameBuffer;
    }

    public GlOffscreenFrame getGlFrameBuffer() {
        return glFrameBuffer;
    }

    public int getHeight() {
        return height;
    }

    public String getPath() {
        return path;
    }

    public int getTextureId() {
        return textureId;
    }

    public int getWidth() {
        return width;
    }

    public void setGlFrameBuffer(GlOffscreenFrame glFrameBuffer) {
        this.glFrameBuffer = glFrameBuffer;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
