/*
 * Uploads one queued photo or video to a profile album, fan page or group with a multipart HTTP
 * POST, and reports each stage by broadcast. The caller builds the task with one of four
 * constructors, and run() branches on upload_type. A photo goes through processImage(), which
 * downsamples the file and JPEG-encodes it into photoArrayBuffer, then hands it to the profile,
 * page or group upload chosen by upload_location. A video goes straight to uploadVideo(). post()
 * and cancel() share httppost and cancelled under the instance lock, so a cancel from another
 * thread reaches the current or the next request.
 */
package com.torvenia.iloaderlite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;

import com.flurry.android.FlurryAgent;
import com.torvenia.facebook.FacebookRequest;
import com.torvenia.facebook.FacebookResponse;
import com.torvenia.facebook.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Runs one photo or video upload. Progress, completion and failure are reported through broadcasts
 * with the UPLOAD action, each tagged with this task's upload_id and upload_type.
 */
public class UploadTask implements Runnable {
	/**
	 * Sends every broadcast and opens the "iLoader" shared preferences.
	 */
	private Context context;
	private String access_token;
	/**
	 * Set only by the photo constructors; the video constructors leave it null.
	 */
	private UploadPhotoItem photo;
	/**
	 * Set only by the video constructors; the photo constructors leave it null.
	 */
	private UploadVideoItem video;
	/**
	 * Echoed in every broadcast so a receiver can match reports to the queued item.
	 */
	private int upload_id;
	private int upload_type;
	/**
	 * Picks the target in processImage() and uploadVideo(): profile, fan page or group.
	 */
	private int upload_location;
	/**
	 * PHOTO_QUALITY_BEST makes the photo uploads send the original file instead of
	 * photoArrayBuffer.
	 */
	private int photo_quality = Constants.PHOTO_QUALITY_HIGH;
	/**
	 * Sent as the "aid" part by uploadPhoto() only.
	 */
	private String album_id;
	/**
	 * Only echoed in the photo completion broadcast.
	 */
	private String album_name;
	/**
	 * Used as the target id in the URL of uploadPhotoPage().
	 */
	private String album_object_id;
	/**
	 * Set only by the video constructor that takes group_id, which copies that id here; read only
	 * by the fan page branch of uploadVideo().
	 */
	private String page_id;
	/**
	 * Target id in the group URLs of uploadPhotoGroup() and uploadVideo().
	 */
	private String group_id;
	/**
	 * Extra delay for the next out-of-memory retry; it grows by 2000 ms with each retry.
	 */
	private int waitTime = 0;
	/**
	 * JPEG bytes written by processImage() and read by the photo uploads, which null it once the
	 * response is read.
	 */
	private byte[] photoArrayBuffer = null;	
	// The request being sent, which cancel() aborts from another thread.
	private HttpPost httppost = null;
	/**
	 * Written by cancel() and read by post() under the same lock; it is never reset, so a
	 * cancelled task stays cancelled.
	 */
	private boolean cancelled = false;
	
	/**
	 * Photo task without a group id; group_id stays null, and uploadPhotoGroup() is the only photo
	 * method that reads it.
	 */
	public UploadTask(Context context, String access_token, UploadPhotoItem photo, int upload_type, int photo_quality,
			String album_object_id, String album_id, String album_name, int upload_location, int upload_id) {

		this.context = context;
		this.access_token = access_token;
		this.photo = photo;
		this.upload_type = upload_type;
		this.upload_location = upload_location;
		this.photo_quality = photo_quality;
		this.album_object_id = album_object_id;
		this.album_id = album_id;
		this.album_name = album_name;
		this.upload_id = upload_id;
	}
	
	/**
	 * Same as the photo constructor above, plus the group id used by uploadPhotoGroup().
	 */
	public UploadTask(Context context, String access_token, UploadPhotoItem photo, int upload_type, int photo_quality,
			String album_object_id, String album_id, String album_name, int upload_location, String group_id, int upload_id) {

		this.context = context;
		this.access_token = access_token;
		this.photo = photo;
		this.upload_type = upload_type;
		this.upload_location = upload_location;
		this.photo_quality = photo_quality;
		this.album_object_id = album_object_id;
		this.album_id = album_id;
		this.album_name = album_name;
		this.group_id = group_id;
		this.upload_id = upload_id;
	}
	
