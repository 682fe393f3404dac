/*
 * Models one flashcard that points to its question, answer and optional note content as
 * FlashcardData. A card can be filled from JSON by Gson or passed between Android components as a
 * Parcelable. The GsonPostProcessable hook, gsonPostProcess, stamps this card's id onto each
 * attached FlashcardData and copies the note's own id into noteId. A private constructor, reached
 * through getLastCard, builds a content-free placeholder that marks the end of a deck. Cards
 * compare equal by id alone.
 */
package com.quanetix.android.flashcards.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.quanetix.android.utility.GsonPostProcessable;

/**
 * Note: A FlashCard references FlashcardData for its question, its answer and an optional note
 */
public class FlashCard implements GsonPostProcessable, Parcelable {

    /**
     * Type tags for card content; FlashcardData declares the same values.
     */
    public static final String DATA_TYPE_APP_LINK = "application/ub-link";
    public static final String DATA_TYPE_NOTE = "application/ub-note";
    public static final String DATA_TYPE_TEXT_HTML = "text/html";
    public static final String DATA_TYPE_TEXT_PLAIN = "text/plain";
    public static final String DATA_TYPE_IMAGE_JPEG = "image/jpeg";

    @Expose
    private int id;

    @Expose
    private int deckId;

    @Expose
    private String title;

    @Expose
    private int catcode;

    @Expose
    private int questionId;

    @Expose
    private int answerId;

    /**
     * Filled from the JSON key "questionFcData". answer and note use the matching answerFcData and
     * noteFcData keys.
     */
    @Expose
    @SerializedName("questionFcData")
    private FlashcardData question;

    @Expose
    @SerializedName("answerFcData")
    private FlashcardData answer;

    @Expose
    @SerializedName("noteFcData")
    private FlashcardData note;

    // id of the note data, if any
    @Expose
    private int noteId = -1;

    // The category name
    @Expose
    private String catName = "";

    /**
     * Neither field is exposed or parceled. They hold values only after their setters run and are
     * lost in a Parcel round trip.
     */
    private String questionViewable;
    private String answerViewable;

    // Marks the placeholder card that ends a deck
    private boolean isLastCard = false;

    public static final Creator<FlashCard> CREATOR = new Creator<FlashCard>() {

        @Override
        public FlashCard createFromParcel(Parcel source) {
            return new FlashCard(source);
        }

        @Override
        public FlashCard[] newArray(int size) {
            return new FlashCard[size];
        }
    };

    /**
     * Leaves question, answer and note null. Content is attached later with the setters.
     */
    public FlashCard(int id, int deckId, String title, int catCode, int questionId, int answerId, int noteId) {
        this.id = id;
        this.deckId = deckId;
        this.title = title;
        this.catcode = catCode;
        this.questionId = questionId;
        this.answerId = answerId;
        this.noteId = noteId;
    }

    /**
     * Constructor used to create the final placeholder card of a deck
     *
     */
    private FlashCard() {
        // Every other field keeps its default: ids 0, noteId -1, catName "" and null references.
        isLastCard = true;
    }

    /**
     * Each call returns a new placeholder. All placeholders have id 0, so equals treats any two of
     * them as equal; test with isLastCard.
     */
    public static FlashCard getLastCard() {
        return new FlashCard();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void gsonPostProcess() {
        // The null checks cover cards whose JSON omits a question, an answer or a note.
        if (question != null) {
            question.setFlashcardId(this.id);
        }

        if (answer != null) {
            answer.setFlashcardId(this.id);
        }

        if (note != null) {
            // take the note id from the note data
            noteId = note.getId();
            note.setFlashcardId(this.id);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match FlashCard(Parcel). writeParcelable records a null content object as
        // null, and readParcelable returns it as null.
        dest.writeInt(id);
        dest.writeInt(deckId);
        dest.writeString(title);
        dest.writeInt(catcode);
        dest.writeInt(questionId);
        dest.writeInt(answerId);
        dest.writeInt(noteId);
        dest.writeParcelable(question, 0);
        dest.writeParcelable(answer, 0);
        dest.writeParcelable(note, 0);
        dest.writeString(catName);
        dest.writeInt(isLastCard ? 1 : 0);
    }

    public FlashCard(Parcel in) {
        this.id = in.readInt();
        this.deckId = in.readInt();
        this.title = in.readString();
        this.catcode = in.readInt();
        this.questionId = in.readInt();
        this.answerId = in.readInt();
        this.noteId = in.readInt();
        // The class loader lets readParcelable find FlashcardData's CREATOR.
        this.question = in.readParcelable(FlashcardData.class.getClassLoader());
        this.answer = in.readParcelable(FlashcardData.class.getClassLoader());
        this.note = in.readParcelable(FlashcardData.class.getClassLoader());
        this.catName = in.readString();
        this.isLastCard = in.readInt() == 1;
    }

    @Override
    public boolean equals(Object cardData) {

        // Subclasses also pass this check.
        if (cardData == null || !(cardData instanceof FlashCard)) {
            return false;
        }

        FlashCard card = (FlashCard) cardData;

        // Only the id is compared; the title and content are ignored.
        return card.getId() == id;
    }

    public FlashcardData getAnswer() {
        return answer;
    }

    public int getAnswerId() {
        return answerId;
    }

    public String getAnswerViewable() {return answerViewable;}

    public String getCatName() {
        return catName;
    }

    public int getCatcode() {
        return catcode;
    }

    public int getDeckId() {
        return deckId;
    }

    public int getId() {
        return id;
    }

    public FlashcardData getNote() {
        return note;
    }

    public int getNoteId() {
        return noteId;
    }

    public FlashcardData getQuestion() {
        return question;
    }

    public int getQuestionId() {
        return questionId;
    }

    public String getQuestionViewable() {return questionViewable;}

    public String getTitle() {
        return title;
    }

    public boolean isLastCard() {
        return isLastCard;
    }

    public void setAnswer(FlashcardData answer) {
        this.answer = answer;
    }

    public void setAnswerViewable(String answerViewable) {
        this.answerViewable = answerViewable;
    }

    public void setCatName(String catName) {
        this.catName = catName;
    }

    public void setNote(FlashcardData note) {
        this.note = note;
    }

    public void setQuestion(FlashcardData question) {
        this.question = question;
    }

    public void setQuestionViewable(String questionViewable) {
        this.questionViewable = questionViewable;
    }
}
