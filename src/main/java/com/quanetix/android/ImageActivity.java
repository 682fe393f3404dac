/*
 * Displays one image in a zoomable WebView, described by a string array in the extras. Element 1
 * is parsed as the resource bundle id, and that bundle builds the image from elements 0, 1 and 2.
 * An HTML error page is loaded when no image is returned. The options menu reuses the main menu
 * with search hidden.
 */
package com.quanetix.android;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import com.quanetix.android.images.ContentImage;
import com.quanetix.android.resource.ResourceBundle;

public class ImageActivity extends UBActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!UBActivity.getTabMode())	// Always lock orientation for phone activities
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(getTabMode() ? R.layout.image_view_ll_tab : R.layout.image_view_ll);
		Bundle extras = getIntent().getExtras();
		// The code expects non-null extras and an array of at least three entries.
		String[] imgLinkInfo = extras.getStringArray(IntentExtraField.image_link_info.name());
    	StringBuilder errMsg = new StringBuilder();
		int rbId;
		try {
			// For example, "12" selects bundle 12. A non-numeric value logs every element in
			// brackets, for example "[a][x][b]", and returns with the WebView left empty.
			rbId = Integer.parseInt(imgLinkInfo[1]);
		} catch(NumberFormatException e) {
			String s = "";
			for (String info : imgLinkInfo) s += "[" + info + "]";
	    	Log.e("ub", "ImageActivity: could not display image: " + s);
			return;
		}
		ContentImage image = ResourceBundle.getResourceBundle(this, rbId).createImage(this, imgLinkInfo[0], imgLinkInfo[1], imgLinkInfo[2], errMsg);
		WebView wv = (WebView) findViewById(R.id.wv);
		wv.getSettings().setBuiltInZoomControls(true);
		// Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
		wv.getSettings().setDisplayZoomControls(false);
		if (image == null)
			wv.loadDataWithBaseURL("img:notfound", ResourceBundle.getImageErrorMessage(imgLinkInfo, errMsg), "text/html", "utf-8", null);
		else {
			String imageFileName = image.getFullFileName(this);
			// The base URL joins elements 1 and 2, so "12" and "x" give "img:12-x".
			wv.loadDataWithBaseURL("img:" + imgLinkInfo[1] + "-" + imgLinkInfo[2], "<html><body><img src=\"" + imageFileName + "\"></body></html>", "text/html", "utf-8", null);
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        // Search is hidden on this screen.
        menu.findItem(R.id.action_search).setVisible(false);
		return(true);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    int itemId = item.getItemId();
	    switch (itemId) {
	    case android.R.id.home:
	    	finish();
	        return true;
	    default:
	    	// Items that don't map to a menu type are consumed here
	    	if (itemId < 0 || itemId >= UBActivity.MenuType.values().length)
	    		return true;
	       	return super.onOptionsItemSelected(item);
	    }
	}
}
