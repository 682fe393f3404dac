package com.quanetix.android.medline;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * This View is the one that is shown to produce a dialog for adding tags. We
 * have it here along with the logic for tagging favorites.
 */
public class TagDialogView {

    /**
     * Constant that tells the max length of a single tag in characters.
     */
    static final int TAG_MAX_LENGTH = 50;


    private FavMedRecord fmr;
    // These are the member objects that are used to construct the view. They
    // are created within the constructor of the class.
    private LayoutInflater li;
    private RelativeLayout rl;
    private TagArrayAdapter taa;

    /**
     * Inflates the tag dialog layout and fills the list with the known tags,
     * checking the ones already attached to the record.
     *
     * @param a
     *            the activity used for the layout inflater and context
     * @param fmr
     *            the favorite record being tagged
     */
    public TagDialogView(Activity a, FavMedRecord fmr) {
        this.fmr = fmr;
        this.li = a.getLayoutInflater();
        this.rl = (RelativeLayout) li.inflate(R.layout.tags_dialog, null);

        EditText et = (EditText) rl.findViewById(R.id.et);
        //we want the view to respond to enter keys and singular taps on our list items
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                EditText et = (EditText) rl.findViewById(R.id.et);
                String possibleTagStr =et.getText().toString();
                ArrayList<String> newTagArr=new ArrayList<String>();
                // Nothing changes unless at least one non-empty tag came out of the text.
                if(gatherTagsFromETString(possibleTagStr, newTagArr)){
                    ListView lv = (ListView) rl.findViewById(R.id.lv);
                    //we can assume there will be at least one thing
                    for(String t:newTagArr){
                        taa.addTag(t);
                        // the typed tag's own row: a new tag is appended at the end, a known one
                        // keeps its row.
                        lv.setItemChecked(taa.alOfTags.indexOf(t), true);
                    }
                    //reset our text entry portion.
                    et.setText("");
                }
                // Returning false leaves the default editor action handling in place.
                return false;
            }
        });
        ListView lv = (ListView) rl.findViewById(R.id.lv);
        // The adapter loads all known tags and their checked state from the favorites database
        // here.
        taa = new TagArrayAdapter(a,R.layout.checked_tv);
        lv.setAdapter(taa);
        int x=0;
        // getTaggedArr runs parallel to the adapter rows, so index x is both the row and the tag.
        for(Boolean b : taa.getTaggedArr()){
            lv.setItemChecked(x, b);
            x++;
        }
    }

    /**
     * When you hit 'enter' in the edittext field, it's possible there may be
     * metadata that needs to be extracted. The task with this is to extract
     * things as best as possible and to return an array of tags if successful.
     * That's what this does.
     *
     * This method is private because it will only be used internally.
     *
     * @param originalStr
     *            the string that's passed in that's used as the possible tag set
     * @param listOfTags
     *            the list that will be filled with the new tags if any.
     * @return Whether any tags were found. true if at least tag was found
     */
    private boolean gatherTagsFromETString(String originalStr,ArrayList<String> listOfTags){
        // Split it up using commas and octothorpes.
        if ((originalStr != null) && (originalStr.length() > 0)) {
            // Both '#' and ',' separate tags, so "#a,b #c" yields "", "a", "b " and "c"; empty
            // pieces are dropped below.
            String[] possibleTagSet = originalStr.split("[#,]");
            // It's possible the user with type the same tag in. let's remove
            // all of the duplicates, and produce the following set.
            HashSet<String> set = new HashSet<String>(Arrays.asList(possibleTagSet));
            for (String s : set) {
                s=s.trim();
                if (s.length() > TAG_MAX_LENGTH) {
                    // Tags longer than TAG_MAX_LENGTH are cut to 49 characters and trimmed again,
                    // so one of 60 characters keeps its first 49.
                    s = s.substring(0, TAG_MAX_LENGTH-1).trim();
                }
                if (s.length() > 0)
                    listOfTags.add(s);
            }
        }
        // Tags already in listOfTags also count, so the caller should pass an empty list.
        return (listOfTags.size() > 0) ? true : false;
    }

    /**
     * Return the assorted tags for this favorite medline record. If it is
     * linked to the record, then the output is 'true', otherwise it's false. This
     * works in place too.
     * @param c
     *            the context used to reach the favorites database
     * @param fmr
     *            the favorite record
     * @param output
     *            filled with all of the known tags
     * @return the list of boolean's for the specific tags that are found. If a tag
     * should be checked, then it will return true.
     */
    public static ArrayList<Boolean> getTagsForFavMedRec(Context c, FavMedRecord fmr,ArrayList<String> output){
        // output is filled in place with every known tag, and the returned list holds a matching
        // flag for each one.
        FavoritesDB fd = FavoritesDB.getInstance(c);
        //return the raw set of all of the tags we have in our DB.
        return fd.getTagsForSavable(fmr.getSavable(),output);
    }

    /**
     * Return the tags that are linked to this favorite medline record.
     * @param c
     *            the context used to reach the favorites database
     * @param fmr
     *            the favorite record
     * @return the list of tags attached to the record
     */
    public static ArrayList<String> getTagsForFavMedRec(Context c, FavMedRecord fmr){
        ArrayList<String> currTagSet = new ArrayList<String>();
        ArrayList<String> ret=new ArrayList<String>();
        //get the matching boolean set of tags
        ArrayList<Boolean> booleanTags = getTagsForFavMedRec(c, fmr, currTagSet);
        // booleanTags is read by the same index as currTagSet, so both must be the same length.
        if(currTagSet.size()>0){
            int x=0;
            for(String s:currTagSet){
                if(booleanTags.get(x++))
                    ret.add(s);
            }
        }
        return ret;
    }

    /**
     * Cause this TagDialogView to show up. It requires activity for the context.
     * You can also attach a handler that is notified when the dialog is dismissed.
     * @param a
     *            the activity the dialog is shown in
     * @param dismissHandler
     *            optional handler that gets an empty message on dismiss
     */
    public void show(final Activity a,@Nullable final Handler dismissHandler) {
        // With no activity there is nothing to attach the dialog to, so the call does nothing.
        if(a==null)
            return;
        //We'll need a dialog box of some sort here.
        AlertDialog.Builder ad = new AlertDialog.Builder(a);
        // rl is reused, so each TagDialogView should be shown in only one dialog at a time.
        ad.setView(rl);
        //the button just closes the dialog box; the tags are saved on dismiss.
        ad.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ad.setTitle("Tags");
        //create and show
        AlertDialog dia=ad.create();
        dia.show();
        EditText et = (EditText) rl.findViewById(R.id.et);
        // Focus and the forced keyboard follow show(), because the edit text has no window token
        // until the dialog is on screen.
        et.requestFocus();
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInputFromWindow(
                et.getWindowToken(),
                InputMethodManager.SHOW_FORCED,
                0);
        //once the dialog is dismissed, the checked tags are added to the record
        //and the unchecked ones are removed from it.
        dia.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ArrayList<String> listOfRemovals = new ArrayList<String>();
                ArrayList<String> listOfAdditions = new ArrayList<String>();
                ListView lv = (ListView) rl.findViewById(R.id.lv);
                int sz=taa.getCount();
                // Every row is sorted into additions or removals, so a tag that stays unchecked is
                // also sent for removal.
                for (int x = 0; x < sz; x++) {
                    String z = (String) taa.getItem(x);
                    if (!lv.isItemChecked(x))
                        listOfRemovals.add(z);
                    else
                        listOfAdditions.add(z);
                }
                //depending on what kind of record this is, we'll do two different things.
                Record nonMedLineRec = fmr.getRecord();
                MedlineDBSavable mdb = fmr.getMedlineSavable();
                // A plain record takes priority; the medline savable is used only when there is no
                // record, and with neither nothing is saved.
                if (nonMedLineRec != null) {
                    //these are the non medline db records
                    FavoritesDB.getInstance(a).removeRecFromSpecificTags(nonMedLineRec, listOfRemovals,true);
                    FavoritesDB.getInstance(a).addTagsToDB(nonMedLineRec, listOfAdditions,true);
                } else if (mdb != null) {
                    FavoritesDB.getInstance(a).removeRecFromSpecificTags(mdb, listOfRemovals,true);
                    FavoritesDB.getInstance(a).addTagsToDB(mdb, listOfAdditions,true);
                }
                // The handler is told only after the database calls return, so it sees the updated
                // tags.
                if(dismissHandler!=null)
                    dismissHandler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * This adapter holds the tags already known for the records (if any) along
     * with the ones the user adds on the fly.
     *
     * It also keeps a list of booleans telling which tags are already checked.
     */
    private class TagArrayAdapter extends BaseAdapter {
        private ArrayList<String> alOfTags = new ArrayList<String>();
        private ArrayList<Boolean> tagged;
        private int itemRes;

        public TagArrayAdapter(@NonNull Context c, @LayoutRes int layoutResource) {
            // Fills alOfTags and returns the checked flags in the same order, one per tag.
            tagged=getTagsForFavMedRec(c,fmr,alOfTags);//also pack the al
            itemRes=layoutResource;
        }

        /**
         * @return the raw set of tagged elements
         */
        public ArrayList<Boolean> getTaggedArr(){
            return tagged;
        }

        @Override
        public int getCount() {
            return alOfTags.size();
        }

        @Override
        public Object getItem(int position) {
            return alOfTags.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CheckedTextView ctv;
            if (convertView!=null){
                ctv = (CheckedTextView) convertView;
            }else {
                // Rows are inflated without a parent, so layout params from the item layout's root
                // are not applied.
                ctv = (CheckedTextView) li.inflate(itemRes, null);
            }
            ctv.setText("#"+getItem(position));
            return ctv;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change when rows shift.
            return position;
        }

        /**
         * Adds a tag to the adapter if it is not there yet; duplicates are
         * ignored.
         *
         * @param t
         *            the tag we're adding
         */
        public void addTag(String t) {
            // Duplicates are detected by exact string equality, so case or spacing differences
            // make separate tags.
            if (!alOfTags.contains(t)) {
                alOfTags.add(t);
                notifyDataSetChanged();
            }
        }
    }
}
