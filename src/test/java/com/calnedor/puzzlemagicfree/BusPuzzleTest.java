/*
 * Robolectric tests for the bus puzzle (PUZZLE_1), opened through the Host as a GameActivity. One
 * plays it by touch, from the tray to the finished bus. The other two call BoardListener directly
 * with views made by addView, to check the order of views in the bus container and when pieces
 * step down or arrive. Drop target bounds are in the drag layer's coordinates, so the touch test
 * adds the layer's window position to them.
 */
package com.calnedor.puzzlemagicfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BusPuzzleTest {
	@After
	public void revoke() {
		BillingManager.revokePurchase();
	}

	private static GameImageViewInterpolated addView(GameActivity game, float x, float y) {
		// Makes a 100 × 100 view at a known x and y, so the expected end positions below can be
		// worked out from its size. For example, its half width, 50, appears in the passenger's
		// expected translationX.
		GameImageViewInterpolated view = new GameImageViewInterpolated(game.getContext());
		view.setLayoutParams(new FrameLayout.LayoutParams(100, 100));
		view.setX(x);
		view.setY(y);
		game.dragLayer.addView(view);
		return view;
	}

	@Test
	public void piecesPlacedFromTheTrayBuildTheBusThatDrivesToItsStop() {
		BillingManager.grantPurchase();
		Host host = Host.launch();
		GameActivity game = host.openPuzzle(PuzzleType.PUZZLE_1);
		int[] layer = new int[2];
		game.dragLayer.getLocationInWindow(layer);
		// a drop away from its outline goes back to the tray
		View first = game.dragItems.get(0).getViewReference().get();
		// Drops the piece 10 px in from the layer's left and 10 px above its short side, far from
		// the piece's outline. It must stay in the drag layer with translationY back at 0.
		host.drag(first, layer[0] + 10, layer[1] + GameUtils.shortSide - 10);
		host.run(300);
		assertSame(game.dragLayer, first.getParent());
		assertEquals(0f, first.getTranslationY(), 0.5f);
		for (int i = 0; i < 14; i++) {
			View piece = game.dragItems.get(i).getViewReference().get();
			Rect target = game.dragController.getDropTargets().get(i).bounds;
			host.drag(piece, layer[0] + target.centerX(), layer[1] + target.centerY());
			assertNull("piece " + i + " placed", piece.getParent());
		}
		// drive 1.5 s, board 0.3 s, step down 0.6 s, fade 0.5 s, hop 0.4 s
		host.run(4000);
		FrameLayout bus = game.busView.container;
		// The listed phases add up to 3.3 s, inside the 4 s run. By then all 14 pieces are
		// children of the bus container, with piece 9 at index 0, which is drawn first and so sits
		// behind the rest.
		assertEquals(14, bus.getChildCount());
		assertSame(game.pieces[9].view, bus.getChildAt(0));
		for (int i = 0; i < GameActivity.PASSENGERS; i++) {
			GameImageViewInterpolated passenger = game.pieces[i].view;
			assertTrue("passenger " + i + " out", game.pieces[i].out);
			// Each passenger ends with its bottom on the short side: its translationY equals
			// shortSide minus its height.
			assertEquals(GameUtils.shortSide - passenger.getHeight(), passenger.getTranslationY(), 0.5f);
		}
		// a tap on a passenger at the kerb, standing over a wheel, makes it hop again
		GameImageViewInterpolated passenger = game.pieces[0].view;
		float kerb = passenger.getTranslationY();
		float x = layer[0] + passenger.getX() + passenger.getWidth() / 2f;
		float y = layer[1] + passenger.getY() + passenger.getHeight() / 2f;
		Rect wheel = new Rect();
		game.pieces[10].view.getGlobalVisibleRect(wheel);
		// The touch point also lies inside a wheel's visible rect, so the test checks that the
		// passenger still answers the tap there.
		assertTrue(wheel.contains((int) x, (int) y));
		host.touch(MotionEvent.ACTION_DOWN, x, y);
		host.touch(MotionEvent.ACTION_UP, x, y);
		host.run(200);
		assertTrue(passenger.getTranslationY() < kerb);

		host.tap(ReflectionHelpers.getField(game, "exitButton"));
		host.run(1000);
		assertTrue(host.screen() instanceof MenuFragment);
	}

	@Test
	public void boardingPutsKinds0And1BehindAndOnlyPassengersStepDownAfterwards() {
		BillingManager.grantPurchase();
		Host host = Host.launch();
		GameActivity game = host.openPuzzle(PuzzleType.PUZZLE_1);
		final List<Piece> translated = new ArrayList<>();
		// onPieceTranslated is overridden to record which pieces start the slide, and to check
		// that each view is already in the bus when it does.
		BoardListener board = new BoardListener(game) {
			@Override
			void onPieceTranslated(GameImageViewInterpolated view, Piece piece) {
				// the slide starts only once the view is in the bus
				assertSame(game.busView.container, view.getParent());
				translated.add(piece);
			}
		};
		GameImageViewInterpolated passenger = addView(game, 400, 200);
		GameImageViewInterpolated body = addView(game, 200, 150);
		GameImageViewInterpolated wheel = addView(game, 250, 300);
		board.ready(2, passenger, game.pieces[0]);
		board.ready(0, body, game.pieces[9]);
		board.ready(1, wheel, game.pieces[10]);
		host.run(400);
		FrameLayout bus = game.busView.container;
		// The views board as passenger, body, wheel, with kinds 2, 0, 1, and end up as wheel,
		// body, passenger. So kinds 0 and 1 sit behind, and at 400 ms no slide has started yet.
		assertSame(wheel, bus.getChildAt(0));
		assertSame(body, bus.getChildAt(1));
		assertSame(passenger, bus.getChildAt(2));
		assertEquals(0, translated.size());
		host.run(700);
		assertEquals(1, translated.size());
		assertSame(game.pieces[0], translated.get(0));
		// Only the passenger slides. It ends scaleByLongSideInt(30) plus its half width, 50, to
		// the left of its start at 400, with its 100 px height resting on the short side. The body
		// keeps y 150.
		assertEquals(400 - GameUtils.scaleByLongSideInt(30) - 50, passenger.getTranslationX(), 0.5f);
		assertEquals(GameUtils.shortSide - 100, passenger.getTranslationY(), 0.5f);
		assertEquals(150, body.getY(), 0.5f);
	}

	@Test
	public void theBusStopsWhenTheLastPieceArrivesWithItsView() {
		BillingManager.grantPurchase();
		Host host = Host.launch();
		GameActivity game = host.openPuzzle(PuzzleType.PUZZLE_1);
		for (int i = 0; i < 13; i++) {
			game.pieces[i].attachView(addView(game, 10 * i, 100));
		}
		GameImageViewInterpolated last = addView(game, 300, 300);
		// The last piece drives its view 50 px. At 1400 ms the piece has no view yet and the bus
		// is empty. By 2200 ms the view is attached and stands at 300 + 50 = 350.
		new BoardListener(game).drive(game.pieces[13], last, 50);
		host.run(1400);
		assertNull(game.pieces[13].view);
		assertEquals(0, game.busView.container.getChildCount());
		host.run(800);
		assertSame(last, game.pieces[13].view);
		assertEquals(350, last.getX(), 0.5f);
		// the stop sends every piece into the bus
		assertEquals(14, game.busView.container.getChildCount());
	}
}
