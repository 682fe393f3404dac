/*
 * Shows the user's notes in a list and, on a tap, opens the note's target (a MEDLINE citation or a
 * record); a long press offers deletion. A filter picker is added to the same layout, and views
 * are swapped to show one or the other. onCreateView starts a notes sync whose completion calls
 * initialize without force, which builds a fresh adapter from the DB. onResume calls initialize
 * with force, which reuses an existing adapter and reapplies the stored filter or refreshes.
 * Picking a filter sends a message to notesFilterHandler, which stores and applies the filter and
 * swaps back to the list. The notes-view analytics event is deferred through a flag when
 * visibility is reported before an activity exists.
 */
package com.quanetix.android.savables;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NoteFilter;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesFilterListView;
import com.quanetix.android.notes.NotesListAdapter;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.view.FavsAndHistoryView;

public class NotesFragment extends Fragment implements Savable {
    /**
     * isMedl becomes true when any Parcelable is stored under this key; the Parcelable's contents
     * are not read.
     */
    public static final String ARG_IS_MEDL = "isMedl";

    private RelativeLayout notesRL; // notes page rel layout
    private RelativeLayout topButtonsRL; // the top layout that contains the filter button
    private LinearLayout noNotesContentLL;
    private NotesListAdapter notesDBLM = null;
    private Button filterNotesB = null;
    private ListView notesLV;
    private NotesFilterListView notesFilterLV;
    private NoteFilter noteFilter = null;
    private NotesDB notesDB;
    private Button filterFavoritesB = null;
    private boolean sendGoogleAnalytics = false;
    private boolean isMedl = false;

