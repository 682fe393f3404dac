package com.quanetix.android.category;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.exams.Exam;
import com.quanetix.android.exams.Question;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.record.Journal;
import com.quanetix.android.record.Record;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.SQLiteRec;
import com.quanetix.android.utility.DatabaseFile;
import com.quanetix.android.utility.DatabaseRec;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.SectionLevelStyle;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.List;

public class ContentCategory extends Category {

	protected int catCode;

	private DatabaseFile dbf = null;
	private CodeIndex codeIndex = null;

	private String sqlDBPath = null;
	private boolean sqlstyle = false;
	private boolean examsCat = false;
	private HashMap<Integer, Exam> examCache = new HashMap<Integer, Exam>();
	private byte[] mask = null;

	private int panelHeight = -1;
	
	public HashMap <Integer, SectionLevelStyle> sectionLevelStyleMap = new HashMap <Integer, SectionLevelStyle>();
	
	// CREATOR implements the Parcelable interface so that ContentCategory
	// objects can be passed between activities through an intent's
	// extras bundle.
	public static final Parcelable.Creator<ContentCategory> CREATOR
		= new Parcelable.Creator<ContentCategory>() {
		public ContentCategory createFromParcel(Parcel source) {
			return new ContentCategory(source);
		}
		public ContentCategory[] newArray(int size) {
			return new ContentCategory[size];
		}
	};
	
	protected ContentCategory() {
		super();
		catCode = 0;
	}
	
	public ContentCategory(Parcel source) {
		super(source);
		catCode = source.readInt();
	}
	
	public ContentCategory(String catName, int catVersion, int catCode,
			int catNumCats) {
		super(catName, catVersion, catNumCats);
		this.catCode = catCode;
	}
	
	public int getCatCode() { return catCode; }
	
	/**
	 * Returns the catCode concatenated with the version so that it is unique for
	 * all categories, combinations.
	 * @return a unique identifying String for this category
	 */
	public String getIdentifier() { return catCode + "^" + getVersion(); }

	/**
	 * Lazily loads the category on first use; every public accessor calls this while loadResult is
	 * not_loaded, and a null context marks the load as failed.
	 */
	protected void initialize(Context context) {
		// initialize the category's database
		if (context == null) {
			// failure
			loadResult =LoadResult.load_failure;
		} else {
			// initSQL must run first because it decides sqlstyle, which selects between the SQL
			// path and the DatabaseFile path below.
			initSQL(context);
			
			if (sqlstyle == true) {
				loadResult = LoadResult.load_success;
			} else {
				// initialize the category's database file
				String creatorId = PropsLoader.getCreatorId(context);
				String basePath = UBActivity.getDataDir(context);
				String packageName = context.getPackageName();
				dbf = initializeDBFile(creatorId, basePath, packageName);
				// dbf is kept even when it fails to open; loadResult is what callers check before
				// using it.
				if (dbf.isOK()) {
					
					// initialize the category's code index database
					String codeIndexDBName = INDEX_PREFIX + name.substring(0, Math.min(24, name.length()));
					codeIndex = new CodeIndex(codeIndexDBName, basePath, creatorId, packageName);
					loadResult = LoadResult.load_success;
				} else {
					loadResult = LoadResult.load_failure;
				}
			}
		}
	}
	
	protected DatabaseFile initializeDBFile(String creatorId, String basePath, String packageName) {
		DatabaseFile dbf = new DatabaseFile(basePath, creatorId);
		dbf.open(getDBNAME(name, creatorId), creatorId, true, true);
		return dbf;
	}

