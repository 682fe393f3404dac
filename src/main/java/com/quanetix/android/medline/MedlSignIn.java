/*
 * Sets up the sign-in screen inside the view group given at construction: setup fills a pager with
 * one Slide per entry of Slide.TEXTS and places a CentralsSignIn view, which receives the
 * signed-in handler, in the sign-in frame.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanetix.android.CentralsSignIn;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

/**
 * The literature app's sign-in screen: a slideshow of what the app offers above the account
 * buttons, which sign in through CentralsSignIn.
 */
public class MedlSignIn {
	private ViewGroup vg;

	public MedlSignIn(ViewGroup vg) {
		this.vg = vg;
	}

	/**
	 * @param onSignedIn receives an empty message once the customer key is stored
	 */
	public void setup(Activity activity, FragmentManager fm, Handler onSignedIn) {
		ViewPager vp = (ViewPager) vg.findViewById(R.id.slides_vp);
		vp.setAdapter(new FragmentPagerAdapter(fm) {
			@Override
			public Fragment getItem(int position) {
				return Slide.newInstance(position);
			}

			@Override
			public int getCount() {
				return Slide.TEXTS.length;
			}
		});

		ViewGroup signInFL = (ViewGroup) vg.findViewById(R.id.sign_in_fl);
		// The activity must be a UBActivity, since it is cast for CentralsSignIn; any other
		// activity throws ClassCastException here.
		signInFL.addView(new CentralsSignIn((UBActivity) activity, onSignedIn));
	}

	/**
	 * Static and public with a no-argument constructor so the fragment manager can recreate it;
	 * the page index travels in its arguments rather than a field, so it survives that recreation.
	 */
	public static class Slide extends Fragment {
		static final int[] TEXTS = { R.string.medl_slide_search, R.string.medl_slide_foru, R.string.medl_slide_journals };

		static Slide newInstance(int position) {
			Slide s = new Slide();
			Bundle b = new Bundle();
			b.putInt("position", position);
			s.setArguments(b);
			return s;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			TextView tv = (TextView) inflater.inflate(R.layout.medl_sign_in_slide_tv, container, false);
			// The position indexes TEXTS and must stay below TEXTS.length, which getCount ensures.
			tv.setText(TEXTS[getArguments().getInt("position")]);
			return tv;
		}
	}
}
