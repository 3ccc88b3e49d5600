/*
 * Wraps the message in a one-element array shown with the platform's simple_list_item_1 row. Both
 * enable checks return false, so the ListView treats that row as one that cannot be tapped.
 */
package com.torvenia.iloaderlite;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * A single row showing a message in place of a list that could not be filled. The row cannot be
 * clicked, so no item handler runs against the empty list.
 */
public class ErrorListAdapter extends ArrayAdapter<String> {

	public ErrorListAdapter(Context context, String message) {
		super(context, android.R.layout.simple_list_item_1, new String[] { message });
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}
}
