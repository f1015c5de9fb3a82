/*
 * Parcelable holder for one processing input: a name, a path, a free-text remark and an int of bit
 * flags. writeToParcel and the Parcel constructor must read and write the same fields in the same
 * order, an int then three strings, or fields get mixed up when passed between components.
 */
package ai.processor;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class ProcessInput implements Parcelable {

    private int flags;

    public String name;
    public String path;
    public String remark;

    public ProcessInput() {
    }

    /**
     * Flags accumulate by OR and cannot be cleared.
     */
    public void addFlag(int flag) {
        flags |= flag;
    }

    public boolean hasFlag() {
        // Tests only the bit with value 2, whatever flags were added; e.g. after addFlag(3) this
        // is true, after addFlag(1) it is false.
        return (flags & 2) != 0;
    }

    public boolean hasPaths() {
        // Both name and path must be non-empty; remark is not checked.
        return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the field, not the parameter of the same name.
        dest.writeInt(this.flags);
        dest.writeString(this.name);
        dest.writeString(this.path);
        dest.writeString(this.remark);
    }

    protected ProcessInput(Parcel in) {
        this.flags = in.readInt();

        this.name = in.readString();
        this.path = in.readString();
        this.remark = in.readString();
    }

    public static final Parcelable.Creator<ProcessInput> CREATOR = new Parcelable.Creator<ProcessInput>() {
        @Override
        public ProcessInput createFromParcel(Parcel source) {
            return new ProcessInput(source);
        }

        @Override
        public ProcessInput[] newArray(int size) {
            return new ProcessInput[size];
        }
    };
}
