/*
 * Supplies the rows of a list of note filters. Each row is the platform's single-line list item
 * showing the filter title in black. Its background colour comes from the filter's type and value:
 * a colour filter takes the colour its value names, and screen-name filters and the "My Blue
 * Notes" filter take the individual blue colour.
 */
package com.quanetix.android.notes;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanetix.android.R;

import java.util.ArrayList;

public class NotesFilterListAdapter extends BaseAdapter {
    private Activity					activity;
    private ArrayList<NoteFilter>		noteFilterItems;
    
    public NotesFilterListAdapter(Activity activity, ArrayList<NoteFilter> items, Handler notesFilterHandler) {
        this.activity = activity;
        // The caller's list is kept by reference, and the handler argument is not stored.
        this.noteFilterItems = items;
    }

    public int getCount() {
       return noteFilterItems.size();
    }

    public Object getItem(int position) {
        return noteFilterItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a new row on every call, so convertView is never reused.
     */
    public View getView(int position, View convertView, ViewGroup parent) { 
    	NoteFilter 	noteFilter = noteFilterItems.get(position);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(android.R.layout.simple_list_item_1, null);
        TextView tv = (TextView)v.findViewById(android.R.id.text1);       	
		tv.setTextColor(activity.getResources().getColor(android.R.color.black));
		tv.setText(noteFilter.getTitle());
		
		// COLOR filters take the colour their value names. SCREENNAME filters, and any other
		// filter whose value equals "My Blue Notes" in any case, take the individual blue. Every
		// other filter keeps the layout's default background.
		if(noteFilter.getType() == NoteFilter.Type.COLOR) tv.setBackgroundColor(getColor(noteFilter.getValue()));
		else if(noteFilter.getType() == NoteFilter.Type.SCREENNAME || noteFilter.getValue().equalsIgnoreCase("My Blue Notes")) {
			tv.setBackgroundColor(activity.getResources().getColor(R.color.notes_individual_blue));
		}
		
		return v;
    }
    
    /**
     * Matches the colour name exactly and with case: "blue" gives blue, but "Blue" or any unknown
     * name falls back to pink. A null name throws NullPointerException, as any switch on a String
     * does.
     */
    private int getColor(String color) {
    	switch (color) {
    	case "pink": return activity.getResources().getColor(R.color.notes_pink);
    	case "green":return activity.getResources().getColor(R.color.notes_green);
    	case "yellow": return activity.getResources().getColor(R.color.notes_yellow);
    	case "blue": return activity.getResources().getColor(R.color.notes_blue);
    	default: return activity.getResources().getColor(R.color.notes_pink);
    	}
    }
}