	protected void initSQL(Context context) {
		String basePath = UBActivity.getDataDir(context);
		PropsLoader.getCreatorId(context);
		String dbfn = null;
		CategoriesDB categoriesDB = CategoriesDB.getCategoriesDB(context);
		SQLiteRec srec = categoriesDB.getSQLiteRec(catCode);
		if(srec != null) {
			SQLiteDatabase db = null;
			Cursor c = null;
			String scode = null;
			try {
				dbfn = srec.getDBName();
				sqlDBPath = basePath + dbfn;
				db = SQLiteDatabase.openDatabase(sqlDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
				if (db != null) {
					// A table named "ct" in sqlite_master marks the database as an SQL-style
					// category; without it the category falls back to the DatabaseFile and code
					// index.
					c = db.query("sqlite_master", new String[] { "name" }, "type='table' AND name='ct'", null, null, null, null);
					c.moveToFirst();
					if (c.getCount() > 0) {
						sqlstyle = true;	// found sql catbase
					}
					c.close();
					// A table named "ts" marks an exams category; this check is independent of the
					// "ct" check, so examsCat can be true even when sqlstyle is false.
					c = db.query("sqlite_master", new String[] { "name" }, "type='table' AND name='ts'", null, null, null, null);
					c.moveToFirst();
					if (c.getCount() > 0) {
						examsCat = true;	// found exams table
					}
				}
			} catch (SQLiteCantOpenDatabaseException e) {
				scode = "scode: " + e;
				Log.e("jjj", scode);
			} catch (SQLiteException e) {
				scode = "sql: " + e;
				Log.e("jjj", scode);
			} finally {
				if (c != null) c.close();
				if (db != null) db.close();
			}
		} else {
			sqlstyle = false;
		}
		// The "rid" and "len" properties are read from the category's own SQL database, which is
		// only possible because sqlstyle is already true here; getProperty(String) returns null
		// when sqlstyle is false.
		if (sqlstyle) {
			int rid = 0;
			String sridx = getProperty("rid");
			String sridx1 = sridx;
			String sridx2 = getProperty("len");
			try {
				rid = Integer.parseInt(sridx);
				int len = Integer.parseInt(sridx2);
				mask = new byte[len];
				
				ResourceDB rdb = ResourceDB.getResourceDB(context);
				byte[] key = rdb.getResourceByID(context, rid).getBlob();
				// If the resource blob is shorter than "len", the remaining bytes of mask stay
				// zero; if it is longer, only the first len bytes are copied.
				int l = Math.min(len, key.length);
				System.arraycopy(key, 0, mask, 0, l);
			} catch (NullPointerException e) {
				// A missing property, resource or blob ends in a NullPointerException, which drops
				// the category back to the file-based path instead of failing the load.
				sqlstyle = false;
				Log.e("ub", "ContentCategory.initSQL, " + e + ", rid: " + rid);
			} catch (NumberFormatException e) {
				sqlstyle = false;
				Log.e("ub", "ContentCategory.initSQL, " + e + ", rids: " + sridx1 + ", lens: " + sridx2);
			}
		}
	}
	
	public byte[] getMask() {
		return mask;
	}

	/**
	 * Returns the title of the record associated with the given record id for
	 * this category.
	 * @param context application context for retrieving resources (if necessary)
	 * @param recordId id of record to return the title for
	 */
	public String getTitleFromRecordId(Context context, int recordId) {
		
		if (loadResult == LoadResult.not_loaded) {
			initialize(context);
		}
		if (loadResult == LoadResult.load_failure) {
			return null;
		}
		
		// SQL-style categories have no code index or DatabaseFile, so codeIndex and dbf are null
		// here and must not be touched.
		if (sqlstyle) {
			return null;
		}
		String title = null;
		
		// A negative position means the record id is not in this category, and the title stays
		// null; a present position with no readable record gives "no title".
		int indexerPos = codeIndex.getPosition(recordId);
		if (indexerPos >= 0) {
			DatabaseRec rec = dbf.readNthItem(indexerPos);
			if (rec == null) {
				title = "no title";
			} else {
				byte[] titleRec = rec.getRecordBytes();
				StringBuilder sb = new StringBuilder();
				Record.parseRecordData(titleRec, sb, null, null, null, null);
				title = sb.toString();
			}
		}
		return title;
	}
	
	/**
	 * Returns true if the category contains a record with the given record id.
	 * @param context application context for retrieving resources (if necessary)
	 * @param recordId id of record to look for in this category
	 */
	public boolean contains(Context context, int recordId) {
		if (loadResult == LoadResult.not_loaded) {
			initialize(context);
		}
		if (loadResult == LoadResult.load_failure) {
			return false;
		}
		
		if (sqlstyle) {
			return sqlcontains(recordId);
		}
		int indexerPos = codeIndex.getPosition(recordId);
		return (indexerPos >= 0);
	}
	
	/**
	 * Returns the DatabaseRec with the given record id.
	 */
	public DatabaseRec getDBRec(Context context, int recordId) {
		if (loadResult == LoadResult.not_loaded) {
			initialize(context);
		}
		if (loadResult == LoadResult.load_failure) {
			return null;
		}
		
		if (sqlstyle) {
			return null;
		}
		int indexerPos = codeIndex.getPosition(recordId);
		return ((indexerPos >= 0) ? dbf.readNthItem(indexerPos) : null);
	}
	
	/**
	 * Adds every record in this category to the given list as a journal.
	 * Returns false if the category failed to load or is SQL style.
	 */
	public boolean getJournals(Context context, List<Journal> result) {
		if (loadResult == LoadResult.not_loaded) {
			initialize(context);
		}
		if (loadResult == LoadResult.load_failure) {
			return false;
		}
		
		if (sqlstyle) {
			return false;
		}
		
		int numRecs = dbf.getNumberOfRecords();
		for (int i = 0; i < numRecs; i++) {
			DatabaseRec dbrec = dbf.get(i);
			byte[] b = dbrec.getRecordBytes();
			// The first four bytes of each record hold its id, combined by PalmHelper.getInt;
			// records shorter than four bytes would throw here.
			int id = PalmHelper.getInt(b[0], b[1], b[2], b[3]);
			StringBuilder sb = new StringBuilder();
			Record.parseRecordData(b, sb, null, null, null, null);
			// Journals built here always carry 0 as their long value.
			Journal j = new Journal(id, this, sb.toString(), 0L);
			result.add(j);
		}
		
		return true;
	}
	
	/**
	 * Fills the given banner container. In landscape mode without tab mode the icon and text are used.
	 * Otherwise single channel apps use the built-in banner and others use the banner blob from the
	 * config database; if no banner can be shown, the icon and text are used instead.
	 * @param activity activity with content to manipulate
	 * @param bannerView view container of banner for category's activity
	 */
	public void setBanner(Activity activity, ViewGroup bannerView) {
		
		bannerView.removeAllViews();
			
		boolean flag = true;
		
		// In landscape without tab mode the banner is skipped entirely and the icon and text are
		// shown instead.
		if((UBActivity.getTabMode() == false) && (UBActivity.isLandscape(activity) == true)) {
			// if not tabmode and landscape mode then just use the icon and text instead of a banner
			
			setIconAndTextBanner(activity, bannerView);
			
		} else {		// set the banner from property blob or use the built-in banner

			DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);
			int displayWidth = dm.widthPixels;

			if(UBActivity.isSingleChannel(activity) == true) {		// single channel use default banner
				flag = processPanelHeightFromResource(activity.getResources(), R.drawable.banner, displayWidth);
				if(flag == true) {
					ImageView bannerImg = new ImageView(activity);
					bannerImg.setImageResource(R.drawable.banner);
					bannerImg.setScaleType(ImageView.ScaleType.FIT_XY);
					bannerView.addView(bannerImg);
				}
			} else {					// use banner from config database if it exists
				byte[] blob = getPropertyBytes(activity, "banner1242");
				// A missing "banner1242" blob or one that decodes to zero width makes flag false,
				// so the icon and text fallback below is used.
				flag = (blob != null) && processPanelHeightFromBlob(blob, displayWidth);
				if(flag == true) {
					Drawable banner = new BitmapDrawable(new ByteArrayInputStream(blob));
					ImageView bannerImg = new ImageView(activity);
					bannerImg.setImageDrawable(banner);
					bannerImg.setScaleType(ImageView.ScaleType.FIT_XY);
					bannerView.addView(bannerImg);
				}

			}
		}
		// Reached for both branches above when no banner image could be added, so the container is
		// never left empty.
		if (flag == false) {
			setIconAndTextBanner(activity, bannerView);				
		}
}

