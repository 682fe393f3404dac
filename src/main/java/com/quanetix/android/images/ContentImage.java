/*
 * Serves as the base for content images held as files. Subclasses set fileName, imageFile and
 * fileUri, and the methods here turn those into a URI string, a File, or a decoded drawable for a
 * view.
 */
package com.quanetix.android.images;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * An image of the content, copied to a file of the temporary data directory ("images/") so that
 * pages and views can load it.
 */
public class ContentImage {
	protected String fileName;
	protected File imageFile;
	protected Uri fileUri;

	public ContentImage() {
	}

	/** @return the image file's URI, for an img tag */
	public String getFullFileName(Context context) {
		return fileUri.toString();
	}

	public File getImageFile() {
		// This falls back to the URI's path when only fileUri was set.
		return imageFile != null ? imageFile : new File(fileUri.getPath());
	}

	public BitmapDrawable getBitmapDrawable(Context context) throws IOException {
		// The stream is decoded inside the BitmapDrawable constructor and closed afterwards. A
		// file that cannot be decoded gives a drawable whose bitmap is null, not an exception.
		FileInputStream in = new FileInputStream(getImageFile());
		try {
			return new BitmapDrawable(context.getResources(), in);
		} finally {
			in.close();
		}
	}

	/** @return true if the image could be read and set */
	public boolean setImageView(ImageView iv) {
		try {
			BitmapDrawable bd = getBitmapDrawable(iv.getContext());
			if (bd.getBitmap() == null) {
				return false;
			}
			iv.setImageDrawable(bd);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