    public NotesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            if (args.getParcelable(ARG_IS_MEDL) != null) {
                isMedl = true;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        notesRL = (RelativeLayout) inflater.inflate(R.layout.favs_history_body_rl, null);
        noNotesContentLL = (LinearLayout) notesRL.findViewById(R.id.no_notes_content_ll);
        topButtonsRL = (RelativeLayout) notesRL.findViewById(R.id.top_buttons_rl);

        // Setup the notes filter page
        notesFilterLV = new NotesFilterListView(getActivity(), notesFilterHandler);
        // The filter list sits in the notes layout hidden; showNoteFilters shows it, and
        // updateFilterButton hides it again after a choice.
        notesRL.addView(notesFilterLV);
        notesFilterLV.setVisibility(View.GONE);

        // Sync notes, then build the list
        SyncNotes.getSyncNotes(getContext()).sync(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // force false always builds a new adapter, so each completed sync shows the DB's
                // current notes.
                initialize(FavsAndHistoryView.ViewAllClickType.favorites, false);
                return false;
            }
        }), false);

        // Returned before the sync completes, so the list may stay empty until the handler fires.
        return notesRL;
    }

    @Override
    public void onResume() {
        super.onResume();
        // a note deleted in a page opened from here is gone
        initialize(null, true);
    }

    /**
     * With force false this creates the list adapter from the DB; with force true it reuses the
     * existing adapter, or creates it when no non-forced run has yet.
     */
    @Override
    public void initialize(FavsAndHistoryView.ViewAllClickType viewAllClickType, boolean force) {
        boolean is_medl = isMedl;

        // The flag is cleared only when an activity exists, so a call made without one keeps the
        // event pending for the next initialize.
        if (sendGoogleAnalytics) {
            Activity activity = getActivity();
            if (activity != null) {
                ((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.notes_view, "",
                        getClass().getSimpleName(), "");
                sendGoogleAnalytics = false;
            }
        }

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Must be assigned before setupNotesButton, which calls activeNotesSize on notesDB.
            notesDB = new NotesDB(activity);

            setupNotesButton();

            // On the reuse path a stored filter is reapplied, so the chosen filter survives
            // resumes and deletions.
            if (force && notesDBLM != null) {
                if (noteFilter != null) {
                    notesDBLM.filterNotes(noteFilter);
                }
                else {
                    notesDBLM.refresh();
                }

            }
            else {
                notesLV = (ListView)notesRL.findViewById(R.id.records_lv);
                // A rebuilt adapter holds the full note list. A stored noteFilter is kept but not
                // applied here; it takes effect on the next forced run or filter choice.
                notesDBLM = new NotesListAdapter(activity, notesDB.getAllNotes(activity, true),
                        null);

                // The ListView shows noNotesContentLL whenever the adapter reports no items.
                notesLV.setEmptyView(noNotesContentLL);
                notesDBLM.setListType(NotesListAdapter.ListType.NOTES_LIST_SMALL);

                setUpListView(activity, notesLV, notesDBLM);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            if (getActivity() != null) {
                ((UBAndroid) getActivity().getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.notes_view, "",
                        getClass().getSimpleName(), "");
            }
            else {
                sendGoogleAnalytics = true;
            }
        }
    }

    @Override
    public void save() {
    }

    private void setUpListView(final Activity activity, ListView lv,
            final NotesListAdapter adapter) {
        // Tab mode is read once, when the listeners are set up, not on each click.
        final boolean isTab = UBActivity.getTabMode();
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the adapter passed in. Each rebuild calls setUpListView again, so the
                // listener always refers to the current adapter.
                Note note= (Note)adapter.getItem(position);

                FavMedRecord rec = note.toFavMedRec(activity);
                // The anchor joins "note-" with the note's DB id, e.g. id 42 gives "note-42".
                rec.setAnchor("note-" + note.getDBID());
                // A MEDLINE citation takes priority over a record; a note with neither does
                // nothing on tap.
                if (rec.getMedlineSavable() != null) {
                    // the note belongs to a MEDLINE citation
                    MedlineCategory medlPrefs = new MedlineCategory(getContext());
                    UBActivity.openMedlineActivity(NotesFragment.this.getActivity(), medlPrefs, rec.getMedlineSavable(),
                            false, false, null, MedlCitationFrag.UIMode.citation_view, null);

                } else if (rec.getRecord() != null) {
                    if (isTab) {
                        Intent intent = new Intent();
                        // A record type of 2 opens ExamActivity; any other value opens
                        // IndexAndRecActivity.
                        Class<?> classActivity=
                                (rec.getRecord().getType(activity)== 2 ?
                                        ExamActivity.class : IndexAndRecActivity.class);
                        intent.setClass(activity, classActivity);
                        intent.putExtra(UBActivity.IntentExtraField.record.name(), rec.getRecord());
                        // Started from the activity, so the result goes to the activity rather
                        // than to this fragment.
                        activity.startActivityForResult(intent, 0 /*requestCode*/);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(activity, RecordActivity.class);
                        intent.putExtra(UBActivity.IntentExtraField.record.name(), rec.getRecord());
                        activity.startActivityForResult(intent, 0 /*requestCode*/);
                    }

                }
            }
        });


        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {



            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Note note = (Note)((NotesListAdapter)parent.getAdapter()).getItem(position);

                notesDeleteDialog(note);
                // Returning true consumes the long press, so the item click does not also fire.
                return true;
            }

        });
    }

    /** Removal dialog for notes */
    private void notesDeleteDialog(final Note note) {
        final Activity activity = getActivity();
        if (activity == null || note == null)
            return;

        AlertDialog.Builder adJustComment = new AlertDialog.Builder(activity);
        // The message is a prefix string, the note title and a suffix string, concatenated.
        adJustComment.setMessage(activity.getString(R.string.remove_note_msg_1)
                + note.getTitle() + activity.getString(R.string.remove_note_msg_2_default));
        adJustComment.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Checked again because the dialog can be answered after the fragment has lost its
                // activity.
                FragmentActivity activity = getActivity();
                if (activity == null || note == null)
                    return;
                // remove the note from the DB and refresh the list
                NotesDB db = new NotesDB(activity);
                db.removeNote(note);
                notesDBLM.refresh();
                // With the adapter present, the forced run reapplies the filter or refreshes
                // again. It also reruns setupNotesButton, which hides the top buttons once the
                // last active note is gone.
                initialize(FavsAndHistoryView.ViewAllClickType.notes, true);
            }
        });
        adJustComment.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        adJustComment.create().show();
    }

    // Callback for the selection of a particular sort criteria.
    private Handler notesFilterHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Stored so that later forced initialize runs reapply the same filter.
            noteFilter = (NoteFilter) msg.obj;
            notesDBLM.filterNotes(noteFilter);
            updateFilterButton(noteFilter);
            // Returning true marks the message as handled.
            return true;
        }
    });

    // Update the button text&colour after a new filter has been selected.
    private void updateFilterButton(NoteFilter noteFilter) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            String NF_title = noteFilter.getTitle();
            // Removes every " - " sequence, e.g. "Date - Newest" becomes "DateNewest"; the pattern
            // has no regex metacharacters.
            NF_title = NF_title.replaceAll(" - ", "");
            filterNotesB.setText(NF_title + "  " + (char) 9660); // 9660=down arrow
            filterNotesB.setBackgroundColor(NoteFilter.getFilterButtonColor(noteFilter, activity));

            // Toggle the views
            notesFilterLV.setVisibility(View.GONE);
            topButtonsRL.setVisibility(View.VISIBLE);
            notesLV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on every initialize, looking up the views again and replacing the click listener each
     * time.
     */
    private void setupNotesButton() {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        // setup the buttons (button visibility is dependent on notes count)
        topButtonsRL = (RelativeLayout) notesRL.findViewById(R.id.top_buttons_rl);
        filterNotesB = (Button) topButtonsRL.findViewById(R.id.filter_notes_b);
        filterFavoritesB = (Button) topButtonsRL.findViewById(R.id.filter_favorites_b);
        filterFavoritesB.setVisibility(View.GONE); // hide the filter favorites button for notes
        topButtonsRL.setGravity(Gravity.CENTER_HORIZONTAL);

        // Zero or fewer active notes hides the whole top bar, including the filter button.
        if (notesDB.activeNotesSize(activity) <= 0) {
            // No notes, hide the filter buttons
            topButtonsRL.setVisibility(View.GONE);
        } else {
            topButtonsRL.setVisibility(View.VISIBLE);
        }

        // set the notes filter button
        filterNotesB.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    showNoteFilters(activity);
                }
            }
        });
    }

    /*
     * Toggle between Filter Views
     */
    public void showNoteFilters(Context context) {
        // The list and top bar stay hidden until a filter is chosen and updateFilterButton
        // restores them.
        notesLV.setVisibility(View.GONE);
        topButtonsRL.setVisibility(View.GONE);
        notesFilterLV.setVisibility(View.VISIBLE);
    }

}
