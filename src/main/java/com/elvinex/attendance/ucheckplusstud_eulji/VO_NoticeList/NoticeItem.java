/*
 * Base notice list entry whose only state is an int type tag, defaulting to -1, written to and
 * read back from a Parcel; subclasses write type first so the leading int stays in the same place.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.VO_NoticeList;

import android.os.Parcel;
import android.os.Parcelable;

public class NoticeItem implements Parcelable {
	
	public int type = -1;
	
	public NoticeItem(){
		
	}
	
	public NoticeItem(Parcel in){
		readFromParcel(in);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}	
	
	@Override
	public void writeToParcel(Parcel dest, int flags){
		dest.writeInt(type);
	}
	
	public void readFromParcel(Parcel in){
		// Mirrors writeToParcel, which writes only this one int.
		type = in.readInt();
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator(){

		@Override
		public NoticeItem createFromParcel(Parcel source) {
			return new NoticeItem(source);
		}

		@Override
		public NoticeItem[] newArray(int size) {
			return new NoticeItem[size];
		}
		
	};


	
	
}
