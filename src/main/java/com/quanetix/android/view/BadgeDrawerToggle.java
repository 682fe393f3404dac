/*
 * Swaps the toggle's arrow for a subclass that draws the usual icon and then, while enabled, a red
 * circle with white centred text in the top-right corner. The two setters only change the
 * drawable's fields and invalidate it, so the next draw shows them.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;

/**
 * The drawer toggle of the action bar, with a red badge (e.g. "1" when a newer app exists) on its
 * icon while the badge is enabled.
 */
public class BadgeDrawerToggle extends ActionBarDrawerToggle {

	private BadgeDrawerArrowDrawable badgeDrawable;

	public BadgeDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes,
			int closeDrawerContentDescRes) {
		super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
		badgeDrawable = new BadgeDrawerArrowDrawable(activity);
		// The color is copied from the default arrow before setDrawerArrowDrawable replaces it, so
		// the icon keeps its look.
		badgeDrawable.setColor(getDrawerArrowDrawable().getColor());
		setDrawerArrowDrawable(badgeDrawable);
	}

	public void setBadgeEnabled(boolean enabled) {
		badgeDrawable.enabled = enabled;
		badgeDrawable.invalidateSelf();
	}

	public void setBadgeText(String text) {
		badgeDrawable.text = text;
		badgeDrawable.invalidateSelf();
	}

	private static class BadgeDrawerArrowDrawable extends DrawerArrowDrawable {
		private boolean enabled = false;
		private String text = "";
		private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		BadgeDrawerArrowDrawable(Context context) {
			super(context);
			circlePaint.setColor(Color.RED);
			textPaint.setColor(Color.WHITE);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setFakeBoldText(true);
		}

		@Override
		public void draw(Canvas canvas) {
			super.draw(canvas);
			if (!enabled) {
				return;
			}
			Rect b = getBounds();
			// The radius is a quarter of the width, and the centre is one radius in from the right
			// and top edges. With 48 px bounds, r = 12 and the 24 px circle touches both edges.
			float r = b.width() / 4f;
			float cx = b.right - r, cy = b.top + r;
			canvas.drawCircle(cx, cy, r, circlePaint);
			// Null or empty text draws a bare red dot.
			if (text != null && text.length() > 0) {
				// The text is 1.5 times the radius, e.g. 18 px for r = 12.
				textPaint.setTextSize(r * 1.5f);
				// ascent is negative and descent positive, so subtracting half their sum puts the
				// glyphs' vertical middle on cy.
				canvas.drawText(text, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
			}
		}
	}
}
