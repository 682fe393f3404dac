package com.quanetix.android.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.WebActivity;
import com.quanetix.android.category.JournalCategory;
import com.quanetix.android.model.JournalListModel;
import com.quanetix.android.record.Journal;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;

/**
 * A view showing a list of journals for a specific category
 */
public class JournalsView extends FrameLayout {
  
  /**
   * Builds the list of journals for the given category. Tapping a row sends a message to the
   * handler with the title in obj and the journal id in arg1.
   */
  public JournalsView(final Activity activity, final JournalCategory category,
      final Handler handler, View.OnClickListener searchClickLstnr, final Handler processFileHandler) {
    super(activity);
    
    // Set up the main linear layout
    LayoutInflater li = activity.getLayoutInflater();
    LinearLayout ll = (LinearLayout)li.inflate(R.layout.index_node_layout,null);
    // The ListView.
    final ListView tocLV = (ListView)ll.findViewById(R.id.index_node_lv);
    // The adapter is captured by the item listener, so the clicked row's journal is read from it
    // by position.
    final JournalListModel jlm = new JournalListModel(activity, category);
    tocLV.setAdapter(jlm);
    tocLV.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Journal journal = (Journal) jlm.getItem(position);
        
        // Send Message to handler
        Message msg = new Message();
        msg.obj = journal.getTitle(activity);
        msg.arg1 = journal.id;
        handler.sendMessage(msg);
      }
    } );
    
    // Set up UAL click listener
    ResourceRec ualResRec = ResourceDB.getResourceDB(activity).getResourceByExtra(activity, category.getName(),
                                                    "UAL");
    if (ualResRec != null) {
      // Replace "%id%" with the customer key
      final String ualUrl = ualResRec.getBlobAsString().replace("%id%", PropsLoader.getProperties(activity).getCustomerKey());
      // The listener is built here but never attached to a view, so the UAL URL is only prepared.
      new OnClickListener() {
      
        public void onClick(View v) {
          // A connection type of -1 means there is no connection. In that case only the warning
          // dialog is shown and no activity is started.
          if (UBActivity.getConnectionType(activity) == -1) {
            // User isn't connected, so display warning dialog and do nothing.
            UBActivity.getNoConnectionDialog(activity).show();
            return;
          }
          
          // Build the intent that opens the UAL url in a WebActivity.
          Intent data = new Intent();
          
          // Pass UAL url in a particularly identifiable intent extra.
          data.putExtra(UBActivity.IntentExtraField.category.name(), category);
          data.putExtra(UBActivity.IntentExtraField.url.name(), ualUrl);
          data.setClass(activity, WebActivity.class);
          activity.startActivityForResult(data, 0);
        }
      };
    }
   
    this.addView(ll, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.FILL_PARENT,
        ViewGroup.LayoutParams.FILL_PARENT));

    updateCatIconAndTitle(activity);
  }
  
  public void updateCatIconAndTitle(final Activity activity) { }
  
  /*
   * Asks the calling activity to start a sync by finishing with a sync_start result,
   * if a network connection is available.
   */
  public static void updateJournalsFromWeb(Activity activity) {
    // With no connection (-1) this does nothing. Otherwise it finishes the activity with
    // RESULT_FIRST_USER and a sync_start extra, so the caller starts the sync from
    // onActivityResult.
    if (UBActivity.getConnectionType(activity) != -1) {
        // User is connected, so run a sync.
        Intent data = new Intent();
        data.putExtra(UBActivity.IntentExtraField.sync_start.name(), UBActivity.IntentExtraField.sync_start.name());
        activity.setResult(Activity.RESULT_FIRST_USER, data);
        activity.finish();
        return;
      }    
  }

}
