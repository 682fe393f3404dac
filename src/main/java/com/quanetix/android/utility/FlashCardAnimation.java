/*
 * Drives a 180-degree turn of a card view with an android.graphics.Camera. applyRotation resets
 * the turn and timing, and initialize records the card's center. applyTransformation maps elapsed
 * time to an angle and swaps the visible sides once, when the angle reaches 90 degrees. The
 * instance can be started again after another applyRotation call.
 */
package com.quanetix.android.utility;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

/**
 * Turns a flash card over: the card turns about its vertical axis, and when it stands edge on,
 * the side it showed (from) is hidden and the other side (to) shown. Up to four more views may be
 * turned with it, the first two hidden with from and the last two shown with to; null for none.
 */
public class FlashCardAnimation extends Animation {

	private static final long DURATION = 400;

	private View card;
	private View[] hide, show;
	private Camera camera = new Camera();
	private float centerX, centerY;
	private boolean turned;

	public FlashCardAnimation(View card, RelativeLayout from, RelativeLayout to,
			View fromExtra1, View fromExtra2, View toExtra1, View toExtra2) {
		this.card = card;
		this.hide = new View[] { from, fromExtra1, fromExtra2 };
		this.show = new View[] { to, toExtra1, toExtra2 };
	}

	/**
	 * Sets the animation up for one turn; start it on the card afterwards.
	 */
	public void applyRotation() {
		// Clearing turned lets a reused instance swap the sides again on its next run.
		turned = false;
		setDuration(DURATION);
		setFillAfter(false);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		centerX = width / 2f;
		centerY = height / 2f;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Example: an interpolated time of 0.75 gives 135 degrees, which the code below reduces to
		// -45.
		float degrees = 180f * interpolatedTime;
		if (degrees >= 90f) {
			// the second half shows the other side, turned the rest of the way to face the front
			if (!turned) {
				turned = true;
				// The visibility changes are posted to the card's message queue instead of being
				// made while the transformation is applied during drawing; the turned flag makes
				// sure they are posted only once.
				card.post(new Runnable() {
					public void run() {
						for (View v : hide)
							if (v != null)
								v.setVisibility(View.GONE);
						for (View v : show)
							if (v != null)
								v.setVisibility(View.VISIBLE);
					}
				});
			}
			degrees -= 180f;
		}
		Matrix matrix = t.getMatrix();
		camera.save();
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();
		// Moving the center to the origin before the rotation and back after it turns the card
		// about its middle instead of its left edge.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
