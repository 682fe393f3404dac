/*
 * Hosts the phone favorites list fragment and, on demand, a filter fragment added over it on the
 * back stack. It keeps the current filter type and tag so that a reopened filter list starts on
 * them; the first type is the sticky filter stored in PropsLoader. Filter choices and searches go
 * to the list fragment, found by its tag. Taps open the item through
 * FavoritesActivity.openFavMedRecord, and long presses confirm the removal through
 * FavoritesActivity's dialog handler.
 */
package com.quanetix.android;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.savables.FavoritesFilterRecyclerAdapter;
import com.quanetix.android.savables.FavoritesOnlyAdapter;
import com.quanetix.android.savables.FavoritesOnlyFilterFragment;
import com.quanetix.android.savables.FavoritesOnlyFragment;
import com.quanetix.android.utility.PropsLoader;

/**
 * The phone Favorites screen: the list (FavoritesOnlyFragment) with its search box, and over it,
 * when the filter button is pressed, the filter choices (FavoritesOnlyFilterFragment).
 */
public class FavoritesOnlyActivity extends UBActivity
		implements FavoritesOnlyFragment.FavoritesOnlyFragmentListener, FavoritesOnlyAdapter.OnFavoriteItemClickListener {
	/**
	 * Tags by which the fragments are found again, also after the activity is re-created.
	 */
	private static final String LIST_FRAGMENT_TAG = "FAVORITES_ONLY_FRAGMENT";
	private static final String FILTER_FRAGMENT_TAG = "FAVORITES_ONLY_FILTER_FRAGMENT";

	private FavoritesFilterRecyclerAdapter.FilterType filterType;
	/**
	 * Empty means no tag; handleFilterSelection sets it and onSearched clears it.
	 */
	private String filterTag = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!UBActivity.getTabMode()) { // if phone
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		getSupportActionBar().setTitle(R.string.favorites);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.favorites_only_activity);
		filterType = PropsLoader.getProperties(this).getFavoritesStickyFilter();
		// After a re-creation the fragment manager restores the list fragment itself, so adding it
		// again would stack a second list.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.favorites_only_container, FavoritesOnlyFragment.newInstance(), LIST_FRAGMENT_TAG)
					.commit();
		}
	}

	private FavoritesOnlyFragment getListFragment() {
		// Null until the add transaction from onCreate has been carried out.
		return (FavoritesOnlyFragment) getSupportFragmentManager().findFragmentByTag(LIST_FRAGMENT_TAG);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up acts as Back, so an open filter list closes first, before the screen does.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Which filter choices the favorites offer, from the kind of app this is.
	 */
	public UBActivity.ApplicationType getApplicationType() {
		if (UBActivity.isMedlApp(this)) {
			return UBActivity.ApplicationType.PRIME_STANDALONE;
		} else if (UBActivity.isSingleChannel(this)) {
			return UBActivity.ApplicationType.SINGLE_CHANNEL;
		} else if (new MedlineCategory(this).getMedlineEnabled()) {
			return UBActivity.ApplicationType.MULTI_CHANNEL_PRIME;
		}
		return UBActivity.ApplicationType.MULTI_CHANNEL_NO_PRIME;
	}

	/**
	 * A filter chosen in the filter list: the list shows it and the filter list closes.
	 */
	public void handleFilterSelection(FavoritesFilterRecyclerAdapter.FilterType filterType, String tag) {
		this.filterType = filterType;
		this.filterTag = tag;
		getListFragment().setFilterType(filterType, tag);
		// Pops the filter fragment added by onFilterClick, which returns the screen to the list.
		getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onSearched(String searchString) {
		getListFragment().setSearchString(searchString);
		// a search shows all favorites by date
		filterType = FavoritesFilterRecyclerAdapter.FilterType.ALL_DATE;
		filterTag = "";
	}

	@Override
	public void onFilterClick() {
		getSupportFragmentManager().beginTransaction()
				.add(R.id.favorites_only_container, FavoritesOnlyFilterFragment.newInstance(filterType, filterTag), FILTER_FRAGMENT_TAG)
				.addToBackStack(null)
				.commit();
	}

	@Override
	public void onFavoriteItemClick(FavMedRecord favMedRecord) {
		FavoritesActivity.openFavMedRecord(this, favMedRecord);
	}

	/**
	 * A long press asks to remove the favorite, then reloads the list.
	 */
	@Override
	public void onFavoriteLongClick(FavMedRecord favMedRecord) {
		Message msg = new Message();
		msg.obj = favMedRecord;
		// fahfv is null, so nothing reloads inside the helper. The handler given here removes the
		// favorite and updates the list itself, and its true return ends the handling. sendMessage
		// queues the message, so the dialog shows once the main thread handles it.
		FavoritesActivity.getFavPopupDialogHandler(this, null, new Handler(new Handler.Callback() {
			public boolean handleMessage(Message m) {
				FavoritesDB.getInstance(FavoritesOnlyActivity.this).removeRecord((FavMedRecord) m.obj);
				getListFragment().update();
				return true;
			}
		})).sendMessage(msg);
	}
}
