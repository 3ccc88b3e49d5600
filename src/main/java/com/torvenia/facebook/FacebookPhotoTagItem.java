/*
 * Holds one photo tag: the tagged user's name and id, the tag point, a drawing point, and an
 * optional clickable rectangle whose four edges start at -1 to mean unset. hasClickableRect
 * reports whether any edge has been given.
 */
package com.torvenia.facebook;

public class FacebookPhotoTagItem {

	private String mUsername;
	private String mUserId;
	private float mTagX;
	private float mTagY;
	private float mDrawX;
	private float mDrawY;
	
	/**
	 * -1 is the unset marker tested by hasClickableRect, so a real edge exactly at -1 reads as
	 * unset.
	 */
	private float mCoordinateLeft = -1;
	private float mCoordinateTop = -1;
	private float mCoordinateRight = -1;
	private float mCoordinateBottom = -1;
	
	/**
	 * Sets only the six given values; the rectangle stays unset until its setters run.
	 */
	public FacebookPhotoTagItem(String username, String userId, float tagX, float tagY, float drawX, float drawY) {
		
		mUsername = username;
		mUserId = userId;
		mTagX = tagX;
		mTagY = tagY;
		mDrawX = drawX;
		mDrawY = drawY;
	}
	
	public String getUsername() {
		return mUsername;
	}
	
	public void setUsername(String username) {
		mUsername = username;
	}
	
	public String getUserId() {
		return mUserId;
	}
	
	public void setUserId(String userId) {
		mUserId = userId;
	}
	
	public float getTagX() {
		return mTagX;
	}
	
	public void setTagX(float tagX) {
		mTagX = tagX;
	}
	
	public float getTagY() {
		return mTagY;
	}
	
	public void setTagY(float tagY) {
		mTagY = tagY;
	}
	
	public float getDrawX() {
		return mDrawX;
	}
	
	public void setDrawX(float drawX) {
		mDrawX = drawX;
	}
	
	public float getDrawY() {
		return mDrawY;
	}
	
	public void setDrawY(float drawY) {
		mDrawY = drawY;
	}
	
	public float getCoordinateLeft() {
		return mCoordinateLeft;
	}
	
	public void setCoordinateLeft(float coordinateLeft) {
		mCoordinateLeft = coordinateLeft;
	}
	
	public float getCoordinateTop() {
		return mCoordinateTop;
	}
	
	public void setCoordinateTop(float coordinateTop) {
		mCoordinateTop = coordinateTop;
	}
	
	public float getCoordinateRight() {
		return mCoordinateRight;
	}
	
	public void setCoordinateRight(float coordinateRight) {
		mCoordinateRight = coordinateRight;
	}
	
	public float getCoordinateBottom() {
		return mCoordinateBottom;
	}
	
	public void setCoordinateBottom(float coordinateBottom) {
		mCoordinateBottom = coordinateBottom;
	}
	
	/**
	 * True as soon as any edge differs from -1: left 10 with the other three at -1 gives true, and
	 * resetting all four to -1 gives false again.
	 */
	public boolean hasClickableRect() {
		if(mCoordinateLeft == -1 && mCoordinateTop == -1 && mCoordinateRight == -1 && mCoordinateBottom == -1) {
			return false;
		} else {
			return true;
		}
	}
	
}
