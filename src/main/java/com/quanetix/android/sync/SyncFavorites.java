package com.quanetix.android.sync;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.medline.TagDialogView;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.FavoritesDeletedDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.Savable;
import com.quanetix.android.record.SavableContract;
import com.quanetix.android.utility.PropsLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SyncFavorites {
	
	private static final String TAG = "SyncFavs";
	/**
	 * A single shared instance. The context passed on the first call is the one kept for its whole
	 * lifetime.
	 */
	private static SyncFavorites instance;
	private Context context;
	private String baseUrl;
	private String clientID;
	private String key;
	private FavoritesDeletedDB ddb;
	private LastFavoritesSyncTime lfst;
	private SimpleDateFormat dateFormat;
	
	private static final String API_FAV = "favapi";
	
	private static final String CMD_UNFAV = "unfav";
	private static final String CMD_FAV = "fav";

	public static final String DEFAULT_BASE_URL_APPEND = "apis";
	
	private SyncFavorites(Context context){
		
		this.context = context;
		this.ddb = FavoritesDeletedDB.getFavoritesDeletedDB(this.context);
		this.lfst = LastFavoritesSyncTime.getLastFavoritesSyncTime(this.context);
		this.baseUrl = PropsLoader.getProperties(this.context).getBaseUrl(context) + DEFAULT_BASE_URL_APPEND;
		this.key = PropsLoader.getProperties(this.context).getCustomerKey();
		this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Dates sent to and parsed from the server use UTC in the format "yyyy-MM-dd HH:mm:ss".
		this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		// set clientID
		this.clientID = "";
		try{
			this.clientID = URLEncoder.encode(UBActivity.getDeviceID(this.context), "UTF-8");
		} catch (UnsupportedEncodingException uee){
			Log.e(TAG, "SyncFavorites()-> " + uee.getMessage());
		}
		
	}

	public static SyncFavorites getSyncFavorites(Context context){
		if(instance == null){
			instance = new SyncFavorites(context);
		}
		return instance;
	}
	
	/*
	 * Sync Favorites in a new thread (threaded process)
	 * 
	 * Once the process is done, a message is sent to postThreadHandler if one was passed.
	 */
	public void sync(final Handler postThreadHandler, final boolean initialSync) 
	{
		// start new thread
		Thread th = new Thread(new Runnable()
		{
			public void run()
			{	
				// sync
				String key = PropsLoader.getProperties(context).getCustomerKey();
				// With no customer key nothing is synced, but the handler below is still notified.
				if (key != null && key.length() > 0)
				{
		    		SyncStatus status = new SyncStatus();
		    		syncUnthreaded(status, key, initialSync);
				}
		        
		        // send message indicating that we're done
		        if (postThreadHandler != null) {
		        	// Message what=0 is sent whether or not the sync ran or succeeded.
		        	postThreadHandler.sendEmptyMessage(0);
		        }
			}
		});
		th.start();
	}
	
	// returns String from InputStream to test connection, Log, etc.
	private static String convertString(InputStream is)
    	throws IOException
    {
        // The platform default charset is used, and line breaks are dropped when lines are joined.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String output = "";
        String line = "";
        while ((line = reader.readLine()) != null) {
        	output += line;
        }
        is.close();
        
        return output;
    }
	
	/**
	 * Sync Favorites (UNTHREADED process)
	 * 
	 */
	public void syncUnthreaded(SyncStatus status, String customerKey, boolean initialSync) {
		// Serializes syncs on this instance so two threads cannot post or update the last sync
		// time at once.
		synchronized(this){
			
			
			HashMap<String, String> params = new HashMap<String,String>();
			
			/* 
			 * Keep track of (in milliseconds) when the synchronization process starts.  The lastSync time
			 * will be updated with this time stamp, not with the time of server's response.
			 */
			long lastSync = lfst.getLastSync();
			// A stored lastSync of 0 means no successful sync has happened yet, so it is treated
			// as an initial sync.
			boolean bInitialSync = (lastSync == 0 || initialSync);
			// Taken before local changes are read. A favorite changed during the request is
			// therefore newer than the stored time and is sent again next sync.
			long syncStartTime = System.currentTimeMillis();

			// transfer records from DB to array
			ArrayList<String> uf_recCodes = ddb.getRecordsAfterDate(lastSync);
			for(int i = 0; i < uf_recCodes.size(); i++){
				params.put(CMD_UNFAV + i, uf_recCodes.get(i));
			}
			ArrayList<FavMedRecord> fmrl = FavoritesDB.getInstance(context).getFavMedRecordsByDate(context, lastSync);
			int favs = 0; // each change goes under its own key: fav0, fav1, ...
			for(FavMedRecord fmr : fmrl){
				Record record = fmr.getRecord();
				MedlineDBSavable sv = fmr.getMedlineSavable();
				String tumbler = "";
				
				if(record != null){
					// create tumbler & adds to params list
					tumbler = createTumbler(record);
					params.put(CMD_FAV + favs++, tumbler);
				}
				else if(sv != null){
					// create tumbler & adds to params list
					
					if(sv.getSavableType() == SavableContract.SavableType.citation){
						tumbler = createTumbler(sv);
						params.put(CMD_FAV + favs++, tumbler);
					} else if (sv.getSavableType() == SavableContract.SavableType.search){
						tumbler = createTumbler(sv);
						// search tumblers are sent with '&' in place of '^'
						tumbler = tumbler.replace("^", "&");
						params.put(CMD_FAV + favs++, tumbler);
					} 
				}
			}
			                
			// call syncFavorites method to post(send) params to server
			int status_code = syncFavorites(params, bInitialSync, customerKey);
			
	        // Only status 1 clears the deletion list and advances lastSync. On failure, both stay
	        // as they were, so the same changes are resent next time.
	        if(status_code == 1){
	        	// reset deletion records since the sync succeeded (1 was returned)
	        	ddb.removeAll();
	        	lfst.setLastSync(syncStartTime);
				Log.i(TAG, "Synced Favorites Success");
	        } else {
	        	// sync failed
				Log.i(TAG, "Synced Favorites FAILURE!!!");
	        }
		}
	}
	
	// sync favorites helper method that actually passes the parameter list to the server
	public int syncFavorites(HashMap<String, String> params, boolean initialSync, String customerKey){
		
		/* Set Default params
		 * "fav" and "unfav" params need to be set before calling syncFavorites method.
		 */ 
		params.put("cmd", API_FAV);
		params.put("clid", this.clientID);
		params.put("ck", customerKey);
		params.put("subcmd", "sync");
		if (initialSync)
			{
			params.put("initial", "true");
			}
		
		Log.i(TAG, "syncFavorites base url: " + this.baseUrl);
		Log.i(TAG, "syncFavorites parameters:");
		for(String p : params.keySet()){
			// the customer key is not written to the log
			Log.i(TAG, " " + p + " = " + ("ck".equals(p) ? "***" : params.get(p)));
		}
		
		int status_code = 0;
		try {
			// make the HTTP Post request
			String json = HttpConnectivity.httpPost(this.baseUrl, params);
			Log.i(TAG, "syncFavs JSON: " +json);
			Log.i(TAG, "syncFavs JSON size: " +json.length());

			// An empty response, or one without "status", leaves status_code at 0, which is
			// treated as failure.
			if(!json.equals("")){
				JSONObject joverall = new JSONObject(json);
				if (joverall.has("status"))
					{
					status_code = joverall.getInt("status");
					}
				

				// CONTINUE if status is 1
				if(status_code == 1 && joverall.has("favorites_sync") && !joverall.isNull("favorites_sync")){

					JSONObject jfavorites_sync = joverall.getJSONObject("favorites_sync");

					// pass JSON with unfavorites key to remove favorites
					unfavorites(jfavorites_sync);

					// pass JSON with new favorites to re-add favorites (sync favorites with webapp)
					favorites(jfavorites_sync);

				}
			}		

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnknownHostException e){
			e.printStackTrace();
		}

		
	    return status_code;
	}
	
	// unfavorites is responsible for parsing JSON with <id> tags for removal from local DB
	private void unfavorites(JSONObject jfavs) throws JSONException{
		
		// if no unfavorites are present, just return
		if(jfavs.has("unfavorites")){

			JSONObject junfavs = jfavs.getJSONObject("unfavorites");

			JSONArray junfav = new JSONArray();
			// check if object or array is present
			Object o = junfavs.get("favorite");
			if(o instanceof JSONObject){
				junfav.put((JSONObject) o);
			}
			else if(o instanceof JSONArray){
				junfav = (JSONArray) o;
			}

			JSONTokener jt = new JSONTokener(junfavs.toString());
			// Process the JSON 
			// REMOVE all necessary records from saved records
			for(int jj = 0; jj < junfav.length(); jj++){
				JSONObject juf = junfav.getJSONObject(jj);
				String type = juf.getString("type");
				if(type.equals("FTD")){
					int code = juf.getInt("code");
					String catcode = String.valueOf(juf.getInt("catcode"));

					// Record key
					String rec_key = String.format("%s-%s-%d", type, catcode, code);
					FavoritesDB.getInstance(context).removeRecord(code);
					// remove tag entries associated with deleted record
					FavoritesDB.getInstance(context).removeRecFromAllTags(rec_key);

				} else if (type.equals("MLU")) {
					String code = juf.getInt("code")+"";

					Citation mlx = new Citation(juf);
					FavoritesDB.getInstance(context).removeSavable(mlx);
					// remove tag entries associated with deleted record
					FavoritesDB.getInstance(context).removeRecFromAllTags(mlx);

				} else if (type.equals("MLS") || type.equals("MLC")) {
					String code = null;
					String id = "";
					if (juf.has("id"))
						{
						id = juf.getString("id");
						}
					// An id such as "MLS-364-abc" yields code "abc". Any id that does not split
					// into exactly three parts removes nothing.
					String[] spl = id.split("-");
					if (spl.length == 3) code = spl[2];
					
					if (code != null) {
						FavMedRecord fmr = FavoritesDB.getInstance(context).getFavMedRecord(code);
						if(fmr != null){
							SearchData medLSearch = (SearchData) fmr.getMedlineSavable();
							if (medLSearch != null) {
								FavoritesDB.getInstance(context).removeSavable(medLSearch);
								// remove tag entries associated with deleted record
								FavoritesDB.getInstance(context).removeRecFromAllTags(medLSearch);
							}
						}
					}
				}

			}

		}
	}
	
	// favorites is responsible for parsing JSON and restoring favorites from webapp
	private void favorites(JSONObject jfavs) throws JSONException{
		JSONObject jfavorites;
		if(jfavs.has("favorites")){
			 jfavorites = jfavs.getJSONObject("favorites");

			JSONArray jfavorite = new JSONArray();
			// check if object or array is present
			Object o = jfavorites.get("favorite");
			if(o instanceof JSONObject){
				jfavorite.put(o);
			}
			else if(o instanceof JSONArray){
				jfavorite = (JSONArray) o;
			}
			
			// iterate through each favorite
			for(int ik = 0; ik < jfavorite.length(); ik++){
				JSONObject jf = jfavorite.getJSONObject(ik);
				Log.i(TAG, "fav obj: " + jf.toString());
				String type = jf.getString("type");
				String id = "";
				String saveDateStr = jf.getString("date");
				long saveDate = 0;
				// saveDate is long representing number of milliseconds since the epoch (Jan 1 1970)
				try {
					// If the date fails to parse, saveDate stays 0.
					saveDate = dateFormat.parse(saveDateStr).getTime();
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
				String catcode = "";
				String code = "";
				String title = "";

				FavMedRecord fmr = null;
				if(type.equals("FTD")){

					id = jf.getString("id");
					code = jf.getInt("code") + "";
					title = jf.getString("title");
					catcode = jf.getInt("catcode") + "";

					// create catid key
					String catid = code;

					// generate a category item 
					ContentCategory category = CategoriesDB.getCategoriesDB(this.context).getCategory(this.context, Integer.valueOf(catcode));

					Record record = Record.createRecord(this.context, catid, category, title, saveDate);
					// An existing record with this code is not added again, but its tags are still
					// synced below.
					if(!FavoritesDB.getInstance(context).containsRecordCode(Integer.valueOf(code))){
						FavoritesDB.getInstance(context).addRecord(record, title, Integer.valueOf(catcode));
					}
					fmr = new FavMedRecord(this.context, record);

				} else if (type.equals("MLU")) {

					code = jf.getInt("code") + "";

					title = jf.getString("title");

					Citation mlx = new Citation(Integer.valueOf(code), title);
					mlx.setTime(saveDate);
					FavoritesDB.getInstance(context).addSavable(mlx, false);
					fmr = new FavMedRecord(this.context, mlx);

				} else if (type.equals("MLS") || type.equals("MLC")) {
					String search = jf.has("querymobile") ? jf.getString("querymobile") : "";
					String stitle  = jf.has("title") ? jf.getString("title") : "";
					SearchData searchData = null;
					try {
						Log.i(TAG, "creating new searchData, title: " + stitle + ", queryMobile: " + search);
						searchData = new SearchData(search, saveDate, 0, stitle);
					} catch (ParseException e) {
						Log.e(TAG, e.getMessage());
					}
					if (searchData != null) {
						FavoritesDB.getInstance(context).addSavable(searchData, false);
						fmr = new FavMedRecord(this.context, searchData);
					} else {
						Log.e(TAG, "MLS -> searchData is null");
					}
				}
				if(fmr != null){
					// syncTags
					syncTags(jf, fmr);
				}
			}
		}
	}

	// syncTags is used by favorites method to restore the tag entries for <fav> tags
	private void syncTags(JSONObject jf, FavMedRecord fmr) throws JSONException{
		FavoritesDB.getRecParamsForTagTable(fmr.getRecord(), fmr.getMedlineSavable());

		// TAGS -> check if local db sync is needed
		boolean bTagTableSyncRqrd = false;
		JSONArray jtags_arr = null;
		// A missing or null "tags" entry clears every local tag for this favorite.
		if(!jf.has("tags") || jf.isNull("tags")){
			// force local tag table sync
			bTagTableSyncRqrd = true;
		} else {
			JSONObject jtags = jf.getJSONObject("tags");
			if (jtags == null ||
					jtags.has("tag") == false ||
					jtags.isNull("tag") == true ||
					jtags.toString().contains("[null]"))
			{
				// force local sync if empty and fav saved to query
				// tag saved to non-query should not empty local db table
				bTagTableSyncRqrd = true;
			}
			if (bTagTableSyncRqrd == false){
				jtags_arr = jtags.getJSONArray("tag");
			}
		}
		
		if (bTagTableSyncRqrd == false)
		{
			// CONSTRUCT the params to be sent to server
			ArrayList<String> server_tag_list = new ArrayList<String>();
			for(int itag = 0, itlen = jtags_arr.length(); itag < itlen; itag++){
				server_tag_list.add(jtags_arr.getString(itag));
			}

			// GET currently saved tags
			ArrayList<String> delimit_tags = TagDialogView.getTagsForFavMedRec(this.context, fmr);
			// local tags that are not on the server are removed
			ArrayList<String> tags_to_delete = new ArrayList<String>();
			for(int ivv = 0; ivv < delimit_tags.size(); ivv++){
				String ss = delimit_tags.get(ivv);
				// Local tags the server does not list are removed. The server list is then added,
				// so the local tags end up matching the server.
				if(!server_tag_list.contains(ss)){
					tags_to_delete.add(ss);
				}
			}
			FavoritesDB.getInstance(context).removeRecFromSpecificTags(
					fmr.getSavable(),
					tags_to_delete,
					true);

			FavoritesDB.getInstance(context).addTagsToDB(
					fmr.getSavable(),
					server_tag_list,
					true);					
		}

		if (bTagTableSyncRqrd == true){
			// remove tag entries associated with record
			FavoritesDB.getInstance(context).removeRecFromAllTags(fmr.getSavable());
		}
	}

	// ^ TAGS DONE			
	
	// MEDLINE CHECK ARRAYLIST METHOD	
	public static ArrayList<String> getMedlContentTypes()
		{
		ArrayList<String> list = new ArrayList<String>();
		list.add("MLU");
		list.add("MLS");
		list.add("MLC");
		return list;
		}
	
	// returns the contentType of a certain type of record/savable
	public static String getContentTypeString(Record fr, MedlineDBSavable mdbs){
		String savableParam = "UNKNOWN_CONTENT_TYPE";

		// generate Tumbler for server sync-ing
		if (fr != null) {
			savableParam = "FTD";
		} else if(mdbs != null){
			if (mdbs.getSavableType() == SavableContract.SavableType.citation){
				savableParam = "MLU";
			} else if (mdbs.getSavableType() == SavableContract.SavableType.search){
				// A search whose parameters contain "st=C" is typed MLC. Any other search is MLS.
				if(mdbs.getParamsString().contains("st=C")){
					savableParam = "MLC";
				} else {
					savableParam = "MLS";
				}
			} 
		} 

		return savableParam;
	}
	
	// creates the tumbler to send fav params in fav{$tumbler} format
	public String createTumbler(Savable sv){
		String tumbler = "";
		if(sv instanceof Record){
			Record fr = (Record) sv;
			tumbler = createRecordTumbler(fr);
		} else if(sv instanceof MedlineDBSavable){
			MedlineDBSavable mdbs = (MedlineDBSavable) sv;
			tumbler = createTumbler(mdbs);
		} 
		
		return tumbler;

	}

	// creates the tumbler to send fav params in fav{$tumbler} format
	public String createRecordTumbler(Record fr){
		String tumbler = "";
		Category cat = fr.getCategory(this.context);
		if(cat instanceof ContentCategory){
			ContentCategory content = (ContentCategory) cat;
			Date time = new Date(fr.getTime());
			String tags = getTagsForTumbler(fr);
			// Format is key|date|title|tags. An empty string is returned when the category is not
			// a ContentCategory.
			tumbler = fr.getKeyString() + "|" + dateFormat.format(time) + "|" + fr.getTitle(this.context) + "|" + tags;
		}
		return tumbler;
	}

	/**
	 * Creates the tumbler to send fav params in fav{$tumbler} format
	 * 
	 * @return the tumbler string for the savable
	 */
	public String createTumbler(MedlineDBSavable mdb_savable){

		String tumbler = "";
		String key = "";
		String contentType = mdb_savable.getSavableTypeCode().name();
		// Citation
		if (mdb_savable.getSavableType() == SavableContract.SavableType.citation){
			key = ((Citation) mdb_savable).getPMID();
			Log.i(TAG, "createTumblr params; " + key);
		}
		// Search
		else if(mdb_savable.getSavableType() == SavableContract.SavableType.search){
			key = mdb_savable.getKeyString();
			Log.i(TAG, "createTumblr; " + key);
		}
		
		// Every Medline tumbler uses the fixed category key 364.
		String catKey = "364";
		Date time = new Date(mdb_savable.getSaveDate());
		String tags = getTagsForTumbler(mdb_savable);
		
		// For example, a citation with PMID 123 gives "<type>-364-123|<date>|<display>|a,b".
		tumbler = contentType + "-" + catKey + "-" + key + 
				"|" + dateFormat.format(time) + "|" + 
				mdb_savable.getDisplayString() + "|" + tags;
		
		return tumbler;
	}

	// this grabs tags for a savable object
	private String getTagsForTumbler(Object savable){
		FavMedRecord fmr = null;
		if(savable instanceof MedlineDBSavable){
			fmr = new FavMedRecord(this.context, (MedlineDBSavable) savable);
		} else{
			fmr = new FavMedRecord(this.context, (Record) savable);
		}
		ArrayList<String> tags_a = TagDialogView.getTagsForFavMedRec(this.context, fmr);
		// COMMA separate tags
		String tags_s = "";
		for(String s : tags_a){
			tags_s += s + ",";
		}
		if(tags_s.length() > 0){
			// Drops the trailing comma, so tags "a" and "b" give "a,b". No tags give "".
			tags_s = tags_s.substring(0, tags_s.length() - 1);
		}

		Log.i(TAG, "tags for tumbler: " + (tags_s.length() == 0 ? "(none)" : tags_s));
		return tags_s;
	}
	
}
