/*
 * Puts category icons into image views. Each ordinary category's icon is built once through
 * CatIcon and then reused from a map keyed by category name. Favorites, history and notes
 * categories, and a null category, get fixed app drawables and never enter the map. A single
 * shared instance, created on first request, holds the map until clear().
 */
package com.quanetix.android.images;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.quanetix.android.R;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.NotesCategory;

import java.util.HashMap;

/**
 * The icons of the categories, read once per category name and kept until clear().
 */
public class CatImageCache {
	private static CatImageCache instance = null;

	private HashMap<String, BitmapDrawable> icons = new HashMap<String, BitmapDrawable>();

	public static CatImageCache getCatImageCache() {
		if (instance == null) {
			instance = new CatImageCache();
		}
		return instance;
	}

	/**
	 * Shows the category's icon in iv; favorites, history and notes have their own.
	 * @param noDefault see CatIcon
	 */
	public void getCatIcon(Activity activity, Category cat, ImageView iv, boolean noDefault) {
		// instanceof is false for null, so a null category falls through to the launcher branch.
		if (cat instanceof FavoritesCategory) {
			iv.setImageResource(R.drawable.ic_favorites);
		} else if (cat instanceof HistoryCategory) {
			iv.setImageResource(R.drawable.ic_history);
		} else if (cat instanceof NotesCategory) {
			iv.setImageResource(R.drawable.notes_category_icon);
		} else if (cat == null) {
			iv.setImageResource(R.drawable.ic_launcher);
		} else {
			String name = cat.getName();
			// This tests containsKey rather than null, so a null icon (noDefault with no image) is
			// cached too. The first call for a name decides, through its noDefault, what every
			// later call for that name gets, until clear().
			if (!icons.containsKey(name)) {
				icons.put(name, new CatIcon(activity, name, cat.getVersion(), noDefault).getBd());
			}
			iv.setImageDrawable(icons.get(name));
		}
	}

	public void getCatIconFromName(Activity activity, String catName, ImageView iv, boolean noDefault) {
		// When the look-up returns null, the launcher icon is shown.
		getCatIcon(activity, CategoriesDB.getCategoriesDB(activity).getCategory(activity, catName), iv, noDefault);
	}

	/** Forgets the icons, e.g. after a category is updated. */
	public void clear() {
		icons.clear();
	}
}
