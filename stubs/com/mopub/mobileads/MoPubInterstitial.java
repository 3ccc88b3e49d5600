// Stand-in for the MoPub full-screen ad (com.mopub.mobileads.MoPubInterstitial). No ad is ever
// served: load() reports NO_FILL to the listener and the ad is never ready.
package com.mopub.mobileads;

import android.app.Activity;

public class MoPubInterstitial {
	public interface InterstitialAdListener {
		void onInterstitialLoaded(MoPubInterstitial interstitial);

		void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

		void onInterstitialShown(MoPubInterstitial interstitial);

		void onInterstitialClicked(MoPubInterstitial interstitial);

		void onInterstitialDismissed(MoPubInterstitial interstitial);
	}

	private InterstitialAdListener mListener;

	public MoPubInterstitial(Activity activity, String adUnitId) {
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		mListener = listener;
	}

	/**
	 * The failure reaches the listener synchronously, before load() returns, whereas the MoPub SDK
	 * reports load results later from its network request.
	 */
	public void load() {
		if (mListener != null) {
			mListener.onInterstitialFailed(this, MoPubErrorCode.NO_FILL);
		}
	}

	public boolean isReady() {
		return false;
	}

	public void show() {
		// Never ready, so there is nothing to show.
	}

	public void destroy() {
		mListener = null;
	}
}
