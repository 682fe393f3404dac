package com.quanetix.android.category;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.quanetix.android.UBActivity;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.SQLiteRec;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Singleton that connects to the cats.db file that is on the users device.
 * It allows looking up of categories, collects info for showing the category list
 * and keeps track of the download status of each category.
 */
public class CategoriesDB
{
	/** Enum representing column names in the table cats. */
	public static enum ColumnNameCats
    {
		name, version, catcode, metaid, cattype
    };
    
    /** Enum representing column names in table cat_info. */
	public static enum ColumnNameCatInfo
	{
		catcode, identifier, live_version, current_version, live_name, current_name, 
		new_version_exists, show_new_version_exists, status
	};
	
	/** The file name of this sqlite database. */
	public static final String DB_NAME = "cats.db";
	
	/** Table holding one row per category. */
	public static final String DB_TABLE_NAME_CATS = "cats";
	
	/** For each catcode, stores information regarding item name, item identifier, live version, 
	 * current version, etc. */
	public static final String DB_TABLE_NAME_CATS_INFO = "cat_info";
	
	/** This singleton. */
	private static CategoriesDB instance = null;
	
	/** The one and only instance of the cats.db file. */
	private File dbFile = null;
	
	/** Cached list of the full text search categories. */
	private ArrayList<ContentCategory> ftsCategories = null;
	
	/** This list contains all of the categories collected from the single db file. */
	private HashMap<String, ContentCategory> cats = new HashMap<String, ContentCategory>();
	
	/** Key is catcode, value is key used to lookup corresponding cat in the cats member list. */
	private SparseArray <String> catCodeToNameMap = new SparseArray <String>();
    
    /** Creates the cats db file if needed and loads all of its categories. */
    private CategoriesDB(Context ctx, String dataDir)
    {		
		boolean dirOK = true;
	    File dir = new File(dataDir);
        if (!dir.exists())
        	dirOK = dir.mkdirs();
        if (dirOK)
        {
		    // dataDir is concatenated directly with the file name, so it must already end with a
		    // path separator.
		    dbFile = new File(dataDir + DB_NAME);
		    if (!dbFile.exists()) 
		    { 
		    	try
		    	{
		            // The file is created with both tables and closed again. It is then reopened
		            // below in read-write mode through getSQLDB, which only opens existing files.
		            SQLiteDatabase sqlDB = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		            if (sqlDB != null)
		            {
		                createTables(sqlDB);
		                sqlDB.close();
		            }
		    	}
		    	catch (SQLiteException se)
		    	{
		    		Log.e("jjj", "CategoriesDB: " + se.toString());
		    	}
		    }
		    
	        SQLiteDatabase sqlDB = getSQLDB();
	        if (sqlDB != null)
	        {
				// Load all categories.
				Cursor cur = query(sqlDB, DB_TABLE_NAME_CATS, new String[] {"*"}, null);
				try
				{
					// If query returned null, the NullPointerException is caught below and the
					// maps stay empty. In that case the cursor is not closed.
					cur.moveToFirst();
					for (int i = 0, j = cur.getCount(); i < j; i++)
					{
						ContentCategory category = getCategory(ctx, cur);
						String key = category.getName();
						// Categories are keyed by name, so two rows with the same name leave only
						// the last one in cats. catCodeToNameMap still holds both codes, both
						// pointing to that name.
						cats.put(key, category);
						catCodeToNameMap.put(category.getCatCode(), key);
						cur.moveToNext();
					}
					cur.close();
				}
				catch (java.lang.NullPointerException e)
				{
					Log.e("ub", "CategoriesDB<init>: " + e);
				}
	
	            sqlDB.close();
	        }
        }
		ftsCategories = null;
    }

	/** 
	 * This object is a singleton so we only have one connection to the cats db file. 
	 * However, if the cats db file gets deleted or its path changes, then we need to get rid
	 * of the old instance and count on the constructor to recreate the 
	 * cats.db file and thus share the same instance of that cats.db file no matter what activity
	 * asks for the instance of this singleton.
	 * 
	 * @return The one and only instance of the cats db file.
	 */
	public static CategoriesDB getCategoriesDB(Context ctx)
	{
		String dataDir = UBActivity.getDataDir(ctx);
		File db = new File(dataDir + DB_NAME);
		// If the cats.db file was deleted, the old instance is dropped so that the constructor
		// recreates the file and reloads the categories.
		if (!db.exists())
			instance = null;
		if (instance != null)
		{
			File f = instance.getDBFile();
			// The instance is also replaced when the data dir, and so the db path, has changed
			// since it was built.
			if (f == null || !f.getAbsolutePath().equals(db.getAbsolutePath()))
				instance = null;
		}
		if (instance == null)		
			instance = new CategoriesDB(ctx, dataDir);
		return instance;
	}
	
