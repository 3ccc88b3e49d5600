/*
 * Holds a friend's name, id and thumbnail URL and orders friends by name.
 */
package com.torvenia.facebook;

public class FacebookFriendItem implements Comparable{

	private String mFullname;
	private String mUserId;
	private String mThumbnailUrl;
	
	public FacebookFriendItem(String name, String id, String thumbnail) {
		setName(name);
		setId(id);
		setThumbnail(thumbnail);
	}
	
	public void setName(String name) {
		mFullname = name;
	}
	
	public void setId(String id) {
		mUserId = id;
	}
	
	public void setThumbnail(String thumbnail) {
		mThumbnailUrl = thumbnail;
	}
	
	public String getName() {
		return mFullname;
	}
	
	public String getId() {
		return mUserId;
	}
	
	public String getThumbnail() {
		return mThumbnailUrl;
	}
	
	/**
	 * Casts the argument, so comparing with another type throws ClassCastException; ordering is
	 * case-sensitive String order on names, so "Zoe" sorts before "adam".
	 */
	@Override
	public int compareTo(Object object) {
		FacebookFriendItem friend = (FacebookFriendItem) object;
		return this.mFullname.compareTo(friend.getName());
	}
}
