/*
 * Supplies one RecyclerView list for the favorites-only screen that mixes three item kinds: bold
 * section headers, filter types and tags, each reporting its own view type. The constructor picks
 * the filter types allowed for the activity's application type, then adds a tag header and one row
 * per tag when the favorites database has tags. A click hands the choice to the activity and
 * records the active filter or tag. updateUI reads that record when a row is bound to place the
 * checkmark.
 */
package com.quanetix.android.savables;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanetix.android.FavoritesOnlyActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.FavoritesDB;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Recyclerview adapter for FavoritesFilterRecyclerView in Favorites Only view
 */
public class FavoritesFilterRecyclerAdapter extends RecyclerView.Adapter<FavoritesFilterRecyclerAdapter.FavoritesFilterViewHolder>
{

	public static final String PIN_TAG_STRING = "pin";	// put some text in the pin tag tiny string
	private FavoritesOnlyActivity favoritesOnlyActivity;
	private List<IFavoritesFilterItemType> filterTypes;
	private FilterType activeFilter;
	private String activeTag;

	public FavoritesFilterRecyclerAdapter(FavoritesOnlyActivity favoritesOnlyActivity, FilterType savedActiveFilter, String savedActiveTag)
	{
		this.favoritesOnlyActivity = favoritesOnlyActivity;
		filterTypes = new ArrayList<>();
		filterTypes.add(new FilterHeader(favoritesOnlyActivity.getString(R.string.filter_by_type)));
		
		// EnumSet iterates in enum declaration order, so rows come out as ALL_DATE, ALL_GROUP,
		// ALL_NAME, PINS, SEARCHES, CITATIONS, RECORDS whatever the add order; for
		// MULTI_CHANNEL_PRIME that gives ALL_DATE, ALL_GROUP, PINS, SEARCHES, CITATIONS, RECORDS.
		// TAGS is never added, so it has no row.
		final EnumSet<FilterType> filterTypesEnumSet = EnumSet.noneOf(FilterType.class);
		final UBActivity.ApplicationType applicationType = favoritesOnlyActivity.getApplicationType();
		
		// Added before the switch, so every application type, including the default case, lists at
		// least the pins filter.
		filterTypesEnumSet.add(FilterType.PINS);
		
		switch (applicationType)
		{
		case SINGLE_CHANNEL:
			// individual channels can have pins so they should still see the pins filter option
			filterTypesEnumSet.add(FilterType.ALL_NAME);
			filterTypesEnumSet.add(FilterType.ALL_DATE);
			break;
		case MULTI_CHANNEL_NO_PRIME:
			filterTypesEnumSet.add(FilterType.ALL_GROUP);
			filterTypesEnumSet.add(FilterType.ALL_DATE);
			break;
		case MULTI_CHANNEL_PRIME:
			filterTypesEnumSet.add(FilterType.ALL_GROUP);
			filterTypesEnumSet.add(FilterType.ALL_DATE);
			filterTypesEnumSet.add(FilterType.RECORDS);
			filterTypesEnumSet.add(FilterType.CITATIONS);
			filterTypesEnumSet.add(FilterType.SEARCHES);
			break;
		case PRIME_STANDALONE:
			filterTypesEnumSet.add(FilterType.ALL_GROUP);
			filterTypesEnumSet.add(FilterType.ALL_DATE);
			filterTypesEnumSet.add(FilterType.CITATIONS);
			filterTypesEnumSet.add(FilterType.SEARCHES);
			break;
		default:
			break;
		
		}
		filterTypes.addAll(filterTypesEnumSet);

		activeTag = savedActiveTag;
		activeFilter = savedActiveFilter;
		List<String> allTags = FavoritesDB.getInstance(favoritesOnlyActivity).getAllTags();
		// A null or empty tag list adds neither the tag header nor any tag rows.
		if (allTags != null && allTags.size() > 0)
		{
			filterTypes.add(new FilterHeader(favoritesOnlyActivity.getString(R.string.filter_by_tag)));
			for(String tag : FavoritesDB.getInstance(favoritesOnlyActivity).getAllTags())
			{
				filterTypes.add(new FilterTag(tag));
			}
		}
	}

