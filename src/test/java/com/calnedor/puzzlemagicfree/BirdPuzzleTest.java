/*
 * Robolectric tests that play the bird puzzle (PUZZLE_7) through a launched Host with the purchase
 * granted, and read the fragment's private state by reflection. They check piece placement,
 * scoring, the speed-up every ten points, a bird lost in the pond, the extra birds and pause.
 * Every test opens the puzzle with open, and most then call placeAll before the birds are reached.
 * playUntilScore, runUntil and runUntilInPlay advance the Host's clock in fixed steps while
 * polling a bird, so each wait is bounded in game time.
 */
package com.calnedor.puzzlemagicfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import dragdrop.DragController;
import dragdrop.DragItem;
import dragdrop.DropInfo;

@RunWith(RobolectricTestRunner.class)
public class BirdPuzzleTest {
	@After
	public void revoke() {
		// BillingManager is used through static calls, so a grant made in one test would carry
		// into the next unless it is revoked here.
		BillingManager.revokePurchase();
	}

	/** As a player who bought the puzzles: splash Play, page the menu to the bird button, tap it. */
	private static BirdPuzzleFragment open(Host host) {
		// The grant has to come first, because the puzzle is opened the way a player who bought it
		// would open it.
		BillingManager.grantPurchase();
		return host.openPuzzle(PuzzleType.PUZZLE_7);
	}

	private static <T> T get(Object o, String field) {
		return ReflectionHelpers.getField(o, field);
	}

	private static List<DropInfo> targets(BirdPuzzleFragment f) {
		return ((DragController) get(f, "dragController")).getDropTargets();
	}

	/** Drops every piece on its place, as the fragment's own auto-drop does. */
	private static void placeAll(Host host, BirdPuzzleFragment f) {
		List<DragItem> pieces = get(f, "pieces");
		for (int i = 0; i < pieces.size(); i++) {
			// Calls the drop handler directly with piece i and target i, so no touch is involved
			// and target order must match piece order. The 70 ms between drops and the closing 400
			// ms let the fragment run each drop's scheduled work and then bring the game in; the
			// first test waits the same 400 ms before it checks the score text.
			f.onPieceDropped(pieces.get(i), targets(f).get(i));
			host.run(70);
		}
		host.run(400);
	}

	private static int score(BirdPuzzleFragment f) {
		return get(f, "score");
	}

	/** Taps what can be seen of the bird. */
	private static void tap(Host host, View bird) {
		// getGlobalVisibleRect returns false when no part of the bird is on screen, and then
		// nothing is tapped. Otherwise the tap lands on the centre of the visible part, not of the
		// whole view.
		Rect r = new Rect();
		if (bird.getGlobalVisibleRect(r)) {
			host.tapAt(r.centerX(), r.centerY());
		}
	}

	/**
	 * Plays the bird as a player keeping it out of the pond: launches it, rescues it from the
	 * fall and makes it hop while it sinks, until it leaves the top.
	 */
	private static void playUntilScore(Host host, BirdPuzzleFragment f, GameImageViewInterpolated bird) {
		int before = score(f);
		// Runs at most 60 rounds of 300 ms, which is 18 s of game time, and taps only in states 0,
		// 2, 3 and 5. The loop ends on the first change of score, so the assertion fails on a
		// timeout or if more than one point came in one round.
		for (int i = 0; i < 60 && score(f) == before; i++) {
			int state = bird.state.get();
			if (state == 0 || state == 2 || state == 3 || state == 5) {
				tap(host, bird);
			}
			host.run(300);
		}
		assertEquals(before + 1, score(f));
	}

