/*
 * Robolectric tests for the car puzzle, played by touch. solve drags tray pieces onto the drop
 * targets with the same index, and drivingToy solves all 23 and waits for the road, the car and
 * the buttons. The tests then check road scrolling through CarouselLayout.getCellX, the car's
 * state number, the sounds through each clip's AudioTrack play state, the gas button's speed and
 * needle, and the bees. Private fields are read by reflection, and runUntilState polls a view's
 * state for up to 150 steps of 100 ms, which is 15 s of game time.
 */
package com.calnedor.puzzlemagicfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.media.AudioTrack;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Set;

import dragdrop.DragController;
import dragdrop.DragItem;

/** The car puzzle PUZZLE_3 (PuzzleFragment): the 23 pieces, the bees and the driving toy. */
@RunWith(RobolectricTestRunner.class)
public class CarPuzzleTest {
	@After
	public void revoke() {
		BillingManager.revokePurchase();
	}

	private static <T> T get(Object owner, String name) {
		return ReflectionHelpers.getField(owner, name);
	}

	/** Drags the tray pieces from..to-1 onto their places, one after the other. */
	private static void solve(Host host, PuzzleFragment car, int from, int to) {
		List<DragItem> pieces = get(car, "pieceSlots");
		DragController controller = get(car, "dragController");
		for (int i = from; i < to; i++) {
			View piece = pieces.get(i).getViewReference().get();
			Rect place = controller.getDropTargets().get(i).bounds;
			drag(host, piece, place.centerX(), place.centerY());
			assertNull(piece.getParent());
		}
	}

	/** Presses on the view's middle, moves the finger to (x, y) and lifts it there. */
	private static void drag(Host host, View view, float x, float y) {
		// The start point comes from getX and getY, the view's position in its parent, so it
		// matches a window touch point only while that parent lies at the window's origin.
		float fromX = view.getX() + view.getWidth() / 2f, fromY = view.getY() + view.getHeight() / 2f;
		host.touch(MotionEvent.ACTION_DOWN, fromX, fromY);
		// 16 ms pass between the press and the first move. The finger then goes through the
		// midpoint before it reaches (x, y), and the 100 ms after the lift let the drop settle.
		host.run(16);
		host.touch(MotionEvent.ACTION_MOVE, (fromX + x) / 2, (fromY + y) / 2);
		host.touch(MotionEvent.ACTION_MOVE, x, y);
		host.touch(MotionEvent.ACTION_UP, x, y);
		host.run(100);
	}

	/** Opens the puzzle, solves it and waits until the road, the car and the buttons are in. */
	private static PuzzleFragment drivingToy(Host host) {
		PuzzleFragment car = host.openPuzzle(PuzzleType.PUZZLE_3);
		solve(host, car, 0, 23);
		host.run(2500);
		return car;
	}

	private static boolean playing(Object soundClip) {
		// A clip counts as playing only when its private AudioTrack reports PLAYSTATE_PLAYING;
		// paused and stopped both give false.
		return ((AudioTrack) get(soundClip, "track")).getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
	}

	private static Set<?> carStates(PuzzleFragment car) {
		// Reads gameState from the fragment, then reads that object's activeStates set.
		return get(get(car, "gameState"), "activeStates");
	}

	private static void runUntilState(Host host, GameImageViewInterpolated view, int state) {
		for (int t = 0; t < 150 && view.state.get() != state; t++) {
			host.run(100);
		}
		assertEquals(state, view.state.get());
	}

	@Test
	public void puzzleSolvedFromTheMenuThenTheCarDrivesJumpsAndPauses() {
		BillingManager.grantPurchase();
		Host host = Host.launch();
		PuzzleFragment car = host.openPuzzle(PuzzleType.PUZZLE_3);
		View layer = car.getContentView();
		// a drop away from its place sends the piece back to the tray
		View first = ((List<DragItem>) get(car, "pieceSlots")).get(0).getViewReference().get();
		// (20, 340) is away from piece 0's place. The piece must come back into the content view
		// with translationX exactly 0.
		drag(host, first, 20, 340);
		host.run(300);
		assertSame(layer, first.getParent());
		assertEquals(0f, first.getTranslationX(), 0f);

		solve(host, car, 0, 23);
		host.run(2500);
		CarouselLayout road = get(car, "road");
		GameImageViewInterpolated carView = get(car, "carView");
		float x = road.getCellX(6);
		host.run(500);
		// Cell 6's x must grow by more than 50 px in 500 ms, which shows the road scrolling.
		assertTrue(road.getCellX(6) > x + 50);
		assertTrue(playing(get(car, "engineSound")));
		RotatingSprite wheels = ((GameImageViewInterpolated) get(carView, "models")).getCurrentModel();
		assertEquals(0, wheels.groupId);
		assertTrue(wheels.getActive());

		// the horn alternates its two clips
		host.tap(get(car, "hornButton"));
		// hornToggle flips on each tap: false after the first tap, true after the second.
		assertFalse((Boolean) get(car, "hornToggle"));
		host.tap(get(car, "hornButton"));
		assertTrue((Boolean) get(car, "hornToggle"));

		// the obstacle: the car jumps over it and lands back on the road
		float groundY = carView.getY();
		host.tap(get(car, "obstacleButton"));
		// State 11 is reached with the car more than 50 px above the ground. Back in state 0, it
		// must be at exactly the same y, with rotation 0 and a single active state left.
		runUntilState(host, carView, 11);
		assertTrue(carView.getY() < groundY - 50);
		runUntilState(host, carView, 0);
		assertEquals(groundY, carView.getY(), 0f);
		assertEquals(0f, carView.getRotation(), 0f);
		assertEquals(1, carStates(car).size());

		host.controller.pause();
		x = road.getCellX(6);
		host.run(500);
		assertEquals(x, road.getCellX(6), 0f);
		assertFalse(playing(get(car, "engineSound")));
		host.controller.resume();
		// After resume, window focus is also reported before the road and the engine are expected
		// to move again.
		host.activity.onWindowFocusChanged(true);
		host.run(500);
		assertTrue(road.getCellX(6) > x);
		assertTrue(playing(get(car, "engineSound")));

		host.tap(get(car, "menuOverlay"));
		host.run(1000);
		assertTrue(host.screen() instanceof MenuFragment);
	}

