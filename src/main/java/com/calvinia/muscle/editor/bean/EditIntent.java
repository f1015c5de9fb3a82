/*
 * Parcelable pair of codes: destination takes a TO_ value and backPage a BACK_ value, with
 * defaults TO_EDIT and BACK_ALBUM.
 */
package com.calvinia.muscle.editor.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 相册返回或是相机前往编辑页面的通用信息描述
 */
public class EditIntent implements Parcelable {

    public static final int TO_EDIT = 0;        // 直接进入编辑
    public static final int TO_ENHANCE = 1;     // 直接进入增强页面
    public static final int TO_FRAME = 2;       // 直接进入边框页面
    public static final int TO_AI_MUSCLE = 3;   // 直接进入 Ai 肌肉照

    public static final int BACK_ALBUM = 100;   // 相机返回相册
    public static final int BACK_MAIN = 101;    // 相机返回 Main

    public int destination = TO_EDIT;

    public int backPage = BACK_ALBUM;

    public EditIntent copy() {
        // Copies only destination; the copy's backPage falls back to BACK_ALBUM.
        return new EditIntent(destination);
    }

    public boolean toEdit() {
        return destination == TO_EDIT;
    }

    public boolean toAIMuscle() {
        return destination == TO_AI_MUSCLE;
    }

    /**
     * Keeps both defaults, TO_EDIT and BACK_ALBUM.
     */
    @Deprecated
    public EditIntent() {
    }

    public EditIntent(int destination) {
        this.destination = destination;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the order the Parcel constructor reads them back.
        dest.writeInt(this.destination);
        dest.writeInt(this.backPage);
    }

    protected EditIntent(Parcel in) {
        this.destination = in.readInt();
        this.backPage = in.readInt();
    }

    public static final Creator<EditIntent> CREATOR = new Creator<EditIntent>() {
        @Override
        public EditIntent createFromParcel(Parcel source) {
            return new EditIntent(source);
        }

        @Override
        public EditIntent[] newArray(int size) {
            return new EditIntent[size];
        }
    };
}
