/*
 * Reads the user's id, name and verified flag from a multi-query FQL result array, taking rows
 * only from queries whose name contains "account"; later rows overwrite earlier ones. A
 * JSONException stops parsing and keeps whatever was already set. The verified flag selects the
 * limits: 1200 or 120 for length, 1073741824 or 104857600 for size.
 */
package com.torvenia.facebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUserInfo {

	private String user_id = null;
	private String fullname = null;
	private boolean verified = false;

	public FacebookUserInfo(String json) {
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject queryObject = array.getJSONObject(i);
				if (queryObject.getString("name").contains("account")) {
					JSONArray fql = new JSONArray(queryObject.getString("fql_result_set"));
					for (int j = 0; j < fql.length(); j++) {
						JSONObject userObject = fql.getJSONObject(j);

						if (!userObject.isNull("uid")) user_id = userObject.getString("uid");
						if (!userObject.isNull("name")) fullname = userObject.getString("name");
						if (!userObject.isNull("verified")) verified = userObject.getBoolean("verified");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getUserId() {
		return user_id;
	}

	public String getFullname() {
		return fullname;
	}

	public boolean getVerified() {
		return verified;
	}

	public int getVideoLength() {
		return verified ? 20 * 60 : 2 * 60;
	}

	public int getVideoSize() {
		return verified ? 1024 * 1024 * 1024 : 100 * 1024 * 1024;
	}
}
