package com.calnedor.puzzlemagicfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import dragdrop.DragItem;

@RunWith(RobolectricTestRunner.class)
public class SpaceshipPuzzleTest {

	/** Splash Play, then the menu's second page (PUZZLE_2, the free puzzle) as a player reaches it. */
	private static Host openFromMenu() {
		Host host = Host.launch();
		host.run(3500);
		host.tap(host.screen().getContentView().findViewById(R.id.splash_play_button));
		host.run(2000);
		assertTrue(host.screen() instanceof MenuFragment);
		host.swipe(500, 180, 150, 180);
		host.run(1000);
		host.tapAt(320, 180);
		host.run(1000);
		assertTrue(host.screen() instanceof SpaceshipPuzzleFragment);
		return host;
	}

	private static <T> T field(Host host, String name) {
		return ReflectionHelpers.getField(host.screen(), name);
	}

	private static View holder(Host host, int i) {
		List<DragItem> holders = field(host, "pieceHolders");
		return holders.get(i).getViewReference().get();
	}

	private static float[] centre(View view) {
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
		for (int i = 0; i < slots.size(); i++) {
			drag(host, i, slots.get(i));
		}
		host.run(500);
	}

	@Test
	public void piecesGoOntoTheirPlacesThenTheShipFlies() {
		Host host = openFromMenu();
		List<ImageView> slots = field(host, "pieceViews");
		assertEquals(14, slots.size());
		// a wrong drop goes back to the tray
		View first = holder(host, 0);
		float[] rest = centre(first);
		drag(host, 0, slots.get(5));
		assertNotNull(first.getParent());
		assertEquals(rest[0], centre(first)[0], 1f);
		assertEquals(0, (int) ReflectionHelpers.getField(host.screen(), "placedCount"));

		completePuzzle(host);
		assertEquals(14, (int) ReflectionHelpers.getField(host.screen(), "placedCount"));
		assertNull(first.getParent());
		GameImageViewInterpolated ship = field(host, "spaceship");
		assertEquals(1f, ship.getAlpha(), 0.01f);
		MediaPlayer music = ReflectionHelpers.getField(field(host, "backgroundMusic"), "player");
		assertTrue(music.isPlaying());
		// the stars stream past: a tile moves down
		GameImageViewInterpolated stars = field(host, "backgroundLayerA");
		float y = stars.getY();
		host.run(500);
		assertTrue(stars.getY() > y);
	}
}
