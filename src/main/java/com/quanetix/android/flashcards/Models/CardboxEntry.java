/*
 * A mutable record that places one flashcard of a deck in a numbered compartment, at a position
 * within it. CardboxModel groups these records into lists keyed by getCompartment.
 */
package com.quanetix.android.flashcards.Models;

/**
 * This is a data model class that represents an entry into a cardbox
 * compartment.
 *
 */
public class CardboxEntry {

    private int deckId;
    private int flashcardId;
    private int compartment;
    private int position;

    public CardboxEntry(int deckId, int flashcardId, int compartment, int position) {
        this.deckId = deckId;
        this.flashcardId = flashcardId;
        this.compartment = compartment;
        this.position = position;
    }

    public int getCompartment() {
        return compartment;
    }

    public int getDeckId() {
        return deckId;
    }

    public int getFlashcardId() {
        return flashcardId;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Changing the compartment after addEntry has placed this entry in a CardboxModel does not
     * move it. The model keeps the entry in the list chosen when it was added.
     */
    public void setCompartment(int compartment) {
        this.compartment = compartment;
    }

    public void setDeckId(int deckId) {
        this.deckId = deckId;
    }

    public void setFlashcardId(int flashcardId) {
        this.flashcardId = flashcardId;
    }

    public void setPosition(int position) {
        this.position = position;
    }

}
