package com.quanetix.android.savables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.record.RecordDB;

import java.util.ArrayList;
import java.util.List;

// Tags are kept in two tables:
// TABLE "tags" WITH cols "tag_id"(INT PK) and "tag_name"(STR unique)
// TABLE "tag_matches" WITH cols "tag_id"(INT) and "key_string"(STR) with composite PK of tag_id and key_string
// eg: rows -- (0, "1234") (0, "4566") (0, "0345")
// Tags that no longer have any rows in "tag_matches" are removed from "tags".
public class TagTable
{
	private enum Table
	{
		tags, tag_matches;
	}

	private enum TagsTableCols
	{
		tag_id, tag_name;
	}

	private enum TagMatchesTableCols
	{
		tag_id, key_string;
	}

	public TagTable(final SQLiteDatabase db)
	{
		// Create the tags table and column definitions
		String createTagsTableDefinition = " (" + TagsTableCols.tag_id.name() + " INTEGER PRIMARY KEY, "
				+ TagsTableCols.tag_name.name() + " STRING UNIQUE);";
		String createTagMatchesTableDefinition = " (" + TagMatchesTableCols.tag_id.name() + " INTEGER, "
				+ TagMatchesTableCols.key_string.name() + " STRING, PRIMARY KEY(" + TagMatchesTableCols.tag_id.name()
				+ ", " + TagMatchesTableCols.key_string.name() + "));";

		db.execSQL("CREATE TABLE IF NOT EXISTS " + Table.tags.name() + createTagsTableDefinition);
		db.execSQL("CREATE TABLE IF NOT EXISTS " + Table.tag_matches.name() + createTagMatchesTableDefinition);
	}

	/**
	 * Give this a list of tag names and we return the matching rows of the
	 * tags table, with the cursor moved to the first row.
	 * 
	 * @param tagList
	 * @param db
	 * @return
	 */
	private Cursor selectSet(final ArrayList<String> tagList, final SQLiteDatabase db)
	{
		// Make the set string
		String args = RecordDB.makePlaceholders(tagList.size());
		// An empty tag list yields "IN ()"; SQLite accepts that and matches no rows, so the cursor
		// comes back empty rather than the query failing.
		if (args == null)
		{
			args = "";
		}

		// And make the string array
		final String[] argStrings = tagList.toArray(new String[tagList.size()]);

		final Cursor cursor = db.rawQuery("SELECT * FROM " + Table.tags.name() + " WHERE "
				+ TagsTableCols.tag_name.name() + " IN (" + args + ")", argStrings);
		cursor.moveToFirst();

		return cursor;
	}

	/**
	 * Add tags to our database
	 * 
	 * @param db
	 * @param recKey
	 *            : Key of the record we're tagging
	 * @param tags
	 *            : List of tags to use
	 * @return True if at least one tag was linked to the record.
	 */
	public boolean addTagsToDB(final SQLiteDatabase db, final String recKey, final ArrayList<String> tags)
	{
		if (db == null)
		{
			return false;
		}

		boolean success = false;

		try
		{
			// A null tags list throws NullPointerException here, which the SQLException handler
			// does not catch; the finally still closes the database.
			final int tagStringCount = tags.size();
			for (int x = 0; x < tagStringCount; x++)
			{
				// 1. Check to see if there's a tag by that name in the tags
				// table
				String tagName = tags.get(x);

				Cursor cursor = db.query(Table.tags.name(), new String[] { "*" }, TagsTableCols.tag_name.name() + "=?",
						new String[] { tagName }, null, null, null);
				cursor.moveToFirst();

				final int tagId;
				if (cursor.getCount() > 0)
				{
					// Save the tag ID, we'll use it below
					tagId = cursor.getInt(cursor.getColumnIndexOrThrow(TagsTableCols.tag_id.name()));

					// Close out the cursor
					cursor.close();
				}

				else
				{
					cursor.close();
					// Grab the max and increment it
					cursor = db.query(Table.tags.name(), new String[] { "max(" + TagsTableCols.tag_id.name() + ")" },
							null, null, null, null, null);
					cursor.moveToFirst();

					// Here we're increasing the tagId
					tagId = cursor.getInt(0) + 1;

					// Close.
					cursor.close();

					// If not, then insert it into the tags table
					ContentValues insertValues = new ContentValues();
					insertValues.put(TagsTableCols.tag_id.name(), tagId);
					insertValues.put(TagsTableCols.tag_name.name(), tags.get(x));
					// The tag_name UNIQUE constraint makes a duplicate insert fail; db.insert
					// reports that by returning -1 rather than throwing, so the match row below is
					// still written with the computed id.
					db.insert(Table.tags.name(), TagsTableCols.tag_name.name(), insertValues);
				}

				// NOTE: Yes, we may repeat this multiple times if we were given
				// a list with the same tag multiple times in it.
				// However, given the primary keys here, these attempts to insert
				// a duplicate row will be rejected by SQLite.
				ContentValues insertValues2 = new ContentValues();
				insertValues2.put(TagMatchesTableCols.tag_id.name(), tagId);
				insertValues2.put(TagMatchesTableCols.key_string.name(), recKey);
				// CONFLICT_IGNORE makes a repeated (tag_id, key_string) pair a no-op instead of an
				// error, so passing the same tag twice is harmless.
				db.insertWithOnConflict(Table.tag_matches.name(), null, insertValues2, SQLiteDatabase.CONFLICT_IGNORE);
				// This becomes true once any match insert has been attempted, whether or not a new
				// row was actually written.
				success = true;
			}
		} catch (final SQLException e)
		{
		} finally
		{
			// Every public method here closes the database it is given, so callers must hand in a
			// fresh handle for each call.
			db.close();
		}

		return success;
	}

