/*
 * Collects static helpers for two jobs: packing integers and byte strings into raw buffers, and
 * fetching over HTTP. Integers are written high byte first, and strings are copied one byte per
 * char with a delimiter or zero terminator. The fetch methods share a pattern of up to NUM_TRIES
 * attempts, where a non-200 reply gets one fresh connection and then ends the call.
 * readBinaryUrlToFile and downloadFile append to a caller's FileOutputStream, cutting it back to
 * where they started before each retry. readBinaryUrl fills a byte array, readUrl and readPost
 * return text, and getWebDataInThread posts text to a Handler from a new thread.
 */
package com.quanetix.android.utility;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quanetix.android.sync.SyncStatus;
import com.quanetix.android.sync.UpdateStatus;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class PalmHelper {
    public static int failCtr = 0;

    /**
     * Number of attempts in readBinaryUrlToFile, readBinaryUrl, downloadFile and readUrl.
     */
    public static final int NUM_TRIES = 3;
    public static final int MAX_WEBPAGE_SIZE = 10000;

    private static final String TAG = "PalmHelper";

    /**
     * Joins four bytes big-endian with b1 highest; masking with 0xFF stops sign extension, e.g.
     * 0x01, 0x02, 0x03, (byte) 0x80 gives 0x01020380.
     */
    public static final int getInt(byte b1, byte b2, byte b3, byte b4) {

        return ((((int)(b1 & 0xFF) << 8 | (int)(b2 & 0xFF)) << 8 |
                (int)(b3 & 0xFF)) << 8 | (int)(b4 & 0xFF));
    }

    /**
     * Packs four chars with charAt(3) as the high byte, so "ABCD" gives 0x44434241; each char
     * keeps only its low byte, a string longer than four returns -1, and a shorter one throws
     * StringIndexOutOfBoundsException.
     */
    public static final int getInt(String str)
    {
        if (str.length() > 4) return -1;

        return getInt((byte)str.charAt(3),
                      (byte)str.charAt(2),
                      (byte)str.charAt(1),
                      (byte)str.charAt(0));
    }

    /**
     * Two bytes big-endian in the low 16 bits, never negative, e.g. 0xFF, 0xFE gives 65534.
     */
    public static final int getShort(byte b1, byte b2) {
        return ((int)(b1 & 0xFF) << 8 | (int)(b2 & 0xFF));
    }

    /**
     * Reads four bytes at offset as a big-endian int, the inverse of syncHostToHHDWord.
     */
    public static final int syncHHToHostDWord(byte[] outbuf, int offset)
    {
        return getInt(outbuf[offset],
                      outbuf[offset + 1],
                      outbuf[offset + 2],
                      outbuf[offset + 3]);
    }

    /**
     * Writes data high byte first, e.g. 0x01020304 becomes 01 02 03 04 at offset through offset +
     * 3.
     */
    public static final void syncHostToHHDWord(byte[] buffer, int offset, int data) {
        buffer[offset + 3] = (byte)(data & 0xff);
        buffer[offset + 2] = (byte)((data >> 8) & 0xff);
        buffer[offset + 1] = (byte)((data >> 16) & 0xff);
        buffer[offset + 0] = (byte)((data >> 24) & 0xff);
    }

    /** get a string out of a buffer */
    public static String getString(byte[] buffer, int offset) {
        // Copies bytes as chars until a zero byte or the array's end; the terminator is not
        // included, and a zero at offset gives "".
        StringBuffer str = new StringBuffer(buffer.length - offset);
        int i = offset;
        while (i < buffer.length && buffer[i] != 0) {
            str.append((char)buffer[i]);
            i++;
        }
        return str.toString();
    }

    /** get a string out of a buffer */
    public static String getString(byte[] buffer, int offset, int len) {
        // Copies up to len bytes, zero bytes included, stopping early at the array's end, so the
        // result can be shorter than len.
        StringBuffer str = new StringBuffer(len);
        int i = offset;
        while (i < buffer.length && i - offset < len) {
            str.append((char)buffer[i]);
            i++;
        }
        return str.toString();
    }

    /** put a string into a buffer with a null at the end */
    static int putString(String str, byte[] outbuf, int offset) {
        // A zero byte ends the text, which is where getString(byte[], int) stops reading.
        return putString(str, outbuf, offset, (byte)0);
    }

    /** put a string into a buffer followed by the given delimiter byte */
    public static int putString(String str, byte[] outbuf, int offset, byte delimiter) {
        // Each char is cut to its low byte, and the buffer must have room for the whole text; e.g.
        // "abc" at offset 2 in a 10-byte array fills bytes 2 to 4, puts the delimiter at 5 and
        // returns 6.
        for (int j = 0; j < str.length(); j++) {
            outbuf[offset] = (byte)str.charAt(j);
            offset++;
        }
        // When the text ends exactly at the array's end the delimiter is dropped, and the returned
        // offset equals outbuf.length.
        if (offset < outbuf.length) { // finish with the delimiter
            outbuf[offset] = delimiter;
            offset++;
        }
        return offset;
    }

    public static boolean readBinaryUrlToFile(FileOutputStream fbOut, String urlString,
                                              UpdateStatus status, String curBook,
                                              boolean dbgMsg) {
        // The curBook and dbgMsg arguments are ignored here: the call always uses catCode -1 and
        // the length-prefix mode.
        return readBinaryUrlToFile(fbOut, urlString, status,
            -1, true);
    }

    /**
     * Streams the body of urlString into fbOut and returns whether enough of it arrived. With
     * sizePrefixed, the body begins with a decimal length ended by '|', which is parsed as the
     * expected size and not written; otherwise the Content-Length header is used, -1 when the
     * server gives none. Progress goes to status under catCode.
     */
    public static boolean readBinaryUrlToFile(FileOutputStream fbOut, String urlString,
                                              UpdateStatus status, int catCode, boolean sizePrefixed) {

        // fileSize starts at 1 so the completeness check passes if nothing sets it; prevPer at -1
        // makes the first progress report fire at 4 percent.
        long readCnt = 0, fileSize = 1, prevPer = -1;
        long startPos = 0;
        InputStream stream;

        for (int ii = 0; ii < NUM_TRIES; ii++) {
            try {

                // The first try records where writing began; later tries truncate back to it,
                // which also moves the stream position there, so a failed try leaves no partial
                // bytes.
                if (ii == 0) startPos = fbOut.getChannel().position();
                else fbOut.getChannel().truncate(startPos);
                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // One 10000-byte buffer serves both the length header and the body chunks.
                byte[] barray = new byte[10000];

                // A second non-200 reply returns false at once without using the remaining tries.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Give it 1 try
                    conn = (HttpURLConnection) url.openConnection();
                    int ret = conn.getResponseCode();
                    if (ret != HttpURLConnection.HTTP_OK) {
                        Log.i("ub", "dwret:" + ret);
                        return false;
                    }
                }

                stream = conn.getInputStream();

                // The header loop keeps reading until 20 bytes are in hand or the stream ends,
                // because one read may return fewer bytes.
                if (!sizePrefixed) fileSize = conn.getContentLength();
                else {
                    // get length
                    int hdr = 0, got;
                    while (hdr < 20 && (got = stream.read(barray, hdr, 20 - hdr)) > 0) hdr += got;
                    // res collects the characters before the pipe, e.g. a body starting "1234|"
                    // gives res "1234" and stops with ii2 at 4.
                    String res = "";
                    boolean fnd = false;
                    int ii2;

                    for (ii2 = 0; ii2 <= 20; ii2++) {
                        if (barray[ii2] == '|') {
                            fnd = true;
                            break;
                        }
                        else {
                            res += (char)barray[ii2];
                        }
                    }

                    if (!fnd) {
                        Log.i("sync", "readBinaryUrlToFile, no pipe");
                        Log.i("ub", "readBinaryUrlToFile, no pipe");
                        return false;
                    }

                    // A prefix that is not a number throws NumberFormatException, which the
                    // general catch turns into false.
                    fileSize = Integer.parseInt(res);

                    // The bytes read with the header that lie past the pipe are the start of the
                    // body, so they are written and counted here; e.g. hdr 20 and ii2 4 gives 15
                    // bytes.
                    int sz = hdr - (ii2 + 1);
                    readCnt += sz;
                    fbOut.write(barray, ii2 + 1, sz);
                }

                while (true) {

                    // Only -1 ends the loop; progress is measured against fileSize, header bytes
                    // excluded.
                    int len = stream.read(barray, 0, barray.length);
                    if (len == -1) break;

                    readCnt += len;
                    fbOut.write(barray, 0, len);

                    // publish progress in steps of at least 5 percent
                    if ((status != null) && (fileSize > 0)) {
                        // e.g. fileSize 2000 and readCnt 300 give 15; a report fires only when the
                        // percentage has risen by at least 5 since the last one, and 100 is never
                        // reported.
                        long per = (readCnt * 100) / fileSize;

                        if (per >= prevPer + 5) {
                            if (per < 100) status.setProg(catCode, (int) per);
                            prevPer = per;
                        }
                    }
                }

            } catch (SocketException e) {
                Log.e("ub", "socket exception: " + e);
                // the next try starts over from scratch
                readCnt = 0;
                // The counters start over because the next try truncates the file and rereads from
                // the first byte.
                fileSize = 1;
                prevPer = -1;
                // Only socket errors are retried; on the last try the call gives up with false,
                // otherwise continue skips the break below.
                if (ii >= NUM_TRIES - 1) return false;
                continue;

            } catch (Exception e) {
                // Any other failure, such as a malformed address or a bad length prefix, returns
                // false without a retry.
                Log.e("ub", "readBinaryUrlToFile, urlstring: " + urlString + ", e: " + e);
                return false;
            }

            // Reached after a try has read to the end of the stream.
            break;
        }

        // Make sure all of the data was read

        if (readCnt + 10 < fileSize) {

            // 10% difference
            if (readCnt + (fileSize / 10) > fileSize) {

                // Accepted when the shortfall is over 10 bytes but under a tenth of fileSize, e.g.
                // with fileSize 1000, readCnt 950 passes because 950 + 100 > 1000, while 850
                // fails.
                return true;
            }
            else {
                return false;
            }
        }

        // Reached when at most 10 bytes are missing, or when fileSize is -1 because no
        // Content-Length was sent.
        return true;

    }

    /**
     * Reads the whole body into outbuf from offset and returns the byte count, or 0 on failure.
     * Each read asks for the room left to the array's end, and the loop stops when a read returns
     * 0 or -1, which includes the moment the array is full, since a zero-length read returns 0.
     */
    public static int readBinaryUrl(String webAddress, byte[] outbuf, int offset, int limit,
        SyncStatus status)
    {
        InputStream stream = null;
        int totCount = 0;

        for (int ii = 0; ii < NUM_TRIES; ii++) {
            try {
                int count = 0;
                // Reset on each try so a retry writes again from offset instead of after a failed
                // try's bytes.
                totCount = 0;
                URL url = new URL(webAddress);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                try {

                    // Same single fresh connection as the other fetches; a second non-200 reply
                    // returns 0 without further tries.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        conn = (HttpURLConnection) url.openConnection();
                        int dwRet = conn.getResponseCode();
                        if (dwRet != HttpURLConnection.HTTP_OK) {
                            Log.i("ub", "dwRet: " + dwRet + " " + webAddress);
                            return 0;
                        }
                    }

                    stream = conn.getInputStream();
                    count = stream.read(outbuf, offset + totCount, outbuf.length - (offset + totCount));
                    while (count > 0) {
                            totCount += count;
                            count = stream.read(outbuf, offset + totCount,
                                                outbuf.length - (offset + totCount));
                    }
                    stream.close();
                    conn.disconnect();
                    stream = null;

                } catch (java.net.MalformedURLException me) {
                    Log.i("ub", "PalmHelper.readBinaryUrl() 1: " + me.getMessage());
                    if (stream != null) stream.close();
                    status.reportError("PalmHelper.readBinaryUrl(), " + webAddress
                                       + ", me: " + me, true);
                    return 0;
                }
                // The first try that gets through returns here, so later tries run only after an
                // exception.
                return totCount;
            }
            catch (Exception e) {
                // Any exception, including one from building the URL, is retried; only the last is
                // reported to status, which must be non-null to reach that call.
                if (ii >= NUM_TRIES - 1) { // last try
                    Log.e("ub", e.toString());
                    Log.i("ub", "PalmHelper.readBinaryUrl() 2: " + e.getMessage());
                    e.printStackTrace();
                    status.reportError("PalmHelper.readBinaryUrl(), " + webAddress
                        + ", e: " + e, true);
                }
                else {
                    Log.i("ub", "readBinaryUrl try: " + (ii + 1));
                }
            }
        }

        // Reached only when every try threw.
        return 0;
    }

    /**
     * Copies the body into fbOut, retrying on any exception and truncating back to the starting
     * position before each retry. Unlike readBinaryUrlToFile, no size is checked: reaching the end
     * of the stream counts as success.
     */
    public static boolean downloadFile(FileOutputStream fbOut, String urlString) {
        InputStream stream;
        int totCount = 0;
        long startPos = 0;

        for (int ii = 0; ii < NUM_TRIES; ii++) {
            try {
                if (ii == 0) startPos = fbOut.getChannel().position();
                else fbOut.getChannel().truncate(startPos);
                byte[] barray = new byte[10000];

                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Give it 1 try
                    conn = (HttpURLConnection) url.openConnection();
                    int ret = conn.getResponseCode();
                    if (ret != HttpURLConnection.HTTP_OK) {
                        return false;
                    }
                }

                stream = conn.getInputStream();

                while (true) {
                    int len = stream.read(barray, 0, barray.length);

                    if (len == -1) break;

                    totCount += len;
                    fbOut.write(barray, 0, len);
                }

                // Succeeds once the whole body has been written.
                return true;

            } catch (Exception e) {
                // The last failure breaks out and the method returns false; earlier ones are
                // logged and retried.
                if (ii >= NUM_TRIES - 1) { // last try
                    Log.e("ub", "exception: " + e);
                    break;
                }
                else
                    Log.i("ub", "downloadFile try: " + (ii + 1));
            }
        }

        return false;
    }

    /**
     * Returns the body as text with each line ended by '\n', so CRLF becomes LF and a final
     * newline is always present, or "" on failure. status may be null; errors reach it only when
     * it is set.
     */
    public static String readUrl(SyncStatus status, String address)
    {
        URL url;
        HttpURLConnection conn;

        StringBuffer buffer = new StringBuffer();

        for (int ii = 0; ii < NUM_TRIES; ii++) {
            try {
                url = new URL(address);
                // Clears text from a failed earlier try so lines are not repeated.
                buffer.setLength(0);

                try {

                    conn = (HttpURLConnection) url.openConnection();

                    conn.setUseCaches(false);

                    // After a second non-200 reply the method returns "" at once, with no report
                    // to status.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        // Give it 1 try
                        conn = (HttpURLConnection) url.openConnection();
                        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {

                            return "";
                        }
                    }

                    // Decodes with the platform default charset, which is UTF-8 on Android.
                    LineNumberReader reader =
                        new LineNumberReader(new InputStreamReader(conn.getInputStream()));

                    String line = reader.readLine();

                    while (line != null) {
                        buffer.append(line);
                        buffer.append('\n');
                        line = reader.readLine();
                    }

                    reader.close();
                } catch (java.net.MalformedURLException me) {
                    if (status != null) status.reportError(me.toString(), true);
                    return "";
                }
            }
            catch (Exception e) {
                if (ii >= NUM_TRIES - 1) { // last try
                    if (status != null) status.reportError(e.toString(), true);
                    return "";
                }
                else {
                    Log.i("ub", "readUrl try: " + (ii + 1));
                    continue;
                }
            }
            // Reached only after a successful read; failed tries have already returned or
            // continued.
            break;
        }

        String str = buffer.toString();

        return str;
    }

    /** Reads the whole page at urlStr on a background thread and posts its text,
     *  or the error text, to postThreadHandler.
     */
    public static void getWebDataInThread(final String urlStr, final Handler postThreadHandler) {

        // The result arrives only as a Message whose obj holds either the page text or the
        // exception text, so the receiving handler gets a String in both cases.
        new Thread(new Runnable() {
            public void run() {

                HttpURLConnection urlConnection = null;

                try {

                    URL url = new URL(urlStr);
                    urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setUseCaches(false);
                    // The status code is not checked; for a 4xx or 5xx reply HttpURLConnection
                    // throws from getInputStream, which lands in the IOException branch.
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    StringBuilder builder = new StringBuilder();
                    byte buf[] = new byte[2048];
                    int len = 0;
                    while ((len = in.read(buf, 0, buf.length)) > 0) {
                        builder.append(new String(buf, 0, len));
                    }

                    String strBuf = builder.toString();
                    Message msg = new Message();
                    msg.obj = strBuf;
                    postThreadHandler.sendMessage(msg);

                } catch (MalformedURLException e) {
                    String str = e.toString();
                    Message msg = new Message();
                    msg.obj = str;
                    postThreadHandler.sendMessage(msg);

                } catch (IOException e) {
                    String str = e.toString();
                    Message msg = new Message();
                    msg.obj = str;
                    postThreadHandler.sendMessage(msg);

                } catch (Throwable e) {
                    // any other failure is reported with an empty message
                    Message msg = new Message();
                    msg.obj = null;
                    postThreadHandler.sendMessage(msg);
                    // Posting null before rethrowing means the handler still hears of the failure
                    // while the thread ends with the error.
                    throw e;

                } finally {
                    // Runs on every path, so the connection is released after success and after
                    // each failure.
                    if (urlConnection != null) urlConnection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Sends params as the UTF-8 request body of a POST with 15-second connect and read timeouts,
     * and returns the response lines joined without separators, or "" for a non-200 reply or any
     * exception. params is sent exactly as given; getPostDataString builds such a string.
     */
    public static String readPost(String urlStr, String params) {
        String result = "";
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();

            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(params);
            writer.flush();
            writer.close();
            os.close();

            // The body must be fully written and closed before this call, which sends the request
            // and waits for the reply.
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {

                BufferedReader br = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));

                String line;
                while ((line = br.readLine()) != null) {
                    // Line breaks are dropped, so a two-line reply "a" and "b" becomes "ab".
                    result += line;
                }

            } else {
                result = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }

        return result;
    }

    /**
     * Joins entries as key=value pairs separated by '&', each side URL-encoded as UTF-8, e.g. a
     * key "a b" with value "x&y" gives "a+b=x%26y". Pair order follows HashMap iteration, and an
     * empty map gives "".
     */
    public static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        // Put a separator before every pair but the first, so the string never starts or ends with
        // '&'.
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

}
