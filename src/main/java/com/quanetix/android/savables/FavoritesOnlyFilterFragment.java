/*
 * Fragment that shows a vertical list of filter choices for the favorites screen. newInstance puts
 * the filter type and tag into the arguments. onCreate reads them back and builds a
 * FavoritesFilterRecyclerAdapter for the host FavoritesOnlyActivity. onViewCreated attaches that
 * adapter to the RecyclerView with a vertical layout and gray dividers.
 */
package com.quanetix.android.savables;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quanetix.android.FavoritesOnlyActivity;
import com.quanetix.android.R;
import com.quanetix.android.utility.LineDividerItemDecoration;

public class FavoritesOnlyFilterFragment extends Fragment
{
    /**
     * Tag string for locating this fragment.
     */
    static final String FRAGMENT_TAG = "FAVORITES_ONLY_FILTER_FRAGMENT";
    static final String FILTER_ARGUMENT = "filter";
    static final String TAG_ARGUMENT = "tag";

    private FavoritesFilterRecyclerAdapter favoritesFilterRecyclerAdapter;
    private FavoritesFilterRecyclerAdapter.FilterType filterType;
    private String filterTag;

    public FavoritesOnlyFilterFragment()
    {
    }

    /**
     * Stores the tag with putSerializable. A String is Serializable, so onCreate can read it back
     * with getString.
     */
    public static FavoritesOnlyFilterFragment newInstance(FavoritesFilterRecyclerAdapter.FilterType filterType, String filterTag)
    {
        FavoritesOnlyFilterFragment fragment = new FavoritesOnlyFilterFragment();
        Bundle args = new Bundle();
        args.putSerializable(FILTER_ARGUMENT, filterType);
        args.putSerializable(TAG_ARGUMENT, filterTag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The arguments must come from newInstance; the no-argument constructor alone leaves
        // getArguments() null and this line would fail.
        filterType = (FavoritesFilterRecyclerAdapter.FilterType) getArguments().getSerializable(FILTER_ARGUMENT);
        filterTag = getArguments().getString(TAG_ARGUMENT);

        // The host must be a FavoritesOnlyActivity, or this cast throws ClassCastException.
        favoritesFilterRecyclerAdapter = new FavoritesFilterRecyclerAdapter((FavoritesOnlyActivity)getActivity(), filterType, filterTag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_favorites_only_filter, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Paints the fragment's root white.
        view.setBackgroundColor(Color.WHITE);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.type_filter_rv);
        // The list size may change with its contents.
        recyclerView.setHasFixedSize(false);

        recyclerView.setAdapter(favoritesFilterRecyclerAdapter);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);

        // Draws the gray divider drawable between filter rows.
        recyclerView.addItemDecoration(new LineDividerItemDecoration(
                getResources().getDrawable(R.drawable.list_item_divider_gray)));
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }
}
