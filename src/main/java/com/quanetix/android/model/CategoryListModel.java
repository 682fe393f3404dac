/*
 * Builds and orders the category list for the main screen, and tracks each category's download
 * progress and clickability. collectCats fills the list from the resource and category databases.
 * initCats then adds the favorites, notes and history pseudo-categories and sorts everything using
 * the order given in the "SRT" resource. initCatDownloadStates turns stored download statuses into
 * catCodeToProgMap and catCodeClickableMap, which subclass views and getCatIsClickable read.
 * setUpdateProgress changes those maps as progress arrives and rebuilds the list when a category
 * finishes. initCatDownloadStates walks whatever cats holds, so initCats must fill it first.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.quanetix.android.MainActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.category.WebCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.StringTokenizer;

public abstract class CategoryListModel extends ListModel
{   // zero-padded format for sort indexes prefixed to category names, so categories sort in the specified order
    /**
     * The pattern built here is "%03d", so a sort index of 5 becomes "005" and the name gets the
     * prefix "*005".
     */
    private static final String SORT_INDEX_FORMAT = String.format ("%%0%dd", 3);

    /**
     * Categories in display order; initCats and refresh clear and rebuild this list in place.
     */
    protected ArrayList<Category> cats = new ArrayList<Category> ();
    /**
     * Set by initCatDownloadStates only when exactly one content category has a download status,
     * otherwise null.
     */
    private ContentCategory singleCat = null;
    /**
     * Maps a category code to a progress percent from 0 to 100; only categories that have a stored
     * download status get an entry.
     */
    protected HashMap<Integer, Integer> catCodeToProgMap = new HashMap<Integer, Integer> ();
    /**
     * Maps a category code to whether it can be tapped; a code with no entry counts as clickable
     * in getCatIsClickable.
     */
    protected HashMap<Integer, Boolean> catCodeClickableMap = new HashMap<Integer, Boolean> ();
    protected Activity activity;

    public CategoryListModel (Activity activityIn)
    {   activity = activityIn;
    }

    public void initCats ()
    {   initCats (false, activity, cats);
    }

    /**
     * With eliminatePseudoCats true, no favorites, notes or history entries are added; the
     * collected categories are still sorted.
     */
    public static void initCats (boolean eliminatePseudoCats, Activity activityIn, ArrayList<Category> catsArray)
    {   collectCats (catsArray, activityIn);

        // Maps a category name to its position in the "^"-separated SRT list, counting from 2. For
        // example "A^B" gives A→2 and B→3, which become the prefixes "*002" and "*003" after
        // favorites "*000" and notes "*001".
        final HashMap<String, Integer> sortOrderMap = new HashMap<String, Integer> ();
        ResourceDB resDB = ResourceDB.getResourceDB(activityIn);
        ResourceRec res = resDB.getResourceByType (activityIn, "SRT");
        if (res != null)
        {   int sortOrderIdx = 2;
            StringTokenizer st = new StringTokenizer (res.getExtra(), "^");
            while (st.hasMoreTokens())
                sortOrderMap.put (st.nextToken(), sortOrderIdx++);
        }

        //// add the lists after sorting

        // if the app consists of only one category, then no way to add other stuff
        boolean onlySingleCat = catsArray.size() == 1 && !UBActivity.isMedicalLetterApp (activityIn);

        // add favorites
        if (!eliminatePseudoCats && !onlySingleCat && catsArray.size() > 0)
            catsArray.add (new FavoritesCategory (activityIn));

        // add notes
        if (!eliminatePseudoCats && !onlySingleCat && UBActivity.hasNotesResource(activityIn))
            catsArray.add (new NotesCategory (activityIn));

        // add history
        if (!eliminatePseudoCats && !onlySingleCat && catsArray.size() > 0)
            catsArray.add (new HistoryCategory (activityIn));

        // Compares the prefixed strings ignoring case. '*' sorts before letters and digits, so
        // prefixed entries come first and "zzz" sends history after most names.
        Collections.sort (catsArray, new Comparator<Category> () { public int compare (Category lhs, Category rhs)
            {   String lhsStr = alterSortString( lhs.getName(), lhs);
                String rhsStr = alterSortString( rhs.getName(), rhs);
                return lhsStr.compareToIgnoreCase(rhsStr);
            }

                // arrange sort so that:
                // 1) favorites categories are at top
                // 2) history is at bottom
                // 3) all other categories: specified order, then alphabetical
            private String alterSortString (String catName, Category cat)
            {   boolean isFavorites = cat instanceof FavoritesCategory;
                boolean isHistory = cat instanceof HistoryCategory;
                boolean isForU = cat instanceof ForuCategory;
                // ForU categories are kept out of the fixed MedLine slot, so they sort by the SRT
                // order or by name.
                boolean isMedLine = cat instanceof MedlineCategory && !isForU;
                boolean isNotesCat = cat instanceof NotesCategory;
                if (isFavorites)
                    return "*000" + catName;
                else if (isNotesCat)
                    return "*001" + catName;
                else if (isHistory)
                    return "zzz" + catName;
                else if (isMedLine)
                    return "*003" + catName;
                else
                {   if (sortOrderMap != null)
                    {   Integer sortIdx = sortOrderMap.get (catName);
                        if (sortIdx != null)
                            return "*" + String.format (SORT_INDEX_FORMAT, sortIdx) + catName;
                    }
                    // A name missing from the SRT list keeps no prefix, so it sorts alphabetically
                    // after the '*'-prefixed entries when it begins with a letter or digit.
                    return catName;
                }
            }
        });
    }

    /**
     * Passes this model, so a category that finishes while the activity is active redraws this
     * list; the index map it builds is thrown away.
     */
    public boolean initCatDownloadStates ()
    {   HashMap<Integer, Integer> catCodeToListIdxMap = new HashMap<Integer, Integer> ();
        ArrayList<ContentCategory> singleContentCat = new ArrayList<ContentCategory> ();
        // The list starts empty, which lets the static method add the single content category to
        // it.
        boolean catsStillDownloading = initCatDownloadStates (activity, catCodeToProgMap, catCodeClickableMap, catCodeToListIdxMap, this, null, cats, singleContentCat);
        if (singleContentCat.size() == 1)
            singleCat = singleContentCat.get (0);
        else
            singleCat = null;
        Log.i ("jjjsync", "CategoryListModel.initCatDownloadStates, catsStillDownloading: " + catsStillDownloading);
        return catsStillDownloading;
    }

    // singleContentCat: receives the only content category, if exactly one content category has a download state
    public static boolean initCatDownloadStates (Activity activity, HashMap<Integer, Integer> catCodeToProgMapIn, HashMap<Integer, Boolean> catClickableMapIn,
        HashMap<Integer, Integer> catCodeToListIdxMapIn, CategoryListModel catListModel, CatsHorizontalAdapter catHorizontalAdapter, ArrayList<Category> catsIn,
        ArrayList<ContentCategory> singleContentCat)
    {   CategoriesDB catsDB = CategoriesDB.getCategoriesDB (activity);
        HashMap<Integer, Integer> catCodeToDownloadStateMap = catsDB.getCatDownloadStatuses (catClickableMapIn);

        // Only the progress map is cleared, so codes without a status lose their progress entry,
        // while the clickable map keeps whatever getCatDownloadStatuses leaves in it.
        catCodeToProgMapIn.clear();
        boolean catsStillDownloading = false;
        ContentCategory singleContentCatLocal = null;
        int listIdx = 0, numContentCats = 0;
        for (Category cat : catsIn)
        {   if (cat instanceof ContentCategory)
            {   int catCode = ((ContentCategory) cat).getCatCode();
                if (catCodeToDownloadStateMap.containsKey(catCode))
                {   catCodeToListIdxMapIn.put (catCode, listIdx);
                    int downloadState = catCodeToDownloadStateMap.get (catCode);
                    Log.i("jjj", "initCatDownloadStates() catCode: " + catCode + ", status: " + downloadState);
                    // Status 0 sets progress 0 and marks downloading, 1 and 2 set progress 100,
                    // and 2 always marks the category clickable. Any other value adds no progress
                    // entry but still counts toward numContentCats.
                    switch (downloadState)
                    {   case 0:
                            catCodeToProgMapIn.put (catCode, 0);
                            catsStillDownloading = true;
                            break;
                        case 1:
                            catCodeToProgMapIn.put (catCode, 100);
                            // if the cat was just downloaded in another process, then move the cat files out of their loading directory, and update the UI
                            if (MainActivity.activityIsActive)
                            {   // move files out of loading dir and make clickable
                                catsDB.moveFromLoadingDir (activity, "" + catCode);
                                catClickableMapIn.put (catCode, true);
                                // update UI
                                if (catListModel != null)
                                    catListModel.notifyDataSetChanged();
                                else if (catHorizontalAdapter != null)
                                    catHorizontalAdapter.notifyDataSetChanged();
                            }
                            break;
                        case 2:
                            catCodeToProgMapIn.put (catCode, 100);
                            catClickableMapIn.put (catCode, true);
                            break;
                    }
                    numContentCats++;
                    singleContentCatLocal = (ContentCategory) cat;      // this is used only if number of cats turns out to be one
                }
            }
            // Incremented for every category, including pseudo and web ones, so the recorded index
            // matches the position in catsIn.
            listIdx++;
        }

        // if the list has only a single content category, return it
        if (singleContentCat != null && singleContentCat.size() == 0 && numContentCats == 1 && singleContentCatLocal != null)
            singleContentCat.add (singleContentCatLocal);

        return catsStillDownloading;
    }

    /**
     * Ignored while MainActivity is inactive. Progress is stored only for codes already in the map
     * from initCatDownloadStates; other codes only cause a redraw. At 100 the category becomes
     * clickable, cached category images are cleared and the list is rebuilt through refresh.
     */
    public void setUpdateProgress (int catCode, int prog)
    {   Log.i ("jjj", "catCode/prog: " + catCode + "/" + prog + ", activity active: " + MainActivity.activityIsActive);
        if (MainActivity.activityIsActive)
        {   if (catCodeToProgMap.containsKey (catCode))
            {   catCodeToProgMap.put (catCode, prog);
                if (prog == 100)
                {   catCodeClickableMap.put (catCode, true);
                    CatImageCache.getCatImageCache().clear ();
                    refresh();
                }
            }
            notifyDataSetChanged();
        }
    }

    public int getNumCats ()
    {   return cats.size();
    }

    /**
     * Returns true when the code is absent, and otherwise the stored flag.
     */
    public boolean getCatIsClickable (int catCode)
    {   return !catCodeClickableMap.containsKey(catCode) || catCodeClickableMap.get(catCode);
    }

    /**
     * A row's id is simply its position.
     */
    @Override
    public long getItemId(int position)
    {   return position;
    }

    /**
     * Fills catsIn in this order: poem-of-the-day web categories, database content categories,
     * then MedLine, ForU feed, ForU journals and the FCD category when their resources exist. The
     * returned count is the list size right after the database categories, so it includes web
     * categories but not the ones added after it.
     */
    public static int collectCats (ArrayList<Category> catsIn, Context context)
    {   catsIn.clear ();
        ResourceDB resourceDB = ResourceDB.getResourceDB (context);

        // add Web Categories - e.g. POTD
        // check here if this app (according to propsLoader customerKey) has a poem of the day
        String customerKey;
        {   PropsLoader propsLoader = PropsLoader.getProperties (context);
            customerKey = propsLoader == null ? null : propsLoader.getCustomerKey();
        }
        // A null or empty customer key skips every web category.
        if (customerKey != null && customerKey.length() > 0)
        {   ArrayList<Integer> iclIDs = new ArrayList<Integer> ();
            // A null extra collects the ids of all ICL resources.
            resourceDB.getResIdsByTypeExtra ("ICL", null, iclIDs);
            for (int resID : iclIDs)
            {   ResourceRec resource = ResourceDB.getResourceDB(context).getResourceByID (context, resID);
                // Web categories are added only outside tab mode.
                if (isPoemOfTheDay (resource.getExtra()) && !UBActivity.getTabMode())        // not shown in tablet mode
                    catsIn.add (new WebCategory (context, resID, customerKey));
            }
        }

        CategoriesDB.getCategoriesDB(context).collectListModelItems (context, catsIn, true);
        int numContentCats = catsIn.size ();

        ResourceRec resourceRec = resourceDB.getResourceByType (context, "MLC");
        if (resourceRec != null)
            catsIn.add (new MedlineCategory (context));

        resourceRec = resourceDB.getResourceByType (context, "FRU");
        if (resourceRec != null)
            catsIn.add (new ForuCategory (context, resourceRec, ForuCategory.ForuCatType.foru_feed));
        resourceRec = resourceDB.getResourceByType (context, "JNL");
        if (resourceRec != null)
            catsIn.add (new ForuCategory (context, resourceRec, ForuCategory.ForuCatType.foru_journals));

        resourceRec = resourceDB.getResourceByType (context, "FCD");
        if (resourceRec != null)
            catsIn.add (new GraspCategory (context, resourceRec));

        return numContentCats;
    }

    /**
     * Case-sensitive substring match on the resource's extra text.
     */
    private static boolean isPoemOfTheDay (String extra)
    {   return extra.contains("poemoftheday");
    }

    // use this when list needs to be refreshed
    public void refresh()
    {   initCats ();
        notifyDataSetChanged();
    }

    /**
     * Null until initCatDownloadStates has found exactly one content category with a status.
     */
    public ContentCategory getSingleCategory ()
    {   return singleCat;
    }

}
