/*
 * Checks, under Robolectric, when AppRater decides to show the rate prompt. Each test writes
 * counters and flags through PurchaseSettings and then asks a fresh AppRater.
 */
package com.calnedor.puzzlemagicfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * A new AppRater on every call, so each answer reflects the settings written just before it.
	 */
	private boolean prompts() throws Exception {
		return AppRater.create(context).shouldShowRatePrompt();
	}

	@Test
	public void promptNeedsPurchaseTenLaunchesNoReviewAndAtMostSevenShows() throws Exception {
		for (int i = 0; i < 9; i++) {
			PurchaseSettings.incrementTimesStarted(context);
		}
		// bought three days ago, so the two days after the purchase have gone by
		PurchaseSettings.setPurchased(context, true, new Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L));
		// Nine starts give no prompt even with a purchase old enough.
		assertFalse(prompts());
		PurchaseSettings.incrementTimesStarted(context);
		// The tenth start turns the prompt on.
		assertTrue(prompts());

		for (int i = 0; i < 6; i++) {
			PurchaseSettings.incrementReviewShowCount(context);
		}
		// Six counted shows still allow the prompt.
		assertTrue(prompts());
		PurchaseSettings.incrementReviewShowCount(context);
		// The seventh counted show turns it off.
		assertFalse(prompts());
	}

	@Test
	public void noPromptWithoutPurchaseOrAfterReview() throws Exception {
		for (int i = 0; i < 10; i++) {
			PurchaseSettings.incrementTimesStarted(context);
		}
		// Ten starts without a purchase give no prompt.
		assertFalse(prompts());
		PurchaseSettings.setPurchased(context, true, new Date());
		PurchaseSettings.setHasReviewed(context, true);
		// With the purchase marked and a review recorded, there is still no prompt.
		assertFalse(prompts());
	}

	@Test
	public void purchaseDateInTheFutureDelaysThePrompt() throws Exception {
		for (int i = 0; i < 10; i++) {
			PurchaseSettings.incrementTimesStarted(context);
		}
		PurchaseSettings.setPurchased(context, true, new Date(System.currentTimeMillis() + 60000));
		// A purchase dated a minute in the future gives no prompt, even after ten starts.
		assertFalse(prompts());
		// The store address must name the app's package.
		assertEquals("market://details?id=com.calnedor.puzzlemagicfree", AppRater.create(context).getStoreUrl());
	}
}
