/*
 * Feeds a ListView with ResolveInfo entries, loading each icon and label through the given
 * PackageManager; the list passed in is used as is, so its order is the display order.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the apps a citation can be shared with: each row shows the app's icon and label.
 */
public class ResolvePackageInfoAdapter extends BaseAdapter {
	private Activity activity;
	private ListView listView;
	private ArrayList<ResolveInfo> items;
	private PackageManager pm;

	public ResolvePackageInfoAdapter(Activity activity, ListView listView, ArrayList<ResolveInfo> items, PackageManager pm) {
		this.activity = activity;
		this.listView = listView;
		this.items = items;
		this.pm = pm;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the row id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused; a new one is inflated against the list for its layout params
		// but not attached, since the ListView attaches it itself.
		View v = (convertView != null) ? convertView
				: activity.getLayoutInflater().inflate(android.R.layout.activity_list_item, listView, false);
		ResolveInfo ri = items.get(position);
		((ImageView) v.findViewById(android.R.id.icon)).setImageDrawable(ri.loadIcon(pm));
		((TextView) v.findViewById(android.R.id.text1)).setText(ri.loadLabel(pm));
		return v;
	}
}
