/*
 * Holds the album picker options and carries them between components through Android Parcels.
 * writeToParcel and the Parcel constructor must write and read the fields in the same order.
 * getDefaultInstance gives a preset for picking a single item of any media type.
 */
package com.prilaren.album.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class AlbumConfig implements Parcelable {

    public boolean useAndroidQ;
    /**
     * which media type to load,see {@link MediaType#IMAGE},{@link MediaType#ALL}
     */
    public MediaType mediaType = MediaType.IMAGE;
    /**
     * default page to show
     */
    public MediaType mediaPage;
    /**
     * if show camera button
     */
    public boolean useCamera;
    /**
     * if allow preview image
     */
    public boolean canPreview;
    /**
     * true pick for single media
     * false pick for multi media
     */
    public boolean singleSelect;
    /**
     * used for multi media select,min select media nums
     */
    public int minSelectPhoto;
    /**
     * used for multi media select,max select media nums
     */
    public int maxSelectPhoto;
    /**
     * if true startActivityForResult needed
     */
    public boolean forResult;

    public int stateId = 0;

    public AlbumConfig() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, since a mismatch would
     * shift every later value. An enum written as -1 comes back null; any other value indexes
     * MediaType.values(), so reordering the enum constants changes what an already parcelled value
     * means.
     */
    protected AlbumConfig(Parcel in) {
        useAndroidQ = in.readByte() != 0;
        int tmpMediaType = in.readInt();
        mediaType = tmpMediaType == -1 ? null : MediaType.values()[tmpMediaType];
        int tmpMediaPage = in.readInt();
        mediaPage = tmpMediaPage == -1 ? null : MediaType.values()[tmpMediaPage];
        useCamera = in.readByte() != 0;
        canPreview = in.readByte() != 0;
        singleSelect = in.readByte() != 0;
        minSelectPhoto = in.readInt();
        maxSelectPhoto = in.readInt();
        forResult = in.readByte() != 0;
        stateId = in.readInt();
    }

    /**
     * Preset: any media type, single selection with min and max both 1, camera and preview off,
     * forResult true and stateId 0. mediaPage is left null.
     */
    public static AlbumConfig getDefaultInstance() {
        AlbumConfig albumConfig = new AlbumConfig();
        albumConfig.useAndroidQ = false;
        albumConfig.mediaType = MediaType.ALL;
        albumConfig.singleSelect = true;
        albumConfig.useCamera = false;
        albumConfig.canPreview = false;
        albumConfig.minSelectPhoto = 1;
        albumConfig.maxSelectPhoto = 1;
        albumConfig.forResult = true;
        albumConfig.stateId = 0;
        return albumConfig;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (useAndroidQ ? 1 : 0));
        // -1 marks null because ordinals start at 0; for example VIDEO is written as 1 and ALL as
        // 2.
        dest.writeInt(mediaType == null ? -1 : mediaType.ordinal());
        dest.writeInt(mediaPage == null ? -1 : mediaPage.ordinal());
        dest.writeByte((byte) (useCamera ? 1 : 0));
        dest.writeByte((byte) (canPreview ? 1 : 0));
        dest.writeByte((byte) (singleSelect ? 1 : 0));
        dest.writeInt(minSelectPhoto);
        dest.writeInt(maxSelectPhoto);
        dest.writeByte((byte) (forResult ? 1 : 0));
        dest.writeInt(stateId);
    }

    public static final Creator<AlbumConfig> CREATOR = new Creator<AlbumConfig>() {
        @Override
        public AlbumConfig createFromParcel(Parcel in) {
            return new AlbumConfig(in);
        }

        @Override
        public AlbumConfig[] newArray(int size) {
            return new AlbumConfig[size];
        }
    };
}
