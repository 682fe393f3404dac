/*
 * Receives calls from page JavaScript and turns them into Handler messages. Form data is appended
 * as a query string to actionUrl and fetched through PalmHelper.readUrl, and the response goes to
 * overrideUrlHandler tagged with handlerFlag. Page HTML is searched for a braced block, which goes
 * to the same handler; if there is none, actionUrl goes to webPageCallbackHandler instead. The
 * dataProcessed latch lets only the first handled call through unless setIgnorePrevUrlCheck(true)
 * has been called.
 */
package com.quanetix.android.utility;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * An Interceptor class to override url to load data.
 */
public class FunctionCallInterceptor {

    private Handler overrideUrlHandler;
    private int handlerFlag;
    private Handler webPageCallbackHandler;
    /**
     * Once true, both entry points return at once; it is never set while ignorePrevUrlCheck is
     * true, and processHTML clears it again when no braced block is found.
     */
    private boolean dataProcessed = false;
    private String actionUrl = null;
    private boolean ignorePrevUrlCheck = false;

    public FunctionCallInterceptor(Handler overrideUrlHandler, int handlerFlag, Handler webPageCallbackHandler) {
        this.overrideUrlHandler = overrideUrlHandler;
        this.handlerFlag = handlerFlag;
        this.webPageCallbackHandler = webPageCallbackHandler;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    @JavascriptInterface
    public void processFormData(String data) {

        Log.i("jjj", "processFormData, data: " + data);

        if (dataProcessed) {
            return;
        }

        if (!ignorePrevUrlCheck) {
            dataProcessed = true;
        }

        String finalUrl = actionUrl + "?" + data;
        // The fetch blocks the calling thread; with a null status, a failed fetch comes back as an
        // empty string, which is still sent on.
        String response = PalmHelper.readUrl(null, finalUrl);

        Message msg = new Message();
        msg.obj = response;
        // arg1 carries the flag given at construction; the response text rides in obj.
        msg.arg1 = handlerFlag;
        overrideUrlHandler.sendMessage(msg);
    }

    @JavascriptInterface
    public void processHTML(String html) {

        Log.i("jjj", "processHTML, html: " + html);

        if (dataProcessed) {
            return;
        }

        if (!ignorePrevUrlCheck) {
            dataProcessed = true;
        }

        String jString = extractBracedContent(html);

        Message msg = new Message();

        if (jString != null) {
            msg.obj = jString;
            msg.arg1 = handlerFlag;
            overrideUrlHandler.sendMessage(msg);
        } else {
            msg.obj = actionUrl;
            webPageCallbackHandler.sendMessage(msg);
            // Clearing the latch lets a later call to either method be handled again.
            dataProcessed = false;
        }
    }

    /**
     * Takes the span from the first '{' to the last '}', both included, so several blocks come
     * back as one, e.g. "x{a}{b}y" yields "{a}{b}"; returns null when either brace is absent.
     */
    public static String extractBracedContent(String input) {
        int openingIndex = input.indexOf('{'); // Find the index of the opening '{'
        int closingIndex = input.lastIndexOf('}'); // Find the last index of the closing '}'

        if (openingIndex != -1 && closingIndex != -1) { // Check if valid braces are found
            return input.substring(openingIndex, closingIndex + 1); // Extract substring including the braces
        } else {
            return null; // Return null if valid braces are not found
        }
    }

    public void setIgnorePrevUrlCheck(boolean ignorePrevUrlCheck) {
        this.ignorePrevUrlCheck = ignorePrevUrlCheck;
    }

}
