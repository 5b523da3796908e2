/*
 * A single-method hook that moveViewAnimated calls, when non-null, after re-adding the view.
 */
package app.engine;

/**
 * Called once a moved view has been put into its new parent.
 */
public interface Callback {
    void onDone();
}
