/*
 * Records where a feature request comes from (banner, detect or auxiliary tool) together with a
 * feature name, menu id and pro flag, and passes it between Android components as a Parcelable.
 * The static factories fill the fields and set type; the from* methods test it. The parcel write
 * and the Parcel constructor must list the fields in the same order.
 */
package com.calvinia.muscle.editor.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class FeatureIntent implements Parcelable {

    /**
     * An object built by the no-arg constructor has type 0, so it reads as a banner until type is
     * set.
     */
    public static final int TYPE_BANNER = 0;
    public static final int TYPE_DETECT = 1;
    public static final int TYPE_AUXILIARY_TOOL = 5;

    public int type;
    public String name;
    /**
     * -1 remains only when no menu id is assigned; every factory overwrites it with the caller's
     * value.
     */
    public int menuId = -1;
    public boolean pro;

    @Deprecated
    public FeatureIntent() {

    }

    public static FeatureIntent auxiliaryToolIntent(String name, int menuId) {
        FeatureIntent intent = new FeatureIntent();
        intent.name = name;
        intent.menuId = menuId;
        intent.type = TYPE_AUXILIARY_TOOL;
        return intent;
    }

    public static FeatureIntent bannerIntent(String name, int menuId, boolean pro) {
        FeatureIntent intent = new FeatureIntent();
        intent.name = name;
        intent.menuId = menuId;
        intent.pro = pro;
        intent.type = TYPE_BANNER;
        return intent;
    }

    public static FeatureIntent detectIntent(String name, int menuId, boolean pro) {
        FeatureIntent intent = new FeatureIntent();
        intent.name = name;
        intent.menuId = menuId;
        intent.pro = pro;
        intent.type = TYPE_DETECT;
        return intent;
    }

    public FeatureIntent copy() {
        FeatureIntent intent = new FeatureIntent();
        intent.type = type;
        intent.name = name;
        intent.menuId = menuId;
        intent.pro = pro;
        return intent;
    }

    public boolean fromAuxiliaryTool() {
        return type == TYPE_AUXILIARY_TOOL;
    }

    public boolean fromBanner() {
        return type == TYPE_BANNER;
    }

    public boolean fromDetect() {
        return type == TYPE_DETECT;
    }

    public int getType() {
        return type;
    }

    public boolean hasName() {
        return !TextUtils.isEmpty(name);
    }


    /**
     * The order here (type, name, menuId, pro) must match the Parcel constructor, or every later
     * read shifts onto the wrong field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeString(this.name);
        dest.writeInt(this.menuId);
        // The boolean travels as one byte, 1 or 0; the reader treats any nonzero byte as true.
        dest.writeByte(this.pro ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    protected FeatureIntent(Parcel in) {
        this.type = in.readInt();
        this.name = in.readString();
        this.menuId = in.readInt();
        this.pro = in.readByte() != 0;
    }

    public static final Creator<FeatureIntent> CREATOR = new Creator<FeatureIntent>() {
        @Override
        public FeatureIntent createFromParcel(Parcel source) {
            return new FeatureIntent(source);
        }

        @Override
        public FeatureIntent[] newArray(int size) {
            return new FeatureIntent[size];
        }
    };

}