	private boolean processPanelHeightFromBlob(byte[] blob, int displayWidth) {
		boolean result = true;
		// panelHeight is computed once and cached; later calls return true without decoding, even
		// for a different display width.
		if(panelHeight == -1) {
			// decodeByteArray returns null for data it cannot decode, which is treated as
			// zero width.
			Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
			int bitmapWidth = (bitmap == null) ? 0 : bitmap.getWidth();
			if(bitmapWidth > 0) {
				// Scales the banner height to fill the display width while keeping its aspect
				// ratio, e.g. a 600x100 bitmap on a 1200-pixel wide display gives a height of 200.
				panelHeight = (bitmap.getHeight() * displayWidth) / (bitmapWidth);
			} else {
				result = false;
			}
		}
		return result;
	}

	private boolean processPanelHeightFromResource(Resources r, int resourceID, int displayWidth) {
		boolean result = true;
		if(panelHeight == -1) {
			// Always decodes R.drawable.banner; the resourceID parameter is not used.
			Bitmap bitmap = BitmapFactory.decodeResource(r, R.drawable.banner);
			int bitmapWidth = bitmap.getWidth();
			if(bitmapWidth > 0) {
				panelHeight = (bitmap.getHeight() * displayWidth) / (bitmapWidth);
			} else {
				result = false;
			}
		}
		return result;
	}
	private void setIconAndTextBanner(Activity activity, ViewGroup bannerView) {
		LinearLayout catListItem =
			(LinearLayout)
			(activity.getLayoutInflater().inflate(R.layout.cat_list_item, null));
		
		// set the category's name text
		TextView catTextView = (TextView) catListItem.findViewById(R.id.list_item_text);
		catTextView.setText(getName());

		// set the category's image
		ImageView icon = (ImageView) catListItem.findViewById(R.id.list_item_image);
		CatImageCache.getCatImageCache().getCatIcon(activity, this, icon, false);

		bannerView.addView(catListItem);
	}