	@Test
	public void piecesGoOnTheirPlacesThenALaunchedBirdScores() {
		Host host = Host.launch();
		BirdPuzzleFragment f = open(host);
		List<DragItem> pieces = get(f, "pieces");
		List<DropInfo> targets = targets(f);

		// a piece dropped on another piece's place goes back to the tray
		View first = pieces.get(0).getViewReference().get();
		// Piece 0 is dropped on target 1's centre. It must stay in its parent, return to
		// translation 0 within half a pixel, and leave placedPieces null.
		host.drag(first, targets.get(1).bounds.centerX(), targets.get(1).bounds.centerY());
		assertNotNull(first.getParent());
		assertEquals(0f, first.getTranslationX(), 0.5f);
		assertNull(get(f, "placedPieces"));

		for (int i = 0; i < pieces.size(); i++) {
			View piece = pieces.get(i).getViewReference().get();
			Rect place = targets.get(i).bounds;
			host.drag(piece, place.centerX(), place.centerY());
			assertNull(piece.getParent());
			assertEquals(i + 1, (int) get(f, "placedCount"));
			// drops 0, 6 and 14 start little bird flights over the picture
			if (i == 0 || i == 6 || i == 14) {
				GameImageViewInterpolated flight = get(f, i == 0 ? "flyingBirdZero" : i == 6 ? "flyingBirdSix" : "flyingBirdFourteen");
				assertEquals(1f, flight.getAlpha(), 0f);
				assertTrue(flight.getCurrentModel().getActive());
				assertNotNull(flight.getParent());
			}
		}
		// 400 ms after the last drop, the score shows 0, the blue bird waits in state 0 and the
		// red one is still fully transparent.
		host.run(400);
		TextView scoreText = get(f, "scoreText");
		assertEquals("0", scoreText.getText().toString());
		assertTrue(scoreText.isShown());
		GameImageViewInterpolated blue = get(f, "blueBird");
		assertEquals(0, blue.state.get());
		assertTrue(blue.isShown());
		assertEquals(0f, ((View) get(f, "redBird")).getAlpha(), 0f);

		tap(host, blue);
		assertEquals(2, blue.state.get());
		playUntilScore(host, f, blue);
		assertEquals("1", scoreText.getText().toString());
	}

	/** Runs until the bird reaches the state, at most the given time. */
	private static void runUntil(Host host, GameImageViewInterpolated bird, int state, int ms) {
		// Polls in 100 ms steps, so ms is in effect rounded up to a multiple of 100. On a timeout,
		// the assertion after the loop reports the state the bird reached.
		for (int t = 0; t < ms && bird.state.get() != state; t += 100) {
			host.run(100);
		}
		assertEquals(state, bird.state.get());
	}

	/** Runs until the bird is in play or out of it, at most the given time. */
	private static void runUntilInPlay(Host host, Object bird, boolean inPlay, int ms) {
		for (int t = 0; t < ms && (boolean) get(bird, "inPlay") != inPlay; t += 100) {
			host.run(100);
		}
		assertEquals(inPlay, get(bird, "inPlay"));
	}

	@Test
	public void everyTenPointsTheNextBirdsFlyFaster() {
		Host host = Host.launch();
		BirdPuzzleFragment f = open(host);
		placeAll(host, f);
		GameImageViewInterpolated blue = get(f, "blueBird");
		// Starting from 8, two points cross the tenth: at 9 the multiplier is still 1, and at 10
		// it is 1.4. The speeds read after the next launch, 4.2 and 11.2, are 1.4 × 3 and 1.4 × 8.
		ReflectionHelpers.setField(f, "score", 8);

		playUntilScore(host, f, blue);
		assertEquals("9", ((TextView) get(f, "scoreText")).getText().toString());
		assertEquals(1f, (float) get(f, "speedMultiplier"), 0f);
		playUntilScore(host, f, blue);
		assertEquals(1.4f, (float) get(f, "speedMultiplier"), 1e-6f);
		assertEquals(10, score(f));

		// the bird comes back and, launched again, takes the new speeds
		runUntil(host, blue, 0, 5000);
		tap(host, blue);
		assertEquals(4.2f, (float) get(blue, "slowSpeed"), 1e-5f);
		assertEquals(11.2f, (float) get(blue, "fastSpeed"), 1e-5f);
	}

