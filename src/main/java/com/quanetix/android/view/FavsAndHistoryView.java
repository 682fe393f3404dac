/*
 * Builds a panel whose header tabs drive a ViewFlipper holding four pages in fixed order:
 * favorites at child 0, notes at 1, history at 2 and the notes filter list at 3. The constructor
 * inflates these pages and replaces whatever mainRL held. initialize must run next, before the
 * refresh methods, because it creates the history and notes adapters and binds each list. Row taps
 * are turned into a FavMedRecord and routed to handlers keyed by CallbackType, and long taps go to
 * popup handlers. The header's handler, the sync callback and the filter page all post back into
 * this object to switch pages or reload notes.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NoteFilter;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesFilterListView;
import com.quanetix.android.notes.NotesListAdapter;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesAndMedlineModel;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.HistoryMedlineDBListModel;
import com.quanetix.android.record.Record;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * Holds a FavsAndHistoryHeaderView above a flipper with the favorites, notes,
 * history and notes filter pages.
 */
public abstract class FavsAndHistoryView {

	/**
	 * These are the values the header view puts in msg.arg1. The header handler in the constructor
	 * maps each one to its show method and ignores any other value.
	 */
	public  static final int SWITCH_TO_FAVS    = 1;
	public  static final int SWITCH_TO_HISTORY = 2;
	public  static final int SWITCH_TO_NOTES   = 3;
	
	/**
	 * Page roots inflated in the constructor; subclasses look up top_buttons_rl and records_lv
	 * inside them.
	 */
	protected RelativeLayout favsRL, notesRL, historyRL;
	
	private FavsAndHistoryHeaderView headerView;
	/**
	 * The child order set in the constructor is the index contract used by showFavs, showNotes,
	 * showHistory and notesFilterHandler.
	 */
	protected ViewFlipper mainView;
	
	protected HistoryDB historyMedlineDB;
	private NotesDB notesDB;
	/**
	 * Created only by a full initialize; refreshRecents dereferences it without a null check.
	 */
	private HistoryMedlineDBListModel historyMedlineDBLM = null;	

	/**
	 * Compared with null before each use here; updateFilterButton requires it to be non-null.
	 */
	private Button filterNotesB = null;
	
	/**
	 * Null until the first full initialize. The noRefresh path reuses it, and notesFilterHandler
	 * calls it without a null check.
	 */
	protected NotesListAdapter notesDBLM = null;
	
	private Activity activity;
	
	protected HashMap<CallbackType, Handler> handlers;
	
	/**
	 * Grey is the idle text colour and blue is the colour while a finger is down;
	 * getTextButtonOnTouchListener applies both.
	 */
	protected final static int NORMAL_COLOR    = Color.argb(255, 121, 122, 123);
	protected final static int HIGHLIGHTED_COLOR = Color.argb(255,   2, 115, 211);

	private boolean listTapped = false;

