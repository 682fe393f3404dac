/*
 * Turns the shared NavDrawerItem list into drawer rows, using one inflated layout that holds four
 * sub-layouts: a top banner, a bottom row, a normal list row and a header. getView picks the
 * sub-layout by position first and by row type second: the first row is always the banner with the
 * user name, the last is always the key and build row, enabled rows get an icon and title, and
 * disabled (HEADER) rows get the header title. Views are recycled, so every branch sets the
 * visibility of all four sub-layouts.
 */
package com.quanetix.android.drawer;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.drawer.NavDrawerItem.DrawerType;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;

public class NavDrawerListAdapter extends BaseAdapter {
     
    private Context context;
    /**
     * The same list object NavDrawer fills; changes show only after notifyDataSetChanged.
     */
    private ArrayList<NavDrawerItem> navDrawerItems;
     
    public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems){
        this.context = context;
        this.navDrawerItems = navDrawerItems;
    }
 
    @Override
    public int getCount() {
        return navDrawerItems.size();
    }
 
    @Override
    public Object getItem(int position) {       
        return navDrawerItems.get(position);
    }
     
    @Override
    public long getItemId(int position) {
        // The id is just the position, so a row's id shifts when rows before it are removed.
        return position;
    }
    
    /**
     * Position-based, not type-based: whatever item is first gets the banner layout.
     */
    public boolean isTopItem(int position) {
    	return (position == 0);
    }
    public boolean isBottomItem(int position) {
    	return (position == getCount()-1);
    }
    /**
     * HEADER rows are not clickable, and getView uses this test to pick the header layout for the
     * middle rows.
     */
    @Override
    public boolean isEnabled(int position) {  
    	return navDrawerItems.get(position).getDrawerType() != DrawerType.HEADER;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// The result is used only in the bottom-row branch, for the customer key.
    	PropsLoader props = PropsLoader.getProperties(context);

    	
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent; a recycled view is reused as it is, so every field below is
            // set again.
            convertView = mInflater.inflate(R.layout.drawer_item, null);
        }
 
        RelativeLayout listItemLayout = (RelativeLayout) convertView.findViewById(R.id.list_item);
        RelativeLayout headerItemLayout = (RelativeLayout) convertView.findViewById(R.id.header_item);
        RelativeLayout topDrawerLayout = (RelativeLayout) convertView.findViewById(R.id.top_drawer_item);
        RelativeLayout bottomDrawerLayout = (RelativeLayout) convertView.findViewById(R.id.bottom_drawer_item);
        
        // The position checks come before the type check, so in a one-item list the single row at
        // 0 is both top and bottom, and the banner wins.
        if(isTopItem(position)) {
        	//display only the top banner layout
        	listItemLayout.setVisibility(View.GONE);
        	headerItemLayout.setVisibility(View.GONE);
        	topDrawerLayout.setVisibility(View.VISIBLE);
        	bottomDrawerLayout.setVisibility(View.GONE);
        	
        	String prefix = context.getString(R.string.settings_username_prefix);
        	String username = UBActivity.getUsername(context);
        	String name = prefix + username;
        	TextView usernameTv = (TextView) convertView.findViewById(R.id.nav_username);
        	usernameTv.setText(name);
        	usernameTv.setVisibility(View.VISIBLE);
        	// The username line is hidden when only the prefix would show or the stored name is
        	// the text "null".
        	if (name.equals("") || name == null || (name.equalsIgnoreCase(prefix)) || username.equalsIgnoreCase("null"))
        		usernameTv.setVisibility(View.GONE);
        }
        else if(isBottomItem(position)) {
        	//display only the bottom layout
        	listItemLayout.setVisibility(View.GONE);
        	headerItemLayout.setVisibility(View.GONE);
        	topDrawerLayout.setVisibility(View.GONE);
        	bottomDrawerLayout.setVisibility(View.VISIBLE);
        	TextView ckeyTv = (TextView) convertView.findViewById(R.id.ckey_or_email_tv);
            String ckey = props.getCustomerKey();
            // An empty customer key falls back to the account info.
            if (ckey.equals(""))
            	ckey = UBActivity.getAccountInfo(context); 
        	// The build string goes on its own line, so a key "K1" shows as "K1", then a newline,
        	// then the build string.
        	String versionString = "\n"+UBActivity.getBuildString(context);
        	ckey = ckey + versionString ;
        	ckeyTv.setText(ckey);
        } else if(isEnabled(position)) {
        	//display only the list layout
        	listItemLayout.setVisibility(View.VISIBLE);
        	headerItemLayout.setVisibility(View.GONE);
        	topDrawerLayout.setVisibility(View.GONE);
        	bottomDrawerLayout.setVisibility(View.GONE);
        	
            NavDrawerItem item = navDrawerItems.get(position);
             
            ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);

            imgIcon.setImageResource(item.getIcon());
            TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
            
            txtTitle.setText(item.getTitle());
            
            // Flagged items get bold red text and all others the default typeface and
            // list_header_text color; both are set every time so a recycled red row does not stay
            // red.
            Typeface tf = item.getBoldRedFont() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
            txtTitle.setTypeface(tf);
            int color = item.getBoldRedFont() ? 0xFFFF0000 : this.context.getResources().getColor(R.color.list_header_text);
            txtTitle.setTextColor(color);
            TextView badge = (TextView) convertView.findViewById(R.id.badge);
            // Set in both directions for the same reason: a recycled view may still show an
            // earlier row's badge.
            badge.setVisibility(item.getHasBadge() ? View.VISIBLE : View.GONE);
        }
        else {
        	// The only case left is a disabled (HEADER) row that is neither first nor last.
        	listItemLayout.setVisibility(View.GONE);
        	headerItemLayout.setVisibility(View.VISIBLE);
        	topDrawerLayout.setVisibility(View.GONE);
        	bottomDrawerLayout.setVisibility(View.GONE);
        	TextView txtHeaderTitle = (TextView) convertView.findViewById(R.id.header_title_tv);
        	String name = navDrawerItems.get(position).getTitle(); 
        	txtHeaderTitle.setText(name);
        }
        
 
        return convertView;
    }
}
