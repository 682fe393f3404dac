/*
 * Static builders for the record view's popups: one maps a Bundle's flags and URLs to a popup
 * kind, two inflate the recently viewed and sections lists, and one shows HTML in a zoomable
 * WebView dialog that the record view client can close through a registered handler.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.record.IndexRecordSection;
import com.quanetix.android.record.RecordViewClient;

import java.util.ArrayList;

/**
 * Static helper methods of creating Views to display in popups from the record view.
 *
 */
public class RecPopupViews {
  
  /*
   * Kinds of popup shown from the record view
   */
  public static enum PopupViewType {sections, crosslinks, recently_viewed, audio_media_player, video_media_player, none}
  
  /**
   * Checks keys in a fixed order and returns the first match, so a bundle with SECTIONS_NAV true
   * and an audio URL gives sections; null or a bundle matching none gives none. Audio and video
   * count only when their URL string is present.
   */
  public static PopupViewType getPopupViewType(Bundle args) {
    if (args != null) {
      if (args.getBoolean(RecordView.BundleKey.SECTIONS_NAV.name())) {
        return PopupViewType.sections;
      } else if (args.getBoolean(RecordView.BundleKey.CROSSLINKS_NAV.name())) {
        return PopupViewType.crosslinks;
      } else if (args.getBoolean(RecordView.BundleKey.RECENTLY_VIEWED.name())) {
        return PopupViewType.recently_viewed;
      } else if (args.getString(RecordView.BundleKey.AUDIO_MEDIA_URL.name()) != null) {
        return PopupViewType.audio_media_player;
      } else if (args.getString(RecordView.BundleKey.VIDEO_MEDIA_URL.name()) != null) {
        return PopupViewType.video_media_player;
      }
    }
    
    return PopupViewType.none;
  }
  
  /**
   * Builds the recently viewed layout, or returns null if there is nothing to show.
   */
  public static LinearLayout getRecentlyViewedLayout(Activity activity, RecordView view, Handler hand) {
    // RecordView fills and wires the list itself; a false result means no entries, and the caller
    // gets null instead of an empty popup.
    LayoutInflater li = activity.getLayoutInflater();
    LinearLayout ll = (LinearLayout)li.inflate(R.layout.recently_viewed_ll, null);
    ListView lv = (ListView) ll.findViewById(R.id.recently_viewed_lv);
    
    if (!view.setUpRecentlyViewedList(lv, hand)) {
      return null; // Recently viewed list is empty
    }
    
    return ll;
  }
  
  /**
   * Each row indents its title by two spaces per section level, so a level-2 section follows four
   * spaces and level 0 gets none. Rows are inflated fresh on every getView call, the item id is
   * the position, and clicks go straight to the caller's listener.
   */
  public static LinearLayout getSectionsLayout(final Activity activity, final ArrayList<IndexRecordSection> sectionList, AdapterView.OnItemClickListener itemListener) {
    LayoutInflater li = activity.getLayoutInflater();
    LinearLayout ll = (LinearLayout)li.inflate(R.layout.sections_ll, null);
    ListView lv = (ListView) ll.findViewById(R.id.sections_lv);
    lv.setAdapter(new BaseAdapter() {
      
      public View getView(int position, View convertView, ViewGroup parent) {
        IndexRecordSection section = (IndexRecordSection) getItem(position);
        String prefix = "";

        for (int i = 0; i < section.level; i++) {
          prefix += "  ";
        }
          
        LinearLayout ll = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.sections_list_item, null);
        TextView tv = (TextView) ll.findViewById(R.id.list_item_tv);
        tv.setText(prefix + section.title);
        return ll;
      }
      
      public long getItemId(int position) {
        return position;
      }
      
      public Object getItem(int position) {
        return sectionList.get(position);
      }
      
      public int getCount() {
        return sectionList.size();
      }
    });
    
    lv.setOnItemClickListener(itemListener);
    
    return ll;
  }
  
  public static void displayAlgorithmDialog(String html, RecordViewClient recordViewClient, View view) {
    // Every occurrence of ubjs: is stripped from the HTML before it is loaded.
    html = html.replace("ubjs:", "");
    final AlertDialog alert = new AlertDialog.Builder(view.getContext()).create();
    
    final WebView wv = new WebView(view.getContext());
    wv.getSettings().setBuiltInZoomControls(true);
    // Pinch zoom stays on while the on-screen zoom buttons are hidden.
    wv.getSettings().setDisplayZoomControls(false);
    
    // Registered before the client is attached to the WebView, so whenever the client dispatches
    // close_dialog this handler cancels the dialog.
    recordViewClient.addHandler(RecordViewClient.CallbackType.close_dialog, new Handler(new Handler.Callback() {
      
      public boolean handleMessage(Message msg) {
        alert.cancel();
        return true;
      }
    }));
    
    wv.setWebViewClient(recordViewClient);
    wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    
    alert.setView(wv);
    alert.show();
  }
  
}
