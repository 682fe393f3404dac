package com.quanetix.android.flashcards.Models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A model object that represents a cardbox for a deck, with its entries
 * grouped by compartment.
 */
public class CardboxModel {

    int deckId;
    private Map<Integer, List<CardboxEntry>> cardboxes;

    public CardboxModel(int deckId) {
        this.deckId = deckId;
        cardboxes = new HashMap<>();
    }

    /**
     * Lists are created lazily, so a compartment key exists only once it holds at least one entry;
     * the same entry added twice appears twice.
     */
    public void addEntry(CardboxEntry entry) {
        if (!cardboxes.containsKey(entry.getCompartment())) {
            cardboxes.put(entry.getCompartment(), new ArrayList<>());
        }
        cardboxes.get(entry.getCompartment()).add(entry);
    }

    private Map<Integer, List<CardboxEntry>> getCardboxes() {
        return cardboxes;
    }

    /**
     * Returns all the flashcard ids in this model (the entire deck)
     *
     */
    public List<Integer> getCardIds() {
        // Order follows HashMap iteration over compartments, so callers get no fixed ordering, and
        // a card listed in two compartments is returned twice.
        List<Integer> cardIds = new ArrayList<>();
        for (List<CardboxEntry> entries : getCardboxes().values()) {
            for (CardboxEntry entry : entries) {
                cardIds.add(entry.getFlashcardId());
            }
        }

        return cardIds;
    }

    /**
     * Returns the number of elements in the compartment
     *
     */
    public int getSizeForCompartment(int compartment) {
        // Compartments that never received an entry report 0 rather than failing.
        return (this.cardboxes.containsKey(compartment)) ? this.cardboxes.get(compartment).size() : 0;
    }

}
