/*
 * Watches its adapter through an AdapterDataObserver and moves the observer over whenever
 * setAdapter swaps adapters. checkIfEmpty runs after every change and after setEmptyView, and it
 * does nothing until both the views and an adapter are set. When there are no rows, the scroll
 * view takes the list's place, and inside it the adapter's unfiltered count chooses between the
 * no-favorites view and the filtered-empty view.
 */
package com.quanetix.android.savables;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * The favorites list of FavoritesOnlyFragment. When it has no rows it gives its place to the empty
 * views: one when there are no favorites at all, another when the filter or search leaves none.
 */
public class FavoritesOnlyRecyclerView extends RecyclerView {
	private View emptyScrollView;
	private View emptyView;
	private View filteredEmptyView;

	private final AdapterDataObserver observer = new AdapterDataObserver() {
		@Override
		public void onChanged() {
			checkIfEmpty();
		}

		@Override
		public void onItemRangeInserted(int positionStart, int itemCount) {
			checkIfEmpty();
		}

		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			checkIfEmpty();
		}
	};

	public FavoritesOnlyRecyclerView(Context context) {
		super(context);
	}

	public FavoritesOnlyRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FavoritesOnlyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(Adapter adapter) {
		if (getAdapter() != null) {
			// The old adapter no longer drives this view's empty state once the observer is
			// unregistered from it.
			getAdapter().unregisterAdapterDataObserver(observer);
		}
		super.setAdapter(adapter);
		if (adapter != null) {
			adapter.registerAdapterDataObserver(observer);
		}
		checkIfEmpty();
	}

	/**
	 * @param scrollView holds both empty views
	 * @param emptyView shown when there are no favorites
	 * @param filteredEmptyView shown when there are favorites but none in the list
	 */
	public void setEmptyView(View scrollView, View emptyView, View filteredEmptyView) {
		this.emptyScrollView = scrollView;
		this.emptyView = emptyView;
		this.filteredEmptyView = filteredEmptyView;
		checkIfEmpty();
	}

	private void checkIfEmpty() {
		if (emptyScrollView == null || getAdapter() == null) {
			return;
		}
		boolean empty = getAdapter().getItemCount() == 0;
		// The adapter must be a FavoritesOnlyAdapter; any other adapter fails this cast.
		boolean noFavorites = ((FavoritesOnlyAdapter) getAdapter()).getUnfilteredItemCount() == 0;
		emptyScrollView.setVisibility(empty ? View.VISIBLE : View.GONE);
		// For example, 5 favorites filtered down to 0 rows shows the scroll view and
		// filteredEmptyView and hides emptyView and the list.
		emptyView.setVisibility(noFavorites ? View.VISIBLE : View.GONE);
		filteredEmptyView.setVisibility(noFavorites ? View.GONE : View.VISIBLE);
		setVisibility(empty ? View.GONE : View.VISIBLE);
	}
}
