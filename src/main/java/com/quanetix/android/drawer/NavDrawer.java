/*
 * Builds the navigation drawer's rows, binds them to a ListView through a NavDrawerListAdapter,
 * and attaches a toggle to the DrawerLayout. init clears and refills one item list, which the
 * adapter then reads directly, so later edits such as removeItem reach the screen once the adapter
 * is notified. Which rows appear depends on the showUpdateApp flag and on the creator id from
 * PropsLoader, so setShowUpdateApp must be called before init to take effect. The toggle is held
 * in a static field, so the last init on any instance sets what every getToggle returns.
 */
package com.quanetix.android.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.drawer.NavDrawerItem.DrawerType;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.BadgeDrawerToggle;

import java.util.ArrayList;

public class NavDrawer extends UBActivity{
	/**
	 * Passed by reference to the adapter, so the adapter and this class read and change the same
	 * list.
	 */
	private ArrayList<NavDrawerItem> navDrawerItems = new ArrayList<NavDrawerItem>();
	/**
	 * Read only inside initDefaultItems, so changing it after init has no effect until init runs
	 * again.
	 */
	private boolean showUpdateApp = false;
	/**
	 * Static, so each init replaces the toggle for all instances, and getToggle can return one
	 * built by a different instance.
	 */
	public static BadgeDrawerToggle mDrawerToggle;
	private NavDrawerListAdapter adapter;
	private android.support.v4.widget.DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private Context context;
	
	
	public NavDrawer(Context context) {
		super();
		this.context = context;
	}
	public void init(Activity activity, android.support.v4.widget.DrawerLayout mDrawerLayout,
			ListView mDrawerList) {

		this.mDrawerLayout = mDrawerLayout;
		this.mDrawerList = mDrawerList;
		
		// With no list, only the layout and list fields are stored; no rows, adapter or new toggle
		// are created, and getAdapter stays null on a fresh instance.
		if(mDrawerList == null) return;
		
		// Clearing first stops a second init on the same instance from adding each row twice.
		clearDrawerList();

		initDefaultItems(activity,navDrawerItems);

		// setting the nav drawer list adapter
		adapter = new NavDrawerListAdapter(this.context, navDrawerItems);
		mDrawerList.setAdapter(adapter);

		mDrawerToggle = new MyActionBarDrawerToggle(activity,
				mDrawerLayout,
				R.drawable.ic_drawer, // nav menu toggle icon
				R.string.drawer_open, // nav drawer open - descr
				R.string.drawer_close // nav drawer close - descr
				) {
			private static final long serialVersionUID = 1L;

			/** Called when a drawer has settled in a completely closed state */
			@Override
			public void onDrawerClosed(View view) {
			}

			/** Called when a drawer has settled in a completely open state */
			@Override
			public void onDrawerOpened(View drawerView) {
				// the rows again, with what arrived since they were drawn (e.g. the account's name)
				adapter.notifyDataSetChanged();
				UBAndroid ua = (UBAndroid) getApplication();
				if(ua != null) {
				   // Fires an analytics event each time the drawer settles fully open, after the
				   // rows are redrawn.
				   ua.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.settings, "", getClass().getSimpleName(), "");
				}
			}
		};
		// Without this registration the toggle's open and close callbacks never run.
		mDrawerLayout.addDrawerListener(mDrawerToggle);
	}
	/**
	 * The order matters: the adapter draws position 0 as the top banner and the last position as
	 * the version row, so TOP_BANNER must stay first and APP_VERSION last.
	 */
	private void initDefaultItems(Activity activity,ArrayList<NavDrawerItem> navDrawerItems) {
		String appname = activity.getResources().getString(R.string.app_name);
		Resources res  = activity.getResources();

		// Properties are loaded before the creator id is read from them.
		PropsLoader.getProperties(activity);
		String creatorId = PropsLoader.getCreatorId(activity);

		// Null title and -1 icon are never read, because position 0 is drawn as the banner.
		addDrawerItem(null, -1, DrawerType.TOP_BANNER, navDrawerItems);
		addDrawerItem(appname, R.string.settings_icon_ubandroid, DrawerType.HEADER, navDrawerItems);
		if(showUpdateApp) {
			NavDrawerItem navDrawerItem = addDrawerItem(res.getString(R.string.settings_title_update_app), R.string.settings_icon_update, DrawerType.UPDATE_APP, navDrawerItems);
			navDrawerItem.setHasBadge(true);
			navDrawerItem.setBoldRedFont(true);
		}
		// A "medl" creator id drops the update-content row; only "ubub" gets the manage-content
		// row below.
		if (!creatorId.equalsIgnoreCase("medl"))
			addDrawerItem(res.getString(R.string.settings_title_update), R.string.settings_icon_update, DrawerType.UPDATE_CONTENT, navDrawerItems);
		if (creatorId.equalsIgnoreCase("ubub")) // customize this as desired
			addDrawerItem(res.getString(R.string.settings_title_manage_content), R.string.settings_icon_manage_content, DrawerType.MANAGE_CONTENT, navDrawerItems);
		addDrawerItem(res.getString(R.string.settings_title_getsupport), R.string.settings_icon_getsupport, DrawerType.GET_SUPPORT, navDrawerItems);
		addDrawerItem(res.getString(R.string.settings_title_givefeedback), R.string.settings_icon_givefeedback, DrawerType.GIVE_FEEDBACK, navDrawerItems);
		addDrawerItem(res.getString(R.string.settings_title_rateapp), R.string.settings_icon_rateapp, DrawerType.RATE_THIS_APP, navDrawerItems);
		// A second HEADER row: the adapter disables it and draws it with the header layout, with
		// its title in upper case.
		addDrawerItem(res.getString(R.string.settings_title_unbound_medicine), R.string.settings_icon_unbound_medicine, DrawerType.HEADER, navDrawerItems);
		addDrawerItem(res.getString(R.string.settings_title_aboutus), R.string.settings_icon_aboutus, DrawerType.ABOUT_US, navDrawerItems);
		addDrawerItem(res.getString(R.string.settings_title_unboundapps), R.string.settings_icon_unboundapps, DrawerType.UNBOUND_APPS, navDrawerItems);
		// The empty title goes unused, because the last row shows the customer key or account info
		// and the build string instead.
		addDrawerItem("", R.string.settings_icon_ubandroid, DrawerType.APP_VERSION, navDrawerItems);

	}
	/**
	 * Returns the new item so the caller can set flags such as the badge on it.
	 */
	private static NavDrawerItem addDrawerItem(String title, int icon,
			DrawerType drawerType, ArrayList<NavDrawerItem> navDrawerItems) {
		NavDrawerItem navDrawerItem = new NavDrawerItem(title, icon, drawerType);
		navDrawerItems.add(navDrawerItem);
		return navDrawerItem;
	}
	public void setShowUpdateApp(boolean showUpdateApp) {
		this.showUpdateApp = showUpdateApp;
	}
	public BadgeDrawerToggle getToggle() {
		return mDrawerToggle;
	}
	public NavDrawerListAdapter getAdapter() {
		return this.adapter;
	}
	public DrawerLayout getDrawerLayout() {
		return mDrawerLayout;
	}
	public ListView getDrawerList() {
		return mDrawerList;
	}
	public void clearDrawerList() {
		navDrawerItems.clear();
	}
	/**
	 * Removes every row of the given type; the list view changes only after the adapter's
	 * notifyDataSetChanged is called.
	 */
	public void removeItem(DrawerType drawerType) {
		// Walking from the end keeps the indices of unchecked items stable as matches are
		// removed.
		for (int i = navDrawerItems.size()-1; i >= 0; i--) {
			if (navDrawerItems.get(i).getDrawerType() == drawerType)
				navDrawerItems.remove(i);
		}
	}

}
