/*
 * Copies one image or PDF embedded in a resource's blob into a file under the temporary images
 * directory, and parses the link strings that name such images. The constructor fills the file
 * fields that ContentImage reads. It writes the file only when the file is absent, so for each
 * cache name the blob is read once, until deleteImagesDir removes the copies.
 */
package com.quanetix.android.images;

import android.content.Context;
import android.net.Uri;

import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An image (or PDF) stored in a resource bundle: a slice of a res.db resource's blob.
 *
 * Image links in content have the form "&lt;type&gt;:&lt;extra&gt;-&lt;name&gt;": "cat:9001-heart.png" is
 * the image "heart.png" of table dt of category 9001, "img:130-chart.png" the entry "chart.png"
 * of the resource bundle with id 130.
 */
public class BundleImage extends ContentImage {
	/**
	 * The whole link must match, with type and extension matched case-insensitively. For example,
	 * "img:130-chart.png" gives the groups "img", "130" and "chart.png". The name may contain more
	 * hyphens, because only the first hyphen after the digits splits the link.
	 */
	private static final Pattern IMAGE_URL = Pattern.compile("^(\\w+):(\\d+)-(.+\\.(?:png|jpe?g|gif|bmp|tiff?|pdf))$", Pattern.CASE_INSENSITIVE);
	private static final String IMAGES_DIR = "images";

	public BundleImage(Context context, String cacheName, int resId, int size, int offset) throws IOException {
		fileName = cacheName;
		File dir = new File(UBActivity.getDataTempDir(context), IMAGES_DIR);
		imageFile = new File(dir, fileName);
		fileUri = Uri.fromFile(imageFile);
		// A file of that name that already exists is taken as written, and the resource database
		// is not read.
		if (!imageFile.exists()) {
			byte[] blob = ResourceDB.getResourceDB(context).getResourceByID(context, resId).getBlob();
			dir.mkdirs();
			// A ".nomedia" file keeps the Android media scanner from listing the copies.
			new File(dir, ".nomedia").createNewFile();
			FileOutputStream fos = new FileOutputStream(imageFile);
			try {
				// Only the bytes from offset to offset + size are written. If that range runs past
				// the end of the blob, an IndexOutOfBoundsException is thrown.
				fos.write(blob, offset, size);
			} finally {
				fos.close();
			}
		}
	}

	/** @return true for a link of the form type:extra-name.ext with an image or PDF extension */
	public static boolean isProperImageUrl(String url) {
		return IMAGE_URL.matcher(url).matches();
	}

	/** @return {type, extra, name} of an image link, or null if it has not that form */
	public static String[] processImageUrl(String url) {
		Matcher m = IMAGE_URL.matcher(url);
		return m.matches() ? new String[] { m.group(1), m.group(2), m.group(3) } : null;
	}

	/** Deletes the copied images. */
	public static void deleteImagesDir(Context context) {
		File dir = new File(UBActivity.getDataTempDir(context), IMAGES_DIR);
		// listFiles gives null when the directory is missing. Only files directly inside the
		// directory are removed, and dir.delete succeeds only on an empty directory.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
		dir.delete();
	}
}
