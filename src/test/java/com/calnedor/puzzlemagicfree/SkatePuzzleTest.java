/*
 * Plays PUZZLE_6 end to end through Host after granting the purchase. solve() drops each of the 23
 * pieces on the centre of its drop target, then the tests tap the hen and pirouette sprites and
 * follow each dive into a hole and return. Progress is read from a sprite's background (null while
 * in the hole), its fadeView alpha and its current model's active flag. @After revokes the static
 * grant so it does not reach the next test.
 */
package com.calnedor.puzzlemagicfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SkatePuzzleTest {
	@After
	public void revoke() {
		BillingManager.revokePurchase();
	}

	/** Places all 23 pieces, then lets the ice scene come up. */
	private static PuzzleFragment3 solve(Host host, PuzzleFragment3 skate) {
		int[] layer = new int[2];
		// Drop target bounds are in the drag layer's coordinates, so the layer's window offset is
		// added to turn them into touch positions.
		skate.dragLayer.getLocationInWindow(layer);
		for (int i = 0; i < 23; i++) {
			View piece = skate.dragItems.get(i).getViewReference().get();
			Rect target = skate.dragController.getDropTargets().get(i).bounds;
			host.drag(piece, layer[0] + target.centerX(), layer[1] + target.centerY());
			// An accepted drop detaches the piece view, so a null parent proves the piece was
			// placed.
			assertNull("piece " + i + " placed", piece.getParent());
		}
		host.run(200);
		return skate;
	}

	@Test
	public void theSolvedPuzzleShowsTheIceWhereTappedSkatersDiveAndLandAgain() {
		BillingManager.grantPurchase();
		Host host = Host.launch();
		PuzzleFragment3 skate = host.openPuzzle(PuzzleType.PUZZLE_6);
		// a drop away from its outline goes back to the tray
		View first = skate.dragItems.get(0).getViewReference().get();
		// A point near the left edge, 10 px short of GameUtils.shortSide, away from the piece's
		// outline.
		host.drag(first, 10, GameUtils.shortSide - 10);
		host.run(300);
		assertSame(skate.dragLayer, first.getParent());
		solve(host, skate);

		host.tap(skate.henSprite);
		host.run(300);
		assertNull("the hen is in the hole", skate.henSprite.getBackground());
		host.run(2000);
		assertNotNull("the hen is back on the ice", skate.henSprite.getBackground());
		// After landing, the fade overlay is fully transparent again.
		assertEquals(0f, skate.henSprite.fadeView.getAlpha(), 0f);
		host.tap(skate.piruettSprite);
		host.run(300);
		assertNull("the pirouette man is in the hole", skate.piruettSprite.getBackground());
		host.run(2000);
		assertNotNull(skate.piruettSprite.getBackground());
		// the hen dives again; leaving the game pauses the dive, coming back goes on with it
		host.tap(skate.henSprite);
		host.run(300);
		host.controller.userLeaving().pause();
		host.run(1500);
		host.controller.resume();
		// Only 400 ms of unpaused time has passed when the hen is found still in the hole; the
		// following 2000 ms bring it back.
		host.run(100);
		assertNull(skate.henSprite.getBackground());
		host.run(2000);
		assertNotNull(skate.henSprite.getBackground());

		// The exit button is private, so it is fetched by reflection.
		host.tap(ReflectionHelpers.getField(skate, "exitButton"));
		host.run(1000);
		assertTrue(host.screen() instanceof MenuFragment);
	}

	@Test
	public void eachSkaterHasItsOwnHoleAndNoSecondDiveStartsWhileOneRuns() {
		BillingManager.grantPurchase();
		Host host = Host.launch();
		PuzzleFragment3 skate = solve(host, host.openPuzzle(PuzzleType.PUZZLE_6));
		// Two taps in a row: the second is ignored because the pirouette man's dive is still
		// running.
		host.tap(skate.piruettSprite);
		host.tap(skate.henSprite);
		host.run(300);
		assertNull(skate.piruettSprite.getBackground());
		assertFalse("the pirouette man stops", skate.piruettSprite.getCurrentModel().getActive());
		assertNotNull("the hen does not dive meanwhile", skate.henSprite.getBackground());
		// The hen's hole stays inactive, showing the holes are separate and only one dive runs.
		assertFalse(skate.henVak.getCurrentModel().getActive());
		host.run(500);
		assertTrue("seen climbing out", skate.piruettSprite.fadeView.getAlpha() > 0f);
		host.run(1500);
		assertTrue("skating again", skate.piruettSprite.getCurrentModel().getActive());
	}

	@Test
	public void theLandingRestoresTheSkatingLoopAndThePaddingAndSoundsOnce() {
		BillingManager.grantPurchase();
		Host host = Host.launch();
		PuzzleFragment3 skate = solve(host, host.openPuzzle(PuzzleType.PUZZLE_6));
		// Keeps the default model, then installs an empty model and a 5 px touch padding. The
		// landing must restore both: the model and a zero Rect.
		RotatingSprite skating = skate.henSprite.defaultModel;
		skate.henSprite.setModels(new RotatingSprite());
		((Rect) skate.henSprite.getTag(R.integer.TOUCH_PADDING)).set(5, 5, 5, 5);
		int[] at = new int[2];
		skate.henSprite.getLocationInWindow(at);
		// A tap just inside the view's top-left corner starts the dive.
		host.tapAt(at[0] + 1, at[1] + 1);
		host.run(2500);
		assertSame(skating, skate.henSprite.getCurrentModel());
		assertEquals(new Rect(), skate.henSprite.getTag(R.integer.TOUCH_PADDING));
		// Every player that soundPlayer has created must have its looping switched off once the
		// landing ends.
		Map<Integer, MediaPlayer> players = ReflectionHelpers.getField(skate.soundPlayer, "players");
		for (MediaPlayer player : players.values()) {
			assertFalse(player.isLooping());
		}
	}
}
