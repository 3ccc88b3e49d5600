/*
 * Keeps friend names and ids in two lists matched by index, rejecting a repeated id.
 */
package com.torvenia.facebook;

import java.util.ArrayList;

public class FacebookPrivacyAllowDeny {

	public ArrayList<String> friendNames = new ArrayList<String>();
	public ArrayList<String> friendIDs = new ArrayList<String>();
	
	/**
	 * Removes the same index from both lists so they stay aligned.
	 */
	public void removeFriend(int position) {
		friendNames.remove(position);
		friendIDs.remove(position);
	}
	
	public boolean addFriend(String friendName, String friendId) {
		boolean added = false;
		if(!friendIDs.contains(friendId)) {
			friendNames.add(friendName);
			friendIDs.add(friendId);
			added = true;
		}
		return added;
	}
	
	public int getCount() {
		return friendNames.size();
	}
}
