/*
 * Adapts the caller's list of group items to rows. getCount follows the list's size, and getView
 * fills the name text and a fixed group icon for each position. The list is held as given, so
 * changes the caller makes to it show up on the next layout.
 */
package com.torvenia.iloaderlite;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvenia.facebook.FacebookGroupItem;

import java.util.ArrayList;

/**
 * Shows each group's name beside the group icon, in the group list row layout.
 */
public class GroupListAdapter extends BaseAdapter {

	private ArrayList<FacebookGroupItem> mGroupItems;
	private LayoutInflater mInflater;

	public GroupListAdapter(Activity a, ArrayList<FacebookGroupItem> groupItem) {
		mGroupItems = groupItem;
		mInflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return mGroupItems.size();
	}

	public Object getItem(int position) {
		// Returns the position, not the group item; Groups looks the item up in its own list by
		// position.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// Recycled rows are reused as they are and only their text and icon are reset, so any view
		// a row binds must be set here every time.
		if (convertView == null)
			vi = mInflater.inflate(R.layout.dialog_upload_groups_list_items, null);

		((TextView) vi.findViewById(R.id.textview_group_name)).setText(mGroupItems.get(position).getGroupName());
		((ImageView) vi.findViewById(R.id.imageview_group_thumbnail)).setImageResource(R.drawable.group_icon);
		return vi;
	}
}
