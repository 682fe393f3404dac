/*
 * Changes only the touched view's alpha for each touch event and keeps no state, so one instance
 * can be attached to many icons.
 */
package com.quanetix.android.utility;

import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a press on a category icon that acts as a button: the icon is dimmed while touched. The
 * touch is not consumed, so the icon's click listener still runs.
 */
public class CatIconTouchListener implements View.OnTouchListener {

	private static final float PRESSED_ALPHA = 0.5f;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setAlpha(PRESSED_ALPHA);
				break;
			// Cancel is handled like up, so an icon whose touch is taken over elsewhere does not
			// stay dimmed; ACTION_MOVE changes nothing.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				v.setAlpha(1.0f);
				break;
		}
		return false;
	}
}
