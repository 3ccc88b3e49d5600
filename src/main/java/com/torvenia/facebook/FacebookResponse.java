/*
 * Static helpers that parse one Graph or REST response and pull out a single field. Each one
 * catches JSONException and falls back to a fixed value: null for ids and URLs, 0 for the status
 * code, "Unknown error" for the message and an empty map for the error list. Callers can therefore
 * test the result without handling exceptions. The same fallback also covers the null body that
 * FacebookRequest returns on failure, provided the JSON parser rejects it with a JSONException.
 */
package com.torvenia.facebook;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookResponse {

	public static String getUploadPhotoId(final String json, final boolean restResult) {
		String photo_id = null;

		try {
			JSONObject photoObject = new JSONObject(json);

			// REST upload replies carry the photo id under "pid", Graph replies under "id".
			if (restResult) {
				if (!photoObject.isNull("pid")) {
					photo_id = photoObject.getString("pid");
				}
			} else {
				if (!photoObject.isNull("id")) {
					photo_id = photoObject.getString("id");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return photo_id;
	}

	public static String getAlbumUrl(final String json) {
		String album_url = null;

		try {
			JSONObject albumObject = new JSONObject(json);
			if (!albumObject.isNull("link")) {
				album_url = albumObject.getString("link");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return album_url;
	}

	public static String getPhotoUrl(final String json) {
		String photo_url = null;

		try {
			JSONObject photoObject = new JSONObject(json);
			if (!photoObject.isNull("src_big")) {
				photo_url = photoObject.getString("src_big");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return photo_url;
	}

	public static String getPhotoIdFromObjectId(final String json) {
		String photo_id = null;

		try {
			// Expects a JSON array and reads only its first element. An empty array or a non-array
			// body throws JSONException, and the method returns null.
			JSONObject photoObject = new JSONArray(json).getJSONObject(0);
			if (!photoObject.isNull("pid")) {
				photo_id = photoObject.getString("pid");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return photo_id;
	}

	public static String getAlbumId(final String json) {
		String album_id = null;

		try {
			JSONObject albumObject = new JSONObject(json);
			if (!albumObject.isNull("id")) {
				album_id = albumObject.getString("id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return album_id;
	}

	public static String getUploadVideoId(final String json) {
		String video_id = null;

		try {
			JSONObject videoObject = new JSONObject(json);
			if (!videoObject.isNull("id")) {
				video_id = videoObject.getString("id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return video_id;
	}

	public static int getStatusCode(final String json) {
		// Stays 0 when the body has no "error_code", so 0 means no error was reported.
		int error_code = 0;

		try {
			JSONObject errorObject = new JSONObject(json);
			if (!errorObject.isNull("error_code")) {
				error_code = errorObject.getInt("error_code");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return error_code;
	}

	public static String getErrorMessage(final String json) {
		try {
			JSONObject errorObject = new JSONObject(json);
			if (!errorObject.isNull("error_msg")) {
				return errorObject.getString("error_msg");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returned both when "error_msg" is absent or null and when the body is not a JSON object.
		return "Unknown error";
	}

	public static Map<Integer, String> getErrorList(final String json) {
		Map<Integer, String> error = new HashMap<Integer, String>();

		try {
			JSONObject errorObject = new JSONObject(json);

			if (!errorObject.isNull("error_code")) {
				// Both arguments are evaluated before put runs. If "error_msg" is missing,
				// getString throws and the map stays empty rather than holding a code without a
				// message. The map never holds more than one entry.
				error.put(errorObject.getInt("error_code"), errorObject.getString("error_msg"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return error;
	}
}
