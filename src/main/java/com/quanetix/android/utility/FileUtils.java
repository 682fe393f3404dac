/*
 * Copies every byte of one file into another and reports the outcome as a boolean instead of
 * throwing.
 */
package com.quanetix.android.utility;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    private static final String TAG = "FILE_UTILS";

    public static boolean copy(File src, File dst) {

        InputStream is = null;
        OutputStream os = null;
        boolean success = false;

        try {

            Log.i("TTT", "src-> " + src + " : dst-> " + dst);

            is = new FileInputStream(src);
            os = new FileOutputStream(dst);
            byte[] buf = new byte[1024];
            int len;

            // read returns -1 at end of stream, which ends the loop; each chunk is written with
            // its actual length, so a short final chunk is not padded.
            while ((len = is.read(buf)) > 0) {
                os.write(buf, 0, len);
            }

            // Set only once the whole source has been written, so an IOException while opening,
            // reading or writing leaves the result false; errors while closing are only logged and
            // do not change it.
            success = true;

        } catch (IOException e) {
            Log.e(TAG, "copy()-> " + e.getMessage());
            Log.e(TAG, "src-> " + src + " : dst-> " + dst);

        } finally {
            try {
                if (is != null) is.close();
                if (os != null) os.close();
            } catch (IOException e) {
                Log.e(TAG, "finally-> " + e.getMessage());
            }
        }

        return success;
    }

}
