/*
 * Builds and runs the title screen. It inflates the layout, sizes the title, play button, rate
 * prompt and promotion icon, fades the buttons in after a delay, plays looping music and drives
 * two sprite animations through a game loop. Every tappable view goes through touchController; the
 * buttons are enabled only when the intro fade ends, and opening the promotion overlay disables
 * them until its close view enables them again. Lifecycle and focus events feed a
 * ResumeStateMachine, and its onStateRestored callback restarts the music, the loop and the
 * sprites. onPause either fades out and releases the music or pauses everything, and onDestroy
 * stops the loop and recycles bitmaps.
 */
package com.calnedor.puzzlemagicfree;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.engine.GameLoop;
import app.engine.GameLoopFactory;
import app.engine.LoopCommand;
import app.engine.LoopListener;
import app.engine.LoopVisitor;
import app.engine.ScreenType;

/**
 * Only StateListener's onStateRestored does work here; the LoopListener callbacks are left empty.
 */
public class SplashFragment extends ActivityFragment implements ResumeStateMachine.StateListener, LoopListener {
  private GlobalTouchController touchContainer;
  private ImageView titleText;
  private ImageView playButton;
  private ImageView rateButton;
  private ImageView playButtonBg;
  private View rootView;
  private GlobalTouchController.TouchPaddingHelper touchController;
  private ResumeStateMachine eventReporter;
  private MediaPlayer mediaPlayer;
  private SoundPlayerThread buttonSoundPlayer;
  /**
   * Percent value handed to GameUtils.fadeOutAndRelease; it also sets musicVolume (40 gives 0.4).
   */
  private int fadeOutVolume;
  private float musicVolume;
  /**
   * Set by the play button before showing the menu, so onPause picks the longer fade.
   */
  private boolean navigatingToMenu;
  private PromotionViewFactory.PromotionItems promotionType;
  /**
   * Overlay built on each promotion tap; the next tap recycles it, and hidePromotionViews only
   * hides it.
   */
  private FrameLayoutWithRecycleMethod promotionLayout;
  private ImageView promotionView;
  private GameImageViewInterpolated skyAnimation;
  private GameImageViewInterpolated groundAnimation;
  /**
   * Created in onCreateView before the sprite setups, because they add their views to it as
   * visitors.
   */
  private GameLoop gameLoop;

  @Override
  public View getContentView() {
    // Null until onCreateView has inflated the layout.
    return rootView;
  }

