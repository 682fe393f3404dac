/*
 * Inflates the deck-info layout and fills it from a Deck, or shows the no-deck text and hides the
 * reset button when deck is null. The reset listener clears the deck's card box and reads the new
 * progress from a card-box database it opens and closes. It then shows that progress and sends an
 * empty message to the handler so the owner can refresh.
 */
package com.quanetix.android.view;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.itemizedcontent.CardBox;
import com.quanetix.android.itemizedcontent.Deck;

/**
 * The details of a deck: name, description, creator, date, number of cards and progress, with a
 * button that resets the deck's card box. After a reset an empty message goes to the handler.
 */
public class GraspDeckInfoView extends FrameLayout {

	public GraspDeckInfoView(final UBActivity activity, GraspCategory category, final Deck deck, final Handler handler) {
		super(activity);

		LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.grasp_deck_info_ll, null);
		final TextView progressTV = (TextView) ll.findViewById(R.id.grasp_deck_info_progress_tv);
		Button resetB = (Button) ll.findViewById(R.id.grasp_deck_info_reset_b);
		if (deck == null) {
			// With no deck, the name, description and details views keep their inflated text.
			progressTV.setText(R.string.grasp_no_deck);
			resetB.setVisibility(View.GONE);
		} else {
			((TextView) ll.findViewById(R.id.grasp_deck_info_name_tv)).setText(deck.getName());
			((TextView) ll.findViewById(R.id.grasp_deck_info_description_tv)).setText(deck.getDescription());
			((TextView) ll.findViewById(R.id.grasp_deck_info_details_tv)).setText(activity.getString(
					R.string.grasp_deck_details, deck.getNumFlashCards(), deck.getCreator(), deck.getDate()));
			// The progress gets "%" appended before going into the format, e.g. 42 gives "42%".
			progressTV.setText(activity.getString(R.string.grasp_deck_progress, deck.getProgress() + "%"));
			resetB.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CardBox cb = CardBox.getInstance(activity);
					// Reset comes first, so the progress read below is the emptied box's.
					cb.resetCardbox(deck.getID());
					SQLiteDatabase db = CardBox.getDB(activity);
					// The database is opened per click and closed in finally, even when
					// getProgress throws.
					try {
						progressTV.setText(activity.getString(R.string.grasp_deck_progress, cb.getProgress(db, deck.getID(), "###.#") + "%"));
					} finally {
						db.close();
					}
					// Sent with what 0, after the progress text is updated.
					handler.sendEmptyMessage(0);
				}
			});
		}

		// Full width; height of its content.
		this.addView(ll, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}
}