	/**
	 * Remove a rec from a specific tag. Will remove the listed tags if they
	 * exist.
	 * 
	 * @param db
	 * @param recKey
	 * @param tagList
	 */
	public boolean removeRecFromSpecificTags(final SQLiteDatabase db, final String recKey,
			final ArrayList<String> tagList)
	{
		if (db == null)
		{
			return false;
		}

		// Create a holding area
		final ArrayList<Integer> tagIds = new ArrayList<Integer>();
		boolean success = false;

		// Assemble the set that we'll be iterating over
		final Cursor cursor = selectSet(tagList, db);

		final int cursorCount = cursor.getCount();

		try
		{
			// For each of the matching tags add that to our delete list
			String whereClause = TagMatchesTableCols.tag_id.name() + "=? AND "
					+ TagMatchesTableCols.key_string.name() + "=?";

			// Only tags that already exist are visited; unknown names in tagList are skipped
			// silently.
			for (int x = 0; x < cursorCount; x++)
			{
				// Get the tag_id off the cursor, add it to the delete list
				final int tagId = cursor.getInt(cursor.getColumnIndexOrThrow(TagsTableCols.tag_id.name()));
				final String[] whereArgs = new String[] { tagId + "", recKey };

				// Here, we delete the link between the tag and the
				// matching rec
				db.delete(Table.tag_matches.name(), whereClause, whereArgs);
				success = true;

				// Each affected tag id is collected so that cleanup can drop tags this removal
				// left with no records.
				tagIds.add(tagId);

				// Move on
				cursor.moveToNext();
			}
		} catch (final SQLException e)
		{
		} finally
		{
			// Close our cursor
			if (cursor != null)
			{
				cursor.close();
			}

			// Drop tags that are no longer linked to any record
			cleanUnusedTagsFromTagsTable(db, tagIds);

			// Closing the database comes after cleanup because cleanup still needs the open
			// handle.
			db.close();
		}

		return success;
	}

	/**
	 * Remove a rec key from all tags -- we should only need one line.
	 * 
	 * @param db
	 *            SQLiteDatabase in use.
	 * @param recKey
	 *            Key of the rec we want to match and delete.
	 * @return Always false
	 */
	public boolean removeRecFromAllTags(final SQLiteDatabase db, final String recKey)
	{
		if (db == null)
		{
			return false;
		}

		// Check the DB to get a list of tag IDs that are currently attached to
		// this record's key
		final ArrayList<Integer> tagIds = getTagIdsForRec(db, recKey);

		try
		{
			String whereClause = TagMatchesTableCols.key_string.name() + "=?";
			String[] whereArgs = new String[] { recKey };

			// Delete this record anywhere it appears in the tag matches table.
			db.delete(Table.tag_matches.name(), whereClause, whereArgs);
		}

		catch (final SQLException e)
		{ // Do nothing
		} finally
		{
			// Clean out from our tags any tag IDs that no longer have a valid
			// XRef entry in the tag_match table
			cleanUnusedTagsFromTagsTable(db, tagIds);

			db.close();
		}

		// The result is false even when rows were deleted, so callers cannot use it to detect
		// success.
		return false;
	}

