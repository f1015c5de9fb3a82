/*
 * Describes one media item (path, uri string, duration, mime type, size, orientation and format)
 * and moves it across Parcels. Type checks come from the fields: isVideo from the mime type
 * prefix, isMp4 from fileFormat. The Parcel constructor and writeToParcel share one field order,
 * which differs from declaration order because fileFormat goes last.
 */
package com.prilaren.album.bean;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class AlbumMedia implements Parcelable {

    /**
     * media path
     */
    public String path;
    /**
     * media uri
     */
    public String uri;
    public long duration;
    /**
     * for image :'image/jpeg' 'image/png',etc
     * <p>
     * for video: a type starting with "video/"
     */
    public String mimeType;
    public int width;
    public int height;
    public int orientation;
    public String fileFormat;
    public boolean model;
    /**
     * Stays -1 unless the nine-argument constructor or setId assigns it.
     */
    public int id = -1;
    public boolean topCrop = false;

    public AlbumMedia() {
    }

    /**
     * Must mirror writeToParcel exactly: fileFormat is read last, after topCrop, not at its
     * declaration position.
     */
    protected AlbumMedia(Parcel in) {
        path = in.readString();
        uri = in.readString();
        duration = in.readLong();
        mimeType = in.readString();
        width = in.readInt();
        height = in.readInt();
        orientation = in.readInt();
        model = in.readByte() != 0;
        id = in.readInt();
        topCrop = in.readByte() != 0;
        fileFormat = in.readString();
    }

    /**
     * Leaves id at -1 and model and topCrop false.
     */
    public AlbumMedia(String path, String uri, long duration, String mimeType, int width, int height, int orientation, String fileFormat) {
        this.path = path;
        this.uri = uri;
        this.duration = duration;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.fileFormat = fileFormat;
    }

    public AlbumMedia(String path, String uri, long duration, String mimeType, int width, int height, int orientation, int id, String fileFormat) {
        this.path = path;
        this.uri = uri;
        this.duration = duration;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.id = id;
        this.fileFormat = fileFormat;
    }

    public boolean isVideo() {
        // A null mime type gives false; for example "video/mp4" gives true and "image/png" gives
        // false.
        return mimeType != null && mimeType.startsWith("video/");
    }

    public long getDuration() {
        return duration;
    }

    public int getWidth() {
        return width;
    }

    public boolean isMp4() {
        // An empty or null format counts as mp4; otherwise the match ignores case, so "MP4" gives
        // true and "mov" gives false.
        return TextUtils.isEmpty(fileFormat) ? true : "mp4".equalsIgnoreCase(fileFormat);
    }

    public void setTopCrop(boolean topCrop) {
        this.topCrop = topCrop;
    }

    public int getHeight() {
        return height;
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean isModel() {
        return model;
    }

    public void setModel(boolean model) {
        this.model = model;
    }

    public String getPath() {
        return path;
    }

    public String getUri() {
        return uri;
    }

    public Uri buildUri() {
        // Parses the stored string on each call rather than keeping a Uri.
        return Uri.parse(uri);
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setFileFormat(String fileFormat) {
        this.fileFormat = fileFormat;
    }

    public String getFileFormat() {
        return fileFormat;
    }

    public boolean isTopCrop() {
        return topCrop;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(uri);
        dest.writeLong(duration);
        dest.writeString(mimeType);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(orientation);
        // Booleans go as single bytes, 1 or 0, and are read back as nonzero.
        dest.writeByte((byte) (model ? 1 : 0));
        dest.writeInt(id);
        dest.writeByte((byte) (topCrop ? 1 : 0));
        dest.writeString(fileFormat);
    }

    public static final Creator<AlbumMedia> CREATOR = new Creator<AlbumMedia>() {
        @Override
        public AlbumMedia createFromParcel(Parcel in) {
            return new AlbumMedia(in);
        }

        @Override
        public AlbumMedia[] newArray(int size) {
            return new AlbumMedia[size];
        }
    };
}
