/*
 * Robolectric tests that open the spaceship puzzle the way a player does, through the splash and
 * the menu. They complete it by dragging each tray holder onto its slot, then check the flying
 * ship, the star stream, pause and resume, steering taps, laughs and the bubbles. Helpers read the
 * fragment's private fields by name through ReflectionHelpers, so renaming such a field breaks
 * these tests when they run, not when they compile. Every test calls openFromMenu first, and every
 * test that needs the ship flying calls completePuzzle before its checks.
 */
package com.calnedor.puzzlemagicfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import dragdrop.DragItem;

@RunWith(RobolectricTestRunner.class)
public class SpaceshipPuzzleTest {
	/**
	 * Application context, used to read and set PurchaseSettings before and after the screen
	 * opens.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** Splash Play, then the menu's second page (PUZZLE_2, the free puzzle) as a player reaches it. */
	private static Host openFromMenu() {
		Host host = Host.launch();
		// SplashTest shows that the play button ignores taps until it has faded in, so this wait
		// must come before the tap.
		host.run(3500);
		host.tap(host.screen().getContentView().findViewById(R.id.splash_play_button));
		host.run(2000);
		assertTrue(host.screen() instanceof MenuFragment);
		// A leftward swipe at mid height turns the menu to its second page, and the tap at x 320
		// then hits the entry in the middle of that page.
		host.swipe(500, 180, 150, 180);
		host.run(1000);
		host.tapAt(320, 180);
		host.run(1000);
		assertTrue(host.screen() instanceof SpaceshipPuzzleFragment);
		return host;
	}

	/**
	 * T is inferred from the assignment target, so a wrong field type fails with a
	 * ClassCastException where the value is assigned, and a misspelled name fails at run time.
	 */
	private static <T> T field(Host host, String name) {
		return ReflectionHelpers.getField(host.screen(), name);
	}

	private static View holder(Host host, int i) {
		List<DragItem> holders = field(host, "pieceHolders");
		return holders.get(i).getViewReference().get();
	}

	private static float[] centre(View view) {
		// getX and getY are relative to the parent and include translation, so this centre follows
		// a view while it is moved or animated.
		return new float[] {view.getX() + view.getWidth() / 2f, view.getY() + view.getHeight() / 2f};
	}

	/** Drags holder i from the tray onto the centre of the given view. */
	private static void drag(Host host, int i, View onto) {
		float[] from = centre(holder(host, i));
		float[] to = centre(onto);
		host.swipe(from[0], from[1], to[0], to[1]);
	}

	/** Places every piece on its own slot. */
	private static void completePuzzle(Host host) {
		List<ImageView> slots = field(host, "pieceViews");
		// Relies on holder i and slot i belonging to the same piece, that is, on pieceHolders and
		// pieceViews keeping one index order.
		for (int i = 0; i < slots.size(); i++) {
			drag(host, i, slots.get(i));
		}
		host.run(500);
	}

	/** Whether one of a column's two star tiles covers the top of the screen. */
	private static boolean covers(View tile, View partner) {
		// A tile covers the top edge when its top is at or above 0 and its bottom is below 0; for
		// example, y -100 with height 360 covers it, and y 0 with height 0 does not.
		return tile.getY() <= 0 && tile.getY() + tile.getHeight() > 0
				|| partner.getY() <= 0 && partner.getY() + partner.getHeight() > 0;
	}

	@Test
	public void piecesGoOntoTheirPlacesThenTheShipFlies() {
		Host host = openFromMenu();
		List<ImageView> slots = field(host, "pieceViews");
		// The puzzle must have exactly fourteen pieces, which also bounds completePuzzle's loop.
		assertEquals(14, slots.size());
		// a wrong drop goes back to the tray
		View first = holder(host, 0);
		float[] rest = centre(first);
		// Slot 5 is not piece 0's place, so the drop must be refused: the view stays attached,
		// comes back to its resting x within 1 px, and no piece counts as placed.
		drag(host, 0, slots.get(5));
		assertNotNull(first.getParent());
		assertEquals(rest[0], centre(first)[0], 1f);
		assertEquals(0, (int) ReflectionHelpers.getField(host.screen(), "placedCount"));

		completePuzzle(host);
		assertEquals(14, (int) ReflectionHelpers.getField(host.screen(), "placedCount"));
		// A placed holder is taken out of the tray, so its view loses its parent.
		assertNull(first.getParent());
		GameImageViewInterpolated ship = field(host, "spaceship");
		assertEquals(1f, ship.getAlpha(), 0.01f);
		// backgroundMusic wraps the MediaPlayer in a field named player.
		MediaPlayer music = ReflectionHelpers.getField(field(host, "backgroundMusic"), "player");
		assertTrue(music.isPlaying());
		// the stars stream past: a tile moves down
		GameImageViewInterpolated stars = field(host, "backgroundLayerA");
		float y = stars.getY();
		host.run(500);
		assertTrue(stars.getY() > y);
		// endlessly: each tile that leaves at the bottom goes back above its partner
		for (int t = 0; t < 20; t++) {
			host.run(500);
			assertTrue(covers(stars, field(host, "backgroundLayerC")));
			assertTrue(covers(field(host, "backgroundLayerE"), field(host, "backgroundLayerG")));
		}

		// pause stops the stream and the music, resume goes on with both
		host.controller.pause();
		host.activity.onWindowFocusChanged(false);
		host.run(200);
		assertFalse(music.isPlaying());
		y = stars.getY();
		host.run(500);
		// A y that does not change over 500 ms, within 0.01, shows the stream has stopped and not
		// just slowed.
		assertEquals(y, stars.getY(), 0.01f);
		host.controller.resume();
		host.activity.onWindowFocusChanged(true);
		host.run(500);
		assertTrue(music.isPlaying());
		assertTrue(stars.getY() > y);
	}