	/**
	 * An ancillary function to purge from <code>tags</code> any instances of
	 * <code>TagMatchesTableCols.tag_id:X</code> that no longer represent an
	 * instance in the <code>tag_matches</code> table.
	 * 
	 * 
	 * @param db
	 * @param tagIds
	 *            List of tag IDs of tags that we should run the check on.
	 */
	private void cleanUnusedTagsFromTagsTable(final SQLiteDatabase db, final ArrayList<Integer> tagIds)
	{
		// For each, check tag_matches to see if there is still a row with the
		// tag ID.
		// If those return 0, then delete the tag.
		final String whereClause = TagMatchesTableCols.tag_id.name() + "=?";
		String[] whereArgs;
		try
		{
			for (final Integer tagId : tagIds)
			{
				whereArgs = new String[] { "" + tagId };
				// Only a count is needed here; any remaining row means the tag is still in use.
				Cursor cursor = db.query(Table.tag_matches.name(), new String[] { "*" }, whereClause, whereArgs, null,
						null, null);
				cursor.moveToFirst();

				final int numLinks = cursor.getCount();
				cursor.close();

				// If the number of links provided by xref is 0, then our tag is
				// *not linked* to anything -- blow it away.
				if (numLinks == 0)
				{
					final String tagWhereClause = TagsTableCols.tag_id.name() + "=?";
					// whereArgs still holds this tag's id, so the same argument serves the tags
					// table delete.
					db.delete(Table.tags.name(), tagWhereClause, whereArgs);
				}
			}
		} catch (final SQLException e)
		{
		}
	}

	/**
	 * Returns a list of the recKeys that have a particular tag attached to
	 * them.
	 * 
	 * @param db
	 *            SQLiteDatabase to use
	 * @param tag
	 *            Tag name (string) as a whole. Eg: "tag 1"
	 * @return ArrayList List of recKeys.
	 */
	public ArrayList<String> getRecsForTag(final SQLiteDatabase db, final String tag)
	{
		final ArrayList<String> recKeys = new ArrayList<String>();
		if (db == null)
		{
			return recKeys;
		}
		Cursor cursor = null;

		try
		{
			String whereClause = TagsTableCols.tag_name.name() + "=?";
			String[] whereArgs = new String[] { tag };

			// Check the DB to get the tag_id that uses our string
			cursor = db.query(Table.tags.name(), new String[] { TagsTableCols.tag_id.name() }, whereClause, whereArgs,
					null, null, null);
			cursor.moveToFirst();

			// Save the tagId, or -1 for bad data
			int tagId = -1;
			if (cursor.getCount() > 0)
			{
				// If we got a hit, save it.
				tagId = cursor.getInt(cursor.getColumnIndexOrThrow(TagsTableCols.tag_id.name()));
			}

			// Close out the query
			cursor.close();

			// If tag id has been populated, check the tag_match table for all
			// matching tag_ids
			// Otherwise, we couldn't find a tag_id matching our tag string, so
			// present an empty list
			if (tagId != -1)
			{
				whereClause = TagMatchesTableCols.tag_id.name() + "=?";
				// Ids are bound as strings; SQLite's INTEGER affinity on tag_id converts them back
				// for the comparison.
				whereArgs = new String[] { tagId + "" };

				// We've got a tag_id here, let's grab our recKeys then
				cursor = db.query(Table.tag_matches.name(), new String[] { TagMatchesTableCols.key_string.name() },
						whereClause, whereArgs, null, null, null);
				cursor.moveToFirst();

				// Save how many records we've got
				final int numKeys = cursor.getCount();

				// And loop over the list, adding each key_string to our
				// arraylist
				for (int x = 0; x < numKeys; x++)
				{
					// Save each record's key to the array
					recKeys.add(cursor.getString(cursor.getColumnIndexOrThrow(TagMatchesTableCols.key_string.name())));

					// Move our cursor up one
					cursor.moveToNext();
				}
			}
		} catch (final SQLException e)
		{
		} finally
		{
			// Shut the door behind you, and turn off the lights.
			if (cursor != null)
			{
				cursor.close();
			}
			db.close();
		}

		return recKeys;
	}

