/*
 * Shows the phone Notes and Recent pager and holds the static helpers the favorites lists share.
 * onCreate reads the page ordinal from the intent and sends a favorites request on phones on to
 * FavoritesOnlyActivity. Any other page gets a FavsAndHistoryHeaderView built for it.
 * openFavMedRecord sends a tapped item to the literature, record or exam screen. The
 * get...DialogHandler builders return Handlers that, on any message, show a yes/no dialog through
 * confirm; on yes they run unfavorite or empty HistoryDB, then reload the given FavsAndHistoryView
 * and message the optional handler.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.view.FavsAndHistoryHeaderView;
import com.quanetix.android.view.FavsAndHistoryView;

import java.util.HashMap;

/**
 * The phone screen of the savables pager (Notes and Recent; the favorites have their own
 * FavoritesOnlyActivity), opened on the page the favorites_or_history_or_notes extra names (a
 * FavsAndHistoryView.ViewAllClickType ordinal). It also holds the dialogs the favorites lists share.
 */
public class FavoritesActivity extends UBActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!UBActivity.getTabMode()) { // if phone
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// A missing extra gives the history ordinal; an ordinal outside ViewAllClickType.values()
		// throws ArrayIndexOutOfBoundsException.
		FavsAndHistoryView.ViewAllClickType viewType = FavsAndHistoryView.ViewAllClickType.values()[getIntent().getIntExtra(
				IntentExtraField.favorites_or_history_or_notes.name(), FavsAndHistoryView.ViewAllClickType.history.ordinal())];
		if (viewType == FavsAndHistoryView.ViewAllClickType.favorites && !UBActivity.getTabMode()) {
			// the phone pager has no favorites page: the favorites screen shows them
			startActivity(new Intent(this, FavoritesOnlyActivity.class));
			// Finishing here means Back from the favorites screen does not return to an empty
			// pager; the return keeps the title and content from being set on a finishing screen.
			finish();
			return;
		}
		// Notes gives the notes title and history gives Recent; any other page, which is only
		// favorites on a tablet, gets the favorites title.
		getSupportActionBar().setTitle(viewType == FavsAndHistoryView.ViewAllClickType.notes ? R.string.notes_category_title
				: viewType == FavsAndHistoryView.ViewAllClickType.history ? R.string.recent : R.string.favorites);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The CallbackType map is empty, so this screen registers no Handlers with the header
		// view; the view builds its pager from viewType alone.
		setContentView(new FavsAndHistoryHeaderView(new HashMap<FavsAndHistoryView.CallbackType, Handler>(), this,
				getLayoutInflater(), null, null, 0, viewType, false));
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Up ends this screen rather than opening a parent.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Opens a favorite or history item: a MEDLINE item in the literature screen (a saved search's
	 * feed when it has one), a record in RecordActivity on phones, in IndexAndRecActivity
	 * (ExamActivity for an exam) on tablets.
	 */
	public static void openFavMedRecord(Activity activity, FavMedRecord fmr) {
		ForuProfile fp = ForuProfile.getInstance(activity);
		// Only a SearchData can have a feed URL; for anything else feedUrl stays null and the
		// later branches decide.
		String feedUrl = (fmr.getMedlineSavable() instanceof SearchData) ? fp.getSavedSearchFeedUrl(activity, (SearchData) fmr.getMedlineSavable()) : null;
		if (feedUrl != null) { // a saved search with a feed opens its feed, whose new citations are then seen
			// Zeroes the new-citation count of the saved search, found by its parameter string,
			// before its feed opens.
			fp.setUpdatedCountZeroByDescription(fmr.getMedlineSavable().getParamsString());
			UBActivity.openMedlineActivity(activity, new MedlineCategory(activity), fmr.getMedlineSavable(), false, false, null, null, feedUrl);
		} else if (fmr.getMedlineSavable() != null) {
			UBActivity.openMedlineActivity(activity, new MedlineCategory(activity), fmr.getMedlineSavable());
		} else if (fmr.getRecord() != null) {
			Record r = fmr.getRecord();
			Intent intent = new Intent();
			// Type 2 picks ExamActivity on tablets only; phones always use RecordActivity whatever
			// the type.
			intent.setClass(activity, !UBActivity.getTabMode() ? RecordActivity.class
					: (r.getType(activity) == 2 ? ExamActivity.class : IndexAndRecActivity.class));
			intent.putExtra(IntentExtraField.record.name(), r);
			// Started for a result so that go_home or exit_app results from the record screen come
			// back through onActivityResult.
			activity.startActivityForResult(intent, 0 /*requestCode*/);
		}
	}

