/*
 * Keeps the per-category SQLite database files on the device in step with the versions a server
 * lists. syncSQLiteDBs runs three steps in order. First, getInfoFromWeb fills liteRecs with one
 * server record per active category code. Next, readSQLiteFromDevice prunes versions.db and
 * removes from liteRecs every category already held at the same version. Finally,
 * loadSQLiteOntoDevice downloads whatever is left. liteRecs and brandNewOrNotMap carry state
 * between the steps, both keyed by the category code as a string; downloads run on worker threads
 * when an UpdateStatus is given, and inline on the caller's thread when it is null.
 */
package com.quanetix.android.sync;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PalmHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

public class SQLiteDB
{
    /**
     * Control database in dataDir that records which version of each category database is on the
     * device.
     */
    public static final String CONTROL_DB_NAME = "versions.db";
    private String baseUrl;
    private String customerKey;
    private String creatorId;
    private String dataDir;
    /**
     * Server records still to download, keyed by category code; filled by getInfoFromWeb, pruned
     * by readSQLiteFromDevice and read by the download threads.
     */
    private Hashtable<String, SQLiteRec> liteRecs = new Hashtable<String, SQLiteRec>();
    /**
     * True per category code until readSQLiteFromDevice finds an outdated or incomplete local
     * copy; decides whether a finished download is badged NEW or UPDATED. Every key put in
     * liteRecs is put here too, so the lookup in a download thread always finds an entry.
     */
    private Hashtable<String, Boolean> brandNewOrNotMap = new Hashtable<String, Boolean>();
    private Context context;
    private UpdateStatus updateStatus;

    public SQLiteDB(String baseUrl, String dataDir, String customerKey, String creatorId, Context context, UpdateStatus updateStatus) {
        this.baseUrl = baseUrl;
        this.dataDir = dataDir;
        this.customerKey = customerKey;
        this.creatorId = creatorId;
        this.context = context;
        this.updateStatus = updateStatus;
    }

    /**
     * Each step runs only if the one before returned true. readSQLiteFromDevice always returns
     * true, so the chain stops only when the server does not answer OK. The keys of the status map
     * from CategoriesDB decide which categories count as active.
     */
    public void syncSQLiteDBs() {
        CategoriesDB cdb = CategoriesDB.getCategoriesDB(context);
        HashMap<Integer, Integer> catDownloadStatuses = cdb.getCatDownloadStatuses(new HashMap<Integer, Boolean>());

        if (getInfoFromWeb(catDownloadStatuses))
            if (readSQLiteFromDevice(catDownloadStatuses))
                loadSQLiteOntoDevice();
    }

    //returns true if the server answered OK
    private boolean getInfoFromWeb(HashMap<Integer, Integer> catStatuses) {
        // Expects a first line of OK, one ignored line, then one record per line as
        // id|version|type|extra|date|size. Returns false only for a null, empty or non-OK reply;
        // malformed record lines are logged and skipped without failing the call.
        boolean success = true;

        String sqlDBsURLStr = getSQLiteUrl(baseUrl, customerKey);
        Log.i("jjj", "db url: " + sqlDBsURLStr);

        String dbInfoStr = PalmHelper.readUrl(null, sqlDBsURLStr);

        String statusLine = null;

        StringTokenizer lineToks = null;

        if (null != dbInfoStr) {
            dbInfoStr = dbInfoStr.trim();

            lineToks = new StringTokenizer(dbInfoStr, "\n");
            statusLine = lineToks.hasMoreTokens() ? lineToks.nextToken() : null;
        }

        if (null == statusLine || 0 != statusLine.compareToIgnoreCase("OK")) {
            // Logs at most the first 30 characters of the reply.
            Log.i("jjj", "getting sqlitedb web data: " + (null == dbInfoStr ? "null" : dbInfoStr.substring(0, Math.min(30, dbInfoStr.length()))));
            return false;
        }

        //skip the line after the status line
        if (lineToks.hasMoreTokens())
            lineToks.nextToken();

        while (lineToks.hasMoreTokens()) {
            try {
                String line = lineToks.nextToken();
                if (line.length() < 3)
                    continue;

                // StringTokenizer merges consecutive pipes, so an empty field shifts later fields
                // left. A line with fewer than six fields throws NoSuchElementException, caught
                // below, which drops only that line.
                StringTokenizer elemToks = new StringTokenizer(line, "|");

                String id, type, version, extra, date;
                int size = 0;

                id = elemToks.nextToken();
                version = elemToks.nextToken();
                type = elemToks.nextToken();
                extra = elemToks.nextToken();
                date = elemToks.nextToken();
                String szStr = elemToks.nextToken();

                try {
                    // A non-numeric size is logged and left at 0; the record is still kept.
                    size = Integer.valueOf(szStr);
                } catch (NumberFormatException numEx) {
                    Log.e("jjj", "SQLiteDB: getInfoFromWeb: " + numEx);
                }

                //if extra (cat code) is not a number or not an active cat, ignore this rec
                if (extra.matches("-?\\d+") && catStatuses.containsKey(Integer.parseInt(extra))) {
                    SQLiteRec rec = new SQLiteRec(id, version, type, extra, date, -1);
                    liteRecs.put(extra, rec);
                    brandNewOrNotMap.put(extra, true);
                }

            }
            catch (NoSuchElementException noSuchEx) {
                Log.e("jjj", "SQliteDB: getInfoFromWeb: " + noSuchEx);
            }
        }
        return success;
    }

