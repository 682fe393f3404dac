/*
 * Extends the tablet screen with a sign-in gate and bottom tabs. With no stored customer key,
 * onCreate shows a sign-in slideshow, and completing sign-in reopens the medline activity. With a
 * key, it syncs and builds the split view in prime mode, either after the splash duration or on
 * the next message. Bottom-tab messages replace the For You feed and toggle the info menu item.
 */
package com.quanetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.MedlResultsFrag;
import com.quanetix.android.medline.MedlSearchContainer;
import com.quanetix.android.medline.MedlSignIn;
import com.quanetix.android.utility.PropsLoader;

public class MedlineTabPrimeActivity extends MedlineTabActivity {

	private static final String FORU_FRAG_TAG = "FORU_FRAG_TAG";
	private boolean hideInfoButton = false;
	/**
	 * msg.what is a PrimeTab ordinal. Any earlier For You feed is removed first, and a new one is
	 * pushed under the fixed tag only for the foru tab, so only one feed is present at a time.
	 */
	private Handler bottomTabButtonHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			android.support.v4.app.FragmentManager supMgr = getSupportFragmentManager();
			Fragment f = supMgr.findFragmentByTag(FORU_FRAG_TAG);
			if (f != null) {
				try {
					supMgr.beginTransaction().remove(f).commit();
				} catch (IllegalStateException ise) {
					Log.e("jjj", "bottomTabButtonHandler in medline tab Prime activity: " + ise.toString());
				}
			}

			if (msg.what == MedlSearchContainer.PrimeTab.foru.ordinal()) {
				String feedUrl = ForuCategory.getFeedUrl(MedlineTabPrimeActivity.this, mc);
				pushResultsFrag(null, feedUrl, "For You", MedlResultsFrag.CitListType.foru_feed.ordinal(), FORU_FRAG_TAG);
			}

			// The info button shows only on the search tab, and invalidateOptionsMenu makes
			// onCreateOptionsMenu apply that.
			hideInfoButton = msg.what != MedlSearchContainer.PrimeTab.search.ordinal();
			invalidateOptionsMenu();

			return false;
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PropsLoader props = PropsLoader.getProperties(this);

		final String customerKey = props.getCustomerKey();
		// A null or empty customer key means the sign-in slideshow is shown instead of the split
		// view.
		if (null == customerKey || customerKey.length() == 0) {
			ViewGroup ll = (ViewGroup) getLayoutInflater().inflate(R.layout.prime_sign_in_slideshow_tablet_ll, null);
			setContentView(ll);

			Toolbar tb = (Toolbar)findViewById(R.id.toolbar);
			setSupportActionBar(tb);

			MedlSignIn msi = new MedlSignIn(ll);
			Handler h = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					finish();
					// After sign-in, this screen closes and the medline activity opens with a new
					// category.
					openMedlineActivity(MedlineTabPrimeActivity.this, new MedlineCategory(MedlineTabPrimeActivity.this), null);

					return false;
				}
			});
			msi.setup(this, getSupportFragmentManager(), h);

			hideInfoButton = true;

		} else {
			hideInfoButton = false;
			MedlineActivity.contactServerAndSync(this, true);

			// Deferred through a Handler so that the split view is built after the splash when
			// this is the home activity, and on the next message otherwise.
			Handler h = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					setContentView(R.layout.medl_tablet_prime_split_view_ll);
					MedlineTabPrimeActivity.this.initMedlTabActivity(true);

					// msc is created inside initMedlTabActivity, so the tab handler can only be
					// attached after that call, and is not attached when no search container was
					// built.
					if (msc != null)
						msc.setBottomTabButtonHandler(bottomTabButtonHandler);

					return false;
				}
			});

			boolean isHome = UBActivity.getIsHomeActivity(this);
			if (isHome) {
				splashScreen.setContent();
				h.sendEmptyMessageDelayed(0, splashScreen.getDuration());
			} else {
				h.sendEmptyMessage(0);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem mi = menu.findItem(R.id.action_info);
		// super.onCreateOptionsMenu inflates medl_menu, which provides action_info here.
		mi.setVisible(!hideInfoButton);

		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		comingBack = true;

		// When MedlineActivity.activityResult reports the result as handled, the base class's
		// handling is skipped.
		if (MedlineActivity.activityResult(this, msc, data)) {
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
