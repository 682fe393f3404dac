/*
 * Shows one Record inside a RecordView and answers the view's events through a set of Handler
 * callbacks. onCreate calls init to build the layout and the RecordView. It then reads the record
 * from the intent extras and shows it. For an IndexRecord in a ContentCategory it also builds the
 * sections index adapter. RecordView posts messages to the handlers, which open popups, start
 * child activities, update the title and sections highlight, or load another record. Every popup
 * shares the single dialog field, so showing one first dismisses the one on screen. Child results
 * come back through onActivityResult, which either opens an exam or shows the returned record.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.glimpse.GlimpseSearcher;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.model.RecordListModel;
import com.quanetix.android.model.SectionsIndexAdapter;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.IndexRecordSection;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.WebRecord;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.sync.KeepDB;
import com.quanetix.android.sync.KeepRec;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.MediaView;
import com.quanetix.android.view.RecPopupViews;
import com.quanetix.android.view.RecordView;
import com.quanetix.android.view.SectionsIndexView;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * Builds on UBActivity, whose helpers supply the connection check, the no-connection dialog, the
 * display metrics, the email, phone and menu-item helpers, and the citation activity used below.
 */
public class RecordActivity extends UBActivity {
	private static final String TAG = "RecordActivity";
	
	/**
	 * Created once in init. Every lifecycle method and handler below reads it, so init must run
	 * before any of them uses it.
	 */
	private RecordView recordView = null;
	/**
	 * Set only when the sections popup is built. While it is null, section changes skip the
	 * highlight update.
	 */
	private SectionsIndexView siv;
	/**
	 * Built in onCreate for a record with sections, or lazily when a later record brings sections.
	 * It stays null when no record has a sections tree.
	 */
	private SectionsIndexAdapter sectionsIndexAdapter;

	/**
	 * Kept only when isOK reports true. Null hides the glimpse selection action and skips
	 * unregister in onDestroy.
	 */
	private GlimpseSearcher glimpseSearcher = null;
	/**
	 * The single popup slot shared by the sections, crosslinks, recently viewed, media and glimpse
	 * popups. Each builder dismisses a showing popup before replacing it.
	 */
	private Dialog  dialog = null;
	/**
	 * Self-reference for use inside anonymous callbacks, where this would mean the callback
	 * object.
	 */
	private Activity activity = this;

	/**
	 * Category of the record shown at creation. It is cast to ContentCategory when the sections
	 * adapter and view are built.
	 */
	private Category cat;

	/**
	 * Non-null while a text-selection action mode is active. Only a mode started while this is
	 * null gets the custom menu, and a contextual click finishes this mode later.
	 */
	private ActionMode curActionMode = null;