	/**
	 * Field initializers, including the two Handlers declared near the end of the class, have
	 * already run when this body executes, so notesFilterHandler can be handed to the filter page.
	 * Each Handler binds to the constructing thread's Looper, so this object must be built on a
	 * thread that has one, such as the UI thread.
	 */
	@SuppressWarnings("unused")
	public FavsAndHistoryView(final UBActivity activity, RelativeLayout mainRL, HashMap<CallbackType, Handler> handlers,
			int headerBGID, int bodyBGID, int topButtonsID, ViewAllClickType startOn, boolean mini) {
		
		LayoutInflater inflater = activity.getLayoutInflater();

		this.activity = activity;
		this.handlers = handlers;

		headerView = new FavsAndHistoryHeaderView(handlers, activity, inflater,
				new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						
						// Dispatches on arg1, not on what. For example, arg1 of 2 calls
						// showHistory, which flips to child 2.
						switch (msg.arg1) {
						case SWITCH_TO_FAVS:
							showFavs(activity);
							break;
						case SWITCH_TO_HISTORY:
							showHistory(activity);
							break;
						case SWITCH_TO_NOTES:
							showNotes(activity);
							break;
						default:
							break;
						}
						return false;
					}
				}), // only the full view gets an exit button
				this instanceof FavsAndHistoryFullView ? 
						handlers.get(CallbackType.exit) : null,
				headerBGID, startOn, mini);

		mainView = new ViewFlipper(activity);
		
		// favs layout
		
		if (mini) {
			// mini picks the compact body layout. All three record pages use the same layout, so
			// ids such as records_lv and top_buttons_rl resolve in each of them.
			favsRL = (RelativeLayout) inflater.inflate(R.layout.favs_history_body_mini_rl, null);
		}
		else {
			favsRL = (RelativeLayout) inflater.inflate(R.layout.favs_history_body_rl, null);
		}

		// set main dialog background bitmap
		
		RelativeLayout favsDialogRL = (RelativeLayout) favsRL.findViewById(R.id.list_rl);
		
		// A value of -1 keeps the background the inflated layout declares; any other value is used
		// as a drawable resource id.
		if (bodyBGID != -1) {
			favsDialogRL.setBackgroundResource(bodyBGID);
		}
		
		// set top-layout background bitmap
		
		RelativeLayout favsTopRL = (RelativeLayout) favsRL.findViewById(R.id.top_buttons_rl);
		
		if (topButtonsID != -1) {
			favsTopRL.setBackgroundResource(topButtonsID);
		}

		// Favorites is added first so that it becomes child 0.
		mainView.addView(favsRL, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		// notes layout
		
		if (mini) {
			notesRL = (RelativeLayout) inflater.inflate(R.layout.favs_history_body_mini_rl, null);
		}
		else {
			notesRL = (RelativeLayout) inflater.inflate(R.layout.favs_history_body_rl, null);
		}

		// set main dialog background bitmap
		
		RelativeLayout notesDialogRL = (RelativeLayout) notesRL.findViewById(R.id.list_rl);
		
		if (bodyBGID != -1) {
			notesDialogRL.setBackgroundResource(bodyBGID);
		}
		
		// set top-layout background bitmap
		
		RelativeLayout notesTopRL = (RelativeLayout) notesRL.findViewById(R.id.top_buttons_rl);
		
		if (topButtonsID != -1) {
			notesTopRL.setBackgroundResource(topButtonsID);
		}

		mainView.addView(notesRL, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		// history layout
		
		if (mini) {
			historyRL = (RelativeLayout) inflater.inflate(R.layout.favs_history_body_mini_rl, null);
		}
		else {
			historyRL = (RelativeLayout) inflater.inflate(R.layout.favs_history_body_rl, null);
		}
	
		// set main dialog background bitmap
		
		RelativeLayout historyDialogRL = (RelativeLayout) historyRL.findViewById(R.id.list_rl);
		
		if (bodyBGID != -1) {
			historyDialogRL.setBackgroundResource(bodyBGID);
		}
		
		// set top-layout background bitmap
		
		RelativeLayout rl = (RelativeLayout) historyRL.findViewById(R.id.top_buttons_rl);
		
		if (topButtonsID != -1) {
			rl.setBackgroundResource(topButtonsID);
		}

		mainView.addView(historyRL, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		// Added last, as child 3; it reports the chosen filter through notesFilterHandler.
		NotesFilterListView filterListView = new NotesFilterListView(this.activity, notesFilterHandler);
		mainView.addView(filterListView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		RelativeLayout favsAndHistoryRL = (RelativeLayout) inflater.inflate(R.layout.favs_history_rl, null);
		
		FrameLayout headerFL = (FrameLayout) favsAndHistoryRL.findViewById(R.id.favs_and_history_header_fl);

		headerFL.addView(headerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// put in inner layout
		FrameLayout innerFL = (FrameLayout) favsAndHistoryRL.findViewById(R.id.favs_and_history_fl);
		
		innerFL.addView(mainView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		// The host is cleared before the panel is attached, so constructing another instance on
		// the same mainRL replaces the earlier one instead of stacking on it.
		mainRL.removeAllViews();
		mainRL.addView(favsAndHistoryRL);
	}

	public void initialize(final UBActivity activity, ViewAllClickType startOn, boolean noRefresh) {
		
		// The favorites empty-state heading switches to a different string only when the
		// configured creator id equals FAM_DRUG_CID.
		String noFavsHeading = activity.getString(PropsLoader.getCreatorId(activity).equals(PropsLoader.FAM_DRUG_CID) ? 
				R.string.no_favs_heading_cqfd : R.string.no_favs_heading_default);
		String noFavsBody = activity.getString(R.string.no_favs_body_nontab);
		
		String noHistoryHeading = activity.getString(R.string.no_history_heading);
		String noHistoryBody = activity.getString(R.string.no_history_body);

		activity.getString(R.string.no_notes_heading);
		activity.getString(R.string.no_notes_body);

		TextView noFavsH = (TextView) favsRL.findViewById(R.id.no_content_heading_tv);
		TextView noFavsB = (TextView) favsRL.findViewById(R.id.no_content_body_tv);
		
		// Html.fromHtml parses markup in the string resource, and toString drops the styling, so
		// the view receives plain text.
		noFavsH.setText(Html.fromHtml(noFavsHeading).toString());
		noFavsB.setText(Html.fromHtml(noFavsBody).toString());
		
		LinearLayout noHistoryLL = (LinearLayout) historyRL.findViewById(R.id.no_content_ll);
		TextView noHistoryH = (TextView) historyRL.findViewById(R.id.no_content_heading_tv);
		TextView noHistoryB = (TextView) historyRL.findViewById(R.id.no_content_body_tv);
		
		historyMedlineDB = new HistoryDB(activity);
		
		// The count comes from a fresh HistoryDB on every call, so the history empty state tracks
		// the current database even on the noRefresh path.
		noHistoryLL.setVisibility(historyMedlineDB.size() > 0 ? View.GONE : View.VISIBLE);
		
		noHistoryH.setText(Html.fromHtml(noHistoryHeading).toString());
		noHistoryB.setText(Html.fromHtml(noHistoryBody).toString());

		notesDB = NotesDB.getInstance(activity);

		// reuse the existing adapters and just reload their data
		if (noRefresh && historyMedlineDBLM != null && notesDBLM != null) {
			
			// noRefresh takes effect only when both adapters already exist; on the first call this
			// branch is skipped and everything is built. Here favorites reload through the shared
			// singleton, history is only invalidated, and notes reload their data.
			FavoritesAndMedlineModel.getInstance(activity).refreshFromDB(null, null);
			historyMedlineDBLM.notifyDataSetInvalidated();
			notesDBLM.refresh();
		}
		else {

			// Full rebuild: new history and notes adapters are created and bound to their lists,
			// replacing any from an earlier call.
			ArrayList<Note> allNotes = notesDB.getAllNotes(activity, true);

			ListView favsLV = (ListView) favsRL.findViewById(R.id.records_lv);
			ListView recentsLV = (ListView) historyRL.findViewById(R.id.records_lv);
			ListView notesLV = (ListView) notesRL.findViewById(R.id.records_lv);
		
			historyMedlineDBLM = new HistoryMedlineDBListModel(activity, historyMedlineDB);
			notesDBLM = new NotesListAdapter(activity, allNotes, null);
			notesDBLM.setListType(NotesListAdapter.ListType.NOTES_LIST_SMALL);
		
			setUpListView(activity, favsLV, FavoritesAndMedlineModel.getInstance(activity), new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
							
						historyMedlineDBLM.setCurSelectedItem(-1);
						historyMedlineDBLM.notifyDataSetInvalidated();
						notesDBLM.notifyDataSetInvalidated();
						return false;
					}
				}), true, false);

			setUpListView(activity, recentsLV, historyMedlineDBLM, new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
							
						FavoritesAndMedlineModel.getInstance(activity).notifyDataSetInvalidated();
						notesDBLM.notifyDataSetInvalidated();
						return false;
					}
				}), false, false);
		
			setUpListView(activity, notesLV, notesDBLM, new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						
						return false;
					}
				}), false, true);
		}

		LinearLayout noFavsLL = (LinearLayout) favsRL.findViewById(R.id.no_content_ll);
		// This is checked after the adapters are built or refreshed, so the count reflects the
		// reload above.
		noFavsLL.setVisibility(FavoritesAndMedlineModel.getInstance(activity).getCount() > 0 ?
				View.GONE : View.VISIBLE);
		
		// A null startOn leaves the flipper on the page it already shows; otherwise the header's
		// switch method for the requested page is called.
		if (startOn != null) {
			switch (startOn) {
			case history:
				headerView.switchToRecents();
				break;
			case favorites:
				headerView.switchToFavs();
				break;
			case notes:
				headerView.switchToNotes();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The rec_click and medline_click handlers are read once here, so replacing them in the map
	 * later does not affect lists already set up. Long taps look up their handlers again on each
	 * press.
	 */
	private void setUpListView(Activity activity, ListView lv, final BaseAdapter blm, final Handler listChangedHandler, 
			boolean onFavs, boolean onNotes) {
		
		final Handler recClickHandler   = handlers.get(CallbackType.rec_click);
		final Handler medClickHandler   = handlers.get(CallbackType.medline_click);

		lv.setAdapter(blm);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				
				FavMedRecord favRec;
				
				// A note becomes a FavMedRecord whose anchor is "note-" plus the note's database
				// id; for example, id 42 gives "note-42".
				if (blm instanceof NotesListAdapter) {
				
					Note note = (Note) blm.getItem(position);
					favRec = note.toFavMedRec(activity);
					favRec.setAnchor("note-" + note.getDBID());
				}
				else {

					Object item = blm.getItem(position);
				
					if (item instanceof MedlineDBSavable) {
					
						favRec = new FavMedRecord(activity, (MedlineDBSavable) item);
					}
					else if (item instanceof Record) {
					
						favRec = new FavMedRecord(activity, (Record) item);
					}
					else {
						// A row that is neither a MedlineDBSavable nor a Record must already be a
						// FavMedRecord, or this cast throws ClassCastException.
						favRec = (FavMedRecord) item;
					}
				}
					
				// A Medline object takes precedence over a record. When a FavMedRecord has
				// neither, the tap sends nothing.
				if (favRec.getMedlineSavable() != null) {
					Message msg = new Message();

					msg.obj = favRec.getMedlineSavable();

					medClickHandler.sendMessage(msg);
				}
				else if (favRec.getRecord() != null) {
					
					Message msg = new Message();
					msg.obj = favRec.getRecord();
					recClickHandler.sendMessage(msg);
				}
			}
		});
		
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				
				Handler favPopupDialogHandler = handlers.get(CallbackType.fav_popup_dialog);
				final Handler notesPopupDialogHandler = handlers.get(CallbackType.notes_popup_dialog);
				
				// Notes rows open the notes popup and history rows never open a popup. Other rows
				// open the favorites popup only when the list's adapter is a
				// FavoritesAndMedlineModel. Returning true consumes the long press; when no
				// handler or matching adapter exists, the method returns false and leaves the
				// press unconsumed.
				if (blm instanceof NotesListAdapter && notesPopupDialogHandler != null) {
					
					Adapter adapter = parent.getAdapter();
					if (adapter instanceof NotesListAdapter) {
						
						Note note = (Note) ((NotesListAdapter) adapter).getItem(position);
						Message msg = new Message();
						msg.obj = note;
						notesPopupDialogHandler.sendMessage(msg);
						
						return true;
					}
				}
				else if (!(blm instanceof HistoryMedlineDBListModel) && favPopupDialogHandler != null) {
					
					Adapter adapter = parent.getAdapter();
					if (adapter instanceof FavoritesAndMedlineModel) {
						
						FavMedRecord favRec = (FavMedRecord) ((FavoritesAndMedlineModel) adapter).getItem(position);
						Message msg = new Message();
						msg.obj = favRec;
						favPopupDialogHandler.sendMessage(msg);
						
						return true;
					}
				}
				
				return false;
			}
			
		});
	}
	
	/**
	 * Index 0 is favorites, following the order in which the constructor added the children.
	 */
	public void showFavs(Context context) {

		mainView.setDisplayedChild(0);
		
		return;
	}

	public void showNotes(Context context) {

		mainView.setDisplayedChild(1);
		
		// Each time the notes page is shown, the filter button is reset to an ALL filter titled
		// with the generic filter label.
		if (filterNotesB != null) {
			NoteFilter filter = new NoteFilter(NoteFilter.Type.ALL, activity.getString(R.string.filter_notes), activity.getString(R.string.filter_notes));
			updateFilterButton(filter);
		}
		
		// Starts a notes sync with notesRefreshHandler as its callback; a message posted to that
		// callback reloads the notes adapter.
		SyncNotes.getSyncNotes(context).sync(notesRefreshHandler, false);
		
		return;
	}

	public void showHistory(Context context) {

		mainView.setDisplayedChild(2);
		
		return;
	}
	
	public void onConfigChanged(UBActivity activity) {

		headerView.onConfigChanged(getViewWidth(activity));
		return;
	}

	/**
	 * In tab mode the width is densityDpi times 1.9357, truncated to an int: at 160 dpi that is
	 * 309.712, which gives 309 px. Otherwise the width is the full screen width in pixels.
	 */
	public static int getViewWidth(UBActivity activity) {
		
		DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);
		
		return UBActivity.getTabMode() ? (int) (dm.densityDpi * 1.9357) : dm.widthPixels;
	}

	/**
	 * Press and move highlight the text and consume the event. Release posts an empty message to
	 * clickHandler and then restores the normal colour, and any other action, such as cancel, also
	 * restores it. The view is cast to TextView without a check, so the listener must be attached
	 * only to TextViews.
	 */
	public static View.OnTouchListener getTextButtonOnTouchListener(final Handler clickHandler) {
		
		return new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				TextView tv = (TextView) v;
				
				if (event.getAction() == MotionEvent.ACTION_DOWN || 
					event.getAction() == MotionEvent.ACTION_MOVE) {
					
					tv.setTextColor(HIGHLIGHTED_COLOR);
					return true;
				}
				else if (event.getAction() == MotionEvent.ACTION_UP) {

					clickHandler.sendEmptyMessage(0);
				}
				
				tv.setTextColor(NORMAL_COLOR);
				return false;
			}
		};
	}
	
	/**
	 * Requires a prior full initialize. Reloads history from the database, then invalidates the
	 * list so its rows are rebuilt.
	 */
	public void refreshRecents() {

		historyMedlineDBLM.refreshFromDB();
		historyMedlineDBLM.notifyDataSetInvalidated();
	}
	
	/**
	 * Does nothing until initialize has built the notes adapter.
	 */
	public void refreshNotes() {
		
		if (notesDBLM != null) {
			notesDBLM.refresh();
		}
	}
	
	public void refreshFragments() {
		headerView.refresh();
	}
	
	/**
	 * Callback for the sync started in showNotes; returning true marks the message as handled.
	 */
	private Handler notesRefreshHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			
			refreshNotes();
			return true;
		}
	});

	/**
	 * The filter page posts a NoteFilter in obj. This applies it to the notes adapter and flips
	 * back to child 1, the notes page, so notesDBLM must already exist.
	 */
	private Handler notesFilterHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			
			NoteFilter filter = (NoteFilter) msg.obj;
			notesDBLM.filterNotes(filter);
			mainView.setDisplayedChild(1);
			if (filterNotesB != null) {
				updateFilterButton(filter);
			}
			return true;
		}
	});
	
	public void updateFilterButton(NoteFilter filter) {
		
		// Removes every " - " from the title, so "Tag - Work" is shown as "TagWork". Requires
		// filterNotesB to be non-null, which both callers check.
		String title = filter.getTitle().replaceAll(" - ", "");
		filterNotesB.setText(title);
		filterNotesB.setBackgroundColor(NoteFilter.getFilterButtonColor(filter, activity));
	}

	/**
	 * Names a page; it is used both as startOn and as the obj of view_all messages.
	 */
	public enum ViewAllClickType {
		favorites,
		history,
		notes
	}
	
	/**
	 * Keys into the handler map passed to the constructor. Looking up an absent key yields a null
	 * handler.
	 */
	public enum CallbackType {
		rec_click, // for clicking on a record
		view_all,
		fav_popup_dialog,
		clear_favs,
		clear_history,
		exit,
		medline_click, // for clicking on a medline-object record
		note_click,
		notes_popup_dialog,
		filter_notes;
	}
}
