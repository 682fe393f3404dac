/*
 * Binds suggested words to list rows, each showing a word, a search icon and a populate icon. The
 * icons are shown only for clickable suggestions. Tapping the populate icon copies the word into
 * the EditText given by setEditText, if one was set. setResults replaces the list contents in
 * place.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.search.SuggestedWord;

import java.util.ArrayList;

public class SuggestionsListModel extends ListModel {

    private ArrayList<SuggestedWord> results = new ArrayList<SuggestedWord>();

    private String searchText = null;
    private Activity activity;
    private EditText editText;

    public SuggestionsListModel(Activity a) {
        super();
        this.activity = a;
        editText = null;
    }

    public int getCount() {
        return results.size();
    }

    public Object getItem(int position) {
        // A position past the end logs an error and returns null instead of throwing.
        if (position >= results.size()) {
            Log.e("ub", "SearchResultsListModel.getItem out of bounds, results.size: " + results.size() + " position: " + position);
            return null;
        }
        return results.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final SuggestedWord sw = (SuggestedWord) getItem(position);
        RelativeLayout rl = getRelativeLayout(
                this.activity, convertView,
                R.layout.suggestion_result_list_item_rl);

        final ImageView searchIcon = (ImageView) rl.findViewById(R.id.record_list_item_iv_search);
        final ImageView populateIcon = (ImageView) rl.findViewById(R.id.record_list_populate_search);
        if (sw.isClickable()) {
            searchIcon.setVisibility(View.VISIBLE);
            populateIcon.setVisibility(View.VISIBLE);

            // The listener is set again on every bind, so a recycled row always fills in the word
            // it now shows.
            populateIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (editText != null) {
                        editText.setText(sw.getWord());
                        // Places the cursor after the inserted word.
                        editText.setSelection(editText.getText().length());
                    }
                }
            });
        }
        else {
            // Uses GONE rather than INVISIBLE, so the hidden icons take no space in the row.
            searchIcon.setVisibility(View.GONE);
            populateIcon.setVisibility(View.GONE);
        }

        TextView searchTV = (TextView) rl.findViewById(R.id.suggest_tv);
        searchTV.setText(sw.getWord());

        return rl;
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    /**
     * Copies the elements into the adapter's own list, so later changes to the caller's list do
     * not reach it. It does not notify the view, so the caller must trigger a refresh.
     */
    public void setResults(ArrayList<SuggestedWord> results) {

        this.results.clear();
        this.results.addAll(results);


        searchText = searchText != null && searchText.length() == 0 ? null : searchText;
    }
}
