/*
 * getInt asks PackageManager with GET_META_DATA for the application info and reads a named integer
 * from its meta-data bundle. A name absent from the bundle also reads as 0, since Bundle.getInt
 * defaults to 0.
 */
package com.torvenia.iloaderlite;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads values from the application's meta-data in the manifest.
 */
public final class MetaData {

	/**
	 * Returns 0 when the package cannot be found.
	 */
	public static int getInt(Context context, String name) {
		try {
			return context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getInt(name);
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
