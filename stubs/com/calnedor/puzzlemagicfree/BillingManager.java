/*
 * Keeps one static callback and an owned flag; registering while owned, granting or revoking calls
 * the callback at once, and purchase does nothing.
 */
package com.calnedor.puzzlemagicfree;

import android.content.Context;

/**
 * Stand-in for the Google Play billing service, which cannot be had here. It behaves like a
 * reachable store that never takes a payment: once a callback is registered it is ready and lists
 * a price for PurchaseSettings.SKU_ALL_PUZZLES, but a purchase is not granted. Only a test's own
 * call to grantPurchase or revokePurchase answers for the store.
 */
public class BillingManager {
	public abstract static class BillingCallback {
		public abstract void onPurchased();

		public abstract void onRevoked();
	}

	public static class StoreNotFoundException extends Exception {
		public StoreNotFoundException(String message) {
			super(message);
		}
	}

	private static BillingCallback callback;
	private static boolean owned;

	public static void registerCallback(Context context, BillingCallback billingCallback) {
		callback = billingCallback;
		if (owned) {
			callback.onPurchased();
		}
	}

	public static boolean isReady() {
		return callback != null;
	}

	public static String getPrice() {
		return isReady() ? "0,99 \u20ac" : null;
	}

	/**
	 * Asks the store for SKU_ALL_PUZZLES. Here no store screen opens, so the app is not left (the
	 * purchasing guard stays off), and the store does not grant it.
	 */
	public static void purchase(ParentActivity activity) {
	}

	public static void dispose() {
		callback = null;
	}

	/** For tests only: the store grants the purchase. */
	public static void grantPurchase() {
		owned = true;
		if (callback != null) {
			callback.onPurchased();
		}
	}

	/** For tests only: the store refunds or revokes the purchase. */
	public static void revokePurchase() {
		owned = false;
		if (callback != null) {
			callback.onRevoked();
		}
	}
}
