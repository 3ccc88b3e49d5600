/*
 * Turns Facebook query responses into lists of friend, photo tag, album, page and group items, and
 * turns stored tag JSON into a compact tag string. getFriendList, getPhotoAlbums and getGroupList
 * read an array of result sets, each an object with a name and an fql_result_set, and pick sets by
 * that name. loadPhotoTags and getPageList instead read an object whose data member holds the
 * rows. Each parser catches JSONException, so bad input stops parsing but keeps the rows already
 * added.
 */
package com.torvenia.facebook;

import android.os.Environment;

import com.torvenia.iloaderlite.Constants;
import com.torvenia.iloaderlite.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
	private static String TAG = "iLoader";

	/**
	 * Reads every result set whose name contains "friends" and keeps rows that have a name, then
	 * appends the owner and sorts. A named row without a uid throws, which ends the parse but
	 * keeps earlier friends. The owner step still runs because it has its own try. A null response
	 * gives an empty list without the owner.
	 */
	public static ArrayList<FacebookFriendItem> getFriendList(String response, String owner_name, String owner_id, String access_token) {
		ArrayList<FacebookFriendItem> friends = new ArrayList<FacebookFriendItem>();

		if(response != null) {
			try {
				JSONArray json = new JSONArray(response);

				for(int index = 0; index < json.length(); index++) {
					JSONObject root = json.getJSONObject(index);

					if(root.getString("name").contains("friends")) {
						// getString yields the set's text whether fql_result_set holds a nested
						// array or an array encoded as a string, so re-parsing handles both forms.
						JSONArray data = new JSONArray(root.getString("fql_result_set"));

						for(int i = 0; i < data.length(); i++) {
							JSONObject body = data.getJSONObject(i);

							if(!body.isNull("name")) {
								friends.add(new FacebookFriendItem(
										body.getString("name"),
										body.getString("uid"),
										Constants.GRAPH_API_URL + body.getString("uid") + "/picture?type=small&access_token=" + access_token));
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				// Both owner strings must be non-empty. A null one throws NullPointerException,
				// which is caught, so the owner is just left out.
				if(owner_name.length() > 0 && owner_id.length() > 0) {
					friends.add(new FacebookFriendItem(
							owner_name,
							owner_id,
							Constants.GRAPH_API_URL + owner_id + "/picture?type=small&access_token=" + access_token));
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}


		}

		// Sorting comes after the owner is appended, so the owner lands in order among the friends
		// rather than at the end.
		Collections.sort(friends);
		return friends;
	}

	/**
	 * Rows without a name are skipped. A named row must carry id, x, y, drawX and drawY, with the
	 * last four numeric, or the silent catch returns the tags read so far. The doubles are
	 * narrowed to float.
	 */
	public static ArrayList<FacebookPhotoTagItem> loadPhotoTags(String tag_json) {

		ArrayList<FacebookPhotoTagItem> photoTags = new ArrayList<FacebookPhotoTagItem>();

		try {
			if(tag_json != null) {

				JSONObject json = new JSONObject(tag_json);
				JSONArray data = new JSONArray(json.getString("data"));

				for(int i = 0; i < data.length(); i++) {

					JSONObject body = data.getJSONObject(i);

					if(!body.isNull("name"))
						photoTags.add(new FacebookPhotoTagItem(
								body.getString("name"),
								body.getString("id"),
								(float)body.getDouble("x"),
								(float)body.getDouble("y"), 
								(float)body.getDouble("drawX"), 
								(float)body.getDouble("drawY")));
				}
			}
		} catch (JSONException e) {

		}

		return photoTags;
	}

	/**
	 * Returns an empty string rather than "[]" when there are no tags. Otherwise each tag becomes
	 * an object with x and y as quoted strings plus one target field.
	 */
	public static String prepareTags(String tag_json) {
		ArrayList<FacebookPhotoTagItem> photoTags = loadPhotoTags(tag_json);

		String tags = "";
		int photoTagsSize = photoTags.size();

		if(photoTagsSize > 0) {
			tags = "[";
			for(int i = 0; i < photoTagsSize; i++) {
				tags += "{";
				tags += "\"x\": \"" + photoTags.get(i).getTagX() + "\",";
				tags += "\"y\": \"" + photoTags.get(i).getTagY() + "\",";

				// A tag whose id equals its name, ignoring case, is sent as quoted tag_text. Any
				// other tag sends its id unquoted as tag_uid.
				if(!photoTags.get(i).getUserId().equalsIgnoreCase(photoTags.get(i).getUsername())) {
					tags += "\"tag_uid\": " + photoTags.get(i).getUserId();
				} else {
					tags += "\"tag_text\": " + JSONObject.quote(photoTags.get(i).getUsername());
				}
				tags += "}";
				// A comma follows each object but the last. With two tags, i=0 gives 2-0=2 and a
				// comma, and i=1 gives 1 and none.
				if((photoTagsSize-i) > 1) {
					tags += ",";
				}
			}

			tags += "]";
		}

		return tags;
	}

	/**
	 * An upload_location of UPLOAD_LOCATION_PROFILE reads the "albums" set; any other value
	 * reads "pages_albums". Only rows whose owner equals owner are returned.
	 */
	public static ArrayList<FacebookPhotoAlbumItem> getPhotoAlbums(String json_text, int upload_location, String owner, String access_token) {
		ArrayList<FacebookPhotoAlbumItem> photoAlbums = new ArrayList<FacebookPhotoAlbumItem>();

		String json_key;
		if(upload_location == Constants.UPLOAD_LOCATION_PROFILE) {
			json_key = "albums";
		} else {
			json_key = "pages_albums";
		}

		if(json_text != null) {
			try {

				JSONArray json = new JSONArray(json_text);

				for(int index = 0; index < json.length(); index++) {
					JSONObject root = json.getJSONObject(index);

					// An exact match is needed: "pages_albums" contains "albums", so a contains
					// test would merge page albums into the profile set.
					if(root.getString("name").equals(json_key)) {
						JSONArray data = new JSONArray(root.getString("fql_result_set"));

						for(int i = 0; i < data.length(); i++) {
							JSONObject body = data.getJSONObject(i);
							// The album is built before the checks, so an owned row without an aid
							// is still added with no fields set. A row missing owner throws and
							// ends the parse.
							FacebookPhotoAlbumItem album = new FacebookPhotoAlbumItem();


							if(body.getString("owner").equals(owner)) {

								if(!body.isNull("aid")) {

									album.setAlbumId(body.getString("aid"));

									// Only the title stays unset when absent. The other text
									// fields fall back to an empty string and the count falls back
									// to 0.
									if(!body.isNull("name")) album.setAlbumTitle(body.getString("name"));
									if(!body.isNull("created")) album.setAlbumCreatedTime(body.getString("created"));
									else album.setAlbumCreatedTime("");
									if(!body.isNull("location")) album.setAlbumLocation(body.getString("location"));
									else album.setAlbumLocation("");
									if(!body.isNull("description")) album.setAlbumDescription(body.getString("description"));
									else album.setAlbumDescription("");
									if(!body.isNull("modified_major")) {
										album.setAlbumUpdatedTime(body.getString("modified_major"));
										album.setAlbumUpdatedPretty(Utils.getTimeStamp(body.getString("modified_major"),true));
									} else {
										album.setAlbumUpdatedTime("");
										album.setAlbumUpdatedPretty("");
									}
									if(!body.isNull("size")) album.setAlbumPhotoCount(body.getInt("size"));
									else album.setAlbumPhotoCount(0);
									// With no object_id, the thumbnail falls back to the owner's
									// picture and the object id is empty.
									if(!body.isNull("object_id")) {
										album.setAlbumThumbnail(Constants.GRAPH_API_URL + body.getString("object_id") + "/picture?type=small&access_token=" + access_token);
										album.setAlbumObjectId(body.getString("object_id"));
									} else {
										album.setAlbumThumbnail(Constants.GRAPH_API_URL + body.getString("owner") + "/picture?type=small&access_token=" + access_token);
										album.setAlbumObjectId("");
									}
								}

								photoAlbums.add(album);
							}
						}
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return photoAlbums;
	}

	/**
	 * Adds one page per row of the data array, even when name, id or token is absent. The
	 * thumbnail is set only when an id is present.
	 */
	public static ArrayList<FacebookPageItem> getPageList(String json_text, String access_token) {
		ArrayList<FacebookPageItem> userPages = new ArrayList<FacebookPageItem>();

		try {
			if(json_text != null) {
				JSONObject json = new JSONObject(json_text);
				JSONArray data = new JSONArray(json.getString("data"));

				for(int i = 0; i < data.length(); i++) {
					JSONObject body = data.getJSONObject(i);
					FacebookPageItem page = new FacebookPageItem();

					if(!body.isNull("name")) page.setPageName(body.getString("name"));
					if(!body.isNull("id")) {
						page.setPageId(body.getString("id"));
						page.setPageThumbnail(Constants.GRAPH_API_URL + body.getString("id") + "/picture?type=small&access_token=" + access_token);
					}
					if(!body.isNull("access_token")) page.setPageAccessToken(body.getString("access_token"));

					userPages.add(page);
				}
			}
		} catch (JSONException e) {

		}

		return userPages;
	}

	/**
	 * Reads every set whose name contains "groups". Each row becomes a group, with gid and name
	 * set only when present.
	 */
	public static ArrayList<FacebookGroupItem> getGroupList(String json_text) {
		ArrayList<FacebookGroupItem> userGroups = new ArrayList<FacebookGroupItem>();

		try {
			if(json_text != null) {

				JSONArray json = new JSONArray(json_text);

				for(int index = 0; index < json.length(); index++) {
					JSONObject root = json.getJSONObject(index);

					if(root.getString("name").contains("groups")) {
						JSONArray data = new JSONArray(root.getString("fql_result_set"));

						for(int i = 0; i < data.length(); i++) {
							JSONObject body = data.getJSONObject(i);
							FacebookGroupItem group = new FacebookGroupItem();

							if(!body.isNull("gid")) {
								group.setGroupId(body.getString("gid"));
							}
							if(!body.isNull("name")) {
								group.setGroupName(body.getString("name"));
							}

							userGroups.add(group);
						}
					}
				}

			}
		} catch (JSONException e) {

		}

		return userGroups;
	}

	/**
	 * Appends the text and a line break to json.txt in the APP_SD_PATH directory, and the append
	 * flag keeps earlier entries. If that directory is missing, FileWriter throws and the
	 * IOException is only printed.
	 */
	public static void writeToFile(String json) {
		File logFile = new File(Environment.getExternalStorageDirectory() + "/iLoader Lite/json.txt");

		try {
			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
			buf.append(json);
			buf.newLine();
			buf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
