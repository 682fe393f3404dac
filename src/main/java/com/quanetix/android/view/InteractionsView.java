package com.quanetix.android.view;

import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.model.DrugsListModel;
import com.quanetix.android.model.IndexListModel;
import com.quanetix.android.utility.CatIconTouchListener;

/**
 * Container for entire interactions view.
 */
@SuppressWarnings("rawtypes")
public class InteractionsView extends ViewFlipper {

	private UBActivity activity;
	private String catName = "";
	boolean showingDrugsView = true;
	private RelativeLayout drugsView, interactionsView;
	private DrugsListModel drugsListModel;
	private EditText curJumpToET = null;
	private static boolean interactionFoundMessageShown = false;
	private int previousNumInts;
	private TransitionDrawable headerFlash;
	private ListView drugListView;

	/**
	 * Constructor for new view.
	 * 
	 * @param activity  Immediate parent activity.
	 * @param category  The category to use for the drugs list model.
	 * @param ie_handler  Handler for selecting index entries (drugs or interactions).
	 * @param buttonOCL  Not used.
	 * @param goHomeHandler  Handler to go to top-level category list.
	 */
	public InteractionsView(final UBActivity activity, final DrugInteractionsCategory category,
			final Handler ie_handler, final View.OnClickListener buttonOCL, Handler goHomeHandler) {
		super(activity);
		this.activity = activity;
		catName = category.getName();

		drugsView = (RelativeLayout) activity.getLayoutInflater().inflate(
				R.layout.drugs_list_group, null);
		interactionsView = (RelativeLayout) activity.getLayoutInflater().
				inflate(R.layout.interactions_view_group, null);
		headerFlash = null;

		drugListView = (ListView) drugsView.findViewById(R.id.drugs_list_view);
		drugsListModel = new DrugsListModel(activity, category);
		final IndexListModel indexListModel = new IndexListModel(activity, category, true);
		drugListView.setAdapter(indexListModel);

		drugListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
				IndexEntry ie = (IndexEntry) indexListModel.getItem(pos);
				// The list position is stored on the entry so removing the drug later can uncheck
				// the matching row.
				ie.setIndexPosition(pos);
				// Tapping a drug toggles it: a selected drug is removed, otherwise it is added.
				drugsListModel.addOrRemoveDrug(ie);
				updateShowInteractionsButton();
				indexListModel.notifyDataSetChanged();
				if (curJumpToET != null)
					curJumpToET.setText("");
			}
		});
		drugListView.setDivider(getResources().getDrawable(R.drawable.list_divider));
		drugListView.setDividerHeight(1);
		drugListView.requestFocus();
		// Multiple choice mode keeps one checked state per selected drug row.
		drugListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		ListView interactionsLV = (ListView) interactionsView.findViewById(R.id.interactions_list_view);
		Button showInteractionsButton = (Button) drugsView.findViewById(R.id.interaction_show_button);
		showInteractionsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setUpAnimations(InteractionsView.this.activity);
				InteractionsView.this.showNext();
				showingDrugsView = false;
			}
		});

		curJumpToET = (EditText) drugsView.findViewById(R.id.jump_to_edit_text);
		curJumpToET.setVisibility(View.VISIBLE);
		curJumpToET.addTextChangedListener(new TextWatcher() {
			private String formerJumpToText = "";
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
				formerJumpToText = s.toString();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				String nt = s.toString();
				if (nt.length() <= 0)
					return;
				int idx = indexListModel.findEntry(nt);
				// A non-matching jump-to string is replaced with its previous value and the cursor
				// moved to its end, so only matching prefixes remain.
				if (idx < 0) {
					curJumpToET.setText(formerJumpToText);
					curJumpToET.setSelection(curJumpToET.getText().length());
				} else if (drugListView != null)
					drugListView.setSelection(idx);
			}
		});

		interactionsLV.setAdapter(drugsListModel);
		interactionsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
				// Rows that are drugs are removed on tap; interaction rows send their URL to the
				// entry handler to open the article.
				if (!((IndexEntry) drugsListModel.getItem(pos)).getIsInteraction()) {
					IndexEntry ie = (IndexEntry) drugsListModel.getItem(pos);
					// Unchecking uses the position saved when the drug was added, so it must still
					// match the drug list order.
					drugListView.setItemChecked(ie.getIndexPosition(), false);
					drugsListModel.removeDrug(pos);
					drugsListModel.notifyDataSetInvalidated();
					int[] positionsArray = new int[drugsListModel.getNumDrugs()];
					for (int i = 0; i < positionsArray.length; i++)
						positionsArray[i] = drugsListModel.getDrug(i).getIndexPosition();
					updateShowInteractionsButton();
				} else {
					IndexEntry ie = (IndexEntry) drugsListModel.getItem(pos);
					Message msg = new Message();
					msg.obj = ie.getUrl();
					ie_handler.sendMessage(msg);
				}
			}
		});

		((TextView) interactionsView.findViewById(R.id.index_title_text))
				.setText(category.getName());

		// Put the category icon in both the drugs (category list) and the
		// interactions views.
		final CatImageCache catIcons = CatImageCache.getCatImageCache();
		final ImageView catIV1 = (ImageView) drugsView.findViewById(R.id.category_iv);
		catIV1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// In non-tab mode the icon sends message 0 to the home handler, if one was given;
				// tab mode replaces this listener with one that finishes the activity.
				if (goHomeHandler != null)
					goHomeHandler.sendEmptyMessage(0);
			}
		});
		if (UBActivity.getTabMode()) {
			catIV1.setImageResource(R.drawable.back_button_states);
			catIV1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					InteractionsView.this.activity.finish();
				}
			});
		} else {
			catIcons.getCatIconFromName(activity, category.getName(), catIV1, false);
			catIV1.setOnTouchListener(new CatIconTouchListener());
		}
		// Provide call-back to switch visiblity between the category (drugs)
		// list and the interactions list.
		final ImageView catIV2 = (ImageView) interactionsView.findViewById(R.id.category_iv);
		if (UBActivity.getTabMode())
			catIV2.setImageResource(R.drawable.back_button_states);
		else {
			catIcons.getCatIconFromName(activity, category.getName(), catIV2, false);
			catIV2.setOnTouchListener(new CatIconTouchListener());
		}
		catIV2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InteractionsView.this.goBack();
			}
		});

		// The drugs view is added first so it is child 0 and shows at start, matching
		// showingDrugsView = true.
		addView(drugsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		addView(interactionsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		updateShowInteractionsButton();
	}

	/*
	 * Set up slide transition animations for the view.
	 */
	private void setUpAnimations(Context context) {
		// Direction comes from the page showing before the flip, so this must run before
		// showingDrugsView is changed.
		if (showingDrugsView) {
			setInAnimation(AnimationUtils.loadAnimation(context, R.anim.slideleftin));
			setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.slideleftout));
		} else {
			setInAnimation(AnimationUtils.loadAnimation(context, R.anim.sliderightin));
			setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.sliderightout));
		}
	}

	/*
	 * Update the number of interactions and enablement of the "Show Interactions" button
	 * on the view containing the overall category presentation (which is sort of like a
	 * table-of-contents view).
	 */
	private void updateShowInteractionsButton() {
		final int numInteractions = drugsListModel.getNumInteractions();
		// This looks the button up in the whole flipper; the constructor calls it only after both
		// pages are added.
		Button showInteractionsButton =
				(Button) InteractionsView.this.findViewById(R.id.interaction_show_button);

		if (numInteractions == 0)
			showInteractionsButton.setText(R.string.nointeractions);
		else
			showInteractionsButton.setText(
					numInteractions == 1
							? "1 " + activity.getString(R.string.interaction)
							: numInteractions + " " + activity.getString(R.string.interactions));

		// The button is enabled whenever at least one drug is chosen, even with no interactions.
		showInteractionsButton.setEnabled(drugsListModel.getNumDrugs() > 0);
		if (numInteractions > 0) {
			// The flag is static, so the toast shows once across all instances until the
			// interaction count falls to zero.
			if (!interactionFoundMessageShown) {
				interactionFoundMessageShown = true;
				Toast.makeText(
						activity,
						numInteractions == 1 ? "An interaction has been found."
								: "Interactions have been found.",
						Toast.LENGTH_LONG).show();
			}
			// Present a drop/flash on the Drugs Chosen strip in the
			// "Select Drugs" view whenever the number of interactions
			// increases with the addition of another drug. The
			// TransitionDrawable is created once, on first use.
			if (numInteractions > previousNumInts) {
				if (headerFlash == null) {
					RelativeLayout rl = (RelativeLayout)
							drugsView.findViewById(R.id.drugs_list_button_layout);
					// The first flash replaces the strip background with the transition drawable
					// and keeps it for later calls.
					rl.setBackgroundResource(R.drawable.interactions_flash);
					headerFlash = (TransitionDrawable) rl.getBackground();
				}
				// The transition runs for 500 milliseconds.
				headerFlash.startTransition(500);
			}
			previousNumInts = numInteractions;
		} else {
			interactionFoundMessageShown = false;
			previousNumInts = 0;
		}
	}

	/**
	 * Enable or disable the flipper view.
	 * Overridden for the purposes of updating the "Show Interactions" button
	 * on the "Select Drugs" view when the flipper is re-enabled.
	 * 
	 * @param isEnabled  True if the flipper is enabled.
	 */
	@Override
	public void setEnabled(boolean isEnabled) {
		super.setEnabled(isEnabled);
		// Only re-enabling refreshes the button; disabling leaves it as is.
		if (isEnabled)
			updateShowInteractionsButton();
	}

	/**
	 * Update the category presented in the drugs view.
	 * 
	 * @param category  New category parameter.
	 */
	public void update(DrugInteractionsCategory category) {
		if (catName.equals(category.getName()))
			return;
		catName = category.getName();
		// After a category change the interactions page is removed and added back behind the
		// drugs page, which is shown.
		while (getChildCount() > 1)
			removeViewAt(1);
		addView(interactionsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		showingDrugsView = true;
		drugsListModel = new DrugsListModel(activity, category);
		((ListView) interactionsView.findViewById(R.id.interactions_list_view))
				.setAdapter(drugsListModel);
		drugListView.clearChoices();
		updateShowInteractionsButton();
		updateCatIcon();
	}

	/**
	 * Show or hide the category icon depending on tab mode and orientation.
	 */
	public void updateCatIcon() {
		ImageView catIV = (ImageView) findViewById(R.id.category_iv);
		// The icon shows in tab mode or landscape and is hidden in portrait phone layout.
		if (activity.getTabMode() || UBActivity.isLandscape(activity))
			catIV.setVisibility(ImageView.VISIBLE);
		else
			catIV.setVisibility(ImageView.GONE);
	}

	/**
	 * If the interactions list is showing, then it can go back (to the drug list).
	 * 
	 * @return  True if the interactions list is showing, else false.
	 */
	public boolean canGoBack() {
		return !showingDrugsView;
	}

	/**
	 * If the interactions list is showing, go back to the drug list.
	 */
	public void goBack() {
		if (!showingDrugsView) {
			setUpAnimations(activity);
			showPrevious();
			showingDrugsView = true;
		}
	}

	/**
	 * Get the "jump to" edit text in the drugs view.
	 * 
	 * @return  The "jump to" edit text in the drugs view.
	 */
	public EditText getCurJumpToEditText() {
		return curJumpToET;
	}

}
