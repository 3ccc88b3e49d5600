/*
 * Holds a privacy value, a custom value, and allow and deny id lists, and renders the lists as
 * comma-separated strings for FacebookPrivacy to save.
 */
package com.torvenia.facebook;

import java.util.ArrayList;
import java.util.List;

public class FacebookPrivacyObject {

	private ArrayList<String> mAllowIDs;
	private ArrayList<String> mDenyIDs;
	private String mPrivacyValue;
	private String mCustomValue;
	
	public FacebookPrivacyObject() {
		mAllowIDs = new ArrayList<String>();
		mDenyIDs = new ArrayList<String>();
		mPrivacyValue = null;
		mCustomValue = null;
	}
	
	public void setPrivacyValue(String value) {
		mPrivacyValue = value;
	}
	
	public void setCustomValue(String value) {
		mCustomValue = value;
	}
	
	/**
	 * Skips an id already present, so repeated calls keep one copy of each id in first-seen order.
	 */
	public void setAllow(String friend) {
		if(mAllowIDs.indexOf(friend) == -1) {
			mAllowIDs.add(friend);
		}
	}
	
	/**
	 * Replaces the list with the given contents as they are, duplicates included.
	 */
	public void setAllowList(ArrayList<String> allowList) {
		mAllowIDs.clear();
		mAllowIDs.addAll(allowList);
	}
	
	public void setDeny(String friend) {
		if(mDenyIDs.indexOf(friend) == -1) {
			mDenyIDs.add(friend);
		}
	}
	
	public void setDenyList(ArrayList<String> denyList) {
		mDenyIDs.clear();
		mDenyIDs.addAll(denyList);
	}
	
	public String getPrivacyValue() {
		return mPrivacyValue;
	}
	
	public String getCustomValue() {
		return mCustomValue;
	}
	
	/**
	 * Gives null for an empty list, and otherwise the ids joined by commas: [11, 22] becomes
	 * "11,22".
	 */
	public String getFriendsAllowList() {
		return mAllowIDs.size() > 0 ? join(mAllowIDs) : null;
	}
	
	public String getFriendsDenyList() {
		return mDenyIDs.size() > 0 ? join(mDenyIDs) : null;
	}
	
	/**
	 * Returns the live list, so changes made by the caller alter this object.
	 */
	public ArrayList<String> getArrayListAllowList() {
		return mAllowIDs;
	}
	
	public ArrayList<String> getArrayListDenyList() {
		return mDenyIDs;
	}
	
	private String join(List<String> array){
        StringBuilder builder = new StringBuilder();
        for(String word : array) {
            if(builder.length() > 0) {
            	builder.append(",");
            }
            builder.append(word);
        }
        return builder.toString();
    }
}
