/*
 * Base entry for the university list; its int type is the only value it writes to or reads from a
 * Parcel. UnivItemRegistUnivListItem extends it and overrides both methods to add its own fields.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.VO_UnivList;

import android.os.Parcel;
import android.os.Parcelable;

public class RegistUnivListItem implements Parcelable{
    /**
     * Stays -1 until assigned, and is the first int in every parcel this class or its subclass
     * writes.
     */
    public int type = -1;

    public RegistUnivListItem(){

    }
    public RegistUnivListItem(Parcel src)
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
        public RegistUnivListItem createFromParcel(Parcel source) {
            return new RegistUnivListItem(source);
        }

        @Override
        public RegistUnivListItem[] newArray(int size) {
            return new RegistUnivListItem[size];
        }
    };
}
