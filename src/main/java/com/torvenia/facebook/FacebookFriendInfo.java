/*
 * Parses a JSON array of named query results into friend records, taking rows only from results
 * whose name contains "friends" and only rows with a non-null name. Each row yields an object with
 * a small-picture URL built from its uid and the access token. It also adds entries to parallel
 * name and id lists, which the lookup methods search.
 */
package com.torvenia.facebook;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFriendInfo {

	public ArrayList<String> friendNames = new ArrayList<String>();
	public ArrayList<String> friendIds = new ArrayList<String>();
	public ArrayList<FacebookFriendObject> friends = new ArrayList<FacebookFriendObject>();
	public int friendsCount = 0;
	
	public FacebookFriendInfo(String facebookFriendResponse, String ownerName, String ownerId, String accessToken) {
		if(facebookFriendResponse != null) {
			try {
				JSONArray json = new JSONArray(facebookFriendResponse);
				for (int i = 0; i < json.length(); i++) {
					JSONObject json_obj = json.getJSONObject(i);
					if(json_obj.getString("name").contains("friends")) {
						JSONArray json_array = new JSONArray(json_obj.getString("fql_result_set"));
						for (int j = 0; j < json_array.length(); j++) {
							JSONObject json_friends = json_array.getJSONObject(j);
							if(!json_friends.isNull("name")) {
								// The uid is read before any add, so a row lacking it throws and
								// stops the parse, with earlier rows kept.
								friends.add(new FacebookFriendObject(json_friends.getString("name"), json_friends.getString("uid"), "https://graph.facebook.com/"+json_friends.getString("uid")+"/picture?type=small&access_token="+accessToken));
								friendNames.add(json_friends.getString("name"));
								friendIds.add(json_friends.getString("uid"));
								friendsCount++;
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
			
			try {
				// A null owner name or id is caught and skips the owner, who joins friends and the
				// count but not the name and id lists.
				if(ownerName.length() > 0 && ownerId.length() > 0) {
					friends.add(new FacebookFriendObject(ownerName, ownerId, "https://graph.facebook.com/"+ownerId+"/picture?type=small&access_token="+accessToken));
					friendsCount++;
	            }
			} catch(NullPointerException e) {
				e.printStackTrace();
			}
		}
		// Sorts by name only, leaving friendNames and friendIds in parse order.
		Collections.sort(friends);
	}
	
	public String getFriendIdByName(String friendName) {
		String friendId = null;
		int index = friendNames.indexOf(friendName);
		if(index > -1) {
			friendId = friendIds.get(index);
		}
		return friendId;
		
	}
	
	public String getFriendNameById(String friendId) {
		String friendName = null;
		int index = friendIds.indexOf(friendId);
		if(index > -1) {
			friendName = friendNames.get(index);
		}
		return friendName;
		
	}

}
