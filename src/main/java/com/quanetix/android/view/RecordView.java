/*
 * Displays one record at a time inside a ViewGroup supplied by the caller, which holds a WebView,
 * a container for a journal's table of contents and a bar of record buttons. setRecord stores the
 * record in r, updates the header and action bar, prepares the record's HTML and queues a message
 * to postRecordLoadHandler. That handler shows or hides the buttons, attaches their listeners and
 * loads the content. RecordViewClient reports page events through the handlers map; its
 * loading_finished event hides the progress wheel and, 400 ms later, lets postLoadHandler run page
 * scripts for notes, scrolling, anchors and search highlighting. setNewRecordViewGroup must bind
 * the views before any record is set. Handlers built in field initializers and in the constructor
 * use the Looper of the thread that constructs the object.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.medline.TagDialogView;
import com.quanetix.android.model.RecentListModel;
import com.quanetix.android.model.RecordDBListModel;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesListAdapter;
import com.quanetix.android.notes.NotesView;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.IndexRecordSection;
import com.quanetix.android.record.Journal;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.record.WebRecord;
import com.quanetix.android.resource.CalcRes;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.Statistics;
import com.quanetix.android.utility.RecordWebChromeClient;

import java.util.ArrayList;
import java.util.HashMap;

public class RecordView {

	static protected final String TAG = "RecordView";

	/**
	 * Used to determine how the data is displayed in Records (based on screen
	 * size and orientation)
	 *
	 */
	public enum LayoutConfig {
		/**
		 * getLayoutConfig returns only the four tablet and non-tablet combinations; it never
		 * returns none.
		 */
		tablet_land, tablet_port, non_tablet_land, non_tablet_port, none
	}

	/**
	 * Used for info bundles passed as Messages through handlers
	 *
	 */
	public enum BundleKey {
		/**
		 * Each constant's name() is used as a Bundle key, so renaming a constant changes the key
		 * that receivers must look up.
		 */
		NOTE_ID, SECTIONS_NAV, SECTIONS_ARRAY, CROSSLINKS_NAV, CROSSLINKS_ARRAY,
		RECENTLY_VIEWED, WEB_LINK, INTERNAL_WEB_LINK, MAILTO, PHONE,
		IMAGE_LINK_INFO, FAVORITE_ADDED, FAVORITE_REMOVED, AUDIO_MEDIA_URL,
		VIDEO_MEDIA_URL, SEARCH_LINK, GLIMPSE_LINK, MEDLINE_LINK, BUY_ACTION,
		OPEN_INDEX
	}

	/**
	 * Kinds of events a record view can report
	 * 
	 */
	public enum CallbackType {

		/** The URL loaded into the WebView is a navigation link */
		NAVIGATION,

		/**
		 * The data for the URL currently loaded into the WebView has been
		 * fetched
		 */
		DATA_LOADED,

		/** The title of the record should be updated in the action bar */
		UPDATE_ACTION_BAR,

		/** A note has been added or deleted and the notes display should be
		 * updated */
		UPDATE_NOTES,

		/**
		 * The section index information is stale. The sections dialog should be
		 * updated
		 */
		UPDATE_SECTIONS_INDEX,

		/**
		 * A new record number has been reached. Can retrieve the naming scheme
		 * for sections in this record.
		 */
		UPDATE_SECTIONS_NEW_RECORD,
	}


	/**
	 * Container for WebView
	 */
	protected ViewGroup recordViewVG;
	/**
	 * Bound from R.id.wv by the constructor and again by every setNewRecordViewGroup call. Record
	 * content, page scripts and find-in-page all go through this WebView.
	 */
	protected WebView wv = null;

	/**
	 * The record currently shown. setRecord is the only place that assigns it. Every handler
	 * callback reads it when its message is handled, so a message that arrives after a later
	 * setRecord works on the newer record.
	 */
	protected Record r = null;

	protected UBActivity activity;
	/**
	 * The back and forward list used by canGoBack, goBack, canGoForward, goForward and the
	 * recently viewed list. postRecordLoadHandler adds each new record to it.
	 */
	protected RecentListModel recentModel = null;

	/**
	 * Persistent history backed by HistoryDB. Journals are never added, and rotateHistory runs
	 * after each addition.
	 */
	protected RecordDBListModel historyModel = null;

	/**
	 * Favorites backed by the FavoritesDB instance. The favorite button, the tag button and
	 * updateTagB all read and change it.
	 */
	protected RecordDBListModel favoritesModel = null;

	/**
	 * Rebuilt from NotesDB whenever an IndexRecord with a notes resource is loaded and whenever
	 * updateNotes runs, so it holds the notes of the record shown at that time.
	 */
	protected NotesListAdapter notesAdapter = null;
	/** The container of the journal TOC */
	protected FrameLayout journalTOCViewFL = null;
	/** This class knows how to display a Journal's table of contents */
	protected JournalTOCView journalTOCView = null;
	/** Contains the record title TV */
	protected RelativeLayout recordTitleRL = null;
	/** The top record title */
	protected TextView recordTV = null;

	/** The top category title */
	protected TextView catTV = null;

	/** Contains buttons to navigate within the record */
	protected LinearLayout bottomRecButtonsLL = null;
	/**
	 * setNewRecordViewGroup looks these up again in each layout, and a lookup gives null where the
	 * layout lacks the button. postRecordLoadHandler uses favB, sectionsB and notesB without a
	 * null check, so the layouts used here need those three.
	 */
	protected Button crosslinksB = null; 
	protected Button favB = null; 
	protected Button sectionsB = null; 
	protected Button notesB = null; 
	protected Button findInPageB = null; 
	protected Button calculatorsB = null;
	protected Button tagB = null;
	
	/**
	 * Recreated on each IndexRecord load, so each closure captures that record and its context.
	 * Only the latest set stays attached to the buttons.
	 */
	protected View.OnClickListener crosslinksOCL = null;
	protected View.OnClickListener favoritesOCL = null;
	protected View.OnClickListener sectionsOCL = null;
	protected View.OnClickListener notesOCL = null;
	protected View.OnClickListener findInPageOCL = null;
	protected View.OnClickListener calculatorOCL = null;
	protected View.OnClickListener tagOCL = null;

	/**
	 * Updates the record buttons and loads the record content once a record has been set.
	 * arg1 == 1: the record is new and is added to the recent and history lists.
	 * arg2 == 1: the content is loaded and the navigation handler is notified.
	 */
	private final Handler postRecordLoadHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message m) {
			// Runs on the handler's Looper after setRecord has queued its message. Every branch
			// below reads the field r as it is at that moment.
			final Context context = recordViewVG.getContext();
			// Journals go into the recent list only, never into the history list.
			if (m.arg1 == 1) {
				recentModel.addRecord(r);
				if (!(r instanceof Journal)) {
					historyModel.addRecord(r);
					historyModel.rotateHistory();
				}
			}

			// Show/hide the record buttons depending on the kind of record
			if (r instanceof Journal) {
				journalTOCViewFL.setVisibility(View.VISIBLE);
				if (wvFL != null) {
					wvFL.setVisibility(View.GONE);
				} else if (wv != null) {
					wv.setVisibility(View.GONE);
				}
				FrameLayout crosslinksFL = (FrameLayout) recordViewVG.findViewById(R.id.crosslinks_fl);
				if (crosslinksFL != null) {
					crosslinksFL.setVisibility(View.VISIBLE);
				}
				if (crosslinksB != null) {
					crosslinksB.setEnabled(true);
				}
				FrameLayout favoriteFL = (FrameLayout) recordViewVG.findViewById(R.id.favorite_fl);
				if (favoriteFL != null) {
					favoriteFL.setVisibility(View.GONE);
				}
				favB.setEnabled(false);
				FrameLayout sectionsFL = (FrameLayout) recordViewVG.findViewById(R.id.sections_fl);
				if (sectionsFL != null) {
					sectionsFL.setVisibility(View.GONE);
				}
				sectionsB.setEnabled(false);
				FrameLayout notesFL = (FrameLayout) recordViewVG.findViewById(R.id.notes_fl);
				if (notesFL != null) {
					notesFL.setVisibility(View.VISIBLE);
				}
				notesB.setEnabled(true);
				FrameLayout tagFL = (FrameLayout) recordViewVG.findViewById(R.id.tag_fl);
				if (tagFL != null) {
					tagFL.setVisibility(View.GONE);
				}
			} else {
				journalTOCViewFL.setVisibility(View.GONE);
				if (wv != null) {
					wv.setVisibility(View.VISIBLE);
				}
				if (!r.successfullyLoaded()) {
					if (wvFL != null) {
						wvFL.setVisibility(View.VISIBLE);
					}
					FrameLayout crosslinksFL = (FrameLayout) recordViewVG.findViewById(R.id.crosslinks_fl);
					if (crosslinksFL != null) {
						crosslinksFL.setVisibility(View.GONE);
					}
					if (crosslinksB != null) {
						crosslinksB.setEnabled(false);
					}
					FrameLayout favoriteFL = (FrameLayout) recordViewVG.findViewById(R.id.favorite_fl);
					if (favoriteFL != null) {
						favoriteFL.setVisibility(View.GONE);
					}
					favB.setEnabled(false);
					FrameLayout sectionsFL = (FrameLayout) recordViewVG.findViewById(R.id.sections_fl);
					if (sectionsFL != null) {
						sectionsFL.setVisibility(View.GONE);
					}
					sectionsB.setEnabled(false);
					FrameLayout notesFL = (FrameLayout) recordViewVG.findViewById(R.id.notes_fl);
					if (notesFL != null) {
						notesFL.setVisibility(View.GONE);
					}
					notesB.setEnabled(false);
					FrameLayout tagFL = (FrameLayout) recordViewVG.findViewById(R.id.tag_fl);
					if (tagFL != null) {
						tagFL.setVisibility(View.GONE);
					}
				} else {
					boolean dictionaryMode = false;
					if (r instanceof IndexRecord) {
						IndexRecord ir = (IndexRecord) r;
						// Dictionary mode can hold only outside tab mode. When it holds, the
						// crosslinks and sections containers are hidden.
						dictionaryMode = !UBActivity.getTabMode() && ir.getDictionaryMode(activity);
					}
					if (wvFL != null) {
						wvFL.setVisibility(View.VISIBLE);
					}
					// Crosslinks are hidden here in dictionary mode or when a resource of type
					// "NCL" exists. For an IndexRecord, the crosslinks block further down sets
					// their visibility again from getHasCrosslinks.
					boolean hideCrosslinks = dictionaryMode
							|| ResourceDB.getResourceDB(activity).getResourceByType(activity, "NCL") != null;
					if (crosslinksB != null && hideCrosslinks) {
						FrameLayout crosslinksFL = (FrameLayout) recordViewVG.findViewById(R.id.crosslinks_fl);
						if (crosslinksFL != null) {
							crosslinksFL.setVisibility(View.GONE);
						}
						crosslinksB.setVisibility(View.GONE);
					}
					FrameLayout favoriteFL = (FrameLayout) recordViewVG.findViewById(R.id.favorite_fl);
					if (favoriteFL != null) {
						favoriteFL.setVisibility(View.VISIBLE);
					}
					favB.setEnabled(true);
					FrameLayout tagFL = (FrameLayout) recordViewVG.findViewById(R.id.tag_fl);
					if (tagFL != null) {
						tagFL.setVisibility(View.VISIBLE);
					}
					FrameLayout sectionsFL = (FrameLayout) recordViewVG.findViewById(R.id.sections_fl);
					if (sectionsFL != null) {
						if (!dictionaryMode && !UBActivity.getTabMode()) {
							sectionsFL.setVisibility(View.VISIBLE);
						} else {
							sectionsFL.setVisibility(View.GONE);
						}
					}
				}
			}

			// Load the content and set up the button listeners
			if (r instanceof Journal) {
				if (m.arg2 == 1) {
					// The TOC handler receives the chosen entry as a WebRecord in obj and passes
					// it back through setRecord, which queues a new message to this handler.
					journalTOCView.displayTOC(activity.getLayoutInflater(), new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message tocMessage) {
							setRecord((WebRecord) tocMessage.obj);
							return false;
						}
					}), (Journal) r);
				}
			} else if (r instanceof WebRecord) {
				if (m.arg2 == 1) {
					wv.loadUrl(r.getUrl());
				}
			} else if (r instanceof IndexRecord) {
				final IndexRecord ir = (IndexRecord) r;
				if (m.arg2 == 1) {
					String urlForWebView = ir.getUrlForWebView();
					// urlForLaterLoading is not loaded into the WebView. postLoadHandler tests it
					// for null and, when the record has no anchor, uses the part after '#' as the
					// anchor. It is built with RecordUrl.appendSectionHash when the section number
					// is not positive, the URL is non-empty and the URL lacks "#page"; otherwise
					// the WebView URL is used unchanged.
					if (ir.getSectionNum() <= 0 && urlForWebView != null && urlForWebView.length() != 0
							&& !urlForWebView.contains("#page")) {
						urlForLaterLoading = RecordUrl.appendSectionHash(urlForWebView, null, 0);
					} else {
						urlForLaterLoading = urlForWebView;
					}
					// The HTML is injected with the record's URL as its base. The page scripts run
					// later from postLoadHandler, once the client reports that loading has
					// finished.
					wv.loadDataWithBaseURL(ir.getUrl(), ir.getHTML(), "text/html", "utf-8", null);
				}

				// Crosslinks
				boolean hasCrosslinks = ir.getHasCrosslinks(context);
				if (crosslinksB != null && !hasCrosslinks) {
					FrameLayout crosslinksFL = (FrameLayout) recordViewVG.findViewById(R.id.crosslinks_fl);
					if (crosslinksFL != null) {
						crosslinksFL.setVisibility(View.GONE);
					}
					crosslinksB.setVisibility(View.GONE);
				}
				if (hasCrosslinks) {
					// A click first sends CROSSLINKS_NAV to the navigation handler. It then loads
					// the crosslinks on a worker thread, and sendMessage delivers the list to
					// dataLoadedHandler on that handler's own thread.
					crosslinksOCL = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle b = new Bundle();
							b.putBoolean(BundleKey.CROSSLINKS_NAV.name(), true);
							Message navMessage = new Message();
							navMessage.setData(b);
							navigationHandler.sendMessage(navMessage);
							((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.xlinks_btn, "", getClass().getSimpleName(), "");
							new Thread(new Runnable() {
								@Override
								public void run() {
									Bundle loadedBundle = new Bundle();
									ir.loadCrosslinks(context);
									ArrayList<IndexRecord> crosslinks = ir.getCrosslinks();
									loadedBundle.putParcelableArrayList(BundleKey.CROSSLINKS_ARRAY.name(), crosslinks);
									Message loadedMessage = new Message();
									loadedMessage.setData(loadedBundle);
									dataLoadedHandler.sendMessage(loadedMessage);
								}
							}).start();
						}
					};
					FrameLayout crosslinksFL = (FrameLayout) recordViewVG.findViewById(R.id.crosslinks_fl);
					if (crosslinksFL != null) {
						crosslinksFL.setVisibility(View.VISIBLE);
					}
					if (crosslinksB != null) {
						crosslinksB.setVisibility(View.VISIBLE);
						crosslinksB.setOnClickListener(crosslinksOCL);
					}
				}

				// Favorites and tags
				boolean hasFavorites = favoritesModel != null;
				FrameLayout favoriteFL = (FrameLayout) recordViewVG.findViewById(R.id.favorite_fl);
				if (favoriteFL != null) {
					favoriteFL.setVisibility(hasFavorites ? View.VISIBLE : View.GONE);
				}
				favB.setEnabled(hasFavorites);
				favB.setFocusable(hasFavorites);
				if (hasFavorites) {
					favB.setBackgroundResource(favoritesModel.containsRecord(ir)
							? R.drawable.btn_favorite_normal_on : R.drawable.btn_favorite_normal_off);
					favoritesOCL = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle b;
							// Toggles membership. Adding sends FAVORITE_ADDED with the title.
							// Removing sends FAVORITE_REMOVED with the title and also turns the
							// tag button image off.
							if (!favoritesModel.containsRecord(ir)) {
								favoritesModel.addRecord(ir);
								b = new Bundle();
								b.putString(BundleKey.FAVORITE_ADDED.name(), ir.getTitle(context));
								v.setBackgroundResource(R.drawable.btn_favorite_normal_on);
							} else {
								favoritesModel.remove(ir);
								b = new Bundle();
								b.putString(BundleKey.FAVORITE_REMOVED.name(), ir.getTitle(context));
								v.setBackgroundResource(R.drawable.btn_favorite_normal_off);
								tagB.setBackgroundResource(R.drawable.ic_tag_btn_white_off);
							}
							((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.favorite_btn, "", getClass().getSimpleName(), "");
							Message navMessage = new Message();
							navMessage.setData(b);
							navigationHandler.sendMessage(navMessage);
						}
					};
					favB.setOnClickListener(favoritesOCL);
					tagOCL = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The dialog's callback only rereads the tag state through updateTagB,
							// which may add the record to favorites.
							new TagDialogView(activity, new FavMedRecord(activity, ir)).show(activity,
									new Handler(new Handler.Callback() {
										@Override
										public boolean handleMessage(Message tagMessage) {
											updateTagB(ir);
											return false;
										}
									}));
						}
					};
					tagB.setOnClickListener(tagOCL);
					tagB.setBackgroundResource(ir.isTagged(context) ? R.drawable.ic_tag_btn_white_on
							: R.drawable.ic_tag_btn_white_off);
				}

				// Notes
				if (UBActivity.hasNotesResource(activity)) {
					// The notes button is enabled only when the record already has notes, but the
					// listener is attached in either case.
					NotesDB db = new NotesDB(context);
					notesAdapter = new NotesListAdapter(activity, db.getNotesListByCode(context, getRecordCode()), null);
					boolean hasNotes = notesAdapter.getCount() > 0;
					FrameLayout notesFL = (FrameLayout) recordViewVG.findViewById(R.id.notes_fl);
					if (notesFL != null) {
						notesFL.setVisibility(hasNotes ? View.VISIBLE : View.GONE);
					}
					notesB.setEnabled(hasNotes);
					notesOCL = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(activity, NotesActivity.class);
							intent.putExtra(UBActivity.IntentExtraField.notes_list.name(), "");
							intent.putExtra(UBActivity.IntentExtraField.notes_record.name(), "" + getRecordCode());
							// NotesActivity receives an empty notes_list extra and the record code
							// as a string. Its result returns to the owning activity with request
							// code 7.
							activity.startActivityForResult(intent, 7);
						}
					};
					notesB.setOnClickListener(notesOCL);
				} else {
					FrameLayout notesFL = (FrameLayout) recordViewVG.findViewById(R.id.notes_fl);
					if (notesFL != null) {
						notesFL.setVisibility(View.GONE);
					}
					if (notesB != null) {
						notesB.setVisibility(View.GONE);
					}
				}

				// Find in page
				findInPageOCL = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showFindDialog();
					}
				};
				if (findInPageB != null) {
					findInPageB.setOnClickListener(findInPageOCL);
				}

				// Sections
				final IndexRecordSection irs = ir.getSections(context);
				// Sections are offered only outside tab mode, and only when getSections returns a
				// value with at least one section.
				boolean showSections = !UBActivity.getTabMode() && irs != null && irs.getNumSections() > 0;
				FrameLayout sectionsFL = (FrameLayout) recordViewVG.findViewById(R.id.sections_fl);
				if (sectionsFL != null) {
					sectionsFL.setVisibility(showSections ? View.VISIBLE : View.GONE);
				}
				if (showSections) {
					sectionsOCL = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle b = new Bundle();
							b.putBoolean(BundleKey.SECTIONS_NAV.name(), true);
							Message navMessage = new Message();
							navMessage.setData(b);
							navigationHandler.sendMessage(navMessage);
							((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.section_btn, "", getClass().getSimpleName(), "");
							// The section data is already in irs, so the worker thread only wraps
							// it in a Bundle for dataLoadedHandler. SECTIONS_NAV has already gone
							// to the navigation handler by then.
							new Thread(new Runnable() {
								@Override
								public void run() {
									Bundle loadedBundle = new Bundle();
									loadedBundle.putParcelable(BundleKey.SECTIONS_ARRAY.name(), irs);
									Message loadedMessage = new Message();
									loadedMessage.setData(loadedBundle);
									dataLoadedHandler.sendMessage(loadedMessage);
								}
							}).start();
						}
					};
					sectionsB.setOnClickListener(sectionsOCL);
				}

				// Calculators
				FrameLayout calculatorsFL = (FrameLayout) recordViewVG.findViewById(R.id.calculators_fl);
				// CalcRes is built from the record's category code. A click sends OPEN_INDEX with
				// the calculator category code in arg1 and the index number in arg2, so the
				// navigation handler can open that index.
				final CalcRes calcRes = new CalcRes(context, ir.getCatCode());
				if (calculatorsB != null && calcRes.hasCalcs()) {
					calculatorsB.setVisibility(View.VISIBLE);
					if (calculatorsFL != null) {
						calculatorsFL.setVisibility(View.VISIBLE);
					}
					calculatorOCL = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle b = new Bundle();
							b.putBoolean(BundleKey.OPEN_INDEX.name(), true);
							Message navMessage = new Message();
							navMessage.arg1 = calcRes.getCalcCatCode();
							navMessage.arg2 = calcRes.getCalcIndexNum();
							navMessage.setData(b);
							navigationHandler.sendMessage(navMessage);
							((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.calc_btn, "", getClass().getSimpleName(), "");
						}
					};
					calculatorsB.setOnClickListener(calculatorOCL);
				} else {
					if (calculatorsB != null) {
						calculatorsB.setVisibility(View.GONE);
					}
					if (calculatorsFL != null) {
						calculatorsFL.setVisibility(View.GONE);
					}
				}
			}

			// Runs after the per-kind setup, so a journal always ends with every record button
			// hidden, whatever visibility was set above.
			if (r instanceof Journal) {
				removeAllButtons();
			}

			// The navigation handler receives the record itself in obj.
			if (m.arg2 == 1) {
				Message navMessage = new Message();
				navMessage.obj = r;
				navigationHandler.sendMessage(navMessage);
			}
			return false;
		}
	});

	/**
	 * Set only when an IndexRecord's content is loaded, and cleared once postLoadHandler has run
	 * the page scripts. A non-null value means those scripts are still due.
	 */
	protected String urlForLaterLoading = null;
	/**
	 * Optional container around the WebView. Every use checks it for null.
	 */
	protected FrameLayout wvFL = null;


	/**
	 * Provides a Handler for responding to user navigation within the WebView
	 */
	protected Handler navigationHandler;

	/**
	 * Receives Bundles holding CROSSLINKS_ARRAY or SECTIONS_ARRAY, posted from worker threads
	 * after a crosslinks or sections click.
	 */
	protected Handler dataLoadedHandler;
	protected Handler updateNotesHandler;
	protected Handler updateSectionsIndexHandler;
	protected Handler updateSectionsIndexNewRecord;
	protected Handler fulltextSearchHandler;

	protected Handler glimpseDialogHandler = null;

	/**
	 * Map CallbackType to Handler that's notified of an event
	 */
	protected HashMap<RecordViewClient.CallbackType, Handler> handlers;
	/**
	 * Serves as the WebView client for every layout. It raises the events mapped in handlers, and
	 * setRecord tells it the current IndexRecord.
	 */
	protected RecordViewClient rvc;

	/**
	 * Runs the page scripts for an IndexRecord that has just loaded. Only the loading_finished
	 * handler triggers it, 400 ms after that event.
	 */
	protected Handler postLoadHandler;

	protected boolean showingFind = false;

	/**
	 * Only fields with initializers are set, such as notesHandler and postRecordLoadHandler. The
	 * models, views, WebView and remaining handlers stay null.
	 */
	public RecordView() {
	}

	/**
	 * Called by every instantiation of RecordView
	 * @param a The activity that the WebView should be associated with
	 * @param recordViewVG The ViewGroup that contains the record views
	 */
	public RecordView(final UBActivity a, final ViewGroup recordViewVG,
			final Handler navigationHandler, final Handler dataLoadedHandler,
			final Handler updateActionBarHandler, final Handler updateNotesHandler,
			final Handler updateSectionsIndexHandler, final Handler updateSectionsIndexNewRecord,
			final Handler fulltextSearchHandler, Handler glimpseDialogHandler) {

		// Field initializers have already run at this point. notesHandler therefore exists when
		// setNewRecordViewGroup passes it to the chrome client below.
		activity = a;
		this.navigationHandler = navigationHandler;
		this.dataLoadedHandler = dataLoadedHandler;
		this.updateNotesHandler = updateNotesHandler;
		this.updateSectionsIndexHandler = updateSectionsIndexHandler;
		this.fulltextSearchHandler = fulltextSearchHandler;
		this.updateSectionsIndexNewRecord = updateSectionsIndexNewRecord;
		this.glimpseDialogHandler = glimpseDialogHandler;

		recentModel = new RecentListModel(a);
		historyModel = new RecordDBListModel(a, new HistoryDB(a));
		favoritesModel = new RecordDBListModel(a, FavoritesDB.getInstance(a));

		this.recordViewVG = recordViewVG;
		wv = (WebView) recordViewVG.findViewById(R.id.wv);

		// The keys are RecordViewClient.CallbackType values, not the CallbackType enum declared in
		// this class.
		handlers = new HashMap<>();
		postLoadHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message m) {

				// A non-null urlForLaterLoading marks an IndexRecord load whose page scripts have
				// not run yet. It is cleared below, so a second message for the same load does
				// nothing.
				if (urlForLaterLoading != null) {
					if (UBActivity.hasNotesResource(a)) {
						// The notes are passed as one escaped string literal. The taphold hook
						// reports the selection's HTML through alert().
						wv.loadUrl("javascript: listNotes('" + getJSONForNoteHighlight() + "')");
						wv.loadUrl("javascript: $(document).taphold(function(event) {alert(JSON.stringify(getHTMLOfSelection(0)));});");
					}
					// Listen to page scrolling
					wv.loadUrl("javascript: pageScrollListener()");

					// Get anchor
					String anchor = null;
					// A non-empty anchor on the record takes precedence; otherwise the part after
					// the first '#' is used. For example, "rec.html#page3" splits into "rec.html"
					// and "page3", giving the anchor "page3". "rec.html#" splits into one element,
					// because split drops trailing empty strings, so no jump is made.
					if (!r.getAnchor().equals("")) {
						anchor = r.getAnchor();
					} else if (urlForLaterLoading.contains("#")) {
						String[] split = urlForLaterLoading.split("#");
						if (split.length > 1) { // The page is html anchor
							anchor = split[1];
						}
					}
					if (anchor != null) {
						jumpToAnchorWithJS(anchor, wv);
					}

					RecordView.this.urlForLaterLoading = null;

					// Highlight any search words that were being sought if there is a string
					// in the viewed record.
					if (r.getSearchString() != null) {
						// Highlighting uses the record's stored search string and is queued after
						// the anchor jump.
						highlightWords(r.getSearchString());
					}
				}

				return false;
			}

		});

		// A record reported by the client goes through setRecord as a new record, so it is added
		// to the recent and history lists.
		handlers.put(RecordViewClient.CallbackType.new_rec, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message m) {
				setRecord((Record) m.obj);
				return false;
			}
		}));
		// Section strings go to setSection, which ignores journals and URLs that are already
		// shown.
		handlers.put(RecordViewClient.CallbackType.new_section, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message m) {
				setSection((String) m.obj);
				return false;
			}
		}));
		handlers.put(RecordViewClient.CallbackType.note_edit, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message m) {
				final Context ac = activity.getApplicationContext();
				// obj carries the note id as a decimal string. Integer.parseInt throws
				// NumberFormatException for anything else.
				int noteId = Integer.parseInt((String)m.obj);
				NotesDB db = new NotesDB(ac);
				Note n = db.getNoteById(ac, noteId);
				// Edits made in the dialog come back through notesHandler.
				final NotesView fnv = new NotesView(activity, notesHandler, n);
				fnv.showNotesDialog(fnv);
				return false;
			}
		}));
		handlers.put(RecordViewClient.CallbackType.navigation, navigationHandler);
		// Hides the progress wheel that setRecord showed and reveals wvFL when it is present. It
		// also queues postLoadHandler to run 400 ms after this event.
		handlers.put(RecordViewClient.CallbackType.loading_finished, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message m) {
				postLoadHandler.sendMessageDelayed(new Message(), 400);
				RelativeLayout rl = (RelativeLayout)recordViewVG.findViewById(R.id.progress_wheel_rl);
				rl.setVisibility(View.GONE);
				if (wvFL != null) {
					wvFL.setVisibility(View.VISIBLE);
				}
				return false;
			}
		}));

		// Must exist before setNewRecordViewGroup runs, because that method installs it as the
		// WebView client and hands it to the chrome client.
		rvc = new RecordViewClient(a, handlers);

		setNewRecordViewGroup(recordViewVG);
	}

	/**
	 * Depending on layout, there are different containers for various UI elements.
	 * For large screen devices: There is no record button bar at the bottom
	 * because it's at the top.
	 * @param a
	 * @return
	 */
	static public LayoutConfig getLayoutConfig(UBActivity a) {
		// Tab mode chooses a tablet value and landscape chooses a _land value. For example, tab
		// mode in portrait gives tablet_port.
		if (UBActivity.getTabMode()) {
			if (UBActivity.isLandscape(a)) {
				return LayoutConfig.tablet_land;
			} else {
				return LayoutConfig.tablet_port;
			}
		} else {
			if (UBActivity.isLandscape(a)) {
				return LayoutConfig.non_tablet_land;
			} else {
				return LayoutConfig.non_tablet_port;
			}
		}
	}

	public void setNewRecordViewGroup(ViewGroup recordViewVG) {

		// Called by the constructor and possibly again with another layout. The TOC list must
		// leave its old container first, because Android refuses to add a view that already has a
		// parent.
		if (journalTOCViewFL != null) {
			journalTOCViewFL.removeAllViews();
		}

		this.recordViewVG = recordViewVG;
		wv = (WebView) recordViewVG.findViewById(R.id.wv);

		// Look for the layout id and set it globally
		journalTOCViewFL = (FrameLayout) recordViewVG.findViewById(R.id.journal_toc_lv_fl);
		// Clears anything the new layout's container already holds before the list is added.
		journalTOCViewFL.removeAllViews();

		// Created once and reused across layouts, so the TOC keeps its state when the layout
		// changes.
		if (journalTOCView == null) {
			journalTOCView = new JournalTOCView(activity);
		}
		journalTOCViewFL.addView(journalTOCView.getListView(), new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// The chrome client gets the same RecordViewClient plus the sections, notes, glimpse and
		// full-text search handlers, so events raised by page scripts reach this object and its
		// owner.
		wv.setWebChromeClient(new RecordWebChromeClient(activity,
				rvc,
				updateSectionsIndexHandler,
				notesHandler, 
				glimpseDialogHandler,
				fulltextSearchHandler));
		wv.setWebViewClient(rvc);
		// Notes, anchor jumps, scroll listening and search highlighting all run as javascript:
		// URLs, so they depend on this setting.
		wv.getSettings().setJavaScriptEnabled(true);		
		wv.getSettings().setBuiltInZoomControls(true);
		wv.getSettings().setDisplayZoomControls(false);		
		wv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Gives the WebView focus on touch down and up. Returning false leaves the event
				// to the WebView's own handling.
				switch (event.getAction()) { 
				case MotionEvent.ACTION_DOWN: 
				case MotionEvent.ACTION_UP: 
					if (!v.hasFocus()) { 
						v.requestFocus();   
					}   
					break;
				}
				return false; 
			}               
		});
		
		// Any of these lookups can return null when the current layout lacks that view.
		catTV = (TextView) recordViewVG.findViewById(R.id.category_tv);

		recordTitleRL = (RelativeLayout) recordViewVG.findViewById(R.id.record_title_rl);
		recordTV = (TextView) recordViewVG.findViewById(R.id.record_title_tv);

		bottomRecButtonsLL = (LinearLayout) recordViewVG.findViewById(R.id.rec_buttons_ll);
		crosslinksB = (Button)recordViewVG.findViewById(R.id.crosslinks_b);   
		favB = (Button)recordViewVG.findViewById(R.id.favorite_b); 
		sectionsB = (Button)recordViewVG.findViewById(R.id.sections_b); 
		notesB = (Button)recordViewVG.findViewById(R.id.notes_b); 
		findInPageB = (Button)recordViewVG.findViewById(R.id.find_in_page_b); 
		calculatorsB = (Button)recordViewVG.findViewById(R.id.calculators_b);
		tagB = (Button) recordViewVG.findViewById(R.id.tag_b);
	}

	/**
	 * Entry point for easy replacement of a Record
	 * 
	 * @param r The new Record
	 */
	public void setRecord(final Record r) {
		// Treats the record as new, so it is added to the recent and history lists.
		setRecord(r,true);
	}

	/**
	 * Entry point for easy replacement of a Record
	 * 
	 * @param r2 The new Record
	 * @param isNewRecord Whether the record should be added to the recent and history lists
	 */
	public void setRecord(final Record r2, final boolean isNewRecord) {
		// A null record is ignored, and the current one stays in place.
		if (r2 == null) {
			return;
		}

		// A record of another category is opened in a new activity
		if (r != null) {
			// Applies only when a record is already shown. A record from another category is
			// opened in RecordActivity, or in IndexAndRecActivity in tab mode, with request code
			// 0. The method returns without changing r.
			if (r.getCatCode() != r2.getCatCode()) {
				// In tab mode, use the split screen activity
				boolean split = UBActivity.getTabMode();
				Intent intent = new Intent();
				Class<?> c = RecordActivity.class;
				if (split) {
					c = IndexAndRecActivity.class;
				}

				intent.setClass(activity, c);
				intent.putExtra(UBActivity.IntentExtraField.record.name(), r2);
				activity.startActivityForResult(intent, 0);
				return;
			}
		}
		this.r = r2;

		// Manage the top category and record titles
		setUpRecordHeader();

		// Manage the record display
		if (r != null) {
			// r is now r2, so this resets the current URL to the record's base URL.
			r.setCurUrl(r2.getUrl());

			RelativeLayout rl;
			// Journals show their TOC at once. Other kinds show the progress wheel and hide wvFL
			// until the loading_finished event reverses both.
			if(!(r instanceof Journal)) {
				rl = (RelativeLayout) recordViewVG.findViewById(R.id.progress_wheel_rl);
				rl.setVisibility(View.VISIBLE);
				// Rest of display managed post record load handler
				if (wvFL != null) {
					wvFL.setVisibility(View.GONE);
				}
			}

			Category c = r.getCategory(activity);
			if (c != null) {
				Statistics s = new Statistics();
				// Counts one view for the record id under the category name.
				s.incrementCount(activity, c.getName(), r.id);
			}

			if (r instanceof IndexRecord) {
				// The client learns of the record before its HTML is processed. The owner then
				// receives it through updateSectionsIndexNewRecord, so it can fetch the section
				// naming scheme.
				rvc.setCurrentRecord(r);

				// Need the naming scheme for this record
				Message m = new Message();
				m.obj = (IndexRecord) r2;
				if (m.obj != null) {
					m.setTarget(updateSectionsIndexNewRecord);
					m.sendToTarget();
				}
			}


			// Runs synchronously. postRecordLoadHandler handles its message only after this method
			// returns to the Looper.
			r.processHTML(activity);
			
			if (c != null && r != null) {
				((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.topic_view, c.getName(), activity.getClass().getSimpleName(), r.getTitle(activity));
			}

			Message m = new Message(); 
			// arg1 carries isNewRecord. arg2 = 1 asks the handler to load the content and notify
			// the navigation handler.
			m.arg1 = isNewRecord?1:0;
			m.arg2 = 1;
			postRecordLoadHandler.sendMessage(m);
			
			
			
			// Update the title in the record portion of actionbar
			String title = r2.getTitle(activity.getApplicationContext());
			// In tab mode, the title also goes into the record_title_tv view of the current
			// layout.
			if (UBActivity.getTabMode()) {
				
				// No need to update the record action bar for non-tablet
				TextView recordTitleTV = (TextView) recordViewVG.findViewById(R.id.record_title_tv);
				if (recordTitleTV != null) {
					recordTitleTV.setText(title);
				}
			}
			// Replaces the action bar title with an inflated custom view. The first line shows the
			// category name, and the second shows the record title outside tab mode.
			// refreshActionBar repeats these steps.
			if (c != null) {
				ActionBar actionBar = activity.getSupportActionBar();
				actionBar.setDisplayShowCustomEnabled(true);
				actionBar.setDisplayShowTitleEnabled(false);
				LayoutInflater inflator = activity.getLayoutInflater();
				FrameLayout v = (FrameLayout) inflator.inflate(R.layout.rec_title_ll, null);
				actionBar.setCustomView(v);
	
				TextView subtitle_tv = (TextView) v.findViewById(R.id.title_1_tv);
				subtitle_tv.setText(c.getName());
				TextView title_tv = (TextView) v.findViewById(R.id.title_2_tv);
				if (!UBActivity.getTabMode()) {
					title_tv.setText(r.getTitle(activity));
				} else {
					title_tv.setVisibility(View.GONE);
				}
			}
		}
	}

	public void refreshActionBar() {
		// r is read without a null check, so this method must only be called after a record has
		// been set.
		Category c = r.getCategory(activity);
		if (c != null) {
			ActionBar actionBar = activity.getSupportActionBar();
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			LayoutInflater inflator = activity.getLayoutInflater();
			FrameLayout v = (FrameLayout) inflator.inflate(R.layout.rec_title_ll, null);
			actionBar.setCustomView(v);

			TextView subtitle_tv = (TextView) v.findViewById(R.id.title_1_tv);
			subtitle_tv.setText(c.getName());
			TextView title_tv = (TextView) v.findViewById(R.id.title_2_tv);
			if (!UBActivity.getTabMode()) {
				title_tv.setText(r.getTitle(activity));
			} else {
				title_tv.setVisibility(View.GONE);
			}
		}
		// Leaves find mode and invalidates the menu, so the options menu is rebuilt for normal
		// record display.
		setShowingFind(false);
		activity.invalidateOptionsMenu();
	}

	private void setUpRecordHeader() {
		// With no record, the category and title bars are hidden instead.
		if (r != null) {
			Category c = r.getCategory(activity);
			String category = null;
			if (c != null) {
				category = c.getName();
			}

			// First, manage the category and record title. Different handling for different layouts.
			if (catTV != null) {
				catTV.setVisibility(View.VISIBLE);
				catTV.setText(category);
			}


			// Show/hide the bottom buttons
			if (!UBActivity.getTabMode()) {
				// Outside tab mode, the bottom bar shows only for IndexRecords. In tab mode its
				// visibility is left unchanged.
				if (bottomRecButtonsLL != null) {
					if (r instanceof IndexRecord) {
						bottomRecButtonsLL.setVisibility(View.VISIBLE);
					} else {
						bottomRecButtonsLL.setVisibility(View.GONE);
					}
				}
			}
			String title = r.getTitle(activity);
			if (UBActivity.getTabMode()) {
				// In tab mode the title goes into recordTV, through setTitle when recordTV is a
				// TopTitleView.
				if (recordTitleRL != null) {
					recordTitleRL.setVisibility(View.VISIBLE);
				}
				if (recordTV != null) {
					if (recordTV instanceof TopTitleView) {
						((TopTitleView)recordTV).setTitle(title);
					} else {
						recordTV.setText(title);
					}
				}
			}
		} else { // Not displaying a record. Remove title and category bars
			if (catTV != null) {
				catTV.setVisibility(View.GONE);
			}
			if (recordTitleRL != null) {
				recordTitleRL.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Hides only the buttons. Their FrameLayout containers keep whatever visibility
	 * postRecordLoadHandler gave them.
	 */
	private void removeAllButtons() {
		if (findInPageB != null) findInPageB.setVisibility(View.GONE);
		if (notesB != null) notesB.setVisibility(View.GONE); 
		if (crosslinksB != null) crosslinksB.setVisibility(View.GONE); 
		if (calculatorsB != null) calculatorsB.setVisibility(View.GONE); 
		if (favB != null) favB.setVisibility(View.GONE); 
		if (tagB != null) tagB.setVisibility(View.GONE);
		if (sectionsB != null) sectionsB.setVisibility(View.GONE);
	}

	/**
	 * Jump to a section of the current record.
	 * 
	 * @param sectionStr Either an anchor starting with '#' or a page number
	 */
	public void setSection(String sectionStr) {

		// Sections do not apply to journals
		if (r != null) {
			// Journals are ignored, and so is a call made while no record is set.
			if (r instanceof Journal) {
				return;
			}
		} else {
			return;
		}
		if (r != null) { // Legit call
			String anchor;
			String url;
			// Examples with the record URL "rec.html": "#intro" gives the anchor "intro" and the
			// URL "rec.html#intro", and "5" gives "page5" and "rec.html#page5". With the URL
			// "rec.html#a", "5" replaces the fragment, giving "rec.html#page5". A lone "#" gives
			// an empty anchor.
			if (sectionStr.startsWith("#")) {
				//jump found within the record
				anchor = sectionStr.length() > 1 ? sectionStr.substring(1) : "";
				url = r.getUrl() + sectionStr;
			} else {
				if (r.getUrl().contains("#")) {
					anchor = "page" + sectionStr;
					url = r.getUrl().substring(0,r.getUrl().indexOf("#")) + 
							"#" + anchor;
				} else {
					anchor = "page" + sectionStr;
					url = r.getUrl() + "#" + anchor;
				}
			}
			// A target equal to the current URL, ignoring case, skips the jump. Otherwise it
			// becomes the current URL before the scroll.
			if (r.getCurUrl().equalsIgnoreCase(url)) {
				return;
			} else {
				r.setCurUrl(url);
			}
			jumpToAnchorWithJS(anchor, wv);
		}
	}

	/**
	 * Given an anchor (e.g. 'page5'), move the page view down to 
	 * the specified position
	 * @param anchor An html anchor
	 * @param wv The WebView with document to scroll within
	 */
	public static void jumpToAnchorWithJS(String anchor, WebView wv) {
		// Escape dots for the jQuery id selector
		anchor = anchor.replace(".", "\\\\.");
		// Animates the scroll over 100 ms to the element's top offset. For example, "sec1.2"
		// becomes sec1\\.2 in the script source, and the JS string turns that into the selector
		// #sec1\.2.
		wv.loadUrl("javascript: $('html, body').animate({scrollTop: $(\"#" + anchor + "\").offset().top},100);");
	}

	/**
	 * Determine if the WebView can go back in history
	 * @return True if RecentListModel is able to move back in time
	 */
	public boolean canGoBack() {
		// Returns false when there is no recent list.
		boolean canGoBack = false;
		if (recentModel != null) {
			canGoBack = recentModel.canGoBack();
		}
		return canGoBack;
	}

	/**
	 * Move back in history and notify the navigation handler
	 */
	public void goBack() {
		if (recentModel != null) {
			// Calls setRecord with isNewRecord false, so moving back does not add the record to
			// the recent or history lists again. The navigation handler then receives the record
			// in obj.
			Record r3 = recentModel.moveBack();
			if (r3 != null) {
				setRecord(r3, false);
				Message m3 = new Message();
				m3.obj = r3;
				navigationHandler.sendMessage(m3);
			}
		}
	}

	/**
	 * Determine if the WebView can go forward in history
	 * @return True if RecentListModel is able to move forward in time
	 */
	public boolean canGoForward() {
		boolean canGoForward = false;
		if (recentModel != null) {
			canGoForward = recentModel.canGoForward();
		}
		return canGoForward;
	}

	/**
	 * Move forward in history and notify the navigation handler
	 */
	public void goForward() {
		if (recentModel != null) {
			// Mirrors goBack, moving forward through the recent list instead.
			Record r3 = recentModel.moveForward();
			if (r3 != null) {
				setRecord(r3, false);
				Message m3 = new Message();
				m3.obj = r3;
				navigationHandler.sendMessage(m3);
			}
		}
	}

	/**
	 * Register the WebView for a context menu. If journal, don't do it
	 * @param a
	 */
	public void registerWebViewForContextMenu(Activity a) {
		// Journals, which are shown as a TOC list, do not register the WebView for a context menu.
		// With no record set, the WebView is registered.
		if (r != null) {
			if (r instanceof Journal) {
				return;
			}
		}
		a.registerForContextMenu(wv);
	}

	/**
	 * Set up the Recently Viewed list
	 * @param rvLV
	 * @param rvHandler On Item clicked, this handler handles sending a new URL to display
	 * @return
	 */
	public boolean setUpRecentlyViewedList(ListView rvLV, final Handler rvHandler) {
		// Needs more than one entry. With one entry or none, the list is left untouched and false
		// is returned.
		if (recentModel.getCount() > 1) {

			rvLV.setAdapter(recentModel);
			rvLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> a, View v, int position,	long i) {
					// Tapping the current entry does nothing. Otherwise the recent list moves to
					// the tapped position before rvHandler receives the record in obj.
					if (recentModel.getCurPosition() != position) {
						Record r = (Record) recentModel.getItem(position);
						recentModel.setPosition(position);
						Message m = new Message();
						m.obj = r;
						rvHandler.sendMessage(m);
					}
				}			
			});			
			return true;
		} else {
			return false;
		}
	}

	public void removeFavorite(Record r) {
		// Changes only the persisted favorites; the favorite button image is not updated here.
		this.favoritesModel.remove(r);
	}

	public void removeAllFavorites() {
		this.favoritesModel.removeAll();
	}

	public Record getRecord() {
		return r;
	}


	/**
	 * For avoiding having to explicitly have 
	 * a pointer to the entity of Record
	 * @param resId
	 * @return
	 */
	public View findChildViewById(int resId) {
		// Searches the current record ViewGroup, so it follows any later setNewRecordViewGroup
		// call.
		return recordViewVG.findViewById(resId);
	}

	public void requestFocus() {
		recordViewVG.requestFocus();
	}

	/**
	 * Show the find-on-page search field in the action bar
	 */
	public void showFindDialog() {
		//Prepare CustomView for Actionbar
		setShowingFind(true);
		// showingFind is set before the menu is invalidated, so the rebuilt options menu can read
		// it through getShowingFind.
		activity.invalidateOptionsMenu();
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.show();
		// The search field replaces any custom action bar view, such as the record title.
		// refreshActionBar puts the title back.
		final View customSearchView = 
				((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.find_on_page, null);
		actionBar.setCustomView(customSearchView);

		//Set the search term
		final EditText query = (EditText) customSearchView.findViewById(R.id.find_on_page_search_query);
		final ImageView ib = (ImageView) customSearchView.findViewById(R.id.find_next);

		query.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The soft keyboard follows the field's focus: it is shown on focus and hidden
				// when focus is lost.
				InputMethodManager imm =
						(InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if(hasFocus){
					imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
				}else{
					imm.hideSoftInputFromWindow(v.getWindowToken(),0);
				}
			}
		});

		query.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence cs, int start, int before, int count){
				// Each text change starts a new asynchronous search of the whole page. The button
				// below steps forward through the matches with findNext(true).
				wv.findAllAsync(cs.toString());  
			}

			@Override
			public void beforeTextChanged(CharSequence cs, int start, int count, int after){            
			}               
			@Override
			public void afterTextChanged(Editable et){        
			}
		});
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wv.findNext(true);
			}
		});

		// Focusing the field triggers the focus listener above, which brings up the keyboard.
		query.requestFocus();
	}

	/**
	 * Handles notes created (what == 1) and deleted (what == 2) from the notes dialog
	 */
	protected Handler notesHandler = new Handler(new Handler.Callback() {
		// Created by a field initializer, so it exists before the constructor body runs. It reads
		// activity, r and the views only when a message arrives.
		@Override
		public boolean handleMessage(Message m) {
			final Context ac = activity.getApplicationContext();
			NotesDB db = new NotesDB(ac);

			// obj carries the Note for every action, including cancel.
			Note n = (Note) m.obj;
			switch(m.what) {
			case NotesView.ACTION_CANCEL:
				// Cancel consumes the message and changes nothing.
				return true;

			case NotesView.ACTION_SAVE:
				Record r = getRecord();
				if (r == null) {
					return false;
				}
				Category c = r.getCategory(ac);
				int catCode = CategoriesDB.getCategoriesDB(activity).getCatCode(c.getName());
				// The note's category code comes from looking up the record's category name in
				// CategoriesDB, and its code comes from the record URL. Its type comes from its
				// color: blue gives MBN, and any other color gives FTD.
				RecordUrl ru = new RecordUrl(r.getUrl());
				// Note type is based on note color
				if (n.getColor() == Note.Color.blue) {
					n.setType(Note.Type.MBN);
				} else {
					n.setType(Note.Type.FTD);
				}
				n.setCatcode(catCode);
				n.setCode(ru.getCode());
				n.setTitle(r.getTitle(activity));
				// Check for a newly created note first.
				

				if (n.getDBID() == -1) {
					// A DBID of -1 marks a note not yet stored. The value returned by addNote
					// becomes the first argument of androidHighlight, followed by the start
					// location, length and color name. Any other id is an existing note whose
					// color changed, so the page recolors it and the database row is updated.
					String js = "javascript: androidHighlight(" + db.addNote(n) + ", '" + 
							n.getStartLocation() + "', " + 
							n.getLength() + ", '" + 
							n.getColor().name() + "')";
					wv.loadUrl(js);
					notesAdapter.addNote(n);
					if (activity != null) {
						((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.note_created, "", this.getClass().getSimpleName(), "");
					}
				} else { // Otherwise, it is a color change. Used in edit notes dialog
					String js = "javascript: androidChangeColor(" + n.getDBID() + ", '" + 
							n.getColor().name() + "')";
					wv.loadUrl(js);
					db.updateNote(n);
				}

				notesAdapter.notifyDataSetChanged();

				// Shows the notes container and enables the button once any note exists. Hiding
				// them when none remain is left to updateNotes.
				if (notesAdapter.getCount() > 0) {
					FrameLayout notes_fl = (FrameLayout) recordViewVG.findViewById(R.id.notes_fl);
					if (notes_fl != null) {
						notes_fl.setVisibility(View.VISIBLE);
					}
					notesB.setEnabled(true);
				}

				updateNotesHandler.sendEmptyMessage(0);

				return true;

			case NotesView.ACTION_DELETE:
				
				// Removes the page highlight for the note's id and deletes the row. updateNotes
				// then redraws the remaining highlights and rebuilds the adapter.
				String js = "javascript: androidUnHighlight(" + n.getDBID() + ")";

				wv.loadUrl(js);
				db.removeNote(n);
				updateNotes();

				updateNotesHandler.sendEmptyMessage(0);
				return true;
			}
			return false;
		}
	});

	private String getJSONForNoteHighlight() {
		// These are the notes for the current record
		NotesDB db = new NotesDB(activity.getApplicationContext());
		int recordCode = getRecordCode();
		// Notes are looked up by the code taken from the current record's URL.
		String notesForHighlighting = db.getNotesByCode(activity.getApplicationContext(), recordCode).toString();
		// Escape for use inside a single-quoted JS string
		notesForHighlighting = notesForHighlighting.replaceAll("\\\\", "\\\\\\\\");
		// Backslashes are doubled before quotes are escaped, so the escapes added for quotes are
		// not doubled again. For example, it's becomes it\'s and a\b becomes a\\b, and both
		// survive inside listNotes('...').
		notesForHighlighting = notesForHighlighting.replace("'", "\\'");		
		return notesForHighlighting;
	}

	private int getRecordCode() {
		Record record = this.getRecord();
		// Parses the current record's URL, so a record must be set before this is called.
		RecordUrl ru = new RecordUrl(record.getUrl());
		return ru.getCode();
	}

	public void updateNotes() {
		// Every highlight is cleared before listNotes redraws them from the database, so deleted
		// notes disappear from the page.
		wv.loadUrl("javascript: unHighlightAllNotes()");
		final Context ac = activity.getApplicationContext();
		wv.loadUrl("javascript: listNotes('" + getJSONForNoteHighlight() + "')");


		NotesDB db = new NotesDB(ac);
		// A fresh adapter is built from the database. The notes container and button then follow
		// its count, and are hidden or disabled at zero.
		notesAdapter = new NotesListAdapter(activity, db.getNotesListByCode(ac, getRecordCode()), null);
		FrameLayout notesFL = (FrameLayout) recordViewVG.findViewById(R.id.notes_fl);
		if (notesFL != null) {
			if (notesAdapter.getCount() > 0) {
				notesFL.setVisibility(View.VISIBLE);
			} else {
				notesFL.setVisibility(View.GONE);
			}
		}
		notesB.setEnabled(notesAdapter.getCount() > 0);
	}

	/**
	 * A tagged record is also added to the favorites
	 * @param ir
	 */
	public void updateTagB(IndexRecord ir) {
		// Tagging implies favorite: a tagged record missing from favorites is added, but an
		// untagged record is not removed. Both button images are then set from the current state.
		boolean tag = ir.isTagged(activity);
		boolean fav = favoritesModel.containsRecord(ir);
		if (tag && !fav) {
			// Add to favs
			favoritesModel.addRecord(ir);
		}

		tagB.setBackgroundResource(tag?R.drawable.ic_tag_btn_white_on:R.drawable.ic_tag_btn_white_off);
		favB.setBackgroundResource(favoritesModel.containsRecord(ir)?R.drawable.btn_favorite_normal_on:R.drawable.btn_favorite_normal_off);
	}

	public WebView getWV() {
		return wv;
	}

	/**
	 * Calls the page's highlightWords() script
	 * @param s
	 */
	public void highlightWords(String s) {
		// Escape for use inside a single-quoted JS string
		String escaped = s == null ? null : s.replace("\\", "\\\\").replace("'", "\\'");
		// Backslashes are doubled first and quotes escaped after, so for example don't reaches the
		// page as highlightWords('don\'t').
		wv.loadUrl("javascript: highlightWords('" + escaped + "')");
	}

	public void setShowingFind(boolean b) {
		// showFindDialog sets this to true and refreshActionBar sets it back to false. Both then
		// invalidate the options menu.
		showingFind = b;
	}

	public boolean getShowingFind() {
		return showingFind;
	}
}
