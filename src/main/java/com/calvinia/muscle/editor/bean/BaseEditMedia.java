/*
 * Parcelable model of one media item being edited: original and edited URIs, sizes and rotations,
 * a bitmask of where the item came from, and a model flag. The edited URI falls back to the
 * original, so isCompressed becomes true only once the two strings differ. valid requires both
 * URIs to be non-empty.
 */
package com.calvinia.muscle.editor.bean;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 单张图片编辑时的数据模型
 */
public class BaseEditMedia implements Parcelable {

    /**
     * Each source is its own bit, so flags can combine; e.g. FROM_NORMAL | FROM_ALBUM_ALL = 0x3
     * makes both fromNormal and fromAlbumAll true.
     */
    public static final int FROM_NORMAL = 0x1;
    public static final int FROM_ALBUM_ALL = 0x2;
    public static final int FROM_ALBUM_PHOTO = 0x4;
    public static final int FROM_ALBUM_VIDEO = 0x8;

    public int flags = FROM_NORMAL;

    /**
     * 原始路径
     */
    public String originalUri;

    /**
     * 最新的编辑路径或是压缩后的路径，如果未发生编辑和压缩则与原始路径一致
     */
    public String editUri;
    /**
     * 原始宽
     */
    public int originalWidth;

    /**
     * 原始高
     */
    public int originalHeight;

    /**
     * 编辑后目标宽
     */
    public int editWidth;

    /**
     * 编辑后目标高
     */
    public int editHeight;

    /**
     * 原始旋转方向
     */
    public int originalDegree;

    /**
     * 编辑后的旋转参数
     */
    public int editDegree;

    public boolean useModel;

    public BaseEditMedia(String originalUri, String editUri) {
        this.originalUri = originalUri;
        // A null editUri means the item is unedited, so it takes the original path and
        // isCompressed starts out false.
        this.editUri = editUri != null ? editUri : originalUri;
    }

    public Uri buildEditUri() {
        return Uri.parse(editUri);
    }

    public Uri buildOriginalUri() {
        return Uri.parse(originalUri);
    }

    public boolean fromAlbumAll() {
        return (flags & FROM_ALBUM_ALL) != 0;
    }

    public boolean fromNormal() {
        return (flags & FROM_NORMAL) != 0;
    }

    /**
     * 是否压缩或编辑过
     */
    public boolean isCompressed() {
        return editUri != null && !editUri.equals(originalUri);
    }

    public boolean valid() {
        return !TextUtils.isEmpty(originalUri)
                && !TextUtils.isEmpty(editUri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parameter flags shadows the field; this.flags is the field being written. The write
        // order here must match the Parcel constructor's read order field for field.
        dest.writeInt(this.flags);
        dest.writeString(this.originalUri);
        dest.writeString(this.editUri);
        dest.writeInt(this.originalWidth);
        dest.writeInt(this.originalHeight);
        dest.writeInt(this.editWidth);
        dest.writeInt(this.editHeight);
        dest.writeInt(this.originalDegree);
        dest.writeInt(this.editDegree);
        // useModel travels as one byte and is read back as true for any non-zero value.
        dest.writeByte((byte) (this.useModel ? 1 : 0));
    }

    protected BaseEditMedia(Parcel in) {
        this.flags = in.readInt();
        this.originalUri = in.readString();
        this.editUri = in.readString();
        this.originalWidth = in.readInt();
        this.originalHeight = in.readInt();
        this.editWidth = in.readInt();
        this.editHeight = in.readInt();
        this.originalDegree = in.readInt();
        this.editDegree = in.readInt();
        this.useModel = in.readByte() != 0;
    }

    /**
     * Leaves both URIs null, so valid() is false until they are set.
     */
    @Deprecated
    public BaseEditMedia() {
    }

    public static final Creator<BaseEditMedia> CREATOR = new Creator<BaseEditMedia>() {
        @Override
        public BaseEditMedia createFromParcel(Parcel source) {
            return new BaseEditMedia(source);
        }

        @Override
        public BaseEditMedia[] newArray(int size) {
            return new BaseEditMedia[size];
        }
    };
}
