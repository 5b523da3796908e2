/*
 * Decides whether to ask the user for a store rating and supplies the link to the rating page.
 * create picks a Play Store or Amazon subclass from the configured store. shouldShowRatePrompt
 * requires all of these: not yet reviewed, purchased, prompt count within the limit, two days
 * since purchase and at least ten launches.
 */
package com.calnedor.puzzlemagicfree;

import android.content.Context;

import java.util.Date;

abstract class AppRater {
    private Context appContext;

    public AppRater(Context context) {
        appContext = context;
    }

    private boolean underSessionLimit() {
        // The limit is inclusive: show counts 0 through 6 pass and 7 fails.
        return PurchaseSettings.getReviewShowCount(getContext()) <= NUM_LAUNCHES_BETWEEN_REVIEW_REQUESTS;
    }

    private boolean isReminderDue() {
        // The check passes once two days have gone by since the purchase.
        final long lastPurchase = PurchaseSettings.getPurchaseDate(getContext()).getTime();
        // Example: a purchase exactly 48 hours ago gives 172,800,000 ms and passes, while one 47
        // hours ago does not.
        return new Date().getTime() - lastPurchase >= REMIND_RATE_INTERVAL_MS;
    }

    private boolean hasEnoughLaunches() {
        return PurchaseSettings.getTimesStarted(getContext()) >= NUM_LAUNCHES;
    }

    /**
     * Any store other than Google Play or Amazon throws instead of returning null.
     */
    public static AppRater create(Context context) throws BillingManager.StoreNotFoundException {
        if (PurchaseSettings.getStore() == PurchaseSettings.StoreType.GOOGLE_PLAY) {
            return new PlayStoreRater(context);
        } else {
            if (PurchaseSettings.getStore() == PurchaseSettings.StoreType.AMAZON) {
                return new AmazonRater(context);
            }
        }
        throw new BillingManager.StoreNotFoundException("No Valid Manager found");
    }

    private boolean isNotRated() {
        return !PurchaseSettings.hasReviewed(getContext());
    }

    private boolean isEnabled() {
        return PurchaseSettings.isPurchased(getContext());
    }

    protected Context getContext() {
        return appContext;
    }

    public boolean shouldShowRatePrompt() {
        // The checks run left to right and stop at the first false, so later settings are not read
        // once an earlier check fails.
        return  isNotRated() && isEnabled() && underSessionLimit() && isReminderDue() && hasEnoughLaunches();
    }

    public abstract String getStoreUrl();

    private static class PlayStoreRater extends AppRater {
        public PlayStoreRater (Context context) {
            super(context);
        }

        @Override
        public String getStoreUrl() {
            return "market://details?id=" + this.getContext().getPackageName();
        }
    }

    private static class AmazonRater extends AppRater {
        public AmazonRater(Context context) {
            super(context);
        }

        @Override
        public String getStoreUrl() {
            return "amzn://apps/android?p=" + this.getContext().getPackageName();
        }
    }

    /**
     * 2*1000*3600*24 is 172,800,000, computed in int arithmetic within int range before widening
     * to long.
     */
    private final long REMIND_RATE_INTERVAL_MS = 2 * 1000 * 3600 * 24; // 2 days, in millisecond
    private final long REMIND_RATE_AFTER_PURCHASE_INTERVAL_MS = 2 * 1000 * 3600 * 24; // 2 days, in millisecond
    private final int NUM_LAUNCHES = 10; // Minimum number of launches

    private final int NUM_LAUNCHES_BETWEEN_REVIEW_REQUESTS = 6;
}
