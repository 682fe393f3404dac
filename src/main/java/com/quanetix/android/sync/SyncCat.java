package com.quanetix.android.sync;

import android.util.Log;

import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.utility.DatabaseFile;
import com.quanetix.android.utility.DatabaseRec;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/////////////////////////////////////////////////
public class SyncCat
	{
	public static final String CAT_PREFIX = "z_";
	public static final String INDEX_PREFIX = "i_";
	
	private Hashtable<String,JournalDB> m_contents = new Hashtable<String,JournalDB>();
	private String m_catName = null;
	private int m_version = 0;
	private String dataDir;
	// these are for writing
	ResourceBundle m_rb = null;
	private int syncStatus;
	private int catCode = 0;
	private int m_metaid = 0;
	private DatabaseFile m_dbf = null;
	private String creatorId = null;
	private String packageName;
	private String identifier;
	

	public SyncCat(String name, int version, int _catCode, int metaid, String _packageName, 
	String dataDir, String creatorId)
		{
		this.dataDir = dataDir;
		this.catCode = _catCode;
		this.m_metaid = metaid;
		m_catName = name;
		m_version = version;
		this.creatorId = creatorId;
		packageName = _packageName;
		// Set only by this constructor: a catCode of 12 and version 3 give "12^3". The
		// four-argument constructor leaves the identifier null, with catCode, version and metaid
		// at 0.
		identifier = this.catCode + "^" + this.m_version;  
		}
		
	public SyncCat(String name, String _packageName, String dataDir, String creatorId)
		{
		this.dataDir = dataDir;
		m_catName = name;
		this.creatorId = creatorId;
		packageName = _packageName;
		}
			
	public void clean()
		{
		if (m_contents != null) { m_contents.clear(); m_contents = null; }
		m_dbf = null;
		}

	
	/////////////////////////////////////////////////
	public String getName() { return m_catName; }
	/////////////////////////////////////////////////
	public static String getDBNAME(String shortName, String clientID)
		{
		// The name is cut to 24 characters, so the result is at most 27 characters plus the
		// clientID. For example, "Cardiology" with clientID "abc" gives "z_Cardiology_abc".
		String catPrefix = shortName.length() > 24 ?
			SyncCat.CAT_PREFIX + shortName.substring(0,24) : SyncCat.CAT_PREFIX + shortName;
		catPrefix += "_";
		return  catPrefix+ clientID ;
		}
	
	/////////////////////////////////////////////////
	public int getCatCode() { return catCode; }
	/////////////////////////////////////////////////
	public int getMetaID() { return m_metaid; }
	
	public String getIdentifier(){
		return identifier;
	}
	
	/**
	 * Check to see if an sync needs to be done on a category.  
	 * If any issue has changed, a sync should be performed.
	 * 
	 * @param version		the version # of a category that should be found
	 * 						on the server
	 * @return				true/false depending on whether a sync should be done
	 */
	public boolean updateCheck(int version)
		{
		// When m_metaid is nonzero, the block below is skipped and this always reports no update.
		boolean doUpdate = false;

		if (m_metaid == 0)
			{
			DatabaseFile cdf = new DatabaseFile(this.dataDir, this.creatorId);
			cdf.open(getDBNAME(this.m_catName, this.creatorId), this.creatorId, true, true);
			int ndocs = cdf.getNumberOfRecords();
			// A version change or a count mismatch between the device file and m_contents is
			// enough to force an update, even if every issue matches.
			doUpdate = m_version != version || m_contents.size() != ndocs;
			
			// Stale journal databases are collected here and deleted only after the category file
			// has been fully read.
			Vector<JournalDB> toremove = new Vector<JournalDB>();
			for (int k = 0; k < ndocs; ++k)
				{
				DatabaseRec rec = cdf.readNthItem(k);
				// Unreadable records are skipped, but they still count toward ndocs in the
				// comparison above.
				if (rec == null) continue;
				JournalDB jdb = new JournalDB(rec.getRecordBytes(), this.dataDir, this.creatorId, false);
				
				// m_contents is keyed by getIDasString(), the same key addJournal uses, so lookups
				// here depend on that key staying consistent.
				JournalDB existingIssueInfo = m_contents.get(jdb.getIDasString());
				
				// if issue has changed between version on server and device, update should occur (doUpdate = true)
				if (existingIssueInfo == null || !existingIssueInfo.getIssue().equals(jdb.getIssue()))
					{
					toremove.add(jdb);
					doUpdate = true;
					}
				
				// if journal database doesn't exist, update should occur
				if (!jdb.dbExists(this.creatorId)) {
					doUpdate = true;
				}
				}
			for (JournalDB jdel : toremove)
				{
				// The journal is deleted under the name from JournalDB.getDBName, so an update has
				// to rebuild it.
				String deletedDb = JournalDB.getDBName(jdel.getIDasString(), creatorId);
				DatabaseFile.deleteDB(this.dataDir, this.creatorId, deletedDb);
				}
			}

		Log.i("sync", "Category: " + this.m_catName + " " + (doUpdate ? "will update" : "will not update"));
		
		return doUpdate;
		}
	
	/**
	 * Downloads all journal information for a category.  All journals records will be downloaded from the server
	 * and any old information will be deleted.
	 * 
	 * @param clientID			ID for device
	 * @param status			SyncStatus object that keeps track of sync progress
	 * @param username			username login for accessing server content
	 * @param password			password for username login
	 * 
	 * @return 					true if category was successfully downloaded, otherwise false.
	 */
	public boolean update(String clientID, SyncStatus status, String username, String password)
		{
		this.creatorId = clientID;
		// Categories with a meta id are fetched as whole tables through FastDB and never use the
		// journal list below.
		if (m_metaid != 0) return updateWholeDB(username, password, clientID);
		
		String fullDbName = SyncCat.getDBNAME(m_catName, clientID);
    	
		/*
		 * First create an empty database file that has the category name. It will contain a list of all
		 * journals for this category that are loaded below.
		 */
		this.m_dbf = new DatabaseFile(fullDbName, this.dataDir, this.creatorId, true, 0, packageName);
		// The category file is emptied first, so it ends up holding only the journals that load
		// successfully in this run.
		this.m_dbf.removeAll();
		
		/*
		 * Iterate over all keys so each journal is written only once.
		 */
		Log.i("sync", this.m_catName + ", num journals to write: "+ this.m_contents.keySet().size());
		
		
		// Hashtable key order is unspecified, so the order records are added follows no rule. Each
		// record carries a sort string instead.
		Iterator<String> itr = this.m_contents.keySet().iterator();
		while (itr.hasNext())
			{
			String key = itr.next();
			
			JournalDB jdb = this.m_contents.get(key);
			
			// load the journal contents
			boolean OK = jdb.load(status, username, password);
			// An error is reported only when a status object was passed. The loop then relies on
			// okLoad() to decide whether to skip the journal.
			if (!OK && status != null) status.reportError("journal error", false);
			
			if (!jdb.okLoad()) continue;
			
			DatabaseRec jRec = new DatabaseRec(jdb.toRawRecord());
			jRec.setSortString(jdb.getName());
			jRec.setCode(jdb.getJournalID());
			this.m_dbf.add(jRec);
			
			// This name format, "J" + id + "_" + clientID, must match the one removeAll builds, or
			// the journal files are left behind.
			String journalDb = "J" + jdb.getIDasString()+"_" + clientID;
			// The old journal database is deleted before the new one is written, so no earlier
			// records survive.
			DatabaseFile.deleteDB(dataDir, this.creatorId, journalDb);
			DatabaseFile djdb = new DatabaseFile(journalDb, dataDir, 
			    this.creatorId, false, 0, packageName);
			// A failed write returns before the category file is saved, so the on-disk category
			// list is not replaced.
			if (jdb.write(djdb) == false) return false;
			
			djdb.writeToFile();
		}
		
		if (this.m_dbf.writeToFile() == false) return false;
		return true;
		}


	/**
	 * Check a category's database file to verify that is is an "OK" file.
	 *  
	 * @return 		true if database file is "OK", otherwise false
	 */
	public boolean databaseFileIsOK() {
		return DatabaseFile.checkDatabaseFile(this.dataDir, SyncCat.getDBNAME(m_catName, this.creatorId));
	}

	/**
	 * Deletes a category's database file
	 * 
	 * @param 	dataDir				the path to where the category file is stored
	 * @param 	creatorId			device id
	 * @param 	categoryName		the name of the category to delete
	 */
	public static void deleteDBFile(String dataDir, String creatorId, String categoryName)
		{
		DatabaseFile.deleteDB(dataDir, creatorId, SyncCat.getDBNAME(categoryName, creatorId));
		}
	
	/**
	 * Delete a category and, if it has fewer than 100 journals, all its journals.
	 * 
	 * @return 		always true
	 */
	public boolean removeAll()
		{
		DatabaseFile dbf = new DatabaseFile(this.dataDir, this.creatorId);
		String fullDbName = SyncCat.getDBNAME(m_catName, this.creatorId);
		
		// open the category database file for this clientID
		dbf.open(fullDbName, this.creatorId, true, true);
		int ndocs = dbf.getNumberOfRecords();
		
		int limit = 100;

		// Journal files are removed only when there are fewer than 100 records. With 100 or more,
		// only the category file itself is deleted.
		if (ndocs < limit)
			{
			/* Reopen the category database to read the journal records and remove each journal's database.
			 */
			DatabaseFile djournal = new DatabaseFile(fullDbName, this.dataDir, this.creatorId, true, 0, packageName);
			
			for (int k = 0; k< ndocs; ++k)
				{
				// Records are read through a second DatabaseFile opened on the same category name.
				// dbf is used only for the count and the final delete.
				DatabaseRec drec = djournal.get(k);
				JournalDB jdb = new JournalDB(drec.getRecordBytes(), this.dataDir, this.creatorId);
				String jfile = "J" + jdb.getIDasString() + "_" + this.creatorId;
				DatabaseFile.deleteDB( this.dataDir, this.creatorId, jfile);
				}
			}
		dbf.deleteDatabase();
		return true;
		}

	/**
	 * Adds a journal to the category's list of journals to be downlaoded
	 * @param jdb		journal to add to category
	 */
	public void addJournal(JournalDB jdb)
		{
		m_contents.put(jdb.getIDasString(), jdb);
		}
	/////////////////////////////////////////////////
	public int getVersion() { return m_version; }
	/////////////////////////////////////////////////
	
	/**
	 * Calls <b><i>updateWholeDB()</i></b> on {@link FastDB} to perform the download and ingestion of both the category
	 * and index tables for this category.
	 * 
	 * @param username		username to be validated for the download
	 * @param password		password for the username
	 * @param clientID		device id
	 * 
	 * @return				true if successful, otherwise false
	 */
	private boolean updateWholeDB(String username, String password, String clientID)
		{
		FastDB mdb = new FastDB();
		String shortName = m_catName.length() > 24 ? m_catName.substring(0,24) : m_catName;
		// the index table is downloaded first, then the category table
		String cref = CAT_PREFIX + shortName ;
		String iref = INDEX_PREFIX + shortName;
				
		// The index table is fetched first. If it fails, the category table is not fetched at all.
		if (mdb.updateWholeDB(null, this.dataDir, username, password, iref, "i", m_metaid+"", 
			clientID, m_catName, false) == false) return false;
		
		if (	mdb.updateWholeDB(null, this.dataDir, username, password, cref, "z", m_metaid+"", 
			clientID, m_catName, false) == false) return false;

		// m_contents is released only after both tables succeed. After that, this object no longer
		// holds a journal list.
		clean();
		return true;
		}
	
	/////////////////////////////////////////////////
	@Override
	public String toString() { return m_catName;}
	/////////////////////////////////////////////////
	
	/////////////////////////////////////////////////
	}