	public static void createTables(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS  " + DB_TABLE_NAME_CATS + " (" +
        		ColumnNameCats.name.name() 		+ " STRING, " + 
        		ColumnNameCats.version.name() 	+ " INTEGER, " + 
        		ColumnNameCats.catcode.name() 	+ " INTEGER, " +
        		ColumnNameCats.metaid.name() 	+ " INTEGER, " +
        		ColumnNameCats.cattype.name() 	+ " INTEGER" +
        		");");
    	db.execSQL("CREATE TABLE IF NOT EXISTS  " + DB_TABLE_NAME_CATS_INFO + " (" +
        		ColumnNameCatInfo.catcode.name() 				+ " INTEGER, " + 
        		ColumnNameCatInfo.identifier.name() 			+ " STRING, " + 
        		ColumnNameCatInfo.live_version.name() 			+ " INTEGER, " +
        		ColumnNameCatInfo.current_version.name() 		+ " INTEGER, " +
        		ColumnNameCatInfo.live_name.name() 				+ " STRING, " +
        		ColumnNameCatInfo.current_name.name() 			+ " STRING, " +
        		ColumnNameCatInfo.new_version_exists.name() 	+ " INTEGER, " +
        		ColumnNameCatInfo.show_new_version_exists.name() + " INTEGER, " +
        		ColumnNameCatInfo.status.name() 				+ " INTEGER" +
        		");");
	}
	
	public static void resetInstance()
	{
		instance = null;
	}
    
    private File getDBFile() 
    {
		return dbFile;
	}

	/** @return Link to this instance of the {@link #dbFile}. */
    private SQLiteDatabase getSQLDB()
    {
    	SQLiteDatabase sqlDB = null;
        if (dbFile == null)
        	return sqlDB;
        try
		{
	        if (dbFile.exists())
	            sqlDB = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		}
		catch (SQLiteException se)
		{
			Log.e("jjj", se.toString());
		}
		return sqlDB;
    }
    
    /**
     * Returns null when the query fails with a null pointer or an SQLite error, so callers must
     * check for null before using the cursor.
     */
    public static Cursor query(SQLiteDatabase db, String table, String[] columns, String selection)
	{
		Cursor cursor = null;
		try
		{
			cursor = db.query(table, columns, selection, null, null, null, null);
		}
		catch (NullPointerException npe)
		{
			Log.e("ub", "DB query " + npe.toString());
		}
		catch (SQLiteException se)
		{
			Log.e("ub", "DB query " + se.toString());
		}
		return cursor;
	}
	
	/**
	 * Finds a category via catCode or catName. It first checks name, then catcode.
	 * @param ctx	App context to get access to resources.
	 * @param catCode Category code.
	 * @param catName Category name. If null or does not find name, then only catCode is checked.
	 * @return The first {@link ContentCategory} found with the given category code or name.
	 * 		   If no category exists with the given catCode or catName, null is returned.
	 */
	public ContentCategory find(Context ctx, int catCode, String catName)
	{
		if (catName != null && catName.length() > 0)
		{
			SQLiteDatabase sqlDB = getSQLDB();
			if (sqlDB != null)
			{
				// The name is escaped with sqlEscapeString before being placed in the where
				// clause, because it is concatenated rather than bound.
				Cursor cur = query(sqlDB, DB_TABLE_NAME_CATS, new String[] {"*"}, 
						ColumnNameCats.name.name() + "=" + DatabaseUtils.sqlEscapeString(catName));				
				if (cur != null)
				{
					cur.moveToFirst();
					if (cur.getCount() > 0)
					{
						ContentCategory category = getCategory(ctx, cur);
						cur.close();
						sqlDB.close();
						return category;
					}
					cur.close();
				}
				sqlDB.close();
			}
		}
		// The name lookup takes precedence. The code lookup only runs when the name was empty or
		// not found, and it scans every row, asking each category whether it contains catCode.
		if (catCode > 0)
		{
			SQLiteDatabase sqlDB = getSQLDB();
			if (sqlDB != null)
			{
				Cursor cur = query(sqlDB, DB_TABLE_NAME_CATS, new String[] {"*"}, null);
				if (cur != null)
				{
					cur.moveToFirst();
					for (int i = 0, j = cur.getCount(); i < j; i++)
					{
						ContentCategory category = getCategory(ctx, cur);
						// A new category object is created for every row scanned until one
						// contains the code, so the cost grows with the number of categories.
						if (category.contains(ctx, catCode))
						{
							cur.close();
							sqlDB.close();
							return category;
						}
						cur.moveToNext();
					}
					cur.close();
				}
				sqlDB.close();
			}
		}
		return null;
	}
	
