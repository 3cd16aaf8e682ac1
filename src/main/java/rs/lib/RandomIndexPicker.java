/*
 * Keeps the not-yet-drawn indices in a list and removes a random one on each next call; the list
 * is refilled with 0..count-1 when it is empty. A count below 1 is raised to 1, so next always
 * returns at least 0.
 */
package rs.lib;

import java.util.ArrayList;
import java.util.Random;

/**
 * Picks indices 0..count-1 at random without repeating an index until the others have come up,
 * like drawing from a shuffled deck that is reshuffled when empty; the first pick of a new deck is
 * never the last pick of the old one.
 */
public class RandomIndexPicker {
    private final int count;
    private final ArrayList<Integer> deck = new ArrayList<>();
    private final Random random = new Random();
    private int last = -1;

    /**
     * @param count the number of indices
     * @param deckSize how many indices one deck holds (at most count)
     * @param capacity the initial capacity of the deck
     */
    public RandomIndexPicker(int count, int deckSize, int capacity) {
        this.count = Math.max(1, count);
        deck.ensureCapacity(capacity);
    }

    public int next() {
        if (deck.isEmpty()) {
            for (int i = 0; i < count; i++) {
                deck.add(i);
            }
        }
        int i = random.nextInt(deck.size());
        // When the draw equals the previous result, it takes the next slot, wrapping around. This
        // can only happen on the first draw of a refilled deck, since drawn indices are removed.
        if (deck.size() > 1 && deck.get(i) == last) {
            i = (i + 1) % deck.size();
        }
        last = deck.remove(i);
        return last;
    }
}
