package com.torvenia.iloaderlite;

/*
 * This interface is used to implement a custom event when video/photos are deleted
 */

public interface DeletedItemListener {
	/**
	 * Called with the row id of the item that was deleted.
	 */
	public void onDeleted(int rowId);
}
