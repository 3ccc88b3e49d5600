/*
 * Holds a page's name, id, thumbnail and access token, and flattens them into an Android Parcel so
 * a page can be passed between components and rebuilt by CREATOR.
 */
package com.torvenia.facebook;

import android.os.Parcel;
import android.os.Parcelable;

public class FacebookPageItem implements Parcelable {

	private String mPageName;
	private String mPageId;
	private String mPageThumbnail;
	private String mPageAcessToken;
	
	/**
	 * Leaves all four fields null until the setters run.
	 */
	public FacebookPageItem() {
		
	}
	
	public FacebookPageItem(Parcel parcel) {
		readFromParcel(parcel);
	}
	
	public String getPageName() {
		return mPageName;
	}
	
	public void setPageName(String pageName) {
		mPageName = pageName;
	}
	
	public String getPageId() {
		return mPageId;
	}
	
	public void setPageId(String pageId) {
		mPageId = pageId;
	}
	
	public String getPageThumbnail() {
		return mPageThumbnail;
	}
	
	public void setPageThumbnail(String thumbnail) {
		mPageThumbnail = thumbnail;
	}
	
	public String getPageAccessToken() {
		return mPageAcessToken;
	}
	
	public void setPageAccessToken(String accessToken) {
		mPageAcessToken = accessToken;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Order is name, id, thumbnail, token; readFromParcel reads in the same order, so a new field
	 * must be added at the same place in both.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mPageName);
		dest.writeString(mPageId);
		dest.writeString(mPageThumbnail);
		dest.writeString(mPageAcessToken);
	}
	
	public static final Parcelable.Creator<FacebookPageItem> CREATOR = new Parcelable.Creator<FacebookPageItem>() {

		@Override
		public FacebookPageItem createFromParcel(Parcel parcel) {
			return new FacebookPageItem(parcel);
		}

		@Override
		public FacebookPageItem[] newArray(int size) {
			return new FacebookPageItem[size];
		}

	};
	
	/**
	 * Reads by position; a mismatch with writeToParcel would put, say, the id into the name.
	 */
	private void readFromParcel(Parcel parcel) {
		mPageName = parcel.readString();
		mPageId = parcel.readString();
		mPageThumbnail = parcel.readString();
		mPageAcessToken = parcel.readString();
	}
}
