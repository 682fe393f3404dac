/*
 * Shows the history list, which onCreateView builds and every resume reloads through initialize.
 * The first initialize creates a HistoryMedlineDBListModel over a new HistoryDB and wires it in as
 * the adapter, with an empty view and a tap listener. Later calls only call refreshFromDB while
 * that model is still the list's adapter; otherwise they wire it to the new list. A tap wraps the
 * item, a Record or a MedlineDBSavable, in a FavMedRecord and opens it.
 */
package com.quanetix.android.savables;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.FavoritesActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.HistoryMedlineDBListModel;
import com.quanetix.android.record.Record;
import com.quanetix.android.view.FavsAndHistoryView;

/**
 * Recent page of the savables pager: the history, newest first; a tap opens the item.
 */
public class RecentsFragment extends Fragment implements Savable {
    private RelativeLayout historyRL;
    private ListView historyLV;
    private HistoryMedlineDBListModel historyModel = null;
    /**
     * Set by setUserVisibleHint when there is no activity yet; initialize logs the view and clears
     * it.
     */
    private boolean sendGoogleAnalytics = false;

    public RecentsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        historyRL = (RelativeLayout) inflater.inflate(R.layout.favs_history_body_rl, null);
        historyLV = (ListView) historyRL.findViewById(R.id.records_lv);
        // The favorites filter buttons are not used for the history.
        historyRL.findViewById(R.id.top_buttons_rl).setVisibility(View.GONE);
        ((TextView) historyRL.findViewById(R.id.no_content_heading_tv)).setText(Html.fromHtml(activity.getString(R.string.no_history_heading)).toString());
        ((TextView) historyRL.findViewById(R.id.no_content_body_tv)).setText(Html.fromHtml(activity.getString(R.string.no_history_body)).toString());

        initialize(FavsAndHistoryView.ViewAllClickType.history, false);
        return historyRL;
    }

    @Override
    public void onResume() {
        super.onResume();
        // an item opened from here is now the newest
        initialize(null, true);
    }

    /**
     * Builds the list on the first call; later calls reload it from HistoryDB.
     */
    @Override
    public void initialize(FavsAndHistoryView.ViewAllClickType viewAllClickType, boolean force) {
        final FragmentActivity activity = getActivity();
        // There is nothing to fill before onCreateView, or after the fragment loses its activity.
        if (activity == null || historyRL == null) {
            return;
        }
        if (sendGoogleAnalytics) {
            ((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.recents_view, "",
                    getClass().getSimpleName(), "");
            sendGoogleAnalytics = false;
        }

        if (historyModel == null) {
            historyModel = new HistoryMedlineDBListModel((UBActivity) activity, new HistoryDB(activity));
        } else if (historyLV.getAdapter() == historyModel) {
            historyModel.refreshFromDB();
            return;
        }
        historyLV.setAdapter(historyModel);
        historyLV.setEmptyView(historyRL.findViewById(R.id.no_content_ll));
        historyLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = historyModel.getItem(position);
                // History holds both kinds of item; anything that is not a Record is cast to
                // MedlineDBSavable, so any other kind of item would fail here.
                FavoritesActivity.openFavMedRecord(activity, item instanceof Record ? new FavMedRecord(activity, (Record) item)
                        : new FavMedRecord(activity, (MedlineDBSavable) item));
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            if (getActivity() != null) {
                ((UBAndroid) getActivity().getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.recents_view, "",
                        getClass().getSimpleName(), "");
            } else {
                sendGoogleAnalytics = true;
            }
        }
    }

    @Override
    public void save() {
    }
}
