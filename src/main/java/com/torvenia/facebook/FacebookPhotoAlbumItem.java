/*
 * Holds one photo album's ids, title, thumbnail, description, location, times and photo count, and
 * flattens them into an Android Parcel so an album can pass between components. Setters fill an
 * item built with the no-argument constructor. CREATOR rebuilds items from a parcel through
 * readFromParcel, which must mirror writeToParcel field for field.
 */
package com.torvenia.facebook;

import android.os.Parcel;
import android.os.Parcelable;

public class FacebookPhotoAlbumItem implements Parcelable {

	private String mAlbumId;
	private String mAlbumObjectId;
	private String mAlbumTitle;
	private String mAlbumThumbnail;
	private String mAlbumDescription;
	private String mAlbumLocation;
	/**
	 * Created and updated times are kept as the strings given, with no parsing;
	 * mAlbumUpdatedPretty is a separate string set by callers.
	 */
	private String mAlbumCreatedTime;
	private String mAlbumUpdatedTime;
	private String mAlbumUpdatedPretty;
	/**
	 * Stays 0 until set, and is the only non-string field.
	 */
	private int mAlbumPhotoCount;
	
	/**
	 * All string fields start null and the count starts at 0.
	 */
	public FacebookPhotoAlbumItem() {
		
	}
	
	public FacebookPhotoAlbumItem(Parcel parcel) {
		readFromParcel(parcel);
	}
	
	public String getAlbumId() {
		return mAlbumId;
	}
	
	public void setAlbumId(String id) {
		mAlbumId = id;
	}
	
	public String getAlbumObjectId() {
		return mAlbumObjectId;
	}
	
	public void setAlbumObjectId(String objectId) {
		mAlbumObjectId = objectId;
	}
	
	public String getAlbumTitle() {
		return mAlbumTitle;
	}
	
	public void setAlbumTitle(String title) {
		mAlbumTitle = title;
	}
	
	public String getAlbumThumbnail() {
		return mAlbumThumbnail;
	}
	
	public void setAlbumThumbnail(String thumbnail) {
		mAlbumThumbnail = thumbnail;
	}
	
	public String getAlbumDescription() {
		return mAlbumDescription;
	}
	
	public void setAlbumDescription(String description) {
		mAlbumDescription = description;
	}
	
	public String getAlbumLocation() {
		return mAlbumLocation;
	}
	
	public void setAlbumLocation(String location) {
		mAlbumLocation = location;
	}
	
	public String getAlbumCreatedTime() {
		return mAlbumCreatedTime;
	}
	
	public void setAlbumCreatedTime(String createdTime) {
		mAlbumCreatedTime = createdTime;
	}
	
	public String getAlbumUpdatedTime() {
		return mAlbumUpdatedTime;
	}
	
	public void setAlbumUpdatedTime(String updatedTime) {
		mAlbumUpdatedTime = updatedTime;
	}
	
	public String getAlbumUpdatedPretty() {
		return mAlbumUpdatedPretty;
	}
	
	public void setAlbumUpdatedPretty(String updatedPretty) {
		mAlbumUpdatedPretty = updatedPretty;
	}
	
	public int getAlbumPhotoCount() {
		return mAlbumPhotoCount;
	}
	
	public void setAlbumPhotoCount(int photoCount) {
		mAlbumPhotoCount = photoCount;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes nine strings, then the count as an int; this sequence is the parcel format.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mAlbumId);
		dest.writeString(mAlbumObjectId);
		dest.writeString(mAlbumTitle);
		dest.writeString(mAlbumThumbnail);
		dest.writeString(mAlbumDescription);
		dest.writeString(mAlbumLocation);
		dest.writeString(mAlbumCreatedTime);
		dest.writeString(mAlbumUpdatedTime);
		dest.writeString(mAlbumUpdatedPretty);
		dest.writeInt(mAlbumPhotoCount);
	}
	
	/**
	 * Android calls createFromParcel to rebuild an album and newArray to size arrays of albums.
	 */
	public static final Parcelable.Creator<FacebookPhotoAlbumItem> CREATOR = new Parcelable.Creator<FacebookPhotoAlbumItem>() {

		@Override
		public FacebookPhotoAlbumItem createFromParcel(Parcel parcel) {
			return new FacebookPhotoAlbumItem(parcel);
		}

		@Override
		public FacebookPhotoAlbumItem[] newArray(int size) {
			return new FacebookPhotoAlbumItem[size];
		}

	};
	
	/**
	 * Reads in exactly the write order: if a field were inserted on one side only, each later
	 * string would shift into the wrong field and the final readInt would read from the wrong
	 * position.
	 */
	private void readFromParcel(Parcel parcel) {
		mAlbumId = parcel.readString();
		mAlbumObjectId = parcel.readString();
		mAlbumTitle = parcel.readString();
		mAlbumThumbnail = parcel.readString();
		mAlbumDescription = parcel.readString();
		mAlbumLocation = parcel.readString();
		mAlbumCreatedTime = parcel.readString();
		mAlbumUpdatedTime = parcel.readString();
		mAlbumUpdatedPretty = parcel.readString();
		mAlbumPhotoCount = parcel.readInt();
	}
}