	@Override
	public int getItemViewType(int position)
	{
		// Returns 0 for headers, 1 for filter types and 2 for tags; onCreateViewHolder inflates
		// the same layout for all three, and the difference is applied later by updateTextView.
		return getItem(position).getItemViewType();
	}

	private IFavoritesFilterItemType getItem(int position)
	{
        return filterTypes.get(position);
    }

	@Override
	public FavoritesFilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.favorite_filter_list_item_rl, parent, false);
		return new FavoritesFilterViewHolder(v);
	}

	@Override
	public void onBindViewHolder(FavoritesFilterViewHolder holder, int position)
	{
		final IFavoritesFilterItemType filterType = getItem(position);
		holder.updateUI(filterType, position);

		// The listener captures the item bound at this moment, and each rebind replaces it.
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch (filterType.getItemViewType())
				{
				case FilterHeader.ITEM_VIEW_TYPE:
					return;	// this should not be clickable
				case FilterType.ITEM_VIEW_TYPE:
					// Filter types go to the activity with an empty tag string, while tags go as
					// FilterType.TAGS together with the tag text.
					favoritesOnlyActivity.handleFilterSelection((FilterType) filterType, "");
					setActiveFilter((FilterType) filterType); // register filter items directly
					break;
				case FilterTag.ITEM_VIEW_TYPE:
					favoritesOnlyActivity.handleFilterSelection(FilterType.TAGS, filterType.getFilterItemTypeString());
					setActiveTag(filterType.getFilterItemTypeString()); // set active filter type to TAGS and register active tag
					break;
				}
			}
		});
	}
	
	private void setActiveFilter(FilterType ft)
	{	activeFilter = ft;
		// Picking any other filter clears activeTag, so no tag row keeps its checkmark.
		if (activeFilter != FilterType.TAGS)
			activeTag = "";	// once a filter is filter is active, an old tag is not valid
	}

	private void setActiveTag(String tagStr)
	{	setActiveFilter(FilterType.TAGS);
		activeTag = tagStr;
	}	
	
	@Override
	public int getItemCount()
	{
		return filterTypes.size();
	}

	public class FavoritesFilterViewHolder extends RecyclerView.ViewHolder
	{
		private TextView filterTypeTextView;

		public FavoritesFilterViewHolder(View itemView)
		{
			super(itemView);
			filterTypeTextView = (TextView) itemView.findViewById(R.id.filter_title_tv);
		}

		public void updateUI(final IFavoritesFilterItemType type, int position)
		{
			// Reused holders may carry a divider marker from an earlier row, so it is cleared
			// before deciding again.
			itemView.setTag(R.id.line_item_divider, null);
			filterTypeTextView.setBackgroundResource(0);	// make background transparent - needed for reused views, applied to title in IFavoritesFilterItemType implementations

			if (type instanceof FilterHeader)	// it should not have a divider line under it
			{
				itemView.setBackground(null);				
			}
			else
			{	itemView.setTag(R.id.line_item_divider, null);
				// Adds the divider marker only when a following row exists and is not a header, so
				// the last row of each section and the last row of the list get none.
				if ((position + 1) < getItemCount() && getItem(position + 1) != null && !(getItem(position + 1) instanceof FilterHeader))
				{
					itemView.setTag(R.id.line_item_divider, true);	
				}
				
				// Set the checkmark image on the active filter or tag. 
				if ((type.getItemViewType() == FilterType.ITEM_VIEW_TYPE && type == activeFilter)
					|| (type.getItemViewType() == FilterTag.ITEM_VIEW_TYPE && type.getFilterItemTypeString().equals(activeTag)))
				{
					Drawable check = favoritesOnlyActivity.getResources().getDrawable(R.drawable.fav_filter_check);
					// A Drawable passed to setCompoundDrawables needs bounds to show, here fixed
					// at 60 by 60.
					check.setBounds(0, 0, 60, 60);	// resize the Drawable
					filterTypeTextView.setCompoundDrawables(null, null, check, null);
				}
				else filterTypeTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			// Text, typeface and size are applied last by the item itself, so each row kind styles
			// itself.
			type.updateTextView(filterTypeTextView);
		}
	}

	interface IFavoritesFilterItemType
	{
		void updateTextView(TextView filterTypeTextView);
		String getFilterItemTypeString();
		int getItemViewType();
	}

	/**
	 * Headers return view type 0, which the click handler ignores, so they never change the
	 * filter.
	 */
	public class FilterHeader implements IFavoritesFilterItemType
	{
		private final String filterHeaderString;
		public static final int ITEM_VIEW_TYPE = 0;

		public FilterHeader(String header)
		{
			filterHeaderString = header;
		}

		@Override
		public void updateTextView(TextView filterTypeTextView)
		{
			filterTypeTextView.setText(getFilterItemTypeString());
			filterTypeTextView.setTypeface(filterTypeTextView.getTypeface(), Typeface.BOLD);
			filterTypeTextView.setTextSize(24);
			// Headers drop left and right padding and keep the top and bottom padding.
			filterTypeTextView.setPadding(0, filterTypeTextView.getPaddingTop(), 0, filterTypeTextView.getPaddingBottom());
		}

		@Override
		public String getFilterItemTypeString()
		{
			return filterHeaderString;
		}

		@Override
		public int getItemViewType()
		{
			return ITEM_VIEW_TYPE;
		}
	}

	public enum FilterType implements IFavoritesFilterItemType
	{ 	ALL_DATE("All Favorites by Date"),
		ALL_GROUP("All Favorites by Group"),	
		ALL_NAME("All Favorites by Name"),
		PINS("Only Pins"),
		SEARCHES("Only Searches"),
		CITATIONS("Only Articles"),
		RECORDS("Only Records"),
		/**
		 * Has an empty label and marks a tag selection when sent to the activity.
		 */
		TAGS("");

		private final String filterTypeString;
		/**
		 * Must differ from FilterHeader's 0 and FilterTag's 2, since onClick and updateUI tell
		 * items apart by this value.
		 */
		public static final int ITEM_VIEW_TYPE = 1;
		
		FilterType(String filterTypeString)
		{
			this.filterTypeString = filterTypeString;
		}

		public String getFilterTypeString()
		{
			return filterTypeString;
		}

		@Override
		public void updateTextView(TextView filterTypeTextView)
		{
			filterTypeTextView.setText(getFilterItemTypeString());
			filterTypeTextView.setTypeface(filterTypeTextView.getTypeface(), Typeface.NORMAL);
			filterTypeTextView.setTextSize(14);
		}

		@Override
		public String getFilterItemTypeString()
		{
			return filterTypeString;
		}

		@Override
		public int getItemViewType()
		{
			return ITEM_VIEW_TYPE;
		}
	}

	public class FilterTag implements IFavoritesFilterItemType
	{
		private final String filterTagString;
		public static final int ITEM_VIEW_TYPE = 2;

		public FilterTag(String filterTagString)
		{
			this.filterTagString = filterTagString;
		}

		@Override
		public void updateTextView(TextView filterTypeTextView)
		{
			filterTypeTextView.setText(getFilterItemTypeString());
			filterTypeTextView.setTypeface(filterTypeTextView.getTypeface(), Typeface.NORMAL);
			filterTypeTextView.setTextSize(14);
		}

		@Override
		public String getFilterItemTypeString()
		{
			return filterTagString;
		}

		@Override
		public int getItemViewType()
		{
			return ITEM_VIEW_TYPE;
		}
	}
}
