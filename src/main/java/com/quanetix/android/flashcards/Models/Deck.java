/*
 * Holds one deck's metadata, its flashcards in an integer-keyed map, and study progress kept for
 * display. Fields marked @Expose are the ones Gson maps to and from JSON when it is built to
 * require that annotation, and two JSON keys are renamed onto deckCreator and userLikes. A Deck
 * moves between Android components as a Parcelable: writeToParcel writes the fields and the Parcel
 * constructor reads them back in the same order. Two decks are equal when both id and deckKey
 * match, and hashCode uses the same pair.
 */
package com.quanetix.android.flashcards.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class Deck implements Parcelable {

    /**
     * Pairs each visibility with the display text that getStringValue returns.
     */
    public enum DECK_VISIBILITY {
        PUBLIC("Public"),
        PRIVATE("Private");

        private String stringValue;

        DECK_VISIBILITY(String value) {
            stringValue = value;
        }

        public String getStringValue() {
            return stringValue;
        }
    }



    @Expose
    private int id;

    @Expose
    private String deckKey;

    @Expose
    private String name;

    @Expose
    private String description;

    @Expose
    private int numCompartments;

    @Expose
    private String date;

    @Expose
    private long time;

    /**
     * Filled from the JSON key "screenName". getCreator substitutes a placeholder when this is
     * null.
     */
    @Expose
    @SerializedName("screenName")
    private String deckCreator;

    @Expose
    private boolean createdByMe;

    @Expose
    private Map <Integer, FlashCard> flashCards;

    @Expose
    private boolean publicDeck = false;

    @Expose
    private int subs = 0;

    @Expose
    private int likes = 0;

    /**
     * Filled from the JSON key "activeUserLikes" and read through doesUserLike.
     */
    @Expose
    @SerializedName("activeUserLikes")
    private boolean userLikes = false;

    @Expose
    private int courseId;

    @Expose
    private String courseName;

    /**
     * Not exposed to Gson, so a deck built from JSON keeps 0.0 and "" here until setProgress runs.
     * Both values do survive a Parcel round trip.
     */
    private double progress = 0.0;
    /**
     * Keeps at most two decimals and drops trailing zeros: 3.14159 becomes "3.14" and 2.0 becomes
     * "2".
     */
    public static final String PROGRESS_FORMAT = "#.##";

    private String progressString = "";

    /**
     * Android uses this to rebuild decks from a Parcel and to allocate arrays of them.
     */
    public static final Creator<Deck> CREATOR = new Creator<Deck>() {
        @Override
        public Deck createFromParcel(Parcel source) {
            return new Deck(source);
        }

        @Override
        public Deck[] newArray(int size) {
            return new Deck[size];
        }
    };

    /**
     * The flashcard map always starts empty. Cards are added through the map returned by
     * getFlashCards, or the whole map is replaced with setFlashCards.
     */
    public Deck (
            int id,
            String deckKey,
            String deckName,
            String deckDesc,
            int numCompartments,
            String date,
            long time,
            String deckCreator,
            boolean createdByMe,
            int subs,
            int likes,
            boolean publicDeck,
            boolean userLikes,
            int courseId,
            String courseName) {

        this.id = id;
        this.deckKey = deckKey;
        this.name = deckName;
        this.description = deckDesc;
        this.numCompartments = numCompartments;
        this.date = date;
        this.time = time;
        this.deckCreator = deckCreator;
        this.createdByMe = createdByMe;
        flashCards = new HashMap<>();
        this.subs = subs;
        this.likes = likes;
        this.publicDeck = publicDeck;
        this.userLikes = userLikes;
        this.courseId = courseId;
        this.courseName = courseName;
    }

    /**
     * Converts the date into MM/dd/yyyy string format
     */
    public String getFormattedDate() {
        String dateString = "";
        // The stored date must be a year-month-day date and a 24-hour time separated by a space.
        // Any other form raises ParseException.
        SimpleDateFormat old = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat out = new SimpleDateFormat("MM/dd/yyyy");
        try {
            dateString = out.format(old.parse(this.date));
        } catch (ParseException e) {
            // On a parse failure the error is logged and the method returns an empty string, not
            // the raw date.
            Log.e("Grasp", "Failed to parse Date string", e);
        }
        return dateString;
    }

    /**
     * Stores the raw value and caches its formatted text, so getProgressString does no formatting.
     */
    public void setProgress(double progress) {
        this.progress = progress;
        DecimalFormat decimalFormat = new DecimalFormat(PROGRESS_FORMAT);
        progressString = decimalFormat.format(this.progress);
    }

    public int getNumFlashCards() {
        return getFlashCards().size();
    }

    @Override
    public int describeContents() {
        // Zero declares that no file descriptors are among the written contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor exactly. For example, time is written after
        // the flashcard map, not next to date.
        dest.writeInt(this.id);
        dest.writeString(this.deckKey);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeInt(this.numCompartments);
        dest.writeString(this.date);
        dest.writeString(this.deckCreator);
        // Booleans travel as 1 or 0 and are read back with "== 1".
        dest.writeInt(this.createdByMe ? 1 : 0);
        dest.writeMap(this.flashCards);
        dest.writeLong(this.time);
        dest.writeInt(this.publicDeck ? 1 : 0);
        dest.writeInt(this.subs);
        dest.writeInt(this.likes);
        dest.writeInt(this.userLikes ? 1 : 0);
        dest.writeDouble(this.progress);
        dest.writeString(this.progressString);
        dest.writeInt(this.courseId);
        dest.writeString(this.courseName);
    }

    /**
     * Reads fields in the order writeToParcel wrote them. A single mismatch would shift every
     * later value.
     */
    public Deck(Parcel in) {
        this.id = in.readInt();
        this.deckKey = in.readString();
        this.name = in.readString();
        this.description = in.readString();
        this.numCompartments = in.readInt();
        this.date = in.readString();
        this.deckCreator = in.readString();
        this.createdByMe = in.readInt() == 1;
        this.flashCards = new HashMap<>();
        // readMap fills an existing map, so a fresh one is created first. The class loader lets
        // readMap rebuild the FlashCard values.
        in.readMap(this.flashCards, FlashCard.class.getClassLoader());
        this.time = in.readLong();
        this.publicDeck = in.readInt() == 1;
        this.subs = in.readInt();
        this.likes = in.readInt();
        this.userLikes = in.readInt() == 1;
        this.progress = in.readDouble();
        this.progressString = in.readString();
        this.courseId = in.readInt();
        this.courseName = in.readString();
    }

    @Override
    public boolean equals(Object deckObj) {
        if (this == deckObj) return true;
        if (deckObj == null || getClass() != deckObj.getClass()) return false;

        Deck deck = (Deck) deckObj;

        // Only id and deckKey decide equality; the name, cards and counts are ignored.
        return id == deck.id && deckKey.equals(deck.deckKey);
    }

    public String getShareURL() {
        // Inserts deckKey into a relative share path with campaign query parameters. No host is
        // included.
        return String.format("/grasp?deck=%s&utm_source=grasp&utm_medium=android&utm_campaign=GraspShare", this.deckKey);
    }

    public static String generateShareURL(String deckKey) {
        // Gives the same result as getShareURL for a bare key, so a share path can be built
        // without a Deck instance.
        return String.format("/grasp?deck=%s&utm_source=grasp&utm_medium=android&utm_campaign=GraspShare", deckKey);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal decks hash alike in sets and
        // maps.
        return Objects.hash(id, deckKey);
    }

    public boolean doesUserLike() {
        return userLikes;
    }

    public int getCourseId() {
        return courseId;
    }

    public String getCourseName() {
        return courseName;
    }

    public boolean getCreatedByMe() {
        return createdByMe;
    }

    public String getCreator() {
        // Unlike getDeckCreator, this never returns null.
        return (deckCreator != null) ? deckCreator : "Unknown creator";
    }

    public String getDate() {
        return date;
    }

    public String getDeckCreator() {
        return deckCreator;
    }

    public String getDeckKey() {
        return deckKey;
    }

    public String getDescription() {
        return description;
    }

    public Map<Integer, FlashCard> getFlashCards() {
        return flashCards;
    }

    public int getId() {
        return id;
    }

    public int getLikes() {
        return likes;
    }

    public String getName() {
        return name;
    }

    public int getNumCompartments() {
        return numCompartments;
    }

    public double getProgress() {
        return progress;
    }

    public String getProgressString() {
        return progressString;
    }

    public int getSubs() {
        return subs;
    }

    public long getTime() {
        return time;
    }

    public boolean isCreatedByMe() {
        return createdByMe;
    }

    public boolean isPublicDeck() {
        return publicDeck;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public void setCreatedByMe(boolean createdByMe) {
        this.createdByMe = createdByMe;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDeckCreator(String deckCreator) {
        this.deckCreator = deckCreator;
    }

    public void setDeckKey(String deckKey) {
        this.deckKey = deckKey;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFlashCards(Map<Integer, FlashCard> flashCards) {
        this.flashCards = flashCards;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumCompartments(int numCompartments) {
        this.numCompartments = numCompartments;
    }

    public void setPublicDeck(boolean publicDeck) {
        this.publicDeck = publicDeck;
    }

    public void setSubs(int subs) {
        this.subs = subs;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean setUserLikes(boolean userLikes) {
        // Returns the value just assigned.
        return this.userLikes = userLikes;
    }

    @Override
    public String toString() {
        // Returning the name makes the deck display by name wherever toString is used.
        return name;
    }
}
