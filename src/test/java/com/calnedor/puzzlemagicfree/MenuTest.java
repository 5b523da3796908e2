/*
 * Exercises the menu through Host. Each test launches the app, passes the splash, then checks
 * strip paging, the menu music's timing across pause and resume, the click sound and the purchase
 * dialog for locked puzzles. App state is read by reflection: MusicPlayer's static player, the
 * scroll view's pageWidth and the menu's soundPool. Purchases are driven with
 * BillingManager.grantPurchase and revokePurchase. The @Before and @After methods reset the static
 * state that would otherwise carry from one test into the next.
 */
package com.calnedor.puzzlemagicfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import app.engine.ScreenType;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	/**
	 * Set by openMenu(); tests that launch through Host directly leave these null.
	 */
	private Host host;
	private MenuFragment menu;
	private HorizontalScrollViewPaging scroll;

	@Before
	public void noMusicYet() {
		// MusicPlayer keeps its player in a static field, which lives on between tests. Clearing
		// it lets a test assert that no music exists before the menu's delay.
		ReflectionHelpers.setStaticField(MusicPlayer.class, "player", null);
	}

	@After
	public void storeForgetsThePurchase() {
		// Disposes first and then revokes, so every test starts with no purchase and
		// BillingManager in its fresh state.
		BillingManager.dispose();
		BillingManager.revokePurchase();
	}

	/** Starts the app and taps Play on the splash, as a player does. */
	private void openMenu() {
		host = Host.launch();
		host.tapPlay();
		menu = (MenuFragment) host.screen();
		scroll = menu.getContentView().findViewById(R.id.swipehorScroll);
		// Lets the menu settle for 400 ms before the test swipes or taps.
		host.run(400);
	}

	private ViewGroup piece(PuzzleType type) {
		ViewGroup strip = menu.getContentView().findViewById(R.id.whole_piece_sel_parent);
		// Strip children follow PuzzleType's ordinal order, which the swipe test checks tag by
		// tag.
		return (ViewGroup) strip.getChildAt(type.ordinal());
	}

	private boolean locked(PuzzleType type) {
		ViewGroup piece = piece(type);
		// A piece counts as locked when its second child, the lock overlay, is visible. A piece
		// with only one child counts as unlocked.
		return piece.getChildCount() > 1 && piece.getChildAt(1).getVisibility() == View.VISIBLE;
	}

	private EnumSet<PuzzleType> lockedPuzzles() {
		EnumSet<PuzzleType> locked = EnumSet.noneOf(PuzzleType.class);
		for (PuzzleType type : PuzzleType.values()) {
			if (locked(type)) {
				locked.add(type);
			}
		}
		return locked;
	}

	private void swipeToNextPage() {
		// A 300 px leftward drag along y 120 turns one page forward.
		host.swipe(500, 120, 200, 120);
	}

	private void swipeToPreviousPage() {
		host.swipe(200, 120, 500, 120);
	}

	private View dialog() {
		return menu.getContentView().findViewById(R.id.purchase_layout);
	}

	private boolean clicked() {
		SoundPool pool = ReflectionHelpers.getField(menu, "soundPool");
		// The shadow SoundPool records every resource played, so this stays true once the click
		// has sounded during the test.
		return shadowOf(pool).wasResourcePlayed(R.raw.buttonclick);
	}

	@Test
	public void playClicksAndSlidesInTheMenuWhoseMusicStartsAfterItsDelay() throws InterruptedException {
		// Copy-on-write because the create listener can run on the splash's sound thread while the
		// test is iterating over the list.
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		host = Host.launch();
		host.tapPlay();
		assertTrue(host.screen() instanceof MenuFragment);
		assertNotNull(host.screen().getView().getAnimation());
		// the splash plays its click on its own sound thread
		boolean click = false;
		// Polls up to 200 times at 10 ms, two seconds of real time, since that thread is not moved
		// by run().
		for (int wait = 0; wait < 200 && !click; wait++) {
			Thread.sleep(10);
			for (ShadowMediaPlayer player : players) {
				click |= player.getSourceResId() == R.raw.buttonclick;
			}
		}
		assertTrue(click);

		// Brackets the delay: there is no player 2300 ms after the menu opened, and one is playing
		// by 2500 ms.
		host.run(2300);
		assertNull(ReflectionHelpers.getStaticField(MusicPlayer.class, "player"));
		host.run(200);
		MediaPlayer music = ReflectionHelpers.getStaticField(MusicPlayer.class, "player");
		assertTrue(music.isPlaying());
	}

	@Test
	public void swipeAndFlingChangePageAndThePageIsKeptAfterLeavingTheApp() {
		openMenu();
		ViewGroup strip = menu.getContentView().findViewById(R.id.whole_piece_sel_parent);
		assertEquals(8, strip.getChildCount());
		for (PuzzleType type : PuzzleType.values()) {
			assertSame(type, piece(type).getChildAt(0).getTag());
		}
		// Read by reflection so the expected scroll offsets can be computed as multiples of the
		// page width.
		int pageWidth = ReflectionHelpers.getField(scroll, "pageWidth");

		swipeToNextPage();
		assertEquals(1, scroll.getCurrentPage());
		assertEquals(pageWidth, scroll.getScrollX());
		// a short quick flick is below the swipe distance but fast enough
		host.touch(MotionEvent.ACTION_DOWN, 400, 120);
		host.touch(MotionEvent.ACTION_MOVE, 380, 120);
		host.run(16);
		host.touch(MotionEvent.ACTION_MOVE, 340, 120);
		host.touch(MotionEvent.ACTION_UP, 340, 120);
		host.run(500);
		assertEquals(2, scroll.getCurrentPage());
		assertEquals(2 * pageWidth, scroll.getScrollX());

		// By then the menu music has started, so pausing can be checked against a playing player.
		host.run(3000);
		// userLeaving before pause follows the lifecycle of a user leaving the app, as opposed to
		// being covered by another window.
		host.controller.userLeaving().pause();
		MediaPlayer music = ReflectionHelpers.getStaticField(MusicPlayer.class, "player");
		assertFalse(music.isPlaying());
		host.run(1000);
		host.controller.resume();
		// After the 600 ms following resume, the music plays again and the strip has neither moved
		// nor reset to page 0.
		host.run(600);
		assertTrue(music.isPlaying());
		assertEquals(2, scroll.getCurrentPage());
		assertEquals(2 * pageWidth, scroll.getScrollX());
	}

	/** One finger from the first x through the others, ten moves each, along y 120. */
	private void drag(float... xs) {
		// Unlike Host.swipe, this can change direction mid-gesture. Each leg is ten moves one
		// frame apart, and the finger lifts only at the last x.
		host.touch(MotionEvent.ACTION_DOWN, xs[0], 120);
		for (int i = 1; i < xs.length; i++) {
			for (int step = 1; step <= 10; step++) {
				host.run(16);
				// drag(200, 600, 500) moves right in 40 px steps to 600, then left in 10 px steps
				// to 500: a net 300 px toward the start.
				host.touch(MotionEvent.ACTION_MOVE, xs[i - 1] + (xs[i] - xs[i - 1]) * step / 10, 120);
			}
		}
		host.touch(MotionEvent.ACTION_UP, xs[xs.length - 1], 120);
		host.run(500);
	}

	@Test
	public void pagingStopsAtTheFirstAndLastPage() {
		openMenu();
		int pageWidth = ReflectionHelpers.getField(scroll, "pageWidth");
		// past the start and back a little: still a swipe towards the start
		drag(200, 600, 500);
		assertEquals(0, scroll.getCurrentPage());
		assertEquals(0, scroll.getScrollX());
		// Seven swipes from page 0 reach page 7, the last of the eight pieces.
		for (int i = 0; i < 7; i++) {
			swipeToNextPage();
		}
		assertEquals(7, scroll.getCurrentPage());
		// past the end and back a little: still a swipe towards the end
		drag(500, 100, 200);
		assertEquals(7, scroll.getCurrentPage());
		assertEquals(7 * pageWidth, scroll.getScrollX());
		swipeToPreviousPage();
		assertEquals(6, scroll.getCurrentPage());
		assertEquals(6 * pageWidth, scroll.getScrollX());
	}

	@Test
	public void aSwipeAfterAWrongWaySwipeTurnsOnePage() {
		openMenu();
		// A backward swipe on page 0 must leave no pending state that would swallow the next
		// forward swipe.
		swipeToPreviousPage();
		assertEquals(0, scroll.getCurrentPage());
		swipeToNextPage();
		assertEquals(1, scroll.getCurrentPage());
	}

	@Test
	public void tappingTheFreePuzzleClicksAndOpensItsScreen() {
		openMenu();
		host.run(3000); // the menu music has started
		swipeToNextPage();
		host.tap(piece(PuzzleType.PUZZLE_2).getChildAt(0));
		assertTrue(clicked());
		// The expected class comes from the engine's own screen factory for the puzzle's id, so
		// the test follows whatever screen type that id maps to.
		Class<?> expected = ScreenType.createScreen(PuzzleType.PUZZLE_2.puzzleId).getClass();
		assertSame(expected, host.screen().getClass());
		assertFalse(host.screen() == menu);
		// the menu music plays on into the puzzle, which releases it 520 ms after it opens
		host.run(200);
		assertNotNull(ReflectionHelpers.getStaticField(MusicPlayer.class, "player"));
		// At 600 ms in total, the release at 520 ms has passed.
		host.run(400);
		assertNull(ReflectionHelpers.getStaticField(MusicPlayer.class, "player"));
	}

	/** Taps the middle of the part of the view that is on the screen. */
	private void tapVisible(View view) {
		// Aims at the visible part of the view, so a piece lying partly off the screen is still
		// hit where it shows.
		Rect shown = new Rect();
		view.getGlobalVisibleRect(shown);
		host.tapAt(shown.exactCenterX(), shown.exactCenterY());
	}

	@Test
	public void lockedPuzzleOpensTheUnlockDialogNoClosesItYesStartsThePurchase() {
		openMenu();
		// Every puzzle except PUZZLE_2 starts locked.
		assertEquals(EnumSet.complementOf(EnumSet.of(PuzzleType.PUZZLE_2)), lockedPuzzles());
		// The progress view belongs to the activity, not to the menu fragment.
		View progress = host.activity.findViewById(R.id.progress);
		// the free puzzle lies behind the dialog's buttons and must not start
		swipeToNextPage();
		View locked = piece(PuzzleType.PUZZLE_3).getChildAt(0);

		// After one swipe, PUZZLE_3 sits beside the free PUZZLE_2, which is partly covered.
		tapVisible(locked);
		assertTrue(clicked());
		assertEquals(View.VISIBLE, dialog().getVisibility());
		TextView price = menu.getContentView().findViewById(R.id.purchase_price_text);
		// The dialog shows the price that BillingManager reports.
		assertEquals(BillingManager.getPrice(), price.getText().toString());

		host.tap(menu.getContentView().findViewById(R.id.purchase_no_button));
		assertSame(menu, host.screen());
		assertEquals(View.GONE, dialog().getVisibility());
		assertEquals(View.GONE, progress.getVisibility());

		tapVisible(locked);
		assertEquals(View.VISIBLE, dialog().getVisibility());
		host.tap(menu.getContentView().findViewById(R.id.purchase_yes_button));
		assertSame(menu, host.screen());
		assertEquals(View.GONE, dialog().getVisibility());
		assertEquals(View.VISIBLE, progress.getVisibility());
		// the store has not granted anything
		assertFalse(PurchaseSettings.isPurchased(host.activity));
		assertTrue(locked(PuzzleType.PUZZLE_3));
	}

	@Test
	public void afterYesLeavingTheAppForFiveSecondsRestartsAtTheSplash() {
		openMenu();
		host.tap(piece(PuzzleType.PUZZLE_1).getChildAt(0));
		host.tap(menu.getContentView().findViewById(R.id.purchase_yes_button));
		// Yes leaves the progress view up while the purchase is pending.
		assertEquals(View.VISIBLE, host.activity.findViewById(R.id.progress).getVisibility());

		host.controller.userLeaving().pause();
		host.run(5000);
		host.controller.resume();
		host.run(100);
		// Leaving for five seconds with a purchase pending kills the process on resume. Killed
		// pids are kept in ShadowProcess's static list, so they are cleared for later tests.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		ShadowProcess.clearKilledProcesses();
	}

	@Test
	public void grantedPurchaseIsStoredAndUnlocksAllARevokeLocksThemAgain() {
		openMenu();
		host.tap(piece(PuzzleType.PUZZLE_1).getChildAt(0));
		host.tap(menu.getContentView().findViewById(R.id.purchase_yes_button));

		// Acts as the store's grant; the 100 ms lets its result reach the menu and unlock every
		// piece.
		BillingManager.grantPurchase();
		host.run(100);
		assertTrue(PurchaseSettings.isPurchased(host.activity));
		assertTrue(lockedPuzzles().isEmpty());
		assertEquals(View.GONE, host.activity.findViewById(R.id.progress).getVisibility());

		BillingManager.revokePurchase();
		host.run(100);
		assertFalse(PurchaseSettings.isPurchased(host.activity));
		// A revoke returns to the default set, with only PUZZLE_2 unlocked.
		assertEquals(EnumSet.complementOf(EnumSet.of(PuzzleType.PUZZLE_2)), lockedPuzzles());
		host.tap(piece(PuzzleType.PUZZLE_1).getChildAt(0));
		assertEquals(View.VISIBLE, dialog().getVisibility());
		host.tap(menu.getContentView().findViewById(R.id.purchase_no_button));

		BillingManager.grantPurchase();
		host.run(100);
		host.tap(piece(PuzzleType.PUZZLE_1).getChildAt(0));
		// With the grant back, the same tap opens the puzzle instead of the dialog.
		assertFalse(host.screen() instanceof MenuFragment);
	}

	@Test
	public void onlyTheFreePuzzleIsPlayableUntilPurchased() {
		// Checks PurchaseSettings directly on the application context, without launching the
		// activity.
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(EnumSet.of(PuzzleType.PUZZLE_2), PurchaseSettings.getPurchasedPuzzles(context));
		PurchaseSettings.setPurchased(context, true, new Date());
		assertEquals(EnumSet.allOf(PuzzleType.class), PurchaseSettings.getPurchasedPuzzles(context));
		PurchaseSettings.setPurchased(context, false, new Date());
		assertEquals(EnumSet.of(PuzzleType.PUZZLE_2), PurchaseSettings.getPurchasedPuzzles(context));
	}
}
