/*
 * Plays the snowball puzzle, PUZZLE_4, through Host after granting the purchase and resetting
 * GameUtils.menuPage, so paging starts from the first menu page. Pieces are dragged to their drop
 * targets, then the tests tap the pile, the hill and the lower area. They follow the kid through
 * its model index, its state and actionCount fields, and each ball in throwSnowballs, where state
 * 1 means in the air. Private fields are read with field(), so a renamed field fails at run time.
 */
package com.calnedor.puzzlemagicfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import dragdrop.DragController;
import dragdrop.DragItem;

@RunWith(RobolectricTestRunner.class)
public class SnowballPuzzleTest {
	private Host host;
	private SnowballPuzzleFragment screen;

	@After
	public void revoke() {
		BillingManager.revokePurchase();
	}

	/** Buys the puzzles, then goes as a player does: splash Play, menu page 4, the snowball button. */
	private void openPuzzle() {
		BillingManager.grantPurchase();
		// menuPage is static and survives between tests; resetting it makes openPuzzle's paging
		// start from the first page.
		GameUtils.menuPage = 0;
		host = Host.launch();
		screen = host.openPuzzle(PuzzleType.PUZZLE_4);
	}

	/**
	 * T is inferred from the assignment; a wrong type throws ClassCastException where the result
	 * is used.
	 */
	private <T> T field(Object owner, String name) {
		return ReflectionHelpers.getField(owner, name);
	}

	/** Drags piece i from the tray to the given point of the layer (the layer fills the window). */
	private View drag(int i, float toX, float toY) {
		List<DragItem> items = field(screen, "dragItems");
		View piece = items.get(i).getViewReference().get();
		host.drag(piece, toX, toY);
		return piece;
	}

	private void placeAll() {
		DragController controller = field(screen, "dragController");
		for (int i = 0; i < 10; i++) {
			// Slot bounds go to drag() without a layer offset, since the layer starts at the
			// window's origin.
			Rect slot = controller.getDropTargets().get(i).bounds;
			assertNull(drag(i, slot.centerX(), slot.centerY()).getParent());
		}
		// Leaves 1000 ms for the completed picture, the kid and the pile to appear.
		host.run(1000);
	}

	private GameImageViewInterpolated kid() {
		return field(screen, "kidView");
	}

	private View pile() {
		return field(screen, "snowballTarget");
	}

	private int inFlight() {
		int count = 0;
		for (GameImageViewInterpolated ball : (GameImageViewInterpolated[]) field(screen, "throwSnowballs")) {
			if (ball.state.get() == 1) count++;
		}
		return count;
	}

