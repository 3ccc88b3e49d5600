/*
 * Describes an upload destination by numeric id, display name and an optional thumbnail URL that
 * starts as null. Values come in through the constructors, the setters or the public fields
 * directly.
 */
package com.torvenia.iloaderlite;

public class UploadLocationItem {
	
	public int mLocationId;
	public String mLocationName;
	/**
	 * When this is null, UploadLocationListAdapter shows a stock icon chosen by the id instead of
	 * loading an image.
	 */
	public String mThumbnailUrl = null;
	
	/**
	 * Leaves the id at 0 and the name null until the setters are called.
	 */
	public UploadLocationItem() {}
	
	public UploadLocationItem(int locationId, String locationName) {
		this.mLocationId = locationId;
		this.mLocationName = locationName;
	}
	
	public UploadLocationItem(int locationId, String locationName, String thumbnailUrl) {
		this.mLocationId = locationId;
		this.mLocationName = locationName;
		this.mThumbnailUrl = thumbnailUrl;
	}
	
	public void setLocationId(int locationId) {
		this.mLocationId = locationId;
	}
	
	public void setLocationName(String locationName) {
		this.mLocationName = locationName;
	}
	
	public void setThumbnailUrl(String thumbnailUrl) {
		this.mThumbnailUrl = thumbnailUrl;
	}
	
	public int getLocationId() { return mLocationId; }
	public String getLocationName() { return mLocationName; }
	public String getThumbnailUrl() { return mThumbnailUrl; }
}