  private void playIntroAnimation() {
    // Fade in
    playButton.setAlpha(0f);
    rateButton.setAlpha(0f);
    playButtonBg.setAlpha(0f);
    AnimatorSet set = new AnimatorSet();
    // The repeated 0 keeps alpha at 0 through the first half of each animator's run, then it rises
    // to 1 in the second half.
    AnimatorSet.Builder builder = set.play(ObjectAnimator.ofFloat(playButton, "alpha", 0f, 0f, 1f));
    // The circle behind the play button only reaches 0.65, so it stays partly see-through.
    builder.with(ObjectAnimator.ofFloat(playButtonBg, "alpha", 0f, 0f, 0.65f));
    builder.with(ObjectAnimator.ofFloat(rateButton, "alpha", 0f, 0f, 1f));

    if (promotionView != null) {
      promotionView.setAlpha(0f);
      // Played on its own without before or after links, so it runs at the same time as the
      // buttons once the set starts.
      set.play(ObjectAnimator.ofFloat(promotionView, "alpha", 0f, 0f, 1f));
    }
    // Touch is turned on only when the fade has finished, so invisible buttons can't be tapped;
    // onCreateView disables the play button before starting this.
    set.addListener(new AnimatorListenerAdapter() {

      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        touchController.setTouchEnabled(rateButton, true);
        if (promotionView != null) {
          touchController.setTouchEnabled(promotionView, true);
        }
        touchController.setTouchEnabled(playButton, true);
      }
    });
    // Nothing fades for 2800 ms; after that each animator runs its default duration.
    set.setStartDelay(2800);
    set.start();
  }

  /**
   * Adds the promotion icon only when PromotionViewFactory allows it, and replaces any icon added
   * earlier.
   */
  private void addPromotionView(boolean startVisible) {
    Context context = getContext();
    boolean shouldShowPromotion = PromotionViewFactory.shouldShowPromotion(context);
    if (shouldShowPromotion) {
      promotionType = PromotionViewFactory.PromotionItems.create();
      ImageView promotion = PromotionViewFactory.createAppIconView(getContext(), promotionType);
      // The old icon is unregistered and the field cleared before it is removed and its bitmap
      // recycled, so nothing keeps using the recycled image.
      if (promotionView != null) {
        touchController.unregister(promotionView);
        ImageView tmp = promotionView;
        promotionView = null;
        touchContainer.removeView(tmp);
        GameUtils.recycleBackground(tmp);
      }
      this.promotionView = promotion;
      // playIntroAnimation sets alpha back to 0 before fading the icon in, so startVisible only
      // matters until then.
      this.promotionView.setAlpha(startVisible ? 1f : 0f);
      touchContainer.addView(promotionView);
      bindPromotionClick(promotionView);

      // Clicks are off; taps reach the icon only through the TouchHighlighter set in
      // bindPromotionClick.
      promotionView.setClickable(false);
    }
  }

  /**
   * Shows the rate prompt only if an AppRater can be made and it asks for the prompt. A
   * StoreNotFoundException leaves rater null, so nothing is shown and the layout keeps its
   * inflated visibility.
   */
  private void setupRateButton() {
    AppRater rater;
    try {
      rater = AppRater.create(getContext());
    } catch (BillingManager.StoreNotFoundException e) {
      e.printStackTrace();
      rater = null;
    }

    // Hide rate us at start if disabled.
    if (rater != null && rater.shouldShowRatePrompt()) {
      // Each time the prompt is set up counts as one showing for the stored review count.
      PurchaseSettings.incrementReviewShowCount(getContext());
      final View rateLayout = rootView.findViewById(R.id.splash_rate_layout);
      final String storeUrl = rater.getStoreUrl();
      touchController.setTouchEnabled(rateButton, false);
      rateButton.setOnTouchListener(new TouchHighlighter() {

        @Override
        public void onReleased(View v) {
          rateLayout.setVisibility(View.GONE);
          touchController.unregister(rateButton);
          PurchaseSettings.setHasReviewed(getContext(), true);
          ParentActivity parentActivity = getParentActivity();
          if (parentActivity != null) {
            parentActivity.setPurchasing(true);
          }
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
        }
      });

      final AnimationDrawable rateAnimation = (android.graphics.drawable.AnimationDrawable) rateButton
          .getBackground();
      // Posted so that it runs after the button is attached; the slide-in and the frame animation
      // both start from there.
      rateButton.post(new Runnable() {
        @Override
        public void run() {
          touchController.setTouchEnabled(rateButton, true);
          Animation slideInBottom = AnimationUtils.loadAnimation(getContext(),
              R.anim.slide_in_bottom);
          // A start time six seconds ahead keeps the prompt off screen for that long before it
          // slides up.
          slideInBottom.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 6000);
          rateLayout.setVisibility(View.VISIBLE);
          rateLayout.setAnimation(slideInBottom);
          rateAnimation.start();
        }
      });
      touchController.register(rateButton, false);
    }

  }

  /**
   * Stops the animation, recycles the bitmap of each bitmap frame that is not already recycled and
   * clears the callbacks, so the frames no longer point back at the drawable. A null animation
   * does nothing.
   */
  private static void recycleAnimationFrames(AnimationDrawable anim) {
    if (anim != null) {
      anim.stop();
      for (int i = 0; i < anim.getNumberOfFrames(); i++) {
        Drawable frame = anim.getFrame(i);
        if (frame instanceof BitmapDrawable) {
          BitmapDrawable bmpDrawable = (BitmapDrawable) frame;
          Bitmap bmp = bmpDrawable.getBitmap();
          if (bmp != null) {
            if (!bmp.isRecycled()) {
              bmp.recycle();
            }
          }
          bmpDrawable.getBitmap().recycle();
        }
        frame.setCallback(null);
      }
      anim.setCallback(null);
    }

  }

  /**
   * Handler of the overlay's close view: it turns the main buttons back on, turns off the
   * overlay's views and hides the overlay without recycling it.
   */
  private void hidePromotionViews() {
    touchController.setTouchEnabled(playButton, true);
    if (promotionView != null) {
      touchController.setTouchEnabled(promotionView, true);
      View[] overlayViews = promotionLayout.getViewsWithImagesToRecycle();
      for (View view : overlayViews) {
        touchController.setTouchEnabled(view, false);
      }
    }
    if (rateButton != null) {
      touchController.setTouchEnabled(rateButton, true);
    }

    promotionLayout.setVisibility(View.GONE);
  }

  /**
   * On a tap, the main buttons are disabled and the earlier overlay is unregistered and recycled.
   * A new overlay is then built, and each of its views is wired by its type tag: "PROMOTION" opens
   * the view's URL and "CLOSE" hides the overlay. Views with no tag or another tag get no
   * listener.
   */
  private void bindPromotionClick(final ImageView promotionView) {

    final FrameLayout container = (FrameLayout) rootView.findViewById(R.id.container);
    promotionView.setOnTouchListener(new TouchHighlighter(true) {
      @Override
      public void onReleased(View v) {
        if (promotionView != null) {
          touchController.setTouchEnabled(promotionView, false);
        }
        if (rateButton != null) {
          touchController.setTouchEnabled(rateButton, false);
        }
        touchController.setTouchEnabled(playButton, false);
        if (promotionLayout != null) {
          View[] views = promotionLayout.getViewsWithImagesToRecycle();
          for (View view : views) {
            touchController.unregister(view);
          }
          promotionLayout.recycle();
        }
        promotionLayout = PromotionViewFactory.createPromotionView(getContext(), container,
            promotionType);
        View[] overlayViews = promotionLayout.getViewsWithImagesToRecycle();
        for (final View view : overlayViews) {
          if (view != null) {
            Object object = view.getTag(R.string.PROMOTION_CHECK_TYPE_KEY);
            if (object != null && (object instanceof String)) {
              String tag = (String) object;
              if (tag.equals("PROMOTION")) {
                TouchHighlighter highlighter = new TouchHighlighter(true) {
                  @Override
                  public void onReleased(View v) {
                    openPromotionUrl(view);
                  }
                };
                highlighter.setDelayEnabled(false);
                view.setOnTouchListener(highlighter);
                touchController.register(view, true);
              } else if (tag.equals("CLOSE")) {
                TouchHighlighter highlighter = new TouchHighlighter(true) {
                  @Override
                  public void onReleased(View v) {
                    hidePromotionViews();
                  }
                };
                highlighter.setDelayEnabled(false);
                view.setOnTouchListener(highlighter);
                touchController.register(view, true);
                // Moving the close view to the top of its parent draws it above the other overlay
                // views.
                view.bringToFront();
                view.invalidate();
              }
            }
          }

        }
        container.addView(promotionLayout);
        promotionLayout.setVisibility(View.VISIBLE);
      }

    });
    touchController.register(promotionView, false);
  }

  /**
   * Sizes the title from its drawable and centres it.
   */
  private void setupTitle() {
    titleText = (ImageView) rootView.findViewById(R.id.splash_bg_title_text);
    GameUtils.setBackgroundAndLayout(getResources(), titleText, R.drawable.iphone_start);
    FrameLayout.LayoutParams titleClip = (FrameLayout.LayoutParams) titleText.getLayoutParams();
    titleClip.gravity = Gravity.CENTER;
    titleText.setLayoutParams(titleClip);
  }

  /**
   * Runs once per view, because onCreateView clears groundAnimation. The sprite first plays the
   * intro sequence {0,1,0,1,1} over its four bitmaps, with frameCounter 0 marking that phase. When
   * the last intro index is reached, the listener switches to looping bitmaps 2 and 3.
   */
  private void setupGroundAnimation() {
    if (groundAnimation == null) {
      Resources resources = getResources();
      groundAnimation = (GameImageViewInterpolated) rootView
          .findViewById(R.id.splash_animation_view);
      GameUtils.setLayoutSizeFromResource(resources, groundAnimation,
          R.drawable.start_dudes_ground_0_bigger);
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) groundAnimation.getLayoutParams();
      params.gravity = Gravity.CENTER;
      groundAnimation.setLayoutParams(params);

      final int[] frameIds = new int[] { 0, 1, 0, 1, 1 };
      RotatingSprite model = new RotatingSprite();
      model.setBitmapIds(R.drawable.start_dudes_ground_0_bigger,
          R.drawable.start_dudes_ground_1_bigger,
          R.drawable.start_dudes_ground_2_bigger,
          R.drawable.start_dudes_ground_3_bigger);
      model.setLooping(true);

      model.setFrameIds(frameIds);
      model.setActive(false);
      // Integer division gives 66 ms per frame, about 15 frames a second.
      model.setFrameTime(1000 / 15);
      model.setFrameIndex(0);
      model.frameCounter.set(0);
      model.loadBitmaps(getResources());
      model.setStartDelay(500);

      final int[] loopFrameIds = new int[] { 2, 3 };
      groundAnimation.setTransitionListener(new TransitionListener() {
        int lastIndex = -1;
        int lastFrame = -1;

        @Override
        public void onTransitionStart(LoopVisitor viewSprite) {
          RotatingSprite sprite = groundAnimation.getCurrentModel();
          int frameIndex = sprite.getFrameIndex();
          // lastFrame stops one frame index from firing more than once across repeated transition
          // callbacks; a frameCounter of 1 shuts this check off once the loop phase has begun.
          if (frameIndex != lastFrame && sprite.frameCounter.get() == 0) {
            // Example: indices 0 to 4 show bitmaps 0,1,0,1,1; at index 4 the sprite switches to
            // {2,3} and restarts with no delay.
            if (frameIndex == frameIds.length - 1) {
              // Play only loop frames
              sprite.setActive(false);
              sprite.setFrameIds(loopFrameIds);
              sprite.restart();
              sprite.setStartDelay(0);
              sprite.frameCounter.set(1);
              sprite.setActive(true);
            }

            lastFrame = frameIndex;
          }

        }

        @Override
        public void onTransitionEnd(LoopVisitor viewSprite) {
        }

        @Override
        public void onTransitionCancel(LoopVisitor viewSprite) {

        }

        @Override
        public void onTransitionPause(LoopVisitor viewSprite) {

        }

        @Override
        public void onTransitionResume(LoopVisitor viewSprite) {
          // After a pause the intro sequence is put back and the counter and lastFrame are reset,
          // so the intro plays again before the loop.
          RotatingSprite sprite = groundAnimation.getCurrentModel();
          sprite.frameCounter.set(0);
          sprite.setFrameIds(frameIds);
          sprite.setFrameTime(1000 / 15);
          lastIndex = -1;
          lastFrame = -1;
        }

        @Override
        public void onTransitionProgress(LoopVisitor viewSprite, int groupId,
                                         GameImageViewInterpolated.FrameInfo frameInfo) {
        }

        @Override
        public void onTransitionReady(LoopVisitor viewSprite) {
        }
      });
      groundAnimation.setModels(model);
      // From here on the game loop advances the sprite on each step.
      gameLoop.addVisitor(groundAnimation);
    }
  }

  /**
   * Finds and sizes the rate layout of the current view. Later calls, for a new view, swap in a
   * new animation for the earlier button's and restart it; on the first call it is started in
   * setupRateButton.
   */
  private void setupRateUsButton() {
    AnimationDrawable oldAnim = null;
    if (rateButton != null) {
      oldAnim = (AnimationDrawable) rateButton.getBackground();
    }
    rateButton = (ImageView) rootView.findViewById(R.id.splash_rate_button);
    View rateLayout = rootView.findViewById(R.id.splash_rate_layout);
    // Prompt height is 37% of the short side, truncated; for example, 1080 gives 399 px, and the
    // width follows the rate_us_0 aspect ratio.
    int height = (int) (GameUtils.shortSide * 0.37);
    int width = GameUtils.calcWidthFromHeight(getResources(), height, R.drawable.rate_us_0);
    rateLayout.setLayoutParams(new FrameLayout.LayoutParams(width, height,
        Gravity.START | Gravity.BOTTOM));
    touchController.register(rateButton, false);
    AnimationDrawable rateAnimation = createRateUsAnimation();
    GameUtils.setBackgroundDrawable(rateButton, rateAnimation);
    // The old frames are recycled only after the button has a new background.
    recycleAnimationFrames(oldAnim);
    if (oldAnim != null) {
      rateAnimation.start();
    }

  }

  private void setupPlayButton() {
    // The circle and the button are scaled from the long side, at 300 and 302 units.
    int playButtonBgSize = GameUtils.scaleByLongSideInt(300);
    FrameLayout.LayoutParams circleParams = new FrameLayout.LayoutParams(playButtonBgSize,
        playButtonBgSize, Gravity.CENTER);
    playButtonBg = (ImageView) rootView.findViewById(R.id.splash_play_button_bg);
    playButtonBg.setLayoutParams(circleParams);

    GameUtils.setBackgroundDrawable(playButtonBg,
        GameUtils.getCachedDrawable(getResources(), R.drawable.playicon_0_256x256));

    int imgSize = GameUtils.scaleByLongSideInt(302);
    FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(imgSize, imgSize,
        Gravity.CENTER);
    final AnimationDrawable playAnimation = createPlayButtonAnimation();

    playButton = (ImageView) rootView.findViewById(R.id.splash_play_button);
    GameUtils.setBackgroundDrawable(playButton, playAnimation);
    // Moves the centred button right by 3% of its width; a width of 302 gives 9 px.
    imgParams.leftMargin += (int) (imgParams.width * 0.03f);
    playButton.setLayoutParams(imgParams);
    playButton.setOnTouchListener(new TouchHighlighter() {

      @Override
      public void onReleased(View v) {
        // The click sound is passed to the sound thread started in onCreateView.
        buttonSoundPlayer.load(getContext(), R.raw.buttonclick);
        ParentActivity parentActivity = getParentActivity();
        if (parentActivity != null) {
          // This makes onPause fade the music over 3000 ms instead of 1100.
          navigatingToMenu = true;
          parentActivity.showScreen(ScreenType.MENU, 1);
        }
      }
    });
    touchController.register(playButton, false);
    // Started after the view is attached; the two frames loop every second.
    playButton.post(new Runnable() {

      @Override
      public void run() {
        playAnimation.start();
      }
    });
    // Resets the shared menu page index.
    GameUtils.menuPage = 0;
  }

  /**
   * Runs once per view. The sky sprite loops bitmaps 0 and 1 at 66 ms a frame after a 500 ms
   * delay, with no transition listener.
   */
  private void setupSkyAnimation() {
    if (skyAnimation == null) {
      Resources resources = getResources();
      skyAnimation = (GameImageViewInterpolated) rootView
          .findViewById(R.id.splash_sky_animation);
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) skyAnimation.getLayoutParams();
      params.gravity = Gravity.CENTER;
      skyAnimation.setLayoutParams(params);
      GameUtils.setLayoutSizeFromResource(resources, skyAnimation,
          R.drawable.start_dudes_sky_0_bigger);
      RotatingSprite model = new RotatingSprite();
      model.setBitmapIds(R.drawable.start_dudes_sky_0_bigger,
          R.drawable.start_dudes_sky_1_bigger);
      model.setLooping(true);
      model.setFrameIds(0, 1);
      model.setActive(false);
      model.setFrameTime(1000 / 15);
      model.setFrameIndex(0);
      model.loadBitmaps(resources);
      model.setStartDelay(500);
      skyAnimation.setModels(model);
      gameLoop.addVisitor(skyAnimation);
    }
  }

  /**
   * The ground start delay is set to 500 ms again each time, so restarted animations wait before
   * their first frame.
   */
  private void setAnimationsRunning(boolean running) {
    groundAnimation.getCurrentModel().setStartDelay(500);
    groundAnimation.getCurrentModel().setActive(running);
    skyAnimation.getCurrentModel().setActive(running);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The calls below depend on their order. touchController and touchContainer must exist before
    // the setups register or add views. setupRateUsButton must run before setupRateButton, which
    // uses its button and animation. gameLoop must be created before the sprite setups add to it.
    rootView = inflater.inflate(R.layout.splash_view,
        container, false);
    // A new view builds its own animations, in the game loop made for it below.
    groundAnimation = null;
    skyAnimation = null;
    touchController = new GlobalTouchController.TouchPaddingHelper();
    eventReporter = new ResumeStateMachine(this);
    touchContainer = (GlobalTouchController) rootView.findViewById(R.id.container);
    GameUtils.setBackgroundDrawable(touchContainer,
        GameUtils.getCachedDrawable(getResources(), R.drawable.iphone_start_background));

    fadeOutVolume = 40;
    // 40 / 100.0f gives 0.4, used for playback in onStateRestored.
    musicVolume = fadeOutVolume / 100.0f;

    navigatingToMenu = false;
    setupTitle();
    setupPlayButton();
    addPromotionView(true);
    touchContainer.setTouchController(touchController);

    setupRateUsButton();
    setupRateButton();

    rateButton.setClickable(false);
    playButton.setClickable(false);

    touchController.setTouchEnabled(playButton, false);
    playIntroAnimation();
    // The player is created here but not started; onStateRestored starts it.
    mediaPlayer = MediaPlayer.create(getContext(), R.raw.a8_bit_retromania);
    mediaPlayer.setLooping(true);
    gameLoop = GameLoopFactory.create(this, getContext());
    setupGroundAnimation();
    setupSkyAnimation();
    // The sound thread is stopped in onDestroy through shutdown.
    buttonSoundPlayer = new SoundPlayerThread();
    buttonSoundPlayer.start();
    GameUtils.longMenuMusicDelay = true;
    return rootView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The loop gets a full release command before the views' bitmaps are recycled.
    gameLoop.handleCommand(LoopCommand.STOP_AND_FULL_RELEASE, eventReporter);
    if (touchContainer != null) {
      GameUtils.recycleBackground(touchContainer);
      touchContainer = null;
    }
    if (titleText != null) {
      GameUtils.recycleBackground(titleText);
      titleText = null;
    }
    if (playButtonBg != null) {
      GameUtils.recycleBackground(playButtonBg);
      playButtonBg = null;
    }
    if (rateButton != null) {
      // The animated background is detached from the button before its frames are recycled, so the
      // view holds no recycled bitmaps.
      Drawable background = rateButton.getBackground();
      GameUtils.setBackgroundDrawable(rateButton, null);
      if (background != null && background instanceof AnimationDrawable) {
        recycleAnimationFrames((AnimationDrawable) background);
      }
    }
    if (playButton != null) {
      Drawable background = playButton.getBackground();
      GameUtils.setBackgroundDrawable(this.playButton, null);
      if (background != null && background instanceof AnimationDrawable) {
        recycleAnimationFrames((AnimationDrawable) background);
      }
    }
    if (promotionView != null) {
      GameUtils.recycleBackground(promotionView);
      promotionView = null;
    }
    if (promotionLayout != null) {
      promotionLayout.recycle();
      promotionLayout = null;
    }
    // Stops the thread started in onCreateView.
    buttonSoundPlayer.shutdown();
  }

  @Override
  public void onStateRestored() {
    if (mediaPlayer != null) {
      mediaPlayer.seekTo(0);
      mediaPlayer.setVolume(musicVolume, musicVolume);
      mediaPlayer.start();
    }
    ParentActivity parentActivity = getParentActivity();
    if (parentActivity != null) {
      parentActivity.setPurchasing(false);
    }
    gameLoop.handleCommand(LoopCommand.START, eventReporter);
    setAnimationsRunning(true);
  }

  @Override
  public void onPause() {
    super.onPause();
    // The state machine is told about the pause first, whether the fragment is being removed or
    // not.
    eventReporter.handleState(ResumeStateMachine.ResumeState.pause);
    if (isRemoving()) {
      // When removed, music fades over 1100 ms, or 3000 ms when going to the menu, and the
      // reference is cleared so onStateRestored can't touch the released player.
      int delay = 1100;
      if (navigatingToMenu) {
        delay = 3000;
      }
      if (mediaPlayer != null) {
        GameUtils.fadeOutAndRelease(delay, mediaPlayer, fadeOutVolume);
        mediaPlayer = null;
      }
    } else {
      this.gameLoop.handleCommand(LoopCommand.PAUSE, eventReporter);
      if (mediaPlayer != null) {
        mediaPlayer.pause();
      }
      skyAnimation.pauseAnimation();
      // Sky sprite is given its 500 ms delay again for the next start; the ground sprite is reset
      // by its onTransitionResume listener.
      skyAnimation.getCurrentModel().setStartDelay(500);
      skyAnimation.getCurrentModel().setEnabled(true);
      groundAnimation.pauseAnimation();

    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Only tells the state machine; its transitions decide when onStateRestored runs.
    eventReporter.handleState(ResumeStateMachine.ResumeState.onresume_running);
  }

  private AnimationDrawable createPlayButtonAnimation() {
    Resources resources = getResources();

    AnimationDrawable anim = new AnimationDrawable();

    BitmapDrawable frame = GameUtils.getCachedDrawable(resources, R.drawable.playicon_1_256x256);
    BitmapDrawable frame1 = GameUtils.getCachedDrawable(resources, R.drawable.playicon_2_256x256);
    // Two 500 ms frames that repeat, giving a one-second pulse.
    anim.addFrame(frame, 500);
    anim.addFrame(frame1, 500);
    anim.setOneShot(false);
    return anim;
  }

  private AnimationDrawable createRateUsAnimation() {
    Resources resources = getResources();
    AnimationDrawable anim = new AnimationDrawable();

    BitmapDrawable frame = GameUtils.getCachedDrawable(resources, R.drawable.rate_us_0);
    BitmapDrawable frame1 = GameUtils.getCachedDrawable(resources, R.drawable.rate_us_1);

    // Plays once: three 3000/1000 ms pairs and then a final 1000 ms frame, 13000 ms in total.
    anim.addFrame(frame, 3000);
    anim.addFrame(frame1, 1000);
    anim.addFrame(frame, 3000);
    anim.addFrame(frame1, 1000);
    anim.addFrame(frame, 3000);
    anim.addFrame(frame1, 1000);
    anim.addFrame(frame, 1000);
    anim.setOneShot(true);
    return anim;
  }

  @Override
  public void onResumeLoop(GameLoop loop) {
  }

  @Override
  public void onLoopStopped(GameLoop loop) {
  }

  @Override
  public void onStep() {
  }

  @Override
  public void onProgress(double progress) {
  }

  /**
   * Opens the URL stored under PROMOTION_URL_KEY on the tapped view. If there is no string tag,
   * nothing happens, and the purchasing flag is set only when a URL is opened.
   */
  public void openPromotionUrl(View v) {
    Object object = v.getTag(R.string.PROMOTION_URL_KEY);
    if (object != null && (object instanceof String)) {
      ParentActivity parentActivity = getParentActivity();
      if (parentActivity != null) {
        parentActivity.setPurchasing(true);
      }
      String url = (String) object;
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    // Focus gain and loss also go to the state machine, which takes them into account when
    // deciding to restore.
    if (hasFocus) {
      eventReporter.handleState(ResumeStateMachine.ResumeState.onWindowFocusChangedFocused);
    } else {
      eventReporter.handleState(ResumeStateMachine.ResumeState.onWindowFocusChangedNotFocused);
    }
  }
}
