/*
 * Notice list row that adds a number, read state, kind, title, date and file marker to the
 * inherited type tag and parcels all of them. The parcel layout is type, notify_no, read_yn, then
 * the four strings in declaration order; readFromParcel must mirror writeToParcel exactly or every
 * later field reads the wrong value.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.VO_NoticeList;

import android.os.Parcel;
import android.os.Parcelable;

public class NoticeRowItem extends NoticeItem implements Parcelable{
	
	public int notify_no;
	public int read_yn;
	public String notify_type;
	public String notify_title;
	public String notify_date;
	public String file_yn;
	
	public NoticeRowItem(){
		super();
	}
	
	/**
	 * The inherited no-arg constructor runs first, then this class's readFromParcel fills every
	 * field.
	 */
	public NoticeRowItem(Parcel in){
		readFromParcel(in);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags){
		dest.writeInt(type);
		dest.writeInt(notify_no);
		dest.writeInt(read_yn);
		dest.writeString(notify_type);
		dest.writeString(notify_title);
		dest.writeString(notify_date);
		dest.writeString(file_yn);
	}
	
	@Override
	public void readFromParcel(Parcel in){
		type = in.readInt();
		notify_no = in.readInt();
		read_yn = in.readInt();
		notify_type = in.readString();
		notify_title = in.readString();
		notify_date = in.readString();
		file_yn = in.readString();
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator(){

		@Override
		public NoticeRowItem createFromParcel(Parcel source) {
			return new NoticeRowItem(source);
		}

		@Override
		public NoticeRowItem[] newArray(int size) {
			return new NoticeRowItem[size];
		}
		
	};

}
