/*
 * Provides a search tab with two modes, index search across category indexes and full-text search
 * with word suggestions, all shown inside the inner flipper searchVF. Each text change or tab
 * press starts a background Runnable, and a Handler created on the UI thread takes the result and
 * swaps the adapter on searchLV. The index and suggestion workers share pendingSearchText,
 * waitingOnThread and runningSearchThread. A request made while one of them runs only records the
 * new text, and the running loop repeats until its text matches the latest. Clicking a list item
 * opens a subindex page, reruns full-text search with a suggestion, or forwards an IndexEntry to
 * resultSelectHandler.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.CategorySearchItem;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.model.IndexSearchResultsListModel;
import com.quanetix.android.model.ListModel;
import com.quanetix.android.model.SearchResultsListModel;
import com.quanetix.android.model.SuggestionsListModel;
import com.quanetix.android.search.FTAutoComplete;
import com.quanetix.android.search.FTSearch;
import com.quanetix.android.search.SearchResult;
import com.quanetix.android.search.SuggestedWord;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Custom view implementation for the search tab
 *
 */
public class SearchView extends ViewFlipper {
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 15589;

    /**
     * Maps each category name to its CategorySearchItem and is filled once in the constructor. An
     * index search uses all of these values whenever catsToSearch is empty.
     */
    private HashMap<String,CategorySearchItem> csiList = null;
    private ListView searchLV;
    private ViewFlipper searchVF;
    private TextView messageTV;
    private EditText searchET;
    private SuggestionsListModel slm;
    private RelativeLayout pbrl;
    /**
     * Holds full-text results; it is final and created once in the constructor.
     */
    final SearchResultsListModel srlm;
    private IndexSearchResultsListModel isrlm;
    /**
     * A worker sets this to true at the start of its run, and the worker's result handler on the
     * UI thread sets it back to false. While it is true, new index or suggestion requests only
     * update pendingSearchText and return. It is volatile because it is written and read on
     * different threads.
     */
    private volatile boolean waitingOnThread = false;
    private Handler resultSelectHandler;
    /**
     * Holds the newest text requested. After each pass, a worker compares its own text against
     * this and runs again if they differ.
     */
    private String pendingSearchText = "";
    /**
     * Refers to the current index or suggestion worker. fulltextSearch interrupts it, and each
     * result handler sets it back to null.
     */
    private Thread runningSearchThread;
    /**
     * Limits index search to the categories in this map, keyed by category name. An empty map
     * means every category in csiList is searched.
     */
    private HashMap<String,CategorySearchItem> catsToSearch = new HashMap<String,CategorySearchItem>();
    private ListView searchFilterLV = null;
    private Button searchFilterB;
    /**
     * True while the outer flipper shows the filter page. setUpAnimations reads it to choose the
     * slide direction.
     */
    private boolean showingFilterView = false;
    /**
     * Direction codes that setupIndexAnimation accepts.
     */
    private static final int LEFT = 0;
    private static final int RIGHT = 1;
    private static final int DOWN = 2;
    private ImageButton searchBtn;
	private Button indexRadio;
	private Button fulltextRadio;
	private int medlBGColor = Color.WHITE;
    /**
     * Copied from the request on each index search. When true, the result handler sends the first
     * result to resultSelectHandler without a tap.
     */
    private boolean localOneShotSearch;
    /**
     * Set from searchHasBegun and cleared by the first text change, whether or not that change
     * started a search.
     */
    private boolean skipIndexSearch;


    /**
     * Finds the child views in searchLayout, shows the index tab as pressed, and loads every
     * category search item. It then installs the edit, click and touch listeners and adds
     * searchLayout as this flipper's first child.
     */
    public SearchView(final UBActivity activity, ViewGroup searchLayout, ViewGroup indexLayout, Category cat, Handler resultSelectHandler, boolean isLandscape, boolean searchHasBegun) {
        super(activity);
        // the caller runs the search for the text it sets first, so that change starts none
        skipIndexSearch = searchHasBegun;

        final UBAndroid app = ((UBAndroid)activity.getApplication());
        if (UBActivity.getTabMode()) {
            app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.search_index, "", getClass().getSimpleName(), "");
        }

