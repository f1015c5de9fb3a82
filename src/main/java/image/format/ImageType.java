/*
 * The four media kinds the image code distinguishes: static, GIF, video, audio.
 */
package image.format;

public enum ImageType {
    STATIC_IMAGE, GIF, VIDEO, AUDIO,
}
