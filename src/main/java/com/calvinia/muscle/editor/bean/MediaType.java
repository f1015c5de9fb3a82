package com.calvinia.muscle.editor.bean;

/**
 * 媒体类型：图片、视频
 */
public enum MediaType {
    /**
     * 图片
     */
    IMAGE,

    /**
     * 视频
     */
    VIDEO,

    /**
     * 图片 & 视频
     */
    ALL
}
