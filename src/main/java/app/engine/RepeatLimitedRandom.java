/*
 * Produces random ints from 0 to range-1 where no value comes up more than maxRepeat times in a
 * row. The first call always returns 0; later calls draw again whenever the result would extend a
 * run that has already reached maxRepeat.
 */
package app.engine;

import com.calnedor.puzzlemagicfree.GameUtils;

public class RepeatLimitedRandom
{
    private final int range;

    private final int maxRepeat;

    private int last;

    private boolean first;

    /**
     * Length of the current run of last.
     */
    private int repeatCount;

    public RepeatLimitedRandom(final int range, final int maxRepeat)
    {
        this.first = true;
        
        this.last = 0;

        this.repeatCount = 0;

        this.range = range;

        this.maxRepeat = maxRepeat;
    }

    public static int randomBelow(final int value)
    {
        return GameUtils.randomInt(value);
    }

    public int next()
    {
        if (this.first)
        {
            this.first = false;

            this.last = 0;
        }
        else
        {
            boolean done;

            // Draw again while the same value has already come up maxRepeat times in a row
            do
            {
                final int next = randomBelow(this.range);

                if (next == this.last)
                {
                    if (this.repeatCount == this.maxRepeat)
                    {
                        done = false;
                    }
                    else
                    {
                        done = true;
                    }
                }
                else
                {
                    this.repeatCount = 0;

                    done = true;
                }

                if (done)
                {
                    this.last = next;
                }
            }
            while (!done);
        }

        // Counts this result into the run: a new value was reset to 0 above, so it becomes 1. With
        // maxRepeat 2 the sequence can be 0 (count 1), 0 (count 2), and then a third 0 is drawn
        // again.
        ++this.repeatCount;

        return this.last;
    }
}
