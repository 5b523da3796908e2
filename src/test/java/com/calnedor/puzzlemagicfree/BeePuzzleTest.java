/*
 * Drives PuzzleFragment2 end to end through Host, which launches the app, sends drags and taps,
 * and lets run(ms) pass time. The fragment's private state is read by reflection through field().
 * placeAll wraps the countdown's transition listener so that countdowns counts its progress
 * events, and playRound compares that count with rounds to know a round's countdown has played.
 * The purchase granted before launch is revoked after each test.
 */
package com.calnedor.puzzlemagicfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import dragdrop.DragController;
import dragdrop.DragItem;
import dragdrop.DropInfo;

/**
 * PUZZLE_5, the bee hide-and-seek puzzle, reached as a player does (splash Play, menu, page to
 * the bees, tap them) once the store has granted the purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class BeePuzzleTest {
	/**
	 * Field names of the six bees, each read as a GameImageViewInterpolated.
	 */
	private static final String[] BEES = {"blueBee", "orangeBee", "blackBee", "redBee", "purpleBee", "greenBee"};
	private Host host;
	private PuzzleFragment2 bees;
	/** Times the countdown has played through (its progress event). */
	private final AtomicInteger countdowns = new AtomicInteger();
	/**
	 * Rounds started by playRound; the countdown count has to reach this number.
	 */
	private int rounds;

	@After
	public void revoke() {
		// The grant from openBees must not carry into later tests.
		BillingManager.revokePurchase();
	}

	@Test
	public void completeThePuzzleFindAllSixBeesAndGoBack() {
		openBees();
		// Pieces and drop targets are paired by list position.
		List<DragItem> items = field(bees, "pieces");
		List<DropInfo> targets = this.<DragController>field(bees, "dragController").getDropTargets();
		// a drop far from its place: the piece goes back and stays in play
		View first = items.get(0).getViewReference().get();
		Rect b = targets.get(0).bounds;
		// Drops piece 0 in the corner opposite its target's centre on a 640 × 360 layout; for
		// example, a target centred at (400, 100) gets the drop at (20, 340).
		host.drag(first, b.centerX() > 320 ? 20 : 620, b.centerY() > 180 ? 20 : 340);
		// A miss counts nothing, keeps the view on the layer and brings its translation back to 0.
		assertEquals(0, (int) field(bees, "placedCount"));
		assertSame(field(bees, "dragLayer"), first.getParent());
		assertEquals(0f, first.getTranslationX(), 0.5f);
		placeAll();
		// All 24 pieces are counted.
		assertEquals(24, (int) field(bees, "placedCount"));
		// After 1200 ms the flower and fence layers are shown fully opaque.
		host.run(1200);
		for (String layer : new String[]{"flowers0View", "flowers1View", "flowers2View", "fenceView"}) {
			View v = field(bees, layer);
			assertTrue(layer, v.isShown() && v.getAlpha() == 1f);
		}
		for (String name : BEES) {
			View bee = field(bees, name);
			// Every bee is shown inside the 640 px width.
			assertTrue(name, bee.isShown() && bee.getX() > 0 && bee.getX() < 640);
		}

		playRound(1);
		// all six found: they dance on the 2 x 3 grid, large again and animated
		host.run(1000);
		List<?> found = field(bees, "foundBees");
		assertEquals(6, found.size());
		for (Object o : found) {
			GameImageViewInterpolated bee = (GameImageViewInterpolated) o;
			// Found bees dance at savedWidth / 1.8, truncated; for example, 180 becomes 100.
			assertEquals((int) (this.<Integer>field(bee, "savedWidth") / 1.8f), bee.getLayoutParams().width);
			assertTrue(bee.getCurrentModel().getActive());
		}
		// the front flowers start the next round; the menu button goes back
		host.run(1500);
		host.tap(field(bees, "flowers2View"));
		assertEquals(1f, this.<View>field(bees, "countdownView").getAlpha(), 0f);
		// paused, the countdown stands still; resumed and focused, it plays on
		host.controller.pause();
		host.activity.onWindowFocusChanged(false);
		host.run(5000);
		// The count is still 1, from the first round.
		assertEquals(1, countdowns.get());
		host.controller.resume();
		host.activity.onWindowFocusChanged(true);
		host.run(4000);
		// The second countdown has now played.
		assertEquals(2, countdowns.get());
		host.tap(field(bees, "menuButton"));
		host.run(1000);
		// One second after the menu tap, the current screen is the menu.
		assertTrue(host.screen() instanceof MenuFragment);
	}

	@Test
	public void countdownOncePerRoundRoundsGetHarderAndTheNextStartsByItself() {
		openBees();
		placeAll();
		// The pieceLayout kind the bees must have in each of the four rounds.
		int[] phases = {1, 2, 2, 3};
		for (int round = 0; round < phases.length; round++) {
			playRound(phases[round]);
			View countdown = field(bees, "countdownView");
			host.run(1500);
			if (round == 1) {
				// the front flowers take no tap while the bees dance
				host.tap(field(bees, "flowers2View"));
				assertEquals(0f, countdown.getAlpha(), 0f);
			}
			host.run(1000);
			// 2.5 s after the round, its countdown has played once and is hidden again.
			assertEquals(round + 1, countdowns.get());
			assertEquals(0f, countdown.getAlpha(), 0f);
			if (round % 2 == 0) {
				// the front flowers start the next round (the automatic start is then refused)
				host.tap(field(bees, "flowers2View"));
			} else {
				// nobody taps: the next round starts by itself 5 s after the dance
				host.run(4500);
				assertEquals(0f, countdown.getAlpha(), 0f);
				host.run(500);
			}
			assertEquals(1f, countdown.getAlpha(), 0f);
		}
	}

	/**
	 * Waits for the countdown to play, checks that the six bees hide in different spots of the
	 * phase, and finds them one after another.
	 */
	private void playRound(int phase) {
		rounds++;
		// Polls in 100 ms steps, for at most 8 s, until this round's countdown has played.
		for (int t = 0; t < 8000 && countdowns.get() < rounds; t += 100) {
			host.run(100);
		}
		assertEquals(rounds, countdowns.get());
		// hidden 300 ms after it, tappable 300 ms later
		host.run(700);
		// Each bee must be visible, smaller than its saved width and in this phase's layout, and
		// the six beeIndex spots must all differ.
		Set<Integer> spots = new HashSet<Integer>();
		for (String name : BEES) {
			GameImageViewInterpolated bee = field(bees, name);
			assertEquals(1f, bee.getAlpha(), 0f);
			assertTrue(bee.getLayoutParams().width < this.<Integer>field(bee, "savedWidth"));
			assertEquals(phase, (int) field(field(bee, "pieceLayout"), "kind"));
			spots.add(field(bee, "beeIndex"));
		}
		assertEquals(6, spots.size());
		List<?> found = field(bees, "foundBees");
		for (String name : BEES) {
			GameImageViewInterpolated bee = field(bees, name);
			host.tap(bee);
			// shown large in the middle
			assertEquals((int) field(bee, "savedWidth"), bee.getLayoutParams().width);
			// The tapped bee's centre must sit at x = 320, within 1 px.
			assertEquals(320f, bee.getX() + bee.getLayoutParams().width / 2f, 1f);
			host.run(150);
		}
		host.run(2000);
		// then small in the row at the top right
		assertEquals(6, found.size());
		// A right-aligned row: the first found bee ends at x = 640, and each next one ends where
		// the previous one starts, within half a pixel.
		float right = 640;
		for (Object o : found) {
			View bee = (View) o;
			assertEquals(right, bee.getX() + bee.getLayoutParams().width, 0.5f);
			right = bee.getX();
		}
	}

	private void openBees() {
		BillingManager.grantPurchase();
		host = Host.launch();
		bees = host.openPuzzle(PuzzleType.PUZZLE_5);
	}

	/** Drops every piece on its place and counts the countdown's plays from then on. */
	private void placeAll() {
		List<DragItem> items = field(bees, "pieces");
		List<DropInfo> targets = this.<DragController>field(bees, "dragController").getDropTargets();
		for (int i = 0; i < items.size(); i++) {
			// Drops each piece on the exact centre of the target at the same list position.
			host.drag(items.get(i).getViewReference().get(), targets.get(i).bounds.exactCenterX(),
					targets.get(i).bounds.exactCenterY());
		}
		// Waits 1100 ms after the last drop before the countdown view and its listener are read.
		host.run(1100);
		GameImageViewInterpolated countdown = field(bees, "countdownView");
		final TransitionListener listener = field(countdown, "transitionListener");
		// The proxy counts onTransitionProgress calls and forwards every call to the original
		// listener, so the fragment behaves as before.
		countdown.setTransitionListener((TransitionListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[]{TransitionListener.class},
				(InvocationHandler) (proxy, method, args) -> {
					if (method.getName().equals("onTransitionProgress")) {
						countdowns.incrementAndGet();
					}
					return method.invoke(listener, args);
				}));
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner, String name) {
		try {
			// Walks up from the runtime class, so fields declared in a superclass are found;
			// setAccessible allows private fields to be read.
			for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
				try {
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return (T) f.get(owner);
				} catch (NoSuchFieldException e) {
					// Once the class has no superclass left, the field does not exist and the
					// lookup fails.
					if (c.getSuperclass() == null) {
						throw e;
					}
				}
			}
		} catch (ReflectiveOperationException e) {
			// Any reflection failure becomes an AssertionError, which fails the test.
			throw new AssertionError(e);
		}
	}
}
