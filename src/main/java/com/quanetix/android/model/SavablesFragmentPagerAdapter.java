/*
 * Supplies the tabs of a ViewPager: Favorites in tab mode, Notes when a notes resource exists, and
 * Recent always, in that order. Each page title is drawn with an icon before the text. getItem
 * creates the fragment for a position and keeps a reference to it, so refresh can re-initialize
 * only the fragments already created once the savables are brought up to date.
 */
package com.quanetix.android.model;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.savables.FavoritesFragment;
import com.quanetix.android.savables.NotesFragment;
import com.quanetix.android.savables.RecentsFragment;

import java.util.ArrayList;

public class SavablesFragmentPagerAdapter extends FragmentPagerAdapter {
    /**
     * Holds one to three titles; the position of a title here is its page index. Example: with tab
     * mode off and no notes resource, the only entry is Recent, at position 0.
     */
    private ArrayList<String> tabTitles = new ArrayList<String>();
	/**
	 * Stays null until getItem creates this fragment; refresh skips a null reference.
	 */
	private FavoritesFragment ff = null;
	private NotesFragment nf = null;
	private RecentsFragment rf = null;
	private UBActivity activity;

    public SavablesFragmentPagerAdapter(FragmentManager fragmentManager, UBActivity a) {
        super(fragmentManager);
        if (UBActivity.getTabMode() == true) {
        	tabTitles.add(a.getString(R.string.favorites));
        }
        if (UBActivity.hasNotesResource(a) == true) {
        	tabTitles.add(a.getString(R.string.notes_category_title));
        }
        tabTitles.add(a.getString(R.string.recent));
        activity = a;
    }

    @Override
    public int getCount() {
        return tabTitles.size();
    }
    
    @Override 
    public CharSequence getPageTitle(int position) {
    	// The first of the two leading spaces is replaced by the icon span below; the second keeps
    	// a gap between the icon and the title.
    	SpannableStringBuilder sb = new SpannableStringBuilder("  " + tabTitles.get(position)); // space needed for image
    	Drawable d = getHeaderIcon(position);
    	// The cast requires every header drawable to be a BitmapDrawable, or ClassCastException is
    	// thrown.
    	Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
    	// set icon to proper size to keep consistency when orientation changes
    	Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, (int)activity.getResources().getDimension(R.dimen.savable_icon_width),
    			(int)activity.getResources().getDimension(R.dimen.savable_icon_height), false); 
    	// replace the leading space with the icon
    	sb.setSpan( new ImageSpan(newBitmap, DynamicDrawableSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    	return sb;
    }

    
    @Override
    public Fragment getItem(int position) {
    	Fragment f;
    	// Maps the localized tab title to a fixed key before matching, so every locale gets the
    	// right fragment for each tab.
    	switch (tabKey(position)) {
		case "Favorites":
	    	f = new FavoritesFragment();
	    	// Remembered so refresh can reach this tab's fragment later.
	    	ff = (FavoritesFragment)f;
			return ff;
		case "Notes":
	    	f = new NotesFragment();
	        nf = (NotesFragment)f;
			return nf;
		case "Recent":
	    	f = new RecentsFragment();
	    	rf = (RecentsFragment)f;
			return rf;
		default:
	    	// Reached only for a title that tabKey cannot map; this fragment is not stored, so
	    	// refresh never updates it.
	    	f = new FavoritesFragment();
		}
    	return f;
    }
    
    /**
     * Turns a localized title back into a fixed key by comparing it with the same string resources
     * used in the constructor; a title that matches none is returned unchanged and falls to the
     * default branches.
     */
    private String tabKey(int position) {
    	String title = tabTitles.get(position);
    	if (title.equals(activity.getString(R.string.favorites))) return "Favorites";
    	if (title.equals(activity.getString(R.string.notes_category_title))) return "Notes";
    	if (title.equals(activity.getString(R.string.recent))) return "Recent";
    	return title;
    }

    private Drawable getHeaderIcon(int position) {
    	switch (tabKey(position)) {
		case "Favorites":
			return activity.getResources().getDrawable(R.drawable.btn_favorite_normal_on);
		case "Notes":
			return activity.getResources().getDrawable(R.drawable.btn_notes_normal);
		case "Recent":
			return activity.getResources().getDrawable(R.drawable.btn_recents_normal);
		default:
			return activity.getResources().getDrawable(R.drawable.btn_favorite_normal_on);
		}
    	
    }

	// calls refresh on each fragment that has already been instantiated
	public void refresh() {
    	// The callback runs on the thread whose Looper this Handler binds to, once initForu sends
    	// its message; it returns false, so the message is not marked as handled.
    	Handler h = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
		    	if (ff != null) ff.initialize(null,true);
		    	if (nf != null) nf.initialize(null, true);
		    	// Recents is initialized with false, while favorites and notes get true.
		    	if (rf != null) rf.initialize(null, false);
				return false;
			}		
		});
    	UBActivity.initForu(h, activity); // bring savables up to date, run handler msg when done
	}

}