	@Test
	public void gasSpeedsUpToItsCapAndOnlyWhileTheCarIsOnTheGround() {
		BillingManager.grantPurchase();
		Host host = Host.launch();
		PuzzleFragment car = drivingToy(host);
		CarouselLayout road = get(car, "road");
		View gas = get(car, "gasButton");
		View pointer = get(car, "gasPointer");
		Object engine = get(car, "engineSound");
		// a tapped car bounces off the road: gas does nothing then
		host.tap(get(car, "carView"));
		host.tap(gas);
		assertEquals(-GameUtils.scaleByLongSide(8f), road.scrollSpeed, 0.001f);
		assertEquals(220f, pointer.getRotation(), 0f);
		host.run(1500);

		// held, it presses again every 360 ms: at 0, 360 and 720
		float x = gas.getX() + gas.getWidth() / 2f, y = gas.getY() + gas.getHeight() / 2f;
		host.touch(MotionEvent.ACTION_DOWN, x, y);
		host.run(1000);
		host.touch(MotionEvent.ACTION_UP, x, y);
		host.run(500);
		// The three presses take the road speed from 8 to 17 and the needle from 220° to 280°,
		// which is 20° per press.
		assertEquals(-GameUtils.scaleByLongSide(17f), road.scrollSpeed, 0.001f);
		assertEquals(280f, pointer.getRotation(), 0f);
		assertEquals(1.15f, ReflectionHelpers.<Float>getField(engine, "speed"), 0.001f);

		// 13 presses reach the cap; the needle stops after 15 turns and the pitch near 1.5
		for (int i = 0; i < 13; i++) {
			host.tap(gas);
		}
		// Thirteen more presses take the road to 47. The needle stops at 220 + 15 × 20 = 520°, so
		// the last presses no longer turn it, and the engine speed stops at 1.55.
		assertEquals(-GameUtils.scaleByLongSide(47f), road.scrollSpeed, 0.001f);
		assertEquals(520f, pointer.getRotation(), 0f);
		assertEquals(1.55f, ReflectionHelpers.<Float>getField(engine, "speed"), 0.001f);
	}

	@Test
	public void jumpIntoDeepWaterSinksTheCarAndATapBringsItBackUp() {
		BillingManager.grantPurchase();
		Host host = Host.launch();
		PuzzleFragment car = drivingToy(host);
		CarouselLayout road = get(car, "road");
		GameImageViewInterpolated carView = get(car, "carView");
		// launched at this point of the road, the jump ends over the deep water
		while (road.getCellX(6) < -250) {
			host.run(100);
		}
		host.tap(get(car, "obstacleButton"));
		// In state 12 the road holds still and the engine stops; in state 14 the underwater clip
		// plays. A tap then leads to state 8, after which the road and the engine start again and
		// the underwater clip stops.
		runUntilState(host, carView, 12);
		float x = road.getCellX(6);
		host.run(300);
		assertEquals(x, road.getCellX(6), 0f);
		assertFalse(playing(get(car, "engineSound")));
		runUntilState(host, carView, 14);
		assertTrue(playing(get(car, "underWaterSound")));

		host.tap(carView);
		runUntilState(host, carView, 8);
		host.run(300);
		assertTrue(road.getCellX(6) > x);
		assertTrue(playing(get(car, "engineSound")));
		assertFalse(playing(get(car, "underWaterSound")));
	}

	@Test
	public void beesAreRemovedOnceOffScreen() {
		BillingManager.grantPurchase();
		Host host = Host.launch();
		PuzzleFragment car = host.openPuzzle(PuzzleType.PUZZLE_3);
		// Six pieces bring beeSprite1 into the content view. beeSprite2 is read only after pieces
		// 6 to 16 are placed.
		solve(host, car, 0, 6);
		GameImageViewInterpolated bee = get(car, "beeSprite1");
		View layer = car.getContentView();
		assertSame(layer, bee.getParent());
		// tapped, it spins away to the left
		host.tap(bee);
		// While the bee is still attached, its right edge never goes left of 0. It must be removed
		// within 5 s, once that edge has passed 0.
		for (int t = 0; t < 50 && bee.getParent() != null; t++) {
			assertTrue(bee.getX() + bee.getWidth() >= 0);
			host.run(100);
		}
		assertNull(bee.getParent());
		assertTrue(bee.getX() + bee.getWidth() < 0);

		// untapped, it flies off the top
		solve(host, car, 6, 17);
		bee = get(car, "beeSprite2");
		assertSame(layer, bee.getParent());
		// The untapped second bee gets up to 10 s. Its bottom edge stays at or below 0 until it is
		// removed.
		for (int t = 0; t < 100 && bee.getParent() != null; t++) {
			assertTrue(bee.getY() + bee.getHeight() >= 0);
			host.run(100);
		}
		assertNull(bee.getParent());
		assertTrue(bee.getY() + bee.getHeight() < 0);
	}
}
