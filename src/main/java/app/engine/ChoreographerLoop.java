/*
 * Drives a fixed-rate game loop from display frames. doFrame runs on the thread that owns the
 * Choreographer, registers itself again for each frame while unpaused, and forwards each frame
 * time to a dedicated render thread. That thread turns elapsed time into whole steps of about a
 * thirtieth of a second, calling onTick on every visitor and onStep on the listener for each step.
 * It then sends the leftover fraction to the main thread as progress. Visitor additions and
 * removals also pass through the render thread to the main-thread handler, and handleCommand maps
 * lifecycle commands to pause, unpause and the two release paths.
 */
package app.engine;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Choreographer;

import com.calnedor.puzzlemagicfree.ResumeStateMachine;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@TargetApi(16)
public class ChoreographerLoop implements Choreographer.FrameCallback, GameLoop {
    /**
     * Render-thread message codes share values with the main-thread codes below, but each set is
     * read only by its own handler, so the two never mix.
     */
    private final static int MSG_FRAME = 1;
    private final static int MSG_SHUTDOWN = 2;
    private final static int MSG_REMOVE_VISITOR = 3;
    private final static int MSG_ADD_VISITOR = 4;

    // Messages handled on the main thread
    private final static int MSG_UI_PROGRESS = 0;
    private final static int MSG_UI_REMOVE_VISITOR = 1;
    private final static int MSG_UI_ADD_VISITOR = 2;

    public static String logTag = "dd";

    /**
     * Both release paths lock on this, so a soft and a full release cannot interleave their thread
     * shutdown and visitor callbacks.
     */
    private final Object lock;
    private LoopListener listener;
    /**
     * The set is synchronized, but every iteration still locks on the set itself, as iterating a
     * synchronized set requires.
     */
    private final Set<LoopVisitor> visitors;
    /**
     * False until startVisitors first runs; it decides whether visitors still need onStart before
     * onAttach or onRelease.
     */
    private boolean visitorsStarted;
    /**
     * Holds the nanoseconds carried over from frames that did not add up to a whole step; after
     * renderFrame it is always below NS_PER_STEP.
     */
    private double accumulatedTime = 0.0;

    /**
     * Seeded at construction, so the first frame measures from loop creation; a gap over one
     * second is discarded in renderFrame anyway.
     */
    private long lastFrameNanos = System.nanoTime();

    /**
     * getInstance returns the Choreographer of the calling thread, so frame callbacks arrive on
     * the thread that built this loop.
     */
    private Choreographer choreographer = Choreographer.getInstance();
    private RenderThread renderThread;
    /**
     * The render thread sets this true once its handler exists, and closeDownThread sets it false;
     * doFrame and the visitor notifications check it.
     */
    private boolean running;
    /**
     * Starts true, so no frames are requested until a START or UNPAUSE command.
     */
    private boolean paused;

    public ChoreographerLoop(LoopListener listener, Context context) {
        lock = new Object();
        this.listener = listener;
        visitors = Collections.synchronizedSet(new HashSet<LoopVisitor>());
        visitorsStarted= false;

        paused = true;
        renderThread = new RenderThread(context);
        // The render handler is created inside run(); the constructor waits for it, so that
        // addVisitor, removeVisitor and doFrame have a handler to post to from the start.
        renderThread.start();
        renderThread.waitUntilReady();
    }

    /**
     * Called only from the main-thread handler; a null visitor is skipped, and a visitor already
     * in the set is not added twice.
     */
    private void addVisitorInternal(LoopVisitor visitor) {

        if (visitor != null) {
            synchronized (visitors) {
                visitors.add(visitor);
            }
        }
    }

    // Nanoseconds per fixed update step (30 steps per second)
    private final static double NS_PER_STEP = 3.3333333333333332E07;

    /**
     * Bound to the render thread's looper because it is created inside run after Looper.prepare.
     * It holds the thread weakly, so handleMessage drops messages once the thread object is gone.
     */
    private static class RenderHandler extends Handler {
        private WeakReference<RenderThread> threadRef;