	/**
	 * Video task with page_id and group_id left null, so only the profile branch of uploadVideo()
	 * builds its URL without one; photo_quality keeps its default and is not used for video.
	 */
	public UploadTask(Context context, String access_token,
			UploadVideoItem video, int upload_type, int upload_location, int upload_id) {
		
		this.context = context;
		this.access_token = access_token;
		this.video = video;
		this.upload_type = upload_type;
		this.upload_location = upload_location;
		this.upload_id = upload_id;
	}
	
	public UploadTask(Context context, String access_token,
			UploadVideoItem video, int upload_type, int upload_location, String group_id, int upload_id) {
		
		this.context = context;
		this.access_token = access_token;
		this.video = video;
		this.upload_type = upload_type;
		this.upload_location = upload_location;
		// The one id serves both the fan page and the group URL in uploadVideo().
		this.page_id = group_id;
		this.group_id = group_id;
		this.upload_id = upload_id;
	}
	
	/**
	 * Ends this task's upload: aborting its request unblocks the HTTP I/O it waits on (an interrupt
	 * does not), and a request made after the cancel is aborted before it is sent.
	 */
	public synchronized void cancel() {
		cancelled = true;
		if (httppost != null)
			httppost.abort();
	}

	/** Tells the status screen that this task's item was not uploaded; it stays in the queue. */
	private void sendFailed() {
		Intent intent = new Intent(Constants.BROADCAST_UPLOAD);
		intent.putExtra("upload_type", upload_type);
		intent.putExtra("upload_id", upload_id);
		intent.putExtra("failed", true);
		context.sendBroadcast(intent);
	}

	/**
	 * Creating and publishing the request under the lock that cancel() takes closes the race:
	 * either cancel() sees this request and aborts it, or this method sees cancelled and aborts
	 * the request itself. Each upload calls this once, replacing the field.
	 */
	private synchronized HttpPost post(String url) {
		httppost = new HttpPost(url);
		if (cancelled)
			httppost.abort();
		return httppost;
	}
	
	@Override
	public void run() {
		// An unknown upload_type returns without uploading or broadcasting.
		switch (upload_type) {
			case Constants.UPLOAD_PHOTO:
				processImage();
				break;
			case Constants.UPLOAD_VIDEO:
				uploadVideo(video);
				break;
			default:
				break;
		}
	}
	
