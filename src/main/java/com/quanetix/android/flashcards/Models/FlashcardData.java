/*
 * Holds one side of a card's content as raw bytes, plus a display string derived from them. The
 * constructor renders the string according to the type: app links are rewritten from an l: form to
 * an ap: form, plain text, notes and HTML are decoded as text, and JPEG bytes become an HTML img
 * tag with a base64 data URI. gsonPostProcess rebuilds the bytes from dataString whenever
 * dataString is set. As a Parcelable, it writes the byte length before the bytes so the reader can
 * size its buffer.
 */
package com.quanetix.android.flashcards.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.utility.GsonPostProcessable;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

/**
 * Content of one side of a flashcard; can also be populated through gson
 *
 */
public class FlashcardData implements GsonPostProcessable, Parcelable {

    public static final String DATA_TYPE_APP_LINK = "application/ub-link";
    public static final String DATA_TYPE_NOTE = "application/ub-note";
    public static final String DATA_TYPE_TEXT_HTML = "text/html";
    public static final String DATA_TYPE_TEXT_PLAIN = "text/plain";
    public static final String DATA_TYPE_IMAGE_JPEG = "image/jpeg";

    private int id;

    private int flashcardId;

    private String type;

    private byte[] data; // rebuilt from dataString after gson parsing

    private String dataString; // data String representation

    /**
     * type must not be null. A type outside the four handled here leaves dataString null.
     */
    public FlashcardData(int id, int flashcardId, String type, byte[] data) {
        this.id = id;
        this.flashcardId = flashcardId;
        this.type = type;
        this.data = data;

        // dataString is the string representation
        if (type.equals(DATA_TYPE_APP_LINK)) {
            // new String(data) decodes with the platform default charset.
            dataString = loadLink(new String(data));
        } else if (type.equals(DATA_TYPE_TEXT_PLAIN) || type.equals(DATA_TYPE_NOTE)) {
            dataString = new String(data);
        } else if (type.equals(DATA_TYPE_IMAGE_JPEG)) {
            try {
                // Base64 output is plain ASCII, so decoding it as ASCII is lossless. The resulting
                // tag embeds the image directly in HTML.
                dataString = "<img src=\"data:image/jpeg;base64," + new String(new Base64().encode(data), "ASCII") + "\" />";
            } catch (UnsupportedEncodingException e) {
                // If this is reached, dataString stays null.
                Log.e("ub", "FlashCard.loadData " + e.toString());
            }
        } else if (type.equals(DATA_TYPE_TEXT_HTML)) {
            dataString = new String(data);
        }
    }

    /**
     * Converts an "l:" link into an "ap:" app link; other strings are kept as they are
     *
     */
    private String loadLink(String link) {
        StringBuilder data = new StringBuilder();
        // For "l:12:abc", the prefix is dropped to give "12:abc", the colon is found at index 2,
        // and "ap:abc" is returned. If there is no further colon, indexOf gives -1 and the whole
        // remainder is kept.
        if (link.startsWith("l:")) {
            String withoutPrefix = link.substring(2);
            int position = withoutPrefix.indexOf(":");
            data.append("ap:" + withoutPrefix.substring(position + 1));
        } else {
            data.append(link);
        }
        return data.toString();
    }

    /**
     * Get the catcode from the Attached link (if any)
     *
     */
    public String getCatcode() {
        String catcode = "";
        // For app links the raw bytes are read, because loadLink has already removed the l: prefix
        // and catcode from dataString. Other types fall back to dataString.
        String link = DATA_TYPE_APP_LINK.equals(type) && data != null ? new String(data) : dataString;
        if (link != null && link.startsWith("l:")) {
            // For "l:12:abc" this returns the text from index 2 up to the next colon, "12".
            // Without the l: prefix the result is "".
            catcode = link.substring(2, link.indexOf(":", 2));
        }
        return catcode;
    }

    @Override
    public void gsonPostProcess() {
        // getBytes uses the default charset. When dataString is null, the existing bytes are kept.
        data = dataString != null ? dataString.getBytes() : data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(flashcardId);
        dest.writeString(type);
        // The length goes first so the reader can allocate a buffer of exactly that size.
        // readByteArray requires the length to match.
        dest.writeInt(data.length);
        dest.writeByteArray(data);
        dest.writeString(dataString);
    }

    public FlashcardData(Parcel in) {
        id = in.readInt();
        flashcardId = in.readInt();
        type = in.readString();
        byte bt[] = new byte[in.readInt()];
        in.readByteArray(bt);
        data = bt;
        dataString = in.readString();
    }

    public static final Parcelable.Creator<FlashcardData> CREATOR
            = new Parcelable.Creator<FlashcardData>() {
        @Override
        public FlashcardData createFromParcel(Parcel in) {
            return new FlashcardData(in);
        }

        @Override
        public FlashcardData[] newArray(int size) {
            return new FlashcardData[size];
        }
    };

    public byte[] getData() {
        return data;
    }

    public String getDataString() {
        return dataString;
    }

    public int getFlashcardId() {
        return flashcardId;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setDataString(String dataString) {
        this.dataString = dataString;
    }

    public void setFlashcardId(int flashcardId) {
        this.flashcardId = flashcardId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

}
