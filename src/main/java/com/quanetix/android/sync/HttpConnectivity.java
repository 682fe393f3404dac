/*
 * Performs one blocking HTTP POST per call. It opens the connection with fixed connect and read
 * timeouts, writes the params encoded by PalmHelper as the request body, and reads the whole reply
 * only when the status is 200. No state is kept between calls, and the finally block always
 * disconnects any connection it opened.
 */
package com.quanetix.android.sync;

import android.util.Log;

import com.quanetix.android.utility.PalmHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;

public class HttpConnectivity {

	private static final String TAG = "HttpConnectivity";

	/**
	 * Posts params form-urlencoded to url and returns the reply body, or "" on a non-OK reply or
	 * any error other than an unknown host, which is thrown so callers can tell "offline" apart.
	 */
	public static String httpPost(String url, HashMap<String, String> params) throws UnknownHostException {
		String result = "";
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setReadTimeout(15000);
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

			OutputStream os = conn.getOutputStream();
			os.write(PalmHelper.getPostDataString(params).getBytes("UTF-8"));
			os.flush();
			os.close();

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) != -1) {
					body.write(buf, 0, len);
				}
				in.close();
				// Decoding only after all bytes are collected keeps a multi-byte UTF-8 character
				// intact when it straddles two 4096-byte reads.
				result = body.toString("UTF-8");
			}
		} catch (UnknownHostException uhe) {
			// The exception is rethrown so the caller sees an unresolvable host. This catch has to
			// come before the IOException one, because UnknownHostException extends IOException.
			throw uhe;
		} catch (IOException ioe) {
			Log.e(TAG, "httpPost " + url + ": " + ioe);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return result;
	}
}