	public boolean getIsSQLStyle(Context context){
		if (loadResult == LoadResult.not_loaded) initialize(context);
		if (loadResult == LoadResult.load_failure) {
			Log.i("ub", "load fail");
		
			return false;
		} else {
			return sqlstyle;
		}
	}
	public String getSQLStyleDBPath(Context context){
		if (loadResult == LoadResult.not_loaded) initialize(context);
		if (loadResult == LoadResult.load_failure) {
			return null;
		} else {
			return sqlDBPath;
		}
	}

	private boolean sqlcontains(int recordId) {
		SQLiteDatabase db = null;
		Cursor c = null;
		boolean flag = false;
		try {
			db = SQLiteDatabase.openDatabase(sqlDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS| SQLiteDatabase.OPEN_READONLY);
			// The record id is an int, so building the selection by concatenation only ever
			// inserts digits.
			c = db.query("ct", new String[] { "*" }, "name='" + recordId + "'", null, null, null, null);
			c.moveToFirst();
			int count = c.getCount();
			if (count > 0) flag = true;
		} catch (SQLiteException e) {
			// treated as not contained
		} finally {
			if (c != null) c.close();
			if (db != null) db.close();
		}
		return flag;
	}
	/**
	 * Returns true only when the category's SQL file exists, opens read-only and has at least one
	 * entry in sqlite_master.
	 */
	public static boolean getIsDBOK(Context context, String basePath, int catCode) {
		boolean flag = false;
		CategoriesDB cdb = CategoriesDB.getCategoriesDB(context);
		SQLiteRec srec = cdb.getSQLiteRec(catCode);
		if (srec != null) {
			SQLiteDatabase db = null;
			Cursor c = null;
			String spath = basePath + srec.getDBName();
			try {
				File f = new File(spath);
				if (f.exists()) {
                    db = SQLiteDatabase.openDatabase(spath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS| SQLiteDatabase.OPEN_READONLY);
                    c = db.query("sqlite_master", new String[] { "*" }, null, null, null, null, null);
                    c.moveToFirst();
                    int count = c.getCount();
                    if (count > 0) {
                        flag = true;
                    }
                }
			} catch (SQLiteCantOpenDatabaseException e) {
				Log.e("jjj", "ContentCategory.getProperty() " + e.toString() + " sqlDBPath: " + spath);
			} catch (SQLiteException e) {
				// database not usable
			} catch (IllegalStateException e) {
				// database not usable
			} finally {
				if (c != null) c.close();
				if (db != null) db.close();
			}
		}
		return flag;
	}

	public String getProperty(Context context, String name) {
		if (loadResult == LoadResult.not_loaded) initialize(context);
		if (loadResult == LoadResult.load_failure) {
			
			return null;
		} else {
			return getProperty(name);
		}
	}
	