	/**
	 * Is some rec tagged? That's basically all we're needing to get.
	 * 
	 * @param db
	 *            SQLiteDatabase to use.
	 * @param recKey
	 *            The recKey we're running a lookup upon.
	 * @return True if it's in our tag table. False on errors, and in instances
	 *         where the rec is not tagged.
	 */
	public boolean getIsTagged(final SQLiteDatabase db, final String recKey)
	{
		Cursor cursor = null;
		boolean isTagged = false;

		// Check the DB for null state
		if (db == null)
		{
			return isTagged;
		}

		try
		{
			// Lookup our *recKey*
			final String whereClause = TagMatchesTableCols.key_string.name() + "=?";
			final String[] whereArgs = new String[] { recKey };

			cursor = db.query(Table.tag_matches.name(), new String[] { "*" }, whereClause, whereArgs, null, null, null);
			cursor.moveToFirst();

			// Update our isTagged flag as applicable
			isTagged = cursor.getCount() > 0;
		} catch (final SQLException e)
		{ // Do nothing
		} catch (final Throwable e)
		{ // Do nothing
		} finally
		{
			// Close the cursor
			if (cursor != null)
			{
				cursor.close();
			}
			db.close();
		}

		return isTagged;
	}

	/**
	 * A function to return **all of the ID for tags attached to a particular record**
	 * 
	 * @param db
	 * @param recKey
	 * @return
	 */
	private ArrayList<Integer> getTagIdsForRec(final SQLiteDatabase db, final String recKey)
	{
		final ArrayList<Integer> tagIds = new ArrayList<Integer>();
		Cursor cursor = null;

		try
		{
			String whereClause = TagMatchesTableCols.key_string.name() + "=?";
			String[] whereArgs = new String[] { recKey };

			// Check the DB to get the tag_ids attached to our rec key
			cursor = db.query(Table.tag_matches.name(), new String[] { TagsTableCols.tag_id.name() }, whereClause,
					whereArgs, null, null, null);
			cursor.moveToFirst();

			final int numTags = cursor.getCount();

			for (int x = 0; x < numTags; x++)
			{
				// grab the tag_id, add it to the list
				tagIds.add(cursor.getInt(cursor.getColumnIndexOrThrow(TagsTableCols.tag_id.name())));

				// Move our cursor up one and loop again
				cursor.moveToNext();
			}
		} catch (final SQLException e)
		{
		} finally
		{
			// Close out the query
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return tagIds;
	}

	/**
	 * Gets the names of the tags attached to a particular rec key
	 * 
	 * @param db
	 * @param recKey
	 * @return
	 */
	public List<String> getTagsForSavable(final SQLiteDatabase db, final String recKey)
	{
		final ArrayList<String> tagsForKey = new ArrayList<String>();
		if (db == null)
		{
			return tagsForKey;
		}

		Cursor cursor = null;

		try
		{
			// Return only the tag name for each
			final String query = String
					.format("SELECT DISTINCT %s FROM %s t INNER JOIN %s tt ON t.%s = tt.%s WHERE tt.%s = ? ORDER BY %s COLLATE NOCASE ASC",
							TagsTableCols.tag_name.name(), Table.tags.name(), Table.tag_matches.name(),
							TagsTableCols.tag_id.name(), TagMatchesTableCols.tag_id.name(),
							TagMatchesTableCols.key_string.name(), TagsTableCols.tag_name.name());

			cursor = db.rawQuery(query, new String[] { recKey });

			if (cursor != null)
			{
				cursor.moveToFirst();
				final int cursorCount = cursor.getCount();

				// Insert each into our holding area
				for (int x = 0; x < cursorCount; x++)
				{
					tagsForKey.add(cursor.getString(cursor.getColumnIndexOrThrow(TagsTableCols.tag_name.name())));
					cursor.moveToNext();
				}

				// Close it out
				cursor.close();
			}
		} catch (final SQLException e)
		{
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}

			// close db as well
			db.close();
		}

		return tagsForKey;
	}

