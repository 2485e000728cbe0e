/*
 * Describes one academic year and term entry (sequence, year, term, display name, current flag)
 * and parcels it without any type field, unlike the list item classes. Three ints are written
 * before two strings, and readFromParcel reads them back in the same order, so the Parcel
 * constructor used by CREATOR rebuilds the same values.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.VO_YearTerm;

import android.os.Parcel;
import android.os.Parcelable;

public class YearTermItem implements Parcelable{
    public int seq;
    public int lectureYear;
    public int lectureTerm;
    public String lectureYearNm;
    public String currentYn;

    public YearTermItem()
    {

    }

    public YearTermItem(Parcel src)
    {
        readFromParcel(src);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(seq);
        dest.writeInt(lectureYear);
        dest.writeInt(lectureTerm);
        dest.writeString(lectureYearNm);
        dest.writeString(currentYn);
    }

    public void readFromParcel(Parcel src) {
        seq = src.readInt();
        lectureYear = src.readInt();
        lectureTerm = src.readInt();
        // These two strings can come back null if null was written, since Parcel.writeString
        // accepts null.
        lectureYearNm= src.readString();
        currentYn= src.readString();
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public YearTermItem createFromParcel(Parcel source) {
            return new YearTermItem(source);
        }

        @Override
        public YearTermItem[] newArray(int size) {
            return new YearTermItem[size];
        }
    };

}
