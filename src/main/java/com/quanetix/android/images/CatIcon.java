/*
 * Builds a category's icon drawable from the main resource bundle. If no image can be read, it
 * falls back to the launcher icon, unless the caller passed noDefault.
 */
package com.quanetix.android.images;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.resource.ResourceBundle;

import java.io.IOException;

/**
 * The icon of a content category: the image its "icon72" (else "icon") property names in its
 * table dt.
 */
public class CatIcon {
	private BitmapDrawable bd = null;

	/**
	 * @param version the category's version, which names the icon's file
	 * @param noDefault when the category has no icon: true leaves none, false gives the app's icon
	 */
	public CatIcon(Context context, String catName, int version, boolean noDefault) {
		ContentImage ci = ResourceBundle.getResourceBundle(context, 0).createCatIconContentImage(context, catName, version, null);
		if (ci != null) {
			try {
				bd = ci.getBitmapDrawable(context);
			} catch (IOException e) {
				Log.e("ub", "CatIcon " + catName + ": " + e);
			}
		}
		// getBitmap() is null when the file could not be decoded, which also takes the fallback.
		// With noDefault, bd can stay null, and getBd returns that null.
		if ((bd == null || bd.getBitmap() == null) && !noDefault) {
			bd = new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
		}
	}

	public BitmapDrawable getBd() {
		return bd;
	}
}
