/*
 * Hands out the given items in shuffled passes, each item once per pass, and reshuffles when a
 * pass is used up. After each shuffle, if the front item is the same object as the last one
 * returned, it is moved off the front so that two passes don't join with a repeat.
 */
package app.engine;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShuffledBag<T>
{
    private final int size;

    private T lastItem = null;

    public List<T> items;

    private int position;

    private boolean shuffled;

    public ShuffledBag(final T[] items)
    {
        this.size = items.length;

        this.items = new ArrayList<T>(this.size);

        this.position = 0;

        for (int i = 0; i < this.size; ++i)
        {
            this.items.add(items[i]);
        }

        this.shuffled = false;

        this.reshuffle();
    }

    private void avoidRepeatAtStart()
    {
        String message;

        // Compares references; lastItem is null until next runs, so at construction nothing moves
        // unless an item is null.
        if (this.items.get(0) == this.lastItem)
        {
            // Index is taken before removal; with 5 items the first goes to index 2 of the
            // remaining 4.
            final int halfwayIndex = this.items.size() / 2;

            final T first = this.items.remove(0);
            
            this.items.add(halfwayIndex, first);

            message = "moveFirstIndexIfIsTheSameAsCurrentObject: was the first index moved it to index " + halfwayIndex;
        }
        else
        {
            message = "moveFirstIndexIfIsTheSameAsCurrentObject: not the same index";
        }

        Log.d("dd", message);
    }

    private void reshuffle()
    {
        Collections.shuffle(this.items);

        this.avoidRepeatAtStart();
    }

    public synchronized T next()
    {
        if (this.position == this.size)
        {
            this.reshuffle();

            this.position = 0;
        }

        return this.lastItem = this.items.get(this.position++);
    }

    public synchronized void reset()
    {
        this.reshuffle();

        this.position = 0;
    }
}
