/*
 * Hosts an in-app web view for a page passed in the intent. The up button closes the activity. For
 * journal categories, it returns a result that asks the caller to refresh its journal list.
 */
package com.quanetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.quanetix.android.category.Category;
import com.quanetix.android.category.JournalCategory;
import com.quanetix.android.view.InAppWebView;

/**
 * Shows the web page in the url extra inside the app, titled with the category extra. When it is
 * a journals category's page (adding or removing journals), the caller is told to reload the
 * journals on return (update_journals_from_web).
 */
public class WebActivity extends UBActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// With no extras at all, the activity shows nothing and keeps its default title and action
		// bar.
		if (extras == null)
			return;

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Category category = (Category) extras.get(IntentExtraField.category.name());
		if (category != null)
			getSupportActionBar().setTitle(category.getName());

		String url = extras.getString(IntentExtraField.url.name());
		if (url != null)
			setContentView(new InAppWebView(this, url).getView());

		// The result is set in onCreate, so it is returned however the user leaves: the up button,
		// the back key, or the page itself. The caller sees RESULT_OK with the flag even if the
		// page was never changed.
		if (category instanceof JournalCategory) {
			Intent data = new Intent();
			data.putExtra(IntentExtraField.update_journals_from_web.name(), true);
			setResult(RESULT_OK, data);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up finishes this activity instead of navigating to a parent. This returns to whoever
		// started it and keeps any result set above.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
