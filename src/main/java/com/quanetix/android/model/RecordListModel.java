/*
 * Holds records for a list view, keeping display order as a linked list of URLs and the records
 * themselves in a map keyed by those URLs. getCount, getItem and getView all go through the URL
 * list, and addRecord, remove, removeAt and removeAll change both collections together so they
 * stay in step. setRecs from a RecordDB replaces all content, while setRecs from a parcelable list
 * appends to it. The row at curSelectedItem is drawn highlighted.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class RecordListModel extends ListModel {
	/**
	 * Keyed by URL, so two records with the same URL share one map entry, and the later put
	 * replaces the earlier record.
	 */
	private HashMap<String, Record> recs = new HashMap<String, Record>();
	private LinkedList<String> urls = new LinkedList<String>();
	private Activity activity = null;
	/**
	 * -1 means no row is highlighted; subclasses may read or change it directly.
	 */
	protected int curSelectedItem = -1;

	public RecordListModel(Activity a) {
		activity = a;
	}

	public void setRecs(RecordDB r) {
		ArrayList<Record> recs = r.getAllRecords(activity, null);
		urls.clear();
		this.recs.clear();
		for (Iterator i = recs.iterator(); i.hasNext();) {
			Record rec = (Record)i.next();
			String url = rec.getUrl();
			urls.add(url);
			this.recs.put(url,rec);
		}
	}
	
	/**
	 * Appends without clearing first, and each element must be a Record or the cast throws
	 * ClassCastException.
	 */
	public void setRecs(ArrayList<Parcelable> recs) {
		for (Iterator i = recs.iterator(); i.hasNext();) {
         Record rec = (Record)i.next();
			String url = rec.getUrl();
			urls.add(url);
			this.recs.put(url,rec);
		}		
	}
	
	public int getCount() {
		return urls.size();
	}

	/**
	 * A position out of range makes the list lookup throw; the exception is logged and null is
	 * returned.
	 */
	public Object getItem(int position) {
		Object r = null;
		try {
			r = recs.get(urls.get(position));
		} catch (Exception e) {
			Log.i("ub", "RecordListModel:getItem() exception: " + e.toString());
		}
		return r;
	}

	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		Record rec = (Record)getItem(position);
		RelativeLayout rl = null;
		ImageView iv;
		TextView tv;
		
		rl = getRelativeLayout(activity, convertView, R.layout.record_list_item_rl );

		iv = (ImageView)rl.findViewById(R.id.record_list_item_iv);
		tv = (TextView)rl.findViewById(R.id.record_list_item_tv);
		RelativeLayout rll = (RelativeLayout)rl.findViewById(R.id.record_list_item_rl);

      // The selected row gets the selected gradient and white text; every other row gets the
      // normal gradient and black text.
      rll.setBackgroundResource( (position == curSelectedItem)?R.drawable.list_selector_selected_grad:R.drawable.list_selector_normal_grad );
      tv.setTextColor( (position==curSelectedItem)?Color.WHITE:Color.BLACK );

		CatImageCache cic = CatImageCache.getCatImageCache();
		cic.getCatIcon(activity, rec.getCategory(activity), iv, false);		
		tv.setText(rec.getTitle(activity));
		
		return rl;
	}
	
	public void setCurSelectedItem(int index) {
     curSelectedItem = index;
   }
  
	/**
	 * Duplicates are found with isSameAs, not by URL, by scanning every stored record, so each add
	 * costs time linear in the list size.
	 */
	public boolean addRecord(Record r) {
		if (r == null) return false;
		
		Iterator<String>iter = urls.iterator();
		while (iter.hasNext()) {
			String url = iter.next();
			Record rec = recs.get(url);
			if (rec.isSameAs(r) == true) {
				return false;
			}
		}
		String url = r.getUrl();
		urls.add(url);
		recs.put(url, r);
		return true;
	}
	
   /**
    * Returns right after removing from urls, so the for-each iterator is never advanced over a
    * changed list, which would otherwise throw ConcurrentModificationException.
    */
   public boolean remove(Record r) {
    	int loc = 0;
		for (String url : urls) {
			Record tmp = recs.get(url);
			if (r.isSameAs(tmp) == true) {
				String url2 = urls.remove(loc);
				recs.remove(url2);
				return true;
			}
			loc++;
		}
		return false;
   }
	
	/**
	 * Returns false instead of throwing when location is out of range; both collections are then
	 * left unchanged.
	 */
	protected boolean removeAt(int location) {
		try {
			String url = urls.remove(location);
			recs.remove(url);
		} catch (IndexOutOfBoundsException e) {
			return false;
		}
		return true;
	}
		
	protected void removeAll() {
		urls.clear();
		recs.clear();
	}

	public Context getContext() {
		return activity;
	}
	
	public void printRecs() {
		Iterator<String> iterator = urls.iterator();
		while (iterator.hasNext() == true) {
			String url = iterator.next();
			Record rec = recs.get(url);
			Log.i("jjj","rec: " + rec.getTitle(activity) + ", " + rec.getTime());
		}
	}
}
