/*
 * Tests for the ghost puzzle and the shuffling it uses. openGhost walks from the splash through
 * the menu to the puzzle and fills host, ghost, items and targets; every test except the shuffle
 * test needs it first. placeAllPieces then swipes each piece onto the target with the same index.
 * Private fields are read by the reflective field helpers, and touch points are window coordinates
 * taken from getLocationInWindow.
 */
package com.calnedor.puzzlemagicfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.media.AudioTrack;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.engine.ShuffledBag;
import app.engine.ShuffledIndexer;
import dragdrop.DragController;
import dragdrop.DragItem;
import dragdrop.DropInfo;

/**
 * PUZZLE_8, the ghost puzzle, reached as a player does (splash Play, menu, page to the ghost,
 * tap it) once the store has granted the purchase, and the drag-and-drop rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class GhostPuzzleTest {
	private Host host;
	private GhostPuzzleFragment ghost;
	private List<DragItem> items;
	private List<DropInfo> targets;

	@After
	public void revoke() {
		BillingManager.revokePurchase();
	}

	@Test
	public void everyPieceOnItsPlaceStartsTheSceneWhichPausesAndTheMenuButtonLeaves() {
		openGhost();
		placeAllPieces();
		host.run(2500);
		GameImageViewInterpolated wardrobe = field(ghost, "wardrobe");
		assertTrue(wardrobe.isShown());
		assertNull(field(ghost, "puzzleBoard", View.class).getParent());

		host.controller.pause();
		// While paused, only one frame of the wardrobe model is seen over a second and the door
		// clip is paused. After resume, exactly two frames appear in a second and the clip plays.
		assertEquals(1, framesSeen(wardrobe).size());
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, doorTrack().getPlayState());
		host.controller.resume();
		assertEquals(2, framesSeen(wardrobe).size());
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, doorTrack().getPlayState());

		host.tap(field(ghost, "exitButton"));
		host.run(1000);
		assertTrue(host.screen() instanceof MenuFragment);
	}

	@Test
	public void aPieceSnapsOnlyOnItsOwnPaddedPlaceAndOnlyEnabledPiecesArePickedUp() {
		openGhost();
		View first = items.get(0).getViewReference().get();
		View second = items.get(1).getViewReference().get();
		Rect own = targets.get(0).bounds;
		int pad = targets.get(0).padding;

		// The hidden second piece lies under the tray; a finger on it moves nothing.
		int[] at = new int[2];
		second.getLocationInWindow(at);
		// The swipe starts 2 px above the hidden piece's bottom edge. At alpha 0 the piece is not
		// picked up, so its translationY stays 0.
		host.swipe(at[0] + second.getWidth() / 2f, at[1] + second.getHeight() - 2, own.exactCenterX(), own.exactCenterY());
		assertEquals(0, second.getTranslationY(), 0);
		assertEquals(0, second.getAlpha(), 0);

		// Held, the piece grows to its item scale; on another piece's place it goes back.
		Rect other = targets.get(3).bounds;
		float[] c = centre(first);
		// Held for 300 ms, the piece takes its item's scaleX. Let go on piece 3's place, it
		// returns with scale 1 and no translation.
		host.touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
		host.run(300);
		assertEquals(items.get(0).getScaleX(), first.getScaleX(), 0.001f);
		host.touch(MotionEvent.ACTION_MOVE, other.exactCenterX(), other.exactCenterY());
		host.touch(MotionEvent.ACTION_UP, other.exactCenterX(), other.exactCenterY());
		host.run(500);
		assertBack(first);

		// Just outside the padding of its own place: back again.
		dragTo(first, own.left - pad - 1, own.top);
		assertBack(first);

		// Just inside: it snaps, its view leaves the layer and the next piece appears.
		dragTo(first, own.left - pad, own.top);
		// Snapping takes the view out of the layer and makes the second piece fully visible.
		assertNull(first.getParent());
		assertEquals(1, second.getAlpha(), 0);
	}

	@Test
	public void wardrobeGhostsAndLights() {
		openGhost();
		placeAllPieces();
		GameImageViewInterpolated wardrobe = field(ghost, "wardrobe");
		// Taps open 2.3 s after the last drop.
		host.tap(wardrobe);
		// Tapped right after the last drop, the wardrobe gives no ghost; after 2.5 s it answers.
		assertNull(field(ghost, "currentGhost"));
		host.run(2500);

		View door = field(ghost, "doorImage");
		Set<Class<?>> kinds = new HashSet<>();
		for (int i = 0; i < 6; i++) {
			// In each round the door starts shut at alpha 0, a tap opens it and brings out a
			// ghost, and a second tap keeps the same ghost. After 7 s, a tap on the ghost removes
			// it within 3 s and leaves the wardrobe on model 0. Six rounds must give six different
			// ghost classes.
			assertEquals(0, door.getAlpha(), 0);
			host.tap(wardrobe);
			assertEquals(1, door.getAlpha(), 0);
			View out = field(ghost, "currentGhost");
			assertNotNull(out.getParent());
			host.tap(wardrobe);
			assertSame(out, field(ghost, "currentGhost"));
			host.run(7000);
			host.tap(out);
			host.run(3000);
			assertNull(out.getParent());
			assertEquals(0, wardrobe.getCurrentModelIndexInUse());
			kinds.add(out.getClass());
		}
		assertEquals(6, kinds.size());

		View bonus = field(ghost, "bonusGhost");
		View dark = field(ghost, "darknessGhost");
		View lastGhost = field(ghost, "currentGhost");
		// Tapping the bonus ghost shows the darkness, and while it shows, the wardrobe brings no
		// new ghost. Tapped after 1 s, the darkness goes, and the wardrobe then brings a ghost
		// other than the last one.
		host.tap(bonus);
		assertEquals(1, dark.getAlpha(), 0);
		host.tap(wardrobe);
		assertSame(lastGhost, field(ghost, "currentGhost"));
		host.run(1000);
		host.tap(dark);
		assertEquals(0, dark.getAlpha(), 0);
		host.tap(wardrobe);
		assertNotSame(lastGhost, field(ghost, "currentGhost"));
	}

	/** At a pass boundary the next pass never starts with the item that ended the last one. */
	@Test
	public void shuffledPassesDoNotRepeatAtTheirBoundary() {
		ShuffledIndexer indexer = new ShuffledIndexer(6);
		ShuffledBag<Integer> bag = new ShuffledBag<>(new Integer[] {0, 1, 2, 3, 4, 5});
		int lastIndex = -1;
		Integer lastItem = null;
		for (int i = 0; i < 600; i++) {
			int index = indexer.nextIndex();
			Integer item = bag.next();
			// The first round passes because lastIndex is -1 and lastItem is null. item ==
			// lastItem compares references; the array's boxed 0 to 5 come from Integer.valueOf's
			// cache, so equal values from it are the same object.
			assertFalse(index == lastIndex || item == lastItem);
			lastIndex = index;
			lastItem = item;
		}
	}

	private void openGhost() {
		host = Host.launch();
		host.run(3000);
		host.tap(host.screen().getContentView().findViewById(R.id.splash_play_button));
		host.run(1000);
		// The purchase is granted only after the menu is shown, and before paging to the ghost.
		BillingManager.grantPurchase();
		for (int page = 0; page < 7; page++) {
			// Seven right-to-left swipes at y 150 page the menu. Child 7 of the row then holds the
			// ghost's button as its first child.
			host.swipe(600, 150, 100, 150);
		}
		ViewGroup row = host.screen().getContentView().findViewById(R.id.whole_piece_sel_parent);
		host.tap(((ViewGroup) row.getChildAt(7)).getChildAt(0));
		host.run(1000);
		ghost = (GhostPuzzleFragment) host.screen();
		items = field(ghost, "draggables");
		targets = field(ghost, "activeDragController", DragController.class).getDropTargets();
	}

	private void placeAllPieces() {
		for (int i = 0; i < items.size(); i++) {
			Rect b = targets.get(i).bounds;
			dragTo(items.get(i).getViewReference().get(), b.exactCenterX(), b.exactCenterY());
		}
	}

	/** A finger takes the piece at its centre and lets go where the centre is at (x, y). */
	private void dragTo(View piece, float x, float y) {
		float[] c = centre(piece);
		host.swipe(c[0], c[1], x, y);
	}

	private static float[] centre(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
	}

	private static void assertBack(View piece) {
		assertNotNull(piece.getParent());
		assertEquals(0, piece.getTranslationX(), 0);
		assertEquals(0, piece.getTranslationY(), 0);
		// These are exact comparisons: being back means having a parent, no translation and scale
		// 1.
		assertEquals(1, piece.getScaleX(), 0);
	}

	/** The frames of the view's current model seen over one second. */
	private Set<Integer> framesSeen(GameImageViewInterpolated view) {
		Set<Integer> seen = new HashSet<>();
		for (int t = 0; t < 1000; t += 100) {
			host.run(100);
			seen.add(view.getCurrentModel().getFrameIndex());
		}
		return seen;
	}

	private AudioTrack doorTrack() {
		return field(field(ghost, "doorSound"), "track");
	}

	private <T> T field(Object owner, String name, Class<T> type) {
		return type.cast(field(owner, name));
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner, String name) {
		try {
			// getDeclaredField looks only at the runtime class itself, not at its superclasses. A
			// missing field or refused access becomes an AssertionError that fails the test.
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