        searchLV = (ListView) searchLayout.findViewById(R.id.search_lv);
        searchVF = (ViewFlipper) searchLayout.findViewById(R.id.search_vf);
        messageTV = (TextView) searchLayout.findViewById(R.id.search_message_tv);
        pbrl = (RelativeLayout) searchLayout.findViewById(R.id.search_prog_bar_rl);

        this.resultSelectHandler = resultSelectHandler;
		indexRadio = (Button) searchLayout.findViewById(R.id.indexTab);
		fulltextRadio = (Button) searchLayout.findViewById(R.id.fulltextTab);
		// The pressed tab uses medlBGColor text on black, and the other tab uses the reverse. The
		// text watcher reads fulltextRadio.isPressed() to choose the search mode, so these styles
		// and pressed flags must stay in step.
		medlBGColor = ResourcesCompat.getColor(getResources(), R.color.medl_bg_color, null);
		indexRadio.setPressed(true);
		indexRadio.setTextColor(medlBGColor);
		indexRadio.setBackgroundColor(Color.BLACK);
		fulltextRadio.setPressed(false);
    	fulltextRadio.setTextColor(Color.BLACK);
    	fulltextRadio.setBackgroundColor(medlBGColor);

        // Without full-text search the whole tab row is hidden. Index mode remains, because
        // indexRadio starts out pressed.
        if(!UBActivity.hasFulltextSearch()) {
             ((LinearLayout)searchLayout.findViewById(R.id.searchtabLayout)).setVisibility(View.GONE);
        }

        searchBtn = (ImageButton) searchLayout.findViewById(R.id.search_btn);
        srlm = new SearchResultsListModel(activity);
        isrlm = new IndexSearchResultsListModel(activity);
        // The list starts on the index results adapter, which matches the initially pressed index
        // tab.
        searchLV.setAdapter(isrlm);

	    csiList = new HashMap<String,CategorySearchItem>();
        // Loads a CategorySearchItem for every category into csiList, keyed by category name.
        CategoriesDB.getCategoriesDB(activity).collectCategorySearchItems(activity, csiList,PropsLoader.getCreatorId(activity));


        boolean isSingleChannel = UBActivity.isSingleChannel(activity);
        // If this is a category page, we only want the category in the category page.  Unless we have single channel, where we want all the categories

        if (cat != null && !isSingleChannel) {
        	// If a category page is given, the filter starts with only that category, so index
        	// searches stay inside it until the filter changes.
        	String catName = cat.getName();
        	catsToSearch.put(catName, csiList.get(catName));
        }


