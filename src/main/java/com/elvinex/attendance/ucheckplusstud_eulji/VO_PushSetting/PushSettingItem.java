/*
 * Base push-setting entry whose only state is an int type tag, defaulting to -1, parceled as a
 * single int; subclasses write type first and then their own fields.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.VO_PushSetting;

import android.os.Parcel;
import android.os.Parcelable;

public class PushSettingItem implements Parcelable{
	public int type = -1;
	
	public PushSettingItem(){
		
	}
	
	public PushSettingItem(Parcel in){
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
		type = in.readInt();
	}
	
	/**
	 * Rebuilds base items only; the subclass declares its own CREATOR.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator(){

		@Override
		public PushSettingItem createFromParcel(Parcel source) {
			return new PushSettingItem(source);
		}

		@Override
		public PushSettingItem[] newArray(int size) {
			return new PushSettingItem[size];
		}
		
	};	

}
