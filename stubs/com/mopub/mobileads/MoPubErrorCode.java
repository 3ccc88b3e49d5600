// Stand-in for the MoPub SDK's ad error codes (com.mopub.mobileads.MoPubErrorCode).
package com.mopub.mobileads;

public enum MoPubErrorCode {
	/**
	 * Only NO_FILL exists here, unlike the SDK's full set of codes.
	 */
	NO_FILL
}
