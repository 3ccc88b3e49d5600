/*
 * Holds a settings link's name, description and menu index, which are set once in the constructor
 * and only read after that.
 */
package com.torvenia.iloaderlite;

public class SettingsItem {

	private String mLinkName;
	private String mLinkDescription;
	private int mMenuIndex;
	
	public SettingsItem(String name, String description, int menuIndex) {
		mLinkName = name;
		mLinkDescription = description;
		mMenuIndex = menuIndex;
	}
	
	public String getLinkName() { return mLinkName; }
	public String getLinkDescription() { return mLinkDescription; }
	public int getMenuIndex() { return mMenuIndex; }
}
