/*
 * Builds a white ListView of a Journal's article titles. displayTOC asks for articles "1", "2",
 * ... until one fails to load, and keeps the loaded records in order. A tap wraps the article's
 * HTML as a base64 data URL in a WebRecord, which goes to the handler.
 */
package com.quanetix.android.view;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.record.Journal;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.WebRecord;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * A journal's table of contents: the titles of its articles (toc 1, 2, ... while they load). A
 * tap hands the handler the article's page as a WebRecord in msg.obj.
 */
public class JournalTOCView {

	private UBActivity activity;
	private ListView tocLV;

	public JournalTOCView(UBActivity activity) {
		this.activity = activity;
		tocLV = new ListView(activity);
		tocLV.setBackgroundColor(Color.WHITE);
	}

	public ListView getListView() {
		return tocLV;
	}

	public void displayTOC(LayoutInflater inflater, final Handler handler, final Journal journal) {
		final ArrayList<Record> articles = new ArrayList<Record>();
		ArrayList<String> titles = new ArrayList<String>();
		// No upper bound: the loop stops only at the first article that doesn't load. If 1 to 3
		// load and 4 doesn't, there are three rows, and nothing after 4 is tried.
		for (int toc = 1; ; toc++) {
			Record article = journal.getArticle(String.valueOf(toc));
			if (article.processHTML(activity) != Record.LoadResult.load_success)
				break;
			articles.add(article);
			titles.add(article.getTitle(activity));
		}

		// titles and articles are filled in step, so list position i is articles.get(i).
		tocLV.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, titles));
		tocLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Record article = articles.get(position);
				// the article's page goes into the record view as a web page of its own
				String page = Base64.encodeToString(article.getHTML().getBytes(Charset.forName(Record.ENCODING)), Base64.NO_WRAP);
				// what 0; obj is the WebRecord titled like the row.
				Message m = new Message();
				m.obj = new WebRecord("data:text/html;charset=utf-8;base64," + page,
						(ContentCategory) journal.getCategory(activity), article.getTitle(activity));
				handler.sendMessage(m);
			}
		});
	}
}
