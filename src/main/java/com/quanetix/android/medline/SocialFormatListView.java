/*
 * Shows the share formats as a list; a tap fetches the citation text for that format on a
 * background thread and then, back on the UI thread, dismisses the dialog, puts the text into the
 * caller's intent and starts it. The formats list runs parallel to the labels, so a row position
 * picks its format, and the pdf format exists only when hasPDF is set. A null or empty reply, or a
 * file that cannot be written, ends in an error toast and the intent is not started.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Lets the user pick the format in which a citation is shared with a mail, Drive or Dropbox app.
 * The text comes from the literature service's ecittext call; it is put in the intent as text,
 * or written to a file that the intent carries.
 */
public class SocialFormatListView extends ListView implements AdapterView.OnItemClickListener {
	private Activity activity;
	private String pmid;
	private String appTitle;
	private boolean isIntentString;
	private boolean isPlainText;
	private Intent intent;
	private MedlineCategory mc;
	/**
	 * Set through setDialog so the list can close the dialog holding it; with none set, nothing is
	 * dismissed.
	 */
	private AlertDialog dialog = null;
	private ArrayList<String> formats = new ArrayList<String>();

	/**
	 * @param isIntentString true to send the text itself, false to send it as a file
	 * @param isPlainText    true for plain text, false for an HTML page
	 */
	public SocialFormatListView(Activity activity, String pmid, boolean hasPDF, String appTitle, boolean isIntentString,
								boolean isPlainText, Intent intent, MedlineCategory mc) {
		super(activity);
		this.activity = activity;
		this.pmid = pmid;
		this.appTitle = appTitle;
		this.isIntentString = isIntentString;
		this.isPlainText = isPlainText;
		this.intent = intent;
		this.mc = mc;
		setBackgroundColor(Color.WHITE);
		setCacheColorHint(Color.WHITE);

		ArrayList<String> labels = new ArrayList<String>();
		formats.add("citation");
		labels.add("Citation");
		formats.add("abstract");
		labels.add("Citation with Abstract");
		if (hasPDF) {
			formats.add("pdf");
			labels.add("Citation with PDF Link");
		}
		setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, labels));
		setOnItemClickListener(this);
	}

	public void setDialog(AlertDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final String format = formats.get(position);
		// Created during the tap, so the reply is handled on the UI thread, where the dialog may
		// be dismissed and the activity started.
		final Handler handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				String text = (String) msg.obj;
				if (dialog != null) {
					// The dialog closes whether or not the fetch succeeded.
					dialog.dismiss();
				}
				if (text == null || text.length() == 0 || !putText(text)) {
					Toast.makeText(activity, "ERROR: Unable to Contact Server", Toast.LENGTH_SHORT).show();
					return false;
				}
				((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.medline_share,
						"pmid:" + pmid + " share via:" + appTitle + " format:" + format, activity.getClass().getSimpleName(), null);
				activity.startActivity(intent);
				return false;
			}
		});

		// E.g. pmid 123, format abstract and plain text give the base URL followed by
		// ecittext?ck=<key>&pmid=123&format=abstract&mode=text.
		final String url = mc.getBaseUrl() + "ecittext?ck=" + PropsLoader.getProperties(activity).getCustomerKey()
				+ "&pmid=" + pmid + "&format=" + format + "&mode=" + (isPlainText ? "text" : "html");
		// The network read runs off the UI thread; its result, possibly null, returns through the
		// handler.
		new Thread(new Runnable() {
			public void run() {
				Message msg = new Message();
				msg.obj = PalmHelper.readUrl(null, url);
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * @return false when the file could not be written
	 */
	private boolean putText(String text) {
		if (isIntentString) {
			intent.setType(isPlainText ? "text/plain" : "text/html");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			return true;
		}
		// One cache file per PMID and type, rewritten on every share of that citation, e.g.
		// citation-123.txt.
		File f = new File(activity.getCacheDir(), "citation-" + pmid + (isPlainText ? ".txt" : ".html"));
		try {
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(text.getBytes("UTF-8"));
			fos.close();
		} catch (IOException e) {
			return false;
		}
		// The authority must match a FileProvider declared as the package name plus ".provider",
		// or getUriForFile throws.
		Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", f);
		intent.setType(isPlainText ? "text/plain" : "text/html");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		// Lets the receiving app read the content URI without any access of its own to the cache
		// directory.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return true;
	}
}
