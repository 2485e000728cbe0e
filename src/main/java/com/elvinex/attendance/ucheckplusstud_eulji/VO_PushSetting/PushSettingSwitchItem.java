/*
 * Push-setting row for a switch, holding key, isYn, title and description strings on top of the
 * inherited type tag. The parcel layout is type followed by the four strings in declaration order.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.VO_PushSetting;

import android.os.Parcel;
import android.os.Parcelable;

public class PushSettingSwitchItem extends PushSettingItem implements Parcelable {
	public String key, isYn, titleMsg, descriptionMsg;
	
	public PushSettingSwitchItem() {
		
	}
	
	/**
	 * Calls the inherited no-arg constructor, then this class's readFromParcel, which reads the
	 * fields in the same order writeToParcel writes them.
	 */
	public PushSettingSwitchItem(Parcel in){
		readFromParcel(in);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}	
	
	@Override
	public void writeToParcel(Parcel dest, int flags){
		dest.writeInt(type);
		dest.writeString(key);
		dest.writeString(isYn);
		dest.writeString(titleMsg);
		dest.writeString(descriptionMsg);
	}
	
	@Override
	public void readFromParcel(Parcel in){
		type = in.readInt();
		key = in.readString();
		isYn = in.readString();
		titleMsg = in.readString();
		descriptionMsg = in.readString();
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator(){

		@Override
		public PushSettingSwitchItem createFromParcel(Parcel source) {
			return new PushSettingSwitchItem(source);
		}

		@Override
		public PushSettingSwitchItem[] newArray(int size) {
			return new PushSettingSwitchItem[size];
		}
		
	};

}
