/*
 * Base list item for the Q&A board that holds only an int type and parcels it as a single int.
 * Subclasses that add fields override readFromParcel and write type ahead of their own fields.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.VO_QnaBoard;

import android.os.Parcel;
import android.os.Parcelable;

public class QnaItem implements Parcelable
{
    /**
     * Starts at -1 until a caller assigns a value.
     */
    public int type = -1;

    public QnaItem()
    {

    }

    public QnaItem(Parcel src)
    {
        readFromParcel(src);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
    }
    public void readFromParcel(Parcel src) {
        type = src.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public QnaItem createFromParcel(Parcel source) {
            return new QnaItem(source);
        }

        @Override
        public QnaItem[] newArray(int size) {
            return new QnaItem[size];
        }
    };
}
