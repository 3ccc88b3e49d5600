package com.torvenia.iloaderlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
* DBAdapter class for managing the database for iLoader
*/
public class Database {
	
	/* Statistics/info database */
	
	private static final String 	
			TAG = "DBAdapter",				// For debugging purposes
			DATABASE_NAME = "iLoader.db", 	// Name of database
			PHOTO_TABLE = "photos", 		// Photo table name
			VIDEO_TABLE = "videos"; 		// Video table name
	/**
	 * Raising this runs onUpgrade, which drops both tables and every stored row instead of
	 * migrating them.
	 */
	private static final int DATABASE_VERSION = 1;

	/* Database columns for photo table */
	
	public static final String	
			KEY_PHOTO_ID = "_id", 			// Unique ID
			KEY_PHOTO_PATH = "photo_path",
			KEY_PHOTO_CAPTION = "photo_caption",
			KEY_PHOTO_TAGS = "photo_tags";
			      
	/* Database columns for video table */
	
	public static final String	
			KEY_VIDEO_ID = "_id", 			// Unique ID
			KEY_VIDEO_PATH = "video_path",	// Path to video
			KEY_VIDEO_TITLE = "video_title",
			KEY_VIDEO_DESCRIPTION = "video_description",
			KEY_VIDEO_TAGS = "video_tags",
			KEY_VIDEO_LENGTH = "video_length",
			KEY_VIDEO_SIZE = "video_size",
			KEY_VIDEO_PRIVACY = "video_privacy";
			
	/** Table creation statements */
	
	/* Video table creation
	 * Primary/index
	 * Video path
	 * Video title
	 * Video description
	 * Video tags
	 * Video length
	 * Video size
	 * Video privacy
	 */
	private static final String DATABASE_CREATE_VIDEO_TABLE = "create table "+ VIDEO_TABLE + " (" + KEY_VIDEO_ID 
	+ " integer primary key autoincrement, " + KEY_VIDEO_PATH
	+ " text not null, "+ KEY_VIDEO_TITLE
	+ " text not null, "+ KEY_VIDEO_DESCRIPTION
	+ " text not null, "+ KEY_VIDEO_TAGS
	+ " text not null, "+ KEY_VIDEO_LENGTH
	+ " text not null, "+ KEY_VIDEO_SIZE
	+ " text not null, "+ KEY_VIDEO_PRIVACY
	+ " text not null);";
	
	/* Photo table creation
	 * Primary/index
	 * Path to photo
	 * Caption
	 * Tags
	 */
	private static final String DATABASE_CREATE_PHOTO_TABLE = "create table photos ("
	+ "_id integer primary key autoincrement, photo_path text not null, "
	+ "photo_caption text not null, "
	+ "photo_tags text not null);";
		
	private final Context context; 

	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;

	/**
	 * The constructor does not open the database. open() must be called before any query or write,
	 * because db stays null until then.
	 */
	public Database(Context ctx) 
	{
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}
		        
	private static class DatabaseHelper extends SQLiteOpenHelper 
	{
		DatabaseHelper(Context context) 
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			/* Create all database tables */
			db.execSQL(DATABASE_CREATE_PHOTO_TABLE);
			db.execSQL(DATABASE_CREATE_VIDEO_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			Log.w(TAG, "Upgrading database from version " + oldVersion 
					+ " to " 
					+ newVersion + ", which will destroy all old data");
			
			// Both tables are dropped and recreated empty, so any upgrade loses all photos and
			// videos.
			db.execSQL("DROP TABLE IF EXISTS " + PHOTO_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + VIDEO_TABLE);
			onCreate(db);
		}
	}    
	    
	/**
	 * Opens the database. 
	 * @return this (self reference, allowing this to be chained in an initialization call)
	 * @throws SQLException if the database could be neither opened or created
	*/
	
	public Database open() throws SQLException 
	{ 
		// The first call may create the file and run onCreate. It throws SQLException when the
		// database can be neither opened nor created.
		db = DBHelper.getWritableDatabase();
		return this; 
	}
	    
	/** Closes the database. */
	public void close() 
	{ 
		// Closing the helper also closes db. Call open() again before further use.
		DBHelper.close(); 
	}	   	    

	public void delete() {
		// A where clause of "1" matches every row, and delete then returns the number of rows
		// removed.
		db.delete(PHOTO_TABLE, "1", null);
		db.delete(VIDEO_TABLE, "1", null);
	}
	    
