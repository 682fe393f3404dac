/*
 * Shows the user's journal feeds as a list: a header row, one row per journal, and a final row
 * that opens the subscription page. initView shows a progress layout, asks ForuProfile to fetch
 * the profile from the web, and its callback parses the reply, takes the journal list and installs
 * a new ResultsAdapter. The adapter and view holders read the shared journals list and mCat.
 * Clicks go to the handlers given by setJournalClickHandler or setJournalSubsHandler, or, when
 * those are null, to a WebActivity or the medline activity. Coming back from that WebActivity
 * reloads the list through onActivityResult.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.WebActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;

@SuppressWarnings("ALL")
public class MedlJournalsFrag extends Fragment {
    /**
     * Argument key for the MedlineCategory read in onCreate; it supplies the base URL of the
     * subscription page and the category passed on with clicks.
     */
    public static final String PARAM_MEDL_CAT = "medlCat";
    /**
     * Argument key read into hideFragToolbar, which defaults to false when absent.
     */
    public static final String PARAM_HIDE_FRAG_TOOLBAR = "hideFragToolbar";

    private MedlineCategory mCat;
    private boolean hideFragToolbar = false;
    private RelativeLayout rl = null;
    private ResultsAdapter ra;
    /**
     * Replaced as a whole on each load; adapter positions are one higher than indices into this
     * list because of the header row.
     */
    private ArrayList<ForuJournal> journals = new ArrayList<>();
    /**
     * When null, a journal click opens the medline activity instead of sending a message.
     */
    private Handler journalClickHandler = null;
    /**
     * When null, the add/remove row starts WebActivity instead of sending the URL as a message.
     */
    private Handler journalSubsHandler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mCat stays null and hideFragToolbar stays false.
        Bundle b = getArguments();
        if (b != null) {
            mCat = (MedlineCategory)b.getParcelable(PARAM_MEDL_CAT);
            hideFragToolbar = b.getBoolean(PARAM_HIDE_FRAG_TOOLBAR, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        LayoutInflater li = activity.getLayoutInflater();
        // Kept in a field because initView and its callback look up the progress layout and
        // RecyclerView inside it, so initView must run after this inflate.
        rl = (RelativeLayout)li.inflate(R.layout.medl_journals_frag, null);
        initView(activity);

        UBAndroid app = (UBAndroid)activity.getApplication();
        app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.journals_view, "", this.getClass().getSimpleName(), "");

        return rl;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // back from the subscription page: the journals followed or left there show
        initView(getActivity());
    }

    /**
     * Can run more than once; each call shows the progress layout again, refetches, and on reply
     * replaces both journals and the adapter.
     */
    public void initView(final Activity activity) {
        final ForuProfile fp = ForuProfile.getInstance(activity);
        final RelativeLayout pb_rl = (RelativeLayout)rl.findViewById(R.id.pbrl);
        final RecyclerView rv = (RecyclerView)rl.findViewById(R.id.rv);

        pb_rl.setVisibility(View.VISIBLE);
        rv.setVisibility(View.GONE);

        // A Handler built without a Looper uses the calling thread's looper, so this callback runs
        // on the thread that called initView and may touch the views.
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Context ctx = getContext();
                // The fragment may be detached by the time the reply arrives; then nothing is
                // updated and the progress layout stays shown.
                if (ctx == null) return(false);

                String jsonStr = (String)msg.obj;
                // processJSON must fill the profile before getJournalFeeds reads the journal list
                // from it.
                fp.processJSON(ctx, jsonStr);
                journals = fp.getJournalFeeds();

                ra = new ResultsAdapter();
                rv.setHasFixedSize(true);
                LinearLayoutManager lm = new LinearLayoutManager(ctx);
                rv.setLayoutManager(lm);
                rv.setAdapter(ra);

                pb_rl.setVisibility(View.GONE);
                rv.setVisibility(View.VISIBLE);
                return(false);
            }
        });
        // The reply comes back through handler, whose callback expects msg.obj to be the JSON
        // string.
        fp.getProfileFromWeb(handler);
    }

    public void setJournalClickHandler(Handler h) {
        journalClickHandler = h;
    }

    public void setJournalSubsHandler(Handler h) {
        journalSubsHandler = h;
    }

    private class ResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * With 3 journals, position 0 is the header, 1 to 3 are journals and 4 (size + 1) is the
         * button; with no journals, position 1 is the button.
         */
        @Override
        public int getItemViewType(int position)
        {
            // Top position (header)
            if (position == 0) {
                return 0;
            }
            // Bottom position (button)
            else if (position == journals.size() + 1) {
                return 2;
            }
            else {
                return 1;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder ret = null;
            switch (viewType) {
            // Header item
            case 0: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.medl_foru_journal_list_header_item, parent, false);
                ret = new HeaderViewHolder((RelativeLayout)v);
                break;
            }

            // Journal list item
            case 1:
            // The default label shares the journal branch; case 2 still matches its own label even
            // though it follows default.
            default: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.medl_foru_journal_list_item, parent, false);
                ret = new JournalItemViewHolder((RelativeLayout)v);
                break;
            }

            case 2: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.medl_foru_journal_list_add_remove_item, parent, false);
                ret = new AddRemoveViewHolder((RelativeLayout)v);
                break;
            }}

            return ret;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof JournalItemViewHolder) {
                JournalItemViewHolder jivh = (JournalItemViewHolder)holder;
                // Shifts past the header, so position 1 binds journals index 0.
                jivh.setStrings(position - 1);
            }
        }

        @Override
        public int getItemCount() {
            // One more for the header and one more for the button
            return journals.size() + 2;
        }
    }

    // Header
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(RelativeLayout rl) {
            super(rl);
        }
    }

    // Button that opens the page to manage journal subscriptions
    public class AddRemoveViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public AddRemoveViewHolder(RelativeLayout rl) {
            super(rl);
            rl.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            final Activity a = getActivity();

            PropsLoader pl = PropsLoader.getProperties(a);
            String customerKey = pl.getCustomerKey();

            String pl_str = UBActivity.getPlatform(a);
            // Gives the category's base URL plus "journal-feeds?ck=<customer key>&pl=<platform>";
            // it needs mCat from the arguments.
            String url = mCat.getBaseUrl() + "journal-feeds" + "?ck=" + customerKey + "&pl=" + pl_str;

            // Here we have an override for journal adding/removing
            if (journalSubsHandler != null) {
                // The override receives only the URL, in obj.
                Message m = new Message();
                m.obj = url;
                journalSubsHandler.sendMessage(m);
            }
            else {
                Intent intent = new Intent();
                intent.putExtra(UBActivity.IntentExtraField.category.name(), mCat);
                intent.putExtra(UBActivity.IntentExtraField.url.name(), url);
                // Request code 0 is not checked; onActivityResult reloads on any result.
                intent.setClass(a, WebActivity.class);
                // Started for a result so the list can be read again when the subscription page closes.
                startActivityForResult(intent, 0);
            }
        }
    }

    // Each journal view holder
    public class JournalItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Index into journals, already shifted past the header; set on each bind.
         */
        private int pos;
        private RelativeLayout journalListItemRL;


        public JournalItemViewHolder(RelativeLayout rl) {
            super(rl);
            journalListItemRL = rl;
            rl.setOnClickListener(this);
        }

        public void setStrings(int pos) {
            this.pos = pos;
            ForuJournal fj = journals.get(pos);

            TextView codeTV = (TextView)journalListItemRL.findViewById(R.id.journal_code_tv);

            String textColor = fj.getString("jrnltextcolor");
            String bgColor = fj.getString("jrnlcolor");

            // Color.parseColor throws IllegalArgumentException on text it cannot parse; trim drops
            // surrounding whitespace first.
            if(textColor != null)    codeTV.setTextColor(Color.parseColor(textColor.trim()));
            if(bgColor != null) codeTV.setBackgroundColor(Color.parseColor(bgColor.trim()));

            codeTV.setText(fj.getString("jrnlcode"));

            TextView nameTV = (TextView)journalListItemRL.findViewById(R.id.journal_name_tv);
            nameTV.setText(fj.getString("name"));

            TextView updatedCountTV = (TextView)journalListItemRL.findViewById(R.id.journal_updated_count_tv);
            int updatedCount = fj.getInt("updatedcount");
            // A count of 0 or less hides the badge; a count of 3 shows the text "3".
            if (updatedCount > 0) {
                updatedCountTV.setVisibility(View.VISIBLE);
                updatedCountTV.setText(updatedCount + "");
            } else {
                updatedCountTV.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // Guards against a pos outside the current list, for example after a reload returned
            // fewer journals.
            if (pos < 0 || pos >= journals.size())     return;

            final Activity activity = getActivity();
            ForuJournal journal = journals.get(pos);
            TextView updatedCountTV = (TextView)journalListItemRL.findViewById(R.id.journal_updated_count_tv);

            // A journal click handler can display this journal itself
            if (journalClickHandler != null) {
                // user is opening this journal so hide the updated icon and send msg
                updatedCountTV.setVisibility(View.GONE);
                // The journal travels in the message's data bundle under the key "foruJournal".
                Message m = new Message();
                Bundle b = new Bundle();
                b.putParcelable("foruJournal", journal);
                m.setData(b);
                journalClickHandler.sendMessage(m);
            }
            // Otherwise start up medline activity for this journal
            else {
                UBActivity.openMedlineActivity(activity, mCat, null, false, false, journal, null, null);
            }
        }
    }
}
