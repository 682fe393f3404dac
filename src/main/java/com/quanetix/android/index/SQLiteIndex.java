/*
 * Reads a tree of index rows from the SQLite table catind, where each row names its parent through
 * parent_id and holds a 1-based sort_index within that parent. Each instance stands for the
 * children of one row, myrowid, and each query opens the database read-only and closes it in a
 * finally block. Lookups by prefix (findEntry, glimpse) turn text into a 0-based position, and
 * getItem then pages rows into the in-memory cache around that position. getSubIndex and the
 * static tab builders create further instances that share dbName and catcode, while exam progress
 * is computed from table ts and kept until a rerun is requested.
 */
package com.quanetix.android.index;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.SparseArray;

import com.quanetix.android.category.CategorySearchItem;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.exams.Exam;
import com.quanetix.android.exams.ExamProg;
import com.quanetix.android.exams.ExamProgressDB;
import com.quanetix.android.glimpse.Stemmer;
import com.quanetix.android.resource.DrugInteraction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public class SQLiteIndex implements Index {


    /**
     * Number of rows loaded per getItem miss; since the cache is cleared before each load, it
     * never holds more than this many entries.
     */
    private static final int CACHE_SIZE = 20;
    private String dbName;
    private boolean isalpha = true;
    /**
     * -1 for the outermost index, so its children are the rows with parent_id -1, the same rows
     * getTabs lists.
     */
    private int myrowid = -1;

    /**
     * Set by getSubIndex from the opened entry's page and read back through getCurrent.
     */
    private int current = 0;
    /**
     * -1 means not yet counted; getSize stores the count here after its first successful query.
     */
    private int size = -1;
    private int catcode;
    private SQLiteIndex parent;

    /**
     * Keyed by 0-based position within this index, that is sort_index minus one.
     */
    private SparseArray<IndexEntry> cache = new SparseArray<IndexEntry>();

    private String name;

    private String imgName = null;

    /**
     * Stays null until getExamProgMap first builds it for an exam category.
     */
    private HashMap<Integer, ExamProg> examProgHashMap = null;


    /**
     * Create an index, at the outermost layer, without a parent
     * @param dbName
     * @param catcode
     */
    public SQLiteIndex(String dbName, int catcode){
        this.dbName = dbName;
        this.catcode = catcode;
        // A null parent makes hasParent return false for the outermost layer.
        parent = null;
    }



    /**
     * Constructor to use for inner indices
     * @param dbName
     * @param myrowid
     * @param catcode
     * @param name
     * @param isalpha
     * @param iname
     * @param parent
     */
    public SQLiteIndex(String dbName, int myrowid, int catcode, String name, boolean isalpha, String iname, SQLiteIndex parent){
        this.isalpha = isalpha;
        this.dbName = dbName;
        this.myrowid = myrowid;
        this.name = name;
        this.catcode = catcode;
        this.parent = parent;
        imgName = iname;
    }


    /**
     * Forces the next getItem call to reload from the database.
     */
    public void clearCache(){
        cache.clear();
    }



    /**
     * Get the position of a certain character in the index. Used specifically for section commands.
     * @param command
     * @return
     */
    public int findEntry(String command){
        // Stays -1 when the database cannot be opened, nothing matches or SQLite throws.
        int rval = -1;
        SQLiteDatabase db = null;
        try{
            db = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            if(db == null)
                return rval;

            String[] params = new String[2];
            params[0] = "" + myrowid;
            // Trailing % makes this a prefix match within this index's children, so "Ca" matches
            // "Cardiac" and "Calcium".
            params[1] = command + "%";

            Cursor cur = db.rawQuery("SELECT * from catind where parent_id =? and text like ? limit 1", params);

            if(cur.getCount() == 1){

                cur.moveToFirst();
                // Converts the 1-based sort_index to the 0-based position used by getItem, so a
                // row with sort_index 5 gives 4.
                rval = cur.getInt(cur.getColumnIndex("sort_index"))-1;

            }

            cur.close();


        }catch(SQLiteException e){
            Log.i("ub", e.getMessage());
        }
        finally{
            if(db != null)
                db.close();
        }
        return rval;

    }



    /**
     * get an entry in the index from its unique sortable UID
     * @param searchId
     * @return
     */
    public IndexEntry getEntryFromCode(int searchId){

        // Placeholder returned when the database cannot be opened, no row has this code or SQLite
        // throws.
        IndexEntry ie = new IndexEntry("null entry");
        SQLiteDatabase db = null;

        try{
            db = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            if(db == null)
                return ie;

            String[] params = new String[1];
            params[0] = "" + searchId;

            // Searches by code across the whole table, not only this index's children.
            Cursor cur = db.rawQuery("SELECT * from catind where code =?", params);

            if(cur.getCount() > 0){

                cur.moveToFirst();
                // Not cached, because the row may belong to any parent and its position would not
                // fit this index's cache.
                ie = constructIndexEntryFromDB(cur, false);

            }

            cur.close();

        }catch(SQLiteException e){
            Log.i("ub", e.getMessage());
        }
        finally{
            if(db != null)
                db.close();
        }
        return ie;
    }



    public IndexEntry glimpse(String entry){

        if(entry == null)
            return null;

        IndexEntry ie = null;

        // An empty entry uses a space, which stops the loop below at once.
        char c = entry.length() > 0 ? entry.charAt(entry.length()-1) : ' ';

        // Trims trailing punctuation and spaces, so "aspirin?! " becomes "aspirin"; an entry of
        // only such characters ends up empty.
        while(!Character.isLetterOrDigit(c) && entry.length() > 0){
            entry = entry.substring(0, entry.length()-1);
            c = entry.length() > 0 ? entry.charAt(entry.length()-1) : ' ';
        }

        Log.i("ub", dbName + " glimpsing for entry: " + entry);
        // For an empty entry the pattern is just "%", which matches any child of this index.
        int index = findEntry(entry); //try first without stemming

        if(index == -1)
        {
            index = findEntry(new Stemmer(entry).toString()); //try with stemming
        }


        if(index != -1)
        {
            // getItem does not use its context or category arguments, so nulls are enough here.
            ie = getItem(null, null, index);
        }
        return ie;
    }




    /**
     * Used when displaying auto-complete list when typing
     * @param con
     * @param containers
     * @param term
     * @return the number of results added, or -1 if an exact match was found
     */
    public int findEntries(Context con, ArrayList<ArrayList<IndexEntry>> containers, String term, int max, boolean isExact){

        // Counts entries added across all passes and is capped by max.
        int rval = 0;

        // An empty term adds no lists to containers and returns 0.
        if(term.length() == 0)
            return rval;


        /**
         * if we are doing an exact lookup, we first check for an exact match.
         * if we find one, we return -1.  otherwise, we go on to look for partial matches
         */
        SQLiteDatabase db = null;
        if(isExact){
            try{
                db = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                if(db == null)
                    return 0;

                ArrayList<IndexEntry> exactList = new ArrayList<IndexEntry>();
                // Added before the lookup, so containers gains this list whether or not an exact
                // match is found.
                containers.add(exactList);
                // Rows with code 0 are sub-index nodes, so only leaf entries can count as an exact
                // match.
                String exactQuery = "SELECT * from catind where code != 0 and text=? LIMIT 1";
                int exactResult = addEntriesToList(exactList, null, db, exactQuery, new String[]{term}, 0, max);
                if(exactResult > 0){
                    // The matched entry is left in exactList for the caller to read.
                    return rval = -1;
                }

            }catch(SQLiteException sqle){
                Log.i("ub", sqle.getLocalizedMessage());
            }finally{
                if(db != null)
                    db.close();
            }
            // Cleared so the finally block below cannot close the already closed exact-lookup
            // database again.
            db = null;
        }


        // Shared by all three passes; each later pattern also matches the earlier rows, so this
        // set is what lets repeats be tracked across passes.
        HashSet<String> possibles = new HashSet<String>(); //keep track of already selected items for autocompletes.


        Log.i("ub", dbName);


        try{
            db = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            if(db == null)
                return rval;

            containers.add(new ArrayList<IndexEntry>());
            containers.add(new ArrayList<IndexEntry>());
            containers.add(new ArrayList<IndexEntry>());


            //TRY BEGINNING
            String query = "SELECT a.*,b.text AS parent_name FROM catind a,catind b " +
                            "WHERE a.text LIKE ? " +
                            "AND a.parent_id=b.rowid order by text";

            // Pass one matches text starting with the term, for example "Coronary" for "cor".
            rval = addEntriesToList(containers.get(0), possibles, db, query, new String[]{term + "%"}, rval, max);

            //IF THERE ARE NOT ENOUGH, TRY MIDDLE OF WORDS
            if(rval < max){
                // Pass two matches a word start after a space, such as "Left coronary"; rval
                // carries on from pass one, so with max 10 and 7 found, at most 3 more are added.
                rval = addEntriesToList(containers.get(1), possibles, db, query, new String[]{"% " + term + "%"}, rval, max);

                //IF THERE ARE STILL NOT ENOUGH, TRY MIDDLE
                if(rval < max){
                    // Pass three matches the term anywhere, including inside a word, such as
                    // "Decortication".
                    rval = addEntriesToList(containers.get(2), possibles, db, query, new String[]{"%" + term + "%"}, rval, max);
                }
            }


            return rval;


        }catch(SQLiteException e){
            Log.i("ub", e.getLocalizedMessage());
        }
        finally{
            if(db != null)
                db.close();
        }

        return rval;
    }



    /**
     * Walks the cursor until it runs out or counter reaches max, counting only entries that
     * CategorySearchItem.addToResultSet accepts, and returns the updated counter so calls can be
     * chained.
     */
    private int addEntriesToList(ArrayList<IndexEntry> ie, HashSet<String> possibles, SQLiteDatabase db, String q, String[] args, int counter, int max){


        Cursor cur = db.rawQuery(q, args);

        while(cur.moveToNext() && counter < max){

            IndexEntry toAdd = constructIndexEntryFromDB(cur, false);

            //the items come back aleady in the correct order
            //so long as possible is not null, we only add unique items.  ONLY USED FOR AUTO COMPLETE.
            if (CategorySearchItem.addToResultSet(ie, toAdd, possibles))
                counter++;

        }
        cur.close();


        return counter;
    }

    /**
     * Returns the page recorded by the last getSubIndex call, or 0 if none.
     */
    public int getCurrent() {
        return current;
    }


    /**
     * Get the index item at a certain position
     * @param con - need Context to get exam progress
     * @param cat - need ContentCategory to get exam progress
     * @param index
     * @return
     */
    public IndexEntry getItem(Context con, ContentCategory cat, int index) {
        // On a cache hit no database is opened; con and cat are not used by this method.
        IndexEntry ie = cache.get(index);

        if(ie == null){

            // Clearing before the load keeps the cache to one window of at most CACHE_SIZE rows.
            cache.clear();

            SQLiteDatabase db = null;

            try{

                db = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

                // ie is null here, so an unopenable database yields null.
                if(db == null)
                    return ie;

                String[] params = new String[2];
                params[0] = "" + myrowid;
                // Window starts at the requested row: index 45 asks for sort_index 46 onward,
                // filling keys 45 to 64 when 20 rows exist.
                params[1] = "" + (index+1);


                Cursor cur = db.rawQuery("SELECT * from catind where parent_id = ? and sort_index >= ? limit "+CACHE_SIZE, params);

                while(cur.moveToNext()){

                    // The return value is not needed; the entry reaches the cache through the
                    // addToCache flag.
                    constructIndexEntryFromDB(cur, true);

                }
                cur.close();



            }catch(SQLiteException e){
                Log.i("ub", e.getMessage());
            }
            finally{
                if(db != null)
                    db.close();
            }

        }

        // Null when the position lies past the last row or the load failed.
        return cache.get(index);
    }

    /**
     * Builds one entry from the cursor's current row and optionally stores it in the cache under
     * its 0-based position.
     */
    private IndexEntry constructIndexEntryFromDB(Cursor cur, boolean addToCache){

        int id = cur.getInt(cur.getColumnIndex("rowid"));
        int code = cur.getInt(cur.getColumnIndex("code"));
        int page = cur.getInt(cur.getColumnIndex("page"));
        // 1-based in the table, 0-based from here on.
        int sortIndex = cur.getInt(cur.getColumnIndex("sort_index"))-1;
        boolean isAlpha = cur.getInt(cur.getColumnIndex("order_alpha")) == 1 ? true : false;
        String text = cur.getString(cur.getColumnIndex("text"));

        String img = "";
        try{
            // Optional column; tables without it leave img as the empty string.
            img = cur.getString(cur.getColumnIndexOrThrow("image"));
        }catch(IllegalArgumentException iae){ }

        String a = null;
        try{
            // An empty or absent "a" column becomes null rather than "".
            a = "".equals(cur.getString(cur.getColumnIndexOrThrow("a"))) ? a : cur.getString(cur.getColumnIndexOrThrow("a"));
        }catch(IllegalArgumentException iae){

        }

        int type = 1;
        try{
            // Optional column; defaults to 1 when the table lacks it.
            type = cur.getInt(cur.getColumnIndexOrThrow("type"));
        }catch(IllegalArgumentException iae){

        }

        // Search queries also select the parent row's text as parent_name, the result's breadcrumb.
        String parentName = cur.getColumnIndex("parent_name") >= 0 ? cur.getString(cur.getColumnIndex("parent_name")) : null;

        // Code 0 marks a sub-index row: it gets its rowid and position, so rowid 12 with
        // sort_index 3 gives 12 and 2; otherwise a row with code 507 and page 33 gives 507 and 33.
        IndexEntry ie = new IndexEntry(text, code == 0 ? id : code, code == 0 ? sortIndex : page, catcode, code == 0, isAlpha, img, parentName, a, type);

        if(addToCache)
            cache.put(sortIndex, ie);

        return ie;

    }

    /**
     * Returns null for categories that are not exam categories, before any cached map is
     * consulted.
     */
    public HashMap<Integer, ExamProg> getExamProgMap(Context con, ContentCategory cat, boolean shouldReRun){


        if(!cat.getIsExamsCat(con))
            return null;


        // Discards the cached map so progress is recomputed, for example after answers were saved.
        if(shouldReRun)
            examProgHashMap = null;

        if(examProgHashMap == null){
            // Assigned before the query, so if SQLite throws partway the map keeps the exams read
            // so far and is cached in that partial state.
            examProgHashMap = new HashMap<Integer, ExamProg>();
            //find all Tests and compute their progress

            SQLiteDatabase db = null;
            Cursor cursor = null;

            try {
                db = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

                String[] columns = {"*"};

                //retrieve all Test Set registrations (Exams)
                cursor = db.query("ts", columns, null, null, null, null, null);

                if(cursor.getCount() > 0)
                {
                    while(cursor.moveToNext()){

                        int n = cursor.getColumnIndexOrThrow("id");
                        int examRowId = cursor.getInt(n);
                        Exam exam = cat.getExam(con, examRowId);
                        ExamProgressDB examdb = ExamProgressDB.getDB(con);
                        // Looks up separate study and test sessions for the exam's UTID, and
                        // counts answers in each one.
                        int studySessionId = examdb.getExamSession(exam.getUTID(), "study", false);
                        int testSessionId = examdb.getExamSession(exam.getUTID(), "test", false);

                        int numQuestionsAnswered = examdb.getNumQuestionsAnswered(exam.getUTID(), studySessionId, "study");

                        int numQuestionsAnsweredInTest = examdb.getNumQuestionsAnswered(exam.getUTID(), testSessionId, "test");

                        int numQuestions = exam.getNumQuestions();
                        // Percent of questions answered, for example 15 of 60 gives 25.0; zero
                        // questions gives 0 instead of the NaN or infinity a float division would
                        // produce.
                        float studyPercent = numQuestions == 0 ? 0 : (numQuestionsAnswered * 100.0F)/(float)numQuestions;
                        float testPercent = numQuestions == 0 ? 0 : (numQuestionsAnsweredInTest * 100.0F)/(float)numQuestions;

                        ExamProg tp = new ExamProg(studyPercent, testPercent);

                        // Keyed by the ts row id, the same id passed to cat.getExam.
                        examProgHashMap.put(examRowId, tp);
                    }
                }

            } catch(SQLiteException e) {
                Log.i("ub", e.getMessage());
            } finally {
                if(cursor != null)
                    cursor.close();
                if(db != null)
                    db.close();
            }

        }
        return examProgHashMap;
    }





    public String getName() {
        return name;
    }

    public Index getParent() {
        return parent;
    }

    public int getSize() {

        // Counted once and reused; if the query fails, size stays -1 and the next call tries
        // again.
        if(size == -1){

            SQLiteDatabase db = null;

            try{

                db = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

                if(db == null)
                    return -1;

                String[] params = new String[1];
                params[0] = "" + myrowid;

                // count(*) always returns exactly one row, holding the number of children of this
                // index.
                Cursor cur = db.rawQuery("SELECT count(*) as size from catind where parent_id = ?", params);

                if(cur.getCount() == 1){

                    cur.moveToFirst();
                    size = cur.getInt(cur.getColumnIndex("size"));

                }

                cur.close();



            }catch(SQLiteException e){
                Log.i("ub", e.getMessage());
            }
            finally{
                if(db != null)
                    db.close();
            }
        }

        return size;
    }

    /**
     * get the child index at a certain position (entry position)
     * @param ie
     * @param index
     * @return
     */
    public Index getSubIndex(IndexEntry ie, int index) {

        // Recorded so getCurrent can report it later; the index argument is not used.
        current = ie.getPage();

        // The entry's id becomes the child's myrowid, so the child lists catind rows whose
        // parent_id equals it, and this instance becomes its parent.
        return new SQLiteIndex(dbName, ie.getId(), catcode, ie.getName(), ie.isAlpha(), ie.getImageName(), this);
    }

    public boolean hasParent() {
        return parent != null;
    }


    /**
     * puts nodes/indices for the root slider and tabhost into two containers
     * @param dblookup - the path to the db
     * @param catcode - the catcode in which the index lives
     * @param nodes - container for the tabs (node)
     * @param indices - container for the indices
     * @return
     */
    public static int getTabs(String dblookup, int catcode, Vector<IndexNode> nodes, Vector<Index> indices){

        //Returns the indexes of the tabhost along with the nodes.
        //This is to help the UI


        int rval = 0;
        SQLiteDatabase db = null;

        try{
            db = SQLiteDatabase.openDatabase(dblookup, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            if(db == null)
                return rval;

            String[] params = new String[0];

            // Top-level rows; each becomes one tab and one root index, added in the same order so
            // nodes and indices stay aligned by position.
            Cursor cur = db.rawQuery("SELECT * from catind where parent_id=-1", params);

            while(cur.moveToNext()){

                int id = cur.getInt(cur.getColumnIndex("rowid"));
                String text = cur.getString(cur.getColumnIndex("text"));
                int code = cur.getInt(cur.getColumnIndex("code"));
                boolean isAlpha = cur.getInt(cur.getColumnIndex("order_alpha")) == 1 ? true : false;
                String img = null;
                try{
                    // Optional column; a missing image column leaves img null here.
                    img = cur.getString(cur.getColumnIndexOrThrow("image"));
                }catch(IllegalArgumentException e){
                }

                // Null parent, so each tab's index reports hasParent false.
                indices.add(new SQLiteIndex(dblookup, id, catcode, text, isAlpha, img, null));
                rval++;


                // Rows with a code of zero or less get a node without a code.
                IndexNode tnode = code <= 0 ? new IndexNode(text) : new IndexNode(text, code);
                nodes.add(tnode);

            }

            cur.close();


        }catch(SQLiteException e){
            Log.i("ub", e.getMessage());
        }
        finally{
            if(db != null)
                db.close();
        }

        return rval;
    }

    /**
     * Get the tab nodes and indices of a drug interaction db.
     * @param dblookup
     * @param catcode
     * @param nodes
     * @param indices
     * @return
     */
    public static int getInteractionTabs(String dblookup, int catcode, Vector<IndexNode> nodes, Vector<Index> indices){


        int rval = 0;
        SQLiteDatabase db = null;

        try{
            db = SQLiteDatabase.openDatabase(dblookup, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            if(db == null)
                return rval;

            String[] params = new String[0];

            // Each row of table id is one drug; its drugid is both the child index's myrowid and
            // the node's code.
            Cursor cur = db.rawQuery("SELECT * from id", params);

            while(cur.moveToNext()){

                int id = cur.getInt(cur.getColumnIndex("drugid"));
                String text = cur.getString(cur.getColumnIndex("name"));
                int code = cur.getInt(cur.getColumnIndex("drugid"));


                // Drug indices are always alphabetical and carry no image.
                indices.add(new SQLiteIndex(dblookup, id, catcode, text, true, null, null));
                rval++;


                IndexNode tnode = code <= 0 ? new IndexNode(text) : new IndexNode(text, code);
                nodes.add(tnode);

            }

            cur.close();


        }catch(SQLiteException e){
            Log.i("ub", e.getMessage());
        }
        finally{
            if(db != null)
                db.close();
        }

        return rval;
    }


    public String getSectionData(ArrayList<IndexSection> sections){


        String sData = "";

        SQLiteDatabase db = null;

        try{

            //get the sectional data


            db = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            String[] selectionArgs = new String[0];
            // Fetches the section labels and their starting rows for this index's children.
            Cursor cur = db.rawQuery("SELECT sort_index, label FROM sections WHERE parent_id=" + myrowid, selectionArgs);

            int counter = 0;
            while(cur.moveToNext()){

                // 1-based in the table, 0-based in the sections.
                int sortIndex = cur.getInt(cur.getColumnIndex("sort_index"))-1;

                IndexSection ins = new IndexSection(cur.getString(cur.getColumnIndex("label")), sortIndex);

                // Inserts from position 0 onward in query order, so these sections go ahead of any
                // already in the list.
                sections.add(counter, ins);
                counter++;
                // Builds a flat "label,position," string such as "A,0,B,14,", ending with a
                // trailing comma.
                sData += ins.name + "," + sortIndex + ",";
            }

            cur.close();

        }catch(SQLiteException sqle){
            Log.i("ub", sqle.getMessage());

        }
        finally{
            if(db != null)
                db.close();
        }

        return sData;
    }



    public String getImageName() {
        return imgName;
    }

    public int getCatCode() {
        return catcode;
    }

    public boolean isAlphabetical() {
        return isalpha;
    }

    /**
     * Only logs; this index keeps no position, so the value is ignored.
     */
    public void setCurPosition(int position) {
        Log.i("ub", "WHY AM I HERE?");

    }

    /**
     * Always 0, matching setCurPosition storing nothing.
     */
    public int getCurPosition() {
        return 0;
    }




    /**
     * Catind-based indices are never drug-interaction indices.
     */
    public boolean isInteraction() {

        return false;
    }

    /**
     * Returns null for any input, as this index runs no interactions.
     */
    public Vector<DrugInteraction> runInteractions(HashSet<IndexEntry> drugs){
        return null;
    }


}
