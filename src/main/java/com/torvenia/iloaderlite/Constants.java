/*
 * Holds the codes, keys, paths, query text and limits shared across the app. Most members are
 * compile-time constants. APP_SD_PATH is instead computed from external storage when the class
 * loads, and the four video upload limits are mutable statics. FQL_QUERY_DATA names the result
 * sets that JsonParser picks out of a response, and LITE_MAX_PHOTOS feeds the Alerts limit
 * message.
 */
package com.torvenia.iloaderlite;

import android.os.Environment;

import java.io.File;

public final class Constants {
	public static final int UPLOAD_PHOTO					= 0;
	public static final int UPLOAD_VIDEO					= 1;

	public static final int UPLOAD_LOCATION_PROFILE			= 0;
	public static final int UPLOAD_LOCATION_FAN_PAGE 		= 1;
	public static final int UPLOAD_LOCATION_FRIEND_WALL		= 2;
	public static final int UPLOAD_LOCATION_GROUP			= 3;
	
	public static final int ALBUM_TYPE_USER					= 0;
	public static final int ALBUM_TYPE_PAGES				= 1;
	
	public static final String API_KEY              		= "YOUR_FACEBOOK_APP_ID";
	public static final String APP_SECRET           		= "YOUR_FACEBOOK_APP_SECRET";
	public static final String APP_ID               		= "YOUR_FACEBOOK_APP_ID";
	public static final String APP_NAME						= "iLoader Lite";
	public static final int BUILD_TARGET_ANDROID			= 0;
	public static final int BUILD_TARGET_AMAZON				= 1;
	/**
	 * Ends with a separator, so file names can be appended directly. It names the directory
	 * JsonParser.writeToFile writes json.txt into, taken as the storage directory was at class
	 * load.
	 */
	public static final String APP_SD_PATH					= Environment.getExternalStorageDirectory() + File.separator + APP_NAME + File.separator;

	public static final String REST_API_URL					= "https://api.facebook.com/";
	public static final String VIDEO_API_URL        		= "http://api-video.facebook.com/restserver.php";
	/**
	 * Ends with a slash, so callers append an id and path directly, as JsonParser does for picture
	 * URLs.
	 */
	public static final String GRAPH_API_URL				= "https://graph.facebook.com/";

	public static final String PREFS_NAME                   = "iLoader";

	public static final String BROADCAST_DATA_CHANGED		= "com.torvenia.iloaderlite.intent.action.DATA";
	public static final String BROADCAST_UPLOAD				= "com.torvenia.iloaderlite.intent.action.UPLOAD";
	public static final String BROADCAST_UPLOAD_INITIALIZE	= "com.torvenia.iloaderlite.intent.action.UPLOAD_INITIALIZE";
	public static final String BROADCAST_UPLOAD_COMPLETE	= "com.torvenia.iloaderlite.intent.action.UPLOAD_COMPLETE";
	public static final String BROADCAST_UPLOAD_CANCEL		= "com.torvenia.iloaderlite.intent.action.UPLOAD_CANCEL";
	/** Held by the sender and the receivers of UPLOAD_COMPLETE; the manifest declares it at signature level. */
	public static final String BROADCAST_PERMISSION			= "com.torvenia.iloaderlite.permission.UPLOAD";
	
	public static final int THUMBNAIL_GRID					= 70;
	public static final int THUMBNAIL_LIST					= 50;
	public static final int THUMBNAIL_LIST_SMALL			= 40;

	public static final String DEFAULT_ALBUM_NAME			= "iLoader Photos";
	public static final int IMAGE_PICKER_DEFAULT			= 0;
	public static final int IMAGE_PICKER_CUSTOM				= 1;
	
	public static final String BASE64_PUBLIC_KEY			= "YOUR_BASE64_PUBLIC_KEY";
	
	public static final String API_KEY_BIT_LY				= "YOUR_BITLY_API_KEY";
	public static final String API_KEY_AVIARY				= "YOUR_AVIARY_API_KEY";
	
	public static final int PHOTO_QUALITY_BEST				= 0;
	public static final int PHOTO_QUALITY_HIGH				= 1;
	public static final int PHOTO_QUALITY_NORMAL			= 2;
	public static final int PHOTO_QUALITY_LOW				= 3;

	/**
	 * Not final: these can be reassigned at run time and hold 0 until they are.
	 */
	public static int VERIFIED_VIDEO_UPLOAD_SIZE			= 0;
	public static int VERIFIED_VIDEO_UPLOAD_LENGTH			= 0;
	
	public static int NON_VERIFIED_VIDEO_UPLOAD_SIZE		= 0;
	public static int NON_VERIFIED_VIDEO_UPLOAD_LENGTH		= 0;
	