	/**
	 * Make a list of index records based on a list of records codes from within the given category.
	 * 
	 * @param ctx Application context to allow getting access to resources.
	 * @param catName The name of the category to work with.
	 * @param recordCodes The list of record codes used to make the IndexRecord list.
	 * 
	 * @return A list of index records that were made from the given list of record codes.
	 */
	public ArrayList<IndexRecord> findIndexRecords(Context ctx, String catName, SparseIntArray recordCodes)
	{
		ArrayList<IndexRecord> items = new ArrayList<IndexRecord>();
		SparseIntArray keysUsed = new SparseIntArray();
		int count = recordCodes.size();
		ContentCategory category = cats.get(catName);
		if (category != null)
		{
			if (category.getIsSQLStyle(ctx))
			{			
				String catWhere = "";
				for (int i = 0; i < count; i++)
				{
					int code = recordCodes.valueAt(i);
					// keysUsed is only filled from the query results further down, so at this
					// point it is still empty and every code in recordCodes is added to the where
					// clause.
					if (keysUsed.get(code, -1) == -1)
						catWhere += "name='" + code + "' OR ";
				}
				if (catWhere.length() > 0 )
				{
					// Removes the trailing " OR ", which is 4 characters. For example, "name='5'
					// OR name='9' OR " becomes "name='5' OR name='9'".
					catWhere = catWhere.substring(0, catWhere.length() - 4);

					SQLiteDatabase sqlDB =  SQLiteDatabase.openDatabase(category.getSQLStyleDBPath(ctx), 
							   											null, 
							   											SQLiteDatabase.OPEN_READONLY | 
							   											SQLiteDatabase.NO_LOCALIZED_COLLATORS);
					try
					{
						Cursor cur = sqlDB.query("ct", new String[] {"*"}, catWhere,
									        		null, null, null, null);
						if (cur.getCount() > 0)
						{
							cur.moveToFirst();
							for (int i = 0, j = cur.getCount(); i < j; i++)
							{
								String key = cur.getString(cur.getColumnIndexOrThrow("name"));
								String title = cur.getString(cur.getColumnIndexOrThrow("title"));
								// The name column holds the record code as text, so it is parsed
								// back to an int to record it in keysUsed.
								int code = Integer.parseInt(key);
								keysUsed.put(code, code);
								items.add(new IndexRecord(new RecordUrl(key), category, title, 0));
								cur.moveToNext();
							}
							cur.close();
						}
					}
					catch (SQLiteException se)
					{
						Log.e("ub", "CategoriesDB.findIndexRecords(): " + se);
					}
					finally 
					{
						sqlDB.close();	
					}
				}
			}
			else
			{
				for (int i = 0; i < count; i++)
				{
					int code = recordCodes.valueAt(i);
					if (keysUsed.get(code, -1) == -1)
					{
						String title = category.getTitleFromRecordId(ctx, code);
						if (title != null)
						{
							keysUsed.append(code, code);
							items.add(new IndexRecord(new RecordUrl(code), category, title, 0));
						}
					}
				}	
			}
		}
		return items;
	}
	
	
	/**
	 * Adds all of the {@link Category} objects within this object to the given list.
	 * @param ctx Context.
	 * @param items The list to add the categories to, or null to only count them.
	 * @param skipHid If true, categories that have a "HID" resource are skipped.
	 * @return The number of {@link Category} objects added to the given list.
	 */
	public int collectListModelItems(Context ctx,  
									 ArrayList<Category> items, 
									 boolean skipHid)
	{
		SQLiteDatabase sqlDB = getSQLDB();
		int numAdded = 0;
		if (sqlDB != null)
		{
			Cursor cur = query(sqlDB, DB_TABLE_NAME_CATS, new String[] {"*"}, null);
			try
			{
				cur.moveToFirst();
				for (int i = 0, j = cur.getCount(); i < j; i++)
				{
					String catName = cur.getString(cur.getColumnIndexOrThrow(ColumnNameCats.name.name()));
					boolean include = true;
					if (skipHid)
						include = !ResourceDB.getResourceDB(ctx).hasResourceByExtraType(ctx, catName, "HID");
					if (include)
					{
						if (items != null)
							items.add(getCategory(ctx, cur));
						numAdded++;
					}
					cur.moveToNext();
				}
			}
			catch (java.lang.NullPointerException e)
			{
				Log.e("ub", "collectListModelItems: " + e);
			}
			finally
			{
				if (cur != null)
					cur.close();
			}
			sqlDB.close();
		}
		return numAdded;
	}
	
	/**
	 * Adds the searchable category search items for the cats contained
	 * within this object to the given map.
	 * @param ctx Application Context.
	 * @param items the list of CategorySearchItem that are made from the cats db.
	 * @param creatorId The creator id of the app.
	 */
	public void collectCategorySearchItems(Context ctx, HashMap<String, CategorySearchItem> items, String creatorId)
	{
		SQLiteDatabase sqlDB = getSQLDB();
		if (sqlDB != null)
		{
			Cursor cur = query(sqlDB, DB_TABLE_NAME_CATS, 
							new String[] {ColumnNameCats.name.name(), ColumnNameCats.catcode.name()}, null);
			try
			{
				cur.moveToFirst();
				for (int i = 0, j = cur.getCount(); i < j; i++)
				{
					String catName = cur.getString(cur.getColumnIndexOrThrow(ColumnNameCats.name.name()));
					int catCode = cur.getInt(cur.getColumnIndexOrThrow(ColumnNameCats.catcode.name()));
					CategorySearchItem csc = new CategorySearchItem(ctx, catName, catCode, creatorId);
					if (csc.isSeachable())
						items.put(catName, csc);
					cur.moveToNext();
				}
				cur.close();
			}
			catch (java.lang.NullPointerException e)
			{
				Log.e("ub", "collectCategorySearchItems: " + e);
			}
			sqlDB.close();
		}
	}
	
