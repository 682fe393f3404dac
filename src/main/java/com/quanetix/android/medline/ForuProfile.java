/*
 * Keeps one shared profile of a user's feeds. The profile URL is built only when MEDLINE is
 * enabled and a customer key exists. getProfileFromWeb starts a background fetch that reports to a
 * Handler. The caller then passes the fetched JSON text to processJSON, which rebuilds the journal
 * and saved-search feed lists and the two flags, then notifies every registered listener. Saved
 * searches are matched to feeds by comparing their key=value descriptions, either as maps or as
 * whole strings, and the update counts are read or cleared through those matches.
 */
package com.quanetix.android.medline;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForuProfile  {
	private final static String TAG = "ForuProfile";

    private final static String FIELD_SEEN_INTRO = "has-seen-foru-intro";
    private final static String FIELD_TIMELINE_UPDATED = "timeline-updated";
    private final static String FIELD_FEEDS = "feeds";
	private static ForuProfile instance = null;
	private String url = null;
    private boolean hasSeenForuIntro = true;
    private boolean timelineUpdated = true;

    public final static int JOURNAL_FEED_TYPE = 3;
    public final static int RELATED_ARTICLES_TYPE = 5;
    public final static int SAVED_SEARCH_TYPE = 6;

    private ArrayList<ForuJournal> journalFeeds;
    private ArrayList<ForuSavedSearch> savedSearchFeeds;
    private HashMap<String, ForuProfileChangedListener> changedListenerMap = new HashMap<String, ForuProfileChangedListener>();
    private MedlineCategory mc;

	private ForuProfile(Context aContext, MedlineCategory aMedlineCategory) {
        journalFeeds = new ArrayList<ForuJournal>();
        savedSearchFeeds = new ArrayList<ForuSavedSearch>();
		String customerKey = PropsLoader.getProperties(aContext).getCustomerKey();
		String creatorId = PropsLoader.getCreatorId(aContext);
		mc = aMedlineCategory;
		if (mc.getMedlineEnabled() && (customerKey != null) && (customerKey.length() > 0)) {
			// The URL stays null without MEDLINE enabled or a non-empty customer key. getInstance
			// relies on that null to know it must build again.
			url = mc.getBaseUrl()+"foru-profile?ck="+customerKey+"&ln=en&pl=an&cid="+creatorId;
		}
	}

	public static ForuProfile getInstance(Context aContext) {
		// A null url also triggers a rebuild, so a call made after a customer key becomes
		// available replaces the earlier, URL-less instance.
		if (instance == null) {
			instance = new ForuProfile(aContext, new MedlineCategory(aContext));
		} else if (instance.url == null) {
			instance = new ForuProfile(aContext, new MedlineCategory(aContext));			
		}	
		return instance;
	}
	
	public static void resetInstance() {
		instance = null;
	}


    public interface ForuProfileChangedListener {
        public void onForuProfileChanged(int aFeedType, int aCount);
    }

    public void addListener(String aClassName, ForuProfileChangedListener aListener) {
        // Keyed by class name: a second listener registered under the same name is ignored and the
        // first one is kept.
        if (!changedListenerMap.containsKey(aClassName)) {
            changedListenerMap.put(aClassName, aListener);
        }
    }

    public void removeListener(String aClassName) {
        if (changedListenerMap.containsKey(aClassName)) {
            changedListenerMap.remove(aClassName);
        }
    }

	public void getProfileFromWeb(Handler aHandler) {
        Log.i(TAG, "getProfileFromWeb(), url: "+url);
        if (url == null) {
		    // With no URL, the handler still receives an empty message (what = 0) so the caller is
		    // not left waiting.
		    aHandler.sendEmptyMessage(0); // force empty
        } else {
            PalmHelper.getWebDataInThread(url, aHandler);
        }
	}

    public void processJSON(Context aContext, String jsonStr) {
        Log.i(TAG, "jsonStr: "+ ((jsonStr == null) ? "null" : jsonStr));
        // Flags and lists are reset first, so a null or unparsable response leaves an empty
        // profile with both flags false. A JSONException part-way through keeps the feeds parsed
        // before it.
        hasSeenForuIntro = false;
        timelineUpdated = false;
        clearJournalFeeds();
        clearSavedSearchFeeds();
        if (jsonStr != null) {
            try {
                JSONObject profileObj = new JSONObject(jsonStr);
                hasSeenForuIntro = (profileObj.has(FIELD_SEEN_INTRO) && (profileObj.getInt(FIELD_SEEN_INTRO) == 1));
                timelineUpdated = (profileObj.has(FIELD_TIMELINE_UPDATED) && (profileObj.getInt(FIELD_TIMELINE_UPDATED) == 1));
                // A missing "feeds" key throws, and the catch below handles it.
                JSONArray feeds = profileObj.getJSONArray(FIELD_FEEDS);
                if (feeds != null) {
                    int feedCount = feeds.length();
                    for (int i=0;i<feedCount;i++) {
                        JSONObject feedObj = feeds.getJSONObject(i);
                        int feedType = -1;
                        if (feedObj.has("type")) {
                            feedType = feedObj.getInt("type");
                        }
                        // Only journal (3) and saved-search (6) feeds are kept.
                        // RELATED_ARTICLES_TYPE, a missing type (-1) and any other type are
                        // skipped.
                        switch (feedType) {
                            case JOURNAL_FEED_TYPE:
                                journalFeeds.add(new ForuJournal(aContext, mc, feedObj));
                                break;

                            case SAVED_SEARCH_TYPE:
                                savedSearchFeeds.add(new ForuSavedSearch(feedObj));
                                break;
                        }
                    }
                }
            } catch (JSONException je) {
                Log.e(TAG, "ForuProfile.processJSON()-> "+je.getMessage());
            }
        }
        // let listeners know that the data has arrived
        for (String listener : changedListenerMap.keySet()) {
            // Listeners are called with (0, 0) on every run, whether or not parsing succeeded.
            changedListenerMap.get(listener).onForuProfileChanged(0, 0);
        }
    }

    public ArrayList<ForuJournal> getJournalFeeds() {
        return journalFeeds;
    }

    public ArrayList<ForuSavedSearch> getSavedSearchFeeds() {
        return savedSearchFeeds;
    }

    public void clearSavedSearchFeeds() {
        savedSearchFeeds.clear();
    }

    public void clearJournalFeeds() {
        journalFeeds.clear();
    }

    public String getSavedSearchFeedUrl(Context aContext, SearchData aSearchData) {
        String savedSearchDescription = aSearchData.getParamsString();
        String[] savedSearchParts = savedSearchDescription.split("&");
        for (ForuSavedSearch ss : savedSearchFeeds) {
            // The "MLS-364-" or "MLC-364-" prefix is removed so only the key=value pairs remain to
            // compare.
            String[] foruSavedSearchParts = ss.getString("description").replace("MLS-364-", "").replace("MLC-364-", "").split("&");
            // The first matching feed wins. A feed "q=a" matches a saved search "q=a&s=1", because
            // extra saved-search keys are allowed.
            if (allParamsExist(toHashMap(foruSavedSearchParts), toHashMap(savedSearchParts)))
                return ForuCategory.getForuFeedUrlWithFeedId(aContext, ss.getInt("id"), mc);
        }
        return null;
    }

    public int getCountByDescription(String aDescription) {
        String[] savedSearchParts = aDescription.split("&");
        int count = 0;
        for (ForuSavedSearch ss : savedSearchFeeds) {
            String[] foruSavedSearchParts = ss.getString("description").replace("MLS-364-", "").replace("MLC-364-", "").split("&");
            if (allParamsExist(toHashMap(foruSavedSearchParts), toHashMap(savedSearchParts)))
                count =  ss.getInt("updatedcount");
        }
        return count;
    }


    private HashMap<String, String> toHashMap(String[] aParts) {
        HashMap<String,String> map = new HashMap<String, String>();
        String[] keyValue;
        for (int i=0;i<aParts.length;i++) {
            // "a=b=c" splits into three parts and "a=" into one, since split drops trailing empty
            // strings. Both are logged and left out. For duplicate keys the last one wins.
            keyValue = aParts[i].split("=");
            if (keyValue.length == 2) {
                map.put(keyValue[0], keyValue[1]);
            } else {
                // something is wrong
                Log.e(TAG, "toHashMap()-> incorrect amount of parts in keyValue-> "+keyValue.length);
            }
        }
        return map;
    }
    private boolean allParamsExist(HashMap<String,String> aFeedList, HashMap<String,String> aSavedSearchList) {
        for (String key : aFeedList.keySet()) {
            // A saved search lacking the key gives null, and equals(null) is false, so the match
            // fails. An empty feed map matches any saved search.
            if (!aFeedList.get(key).equals(aSavedSearchList.get(key)))
                return false;
        }

        return true;
    }

    public void setUpdatedCountZeroByDescription(String aDescription) {
        // Compares a '^'- or '&'-separated description, e.g. "q=x^s=1" as "q=x&s=1", with the stored
        // one less its "MLS-364-" or "MLC-364-" prefix, ignoring case.
        String description = aDescription.replace("^","&");
        int i = 0;
        // i follows the loop position, so get(i) is the same feed as ss. Every matching feed is
        // zeroed, not just the first.
        for (ForuSavedSearch ss : savedSearchFeeds) {
            if (ss.getString("description").replace("MLS-364-", "").replace("MLC-364-", "").equalsIgnoreCase(description))
                savedSearchFeeds.get(i).setInt("updatedcount", 0);
            i++;
        }
    }

    public int getTotalUpdatedForFavorites() {
        int count = 0;
        for (ForuSavedSearch ss : savedSearchFeeds) {
            // Counts feeds with a positive update count, not the sum of the counts: counts of 3
            // and 0 give 1.
            if ( ss.getInt("updatedcount") > 0 )
                count++;
        }
        return count;
    }

    public int getTotalUpdatedForU() {
        int count = 0;
        for (ForuJournal j : journalFeeds) {
            if (j.getInt("updatedcount") > 0)
                count++;
        }
        return count;
    }

    public boolean getTimelineUpdated() {
        return timelineUpdated;
    }
    public void setTimelineUpdated(boolean aUpdated) {
        timelineUpdated = aUpdated;
    }

    public boolean getHasSeenForuIntro() {
        return hasSeenForuIntro;
    }

    public void setHasSeenForuIntro(boolean aIntro) {
        hasSeenForuIntro = aIntro;
    }

}
