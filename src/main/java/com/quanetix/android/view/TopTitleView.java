/*
 * A TextView that both constructors set to one line, ellipsized at the end, with a setTitle that
 * accepts null.
 */
package com.quanetix.android.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The title bar text above a record or a study card: one line, cut with an ellipsis when it is
 * longer than the bar.
 */
public class TopTitleView extends TextView {

	public TopTitleView(Context context) {
		super(context);
		init();
	}

	public TopTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// A single line is what lets the END ellipsis cut the text instead of wrapping it.
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	/**
	 * Shows the title; null shows an empty bar.
	 */
	public void setTitle(String title) {
		setText(title == null ? "" : title);
	}
}