	/**
	 * Goes through each category and looks for a property with the key "abt"
	 * and appends its value to the abtUuids list.
	 * @param ctx A context used to access resources.
	 * @param abtUuids A list to append "abt" values to.
	 */
	public void collectAbts(Context ctx, ArrayList<String> abtUuids)
	{
		ArrayList<Category> items = new ArrayList<Category>();
		collectListModelItems(ctx, items, false);		
		for (Category cat : items)
		{
			if (cat instanceof ContentCategory)
			{
				String abt_uuid = ((ContentCategory)cat).getProperty(ctx, "abt");
				// The "abt" property may be missing, so null values are skipped.
				if (abt_uuid != null)
					abtUuids.add(abt_uuid);
			}
		}
	}
	
	/**
	 * @param catCode The category code.
	 * @return The name of the category with the given cat code, or null if not found.
	 */
	public String getCatName(int catCode)
	{	
		String name = null;
		SQLiteDatabase sqlDB = getSQLDB();
		if (sqlDB != null)
		{
			Cursor cur = query(sqlDB, 
								DB_TABLE_NAME_CATS, 
								new String []{ColumnNameCats.name.name()},
								ColumnNameCats.catcode.name() + 
								"=" + catCode);
			if (cur != null)
			{
				cur.moveToFirst();
				if (cur.getCount() > 0)
					name = cur.getString(cur.getColumnIndexOrThrow(ColumnNameCats.name.name()));
				cur.close();
			}
			sqlDB.close();
		}
		return name;
	}

	/**
	 * Create a SQLiteRec from the given catCode.
	 * @param catCode The catCode to search for.
	 * @return A SQLiteRec or null if catCode does not exist in this DB.
	 */
	public SQLiteRec getSQLiteRec(int catCode)
	{	
		SQLiteRec rec = null;
		SQLiteDatabase sqlDB = getSQLDB();
		if (sqlDB != null)
		{
			Cursor cur = query(sqlDB, 
								DB_TABLE_NAME_CATS, 
								new String []{ColumnNameCats.version.name()},
								ColumnNameCats.catcode.name() + 
								"=" + catCode);
			try 
			{
				if (cur != null)
				{
					cur.moveToFirst();
					if (cur.getCount() > 0)
					{
						int version = cur.getInt(cur.getColumnIndexOrThrow(ColumnNameCats.version.name()));
						// Builds the record uuid as the catcode, then "0000", then the version.
						// For example, catcode 12 and version 3 give "1200003".
						String record_uuid = catCode + "0000" + version;
						rec = new SQLiteRec(record_uuid, "" + version, "cat", "" + catCode, "", -1);
					}
					cur.close();
				}
			}
			catch (SQLiteException se)
			{
				Log.e("jjj", se.toString());
			}
			sqlDB.close();
		}
		return rec;
	}
	
	/** 
	 * @param catCode The categories code.
	 * @return The category with the given cat code, or null if it does not exist in this DB.
	 */
	public ContentCategory getCategory(Context ctx, int catCode)
	{
		// The in-memory maps filled by the constructor are tried first. The database is only
		// queried when catCode is not positive or is not in the map.
		if (catCode > 0 && catCodeToNameMap.indexOfKey(catCode) >= 0)
			return cats.get(catCodeToNameMap.get(catCode));
		ContentCategory category = null;
		SQLiteDatabase sqlDB = getSQLDB();
		if (sqlDB != null)
		{
			Cursor cur = query(sqlDB, DB_TABLE_NAME_CATS, new String []{"*"},
								ColumnNameCats.catcode.name() + 
								"=" + catCode);
			if (cur != null)
			{
				cur.moveToFirst();					
				if (cur.getCount() > 0) 
					category = getCategory(ctx, cur, catCode, null);
				cur.close();
			} 
			sqlDB.close();
		}
		return category;
	}
	
	/**
	 * Search for a category with the given name.
	 * @param catName Category name to search for.
	 * @return The category with the given name, or, null if it does not exist in this DB.
	 */
	public ContentCategory getCategory(Context ctx, String catName)
	{
		// Cached categories are returned without opening the database. For a name that is not
		// cached, the lookup falls back to the cats table.
		if (catName != null && cats.containsKey(catName))
			return cats.get(catName);
		ContentCategory category = null;
		SQLiteDatabase sqlDB = getSQLDB();
		if (sqlDB != null)
		{
			Cursor cur = query(sqlDB, DB_TABLE_NAME_CATS, new String [] {"*"},
							   ColumnNameCats.name.name() + 
							   "=" + DatabaseUtils.sqlEscapeString(String.valueOf(catName)));
			if (cur != null)
			{
				cur.moveToFirst();
				if (cur.getCount() > 0)
					category = getCategory(ctx, cur, 0, catName);
				cur.close();
			}
			sqlDB.close();
		}
		return category;
	}
	
