// Stand-in for the Chartboost ad SDK (com.chartboost.sdk.Chartboost). It shows no ads.
package com.chartboost.sdk;

import android.app.Activity;

public class Chartboost {
	/** Stands in for the SDK's callback type; callers pass null. */
	public interface ChartboostDelegate {
	}

	private static Chartboost sInstance;

	public static synchronized Chartboost sharedChartboost() {
		if (sInstance == null) {
			sInstance = new Chartboost();
		}
		return sInstance;
	}

	/**
	 * The app id, signature and delegate are all ignored, so no delegate callback ever happens.
	 */
	public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {
		// Nothing to set up.
	}

	public void startSession() {
		// No session with any server.
	}

	public void showInterstitial() {
		// No ad is shown.
	}
}
