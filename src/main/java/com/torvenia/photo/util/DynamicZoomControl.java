/*
 * Reads the per-axis zoom from the ZoomState and the AspectQuotient, which must be set first. It
 * adds the pan step scaled by that zoom, clamps the result, and notifies the state's observers
 * once for both axes.
 */
package com.torvenia.photo.util;

/**
 * Moves a ZoomState and keeps its pan within limits, so no more than the image is shown past
 * its edges. An axis on which the whole image fits stays centred.
 */
public class DynamicZoomControl {
	private final ZoomState mState = new ZoomState();
	private AspectQuotient mAspectQuotient;

	public ZoomState getZoomState() {
		return mState;
	}

	public void setAspectQuotient(AspectQuotient aspectQuotient) {
		mAspectQuotient = aspectQuotient;
	}

	/**
	 * Pans by dx, dy given as fractions of the view's width and height; they are divided by the
	 * zoom, so the image follows the finger at any zoom.
	 */
	public void pan(float dx, float dy) {
		final float aspectQuotient = mAspectQuotient.get();
		final float zoomX = mState.getZoomX(aspectQuotient);
		final float zoomY = mState.getZoomY(aspectQuotient);

		// At zoom 2, a step of 0.1 view widths moves the pan by 0.05 of the image, and the clamp
		// keeps it between 0.25 and 0.75.
		mState.setPanX(limitPan(mState.getPanX() + dx / zoomX, zoomX));
		mState.setPanY(limitPan(mState.getPanY() + dy / zoomY, zoomY));
		mState.notifyObservers();
	}

	/**
	 * At zoom z a 1/z part of the image is shown, so its centre may move from 1/(2z) to
	 * 1 - 1/(2z). At z 1 or below that is 0.5 only.
	 */
	private float limitPan(float pan, float zoom) {
		final float range = Math.max(0f, 0.5f * (zoom - 1f) / zoom);
		return Math.max(0.5f - range, Math.min(0.5f + range, pan));
	}
}
