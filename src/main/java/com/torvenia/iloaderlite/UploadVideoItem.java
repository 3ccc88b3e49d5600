/*
 * Holds one queued video's row id, file path, title, description and privacy, and writes and
 * rebuilds them field by field through a Parcel by way of CREATOR.
 */
package com.torvenia.iloaderlite;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable so item lists can travel in Intent extras between activities and the upload service.
 */
public class UploadVideoItem implements Parcelable {
	private String video_path, video_title, video_description, video_privacy;
	private int video_id;

	public UploadVideoItem(int id, String filename, String title, String description, String privacy) {
		video_id = id;
		video_path = filename;
		video_title = title;
		video_description = description;
		video_privacy = privacy;
	}

	/**
	 * Used by CREATOR; it reads the fields from the parcel's current position.
	 */
	public UploadVideoItem(Parcel in) {
		readFromParcel(in);
	}

	public int getVideoId() {
		return video_id;
	}

	public String getFilename() {
		return video_path;
	}

	public String getVideoTitle() {
		return video_title;
	}

	public String getVideoDescription() {
		return video_description;
	}

	public String getVideoPrivacy() {
		return video_privacy;
	}

	/**
	 * The Parcel machinery finds this through its exact public static name. newArray lets typed
	 * arrays of items be rebuilt.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public UploadVideoItem createFromParcel(Parcel in) {
			return new UploadVideoItem(in);
		}

		public UploadVideoItem[] newArray(int size) {
			return new UploadVideoItem[size];
		}
	};

	@Override
	public int describeContents() {
		// Returns 0 because the item holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Any of the strings may be null; writeString and readString carry a null through
		// unchanged.
		dest.writeInt(video_id);
		dest.writeString(video_path);
		dest.writeString(video_title);
		dest.writeString(video_description);
		dest.writeString(video_privacy);
	}

	/**
	 * Fields must be read in the same order writeToParcel writes them.
	 */
	private void readFromParcel(Parcel in) {
		video_id = in.readInt();
		video_path = in.readString();
		video_title = in.readString();
		video_description = in.readString();
		video_privacy = in.readString();
	}
}
