/*
 * Holds the category list and two maps keyed by category code: the download progress, and whether
 * the category may be opened. initCatDownloadStates fills both maps and must run for a category
 * before setUpdateProgress records anything for it. onBindViewHolder reads the maps to choose
 * between a progress bar and the icon, and the click listener reads them to block a tap. When
 * progress reaches 100 the category becomes openable, the icon cache is cleared, the list is read
 * again and the done handler is told.
 */
package com.quanetix.android.model;

import android.os.Message;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.utility.BadgePropsLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The tablet home screen's row of categories (favorites, history and notes have their own panel).
 * A tap sends the category to the click handler; a category still downloading shows its progress
 * and is not opened. The done-downloading handler is told when a category finishes.
 */
public class CatsHorizontalAdapter extends RecyclerView.Adapter<CatsHorizontalAdapter.CatHolder> {

	private UBActivity activity;
	private Handler clickHandler;
	private Handler doneDownloadingHandler;
	private ArrayList<Category> cats = new ArrayList<Category>();
	/**
	 * A progress from 0 to 99 means a download is running; a code missing from the map counts as
	 * not downloading.
	 */
	private HashMap<Integer, Integer> catCodeToProgMap = new HashMap<Integer, Integer>();
	/**
	 * A code that is absent counts as clickable; only an entry set to false blocks a tap.
	 */
	private HashMap<Integer, Boolean> catCodeClickableMap = new HashMap<Integer, Boolean>();
	private ContentCategory singleCat = null;

	public CatsHorizontalAdapter(UBActivity activity, Handler clickHandler, Handler doneDownloadingHandler) {
		this.activity = activity;
		this.clickHandler = clickHandler;
		this.doneDownloadingHandler = doneDownloadingHandler;
		CategoryListModel.initCats(true, activity, cats);
	}

	static class CatHolder extends RecyclerView.ViewHolder {
		ImageView iv;
		ProgressBar pb;
		TextView nameTv, badgeTv;

		CatHolder(RelativeLayout rl) {
			super(rl);
			iv = (ImageView) rl.findViewById(R.id.icon_iv);
			pb = (ProgressBar) rl.findViewById(R.id.pb);
			nameTv = (TextView) rl.findViewById(R.id.list_item_text);
			badgeTv = (TextView) rl.findViewById(R.id.badge);
		}
	}

	@Override
	public CatHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new CatHolder((RelativeLayout) activity.getLayoutInflater().inflate(R.layout.cats_horizontal_item_rl, parent, false));
	}

	@Override
	public void onBindViewHolder(final CatHolder holder, int position) {
		final Category cat = cats.get(position);
		holder.nameTv.setText(cat.getName());

		// Categories that are not ContentCategory use code 0 for the map lookups.
		int catCode = (cat instanceof ContentCategory) ? ((ContentCategory) cat).getCatCode() : 0;
		Integer prog = catCodeToProgMap.get(catCode);
		boolean downloading = prog != null && prog >= 0 && prog < 100;
		holder.pb.setVisibility(downloading ? View.VISIBLE : View.GONE);
		// INVISIBLE keeps the icon's space while the progress bar shows.
		holder.iv.setVisibility(downloading ? View.INVISIBLE : View.VISIBLE);
		if (downloading) {
			holder.pb.setProgress(prog);
		} else {
			CatImageCache.getCatImageCache().getCatIcon(activity, cat, holder.iv, false);
		}
		if (cat instanceof ContentCategory) {
			BadgePropsLoader.getProperties(activity).applyBadge(holder.badgeTv, catCode, activity);
		} else {
			holder.badgeTv.setVisibility(View.GONE);
		}

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cat instanceof ContentCategory && !getCatIsClickable(((ContentCategory) cat).getCatCode())) {
					Toast.makeText(activity, "Please wait until downloading completes.", Toast.LENGTH_SHORT).show();
					return;
				}
				if (cat instanceof ContentCategory) {
					// Opening a content category clears its badge both on screen and in the stored
					// badge properties, which are keyed by the code CategoriesDB gives for the
					// category's name.
					holder.badgeTv.setVisibility(View.GONE);
					BadgePropsLoader.getProperties(activity).removeProperty(
							"" + CategoriesDB.getCategoriesDB(activity).getCatCode(cat.getName()), activity);
				}
				Message msg = new Message();
				msg.obj = cat;
				clickHandler.sendMessage(msg);
			}
		});
	}

	@Override
	public int getItemCount() {
		return cats.size();
	}

	private boolean getCatIsClickable(int catCode) {
		return !catCodeClickableMap.containsKey(catCode) || catCodeClickableMap.get(catCode);
	}

	/** Progress of a category's download (from the update service); at 100 it can be opened. */
	public void setUpdateProgress(int catCode, int prog) {
		// Progress for a code that initCatDownloadStates did not put in the map is ignored.
		if (!catCodeToProgMap.containsKey(catCode)) {
			return;
		}
		catCodeToProgMap.put(catCode, prog);
		if (prog == 100) {
			catCodeClickableMap.put(catCode, true);
			// The icon cache is cleared and the categories reread, so the icons load again for the
			// reread list.
			CatImageCache.getCatImageCache().clear();
			refresh();
			if (doneDownloadingHandler != null) {
				doneDownloadingHandler.sendEmptyMessage(0);
			}
		} else {
			// Below 100, a rebind is enough to move the bar.
			notifyDataSetChanged();
		}
	}

	/** Reads the categories again. */
	public void refresh() {
		CategoryListModel.initCats(true, activity, cats);
		notifyDataSetChanged();
	}

	/** Reads each category's download state; true while one still has to download. */
	public boolean initCatDownloadStates(UBActivity activity) {
		ArrayList<ContentCategory> single = new ArrayList<ContentCategory>();
		boolean stillDownloading = CategoryListModel.initCatDownloadStates(activity, catCodeToProgMap, catCodeClickableMap,
				new HashMap<Integer, Integer>(), null, this, cats, single);
		// singleCat is set only when exactly one content category comes back; otherwise it is
		// null.
		singleCat = (single.size() == 1) ? single.get(0) : null;
		return stillDownloading;
	}

	/** The only content category, when there is just one. */
	public ContentCategory getSingleCategory() {
		return singleCat;
	}
}
