/*
 * Callback that lets a component hear when its window gains or loses focus.
 */
package app.engine;

public interface WindowFocusListener {
    void onWindowFocusChanged(boolean hasFocus);
}