        RenderHandler(RenderThread rt) {
            threadRef = new WeakReference<>(rt);
        }

        /**
         * The visitor is not added here: handleMessage relays it to the main-thread handler, which
         * does the insertion.
         */
        public void postAddVisitor(LoopVisitor visitor) {
            Log.d(logTag, "handleMessage: MSG_ADD_VISITOR addVisitor");
            Message msg = new Message();
            msg.what = MSG_ADD_VISITOR;
            msg.obj = visitor;
            sendMessage(msg);
        }

        public void postRemoveVisitor(LoopVisitor visitor) {

            Message msg = new Message();
            msg.what = MSG_REMOVE_VISITOR;
            msg.obj = visitor;
            Log.d(logTag, "handleMessage: MSG_REMOVE_VISITOR removeVisitor");
            sendMessage(msg);
        }

        /**
         * Sends the "frame" message to the RenderThread.
         */
        void postFrame(long frame) {
            Message msg = new Message();
            msg.what = MSG_FRAME;
            // A long does not fit in one int argument, so the high 32 bits go in arg1 and the low
            // 32 in arg2; for 0x1_0000_0005, arg1 is 1 and arg2 is 5.
            msg.arg1 = (int) (frame >> 32);
            msg.arg2 = (int) (frame & 0xffffffff);
            sendMessage(msg);
        }

        void postShutdown() {
            Message msg = new Message();
            msg.what = MSG_SHUTDOWN;
            Log.d(logTag, "handleMessage: MSG_SHUTDOWN sendShutdown");
            sendMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            RenderThread renderThread = threadRef.get();
            if (renderThread == null) {
                Log.w(logTag, "RenderHandler.handleMessage: weak ref is null");
                return;
            }
            switch (msg.what) {
                case MSG_FRAME:
                    // The low half is masked with 0xffffffffL so that a negative arg2 is not
                    // sign-extended over the high half when the two are combined.
                    renderThread.renderFrame((long) msg.arg1 << 32 | msg.arg2 & 0xffffffffL);
                    break;
                case MSG_SHUTDOWN:
                    renderThread.shutdown();
                    break;
                case MSG_ADD_VISITOR:
                    Log.d(logTag, "handleMessage: MSG_ADD_VISITOR");
                    Message toUi = new Message();
                    toUi.what = MSG_UI_ADD_VISITOR;
                    toUi.obj = msg.obj;
                    // The render thread never touches the set itself; it relays the visitor to the
                    // main looper, in order with the progress messages it sends.
                    renderThread.messageHandler.sendMessage(toUi);
                    break;
                case MSG_REMOVE_VISITOR:
                    Log.d(logTag, "handleMessage: MSG_REMOVE_VISITOR");
                    Message toUi2 = new Message();
                    toUi2.what = MSG_UI_REMOVE_VISITOR;
                    toUi2.obj = msg.obj;
                    renderThread.messageHandler.sendMessage(toUi2);
                    break;
                default:
                    throw new RuntimeException("unknown message " + msg.what);
            }
        }
    }

    /**
     * Runs on the main looper. It delivers progress to the visitors and the listener and applies
     * queued visitor additions and removals.
     */
    private class LoopHandler extends Handler {

        LoopHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_UI_PROGRESS:
                    // The fraction of a step left after the last tick, from 0 up to but not
                    // including 1, for interpolating between ticks.
                    double progress = (Double)message.obj;