	/**
	 * A JSON object of six named queries. JsonParser matches the names of returned result sets
	 * against these keys: contains for "friends" and "groups", exact equality for "albums" and
	 * "pages_albums". Renaming a key therefore needs the matching change there.
	 */
	public static final String FQL_QUERY_DATA				= "{\"account\":\"SELECT uid,name,verified FROM user WHERE uid=me()\"," +
															   "\"friends\":\"SELECT name,uid FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1=me())\", " +
															   "\"pages\":\"SELECT page_id,name,type,fan_count FROM page WHERE page_id IN (SELECT page_id FROM page_admin WHERE uid=me())\", " +
															   "\"pages_albums\":\"SELECT aid,object_id,name,description,location,link,size,created,modified_major,owner FROM album WHERE owner IN(SELECT page_id FROM page_admin WHERE uid=me())\", " +
															   "\"groups\":\"SELECT name,gid FROM group WHERE gid IN (SELECT gid FROM group_member WHERE uid=me())\", " +
															   "\"albums\":\"SELECT aid,object_id,name,description,location,link,size,created,modified_major,owner FROM album WHERE owner=me()\"}";

	public static final String JSON_FILE_ACCOUNTS			= "accounts.json";
	public static final String JSON_FILE_PAGES				= "pages.json";
	public static final String JSON_FILE_FEEDS				= "feeds.json";
	public static final String JSON_FILE_DATA				= "data.json";
	public static final String JSON_FILE_USER_VIDEOS		= "user_videos.json";
	public static final String JSON_FILE_TAGGED_VIDEOS		= "tagged_videos.json";
	/**
	 * SimpleDateFormat patterns: kk is hour of day from 1 to 24, and Z is a numeric offset such as
	 * -0700. The short form is month, day and four-digit year.
	 */
	public static final String FACEBOOK_LONG_DATE_FORMAT	= "yyyy-MM-dd'T'kk:mm:ssZ";
	public static final String FACEBOOK_SHORT_DATE_FORMAT	= "MM/dd/yyyy";
	
	/**
	 * Ten menu ids, 0 through 9, each distinct.
	 */
	public static final int MENU_WATCH_TUTORIAL				= 0;
	public static final int MENU_FAQ_SUPPORT				= 1;
	public static final int MENU_SHARE						= 2;
	public static final int MENU_REVIEW						= 3;
	public static final int MENU_FOLLOW						= 4;
	public static final int MENU_EMAIL						= 5;
	public static final int MENU_BUY						= 6;
	public static final int MENU_ABOUT						= 7;
	public static final int MENU_CLEAR_CACHE				= 8;
	public static final int MENU_GET_MORE_APPS				= 9;
	
	/**
	 * The 27 request codes take each value from 0 to 26 exactly once, so a new code needs an
	 * unused value to stay distinguishable.
	 */
	public static final int REQUEST_FACEBOOK_LOGIN			= 1;
	public static final int REQUEST_FACEBOOK_LOGIN_SUCCESS	= 0;
	public static final int REQUEST_PICK_PHOTO				= 2;
	public static final int REQUEST_PICK_VIDEO				= 3;
	public static final int REQUEST_TAKE_PHOTO				= 4;
	public static final int REQUEST_TAKE_VIDEO				= 5;
	public static final int REQUEST_ADD_PHOTOS				= 6;
	public static final int REQUEST_PICK_CAMERA				= 7;
	public static final int REQUEST_EDIT_PHOTO				= 8;
	public static final int REQUEST_EDIT_VIDEO				= 9;
	public static final int REQUEST_QUICK_UPLOAD			= 10;
	public static final int REQUEST_CREATE_ALBUM			= 11;
	public static final int REQUEST_LIST_VIDEOS				= 12;
	public static final int REQUEST_PHOTO_ADD_TAGS			= 13;
	public static final int REQUEST_SELECT_FRIEND			= 14;
	public static final int REQUEST_PHOTO_SHARE				= 15;
	public static final int REQUEST_PICK_PHOTO_MULTIPLE		= 16;
	public static final int REQUEST_PICK_ALBUM				= 17;
	public static final int REQUEST_SHOW_FRIEND_ALBUMS		= 18;
	public static final int REQUEST_ROTATE_PHOTO			= 19;
	public static final int REQUEST_PHOTO_ADD_TAG			= 20;
	public static final int REQUEST_EDIT_VIDEO_CUSTOM_PRIVACY	= 21;
	public static final int REQUEST_CHANGE_SETTINGS			= 22;
	public static final int REQUEST_REMINDER				= 23;
	public static final int REQUEST_LOCATION_PROFILE		= 24;
	public static final int REQUEST_LOCATION_GROUP			= 25;
	public static final int REQUEST_LOCATION_PAGE			= 26;
	
	public static final int RESULT_FROM_CAMERA				= 15;
	public static final int RESULT_FROM_GALLERY				= 16;
	
	public static final int VERSION_LITE					= 0;
	public static final int VERSION_NORMAL					= 1;
	
	/**
	 * The photo limit appears in the Alerts.showQueueLimit message. That message shows a literal 1
	 * for video rather than LITE_MAX_VIDEOS, so changing the video limit here leaves its text
	 * unchanged.
	 */
	public static final int LITE_MAX_PHOTOS					= 3;
	public static final int LITE_MAX_VIDEOS					= 1;
}
