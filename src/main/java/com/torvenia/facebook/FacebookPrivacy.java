/*
 * Converts a privacy setting between its JSON text and a FacebookPrivacyObject. readPrivacy fills
 * the object from the value, friends, allow and deny keys, and savePrivacy builds the JSON back
 * from the object.
 */
package com.torvenia.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPrivacy {
	
	public final static String mPrivacyCustomDescription[] = {
									"Only friends of friends can see this.",
									"Only friends can see this.",
									"Only I can see this.",
									"Only the people above can see this."
									};
	
	/**
	 * Always returns an object; on null, empty or unparsable text, or with no value key, its value
	 * stays null and its lists stay empty.
	 */
	public FacebookPrivacyObject readPrivacy(String privacyJson) {
		FacebookPrivacyObject privacy = new FacebookPrivacyObject();
		if(privacyJson != null && !privacyJson.equals("")) {
			JSONObject json_obj;
			try {
				json_obj = new JSONObject(privacyJson);
				if(!json_obj.isNull("value")) {
					privacy.setPrivacyValue(json_obj.getString("value"));
					if(json_obj.getString("value").equals("CUSTOM")) {
						if(!json_obj.isNull("friends")) {
							privacy.setCustomValue(json_obj.getString("friends"));
							if(json_obj.getString("friends").equals("SOME_FRIENDS")) {
								if(!json_obj.isNull("allow")) {
									// Allow ids are read only for SOME_FRIENDS, deny ids for any
									// custom friends setting. Splitting "11,22,22" adds 11 and 22
									// once each, since setAllow drops repeats; spaces are not
									// trimmed.
									String allowFriends[] = json_obj.getString("allow").split(",");
									for(String allowId : allowFriends) {
										privacy.setAllow(allowId);
									}
								}								
							}
							if(!json_obj.isNull("deny")) {
								String denyFriends[] = json_obj.getString("deny").split(",");
								for(String denyId : denyFriends) {
									privacy.setDeny(denyId);
								}
							}

						}
					}
				}
							
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		return privacy;
	}
	
	/**
	 * Returns "" for DEFAULT; the value must not be null, because equals is called on it.
	 */
	public String savePrivacy(FacebookPrivacyObject privacy) {
		String privacyJsonString = "";
		if(!privacy.getPrivacyValue().equals("DEFAULT")) {
			JSONObject json_obj = new JSONObject();
			try {
				json_obj.put("value", privacy.getPrivacyValue());
				if(privacy.getPrivacyValue().equals("CUSTOM")) {
					json_obj.put("friends", privacy.getCustomValue());
					json_obj.put("allow", privacy.getFriendsAllowList());
					json_obj.put("deny", privacy.getFriendsDenyList());
				}
				privacyJsonString = json_obj.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return privacyJsonString;
	}
}
