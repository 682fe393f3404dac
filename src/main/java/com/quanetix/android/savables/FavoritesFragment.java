/*
 * Shows the favorites page. On creation it starts a favorites sync and builds the list at once;
 * the sync's handler rebuilds it when the sync answers, and every resume reloads it. initialize
 * refreshes the shared FavoritesAndMedlineModel from FavoritesDB with the current filterType and
 * filterTag, which the filter list sets through favsFilterHandler. The filter list is an overlay
 * ListView laid over the favorites, and choosing a filter hides it and reloads. A long press hands
 * the item to the favorites popup dialog together with unfavHandler, which deletes the item and
 * reloads.
 */
package com.quanetix.android.savables;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.FavoritesActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesAndMedlineModel;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.FavsAndHistoryView;

/**
 * Favorites page of the savables pager (tablet): syncs the favorites, lists them, and switches
 * between the list and the filter list (all, citations, searches, a tag); a tap opens the item, a
 * long press asks to remove it.
 */
public class FavoritesFragment extends Fragment implements Savable {
    private RelativeLayout favsRL;
    private RelativeLayout topButtonsRL;
    private ListView favsLV;
    private ListView filterLV;
    private Button filterFavoritesB;
    private FavoritesAndMedlineModel favsModel = null;
    private FavoritesFilterListAdapter filterAdapter = null;
    /**
     * Null means no type filter; favsFilterHandler sets it from msg.arg1, where a negative value
     * gives null.
     */
    private FavoritesFilterListAdapter.FilterType filterType = null;
    /**
     * Tag for a tag filter, taken from msg.obj and passed with filterType to refreshFromDB.
     */
    private String filterTag = null;
    /**
     * Set when the page becomes visible before it has an activity; the next initialize logs the
     * view and clears it.
     */
    private boolean sendGoogleAnalytics = false;