	/**
	 * Get a category based on the index in the categories list.
	 * @param index The index of the category in the categories list.
	 * @return ContentCategory found at the index given.
	 */
    public ContentCategory getCategoryByIndex(int index)
    {
    	ContentCategory cat = null;
    	// The index follows HashMap iteration order over cats, which is not the insertion order or
    	// the table order. The same index can map to a different category after the map changes.
    	if (index >= 0 && index < cats.size())
    	{
    		int i = 0;    	
        	Collection <ContentCategory> values = cats.values();
        	for (ContentCategory sqlCat : values)
        	{
        		if (i == index)
        		{
        			cat = sqlCat;
        			break;
        		}
        		i++;
        	}
    	}
    	return cat;
    }
    
    /** @return Returns a list of FTS categories. */
    public ArrayList<ContentCategory> getFTSCategories(Context ctx)
    {
    	// The list is built once per instance and then reused. The constructor resets it to null,
    	// so a new singleton rebuilds it from that instance's cats map.
    	if (ftsCategories == null)    	
    	{
    		ftsCategories = new ArrayList<ContentCategory>();
    		Collection <ContentCategory> categories = cats.values();
    		
    		for (ContentCategory cat : categories)
    		{
    			Log.i("fts", "CAT Check:");
    			if (cat.getIsFTSCategory(ctx))
    			{
    				Log.i("fts", "FTS FOUND!");
    				ftsCategories.add(cat);
    			}
    			else
    				Log.i("fts", "NOT FTS");
    		}
    	}
    	return ftsCategories;
    }
    
	/**
	 * Makes a {@link ContentCategory} from the current row of the given cursor.
	 * @param ctx Application context for accessing resources.
	 * @param cur The cursor positioned on a row of the cats table.
	 * @return The category at the current position of the cursor.
	 */
	private ContentCategory getCategory(Context ctx, Cursor cur)
	{
		return getCategory(ctx, cur, 0, null);
	}
	
	/**
	 * Gets a category from a cursor. For speed one or both of the optional CatCode or CatName is sent.
	 * 	
	 * @param ctx	Application context for accessing resources.
	 * @param cur	The cursor with catCode and catName as optional columns.
	 * @param catCode	The catCode to use. If 0 or less, it is read from the cursor.
	 * @param catName	The catName to use. If null, it is read from the cursor.
	 * @return The category at the current position of the cursor.
	 */
	private ContentCategory getCategory(Context ctx, Cursor cur, int catCode, String catName)
	{
		ContentCategory category = null;
		String name = catName; 
		if (name == null)
			name = cur.getString(cur.getColumnIndexOrThrow(ColumnNameCats.name.name()));
		int version = cur.getInt(cur.getColumnIndexOrThrow(ColumnNameCats.version.name()));
		int metaid = cur.getInt(cur.getColumnIndexOrThrow(ColumnNameCats.metaid.name()));
		if (catCode <= 0)
			catCode =  cur.getInt(cur.getColumnIndexOrThrow(ColumnNameCats.catcode.name()));	
		int type = cur.getInt(cur.getColumnIndexOrThrow(ColumnNameCats.cattype.name()));
		category = (ContentCategory)Category.createCategory(ctx,
															name,
															version,
															catCode,
															metaid,
															type);
		return category;
	}
	
