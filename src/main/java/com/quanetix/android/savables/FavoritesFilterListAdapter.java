/*
 * Builds the flat list of favorites filters for a list view: an "All Favorites" entry first, then
 * "All Citations" and "All Searches" when the Medline category is enabled, then every tag from the
 * favorites model. refresh fills that list and sets tagsStartAt, which both getView and
 * sendFilterMessage rely on, so the constructor runs it before any row is shown. getView marks tag
 * rows with "#", and sendFilterMessage turns a tapped position into a Handler message.
 */
package com.quanetix.android.savables;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.record.FavoritesAndMedlineModel;

import java.util.ArrayList;

public class FavoritesFilterListAdapter extends BaseAdapter
{	private ArrayList<String> favsFilters;
	private LayoutInflater li;
	/**
	 * Always 3 or 1 after refresh, and it is both the first tag position and the count of fixed
	 * entries before the tags.
	 */
	private int tagsStartAt;	// position in the adapter where tags are listed
	
	public FavoritesFilterListAdapter(UBActivity act)
	{	li = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		refresh(act);
	}
	
	public void refresh(Activity act)
	{	ArrayList<String> tags = FavoritesAndMedlineModel.getInstance(act).getAllTags();

		favsFilters = new ArrayList<String>();
		
		favsFilters.add(getDisplayableName(null, null));
		
		MedlineCategory medCat = new MedlineCategory(act);
		if (medCat.getMedlineEnabled())
		{	tagsStartAt = 3;
			favsFilters.add(getDisplayableName(FilterType.citations_only, null));
			favsFilters.add(getDisplayableName(FilterType.searches_only, null));
		}
		else tagsStartAt = 1;
		
		
		for (String tag : tags)
			favsFilters.add(tag);

		
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{	return favsFilters.size();
	}

    @Override
	public Object getItem(int position)
	{	return favsFilters.get(position);
	}
    
    @Override
    public long getItemId(int position)
    {	return position;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{	String tag = (String) getItem(position);
		TextView tv = (TextView)convertView;
        if (tv == null)
        {	tv = (TextView) li.inflate(android.R.layout.simple_list_item_1, null);
        }
        // Fixed entries show plain text and tags get a "#" prefix; with Medline enabled, position
        // 3 holds the first tag.
        String txt = (position >= tagsStartAt) ? "#" : "";
        tv.setText(txt + tag);
        return tv;
	}
	
	public void sendFilterMessage(Handler hndlr, int position)
	{	Message msg;
	
		String tag = (String) getItem(position);
		
		if (tag != null)
		{	msg = new Message();
	        // arg1 of -1 with a null obj stands for "All Favorites", so position 0 sends the
	        // message unchanged.
	        msg.arg1 = -1;
	        msg.obj = null;
	        
	        // With Medline enabled, position 2 sets arg1 to searches_only.ordinal() (1) and leaves
	        // obj null, while position 4 leaves arg1 at -1 and puts the tag text in obj.
	        if (tagsStartAt == 3)	// there is a slot for Citations and one for Searches
	        {	if (position > 2)
	        		msg.obj = tag;
	        	else 
	        	{	switch (position) {
	        		case 1:
	        			msg.arg1 = FilterType.citations_only.ordinal();
	        			break;
	        		case 2:
	        			msg.arg1 = FilterType.searches_only.ordinal();
	        			break;
	        			
	        		}
	        	}        	  	
	        }
	        
	        else if (tagsStartAt == 1)	// there is only a slot for All Favorites
	        {	if (position > 0)
	        		msg.obj = tag;
	        }
	        	        
	        hndlr.sendMessage(msg);
		}
		
	}
	


	public static String getDisplayableName(FilterType ft, String filterString)
	{	String displayStr = "All Favorites";
		if (ft != null)
		{	switch (ft) {
			case citations_only:
				displayStr = "All Citations";
				break;
				
			case searches_only:
				displayStr = "All Searches";
				break;
				
			}
		}
				
		// A non-null filterString replaces the type name entirely, with every " - " removed; every
		// call in this file passes null here.
		if (filterString != null ) // tag is null means medline cits/search only or "all" filter
		{	displayStr = filterString.replaceAll(" - ", "");
		}
		return displayStr;
			
	}

	 public enum FilterType{citations_only, searches_only};

}
