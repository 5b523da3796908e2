/*
 * Callbacks a game loop makes for progress, steps, stopping and resuming.
 */
package app.engine;

public interface LoopListener {
    void onProgress(double progress);
    void onResumeLoop(GameLoop gameLoop);
    void onStep();
    void onLoopStopped(GameLoop gameLoop);
}
