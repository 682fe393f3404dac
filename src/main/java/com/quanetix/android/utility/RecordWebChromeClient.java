/*
 * Handles JavaScript alerts raised by a record page in a WebView and turns them into app actions.
 * Each alert message is routed by its prefix or content: algorithm popups are shown,
 * full-text-search text and section indexes are posted to handlers supplied by the caller, glimpse
 * text is trimmed and posted, text is copied to the clipboard, or a notes dialog is opened. A
 * note's position and length are kept in fields when its alert arrives and are attached to the
 * note only when the dialog reports Save, which then forwards the note to notesHandler.
 */
package com.quanetix.android.utility;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.quanetix.android.UBAndroid;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesView;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.view.RecPopupViews;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordWebChromeClient extends WebChromeClient {

    private final String TAG = "RecordWebChromeClient";
	private Activity activity;
	private Handler notesHandler;
	private Handler updateSectionsIndexHandler;
	private Handler glimpseDialogHandler;
    private Handler fulltextSearchHandler;
    /**
     * Set by each note alert and read later by the dialog callback when Save is handled, so the
     * values attached are those of the most recent note alert.
     */
    private String startLocation;
    private int selectedLength;
    /**
     * Kept as a field so the dialog callback can close the dialog it belongs to.
     */
    private NotesView nv;
    RecordViewClient rvc;

	public RecordWebChromeClient(Activity activity,
			RecordViewClient rvc,Handler updateSectionsIndexHandler,Handler notesHandler,Handler glimpseDialogHandler,Handler fulltextSearchHandler) {
		this.activity = activity;
        this.rvc = rvc;
		this.updateSectionsIndexHandler = updateSectionsIndexHandler;
		this.notesHandler = notesHandler;
		this.glimpseDialogHandler = glimpseDialogHandler;
        this.fulltextSearchHandler = fulltextSearchHandler;
	}
	
	/**
	 * Branches are tried in order, and the first three test only whether the text contains a
	 * marker. A message matching an earlier test is therefore handled there even if it also starts
	 * with a later prefix.
	 */
	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        try {
            if(message.contains("ubjs:")) {
                RecPopupViews.displayAlgorithmDialog(message, rvc, view);
            }
            else if(message.contains("fts:")) {
                // The "fts:" marker is stripped only when it starts the message, e.g. "fts:heart"
                // is posted as "heart".
                String ftsMessage = message.replaceFirst("^fts:", "");
                Message msg = new Message();
                msg.obj = ftsMessage;
                msg.setTarget(fulltextSearchHandler);
                msg.sendToTarget();
                result.confirm();
            }
            else if(message.contains("sectionindex")) {

                // The whole alert text is parsed as JSON here, and only its "sectionindex" string
                // is posted.
                JSONObject jsonObj = new JSONObject(message);
                String sectionIndex = jsonObj.getString("sectionindex");

                Message msg = new Message();
                msg.obj = sectionIndex;
                msg.setTarget(updateSectionsIndexHandler);
                msg.sendToTarget();
                result.confirm();
            }
            else if (message.startsWith(RecordViewClient.GLIMPSE_PREFIX)) {
                // Strips the prefix before parsing the JSON.
                String ubgString = message.substring(RecordViewClient.GLIMPSE_PREFIX.length());

                JSONObject jsonObj = new JSONObject(ubgString);
                String glimpseText = jsonObj.getString("text");
                int length = jsonObj.getInt("length");
                // The glimpse length is capped at 50, e.g. a reported length of 80 becomes 50, and
                // the text is then cut to that many characters.
                int MAX_GLIMPSE_LENGTH = 50;
                if (length > MAX_GLIMPSE_LENGTH) {
                    length = MAX_GLIMPSE_LENGTH;
                }
                else {
                    length = jsonObj.getInt("length");
                }
                // Nothing is posted or logged when no glimpse handler was given or the length is
                // zero or negative.
                if(glimpseDialogHandler != null && length > 0) {
                    Message msg = new Message();
                    msg.obj = glimpseText.substring(0,length);
                    glimpseDialogHandler.sendMessage(msg);
                    UBAndroid app = (UBAndroid) activity.getApplication();
                    app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.glimpse_view, "glimpse search, url:" + url + " text:" + msg.obj, activity.getClass().getSimpleName(), null);
                }
            }
            else if(message.startsWith(RecordViewClient.COPY_PREFIX)) {

                // Strips the prefix.
                String ubgString = message.substring(RecordViewClient.COPY_PREFIX.length());

                JSONObject jsonObj = new JSONObject(ubgString);
                String copyText = jsonObj.getString("text");

                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("record plain text", copyText);
                clipboard.setPrimaryClip(clip);
            }
            else if(message.startsWith(RecordViewClient.NOTE_PREFIX)) {
                // Alerts reporting a selection length of 0 open no dialog, though they still
                // overwrite the stored position and length.
                String notesString = message.substring(RecordViewClient.NOTE_PREFIX.length());
                JSONObject jsonObj = new JSONObject(notesString);
                startLocation = jsonObj.getString("text");
                selectedLength = jsonObj.getInt("length");

                if(selectedLength == 0) {
                    //do nothing
                } else {
                    final Note newNote = new Note();

                    // This handler is bound to the looper of the thread running onJsAlert and
                    // receives the dialog's cancel, save and delete actions.
                    Handler notesDialogHandler = new Handler(new Handler.Callback() {

                        public boolean handleMessage(Message msg) {

                            switch (msg.what) {
                                case NotesView.ACTION_CANCEL:
                                    // user canceled
                                    nv.closeNotesDialog();
                                    return true;
                                case NotesView.ACTION_SAVE:
                                    // saveclicked
                                    nv.closeNotesDialog();

                                    // A new message is built because the received one belongs to
                                    // the dialog handler. It carries the edited note, with the
                                    // stored position and length added, to notesHandler.
                                    Message m = new Message();
                                    m.what = NotesView.ACTION_SAVE;

                                    Note note = (Note) msg.obj;
                                    note.setStartLocation(startLocation);
                                    note.setLength(selectedLength);
                                    m.obj = note;
                                    m.setTarget(notesHandler);
                                    m.sendToTarget();
                                    return true;
                                case NotesView.ACTION_DELETE:
                                    // a new note has nothing to delete
                                    return true;
                                default:
                                    return false;
                            }
                        }
                    });

                    nv = new NotesView(activity, notesDialogHandler, newNote);
                    nv.showNotesDialog(nv);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }

        // Every alert is confirmed and true is returned, so the WebView shows no dialog of its
        // own. JSON errors are only logged, and other exceptions propagate.
        result.confirm();
        return true;

	}
}
