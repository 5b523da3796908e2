/*
 * Returns indices 0 to size-1 one pass at a time, reshuffling between passes and moving a repeat
 * of the previous index away from the front of the new pass. The constructor does not shuffle, so
 * the first pass comes out in ascending order.
 */
package app.engine;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShuffledIndexer
{
    private final int size;
    
    /**
     * Starts at -1, which matches no index; avoidRepeatAtStart compares with intValue rather than
     * Integer references.
     */
    private Integer lastIndex = -1;

    public List<Integer> indices;

    private int position;

    public ShuffledIndexer(final int size)
    {
        this.indices = new ArrayList<Integer>(size);

        this.position = 0;

        this.size = size;

        for (int i = 0; i < size; ++i)
        {
            this.indices.add(i);
        }
    }

    private void avoidRepeatAtStart()
    {
        String message;

        if (this.indices.get(0).intValue() == this.lastIndex.intValue())
        {
            final int halfwayIndex = this.indices.size() / 2;

            final Integer first = this.indices.remove(0);
            
            this.indices.add(halfwayIndex, first);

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
        Collections.shuffle(this.indices);

        this.avoidRepeatAtStart();
    }

    public int nextIndex()
    {
        if (this.position == this.size)
        {
            this.reshuffle();

            this.position = 0;
        }

        // Autoboxes the returned index into lastIndex before unboxing it as the int result.
        return this.lastIndex = this.indices.get(this.position++);
    }
}
