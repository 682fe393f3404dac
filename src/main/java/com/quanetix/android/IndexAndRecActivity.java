/*
 * Hosts an index panel next to or above a record view and routes whatever the user picks in one
 * into the other. onCreate reads the launching intent's record or category and may hand off at
 * once to a browser or the drug interactions activity. Otherwise it calls init to inflate the
 * orientation-specific layout and build the views, then update to fill the index panel. The views
 * report back only through the Handler fields at the bottom, whose callbacks run on the UI thread;
 * navigationHandler is the central dispatcher for links, popups, media, favorites and record
 * changes. Flags such as stayInCategory, isSections and isDefaultRecord carry state from one
 * handler into the next update or showSectionsIndex call.
 */
package com.quanetix.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.speech.RecognizerIntent;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.JournalCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.category.SectionsIndexCategory;
import com.quanetix.android.category.WebCategory;
import com.quanetix.android.dif.DIFActivity;
import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.glimpse.GlimpseSearcher;
import com.quanetix.android.images.CatIcon;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.itemizedcontent.Deck;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.model.RecordListModel;
import com.quanetix.android.model.SectionsIndexAdapter;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.IndexRecordSection;
import com.quanetix.android.record.Journal;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.record.WebRecord;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.BadgeDrawerToggle;
import com.quanetix.android.view.FavsAndHistoryView;
import com.quanetix.android.view.GraspDeckInfoView;
import com.quanetix.android.view.GraspStudyView;
import com.quanetix.android.view.InAppWebView;
import com.quanetix.android.view.IndexPanel;
import com.quanetix.android.view.IndexView;
import com.quanetix.android.view.JournalsView;
import com.quanetix.android.view.MediaView;
import com.quanetix.android.view.RecPopupViews;
import com.quanetix.android.view.RecordView;
import com.quanetix.android.view.RecordViewTablet;
import com.quanetix.android.view.SearchView;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;

/*
 * Index Panel and Record View:
 * 
 * This activity consists of an index panel (one of several views, will slide
 * out of the way when a leaf node appears) and the record view (main view).
 * In landscape, they're side by side - portrait, the index panel is on top
 * and falls away once a record is selected.
 *
 */
public class IndexAndRecActivity extends UBActivity {

    private final String TAG = "IndexAndRecActivity";

    /**
     * Side navigation drawer, built in onCreate and bound to the current layout's DrawerLayout
     * each time init runs or a single-channel result returns, since setContentView replaces those
     * views.
     */
    private NavDrawer drawer;

    /**
     * The activity itself as a Context, read inside the anonymous Handler callbacks, where a plain
     * this would be the callback object.
     */
    private Context c = this;

    /**
     * Category currently shown. It may come from the intent, be replaced by the
     * favorites/history/notes type, or be set by setCategory after a returned record, and it is
     * read by the home-button logic and showSectionsIndex.
     */
    private Category category;
    /**
     * Container in the current layout that holds indexPanel; it is reassigned after setContentView
     * because the old container belongs to the discarded layout.
     */
    private RelativeLayout indexRL = null;
    /**
     * Created once in init and kept across configuration changes; only its parent container
     * changes.
     */
    private IndexPanel indexPanel = null;

    /**
     * Null in Grasp mode, where graspStudyView takes the record area instead, which is why most
     * callers check it for null.
     */
    private RecordViewTablet recordView = null;

    /**
     * Non-null once a GraspCategory has been shown; init uses it to stay in Grasp mode when it is
     * called again with a null category.
     */
    private GraspStudyView graspStudyView = null;

    private Button backButton = null;
    private Button forwardButton = null;

    private GlimpseSearcher glimpseSearcher = null;
    private Dialog glimpseDialog = null;

    /**
     * Set true by index and favorite clicks just before setRecord. navigationHandler then calls
     * update with a null category so the index panel and title stay as they are, and resets the
     * flag afterwards.
     */
    private boolean stayInCategory = false;

    private SearchView searchView = null;  //when user clicks on the search button
    /**
     * Read from the enable_top_back extra; it keeps the back menu item enabled with no record
     * history and makes that item finish the activity.
     */
    private boolean enableRecordTopBackButton = false;  //special case where the top-level record needs to be searchable

    private boolean isGrasp = false;    //in special App Grasp mode?
    private boolean isFavs = false;  //came through Favorites?
    private boolean showSpecificRecord = false;
    /**
     * Set when the record's sections list has replaced the index content; the home button then
     * first reopens or removes that list.
     */
    private boolean isSections = false;    //in Section Index mode?
    /**
     * True while the record on screen is the category's default record; showSectionsIndex skips
     * the sections list once for it and then clears the flag.
     */
    private boolean isDefaultRecord = false;

    /**
     * Kept so that onContextualMenuItemClicked can finish the selection action mode after running
     * its script.
     */
    private ActionMode curActionMode = null;

    public IndexAndRecActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are pinned to portrait; only tablet mode rotates between the two layouts that
        // init chooses from.
        if (!UBActivity.getTabMode())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Uses the application context; the activity and its views are bound later by drawer.init.
        drawer = new NavDrawer(getApplicationContext());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // With no extras nothing below runs, so no layout or views are created.
        Bundle extras = getIntent().getExtras();
        Record rec = null;  //see if user clicked on a record from another activity

