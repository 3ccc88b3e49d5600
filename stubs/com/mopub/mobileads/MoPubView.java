// Stand-in for the MoPub ad banner view (com.mopub.mobileads.MoPubView). It never loads or shows
// an ad: it is an empty frame in the layout.
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
	public MoPubView(Context context) {
		super(context);
	}

	public MoPubView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The ad unit id is ignored, unlike the MoPub SDK.
	 */
	public void setAdUnitId(String adUnitId) {
		// No ad unit is ever asked for.
	}

	public void loadAd() {
		// No ad is served.
	}

	public void destroy() {
		removeAllViews();
	}
}
