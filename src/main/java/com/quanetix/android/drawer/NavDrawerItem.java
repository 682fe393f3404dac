/*
 * Holds one drawer row's data: its title, icon resource, row type, count text, and the badge and
 * bold-red flags that the adapter reads when it draws the row.
 */
package com.quanetix.android.drawer;

public class NavDrawerItem {

	public enum DrawerType {
		HEADER, TOP_BANNER, 
		UPDATE_CONTENT, MANAGE_CONTENT, CHANGE_FONT, LEARN_MORE, 
		GET_SUPPORT, GIVE_FEEDBACK, TELL_A_FRIEND, RATE_THIS_APP, 
		ABOUT_US, UNBOUND_APPS, APP_VERSION, UPDATE_APP 
	};
	
    private String title;
    private int icon;
    private DrawerType drawerType;
    /**
     * Defaults to "0" and is only stored and returned here.
     */
    private String count = "0";
    // boolean to set visiblity of the badge
    private boolean hasBadge = false;
    /**
     * Both display flags start off; NavDrawer turns them on only for the update-app row.
     */
    private boolean boldRedFont = false;

    public NavDrawerItem(String title, int icon, DrawerType drawerType) {
        this.title = title;
        this.icon = icon;
        this.drawerType = drawerType;
    }

    public String getTitle(){
    	// HEADER titles come back in upper case, so a HEADER built with a null title throws a
    	// NullPointerException here.
    	if(drawerType == DrawerType.HEADER)
    		return this.title.toUpperCase();
    	return this.title;
    }
    
    public DrawerType getDrawerType(){
    	return this.drawerType;
    }
     
    public int getIcon(){
        return this.icon;
    }
     
    public String getCount(){
        return this.count;
    }
     
    public void setTitle(String title){
        this.title = title;
    }
     
    public void setIcon(int icon){
        this.icon = icon;
    }
     
    public void setCount(String count){
        this.count = count;
    }
     
    public void setHasBadge(boolean hasBadge){
    	this.hasBadge = hasBadge; 
    }
    
    public void setBoldRedFont(boolean boldRedFont){
    	this.boldRedFont = boldRedFont; 
    }
    
    public boolean getHasBadge(){
    	return this.hasBadge;  
    }  
   
    public boolean getBoldRedFont(){
    	return this.boldRedFont; 
    }
}
