/*
 * Builds a view that lists every filter stored in the notes database, using a
 * NotesFilterListAdapter inside an inflated layout. When a row is tapped, the chosen NoteFilter is
 * sent as the obj of a Message to the handler passed to the constructor.
 */
package com.quanetix.android.notes;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quanetix.android.R;

import java.util.ArrayList;

public class NotesFilterListView extends LinearLayout {
    private Activity 				activity;

    private LinearLayout			ll;
    
    private ListView				noteLV = 						null;	

    public NotesFilterListView(Activity activity, Handler notesFilterHandler) {
		super(activity);
		this.activity = activity;
		
        LayoutInflater inflater = activity.getLayoutInflater();
        // Filters are read only once, when the view is built, so later changes to the database do
        // not show until the view is built again.
        ArrayList<NoteFilter> items = NotesDB.getInstance(activity).getAllFilters(activity);
        
        ll = (LinearLayout) inflater.inflate(R.layout.notes_filter_list_ll, null);    
        noteLV = (ListView) ll.findViewById(R.id.lv);    
        
        // The adapter gets null as its handler; taps are reported through notesFilterHandler here
        // instead.
        NotesFilterListAdapter nfla = new NotesFilterListAdapter(activity, items, null);
        noteLV.setAdapter(nfla);
        
        addView(ll);            
        
        noteLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

   		 public void onItemClick(AdapterView<?>parent, View v, int pos, long id) {
   			 NoteFilter nf = (NoteFilter) nfla.getItem(pos);
   			 if(nf == null) return;
   					
   			 // what keeps its default of 0; only obj carries the chosen filter.
   			 Message msg = new Message();
   			 
   			 msg.obj = nf;
   			 
   			 // notesFilterHandler must be non-null, or every tap throws NullPointerException.
   			 notesFilterHandler.sendMessage(msg);
        }});         
    }
}