        if (extras != null) {
            // A record passed in takes priority: its own category is used and the default-record
            // lookup below is skipped.
            rec = (Record) extras.get(IntentExtraField.record.name());

            Category c;
            boolean recordPassed = false;

            if (rec != null){
                this.category = rec.getCategory(this);
                recordPassed = true;
            }
            else{
                this.category = (Category)extras.get(IntentExtraField.category.name());
                c = this.category;

                // For a content category with no record, the category's default record is shown,
                // and isDefaultRecord makes the first showSectionsIndex call skip building a
                // sections list for it.
                if (c != null && c instanceof ContentCategory) {
                    isDefaultRecord = true;
                    rec = IndexRecord.getDefaultRecordForCategory(this, (ContentCategory) c);
                }

                // Grasp uses a fixed action bar icon; other categories get a CatIcon generated
                // from the category name.
                if (this.category != null) {
                    if (this.category instanceof GraspCategory)
                        this.getSupportActionBar().setIcon(R.drawable.grasp_category_icon);
                    else {
                        CatIcon ci = new CatIcon(this, this.category.getName(), -1, false);
                        this.getSupportActionBar().setIcon(ci.getBd());
                    }
                }
            }

            FavsAndHistoryView.ViewAllClickType type = null;

            if (extras.containsKey(IntentExtraField.favorites_or_history_or_notes.name())) {
                this.isFavs = true;

                this.getSupportActionBar().setIcon(R.drawable.ic_launcher);

                // The int is used as an index into values(), so the sender must store the
                // constant's ordinal. The switch below then settles the category: history and
                // notes get their own, anything else falls back to favorites.
                type = FavsAndHistoryView.ViewAllClickType.values()[extras.getInt(IntentExtraField.favorites_or_history_or_notes.name())];

                this.category = (type == FavsAndHistoryView.ViewAllClickType.history) ? new HistoryCategory(this) :
                        new FavoritesCategory(this);

                // Force title change to app name in root page view
                switch (type) {
                    case history:
                        this.category = new HistoryCategory(this);
                        break;
                    case notes:
                        this.category = new NotesCategory(this);
                        break;
                    case favorites:
                        this.category = new FavoritesCategory(this);
                        break;
                    default:
                        this.category = new FavoritesCategory(this);
                }

            }

            // Without a category there is nothing to show, so onCreate stops before building any
            // views.
            if (this.category == null)
                return;

            // Web categories are not shown here at all: the URL opens through UBUrl.webLaunch and
            // this activity closes.
            if (this.category instanceof WebCategory) {
                String url = ((WebCategory) this.category).getUrl();
                UBUrl.webLaunch(url, this);
                finish();
                return;
            } else if (this.category instanceof DrugInteractionsCategory && !recordPassed) {
                Intent i = new Intent(this, DIFActivity.class);
                i.putExtra(IntentExtraField.dif_category.name(), this.category);
                startActivity(i);
                finish();
                return;
            }

            this.enableRecordTopBackButton = extras.getBoolean(IntentExtraField.enable_top_back.name());

            // init has to run before the record and panel calls below, because it is what creates
            // recordView and indexPanel.
            init(this.category, type);

            // Glimpse lookups are posted back through navigationHandler. A searcher that reports
            // not OK is dropped, which also keeps the glimpse action hidden in
            // onActionModeStarted.
            this.glimpseSearcher = new GlimpseSearcher(this, null, navigationHandler);

            if (this.glimpseSearcher != null && !this.glimpseSearcher.isOK())
                this.glimpseSearcher = null;

            // rec may be null here, for example when no record was passed and the category is not
            // a ContentCategory.
            if (this.recordView != null)
                this.recordView.setRecord(rec);

            // Fills the index panel with this category and the favorites type, and refreshes the
            // menu.
            this.update(this.category, type);

            // Without a passed record the index is the first thing shown, so the panel opens; with
            // one, the record is shown instead.
            if (!recordPassed){
                this.indexPanel.setOpen(true, true);
            }

            //see if we need to show a particular node in the index tree
            int targetNode = extras.getInt(IntentExtraField.index_node.name(), -1);
            // index_node asks for a particular node of the index tree, with -1 as the absent
            // default. The cast assumes a ContentCategory, which is what navigationHandler's
            // OPEN_INDEX branch puts in the category extra.
            if (targetNode != -1) {
                this.indexPanel.getIndexView().setIndexNode((ContentCategory) this.category, targetNode);
                // In portrait the panel sits over the record, so it is opened to reveal the node.
                if (!isLandscape(this))
                    this.indexPanel.setOpen(true, false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // Releases the glimpse searcher; it is null when onCreate stopped early or the searcher
        // was not OK.
        if (glimpseSearcher != null) {
            glimpseSearcher.unregister();
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed in order: close the find bar, then step back in record history, then
        // step back in the index panel. Only when none applies does the default back behaviour
        // run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.recordView != null) {
                if (this.recordView.getShowingFind()) {
                    this.recordView.refreshActionBar();
                    return true;
                } else if (this.recordView.canGoBack()) {
                    this.recordView.goBack();
                    return true;
                }
            }
            if (this.indexPanel != null && this.indexPanel.isOpen()) {
                // goBack returns false at the panel's root, so the key falls through to the
                // default.
                if (this.indexPanel.goBack())
                    return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Bundle extras = null;
        if (intent != null) {
            extras = intent.getExtras();
        }
        // Returning to a single-channel app other than the Medline one rebinds the drawer to this
        // layout's views and click listener, syncs its toggle and marks comingBack.
        if (isSingleChannel(this) && !isMedlApp(this)) {
            this.comingBack = true;
            DrawerLayout drawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
            ListView drawerListView = (ListView) this.findViewById(R.id.left_drawer);
            if (drawer != null) {
                drawer.init(this, drawerLayout, drawerListView);
                ListView drawerList = drawer.getDrawerList();
                if (drawerList != null)
                    drawerList.setOnItemClickListener(
                            new DrawerItemClickListener(drawer));
                BadgeDrawerToggle mDrawerToggle = drawer.getToggle();
                if(mDrawerToggle != null)
                    mDrawerToggle.syncState();
            }

            // A go_home extra from a child stops handling here, before any record, voice or notes
            // processing.
            if (extras != null) {
                String home = extras.getString(IntentExtraField.go_home.name());
                if (home != null)
                    return;
            }

        }
        // A child that returns a record has it shown here, and its category and title become the
        // current ones.
        if (extras != null) {
            Record rec = (Record) extras.get(IntentExtraField.record.name());
            if (this.recordView != null)
                this.recordView.setRecord(rec);
            if (rec != null) {
                this.setCategory(rec.getCategory(this));
                this.getSupportActionBar().setTitle(rec.getTitle(getApplicationContext()));
            }
        }

        // voice recognition result for the search view
        if (requestCode == 15589 && resultCode == RESULT_OK) {
            // Request code 15589 carries the speech recognizer's results; the first match is run
            // as a search and the search dialog is shown again with it.
            ArrayList<String> matches = intent.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            if (matches != null && matches.size() > 0) {
                this.searchView.search(matches.get(0));
                this.showDialog(DialogType.search.ordinal());
            }
            // Voice results stop here, without the notes refresh or the super call below.
            return;
        }

        // Request code 7 results refresh notes in both the panel and the record view.
        if (requestCode == 7) {
            this.indexPanel.updateNotes();
            if (this.recordView != null)
                this.recordView.updateNotes();
        }

        // Every other result refreshes the index panel's list model before the base class handles
        // it.
        this.indexPanel.notifyListModelChange();
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both views are built by init. Before that, after an early stop in onCreate, or in Grasp
        // mode where recordView is null, the menu is left as it is.
        if (this.recordView == null || this.indexPanel == null)
            return true;  //error
        super.onPrepareOptionsMenu(menu);
        if (!isGrasp) {
            // Back stays enabled at the start of history when enable_top_back was passed, because
            // the back item then finishes the activity.
            boolean backEnabled = ((this.recordView != null && this.recordView.canGoBack())
                    || this.enableRecordTopBackButton);

            boolean forwardEnabled = (this.recordView != null && this.recordView.canGoForward());

            menu.findItem(R.id.forward_button).setEnabled(forwardEnabled);
            menu.findItem(R.id.back_button).setEnabled(backEnabled);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        PropsLoader props = PropsLoader.getProperties(this);
        if (this.recordView == null || this.indexPanel == null)
            return true;  //error
        this.getMenuInflater().inflate(R.menu.main,menu);

        // Need to be superuser or have a matching customer key to write a snapshot
        if (props.getSuperUser().equalsIgnoreCase("true") || props.getCustomerKey().startsWith("vt9n")) {
            // The record snapshot item appears for the superuser property or a customer key with
            // the given prefix; selecting it writes the current record as HTML.
            menu.findItem(R.id.action_write_record).setVisible(true);
        }

        boolean isMedl = isMedlApp(this);

        // Outside Grasp mode back, forward and search are set up, but hidden in the Medline app;
        // their enabled state follows the record view's history.
        if (!isGrasp) {
            menu.findItem(R.id.back_button).setVisible(!isMedl);
            menu.findItem(R.id.forward_button).setVisible(!isMedl);

            boolean backEnabled = this.recordView.canGoBack() ||
                    this.enableRecordTopBackButton;

            boolean forwardEnabled = this.recordView.canGoForward();

            menu.findItem(R.id.forward_button).setEnabled(forwardEnabled);
            menu.findItem(R.id.back_button).setEnabled(backEnabled);

            menu.findItem(R.id.action_search).setVisible(!isMedl);
        }

        // The home item is shown only in multi-channel apps; single-channel ones reach the drawer
        // through the up button instead.
        if(!UBActivity.isSingleChannel(getApplicationContext()))
            menu.findItem(R.id.home_button).setVisible(true);

        // The add/remove journals item appears only for journal categories that have a UAL
        // resource, the same lookup showAddRemoveJournalWeb uses.
        if (this.indexPanel.getCategory() instanceof JournalCategory) {
            if (hasUALResource())
                menu.findItem(R.id.action_add_remove_journal).setVisible(true);
        }

        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Outside Grasp mode both views are required, so the activity closes; in Grasp mode
        // recordView is null by design and handling continues.
        if (this.recordView == null || this.indexPanel == null) {
            if (!isGrasp) {
                finish();
                return true;  //error
            }
        }

        int id = item.getItemId();

        if (id == R.id.back_button) {
            // Back walks record history when there is any; otherwise, with enable_top_back set, it
            // leaves the activity.
            if (this.recordView != null && this.recordView.canGoBack()) {
                this.recordView.goBack();
                if (this.category instanceof JournalCategory)  //need to go back twice b/c there are two history elements
                    this.recordView.goBack();  //for a journal ...
            }
            else if (this.enableRecordTopBackButton == true) {
                finish();
            }
            return true;

        } else if (id == R.id.forward_button) {
            if (this.recordView != null)
                this.recordView.goForward();
            return true;

        } else if (id == R.id.home_button) { // on index_and_rec_activity
            // Multi-channel apps finish with RESULT_FIRST_USER and a go_home extra, the same extra
            // this class's onActivityResult looks for when its own children return.
            if(!isSingleChannel(this)){
                Intent i = new Intent();
                i.putExtra(IntentExtraField.go_home.name(), IntentExtraField.go_home.name());
                setResult(RESULT_FIRST_USER, i);
                finish();
                ((UBAndroid) getApplication())
                        .logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.home_btn,
                                "", getClass().getSimpleName(), "");
            } else{
                item.setVisible(false);
            }
            return true;

        } else if (id == R.id.action_search) { // on index_and_rec_activity
            // The search view exists only after the search dialog was first created; its text is
            // cleared before the cached dialog is shown again.
            if (this.searchView != null) {
                this.searchView.clearEditText();
            }
            this.showDialog(DialogType.search.ordinal());
            return true;

        } else if (id == R.id.action_write_record) { // on index_and_rec_activity
            if (this.recordView != null) {
                this.recordView.getRecord().writeHTML(getApplicationContext());
            }
            return true;

        } else if (id == android.R.id.home) { // on index_and_rec_activity
            // The up button runs through these checks in order and the first that applies handles
            // it; an open find bar is closed first.
            if (this.recordView != null && this.recordView.getShowingFind()) {
                this.recordView.refreshActionBar();
                return true;
            }

            // In sections mode, on portrait with the panel closed, the first tap reopens the panel
            // on the sections list. The next tap leaves sections mode, closing drug interaction
            // records entirely or else removing the sections view.
            if(this.isSections) {
                if ( !isLandscape(this) && !this.indexPanel.isOpen()) {
                    this.indexPanel.setOpen(true, false);
                    BadgeDrawerToggle mDrawerToggle = drawer == null ? null : drawer.getToggle();
                    if(mDrawerToggle != null)
                        mDrawerToggle.syncState();
                    return true;
                }
                this.isSections = false;

                if (this.category instanceof DrugInteractionsCategory) {
                    finish();
                    return true;
                }

                if (this.indexPanel != null)
                    this.indexPanel.removeSectionsView();
                return true;
            }

            // Single-channel favorites, history or notes views are closed by up.
            if (UBActivity.isSingleChannel(getApplicationContext()) && this.isFavs) {
                finish();
                return true;
            }

            // At the root of the index panel, bring up the navigation drawer
            if (UBActivity.isSingleChannel(getApplicationContext()) && !this.indexPanel.canGoBack()) {
                // At the panel's root in a single-channel app, up first reveals a closed portrait
                // panel and otherwise toggles the drawer; the tap is consumed either way.
                if ( !isLandscape(this) && !this.indexPanel.isOpen()) {
                    this.indexPanel.setOpen(true, false);
                } else {
                    BadgeDrawerToggle mDrawerToggle = drawer == null ? null :  drawer.getToggle();
                    if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
                        return true;
                    }
                }
                return true;
            }

            // On tablets a drug interaction record closes the activity.
            if (this.category instanceof DrugInteractionsCategory && UBActivity.getTabMode()) {
                finish();
                return true;
            }

            // On tablets in portrait, a closed panel is reopened before anything else.
            if (UBActivity.getTabMode()) {
                if ( !isLandscape(this) && !this.indexPanel.isOpen()) {
                    this.indexPanel.setOpen(true, false);
                    return true;
                }
            }

            // Go back to journal category (level 1), if we are on
            // a news article (level 2) or browsing in Journals category (greater than level 2)
            boolean isJournalCat = this.indexPanel.getCategory() instanceof JournalCategory;
            // Inside the index tree, up steps back one level, except for journals, favorites and
            // Grasp, which go straight to the home result below.
            if (!isJournalCat && !this.isFavs && !this.isGrasp && this.indexPanel.canGoBack()) {
                this.indexPanel.goBack();
                return true;
            }

            // Otherwise the activity finishes with the go_home result, just like the home item.
            Intent i = new Intent();
            i.putExtra(IntentExtraField.go_home.name(), IntentExtraField.go_home.name());
            setResult(RESULT_FIRST_USER, i);
            finish();
            return true;
        } else if (id == R.id.action_add_remove_journal) {
            this.showAddRemoveJournalWeb(this.indexPanel.getCategory());
            return true;

        } else {
            // Remaining items carry a MenuType ordinal as their id, which is used as an index into
            // MenuType.values().
            UBActivity.MenuType mt = UBActivity.MenuType.values()[item.getItemId()];  //menu list
            switch (mt) {
                case find_on_page:
                    if (this.recordView != null)
                        this.recordView.showFindDialog();
                    break;
                case update_content:
                    this.callOpenSync();
                    break;
                default:
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog ids are DialogType ordinals, as passed to showDialog.
        DialogType type = DialogType.values()[id];
        Dialog dialog;
        switch (type) {
            case no_connection:
                dialog = this.getNoConnectionDialog(this);
                return dialog;
            case search:
                // Two layouts feed the search view: the search row and its filter row.
                LinearLayout svll = (LinearLayout) this.getLayoutInflater().inflate(R.layout.search_view_ll_tab, null);
                LinearLayout sfll = (LinearLayout) this.getLayoutInflater().inflate(R.layout.search_filter_ll_tab, null);
                dialog = new Dialog(this, R.style.right_arrow_dialog_style);
                // The search view reports a chosen IndexEntry through this handler, which first
                // dismisses the dialog.
                this.searchView = new SearchView(this, svll, sfll, null, new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        IndexAndRecActivity.this.dismissDialog(DialogType.search.ordinal());
                        IndexEntry e = (IndexEntry) msg.obj;
                        if (e != null) {

                            // The entry carries only a category code and URL, so the category is
                            // looked up and a Record is built from them.
                            CategoriesDB cdb = CategoriesDB.getCategoriesDB(c);
                            ContentCategory category = cdb.getCategory(c, e.getCatCode());
                            Record rec = Record.createRecord(c, e.getUrl(), category, null);

                            if (e.getSearchString() != null)
                                rec.setSearchString(e.getSearchString());

                            if (rec.getType(c) == 2) {  //exam record
                                Intent i = new Intent();
                                i.setClass(c, ExamActivity.class);
                                i.putExtra(IntentExtraField.record.name(), rec);
                                startActivityForResult(i, 0);
                            } else {
                                // Bring user to the search result
                                Bundle bundle = new Bundle();
                                // Other records go through navigationHandler like any link;
                                // SEARCH_LINK makes its final branch call setRecord, so the record
                                // view shows the result.
                                bundle.putBoolean(RecordView.BundleKey.SEARCH_LINK.name(), true);
                                Message m = new Message();
                                m.obj = rec;
                                m.setData(bundle);
                                IndexAndRecActivity.this.navigationHandler.sendMessage(m);
                                // Hides the keyboard that the dialog keeps visible, then closes
                                // the index panel so the record is in view.
                                InputMethodManager imm = (InputMethodManager) getSystemService(c.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.hideSoftInputFromWindow(IndexAndRecActivity.this.searchView.getWindowToken(), 0);
                                }
                                if (indexPanel != null)
                                	indexPanel.setOpen(false, false);
                            }
                        }
                        return false;
                    }
                }), false, false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(this.searchView);
                dialog.setCanceledOnTouchOutside(true);
                WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();

                // Sizes are in screen inches: densityDpi pixels make one inch and scale turns dp
                // offsets into pixels. At 320 dpi the dialog is 640 by 800 pixels, placed 20
                // pixels from the right and 74 from the top.
                DisplayMetrics dm = UBActivity.getDisplayMetrics(this);
                float scale = dm.densityDpi / 160.0f;
                wmlp.width = (2 * dm.densityDpi);  //2in
                wmlp.height = (int) (2.5 * (float) dm.densityDpi);  //2.5in
                wmlp.x = (int) (10.0f * scale);
                wmlp.y = (int) (37.0f * scale);
                wmlp.gravity = Gravity.TOP | Gravity.RIGHT;
                wmlp.dimAmount = 0.5f;
                // DIM_BEHIND with dimAmount 0.5 darkens the activity behind the dialog, and
                // LAYOUT_NO_LIMITS lets the window extend past the screen edges.
                wmlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

                dialog.getWindow().setAttributes(wmlp);
                // Shows the keyboard whenever the search dialog has focus.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                return dialog;

            default:
                dialog = super.onCreateDialog(id);

        }

        return dialog;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // init with nulls re-inflates the layout for the new orientation and re-attaches the
        // existing record or Grasp view, leaving title and category as they were.
        this.init(null, null);
        this.indexPanel.configChanged(this);

        // indexRL still points at the previous layout's container, which is the panel's parent.
        // Removing its views detaches the panel so addView accepts it in the new container instead
        // of rejecting a child that already has a parent.
        if (this.indexRL != null) {
            RelativeLayout recordBlack = (RelativeLayout) this.findViewById(R.id.record_black);
            this.indexPanel.setRecordBlack(recordBlack);
            this.indexRL.removeAllViews();
            this.indexRL = (RelativeLayout) this.findViewById(R.id.index_layout);
            this.indexRL.addView(this.indexPanel,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.FILL_PARENT));
        }

        // update with nulls refreshes the menu and buttons without changing the panel's content.
        this.update(null, null);

        // The glimpse dialog was sized for the old screen, so it is closed.
        if (this.glimpseDialog != null && this.glimpseDialog.isShowing()) {
            this.glimpseDialog.dismiss();
        }

        this.indexPanel.changedConfiguration(newConfig);
        UBActivity.isLandscape(this);
    }

    /**
     * Builds the activity's views for the current orientation. It is called once from onCreate
     * with the category and type, and again from onConfigurationChanged with nulls, in which case
     * the title stays and existing views are reused.
     */
    private void init(Category category, FavsAndHistoryView.ViewAllClickType type) {

        // Favorites, history and notes show the app name with no elevation and no drawer
        // indicator; other categories show their own name.
        boolean showBack = true;
        if (category != null) {
            if (category instanceof HistoryCategory || category instanceof FavoritesCategory ||
                    category instanceof NotesCategory) {
                showBack = false;
                getSupportActionBar().setElevation(0);
                String name = getResources().getString(R.string.app_name);
                getSupportActionBar().setTitle(name);
            } else {
                getSupportActionBar().setTitle(category.getName());
            }
        }

        int layoutId;
        // The landscape layout puts index and record side by side; the portrait one stacks them.
        if (UBActivity.isLandscape(this))
            layoutId = R.layout.index_and_rec_activity_land;
        else
            layoutId = R.layout.index_and_rec_activity;
        
        // setContentView replaces every view, so the drawer, containers and views below have to be
        // looked up and attached again on every call.
        setContentView(layoutId);

        // Single-channel apps get the drawer: its indicator shows only when the panel is at its
        // root, and the drawer is bound to this layout's DrawerLayout and list.
        if (UBActivity.isSingleChannel(getApplicationContext())) {
        	getSupportActionBar().setElevation(0);
            if (this.indexPanel != null && this.indexPanel.canGoBack())
                showBack = false;  //don't show back because we can go to the previous panel
            if (showBack) {
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
            }

            DrawerLayout mDrawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
            ListView drawerListView = (ListView) this.findViewById(R.id.left_drawer);
            if (drawer != null) {
                drawer.init(this, mDrawerLayout, drawerListView);
                drawer.getDrawerList().setOnItemClickListener(
                        new DrawerItemClickListener(drawer));
                BadgeDrawerToggle mDrawerToggle = drawer.getToggle();
                if(mDrawerToggle != null)
                    mDrawerToggle.syncState();
            }
        } else {
            DrawerLayout drawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
            if (drawerLayout != null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);  // Lock side nav
            }
        }

        LayoutInflater li = this.getLayoutInflater();

        // record_layout receives the record or Grasp view, and record_black is handed to the
        // panel.
        RelativeLayout ll = (RelativeLayout) this.findViewById(R.id.record_layout);
        RelativeLayout llBlack = (RelativeLayout) this.findViewById(R.id.record_black);

        // The panel is created only on the first call, wired to the handlers below; later calls
        // only tell it that the configuration changed.
        if (this.indexPanel == null) {
            this.indexPanel = new IndexPanel(category, this, indexItemHandler, journalItemHandler, favRecClickHandler, medlineClickHandler,
                    unfavoriteHandler, deckItemHandler, type, llBlack, updateActionBarHandler, null);

            indexRL = (RelativeLayout) this.findViewById(R.id.index_layout);
            indexRL.removeAllViews();
           indexRL.addView(indexPanel,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.FILL_PARENT));
        } else
            this.indexPanel.configChanged(this);

