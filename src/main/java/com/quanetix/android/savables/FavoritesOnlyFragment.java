/*
 * Shows the user's favorites in a scrolling list with a search box and a filter button, and
 * reports typed text and filter taps to the host activity. The host then pushes the chosen search
 * string or filter back through setSearchString and setFilterType. onAttach requires the host to
 * implement both listener interfaces, and onCreate builds the adapter and reads the sticky filter
 * type. onResume syncs favorites and calls update when the sync's handler fires. The search box
 * and filter button are shown only while the adapter has unfiltered items. The favorites-view
 * analytics event is deferred through a flag when visibility is reported before onCreate has set
 * the activity field.
 */
package com.quanetix.android.savables;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.utility.LineDividerItemDecoration;
import com.quanetix.android.utility.PropsLoader;

public class FavoritesOnlyFragment extends Fragment implements Updatable {
    static final String FRAGMENT_TAG = "FAVORITES_ONLY_FRAGMENT";

    private FavoritesOnlyFragmentListener listener;
    private FavoritesOnlyAdapter.OnFavoriteItemClickListener onFavoriteItemClickListener;
    private EditText searchEditText;
    private View filterFavoritesButton;
    private TextView filterFavoritesByTV;
    private FavoritesFilterRecyclerAdapter.FilterType filterType;
    private String filterTag;
    private FavoritesOnlyAdapter foAdapter;
    private boolean sendGoogleAnalytics = false;
    private UBActivity activity;

    public static FavoritesOnlyFragment newInstance() {
        return new FavoritesOnlyFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both interfaces are required; a host implementing only one of them fails at attach time
        // with a RuntimeException.
        if (context instanceof FavoritesOnlyFragmentListener && context instanceof FavoritesOnlyAdapter.OnFavoriteItemClickListener) {
            listener = (FavoritesOnlyFragmentListener) context;
            onFavoriteItemClickListener = (FavoritesOnlyAdapter.OnFavoriteItemClickListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement FavoritesOnlyFragmentListener and FavoritesOnlyAdapter.OnFavoriteItemClickListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws if the host is not a UBActivity; the field is only checked for null in
        // setUserVisibleHint.
        activity = (UBActivity) getActivity();
        foAdapter = new FavoritesOnlyAdapter(getActivity());
        // onAttach runs before onCreate, so the click listener captured there is already set when
        // it is handed to the adapter.
        foAdapter.setOnFavoriteItemClickListener(onFavoriteItemClickListener);
        // Only the label text uses this value until setFilterType passes a type on to the adapter.
        filterType = PropsLoader.getProperties(getActivity()).getFavoritesStickyFilter();
        filterTag = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorites_only, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        searchEditText = view.findViewById(R.id.favorites_only_search_edittext);
        Drawable searchIcon = getResources().getDrawable(R.drawable.search_icon);
        // The icon is scaled to 40% of its intrinsic size with truncation, e.g. a 48x48 drawable
        // gets bounds of 19x19 (48 * .4 = 19.2).
        searchIcon.setBounds(0, 0, (int) (searchIcon.getIntrinsicWidth() * .4),
                (int) (searchIcon.getIntrinsicHeight() * .4));
        searchEditText.setCompoundDrawables(searchIcon, null, null, null);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change reports the whole current text, not just the edited part, so an
                // emptied box sends "".
                String searchString = s.toString();
                if (listener != null) {
                    listener.onSearched(searchString);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        filterFavoritesButton = view.findViewById(R.id.filter_favorites_b);
        filterFavoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onFilterClick();
                }
            }
        });
        filterFavoritesByTV = view.findViewById(R.id.filter_favorite_by_tv);
        // Must follow the lookup above, because setFilterText writes into filterFavoritesByTV.
        setFilterText();

        View emptyScrollView = view.findViewById(R.id.favorites_empty_scrollview);
        View emptyView = view.findViewById(R.id.favorites_empty_view);
        View filteredEmptyView = view.findViewById(R.id.filtered_favorites_empty_view);
        FavoritesOnlyRecyclerView recyclerView = view.findViewById(R.id.recycler_favorites);
        recyclerView.setAdapter(foAdapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setEmptyView(emptyScrollView, emptyView, filteredEmptyView);
        // Uses the unfiltered count, so the controls stay visible even when the current search or
        // filter matches nothing.
        displaySearchAndFilter(foAdapter.getUnfilteredItemCount() > 0);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        recyclerView.addItemDecoration(
                new LineDividerItemDecoration(
                        getResources().getDrawable(R.drawable.list_item_divider_gray)));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The handler is created on the main thread, so update runs there once the sync posts its
        // message. Any message triggers it, whatever its contents.
        SyncFavorites.getSyncFavorites(getContext()).sync(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                update();
                return false;
            }
        }), false);

        // Set by setUserVisibleHint when the page became visible before onCreate. The event is
        // logged once here and the flag cleared.
        if (sendGoogleAnalytics) {
            ((UBAndroid) getActivity().getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.favorites_view, "",
                    getClass().getSimpleName(), "");
            sendGoogleAnalytics = false;
        }
    }

    private void displaySearchAndFilter(boolean visible) {
        // INVISIBLE rather than GONE keeps the controls' layout space, so the list does not jump
        // when they appear.
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        searchEditText.setVisibility(visibility);
        filterFavoritesButton.setVisibility(visibility);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The text watcher and the filter button check for null, so they stop reporting after
        // detach.
        listener = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // activity is only assigned in onCreate, so a visibility hint arriving earlier defers
        // logging to onResume.
        if (isVisibleToUser) {
            if (activity != null) {
                ((UBAndroid) getActivity().getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.favorites_view, "",
                        getClass().getSimpleName(), "");
            } else {
                sendGoogleAnalytics = true;
            }
        }
    }

    @Override
    public void update() {
        // Reloads from the DB, then recomputes control visibility from the fresh unfiltered count.
        foAdapter.refreshFromDB();
        displaySearchAndFilter(foAdapter.getUnfilteredItemCount() > 0);
    }

    /**
     * Calls made before onCreate, while foAdapter is null, are dropped entirely; neither the type
     * nor the tag is stored.
     */
    public void setFilterType(FavoritesFilterRecyclerAdapter.FilterType filterType, String filterTag) {
        if (foAdapter != null) {
            this.filterType = filterType;
            this.filterTag = filterTag;
            foAdapter.setFilterType(this.filterType);
            foAdapter.setFilterTag(this.filterTag);
            setFilterText();
        }
    }

    /**
     * A new search resets only the label to ALL_DATE with no tag. The adapter receives the search
     * string, but its filter type and tag are not changed here.
     */
    public void setSearchString(String searchString) {
        if (foAdapter != null) {
            foAdapter.setSearchString(searchString);
            filterType = FavoritesFilterRecyclerAdapter.FilterType.ALL_DATE;
            filterTag = "";
            setFilterText();
        }
    }

    private void setFilterText() {
        // Only TAGS gets a "#" before the tag. For example, TAGS with tag "cardio" shows the
        // type's string followed by "#cardio", while another type with an empty tag shows just the
        // type's string.
        filterFavoritesByTV.setText(filterType.getFilterTypeString() + (filterType == FavoritesFilterRecyclerAdapter.FilterType.TAGS ? "#" : "") + filterTag);
    }

    /**
     * Implemented by the host activity. onSearched receives the full box text on each change, and
     * onFilterClick fires on each filter button tap.
     */
    public interface FavoritesOnlyFragmentListener {
        void onSearched(String searchString);

        void onFilterClick();
    }
}
