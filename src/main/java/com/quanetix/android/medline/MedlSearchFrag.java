/*
 * Builds a scrollable form of search limits as a RecyclerView, picking one of two adapters by the
 * search type stored in the fragment arguments. The clinical form has seven fixed rows. The
 * classic form's rows depend on whether the configured creator id is "ubnc". Each limit row is a
 * LimitViewHolder: it shows a name and a current choice, opens a single-choice dialog when tapped,
 * and keeps a parallel array of "command=param" strings. The adapter collects the bound limit
 * rows, so getSearchData can turn the current choices into command and parameter arrays, led by
 * the search type and the search text. The search button row forwards clicks to the
 * MedlSearchContainer only if one was set before that row was created.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;

public class MedlSearchFrag extends Fragment {
    /**
     * Created in onCreateView; setSearchButtonEnabled and getSearchData go straight to it, so they
     * need the view to have been created first.
     */
    private SearchLimitsAdapter sla;
    private static final String ARG_SEARCH_TYPE = "searchType";

    /**
     * Holds a SearchType name; any value other than the clinical name selects the classic adapter.
     */
    private String searchType;

    private OnFragmentInteractionListener mListener;

    /**
     * Optional; when it is null the search button starts enabled and gets no click handler.
     */
    private MedlSearchContainer msc = null;

    public MedlSearchFrag() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param searchType string indicating the type of search to perform.
     * @return A new instance of fragment MedlSearchFrag.
     */
    public static MedlSearchFrag newInstance(String searchType) {
        // Keeping the type in the arguments bundle, not only in a field, lets the framework hand
        // it back when it recreates the fragment.
        MedlSearchFrag fragment = new MedlSearchFrag();
        Bundle args = new Bundle();
        args.putString(ARG_SEARCH_TYPE, searchType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            searchType = getArguments().getString(ARG_SEARCH_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Context con = getContext();
        RecyclerView rvLimits = new RecyclerView(con);
        rvLimits.setHasFixedSize(true);
        rvLimits.setLayoutManager(new LinearLayoutManager(con));
        // Every type other than clinical, including classic, gets the classic adapter.
        if (searchType.equals(SearchType.clinical.name())) {
            sla = new ClinicalSearchLimitsAdapter();
        }
        else {
            // getProperties is called ahead of getCreatorId; a creator id equal to "ubnc",
            // ignoring case, selects the layout with the extra Journals row.
            PropsLoader.getProperties(con);
            boolean ubnc = PropsLoader.getCreatorId(con).equalsIgnoreCase("ubnc");
            sla = new ClassicSearchLimitsAdapter(ubnc);
        }
        rvLimits.setAdapter(sla);
        // A view cache as large as the row count keeps scrolled-off rows per position instead of
        // rebinding them, so the holders already collected in lvhArr keep their choices.
        rvLimits.setItemViewCacheSize(sla.getItemCount());

        // Set up analytics.
        Activity a = getActivity();
        // The event is only logged while the fragment is attached to an activity, and the
        // application object is cast to UBAndroid.
        if (a != null) {
            UBAndroid application = (UBAndroid) a.getApplication();
            application.logFirebaseAnalyticsEvent(
                    UBAndroid.AnalyticsView.medline_view,
                    "",
                    a.getClass().getSimpleName(),
                    "");
        }

        return rvLimits;
    }

    /**
     * The pager adapter calls this both when creating and when re-instantiating the fragment;
     * ButtonViewHolder and setSearchB read the container when the button row is created or bound.
     */
    public void setMedlSearchContainer(MedlSearchContainer medlSearchContainer) {
        msc = medlSearchContainer;
    }

    /**
     * The adapter ignores this until the button row has been bound.
     */
    public void setSearchButtonEnabled(boolean enabled) {
        sla.setSearchButtonEnabled(enabled);
    }

    /**
     * A searchTypeChar of "C" makes the second command "subject" instead of "keywords".
     */
    public SearchData getSearchData(String searchStr, String searchTypeChar) {
        return sla.getSearchData(searchStr, searchTypeChar);
    }

    /**
     * Does nothing once onDetach has cleared the listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement the listener; attaching to any other context throws.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * The constant names are the strings stored under ARG_SEARCH_TYPE and compared in
     * onCreateView.
     */
    public enum SearchType {classic, clinical};

    /**
     * Shared base for both layouts: lvhArr collects limit rows as they are bound, and searchB
     * holds the bound search button.
     */
    private abstract class SearchLimitsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        protected ArrayList<LimitViewHolder> lvhArr = new ArrayList<>();
        protected Button searchB = null;

        protected SearchData getSearchData(String searchStr, String searchTypeChar) {
            // Index 0 carries the type character and index 1 the search text; each collected limit
            // follows in the order it was first bound.
            int count = lvhArr.size() + 2; // Add 2 for the st and keywords/subject cmd/param's.
            String[] commands = new String[count];
            String[] params = new String[count];

            commands[0] = "st";
            params[0] = searchTypeChar;

            String keywords_subject = "keywords";
            // Only "C" switches to subject; every other character, such as the "M" of the classic
            // form, searches by keywords.
            if (searchTypeChar.equals("C")) {
                keywords_subject = "subject";
            }
            commands[1] = keywords_subject;
            params[1] = searchStr;
            // Each value is split at "=". For example, with "M", text "asthma" and a bound
            // language row set to English, commands are st, keywords, language and params are M,
            // asthma, english. An empty value such as "All" splits into one part and yields an
            // empty command and parameter.
            for (int i = 2; i < count; i++) {
                String limitStr = lvhArr.get(i-2).getValue();
                String[] valueData = limitStr.split("=");
                commands[i] = (valueData.length == 2) ? valueData[0] : "";
                params[i] = (valueData.length == 2) ? valueData[1] : "";
            }

            return new SearchData(commands, params, 0);
        }

        /**
         * Sets the initial state from the container: enabled when there is no container, otherwise
         * only while the container reports a query.
         */
        public void setSearchB(Button b) {
            searchB = b;
            b.setEnabled(msc == null || msc.hasQuery());
        }

        /**
         * Before the button row has been bound the request is dropped; setSearchB applies the
         * container's state when the row binds.
         */
        public void setSearchButtonEnabled(boolean enabled) {
            if (searchB != null) {
                searchB.setEnabled(enabled);
            }
        }

        /**
         * Shows a fixed string resource and keeps no state, so it needs no binding.
         */
        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            public HeaderViewHolder(TextView tv, int stringId) {
                super(tv);
                tv.setText(stringId);
            }
        }

        public class ButtonViewHolder extends RecyclerView.ViewHolder {
            private Button b;

            public ButtonViewHolder(Button b) {
                super(b);
                this.b = b;
                b.setText(R.string.search);
                // Without a container the button gets no listener, so pressing it does nothing.
                if (msc != null) {
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            msc.searchButtonClick(v);
                        }
                    });
                }
            }
            public Button getSearchButton() {
                return b;
            }
        }
    }

    /**
     * Seven fixed rows. Position 0 is a header, 1 and 2 are category and emphasis, 3 is a second
     * header, 4 and 5 are full text and language, and 6 is the search button.
     */
    private class ClinicalSearchLimitsAdapter extends SearchLimitsAdapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            RecyclerView.ViewHolder vh;
            // View types come from getItemViewType: 0 and 1 are the two headers, 2 is the button,
            // and any other type is a limit row.
            switch (viewType) {
                case 0: {
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.medl_search_limit_header_tv, parent, false);
                    vh = new ClinicalSearchLimitsAdapter.HeaderViewHolder((TextView)v, R.string.filters);
                    break;
                }
                case 1: {
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.medl_search_limit_header_tv, parent, false);
                    vh = new ClinicalSearchLimitsAdapter.HeaderViewHolder((TextView)v, R.string.limits);
                    break;
                }
                case 2: {
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.medl_search_b, parent, false);
                    vh = new ClinicalSearchLimitsAdapter.ButtonViewHolder((Button) v);
                    break;
                }
                default: {
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.medl_search_limit_ll, parent, false);
                    vh = new LimitViewHolder((LinearLayout) v);
                    break;
                }
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            // Type 3 is the only limit row. Header rows need no binding; the button row is
            // captured so that setSearchButtonEnabled reaches it.
            if (viewType == 2) {
                setSearchB(((ButtonViewHolder) holder).getSearchButton());
            }
            if (viewType == 3) {
                LimitViewHolder lvh = (LimitViewHolder) holder;
                CharSequence[] choices = null;
                // Labels and parameter strings are parallel arrays indexed by the selected choice,
                // so each pair must keep the same length and order.
                switch (position) {
                    case 1:
                        choices = new CharSequence[]{
                                getString(R.string.medl_choice_therapy),
                                getString(R.string.medl_choice_diagnosis),
                                getString(R.string.medl_choice_etiology),
                                getString(R.string.medl_choice_prognosis),
                                getString(R.string.medl_choice_clinical_prediction_guides)
                        };
                        String[] categoryParams = new String[]{
                                "category=Therapy", "category=Diagnosis",
                                "category=Etiology", "category=Prognosis",
                                "category=Clinical+Prediction+Guides" };
                        lvh.setStrings(getString(R.string.medl_limit_category),
                                choices, categoryParams, 0);
                        break;
                    case 2:
                        choices = new CharSequence[]{
                                getString(R.string.medl_choice_precision),
                                getString(R.string.medl_choice_completeness)
                        };
                        String[] emphasisParams = new String[]{
                                "emphasis=Precision", "emphasis=Completeness" };
                        lvh.setStrings(getString(R.string.medl_limit_emphasis),
                                choices, emphasisParams, 0);
                        break;
                    case 4:
                        choices = new CharSequence[]{
                                getString(R.string.medl_choice_no_limit),
                                getString(R.string.medl_choice_full_text_only),
                                getString(R.string.medl_choice_free_full_text_only)
                        };
                        // An empty value means no limit; getSearchData turns it into an empty
                        // command and parameter.
                        String[] fulltextParams = new String[]{"", "FT=t", "FTFREE=t"};
                        lvh.setStrings(getString(R.string.medl_limit_full_text),
                                choices, fulltextParams, 0);
                        break;
                    case 5:
                        choices = new CharSequence[]{
                                getString(R.string.medl_choice_all),
                                getString(R.string.medl_choice_english) };
                        String[] languageParams = new String[]{ "", "language=english" };
                        lvh.setStrings(getString(R.string.medl_limit_language),
                                choices, languageParams, 0);
                        break;
                }
                // null choices indicates that a new LimitViewHolder should not be
                // set up - in this case the LimitViewHolder should never have data
                // set on it, so should default to null strings.
                if (choices != null && !lvhArr.contains(lvh)) {
                    // lvhArr only grows. A holder that is bound again is already in the list and
                    // is not added a second time.
                    lvhArr.add(lvh);
                }
            }
        }

        private ClinicalSearchLimitsAdapter() {
            super();
        }

        @Override
        public int getItemCount() {
            return 7;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions 0 and 3 map to the two header types, 6 to the button, and 1, 2, 4 and 5 to
            // limit rows; the count of 7 in getItemCount must match this layout.
            return position == 0 ? 0 :
                    position == 3 ? 1 :
                    position == 6 ? 2 :
                    3;
        }

    }

    /**
     * Layout without headers: the constructor gives each limit a position and the button the last
     * one, with a Journals row only in the ubnc layout.
     */
    private class ClassicSearchLimitsAdapter extends SearchLimitsAdapter {
        private int numListItems;

        private int limPosFullText;
        /**
         * Starts at -1 so that no real position matches it when the Journals row is absent.
         */
        private int limPosJournals = -1;
        private int limPosLanguage;
        private int limPosSubject;
        private int limPosPubType;
        private int limPosPubDate;
        private int searchButtonPosition;

        @Override
        public int getItemViewType(int position) {
            // Type 0 is the button and 1 is every limit row, a numbering that differs from the
            // clinical adapter's.
            return position == searchButtonPosition ? 0 : 1;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            RecyclerView.ViewHolder vh;
            if (viewType != 0) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.medl_search_limit_ll, parent, false);
                vh = new LimitViewHolder((LinearLayout)v);
            }
            else {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.medl_search_b, parent, false);
                vh = new ButtonViewHolder((Button) v);
            }

            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            if (viewType == 0) {
                ButtonViewHolder bvh = (ButtonViewHolder)holder;
                setSearchB(bvh.getSearchButton());
            }
            else if (viewType == 1) {
                LimitViewHolder lvh = (LimitViewHolder) holder;

                CharSequence[] choices = null;
                String[] pubTypeParams;
                // The position fields are compared in turn, so each must be distinct; a position
                // matching none leaves choices null, and that holder is not collected.
                if (position == limPosFullText) {
                    choices = new CharSequence[] {
                            getString(R.string.medl_choice_no_limit),
                            getString(R.string.medl_choice_full_text_only),
                            getString(R.string.medl_choice_free_full_text_only) };
                    String[] fulltextParams = new String[] { "", "FT=t", "FTFREE=t" };
                    lvh.setStrings(getString(R.string.medl_limit_full_text),
                            choices, fulltextParams, 0);
                }
                else if (position == limPosJournals) {
                    choices = new CharSequence[] {
                            "All",
                            "Nursing Journals" };
                    String[] journalsParams = new String[] { "", "njournals=on" };
                    // Unlike the other rows, Journals uses literal labels and starts on its second
                    // choice, so njournals=on is sent unless the user picks All.
                    lvh.setStrings("Journals",
                            choices, journalsParams, 1);
                }
                else if (position == limPosLanguage) {
                    choices = new CharSequence[] {
                            getString(R.string.medl_choice_all),
                            getString(R.string.medl_choice_english) };
                    String[] languageParams = new String[] { "", "language=english" };
                    lvh.setStrings(getString(R.string.medl_limit_language),
                            choices, languageParams, 0);
                }
                else if (position == limPosSubject) {
                    choices = new CharSequence[] {
                            getString(R.string.medl_choice_all),
                            getString(R.string.medl_choice_humans_only) };
                    String[] subjectParams = new String[] { "", "mesh=human" };
                    lvh.setStrings(getString(R.string.medl_limit_subject),
                            choices, subjectParams, 0);
                }
                else if (position == limPosPubType) {
                    choices = new CharSequence[]{
                            getString(R.string.medl_choice_all),
                            getString(R.string.medl_choice_journal_article),
                            getString(R.string.medl_choice_clinical_trial),
                            getString(R.string.medl_choice_randomized_controlled_trial),
                            getString(R.string.medl_choice_controlled_clinical_trial),
                            getString(R.string.medl_choice_meta_analysis),
                            getString(R.string.medl_choice_review),
                            getString(R.string.medl_choice_practice_guideline),
                            getString(R.string.medl_choice_cpc),
                            getString(R.string.medl_choice_editorial),
                            getString(R.string.medl_choice_letter),
                            getString(R.string.medl_choice_news)
                    };
                    pubTypeParams = new String[]{
                            "",
                            "pubtype=Journal+Article",
                            "pubtype=Clinical+Trial",
                            "pubtype=Randomized+Controlled+Trial",
                            "pubtype=Controlled+Clinical+Trial",
                            "pubtype=Meta+Analysis",
                            "pubtype=Review",
                            "pubtype=Practice+Guideline",
                            "pubtype=Clinical+Conference",
                            "pubtype=Editorial",
                            "pubtype=Letter",
                            "pubtype=News"
                    };
                    lvh.setStrings(getString(R.string.medl_limit_pub_type),
                            choices, pubTypeParams, 0);
                }
                else if (position == limPosPubDate) {
                    choices = new CharSequence[]{
                            getString(R.string.medl_choice_no_limit),
                            getString(R.string.medl_choice_30_days),
                            getString(R.string.medl_choice_60_days),
                            getString(R.string.medl_choice_90_days),
                            getString(R.string.medl_choice_180_days),
                            getString(R.string.medl_choice_1_year),
                            getString(R.string.medl_choice_2_years),
                            getString(R.string.medl_choice_5_years),
                            getString(R.string.medl_choice_10_years)
                    };
                    // Each day count matches the label at the same index; for example, index 5,
                    // one year, sends pubdate=365.
                    pubTypeParams = new String[]{
                            "",
                            "pubdate=30",
                            "pubdate=60",
                            "pubdate=90",
                            "pubdate=180",
                            "pubdate=365",
                            "pubdate=730",
                            "pubdate=1825",
                            "pubdate=3650"
                    };
                    lvh.setStrings(getString(R.string.medl_limit_pub_date),
                            choices, pubTypeParams, 0);
                }

                // Each holder is collected once, on its first bind, which fixes its place among
                // the search parameters in binding order.
                if (choices != null && !lvhArr.contains(lvh)) {
                    lvhArr.add(lvh);
                }
            }
        }

        /**
         * With ubnc, Journals takes position 1 and moves the later rows and the button down by
         * one, giving 7 rows instead of 6.
         */
        public ClassicSearchLimitsAdapter(boolean ubnc) {
            super();
            if (ubnc) {
                numListItems = 7;

                limPosFullText = 0;
                limPosJournals = 1;
                limPosLanguage = 2;
                limPosSubject = 3;
                limPosPubType = 4;
                limPosPubDate = 5;
                searchButtonPosition = 6;
            }
            else {
                numListItems = 6;

                limPosFullText = 0;
                limPosLanguage = 1;
                limPosSubject = 2;
                limPosPubType = 3;
                limPosPubDate = 4;
                searchButtonPosition = 5;
            }
        }

        @Override
        public int getItemCount() {
            return numListItems;
        }
    }

    /**
     * A tappable row showing a limit name and its current choice; choices and values are parallel
     * arrays indexed by curChoice.
     */
    public class LimitViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener
    {
        private TextView limitNameTV;
        private TextView limitValueTV;

        private CharSequence[] choices = null;
        private String[] values = null;
        private int curChoice = 0;

        public LimitViewHolder(LinearLayout ll) {
            super(ll);
            limitNameTV = (TextView)ll.findViewById(R.id.limit_name_tv);
            limitValueTV = (TextView)ll.findViewById(R.id.limit_value_tv);
            ll.setOnClickListener(this);
        }

        /**
         * choices and values must share the same indexes, and initialChoice must lie within
         * choices, or the lookup throws.
         */
        public void setStrings(String limitName, CharSequence[] choices,
                               String[] values, int initialChoice) {
            limitNameTV.setText(limitName);
            limitValueTV.setText(choices[initialChoice]);
            this.choices = choices;
            this.values = values;
            curChoice = initialChoice;
        }

        /**
         * Changes only the index and the shown label; getValue reads the matching entry from
         * values.
         */
        public void setChoice(int choice) {
            curChoice = choice;
            limitValueTV.setText(choices[choice]);
        }

        @Override
        public void onClick(View v) {
            // Opens a single-choice dialog with curChoice preselected; picking an item stores it
            // and closes the dialog at once, with no confirm button.
            AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
            adb.setSingleChoiceItems(this.choices, curChoice,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setChoice(which);
                            dialog.dismiss();
                        }
                    });
            adb.setTitle(limitNameTV.getText());
            AlertDialog ad = adb.create();
            ad.show();
        }

        public String getName() {
            return limitNameTV.getText().toString();
        }

        /**
         * Returns null until setStrings has run; after that it returns the value string for the
         * current choice, which may be empty for no limit.
         */
        public String getValue() {
            String val = null;
            if (this.values != null) {
                val = values[curChoice];
            }
            return val;
        }
    }
}