        searchET = (EditText)searchLayout.findViewById(R.id.search_et);
        // Only the keyboard's search action starts a full-text search, and only when full-text
        // search is available. Returning false lets the editor go on with its default handling.
        searchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEARCH && UBActivity.hasFulltextSearch()) {

                    fulltextSearch(activity);
                }
                return false;
            }
        });

        searchET.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // When the field holds exactly this text, activity.activateSuperUser() runs. The
                // normal search handling below still continues.
                if(s.toString().equals("sudo bash")) {

                    activity.activateSuperUser();
                }
                // In index mode, searchVF is rebuilt with only the result list. Any subindex pages
                // that were pushed are dropped before the new search starts.
                if (!fulltextRadio.isPressed()) {
                    searchVF.removeAllViews();
                    searchLV.setAdapter(isrlm);
                    searchVF.addView(searchLV);
                    if (!skipIndexSearch) {
                        startSearchThread(s.toString());
                    }
                    // Clearing the flag after every change means only the first change can be
                    // skipped.
                    skipIndexSearch = false;

                } else {
                    // In full-text mode, non-empty text starts fetching suggestions. Empty text
                    // only empties the suggestion list and starts no thread.
                    if(s.toString().length() != 0) {
                        messageTV.setText("");
                        searchVF.removeAllViews();
                        searchLV.setAdapter(slm);
                        searchVF.addView(searchLV);
                        startSuggestionsThread(activity, s.toString(), null);
                    } else {
                        slm.setResults(new ArrayList<SuggestedWord>());
                        slm.notifyDataSetInvalidated();
                    }
                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // The suggestions adapter is given searchET.
        slm = new SuggestionsListModel(activity);
        slm.setEditText(searchET);

        // Picks an action by the clicked item's type: an IndexEntry is used as it is, a
        // SuggestedWord reruns full-text search, and anything else is treated as a SearchResult.
        searchLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                View v;
                ListView listView = (ListView) parent;
                Object o = listView.getAdapter().getItem(position);
                IndexEntry entry = null;
                if (o instanceof IndexEntry) {
                     entry = (IndexEntry) o;
                } else if (o instanceof SuggestedWord) {
                    SuggestedWord clickedSug = (SuggestedWord)o;
                    // Unclickable suggestions, such as the no-results placeholder built in
                    // fulltextSearch, do nothing when clicked.
                    if (clickedSug.isClickable()) {
                        searchET.setText(clickedSug.getWord());
                        // setText fires the text watcher, which in full-text mode may start a
                        // suggestions thread. The suggestion list is then emptied and
                        // waitingOnThread is cleared, so the full-text worker's wait loop does not
                        // hold on that thread.
                        pendingSearchText = searchET.getText().toString();
                        searchET.setSelection(searchET.getText().length());
                        slm.setResults(new ArrayList<SuggestedWord>());
                        slm.notifyDataSetInvalidated();
                        waitingOnThread = false;
                        fulltextSearch(activity);
                    }
                    return;
                } else {
                    // Turns a full-text hit into an IndexEntry carrying the title, docid, category
                    // code and current search text. The code below and resultSelectHandler then
                    // get the same type for both modes.
                    SearchResult entr= (SearchResult) o;
                    entry = new IndexEntry(entr.getTitle(), entr.getDocid(), 0, entr.getCatCode(), false, false, null, null, null, 1);
                    entry.setSearchString(searchET.getText().toString());
                }
                // An entry whose id is -1 moves searchVF back one page with a right slide and
                // removes the clicked list from the flipper.
                if (entry.getId() == -1) {
        	        setupIndexAnimation(activity, RIGHT);
                    searchVF.showPrevious();
                    searchVF.removeViewInLayout(listView);
                } else if (entry.isSubindex()) {
                    // If it's a subindex, show it
                    v = activity.getLayoutInflater().inflate(R.layout.search_subindex_ll, null);
                    // This local slm hides the suggestions field of the same name, so inside this
                    // branch slm is the new subindex adapter.
                    IndexSearchResultsListModel slm = new IndexSearchResultsListModel(activity);
                    ListView lv = (ListView) v.findViewById(R.id.lv);
                    lv.setAdapter(slm);
                    String entryName = entry.getName();
                    TextView subName = (TextView) v.findViewById(R.id.sub_index_tv);
                    subName.setText(entryName);
                    RelativeLayout subRl = (RelativeLayout) v.findViewById(R.id.sub_index_rl);
                    // Turns the header row and its first two children orange on press and white on
                    // release. Returning false lets the click listener below still fire.
                    subRl.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            int action = event.getAction();
                            if (action == MotionEvent.ACTION_DOWN) {
                                int color = Color.argb(255, 255, 165, 0);
                                v.setBackgroundColor(color);
                                RelativeLayout rl = (RelativeLayout) v;
                                rl.getChildAt(0).setBackgroundColor(color);
                                rl.getChildAt(1).setBackgroundColor(color);
                            } else if (action == MotionEvent.ACTION_UP) {
                                int color = Color.argb(255, 255, 255, 255);
                                v.setBackgroundColor(color);
                                RelativeLayout rl = (RelativeLayout) v;
                                rl.getChildAt(0).setBackgroundColor(color);
                                rl.getChildAt(1).setBackgroundColor(color);
                            }
                            return false;
                        }
                    });
                    // Tapping the subindex header removes the current page with a right slide,
                    // which goes back one level.
                    subRl.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            int color = Color.argb(255, 255, 165, 0);
                            v.setBackgroundColor(color);
                            RelativeLayout rl = (RelativeLayout) v;
                            rl.getChildAt(0).setBackgroundColor(color);
                            rl.getChildAt(1).setBackgroundColor(color);
                            setupIndexAnimation(activity, RIGHT);
                            searchVF.removeViewInLayout(searchVF.getCurrentView());
                        }
                    });

                    ArrayList<IndexEntry> subList = new ArrayList<IndexEntry>();

                    // Scans csiList for the first item whose category code equals the entry's. If
                    // none matches, the click does nothing.
                    CategorySearchItem csi = csiList.get(entry.getCatCode());
                    Iterator<String> i =  csiList.keySet().iterator();
                    CategorySearchItem csiToSearch = null;
                    while (i.hasNext() && csiToSearch == null) {
                        String ctkStr = i.next();
                        csi = csiList.get(ctkStr);
                        if (csi.getCatCode() == entry.getCatCode()) {
                            csiToSearch = csi;
                        }
                    }
                    if (csiToSearch != null) {
                        // Copies every entry of the subindex, from position 0 to getSize() - 1,
                        // into subList.
                        Index subIndex = csiToSearch.getIndex().getSubIndex(entry, 0);
                        int i1 = 0;
                        while (i1 < subIndex.getSize()) {
                            IndexEntry subEntry = subIndex.getItem(null,null,i1);
                            subList.add(subEntry);
                            i1++;
                        }
                        slm.setResults(subList, pendingSearchText);
                        searchVF.addView(v);
                        // Uses this same listener for the new list, so a subindex inside a
                        // subindex opens yet another page.
                        lv.setOnItemClickListener(this);
                        // The new page slides in from the left. The animation is then set to the
                        // right, so the next removal or step back slides the other way.
                        setupIndexAnimation(activity, LEFT);
                        searchVF.showNext();
                        setupIndexAnimation(activity, RIGHT);
                    }
                } else {
                    // An ordinary entry goes to resultSelectHandler as the message's obj.
                    Message msg = new Message();
                    msg.obj = entry;
                    resultSelectHandler.sendMessage(msg);
                }
            }
        });

        // On press, logs the event, moves the pressed style to the full-text tab and runs a
        // full-text search. Returning true consumes every touch event, so the button's own touch
        // handling does not change the pressed state set here.
        fulltextRadio.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				    app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.search_fulltext, searchET.getText().toString(), activity.getClass().getSimpleName(), "");
             indexRadio.setPressed(false);
	    	    indexRadio.setTextColor(Color.BLACK);
	    	    indexRadio.setBackgroundColor(medlBGColor);
	    	    fulltextRadio.setPressed(true);
	    	    fulltextRadio.setTextColor(medlBGColor);
	    	    fulltextRadio.setBackgroundColor(Color.BLACK);
	        	fulltextSearch(activity);
				}
				return true;
			}
		});
        // On press, switches to index mode, rebuilds searchVF with the index adapter and runs an
        // index search with the current text.
        indexRadio.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				  app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.search_index, searchET.getText().toString(), activity.getClass().getSimpleName(), "");
				  indexRadio.setPressed(true);
			    	indexRadio.setTextColor(medlBGColor);
			    	indexRadio.setBackgroundColor(Color.BLACK);
			    	fulltextRadio.setPressed(false);
			    	fulltextRadio.setTextColor(Color.BLACK);
			    	fulltextRadio.setBackgroundColor(medlBGColor);
			    	searchVF.removeAllViews();
			    	searchLV.setAdapter(isrlm);
			    	searchVF.addView(searchLV);
			    	startSearchThread(searchET.getText().toString());
				}
				return true;
			}
		});
        searchBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
			    fulltextSearch(activity);
			}
		});
        // searchLayout becomes child 0 of this flipper, and switchView moves between it and the
        // child after it.
        addView(searchLayout);
    }

    /**
     * Marks the full-text tab as pressed and interrupts any running index or suggestion worker. If
     * the text is not empty, it runs FTSearch on a new thread over the categories from
     * getFTSCategories. Empty text changes only the tab styling and the interrupt.
     */
    public void fulltextSearch(final UBActivity act) {
    	fulltextRadio.setPressed(true);
    	fulltextRadio.setTextColor(medlBGColor);
    	fulltextRadio.setBackgroundColor(Color.BLACK);
    	indexRadio.setPressed(false);
    	indexRadio.setTextColor(Color.BLACK);
    	indexRadio.setBackgroundColor(medlBGColor);
    	// An interrupted index or suggestion worker posts null, and both result handlers accept
    	// null.
    	if (runningSearchThread != null) {runningSearchThread.interrupt();}
    	final String searchValue = searchET.getText().toString();
        if (searchValue.length() > 0) {
        	pbrl.setVisibility(View.VISIBLE);

            // Created on the calling UI thread, so handleMessage runs there and may touch the
            // views.
            final Handler afterFTSearchHandler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                	ArrayList<SearchResult> results = (ArrayList<SearchResult>)message.obj;
                	// When there are hits and the app is not in tab mode, the soft keyboard is
                	// hidden before the results are shown.
                	if (results.size() > 0) {
		            if(!UBActivity.getTabMode()) {
		                InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
                                 imm.hideSoftInputFromWindow(act.getWindow().getCurrentFocus().getWindowToken(), 0);
                            }

                		srlm.setResults(results);
                		srlm.notifyDataSetInvalidated();
                		searchLV.setAdapter(srlm);
                		searchVF.removeAllViews();
                		searchVF.addView(searchLV);
                	} else {
                		String msg = act.getString(R.string.no_results);
                		SuggestedWord sug = new SuggestedWord(msg);
                		sug.setClickable(false);
                		searchVF.removeAllViews();
                		searchLV.setAdapter(slm);
                		searchVF.addView(searchLV);
                		ArrayList sugList = new ArrayList();
                		sugList.add(sug);
                		slm.setResults(sugList);
                		slm.notifyDataSetInvalidated();
                		startSuggestionsThread(act, searchValue, sug);
                	}
		            pbrl.setVisibility(View.GONE);
                }
            };
            final Runnable searchThread = new Runnable() {
	            public void run() {
                    // Waits until any index or suggestion worker's handler has cleared
                    // waitingOnThread.
                    while (waitingOnThread) {}
                    Log.e("fts", "Search Value: " + searchValue);
                    FTSearch ftSearch = new FTSearch();
                    // This local list hides the field catsToSearch, so full-text search always
                    // covers the FTS categories and ignores the filter.
                    ArrayList<ContentCategory> catsToSearch = CategoriesDB.getCategoriesDB(act).getFTSCategories(act);
		            ArrayList<SearchResult> results = ftSearch.multiSearch(act,catsToSearch, searchValue);
		            Message searchMsg = new Message();
		            searchMsg.obj = results;
		            afterFTSearchHandler.sendMessage(searchMsg);
	            }
            };
            Thread search = new Thread(searchThread);
            search.start();
        }
    }

    /**
     * Sets the in and out animations of the inner flipper searchVF for the next page change. Any
     * other direction value leaves them unchanged.
     */
    private void setupIndexAnimation(Context context, int direction) {
        switch(direction) {
            case LEFT:
                searchVF.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.slideleftin));
                searchVF.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.slideleftout));
                break;
            case RIGHT:
                searchVF.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.sliderightin));
                searchVF.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.sliderightout));
                break;
            case DOWN:
                searchVF.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.slidedownin));
                searchVF.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.slideupout));
                break;
            default:
                break;
        }
    }

    /**
     * Sets the outer flipper's animations. Left slides are used while the filter page is showing,
     * and right slides otherwise.
     */
    private void setUpAnimations(Context context) {
        if (showingFilterView) {
            setInAnimation(AnimationUtils.loadAnimation(context, R.anim.slideleftin));
            setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.slideleftout));
        } else {
            setInAnimation(AnimationUtils.loadAnimation(context, R.anim.sliderightin));
            setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.sliderightout));
        }
    }

    /**
     * Passing true moves to the filter child and leaves searchVF with only the result list.
     * Passing false moves back and reruns the index search with the last requested text, so a
     * changed filter takes effect. Animations are set after the flip, so each call sets the
     * animation for the next flip.
     */
    public void switchView(boolean true_for_filtering) {
        if (true_for_filtering) {
            showNext();
            searchVF.removeAllViews();
            searchVF.addView(searchLV);
        } else {
            showPrevious();
            startSearchThread(pendingSearchText);
        }
        showingFilterView = true_for_filtering;
        setUpAnimations(getContext());
    }

    public boolean isOnFilterView() {
        return showingFilterView;
    }

    /**
     * Position 0 is the "All" row of CSIListModel. Any other position toggles the category name
     * shown in that row.
     */
    private void updateCatsToSearch(int pos){
        if (pos == 0) {
            // If the 'All' button is selected, we clear the list so it searches everything.  If catsToSearch is > 0, it wasn't already all.
            if (catsToSearch.size() > 0) {catsToSearch.clear();} // only if something to clear
        } else {
            // Filter rows hold category-name strings. A name already in the map is removed,
            // otherwise it is added with its item from csiList. Removing the last name leaves the
            // map empty, which means all categories.
            String itemImagePathholder = (String)searchFilterLV.getItemAtPosition(pos);
            if (catsToSearch.containsKey(itemImagePathholder)) {
                catsToSearch.remove(itemImagePathholder);
            } else {
                catsToSearch.put(itemImagePathholder,csiList.get(itemImagePathholder));
            }
        }
    }

    /**
     * Resets the filter to all categories by acting as if the "All" row were chosen.
     */
    public void resetSearchFilter() {
        if (catsToSearch != null) {
            updateCatsToSearch(0);
        }
    }

    /**
     * setText also goes through the text watcher. The direct call here makes sure an index search
     * runs even in full-text mode or when skipIndexSearch skipped that change.
     */
    public void search(String text){
        searchET.setText(text);
        startSearchThread(text);
    }

    /**
     * Like search, but the result handler also sends the first hit to resultSelectHandler.
     */
    public void doOneShotSearch(String text) {
        searchET.setText(text);
        startSearchThread(text, true);
    }

    public void startSearchThread(String string) {
        startSearchThread(string, false);
    }
    /**
     * Records the text first, so a worker that is already running sees it and searches again
     * instead of a second thread starting. Otherwise it hides the search button, shows progress
     * and starts a new worker.
     */
    private void startSearchThread(final String search_for, boolean oneShotSearch) {
        pendingSearchText = search_for;
        Log.i("ub", "searchString: " + search_for);
        if (waitingOnThread) {
            return;
        }
        searchBtn.setVisibility(View.GONE);
        localOneShotSearch = oneShotSearch;
        final Context context = getContext();
        pbrl.setVisibility(View.VISIBLE);

	    // Runs on the UI thread. A null result comes from an interrupted worker and only clears
	    // the flags, leaving the list as it was.
	    final Handler afterThreadHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                ArrayList<IndexEntry> results = (ArrayList<IndexEntry>)message.obj;
                if (results != null) {
					isrlm.setResults(results,pendingSearchText);
					isrlm.notifyDataSetInvalidated();
					pbrl.setVisibility(View.GONE);
					if (isrlm.getCount() == 0) {
						// The message is no_search_results, then the text, then either
						// no_search_results_end or a closing quote and period. For text abc
						// without full-text search, that gives no_search_results + abc + ".
						if (pendingSearchText.length() > 0) {
							String s = context.getString(R.string.no_search_results);
	                                        String end_s = context.getString(R.string.no_search_results_end);
	                                        s+= pendingSearchText;
							if (UBActivity.hasFulltextSearch()) {
	                                            s+=end_s;
	                                        } else {
	                                            s+="\".";
	                                        }
							messageTV.setText(s);
							messageTV.setVisibility(View.VISIBLE);
						} else {
							messageTV.setVisibility(View.GONE);
						}
						searchLV.setVisibility(View.GONE);
					} else {
						messageTV.setVisibility(View.GONE);
						searchLV.setVisibility(View.VISIBLE);
					}
                                        // Sends the first result to resultSelectHandler, as if the
                                        // user had tapped it.
                                        if (localOneShotSearch) {
                                            Message msg = new Message();
                                            msg.obj = isrlm.getItem(0);
                                            resultSelectHandler.sendMessage(msg);
                                        }
		            // If subindex pages are stacked on searchVF, collapses it back to the single
		            // result list.
		            if (searchVF.getChildCount() > 1) {
                        searchVF.removeAllViews();
                        searchVF.addView(searchLV);
                    }
                }
		        // The flags are cleared for null results as well, so the next request can start a
		        // worker.
		        waitingOnThread = false;
		        runningSearchThread = null;
            }
        };

        final Runnable searchThread = new Runnable() {
            public void run() {
	            // Set inside the worker, so the flag is only true once this thread is running.
	            waitingOnThread = true;
	            String srchString = pendingSearchText;
                                ArrayList<IndexEntry> finalList = new ArrayList<IndexEntry>();
                                // Uses three buckets. The nth list that each category's search
                                // fills is appended to bucket n, then each bucket is sorted by
                                // lowercased name and the buckets are joined in order. For
                                // example, bucket 0 holding Beta and alpha and bucket 1 holding
                                // Apple give alpha, Beta, Apple.
                                ArrayList<ArrayList<IndexEntry>> lists = new ArrayList<ArrayList<IndexEntry>>();
                                boolean searchAgain;
                                do {
                                    searchAgain = false;
                                    finalList.clear();
                                    lists.clear();
                                    lists.add(new ArrayList<IndexEntry>());
                                    lists.add(new ArrayList<IndexEntry>());
                                    lists.add(new ArrayList<IndexEntry>());
                                    Collection<CategorySearchItem> itemsToCheck;
                                    if (catsToSearch.size() > 0) {
                                        itemsToCheck = catsToSearch.values();
                                    } else {
                                        itemsToCheck = csiList.values();
                                    }
                                    for (CategorySearchItem csi : itemsToCheck) {
                                        ArrayList<ArrayList<IndexEntry>> oneHolder = new ArrayList<ArrayList<IndexEntry>>();
                                        // The search is told whether this is a one-shot search,
                                        // and its return value is read by the one-shot check
                                        // below.
                                        int hasMore = csi.search(context,oneHolder, srchString, localOneShotSearch);
                                        int i2=0;
                                        for (ArrayList<IndexEntry> al : oneHolder) {
                                            lists.get(i2++).addAll(al);
                                        }
                                        // A one-shot search stops at the first category whose search returns -1
                                        if (localOneShotSearch && hasMore == -1) {
                                            break;
                                        }
                                    }
                                    for (ArrayList<IndexEntry> a :lists) {
                                        Collections.sort(a, new Comparator<IndexEntry>() {
                                            public int compare(IndexEntry left, IndexEntry right) { return left.getName().toLowerCase().compareTo(right.getName().toLowerCase()); }
                                        });
                                        finalList.addAll(a);
                                    }
                                    // If the text changed during the pass, the worker runs again
                                    // with the newest text. It also drops one-shot mode, so only
                                    // the originally requested text is ever chosen automatically.
                                    // An interrupt ends the loop.
                                    if (!pendingSearchText.equals(srchString)) {
                                        Log.i("ub", "search again");
                                        localOneShotSearch = false;
                                        srchString = pendingSearchText;
                                        searchAgain = true;
                                    }
                                } while (searchAgain && !Thread.currentThread().isInterrupted());
                                // An interrupted worker posts null, so the handler keeps the
                                // current list.
                                if (Thread.currentThread().isInterrupted()) {
                                    finalList = null;
                                }
                                Message searchMsg = new Message();
                                searchMsg.obj = finalList;
                                afterThreadHandler.sendMessage(searchMsg);
            }


        };
        runningSearchThread = new Thread(searchThread);
        runningSearchThread.start();
    }

    /**
     * Fetches full-text suggestions using the same text-recording and waitingOnThread rules as
     * startSearchThread. cantFindString, when not null, is a placeholder to keep at the top of the
     * list.
     */
    private void startSuggestionsThread(final Activity act, final String suggestString, final SuggestedWord cantFindString) {
        pendingSearchText = suggestString;
        Log.i("ub", "suggestionString: " + suggestString);
        if (waitingOnThread) {
            return;
        }
        final Context context = getContext();
        pbrl.setVisibility(View.VISIBLE);

        final Handler afterThreadHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                ArrayList<SuggestedWord> newList = (ArrayList<SuggestedWord>)message.obj;
                // A null list, which comes from an empty last word or an interrupt, is shown as an
                // empty list.
                if (newList == null) {newList = new ArrayList<SuggestedWord>();}
                if (cantFindString != null) {
                    // The placeholder is added only if no newer text has been requested since this
                    // call.
                    if (suggestString.equals(pendingSearchText)){
                        newList.add(0,cantFindString);
                    }
                }
                slm.setResults(newList);
                slm.notifyDataSetInvalidated();
                waitingOnThread = false;
                runningSearchThread = null;
                pbrl.setVisibility(View.GONE);
            }
        };

        final Runnable suggestThread = new Runnable() {
            public void run() {
                waitingOnThread = true;
                String srchString = pendingSearchText;
                ArrayList<SuggestedWord> finalList = new ArrayList<SuggestedWord>();
                boolean suggestAgain;
                do {
                    suggestAgain = false;
                    ArrayList<ContentCategory> catsToSearch = CategoriesDB.getCategoriesDB(act).getFTSCategories(act);
                    FTAutoComplete nas = new FTAutoComplete();
                    // The greedy pattern removes everything up to and including the last space. So
                    // "heart fail" gives "fail", while "heart " gives an empty word, and no
                    // suggestions are fetched.
                    String lastWord = srchString.replaceAll(".* ","");
                    if (lastWord.length() != 0) {
                        // The whole text is passed on, not only the last word.
                        finalList = nas.getSuggestions(act, catsToSearch, srchString);
                    } else {
                        finalList = null;
                    }
                    if (!pendingSearchText.equals(srchString)) {
                        Log.i("ub", "suggest again");
                        srchString = pendingSearchText;
                        suggestAgain = true;
                    }
                } while (suggestAgain && !Thread.currentThread().isInterrupted());
                if (Thread.currentThread().isInterrupted()) {
                    finalList = null;
                }
                Message searchMsg = new Message();
                searchMsg.obj = finalList;
                afterThreadHandler.sendMessage(searchMsg);
            }


        };
        runningSearchThread = new Thread(suggestThread);
        runningSearchThread.start();
    }

    /**
     * Goes through the text watcher. In index mode this starts a search with empty text, and in
     * full-text mode it empties the suggestion list.
     */
    public void clearEditText() {
        searchET.setText("");
    }

    /**
     * Lists the filter choices, with an "All" row first and then the given category names in the
     * set's iteration order. A null set gives an empty list with no "All" row.
     */
    private class CSIListModel extends ListModel {

        private Vector<String> csiNames = new Vector<String>();

        private Activity activity;

        public CSIListModel(Activity act, Set<String> l) {
            activity = act;
            if (l != null) {
                csiNames = new Vector<String>(l);
                csiNames.insertElementAt("All",0);
            }
        }

        @Override
        public int getCount() {
            return csiNames.size();
        }

        @Override
        public Object getItem(int pos) {
            return csiNames.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return (long)pos;
        }

        /**
         * Reuses the given row when there is one. It sets the name, then the icon (the launcher
         * icon for "All", the cached category icon otherwise), then the checkmark.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout row = (RelativeLayout)convertView;
            if (row == null) {
                row = (RelativeLayout)activity.getLayoutInflater().inflate(R.layout.csi_list_item, null);
            }

            // Show title text
            TextView tv = (TextView)row.findViewById(R.id.list_item_text);
            String itemText = (String)getItem(position);
            tv.setText(itemText);
            tv.setTextSize(14);

            // Show the correct image
            ImageView iv = (ImageView) row.findViewById(R.id.list_item_image);
            if (position == 0) {
                iv.setImageResource(R.drawable.ic_launcher);
            } else {
                CatImageCache.getCatImageCache().getCatIconFromName(activity, itemText, iv, false);
            }
            // Add any checkmarks
            boolean itemSelected = (position == 0 && catsToSearch.size() == 0) || (position > 0 && catsToSearch.containsKey(itemText));
            ImageView cm_iv = (ImageView)row.findViewById(R.id.checkmark_iv);
            cm_iv.setVisibility(itemSelected ? View.VISIBLE : View.GONE);
            return row;
        }
    }

}
