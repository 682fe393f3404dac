/*
 * Dialog content for viewing and editing one note: a text box tinted with the note's colour, four
 * colour buttons, and save, cancel and delete. Colour buttons write to the Note object at once.
 * Cancel, or dismissing by back or an outside tap, restores the colour recorded at construction. A
 * save or a confirmed delete sends a Message to the given handler with what set to ACTION_SAVE or
 * ACTION_DELETE and obj set to the note, then closes the dialog. Callers build the view and then
 * pass it to its own showNotesDialog.
 */
package com.quanetix.android.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.io.UnsupportedEncodingException;

public class NotesView extends RelativeLayout {
	/**
	 * These values are sent as msg.what to the handler.
	 */
	public static final int ACTION_CANCEL =			0;
	public static final int	ACTION_SAVE	=			1;
	public static final int	ACTION_DELETE	=		2;
	
	/**
	 * Holds the note's colour when the dialog opened; revertColor puts it back.
	 */
	private Note.Color 		curColor = Note.Color.pink;
	private final String 		TAG = 					"NotesView";
	
	private RelativeLayout		rl;					
	private Activity			activity;
	private Dialog 				notesDialog;
	
	private EditText			etNote;
	
	private Note				note;
	
	public NotesView(final Activity activity, final Handler notesHandler, final Note note) {
		super(activity);
		
		this.activity = activity;
		this.note = note;
		
	    // One Message serves both save and delete; each closes the dialog right after sending it.
	    final Message msg = new Message();	
		
		LayoutInflater inflater = activity.getLayoutInflater();
		rl = (RelativeLayout) inflater.inflate(R.layout.notes_edit_rl, null);
	    
		etNote = (EditText) rl.findViewById(R.id.et_notes);
		
		etNote.setText(note.getNote());
		
		// etNote must already be found above, because colorClick tints it.
		colorClick(this.note.getColor());
		
		curColor = this.note.getColor();
		
	    ImageButton btPink = (ImageButton) rl.findViewById(R.id.bt_notes_pink);
	    ImageButton btGreen = (ImageButton) rl.findViewById(R.id.bt_notes_green);
	    ImageButton btYellow = (ImageButton) rl.findViewById(R.id.bt_notes_yellow);
	    ImageButton btBlue = (ImageButton) rl.findViewById(R.id.bt_notes_blue);  	
		
	    btPink.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		etNote.setBackgroundColor(getResources().getColor(R.color.notes_pink));
	    		// The colour goes onto the note at once, before Save; only the text waits for
	    		// Save.
	    		note.setColor(Note.Color.pink);
	    	}
	    });
	    
	    btGreen.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		etNote.setBackgroundColor(getResources().getColor(R.color.notes_green));
	    		note.setColor(Note.Color.green);
	    	}
	    });
	    
	    btYellow.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		etNote.setBackgroundColor(getResources().getColor(R.color.notes_yellow));
	    		note.setColor(Note.Color.yellow);
	    	}
	    });
	    
	    btBlue.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		etNote.setBackgroundColor(getResources().getColor(R.color.notes_blue));
	    		note.setColor(Note.Color.blue);
	    	}
	    });
	    
	    ImageButton btDelete = (ImageButton) rl.findViewById(R.id.bt_notes_delete);
	    ImageButton btCancel = (ImageButton) rl.findViewById(R.id.bt_notes_cancel);
	    ImageButton btSave = (ImageButton) rl.findViewById(R.id.bt_notes_save);
	    
	    btDelete.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
				AlertDialog.Builder mDateTimeDialog = new AlertDialog.Builder(activity);
				
				mDateTimeDialog.setMessage(R.string.notes_delete_confirmation).setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
			            msg.what = ACTION_DELETE;
			            msg.obj = note;
		                msg.setTarget(notesHandler);
		                msg.sendToTarget();
				    	
				    	closeNotesDialog();
					}
				})
				.setNegativeButton("No", null)
				.show();
	    	} 
	    });
	    
	    btCancel.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		// Only the colour needs reverting, because text edits reach the note only on Save.
	    		revertColor();
	    		
	    		closeNotesDialog();
	    	}
	    });
	    
	    btSave.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	            String noteStr = "";
				try {
					// Encodes the text to UTF-8 bytes and decodes them with the platform default
					// charset. If the encoding fails, the error is logged and an empty string is
					// saved.
					noteStr = new String(etNote.getText().toString().getBytes("UTF-8"));
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, e.getMessage());
				}

	            note.setNote(noteStr);
	            
	            msg.what = ACTION_SAVE;
            	msg.obj = note;
                
                msg.setTarget(notesHandler);
                msg.sendToTarget();

                closeNotesDialog();
	    	}
	    });

        // Read-only notes get a text box that cannot take focus, and lose delete, save and all
        // colour buttons; cancel stays.
        if(!note.isEditable()) {
        	etNote.setFocusable(false);
        	
	        btDelete.setVisibility(View.GONE);
	        btSave.setVisibility(View.GONE);
	        btPink.setVisibility(View.GONE);
	        btGreen.setVisibility(View.GONE);
	        btYellow.setVisibility(View.GONE);
	        btBlue.setVisibility(View.GONE);
        }

        // Blue is hidden whenever the blue notes resource is absent, whether or not the note can
        // be edited.
        if(!UBActivity.hasBlueNotesResource()) {
        	btBlue.setVisibility(View.GONE);
        }
       
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
		
        addView(rl, params);
	}
	
	/**
	 * Tints the text box with the given colour; any other value falls back to yellow.
	 */
	private void colorClick(Note.Color color) {
		switch (color) {
		case pink:
			etNote.setBackgroundColor(getResources().getColor(R.color.notes_pink));
			break;
		case green:
			etNote.setBackgroundColor(getResources().getColor(R.color.notes_green));
			break;
		case yellow:
			etNote.setBackgroundColor(getResources().getColor(R.color.notes_yellow));
			break;
		case blue:
			etNote.setBackgroundColor(getResources().getColor(R.color.notes_blue));
			break;
		default:
			etNote.setBackgroundColor(getResources().getColor(R.color.notes_yellow));
			break;		
		}
	}
	
	/**
	 * Maps a colour to the id of its colour button, with the yellow button as the fallback.
	 */
	public static int getColor(Note.Color color) {
		switch (color) {
		case pink:	return R.id.bt_notes_pink;	
		case green:	return R.id.bt_notes_green;	
		case yellow: return R.id.bt_notes_yellow;
		case blue: return R.id.bt_notes_blue;
		default: return R.id.bt_notes_yellow;
		}
	}
	
	 /**
	  * The given view becomes the dialog's content. The dialog has no title and closes on an
	  * outside touch.
	  */
	 public void showNotesDialog(NotesView notesView) {
		 notesDialog = new Dialog(activity, R.style.no_heading_dialog_style);
		 notesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);		
		 notesDialog.setContentView(notesView);
		 notesDialog.setCanceledOnTouchOutside(true);
		 // Runs on a cancel (back or an outside tap) but not on dismiss, so a saved colour is
		 // kept.
		 notesDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			 public void onCancel(DialogInterface dialog) {
				 revertColor();
			 }
		 });

		 WindowManager.LayoutParams dlp;

		 dlp = notesDialog.getWindow().getAttributes();

		 final float scale = getContext().getResources().getDisplayMetrics().density;
		
		 // Both modes fill the window with the no-limits and dim-behind flags; tab mode also
		 // centres the window and dims what is behind it by half.
		 if(UBActivity.getTabMode()) {
			 dlp.height = LayoutParams.MATCH_PARENT;
			 dlp.width = LayoutParams.MATCH_PARENT;

			 dlp.gravity = Gravity.CENTER;

			 dlp.dimAmount = 0.5f;

			 dlp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		 } else {   	
			 dlp.height = LayoutParams.MATCH_PARENT;
			 dlp.width = LayoutParams.MATCH_PARENT;
			 
			 dlp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		 }    

		 notesDialog.getWindow().setAttributes(dlp);
		
		 notesDialog.show();		
	 }
	 
	 private void revertColor() {
		 note.setColor(curColor);
	 }
	 
	 /**
	  * Hides the soft keyboard before dismissing. If the dialog was never shown, this only clears
	  * focus.
	  */
	 public void closeNotesDialog() {
		 etNote.clearFocus();
		    
		 if(notesDialog != null) {
			 notesDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			 (	(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).
				 hideSoftInputFromWindow(etNote.getWindowToken(),0);          
			 notesDialog.dismiss(); 	   
		 }    
	 }
}
