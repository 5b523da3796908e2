/*
 * Builds the promotional popup that links to other apps: a PromotionItems instance holds three
 * parallel arrays (small icons, popup icons and store links) chosen by the device language, plus
 * one randomly chosen icon id. createAppIconView turns that chosen id into a small corner icon.
 * createPromotionView inflates the popup layout, sizes its title and close button from
 * GameUtils.shortSide and GameUtils.longSide, and passes the icon layout to a helper picked by the
 * number of entries. Each sized view is handed to addRecyclableView, and clickable views carry
 * tags under PROMOTION_CHECK_TYPE_KEY and PROMOTION_URL_KEY for whoever handles their clicks.
 * shouldShowPromotion gates the whole feature on the stored launch count.
 */
package com.calnedor.puzzlemagicfree;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.util.Locale;
import java.util.Random;

class PromotionViewFactory {
    /**
     * Store-specific promotion data. Index i of iconIds, popupIconIds and urls always describes
     * the same app, so the layout helpers can read all three arrays with one index. Subclasses
     * decide, through pickResource and buildUrl, which small icon is shown and which link scheme
     * is used.
     */
    public static abstract class PromotionItems {
        private int[] iconIds;
        int[] popupIconIds;
        String[] urls;
        /**
         * Random position in iconIds, fixed for the life of the instance; selectedIconId caches
         * the id at that position for createAppIconView.
         */
        private final int selectedIndex;
        final int selectedIconId;

        /**
         * Called from the constructor through initForLocale, before any subclass field initializer
         * has run, so implementations must not depend on instance state.
         */
        abstract int pickResource(int resId);
        abstract protected String buildUrl(String appPackageName);

        /**
         * Order matters: initForLocale must fill iconIds before its length bounds the random pick.
         * With three entries, randomIndex(3) returns 0, 1 or 2.
         */
        PromotionItems() {
            initForLocale();
            this.selectedIndex = randomIndex(this.iconIds.length);
            this.selectedIconId = iconIds[selectedIndex];
        }

        private void initForLocale() {
            // Only the language code is compared, so for example every Portuguese locale, whatever
            // its country, takes the "pt" branch.
            String lang = Locale.getDefault().getLanguage();
            Log.d("Locale lang", Locale.getDefault().getLanguage()
                    + " and the locale " + Locale.getDefault());

            // Both branches build three-entry arrays that differ only in the middle entry; the
            // first and third apps are the same for every language.
            switch(lang) {
            case "ja":
            case "zh":
            case "fi":
            case "pt":
            case "tr":
                iconIds = new int[] {
                        pickResource(R.drawable.app_icon_5),
                        pickResource(R.drawable.app_icon_2),
                        pickResource(R.drawable.app_icon_3) };
                popupIconIds = new int[] {
                        R.drawable.app_icon_in_popup_5,
                        R.drawable.app_icon_in_popup_2,
                        R.drawable.app_icon_in_popup_3 };
                urls = new String[] {
                        buildUrl("com.calnedor.appforchildren"),
                        buildUrl("com.calnedor.puzzlefortoddlersfree"),
                        buildUrl("com.calnedor.puzzleforchildren") };
                break;
            // Every language not listed above lands here.
            default:
                iconIds = new int[] {
                        pickResource(R.drawable.app_icon_5),
                        pickResource(R.drawable.app_icon_1),
                        pickResource(R.drawable.app_icon_3) };
                popupIconIds = new int[] {
                        R.drawable.app_icon_in_popup_5,
                        R.drawable.app_icon_in_popup_1,
                        R.drawable.app_icon_in_popup_3 };
                urls = new String[] {
                        buildUrl("com.calnedor.appforchildren"),
                        buildUrl("com.calnedor.peekaboo"),
                        buildUrl("com.calnedor.puzzleforchildren") };
            }
        }

        /**
         * Chooses the subclass from PurchaseSettings.getStore(), which returns the constant store
         * field; with that field set to GOOGLE_PLAY this yields GooglePlayPromotionItems.
         */
        static PromotionItems create() {
            if (PurchaseSettings.getStore() == PurchaseSettings.StoreType.AMAZON) {
                return new AmazonPromotionItems();
            }
            else {
                return new GooglePlayPromotionItems();
            }
        }
    }