	/**
	 * Reads a value from the "pt" property table of this category's SQL database; always null for
	 * non-SQL categories or when the name is absent.
	 */
	private String getProperty(String name) {
		String value = null;
		if (sqlstyle) {
			SQLiteDatabase db = null;
			Cursor c = null;
			try {
				db = SQLiteDatabase.openDatabase(sqlDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS| SQLiteDatabase.OPEN_READONLY);
				c = db.query("pt", new String[] { "*" }, "name=?", new String[] { name }, null, null, null);
				c.moveToFirst();
				int count = c.getCount();
				if(count > 0) {
					value = c.getString(c.getColumnIndexOrThrow("value"));
				}
			} catch (SQLiteException e) {
			} finally {
				if (c != null) c.close();
				if (db != null) db.close();
			}
		}
		return value;
	}

	public byte[] getPropertyBytes(Context context, String propName) {
		return getPropertyBytes(context, catCode, propName);
	}
	/**
	 * Two-step lookup: the property value from "pt" is used as the name of the row in the "dt"
	 * table, whose "data" column holds the blob.
	 */
	public static byte[] getPropertyBytes(Context context, int catCode, String propName) {
		byte[] blob = null;
		String propValue = getProperty(context, catCode, propName);
        Log.i("jjj", "ContentCategory.getPropertyBytes(), catCode: " + catCode + ", name: " + propName + ", value: " + (propValue == null ? "is null" : propValue));
        // get the name of the property value to use (this is used as the property name in the blob table)

		Cursor c = null;
		if (propValue != null) {
			String basePath = UBActivity.getDataDir(context);
			PropsLoader.getCreatorId(context);
			CategoriesDB categoriesDB = CategoriesDB.getCategoriesDB(context);
			SQLiteRec srec = categoriesDB.getSQLiteRec(catCode);
            Log.i("jjj", "ContentCategory.getPropertyBytes(), catCode: " + catCode + ", name: " + propName + ", value: " + propValue + ", srec: " + (srec == null ? "is null" : srec.toString()));
            if (srec != null) {
                SQLiteDatabase db = null;
                String dbfn = null;

                try {
                    dbfn = basePath + srec.getDBName();
                    db = SQLiteDatabase.openDatabase(dbfn, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
                    c = db.query("dt", new String[]{"*"}, "name=?", new String[]{propValue}, null, null, null);
                    c.moveToFirst();
                    int count = c.getCount();
                    Log.i("jjj", "ContentCategory.getPropertyBytes(), dt table cursor count: " + count + ", value: " + propValue);
                    if (count > 0) {
                        blob = c.getBlob(c.getColumnIndexOrThrow("data"));
                    }
                } catch (SQLiteException e) {
                } finally {
                    if (c != null) c.close();
                    if (db != null) db.close();
                }
            }
        }
        return blob;
	}

    /**
     * Retrieves the String property value from the config database of the category with the given code.
     *
     * @param context
     * @param catCode
     * @param propName
     * @return the property value or null on error
     */
    public static String getProperty(Context context, int catCode, String propName) {
        String value = null;
        String basePath = UBActivity.getDataDir(context);
        CategoriesDB categoriesDB = CategoriesDB.getCategoriesDB(context);
        SQLiteRec srec = categoriesDB.getSQLiteRec(catCode);
        if (srec != null) {
            Cursor c = null;
            String spath = basePath + srec.getDBName();
            SQLiteDatabase db = null;
            try {
                File f = new File(spath);
                if (f.exists()) {
                    db = SQLiteDatabase.openDatabase(spath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS| SQLiteDatabase.OPEN_READONLY);
                    c = db.query("pt", new String[]{"*"}, "name=?", new String[]{propName}, null, null, null);
                    c.moveToFirst();
                    int count = c.getCount();
                    if (count > 0) {
                        value = c.getString(c.getColumnIndexOrThrow("value"));
                    }
                }
            } catch (SQLiteCantOpenDatabaseException e) {
                Log.e("jjj", "ContentCategory.getProperty() " + e.toString() + " sqlDBPath: " + spath);
            } catch (SQLiteException e) {
                // property not available
            } catch (IllegalStateException e) {
                // property not available
            } finally {
                if (c != null) c.close();
                if (db != null) db.close();
            }
        }
        return value;
    }

	public boolean getIsExamsCat(Context context) {
		if (loadResult == LoadResult.not_loaded) {
			initialize(context);
		}
		return examsCat;
	}
	
	public Exam getExam(Context context, int testid) {
		if (loadResult == LoadResult.not_loaded) {
			initialize(context);
		}
		// The exam is loaded even when initialization failed; with a null sqlDBPath the open fails
		// and null is returned.
		return loadExam(testid);
	}
	
	private Exam loadExam(int testid) {
		// Exams are cached per test id for the life of this object; a test id that is not found is
		// not cached and is looked up again next time.
		if (examCache.containsKey(testid)) {
			return examCache.get(testid);
		}
		Exam exam = null;
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = SQLiteDatabase.openDatabase(sqlDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS| SQLiteDatabase.OPEN_READONLY);
			c = db.query("ts", new String[] { "*" }, Exam.TSDBCol.id.name() + "=" + testid, null, null, null, null);
			c.moveToFirst();
			int count = c.getCount();
			if (count > 0) {
				exam = new Exam(c, catCode);
				
				c.close();
				// Questions are read in q_order so they are added to the exam in that order.
				c = db.query("tq", new String[] { "*" }, Question.TQDBCol.test_id.name() + "=" + testid, null, null, null, Question.TQDBCol.q_order.name());
				c.moveToFirst();
				count = c.getCount();
				for (int i = 0; i < count; i++) {
					exam.addQuestion(new Question(c, this));
					c.moveToNext();
				}
				c.close();
				// Randomization is on only when a "randomize" row exists for the test with the
				// exact value "true"; otherwise it is off.
				c = db.query("tp", new String[] { "*" }, "test_id=" + testid + " and name='randomize'", null, null, null, null);
				c.moveToFirst();
				count = c.getCount();
				boolean randomize = false;
				if(count > 0) {
					String s = c.getString(c.getColumnIndexOrThrow("value"));
					randomize = s.equals("true");
				}
				exam.setRandomize(randomize);
				c.close();
				
				// Only fully built exams are cached; an exception part way through leaves nothing
				// in the cache.
				examCache.put(testid, exam);
				
			}
		} catch (SQLiteException e) {
			Log.e("jjj", "ContentCategory loadExam(): " + e.toString());
		} finally {
			if (c != null) c.close();
			if (db != null) db.close();
		}
		return exam;
	}
	// the prefix prepended to category database file names
	private static final String CAT_PREFIX = "z_";