	//---insert a photo into the database---
	public long addPhoto(String path, String caption, String photoTags) 
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_PHOTO_PATH, path);
		initialValues.put(KEY_PHOTO_CAPTION, caption);
		initialValues.put(KEY_PHOTO_TAGS, photoTags);
		// Returns the new row id, or -1 on failure. Every column is declared not null, so a null
		// argument makes the insert fail.
		return db.insert(PHOTO_TABLE, null, initialValues);
	}
		
	/**
	 * Insert a video into the database
	 * @param videoPrivacy privacy of the video
	 * @return ID of the added video
	 */
	public long addVideo(String path, String videoTitle, String videoDescription, String videoTags, String videoLength, String videoSize, String videoPrivacy) 
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_VIDEO_PATH, path);
		initialValues.put(KEY_VIDEO_TITLE, videoTitle);
		initialValues.put(KEY_VIDEO_DESCRIPTION, videoDescription);
		initialValues.put(KEY_VIDEO_TAGS, videoTags);
		initialValues.put(KEY_VIDEO_LENGTH, videoLength);
		initialValues.put(KEY_VIDEO_SIZE, videoSize);
		initialValues.put(KEY_VIDEO_PRIVACY, videoPrivacy);
		
		// Returns the new row id, or -1 if any of the seven not-null values is null.
		return db.insert(VIDEO_TABLE, null, initialValues);
	}

	/**
	 * Deletes a photo from the database
	 */
	public boolean removePhoto(long rowId) 
	{
		// rowId is a long, so concatenating it yields a plain number. The result is true only when
		// at least one row was deleted.
		return db.delete(PHOTO_TABLE, KEY_PHOTO_ID + "=" + rowId, null) > 0;
	}

	/**
	 * Deletes a video from the database
	 */
	public boolean removeVideo(long rowId)
	{
		return db.delete(VIDEO_TABLE, KEY_VIDEO_ID + "=" + rowId, null) > 0;
	}
	
	public void removeAllPhotos() {
		db.delete(PHOTO_TABLE, "1", null);
	}
	
	public void removeAllVideos() {
		db.delete(VIDEO_TABLE, "1", null);
	}
	
	//---retrieves all the photos---
	public Cursor getAllPhotos() throws SQLException 
	{
		return db.query(PHOTO_TABLE, 
	                       new String[] {  KEY_PHOTO_ID,
							 					KEY_PHOTO_PATH,
							 					KEY_PHOTO_CAPTION, 
							 					KEY_PHOTO_TAGS }, null, null, null, null, null);
	}
	
	/**
	 * Get all the videos 
	 * @throws SQLException
	 */
	public Cursor getAllVideos() throws SQLException 
	{
		return db.query(VIDEO_TABLE, 
	                        new String[] {  KEY_VIDEO_ID,
							 					KEY_VIDEO_PATH,
							 					KEY_VIDEO_TITLE, 
							 					KEY_VIDEO_DESCRIPTION,
							 					KEY_VIDEO_TAGS,
							 					KEY_VIDEO_LENGTH,
							 					KEY_VIDEO_SIZE,
							 					KEY_VIDEO_PRIVACY }, null, null, null, null, null);
	}

	/**
	 * Returns all details of a specific photo
	 * @param rowId the id of the photo
	 */
	public Cursor getPhotoDetails(long rowId) 
	{
		Cursor mCursor = db.query(true, PHOTO_TABLE, new String[] {
								KEY_PHOTO_PATH,
								KEY_PHOTO_CAPTION,
								KEY_PHOTO_TAGS
							},
							KEY_PHOTO_ID + "=\"" + rowId + "\"",
							null, null, null, null, null);
		if (mCursor != null) 
		{
			// If no row matches, the cursor is empty and moveToFirst returns false, so callers
			// must check it before reading columns.
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Returns all details of a specific video
	 * @param rowId the id of the video
	 */
	public Cursor getVideoDetails(long rowId) 
	{
		Cursor mCursor = db.query(true, VIDEO_TABLE, new String[] {
								KEY_VIDEO_PATH,
								KEY_VIDEO_TITLE,
								KEY_VIDEO_DESCRIPTION,
								KEY_VIDEO_TAGS,
								KEY_VIDEO_LENGTH,
								KEY_VIDEO_SIZE,
								KEY_VIDEO_PRIVACY
							},
							KEY_VIDEO_ID + "=\"" + rowId + "\"",
							null, null, null, null, null);
		if (mCursor != null) 
		{
			// As with photos, an unknown rowId gives an empty cursor positioned before any row.
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Update the details of a photo
	 * @param rowId id of photo to edit
	 * @param newCaption new caption
	 */
	public boolean savePhotoDetails(long rowId, String newCaption, String photoTags)
	{
		ContentValues args = new ContentValues();
		args.put(KEY_PHOTO_CAPTION, newCaption);
		args.put(KEY_PHOTO_TAGS, photoTags);
		return db.update(PHOTO_TABLE, args, KEY_PHOTO_ID + "=" + rowId, null) > 0;
	}

	/**
	 * This overload changes only the caption and leaves the tags as they were.
	 */
	public boolean savePhotoDetails(long rowId, String newCaption)
	{
		ContentValues args = new ContentValues();
		args.put(KEY_PHOTO_CAPTION, newCaption);
		return db.update(PHOTO_TABLE, args, KEY_PHOTO_ID + "=" + rowId, null) > 0;
	}

	/**
	 * Update the tags for a photo
	 * @param rowId id of photo to edit
	 * @param newTags new tags
	 */
	public boolean savePhotoTags(long rowId, String newTags)
	{
		// Performs the same update as updatePhotoTags.
		ContentValues args = new ContentValues();
		args.put(KEY_PHOTO_TAGS, newTags);
	   	return db.update(PHOTO_TABLE, args, KEY_PHOTO_ID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Update the details of a video
	 * @param rowId id of video to edit
	 * @param newName new name of video
	 * @param newDescription new description
	 * @param newPrivacy updated privacy options for video
	 * @return true if a row was updated
	 */
	public boolean saveVideoDetails(long rowId, String newName, String newDescription, String newPrivacy)
	{
		ContentValues args = new ContentValues();
		args.put(KEY_VIDEO_TITLE, newName);
		args.put(KEY_VIDEO_DESCRIPTION, newDescription);
		args.put(KEY_VIDEO_PRIVACY, newPrivacy);
		return db.update(VIDEO_TABLE, args, KEY_VIDEO_ID + "=" + rowId, null) > 0;
	}

	/**
	 * Changes only the title. Description and privacy keep their stored values.
	 */
	public boolean saveVideoDetails(long rowId, String newName)
	{
		ContentValues args = new ContentValues();
		args.put(KEY_VIDEO_TITLE, newName);
		return db.update(VIDEO_TABLE, args, KEY_VIDEO_ID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Changes title and description but leaves privacy untouched.
	 */
	public boolean saveVideoDetails(long rowId, String newName, String newDescription)
	{
		ContentValues args = new ContentValues();
		args.put(KEY_VIDEO_TITLE, newName);
		args.put(KEY_VIDEO_DESCRIPTION, newDescription);
		return db.update(VIDEO_TABLE, args, KEY_VIDEO_ID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Update/replace entire tag list in photo details
	 */
	public boolean updatePhotoTags(long rowId, String newTags)
	{
		ContentValues args = new ContentValues();
		args.put(KEY_PHOTO_TAGS, newTags);
		return db.update(PHOTO_TABLE, args, KEY_PHOTO_ID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Get tags of a photo
	 * @param rowId ID of photo
	 * @return Cursor "photo_tags" row
	 */
	public Cursor getPhotoTags(long rowId)
	{
		Cursor mCursor =  db.query(true, PHOTO_TABLE, new String[] {
								KEY_PHOTO_TAGS
							},
							KEY_PHOTO_ID + "=\"" + rowId + "\"",
							null, null, null, null, null);
		if (mCursor != null) {
			// For an unknown rowId the cursor is empty, and reading a column from it fails.
			mCursor.moveToFirst();
		}
		
		return mCursor;
	}
		
	/**
	 * Update the path of a photo in the database
	 * @param rowId ID of photo
	 * @param newPath updated path to image
	 */
	public boolean updatePhotoPath(long rowId, String newPath)
	{
		ContentValues args = new ContentValues();
		args.put(KEY_PHOTO_PATH, newPath);
		return db.update(PHOTO_TABLE, args, KEY_PHOTO_ID + "=" + rowId, null) > 0;
	}
}
