/*
 * A small state machine over mMode. A down arms a delayed long-press callback on the thread's
 * Handler, and moving past the slop turns the press into a pan. An up or any other action disarms
 * the callback and resets the mode. The zoom control and the coordinate listener must both be set
 * before touches arrive.
 */
package com.torvenia.photo.tag;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.torvenia.photo.util.DynamicZoomControl;

/**
 * Touch handling of the image viewer, in view coordinates. Press and hold without moving past the
 * touch slop calls onTag at the pressed point, a tap calls onRemove where the finger lifts, and a
 * drag pans through the zoom control.
 */
public class LongPressZoomListener implements View.OnTouchListener {
	private static final int MODE_UNDEFINED = 0;
	private static final int MODE_PRESS = 1;
	private static final int MODE_PAN = 2;
	private static final int MODE_LONG_PRESS = 3;

	private final int mLongPressTimeout;
	private final int mScaledTouchSlop;
	private final Handler mHandler = new Handler();
	private DynamicZoomControl mZoomControl;
	private CoordinateListener mCoordinateListener;
	private int mMode = MODE_UNDEFINED;
	private float mDownX;
	private float mDownY;
	private float mX;
	private float mY;

	/**
	 * Runs after the long-press timeout. Setting MODE_LONG_PRESS keeps the later up from also
	 * calling onRemove and stops moves from panning.
	 */
	private final Runnable mLongPressRunnable = new Runnable() {
		public void run() {
			mMode = MODE_LONG_PRESS;
			mCoordinateListener.onTag(mDownX, mDownY);
		}
	};

	public LongPressZoomListener(Context context) {
		mLongPressTimeout = ViewConfiguration.getLongPressTimeout();
		mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setZoomControl(DynamicZoomControl control) {
		mZoomControl = control;
	}

	public void setOnCoordinateListener(CoordinateListener listener) {
		mCoordinateListener = listener;
	}

	public boolean onTouch(View v, MotionEvent event) {
		final float x = event.getX();
		final float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = y;
			mX = x;
			mY = y;
			mMode = MODE_PRESS;
			mHandler.postDelayed(mLongPressRunnable, mLongPressTimeout);
			break;

		case MotionEvent.ACTION_MOVE:
			// Slop is measured from the down point on each axis separately; with a slop of 16 px,
			// a move of 17 px to the right starts panning.
			if (mMode == MODE_PRESS
					&& (Math.abs(x - mDownX) > mScaledTouchSlop || Math.abs(y - mDownY) > mScaledTouchSlop)) {
				mHandler.removeCallbacks(mLongPressRunnable);
				mMode = MODE_PAN;
			}
			// Deltas come from the last point, not the down point, so each move pans only by its
			// own step. In a 400 px wide view, a 40 px move to the right pans by -0.1.
			if (mMode == MODE_PAN) {
				// Moving the finger right shows more of the left, so the pan point moves left.
				mZoomControl.pan(-(x - mX) / v.getWidth(), -(y - mY) / v.getHeight());
			}
			mX = x;
			mY = y;
			break;

		case MotionEvent.ACTION_UP:
			mHandler.removeCallbacks(mLongPressRunnable);
			if (mMode == MODE_PRESS) {
				mCoordinateListener.onRemove(x, y);
			}
			mMode = MODE_UNDEFINED;
			break;

		// Cancel and multi-touch actions, whose getAction value carries a pointer index, land here
		// and end the gesture.
		default:
			mHandler.removeCallbacks(mLongPressRunnable);
			mMode = MODE_UNDEFINED;
			break;
		}

		// Returning true claims the whole gesture, so the view keeps receiving the moves and the
		// up after the down.
		return true;
	}
}
