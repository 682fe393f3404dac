/*
 * Shows a list of notes in one of two row layouts. Large rows show the note text with edit and
 * delete buttons. Small rows show a category icon, the title, an excerpt and the note. Editing
 * opens a NotesView dialog, which reports back to notesHandler, where a save or delete is written
 * to NotesDB and the list is redrawn. A row's delete button asks for confirmation, removes the
 * note from the database and the list, signals refreshNotesListView, and closes the activity once
 * the list is empty. filterNotes and refresh replace the backing list, and sort reorders it in
 * place.
 */
package com.quanetix.android.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.images.CatImageCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NotesListAdapter extends BaseAdapter {
    private Activity			activity;
    private ArrayList<Note>		noteItems;
    /**
     * Starts as NOTES_LIST_LARGE and changes only through setListType.
     */
    private ListType			listType;
    
    public enum ListType {
    	NOTES_LIST_LARGE, NOTES_LIST_SMALL
    }
    
    /**
     * May be null. When set, it gets an empty message with what 0 after each confirmed delete from
     * a large row.
     */
    private Handler			refreshNotesListView;
    
    /**
     * Gets results from NotesView dialogs: what is one of NotesView's ACTION constants and obj is
     * the note. A cancel is consumed with no change.
     */
    private Handler 		notesHandler = 				new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
      	   NotesDB ndb = NotesDB.getInstance(activity);
      	   
      	   Note note = (Note) msg.obj;

      	   switch (msg.what) {
      	   case NotesView.ACTION_CANCEL: return true;
      	   
      	   case NotesView.ACTION_SAVE:
      		   // The colour decides the type before the update: blue notes become MBN and every
      		   // other colour becomes FTD.
      		   if(note.getColor() == Note.Color.blue) note.setType(Note.Type.MBN);
      		   else note.setType(Note.Type.FTD);
      		   
      		   ndb.updateNote(note);
      		   
      		   // NotesView is given the very Note object held in noteItems and sends that same
      		   // object back, so the list already holds the edits and only needs redrawing.
      		   notifyDataSetChanged();
      		   
      		   return true;
      		   
      	   case NotesView.ACTION_DELETE: 
      		   // Removes the first element equal to the note, then redraws, then deletes the note
      		   // from the database.
      		   noteItems.remove(note);
      		   notifyDataSetChanged();

      		   ndb.removeNote(note);

      		   return true;
      	   }
      	   
      	   // Any other what value is not handled here.
      	   return false;
        }
     });    
    
    public NotesListAdapter(Activity activity, 
    		ArrayList<Note> items,
    		Handler refreshNotesListView) {
        this.activity = activity;
        this.noteItems = items;
        this.listType = ListType.NOTES_LIST_LARGE;
        this.refreshNotesListView = refreshNotesListView;
    }

    public int getCount() {
        return noteItems.size();
    }

    public Object getItem(int position) {
        return noteItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
    	Log.i("jjjsync", "NotesListAdapter.getView(), position: " + position);
        switch (listType) {
        case NOTES_LIST_LARGE: return getViewLarge(activity, position, convertView, parent);
        case NOTES_LIST_SMALL:	return getViewSmall(position, convertView, parent);
        default: return getViewLarge(activity, position, convertView, parent);
        }
    }

    /**
     * Inflates a new large row on each call. The listeners capture position and read
     * noteItems.get(position) only when tapped.
     */
    public View getViewLarge(final Activity activity, final int position, View convertView, ViewGroup parent) {   	
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.note_item_large_rl, null);
		TextView tvNotes = (TextView)v.findViewById(R.id.note_tv);
		ImageButton btEdit = (ImageButton)v.findViewById(R.id.bt_notes_edit); 
		ImageButton btDelete = (ImageButton)v.findViewById(R.id.bt_notes_delete);
		
		tvNotes.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					 // Tapping the text opens the same dialog as the edit button. This still works
					 // for non-editable notes, which NotesView shows read-only.
					 NotesView notesView = new NotesView(activity, notesHandler, noteItems.get(position));
				     notesView.showNotesDialog(notesView);
				 }
		});   
		 
		btEdit.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				 NotesView notesView = new NotesView(activity, notesHandler, noteItems.get(position));
			     notesView.showNotesDialog(notesView);
			 }
		});       
		 
		btDelete.setOnClickListener(new View.OnClickListener() {
		 public void onClick(final View v) {
			 final NotesDB ndb = new NotesDB(activity);
			 // The note is taken when delete is tapped, before the dialog opens; the list itself
			 // is changed by index once the user answers Yes.
			 final Note noteToDelete = noteItems.get(position);
			 
			 AlertDialog.Builder mDateTimeDialog = new AlertDialog.Builder(activity);
			 
			 mDateTimeDialog.setMessage(R.string.notes_delete_confirmation).setCancelable(false)
			 .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int id) {
					 ndb.removeNote(noteToDelete);
					 // Removes by index and then notifies; the two notify calls make the list
					 // rebuild its rows.
					 removeNote(position);
					 notifyDataSetChanged(); 
					 notifyDataSetInvalidated();  
					 
					 if(refreshNotesListView != null) refreshNotesListView.sendEmptyMessage(0);
	
					 // Deleting the last note closes the host activity.
					 if (getCount() == 0 && activity != null) {
						 activity.finish();
					 }
				 }
			 })
			 .setNegativeButton("No", null)
			 .show();	         	     	
		 }});       

		 // Non-editable notes lose both buttons, but tapping the text still opens the dialog.
		 if(!noteItems.get(position).isEditable()) {
			 btDelete.setVisibility(View.GONE);
			 btEdit.setVisibility(View.GONE);
		 }    	
				 
		 TextView etNote = (TextView) v.findViewById(R.id.note_tv);
		 etNote.setBackgroundColor(getColor(noteItems.get(position).getColor()));
		 etNote.setText(noteItems.get(position).getNote());
		 
		 return v;    	
    }
    
    /**
     * Chooses the category for the icon: the Medline catcode gets a MedlineCategory with the
     * citation icon, and every other catcode is looked up in CategoriesDB.
     */
    public View getViewSmall(int position,
    		View convertView, ViewGroup parent) {
    	Note noteItem = noteItems.get(position);
    	
    	ContentCategory cat;
    	
    	if(noteItem.getCatcode() == MedlineCategory.MEDLINE_CATCODE) {
    		cat = new MedlineCategory(activity);
    		((MedlineCategory)cat).setIconType(MedlineCategory.IconType.notes_citation);
    	}
    	else {
    		CategoriesDB cdb = CategoriesDB.getCategoriesDB(activity);
    		cat = cdb.getCategory(activity, noteItem.getCatcode());
    	}
    	
    	LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View v = inflater.inflate(R.layout.note_item_small_fl, null);
 
    	ImageView ivIcon = (ImageView) v.findViewById(R.id.icon_iv);
    	ivIcon.setVisibility(View.VISIBLE);
    		
    	TextView tvTitle = (TextView) v.findViewById(R.id.title_tv);
    	tvTitle.setText(noteItem.getTitle());
    		
    	TextView tvContent = (TextView) v.findViewById(R.id.content_tv);
    	
    	String startLoc = noteItem.getStartLocation();
    	
    	// When the length is under 50, the excerpt is the first getLength() characters of the
    	// start location; for example, length 12 shows characters 0 to 11. At 50 or more, the
    	// whole string is shown. When the length is under 50, startLoc must have at least that
    	// many characters, or substring throws.
    	if (noteItem.getLength()<50) {
    		tvContent.setText(startLoc.substring(0, noteItem.getLength()));
    	} else {
    		tvContent.setText(startLoc);
    	}
    		
    	TextView tvNote = (TextView) v.findViewById(R.id.note_tv);
    	tvNote.setText(noteItem.getNote());
 
    	// The icon is filled in through the shared image cache into ivIcon.
    	CatImageCache.getCatImageCache().getCatIcon(activity, cat, ivIcon, false);
		
    	tvContent.setBackgroundColor(getColor(noteItem.getColor()));
    		
    	return v;    	
    }
    
    /**
     * Neither removeNote nor addNote notifies the list; the caller must call notifyDataSetChanged.
     */
    public void removeNote(int position) {
    	noteItems.remove(position);
    }
    
    public void addNote(Note note) {
    	noteItems.add(note);
    }    
    
    /**
     * Maps a note colour to a colour resource, with pink as the fallback. A null colour throws
     * NullPointerException in the switch.
     */
    private int getColor(Note.Color color) {
    	switch (color) {
    	case pink: return activity.getResources().getColor(R.color.notes_pink);
    	case green: return activity.getResources().getColor(R.color.notes_green);
    	case yellow: return activity.getResources().getColor(R.color.notes_yellow);
    	case blue: return activity.getResources().getColor(R.color.notes_blue);
    	default: return activity.getResources().getColor(R.color.notes_pink);
    	}
    }

	public void setListType(ListType listType) {
		this.listType = listType;
	}    
    
	/**
	 * Swaps in a new list from the database, so the list given to the constructor is no longer
	 * used after this.
	 */
	public void filterNotes(NoteFilter nf) {
		noteItems = NotesDB.getInstance(activity).getFilteredNotes(activity, nf);
		notifyDataSetChanged(); 
		notifyDataSetInvalidated();  		
	}
	
	public void refresh() {		
		// Reloads every note in the same way, dropping any filter applied before.
		noteItems = NotesDB.getInstance(activity).getAllNotes(activity, true);
		notifyDataSetChanged(); 
		notifyDataSetInvalidated();  				
	}
	
	/**
	 * Sorts in place, oldest time first, and does not notify, so the caller must redraw. Equal
	 * times compare as 0.
	 */
	public void sort() {
		Collections.sort(noteItems, new Comparator<Note>() {
		    public int compare(Note lhs, Note rhs) {
		         // ascending by time
		         return lhs.getTime() > rhs.getTime() ? 1 : (lhs.getTime() < rhs.getTime() ? -1 : 0);
		    }
		  });
	}	
}