	@Test
	public void aBirdThatSinksToTheBottomIsLostAndComesBack() {
		Host host = Host.launch();
		BirdPuzzleFragment f = open(host);
		placeAll(host, f);
		GameImageViewInterpolated blue = get(f, "blueBird");
		tap(host, blue);
		runUntil(host, blue, 3, 3000);
		// rescued from the pond, it glides to a column and sinks
		tap(host, blue);
		runUntil(host, blue, 5, 3000);
		// These loops have no time limit, unlike runUntil. The first waits for the pond warning to
		// pass, and after that a tap no longer changes state 5.
		while ((boolean) get(blue, "pondWarningPending")) {
			host.run(100);
		}
		// near the bottom it can no longer be rescued
		tap(host, blue);
		assertEquals(5, blue.state.get());
		while ((boolean) get(blue, "inPlay")) {
			host.run(100);
		}
		assertFalse(blue.getCurrentModel().getVisible());
		assertEquals(0, score(f));
		host.run(1600);
		assertTrue((boolean) get(blue, "inPlay"));
		assertEquals(1, blue.state.get());
		assertEquals(0f, blue.getY(), 0f);
	}

	@Test
	public void theRedAndPurpleBirdsJoinAfterTheFirstPoint() {
		Host host = Host.launch();
		BirdPuzzleFragment f = open(host);
		placeAll(host, f);
		GameImageViewInterpolated blue = get(f, "blueBird");
		GameImageViewInterpolated red = get(f, "redBird");
		GameImageViewInterpolated purple = get(f, "purpleBird");
		// With no point, red stays out for 7 s. After the first point it is still out at 6 s and
		// in play at 6.5 s, so its entry falls between the two.
		host.run(7000);
		assertFalse((boolean) get(red, "inPlay"));

		playUntilScore(host, f, blue);
		host.run(6000);
		assertFalse((boolean) get(red, "inPlay"));
		host.run(500);
		assertTrue((boolean) get(red, "inPlay"));
		assertEquals(1f, red.getAlpha(), 0f);
		assertFalse((boolean) get(purple, "inPlay"));
		host.run(13500);
		assertFalse((boolean) get(purple, "inPlay"));
		// at 20.3 s purple is asked for; the request waits while another bird is brought in
		runUntilInPlay(host, purple, true, 12000);
		assertEquals(1f, purple.getAlpha(), 0f);
	}

	@Test
	public void aBirdAskedForWhileAllThreeFlyDoesNotStopTheNextOne() {
		Host host = Host.launch();
		BirdPuzzleFragment f = open(host);
		placeAll(host, f);
		Object gate = get(f, "pendingGate");
		Object red = get(f, "redBird");
		Object purple = get(f, "purpleBird");
		// the tickers' requests bring in red, then purple; a third finds no bird left
		ReflectionHelpers.callInstanceMethod(gate, "request");
		runUntilInPlay(host, red, true, 100);
		host.run(3000);
		ReflectionHelpers.callInstanceMethod(gate, "request");
		runUntilInPlay(host, purple, true, 3000);
		host.run(3000);
		ReflectionHelpers.callInstanceMethod(gate, "request");

		// red, left alone, is lost, and the request its exit makes brings it back
		runUntilInPlay(host, red, false, 40000);
		runUntilInPlay(host, red, true, 10000);
	}

	@Test
	public void pauseStopsTheBirdsAndTheMenuButtonGoesBack() {
		Host host = Host.launch();
		BirdPuzzleFragment f = open(host);
		placeAll(host, f);
		GameImageViewInterpolated blue = get(f, "blueBird");
		tap(host, blue);
		host.run(200);
		float y = blue.getY();
		// While paused, the bird's y stays the same over 500 ms. Within 300 ms of resume it grows,
		// so the bird moves down the screen again.
		host.controller.pause();
		host.run(500);
		assertEquals(y, blue.getY(), 0f);
		host.controller.resume();
		host.run(300);
		assertTrue(blue.getY() > y);

		runUntil(host, blue, 3, 3000);
		host.tap((View) get(f, "menuButton"));
		host.run(1000);
		assertTrue(host.screen() instanceof MenuFragment);
	}
}