	/** A finger down and up on the view's centre without letting the clock run. */
	private void quickTap(View view) {
		// No run() between down and up, so both taps of a pair land within one frame; this tests
		// the 50 ms throw gate.
		int[] at = new int[2];
		view.getLocationInWindow(at);
		host.touch(MotionEvent.ACTION_DOWN, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
		host.touch(MotionEvent.ACTION_UP, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
	}

	@Test
	public void piecesGoOnTheirPlacesThenAThrowHitsTheKidAndTheButtonGoesBack() {
		openPuzzle();
		// a drop away from its place sends the piece back to the tray
		View first = drag(0, 150, 150);
		assertTrue(first.getParent() != null);
		// The piece returns to its tray position, its translation back within half a pixel of
		// zero.
		assertEquals(0f, first.getTranslationX(), 0.5f);
		assertEquals(0, (int) field(screen, "droppedCount"));

		placeAll();
		View kid = kid();
		assertEquals(1f, kid.getAlpha(), 0f);
		assertEquals(1f, pile().getAlpha(), 0f);
		// Solving removes the slot outline view from the layer.
		assertNull(((View) field(screen, "slotView")).getParent());
		// the kid stands ready to throw (model 4); a snowball from the pile hits it after 0.5 s
		assertEquals(4, kid().getCurrentModelIndexInUse());
		host.tap(pile());
		// A tap on the pile launches one ball at once, before any frame runs.
		assertEquals(1, inFlight());
		host.run(600);
		assertEquals(3, kid().getCurrentModelIndexInUse());

		// the loop stops while the activity is paused and goes on after it resumes
		// (the hit lasts 0.7 s, then the kid idles: model 6)
		host.controller.pause();
		host.run(1000);
		// While paused, the hit animation is frozen on model 3.
		assertEquals(3, kid().getCurrentModelIndexInUse());
		host.controller.resume();
		host.run(1000);
		assertEquals(6, kid().getCurrentModelIndexInUse());

		// A tap on the touch overlay closes the puzzle and goes back to the menu.
		host.tap(field(screen, "touchOverlay"));
		host.run(1000);
		assertTrue(host.screen() instanceof MenuFragment);
	}

	@Test
	public void throwsFromPileHillAndLowerAreaAtMostFiveOnePer50msNoneWhileTheKidHitsBack() {
		openPuzzle();
		placeAll();
		// untouched, the kid throws back after 3.5 s: it laughs and the splat covers the screen
		host.run(3000);
		assertEquals(1, kid().getCurrentModelIndexInUse());
		assertEquals(1f, ((View) field(kid(), "hitView")).getAlpha(), 0f);
		host.tap(pile());
		// While the kid throws back, a tap on the pile launches nothing.
		assertEquals(0, inFlight());
		host.run(2500);
		assertEquals(6, kid().getCurrentModelIndexInUse());

		// racing taps throw once; the gate opens again after 50 ms
		quickTap(pile());
		quickTap(pile());
		assertEquals(1, inFlight());
		// 64 ms is four frames, past the 50 ms gate.
		host.run(64);
		host.tapAt(600, 345); // the hill, right of the pile and the lower area
		assertEquals(2, inFlight());
		host.tapAt(320, 60); // the lower area, above the hill
		assertEquals(3, inFlight());
		host.tapAt(600, 60); // nothing there
		assertEquals(3, inFlight());
		// Counting on: these two quick taps are 64 ms apart and make four and five balls in the
		// air.
		quickTap(pile());
		host.run(64);
		quickTap(pile());
		host.run(64);
		// all five are in the air: a sixth tap throws nothing
		quickTap(pile());
		assertEquals(5, inFlight());
	}

	/** Throws one snowball from the pile and lets it fly until it has hit (0.5 s). */
	private void throwOne() {
		host.tap(pile());
		host.run(500);
	}

	@Test
	public void everyThirdThenEverySixthHitTheKidFallsOverThenBuildsASnowmanThatBursts() {
		openPuzzle();
		placeAll();
		GameImageViewInterpolated kid = kid();
		throwOne();
		throwOne();
		// Two hits leave the kid on model 2 with actionCount 2; the third makes it fall (model 8)
		// and resets the count.
		assertEquals(2, kid.getCurrentModelIndexInUse());
		assertEquals(2, (int) field(kid, "actionCount"));
		throwOne();
		assertEquals(8, kid.getCurrentModelIndexInUse());
		assertEquals(0, (int) field(kid, "actionCount"));
		// a snowball thrown at the falling kid passes behind it and does not count
		host.tap(pile());
		View ball = null;
		// Takes the single ball in the air, to compare its drawing order with the kid's.
		for (GameImageViewInterpolated b : (GameImageViewInterpolated[]) field(screen, "throwSnowballs")) {
			if (b.state.get() == 1) ball = b;
		}
		host.run(500);
		ViewGroup layer = (ViewGroup) screen.getContentView();
		// A lower child index draws first, so the ball passes behind the kid.
		assertTrue(layer.indexOfChild(ball) < layer.indexOfChild(kid));
		assertEquals(0, (int) field(kid, "actionCount"));
		// After the fall, the kid idles again on model 6.
		host.run(3000);
		assertEquals(6, kid.getCurrentModelIndexInUse());

		GameImageViewInterpolated snowman = field(screen, "snowmanView");
		// Five hits after the fall only count: the snowman stays invisible.
		for (int hit = 1; hit <= 5; hit++) throwOne();
		assertEquals(5, (int) field(kid, "actionCount"));
		assertEquals(0f, snowman.getAlpha(), 0f);
		// the sixth hit after the fall starts the snowman, each further hit makes it grow
		throwOne();
		assertEquals(55, kid.state.get());
		assertEquals(1f, snowman.getAlpha(), 0f);
		assertEquals(0, snowman.getCurrentModelIndexInUse());
		throwOne();
		assertEquals(1, snowman.getCurrentModelIndexInUse());
		// left alone it collapses in a snow burst, the kid shakes and then cheers
		host.run(3000);
		assertEquals(1f, ((View) field(screen, "snowmanSnowView")).getAlpha(), 0f);
		assertEquals(7, snowman.getCurrentModelIndexInUse());
		assertEquals(7, kid.getCurrentModelIndexInUse());
		host.run(1000);
		assertEquals(10, kid.getCurrentModelIndexInUse());
		// After the cheer, the kid's state returns to 0.
		assertEquals(0, kid.state.get());
	}
}