    public FavoritesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        favsRL = (RelativeLayout) inflater.inflate(R.layout.favs_history_body_rl, null);
        favsLV = (ListView) favsRL.findViewById(R.id.records_lv);
        topButtonsRL = (RelativeLayout) favsRL.findViewById(R.id.top_buttons_rl);
        // This page does not use the notes filter button of the shared layout.
        topButtonsRL.findViewById(R.id.filter_notes_b).setVisibility(View.GONE);
        filterFavoritesB = (Button) topButtonsRL.findViewById(R.id.filter_favorites_b);
        filterFavoritesB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFilters();
            }
        });

        ((TextView) favsRL.findViewById(R.id.no_content_heading_tv)).setText(Html.fromHtml(activity.getString(
                PropsLoader.getCreatorId(activity).equals(PropsLoader.FAM_DRUG_CID) ? R.string.no_favs_heading_cqfd : R.string.no_favs_heading_default)).toString());
        ((TextView) favsRL.findViewById(R.id.no_content_body_tv)).setText(Html.fromHtml(activity.getString(R.string.no_favs_body_nontab)).toString());

        // The filter list lies over the favorites and shows when the filter button is pressed.
        filterLV = new ListView(activity);
        filterLV.setBackgroundColor(getResources().getColor(R.color.notes_white));
        filterLV.setVisibility(View.GONE);
        // Added last and sized to match the parent, so it is drawn over the whole layout, the
        // favorites list included.
        favsRL.addView(filterLV, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        filterLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // filterAdapter is set in showFilters, which is the only place that makes this
                // list visible.
                filterAdapter.sendFilterMessage(favsFilterHandler, position);
            }
        });

        // Sync the favorites, then build the list
        SyncFavorites.getSyncFavorites(getContext()).sync(new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                // Runs when the sync answers and reloads with force, so rows the sync brought in
                // are shown.
                initialize(FavsAndHistoryView.ViewAllClickType.favorites, true);
                return false;
            }
        }), false);
        // Builds the list right away from what FavoritesDB already holds, without waiting for the
        // sync.
        initialize(FavsAndHistoryView.ViewAllClickType.favorites, false);

        return favsRL;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from FavoritesDB on every return, since favorites may have changed while the
        // page was paused.
        initialize(null, true);
    }

    /**
     * Builds the list on the first call; later calls, and force, reload it from FavoritesDB with
     * the chosen filter.
     */
    @Override
    public void initialize(FavsAndHistoryView.ViewAllClickType viewAllClickType, boolean force) {
        FragmentActivity activity = getActivity();
        // Before onCreateView has built the layout, or after the fragment loses its activity,
        // there is nothing to fill.
        if (activity == null || favsRL == null) {
            return;
        }
        if (sendGoogleAnalytics) {
            ((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.favorites_view, "",
                    getClass().getSimpleName(), "");
            sendGoogleAnalytics = false;
        }

        if (favsModel == null) {
            // The model is a shared instance, so it is refreshed with this page's filter before it
            // is attached.
            favsModel = FavoritesAndMedlineModel.getInstance(activity);
            favsModel.refreshFromDB(filterType, filterTag);
            setUpListView(activity);
        } else {
            favsModel.refreshFromDB(filterType, filterTag);
            // The model survives, but a recreated view brings a new favsLV without an adapter,
            // which has to be wired again.
            if (favsLV.getAdapter() == null) {
                setUpListView(activity);
            }
        }
        // no favorites, no filter button
        topButtonsRL.setVisibility(FavoritesDB.getInstance(activity).size() > 0 && filterLV.getVisibility() != View.VISIBLE
                ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // When the pager shows the page before it is attached, the event waits for the next
            // initialize.
            if (getActivity() != null) {
                ((UBAndroid) getActivity().getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.favorites_view, "",
                        getClass().getSimpleName(), "");
            } else {
                sendGoogleAnalytics = true;
            }
        }
    }

    @Override
    public void save() {
    }

    private void setUpListView(final Activity activity) {
        // The model itself is the adapter, so the rows follow each refreshFromDB call made in
        // initialize.
        favsLV.setAdapter(favsModel);
        // no_content_ll takes the list's place whenever the model has no rows.
        favsLV.setEmptyView(favsRL.findViewById(R.id.no_content_ll));

        favsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FavoritesActivity.openFavMedRecord(activity, (FavMedRecord) favsModel.getItem(position));
            }
        });

        favsLV.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Message msg = new Message();
                msg.obj = favsModel.getItem(position);
                // The pressed item travels in msg.obj, and unfavHandler later casts it back to
                // FavMedRecord.
                FavoritesActivity.getFavPopupDialogHandler((UBActivity) activity, null, unfavHandler).sendMessage(msg);
                // Returning true consumes the long press, so the item click does not also fire.
                return true;
            }
        });
    }

    // Removes the favorite in msg.obj and reloads the list
    private Handler unfavHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            Activity activity = getActivity();
            if (activity != null) {
                // msg.obj must be the FavMedRecord that the long-press listener put into the
                // message.
                FavoritesDB.getInstance(activity).removeRecord((FavMedRecord) msg.obj);
                initialize(null, true);
            }
            return true;
        }
    });

    // The filter chosen in the filter list, as FavoritesFilterListAdapter.sendFilterMessage sends it
    private Handler favsFilterHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            // arg1 indexes FilterType.values(), so it depends on the enum's order; a negative arg1
            // clears the type filter.
            filterType = msg.arg1 >= 0 ? FavoritesFilterListAdapter.FilterType.values()[msg.arg1] : null;
            filterTag = (String) msg.obj;
            filterFavoritesB.setText(FavoritesFilterListAdapter.getDisplayableName(filterType, filterTag) + "  " + (char) 9660); // 9660=down arrow

            // Back from the filter list to the favorites; initialize then shows the top buttons
            // again if there are favorites.
            filterLV.setVisibility(View.GONE);
            favsLV.setVisibility(View.VISIBLE);
            initialize(null, true);
            return true;
        }
    });

    private void showFilters() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (filterAdapter == null) {
            // The adapter is created only on first use; later openings call refresh on the same
            // adapter.
            filterAdapter = new FavoritesFilterListAdapter((UBActivity) activity);
            filterLV.setAdapter(filterAdapter);
        } else {
            filterAdapter.refresh(activity);
            if (filterLV.getAdapter() == null) {
                filterLV.setAdapter(filterAdapter);
            }
        }
        favsLV.setVisibility(View.GONE);
        // The top buttons stay hidden while the filters show, because initialize hides them
        // whenever filterLV is visible.
        topButtonsRL.setVisibility(View.GONE);
        filterLV.setVisibility(View.VISIBLE);
    }
}
