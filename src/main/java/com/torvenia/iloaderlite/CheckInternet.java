/*
 * Reports whether the device has a connected network, through one lazily created shared instance
 * whose clone is refused.
 */
package com.torvenia.iloaderlite;

import android.content.Context;
import android.net.ConnectivityManager;

public class CheckInternet {
	private CheckInternet() {
		// Singleton stuff
	}

	private static CheckInternet mInstance;

	public static CheckInternet getInstance() {
		if (mInstance == null) {
			mInstance = new CheckInternet();
		}

		return mInstance;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Returns true only when an active network exists and reports connected. A
	 * NullPointerException, such as from a missing connectivity service, yields false.
	 */
	public boolean canConnect(Context context) {
		boolean connected = false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		try{
			if(cm.getActiveNetworkInfo() != null) {
				if(cm.getActiveNetworkInfo().isConnected()) {
					connected = true;
				}
			}
		} catch (NullPointerException ex) {
			
		}

		return connected;
	}
}
