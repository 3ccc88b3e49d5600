/*
 * Carries a group id and name, and can be flattened into an Android Parcel and rebuilt from one
 * through CREATOR.
 */
package com.torvenia.facebook;

import android.os.Parcel;
import android.os.Parcelable;

public class FacebookGroupItem implements Parcelable{

	private String mGroupId;
	private String mGroupName;
	
	public FacebookGroupItem() {
		
	}
	
	public FacebookGroupItem(Parcel parcel) {
		readFromParcel(parcel);
	}
	
	public void setGroupId(String groupId) {
		mGroupId = groupId;
	}
	
	public void setGroupName(String groupName) {
		mGroupName = groupName;
	}
	
	public String getGroupId() {
		return mGroupId;
	}
	
	public String getGroupName() {
		return mGroupName;
	}
	
	/**
	 * Zero flags: no file descriptors in the content.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes id then name; readFromParcel must read in this same order or the two values swap.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mGroupId);
		dest.writeString(mGroupName);
	}
	
	/**
	 * Android uses this to rebuild items, and arrays of them, when a parcel is read.
	 */
	public static final Parcelable.Creator<FacebookGroupItem> CREATOR = new Parcelable.Creator<FacebookGroupItem>() {

		@Override
		public FacebookGroupItem createFromParcel(Parcel parcel) {
			return new FacebookGroupItem(parcel);
		}

		@Override
		public FacebookGroupItem[] newArray(int size) {
			return new FacebookGroupItem[size];
		}

	};
	
	private void readFromParcel(Parcel parcel) {
		mGroupId = parcel.readString();
		mGroupName = parcel.readString();
	}
}
