/*
 * Builds a horizontally paged menu with one thumbnail button per PuzzleType. Puzzles missing from
 * the purchased set get a lock overlay and a dimmer touch tint. A tap either launches the puzzle
 * or opens a purchase dialog that sits in the same layout. The paging scroll view's gesture
 * listener forwards touches to the piece buttons after shifting them into each button's
 * coordinates. Lifecycle and focus callbacks feed a ResumeStateMachine, and once it reports the
 * state restored the fragment applies the saved page, resumes music after a delay and registers a
 * billing callback. The current page survives recreation and puzzle launches in
 * GameUtils.menuPage.
 */
package com.calnedor.puzzlemagicfree;

import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.engine.GestureListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class MenuFragment extends ActivityFragment implements ResumeStateMachine.StateListener{
    private FrameLayout purchaseLayout;
    private boolean puzzleStarted;
    /**
     * Holds the views that the touch controller treats as scrollable: the paging scroll view from
     * onCreateView, then the no and yes buttons when the dialog is first built.
     */
    private View[] scrollableViews;
    /**
     * Next free slot in scrollableViews; each append advances it by one.
     */
    private int viewCount;
    private BitmapDrawable[] pieceDrawables;
    private HorizontalScrollViewPaging pagingScroll;
    private GlobalTouchController.TouchController touchController;
    private Handler handler;
    private List<ImageButton> pieceButtons;
    private List<FrameLayout> pieceLayouts;
    /**
     * Lock images are created lazily, one per locked type, and reused after that; a type that was
     * never locked has no entry.
     */
    private Map<PuzzleType, View> lockViews;  //view to lock image mapping
    private ImageButton noButton;
    private ImageButton yesButton;
    /**
     * Starts true and is cleared only while onYesClicked starts a purchase.
     */
    private AtomicBoolean purchaseBusy;
    private GlobalTouchController touchContainer;
    /**
     * One-shot launch guard, cleared by consumeClickAllowance and set again only when the view is
     * recreated.
     */
    private boolean clickAllowed;
    private ResumeStateMachine stateTracker;
    private SoundPool soundPool;
    private int clickSoundId;
    private View rootView;
    /**
     * Stays true until the saved page has actually been applied to the scroll view;
     * onSaveInstanceState uses it to choose which page to store.
     */
    private AtomicBoolean scrollRestorePending;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.menu_view, container, false);
        scrollableViews = new View[4];
        viewCount = 0;
        puzzleStarted = false;
        clickAllowed = true;
        // Cleared by the runnable that onStateRestored posts, and only if the fragment is not
        // paused when it runs.
        scrollRestorePending = new AtomicBoolean(true);

        pagingScroll =
                (HorizontalScrollViewPaging) rootView.findViewById(R.id.swipehorScroll);

        // Copies any saved page into GameUtils.menuPage; onStateRestored later reads it back from
        // there.
        restoreScrollPosition(savedInstanceState);

        // Slot zero is always the scroll view; the dialog buttons take the next slots.
        scrollableViews[viewCount++] = pagingScroll;

        stateTracker = new ResumeStateMachine(this);
        purchaseBusy = new AtomicBoolean(true);
        touchContainer = (GlobalTouchController) rootView.findViewById(R.id.container);
        GameUtils.setScaledBackground(getResources(),touchContainer,R.drawable.iphone_menu_background_5);


        // Needs rootView and pagingScroll to be set already, because it adds buttons to the layout
        // and installs the tap listener on the scroll view.
        buildPieceViews();
        handler = new Handler();
        setProgressVisible(false);
        setScrollClickable(true);

        touchController = new GlobalTouchController.TouchController();
        touchController.setScrollableViews(scrollableViews);
        touchContainer.setTouchController(touchController);
        // Touches stay off for 300 ms after the view is created; the handler is created on this
        // thread, so the re-enable runs here too.
        touchController.setTouchEnabled(false); // touches are enabled again after a short delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                touchController.setTouchEnabled(true);
            }
        }, 300L);

        soundPool= GameUtils.createSoundPool(1);
        // clickSoundId is played on each accepted piece tap.
        clickSoundId = soundPool.load(getContext(), R.raw.buttonclick, 1);

        return rootView;
    }

    private void buildPieceViews() {
        int height;
        int width;
        LinearLayout.LayoutParams buttonParams;
        FrameLayout.LayoutParams params;
        Resources res = getResources();

        pieceButtons = new ArrayList<ImageButton>();
        pieceLayouts = new ArrayList<FrameLayout>();
        lockViews = new HashMap<>();

        //calc piece sel button dimemnsions
        height = GameUtils.scaleByShortSide(439);
        // Derives the width for this height from the 439/638 pair, the same argument order
        // showLock uses with its tab height and width.
        width = GameUtils.computeScaledWidth(height, 439f, 638f);
        // The gap between pages is a twelfth of a button's width; for example, a width of 600
        // gives 50.
        float space = width /12f ;  //space

        // Left padding that centers a button on the long side, less one gap. With longSide 1920,
        // width 600 and space 50: (1920-600)/2 - 50 + 0.5 = 610.5, truncated to 610.
        int paddingStart = (int) ((GameUtils.longSide - width) / 2f - space + 0.5f);
        buttonParams = new LinearLayout.LayoutParams(width,
                height );

        // A single params object is shared by all the piece frames, and buttonParams by all the
        // buttons.
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout parent= (LinearLayout)rootView.findViewById(R.id.whole_piece_sel_parent);
        int length=PuzzleType.values().length;
        pieceDrawables = new BitmapDrawable[length];

        for (PuzzleType type:PuzzleType.values()){
            int index=pieceLayouts.size();
            FrameLayout topLayout = new FrameLayout(getContext());
            // The first piece gets one extra gap plus 0.5% of the long side, so it starts
            // centered. In the example: (int)(610 + 50 + 9 + 0.5) = 669. With only one puzzle type
            // this branch wins, so that piece gets no right padding.
            if (isFirstPiece(index))
                topLayout.setPadding((int) (paddingStart + space + (int) (GameUtils.longSide * 0.005f) + 0.5f), 0, 0, 0);
            else {
                // The last piece also gets right padding of paddingStart + space (660 in the
                // example), so it can scroll to the center.
                if (isLastPiece(length, index))
                    topLayout.setPadding(paddingStart,0,(int)(paddingStart+space+0.5f),0);
                else
                    topLayout.setPadding(paddingStart, 0, 0, 0);
            }

            topLayout.setLayoutParams(params);
            BitmapDrawable drawable = GameUtils.getCachedDrawable(res, type.thumbnailRes);
            // Stored by index so that recycleDrawables can release each bitmap when the view is
            // destroyed.
            pieceDrawables[index] = drawable;
            ImageButton imageButton = new ImageButton(getContext());

            // The tag carries the PuzzleType that refreshPieces, refreshButtonStates and the
            // release handler read back.
            imageButton.setTag(type);

            GameUtils.setBackgroundDrawable(imageButton, drawable);

            imageButton.setLayoutParams(buttonParams);
            topLayout.addView(imageButton);
            parent.addView(topLayout);
            pieceButtons.add(imageButton);
            pieceLayouts.add(topLayout);
        }
        pagingScroll.setTapListener(new GestureListener() {
            @Override
            public void onTouchUp(MotionEvent event) {
                Rect bounds = new Rect();
                // The release is sent to every piece button, not only the one under the finger.
                // Each dispatch shifts the event by the button's visible top-left, then shifts it
                // back, so the next button and the caller see the original coordinates.
                for (ImageButton pieceButton : pieceButtons) {

                    //find coordinates relative to global value
                    pieceButton.getGlobalVisibleRect(bounds);
                    float offsetX = -bounds.left;
                    float offsetY = -bounds.top;

                    //convert event to button-relative x/y
                    event.offsetLocation(offsetX, offsetY);

                    pieceButton.dispatchTouchEvent(event);

                    //undo conversion
                    event.offsetLocation(-offsetX, -offsetY);
                }
            }

            @Override
            public boolean onPointerMove(MotionEvent event, int pointerIndex) {
                boolean returnVal = false;
                Rect bounds = new Rect();
                int absx = (int) event.getX(pointerIndex);
                int absy = (int) event.getY(pointerIndex);
                for (ImageButton pieceButton : pieceButtons) {
                    pieceButton.getGlobalVisibleRect(bounds);

                    //check if touch occured inside the button bounds
                    if (bounds.contains(absx, absy)) {

                        float offsetX = -bounds.left;
                        float offsetY = -bounds.top;

                        event.offsetLocation(offsetX, offsetY);
                        //dispatchtouchevent return value is important; indicates whether listener
                        //or parent is eligible to receive unfiinshed gestures
                        returnVal |= pieceButton.dispatchTouchEvent(event);
                        event.offsetLocation(-offsetX, -offsetY);
                    }
                }
                return returnVal;
            }

            @Override
            public void onTouchDown(MotionEvent event) {
                //cancel
                int action = event.getActionMasked();
                // A new gesture first sends ACTION_CANCEL to every button to clear state left from
                // an earlier gesture, then puts the original masked action back.
                event.setAction(MotionEvent.ACTION_CANCEL);

                for (ImageButton pieceButton : pieceButtons) {
                    pieceButton.dispatchTouchEvent(event);
                }

                event.setAction(action);//restore back to normal action state
            }
        });

        // Page width in the example: (int)(1920 - 610 - 100 + 0.5) = 1210. The center offset:
        // (int)(960 - 50) = 910.
        int pageWidth = (int)(GameUtils.longSide - paddingStart - (space * 2) + 0.5f);
        int paddingToCenter = (int)(GameUtils.longSide / 2f - space);
        pagingScroll.setPaging(pieceButtons.size(), pageWidth, paddingToCenter);
        // Puts the lock overlays and listeners in place to match the current purchases before the
        // first display.
        refreshPieces(pieceButtons);
    }

    private boolean isFirstPiece(int index) {
        return index == 0;
    }

    private boolean isLastPiece(int length, int index) {
        return index == length - 1;
    }

    /**
     * Recycles the piece bitmaps and drops the array, so a second call finds null and does
     * nothing.
     */
    private void recycleDrawables() {
        if (pieceDrawables != null) {
            int length=pieceDrawables.length;
            for (int i=0;i<length;i++) {
                BitmapDrawable drawable=pieceDrawables[i];
                if (drawable != null){
                    drawable.getBitmap().recycle();
                    pieceDrawables[i] = null;
                }
            }
            pieceDrawables = null;
        }
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // The scroll view's children are removed before the piece bitmaps are recycled further
        // down.
        pagingScroll.removeAllViews();
        if (touchContainer != null){
            GameUtils.recycleBackground(touchContainer);
            touchContainer=null;
        }
        // When a puzzle was launched the music keeps running into it; otherwise the menu releases
        // it here.
        if (!puzzleStarted)
            MusicPlayer.release();
        BillingManager.dispose();
        recycleDrawables();
        soundPool.release();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Every pause goes to the state machine first, so its isPaused checks in delayed runnables
        // see it.
        stateTracker.handleState(ResumeStateMachine.ResumeState.pause);
        // Music is paused only when the menu itself stays current: no puzzle launched and the
        // fragment is not being removed.
        if (!puzzleStarted && ! isRemoving()){
            MusicPlayer.pause(getContext());
        }
    }

    @Override
    public View getContentView() {
        return rootView;
    }


    @Override
    public void onResume(){
        super.onResume();
        stateTracker.handleState(ResumeStateMachine.ResumeState.onresume_running);
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        int page;
        // Until the restore runnable has run, the scroll view has not been moved to the saved
        // page, so the stored GameUtils.menuPage is saved instead of its current page.
        if (scrollRestorePending.get()) {
            Log.d("eee", "hor x onsave first time use util.scroll " + GameUtils.menuPage);
            page = GameUtils.menuPage;
        } else {
            Log.d("eee", "hor x onsave use horizontalScrollBar.getScrollX" + pagingScroll.getCurrentPage());
            page  = pagingScroll.getCurrentPage();
        }
        outState.putInt("horizontalScrollBar.getScrollX", page);
        super.onSaveInstanceState(outState);
    }

    private void restoreScrollPosition(Bundle savedInstanceState) {
        Log.d("eee", "hor x before scrollx " + GameUtils.menuPage);

        // A null bundle leaves GameUtils.menuPage unchanged, for example at the page launchPuzzle
        // stored.
        if (savedInstanceState != null)
            GameUtils.menuPage = savedInstanceState.getInt("horizontalScrollBar.getScrollX");
    }

    private void onUnlockGranted() {
        // Posted to the handler created in onCreateView, so the UI work runs on that thread
        // whichever thread the billing callback arrives on.
        handler.post(new Runnable() {
            @Override
            public void run() {
                setProgressVisible(false);
                // The purchased flag and date are written only when not already set, so an
                // existing date is kept.
                if (!PurchaseSettings.isPurchased(getContext()))
                    PurchaseSettings.setPurchased(getContext(), true, new Date() );
                refreshPieces(pieceButtons);
                refreshButtonStates();
            }
        });
    }

    protected void onUnlockRevoked() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setProgressVisible(false);
                // Revocation always writes false with the current date.
                PurchaseSettings.setPurchased(getContext(), false, new Date());
                refreshPieces(pieceButtons);
                refreshButtonStates();
            }
        });
    }

    /**
     * Purchased pieces lose their lock and get the normal listener; others get a lock and the
     * dimmed listener. Each call replaces the listener on every button.
     */
    private void refreshPieces(List<ImageButton> pieceButtons) {
        FrameLayout topLayout;
        //set touch listener on puzzle piece buttons
        Set<PuzzleType> purchases = PurchaseSettings.getPurchasedPuzzles(getContext());
        int length = pieceButtons.size();
        for (int i = 0; i < length; i++) {
            PuzzleType type = (PuzzleType) pieceButtons.get(i).getTag();
            if (purchases.contains(type)) {
                hideLock(type);
                attachTouchListener(pieceButtons.get(i));
            } else {
                topLayout = pieceLayouts.get(i);
                showLock(topLayout, type);
                attachDimTouchListener(pieceButtons.get(i));
            }
        }
    }

    private void attachTouchListener(ImageButton imageButton) {
        TouchHighlighter touchListener = createPieceTouchListener(imageButton);
        imageButton.setOnTouchListener(touchListener);
    }

    private void attachDimTouchListener(ImageButton imageButton) {
        TouchHighlighter touchListener = createPieceTouchListener(imageButton);
        // ARGB colors: black with alpha 0x22 at rest and 0x99 while pressed, so locked pieces look
        // darker.
        touchListener.setNormalColor(0x22000000);
        touchListener.setHighlightColor(0x99000000);
        imageButton.setOnTouchListener(touchListener);
    }

    private void showLock(FrameLayout topLayout, PuzzleType puzzleId) {
        int lockHeightReservedSpace;
        int lockWidthReservedSpace;
        final int marginLeft;
        final int marginTop;
        FrameLayout.LayoutParams params;
        View lockView;
        // The lock is built only on the first call for a type; topLayout is used only then, and
        // later calls just make it visible again.
        if (!lockViews.containsKey(puzzleId)) {
            int lockTabHeight = 202;
            int lockTabWidth = 158;
            float lockMagnetic = .015f;
            float lockTop = .004f;
            //compute padding space
            lockHeightReservedSpace = GameUtils.scaleByShortSide(lockTabHeight);
            lockWidthReservedSpace =
                    GameUtils.computeScaledWidth(lockHeightReservedSpace, (float) lockTabHeight, (float) lockTabWidth);

            // Left margin is 1.5% of the long side, for example 1920 gives 29. The top margin is
            // negative, shifting the lock up by 0.4% of the short side, for example -4 for 1080.
            marginLeft = (int) (GameUtils.longSide * lockMagnetic + 0.5f);
            marginTop = -(int) (GameUtils.shortSide * lockTop + 0.5f);

            ImageView imv = new ImageView(getContext());

            imv.setImageResource(R.drawable.lock_greywhite_2);

            params = new FrameLayout.LayoutParams(lockWidthReservedSpace,
                    lockHeightReservedSpace, Gravity.CENTER);

            params.setMargins(marginLeft, marginTop, 0, 0);
            imv.setLayoutParams(params);

            topLayout.addView(imv);
            lockViews.put(puzzleId, imv);
        }
        lockView = lockViews.get(puzzleId);
        lockView.setVisibility(View.VISIBLE);
    }

    private void hideLock(PuzzleType puzzleId) {
        View lockView;
        // A type that was never locked has no view, so there is nothing to hide.
        if (lockViews.containsKey(puzzleId)) {
            lockView = lockViews.get(puzzleId);
            lockView.setVisibility(View.GONE);
        }
    }

    private void refreshButtonStates() {
        int length;
        Set<PuzzleType> purchases = PurchaseSettings.getPurchasedPuzzles(getContext());
        length = pieceButtons.size();
        for (int i = 0; i < length; i++) {
            // Purchased pieces lose the tint; locked ones get the same 0x22000000 used as the
            // dimmed listener's resting color.
            if (purchases.contains(pieceButtons.get(i).getTag()))
                TouchHighlighter.tintViewIfPresent(pieceButtons.get(i), 0);
            else
                TouchHighlighter.tintViewIfPresent(pieceButtons.get(i), 0x22000000);
        }

    }

    private TouchHighlighter createPieceTouchListener(final ImageButton imageButton) {
        TouchHighlighter touchListener;
        touchListener = new TouchHighlighter() {
            @Override
            public void onReleased(View vw) {
                PuzzleType puzzleId;
                // A button without a PuzzleType tag ignores the release.
                if ((imageButton.getTag() == null) || !(imageButton.getTag() instanceof PuzzleType))
                    return;
                // Purchases are read at release time, so a puzzle bought after this listener was
                // attached still launches.
                Set<PuzzleType> puzzles = PurchaseSettings.getPurchasedPuzzles(getContext());
                puzzleId = (PuzzleType) imageButton.getTag();
                if (puzzles.contains(puzzleId)){
                    // Only the first accepted release launches, and the click sound plays only
                    // then. Later taps on purchased pieces are silent.
                    if (consumeClickAllowance()){
                        GameUtils.playSound(soundPool,clickSoundId);
                        launchPuzzle(puzzleId);
                    }

                }
                else{
                    // A locked piece plays the sound and asks for the dialog on every release.
                    GameUtils.playSound(soundPool,clickSoundId);
                    showPurchaseDialog();
                }
            }
        };
        touchListener.setDelayEnabled(true);
        return touchListener;
    }

    private void launchPuzzle(PuzzleType puzzleId) {
        // This flag stops onPause from pausing and onDestroyView from releasing the menu music.
        puzzleStarted = true;
        // Stored so that a recreated menu reopens on this page.
        GameUtils.menuPage = pagingScroll.getCurrentPage();
        ParentActivity parentActivity =  getParentActivity();
        if (parentActivity != null)
            parentActivity.showScreen(puzzleId.puzzleId, 1);
    }

    private void setScrollClickable(boolean clickable) {
        pagingScroll.setClickable(clickable);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus)
            stateTracker.handleState(ResumeStateMachine.ResumeState.onWindowFocusChangedFocused);
        else
            stateTracker.handleState(ResumeStateMachine.ResumeState.onWindowFocusChangedNotFocused);
    }

    @Override
    public void onStateRestored() {
        int initialDelay;
        // The first restore after the flag was set waits 2500 ms before music; the flag is
        // cleared, so later restores wait 500 ms.
        if (GameUtils.longMenuMusicDelay) {
            GameUtils.longMenuMusicDelay = false;
            initialDelay = 2500;
        } else
            initialDelay = 500;

        // If the fragment is paused when the posted runnable runs, the page is not applied and the
        // pending flag stays set, so the next restore tries again.
        if (scrollRestorePending.get())
            pagingScroll.post(new Runnable() {
                @Override
                public void run() {
                    if (!stateTracker.isPaused()) {
                        pagingScroll.setCurrentPage(GameUtils.menuPage);
                        scrollRestorePending.set(false);
                    }
                }
            });
        setProgressVisible(false);
        refreshButtonStates();
        // resume music after the delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Music resumes only if no pause arrived while the delay ran.
                if (!stateTracker.isPaused()) {
                    MusicPlayer.resume(getContext());
                }
            }
        }, initialDelay);
        // Each restore registers a new callback that holds the fragment only weakly.
        ScreenCallback callback = new ScreenCallback(this);
        BillingManager.registerCallback(getContext(), callback);
    }


    /**
     * Through the weak reference the billing manager does not keep the fragment reachable; once it
     * is collected, purchase and revoke events are ignored.
     */
    private static class ScreenCallback extends BillingManager.BillingCallback {
        private WeakReference<MenuFragment> ownerRef;

        public ScreenCallback(MenuFragment screen) {
            this.ownerRef = new WeakReference<MenuFragment>(screen);
        }

        @Override
        public void onPurchased() {
            MenuFragment fragment = ownerRef.get();
            if (fragment != null)
                fragment.onUnlockGranted();
        }

        @Override
        public void onRevoked() {
            MenuFragment fragment = ownerRef.get();
            if (fragment != null)
                fragment.onUnlockRevoked();
        }
    }

    private void showPurchaseDialog() {
        TextView priceTv;
        String price;
        // When billing is not ready no dialog is shown, and the tap does nothing beyond the sound.
        if (!BillingManager.isReady()) {
            Log.d("purchase", "showPurchaseDialog: Not initiated. Will return");
            return;
        }
        buildPurchaseDialog();
        price= BillingManager.getPrice();
        // A null or empty price leaves whatever text the price view already has.
        if (price != null && price.length() > 0) {
            priceTv = (TextView) rootView.findViewById(R.id.purchase_price_text);
            priceTv.setText(price);
        }
        purchaseLayout.setVisibility(View.VISIBLE);
        // While the dialog is open its buttons take clicks and the scroll view does not.
        setButtonsClickable(true);
        setScrollClickable(false);
    }

    private void buildPurchaseDialog() {
        int mainHeightReservedSpace;
        int mainWidthReservedSpace;
        View mainView;
        int buttonHeightReservedSpace;
        int buttonWidthReservedSpace;
        LinearLayout.LayoutParams headerParams;
        LinearLayout.LayoutParams textParams;
        LinearLayout.LayoutParams btnParentParams;
        int headerHeightReservedSpace;
        int headerWidthReservedSpace;
        TextView priceTv;
        ViewGroup.MarginLayoutParams topParams;
        double  topMargin;

        // The dialog is sized only once. Every size comes from the main box height, which is 80%
        // of the short side: for 1080 that is 864, giving a header height of 216, header margins
        // of 82 and 25, a price row of 103 with 72.1 px text, a button top margin of 17, button
        // height 336 and a 172 px gap after the no button.
        if (purchaseLayout == null) {
            purchaseLayout = (FrameLayout) rootView.findViewById(R.id.purchase_layout);

            //main container
            mainHeightReservedSpace = (int) (GameUtils.shortSide * .8);
            mainWidthReservedSpace = GameUtils.calcWidthFromHeight(getResources(), mainHeightReservedSpace,
                    R.drawable.popup_new_background_897x577);


            mainView = rootView.findViewById(R.id.purchase_main_box);
            topParams = new FrameLayout.LayoutParams(mainWidthReservedSpace,
                    mainHeightReservedSpace, Gravity.CENTER);
            mainView.setLayoutParams(topParams);

            //header

            headerHeightReservedSpace = (int) (mainHeightReservedSpace * 0.25);
            headerWidthReservedSpace = GameUtils.calcWidthFromHeight(getResources(),
                    headerHeightReservedSpace, R.drawable.unlock_headline_839x154);

            headerParams = new LinearLayout.LayoutParams(headerWidthReservedSpace,headerHeightReservedSpace);
            headerParams.gravity = Gravity.CENTER_HORIZONTAL;
            int headerTopMargin =(int) (mainHeightReservedSpace * 0.095);
            int headerBottomMargin =(int) (mainHeightReservedSpace * 0.03);
            headerParams.setMargins(0,headerTopMargin,0,headerBottomMargin);

            rootView.findViewById(R.id.purchase_text_header).setLayoutParams(headerParams);

            //price text


            int priceHeightSpace = (int) (mainHeightReservedSpace * 0.12);
            priceTv=(TextView) rootView.findViewById(R.id.purchase_price_text);
            priceTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, priceHeightSpace * 0.7f);
            priceTv.setTypeface(GameUtils.getTypeface());

            textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,priceHeightSpace);
            textParams.gravity = Gravity.CENTER_HORIZONTAL;

            priceTv.setLayoutParams(textParams);

            //button parent

            View btnParent = rootView.findViewById(R.id.purchase_button_parent);
            btnParentParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            btnParentParams.gravity = Gravity.CENTER_HORIZONTAL;

            topMargin = 0.02;

            //set layout
            topMargin *= mainHeightReservedSpace;
            btnParentParams.setMargins(0,(int)topMargin,0,0);

            btnParent.setLayoutParams(btnParentParams);

            //yes and no buttons

            buttonHeightReservedSpace = (int) (mainHeightReservedSpace * 0.39);
            buttonWidthReservedSpace = GameUtils.calcWidthFromHeight(getResources(),
                    buttonHeightReservedSpace, R.drawable.unlock_no_175x224);


            //set layout

            double marginLeft =.2 * mainHeightReservedSpace ;

            noButton=(ImageButton) rootView.findViewById(R.id.purchase_no_button);

            LinearLayout.LayoutParams noButtonParams = new LinearLayout.LayoutParams(buttonWidthReservedSpace,buttonHeightReservedSpace);
            noButtonParams.setMargins(0,0,(int)marginLeft,0);
            noButton.setLayoutParams(noButtonParams);

            TouchHighlighter touchListener=new TouchHighlighter(true){
                @Override
                public void onReleased(View vw) {
                    onNoClicked();
                }
            };

            noButton.setOnTouchListener(touchListener);

            yesButton=(ImageButton) rootView.findViewById(R.id.purchase_yes_button);
            LinearLayout.LayoutParams yesButtonParams = new LinearLayout.LayoutParams(buttonWidthReservedSpace,buttonHeightReservedSpace);
            yesButton.setLayoutParams(yesButtonParams);

            touchListener = new TouchHighlighter(true){
                @Override
                public void onReleased(View vw) {
                    onYesClicked();
                }
            };
            yesButton.setOnTouchListener(touchListener);
            // The null check above makes these two appends happen once; they fill slots one and
            // two of the array already passed to setScrollableViews.
            scrollableViews[viewCount++] = noButton;//add view that may scroll to scrollable views, so that can interact with dialog
            scrollableViews[viewCount++] = yesButton;//add view that may scroll to scrollable views, so that can interact with dialog

        }

    }

    /**
     * Closes the dialog and gives click control back to the scroll view.
     */
    public void onNoClicked() {//listener to unlock interactions
        refreshButtonStates();

        purchaseLayout.setVisibility(View.GONE);

        setScrollClickable(true);
        setButtonsClickable(false);
    }

    public void onYesClicked() {
        ParentActivity parentActivity;
        refreshButtonStates();

        //make sure scrolling is disabled
        purchaseBusy.set(false);

        // Scrolling stays unclickable while the purchase is being started.
        setScrollClickable(false);
        if (BillingManager.isReady()) {
            try {
                Log.d("purchase", "is initated");
                // The progress shown here is hidden by onUnlockGranted, onUnlockRevoked,
                // onStateRestored, or the failure paths below.
                setProgressVisible(true);
                parentActivity = getParentActivity();

                if (parentActivity != null) {
                    BillingManager.purchase(parentActivity);
                } else {
                    setProgressVisible(false);
                    Log.e("pmanager error", "Quizview mangager is null 2");
                }
            } catch (Exception e) {
                setProgressVisible(false);
                e.printStackTrace();
            }
            // The dialog is hidden only when billing is ready; the clickable resets below run
            // either way.
            purchaseLayout.setVisibility(View.GONE);
        }
        purchaseBusy.set(true);
        setScrollClickable(true);
        setButtonsClickable(false);
    }

    private void setButtonsClickable(boolean clickable) {
        noButton.setClickable(clickable);
        yesButton.setClickable(clickable);
    }

    private void setProgressVisible(boolean visible) {
        // Does nothing when getParentActivity returns null.
        ParentActivity parentActivity =  getParentActivity();
        if (parentActivity != null)
            parentActivity.setProgressVisible(visible);
    }

    /**
     * Synchronized test-and-clear: it returns true at most once per view creation.
     */
    private synchronized boolean consumeClickAllowance() {
        if (clickAllowed) {
            clickAllowed = false;
            return true;
        }
        return false;
    }
}
