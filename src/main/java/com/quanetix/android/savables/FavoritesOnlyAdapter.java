/*
 * Builds the favorites list: favorites and their tag maps come from FavoritesDB, and a flat list
 * of section headers and favorite rows is rebuilt for the current filter type, tag and search
 * string. The filter setters, setSearchString and refreshFromDB all end in
 * updateFavoriteAdapterItems. That method reads favMedRecords, tagRecords and the "pin" tag list
 * loaded by refreshFromDB, then notifies the RecyclerView. Binding a row reads recordTags for its
 * tag text and looks at the next row to decide the divider tag. Taps and long taps on favorites go
 * to a listener that must be set before a favorite row is tapped.
 */
package com.quanetix.android.savables;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.Category;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.SavableContract;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoritesOnlyAdapter
    extends RecyclerView.Adapter<FavoritesOnlyAdapter.FavoritesOnlyViewHolder>
{
    /**
     * Used to load properties, reach FavoritesDB, look up categories and set icons.
     */
    private Activity act;
    /**
     * Rows the RecyclerView shows, in display order; it is cleared and refilled in place on every
     * rebuild.
     */
    private ArrayList<FavoriteAdapterItem> favoriteAdapterItems;
    /**
     * Starts from the sticky filter saved in properties, and setFilterType saves it back for the
     * ALL_* types.
     */
    private FavoritesFilterRecyclerAdapter.FilterType filterType;
    private ArrayList<FavMedRecord> favMedRecords;
    /**
     * Maps a tag name to its favorites; the "pin" key supplies the pinned section.
     */
    private Map<String, List<FavMedRecord>> tagRecords;
    /**
     * Maps a favorite to its tags, which are joined with spaces into the text above the row's
     * title.
     */
    private Map<FavMedRecord, List<String>> recordTags;
    /**
     * Trimmed lower-case search text; empty means no search. Only the ALL_DATE and ALL_NAME
     * branches filter by it.
     */
    private String searchString;
    /**
     * Tag used by the TAGS filter; set to empty whenever a non-tag filter is chosen.
     */
    private String filterTag;
    private OnFavoriteItemClickListener clickListener;

    /**
     * Orders favorites by FavMedRecord.compareDateTo; the pins, TAGS, ALL_DATE and default lists
     * use it.
     */
    private Comparator<FavMedRecord> fmrDateComparator = new Comparator<FavMedRecord>()
    {
        @Override
        public int compare(FavMedRecord t1, FavMedRecord t2)
        {
            return t1.compareDateTo(t2);
        }
    };

    /**
     * Orders saved searches by updated count, highest first, then by date. For counts 5 and 2 it
     * returns 2 - 5 = -3, so the search with 5 comes first. It throws if either favorite is not a
     * search, so it is only applied to lists already limited to searches.
     */
    private Comparator<FavMedRecord> fmrSearchComparator = new Comparator<FavMedRecord>()
    {
        @Override
        public int compare(FavMedRecord t1, FavMedRecord t2)
        {
            if (t1.getSavableType() != SavableContract.SavableType.search || t2.getSavableType() != SavableContract.SavableType.search)
            {
                throw new IllegalArgumentException("Invalid FavMedRecord Savable for search comparator");
            }
            else
            {
                int t1Count = t1.getUpdatedCount();
                int t2Count = t2.getUpdatedCount();

                if (t1Count != t2Count)
                {
                    return t2Count - t1Count;
                }
            }

            return t1.compareDateTo(t2);
        }
    };

    /**
     * Orders by category name, then by FavMedRecord's natural order. If either category or either
     * name is null, ret stays 0 and the natural order decides. It logs every comparison it makes.
     */
    private Comparator<FavMedRecord> fmrNameComparator = new Comparator<FavMedRecord>()
    {
        @Override
        public int compare(FavMedRecord f, FavMedRecord t)
        {
            int ret = 0;

            Category fC = f.getCategory(act);
            Category tC = t.getCategory(act);

            Log.i("jjjname","f: " + f.toString() + ", t1: " + t.toString()+", fC: " + (fC == null ? "null" : fC.toString()) + ", tC: " + (tC == null ? "null" : tC.toString()));

            if (fC != null && tC != null)
            {
                String fCname = fC.getName();
                String tCname = tC.getName();

                if (fCname != null && tCname != null)
                {
                    ret = fCname.compareTo(tCname);
                }
            }

            if (ret == 0)
            {
                return f.compareTo(t);
            }

            else
            {
                return ret;
            }
        }
    };

    /**
     * Natural order only; updateFavoriteAdapterItems picks it instead of the category-name
     * comparator when UBActivity.isMedlApp(act) is true.
     */
    private Comparator<FavMedRecord> fmrNameComparatorForPrimeStandalone = new Comparator<FavMedRecord>()
    {
        @Override
        public int compare(FavMedRecord t1, FavMedRecord t2)
        {
            return t1.compareTo(t2);
        }
    };

    /**
     * onBindViewHolder calls this listener without a null check, so it must be set before any
     * favorite row is tapped.
     */
    public void setOnFavoriteItemClickListener(OnFavoriteItemClickListener listener)
    {
        clickListener = listener;
    }

    public interface OnFavoriteItemClickListener
    {
        void onFavoriteItemClick(FavMedRecord favMedRecord);

        void onFavoriteLongClick(FavMedRecord favMedRecord);
    }

    /**
     * Fields get their defaults before refreshFromDB, because the rebuild it triggers reads
     * filterType, searchString and filterTag.
     */
    public FavoritesOnlyAdapter(Activity act)
    {
        //init values
        PropsLoader p = PropsLoader.getProperties(act);
        this.act = act;
        favoriteAdapterItems = new ArrayList<>();
        // Restores the last ALL_* filter that setFilterType saved.
        filterType = p.getFavoritesStickyFilter();
        favMedRecords = new ArrayList<>();
        tagRecords = new HashMap<>();
        recordTags = new HashMap<>();
        searchString = "";
        filterTag = "";

        //load the items and notify that the data set is changed
        refreshFromDB();
        // A profile change only rebinds the existing rows; it does not rebuild the list or reload
        // from the database.
        ForuProfile.getInstance(act).addListener(FavoritesOnlyAdapter.class.getName(), new ForuProfile.ForuProfileChangedListener()
        {
            @Override
            public void onForuProfileChanged(int level, int position)
            {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Picks the row's icon from what the favorite wraps. A Record gets its category icon, and the
     * badge and subtext are hidden. A Medline savable shows the subtext: a search gets the search
     * icon and a badge for its updated count, and anything else gets the citation icon with the
     * badge hidden. If the favorite wraps neither, the views are left as they were.
     */
    public static void setListItemIcon(Activity act, FavMedRecord fmr, FavoritesOnlyViewHolder holder)
    {
        Record record = fmr.getRecord();
        MedlineDBSavable medlineSavable = fmr.getMedlineSavable();
        ImageView ivRecordIcon = (ImageView)holder.itemView.findViewById(R.id.record_list_item_iv);
        TextView tvBadgeFeed = (TextView)holder.itemView.findViewById(R.id.badge_feed);
        TextView tvSubtext = (TextView)holder.itemView.findViewById(R.id.record_subtext);

        if (record != null)
        {
            //hide badge and subtext if it's a record
            tvBadgeFeed.setVisibility(View.GONE);
            tvSubtext.setVisibility(View.GONE);

            Category c = record.getCategory(act);
            CatImageCache.getCatImageCache().getCatIcon(act, c, ivRecordIcon, false);
        }
        else if (medlineSavable != null)
        {
            // Same view id as tvBadgeFeed, so both names refer to one badge view.
            TextView tvSearchFeed = (TextView)holder.itemView.findViewById(R.id.badge_feed);

            tvSubtext.setVisibility(View.VISIBLE);

            if (medlineSavable.getSavableType() == SavableContract.SavableType.search)
            {
                ivRecordIcon.setImageResource(R.drawable.medl_favs_search_icon);
                tvSearchFeed.setVisibility(View.VISIBLE);
                BadgePropsLoader.getProperties(act).applyBadgeSearchFeed(tvSearchFeed, fmr.getUpdatedCount());
                tvSubtext.setText(R.string.medl_search_subtext);
            }
            else
            {
                tvSearchFeed.setVisibility(View.GONE);
                ivRecordIcon.setImageResource(R.drawable.medl_favs_citation_icon);
                tvSubtext.setText(R.string.medl_citation_subtext);
            }
        }
    }

    /**
     * Wraps each favorite in a non-header item, keeping the list order; a null list gives an empty
     * result.
     */
    private static List<FavoriteAdapterItem> convertFavMedRecordsToFavAdapterItems(List<FavMedRecord> favMedRecords)
    {
        List<FavoriteAdapterItem> fais = new ArrayList<>();
        if(favMedRecords != null)
        {
            for(FavMedRecord fmr : favMedRecords)
            {
                fais.add(new FavoriteAdapterItem(fmr));
            }
        }
        return fais;
    }

    public void setFilterType(FavoritesFilterRecyclerAdapter.FilterType filterType)
    {
        setFilterType(filterType, null);
    }

    public void setFilterTag(String tag)
    {
        // Routes through the private overload so the tag and the TAGS type are set together.
        setFilterType(FavoritesFilterRecyclerAdapter.FilterType.TAGS, tag);
    }

    /**
     * A TAGS request with a null or empty tag changes nothing, but the list is still rebuilt. Any
     * other type clears the tag and also clears the search unless the type is ALL_DATE, which is
     * why setSearchString can switch to ALL_DATE and keep its search.
     */
    private void setFilterType(FavoritesFilterRecyclerAdapter.FilterType filterType, String tag)
    {
        if (filterType == FavoritesFilterRecyclerAdapter.FilterType.TAGS)
        {
            if (tag != null && !tag.isEmpty())
            {
                this.filterTag = tag;
                this.filterType = filterType;
            }
        }
        else
        {
            //reset the tag in case it came from the tag filter previously
            this.filterType = filterType;
            this.filterTag = "";
            if(this.filterType != FavoritesFilterRecyclerAdapter.FilterType.ALL_DATE)
            {
                this.searchString = "";
            }
        }
        // Only plain ALL_* views with no active search are saved as sticky. For example, after
        // setSearchString("Heart ") the search is "heart" and ALL_DATE is not saved.
        if((searchString == null || searchString.isEmpty()) && (this.filterType == FavoritesFilterRecyclerAdapter.FilterType.ALL_DATE ||
                                                                this.filterType == FavoritesFilterRecyclerAdapter.FilterType.ALL_GROUP ||
                                                                this.filterType == FavoritesFilterRecyclerAdapter.FilterType.ALL_NAME))
        {
            PropsLoader.getProperties(act).setFavoritesStickyFilter(this.filterType, act);
        }

        updateFavoriteAdapterItems();
    }

    public void setSearchString(String searchText)
    {
        // searchText must not be null. It is lower-cased because titles are lower-cased before the
        // contains check.
        this.searchString = searchText.trim().toLowerCase();
        setFilterType(FavoritesFilterRecyclerAdapter.FilterType.ALL_DATE);
    }

    /**
     * The database is refreshed before its lists are read, so the three fields and the rebuilt
     * rows all come from one refresh.
     */
    public void refreshFromDB()
    {
        Log.i("SyncFavs", "favs and medline model db refreshing");
        FavoritesDB.getInstance(act).refresh();
        favMedRecords = FavoritesDB.getInstance(act).getList();
        tagRecords = FavoritesDB.getInstance(act).getTagRecords();
        recordTags = FavoritesDB.getInstance(act).getRecordTags();

        updateFavoriteAdapterItems();
    }

    /**
     * Rebuilds every row from the current filter state. Header items are created again on each
     * call, and equals compares headers by title.
     */
    private void updateFavoriteAdapterItems()
    {
        favoriteAdapterItems.clear();
        FavoriteAdapterItem searchHeaderItem = new FavoriteAdapterItem(SavableContract.SavableType.search.getDisplayString());
        FavoriteAdapterItem citationHeaderItem = new FavoriteAdapterItem(SavableContract.SavableType.citation.getDisplayString());
        FavoriteAdapterItem recordHeaderItem = new FavoriteAdapterItem(SavableContract.SavableType.record.getDisplayString());
        FavoriteAdapterItem pinsHeaderItem = new FavoriteAdapterItem("PINS");
        FavoriteAdapterItem alldateHeaderItem = new FavoriteAdapterItem("BY DATE");

        // The pinned list is sorted by date in place, so the list held in tagRecords is reordered
        // as well.
        List<FavMedRecord> pinFavs = tagRecords.get("pin");
        if(pinFavs != null)
        {
            Collections.sort(pinFavs, fmrDateComparator);
        }
        // The comparator for record favorites and for ALL_NAME depends on which app is running.
        Comparator<FavMedRecord> mComparator = (UBActivity.isMedlApp(act) ? fmrNameComparatorForPrimeStandalone : fmrNameComparator);

        switch(filterType)
        {
            // Grouped view: pinned favorites come first, then unpinned searches (by count),
            // citations (natural order) and records (mComparator). Each section gets its header
            // only when it is non-empty.
            case ALL_GROUP:
                List<FavMedRecord> unpinnedFavs = getFavMedRecordsWithoutPinnedFavs(favMedRecords);
                if(pinFavs != null && pinFavs.size() > 0)
                {
                    favoriteAdapterItems.add(pinsHeaderItem);
                    favoriteAdapterItems.addAll(FavoritesOnlyAdapter.convertFavMedRecordsToFavAdapterItems(pinFavs));
                }

                // All three buckets are created up front, so a savable type with no favorites
                // gives an empty section rather than a missing key.
                Map<SavableContract.SavableType, List<FavMedRecord>> items = new HashMap<>();
                items.put(SavableContract.SavableType.record, new ArrayList<FavMedRecord>());
                items.put(SavableContract.SavableType.citation, new ArrayList<FavMedRecord>());
                items.put(SavableContract.SavableType.search, new ArrayList<FavMedRecord>());

                for (FavMedRecord f : unpinnedFavs)
                {
                    List<FavMedRecord> list = items.get(f.getSavableType());
                    list.add(f);
                }

                List<FavMedRecord> searches = items.get(SavableContract.SavableType.search);
                if(searches.size() > 0)
                {
                    favoriteAdapterItems.add(searchHeaderItem);
                    Collections.sort(searches, fmrSearchComparator);
                    for (FavMedRecord f : searches)
                    {
                        favoriteAdapterItems.add(new FavoriteAdapterItem(f));
                    }
                }

                List<FavMedRecord> citations = items.get(SavableContract.SavableType.citation);
                if(citations.size() > 0)
                {
                    favoriteAdapterItems.add(citationHeaderItem);
                    Collections.sort(citations);
                    for (FavMedRecord f : citations)
                    {
                        favoriteAdapterItems.add(new FavoriteAdapterItem(f));
                    }
                }

                List<FavMedRecord> records = items.get(SavableContract.SavableType.record);
                if(records.size() > 0)
                {
                    favoriteAdapterItems.add(recordHeaderItem);
                    Collections.sort( records, mComparator );
                    for (FavMedRecord f : records)
                    {
                        favoriteAdapterItems.add(new FavoriteAdapterItem(f));
                    }
                }
                break;
            // favMedRecords is sorted in place, so the shared list keeps date order afterwards.
            case ALL_DATE:
                Collections.sort( favMedRecords, fmrDateComparator );
                // With a search, only favorites whose lower-cased title contains the text are
                // shown, pinned ones included, with no headers.
                if ( !searchString.isEmpty() )
                {
                    for ( FavMedRecord f : favMedRecords )
                    {
                        if ( f.getTitle().toLowerCase().contains( searchString ) )
                        {
                            favoriteAdapterItems.add( new FavoriteAdapterItem( f ) );
                        }
                    }
                } else
                {
                    // Without a search and with pins, the list shows the PINS section and then the
                    // unpinned favorites under "BY DATE". Without pins it is a flat list with no
                    // header.
                    if(pinFavs != null && pinFavs.size() > 0)
                    {
                        favoriteAdapterItems.add(pinsHeaderItem);
                        favoriteAdapterItems.addAll(FavoritesOnlyAdapter.convertFavMedRecordsToFavAdapterItems(pinFavs));
                        List<FavMedRecord> unpinnedFavs1 = getFavMedRecordsWithoutPinnedFavs(favMedRecords);
                        favoriteAdapterItems.add(alldateHeaderItem);
                        favoriteAdapterItems.addAll(FavoritesOnlyAdapter.convertFavMedRecordsToFavAdapterItems(unpinnedFavs1));
                    }
                    else
                    {
                        favoriteAdapterItems.addAll(FavoritesOnlyAdapter.convertFavMedRecordsToFavAdapterItems(favMedRecords));
                    }
                }
                break;
            // Same layout as ALL_DATE, including the "BY DATE" header, but sorted with
            // mComparator.
            case ALL_NAME:
                Collections.sort( favMedRecords, mComparator );
                if ( !searchString.isEmpty() )
                {
                    for ( FavMedRecord f : favMedRecords )
                    {
                        if ( f.getTitle().toLowerCase().contains( searchString ) )
                        {
                            favoriteAdapterItems.add( new FavoriteAdapterItem( f ) );
                        }
                    }
                } else
                {
                    if(pinFavs != null && pinFavs.size() > 0)
                    {
                        favoriteAdapterItems.add(pinsHeaderItem);
                        favoriteAdapterItems.addAll(FavoritesOnlyAdapter.convertFavMedRecordsToFavAdapterItems(pinFavs));
                        List<FavMedRecord> unpinnedFavs1 = getFavMedRecordsWithoutPinnedFavs(favMedRecords);
                        favoriteAdapterItems.add(alldateHeaderItem);
                        favoriteAdapterItems.addAll(FavoritesOnlyAdapter.convertFavMedRecordsToFavAdapterItems(unpinnedFavs1));
                    }
                    else
                    {
                        favoriteAdapterItems.addAll(FavoritesOnlyAdapter.convertFavMedRecordsToFavAdapterItems(favMedRecords));
                    }
                }
                break;
            // Pinned favorites in date order with no header; if the "pin" tag has no entry the
            // list is empty.
            case PINS:
                if(pinFavs != null)
                {
                    favoriteAdapterItems.addAll(FavoritesOnlyAdapter.convertFavMedRecordsToFavAdapterItems(pinFavs));
                }
                break;
            // temp is declared here and reused by the next two cases, which belong to the same
            // switch scope.
            case SEARCHES:
                List<FavMedRecord> temp = new ArrayList<>();
                for (FavMedRecord f : favMedRecords)
                {
                    if (f.getSavableType() == SavableContract.SavableType.search)
                    {
                        temp.add(f);
                    }
                }
                Collections.sort(temp, fmrSearchComparator);
                favoriteAdapterItems.addAll(FavoritesOnlyAdapter.convertFavMedRecordsToFavAdapterItems(temp));
                break;
            case CITATIONS:
                temp = new ArrayList<>();
                for (FavMedRecord f : favMedRecords)
                {
                    if (f.getSavableType() == SavableContract.SavableType.citation)
                    {
                        temp.add(f);
                    }
                }
                Collections.sort(temp);
                favoriteAdapterItems.addAll(FavoritesOnlyAdapter.convertFavMedRecordsToFavAdapterItems(temp));
                break;
            case RECORDS:
                temp = new ArrayList<>();
                for (FavMedRecord f : favMedRecords)
                {
                    if (f.getSavableType() == SavableContract.SavableType.record)
                    {
                        temp.add(f);
                    }
                }
                Collections.sort( temp, mComparator );
                favoriteAdapterItems.addAll(FavoritesOnlyAdapter.convertFavMedRecordsToFavAdapterItems(temp));
                break;
            case TAGS:
                // The tag's list is copied so that sorting does not reorder the list held in
                // tagRecords.
                ArrayList<FavMedRecord> tagFavMedRecords = new ArrayList<>(); //stays empty unless the tag has records
                if(filterTag != null && !filterTag.isEmpty() && tagRecords.get(filterTag) != null)
                {
                    tagFavMedRecords = new ArrayList<>(tagRecords.get(filterTag));
                }
                Collections.sort(tagFavMedRecords, fmrDateComparator);
                favoriteAdapterItems.addAll(FavoritesOnlyAdapter.convertFavMedRecordsToFavAdapterItems(tagFavMedRecords));
                break;
            default:
                Collections.sort( favMedRecords, fmrDateComparator );
                favoriteAdapterItems.addAll(FavoritesOnlyAdapter.convertFavMedRecordsToFavAdapterItems(favMedRecords));
                break;
        }
        // A full notify, because every row may have moved.
        notifyDataSetChanged();
    }

    /**
     * Copies the list, then removes pinned favorites using FavMedRecord equality; the caller's
     * list is not changed.
     */
    private List<FavMedRecord> getFavMedRecordsWithoutPinnedFavs(List<FavMedRecord> favMedRecords)
    {
        ArrayList<FavMedRecord> unpinnedFavs = new ArrayList<>(favMedRecords);
        List<FavMedRecord> pinnedFavs = tagRecords.get("pin");
        if(pinnedFavs != null)
        {
            unpinnedFavs.removeAll(pinnedFavs);
        }
        return unpinnedFavs;
    }

    /**
     * Positions come from the RecyclerView or from updateUI's lookahead, which checks getItemCount
     * first.
     */
    private FavoriteAdapterItem getItem(int position)
    {
        FavoriteAdapterItem ret = favoriteAdapterItems.get(position);
        return ret;
    }

    public ArrayList<String> getAllTags()
    {
        return FavoritesDB.getInstance(act).getAllTags();
    }

    /**
     * This method creates a ViewHolder for a list item; headers and favorites share one layout.
     *
     * @param parent ViewGroup container for the item
     * @param viewType type of view to be inflated
     *
     * @return A new FavoritesOnlyViewHolder that holds View item
     *
     * */

    @Override
    public FavoritesOnlyViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.favorite_list_item_rl, parent, false);
        return new FavoritesOnlyViewHolder(view);
    }

    /**
     * This method internally calls {@link FavoritesOnlyViewHolder#updateUI(FavoriteAdapterItem, int)}
     * to update the RecyclerView item at a given position.
     *
     * @param holder The ViewHolder which should be updated to represent the contents of the
     *               item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(final FavoritesOnlyViewHolder holder, final int position)
    {
        // The item is captured so the click handlers act on the row that was bound, not on a later
        // position.
        final FavoriteAdapterItem item = getItem( position );

        holder.updateUI( item, position );

        holder.itemView.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Header rows have no favorite, so taps on them are ignored.
                FavMedRecord f = item.favMedRecord;
                if ( f != null )
                {
                    clickListener.onFavoriteItemClick( f );
                }
            }
        } );

        holder.itemView.setOnLongClickListener( new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick( View v )
            {
                FavMedRecord f = item.favMedRecord;
                if ( f != null )
                {
                    clickListener.onFavoriteLongClick( f );
                }
                // Returns true on header rows too, so a long press is always consumed.
                return true;
            }
        } );
    }

    @Override
    public int getItemCount()
    {
        return favoriteAdapterItems.size();
    }

    /**
     * Counts all loaded favorites before filtering. getItemCount also counts headers and only the
     * rows shown.
     */
    public int getUnfilteredItemCount()
    {
        return favMedRecords.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // Returns 0 for headers and 1 for favorites. onCreateViewHolder ignores it, and updateUI
        // uses the type to toggle the sections.
        return getItem(position).getItemViewType();
    }

    /**
     * A row that is either a section header, holding a title, or a favorite, holding its record.
     * The constructor used sets isHeader.
     */
    static class FavoriteAdapterItem
    {
        FavMedRecord favMedRecord;
        String headerTitle;
        boolean isHeader;

        //bottom divider tag key
        public final static int BOTTOM_DIVIDER_KEY = 0;
        /**
         * Compared against getItemViewType in updateUI to decide whether a divider follows a row.
         */
        public static int FAVORITE_ITEM_VIEW_TYPE = 1;
        public static int HEADER_VIEW_TYPE = 0;

        public int getItemViewType()
        {
            return isHeader() ? HEADER_VIEW_TYPE : FAVORITE_ITEM_VIEW_TYPE;
        }

        public FavoriteAdapterItem(String title)
        {
            isHeader = true;
            headerTitle = title;
        }

        public boolean isHeader()
        {
            return isHeader;
        }

        public FavoriteAdapterItem(FavMedRecord fmr)
        {
            isHeader = false;
            favMedRecord = fmr;
        }

        @Override
        public boolean equals(Object o)
        {
            if (o == null)
            {
                return false;
            }

            if (!(o instanceof FavoriteAdapterItem))
            {
                return false;
            }

            FavoriteAdapterItem f = (FavoriteAdapterItem) o;
            // Headers equal only headers with the same title; favorite rows compare their records.
            if (isHeader && !f.isHeader)
            {
                return false;
            }
            if (isHeader)
            {
                return headerTitle.equals(f.headerTitle);
            }

            return favMedRecord.equals(f.favMedRecord);

        }
    }


    /**
     * An inner class, so it can use act, recordTags and getItem from the adapter.
     */
    public class FavoritesOnlyViewHolder
            extends RecyclerView.ViewHolder
    {
        private TextView favTitleTextView;
        private TextView tagTextView;
        private RelativeLayout sectionHeaderLayout;
        private RelativeLayout recordItemLayout;
        private TextView sectionHeaderTextView;

        /**
         * Looks up the views of an inflated list item.
         *
         * @param itemView A View that has been inflated in the parent RecyclerView
         */
        public FavoritesOnlyViewHolder(View itemView)
        {
            super(itemView);

            favTitleTextView = (TextView) itemView.findViewById(R.id.record_list_item_tv);
            tagTextView = (TextView) itemView.findViewById(R.id.tags_tv);
            sectionHeaderLayout = (RelativeLayout) itemView.findViewById(R.id.section_header_rl);
            recordItemLayout = (RelativeLayout) itemView.findViewById(R.id.record_item_content_rl);
            sectionHeaderTextView = (TextView) itemView.findViewById(R.id.section_header_tv);
        }

        /**
         * This method can be called to update the ViewHolder based on a FavoriteAdapterItem and position.
         *
         * @param item     FavoriteAdapterItem to display in the ViewHolder.
         * @param position The position of the item.
         *
         */
        public void updateUI(FavoriteAdapterItem item, int position)
        {
            // Favorite text is cleared and the divider tag is removed, so a recycled view shows
            // nothing stale and no divider follows a header.
            if (item.isHeader())
            {
                sectionHeaderLayout.setVisibility(View.VISIBLE);
                itemView.setClickable(false);
                sectionHeaderLayout.setClickable(false);
                recordItemLayout.setVisibility(View.GONE);
                favTitleTextView.setText("");
                tagTextView.setText("");
                sectionHeaderTextView.setText(item.headerTitle);
                // Headers never get the divider tag.
                itemView.setTag(R.id.line_item_divider, null);
            }
            else
            {
                sectionHeaderLayout.setVisibility(View.GONE);
                itemView.setClickable(true);
                recordItemLayout.setVisibility(View.VISIBLE);
                FavMedRecord f = item.favMedRecord;
                if (f != null)
                {
                    setListItemIcon(act, f, this);

                    favTitleTextView.setText(f.getTitle());

                    //Set the tags above the card view
                    String tagText = TextUtils.join(" ", recordTags.get(f));
                    // The tag line is hidden when the favorite has no tags.
                    if ( tagText.length() > 0)
                    {
                        tagTextView.setVisibility(View.VISIBLE);
                        tagTextView.setText(tagText);
                    }
                    else
                    {
                        tagTextView.setVisibility(View.GONE);
                    }
                    //reset the tag on the end of the view
                    itemView.setTag(R.id.line_item_divider, null);

                    // Only a favorite followed by another favorite gets the divider tag. For rows
                    // [PINS, A, B, SEARCHES, C], A gets it, while B (next is a header) and C
                    // (last) do not.
                    int next = position+1;
                    //check if the next item is a header or not
                    if(next < getItemCount())
                    {
                        FavoriteAdapterItem nextItem = getItem(next);

                        if(nextItem != null && nextItem.getItemViewType() == FavoriteAdapterItem.FAVORITE_ITEM_VIEW_TYPE)
                        {
                            //this is used to set the divider
                            itemView.setTag(R.id.line_item_divider, true);
                        }
                    }
                }
            }
        }
    }
}
