/*
 * Runs the tablet literature screen on a phone by showing one of its two panes at a time. The
 * fragment back stack picks the pane: the left one while the stack is empty, the right one while
 * anything is pushed. A back-stack listener keeps that choice current and ends the screen when the
 * stack empties and there is neither a search container nor a journals list to go back to. The
 * static helpers, which other screens call as well, open the For You feed on launch, show a tips
 * page, sync favorites and notes, and handle results coming back to any literature screen.
 */
package com.quanetix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.medline.MedlSearchContainer;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.utility.PropsLoader;

/**
 * The phone literature screen. It is the tablet split view shown one pane at a time: the search
 * (or journals, or For You) pane while no fragment is pushed, else the pushed results and
 * citations. Its statics serve the tablet activities too.
 */
public class MedlineActivity extends MedlineTabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// the activity's toolbar serves both panes
		View leftToolbar = findViewById(R.id.left_view_fl).findViewById(R.id.toolbar);
		// A layout without a toolbar in the left pane has nothing to hide.
		if (leftToolbar != null) {
			leftToolbar.setVisibility(View.GONE);
		}

		final FragmentManager fm = getSupportFragmentManager();
		fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// a pane without the search or journals has nothing more to show once its list is closed
				if (fm.getBackStackEntryCount() == 0 && msc == null
						&& !getIntent().getBooleanExtra(IntentExtraField.medl_journals.name(), false)) {
					finish();
				}
				// Also runs on a screen that is finishing; it only sets the visibility of the two
				// panes.
				showOnePane();
			}
		});
		// Sets the first pane, since the listener only fires on later changes to the stack.
		showOnePane();
	}

	private void showOnePane() {
		// For example, one pushed results fragment gives a count of 1, so the right pane shows and
		// the left one hides.
		boolean showRight = getSupportFragmentManager().getBackStackEntryCount() > 0;
		findViewById(R.id.left_view_fl).setVisibility(showRight ? View.GONE : View.VISIBLE);
		findViewById(R.id.right_view_rl).setVisibility(showRight ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Records that a child screen returned, for the inherited screen code that reads
		// comingBack.
		comingBack = true;

		// A result handled here is not passed to the superclass.
		if (activityResult(this, msc, data)) {
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Run as a literature or the home screen starts: a tapped "For You" notification
	 * (open_foru_feed) opens the For You feed.
	 */
	public static void startRoutine(Activity activity) {
		PropsLoader props = PropsLoader.getProperties(activity);
		// The flag is cleared before the feed opens, so one notification tap opens the feed only
		// once.
		if (props.getOpenForuFeed()) {
			props.setOpenForuFeed(false, activity);
			MedlineCategory mc = new MedlineCategory(activity);
			UBActivity.openMedlineActivity(activity, mc, null, false, false, null, null, ForuCategory.getFeedUrl(activity, mc));
		}
	}

	/**
	 * Shows the service's tips page tipsName in a dialog.
	 */
	public static void showTipsDialog(Context context, MedlineCategory mc, String title, String tipsName) {
		WebView wv = new WebView(context);
		wv.setWebViewClient(new WebViewClient());
		// The URL is the category's base URL followed by tips/, the page name, and the customer
		// key as the ck parameter.
		wv.loadUrl(mc.getBaseUrl() + "tips/" + tipsName + "?ck=" + PropsLoader.getProperties(context).getCustomerKey());

		new AlertDialog.Builder(context)
				.setTitle(title)
				.setView(wv)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * Syncs favorites and notes with the server; then, when updateForu is set, reloads the For You
	 * profile, whose listeners update the badges.
	 */
	public static void contactServerAndSync(final Activity activity, final boolean updateForu) {
		// -1 means offline: nothing syncs and no handler runs.
		if (UBActivity.getConnectionType(activity) == -1) {
			return;
		}
		// Notes sync with no callback and apart from the favorites sync.
		SyncNotes.getSyncNotes(activity).sync(null, false);
		SyncFavorites.getSyncFavorites(activity).sync(new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (updateForu) {
					final ForuProfile fp = ForuProfile.getInstance(activity);
					fp.getProfileFromWeb(new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message m) {
							// msg.obj is taken to be the profile's JSON string.
							fp.processJSON(activity, (String) m.obj);
							return false;
						}
					}));
				}
				return false;
			}
		}), false);
	}

	/**
	 * Handles a result coming back to a literature screen: the prime tabs are refreshed, and a
	 * go_home result ends here on the home screen or is passed on by finishing.
	 *
	 * @return true when the result was handled
	 */
	public static boolean activityResult(Activity activity, MedlSearchContainer msc, Intent data) {
		if (msc != null) {
			msc.updatePrimeViews();
		}
		if (data != null && data.getStringExtra(IntentExtraField.go_home.name()) != null) {
			// On the home screen a go_home result stops here. Any other activity hands the same
			// data back with RESULT_FIRST_USER and finishes, so each screen below repeats this
			// until home is reached.
			if (!(activity instanceof UBActivity && UBActivity.getIsHomeActivity((UBActivity) activity))) {
				activity.setResult(RESULT_FIRST_USER, data);
				activity.finish();
			}
			return true;
		}
		return false;
	}
}