	/**
	 * Returns the catcode value of a given a category name. 
	 * @param catName The name of the category to search for.
	 * @return The catcode for the given name or 0 if not found.
	 */
	public int getCatCode(String catName)
	{
		int catCode = 0;
		SQLiteDatabase sqlDB = getSQLDB();
		if (sqlDB != null)
		{
			Cursor cur = query(sqlDB, DB_TABLE_NAME_CATS, new String []{ColumnNameCats.catcode.name()},
									   ColumnNameCats.name.name() + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(catName)));
			if (cur != null)
			{
				cur.moveToFirst();
				if (cur.getCount() > 0)
					catCode = cur.getInt(cur.getColumnIndexOrThrow(ColumnNameCats.catcode.name()));				
				cur.close();
			}
			sqlDB.close();
		}
		return catCode;
	}
	
	
	public void nullOutVersion(ContentCategory cat)
	{
		SQLiteDatabase sqlDB = null;
		try
		{
			sqlDB = getSQLDB();
			String where = ColumnNameCats.name.name() + 
							"=" + DatabaseUtils.sqlEscapeString(String.valueOf(cat.getName()));
			Cursor cur = query(sqlDB, DB_TABLE_NAME_CATS, new String []{ColumnNameCats.version.name()}, where);
			cur.moveToFirst();
			// The update is skipped only when the row already holds -1. When no row matches, the
			// update runs but changes nothing.
			if (cur.getCount() == 0 || cur.getInt(cur.getColumnIndexOrThrow(ColumnNameCats.version.name())) != -1)
			{
				ContentValues cv = new ContentValues();
				cv.put(ColumnNameCats.version.name(), -1);
				// A version of -1 marks the category as having no valid version. getSQLiteRec
				// would then build a uuid ending in "-1".
				sqlDB.update(DB_TABLE_NAME_CATS, cv, where, null);
			}
		}
		catch (NullPointerException e)
		{
			Log.i("ub", "nullOutVersion " + e.toString());
		}
		catch (SQLiteException se)
		{
			Log.i("ub", "nullOutVersion " + se.toString());
		}
		finally
		{
			if (sqlDB != null)
				sqlDB.close();			
		}
	}
	
	/**
	 * Returns a record title from a given record code and category code.
	 * @param ctx Context
	 * @param catCode The category code.
	 * @param recordCode The record code.
	 * @return The title for the given record code and category code or an empty string if the category is not found.
	 */
	public String getTitleByRecordCode(Context ctx, int catCode, int recordCode)
	{	
		String title = "";
		// When catCode has no entry in the map, get returns null and the cats lookup finds no
		// category, so the empty title is returned.
		ContentCategory category = cats.get(catCodeToNameMap.get(catCode));
		if (category != null)
		{
			if (category.getIsSQLStyle(ctx))
			{
				SQLiteDatabase sqlDB =  SQLiteDatabase.openDatabase(category.getSQLStyleDBPath(ctx), 
						   											null, 
						   											SQLiteDatabase.OPEN_READONLY | 
						   											SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		
				try
				{					
					// The record code is bound as a where argument instead of being concatenated
					// into the where clause.
					Cursor cur = sqlDB.query("ct", 
											new String[] {"title"}, 
											"name=?", 
											new String[]{recordCode + ""},
											null, 
											null, 
											null);
					
					if (cur.getCount() > 0)
					{
						cur.moveToFirst();
						title  = cur.getString(cur.getColumnIndexOrThrow("title"));
						cur.moveToNext();
						cur.close();
					}
				}
				catch (SQLiteException se)
				{
					Log.e("ub", "CategoriesDB.findIndexRecords(): " + se);
				}
				finally 
				{
					sqlDB.close();	
				}
			}
			else
				title = category.getTitleFromRecordId(ctx, recordCode);				
		}
		return title;
	}
	
	/**
	 * @param catcodeList If not null, each cat code found is added to it.
	 * @return A comma separated list of the cat codes of all categories in the cats table.
	 */
	public String getAllCatCodes(ArrayList<Integer> catcodeList)
	{
		String allCatCodes = "";
		SQLiteDatabase sqlDB = getSQLDB();
		if (sqlDB != null)
		{
			Cursor cur = query(sqlDB, DB_TABLE_NAME_CATS, new String []{ColumnNameCats.catcode.name()}, null);
			if (cur != null)
			{
				cur.moveToFirst();				
				for (int i = 0, j = cur.getCount(); i < j; i++)
				{
					// This check is always true inside the loop, because the loop only runs when
					// the count is above zero.
					if (cur.getCount() > 0)
					{
						int code = cur.getInt(cur.getColumnIndexOrThrow(ColumnNameCats.catcode.name()));
						allCatCodes += code + ",";
						if (catcodeList != null)
							catcodeList.add(code);
					}
					cur.moveToNext();
				}
				cur.close();
			}
			sqlDB.close();
		}
		if (allCatCodes.length() > 0)
			allCatCodes = allCatCodes.substring(0, allCatCodes.length() - 1);
		return allCatCodes;
	}
	
	/**
	 * Gets each categories catcode and status from the cat info table.
	 * @param isPerCatInfoFin Cleared, then for each catcode in the cat info table set to true
	 * if its status is 2 or its current version equals the version in the cats table.
	 * @return Hash map of cat. codes and statuses of downloadable items.
	 */
	public HashMap<Integer, Integer> getCatDownloadStatuses(HashMap<Integer, Boolean> isPerCatInfoFin)
	{
		HashMap<Integer, Integer> catStatuses = new HashMap<Integer, Integer>();
		// The map is cleared first, so it only ever reflects the cat_info rows read by this call.
		isPerCatInfoFin.clear();
		SQLiteDatabase sqlDB = getSQLDB();
		if (sqlDB != null)
		{
			// The versions from the cats table are loaded first, so each cat_info row can be
			// compared against them in the second pass.
			HashMap<Integer, Integer> catsTblEntries  = new HashMap<Integer, Integer>();			
			Cursor cur = query(sqlDB, DB_TABLE_NAME_CATS, new String []{ColumnNameCats.version.name(), 
																ColumnNameCats.catcode.name()}, null);
			if (cur != null)
			{
				cur.moveToFirst();				
				for (int i = 0, j = cur.getCount(); i < j; i++)
				{
					int version = cur.getInt(cur.getColumnIndexOrThrow(ColumnNameCats.version.name()));
					int catCode = cur.getInt(cur.getColumnIndexOrThrow(ColumnNameCats.catcode.name()));
					catsTblEntries.put(catCode, version);
					cur.moveToNext();
				}
				cur.close();
			}		
			cur =  query(sqlDB, DB_TABLE_NAME_CATS_INFO, new String []{ColumnNameCatInfo.catcode.name(),
												  	ColumnNameCatInfo.current_version.name(), 
			                                    	ColumnNameCatInfo.status.name()},
							                  null);
			if (cur != null)
			{
				cur.moveToFirst();
				for (int i = 0, j = cur.getCount(); i < j; i++)
				{
					int catcode = cur.getInt(cur.getColumnIndexOrThrow(ColumnNameCatInfo.catcode.name()));
					int catversion = cur.getInt(cur.getColumnIndexOrThrow(ColumnNameCatInfo.current_version.name()));
					int status = cur.getInt(cur.getColumnIndexOrThrow(ColumnNameCatInfo.status.name()));
					catStatuses.put(catcode, status);
					
					cur.moveToNext();
					
					// The cursor has already been advanced at this point, but catcode, catversion
					// and status were read before the move, so this entry still belongs to the row
					// just read. The flag is true when status is 2, or when the cats table has the
					// same catcode at the same version.
					isPerCatInfoFin.put(catcode, 
										status == 2 || 
										(catsTblEntries.containsKey(catcode) && 
										 catsTblEntries.get(catcode) == catversion));					
					            
				}
				cur.close();
			}
			sqlDB.close();
		}
		return catStatuses;
	}
	
	/**
	 * Updates a specific item in the categories DB categories info table filed
	 * "status", searching by the catcode member of the cat info table.
	 * 
	 * @param catCode The catcode of the item to update.
	 * @param status The new status. A status of 2 also copies the live version and name
	 * 			of the item to its current ones and to the cats table.
	 */
	public void updateCatInfoStatus(String catCode, int status)
	{
		SQLiteDatabase sqlDB = getSQLDB();
		if (sqlDB != null)
		{
			try
			{		
				String where = ColumnNameCatInfo.catcode.name() + "=?"; 
				String[] whereArgs = new String[] {catCode};
				ContentValues cv = new ContentValues();
				cv.put(ColumnNameCatInfo.status.name(), status);
				// If the item finished downloading, then we update the identifier and current
				// version and name in cat_info, and the name and version in the cats table.
				if (status == 2)
				{ 										
					String idcc = ColumnNameCatInfo.catcode.name() + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(catCode));
					String newName = null;
					int newVersion = -1;
					Cursor cur =  query(sqlDB, DB_TABLE_NAME_CATS_INFO, new String []{ColumnNameCatInfo.live_version.name(),
															ColumnNameCatInfo.live_name.name()},
										idcc);	
					
					if (cur != null)
					{
						if (cur.moveToFirst())
						{
							// Columns are read by position, so 0 and 1 must match the order of the
							// projection above: live_version, then live_name.
							newVersion = cur.getInt(0);
							newName = cur.getString(1);
						}
						cur.close();						
						// The identifier is the catcode and the live version joined by "^". For
						// example, catcode "12" with live version 5 gives "12^5".
						cv.put(ColumnNameCatInfo.identifier.name(), catCode + "^" + newVersion);						
						cv.put(ColumnNameCatInfo.current_version.name(), newVersion);
						cv.put(ColumnNameCatInfo.current_name.name(), newName);
					}					
					// The cats table is only rewritten when a live name was read. If the cursor
					// was null, newName stays null and only cat_info is updated.
					if (newName != null)
					{
						String entryWhere = ColumnNameCats.catcode.name() + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(catCode));
						ContentValues cv2 = new ContentValues();						
						cv2.put(ColumnNameCats.name.name(), newName);
						cv2.put(ColumnNameCats.version.name(), newVersion);
						sqlDB.update(DB_TABLE_NAME_CATS, cv2, entryWhere, null);						
					}
				}
				// This one update writes the status, plus the identifier, current version and
				// current name when status is 2, in a single statement.
				sqlDB.update(DB_TABLE_NAME_CATS_INFO, cv, where, whereArgs);
			}
			catch (SQLiteException se)
			{
				Log.e("jjj", "CategoriesDB.updateCatInfoStatus(), se: " + se.toString());
			}
			finally
			{
				sqlDB.close();
			}
		}
	}
	
	/**
	 * Sets the cattype of the given category to interactions if its "type"
	 * property is "interactions".
	 * @param catCode The cat code of the newly installed category to check to see what type it is.
	 */
	private void updateCatTypeFromProperty(int catCode, Context ctx)
	{
		SQLiteDatabase sqlDB = getSQLDB();
		Log.i("jjj", "updateCatTypeFromProperty(): " + catCode);
		if (sqlDB != null)
		{
			// The property is read from the installed category, so this must run after the file
			// has been moved into the data dir.
			String type = ContentCategory.getProperty(ctx, catCode, "type");
			if (type != null && type.equalsIgnoreCase("interactions"))
			{					
				ContentValues cv = new ContentValues();
				cv.put(ColumnNameCats.cattype.name(), Category.CatType.interactions.ordinal());
				// catCode is an int, so it is concatenated into the where clause without escaping.
				String entryWhere = ColumnNameCats.catcode.name() + "=" + catCode;
				sqlDB.update(DB_TABLE_NAME_CATS, cv, entryWhere, null);								
			}
			sqlDB.close();
		}
		else
			Log.i("jjjsync", "updateCatTypeFromProperty(), sqlDB is NULL");
	}

	/**
	 * Moves a downloaded category db from the loading dir to the data dir if it is OK,
	 * and updates the status of the category accordingly.
	 * @return True if the file was moved.
	 */
	public boolean moveFromLoadingDir(Context ctx, String nameKey)
	{		
		boolean moveOK = false;
		String fileName = nameKey + ".db";		
		String dataDir = UBActivity.getDataDir(ctx);		
		String loadingDir = UBActivity.getLoadingDir(dataDir);
		// nameKey must be a numeric catcode. Otherwise parseInt throws a NumberFormatException
		// before any file is touched.
		int catcode = Integer.parseInt(nameKey);
		// The downloaded db is checked while it is still in the loading dir, so a file that fails
		// the check never replaces the one in the data dir.
		boolean dbOK = ContentCategory.getIsDBOK(ctx, loadingDir, catcode);
		if (dbOK)
		{
			File from = new File(loadingDir + fileName);
			Log.i("jjjsync", "moving fileName: " + from.getAbsolutePath());
	 	    if (from.exists())
	 	    { 	 	    	
				File to = new File(dataDir + fileName);
				// renameTo returns false on failure, for example across file systems. In that case
				// the status is left unchanged and the method returns false.
				if (from.renameTo(to))
				{
					// The status update copies the live version and name into the cats table
					// before the cattype is adjusted from the installed db's "type" property.
					updateCatInfoStatus(nameKey, 2);
					updateCatTypeFromProperty(catcode, ctx);
					// the categories in memory were read before the type was set: read them again
					resetInstance();
					moveOK = true;
				}
				else
					Log.e("jjjsync", "could not rename from file: " + from.getAbsolutePath());
	 	    }   
	 	    else
	 	    	Log.e("jjjsync", "could not rename from file: " + from.getAbsolutePath() + " file doesn't exist");
		}
		else
		{
			Log.e("jjjsync", "dowload not OK, nameKey: " + nameKey);
			// A failed check sets the status back to 0. The file in the loading dir is left where
			// it is.
			updateCatInfoStatus(nameKey, 0);
		}
		return moveOK;
	}

	/**
	 * @return Returns true if the db file for the given catCode exists in the data dir.
	 */
	public static boolean getCatSQLiteDBExists(Context ctx, int catCode)
	{
		String fileName = catCode + ".db";
		String dataDir = UBActivity.getDataDir(ctx);
		return (new File(dataDir + fileName)).exists();		
	}
	
	
	/**
	 * Each sql db for each cat could potentially have a "docs" table.
	 * 
	 * @param ctx App context for opening the sql db for each cat.
	 * @return True if any of the cat db files has the docs table. False otherwise.
	 */
	public static boolean getHasFullText(Context ctx)
	{
		String dataDir = UBActivity.getDataDir(ctx);
		CategoriesDB cdb = getCategoriesDB(ctx);
		ArrayList<Integer> catCodes = new ArrayList<Integer>();
		cdb.getAllCatCodes(catCodes);		
		for (int catCode : catCodes)
		{
			SQLiteRec rec = cdb.getSQLiteRec(catCode);
			if (rec != null)
			{ 
				SQLiteDatabase db = null;
				Cursor cur = null;
				try
				{				
					// The db name comes from the SQLiteRec built for this catcode. Categories with
					// no row in the cats table give a null rec and are skipped above.
					db = SQLiteDatabase.openDatabase(dataDir + rec.getDBName(), 
			   											null, 
			   											SQLiteDatabase.OPEN_READONLY | 
			   											SQLiteDatabase.NO_LOCALIZED_COLLATORS);
					if (db != null)
					{
						// The docs table is looked up in sqlite_master rather than queried
						// directly, so a missing table returns no rows instead of throwing an
						// error.
						cur = db.query("sqlite_master", 
										new String[] {"name"},
										"type='table' AND name='docs'",
										null, 
										null,
										null,
										null);					  
					    if (cur != null)
					    {
					    	cur.moveToFirst();
					    	if (cur.getCount() > 0)
					    		return true;
					    }
				    }
				}
				catch (SQLiteException se)
				{
					// A db that cannot be opened or queried is logged and skipped, and the loop
					// moves on to the next catcode.
					Log.e("jjj", "CategoriesDB.getHasFullText(), se: " + se.toString());				
				}
				finally 
				{
					if (cur != null)
						cur.close();
					if (db != null)
						db.close();	
				}
			}
		}
		return false;
	}
}
