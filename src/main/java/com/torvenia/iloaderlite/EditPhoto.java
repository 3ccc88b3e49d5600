/*
 * Shows one stored photo full screen so the user can zoom, tag friends on it, change its caption,
 * run it through the photo editor, save an edited copy to the device gallery, go back to the photo
 * it opened with, or delete it. onCreate loads the photo's path, caption and tag JSON from the
 * Database by the photo_id extra, then wires the zoom view, the caption dialog and a slide-up
 * action panel. Tagging is a round trip: a press on the image reaches the viewer, the viewer calls
 * addTag, which opens the Friends screen, and onActivityResult adds the chosen tag and writes the
 * whole tag list back. Editing also returns through onActivityResult, and image_path with
 * photo_edited carry the current file between the edit, save and revert buttons.
 */
package com.torvenia.iloaderlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.FeatherActivity;
import com.flurry.android.FlurryAgent;
import com.mopub.mobileads.MoPubView;
import com.torvenia.photo.tag.CoordinateListener;
import com.torvenia.photo.tag.ImageZoomView;
import com.torvenia.photo.tag.LongPressZoomListener;
import com.torvenia.photo.tag.TagListener;
import com.torvenia.photo.util.DynamicZoomControl;

import java.io.File;

public class EditPhoto extends Activity {

	/**
	 * The zoom control owns the zoom state that the long-press listener changes and the image
	 * viewer observes.
	 */
	private DynamicZoomControl mZoomControl;
	private LongPressZoomListener mZoomListener;
	private ImageZoomView mImageViewer;

	private TextView titlebar_clickable;
	private ImageButton btnAction1, btnAction4;

	private Button action_button1, action_button2, action_button3,
			action_button4, action_button5;
	private LinearLayout mActionPanel;

	private Database mDatabase;

	private long photo_id;
	/**
	 * image_path is the file now shown and stored for this photo; image_path_original keeps the
	 * path read at open so Back to Original can return to it.
	 */
	private String image_path, image_path_original, image_caption;
	/**
	 * Only passed on to the Friends screen when a tag is added.
	 */
	private String access_token = null;

	private Animation mSlideUp, mSlideDown;

	private MoPubView mMopubView;
	
	/**
	 * True from a successful editor result until a successful save or a revert; Save to Gallery
	 * does nothing while it is false.
	 */
	private boolean photo_edited = false;

	private SoundEffects mSoundEffect;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the lite layout holds the ad banner, so mMopubView stays null in the full version.
		if (Utils.IS_FULL_VERSION(this)) {
			setContentView(R.layout.dialog_photo_edit);
		} else {
			setContentView(R.layout.dialog_photo_edit_lite);

			// Load Ad
			mMopubView = (MoPubView) findViewById(R.id.advertising_banner_view);
			mMopubView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID");
			mMopubView.loadAd();
		}

		mSoundEffect = new SoundEffects(EditPhoto.this);
		// The session started here is ended in onDestroy.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

		titlebar_clickable = (TextView) findViewById(R.id.title_text_clickable);
		titlebar_clickable.setVisibility(View.VISIBLE);
		btnAction1 = (ImageButton) findViewById(R.id.button_action_1);
		btnAction4 = (ImageButton) findViewById(R.id.button_action_4);
		btnAction1.setVisibility(View.VISIBLE);
		btnAction4.setVisibility(View.VISIBLE);
		btnAction1.setImageDrawable(getResources().getDrawable(
				R.drawable.small_button_back));
		btnAction4.setImageDrawable(getResources().getDrawable(
				R.drawable.small_button_action));
		// The back button leaves with RESULT_CANCELED; the action button only opens the action
		// panel.
		btnAction1.setOnClickListener(mCancelListener);
		btnAction4.setOnClickListener(mFinishListener);

		mActionPanel = (LinearLayout) findViewById(R.id.layout_action_panel);
		action_button1 = (Button) findViewById(R.id.action_button1);
		action_button2 = (Button) findViewById(R.id.action_button2);
		action_button3 = (Button) findViewById(R.id.action_button3);
		action_button4 = (Button) findViewById(R.id.action_button4);
		action_button5 = (Button) findViewById(R.id.action_button5);

		action_button1.setVisibility(View.VISIBLE);
		action_button2.setVisibility(View.VISIBLE);
		action_button3.setVisibility(View.VISIBLE);
		action_button4.setVisibility(View.VISIBLE);
		action_button5.setVisibility(View.VISIBLE);
		action_button1.setText("Edit Photo");
		action_button2.setText("Save to Gallery");
		action_button3.setText("Back to Original");
		action_button4.setText("Remove This Photo");
		action_button5.setText("Cancel");

