/*
 * Lifecycle commands passed to the handleCommand method of a game loop.
 */
package app.engine;

public enum LoopCommand {
    CREATE, STOP_AND_FULL_RELEASE, STOP_AND_SOFT_RELEASE, PAUSE, START, UNPAUSE
}