	private void processImage() {
		// Longest edge, in pixels, that the downsampling aims for.
		int IMAGE_MAX_SIZE = 720;
		
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// Bounds-only decoding fills outWidth and outHeight without allocating pixels, so
			// measuring the image costs little memory.
			o.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(new File(photo.getFilename()));
			BitmapFactory.decodeStream(in, null, o);
			in.close();
	
			// Find the scale value, starting from a power of 2.
			int scale = 1;
			if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
				// Picks the smallest power of two that brings the longer side to 720 or less. For
				// a 3000x2000 photo: 720/3000 = 0.24, log(0.24)/log(0.5) ≈ 2.06, ceil gives 3, so
				// scale is 8.
				scale = (int)Math.pow(2, Math.ceil((Math.log(IMAGE_MAX_SIZE / 
				   (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5))));
				// When both sides at that scale fall more than 150 px short of 720, the scale
				// drops by 2. For 3000x2000 at scale 8 the sides are 375 and 250, so scale becomes
				// 6, which BitmapFactory rounds down to the power of two 4.
				if ((IMAGE_MAX_SIZE - (o.outWidth / scale)) > 150 && (IMAGE_MAX_SIZE - (o.outHeight / scale)) > 150) {
					scale = scale - 2;
				}
			}
			
			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			// A 16 KB scratch buffer the decoder reuses while decoding.
			o2.inTempStorage = new byte[16 * 1024];
			o2.inSampleSize = scale;
			in = new FileInputStream(new File(photo.getFilename()));
			Bitmap bm = BitmapFactory.decodeStream(in, null, o2);
			in.close();
			// A file that is not an image decodes to null and fails the task, as a missing one does.
			if (bm == null) {
				sendFailed();
				return;
			}
			
			// Compress bitmap
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The JPEG buffer is built for every quality setting but is only sent when
			// photo_quality is not PHOTO_QUALITY_BEST; best quality sends the original file.
			bm.compress(Bitmap.CompressFormat.JPEG, 80, baos);
			// The bitmap is JPEG-encoded at quality 80; photoArrayBuffer holds the result for the
			// upload methods.
			photoArrayBuffer = baos.toByteArray();
			// Frees the pixel memory at once, since only the encoded bytes are needed from here
			// on.
			bm.recycle();
			
			// An unknown location compresses the photo but uploads nothing and sends no broadcast.
			switch (this.upload_location) {
				case Constants.UPLOAD_LOCATION_PROFILE:
					uploadPhoto(photo);
					break;
				case Constants.UPLOAD_LOCATION_FAN_PAGE:
					uploadPhotoPage(photo);
					break;
				case Constants.UPLOAD_LOCATION_GROUP:
					uploadPhotoGroup(photo);
					break;
				default:
					break;
			}
		} catch (IOException e) {
			// A missing or unreadable file fails the task before any upload starts.
			photoArrayBuffer = null;
			sendFailed();
		} catch (OutOfMemoryError e) {
			// An out-of-memory error neither fails the task nor broadcasts; it schedules
			// processImage() again through a Handler on the current thread's Looper. The shown
			// code sets no cap on how many times this happens.
			LogUtils.appendLog("[OutOfMemoryError] - processPhoto");
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					System.gc();
					processImage();
				}
			}, this.waitTime + 2500);
			// Raised after posting, so the delays are 2500, 4500, 6500 ms and so on.
			this.waitTime += 2000;
		}
	}
	
	/**
	 * Uploads to a profile album through the REST photos.upload method with aid, caption and
	 * source parts. On success it adds tags, updates preferences, may delete the local file and
	 * broadcasts completion.
	 */
	@SuppressWarnings("deprecation")
	private void uploadPhoto(final UploadPhotoItem photoItem) {
		
		// Start time for the speed figure; final so the progress listener can read it.
		final long startTime = System.currentTimeMillis();
		
		// Announces the start under a separate action from progress, before any network work.
		Intent initialize_intent = new Intent("com.torvenia.iloaderlite.intent.action.UPLOAD_INITIALIZE");
		initialize_intent.putExtra("initializing", true);
		initialize_intent.putExtra("upload_type", Constants.UPLOAD_PHOTO);
		initialize_intent.putExtra("upload_id", this.upload_id);
		context.sendBroadcast(initialize_intent);

		int contentLength = 0;
		// The declared length matches what goes in the "source" part: the original file size for
		// PHOTO_QUALITY_BEST, otherwise the re-encoded buffer.
		if (this.photo_quality == Constants.PHOTO_QUALITY_BEST) 
			contentLength = (int) new File(photoItem.getFilename()).length();
		else
			contentLength = photoArrayBuffer.length;
						
		HttpClient httpclient = new DefaultHttpClient();
		// post() registers this request so cancel() can abort it; the local variable shadows the
		// field.
		HttpPost httppost = post("https://api.facebook.com/method/photos.upload?format=json&access_token=" + access_token);
		// The entity is given the byte count of the source part computed above.
		MultipartUploadEntity mpEntity = new MultipartUploadEntity(contentLength);

		try {
			mpEntity.addPart("aid", new StringBody(album_id, "text/plain", Charset.forName("UTF-8")));
			mpEntity.addPart("caption", new StringBody(photoItem.getPhotoCaption(), "text/plain", Charset.forName("UTF-8")));
			if (this.photo_quality == Constants.PHOTO_QUALITY_BEST)
				mpEntity.addPart("source", new FileBody(new File(photoItem.getFilename())));
			else {
				InputStreamBody isb = new InputStreamBody(new ByteArrayInputStream(photoArrayBuffer), "source");
				mpEntity.addPart("source", isb);
			}
			
			HttpParams parameters = httpclient.getParams();
			parameters.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			// Connection and socket timeouts of 60 s; a stall past either ends in the catch below
			// and a failed broadcast.
			HttpConnectionParams.setConnectionTimeout(parameters, 60000);
			HttpConnectionParams.setSoTimeout(parameters, 60000);
			
			mpEntity.setUploadListener(new UploadListener() {
				@Override
				public void onProgressChanged(int progress, long size, long transferred) {
					long speed = 0;
					long totalTime = System.currentTimeMillis() - startTime;
					// Speed is transferred over whole elapsed seconds and stays 0 during the first
					// second, so the divisor is at least 1. For example, 1,500,000 after 2,700 ms
					// gives 1,500,000 / 2 = 750,000.
					if ((System.currentTimeMillis() - startTime) >= 1000L)
						speed = transferred / (totalTime / 1000);
					Intent intent = new Intent("com.torvenia.iloaderlite.intent.action.UPLOAD");
					intent.putExtra("upload_type", Constants.UPLOAD_PHOTO);
					intent.putExtra("upload_id", upload_id);
					intent.putExtra("completed", false);
					intent.putExtra("bytes", transferred);
					intent.putExtra("photo_id", photoItem.getPhotoId());
					intent.putExtra("progress", progress);
					intent.putExtra("speed", speed);
					intent.putExtra("size", size);
					context.sendBroadcast(intent);
				}
			});
			
			httppost.setEntity(mpEntity);
			// Blocks until the response arrives; an abort from cancel() makes it throw into the
			// catch below.
			HttpResponse response = httpclient.execute(httppost);
			String responseString = Utils.readHttpResponse(response);
			
			// The encoded bytes are no longer needed once the server has answered.
			photoArrayBuffer = null;
			System.gc();

			String photo_id = FacebookResponse.getUploadPhotoId(responseString, true);
			String album_url = FacebookResponse.getAlbumUrl(responseString);
			String photo_url = FacebookResponse.getPhotoUrl(responseString);
			// A null photo id from the response counts as failure and takes the else branch.
			if (photo_id != null) {
				// Tags go in a separate request only after a successful upload; its result is not
				// checked, so it never changes the outcome.
				String photo_tags = JsonParser.prepareTags(photoItem.getPhotoTags());
				if (photo_tags != "" && photo_tags != null) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
		            params.add(new BasicNameValuePair("pid", photo_id));
					params.add(new BasicNameValuePair("tags", photo_tags));
		            params.add(new BasicNameValuePair("format","json"));
		            FacebookRequest request = new FacebookRequest(access_token, "https://api.facebook.com/");
		            request.postData("method/photos.addTag&", params);
				}
				
				// commit() writes synchronously, so the refresh flag and the incremented
				// upload_count are stored before completion is broadcast.
				SharedPreferences settings = context.getSharedPreferences("iLoader", Context.MODE_PRIVATE); 
				int upload_count = settings.getInt("upload_count", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("refresh_album", true);
				editor.putInt("upload_count", upload_count + 1);
				editor.commit();
				
				// Deletes the local file only when a file of the same name exists in the "iLoader
				// Lite" folder on external storage and the name lacks ".jpg". It reads the photo
				// field, the same item processImage() passed in.
				File tempFile = new File(photo.getFilename());
				if (new File(Environment.getExternalStorageDirectory() + "/iLoader Lite/" + tempFile.getName()).exists()) {
					if (! tempFile.getName().contains(".jpg")) {
						LogUtils.appendLog("[UploadTask] - Deleting temp file");
						try { tempFile.delete(); } catch (Exception e) { e.printStackTrace(); }
					}
				}
				
				FlurryAgent.logEvent("Finished Upload Photo");
				LogUtils.appendLog("[UploadTask] - Finished uploading photo to profile");

				httpclient.getConnectionManager().shutdown();
				
				// Only success sends completed=true with progress 100. A failed or thrown upload
				// sends failed=true instead.
				Intent intent = new Intent("com.torvenia.iloaderlite.intent.action.UPLOAD");
				intent.putExtra("upload_type", Constants.UPLOAD_PHOTO);
				intent.putExtra("upload_id", this.upload_id);
				intent.putExtra("completed", true);
				intent.putExtra("photo_id", photoItem.getPhotoId());
				intent.putExtra("album_url", album_url);
				intent.putExtra("album_name", album_name);
				intent.putExtra("photo_url", photo_url);
				intent.putExtra("progress", 100);
				context.sendBroadcast(intent);
				
				System.gc();
			} else {
				LogUtils.appendLog("[UploadTask] - error uploading photo to profile");
				httpclient.getConnectionManager().shutdown();
				LogUtils.appendLog("[UploadTask] - error_msg: " + FacebookResponse.getErrorMessage(responseString));
				sendFailed();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The abort and shutdown release the connection for any failure, including one caused
			// by cancel().
			httppost.abort();
			httpclient.getConnectionManager().shutdown();
			LogUtils.appendLog("[UploadTask] - " + e.getMessage());
			FlurryAgent.logEvent("Upload Photo Failed");
			sendFailed();
		}
	}
	
	/**
	 * Uploads to a group through the graph API. The caption goes in as "message", with no album id
	 * and no tags; otherwise it follows uploadPhoto().
	 */
	@SuppressWarnings("deprecation")
	private void uploadPhotoGroup(final UploadPhotoItem photoItem) {
		
		final long startTime = System.currentTimeMillis();
		
		Intent initialize_intent = new Intent("com.torvenia.iloaderlite.intent.action.UPLOAD_INITIALIZE");
		initialize_intent.putExtra("initializing", true);
		initialize_intent.putExtra("upload_type", Constants.UPLOAD_PHOTO);
		initialize_intent.putExtra("upload_id", this.upload_id);
		context.sendBroadcast(initialize_intent);
		
		int contentLength = 0;
		if (this.photo_quality == Constants.PHOTO_QUALITY_BEST) 
			contentLength = (int) new File(photoItem.getFilename()).length();
		else
			contentLength = photoArrayBuffer.length;
						
		HttpClient httpclient = new DefaultHttpClient();
		// The group id is the path segment; the shown code leaves it null for tasks built without
		// one.
		HttpPost httppost = post("https://graph.facebook.com/" + group_id + "/photos?format=json&access_token=" + access_token);
		MultipartUploadEntity mpEntity = new MultipartUploadEntity(contentLength);

		try {
			mpEntity.addPart("message", new StringBody(photoItem.getPhotoCaption(), "text/plain", Charset.forName("UTF-8")));
			if (this.photo_quality == Constants.PHOTO_QUALITY_BEST)
				mpEntity.addPart("source", new FileBody(new File(photoItem.getFilename())));
			else {
				InputStreamBody isb = new InputStreamBody(new ByteArrayInputStream(photoArrayBuffer), "source");
				mpEntity.addPart("source", isb);
			}
			
			HttpParams parameters = httpclient.getParams();
			parameters.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(parameters, 60000);
			HttpConnectionParams.setSoTimeout(parameters, 60000);
			
			mpEntity.setUploadListener(new UploadListener() {
				@Override
				public void onProgressChanged(int progress, long size, long transferred) {
					long speed = 0;
					long totalTime = System.currentTimeMillis() - startTime;
					if ((System.currentTimeMillis() - startTime) >= 1000L)
						speed = transferred / (totalTime / 1000);
					Intent intent = new Intent("com.torvenia.iloaderlite.intent.action.UPLOAD");
					intent.putExtra("upload_type", Constants.UPLOAD_PHOTO);
					intent.putExtra("upload_id", upload_id);
					intent.putExtra("completed", false);
					intent.putExtra("bytes", transferred);
					intent.putExtra("photo_id", photoItem.getPhotoId());
					intent.putExtra("progress", progress);
					intent.putExtra("speed", speed);
					intent.putExtra("size", size);
					context.sendBroadcast(intent);
				}
			});
			
			httppost.setEntity(mpEntity);
			HttpResponse response = httpclient.execute(httppost);
			String responseString = Utils.readHttpResponse(response);
			
			photoArrayBuffer = null;
			System.gc();

			// Same completion handling as uploadPhoto(), except the id is read with the flag false
			// and no tag request follows.
			String photo_id = FacebookResponse.getUploadPhotoId(responseString, false);
			String album_url = FacebookResponse.getAlbumUrl(responseString);
			String photo_url = FacebookResponse.getPhotoUrl(responseString);
			if (photo_id != null) {
				SharedPreferences settings = context.getSharedPreferences("iLoader", Context.MODE_PRIVATE); 
				int upload_count = settings.getInt("upload_count", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("refresh_album", true);
				editor.putInt("upload_count", upload_count + 1);
				editor.commit();
				
				File tempFile = new File(photo.getFilename());
				if (new File(Environment.getExternalStorageDirectory() + "/iLoader Lite/" + tempFile.getName()).exists()) {
					if (! tempFile.getName().contains(".jpg")) {
						LogUtils.appendLog("[UploadTask] - Deleting temp file");
						try { tempFile.delete(); } catch (Exception e) { e.printStackTrace(); }
					}
				}
				
				FlurryAgent.logEvent("Finished Upload Photo");
				LogUtils.appendLog("[UploadTask] - Finished uploading photo to group");

				httpclient.getConnectionManager().shutdown();
				
				Intent intent = new Intent("com.torvenia.iloaderlite.intent.action.UPLOAD");
				intent.putExtra("upload_type", Constants.UPLOAD_PHOTO);
				intent.putExtra("upload_id", this.upload_id);
				intent.putExtra("completed", true);
				intent.putExtra("photo_id", photoItem.getPhotoId());
				intent.putExtra("album_url", album_url);
				intent.putExtra("album_name", album_name);
				intent.putExtra("photo_url", photo_url);
				intent.putExtra("progress", 100);
				context.sendBroadcast(intent);
				
				System.gc();
			} else {
				LogUtils.appendLog("[UploadTask] - error uploading photo to group");
				httpclient.getConnectionManager().shutdown();
				LogUtils.appendLog("[UploadTask] - error_msg: " + FacebookResponse.getErrorMessage(responseString));
				sendFailed();
			}
		} catch (Exception e) {
			e.printStackTrace();
			httppost.abort();
			httpclient.getConnectionManager().shutdown();
			LogUtils.appendLog("[UploadTask] - " + e.getMessage());
			FlurryAgent.logEvent("Upload Photo Failed");
			sendFailed();
		}
	}
	
	/**
	 * Uploads to a fan page through the graph API, using album_object_id as the target; message
	 * and source parts as in uploadPhotoGroup().
	 */
	@SuppressWarnings("deprecation")
	private void uploadPhotoPage(final UploadPhotoItem photoItem) {
		
		final long startTime = System.currentTimeMillis();
		
		Intent initialize_intent = new Intent("com.torvenia.iloaderlite.intent.action.UPLOAD_INITIALIZE");
		initialize_intent.putExtra("initializing", true);
		initialize_intent.putExtra("upload_type", Constants.UPLOAD_PHOTO);
		initialize_intent.putExtra("upload_id", this.upload_id);
		context.sendBroadcast(initialize_intent);
		
		int contentLength = 0;
		if (this.photo_quality == Constants.PHOTO_QUALITY_BEST) 
			contentLength = (int) new File(photoItem.getFilename()).length();
		else
			contentLength = photoArrayBuffer.length;
						
		HttpClient httpclient = new DefaultHttpClient();
		// album_object_id, not page_id, forms this URL.
		HttpPost httppost = post("https://graph.facebook.com/" + album_object_id + "/photos?format=json&access_token=" + access_token);
		MultipartUploadEntity mpEntity = new MultipartUploadEntity(contentLength);

		try {
			mpEntity.addPart("message", new StringBody(photoItem.getPhotoCaption(), "text/plain", Charset.forName("UTF-8")));
			if (this.photo_quality == Constants.PHOTO_QUALITY_BEST)
				mpEntity.addPart("source", new FileBody(new File(photoItem.getFilename())));
			else {
				InputStreamBody isb = new InputStreamBody(new ByteArrayInputStream(photoArrayBuffer), "source");
				mpEntity.addPart("source", isb);
			}
			
			HttpParams parameters = httpclient.getParams();
			parameters.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(parameters, 60000);
			HttpConnectionParams.setSoTimeout(parameters, 60000);
			
			mpEntity.setUploadListener(new UploadListener() {
				@Override
				public void onProgressChanged(int progress, long size, long transferred) {
					long speed = 0;
					long totalTime = System.currentTimeMillis() - startTime;
					if ((System.currentTimeMillis() - startTime) >= 1000L)
						speed = transferred / (totalTime / 1000);
					Intent intent = new Intent("com.torvenia.iloaderlite.intent.action.UPLOAD");
					intent.putExtra("upload_type", Constants.UPLOAD_PHOTO);
					intent.putExtra("upload_id", upload_id);
					intent.putExtra("completed", false);
					intent.putExtra("bytes", transferred);
					intent.putExtra("photo_id", photoItem.getPhotoId());
					intent.putExtra("progress", progress);
					intent.putExtra("speed", speed);
					intent.putExtra("size", size);
					context.sendBroadcast(intent);
				}
			});
			
			httppost.setEntity(mpEntity);
			HttpResponse response = httpclient.execute(httppost);
			String responseString = Utils.readHttpResponse(response);
			
			photoArrayBuffer = null;
			System.gc();

			// A null id sends the failed broadcast; a non-null one updates preferences and
			// broadcasts completion.
			String photo_id = FacebookResponse.getUploadPhotoId(responseString, false);
			String album_url = FacebookResponse.getAlbumUrl(responseString);
			String photo_url = FacebookResponse.getPhotoUrl(responseString);
			if (photo_id != null) {
				SharedPreferences settings = context.getSharedPreferences("iLoader", Context.MODE_PRIVATE); 
				int upload_count = settings.getInt("upload_count", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("refresh_album", true);
				editor.putInt("upload_count", upload_count + 1);
				editor.commit();
				
				File tempFile = new File(photo.getFilename());
				if (new File(Environment.getExternalStorageDirectory() + "/iLoader Lite/" + tempFile.getName()).exists()) {
					if (! tempFile.getName().contains(".jpg")) {
						LogUtils.appendLog("[UploadTask] - Deleting temp file");
						try { tempFile.delete(); } catch (Exception e) { e.printStackTrace(); }
					}
				}
				
				FlurryAgent.logEvent("Finished Upload Photo");
				LogUtils.appendLog("[UploadTask] - Finished uploading photo to page");

				httpclient.getConnectionManager().shutdown();
				
				Intent intent = new Intent("com.torvenia.iloaderlite.intent.action.UPLOAD");
				intent.putExtra("upload_type", Constants.UPLOAD_PHOTO);
				intent.putExtra("upload_id", this.upload_id);
				intent.putExtra("completed", true);
				intent.putExtra("photo_id", photoItem.getPhotoId());
				intent.putExtra("album_url", album_url);
				intent.putExtra("album_name", album_name);
				intent.putExtra("photo_url", photo_url);
				intent.putExtra("progress", 100);
				context.sendBroadcast(intent);
				
				System.gc();
			} else {
				LogUtils.appendLog("[UploadTask] - error uploading photo to page");
				httpclient.getConnectionManager().shutdown();
				LogUtils.appendLog("[UploadTask] - error_msg: " + FacebookResponse.getErrorMessage(responseString));
				sendFailed();
			}
		} catch (Exception e) {
			e.printStackTrace();
			httppost.abort();
			httpclient.getConnectionManager().shutdown();
			LogUtils.appendLog("[UploadTask] - " + e.getMessage());
			FlurryAgent.logEvent("Upload Photo Failed");
			sendFailed();
		}
	}
	
	/**
	 * Uploads the original video file with title, description and privacy parts. Unlike the photo
	 * paths, it sends no initialize broadcast and does no re-encoding.
	 */
	private void uploadVideo(final UploadVideoItem videoItem) {
		
		final long startTime = System.currentTimeMillis();
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = null;
		String uploadTo = null;
		
		// The target comes from upload_location; the profile case posts to "me", while page and
		// group use the ids stored by the constructor.
		switch (this.upload_location) {
		case Constants.UPLOAD_LOCATION_PROFILE:
			httppost = post("https://graph-video.facebook.com/me/videos?&access_token=" + access_token);
			uploadTo = "profile";
			break;
		case Constants.UPLOAD_LOCATION_FAN_PAGE:
			httppost = post("https://graph-video.facebook.com/" + page_id + "/videos?&access_token=" + access_token);
			uploadTo = "page";
			break;
		case Constants.UPLOAD_LOCATION_GROUP:
			httppost = post("https://graph-video.facebook.com/" + group_id + "/videos?&access_token=" + access_token);
			uploadTo = "group";
			break;
		default:
			break;
		}		
		
		// The entity size is the video file's length as a long, with no int cast.
		MultipartUploadEntity mpEntity = new MultipartUploadEntity(new File(videoItem.getFilename()).length());
		
		try {
			mpEntity.addPart("title", new StringBody(videoItem.getVideoTitle(), "text/plain", Charset.forName("UTF-8")));
			mpEntity.addPart("description", new StringBody(videoItem.getVideoDescription(), "text/plain", Charset.forName("UTF-8")));
			mpEntity.addPart("privacy", new StringBody(videoItem.getVideoPrivacy(), "text/plain", Charset.forName("UTF-8")));
			// The source is always the file on disk, so memory use does not grow with the video's
			// size.
			mpEntity.addPart("source", new FileBody(new File(videoItem.getFilename())));
			
			HttpParams parameters = httpclient.getParams();
			parameters.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(parameters, 60000);
			HttpConnectionParams.setSoTimeout(parameters, 60000);
			
			mpEntity.setUploadListener(new UploadListener() {
				@Override
				public void onProgressChanged(int progress, long size, long transferred) {
					long speed = 0;
					long totalTime = System.currentTimeMillis() - startTime;
					if ((System.currentTimeMillis() - startTime) >= 1000L)
						speed = transferred / (totalTime / 1000);
					Intent intent = new Intent("com.torvenia.iloaderlite.intent.action.UPLOAD");
					// Progress broadcasts carry video_id instead of photo_id, so receivers must
					// branch on upload_type.
					intent.putExtra("upload_type", Constants.UPLOAD_VIDEO);
					intent.putExtra("upload_id", upload_id);
					intent.putExtra("completed", false);
					intent.putExtra("bytes", transferred);
					intent.putExtra("video_id", videoItem.getVideoId());
					intent.putExtra("progress", progress);
					intent.putExtra("speed", speed);
					intent.putExtra("size", size);
					context.sendBroadcast(intent);
				}
			});
			
			httppost.setEntity(mpEntity);
			HttpResponse response = httpclient.execute(httppost);
			String responseString = Utils.readHttpResponse(response);
			
			String video_id = FacebookResponse.getUploadVideoId(responseString);
			// On success the connection manager is shut down before the completion broadcast; on a
			// null id the response is logged, then it is shut down.
			if (video_id != null) {
				httpclient.getConnectionManager().shutdown();
				
				FlurryAgent.logEvent("Finished Upload Video");
				LogUtils.appendLog("[UploadTask] - Finished uploading video to " + uploadTo);

				Intent intent = new Intent("com.torvenia.iloaderlite.intent.action.UPLOAD");
				intent.putExtra("upload_type", Constants.UPLOAD_VIDEO);
				intent.putExtra("upload_id", this.upload_id);
				intent.putExtra("completed", true);
				intent.putExtra("video_id", videoItem.getVideoId());
				// The id returned by the server is sent under "video_url"; the item's own id goes
				// under "video_id".
				intent.putExtra("video_url", video_id);
				intent.putExtra("progress", 100);
				context.sendBroadcast(intent);
			} else {
				LogUtils.appendLog("[UploadTask] - error uploading video to " + uploadTo);
				LogUtils.appendLog("[UploadTask] - error_msg: " + FacebookResponse.getErrorMessage(responseString));
				// The full response is logged too, on top of the parsed error message.
				LogUtils.appendLog("[UploadTask] - " + responseString);
				httpclient.getConnectionManager().shutdown();
				sendFailed();
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.appendLog("[UploadTask] - " + e.getMessage());
			FlurryAgent.logEvent("Upload Video Failed");
			httppost.abort();
			httpclient.getConnectionManager().shutdown();
			sendFailed();
		} catch (OutOfMemoryError e) {
			// OutOfMemoryError is an Error, not an Exception, so it needs its own catch; here,
			// unlike in processImage(), it fails the task.
			e.printStackTrace();
			LogUtils.appendLog("[UploadTask] - " + e.getMessage());
			FlurryAgent.logEvent("Upload Video Failed");
			httppost.abort();
			httpclient.getConnectionManager().shutdown();
			sendFailed();
		}
	}

}
