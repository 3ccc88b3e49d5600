/*
 * Holds one photo to upload (an int id, a file path, a caption and tags) and implements Parcelable
 * so that lists of it can travel in intent extras, such as the "data" list passed between
 * activities and the upload service.
 */
package com.torvenia.iloaderlite;

import android.os.Parcel;
import android.os.Parcelable;

public class UploadPhotoItem implements Parcelable {
	private String photo_path, photo_caption, photo_tags;
	private int photo_id;

	public UploadPhotoItem(int id, String filename, String caption, String tags) {
		photo_id = id;
		photo_path = filename;
		photo_caption = caption;
		photo_tags = tags;
	}

	public UploadPhotoItem(Parcel in) {
		readFromParcel(in);
	}

	public int getPhotoId() {
		return photo_id;
	}

	public String getFilename() {
		return photo_path;
	}

	public String getPhotoCaption() {
		return photo_caption;
	}

	public String getPhotoTags() {
		return photo_tags;
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public UploadPhotoItem createFromParcel(Parcel in) {
			return new UploadPhotoItem(in);
		}

		public UploadPhotoItem[] newArray(int size) {
			return new UploadPhotoItem[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeToParcel and readFromParcel must keep the same order: the int id, then path,
		// caption and tags. Any mismatch would shift every field read back.
		dest.writeInt(photo_id);
		dest.writeString(photo_path);
		dest.writeString(photo_caption);
		dest.writeString(photo_tags);
	}

	private void readFromParcel(Parcel in) {
		photo_id = in.readInt();
		photo_path = in.readString();
		photo_caption = in.readString();
		photo_tags = in.readString();
	}
}
