/*
 * A drawer toggle that is also Serializable and a DrawerLayout listener; it passes the activity,
 * the layout and the two content-description string resources on to BadgeDrawerToggle.
 */
package com.quanetix.android.drawer;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;

import com.quanetix.android.view.BadgeDrawerToggle;

import java.io.Serializable;

public class MyActionBarDrawerToggle extends BadgeDrawerToggle implements Serializable, DrawerLayout.DrawerListener {

	private static final long serialVersionUID = 1L;

	public MyActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int imageRes, int openDrawerContentDescRes, int closeDrawerContentDescRes) { 
	    super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);   
	  }
}
