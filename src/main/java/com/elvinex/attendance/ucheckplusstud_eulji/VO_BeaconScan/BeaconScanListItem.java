/*
 * Beacon scan entry that adds signal, name, address and identifier fields to the inherited type
 * tag and parcels all of them. The parcel layout is type, rssi, localName, macAddress, major,
 * minor, uuid, txPower, and readFromParcel must keep that exact order or every later field gets
 * the wrong value.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.VO_BeaconScan;

import android.os.Parcel;
import android.os.Parcelable;

public class BeaconScanListItem extends BeaconScanItem implements Parcelable{
	public String rssi;
	public String localName;
	public String macAddress;
	public int major;
	public int minor;
	public String uuid;
	public int txPower;
	
	public BeaconScanListItem(){
		
	}
	
	/**
	 * The inherited no-arg constructor runs first, then this class's readFromParcel, which
	 * overwrites the default type of -1 with the parceled value.
	 */
	public BeaconScanListItem(Parcel in){
		readFromParcel(in);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}	
	
	@Override
	public void writeToParcel(Parcel dest, int flags){
		dest.writeInt(type);
		dest.writeString(rssi);
		dest.writeString(localName);
		dest.writeString(macAddress);
		dest.writeInt(major);
		dest.writeInt(minor);
		dest.writeString(uuid);
		dest.writeInt(txPower);
	}
	
	@Override
	public void readFromParcel(Parcel in){
		type = in.readInt();
		rssi = in.readString();
		localName = in.readString();
		macAddress = in.readString();
		major = in.readInt();
		minor = in.readInt();
		uuid = in.readString();
		txPower = in.readInt();
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator(){

		@Override
		public BeaconScanListItem createFromParcel(Parcel source) {
			return new BeaconScanListItem(source);
		}

		@Override
		public BeaconScanListItem[] newArray(int size) {
			return new BeaconScanListItem[size];
		}
		
	};	

}
