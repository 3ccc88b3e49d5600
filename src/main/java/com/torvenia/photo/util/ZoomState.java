/*
 * A plain holder of three floats whose setters mark it changed only on a real change, so one
 * notifyObservers call after several sets sends a single update.
 */
package com.torvenia.photo.util;

import java.util.Observable;

/**
 * Zoom and pan of an image. Pan is the point shown at the view's centre, as a fraction of the
 * image (0.5/0.5 is the middle); zoom 1 fits the whole image in the view. Setters only mark the
 * state changed; the caller then calls notifyObservers.
 */
public class ZoomState extends Observable {
	private float mZoom;
	private float mPanX;
	private float mPanY;

	public float getPanX() {
		return mPanX;
	}

	public float getPanY() {
		return mPanY;
	}

	public float getZoom() {
		return mZoom;
	}

	public void setPanX(float panX) {
		if (panX != mPanX) {
			mPanX = panX;
			setChanged();
		}
	}

	public void setPanY(float panY) {
		if (panY != mPanY) {
			mPanY = panY;
			setChanged();
		}
	}

	public void setZoom(float zoom) {
		// The zoom starts at 0 and must be set before DynamicZoomControl.pan divides by the
		// per-axis zoom.
		if (zoom != mZoom) {
			mZoom = zoom;
			setChanged();
		}
	}

	/**
	 * Horizontal zoom relative to the view's width. A content narrower than the view
	 * (aspectQuotient below 1) is shrunk on this axis so it fits.
	 */
	public float getZoomX(float aspectQuotient) {
		// At zoom 2 with an aspectQuotient of 0.5, the X zoom is min(2, 1) = 1 while the Y zoom
		// stays 2.
		return Math.min(mZoom, mZoom * aspectQuotient);
	}

	/**
	 * Vertical zoom relative to the view's height. A content wider than the view (aspectQuotient
	 * above 1) is shrunk on this axis so it fits.
	 */
	public float getZoomY(float aspectQuotient) {
		return Math.min(mZoom, mZoom / aspectQuotient);
	}
}
