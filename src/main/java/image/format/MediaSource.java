/*
 * Value object naming a media item by image type, path, cache key and an int type flag. equals and
 * hashCode cover exactly those four fields, so equal sources hash alike.
 */
package image.format;

import image.util.ObjectUtils;

// A media file (or asset, type 1) and the key its thumbnails and key frames are cached under.
public class MediaSource {

    public final ImageType imageType;
    public final String path;
    public final String key;
    public final int type;
    /**
     * Mutable and outside equals and hashCode, so changing it does not change which source this
     * counts as.
     */
    public float frameScale = 0f;

    public MediaSource(ImageType imageType, String path, String key) {
        this(imageType, path, key, 0);
    }

    public MediaSource(ImageType imageType, String path, String key, int type) {
        this.imageType = imageType;
        this.path = path;
        this.key = key;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MediaSource)) {
            return false;
        }
        MediaSource that = (MediaSource) o;
        return type == that.type && imageType == that.imageType
                && ObjectUtils.deepEquals(path, that.path) && ObjectUtils.deepEquals(key, that.key);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(imageType, path, key, type);
    }
}
