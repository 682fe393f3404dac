/*
 * A plain holder of a video's file name and Uri, set by subclasses or same-package code.
 */
package com.quanetix.android.videos;

import android.net.Uri;

/**
 * A video of the content, copied to a file of the temporary data directory ("videos/").
 */
public class ContentVideo {
	protected String fileName;
	protected Uri fileUri;

	public ContentVideo() {
	}
}
