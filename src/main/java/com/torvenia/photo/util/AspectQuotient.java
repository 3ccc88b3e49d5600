/*
 * Holds one ratio and marks itself changed only when a new view or content size alters it, so
 * observers hear only of real changes.
 */
package com.torvenia.photo.util;

import java.util.Observable;

/**
 * The content's aspect ratio divided by the view's. Above 1 the content is wider than the view,
 * below 1 taller. A change only marks it changed; the caller then calls notifyObservers.
 */
public class AspectQuotient extends Observable {
	private float mAspectQuotient;

	public float get() {
		return mAspectQuotient;
	}

	public void updateAspectQuotient(float viewWidth, float viewHeight, float contentWidth, float contentHeight) {
		// A 1000x500 content in a 400x800 view gives 2 / 0.5 = 4.
		final float aspectQuotient = (contentWidth / contentHeight) / (viewWidth / viewHeight);

		if (aspectQuotient != mAspectQuotient) {
			mAspectQuotient = aspectQuotient;
			setChanged();
		}
	}
}