    private static class GooglePlayPromotionItems extends PromotionItems {

        @Override
        int pickResource(int resId) {
            return R.drawable.moregames;
        }

        @Override
        protected String buildUrl(String appPackageName) {
            return "market://details?id=" + appPackageName;
        }
    }

    private static class AmazonPromotionItems extends PromotionItems {

        @Override
        int pickResource(int resId) {
            return resId;
        }

        @Override
        protected String buildUrl(String appPackageName) {
            return "amzn://apps/android?p=" + appPackageName;
        }
    }

    /**
     * Returns an unattached ImageView with FrameLayout parameters anchored to the parent's
     * bottom-right corner. Height is 30% of the short screen side and width follows the drawable's
     * aspect ratio via calcWidthFromHeight; with shortSide 640 the height is (int)192.0 = 192.
     */
    static ImageView createAppIconView(Context context, PromotionItems promo) {
        final int shortSide = GameUtils.shortSide;
        final int resourceId = promo.selectedIconId;
        int height = (int)(shortSide * 0.3D);
        Resources res = context.getResources();

        int width = GameUtils.calcWidthFromHeight(res, height, resourceId);

        android.widget.FrameLayout.LayoutParams iconParams =
                new android.widget.FrameLayout.LayoutParams(width, height,
                        Gravity.END | Gravity.BOTTOM);

        ImageView icon = new ImageView(context);
        icon.setLayoutParams(iconParams);

        // The drawable is set as background, not image, so it is drawn to the full computed width
        // and height.
        Drawable d = GameUtils.getCachedDrawable(res, resourceId);
        GameUtils.setBackgroundDrawable(icon, d);

        return icon;
    }

    /**
     * The inflated view is not attached to parent (attachToRoot is false) and starts GONE, so the
     * caller must add it and make it visible. Positions are absolute pixel margins derived from
     * the screen sides, not from the parent's measured size.
     */
    static FrameLayoutWithRecycleMethod createPromotionView(Context context,
                FrameLayout parent, PromotionItems promotion) {
        final int shortSide = GameUtils.shortSide;
        final int longSide = GameUtils.longSide;

        // Adding 0.5 before the cast rounds to nearest: with shortSide 640, 243.2 + 0.5 = 243.7
        // gives titleHeight 243.
        int titleHeight = (int)(shortSide * 0.38D + 0.5D);
        int titleWidth = GameUtils.calcWidthFromHeight(context.getResources(),
                titleHeight, R.drawable.promotion_view_title);
        // Left margin that centers the title on the long side: with longSide 960 and titleWidth
        // 500, 480 - 250 + 0.5 gives 230.
        int titleXStart = (int)(longSide / 2.0D - titleWidth / 2.0D + 0.5D);

        LayoutInflater inflater = LayoutInflater.from(context);
        FrameLayoutWithRecycleMethod layout = (FrameLayoutWithRecycleMethod)inflater
                .inflate(R.layout.promotion_view, parent, false);
        layout.setVisibility(ImageView.GONE);
        GameUtils.setBackgroundDrawable(layout,
                GameUtils.getCachedDrawable(context.getResources(),
                        R.drawable.iphone_popup_moreapps_background_960x640));
        // The root itself is registered, along with each child sized below.
        layout.addRecyclableView(layout);

        android.widget.FrameLayout.LayoutParams params =
                new android.widget.FrameLayout.LayoutParams(titleWidth, titleHeight,
                        Gravity.TOP | Gravity.START);
        params.setMargins(titleXStart, 0, 0, 0);

        ImageView title = (ImageView)layout.findViewById(R.id.promotion_title);
        title.setLayoutParams(params);
        GameUtils.setBackgroundDrawable(title,
                GameUtils.getCachedDrawable(context.getResources(), R.drawable.promotion_view_title));
        layout.addRecyclableView(title);

        // With shortSide 640 the close button is 96 px tall, 23 px below the top and 19 px from
        // the right edge ((int)23.04 and (int)19.2).
        int closeHeight = (int)(shortSide * 0.15D);
        final int marginTop = (int)(shortSide * 0.036D);
        final int marginRight = (int)(shortSide * 0.03D);
        int closeWidth = GameUtils.calcWidthFromHeight(context.getResources(),
                closeHeight, R.drawable.settings_close_button_60x60);
        android.widget.FrameLayout.LayoutParams closeParams =
                new android.widget.FrameLayout.LayoutParams(closeWidth, closeHeight,
                    Gravity.TOP | Gravity.END);
        closeParams.setMargins(0, marginTop, marginRight, 0);

        ImageView close = (ImageView)layout.findViewById(R.id.promotion_close_button);
        close.setLayoutParams(closeParams);
        // Click handling tells the close button from app icons by this tag: "CLOSE" here, and
        // "PROMOTION" plus a URL under PROMOTION_URL_KEY on the icons.
        close.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "CLOSE");