    //returns true if everything went well
    private boolean readSQLiteFromDevice(HashMap<Integer, Integer> catStatuses) {
        // Walks every versions.db row whose extra is numeric. For a category the server also
        // lists, the row is kept and the category leaves liteRecs only if the versions match and
        // the local file code.db exists with download status 1 or 2. Otherwise the row is deleted
        // so the new download re-adds it, and the category is marked not brand new. Rows for
        // categories the server no longer lists are deleted.
        boolean success = true;
        SQLiteDatabaseFile controlDBFile = new SQLiteDatabaseFile(dataDir, CONTROL_DB_NAME);
        ArrayList<SQLiteRec> recs = controlDBFile.getRecords();
        for (int i = 0; i < recs.size(); i++) {
            SQLiteRec rec = recs.get(i);
            String nameKey = rec.getExtra();
            if (nameKey.matches("-?\\d+")) {
                int catCode = Integer.parseInt(nameKey);
                Log.i("jjj", "readSQLiteFromDevice(), nameKey: " + nameKey);
                SQLiteRec matchingRec = liteRecs.get(nameKey);
                if (null != matchingRec) {
                    if (!catStatuses.containsKey(catCode)) {
                        controlDBFile.removeVersionInfo(rec);
                        continue;
                    }
                    File dbFile = new File(dataDir + File.separatorChar + nameKey + ".db");
                    int status = catStatuses.get(catCode);

                    boolean haveFile = false;
                    if ((status == 1 || status == 2) && dbFile.exists())
                        haveFile = true;
                    Log.i("jjj", "readSQLiteFromDevice: " + dbFile.getAbsolutePath());
                    // Versions must be equal strings, so 3 and 03 count as different.
                    if (rec.isTheSameVersion(matchingRec) && haveFile) {
                        Log.i("jjj", " readSQLiteFromDevice, already have: " + nameKey);
                        liteRecs.remove(nameKey);
                    } else {
                        //device file is old version or missing -- drop its version info
                        Log.i("jjj", " readSQLiteFromDevice, new version, deleting file: " + dbFile.getAbsolutePath());
                        controlDBFile.removeVersionInfo(rec);
                        brandNewOrNotMap.put(nameKey, false);
                    }
                } else {
                    Log.i("jjj", " readSQLiteFromDevice, deleting file");
                    controlDBFile.removeVersionInfo(rec);
                }
            }
        }
        return success;
    }