        // Grasp mode holds when the category is a GraspCategory, or on a null-category call once a
        // Grasp view exists, which is the configuration-change case.
        if ( (category != null && category instanceof GraspCategory) ||
             (category == null && this.graspStudyView != null) ) {
            this.isGrasp = true;
            LinearLayout gsvll = (LinearLayout) li.inflate(R.layout.grasp_study_view_ll_tab, null);
            RelativeLayout.LayoutParams relParms = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT);
            ll.addView(gsvll, relParms);
            // The Grasp view is created once and then given the freshly inflated container on
            // later calls.
            if (this.graspStudyView == null) {
                this.graspStudyView = new GraspStudyView(this, (GraspCategory) category, gsvll, this.navigationHandler, this.progChangedHandler);
            } else
                this.graspStudyView.setNewRecordViewGroup(gsvll, RecordView.getLayoutConfig(this));
        } else {
            LinearLayout rvll = (LinearLayout) li.inflate(R.layout.record_view_ll_tab, null);
            RelativeLayout.LayoutParams relParms = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT);
            ll.addView(rvll, relParms);
            // The record view is likewise created once, with the handlers through which it reports
            // navigation, loaded data, title, notes, sections, full-text search and glimpse
            // requests.
            if (this.recordView == null) {
                this.recordView = new RecordViewTablet(this,
                        rvll, this.navigationHandler, this.dataLoadedHandler, this.updateActionBarHandler,
                        this.updateNotesHandler, this.updateSectionsIndexHandler,
                        this.updateSectionsIndexNewRecord, this.fulltextSearchHandler,
                        this.showGlimpseDialogHandler);
            } else {
                this.recordView.setNewRecordViewGroup(rvll);
            }

            // Registered again on every call, after the record view has received its new
            // container.
            this.recordView.registerWebViewForContextMenu(this);
        }
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        // Stored so onContextualMenuItemClicked can finish it. The menu is emptied and, unless the
        // find bar is showing, refilled with the record actions. Glimpse, note and full-text items
        // appear only when a searcher exists, a notes resource exists and full-text search is
        // available.
        this.curActionMode = mode;
        Menu menu = mode.getMenu();
        if (menu != null)
            menu.clear();
        //enable or disable the menu options
        final boolean glimpseEnabled = this.glimpseSearcher != null;
        final boolean notesEnabled = UBActivity.hasNotesResource(this);
        final boolean ftsEnabled = UBActivity.hasFulltextSearch();
        if (this.curActionMode == null) {
            MenuInflater inflater = new MenuInflater(this);
            inflater.inflate(R.menu.rec_view_action, menu);

            menu.findItem(R.id.action_glimpse).setVisible(glimpseEnabled);
            menu.findItem(R.id.action_note).setVisible(notesEnabled);
            menu.findItem(R.id.action_fts).setVisible(ftsEnabled);
        }
        if (this.recordView != null && !this.recordView.getShowingFind()) {
            MenuInflater inflater = new MenuInflater(this);
            inflater.inflate(R.menu.rec_view_action, menu);

            menu.findItem(R.id.action_glimpse).setVisible(glimpseEnabled);
            menu.findItem(R.id.action_note).setVisible(notesEnabled);
            menu.findItem(R.id.action_fts).setVisible(ftsEnabled);
        }

        super.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        this.curActionMode = null;
        super.onActionModeFinished(mode);
    }

    /**
     * Runs a script in the record's web view for the chosen selection action. Each script passes
     * the selection to alert behind its own prefix, which marks the action; note and glimpse send
     * at most what getHTMLOfSelection returns for 50.
     */
    public void onContextualMenuItemClicked(MenuItem item) {
        if (this.recordView != null) {
            WebView wv = this.recordView.getWV();
            switch(item.getItemId()) {
                case R.id.action_note:
                    wv.loadUrl("javascript: alert('ubnote:' + JSON.stringify(getHTMLOfSelection(50)))");
                    break;
                case R.id.action_glimpse:
                    wv.loadUrl("javascript: alert('ubglimpse:' + JSON.stringify(getHTMLOfSelection(50)))");
                    break;
                case R.id.action_fts:
                    wv.loadUrl("javascript: alert('fts:' + window.getSelection().toString())");
                    break;
                case R.id.action_copy:
                    wv.loadUrl("javascript: alert('ubcopy:' + JSON.stringify(getTextForCopying()))");
                    break;
                default: break;
            }
        }
        // The action mode is finished 50 ms later through a posted message, after the script call
        // has been issued; curActionMode may already be null by then if the mode ended on its own.
        new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				if (IndexAndRecActivity.this.curActionMode != null) {
					IndexAndRecActivity.this.curActionMode.finish();
				}
				return false;
			}}).sendEmptyMessageDelayed(0,50l);
    }

    /**
     * Refreshes the menu, the index panel content and the navigation buttons; a null category is
     * passed when the panel's content should stay.
     */
    private void update(Category cat, FavsAndHistoryView.ViewAllClickType type) {
        //disable buttons when appropriate
        this.invalidateOptionsMenu();
        // setContent returns true when the panel has to be re-attached, and it is then moved into
        // the current layout's index container. The caught exceptions are only logged, leaving the
        // panel where it was.
        if (this.indexPanel.setContent(cat, type, this.updateRecordSection)) {
            this.indexRL = (RelativeLayout) this.findViewById(R.id.index_layout);
            try {
                this.indexRL.removeAllViews();
                this.indexRL.addView(this.indexPanel,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                ViewGroup.LayoutParams.FILL_PARENT));
            } catch (IllegalArgumentException e) {
                Log.e("ub", e.toString());
            } catch (IllegalStateException e) {
                Log.e("jjj", e.toString());
            }

        }
        // The separate back and forward buttons are updated only when both exist, with the same
        // rules as onPrepareOptionsMenu.
        if (this.backButton != null && this.forwardButton != null) {
            boolean backEnabled = ((this.recordView != null && this.recordView.canGoBack())
                    || this.enableRecordTopBackButton);

            boolean forwardEnabled = (this.recordView != null && this.recordView.canGoForward());

            this.backButton.setEnabled(backEnabled);
            this.backButton.setFocusable(backEnabled);
            this.forwardButton.setEnabled(forwardEnabled);
            this.forwardButton.setFocusable(forwardEnabled);
        }
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    /**
     * The smaller screen side less 100 pixels, e.g. 980 on a 1080 by 1920 screen; used to size the
     * media dialog.
     */
    private int getPreferredDialogHeight() {
        DisplayMetrics dm = getDisplayMetrics(this);
        return Math.min(dm.widthPixels, dm.heightPixels) - 100;
    }

    /**
     * Lists cross-linked records; picking one shows it in the record view and closes the list.
     */
    private void showCrosslinksDialog(ArrayList<Parcelable> recs) {
        final Dialog dialog = new Dialog(this, R.style.right_arrow_dialog_style);

        LayoutInflater vi = getLayoutInflater();
        LinearLayout crosslinksLL = (LinearLayout) vi.inflate(R.layout.crosslinks_ll, null);

        ListView lv = (ListView) crosslinksLL.findViewById(R.id.crosslinks_lv);

        RecordListModel rlm = new RecordListModel(this);
        rlm.setRecs(recs);
        lv.setAdapter(rlm);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View v, int position,
                                    long id) {
                Record r = (Record) ((RecordListModel) adapter.getAdapter()).getItem(position);
                if (IndexAndRecActivity.this.recordView != null)
                    IndexAndRecActivity.this.recordView.setRecord(r);
                dialog.dismiss();
            }
        });

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(crosslinksLL);
        dialog.setCanceledOnTouchOutside(true);

        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();

        // Same inch-based sizing as the search dialog with a larger offset: at 240 dpi it is 480
        // by 600 pixels, 162 from the right and 130 from the top.
        DisplayMetrics dm = getDisplayMetrics(this);
        float scale = dm.densityDpi / 160.0f;
        wmlp.width = (2 * dm.densityDpi);  //2in
        wmlp.height = (int) (2.5 * (float) dm.densityDpi);  //2.5in
        wmlp.x = (int) (108.0f * scale);
        wmlp.y = (int) (87.0f * scale);
        wmlp.gravity = Gravity.TOP | Gravity.RIGHT;
        wmlp.dimAmount = 0.5f;
        wmlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        dialog.getWindow().setAttributes(wmlp);
        dialog.show();
    }

    /**
     * Shows recently viewed records from RecPopupViews. A pick starts ExamActivity for exam
     * records or shows the record, and the dialog closes either way; nothing is shown when
     * RecPopupViews returns no layout.
     */
    private void showRecentlyViewedDialog() {
        final Dialog dialog = new Dialog(this, R.style.heading_dialog_style);
        LinearLayout recsLL = RecPopupViews.getRecentlyViewedLayout(this, this.recordView,
                new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        Record rec = (Record) msg.obj;
                        if (rec != null) {
                            if (rec.getType(c) == 2) {  //exam record
                                Intent i = new Intent();
                                i.setClass(c, ExamActivity.class);
                                i.putExtra(IntentExtraField.record.name(), rec);
                                startActivityForResult(i, 0);
                            } else {
                                if (IndexAndRecActivity.this.recordView != null) {
                                    IndexAndRecActivity.this.recordView.setRecord(rec, false);
                                }
                            }
                        }
                        dialog.dismiss();
                        return false;
                    }
                }));
        if (recsLL != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(recsLL);
            dialog.setCanceledOnTouchOutside(true);

            WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
            DisplayMetrics dm = getDisplayMetrics(this);
            // Two by two and a half inches, centred: 320 by 400 pixels at 160 dpi.
            wmlp.width = 2 * dm.densityDpi; // 2in
            wmlp.height = (int) (2.5 * (float) dm.densityDpi); // 2.5in
            wmlp.gravity = Gravity.CENTER;
            wmlp.dimAmount = 0.5f;
            wmlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND|
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            dialog.getWindow().setAttributes(wmlp);
            dialog.show();
        }
    }

    /**
     * Plays audio or video from url in a centred dialog. The player is as wide as
     * getPreferredDialogHeight and as tall as the MediaView asks, falling back to that width when
     * it returns -1; on a 1080 by 1920 screen that gives 980 by 980.
     */
    private void showMediaDialog(String url) {
        final MediaView mv = new MediaView(this, url);
        final Dialog dialog = new Dialog(this, R.style.no_heading_dialog_style);
        FrameLayout ll = new FrameLayout(this);

        int priorH = mv.getPreferredDialogHeight();

        int h = getPreferredDialogHeight();

        if (priorH == -1)
            priorH = h;

        ll.addView(mv.getMediaPlayerRL(),new FrameLayout.LayoutParams(h,priorH));

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(ll);
        dialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();

        wmlp.gravity = Gravity.CENTER;
        wmlp.dimAmount = 0.5f;
        wmlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND|
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        dialog.getWindow().setAttributes(wmlp);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mv.stop();  //dismissing the dialog should stop any playing media
            }
        });
        dialog.show();

    }

    /*
     * Get Resource for "UAL" to add/remove journals
     */
    private void showAddRemoveJournalWeb(Category category) {
        // The UAL resource for this category holds a URL in which %id% is replaced with the
        // customer key; nothing happens when the category has no such resource.
        ResourceRec addJournal = ResourceDB.getResourceDB(this).
                getResourceByExtra(this, category.getName(), "UAL");
        if (addJournal != null) {
            String url = addJournal.getBlobAsString();
            PropsLoader props = PropsLoader.getProperties(this);
            url = url.replace("%id%", props.getCustomerKey());
            // -1 from getConnectionType means no connection, so the no-connection dialog is shown
            // instead.
            if (UBActivity.getConnectionType(this) == -1) {
                Dialog d = UBActivity.getNoConnectionDialog(this);
                d.show();
            } else {
                // Tablets show the page in an in-app web view dialog 70 pixels short of the
                // smaller screen side (1130 on a 1200 by 1920 screen), and closing it reloads the
                // journal list from the web. Phones open WebActivity instead.
                if (getTabMode()) {
                    final Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(new InAppWebView(this, url).getView());
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            JournalsView.updateJournalsFromWeb(IndexAndRecActivity.this);
                        }
                    });
                    WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();

                    DisplayMetrics dm = getDisplayMetrics(this);
                    int size = Math.min(dm.widthPixels, dm.heightPixels);
                    wmlp.gravity = Gravity.CENTER;
                    wmlp.width = size - 70;
                    wmlp.height = size - 70;
                    wmlp.dimAmount = 0.5f;
                    wmlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND |
                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
                    dialog.getWindow().setAttributes(wmlp);
                    dialog.show();
                } else {
                    Intent i = new Intent();
                    i.putExtra(IntentExtraField.category.name(), category);
                    i.putExtra(IntentExtraField.url.name(), url);
                    i.setClass(this, WebActivity.class);
                    startActivityForResult(i, 0);
                }
            }
        }
    }

    /**
     * Same lookup as showAddRemoveJournalWeb, on the panel's category; decides whether the
     * add/remove journals item is shown.
     */
    private boolean hasUALResource() {
        return ResourceDB.getResourceDB(this).
                getResourceByExtra(this, this.indexPanel.getCategory().getName(), "UAL") != null;
    }

    /**
     * Replaces the index panel's content with the record's sections list when it has at least one
     * section, then selects the record's current section, and returns whether that happened. A
     * default record skips this once, and isDefaultRecord is cleared on every call.
     */
    private boolean showSectionsIndex(IndexRecord indexRecord) {
        boolean display = false;
        if (!this.isDefaultRecord) {
            // Casts the current category to ContentCategory to set up its section level styles and
            // build the adapter from the flattened sections.
            IndexRecordSection irs = indexRecord.getSections(c);
            ((ContentCategory) this.category).initSectionsIndexLevelStyles();
            if (irs != null) {  //get sections index
                SectionsIndexAdapter sia = new SectionsIndexAdapter(c, irs.flatten(), (ContentCategory) this.category);
                display = irs.getNumSections() > 0;
                if (display) {
                    isSections = true;
                    update(new SectionsIndexCategory(c, sia), null);
                    setDefaultSectionIndex(indexRecord);
                }
            }
        }
        isDefaultRecord = false;
        return display;
    }

    /**
     * Posts "page" plus the record's section number, e.g. "page3", to updateSectionsIndexHandler,
     * which passes it to the panel and closes the panel.
     */
    private void setDefaultSectionIndex(IndexRecord rec) {
        Message m = new Message();
        m.obj = "page" + rec.getSectionNum();
        m.setTarget(this.updateSectionsIndexHandler);
        m.sendToTarget();
    }

    /**
     * Signal from the record view that notes changed; the panel's notes list is refreshed.
     */
    private Handler updateNotesHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (IndexAndRecActivity.this.indexPanel != null)
                IndexAndRecActivity.this.indexPanel.updateNotes();
            return false;
        }
    });

    /**
     * Receives a section name from setDefaultSectionIndex or the record view, moves the panel's
     * sections list to it and closes the panel so the record stays in view.
     */
    private Handler updateSectionsIndexHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            String section = (String)msg.obj;
            if (IndexAndRecActivity.this.indexPanel != null) {
                IndexAndRecActivity.this.indexPanel.updateSection(section);
                IndexAndRecActivity.this.indexPanel.setOpen(false, false);
            }
            return false;
        }
    });

    /**
     * Sent by the record view when a new IndexRecord loads: any sections list is dropped and the
     * new record's one is built, and isSections is cleared when it has none.
     */
    private Handler updateSectionsIndexNewRecord = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            IndexRecord rec = (IndexRecord)msg.obj;

            if (IndexAndRecActivity.this.indexPanel != null)
                IndexAndRecActivity.this.indexPanel.removeSectionsView();
            if (!IndexAndRecActivity.this.showSectionsIndex(rec))
                IndexAndRecActivity.this.isSections = false;
            return false;
        }
    });

    /*
     * Launch the search activity with the search term passed in.
     */
    private Handler fulltextSearchHandler = new Handler(new Handler.Callback() {

        // The record extra holds the current record's title, not the record itself, together with
        // the selected text as search_data.
        @Override
        public boolean handleMessage(Message msg) {
            String searchText = (String) msg.obj;
            Intent i = new Intent();
            i.setClass(IndexAndRecActivity.this, SearchActivity.class);
            i.putExtra(IntentExtraField.record.name(),
                    IndexAndRecActivity.this.recordView.getRecord().getTitle(IndexAndRecActivity.this.c));
            i.putExtra(IntentExtraField.search_data.name(), searchText);
            startActivityForResult(i, 0);
            return false;
        }
    });

    /**
     * Sent by the index panel when a section is picked; the record view is moved to that section.
     */
    private Handler updateRecordSection = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            String section = (String) msg.obj;
            if (IndexAndRecActivity.this.recordView != null)
                IndexAndRecActivity.this.recordView.setSection(section);
            return false;
        }
    });

    /**
     * Title precedence: the sent string, then the category name, then the app name. In
     * single-channel apps the drawer icon shows at the index root and the default up arrow below
     * it.
     */
    private Handler updateActionBarHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            String title = (String)msg.obj;
            if (title != null)
                getSupportActionBar().setTitle((String)msg.obj);
            else if (category != null && title == null) {
                getSupportActionBar().setTitle(category.getName());
            } else {
                title = getResources().getString(R.string.app_name);
                getSupportActionBar().setTitle(title);
            }

            if (UBActivity.isSingleChannel(getApplicationContext())) {
                if (indexPanel.canGoBack())
                    getSupportActionBar().setHomeAsUpIndicator(null);
                else
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
            }

            return false;
        }
    });

    /**
     * Index click: msg.obj is the record URL and arg1 2 marks an exam record, which opens in
     * ExamActivity and returns early. Other records show with stayInCategory set, the panel closes
     * and the sections list is tried; the jump-to field's keyboard is then hidden.
     */
    private Handler indexItemHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {  //go to clicked record
            String recUrl = (String) msg.obj;
            if (recUrl != null) {
                // Uses the panel's category, which must be a ContentCategory for this cast.
                IndexRecord rec = new IndexRecord(new RecordUrl(recUrl), ((ContentCategory) IndexAndRecActivity.this.indexPanel.getCategory()));
                if (msg.arg1 == 2) {  //exam record
                    Intent i = new Intent();
                    i.setClass(c, ExamActivity.class);
                    i.putExtra(IntentExtraField.record.name(), rec);
                    i.putExtra(IntentExtraField.exam_link.name(), recUrl);
                    startActivityForResult(i, 0);
                    return false;
                } else {
                    IndexAndRecActivity.this.stayInCategory = true;

                    if (IndexAndRecActivity.this.recordView != null)
                        IndexAndRecActivity.this.recordView.setRecord(rec);

                    IndexAndRecActivity.this.indexPanel.setOpen(false, true);
                    if (!IndexAndRecActivity.this.showSectionsIndex(rec))
                        IndexAndRecActivity.this.isSections = false;
                }
            }

            EditText et = IndexAndRecActivity.this.indexPanel.getJumpToET();
            if (et != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(c.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
            }

            return false;
        }
    });

    /**
     * Central dispatcher for messages from the record view, the search dialog and the glimpse
     * searcher. The bundle's popup type picks dialogs; for the default type the bundle keys are
     * tried in order and the first present wins: image, Medline link, purchase, open index, web
     * link, mail, phone, favorite changes, then record navigation.
     */
    private Handler navigationHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            final Bundle bundle = msg.getData();

            RecPopupViews.PopupViewType viewType = RecPopupViews.getPopupViewType(bundle);

            switch (viewType) {
                // Sections and crosslinks popups are not handled here; crosslinks arrive through
                // dataLoadedHandler.
                case sections: //sections dialog
                    break;
                case crosslinks:
                    break;
                case recently_viewed:
                    IndexAndRecActivity.this.showRecentlyViewedDialog();
                    break;
                case audio_media_player:
                    IndexAndRecActivity.this.showMediaDialog(bundle.getString(RecordView.BundleKey.AUDIO_MEDIA_URL.name()));
                    break;
                case video_media_player:
                    IndexAndRecActivity.this.showMediaDialog(bundle.getString(RecordView.BundleKey.VIDEO_MEDIA_URL.name()));
                    break;
                default:
                    //launch the image viewer
                    String[] ili = bundle.getStringArray(RecordView.BundleKey.IMAGE_LINK_INFO.name());
                    // In the image info array [1] is the resource bundle id and [2] the file name;
                    // PDFs are written to a file and opened by RecordActivity.launchPDF, other
                    // images go to ImageActivity.
                    if (ili != null) {
                        String imageFileName = ili[2];
                        if (imageFileName.endsWith(".pdf") || imageFileName.endsWith(".PDF")) {
                            StringBuilder diag = new StringBuilder();
                            String resId = ili[1];
                            int id;
                            // A bundle id that is not a number cannot name a resource bundle, so
                            // every entry is logged in brackets, e.g. [a][b][c], and the message
                            // dropped.
                            try {
                                id = Integer.parseInt(resId);
                            } catch (NumberFormatException nfe) {
                                String s = "";
                                for (String each : ili)
                                    s += "[" + each + "]";
                                Log.e("ub", "RecordActivity: could not display image: " + s);
                                return false;
                            }
                            ResourceBundle rb = ResourceBundle.getResourceBundle(IndexAndRecActivity.this, id);
                            File imageFile = rb.createImage(IndexAndRecActivity.this, ili[0], resId, ili[2], diag).getImageFile();
                            RecordActivity.launchPDF(IndexAndRecActivity.this, imageFile);
                        } else {
                            Intent i = new Intent();
                            i.setClass(IndexAndRecActivity.this, ImageActivity.class);
                            i.putExtra(IntentExtraField.image_link_info.name(), ili);
                            startActivityForResult(i, 0);
                        }
                        break;
                    }
                    String medlineLink = bundle.getString(RecordView.BundleKey.MEDLINE_LINK.name());
                    // Medline links open only when Medline is enabled; a link that cannot be
                    // parsed into a Citation is printed and ignored.
                    if (medlineLink != null) {
                        try {
                            MedlineCategory mc = new MedlineCategory(IndexAndRecActivity.this);
                            if (mc.getMedlineEnabled()) {
                                Citation mr = new Citation(medlineLink);
                                UBActivity.openMedlineActivity(IndexAndRecActivity.this, mc, mr);
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    InAppAction buyAction = bundle.getParcelable(RecordView.BundleKey.BUY_ACTION.name());
                    // A purchase request goes back to the caller as RESULT_FIRST_USER with the
                    // action, and this activity finishes.
                    if (buyAction != null) {
                        Intent i = new Intent();
                        i.putExtra(IntentExtraField.iap_buy.name(), buyAction);
                        IndexAndRecActivity.this.setResult(RESULT_FIRST_USER, i);
                        IndexAndRecActivity.this.finish();
                        break;
                    }
                    // Opening an index node starts a new instance of this activity for category
                    // arg1 at node arg2, which its onCreate handles through index_node.
                    if (bundle.getBoolean(RecordView.BundleKey.OPEN_INDEX.name(), false)) {
                        int catCode = msg.arg1;
                        int node = msg.arg2;

                        CategoriesDB cdb = CategoriesDB.getCategoriesDB(IndexAndRecActivity.this);
                        ContentCategory cat = cdb.getCategory(IndexAndRecActivity.this, catCode);

                        Intent i = new Intent();
                        i.setClass(IndexAndRecActivity.this, IndexAndRecActivity.class);
                        i.putExtra(IntentExtraField.category.name(), cat);
                        i.putExtra(IntentExtraField.index_node.name(), node);
                        startActivityForResult(i, 0);
                        break;
                    }
                    String webLink = bundle.getString(RecordView.BundleKey.WEB_LINK.name());
                    String internalWebLink = bundle.getString(RecordView.BundleKey.INTERNAL_WEB_LINK.name());

                    // External links always go to the browser. Internal ones become a WebRecord
                    // with the current record's category and title, shown in place, unless there
                    // is no record view as in Grasp mode. Both need a connection.
                    if (webLink != null || internalWebLink != null) {  //launch browser

                        int connectionType = UBActivity.getConnectionType(IndexAndRecActivity.this);

                        if (connectionType == -1) {
                            IndexAndRecActivity.this.showDialog(UBActivity.DialogType.no_connection.ordinal());

                        } else {
                            // Internal web links open in the record view when there is one
                            if (webLink != null)
                                UBUrl.webLaunch(webLink, IndexAndRecActivity.this);
                            else {
                                if (recordView == null) {
                                    UBUrl.webLaunch(internalWebLink, IndexAndRecActivity.this);
                                } else {
                                    Record rec = recordView.getRecord();
                                    Record newRec = new WebRecord(internalWebLink, (ContentCategory) rec.getCategory(c), rec.getTitle(c));
                                    recordView.setRecord(newRec);
                                }
                            }
                        }
                    } else {
                        String email = bundle.getString(RecordView.BundleKey.MAILTO.name());
                        if (email != null) {
                            // Mail and phone links are handed to UBActivity's launch helpers.
                            UBActivity.emailLaunch(email, IndexAndRecActivity.this);

                        } else {
                            String phone = bundle.getString(RecordView.BundleKey.PHONE.name());
                            if (phone != null) {
                                UBActivity.phoneLaunch(phone, IndexAndRecActivity.this);

                            } else {
                                IndexAndRecActivity.this.indexPanel.initFAHFV();  //in case fav record comes into the mix ...

                                //see if we just added to / removed from favs ...
                                String added = bundle.getString(RecordView.BundleKey.FAVORITE_ADDED.name());

                                // A favorite was added: a centred toast names the record, with the
                                // message string chosen by creator id.
                                if (added != null) {
                                    Toast t = Toast.makeText(IndexAndRecActivity.this, added + " " + IndexAndRecActivity.this.getString(
                                            PropsLoader.getCreatorId(IndexAndRecActivity.this).equals(PropsLoader.FAM_DRUG_CID) ?
                                                    R.string.added_to_favs_msg_cqfd :
                                                    R.string.added_to_favs_msg_default
                                            ),
                                            Toast.LENGTH_SHORT);

                                    t.setGravity(Gravity.CENTER, 0, 0);
                                    t.show();

                                } else {
                                    // A removal needs nothing further here, and neither does a
                                    // message without a record.
                                    String removed = bundle.getString(RecordView.BundleKey.FAVORITE_REMOVED.name());
                                    if (removed != null)
                                        return false;

                                    Record rec = (Record) msg.obj;

                                    if (rec == null)
                                        return false;

                                    // Keeps the index list's current URL in step with the record
                                    // now shown.
                                    IndexView iv = IndexAndRecActivity.this.indexPanel.getIndexView();

                                    if (iv != null)
                                        iv.setCurURL(rec.getCurUrl());  //refresh the curURL for the index list model

                                    Category recCategory = rec.getCategory(IndexAndRecActivity.this);

                                    // In Grasp mode records open in a new activity with
                                    // enable_top_back set, so its back item finishes and comes
                                    // back here.
                                    if (IndexAndRecActivity.this.graspStudyView != null) {
                                        Intent i = new Intent();
                                        i.setClass(IndexAndRecActivity.this, rec.getType(IndexAndRecActivity.this) == 2 ?
                                                ExamActivity.class : IndexAndRecActivity.class);
                                        i.putExtra(IntentExtraField.record.name(), rec);
                                        i.putExtra(IntentExtraField.enable_top_back.name(), true);
                                        startActivityForResult(i, 0);

                                    } else if (IndexAndRecActivity.this.showSpecificRecord) {
                                        // For content categories the record's sections list is
                                        // tried first, and the index panel is updated only when it
                                        // has none.
                                        if (IndexAndRecActivity.this.category != null && IndexAndRecActivity.this.category instanceof ContentCategory) {
                                            RecordUrl ru = new RecordUrl(rec.getUrl());
                                            IndexRecord ir = new IndexRecord(ru, (ContentCategory) IndexAndRecActivity.this.category);
                                            if (!IndexAndRecActivity.this.showSectionsIndex(ir)) {
                                                IndexAndRecActivity.this.isSections = false;
                                                IndexAndRecActivity.this.update(IndexAndRecActivity.this.stayInCategory ? null : recCategory, null);
                                            }
                                        }
                                    } else
                                        IndexAndRecActivity.this.update(IndexAndRecActivity.this.stayInCategory ? null : recCategory, null);  //null means don't change the IndexPanel or the TitleBar
                                    // stayInCategory lasts for one navigation only.
                                    IndexAndRecActivity.this.stayInCategory = false;
                                    // A link followed from the glimpse dialog closes that dialog.
                                    if (bundle.getBoolean(RecordView.BundleKey.GLIMPSE_LINK.name()) &&
                                            IndexAndRecActivity.this.glimpseDialog != null &&
                                            IndexAndRecActivity.this.glimpseDialog.isShowing())
                                        IndexAndRecActivity.this.glimpseDialog.dismiss();
                                    // Search and glimpse links are put into the record view here.
                                    if (bundle.getBoolean(RecordView.BundleKey.SEARCH_LINK.name()) ||
                                            bundle.getBoolean(RecordView.BundleKey.GLIMPSE_LINK.name())) {
                                        if (IndexAndRecActivity.this.recordView != null)
                                            IndexAndRecActivity.this.recordView.setRecord(rec);
                                    }
                                }
                            }
                        }
                    }
            }

            return false;
        }
    });

    /**
     * Shows the recently viewed dialog for any message.
     */
    private Handler navButtonLongClickHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            IndexAndRecActivity.this.showRecentlyViewedDialog();
            return false;
        }
    });

    /**
     * After a record loads, its cross-links are offered in a dialog, but only when the load
     * produced no sections array.
     */
    private Handler dataLoadedHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            final Bundle data = msg.getData();

            IndexRecordSection irs = data.getParcelable(RecordView.BundleKey.SECTIONS_ARRAY.name());
            if (irs == null) {
                ArrayList<Parcelable> crosslinks = data.getParcelableArrayList(RecordView.BundleKey.CROSSLINKS_ARRAY.name());
                if (crosslinks != null)
                    IndexAndRecActivity.this.showCrosslinksDialog(crosslinks);
            }

            return false;
        }
    });

    /**
     * Journal click: arg1 is the journal number and obj its string; the journal is shown in the
     * record view with the panel closed, and the panel's category is cast to ContentCategory.
     */
    private Handler journalItemHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            Category cat = IndexAndRecActivity.this.indexPanel.getCategory();
            int num = msg.arg1;
            Journal rec = new Journal(num, (ContentCategory) cat, (String) msg.obj, 0L);
            if (IndexAndRecActivity.this.recordView != null)
                IndexAndRecActivity.this.recordView.setRecord(rec);
            IndexAndRecActivity.this.indexPanel.setOpen(false, true);
            return false;
        }
    });

	/**
	 * Removes a favorite described by a FavMedRecord: a record, a Medline item, or neither, which
	 * removes all favorites. The record view's favorite button is set off whenever no record is
	 * given or the given record is the one showing.
	 */
	private Handler unfavoriteHandler = new Handler(new Handler.Callback() {

        public boolean handleMessage(Message msg) {
            FavMedRecord fmr = (FavMedRecord) msg.obj;
            Record rec = fmr.getRecord();
            MedlineDBSavable mdbs = fmr.getMedlineSavable();
            Record curRecord = IndexAndRecActivity.this.recordView == null ? null : IndexAndRecActivity.this.recordView.getRecord();
            if (IndexAndRecActivity.this.recordView != null
                    && (rec == null || (curRecord != null && curRecord.isSameAs(rec)))) {
                final Button b = (Button) IndexAndRecActivity.this.recordView.findChildViewById(R.id.favorite_b);
                b.setBackgroundResource(R.drawable.btn_favorite_normal_off);
            }

            if (rec != null) {
                if (IndexAndRecActivity.this.recordView != null)
                    IndexAndRecActivity.this.recordView.removeFavorite(rec);
            } else if (mdbs != null) {
                FavoritesDB.getInstance(c).removeRecord(fmr);
            } else {
                if (IndexAndRecActivity.this.recordView != null) // Remove all Favorites if no rec is included in FavMedRecord
                    IndexAndRecActivity.this.recordView.removeAllFavorites();
            }
            return false;
        }
    });

    /**
     * Favorite click: shows the record with stayInCategory set and closes the panel; null records
     * are ignored.
     */
    private Handler favRecClickHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            Record rec = (Record) msg.obj;
            if (rec != null) {
                IndexAndRecActivity.this.stayInCategory = true;

                if (IndexAndRecActivity.this.recordView != null)
                    IndexAndRecActivity.this.recordView.setRecord(rec);

                IndexAndRecActivity.this.indexPanel.setOpen(false, true);
            }
            return false;
        }
    });

    /**
     * Opens a saved Medline item in the Medline activity.
     */
    private Handler medlineClickHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            MedlineDBSavable mdb = (MedlineDBSavable) msg.obj;
            if (mdb != null) {
                MedlineCategory mc = new MedlineCategory(IndexAndRecActivity.this);
                UBActivity.openMedlineActivity(IndexAndRecActivity.this, mc, mdb);
            }
            return false;
        }
    });

    /**
     * Grasp deck pick: loads the deck into the study view, closes the panel and reveals the deck
     * info button. That button opens a centred square dialog, the smaller screen side less 120
     * pixels (960 on 1080 by 1920), whose handler shows a new card.
     */
    private Handler deckItemHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            IndexAndRecActivity.this.graspStudyView.setDeck((Deck)msg.obj);
            IndexAndRecActivity.this.indexPanel.setOpen(false, true);

            RelativeLayout rvll = (RelativeLayout) IndexAndRecActivity.this.findViewById(R.id.record_layout);
            Button deckInfo = (Button) rvll.findViewById(R.id.deck_info_b);
            deckInfo.setVisibility(View.VISIBLE);
            deckInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final IndexAndRecActivity activity = IndexAndRecActivity.this;
                    final GraspCategory gc = IndexAndRecActivity.this.graspStudyView.getCategory();
                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(new GraspDeckInfoView (
                            activity, gc, Deck.getDeckFromDB(activity, gc, IndexAndRecActivity.this.graspStudyView.getDeckId()),
                                               new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    IndexAndRecActivity.this.graspStudyView.showNewCard();
                                    return false;
                                }
                            }))
                    );
                    final WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();

                    final DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);
                    final int size = Math.min(dm.widthPixels, dm.heightPixels) - 120;
                    wmlp.gravity = Gravity.CENTER;
                    wmlp.width = size;
                    wmlp.height = size;
                    wmlp.dimAmount = 0.5f;
                    wmlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND|
                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
                    dialog.getWindow().setAttributes(wmlp);

                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
            });

            return false;
        }
    });

    /**
     * Grasp progress: arg1 is passed on to the panel's deck list.
     */
    private Handler progChangedHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (IndexAndRecActivity.this.indexPanel != null)
                IndexAndRecActivity.this.indexPanel.updateDeck(msg.arg1);

            return false;
        }
    });

    /**
     * Glimpse request with the selected text in obj: runs the search into a fresh layout and shows
     * it in a dialog half the screen wide and 100 pixels shorter than the screen. The dialog is
     * kept in glimpseDialog so navigation and configuration changes can close it.
     */
    private Handler showGlimpseDialogHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            String text = (String) msg.obj;

            final IndexAndRecActivity activity = IndexAndRecActivity.this;
            LayoutInflater vi = activity.getLayoutInflater();
            LinearLayout glimpseLL = (LinearLayout)vi.inflate(R.layout.glimpse_ll, null);

            IndexAndRecActivity.this.glimpseSearcher.search(glimpseLL, text);

            FrameLayout fl = new FrameLayout(IndexAndRecActivity.this);
            fl.addView(glimpseLL,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

            IndexAndRecActivity.this.glimpseDialog = new Dialog(IndexAndRecActivity.this,R.style.no_heading_dialog_style);
            IndexAndRecActivity.this.glimpseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            IndexAndRecActivity.this.glimpseDialog.setContentView(fl);
            IndexAndRecActivity.this.glimpseDialog.setCanceledOnTouchOutside(true);
            WindowManager.LayoutParams wmlp = IndexAndRecActivity.this.glimpseDialog.getWindow().getAttributes();
            wmlp.width = UBActivity.getDisplayMetrics(activity).widthPixels / 2;
            wmlp.height = UBActivity.getDisplayMetrics(activity).heightPixels - 100;
            wmlp.gravity = Gravity.CENTER;

            wmlp.dimAmount = 0.5f;
            wmlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND |
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

            IndexAndRecActivity.this.glimpseDialog.getWindow().setAttributes(wmlp);
            IndexAndRecActivity.this.glimpseDialog.show();

            return false;
        }
    });

    /**
     * Marks every message as handled and does nothing else.
     */
    private Handler postCheckHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            return true;
        }
    });

}