        GameUtils.setBackgroundDrawable(close,
                GameUtils.getCachedDrawable(context.getResources(),
                        R.drawable.settings_close_button_60x60));
        layout.addRecyclableView(close);

        // iconIds decides the layout while the helpers read popupIconIds and urls at the same
        // indices, so the three arrays must stay the same length. A length other than 1, 2 or 3
        // adds no icon at all.
        if (promotion.iconIds.length == 1) {
            layoutSingleIcon(layout, promotion, shortSide);
        }
        else if (promotion.iconIds.length == 2) {
            layoutTwoIcons(layout, promotion, shortSide, longSide);
        }
        else if (promotion.iconIds.length == 3) {
            layoutThreeIcons(layout, promotion, shortSide, longSide);
        }

        return layout;
    }

    /**
     * Creates a new Random per call; bound must be positive, otherwise nextInt throws
     * IllegalArgumentException.
     */
    private static int randomIndex(int bound) {
        return new Random().nextInt(bound);
    }

    /**
     * Centers a single large icon horizontally. Height is 45% of shortSide, width comes from the
     * aspect ratio of app_icon_in_popup_1 whatever image is shown, and the top margin puts the
     * icon's center at shortSide / 1.7: with shortSide 640, 376.47 - 144 + 0.5 gives 232.
     */
    private static void layoutSingleIcon(FrameLayoutWithRecycleMethod layout,
            PromotionItems promotion, final int shortSide) {
        ImageView promotionIcon1;
        int iconHeight = (int)(shortSide * 0.45D);
        int iconWidth = GameUtils.calcWidthFromHeight(layout.getResources(),
                iconHeight, R.drawable.app_icon_in_popup_1);
        int iconYStart = (int)(shortSide / 1.7D - iconHeight / 2.0D + 0.5D);
        android.widget.FrameLayout.LayoutParams layoutParams =
                new android.widget.FrameLayout.LayoutParams(iconWidth, iconHeight,
                        Gravity.CENTER_HORIZONTAL);
        layoutParams.setMargins(0, iconYStart, 0, 0);

        promotionIcon1 = (ImageView)layout.findViewById(R.id.promotion_promotion_icon_1);
        promotionIcon1.setScaleType(ScaleType.FIT_START);
        // Clears the background set in the inflated layout so only the FIT_START image, aligned to
        // the view's top-left, is drawn.
        promotionIcon1.setBackgroundResource(0);
        promotionIcon1.setImageDrawable(GameUtils.getCachedDrawable(layout.getResources(),
                promotion.popupIconIds[0]));
        // Marks the view as a promotion link and stores its target URL for the click handler.
        promotionIcon1.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "PROMOTION");
        promotionIcon1.setTag(R.string.PROMOTION_URL_KEY, promotion.urls[0]);
        promotionIcon1.setVisibility(View.VISIBLE);
        promotionIcon1.setLayoutParams(layoutParams);

        layout.addRecyclableView(promotionIcon1);
    }

    /**
     * Places two icons side by side with equal gaps. The vertical position matches the single-icon
     * layout, and the icon height is a quarter of longSide.
     */
    private static void layoutTwoIcons(FrameLayoutWithRecycleMethod layout,
            PromotionItems promotion,
            final int shortSide, final int longSide) {
        int iconHeight = (int)(GameUtils.longSide * 0.25F);
        int iconYStart = (int)(shortSide / 1.7D -
                shortSide * 0.45D / 2.0D + 0.5D);
        // Equal gap for two icons across the long side. With longSide 960 and iconHeight 240, (960
        // - 480) / 3 + 0.5 gives gap 160, marginInBetweenViews is (int)19.7 = 19, decreaseSpace is
        // 141, and icon1XStart is (int)(160 + 10.0) = 170.
        int spaceInBetweenViews = (int)((longSide - 2 * iconHeight) /
                3.0D + 0.5D);
        int marginInBetweenViews = (int)(iconHeight * 0.08D + 0.5D);
        int decreaseSpace = spaceInBetweenViews - marginInBetweenViews;
        int icon1XStart = (int)(spaceInBetweenViews +
                (marginInBetweenViews * 0.5D + 0.5D));
        ImageView promotionIcon1;
        ImageView promotionIcon2;
        int iconWidth = GameUtils.calcWidthFromHeight(layout.getResources(),
                iconHeight, promotion.popupIconIds[0]);
        android.widget.FrameLayout.LayoutParams layoutParams =
                new android.widget.FrameLayout.LayoutParams(iconWidth, iconHeight,
                        Gravity.TOP | Gravity.START);
        layoutParams.setMargins(icon1XStart, iconYStart, 0, 0);

        promotionIcon1 = (ImageView)layout.findViewById(R.id.promotion_promotion_icon_1);
        promotionIcon1.setScaleType(ScaleType.FIT_START);
        promotionIcon1.setBackgroundResource(0);
        promotionIcon1.setImageDrawable(GameUtils.getCachedDrawable(layout.getResources(),
                promotion.popupIconIds[0]));
        promotionIcon1.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "PROMOTION");
        promotionIcon1.setTag(R.string.PROMOTION_URL_KEY, promotion.urls[0]);
        promotionIcon1.setVisibility(View.VISIBLE);
        promotionIcon1.setLayoutParams(layoutParams);

        layout.addRecyclableView(promotionIcon1);

        iconWidth = GameUtils.calcWidthFromHeight(layout.getResources(),
                iconHeight, promotion.popupIconIds[1]);
        android.widget.FrameLayout.LayoutParams layoutParams2 =
                new android.widget.FrameLayout.LayoutParams(iconWidth, iconHeight,
                        Gravity.TOP | Gravity.START);
        // The step to the second icon uses iconHeight rather than the computed iconWidth as the
        // first icon's extent; in the example 170 + 141 + 240 = 551.
        layoutParams2.setMargins(icon1XStart + (decreaseSpace + iconHeight),
                iconYStart, 0, 0);
        promotionIcon2 = (ImageView)layout.findViewById(R.id.promotion_promotion_icon_2);
        promotionIcon2.setScaleType(ScaleType.FIT_START);
        promotionIcon2.setImageResource(promotion.popupIconIds[1]);
        promotionIcon2.setBackgroundResource(0);
        promotionIcon2.setImageDrawable(GameUtils.getCachedDrawable(layout.getResources(),
                promotion.popupIconIds[1]));
        promotionIcon2.setVisibility(View.VISIBLE);
        promotionIcon2.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "PROMOTION");
        promotionIcon2.setTag(R.string.PROMOTION_URL_KEY, promotion.urls[1]);
        promotionIcon2.setLayoutParams(layoutParams2);

        layout.addRecyclableView(promotionIcon2);
    }

    /**
     * Same scheme as layoutTwoIcons, spread over four gaps. With longSide 960 and iconHeight 240,
     * the gap (960 - 720) / 4 + 0.5 gives 60, margin 19 and decreaseSpace 41, so the icons start
     * at 79, 360 and 641.
     */
    private static void layoutThreeIcons(FrameLayoutWithRecycleMethod layout,
            PromotionItems promotion,
            final int shortSide, final int longSide) {
        int iconHeight = (int)(GameUtils.longSide * 0.25F);
        int iconYStart = (int)(shortSide / 1.7D -
                shortSide * 0.45D / 2.0D + 0.5D);
        int spaceInBetweenViews = (int)((longSide - 3 * iconHeight) /
                4.0D + 0.5D);
        int marginInBetweenViews = (int)(iconHeight * 0.08D + 0.5D);
        int decreaseSpace = spaceInBetweenViews - marginInBetweenViews;
        int icon1XStart = spaceInBetweenViews + marginInBetweenViews;
        ImageView promotionIcon1;
        ImageView promotionIcon2;
        ImageView promotionIcon3;
        int iconWidth = GameUtils.calcWidthFromHeight(layout.getResources(),
                iconHeight, promotion.popupIconIds[0]);
        android.widget.FrameLayout.LayoutParams layoutParams =
                new android.widget.FrameLayout.LayoutParams(iconWidth, iconHeight,
                        Gravity.TOP | Gravity.START);
        layoutParams.setMargins(icon1XStart, iconYStart, 0, 0);

        promotionIcon1 = (ImageView)layout.findViewById(R.id.promotion_promotion_icon_1);
        promotionIcon1.setScaleType(ScaleType.FIT_START);
        promotionIcon1.setImageDrawable(GameUtils.getCachedDrawable(layout.getResources(),
                promotion.popupIconIds[0]));
        promotionIcon1.setBackgroundResource(0);
        promotionIcon1.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "PROMOTION");
        promotionIcon1.setTag(R.string.PROMOTION_URL_KEY, promotion.urls[0]);
        promotionIcon1.setVisibility(View.VISIBLE);
        promotionIcon1.setLayoutParams(layoutParams);

        layout.addRecyclableView(promotionIcon1);

        // Constant distance between the left edges of neighboring icons: 41 + 240 = 281 in the
        // example.
        int iconStep = decreaseSpace + iconHeight;
        int icon2XStart = icon1XStart + iconStep;
        iconWidth = GameUtils.calcWidthFromHeight(layout.getResources(),
                iconHeight, promotion.popupIconIds[1]);
        android.widget.FrameLayout.LayoutParams layoutParams2 =
                new android.widget.FrameLayout.LayoutParams(iconWidth, iconHeight,
                        Gravity.TOP | Gravity.START);
        layoutParams2.setMargins(icon2XStart,
                iconYStart, 0, 0);
        promotionIcon2 = (ImageView)layout.findViewById(R.id.promotion_promotion_icon_2);
        promotionIcon2.setScaleType(ScaleType.FIT_START);
        promotionIcon2.setImageDrawable(GameUtils.getCachedDrawable(layout.getResources(),
                promotion.popupIconIds[1]));
        promotionIcon2.setBackgroundResource(0);
        promotionIcon2.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "PROMOTION");
        promotionIcon2.setTag(R.string.PROMOTION_URL_KEY, promotion.urls[1]);
        promotionIcon2.setVisibility(View.VISIBLE);
        promotionIcon2.setLayoutParams(layoutParams2);

        layout.addRecyclableView(promotionIcon2);

        iconWidth = GameUtils.calcWidthFromHeight(layout.getResources(),
                iconHeight, promotion.popupIconIds[2]);
        android.widget.FrameLayout.LayoutParams layoutParams3 =
                new android.widget.FrameLayout.LayoutParams(iconWidth, iconHeight,
                        Gravity.TOP | Gravity.START);
        layoutParams3.setMargins(icon2XStart + iconStep,
                iconYStart, 0, 0);
        promotionIcon3 = (ImageView)layout.findViewById(R.id.promotion_promotion_icon_3);
        promotionIcon3.setScaleType(ScaleType.FIT_START);
        promotionIcon3.setImageDrawable(GameUtils.getCachedDrawable(layout.getResources(),
                promotion.popupIconIds[2]));
        promotionIcon3.setBackgroundResource(0);
        promotionIcon3.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "PROMOTION");
        promotionIcon3.setTag(R.string.PROMOTION_URL_KEY, promotion.urls[2]);
        promotionIcon3.setVisibility(View.VISIBLE);
        promotionIcon3.setLayoutParams(layoutParams3);

        layout.addRecyclableView(promotionIcon3);
    }

    /**
     * The promotion is offered from the tenth recorded start on: a count of 9 returns false, and
     * 10 or more returns true.
     */
    static boolean shouldShowPromotion(Context context) {
        if (PurchaseSettings.getTimesStarted(context) >= 10) {
            return true;
        }

        return false;
    }
}
