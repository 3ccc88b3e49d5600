package com.torvenia.facebook;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Four parallel lists, where index i in each list describes the same tag. Every add and remove
 * must touch all four lists together.
 */
public class FacebookPhotoTagInfo {

	public ArrayList<String> tagFriendId = new ArrayList<String>();
	public ArrayList<String> tagFriendName = new ArrayList<String>();
	public ArrayList<String> tagX = new ArrayList<String>();
	public ArrayList<String> tagY = new ArrayList<String>();
	public int tagCount = 0;
	
	public void loadTags(String facebookTagResponse) {
		// A null or empty response leaves the existing tags untouched. Otherwise old tags are
		// cleared first, and a parse error keeps only the tags read before it.
		if(facebookTagResponse != null && facebookTagResponse.length() > 0) {
			tagFriendId.clear();
			tagFriendName.clear();
			tagX.clear();
			tagY.clear();
			tagCount = 0;
			JSONObject json_obj;
			try {
				json_obj = new JSONObject(facebookTagResponse);
				JSONArray json_array = new JSONArray(json_obj.getString("data"));
				for (int i = 0; i < json_array.length(); i++) {
					JSONObject json_tags = json_array.getJSONObject(i);
					if(!json_tags.isNull("name")) {
						// All four fields are read before any list grows, so a missing one
						// leaves the lists in step.
						String id = json_tags.getString("id"), name = json_tags.getString("name");
						String x = json_tags.getString("x"), y = json_tags.getString("y");
						tagFriendId.add(id);
						tagFriendName.add(name);
						tagX.add(x);
						tagY.add(y);
						tagCount++;
					}
				}
			} catch (JSONException e) {
			}
		}
	}
	
	/**
	 * An out-of-range position throws on the first remove, before any list changes.
	 */
	public void removeTag(int position) {
		tagFriendId.remove(position);
		tagFriendName.remove(position);
		tagX.remove(position);
		tagY.remove(position);
		tagCount--;
	}
	
	public boolean addTags(String friendId, String friendName, String photoX, String photoY) {
		boolean added = false;
		// Duplicates are detected by id only; a repeated id returns false and nothing is added.
		if(!tagFriendId.contains(friendId)) {
			tagFriendId.add(friendId);
			tagFriendName.add(friendName);
			tagX.add(photoX);
			tagY.add(photoY);
			tagCount++;
			added = true;
		}
		return added;
	}
	
	/**
	 * Returns "" when there are no tags, else {"data": [...]} with every field quoted as a string
	 * (ids and names escaped as JSON strings).
	 */
	public String makeTags() {
		String json_array_string = "";
		if(tagFriendId.size() > 0) {
			json_array_string = "{\"data\": [";
			for (int i = 0; i < tagFriendId.size(); i++) {
				json_array_string += "{";
				json_array_string += "\"id\": "+JSONObject.quote(tagFriendId.get(i))+",";
				json_array_string += "\"name\": "+JSONObject.quote(tagFriendName.get(i))+",";
				json_array_string += "\"x\": \""+tagX.get(i)+"\",";
				json_array_string += "\"y\": \""+tagY.get(i)+"\"";
				json_array_string += "}";
				// size - i > 1 holds for every element but the last: with 3 tags, commas follow i
				// = 0 and 1.
				if(tagFriendId.size()-i > 1) {
					json_array_string += ",";	
				}
			}
			json_array_string += "]}";
		}
		return json_array_string;
	}
	
	/**
	 * True only when the whole string is a whole number, of any length (user ids outgrow an int);
	 * null, empty or non-numeric text gives false.
	 */
	private boolean isInteger(String input) {
		return input != null && input.matches("\\d+");
	}
	
	public String prepareTags() {
		String json_array_string = "";
		if(tagFriendId.size() > 0) {
			json_array_string = "[";
			for (int i = 0; i < tagFriendId.size(); i++) {
				json_array_string += "{";
				json_array_string += "\"x\": \""+tagX.get(i)+"\",";
				json_array_string += "\"y\": \""+tagY.get(i)+"\",";
				// numeric ids are real users, anything else is a free-text tag
				if(isInteger(tagFriendId.get(i))) {
					// The uid is written unquoted, as a JSON number.
					json_array_string += "\"tag_uid\": "+tagFriendId.get(i);
				} else {
					json_array_string += "\"tag_text\": "+JSONObject.quote(tagFriendName.get(i));
				}
				json_array_string += "}";
				if(tagFriendId.size()-i > 1) {
					json_array_string += ",";	
				}
			}
			json_array_string += "]";
		}
		return json_array_string;
	}
}
