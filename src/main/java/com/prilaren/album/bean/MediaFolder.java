/*
 * Groups media items into a folder with a name, path, item count and first-item thumbnail, tagged
 * by one of four folder-type constants, and moves it across Parcels. imageNum is a separate
 * counter that the add methods do not update, so callers keep it in step through addImageNum or
 * setImageNum. Each add method and getImages recreate the list when it is null, which
 * setImages(null) or reading a parcelled null list can cause.
 */
package com.prilaren.album.bean;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MediaFolder implements Parcelable {

    /**
     * Folder kinds stored in folderType; a new folder defaults to FOLDER_PHONE.
     */
    public static final int FOLDER_PHONE = 0;
    public static final int FOLDER_ALL = 1;
    public static final int FOLDER_VIDEO = 2;
    public static final int FOLDER_IMAGE = 3;

    private int id;
    private String name;
    private String path;
    private int imageNum;
    private String firstImagePath;
    private String firstImageUri;
    private List<AlbumMedia> images = new ArrayList<>();
    private int folderType = FOLDER_PHONE;
    private int extraMediaCount = 0;

    public MediaFolder() {
    }

    protected MediaFolder(Parcel in) {
        id = in.readInt();
        name = in.readString();
        path = in.readString();
        imageNum = in.readInt();
        firstImagePath = in.readString();
        firstImageUri = in.readString();
        // Rebuilds each AlbumMedia through its CREATOR; a null list written by writeTypedList
        // comes back as null.
        images = in.createTypedArrayList(AlbumMedia.CREATOR);
        folderType = in.readInt();
        extraMediaCount = in.readInt();
    }

    public void addAllImage(List<AlbumMedia> mediaType) {
        if (images == null) {
            images = new ArrayList<>();
        }
        // Throws NullPointerException if the argument list is null; imageNum is not changed.
        images.addAll(mediaType);
    }

    public void addImage(int i, AlbumMedia image) {
        if (images == null) {
            images = new ArrayList<>();
        }
        // The index must lie in 0..size or add throws IndexOutOfBoundsException; for example 0
        // puts the item first.
        images.add(i, image);
    }

    public void addImage(int i, List<AlbumMedia> list) {
        if (images == null) {
            images = new ArrayList<>();
        }
        images.addAll(i, list);
    }

    public void addImage(AlbumMedia image) {
        if (images == null) {
            images = new ArrayList<>();
        }
        images.add(image);
    }

    public void addImageNum() {
        imageNum++;
    }

    public Uri buildUri() {
        // Returns null when no first-image uri is set, instead of parsing null.
        return firstImageUri != null ? Uri.parse(firstImageUri) : null;
    }

    public int getExtraMediaCount() {
        return extraMediaCount;
    }

    public String getFirstImagePath() {
        return firstImagePath;
    }

    public String getFirstImageUri() {
        return firstImageUri;
    }

    public int getFolderType() {
        return folderType;
    }

    public int getId() {
        return id;
    }

    public int getImageNum() {
        return imageNum;
    }

    public List<AlbumMedia> getImages() {
        if (images == null) {
            // Gives callers a mutable list to add to, so they do not get null.
            images = new ArrayList<>(1);
        }
        return images;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isPhoneFolder() {
        return folderType == FOLDER_PHONE;
    }

    public void setExtraMediaCount(int extraMediaCount) {
        this.extraMediaCount = extraMediaCount;
    }

    public void setFirstImagePath(String firstImagePath) {
        this.firstImagePath = firstImagePath;
    }

    public void setFirstImageUri(String firstImageUri) {
        this.firstImageUri = firstImageUri;
    }

    public void setFolderType(int folderType) {
        this.folderType = folderType;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImageNum(int imageNum) {
        this.imageNum = imageNum;
    }

    public void setImages(List<AlbumMedia> images) {
        // Keeps a reference to the given list, so later changes by the caller show here; null is
        // accepted.
        this.images = images;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeInt(imageNum);
        dest.writeString(firstImagePath);
        dest.writeString(firstImageUri);
        // The order must match the Parcel constructor: the list goes after the two first-image
        // strings and before folderType.
        dest.writeTypedList(images);
        dest.writeInt(folderType);
        dest.writeInt(extraMediaCount);
    }

    public static final Creator<MediaFolder> CREATOR = new Creator<MediaFolder>() {
        @Override
        public MediaFolder createFromParcel(Parcel in) {
            return new MediaFolder(in);
        }

        @Override
        public MediaFolder[] newArray(int size) {
            return new MediaFolder[size];
        }
    };
}
