/*
 * Base list item for special lectures; its int type is the only value written to and read from a
 * Parcel. SpecialLectureViewingItem extends it and overrides both parcel methods.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.VO_SpecialLecture;

import android.os.Parcel;
import android.os.Parcelable;

public class SpecialLectureItem implements Parcelable{
    /**
     * Defaults to -1, and is the first int written by both this class and
     * SpecialLectureViewingItem.
     */
    public int type = -1;

    public SpecialLectureItem()
    {

    }

    public SpecialLectureItem(Parcel src)
    {
        readFromParcel(src);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
    }

    public void readFromParcel(Parcel src) {
        type = src.readInt();
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public SpecialLectureItem createFromParcel(Parcel source) {
            return new SpecialLectureItem(source);
        }

        @Override
        public SpecialLectureItem[] newArray(int size) {
            return new SpecialLectureItem[size];
        }
    };
}