		action_button1.setOnClickListener(actionEditListener);
		action_button2.setOnClickListener(actionSaveListener);
		action_button3.setOnClickListener(actionOriginalListener);
		action_button4.setOnClickListener(actionRemoveListener);
		action_button5.setOnClickListener(actionCancelListener);

		mSlideUp = AnimationUtils.loadAnimation(EditPhoto.this,
				R.anim.popup_show);
		mSlideDown = AnimationUtils.loadAnimation(EditPhoto.this,
				R.anim.popup_hide);

		// The panel is hidden only when the slide-down ends, so it stays visible while it animates
		// out; every action button plays this animation.
		mSlideDown.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				mActionPanel.setVisibility(View.GONE);
			}
		});

		// Initialise database
		mDatabase = new Database(this);
		mDatabase.open();

		// Retrieve variables from previous activity
		Bundle b = getIntent().getExtras();
		access_token = b.getString("access_token");
		// photo_id is the key for every Database read and write on this screen.
		photo_id = b.getLong("photo_id");

		Cursor c = mDatabase.getPhotoDetails(photo_id);
		startManagingCursor(c);
		c.moveToFirst();

		image_path = c.getString(c.getColumnIndex("photo_path"));
		// Both fields come from the same column, so at open the current and original paths are
		// equal.
		image_path_original = c.getString(c.getColumnIndex("photo_path"));
		image_caption = c.getString(c.getColumnIndex("photo_caption"));
		final String tags_json = c.getString(c.getColumnIndex("photo_tags"));

		// An empty caption shows the placeholder "Caption" in the title instead of a blank bar.
		if (image_caption.length() > 0) {
			titlebar_clickable.setText(image_caption);
		} else {
			titlebar_clickable.setText("Caption");
		}
		// Closed here, so the activity must no longer requery it when it restarts.
		stopManagingCursor(c);
		c.close();

		titlebar_clickable.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mSoundEffect.playSoft();

				LayoutInflater inflater = (LayoutInflater) getApplicationContext()
						.getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(
						R.layout.dialog_photo_edit_caption,
						(ViewGroup) findViewById(R.id.layout_root));

				final EditText caption_text = (EditText) layout
						.findViewById(R.id.edit_photo_caption);

				// The dialog starts with the current caption, which may already have been changed
				// earlier in this session.
				caption_text.setText(image_caption);

				AlertDialog.Builder builder = new AlertDialog.Builder(
						EditPhoto.this);
				builder.setView(layout);
				builder.setTitle("Photo Caption");
				builder.setPositiveButton("Done",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								mSoundEffect.playSoft();
								image_caption = caption_text.getText()
										.toString();
								if (image_caption.length() > 0) {
									titlebar_clickable.setText(image_caption);
								} else {
									titlebar_clickable.setText("Caption");
								}
								// The caption is written only on Done; an empty entry is stored as
								// an empty string, and Cancel leaves both field and database
								// unchanged.
								mDatabase.savePhotoDetails(photo_id,
										image_caption);
							}
						})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										mSoundEffect.playSoft();
										dialog.cancel();
									}
								});

				AlertDialog alertDialog = builder.create();
				// The keyboard is asked for only after the dialog is shown, when the caption field
				// is on screen.
				alertDialog
						.setOnShowListener(new DialogInterface.OnShowListener() {
							public void onShow(DialogInterface dialog) {
								InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
								imm.showSoftInput(caption_text,
										InputMethodManager.SHOW_IMPLICIT);
							}
						});
				alertDialog.show();
			}
		});

		// Zoom control and image view
		mZoomControl = new DynamicZoomControl();
		mZoomListener = new LongPressZoomListener(this);
		mZoomListener.setZoomControl(mZoomControl);
		// Press positions are forwarded to the viewer, which decides what lies at that point and
		// calls back the TagListener set below.
		mZoomListener.setOnCoordinateListener(new CoordinateListener() {

			@Override
			public void onTag(float x, float y) {
				mImageViewer.onAddTag(x, y);
			}

			@Override
			public void onRemove(float x, float y) {
				mImageViewer.onRemoveTag(x, y);
			}
		});

		mImageViewer = (ImageZoomView) findViewById(R.id.zoomview);
		mImageViewer.setImage(image_path);
		mImageViewer.setZoomState(mZoomControl.getZoomState());
		mImageViewer.setOnTouchListener(mZoomListener);

		// Loads the tags saved for this photo so existing tags are drawn and can be removed.
		mImageViewer.setJSONTags(tags_json);

		mImageViewer.setAddTagListener(new TagListener() {

			@Override
			public void addTag(float x, float y) {
				mSoundEffect.playSoft();

				Intent newIntent = new Intent(EditPhoto.this, Friends.class);
				Bundle b = new Bundle();
				b.putString("access_token", access_token);
				b.putFloat("x", x);
				b.putFloat("y", y);
				newIntent.putExtras(b);

				// The request code must match the tag branch in onActivityResult. The tap position
				// goes out as "x"/"y" and is expected back in the result.
				startActivityForResult(newIntent, Constants.REQUEST_SELECT_FRIEND);
			}

			@Override
			public void removeTag(final int position, String name) {
				mSoundEffect.playSoft();

				AlertDialog.Builder builder = new AlertDialog.Builder(EditPhoto.this);
				builder.setMessage("Remove " + name + "?")
						.setCancelable(false)
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										mSoundEffect.playSoft();
										// Order matters: drop the tag by its position, serialise
										// the tags that remain, store that JSON, then redraw.
										mImageViewer.removeTag(position);
										String tags = mImageViewer
												.savePhotoTags();
										mDatabase.savePhotoTags(photo_id,
												tags);
										mImageViewer.invalidate();
									}
								}).setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								mSoundEffect.playSoft();
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		// Uses the image set above, so setImage must run before this; resetZoomState then starts
		// the view at the default zoom.
		mZoomControl.setAspectQuotient(mImageViewer.getAspectQuotient());
		resetZoomState();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only OK results are handled, so a cancelled friend pick or editor leaves the tags and
		// the image unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == Constants.REQUEST_SELECT_FRIEND) {
				Bundle extras = data.getExtras();
				// For example, picking a friend whose name is already tagged makes addNewTag
				// return false, so a toast is shown and nothing is saved.
				if (mImageViewer.addNewTag(extras.getString("name"),
						extras.getString("id"), extras.getFloat("x"),
						extras.getFloat("y"))) {
					String tags = mImageViewer.savePhotoTags();
					mDatabase.savePhotoTags(photo_id, tags);

					mImageViewer.invalidate();
				} else {
					Toast.makeText(this,
							"You've already tagged " + extras.getString("name"),
							Toast.LENGTH_SHORT).show();
				}
			}

			// Result of the photo editor launched by actionEditListener.
			if (requestCode == Constants.REQUEST_EDIT_PHOTO) {

				// Return Uri of new filtered image.
				Uri imageUri = data.getData();

				// A result with an empty path is ignored and the current image stays.
				if (imageUri.getPath() != null && imageUri.getPath().length() > 0) {

					// Delete temp file if not jpg format; the photo the screen opened is never a
					// temp file.
					File tempFile = new File(image_path);
					// Example: after one edit image_path is temp file T1; a second edit returns
					// T2, and T1, not the original and with no ".jpg" in its name, is deleted,
					// while a file saved to the gallery has ".jpg" in its name and is kept.
					if (tempFile.exists() && !image_path.equals(image_path_original)
							&& (!tempFile.getName().contains(".jpg"))) {
						tempFile.delete();
					}

					// Update database and display for filtered image
					mDatabase.updatePhotoPath(photo_id, imageUri.getPath());
					mImageViewer.setImage(imageUri.getPath());
					image_path = imageUri.getPath();

					// Makes the edited file eligible for Save to Gallery.
					photo_edited = true;
					
					LogUtils.appendLog("[EditPhoto] - successful");
					FlurryAgent.logEvent("Edit Photo Successful");
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mDatabase.close();
		// Drops the viewer's listener and the zoom observers so neither outlives the screen.
		mImageViewer.setOnClickListener(null);
		mZoomControl.getZoomState().deleteObservers();
		FlurryAgent.onEndSession(this);
		// Mirrors the check in onCreate, where the banner is created only in the lite version.
		if (!Utils.IS_FULL_VERSION(EditPhoto.this) && mMopubView != null) {
			mMopubView.destroy();
		}
	}

	/**
	 * Pan 0.5 on both axes centres the image and zoom 1 shows it whole; notifyObservers pushes the
	 * new state to the viewer.
	 */
	private void resetZoomState() {
		mZoomControl.getZoomState().setPanX(0.5f);
		mZoomControl.getZoomState().setPanY(0.5f);
		mZoomControl.getZoomState().setZoom(1f);
		mZoomControl.getZoomState().notifyObservers();
	}

	/**
	 * Backs out without saving anything further; captions and tags were already written as they
	 * changed.
	 */
	private View.OnClickListener mCancelListener = new View.OnClickListener() {

		public void onClick(View v) {
			mSoundEffect.playSoft();
			setResult(RESULT_CANCELED);
			finish();
		}
	};

	private View.OnClickListener mFinishListener = new View.OnClickListener() {

		public void onClick(View arg0) {
			mSoundEffect.playSoft();
			
			// The panel must be visible before the slide-up starts or the animation would not be
			// seen.
			mActionPanel.setVisibility(View.VISIBLE);
			mActionPanel.startAnimation(mSlideUp);
		}
	};

	private View.OnClickListener actionEditListener = new View.OnClickListener() {

		public void onClick(View v) {
			mSoundEffect.playSoft();
			
			mActionPanel.startAnimation(mSlideDown);
			
			Intent newIntent = new Intent(EditPhoto.this,FeatherActivity.class);
			// Sends the current image_path, so a second edit works on the first edit's output
			// rather than the original.
			newIntent.setData(Uri.parse(image_path));
			
			// The editor writes its JPEG, at quality 70, to a new temp name in the app folder on
			// external storage, and the result comes back under REQUEST_EDIT_PHOTO.
			File outputFile = new File( Environment.getExternalStorageDirectory() + "/iLoader Lite/" + Utils.getTempFilename());
			newIntent.putExtra("output",Uri.parse("file://"+outputFile.getAbsolutePath()) );
			newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
			newIntent.putExtra("output-quality", 70);
			
			startActivityForResult(newIntent, Constants.REQUEST_EDIT_PHOTO);
			
			FlurryAgent.logEvent("Edit Photo");
			LogUtils.appendLog("[EditPhoto] - Starting FeatherActivity.class");
		}
	};
	
	private View.OnClickListener actionSaveListener = new View.OnClickListener() {

		public void onClick(View v) {
			mSoundEffect.playSoft();

			mActionPanel.startAnimation(mSlideDown);
			
			// With no pending edit there is nothing to save and only the panel closes.
			if (photo_edited) {
				File tempFile = new File(image_path);
				File saveFile = new File(Environment.getExternalStorageDirectory() + "/iLoader Lite/" + Utils.getTempFilename() + ".jpg");
				// The edited temp file is moved to a new ".jpg" name, which also keeps it from
				// being deleted after a later edit; if the rename fails nothing changes and
				// photo_edited stays true so the user can try again.
				boolean rename = tempFile.renameTo(saveFile);
				if (rename) {
					
					LogUtils.appendLog("[EditPhoto] - Save to Gallery Successful");
					
					image_path = saveFile.getAbsolutePath();
					mDatabase.updatePhotoPath(photo_id, image_path);

					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, "Image");
					// The bucket id is the hash of the full file path, and DATA points the gallery
					// entry at the renamed file.
					values.put(MediaStore.Images.ImageColumns.BUCKET_ID, image_path.hashCode());
					values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, image_path);
					values.put("datetaken", System.currentTimeMillis());
					values.put("mime_type", "image/jpeg");
					values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "Image Edited by iLoader");
					values.put(MediaStore.Images.ImageColumns.DATA, image_path);
					getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

					// Cleared so a second tap does not save the same file again.
					photo_edited = false;
				}
			}
		}
	};
	
	private View.OnClickListener actionOriginalListener = new View.OnClickListener() {

		public void onClick(View v) {
			mSoundEffect.playSoft();

			// Points the viewer, the database and image_path at the path read on open. The photo
			// is no longer edited, so Save to Gallery has nothing to save.
			mImageViewer.setImage(image_path_original);
			mDatabase.updatePhotoPath(photo_id, image_path_original);
			image_path = image_path_original;
			photo_edited = false;
			mActionPanel.startAnimation(mSlideDown);
		}
	};
	
	private View.OnClickListener actionRemoveListener = new View.OnClickListener() {

		public void onClick(View v) {
			mSoundEffect.playSoft();

			mActionPanel.startAnimation(mSlideDown);
			// The photo row is removed and the screen closes without setting a result, which
			// Android reports as RESULT_CANCELED.
			mDatabase.removePhoto(photo_id);
			EditPhoto.this.finish();
		}
	};
	
	private View.OnClickListener actionCancelListener = new View.OnClickListener() {

		public void onClick(View v) {
			mSoundEffect.playSoft();
			
			// Only closes the panel; nothing is changed.
			mActionPanel.startAnimation(mSlideDown);
		}
	};
}