	// returns the name to give the category's database, given the category name
	public static String getDBNAME(String catName, String creator) {
		// the category's database is named after the category with the proper
		// prefix. The category name is limited to at most 24 characters; to
		// differentiate databases with the same first 24 characters, the
		// creator id is appended after the truncated category name.

		String s = null;
		// e.g. a 30-character name with creator "ABCD" gives "z_" plus its first 24 characters
		// plus "_ABCD".
		if (catName.length() > 24) {
			s = CAT_PREFIX + catName.substring(0, 24);
		} else {
			s = CAT_PREFIX + catName;
		}
		s += "_";
		return (s + creator);
	}

	/**
	 * Returns a String containing name and version of the category along
	 * with the category code in parenthesis.
	 */
	@Override
	public String toString() { return super.toString() + "(" + catCode + ")"; }

	// prefix for naming category code index databases
	private static final String INDEX_PREFIX = "i_";
	
	/* Parcelable implementation */
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// catCode is written after the superclass fields, matching the order read by the Parcel
		// constructor.
		out.writeInt(catCode);
	}	

	public void initSectionsIndexLevelStyles(){
		// Builds styles for levels 0 to 3, replacing any existing entries for those levels.
		for(int x =0; x < SectionLevelStyle.MAX_NUM_LEVELS; x++){
			SectionLevelStyle temp = new SectionLevelStyle();
			temp.setBackgroundColorForLevel(x);
			temp.setFontColorForLevel(x);
			sectionLevelStyleMap.put(x, temp);
		}
	}
	
	public boolean getIsFTSCategory(Context context) {
		String ftsFlagStr = getProperty(context, "fts");
		Log.i("fts", "FTSL: " + ftsFlagStr);
		// The "fts" property is compared case-insensitively; a missing property or failed load
		// means not an FTS category.
		return (ftsFlagStr != null && ftsFlagStr.equalsIgnoreCase("true"));
 	}
	
	@Override
	public boolean getIsClickable() {
		return true;
	}
}