	/** The tint on the first slot (0 for none). */
	private static int tint(Host host) {
		List<ImageView> slots = field(host, "pieceViews");
		ColorFilter filter = slots.get(0).getBackground().getColorFilter();
		// getColor is called by reflection because the ColorFilter type declares no such method.
		return filter == null ? 0 : (int) ReflectionHelpers.callInstanceMethod(filter, "getColor");
	}

	/** Runs for ms and gives how the first piece (place in the tray) and its slot (tint) looked. */
	private static Set<String> tutorialLooks(Host host, long ms) {
		View first = holder(host, 0);
		Set<String> looks = new HashSet<String>();
		// Samples every 32 ms, so 4000 ms gives 125 samples. The set keeps only the distinct "x
		// tint" strings, so order and repeats are lost.
		for (long t = 0; t < ms; t += 32) {
			host.run(32);
			// Integer.toHexString(0) gives "0", which matches the " 0" entries the tests expect
			// when there is no tint.
			looks.add(first.getX() + " " + Integer.toHexString(tint(host)));
		}
		return looks;
	}

	@Test
	public void tutorialShakesTheFirstPieceUntilItIsPickedUpAndIsThenOffForGood() {
		// The tutorial flag must be set before the screen opens.
		PurchaseSettings.setTutorial(context, true);
		Host host = openFromMenu();
		View first = holder(host, 0);
		float rest = first.getX();
		// after a wait it shakes the piece aside and marks its slot, in turn
		Set<String> shaking = new HashSet<String>(Arrays.asList(rest + " 0",
				(rest - GameUtils.scaleByLongSideInt(10)) + " 55000000"));
		assertEquals(shaking, tutorialLooks(host, 4000));

		float[] at = centre(first);
		// ACTION_DOWN alone must turn the stored tutorial setting off, before the finger lifts.
		host.touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
		host.run(100);
		assertFalse(PurchaseSettings.isTutorialEnabled(context));
		host.touch(MotionEvent.ACTION_UP, at[0], at[1]);
		host.run(500);
		// After the pick-up only one look remains: the resting x with no tint.
		assertEquals(Collections.singleton(first.getX() + " 0"), tutorialLooks(host, 4000));

		// the menu button goes back; opened again, the puzzle shows no tutorial
		host.tap(field(host, "touchOverlay"));
		host.run(1500);
		assertTrue(host.screen() instanceof MenuFragment);
		host.tapAt(320, 180);
		host.run(1000);
		assertTrue(host.screen() instanceof SpaceshipPuzzleFragment);
		// A single look means neither the shake nor the tint comes back.
		assertEquals(1, tutorialLooks(host, 4000).size());
	}

	/** A point on the given half of the screen that no bubble nor the happy button covers. */
	private static float[] freePoint(Host host, boolean left) {
		List<View> covers = new ArrayList<View>(field(host, "layer6Pieces"));
		covers.add(field(host, "happyButton"));
		// Scans rows y 120 to 320 and columns x 40 to 280 in steps of 20. On the right half x is
		// mirrored as 640 - x, so 40 becomes 600. The 20 px margin keeps the tap clear of bubbles
		// that move during the run.
		for (int y = 120; y < 340; y += 20) {
			for (int x = 40; x < 300; x += 20) {
				int px = left ? x : 640 - x;
				if (!covered(covers, null, px, y, 20)) {
					return new float[] {px, y};
				}
			}
		}
		// Every scanned point was covered, so the test cannot tap freely.
		throw new AssertionError("no free point");
	}

	@Test
	public void tapsTurnTheShipAndTheStreamOneStepWithinThreeAngles() {
		Host host = openFromMenu();
		completePuzzle(host);
		GameImageViewInterpolated ship = field(host, "spaceship");
		GameImageViewInterpolated stars = field(host, "backgroundLayerA");
		// Two left taps and then three right ones. The first left turns -90 to -130, and the
		// second stays there at the limit. Right taps then go to -90 and -50, and the last one
		// stays at -50.
		boolean[] lefts = {true, true, false, false, false};
		float[] rotations = {-130, -130, -90, -50, -50};
		for (int i = 0; i < lefts.length; i++) {
			float[] at = freePoint(host, lefts[i]);
			host.tapAt(at[0], at[1]);
			// 700 ms lets the turn finish before the rotation is read.
			host.run(700);
			assertEquals(rotations[i], ship.getRotation(), 0.01f);
			// the stream falls at 180 degrees less the ship's rotation
			assertEquals(180 - rotations[i], stars.getCurrentModel().getAngle(), 0.01);
		}
		// the happy button makes it laugh, the two laughs in turn, each back to idle at its end
		for (int laugh = 1; laugh <= 2; laugh++) {
			host.tap(field(host, "happyButton"));
			// The laugh model is chosen at the tap itself, before any run; within 5000 ms it must
			// have returned to model 0.
			assertEquals(laugh, ship.getCurrentModelIndexInUse());
			host.run(5000);
			assertEquals(0, ship.getCurrentModelIndexInUse());
		}
	}

