/*
 * Extends BaseEditMedia with a trim range in microseconds, a duration, a crop rectangle and a file
 * format, and makes them Parcelable. writeToParcel writes the parent's data first and then these
 * five fields. The Parcel constructor, which CREATOR calls, reads them back in the same order.
 */
package com.calvinia.muscle.editor.bean;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class VideoEditMedia extends BaseEditMedia {

    public long startTimeUs;//用于截取的视频开始点
    public long endTimeUs;//用于截取的视频结束点

    public long durationUs;
    public RectF cropRect;

    public String fileFormat;//用于区分媒体格式

    public boolean isMp4() {
        // A null or empty fileFormat counts as mp4; otherwise the match ignores case, so "MP4"
        // gives true and "mov" gives false.
        if (TextUtils.isEmpty(fileFormat)) {
            return true;
        } else {
            return (fileFormat.equalsIgnoreCase("mp4"));
        }
    }

    @Deprecated
    public VideoEditMedia() {
    }

    public VideoEditMedia(String caHashValue, String caEncryptionKey) {
        super(caHashValue, caEncryptionKey);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(this.startTimeUs);
        dest.writeLong(this.endTimeUs);
        dest.writeLong(this.durationUs);
        // These writes must stay in the same order as the reads in VideoEditMedia(Parcel);
        // swapping two of the longs would swap their values without any error.
        dest.writeParcelable(this.cropRect, flags);
        dest.writeString(this.fileFormat);
    }

    protected VideoEditMedia(Parcel in) {
        super(in);
        this.startTimeUs = in.readLong();
        this.endTimeUs = in.readLong();
        this.durationUs = in.readLong();
        // The RectF class loader lets the parceled rectangle be rebuilt; a null cropRect written
        // by writeToParcel comes back as null.
        this.cropRect = in.readParcelable(RectF.class.getClassLoader());
        this.fileFormat = in.readString();
    }

    public static final Parcelable.Creator<VideoEditMedia> CREATOR = new Parcelable.Creator<VideoEditMedia>() {
        @Override
        public VideoEditMedia createFromParcel(Parcel source) {
            return new VideoEditMedia(source);
        }

        @Override
        public VideoEditMedia[] newArray(int size) {
            return new VideoEditMedia[size];
        }
    };
}
