/*
 * Describes one special lecture session (number, times, curriculum, teacher, room, date, lecture
 * type) and parcels it on top of the base type field. writeToParcel emits type, then lecture_no,
 * then seven strings, and readFromParcel consumes them in that exact order. Adding a field
 * therefore means inserting it at the same position in both methods. describeContents is inherited
 * and returns 0.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.VO_SpecialLecture;

import android.os.Parcel;
import android.os.Parcelable;

public class SpecialLectureViewingItem extends SpecialLectureItem implements Parcelable{
    public int lecture_no;
    public String start_time;
    public String end_time;
    public String curriculum_nm;
    public String teacher_nm;
    public String room_nm;
    public String lecture_date;
    public String s_lecture_type;

    public SpecialLectureViewingItem()
    {

    }

    public SpecialLectureViewingItem(Parcel src)
    {
        // Fills every field from the parcel in one pass; the implicit super() leaves type at -1
        // only until readFromParcel overwrites it.
        readFromParcel(src);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeInt(this.lecture_no);
        dest.writeString(this.start_time);
        dest.writeString(this.end_time);
        dest.writeString(this.curriculum_nm);
        dest.writeString(this.teacher_nm);
        dest.writeString(this.room_nm);
        dest.writeString(this.lecture_date);
        dest.writeString(this.s_lecture_type);
    }

    @Override
    public void readFromParcel(Parcel src) {
        // Reordering these reads without the same reorder in writeToParcel would shift every later
        // string into the wrong field.
        this.type = src.readInt();
        this.lecture_no = src.readInt();
        this.start_time = src.readString();
        this.end_time = src.readString();
        this.curriculum_nm = src.readString();
        this.teacher_nm = src.readString();
        this.room_nm = src.readString();
        this.lecture_date = src.readString();
        this.s_lecture_type = src.readString();
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public SpecialLectureViewingItem createFromParcel(Parcel source) {
            return new SpecialLectureViewingItem(source);
        }

        @Override
        public SpecialLectureViewingItem[] newArray(int size) {
            return new SpecialLectureViewingItem[size];
        }
    };
}
