/*
 * Shows notes in one of two modes chosen by intent extras: a list of the notes for one record, or
 * an editor for a new note. The list adapter gets refreshNotesListView so it can ask the list view
 * to lay out its columns again. finish returns result code 7 and hides the keyboard. A static
 * helper builds a handler that asks the user before deleting a note.
 */
package com.quanetix.android.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.view.FavsAndHistoryView;

public class NotesActivity extends UBActivity {
	private NotesListView nlv;
	private boolean notesList = false;
	private boolean notesEdit = false;
	/**
	 * Any message, whatever its content, makes the list view recompute its columns. It depends on
	 * nlv, which is set only in list mode.
	 */
	Handler refreshNotesListView = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message inputMessage) {
			nlv.setColumns();
			return true;
		}
	});
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
		// Phones are locked to portrait; tablets may rotate.
		if (!UBActivity.getTabMode()) { // if phone
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// A mode is turned on by its key being present, whatever the value. When both keys are
			// present, list mode wins.
			this.notesList = extras.get(IntentExtraField.notes_list.name())!=null;
			this.notesEdit = extras.get(IntentExtraField.notes_edit.name())!=null;
		}
        if (notesList) {
        	// The record code must arrive as a String holding an integer, otherwise the cast or
        	// Integer.parseInt throws.
        	int code = Integer.parseInt((String)extras.get(IntentExtraField.notes_record.name()));
    		NotesDB notesDB = new NotesDB(this);
    		NotesListAdapter nla = new NotesListAdapter(this, notesDB.getNotesListByCode(this, code), refreshNotesListView);
        	nlv = new NotesListView(this, this, nla);
        	setContentView(nlv);
        }
        else if (notesEdit) {
        	// Edits an empty Note with default values. This view is kept in a local variable, so
        	// the field nlv stays unset in this mode.
        	NotesView nlv = new NotesView(this, new Handler(), new Note());
        	setContentView(nlv);        
        }
	}
	@Override
	public void onStart() {
		super.onStart();
		UBAndroid ub = (UBAndroid)getApplication();
		ub.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.notes_view, "", this.getClass().getSimpleName(), "");
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}
	
	/**
	 * Sets result code 7 for the caller and hides the soft keyboard before closing, whatever
	 * triggered the close.
	 */
	public void finish() {
		setResult(7);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
		super.finish();
	}
	/**
	 * Set up the action bar.
	 */
	private void setupActionBar() {
		getSupportActionBar().setIcon(R.drawable.notes_category_icon);
		getSupportActionBar().setTitle(R.string.notes_category_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow closes the screen through finish, so it returns the same
		// result code.
		if (item.getItemId() == android.R.id.home) {
			finish();
	        return true;
	    }
		return super.onOptionsItemSelected(item);
	}
    /**
     * Returns a handler that expects a Note in msg.obj and ignores messages without one. For a
     * note it shows a yes/no dialog naming the note's title. Yes deletes the note from NotesDB and
     * then refreshes fahfv; no just dismisses the dialog.
     */
    public static Handler getNotesPopupDialogHandler(final Activity activity, final FavsAndHistoryView fahfv, final Handler refreshHandler) {
    	return new Handler(new Handler.Callback() {
    		public boolean handleMessage(Message msg) {
	    		final Note n = (Note)msg.obj;
	    		if (n != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder((Context) activity);
					builder.setMessage(activity.getString(R.string.remove_note_msg_1) + n.getTitle() + activity.getString(R.string.remove_note_msg_2_default));
					builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
				    		if (n != null) {
				    			NotesDB notesDB = new NotesDB(activity);
				    			notesDB.removeNote(n);
				    			fahfv.refreshNotes();
				    		}
					    }
					});
					builder.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
						    dialog.dismiss();
					    }
					});
					AlertDialog alert = builder.create();
					alert.show();
	    		}
				// Returning false lets the Handler's own handleMessage run after this callback.
				return false;
    		}
    	});
    }
}
