/*
 * Robolectric tests of the splash screen. They cover what a fresh launch shows, when the rate
 * prompt and the promotion appear given the stored launch count and purchase, the store intents
 * those fire, and the restart after the app has been left. earlierLaunches writes the stored
 * settings, so it must run before Host.launch to take effect.
 */
package com.calnedor.puzzlemagicfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** Prepares the stored settings as earlier launches of the app would have left them. */
	private void earlierLaunches(int count, boolean purchased) {
		// Starts from reset preferences, so the stored count ends up exactly equal to count.
		PurchaseSettings.resetPreferences(context, false);
		for (int i = 0; i < count; i++) {
			PurchaseSettings.incrementTimesStarted(context);
		}
		if (purchased) {
			// three days ago, so the rate prompt is due
			PurchaseSettings.setPurchased(context, true, new Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L));
		}
	}

	private static View find(Host host, int id) {
		return host.screen().getContentView().findViewById(id);
	}

	@Test
	public void startShowsSplashWithAnimationMusicAndDelayedPlayButton() {
		Host host = Host.launch();
		assertTrue(host.screen() instanceof SplashFragment);
		assertNotNull(find(host, R.id.splash_bg_title_text).getBackground());
		View play = find(host, R.id.splash_play_button);
		// the play button is hidden and takes no touch before its fade-in
		assertEquals(0f, play.getAlpha(), 0.01f);
		host.tap(play);
		assertTrue(host.screen() instanceof SplashFragment);

		GameImageViewInterpolated ground = (GameImageViewInterpolated) find(host, R.id.splash_animation_view);
		host.run(3500);
		assertEquals(1f, play.getAlpha(), 0.01f);
		// the intro sequence has run to its end and the loop frames 2, 3 play on
		assertEquals(1, ground.getCurrentModel().frameCounter.get());
		assertNotNull(ground.getBackground());
		MediaPlayer music = ReflectionHelpers.getField(host.screen(), "mediaPlayer");
		assertTrue(music.isPlaying());
		assertTrue(music.isLooping());
		// rate prompt and promotion stay hidden on a first launch without a purchase
		assertEquals(View.GONE, find(host, R.id.splash_rate_layout).getVisibility());
		// Six children means no promotion icon was added; when there is one, it is appended as the
		// last child, as moreGamesIcon… relies on.
		assertEquals(6, ((ViewGroup) host.screen().getContentView()).getChildCount());
	}

	@Test
	public void ratePromptShowsForBuyersAndOpensTheStore() {
		// A buyer with nine earlier launches; the 7000 ms run lets the prompt appear.
		earlierLaunches(9, true);
		Host host = Host.launch();
		host.run(7000);
		View rateLayout = find(host, R.id.splash_rate_layout);
		assertEquals(View.VISIBLE, rateLayout.getVisibility());

		host.tap(find(host, R.id.splash_rate_button));
		Intent store = shadowOf(host.activity).getNextStartedActivity();
		// The store is opened by a market URI carrying the app's package id.
		assertEquals("market://details?id=com.calnedor.puzzlemagicfree", store.getDataString());
		assertTrue(PurchaseSettings.hasReviewed(context));
		assertEquals(View.GONE, rateLayout.getVisibility());
	}

	@Test
	public void ratePromptStaysHiddenWithoutPurchase() {
		earlierLaunches(20, false);
		Host host = Host.launch();
		host.run(7000);
		assertEquals(View.GONE, find(host, R.id.splash_rate_layout).getVisibility());
	}

	@Test
	public void moreGamesIconOpensPopupWhoseIconsOpenTheStoreAndCloseRecycles() {
		earlierLaunches(9, false);
		Host host = Host.launch();
		host.run(3500);
		ViewGroup root = (ViewGroup) host.screen().getContentView();
		// The promotion icon is the last child, and it carries no URL tag because it opens the
		// popup rather than the store.
		View icon = root.getChildAt(root.getChildCount() - 1);
		assertTrue(icon.getTag(R.string.PROMOTION_URL_KEY) == null);
		host.tap(icon);

		// The tap appends the popup as the new last child.
		FrameLayoutWithRecycleMethod popup = (FrameLayoutWithRecycleMethod) root.getChildAt(root.getChildCount() - 1);
		int shownIcons = 0;
		View appIcon = null;
		View close = popup.findViewById(R.id.promotion_close_button);
		for (int id : new int[] {R.id.promotion_promotion_icon_1, R.id.promotion_promotion_icon_2,
				R.id.promotion_promotion_icon_3}) {
			View view = popup.findViewById(id);
			// Counts the icons that are visible, between one and three, and keeps the last visible
			// one to tap.
			if (view.getVisibility() == View.VISIBLE) {
				shownIcons++;
				appIcon = view;
			}
		}
		assertTrue(shownIcons >= 1 && shownIcons <= 3);

		host.tap(appIcon);
		Intent store = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(appIcon.getTag(R.string.PROMOTION_URL_KEY), store.getDataString());
		assertTrue(store.getDataString().startsWith("market://details?id=com.calnedor."));

		host.tap(close);
		assertEquals(View.GONE, popup.getVisibility());
		host.tap(icon);
		// Reopening after close leaves the earlier icon with no drawable, which shows the old
		// popup's images were released.
		assertNull(((android.widget.ImageView) appIcon).getDrawable());
	}

	@Test
	public void promotionNeedsTenLaunches() {
		earlierLaunches(8, false);
		Host host = Host.launch();
		// Eight earlier launches plus this one give nine, so no icon is added; one more start
		// makes ten, and promotion is then due.
		assertEquals(6, ((ViewGroup) host.screen().getContentView()).getChildCount());
		assertFalse(PromotionViewFactory.shouldShowPromotion(context));
		PurchaseSettings.incrementTimesStarted(context);
		assertTrue(PromotionViewFactory.shouldShowPromotion(context));
	}

	@Test
	public void comingBackFourSecondsAfterLeavingRestartsAtTheSplash() {
		Host host = Host.launch();
		int pid = android.os.Process.myPid();

		// Away for 3000 ms must not restart the app, while 4000 ms must kill the process and start
		// ParentActivity again, so the limit lies between these two times.
		host.controller.userLeaving().pause();
		host.run(3000);
		host.controller.resume();
		host.run(100);
		assertFalse(ShadowProcess.wasKilled(pid));

		host.controller.userLeaving().pause();
		host.run(4000);
		host.controller.resume();
		host.run(100);
		assertTrue(ShadowProcess.wasKilled(pid));
		Intent restart = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(ParentActivity.class.getName(), restart.getComponent().getClassName());
		// ShadowProcess keeps killed pids in static state, so they are cleared for the tests that
		// follow.
		ShadowProcess.clearKilledProcesses();
	}

	@Test
	public void leavingForTheStoreDoesNotRestart() {
		earlierLaunches(9, true);
		Host host = Host.launch();
		host.run(7000);
		// This tap opens the store; a 5000 ms absence after it, longer than the restart limit,
		// must still not kill the process.
		host.tap(find(host, R.id.splash_rate_button));

		host.controller.userLeaving().pause();
		host.run(5000);
		host.controller.resume();
		host.run(100);
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