	/** Whether one of the views other than the given one, grown by the margin, lies over the point. */
	private static boolean covered(List<? extends View> covers, View except, float x, float y, int margin) {
		for (View cover : covers) {
			Rect rect = new Rect();
			// getGlobalVisibleRect returns false for views that are not on screen, so those are
			// skipped.
			if (cover != except && cover.getGlobalVisibleRect(rect)) {
				// A negative inset grows the rect on every side; for example, (0,0,100,100) with
				// margin 20 becomes (-20,-20,120,120).
				rect.inset(-margin, -margin);
				if (rect.contains((int) x, (int) y)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Taps the centre of a view that may be turned (Host.tap goes by its turned corner). */
	private static void tapCentre(Host host, View view) {
		float[] at = centre(view);
		host.tapAt(at[0], at[1]);
	}

	@Test
	public void aTappedBubblePopsOnceThenSpinsAndGrowsOnEveryTap() {
		Host host = openFromMenu();
		completePuzzle(host);
		List<GameImageViewInterpolated> bubbles = field(host, "layer6Pieces");
		// another bubble or the close button's touch area over a bubble's centre takes the tap first
		List<View> covers = new ArrayList<View>(bubbles);
		covers.add(field(host, "touchOverlay"));
		GameImageViewInterpolated bubble = null;
		// Polls for up to 400 × 32 ms, about 12.8 s. Only the first nine bubbles count, and each
		// must be in state 1, lie wholly inside x 0 to 640 and y 0 to 260, and have an uncovered
		// centre. A later match in the same pass replaces an earlier one.
		for (int t = 0; t < 400 && bubble == null; t++) {
			host.run(32);
			for (GameImageViewInterpolated candidate : bubbles.subList(0, 9)) {
				if (candidate.state.get() == 1 && candidate.getX() > 0 && candidate.getY() > 0
						&& candidate.getX() + candidate.getWidth() < 640
						&& candidate.getY() + candidate.getHeight() < 260
						&& !covered(covers, candidate, centre(candidate)[0], centre(candidate)[1], 0)) {
					bubble = candidate;
				}
			}
		}
		assertNotNull(bubble);
		float startScale = bubble.getCurrentModel().getScale();
		// The side is judged by the bubble's centre against x 320, and it decides the expected
		// angles.
		boolean rightHalf = bubble.getX() + bubble.getWidth() / 2f >= 320;
		tapCentre(host, bubble);
		// The first tap must set state 2 and canPop false, show the burst, add 6 to the scale, and
		// set the angle: 220 on the right half and 320 on the left.
		assertEquals(2, bubble.state.get());
		assertFalse((Boolean) ReflectionHelpers.getField(bubble, "canPop"));
		View burst = ReflectionHelpers.getField(bubble, "popView");
		assertNotNull(burst.getParent());
		assertEquals(startScale + 6, bubble.getCurrentModel().getScale(), 0.01f);
		// the first tap sends it to the side it is on
		assertEquals(rightHalf ? 220 : 320, bubble.getCurrentModel().getAngle(), 0.01);
		assertTrue(bubble.getCurrentModel().isRotating());
		host.run(500);
		// The burst view is removed again within 500 ms.
		assertNull(burst.getParent());

		tapCentre(host, bubble);
		// no second burst; the angle swings to the other side and it grows again
		assertNull(burst.getParent());
		assertEquals(rightHalf ? 320 : 220, bubble.getCurrentModel().getAngle(), 0.01);
		// Each tap adds 6, so two taps give startScale + 12.
		assertEquals(startScale + 12, bubble.getCurrentModel().getScale(), 0.01f);

		// once below the screen it is idle, and when it falls again it is whole and still
		runUntil(host, bubble, 0, 5000);
		runUntil(host, bubble, 1, 40000);
		assertTrue((Boolean) ReflectionHelpers.getField(bubble, "canPop"));
		assertEquals(startScale, bubble.getCurrentModel().getScale(), 0.01f);
		assertEquals(270, bubble.getCurrentModel().getAngle(), 0.01);
		assertFalse(bubble.getCurrentModel().isRotating());
		assertEquals(0, bubble.getRotation(), 0.01f);
	}

	private static void runUntil(Host host, GameImageViewInterpolated view, int state, long ms) {
		// Steps 32 ms at a time and stops as soon as the state is reached; the assert fails if ms
		// runs out first.
		for (long t = 0; t < ms && view.state.get() != state; t += 32) {
			host.run(32);
		}
		assertEquals(state, view.state.get());
	}
}