                    obtainMessage();
                    synchronized (visitors) {
                        for(LoopVisitor lv : visitors) {
                            lv.onProgress(progress);
                        }
                    }
                    if (listener != null ) {
                        listener.onProgress(progress);
                    }
                    break;
                case MSG_UI_ADD_VISITOR:
                    obtainMessage();
                    Log.d(logTag, "handleMessage: add visitor");
                    LoopVisitor addVisitor = (LoopVisitor)message.obj;
                    addVisitorInternal(addVisitor);
                    break;
                case MSG_UI_REMOVE_VISITOR:
                    obtainMessage();
                    Log.d(logTag, "handleMessage: remove visitor");
                    LoopVisitor removeVisitor = (LoopVisitor)message.obj;
                    removeVisitorInternal(removeVisitor);
                    break;
            }
        }
    }

    private class RenderThread extends Thread {
        private final LoopHandler messageHandler;
        private volatile RenderHandler handler;

        RenderThread(Context context) {
            messageHandler = new LoopHandler(Looper.getMainLooper());
        }

        /**
         * Runs on the render thread for each frame time that doFrame forwards.
         */
        private void renderFrame(long frameTimeNanos) {
            long timeStep = frameTimeNanos - lastFrameNanos;

            // Ignore gaps longer than one second
            if (timeStep > 1000000000L) {
                // A discarded gap yields no steps, so resuming after a long stall does not replay
                // a burst of ticks.
                timeStep = 0L;
            }

            lastFrameNanos = frameTimeNanos;

            // Example: a 50,000,000 ns step added to an empty accumulator runs one tick, leaves
            // about 16,666,667 ns and sends a progress of 0.5.
            accumulatedTime += timeStep;
            // The visitors lock is held across all steps of this frame, so main-thread additions,
            // removals and progress delivery wait until the ticks finish.
            synchronized (visitors) {
                while (accumulatedTime >= NS_PER_STEP) {
                    for (LoopVisitor lv : visitors) {
                        // Each tick passes 1.0, one fixed step, whatever the real frame length.
                        lv.onTick(1.0f);
                    }
                    accumulatedTime -= NS_PER_STEP;

                    if (listener != null) {
                        listener.onStep();
                    }
                }
            }
            Double progress = accumulatedTime / NS_PER_STEP;
            Message toUi = new Message();
            toUi.what = MSG_UI_PROGRESS;
            toUi.obj = progress;
            messageHandler.sendMessage(toUi);
        }

        /**
         * Called on the render thread, so myLooper is the render looper; quitting it ends run and
         * lets the join in closeDownThread return.
         */
        private void shutdown() {
            Log.d(logTag, "shutdown");
            Looper.myLooper().quit();
        }

        RenderHandler getHandler() {
            return handler;
        }

        /**
         * Blocks the caller until run has created the handler; an interrupt ends the wait early,
         * and the handler may then still be null.
         */
        synchronized void waitUntilReady() {
            while (handler == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        @Override
        public void run() {

            Looper.prepare();
            synchronized (this) {
                // The handler, running and notifyAll are set under the same monitor that
                // waitUntilReady waits on, so the waiter wakes only after both fields are set.
                handler = new RenderHandler(this);
                running = true;
                notifyAll();
            }
            // Blocks here, processing frame and visitor messages, until shutdown quits the looper.
            Looper.loop();
            Log.d(logTag, "looper quit");
        }
    }

    @Override
    public void addVisitor(LoopVisitor visitor) {
        // Does nothing for a null visitor, or after closeDownThread has cleared renderThread.
        if (renderThread != null) {
            RenderHandler handler = renderThread.getHandler();
            if (handler != null && visitor != null) {
                handler.postAddVisitor(visitor);
            }
        }
    }

    @Override
    public synchronized boolean handleCommand(LoopCommand command, ResumeStateMachine resumeState) {
        switch (command) {
            case START:
                Log.d(logTag, "gameLoopHandling: start");
                unpause();
                return true;
            case UNPAUSE:
                Log.d(logTag, "gameLoopHandling: unpause");
                if (!resumeState.isPaused()) {
                    unpause();
                }
                return true;
            case PAUSE:
                pause();
                return true;
            case STOP_AND_SOFT_RELEASE:
                softRelease();
                return true;
            case STOP_AND_FULL_RELEASE:
                fullRelease();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void removeVisitor(LoopVisitor visitor) {
        if (renderThread != null) {
            RenderHandler handler = renderThread.getHandler();
            if (handler != null) {
                handler.postRemoveVisitor(visitor);
            }
        }
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // Ends the frame chain once closeDownThread has cleared running.
        if (!running) return;

        RenderHandler handler;
        if (renderThread != null && !paused) {
            handler = renderThread.getHandler();
            if (handler != null) {
                // Registering again before posting keeps one callback per frame while unpaused;
                // pause removes it, which ends the chain.
                choreographer.postFrameCallback(this);
                handler.postFrame(frameTimeNanos);
            }
        }
    }

    public void pause() {
        // Removing the callback stops further doFrame calls, but a frame already posted to the
        // render thread still runs.
        choreographer.removeFrameCallback(this);

        paused = true;
        pauseVisitors();
    }

    /**
     * Shuts the render thread down, then releases every visitor. Visitors that were never started
     * get onStart first, so each sees onStart before onRelease; the listener is dropped last.
     */
    public void fullRelease() {
        synchronized (lock) {
            closeDownThread();

            if (visitors != null) {
                synchronized (visitors) {
                    for (LoopVisitor lv : visitors) {
                        if (!visitorsStarted) {
                            lv.onStart();
                        }
                        lv.onRelease();
                    }
                }
                visitors.clear();
            }

            listener = null;
        }
    }

    private void closeDownThread() {
        // Only the first call does the work; clearing running stops doFrame, and later calls
        // return at once.
        if (running) {
            choreographer.removeFrameCallback(this);
            running = false;

            RenderHandler handler = renderThread.getHandler();
            if (handler != null) {
                handler.postShutdown();

                try {
                    // Waits for the render looper to quit, so no renderFrame runs after this
                    // returns.
                    renderThread.join();
                } catch (InterruptedException e) {
                    // Ignoring
                }
            }
            Log.d(logTag, "closeDownThread: done");
            // With renderThread null, later addVisitor and removeVisitor calls are ignored.
            renderThread = null;
        }
    }

    /**
     * Used after a soft release: tells the listener the loop stopped, then starts and attaches the
     * visitors.
     */
    private void stopAndNotify() {
        if (listener != null) {
            listener.onLoopStopped(this);
        }
        startVisitors();
    }

    private void startVisitors() {
        if (visitors != null) {

            // The flag is read before it is set, so only the first call runs onStart, while every
            // call runs onAttach.
            boolean start = visitorsStarted;
            visitorsStarted = true;

            synchronized (visitors){
                for (LoopVisitor lv: visitors) {
                    if (!start) {
                        lv.onStart();
                    }
                    lv.onAttach();
                }
            }
        }
    }

    private void pauseVisitors() {
        // Each visitor gets onPause and then the listener gets onLoopStopped, all only while
        // running is true.
        if (running) {
            synchronized (visitors) {
                for (LoopVisitor lv : visitors) {
                    if (running) {
                        lv.onPause();
                    } else {
                        break;
                    }

                }
            }
            if (running) {
                listener.onLoopStopped(this);
            }
        }
    }

    /**
     * Mirrors pauseVisitors: onResume on each visitor, then onResumeLoop on the listener, only
     * while running.
     */
    private void resumeVisitors() {
        if (running) {
            synchronized (visitors) {
                for (LoopVisitor lv : visitors) {
                    if (running) {
                        lv.onResume();
                    } else {
                        break;
                    }
                }
            }

            if (running) {
                listener.onResumeLoop(this);
            }
        }
    }

    private void removeVisitorInternal(LoopVisitor visitor) {
        synchronized (visitors) {
            // onRelease runs only when the visitor was in the set, so a repeated removal releases
            // it once.
            if (visitors.remove(visitor)) {
                visitor.onRelease();
            }
        }
    }


    /**
     * Stops the thread but keeps the visitors and the listener, unlike fullRelease.
     */
    private void softRelease() {
        synchronized (lock) {
            closeDownThread();
            stopAndNotify();
        }
    }

    /**
     * The paused check means repeated unpause calls resume visitors only once and post only one
     * frame callback.
     */
    private void unpause() {
        if (paused) {
            Log.d("thethread", "unpause innan syncronized i unpause");
            paused = false;
            resumeVisitors();

            synchronized (this) {
                choreographer.postFrameCallback(this);
            }
        }
    }

}
