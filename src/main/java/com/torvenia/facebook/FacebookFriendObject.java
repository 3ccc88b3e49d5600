/*
 * Holds a friend's name, id and thumbnail URL; FacebookFriendInfo sorts lists of these through
 * compareTo.
 */
package com.torvenia.facebook;

public class FacebookFriendObject implements Comparable{

	private String friendFullName;
	private String friendUserId;
	private String friendThumbnail;
	
	public FacebookFriendObject(String name, String id, String thumbnail) {
		setName(name);
		setId(id);
		setThumbnail(thumbnail);
	}
	
	public void setName(String name) {
		friendFullName = name;
	}
	
	public void setId(String newId) {
		friendUserId = newId;
	}
	
	public void setThumbnail(String thumbnail) {
		friendThumbnail = thumbnail;
	}
	
	public String getName() {
		return friendFullName;
	}
	
	public String getId() {
		return friendUserId;
	}
	
	public String getThumbnail() {
		return friendThumbnail;
	}
	
	/**
	 * Casts to FacebookFriendObject, throwing for other types, and compares names in
	 * case-sensitive String order, so "Bo" precedes "al"; a null name here throws.
	 */
	@Override
	public int compareTo(Object object) {
		FacebookFriendObject friend = (FacebookFriendObject) object;
		return this.friendFullName.compareTo(friend.getName());
	}
}
