/*
 * Drives the app under Robolectric on a clock that moves only by hand. launch() sets up the
 * MediaPlayer shadow and a paused Choreographer, builds ParentActivity, gives it window focus and
 * runs it briefly. After that, every method advances time through run(): it steps the main looper
 * in 16 ms slices and drains each background looper between them. The touch helpers dispatch
 * MotionEvents stamped with the current uptime to the activity, then call run() so animations and
 * fragment changes settle. screen() looks up the current fragment by tag, so openPuzzle() and
 * play() always act on whatever screen the previous step left showing.
 */
package com.calnedor.puzzlemagicfree;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/**
 * The host that the start run and the tests share: starts ParentActivity as the launcher would
 * and gives it time and touches.
 */
class Host {
	/**
	 * Kept so that tests can drive the lifecycle (userLeaving, pause, resume) of the same activity
	 * that the touches go to.
	 */
	final ActivityController<ParentActivity> controller;
	final ParentActivity activity;

	private Host(ActivityController<ParentActivity> controller) {
		this.controller = controller;
		this.activity = controller.get();
	}

	static Host launch() {
		// Robolectric's MediaPlayer needs to be told about each data source; every raw sound
		// lasts ten minutes here.
		ShadowMediaPlayer.setMediaInfoProvider(
				(DataSource source) -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		// Frames come every 16 ms of the test clock, which only run() moves on.
		ShadowChoreographer.setPaused(true);
		// With the Choreographer paused, frame callbacks fire only when the main looper's clock
		// passes each 16 ms delay, so animation progress depends on run() alone.
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		Host host = new Host(Robolectric.buildActivity(ParentActivity.class).setup());
		// Focus is delivered by hand before any time passes, so code that waits for focus can
		// proceed during the first run().
		host.controller.get().onWindowFocusChanged(true);
		host.run(500);
		return host;
	}

	/** Waits until the splash's Play button has faded in (at 2.8 s) and taps it. */
	void tapPlay() {
		// Leaves 700 ms beyond the 2.8 s fade-in, so the button is fully shown and accepts the
		// tap.
		run(3500);
		tap(screen().getContentView().findViewById(R.id.splash_play_button));
	}

	/**
	 * As a player: splash Play, then the menu pages until the puzzle's button is wholly on the
	 * screen, and a tap on it. A locked puzzle opens only once the test has called
	 * BillingManager.grantPurchase().
	 */
	@SuppressWarnings("unchecked")
	<T extends ActivityFragment> T openPuzzle(PuzzleType type) {
		tapPlay();
		run(2000);
		// The buttons are read by reflection and indexed by the enum's ordinal; the tag check
		// fails at once if that order ever differs from PuzzleType's.
		List<View> buttons = ReflectionHelpers.getField(screen(), "pieceButtons");
		View button = buttons.get(type.ordinal());
		assertSame(type, button.getTag());
		int[] at = new int[2];
		button.getLocationInWindow(at);
		// Pages left while the button's right edge lies past x 640. For example, a button at x 700
		// that is 100 wide has its edge at 800, so one 300 px swipe is made and the button is
		// measured again.
		while (at[0] + button.getWidth() > 640) {
			swipe(500, 180, 200, 180);
			run(1000);
			button.getLocationInWindow(at);
		}
		tap(button);
		run(1500);
		// Unchecked: the caller's T must be the class of the screen the button opens, or a
		// ClassCastException comes where the result is assigned.
		return (T) screen();
	}

	ActivityFragment screen() {
		// Null when no fragment carries that tag.
		return (ActivityFragment) activity.getSupportFragmentManager().findFragmentByTag("FragID");
	}

	/**
	 * Lets the main looper and the game loop run for the given time, one 16 ms frame at a time:
	 * each frame is handed on to the background loopers (the game loop's render thread) and their
	 * answers back to the main looper before the clock moves on.
	 */
	void run(long ms) {
		// Time is spent in whole 16 ms frames, rounded up: run(100) makes 7 passes, which is 112
		// ms, and run(0) does nothing.
		for (long t = 0; t < ms; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper()) {
					idleBackground(looper);
				}
			}
			// A second idle without moving the clock handles what the background loopers posted
			// back during this frame, before the next frame starts.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Runs what is due on a background looper. A new thread's looper may not loop yet (it is
	 * given real time to start), and a closing screen's may quit meanwhile (nothing is left).
	 */
	private static void idleBackground(Looper looper) {
		// Retries at most 2000 times with 1 ms sleeps, about two seconds of real time, then
		// rethrows. A dead thread ends the loop without an error.
		for (int tries = 0; looper.getThread().isAlive(); tries++) {
			try {
				shadowOf(looper).idle();
				return;
			} catch (IllegalStateException e) {
				// mQuitting is read from the MessageQueue by reflection; a queue that is quitting
				// has nothing left to run, so the failure is ignored.
				if (ReflectionHelpers.<Boolean>getField(looper.getQueue(), "mQuitting")) {
					return;
				}
				if (tries == 2000) {
					throw e;
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException interrupted) {
					// An interrupt ends the wait without rethrowing and leaves the looper unidled
					// for this frame.
					return;
				}
			}
		}
	}

	/** Taps the middle of the view, as a finger going down and up there. */
	void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		tapAt(at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
	}

	void tapAt(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		// After the finger lifts, 100 ms (seven frames) lets the click handler run and its
		// animations begin.
		run(100);
	}

	/** Drags a finger from one point to another in ten moves. */
	void swipe(float fromX, float fromY, float toX, float toY) {
		touch(MotionEvent.ACTION_DOWN, fromX, fromY);
		// Moves are spaced one frame apart in tenths of the distance. swipe(500, 180, 200, 180)
		// touches x 470, 440, ..., 200, about 30 px per 16 ms.
		for (int i = 1; i <= 10; i++) {
			run(16);
			touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10);
		}
		touch(MotionEvent.ACTION_UP, toX, toY);
		// Leaves time for the released gesture to snap, fling or open a screen.
		run(500);
	}

	/** A finger takes the view at its centre and swipes it to (x, y) of the window. */
	void drag(View view, float toX, float toY) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		swipe(at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, toX, toY);
	}

	void touch(int action, float x, float y) {
		// Down time and event time are both set to the current uptime, even for MOVE and UP;
		// events sent between two run() calls share one timestamp.
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * One step of input: "wait:MS", "tap:ID" (a view id name on the screen), "tapat:X:Y" or
	 * "swipe:X1:Y1:X2:Y2" (also a drag).
	 */
	void play(String step) {
		// "tapat:10:20" splits into {"tapat", "10", "20"}. Too few fields throws
		// ArrayIndexOutOfBoundsException, and a bad number throws NumberFormatException.
		String[] parts = step.split(":");
		switch (parts[0]) {
			case "wait":
				run(Long.parseLong(parts[1]));
				break;
			case "tap":
				// An unknown id name yields 0, and findViewById then finds no view, so tap() fails
				// on it.
				int id = activity.getResources().getIdentifier(parts[1], "id", activity.getPackageName());
				tap(screen().getContentView().findViewById(id));
				break;
			case "tapat":
				tapAt(Float.parseFloat(parts[1]), Float.parseFloat(parts[2]));
				break;
			case "swipe":
				swipe(Float.parseFloat(parts[1]), Float.parseFloat(parts[2]),
						Float.parseFloat(parts[3]), Float.parseFloat(parts[4]));
				break;
			default:
				throw new IllegalArgumentException("unknown step " + step);
		}
	}
}
