/*
 * The single creation point for game loops; it always builds a Choreographer-driven loop.
 */
package app.engine;

import android.content.Context;

public abstract class GameLoopFactory {
    public static GameLoop create(final LoopListener listener, Context context) {
        return new ChoreographerLoop(listener, context);
    }
}