	private Menu mMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// All setup, including init, runs only when the launching intent carries extras.
		if (extras != null) {
			init();

			// The searcher gets navigationHandler, so links in glimpse results go through the same
			// dispatch as links in the record.
			glimpseSearcher = new GlimpseSearcher(this, null, navigationHandler);
			if (!glimpseSearcher.isOK())
				glimpseSearcher = null;

			Record record = null;
			try {
				// A record that cannot be unparcelled is logged and leaves record null, so nothing
				// is shown.
				record = (Record)extras.get(IntentExtraField.record.name());
			}
			catch (BadParcelableException bpe) { Log.e("jjj", "RecordActivity(), bpe: " + bpe); }

			if (record != null) {
				recordView.setRecord(record);

				cat = record.getCategory(getApplicationContext());
				if (cat != null) {

					// A sections index exists only for an IndexRecord in a ContentCategory.
					// flatten turns the root section tree into the list that the adapter displays.
					if (cat instanceof ContentCategory && record instanceof IndexRecord) {
						IndexRecordSection rootSection = ((IndexRecord)record).getSections(this);
						if (rootSection != null) {
							sectionsIndexAdapter = new SectionsIndexAdapter(this, rootSection.flatten(), (ContentCategory) cat);
							((ContentCategory) cat).initSectionsIndexLevelStyles();
						}
					}

				} else {
					Log.e("jjj", "RecordActivity onCreate, cat is null");
				}
			} else {
				Log.e("jjj", "RecordActivity onCreate, record is null");
			}
		}
	}

	/**
	 * Inflates the record layout, installs the toolbar as the action bar with an up arrow, and
	 * wires every handler into the RecordView.
	 */
	@Override
	public void init() {
		ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(R.layout.record_view_rl, null);
		setContentView(layout);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The guard keeps one RecordView if init runs again, so the handlers and view state are
		// not replaced.
		if (recordView == null) {
			recordView = new RecordView(this, layout, navigationHandler, dataLoadedHandler, updateActionBarHandler, updateNotesHandler, updateSectionsIndexHandler, updateSectionsIndexNewRecord, fulltextSearchHandler, showGlimpseDialogHandler);
		}

		// register to receive events from the WebView
		recordView.registerWebViewForContextMenu(this);

		// keep a stable layout under the system bars
		View decorView = getWindow().getDecorView();
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// coming back to this activity, so refresh the action bar
		comingBack = true;
		invalidateOptionsMenu();

		// data is null when the child activity finished without returning an intent.
		Bundle extras = data != null ? data.getExtras() : null;
		if (extras != null) {
			Record record = (Record)extras.get(IntentExtraField.record.name());
			String examLink = extras.getString(IntentExtraField.exam_link.name());

			// A non-empty exam link hands the returned record on to ExamActivity. Otherwise the
			// returned record replaces the one in the view.
			if (examLink != null && examLink.length() > 0) {
				Intent examIntent = new Intent();
				examIntent.setClass(this, ExamActivity.class);
				examIntent.putExtra(IntentExtraField.record.name(), record);
				examIntent.putExtra(IntentExtraField.exam_link.name(), examLink);
				startActivityForResult(examIntent, 0);
			} else
				recordView.setRecord(record);
		}

		if (requestCode == 7) {
			recordView.updateNotes();
		}

		// The superclass is called after the local handling, so its own result processing sees the
		// updated record.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		// Unregisters only when the searcher passed its isOK check in onCreate.
		if (glimpseSearcher != null)
			glimpseSearcher.unregister();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes find mode, then steps back through the view's history. Only when
		// neither applies does the default handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (recordView.getShowingFind()) {
				recordView.refreshActionBar();

				return true;
			} else if (recordView.canGoBack()) {
				recordView.goBack();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		PropsLoader props = PropsLoader.getProperties(this);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		// The home button is turned on for every record screen. Find mode hides it again below.
		menu.findItem(R.id.home_button).setVisible(true);

		// show "Write record to device" feature for super users or CustomerKey = vt9n.
		if (props.getSuperUser().equalsIgnoreCase("true") || props.getCustomerKey().startsWith("vt9n"))
			menu.findItem(R.id.action_write_record).setVisible(true);

		// if there is a CCL form available for this category (via extra col in resources indicator), add the Survey menu button
		Record record = recordView.getRecord();
		// The record can be null before one is set. The CME item is added only when ResourceDB has
		// a resource typed CCL for the category name.
		if (record != null) {
			Category cat = record.getCategory(this);
			if (cat != null && ResourceDB.getResourceDB(this).hasResourceByExtraType(this, cat.getName(), "CCL")) {
				// onOptionsItemSelected turns unmatched item ids back into MenuType with
				// values()[id], so this item's id must line up with that lookup.
				addMenuItem(menu, MenuType.survey, "CME Questions", R.drawable.cme);
			}
		}

		// if showing FIND chrome, just show minimal stuff
		if (recordView.getShowingFind()) {
			menu.findItem(R.id.home_button).setVisible(false);
			menu.findItem(R.id.action_search).setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The up arrow leaves find mode first, and finishes the activity only when find is not
		// showing.
		if (id == android.R.id.home) {
			if (recordView.getShowingFind())
				recordView.refreshActionBar();
			else
				finish();

			return true;
		} else if (id == R.id.home_button) {
			// The caller gets RESULT_FIRST_USER with a go_home extra. finish only schedules the
			// close, so the analytics call after it still runs.
			Intent returnIntent = new Intent();
			returnIntent.putExtra(IntentExtraField.go_home.name(), IntentExtraField.go_home.name());
			setResult(RESULT_FIRST_USER, returnIntent);
			finish();

			// Track home button click
			((UBAndroid)getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.home_btn, "", this.getClass().getSimpleName(), "");

			return true;
		} else if (id == R.id.action_write_record) {
			Record record = recordView.getRecord();
			record.writeHTML(getApplicationContext());

			return true;
		} else if (id == R.id.action_search) {
			Intent searchIntent = new Intent();
			searchIntent.setClass(this, SearchActivity.class);
			// The record extra carries its own name as the value and serves only as a marker for
			// SearchActivity.
			searchIntent.putExtra(IntentExtraField.record.name(), IntentExtraField.record.name());
			startActivityForResult(searchIntent, 0);

			return true;
		}

		// Ids not matched above are read as MenuType ordinals.
		MenuType menuType = MenuType.values()[item.getItemId()];
		switch (menuType) {
			case survey:
				Dialog surveyDialog = new Dialog(this, R.style.heading_dialog_style);
				// An empty buffer, code 0 and the name "ui" become the ui fields of any KeepRec
				// that the form submits.
				surveyDialog.setContentView(createSurveyDialog(this, recordView.getRecord().getCategory(this).getName(), new StringBuffer(), 0, "ui"));
				surveyDialog.show();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The id is a DialogType ordinal, matching showDialog(DialogType.no_connection.ordinal())
		// in navigationHandler.
		DialogType dialogType = DialogType.values()[id];

		switch (dialogType) {
			case no_connection:
				return getNoConnectionDialog(this);
		}

		return super.onCreateDialog(id);
	}

	@Override
	public void onConfigurationChanged(
			Configuration newConfig) {
		// A showing popup is dismissed, because its height was computed from the display metrics
		// at the time it was built.
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
		// The default selection menu is cleared, so in find mode, or for a second overlapping
		// mode, the selection bar has no actions.
		final Menu menu = mode.getMenu();
		if (menu != null) menu.clear();

		// Only the first mode gets the custom menu. Later modes stay empty until
		// onActionModeFinished resets curActionMode.
		if (curActionMode == null) {
			curActionMode = mode;

			// don't want contextual actionbar if in find mode
			if (!recordView.getShowingFind()) {
				try {
					// Each action is shown only when its feature is present: a working glimpse
					// searcher, a notes resource, or full-text search.
					boolean enableGlimpse = glimpseSearcher != null;
					boolean enableNotes = UBActivity.hasNotesResource(this);
					boolean enableFTS = UBActivity.hasFulltextSearch();

					MenuInflater inflater = new MenuInflater(this);
					inflater.inflate(R.menu.rec_view_action, menu);

					menu.findItem(R.id.action_glimpse).setVisible(enableGlimpse);
					menu.findItem(R.id.action_note).setVisible(enableNotes);
					menu.findItem(R.id.action_fts).setVisible(enableFTS);

				}
				catch (Exception e) {
					// Any failure while building the menu is logged and leaves the menu as far as
					// it got.
					Log.e("RecordActivity", "onActionModeStarted() -> " + e.getMessage());
				}
			}
		}

		super.onActionModeStarted(mode);
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		// Clearing the field lets the next selection get the custom menu again.
		curActionMode = null;

		super.onActionModeFinished(mode);
	}

	public void onContextualMenuItemClicked(MenuItem item) {
		// Each action runs script in the page. The script raises a JavaScript alert whose text
		// starts with a tag (fts:, ubnote:, ubcopy:, ubglimpse:) followed by the selection, so
		// whoever receives the alerts can tell the actions apart.
		final WebView wv = recordView.getWV();

		switch (item.getItemId()) {
		case R.id.action_fts: {
			wv.loadUrl("javascript: alert('fts:' + window.getSelection().toString())");
			break;
		}
		case R.id.action_note: {
			wv.loadUrl("javascript: alert('ubnote:' + JSON.stringify(getHTMLOfSelection(50)))");
			break;
		}
		case R.id.action_copy: {
			wv.loadUrl("javascript: alert('ubcopy:' + JSON.stringify(getTextForCopying()))");
			break;
		}
		case R.id.action_glimpse: {
			wv.loadUrl("javascript: alert('ubglimpse:' + JSON.stringify(getHTMLOfSelection(50)))");
			break;
		}
		}

		// kill the select after this much time
		final int DEFAULT_KILL_SELECT_TIME = 50;
		// The selection mode is finished after a 50 ms delay rather than at once, so the selection
		// is likely still present when the script reads it.
		Handler handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (curActionMode != null) {
					curActionMode.finish();
				}

				return false;
			}});
		handler.sendEmptyMessageDelayed(0, DEFAULT_KILL_SELECT_TIME);
	}

	/**
	 * Works as a toggle: a showing popup is dismissed, otherwise the popup built by
	 * setupSectionsDialog is shown.
	 */
	private void showSectionsDialog() {
		// already showing?
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			return;
		} else
			dialog.show();
	}

	private void setupSectionsDialog(ArrayList<IndexRecordSection> sectionsList) {
		// already showing?
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();

		// Builds a new popup for the sections index, backed by sectionsIndexAdapter and the
		// category cast to ContentCategory.
		dialog = new Dialog(this, R.style.DialogSlideAnim);

		siv = new SectionsIndexView(this, this, sectionsIndexAdapter, updateSectionsIndexHandler, (ContentCategory)cat, updateSectionsIndexHandler);

		dialog.setContentView(siv);
		dialog.setTitle(getString(R.string.sections));
		dialog.setCanceledOnTouchOutside(true);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		DisplayMetrics dm = getDisplayMetrics(this);

		wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		// Height is the smaller of three inches in pixels and the screen height less 40 px.
		// Example: 320 dpi on a 1280 px screen gives min(960, 1240) = 960, while 320 dpi on a 720
		// px landscape screen gives min(960, 680) = 680.
		wlp.height = Math.min(dm.densityDpi * 3, dm.heightPixels - 40);
		wlp.gravity = Gravity.BOTTOM;

		wlp.dimAmount = 0.5f;
		// Assigning the flags replaces any window flags already set, leaving only the dim-behind
		// flag.
		wlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;

		window.setAttributes(wlp);
	}

	/**
	 * Shows the crosslinked records in a list. Tapping one loads it into the view and closes the
	 * popup.
	 */
	private void showCrosslinksDialog(ArrayList<Parcelable> rltList) {
		// already showing?
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();

		dialog = new Dialog(this, R.style.DialogSlideAnim);

		LinearLayout linksLL = (LinearLayout)getLayoutInflater().inflate(R.layout.crosslinks_ll, null);

		ListView linksLV = (ListView)linksLL.findViewById(R.id.crosslinks_lv);
		RecordListModel rlm = new RecordListModel(this);
		rlm.setRecs(rltList);
		linksLV.setAdapter(rlm);

		linksLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				RecordListModel rlm = (RecordListModel)parent.getAdapter();
				// Each list entry is cast to Record, so the parcelables passed in must be records.
				Record r = (Record)rlm.getItem(position);
				recordView.setRecord(r);
				dialog.dismiss();
			}
		});

		dialog.setContentView(linksLL);
		dialog.setTitle(R.string.crosslinks);
		dialog.setCanceledOnTouchOutside(true);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		DisplayMetrics dm = getDisplayMetrics(this);

		wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		// Same three-inch rule as the sections popup, but this window keeps its default dim and
		// flags.
		wlp.height = Math.min(dm.densityDpi * 3, dm.heightPixels - 40);
		wlp.gravity = Gravity.BOTTOM;

		window.setAttributes(wlp);

		dialog.show();
	}

	private void showRecentlyViewedDialog() {
		// already showing?
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();

		dialog = new Dialog(this, R.style.heading_dialog_style);

		// The callback gets the chosen record in msg.obj. A null record only closes the popup.
		LinearLayout recentlyViewedLL = RecPopupViews.getRecentlyViewedLayout(this, recordView, new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				Record rec = (Record)msg.obj;

				if (rec != null)
					recordView.setRecord(rec, false);

				dialog.dismiss();
				return false;
			}}));

		// When no layout comes back, nothing is shown, although dialog already holds the new,
		// unshown popup.
		if (recentlyViewedLL != null) {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(recentlyViewedLL);
			dialog.setCanceledOnTouchOutside(true);

			Window window = dialog.getWindow();
			WindowManager.LayoutParams wlp = window.getAttributes();
			DisplayMetrics dm = getDisplayMetrics(this);

			// Height is 2.5 inches in pixels, capped at the screen height less 40 px. For example,
			// 320 dpi gives 800, and on a 760 px tall screen the cap gives 720.
			wlp.height = Math.min((int)(dm.densityDpi * 2.5), dm.heightPixels - 40);
			wlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

			wlp.dimAmount = 0.5f;
			wlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

			window.setAttributes(wlp);

			dialog.show();
		}
	}

	/**
	 * Plays the media at url in a popup without a title that dims the screen behind it.
	 */
	private void showMediaDialog(String url) {
		// already showing?
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();

		final MediaView mv = new MediaView(this, url);

		dialog = new Dialog(this, R.style.no_heading_dialog_style);

		FrameLayout media = new FrameLayout(this);
		media.addView(mv.getMediaPlayerRL());

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(media);
		dialog.setCanceledOnTouchOutside(true);

		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();

		wlp.dimAmount = 0.5f;
		wlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

		window.setAttributes(wlp);

		// Playback is stopped on every dismissal, whether from a tap outside, back, or another
		// popup replacing this one.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				mv.stop();
			}
		});

		dialog.show();
	}



	/**
	 * Creates a layout containing a form for participating in a CME survey,
	 * which must first be enabled by a resource indicator.
	 *
	 * @param activity the activity from which this function was called
	 * @param catName the name of the category used to look up the CCL resource
	 * @param submittedData the string buffer to which the resource's extra data is appended
	 * @param ui the code stored with submitted data
	 * @param uiName the ui name stored with submitted data
	 * @return a vertical layout holding the form's WebView */
	private LinearLayout createSurveyDialog(final Activity activity, final String catName,
			final StringBuffer submittedData, final int ui, final String uiName) {

		// With no CCL resource, or a bundle that failed to load, the WebView shows this empty
		// page.
		String form = "<html></html>";	// default HTML (if no survey)
		final String bundleResID;
		ResourceDB resourceDB = ResourceDB.getResourceDB(activity);
		ResourceRec resourceRec = resourceDB.getResourceByExtra(activity, catName, "CCL");

		if (resourceRec != null) {

			// ask which version (if any) of the CME to use
			String bundleIdStr = resourceRec.getBlobAsString().trim();
			bundleResID = bundleIdStr;
			int bundleId = Integer.parseInt(bundleIdStr);

			ResourceBundle bundle = ResourceBundle.getResourceBundle(activity, bundleId);
			if (!bundle.hadError()) {
				// The page is the bundle's an.css inside a style block, followed by the markup
				// from form.xml.
				form = "<html><head><style type=\"text/css\">" + bundle.get("an.css");
				form += "</style></head>";
				form += (String)bundle.get("form.xml");
				form += "</html>";
				ResourceRec rr = resourceDB.getResourceByID(activity,bundleId);
				// Extra data of the bundle's own resource record is appended to the caller's
				// buffer, and only when the bundle loaded.
				submittedData.append(rr.getExtra());
			}
		} else
			bundleResID = null;

		WebView webView = new WebView(activity);

		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("ub", url);
				String message = "Thank you!\n\nYour submitted data will be sent to your online profile next time you update.";
				// Text after "&message=" becomes the reply; the 9 skips that marker. Example:
				// "x?a=1&message=Saved+ok" gives "Saved+ok", then "Saved ok" after the plus signs
				// are replaced. Everything after the marker is taken, including any later
				// parameters.
				int idx = url.indexOf("&message=");
				if (idx != -1) {
					idx = idx + 9;
					message = url.substring(idx);
				}

				message = message.replace('+', ' '); // replace plus sign with space

				try{
					// The whole URL is stored as a KeepRec with the ui code, the ui name and the
					// bundle id, which is null when there was no CCL resource. A failed store
					// replaces the reply with an error message.
					KeepDB tmp = new KeepDB();
					if (bundleResID==null)
						tmp.storeEntryInDB(activity, new KeepRec(url, ui, uiName, null), false);
					else
						tmp.storeEntryInDB(activity, new KeepRec(url, ui, uiName, bundleResID), false);
				} catch (Exception e) {
					message = "Database Error: could not save submitted data.";
				}

				// bring up a dialog box with the result
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(message);
				builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				builder.show();

				// handled here, so the WebView doesn't load the URL
				return true;
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		// With a null base URL, the form is loaded from the string built above.
		webView.loadDataWithBaseURL(null, form, "text/html", "utf-8", null);

		// put web view in full screen layout
		LinearLayout parent = new LinearLayout(activity);
		parent.setOrientation(LinearLayout.VERTICAL);
		parent.addView(webView, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));

		return parent;
	}




	/**
	 * Opens the specified pdf in an external viewer.
	 * 
	 * @param context the context used to start the viewer
	 * @param file the pdf file
	 */
	public static void launchPDF(Context context, File file) {
		// The authority is the package name plus ".provider". It has to match a FileProvider
		// declared for the app, or getUriForFile throws.
		final String FILE_PROVIDER_POSTFIX = ".provider";

		Intent intent = new Intent(Intent.ACTION_VIEW);

		Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + FILE_PROVIDER_POSTFIX, file);
		intent.setDataAndType(uri, "application/pdf");
		// NEW_TASK lets this work from any Context. The read grant lets the viewer open the
		// content URI.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		try {
			context.startActivity(intent); // launch the pdf viewer
		} catch (ActivityNotFoundException e) {
			// When no app is matched directly, a chooser titled "Open File" is offered instead.
			context.startActivity(Intent.createChooser(intent, "Open File"));
		}
	}


	// *****************  Handlers ***********************

	private Handler updateNotesHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {



			return false;
		}});


	private Handler updateActionBarHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {

			// msg.obj holds the title. A null title falls back to the literal "Title".
			String title = (String) msg.obj;
			
			if (title != null){
				getSupportActionBar().setTitle(title);
				
			}else{
				getSupportActionBar().setTitle("Title");
				
			}
			return false;
		}
	});


	private Handler updateSectionsIndexHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// msg.obj is the section id, and arg1 equal to 1 asks for the sections popup to close
			// after the jump.
			String sectionID = (String) msg.obj;
			boolean dismissSectionsDialog = msg.arg1 == 1;
			
			// if sections dialog made the click automatically dismiss
			if (recordView != null){
				recordView.setSection(sectionID);

				if (dismissSectionsDialog && dialog != null)
					dialog.dismiss();

				// update the IndexView highlight for the currently selected item
				if (siv != null) {
					try {
						// "page" is stripped from the id before the highlight update; for example,
						// "page12" becomes "12". A NumberFormatException from the update is logged
						// and the jump still stands.
						String neededFormat = sectionID.replaceAll("page", "");
						siv.updateView(neededFormat);
					} catch (NumberFormatException nfe) {
						Log.e(TAG, ""+nfe.getMessage());
					}
				}
			}

			return false;
		}
	});


	private Handler updateSectionsIndexNewRecord = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Sent when the view loads another IndexRecord. A record without sections leaves the
			// adapter as it was.
			IndexRecord r = (IndexRecord)msg.obj;
			IndexRecordSection rootSection = r.getSections(activity);

			if (rootSection == null) {
				return false;
			}

			// load new dataMap into adapter and redraw; the first record may have had no sections
			if (sectionsIndexAdapter == null)
				sectionsIndexAdapter = new SectionsIndexAdapter(activity, rootSection.flatten(), (ContentCategory) cat);
			else
				sectionsIndexAdapter.refreshData(rootSection.flatten());

			return false;
		}});


	private Handler fulltextSearchHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// The selected text becomes search_data for SearchActivity, together with the record
			// marker extra used by the search button.
			String selection = (String)msg.obj;
			Intent searchIntent = new Intent();
			searchIntent.setClass(RecordActivity.this, SearchActivity.class);
			searchIntent.putExtra(IntentExtraField.search_data.name(), selection);
			searchIntent.putExtra(IntentExtraField.record.name(), IntentExtraField.record.name());
			startActivityForResult(searchIntent, 0);

			return false;
		}});


	private Handler navigationHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			Bundle bundle = msg.getData();

			// Crosslinks and sections are handled by dataLoadedHandler, so here they are ignored.
			// Any other popup type checks bundle keys in a fixed order, and the first key present
			// decides the action.
			switch (RecPopupViews.getPopupViewType(bundle)) {
				case crosslinks:
				case sections:
					break;
				case recently_viewed:
					showRecentlyViewedDialog();
					break;
				case audio_media_player:
					String mediaURL = bundle.getString(RecordView.BundleKey.AUDIO_MEDIA_URL.name());
					showMediaDialog(mediaURL);
					break;
				case video_media_player:
					String mediaURI = bundle.getString(RecordView.BundleKey.VIDEO_MEDIA_URL.name());
					Intent displayVideo = new Intent();
					displayVideo.setClass(RecordActivity.this, VideoActivity.class);
					displayVideo.putExtra(IntentExtraField.url.name(), mediaURI);
					startActivity(displayVideo);
					break;
				default:
					// Entries are used as: 0 passed to createImage, 1 the bundle id, 2 the file
					// name.
					String[] imageLinkInfo = bundle.getStringArray(RecordView.BundleKey.IMAGE_LINK_INFO.name());
					if (imageLinkInfo != null) {
						String imageFileName = imageLinkInfo[2]; // e.g. "ic_menu.png"
						// Only a lowercase or uppercase .pdf ending counts as PDF. "a.Pdf" would
						// go to ImageActivity.
						if (!(imageFileName.endsWith(".pdf") || imageFileName.endsWith(".PDF"))) {
							Intent displayImage = new Intent();
							displayImage.setClass(RecordActivity.this, ImageActivity.class);
							displayImage.putExtra(IntentExtraField.image_link_info.name(), imageLinkInfo);

							startActivityForResult(displayImage, 0);
						} else { // PDF file
							String linkInfoText = "";
							String bundleIdStr = imageLinkInfo[1]; // e.g. "343"
							int id;
							try {
								id = Integer.parseInt(bundleIdStr);
							}
							catch (NumberFormatException e) {
								// Each entry is wrapped in brackets for the log; {"a","x","b.pdf"}
								// logs "[a][x][b.pdf]".
								for (String s: imageLinkInfo)
									linkInfoText = linkInfoText + "[" + s + "]";
								Log.e("ub", "RecordActivity: could not display image: " + linkInfoText);

								return false;
							}
							StringBuilder errMsg = new StringBuilder();
							ResourceBundle resourceBundle = ResourceBundle.getResourceBundle(RecordActivity.this, id);
							// Builds the file from the resource bundle. Problems are collected in
							// errMsg, and the result's file is handed to the PDF viewer.
							File pdfFile = resourceBundle.createImage(RecordActivity.this, imageLinkInfo[0], bundleIdStr, imageLinkInfo[2], errMsg).getImageFile();

							launchPDF(RecordActivity.this, pdfFile);
						}
					} else {
						String medlineLink = bundle.getString(RecordView.BundleKey.MEDLINE_LINK.name());

						// A citation link returns here whether or not it opened, so the keys
						// checked after it are skipped.
						if (medlineLink != null) {
							try {
								MedlineCategory medlineCategory = new MedlineCategory(RecordActivity.this);

								if (medlineCategory.getMedlineEnabled()) {
									Citation medlineCitation = new Citation(medlineLink);
									openMedlineActivity(RecordActivity.this, medlineCategory, medlineCitation);
								}

							} catch (ParseException e) {
								e.printStackTrace();
							}

							return false;
						}

						// A purchase request goes back to the caller as an iap_buy extra with
						// RESULT_FIRST_USER, and this screen closes.
						final InAppAction buyAction = (InAppAction) bundle.getParcelable(RecordView.BundleKey.BUY_ACTION.name());
						if (buyAction != null) {
							Intent returnIntent = new Intent();
							returnIntent.putExtra(IntentExtraField.iap_buy.name(), buyAction);
							setResult(RESULT_FIRST_USER, returnIntent);
							finish();
						}
						else if (bundle.getBoolean(RecordView.BundleKey.OPEN_INDEX.name(), false)) {
							// For index links, arg1 is the subscription id used to look up the
							// category, and arg2 is the index node to open.
							int subscriptionID = msg.arg1;
							int nodeId = msg.arg2;
							CategoriesDB db = CategoriesDB.getCategoriesDB(activity);
							ContentCategory category = db.getCategory(activity, subscriptionID);
							Intent startIndexActivity = new Intent();
							startIndexActivity.setClass(activity, IndexActivity.class);
							startIndexActivity.putExtra(IntentExtraField.category.name(), category);
							startIndexActivity.putExtra(IntentExtraField.index_node.name(), nodeId);
							startActivityForResult(startIndexActivity, 0);
						} else {
							final String webLink = bundle.getString(RecordView.BundleKey.WEB_LINK.name());
							final String internalWebLink = bundle.getString(RecordView.BundleKey.INTERNAL_WEB_LINK.name());
							if (webLink != null || internalWebLink != null) {
								int connectionType = UBActivity.getConnectionType(RecordActivity.this);
								// A connection type of -1 shows the no-connection dialog through
								// onCreateDialog, and neither kind of web link is followed.
								if (connectionType == -1) {
									showDialog(DialogType.no_connection.ordinal());
								} else {
									if (webLink != null) {
										//#1 Easy case: not internal weblink
										UBUrl.webLaunch(webLink, RecordActivity.this);
									} else {
										//#2 Internal weblinks
										Record currentRec = recordView.getRecord();
										// Internal links load inside the view as a WebRecord that
										// takes the current record's category and title.
										WebRecord internalWebRecord = new WebRecord(
												internalWebLink,
												(ContentCategory) currentRec.getCategory(RecordActivity.this),
												currentRec.getTitle(RecordActivity.this));
										recordView.setRecord(internalWebRecord);
									}
								}
							} else {
								String mailToLink = bundle.getString(RecordView.BundleKey.MAILTO.name());
								if (mailToLink != null) {
									emailLaunch(mailToLink, RecordActivity.this);
								} else {
									String phoneLink = bundle.getString(RecordView.BundleKey.PHONE.name());
									if (phoneLink != null) {
										phoneLaunch(phoneLink, RecordActivity.this);
									} else {
										String favoriteAdded = bundle.getString(RecordView.BundleKey.FAVORITE_ADDED.name());
										if (favoriteAdded != null) {
											// The confirmation text is chosen by creator id: one
											// string for FAM_DRUG_CID and the default for all
											// others.
											String addedToFavs = (PropsLoader.getCreatorId(RecordActivity.this).equals(PropsLoader.FAM_DRUG_CID) ? getString(R.string.added_to_favs_msg_cqfd) : getString(R.string.added_to_favs_msg_default));
											String toastStr = favoriteAdded + " " + addedToFavs;

											Toast toast = Toast.makeText(RecordActivity.this, toastStr, Toast.LENGTH_SHORT);
											toast.setGravity(Gravity.CENTER, 0, 0);
											toast.show();
										} else {

											// Last case: the record in msg.obj is loaded only for
											// search or glimpse links. A glimpse link first closes
											// the glimpse popup it came from.
											Record rec = (Record)msg.obj;

											if (bundle.getBoolean(RecordView.BundleKey.GLIMPSE_LINK.name())) {
												if (dialog != null && dialog.isShowing())
													dialog.dismiss();
											}

											if (bundle.getBoolean(RecordView.BundleKey.SEARCH_LINK.name()) || bundle.getBoolean(RecordView.BundleKey.GLIMPSE_LINK.name())) {
												recordView.setRecord(rec);
											}
										}
									}
								}
							}
						}
					}
			}

			return false;
		}
	});

	
	private Handler dataLoadedHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			Bundle bundle = msg.getData();
	
			// A sections tree takes precedence. When one is present, the crosslinks in the same
			// message are not shown.
			IndexRecordSection sectionsTreeRoot = (IndexRecordSection)bundle.getParcelable(RecordView.BundleKey.SECTIONS_ARRAY.name());
			if (sectionsTreeRoot != null) {
				setupSectionsDialog(sectionsTreeRoot.flatten());
				showSectionsDialog();
				return false;
			}
			
			ArrayList<Parcelable> crosslinks = bundle.getParcelableArrayList(RecordView.BundleKey.CROSSLINKS_ARRAY.name());
			if (crosslinks != null) {
				showCrosslinksDialog(crosslinks);
			}
			
			return false;
		}
	});


	private Handler showGlimpseDialogHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// msg.obj holds the selected text to look up.
			String selection = (String)msg.obj;

			// if popup already displayed, replace it rather than create new popup
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();

			LinearLayout glimpseLL = (LinearLayout)getLayoutInflater().inflate(R.layout.glimpse_ll, null);
			// The search fills the inflated glimpse layout, which is then wrapped in a frame and
			// shown with the same 2.5-inch height rule as the recently viewed popup.
			glimpseSearcher.search(glimpseLL, selection);

			FrameLayout glimpse = new FrameLayout(RecordActivity.this);
			glimpse.removeAllViews();
			glimpse.addView(glimpseLL);

			dialog = new Dialog(RecordActivity.this, R.style.no_heading_dialog_style);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(glimpse);
			dialog.setCanceledOnTouchOutside(true);

			Window window = dialog.getWindow();
			WindowManager.LayoutParams wlp = window.getAttributes();
			DisplayMetrics dm = getDisplayMetrics(RecordActivity.this);

			wlp.height = Math.min((int)(dm.densityDpi * 2.5), dm.heightPixels - 40);
			wlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

			wlp.dimAmount = 0.5f;
			wlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

			window.setAttributes(wlp);

			dialog.show();

			return false;
		}
	});
}
