/*
 * Unpacks one named video blob from a category's SQLite database into a cached file and exposes it
 * through fileUri. The numeric dbId selects the category record, and the record supplies the
 * database file name. The blob's length is read first. Blobs over 1,000,000 bytes are then fetched
 * as substr slices and copied into one array, while smaller ones come from a single query. Errors
 * are printed and leave no file written.
 */
package com.quanetix.android.videos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.sync.SQLiteRec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SQLStyleVideo extends ContentVideo 
{
	public SQLStyleVideo(Context context, String dbId, String name) 
	{
		// A non-numeric dbId throws NumberFormatException, which nothing here catches.
		int catId = Integer.parseInt(dbId);
		CategoriesDB catsDB = CategoriesDB.getCategoriesDB(context);
		SQLiteRec rec = catsDB.getSQLiteRec(catId);
		// Without a record, this constructor leaves fileName and fileUri unassigned.
		if (rec != null)
		{
			SQLiteDatabase db = null;
			Cursor cursor = null;
			// For example, dbId "12" and name "intro.mp4" give "12-intro.mp4" inside the temp
			// directory's videos folder.
			fileName = dbId + "-" + name;
			File tempFile = new File(UBActivity.getDataTempDir(context));
			File contentVideo = new File(tempFile, "videos/" + fileName);
			fileUri = Uri.fromFile(contentVideo);
						
			// An existing file is reused as is, without checking its size or contents.
			if (!contentVideo.exists())
			{
				try
				{
					db = SQLiteDatabase.openDatabase
					(
						UBActivity.getDataDir(context) + rec.getDBName(),
	                   	null,
	                   	SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS
					);
					if (db != null)
					{
						cursor = null;
						byte[] data = null;
						int dataSize = 0;
						String dt = "dt";
						// Only length(data) is asked for, so the size is known before any bytes
						// load; with no row, dataSize stays 0 and the single-query branch runs.
						cursor = db.query
						(
							dt, 
							new String[] {"length(data)"}, 
							"name=?",
							new String[] {name},
							null,
							null,
							null             		
						);
						cursor.moveToFirst();
						if (cursor.getCount() > 0)
							dataSize = cursor.getInt(0);
		
						// large blobs are read in 1,000,000 byte chunks
						if (dataSize > 1000000)
						{
							// marker is SQLite's 1-based substr position and offset is the 0-based
							// index into data. For 2,500,000 bytes, slices start at 1 and
							// 1,000,001, and the last starts at 2,000,001 and returns 500,000;
							// marker then becomes 2,500,001 and the loop ends.
							int marker = 1;
							int offset = 0;
							data = new byte[dataSize];
							while (marker <= dataSize)
							{
								if (cursor != null)
									cursor.close();
								// The final slice omits a length so substr returns everything up
								// to the end.
								if (marker + 1000000 > dataSize)
								{
									// Each slice closes the previous cursor before reassigning
									// it, so only the last cursor is closed in finally.
									cursor = db.query
				                     	(
										dt,
										new String[] {"substr(data, " + marker + ")"},
										"name=?",
				                     		new String[] {name},
				                     		null,
				                     		null,
				                     		null
				                     	);
								}
								else
								{
				                		cursor = db.query
				            				(
				         					dt,
				       					new String[] {"substr(data, " + marker + ", 1000000)"},
				         					"name=?",
				         					new String[] {name},
				         					null,
				         					null,
				         					null
				         				);
								}
			    					cursor.moveToFirst();
			    					byte[] vidBlob = cursor.getBlob(0);
			    					// Each slice lands right after the previous one, so data fills
			    					// in order without gaps.
			    					System.arraycopy(vidBlob, 0, data, offset, vidBlob.length);
			    					offset += vidBlob.length;
			    					marker += vidBlob.length;
							}
						}
						else
						{
							// Selects every column, and the data column is then found by name.
							cursor = db.query
							(
								dt, 
								new String[] {"*"}, 
								"name=?",
								new String[] {name},
								null,
								null,
								null             		
							);
							cursor.moveToFirst();
			            		if (cursor.getCount() > 0)
							data = cursor.getBlob(cursor.getColumnIndexOrThrow("data"));
						}
						// data is null when no row matched, so no empty file is created.
						if (data != null) {
							// Creates the videos folder before writing, because FileOutputStream
							// cannot create missing parent directories.
							new File(tempFile, "videos/").mkdirs();
			                FileOutputStream out = new FileOutputStream(contentVideo);
			                out.write(data);
			                out.flush();
			                out.close();
						}
					}
				} 
				catch (SQLiteException sqliteEx) {sqliteEx.printStackTrace();}
				catch (FileNotFoundException fnfEx) {fnfEx.printStackTrace();}
				catch (IOException ioEx) {ioEx.printStackTrace();}
				catch (IllegalStateException isEx) {isEx.printStackTrace();}
				finally
				{
					// Runs whether or not an exception occurred, closing the last cursor and the
					// database.
					if (cursor != null)
						cursor.close();
					if (db != null)
						db.close();
				}
			}
		}
	}

	private void checkBlob()
	{
		
	}
}
