/*
 * Static helpers that keep no state. Log writes only when BuildConfig.DEBUG is true. appendLog
 * adds one line per call to the file, creating the folder first. getSystemInfo builds a three-line
 * device and version report.
 */
package com.torvenia.iloaderlite;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Debug output: logcat in debug builds, and debugs.txt in APP_SD_PATH, which Settings attaches
 * to the support e-mail.
 */
public final class LogUtils {

	public static void Log(String message) {
		if (BuildConfig.DEBUG)
			android.util.Log.d("iLoader", message);
	}

	public static void appendLog(String text) {
		File dir = new File(Constants.APP_SD_PATH);
		// The result of mkdirs is not checked. If the folder cannot be made, the FileWriter throws
		// and the IOException is printed.
		dir.mkdirs();

		try {
			// true opens the file in append mode, so earlier entries are kept.
			BufferedWriter buf = new BufferedWriter(new FileWriter(new File(dir, "debugs.txt"), true));
			buf.append(text);
			buf.newLine();
			buf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getSystemInfo(Context context) {
		String version = "";
		try {
			// If the lookup fails, version stays empty and the report still has its App version
			// line.
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
				+ "Android: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")\n"
				+ "App version: " + version + "\n";
	}

	public static boolean isLiteVersion(Context context) {
		return !Utils.IS_FULL_VERSION(context);
	}
}
