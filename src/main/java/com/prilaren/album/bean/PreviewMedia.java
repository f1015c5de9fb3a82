/*
 * Carries what a preview needs, namely a media path, its size and a video flag, across Parcels.
 * The Parcel constructor reads the four fields in the order writeToParcel writes them.
 */
package com.prilaren.album.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class PreviewMedia implements Parcelable {

    public String mediaPath;
    public int width;
    public int height;
    public boolean video;

    public PreviewMedia() {
    }

    protected PreviewMedia(Parcel in) {
        mediaPath = in.readString();
        width = in.readInt();
        height = in.readInt();
        video = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mediaPath);
        dest.writeInt(width);
        dest.writeInt(height);
        // The flag goes as one byte, 1 or 0, and is read back as nonzero.
        dest.writeByte((byte) (video ? 1 : 0));
    }

    public static final Creator<PreviewMedia> CREATOR = new Creator<PreviewMedia>() {
        @Override
        public PreviewMedia createFromParcel(Parcel in) {
            return new PreviewMedia(in);
        }

        @Override
        public PreviewMedia[] newArray(int size) {
            return new PreviewMedia[size];
        }
    };
}
