/*
 * Shows a list of SettingsItem rows. Each row view is inflated once and its two TextViews are kept
 * in a ViewHolder stored as the view's tag. Recycled views reuse that holder, and only the texts
 * are refilled from the item at the position.
 */
package com.torvenia.iloaderlite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SettingsListAdapter extends BaseAdapter {
	
	private ArrayList<SettingsItem> mSettingsItem;
	/**
	 * Static, so each new adapter replaces the inflater used by every instance.
	 */
	private static LayoutInflater mInflater = null;
	
	public SettingsListAdapter(Context context, ArrayList<SettingsItem> settingsItem) {
		mSettingsItem = settingsItem;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	
	@Override
	public int getCount() {
		return mSettingsItem.size();
	}
	
	@Override
	public Object getItem(int position) {
		// Returns the position itself, boxed as an Integer, not the SettingsItem.
		return position;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder viewHolder;
		// A null convertView means there is no view to recycle, so one is built and tagged;
		// otherwise the tag already holds its holder.
		if (convertView == null) {
			vi = mInflater.inflate(R.layout.dialog_settings_links_item, null);
			viewHolder = new ViewHolder();
			viewHolder.linkName = (TextView) vi.findViewById(R.id.text_link_name);
			viewHolder.linkDescription = (TextView) vi.findViewById(R.id.text_link_description);
			vi.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) vi.getTag();
		}
		
		viewHolder.linkName.setText(mSettingsItem.get(position).getLinkName());
		viewHolder.linkDescription.setText(mSettingsItem.get(position).getLinkDescription());
		
		return vi;
	}
	
	public static class ViewHolder {
		public TextView linkName;
		public TextView linkDescription;
	}
}
