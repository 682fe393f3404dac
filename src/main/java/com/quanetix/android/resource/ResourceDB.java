/*
 * Keeps resources in a SQLite file named res.db in the app's data directory, in one table whose
 * columns follow ColumnName, and turns rows into ResourceRec objects. A static instance is kept
 * while that file exists at the same path and rebuilt otherwise; building it creates the directory
 * and, only when the file is absent, the table. Each lookup opens its own read-write connection
 * through getSQLDB, queries through query, converts rows with createResRec and closes cursor and
 * connection before returning. Blob bytes come either from the blob column or, when a row names a
 * dbname, from a ResEXRDB for that name cached per instance, and both paths receive the customer
 * key from PropsLoader.
 */
package com.quanetix.android.resource;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class ResourceDB {

    public static final String DB_NAME = "res.db";
    public static final String DB_TABLE_NAME = "resources";

    /**
     * Constant names double as SQL column identifiers through name(), so renaming a constant
     * renames the column that is created and read.
     */
    public enum ColumnName {
        id, type, version, extra, blob, dbname, filepos, blobsize
    };

    private static ResourceDB instance = null;
    private File dbFile = null;
    /**
     * One ResEXRDB per dbname, kept for the life of this instance; an instance rebuilt by
     * getResourceDB starts with an empty map.
     */
    private HashMap<String, ResEXRDB> exrResDBCache =
            new HashMap<String, ResEXRDB>();

    /**
     * dbDirPath is joined to DB_NAME with no separator added, so it must already end with one. If
     * the directory can't be made, dbFile stays null and getSQLDB returns null for every query. An
     * existing file is left as is, without creating the table.
     */
    private ResourceDB(String dbDirPath) {

        File dbDir = new File(dbDirPath);
        if (!dbDir.exists() && !dbDir.mkdirs()) {
            return;
        }

        dbFile = new File(dbDirPath + DB_NAME);
        SQLiteDatabase db = null;

        if (!dbFile.exists()) {
            try {
                db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
                if (db != null) {
                    String SQL_CREATE_TABLE_RESOURCES = "CREATE TABLE IF NOT EXISTS  " + DB_TABLE_NAME + " ("
                            + ColumnName.id.name() + " INTEGER, "
                            + ColumnName.type.name() + " STRING, "
                            + ColumnName.version.name() + " INTEGER, "
                            + ColumnName.extra.name() + " STRING, "
                            + ColumnName.blob.name() + " BLOB, "
                            + ColumnName.dbname.name() + " STRING, "
                            + ColumnName.filepos.name() + " INTEGER, "
                            + ColumnName.blobsize.name() + " INTEGER)";
                    db.execSQL(SQL_CREATE_TABLE_RESOURCES);
                }
            } catch(SQLiteException e) {
                Log.e("jjj", "ResourceDB.<init>, SQLiteException: " + e.toString());
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * Drops the cached instance when res.db no longer exists, so the constructor recreates file
     * and table, and also when the data directory path has changed.
     */
    public static ResourceDB getResourceDB(Context appContext) {
        
        File dbFile = new File(UBActivity.getDataDir(appContext) + DB_NAME);
        if (!dbFile.exists()) {
            instance = null;
        }
        
        if (instance != null) {
            
            File fdb = instance.getDBFile();
            if (fdb == null || !fdb.getAbsolutePath().equals(dbFile.getAbsolutePath())) {
                instance = null;
            }
        }
        if (instance == null) {
            instance = new ResourceDB(UBActivity.getDataDir(appContext));
        }

        return instance;
    }

    /**
     * The next getResourceDB call builds a fresh instance, including an empty ResEXRDB map.
     */
    public static void resetInstance() {
        instance = null;
    }

    /**
     * Returns null when dbFile is null or opening fails; callers check for null and close the
     * connection they get.
     */
    private SQLiteDatabase getSQLDB() {
        SQLiteDatabase db = null;

        if (dbFile == null) {
            return db;
        }

        try {
            db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);

        } catch (SQLiteException e) {
            Log.e("ub", "ResourceDB.getSQLDB, " + e);
            // The return is now null
        }
        return db;
    }

    // Deletes resources with ids between 20000 and 30000 and those of type TST.
    private String removeEncryptedResources() {
        // Returns an empty string on success or the exception text. The id bounds are exclusive,
        // so ids 20000 and 30000 themselves stay, and the type must equal "TST" exactly.
        String ret = "";
        try {
            SQLiteDatabase db =getSQLDB();
            if (db != null) {
                String idCol = ColumnName.id.name();
                String whereClause = idCol + ">20000 AND " + idCol + "<30000";
                db.delete(DB_TABLE_NAME, whereClause, null);
                db.delete(DB_TABLE_NAME, ColumnName.type.name() + "=\"TST\"", null);
                db.close();
            }
        } catch (Exception e) {
            ret = "removeEncryptedResources(), exception: " + e.toString();
        }
        return ret;
    }

    /**
     * Selects from the resources table with no grouping or ordering, returning null when the query
     * throws NullPointerException or SQLiteException; callers treat null as no rows.
     */
    private Cursor query(SQLiteDatabase db, String[] columns, String where, String[] whereArgs) {
        Cursor cur = null;

        try {
            cur = db.query(DB_TABLE_NAME, columns, where, whereArgs, null, null, null);
        } catch (NullPointerException e) {
            Log.e("ub", "DB query " + e.toString());
        } catch (SQLiteException sqle) {

        }

        return cur;
    }

    private ResourceRec createResRec(Context appContext, Cursor cur) {
        return createResRec(appContext, cur, true);
    }

    /**
     * Reads the row the cursor currently points at, so callers position it first. With withBlob
     * false only metadata is filled, as the list model uses; otherwise the blob comes from the
     * ResEXRDB named by dbname or, when dbname is null, from the blob column.
     */
    private ResourceRec createResRec(Context appContext, Cursor cur, boolean withBlob) {

        int resID = cur.getInt(cur.getColumnIndex(ColumnName.id.name()));
        String type = cur.getString(cur.getColumnIndex(ColumnName.type.name()));
        int version = cur.getInt(cur.getColumnIndex(ColumnName.version.name()));
        String extra = cur.getString(cur.getColumnIndex(ColumnName.extra.name()));
        String dbname = cur.getString(cur.getColumnIndex(ColumnName.dbname.name()));
        int filepos = cur.getInt(cur.getColumnIndex(ColumnName.filepos.name()));
        int blobsize = cur.getInt(cur.getColumnIndex(ColumnName.blobsize.name()));
        ResourceRec resRec =
                new ResourceRec("" + resID, type, "" + version, extra, dbname, filepos, blobsize);

        if (withBlob) {
            String customer = PropsLoader.getProperties(appContext).getCustomerKey();
            if (dbname != null) {
                ResEXRDB exrDB;
                if (exrResDBCache.containsKey(dbname)) {
                    exrDB = exrResDBCache.get(dbname);
                } else {
                    exrDB = new ResEXRDB(dbname);
                    exrResDBCache.put(dbname, exrDB);
                }
                exrDB.getBlob(appContext, resRec, customer, PropsLoader.getCreatorId(appContext));
            } else {
                byte[] blob = cur.getBlob(cur.getColumnIndex(ColumnName.blob.name()));
                resRec.setBlob(appContext, blob, customer);
            }
        }
        return resRec;
    }

    public File getDBFile() {
        return dbFile;
    }

    /**
     * Appends every matching row to results without clearing it, so entries from earlier calls
     * remain.
     */
    public void getResourcesByType(Context appContext, String type,
                                           ArrayList<ResourceRec> results, boolean withBlob) {
        SQLiteDatabase db = getSQLDB();
        if (db != null) {
            // This method and the next two close the connection and return nothing when the cursor is null.
            Cursor cur = query(db, new String[]{"*"}, ColumnName.type.name() + "=?",
                    new String[]{String.valueOf(type)});
            if (cur == null) {
                db.close();
                return;
            }
            cur.moveToFirst();
            int size = cur.getCount();
            for (int i = 0; i < size; i++) {
                results.add(createResRec(appContext, cur, withBlob));
                cur.moveToNext();
            }
            cur.close();
            db.close();
        }
    }

    /**
     * A null extra filters on type alone; the return tells whether any row matched, even when
     * results is null and no records are built.
     */
    public boolean getResourcesByTypeExtra(Context appContext, String type,
            String extra, ArrayList<ResourceRec> results) {
        boolean hasResource = false;
        
    	SQLiteDatabase db = getSQLDB();
    	if (db != null) {
    		String where = ColumnName.type.name() + "=?" + 
    				(extra == null ? "" : " AND " + ColumnName.extra.name() + "=?");
    		String[] whereArgs = extra == null ? new String[] { String.valueOf(type) }
    				: new String[] { String.valueOf(type), extra };
    		Cursor cur = query(db, new String[] { "*" }, where, whereArgs);
    		if (cur == null) {
    		    db.close();
    		    return false;
    		}
    		cur.moveToFirst();
    		int size = cur.getCount();
            hasResource = size > 0;
            
    		if (results != null) {
    		    for (int i = 0; i < size; i++) {
    		        results.add(createResRec(appContext, cur));
    		        cur.moveToNext();
    		    }
    		}
    		cur.close();
    		db.close();
    	}
    	return hasResource;
    }

    /**
     * Selects only the id column, so no ResourceRec or blob work is done; the filter and return
     * follow getResourcesByTypeExtra.
     */
    public boolean getResIdsByTypeExtra(String type, String extra, ArrayList<Integer> results) {
        
        boolean hasResource = false;
        SQLiteDatabase db = getSQLDB();
        if (db != null) {
            String where = ColumnName.type.name() + "=?" + 
                    (extra == null ? "" : " AND " + ColumnName.extra.name() + "=?");
            String[] whereArgs = extra == null ? new String[] { String.valueOf(type) }
                    : new String[] { String.valueOf(type), extra };
            Cursor cur = query(db, new String[] { ColumnName.id.name() }, where, whereArgs);
            if (cur == null) {
                db.close();
                return false;
            }
            cur.moveToFirst();
            int size = cur.getCount();
            hasResource = size > 0;
            
            if (results != null) {
                for (int i = 0; i < size; i++) {
                    int rid = cur.getInt(cur.getColumnIndex(ColumnName.id.name()));
                    results.add(rid);
                    cur.moveToNext();
                }
            }
            cur.close();
            db.close();
        }
        return hasResource;
    }

    /**
     * Only the first row returned is built, with its blob; null when nothing matches or the
     * database can't be opened.
     */
    public ResourceRec getResourceByType(Context appContext, String type) {
        SQLiteDatabase db = getSQLDB();
        ResourceRec r = null;
    	if (db != null) {
	        Cursor cur = query(db, new String[]{"*"}, ColumnName.type.name() + "=?",
	                new String[]{String.valueOf(type)});
	        if(cur != null) {
	            cur.moveToFirst();
	            if (cur.getCount() > 0) {
	                r = createResRec(appContext, cur);
	            }
	            cur.close();
	        }
	        db.close();
    	}
        return r;
    }

    /**
     * A null type filters on extra alone; a null extra returns null before the database is
     * touched.
     */
    public ResourceRec getResourceByExtra(Context appContext, String extra, String type) {
    	if(extra == null)
    		return null;
    	
    	ResourceRec r = null;
        SQLiteDatabase db = getSQLDB();
        if (db != null) {
        	String where = ColumnName.extra.name() + "=?" + 
    			(type == null ? "" : " AND " + ColumnName.type.name() + "=?");
        	String[] whereArgs = type == null ? new String[] { extra } : new String[] { extra, type };
        	
            Cursor cur = query(db, new String[] { "*" }, where, whereArgs);
            if(cur != null) {
                cur.moveToFirst();
                if (cur.getCount() > 0) {
                    r = createResRec(appContext, cur);
                }
                cur.close();
            }
            db.close();
        }
        return r;
    }

    public boolean hasResourceByExtraType(Context appContext, String extra, String type) {
        return getResourceByExtra(appContext, extra, type) != null;
    }

    /**
     * resID is an int, so concatenation gives a clause such as "id=502" and no selection arguments
     * are needed.
     */
    public ResourceRec getResourceByID(Context appContext, int resID) {
        SQLiteDatabase db = getSQLDB();
        ResourceRec r = null;
        if (db != null) {
            Cursor cur = query(db, new String[]{"*"}, ColumnName.id.name() + "=" + resID, null);
            if (cur != null) {
                cur.moveToFirst();
                if (cur.getCount() > 0) {
                    r = createResRec(appContext, cur);
                }
                cur.close();
            }
            db.close();
        }
        return r;
    }

    /**
     * Reads all rows once, without blobs, when called; the adapter shows that snapshot and does
     * not see later changes to the table.
     */
    public BaseAdapter getResourcesListModel(final Context context) {

        final Vector<ResourceRec> rrs = new Vector<ResourceRec>();
        SQLiteDatabase db = getSQLDB();
        if (db != null) {
            Cursor cur = query(db, new String[]{"*"}, null, null);
            if (cur != null) {
                cur.moveToFirst();
                int size = cur.getCount();
                for (int i = 0; i < size; i++) {
                    rrs.add(createResRec(context, cur, false));
                    cur.moveToNext();
                }
                cur.close();
            }
            db.close();
        }

        return new BaseAdapter() {

            @Override
            public int getCount() {
                return rrs.size();
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                ResourceRec r = rrs.get(position);
                // Each row reads as id, type, version and extra joined by "|"; e.g. id 12 and
                // version 3 give a string starting "12|" with "|3|" after the type.
                return (r.getIDasInt() + "|" + r.getType() + "|" + r.getVer() + "|" + r.getExtra());
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Views are recycled: styling is applied only when a new TextView is made, while
                // the text is set on every call.
                if (convertView == null) {
                    convertView = new TextView(context);
                    final TextView tv = (TextView) convertView;
                    tv.setTextColor(Color.BLACK);
                    tv.setTextSize(14);
                    convertView.setPadding(5, 5, 5, 5);
                }
                ((TextView) convertView).setText((String) getItem(position));
                return convertView;
            }
        };
    }
}
