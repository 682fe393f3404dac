/*
 * Reads and writes the app's key/value settings, kept as a single cached instance that mirrors a
 * properties file in the app directory. getProperties hands out that instance, rebuilding it
 * whenever the file is missing, and the constructor either loads the file or writes a fresh set of
 * defaults to it. Typed getters and setters sit on top of the Property-keyed overloads, so every
 * stored key is the name of a Property constant. Some setters call save at once, while plain
 * setProperty calls change only memory until save runs. resetInstance and deletePropertiesFile
 * drop the cache so that the next getProperties builds it again.
 */
package com.quanetix.android.utility;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.savables.FavoritesFilterRecyclerAdapter;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class PropsLoader extends Properties {
    private static final long serialVersionUID = 1712505737022212965L;
    /**
     * The shared instance returned by getProperties; it is set to null by resetInstance, by
     * deletePropertiesFile and whenever the file is found missing, which forces the next call to
     * rebuild it.
     */
    private static PropsLoader instance = null;
    public static final String PROPS_FILE_NAME = "unbound.properties";
    public static final String FAM_DRUG_CID = "CQfd"; //drugs
    private static final String DEFAULT_BASE_URL_PRE_LOLLIPOP =	"http://www.vendor.example/";
    private static final String DEFAULT_BASE_URL =	"https://www.vendor.example/";

    /**
     * Returns the cached instance, but first checks the file on disk. For example, after
     * deletePropertiesFile the next call finds no file, builds a new instance, and that
     * constructor writes the defaults back to disk.
     */
    public static PropsLoader getProperties(Context context) {
        // if the props file does not exist (was deleted). create a new instance
        if( ! (new File(UBActivity.getAppDir(context) + PROPS_FILE_NAME).exists()) ) {
            Log.i("sync","new props");
            instance = null;
        }
        if(instance==null) {
            instance = new PropsLoader(context);
        }
        return instance;
    }
    /**
     * Loads the existing file if there is one; otherwise it seeds defaults and saves them, so the
     * file exists for every later existence check. Exceptions raised while loading are swallowed,
     * which leaves an empty or partly filled instance.
     */
    private PropsLoader(Context context) {
        try {
            String propsFilePath = UBActivity.getAppDir(context) + PROPS_FILE_NAME;
            File propsFile = new File(propsFilePath);
            if(propsFile.exists()) {
                DataInputStream is = new DataInputStream(new FileInputStream(propsFilePath));
                this.load(is);
                is.close();
            } else {
                // The defaults seed base_url with the platform-dependent URL and set du, dustats
                // and preview_status to "0", rating_open_ctr to "1" and naid_equals_true to
                // "true".
                setProperty(Property.base_url.name(), getDefaultBaseUrl());
                setProperty(Property.du, "0");
                setProperty(Property.dustats, "0");
                setProperty(Property.rating_open_ctr,"1");
                setProperty(Property.preview_status, "0");
                setProperty(Property.naid_equals_true, "true");
                // Saving here creates the file, so the next getProperties call finds it and keeps
                // this instance instead of rebuilding it.
                save(context);
            }
        } catch (Exception e){}
    }
    /**
     * Checks only whether the file exists on disk, not what is in memory.
     */
    public boolean fileInitiated(Context context) {
        String propsFilePath = UBActivity.getAppDir(context) + PROPS_FILE_NAME;
        return new File(propsFilePath).exists();
    }
    // correct the endpoint URL. old endpoints containing "cogniq" are replaced by the default,
    // and makes sure that a URL without an ending forwardslash is ok
    private String correctBaseUrl(Context context, String baseUrl) {
        if(baseUrl.contains("cogniq")) {
            return getDefaultBaseUrl();
        } else if(! baseUrl.endsWith("/")) {
            return baseUrl + "/";
        } else {
            return baseUrl;
        }
    }
    /**
     * Below API level 21 (Lollipop) the http form of the default is returned, and from 21 on the
     * https form.
     */
    public static String getDefaultBaseUrl() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return DEFAULT_BASE_URL_PRE_LOLLIPOP;
        }
        return DEFAULT_BASE_URL;
    }
    /**
     * Returns the stored base_url written by setBaseUrl (corrected), or the default when none is stored.
     */
    public String getBaseUrl(final Context context) {
        // The correction also runs on read, so a value that reached the file without a trailing
        // slash still comes back ending in "/".
        return correctBaseUrl( context, getProperty(Property.base_url, getDefaultBaseUrl()) );
    }
    /**
     * When the new key differs from the stored one, the data directory and the app directory are
     * deleted before the new key is stored, and the cached instance is dropped afterwards.
     */
    public void setCustomerKey(Context context, String customerKey) {
        // If the customer key has changed, delete the downloaded resources and database
		ResourceDB.getResourceDB(context);
        String curCK = getCustomerKey();
		// The stored key defaults to "", so on first use any non-empty key counts as a change. For
		// example, a stored "" and a new "abc" lead to deletion, while storing the same key again
		// deletes nothing.
		boolean shouldDeleteOldData = (curCK == null || !curCK.equals(customerKey));

		if(shouldDeleteOldData) {
            String dataDir = UBActivity.getDataDir(context);
			String dataErr = UBActivity.deleteDir(new File(dataDir));
            String appDataDir = UBActivity.getAppDir(context);
            String appDataErr = UBActivity.deleteDir(new File(appDataDir));
            // A non-empty string from deleteDir is treated as a failure. When both deletions fail,
            // only the data-directory toast is shown.
            if (dataErr.length() > 0 || appDataErr.length() > 0) {
                Log.e("jjj", "could not remove encrypted resources due to change in customer key");
                if (dataErr.length() > 0) {
                    Toast.makeText(context, "Could not remove the data directory. Please remove it manually. Path: " + dataDir, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "Could not remove the app data. Please reinstall the app and try again.", Toast.LENGTH_LONG).show();
                }
			} else {
				Log.i("jjj", "successfully removed previously downloaded data while storing customer key");
			}
		}

        setProperty(Property.customer_key,customerKey);
		// The cached instance is dropped after the key is set, so the next getProperties builds a
		// fresh one from whatever file is on disk.
		PropsLoader.resetInstance();
    }
    /**
     * True whenever the key is present, even if its value is empty, which getCustomerKey cannot
     * tell apart from a missing key.
     */
    public boolean containsCustomerKey() {
        return containsKey(Property.customer_key.name());
    }
    public String getCustomerKey() {
        return getProperty(Property.customer_key, "");
    }
    public void setCreatorId(String creatorId) {
        setProperty(Property.creator_id,creatorId);
    }
    // the creator_id stored in the properties can be blank, so fall back to the bundled one
    public static String getCreatorId(Context ctx) {
        String cid = getProperties(ctx).getCreatorId();
        // An empty result covers both a missing key and a blank stored value, and either case
        // falls back to the bundled string resource.
        if(cid.length()==0) {
            cid = ctx.getString(R.string.creator_id);
        }
        return cid;
    }
    private String getCreatorId() {
        return getProperty(Property.creator_id,"");
    }
    public void setBaseUrl(Context context, String baseUrl) {
        setProperty(Property.base_url, correctBaseUrl(context, baseUrl));
    }
    public int getPreviewStatus() {
        // Maps only the exact strings "0" to "4" to their numbers. A missing key or any other
        // text, such as " " or "5", gives -1.
        int itemToReturn = -1;
        if(containsKey(Property.preview_status)) {
            String previewStatus = getProperty(Property.preview_status," ");
            if (previewStatus.equals("0")) {
                itemToReturn = 0;
            } else if (previewStatus.equals("1")) {
                itemToReturn = 1;
            } else if (previewStatus.equals("2")) {
                itemToReturn = 2;
            } else if (previewStatus.equals("3")) {
                itemToReturn = 3;
            } else if (previewStatus.equals("4")) {
                itemToReturn = 4;
            }
        }
        return itemToReturn;
    }
    public String previewOrFullForAnalytics() {
        // Statuses 0 to 2 give "PREVIEW". Statuses 3 and 4, and the -1 returned for a missing or
        // unknown value, give "FULL".
        int previewStatus = getPreviewStatus();
        if (previewStatus == 0 || previewStatus == 1 || previewStatus == 2) {
            return "PREVIEW";
        }
        return "FULL";
    }
    public void setPreviewStatus(int status) {
        // Values outside 0 to 4 are ignored and leave the stored status unchanged. This setter
        // changes memory only, and the change reaches disk on the next save.
        switch (status) {
            case 0: {setProperty(Property.preview_status,"0");
                break;
            }
            case 1: {setProperty(Property.preview_status,"1");
                break;
            }
            case 2: {setProperty(Property.preview_status, "2");
                break;
            }
            case 3: {setProperty(Property.preview_status, "3");
                break;
            }
            case 4: {setProperty(Property.preview_status, "4");
                break;
            }
        }
    }
    public boolean getDoSync() {
        // Only the exact text "true" counts as true, so "TRUE" or a missing key gives false.
        return getProperty(Property.do_a_sync,"false").equals("true");
    }
    public void setDoSync(boolean doSync, Context context) {
        // Unlike setPreviewStatus or setCreatorId, this setter and the similar ones below write
        // the file at once through save.
        setProperty(Property.do_a_sync, doSync ? "true" : "false");
        save(context);
    }
    //readers foru feed
    public boolean getOpenForuFeed() {
        return getProperty(Property.open_foru_feed,"false").equals("true");
    }
    public void setOpenForuFeed(boolean isOpenReadersFeed, Context context) {
        setProperty(Property.open_foru_feed,(isOpenReadersFeed ?  "true" : "false"));
        save(context);
    }
    public boolean getNotifLaunched() {
        return getProperty(Property.notif_launched,"false").equals("true");
    }
    public void setNotifLaunched(boolean launched, Context context) {
        setProperty(Property.notif_launched, launched ? "true" : "false");
        save(context);
    }
    public String getNewSyncKeysum() {
        return getProperty(Property.new_sync_keysum,"");
    }
    public void setNewSyncKeysum(String new_sync_keysum, Context context) {
        setProperty(Property.new_sync_keysum, new_sync_keysum);
        save(context);
    }
    public String getSyncKeysum() {
        return getProperty(Property.sync_keysum,"");
    }
    public void setSyncKeysum(String sync_keysum, Context context) {
        setProperty(Property.sync_keysum, sync_keysum);
        save(context);
    }
    public void setSuperUser(String superUser, Context context) {
        setProperty(Property.super_user, superUser);
        save(context);
    }
    public String getSuperUser() {
        // Returned as the raw stored string with "false" as the default, not parsed into a
        // boolean.
        return getProperty(Property.super_user, "false");
    }

    public void setFavoritesStickyFilter(FavoritesFilterRecyclerAdapter.FilterType filterType, Context context) {
        setProperty(Property.favorites_sticky_filter, filterType.name());
        save(context);
    }
    public FavoritesFilterRecyclerAdapter.FilterType getFavoritesStickyFilter() {
        FavoritesFilterRecyclerAdapter.FilterType filterType;
        // Unset values default to ALL_DATE. A stored name that no longer matches a FilterType
        // constant makes valueOf throw, and the catch below logs it and also returns ALL_DATE.
        String filterTypeName = getProperty(Property.favorites_sticky_filter, FavoritesFilterRecyclerAdapter.FilterType.ALL_DATE.name());
        try {
            filterType = FavoritesFilterRecyclerAdapter.FilterType.valueOf(filterTypeName);
        } catch (IllegalArgumentException e) {
            filterType = FavoritesFilterRecyclerAdapter.FilterType.ALL_DATE;
            Log.e("props", "Invalid Filter Type", e);
        }
        return filterType;
    }

    /**
     * These overloads store each entry under the Property constant's name(), so the file keys
     * match the enum's spelling exactly.
     */
    public Object setProperty(Property prop,String value) {
        return setProperty(prop.name(), value);
    }
    public String getProperty(Property prop,String defaultVal) {
        return getProperty(prop.name(), defaultVal);
    }
    public boolean containsKey(Property prop) {
        return containsKey(prop.name());
    }
    public void remove(Property prop) {
        remove(prop.name());
    }
    /**
     * Writes every in-memory entry to the file, creating it first if needed. Failures are logged
     * and never thrown, so callers cannot tell whether the write succeeded.
     */
    public void save(Context context) {
        try {
            String propsFilePath = UBActivity.getAppDir(context) + PROPS_FILE_NAME;
            File propsFile = new File(propsFilePath);
            if(! propsFile.exists()) {
                propsFile.createNewFile();
            }
            // The existence check is repeated because createNewFile may not have created the file,
            // and in that case nothing is written.
            if(propsFile.exists()) {
                FileOutputStream os = new FileOutputStream(propsFilePath);
                this.store(os, "");
                os.flush();
                os.close();
            }
        } catch(Exception e) {
            Log.e("ub",e.toString());
            Log.e("ub","could not save Properties file ["+PROPS_FILE_NAME+"]");
        }
    }
    /**
     * Each constant's name is used literally as a key in the file, so renaming a constant orphans
     * the value already stored under the old name.
     */
    public enum Property {
        base_url,
        customer_key,
        creator_id,
        preview_status,
        partner_id,
        inventory_id,
        login_method,
        force_phone_mode,
        du,
        dustats,
        rating_open_ctr,
        rating_done,
        rating_remind_later,
        syncing,
        donesyncing,
        lastsync,
        lastsyncbuild,
        decksupdating,
        cats_updating,
        PRE_KEY_ACTIVATE_URL,
        do_a_sync,
        notif_launched,
        sync_keysum,
        new_sync_keysum,
        super_user,
        acct_info_email,
        acct_info_username,
        interactionskey,
        favorites_sticky_filter,
        open_foru_feed,
        bypass_preview_dialog,
        start_update_in_foreground,
        naid_equals_true
    }
    /**
     * Removes the file, then drops the cached instance in every case, so the next getProperties
     * writes fresh defaults.
     */
    public void deletePropertiesFile(Context context) {
        try {
            String propsFilePath = UBActivity.getAppDir(context) + PROPS_FILE_NAME;
            File propsFile = new File(propsFilePath);
            if (propsFile.exists()) {
                propsFile.delete();
            }
        } catch(Exception e) {
            Log.e("ub","could not delete Properties file: " + e.toString());
        }
        PropsLoader.resetInstance();
    }
    /**
     * Only clears the cache; the file is left as it is and is reloaded by the next getProperties.
     */
    public static void resetInstance() {
        instance = null;
    }
}