	/**
	 * Get a list of all possible tags with a particular recKey's tag matches
	 *
	 * @param db
	 * @param recKey
	 * @param methodReturnTags
	 *            Filled with the names of all tags, in the same order as the
	 *            returned flags
	 * @return
	 */
	public ArrayList<Boolean> getTagsForSavable(final SQLiteDatabase db, final String recKey,
			final ArrayList<String> methodReturnTags)
	{
		final ArrayList<Boolean> tagsForKey = new ArrayList<Boolean>();
		if (db == null)
		{
			return tagsForKey;
		}

		try
		{
			// 1. Open up our tag table and *add all rows* to a list of tag IDs
			// 2. Loop over all of them. Make a statement that selects * from tag_match where tag_id =? && key_string =?
			// if there's an hit, add a true else a false.
			ArrayList<Integer> tagIDs = new ArrayList<Integer>();

			final Cursor cursor = db.query(Table.tags.name(),
					new String[] { TagsTableCols.tag_id.name(), TagsTableCols.tag_name.name() }, null, null, null, null,
					TagsTableCols.tag_name.name() + " COLLATE NOCASE ASC");
			cursor.moveToFirst();

			final int numSpecTags = cursor.getCount();
			for (int x = 0; x < numSpecTags; x++)
			{
				tagIDs.add(cursor.getInt(cursor.getColumnIndexOrThrow(TagsTableCols.tag_id.name())));

				// methodReturnTags is appended to, not cleared; a list that already holds entries
				// will be offset from the returned flags.
				methodReturnTags.add(cursor.getString(cursor.getColumnIndexOrThrow(TagsTableCols.tag_name.name())));

				cursor.moveToNext();
			}

			cursor.close();

			// For each of our tag IDs, run the query.
			// If we find a hit *for the spec*, our result is true. Else, it's false.
			String whereClause = TagMatchesTableCols.tag_id.name() + "=? AND " + TagMatchesTableCols.key_string.name()
					+ "=?";
			for (final int tagId : tagIDs)
			{
				// One query per tag, so the cost grows with the total number of tags, not with
				// this record's tags.
				String[] whereArgs = new String[] { tagId + "", recKey };
				Cursor cursor2 = db.query(Table.tag_matches.name(), new String[] { "*" }, whereClause, whereArgs, null,
						null, null);
				cursor2.moveToFirst();

				final int numSpecTags2 = cursor2.getCount();
				tagsForKey.add(numSpecTags2 > 0 ? true : false);
				cursor2.close();
			}
		} catch (final SQLException e)
		{
		} catch (final Throwable e)
		{
		} finally
		{
			// close db as well
			db.close();
		}

		// If an error happens partway, the flag list can be shorter than methodReturnTags.
		return tagsForKey;
	}

	/**
	 * Grabs a list of all tags.
	 * 
	 * @param db
	 *            SQLiteDatabase to use.
	 * @return ArrayList List of all tags, or null if no database was given.
	 */
	public ArrayList<String> getAllTags(final SQLiteDatabase db)
	{
		final ArrayList<String> tags = new ArrayList<String>();
		Cursor cursor = null;

		// Check the DB to see if it's ready
		if (db == null)
		{
			// This is the only lookup that returns null rather than an empty list when db is null.
			return null;
		}

		try
		{
			cursor = db.query(Table.tags.name(), new String[] { TagsTableCols.tag_name.name() }, null, null, null,
					null, TagsTableCols.tag_name.name() + " COLLATE NOCASE ASC");
			cursor.moveToFirst();

			final int count = cursor.getCount();
			for (int x = 0; x < count; x++)
			{
				// Index 0 is safe here because tag_name is the only column requested.
				tags.add(cursor.getString(0));
				cursor.moveToNext();
			}

			// Close out our cursor
			cursor.close();
		} catch (final SQLException e)
		{ // Do nothing, returned array may be empty
		} catch (final Throwable e)
		{ // Do nothing, returned array may be empty
		} finally
		{
			// Close the cursor if it's been presented
			if (cursor != null)
			{
				cursor.close();
			}

			// Close the db
			db.close();
		}

		return tags;
	}
}
