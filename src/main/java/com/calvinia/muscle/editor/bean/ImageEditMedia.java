/*
 * Image variant of BaseEditMedia that adds no fields, so its Parcel layout is exactly the base
 * class's.
 */
package com.calvinia.muscle.editor.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 图片编辑媒体
 */
public class ImageEditMedia extends BaseEditMedia {

    @Deprecated
    public ImageEditMedia() {

    }

    /**
     * Only delegates; any field added here must also be written here and read in the Parcel
     * constructor in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public ImageEditMedia(String path, String name) {
        super(path, name);
    }

    protected ImageEditMedia(Parcel in) {
        super(in);
    }

    public static final Creator<ImageEditMedia> CREATOR = new Creator<ImageEditMedia>() {
        @Override
        public ImageEditMedia createFromParcel(Parcel source) {
            return new ImageEditMedia(source);
        }

        @Override
        public ImageEditMedia[] newArray(int size) {
            return new ImageEditMedia[size];
        }
    };
}
