/*
 * Base scan-list entry that carries only an int type tag, defaulting to -1, and round-trips it
 * through an Android Parcel; subclasses write type first and then their own fields.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.VO_BeaconScan;

import android.os.Parcel;
import android.os.Parcelable;

public class BeaconScanItem implements Parcelable{
	public int type = -1;
	
	public BeaconScanItem(){
		
	}
	
	public BeaconScanItem(Parcel in){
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
		// Reads back exactly the single int that writeToParcel writes.
		type = in.readInt();
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator(){

		@Override
		public BeaconScanItem createFromParcel(Parcel source) {
			return new BeaconScanItem(source);
		}

		@Override
		public BeaconScanItem[] newArray(int size) {
			return new BeaconScanItem[size];
		}
		
	};	

}
