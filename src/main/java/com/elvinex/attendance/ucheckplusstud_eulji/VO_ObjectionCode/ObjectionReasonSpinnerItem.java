/*
 * Pairs a code with its display text for a reason spinner, parceled as two strings, code first and
 * then text. readFromParcel must read them in that same order, since swapping the reads would put
 * the text into the code field.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.VO_ObjectionCode;

import android.os.Parcel;
import android.os.Parcelable;

public class ObjectionReasonSpinnerItem implements Parcelable {
	
	public String objectionReasonCode;
	public String objectionReasonString;
	
	public ObjectionReasonSpinnerItem(){
		
	}
	
	/**
	 * Builds an item directly from a parcel written by writeToParcel; CREATOR uses this path.
	 */
	public ObjectionReasonSpinnerItem(Parcel in){
		readFromParcel(in);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags){
		dest.writeString(objectionReasonCode);
		dest.writeString(objectionReasonString);
	}
	
	public void readFromParcel(Parcel in){
		objectionReasonCode = in.readString();
		objectionReasonString = in.readString();
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator(){

		@Override
		public ObjectionReasonSpinnerItem createFromParcel(Parcel source) {
			return new ObjectionReasonSpinnerItem(source);
		}

		@Override
		public ObjectionReasonSpinnerItem[] newArray(int size) {
			return new ObjectionReasonSpinnerItem[size];
		}
		
	};	
	
}
