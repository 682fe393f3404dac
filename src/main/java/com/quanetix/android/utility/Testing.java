/*
 * Copies a string into a file named by the caller under the relative path sdcard/, and reads
 * per-package test flags from a SQLite file at a path given to the private constructor. The
 * constructor records that file and, only if the file already exists, takes the app's package name
 * as the row key. Each getter opens the database read-write and asks params_table for the row
 * whose pn matches that key. It reads one column, then closes the cursor and the database. A
 * missing file, a failed query or no matching row gives false or null.
 */
package com.quanetix.android.utility;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Testing 
{	
	public static final String BASE_DIR = "ubtesting";
	public static final String DB_NAME = "paramzz.db";
	public static final String DB_TABLE_NAME = "params_table";

	/**
	 * Every getter checks that this file exists again, so creating or deleting it later changes
	 * what they return.
	 */
	private File dbFile = null;
	/**
	 * Stays null if the file was missing at construction; string concatenation then turns the
	 * selection into pn='null'.
	 */
	private String packageNameKey = null;
	
	static public enum DBColumn
	{
		pn,
		use_fake_buy_button,
		bought_from_google,
		activated_key
	}
	
	static public enum TAGS 
	{
		TTT
	}
	
	private static Testing instance;
	
	/**
	 * Returns null when the file is absent so callers skip the query; a caller that gets a
	 * database must close it.
	 */
	private SQLiteDatabase getSQLDB()
	{
		if (dbFile != null && dbFile.exists())
			return SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		return null;
	}
	
	private Testing(Context context, String dbPath)
	{
		this.dbFile = new File(dbPath);
		SQLiteDatabase sqlDB = null;
		if ((sqlDB = getSQLDB()) != null)
		{
			try {packageNameKey = context.getPackageName();}
			finally {sqlDB.close();}
		}
	}
	
	/**
	 * Query errors are logged and become null, which the getters treat the same as a missing row.
	 */
	private Cursor query(SQLiteDatabase sqlDB, String[] columns, String selection)
	{
		try
		{
			return sqlDB.query
			(
				DB_TABLE_NAME, 
				columns, 
				selection,
				null,
				null,
				null,
				null             		
			);
		}
		catch (NullPointerException e) {Log.e("ub", "DB query "+e.toString());}
		catch (SQLiteException e) {Log.i("ub", "DB query "+e.toString());}
		return null;
	}
	
	public boolean getUseFakeBuyButton()
	{
		boolean fakeBuyButton = false;
		Cursor cursor = null;

		SQLiteDatabase sqlDB = null;
		if ((sqlDB = getSQLDB()) != null)
		{
			try
			{
				if((cursor = query(sqlDB, new String[] {DBColumn.use_fake_buy_button.name()}, DBColumn.pn.name() + "='" + packageNameKey + "'")) != null)
				{
					cursor.moveToFirst();
					// The flag is true only when the stored text is exactly "true", the value of
					// String.valueOf(true); any other text gives false.
					if (cursor.getCount() > 0)
						fakeBuyButton = 
							cursor.getString
							(
								cursor.getColumnIndexOrThrow(DBColumn.use_fake_buy_button.name())
							).equals(String.valueOf(true));
				}
			}
			finally
			{
				if (cursor != null)
					cursor.close();
				// Closed after the cursor, on every path including exceptions from the read.
				sqlDB.close();
			}
		}
		return fakeBuyButton;
	}
	
	public boolean getBoughtFromGoogle()
	{
		boolean boughtFromGoogle = false;
		Cursor cursor = null;

		SQLiteDatabase sqlDB = null;
		if ((sqlDB = getSQLDB()) != null)
		{
			try
			{
				if((cursor = query(sqlDB, new String[] {DBColumn.bought_from_google.name()}, DBColumn.pn.name() + "='" + packageNameKey + "'")) != null)
				{
					cursor.moveToFirst();
					if (cursor.getCount() > 0)
						boughtFromGoogle = 
							cursor.getString
							(
								cursor.getColumnIndexOrThrow(DBColumn.bought_from_google.name())
							).equals(String.valueOf(true));
				}
			}
			finally
			{
				if (cursor != null)
					cursor.close();
				sqlDB.close();
			}
		}
		return boughtFromGoogle;
	}
	
	public String getActivatedKey()
	{
		String activatedKey = null;
		Cursor cursor = null;
		SQLiteDatabase sqlDB = null;
		if ((sqlDB = getSQLDB()) != null)
		{
			try
			{
				if((cursor = query(sqlDB, new String[] {DBColumn.activated_key.name()}, DBColumn.pn.name() + "='" + packageNameKey + "'")) != null)
				{
					cursor.moveToFirst();
					// Returns the stored text unchanged, or null when no row matches.
					if (cursor.getCount() > 0)
						activatedKey = cursor.getString(cursor.getColumnIndexOrThrow(DBColumn.activated_key.name()));
				}
			}
			finally
			{
				if (cursor != null)
					cursor.close();
				sqlDB.close();
			}
		}
		return activatedKey;
	}

	public void writeDataToFile(String fileName, String string)
	{

		// FileOutputStream truncates an existing file, so earlier contents are replaced rather
		// than appended to.
		File file = new File("sdcard/" + fileName);
		FileOutputStream out = null;
		try 
		{
			file.createNewFile();
			out = new FileOutputStream(file);
			out.write(string.getBytes());
		} 
		catch (IOException e) {e.printStackTrace();} 
		finally
		{
			if (out != null)
			try {out.close();} catch (IOException e){e.printStackTrace();}
		}
	}
}