	/**
	 * Builds a handler that asks to remove the favorite passed in msg.obj (a FavMedRecord). On yes
	 * unfavHandler, when given, gets the FavMedRecord and removes it, else FavoritesDB does; then
	 * fahfv, when given, reloads.
	 */
	public static Handler getFavPopupDialogHandler(final UBActivity activity, final FavsAndHistoryView fahfv, final Handler unfavHandler) {
		return new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				// A message without a FavMedRecord in obj shows no dialog.
				final FavMedRecord fmr = (FavMedRecord) msg.obj;
				if (fmr != null) {
					confirm(activity, activity.getString(R.string.remove_fav_msg_1) + fmr.getTitle() + activity.getString(R.string.remove_fav_msg_2),
							new Runnable() {
						public void run() {
							unfavorite(activity, fmr, fahfv, unfavHandler);
						}
					});
				}
				// Returning false lets the plain Handler's own handleMessage run too, and that
				// method does nothing.
				return false;
			}
		});
	}

	/**
	 * Builds a handler that asks to remove all favorites. On yes unfavHandler, when given, gets a
	 * FavMedRecord with neither a record nor a MEDLINE item, which means all favorites.
	 */
	public static Handler getClearFavsDialogHandler(final UBActivity activity, final FavsAndHistoryView fahfv, final Handler unfavHandler) {
		return new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				confirm(activity, activity.getString(R.string.clear_favs_msg), new Runnable() {
					public void run() {
						// A FavMedRecord built from a null Record has no savable, which unfavorite
						// takes to mean remove everything.
						unfavorite(activity, new FavMedRecord(activity, (Record) null), fahfv, unfavHandler);
					}
				});
				return false;
			}
		});
	}

	/**
	 * Builds a handler that asks to clear the history; on yes it empties HistoryDB, reloads fahfv
	 * and tells clearedHandler, when given.
	 */
	public static Handler getClearHistoryDialogHandler(final UBActivity activity, final FavsAndHistoryView fahfv, final Handler clearedHandler) {
		return new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				confirm(activity, activity.getString(R.string.clear_history_msg), new Runnable() {
					public void run() {
						// The history is emptied before fahfv reloads, so the reloaded list comes
						// up empty.
						new HistoryDB(activity).removeAll();
						if (fahfv != null) {
							fahfv.initialize(activity, null, true);
						}
						if (clearedHandler != null) {
							clearedHandler.sendEmptyMessage(0);
						}
					}
				});
				return false;
			}
		});
	}

	/**
	 * With unfavHandler the caller does the removal itself; without it FavoritesDB removes fmr
	 * when fmr has a savable, and removes all favorites when it has none. In both cases fahfv
	 * reloads afterwards.
	 */
	private static void unfavorite(UBActivity activity, FavMedRecord fmr, FavsAndHistoryView fahfv, Handler unfavHandler) {
		if (unfavHandler != null) {
			Message m = new Message();
			m.obj = fmr;
			// handled at once, so the lists below reload without the favorite
			unfavHandler.dispatchMessage(m);
		} else if (fmr.getSavable() != null) {
			FavoritesDB.getInstance(activity).removeRecord(fmr);
		} else {
			FavoritesDB.getInstance(activity).removeAll();
		}
		if (fahfv != null) {
			fahfv.initialize(activity, null, true);
		}
	}

	/**
	 * Shows a yes/no dialog; onYes runs on the main thread only when yes is tapped, and no only
	 * dismisses.
	 */
	private static void confirm(Activity activity, String message, final Runnable onYes) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message);
		builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				onYes.run();
			}
		});
		builder.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
