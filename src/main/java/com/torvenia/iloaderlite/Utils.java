/*
 * Stateless static helpers built on the given Context: a package-name check, a connectivity check,
 * named JSON files in a private app folder, an image cache folder that can be emptied, and
 * conversions of times and HTTP responses to text.
 */
package com.torvenia.iloaderlite;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Cached JSON responses live in their own folder, apart from the image cache, so emptying the
 * image cache keeps them.
 */
public final class Utils {
	private static final String FULL_VERSION_PACKAGE = "com.torvenia.iloader";

	/**
	 * True only for the full version's package. This lite build always answers false.
	 */
	public static boolean IS_FULL_VERSION(Context context) {
		return FULL_VERSION_PACKAGE.equals(context.getPackageName());
	}

	public static boolean isConnected(Context context) {
		return CheckInternet.getInstance().canConnect(context);
	}

	private static File getJSONDir(Context context) {
		// getDir creates the private folder when it is missing, so readers and writers need no
		// mkdirs.
		return context.getDir("json", Context.MODE_PRIVATE);
	}

	/**
	 * Returns null when the file was never saved or cannot be read.
	 */
	public static String loadJSON(Context context, String name) {
		File file = new File(getJSONDir(context), name);
		try {
			FileInputStream in = new FileInputStream(file);
			// The buffer is sized from the file's length. read may return fewer bytes, so the loop
			// keeps reading, stops early at end of stream, and decodes only the bytes actually
			// read.
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) break;
				read += n;
			}
			in.close();
			return new String(data, 0, read, "UTF-8");
		} catch (IOException e) {
			// A missing file throws FileNotFoundException, which is an IOException, so it also
			// ends here.
			return null;
		}
	}

	public static void saveJSON(Context context, String name, String json) {
		try {
			// Overwrites any earlier file of the same name. A failure is only printed, and the
			// method returns normally.
			FileOutputStream out = new FileOutputStream(new File(getJSONDir(context), name));
			out.write(json.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes every cached response when all is true, else only the one named.
	 */
	public static void deleteJSON(Context context, boolean all, String name) {
		if (all)
			deleteFiles(getJSONDir(context));
		else
			new File(getJSONDir(context), name).delete();
	}

	/**
	 * The image cache folder, created when missing.
	 */
	public static File getCacheDir(Context context) {
		File dir = new File(context.getCacheDir(), "images");
		dir.mkdirs();
		return dir;
	}

	public static void deleteCacheFiles(Context context) {
		deleteFiles(getCacheDir(context));
	}

	private static void deleteFiles(File dir) {
		File[] files = dir.listFiles();
		// listFiles gives null when the folder cannot be listed; only its direct entries are
		// deleted.
		if (files == null) return;
		for (File f : files)
			f.delete();
	}

	/**
	 * Whole days from timestamp to now, both in milliseconds.
	 */
	public static int getReminder(long timestamp, long now) {
		// A day is 86,400,000 ms. Division truncates toward zero, so 36 hours gives 1, and a
		// timestamp ahead of now gives 0 or a negative count.
		return (int) ((now - timestamp) / (24L * 60 * 60 * 1000));
	}

	/**
	 * A unique file name without an extension.
	 */
	public static String getTempFilename() {
		return UUID.randomUUID().toString();
	}

	public static Bitmap getThumbnailBitmap(Context context, String path) {
		return ImageHelper.loadPreview(path);
	}

	/**
	 * Formats a time with FACEBOOK_SHORT_DATE_FORMAT. The time is in seconds (as FQL gives it)
	 * when unixTime is true, else in milliseconds.
	 */
	public static String getTimeStamp(String time, boolean unixTime) {
		long millis = Long.parseLong(time);
		// For seconds, "1325505600" becomes 1325505600000 ms before formatting. SimpleDateFormat
		// uses the default locale and time zone, and a non-numeric time throws
		// NumberFormatException.
		if (unixTime) millis *= 1000;
		return new SimpleDateFormat(Constants.FACEBOOK_SHORT_DATE_FORMAT).format(new Date(millis));
	}

	public static String readHttpResponse(HttpResponse response) throws IOException {
		// UTF-8 applies only when the entity declares no charset of its own.
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}
}
