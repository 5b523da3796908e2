/*
 * Stores the app's counters and flags in one private SharedPreferences file whose name is the
 * store prefix followed by the preference_file_key string, so each store type keeps separate data.
 * Every getter opens that file through getPreferences, and every setter writes with commit, which
 * saves synchronously before returning. When its key is absent, a counter reads 0, the tutorial
 * flag reads true and the other flags read false.
 */
package com.calnedor.puzzlemagicfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Configuration for in-app purchases.
 *
 */
public class PurchaseSettings {

    private static final StoreType store = StoreType.GOOGLE_PLAY;

    /**
     * store is declared above this line, so it is already set when productIdFor runs during class
     * initialization. The product id is one fixed string.
     */
    public static final String SKU_ALL_PUZZLES
            = productIdFor(store);

    public enum StoreType {
        GOOGLE_PLAY("google"),
        AMAZON("amazon");

        public final String prefix;

        StoreType(String prefix) {
            this.prefix = prefix;
        }
    }

    private static String productIdFor(StoreType store) {
        return "com.calnedor.puzzlemagicfree.allpuzzles";
    }

    /**
     * With store set to GOOGLE_PLAY, the file name is "google" followed by the resource string.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(
                store.prefix +
                        context.getString(R.string.preference_file_key),
                Context.MODE_PRIVATE);
    }

    /**
     * Reads, adds one and writes back; the first call on an empty file stores 1.
     */
    public static void incrementTimesStarted(Context context) {
        SharedPreferences preferences = getPreferences(context);
        int current = preferences.getInt("nrOfTimesStarted", 0);
        Editor editor = preferences.edit();
        editor.putInt("nrOfTimesStarted", current + 1);

        editor.commit();
    }

    public static int getTimesStarted(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getInt("nrOfTimesStarted", 0);
    }

    public static void incrementReviewShowCount(Context context) {
        SharedPreferences preferences = getPreferences(context);
        int current = preferences.getInt("nrOfReviewShowed", 0);
        Editor editor = preferences.edit();
        editor.putInt("nrOfReviewShowed", current + 1);
        editor.commit();
    }

    public static int getReviewShowCount(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getInt("nrOfReviewShowed", 0);
    }

    public static void setHasReviewed(Context context, boolean reviewed) {
        SharedPreferences preferences = getPreferences(context);
        Editor editor = preferences.edit();
        editor.putBoolean("hasreviewed", reviewed);
        editor.commit();
    }

    public static boolean hasReviewed(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getBoolean("hasreviewed", false);
    }

    /**
     * Runs once per preference file unless forceReset is true. The first call wipes every key,
     * including launch counts and purchase state, and sets defaultValuesSet, so later non-forced
     * calls do nothing. Editor.clear is applied before the puts in the same commit, so
     * defaultValuesSet survives the wipe.
     */
    public static void resetPreferences(Context context,
            boolean forceReset) {
        SharedPreferences preferences = getPreferences(context);
        if (!preferences.getBoolean("defaultValuesSet", false)
                || forceReset) {
            Editor editor = preferences.edit();
            editor.clear();
            editor.putBoolean("defaultValuesSet", true);
            System.out.println("going in reset prefss");
            editor.commit();

        }
    }

    /**
     * purchaseDate is read only when purchased is true and no date is stored yet, so it must be
     * non-null then. An existing date is kept, which preserves the first purchase time across
     * repeated calls. Passing false removes both keys.
     */
    public static void setPurchased(Context context, boolean purchased,
            Date purchaseDate) {
        SharedPreferences preferences = getPreferences(context);
        Editor editor = preferences.edit();
        if (purchased) {
            editor.putBoolean("purchase", true);

            if (!preferences.contains("purchaseDate")) {
                editor.putLong("purchaseDate", purchaseDate.getTime());
            }
        }
        else {
            editor.remove("purchase");
            editor.remove("purchaseDate");
        }
        editor.commit();
    }

    public static void setTutorial(Context context, boolean enabled) {

        SharedPreferences preferences = getPreferences(context);
        Editor editor = preferences.edit();
        editor.putBoolean("tutorial", enabled);
        editor.commit();

    }

    public static boolean isTutorialEnabled(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getBoolean("tutorial", true);
    }

    public static boolean isPurchased(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getBoolean("purchase", false);
    }

    /**
     * A missing or non-positive stored time yields the current time rather than the epoch.
     */
    public static Date getPurchaseDate(Context context) {
        SharedPreferences preferences = getPreferences(context);
        long millis = preferences.getLong("purchaseDate", 0L);
        if (millis > 0) {
            return new Date(millis);
        }
        else {
            return new Date();
        }
    }

    /**
     * Returns a fresh set on each call: every PuzzleType value when purchased, otherwise only the
     * types whose free flag is set, which may be an empty set.
     */
    public static Set<PuzzleType> getPurchasedPuzzles(Context context) {
        if (isPurchased(context)) {
            Set<PuzzleType> all = new HashSet<PuzzleType>();
            for (PuzzleType puzzle : PuzzleType.values()) {
                all.add(puzzle);
            }
            return all;
        }
        else {
            return getDefaultPuzzles();
        }
    }

    private static Set<PuzzleType> getDefaultPuzzles() {
        Set<PuzzleType> puzzles = new HashSet<PuzzleType>();

        for (PuzzleType type : PuzzleType.values()) {
            if (type.free) {
                puzzles.add(type);
            }
        }

        return puzzles;
    }

    public static StoreType getStore() {
        return store;
    }
}
