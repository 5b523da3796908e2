/*
 * Callbacks a game loop makes on each registered visitor for ticks and lifecycle events.
 */
package app.engine;

public interface LoopVisitor {

    void onTick(float interval);
    void onProgress(double progress);
    void onPause();
    void onResume();
    void onStart();
    void onRelease();
    void onAttach();
}