    private void loadSQLiteOntoDevice() {
        // Downloads each category left in liteRecs into the loading directory, recording successes
        // in versions.db through one SQLiteDatabaseFile shared by all downloads.
        Log.i("jjj", "loadSQLiteOntoDevice()");
        String loadingPath = UBActivity.getLoadingDir(dataDir);
        SQLiteDatabaseFile controlDBFile = new SQLiteDatabaseFile(dataDir, CONTROL_DB_NAME);

        Set<String> set = liteRecs.keySet();

        final int size = set.size();
        Iterator it = set.iterator();
        // The expected thread count and a progress of 0 for every pending category are set before
        // any thread starts.
        if (null != updateStatus) {
            updateStatus.setThreadsLeftToComplete(size);
            while (it.hasNext()) {
                String nameKey = (String) it.next();
                SQLiteRec rec = liteRecs.get(nameKey);
                int catCode = Integer.parseInt(rec.getExtra());
                Log.i("jjj", "setting prog to 0 for db: " + nameKey);
                updateStatus.setProg(catCode, 0);
            }
        }

        // Common download URL; downloadDB appends type, id and version for each record.
        final String dbURL = baseUrl + "syncdb/profile?key=" + customerKey;
        it = set.iterator();

        for (int i = 0; it.hasNext(); i++) {
            // 1-based download number, used only in log output.
            final int dbNum = i + 1;
            final String nameKey = (String) it.next();
            // Without an UpdateStatus each download runs inline and passes false, so it is always
            // badged UPDATED.
            if (null != updateStatus) {
                // Blocks, polling every 100 ms, until UpdateStatus accepts another worker; an
                // interrupt is only logged and the wait goes on.
                while (!updateStatus.registerThread()) {
                    try {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                // Each worker unregisters after downloadDB returns, which lets the next waiting
                // category start. The captured values are final per iteration, so each thread
                // handles its own category.
                new Thread(new Runnable()
                {
                    public void run() {
                        downloadDB(nameKey, dbURL, dbNum, loadingPath, controlDBFile, brandNewOrNotMap.get(nameKey));
                        updateStatus.unregisterThread();
                    }
                }).start();
            } else
                downloadDB(nameKey, dbURL, dbNum, loadingPath, controlDBFile, false);
        }
    }

    private void downloadDB(String nameKey, String dbURL, int dbNum, String loadingPath, SQLiteDatabaseFile controlDBFile, boolean brandNewCat) {
        // Fetches one category database to the loading directory. On success it sets the badge,
        // records the version in versions.db and sets the category status to 1. If the activity is
        // active, it also moves the file out of the loading directory. Progress for the category
        // is set to 100 whether or not the download worked.
        SQLiteRec rec = liteRecs.get(nameKey);
        int catCode = Integer.parseInt(nameKey);
        String urlStr = dbURL + "&type=" + rec.getType() + "&id=" + rec.getID() + "&ver=" + rec.getVersion();
        Log.i("jjj", "db url " + dbNum + ": " + urlStr);
        // Only spaces are escaped; other characters in id, type or version enter the URL
        // unchanged.
        urlStr = urlStr.replaceAll(" ", "%20");

        FileOutputStream out = null;
        // loadingPath is joined without a separator, so it must already end with one.
        String filePath = loadingPath + nameKey + ".db";
        boolean resultSuccess = false;

        try {
            File loadingDirPath = new File(loadingPath);
            if (!loadingDirPath.exists()) {
                Log.i("jjj", "making loadingDirPath dir: " + loadingPath);
                loadingDirPath.mkdirs();
            }

            File outFile = new File(filePath);
            int retries = 0;
            // At most three attempts. retries counts failures, and the loop ends on success or
            // after the third failure. Each attempt deletes and recreates the file and opens a new
            // stream on it.
            do {
                if (outFile.exists())
                    outFile.delete();
                outFile.createNewFile();

                out = new FileOutputStream(filePath);
                resultSuccess = PalmHelper.readBinaryUrlToFile(out, urlStr, updateStatus, catCode, false);
                if (!resultSuccess) {
                    retries++;
                    Log.e("jjj", "problem downloading sqlitedb url: " + urlStr);
                } else
                    Log.i("jjj", "wrote db file: " + filePath + " from url: " + urlStr);
            } while ((!resultSuccess && retries < 3));
        }
        catch (IOException ioex) {
            // An IOException from creating the directory, file or stream ends all attempts with
            // resultSuccess false.
            Log.e("jjj", "downloadDB(): " + ioex);
        }
        finally {
            try {
                if (null != out) {
                    out.flush();
                    out.close();
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            // Version info is written only after a complete download, so a failed one leaves no
            // row and is fetched again on the next sync.
            if (resultSuccess) {
                Log.i("jjj", "downloadDB(), nameKey: " + nameKey + ", brandNewCat: " + brandNewCat);
                // The download threads share badge.properties: one reads and rewrites it at a time.
                synchronized (BadgePropsLoader.class) {
                    BadgePropsLoader.getProperties(context).setBadgeStatus(nameKey, brandNewCat ?
                            BadgePropsLoader.Status.NEW : BadgePropsLoader.Status.UPDATED, context);
                }
                controlDBFile.addVersionInfo(rec);
                CategoriesDB cdb = CategoriesDB.getCategoriesDB(context);
                cdb.updateCatInfoStatus(nameKey, 1);
                //if the activity is active, move the db file to the main directory
                if (null != updateStatus && updateStatus.getActivityIsActive()) {
                    // If the move fails, resultSuccess becomes false and is logged below, though
                    // the version row and status 1 are already written.
                    resultSuccess = cdb.moveFromLoadingDir(context, nameKey);
                }
            }
            if (!resultSuccess) {
                Log.i("jjj", "no success adding " + rec.getDBName());
            }
            if (null != updateStatus) updateStatus.setProg(catCode, 100);
        }
    }

    public static String getSQLiteUrl(String baseUrl, String keyStr) {
        // baseUrl must end with a slash, since syncdb is appended directly. For key K the result
        // is baseUrl followed by syncdb/profile?key=K&type=nall, with the key not URL-encoded.
        StringBuffer sqlDBInfoBuf = new StringBuffer(baseUrl);
        sqlDBInfoBuf.append("syncdb");
        sqlDBInfoBuf.append("/profile?key=");
        sqlDBInfoBuf.append(keyStr);
        sqlDBInfoBuf.append("&type=nall");
        return sqlDBInfoBuf.toString();
    }
}
