/*
 * Hosts each screen as a fragment in one container and sends all touches straight to the current
 * fragment's content view. showScreen builds a fragment from a ScreenType. showFragment commits it
 * right away unless ResumeStateMachine reports the activity paused; then the request is kept and
 * replayed by runPendingFragment in onStateRestored. Each commit bumps fragmentChangeCounter,
 * which tags pointers at down, so an up reaches the new screen only if no change happened in
 * between. Lifecycle and focus callbacks feed the state machine. IdleTimer, started on leave hint,
 * lets onStateRestored restart the app once its timeout is reached.
 */
package com.calnedor.puzzlemagicfree;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.engine.IdleTimer;
import app.engine.ScreenType;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class ParentActivity extends FragmentActivity implements ResumeStateMachine.StateListener {
	/**
	 * Set when a screen was requested while paused. It is saved across recreation so the request
	 * survives.
	 */
	private boolean showFragmentOnResume;
	/**
	 * Only the first commit after a fresh start uses add; later ones replace.
	 */
	private boolean addFragment;
	private int fragmentChangeCounter; // counts fragment changes so pointers can be matched to the fragment they went down in
	/**
	 * While true, leaving the app resets the idle timer instead of starting it.
	 */
	private AtomicBoolean purchasing;

	private ResumeStateMachine resumeStateMachine;

	private ActivityFragment currentFragment;

	/**
	 * Maps a pointer id to the fragmentChangeCounter value at its down.
	 */
	private SparseIntArray pointerFragmentIds;

	// for the timer task
	private Handler handler;
	private Timer immersiveTimer;
	private Runnable immersiveRunnable;

	private FragmentManager fragmentManager;
	private IdleTimer idleTimer;
	/**
	 * Kept so a deferred screen change replays with the same slide animation.
	 */
	private int transitionDirection;

	/**
	 * Stops the immersive-mode timer; called from onDestroy.
	 */
	private void cancelHideTimer() {
		if (immersiveTimer != null) {
			immersiveTimer.cancel();
			immersiveTimer = null;
			immersiveRunnable = null;
		}
	}

	/**
	 * 0 slides right and 1 slides left. Any other value, such as the 2 used for the splash screen,
	 * applies no custom animation.
	 */
	private void applyTransition(FragmentTransaction transaction, int direction) {
		if (direction == 0) {
			transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
		}
		if (direction == 1) {
			transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
		}
	}

	@TargetApi(9)
	private void applyOrientation() {
		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final int rotation = windowManager.getDefaultDisplay().getRotation();
		int orientation;
		if (GameUtils.isReverseRotation(rotation)) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		} else {
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		GameUtils.requestedOrientation = orientation;
		setRequestedOrientation(orientation);
	}

	private void setupWindow() {
		// make sure fullscreen mode is enabled
		GameUtils.setImmersiveMode(getWindow());
		applyOrientation();
	}

	private void loadTypeface() {
		// load type face
		Typeface font = Typeface.createFromAsset(getAssets(), "mtbold.ttf");
		GameUtils.setTypeface(font);
	}

	@TargetApi(19)
	private void startImmersiveTimer() {
		if (handler == null) {
			handler = new Handler();
		}

		immersiveRunnable = new Runnable() {
			@Override
			public void run() {
				GameUtils.setImmersiveMode(getWindow());
			}
		};

		immersiveTimer = new Timer();

		TimerTask immersiveTask = new TimerTask() {
			@Override
			public void run() {
				handler.removeCallbacks(immersiveRunnable);
				handler.postDelayed(immersiveRunnable, 0);
			}
		};

		immersiveTimer.scheduleAtFixedRate(immersiveTask, 5000, 5000);
	}

	/**
	 * The counter is bumped before commit, so pointers that went down in the old screen stop
	 * matching. executePendingTransactions attaches the new fragment before this returns.
	 */
	private void showFragment(ActivityFragment fragment, int direction) {
		currentFragment = fragment;
		transitionDirection = direction;

		if (!resumeStateMachine.isPaused()) {
			Log.d("fcrash", "not paused");
			currentFragment.setParentActivity(ParentActivity.this);
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			applyTransition(transaction, direction);

			if(addFragment) {
				addFragment = false;
				transaction.add(R.id.main_fragment, currentFragment, "FragID");	
			} else {
				transaction.replace(R.id.main_fragment, currentFragment, "FragID");
			}
			fragmentChangeCounter++;
			transaction.commit();
			fragmentManager.executePendingTransactions();

		} else {
			Log.d("fcrash", "is puase dont start fragment");
			showFragmentOnResume = true;
		}
	}

	public void setPurchasing(boolean state) {
		purchasing.set(state);
	}

	/**
	 * Shows or hides the busy indicator over the screen while a purchase runs.
	 */
	public void setProgressVisible(boolean visible) {
		findViewById(R.id.progress).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void showScreen(ScreenType type, int direction) {
		ActivityFragment fragment = ScreenType.createScreen(type);
		showFragment(fragment, direction);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		final int action = ev.getActionMasked();
		final int pointerIndex = ev.getActionIndex();

		boolean scroll = false;

		// up events are only passed on for pointers that went down in the current fragment
		switch(action) {
		case MotionEvent.ACTION_DOWN: {
			int pid = ev.getPointerId(pointerIndex);
			pointerFragmentIds.put(pid, fragmentChangeCounter);
			currentFragment.getContentView().dispatchTouchEvent(ev);
		} break;
		
		case MotionEvent.ACTION_POINTER_DOWN: {
			int pid = ev.getPointerId(pointerIndex);
			pointerFragmentIds.put(pid, fragmentChangeCounter);
			currentFragment.getContentView().dispatchTouchEvent(ev);
		} break;
		
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_MOVE: {
			currentFragment.getContentView().dispatchTouchEvent(ev);
		} break;
		
		case MotionEvent.ACTION_UP: {
			int pid = ev.getPointerId(pointerIndex);
			int fid = pointerFragmentIds.get(pid);
			if (fid == fragmentChangeCounter) {
				pointerFragmentIds.delete(pid);
			} else {
				break;
			}
			currentFragment.getContentView().dispatchTouchEvent(ev);
		} break;
		
		case MotionEvent.ACTION_POINTER_UP: {
			int pid = ev.getPointerId(pointerIndex);
			int fid = pointerFragmentIds.get(pid);
			if (fid == fragmentChangeCounter) {
				pointerFragmentIds.delete(pid);
			} else {
				break;
			}
			currentFragment.getContentView().dispatchTouchEvent(ev);
		} break;

		default:
		}
		return scroll;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(currentFragment != null) {
			if(currentFragment instanceof SplashFragment) {
				Log.d("dd", "onActivityResult: in parent splash");
				currentFragment.onActivityResult(requestCode, resultCode, data);
				return;
			} 
			if(currentFragment instanceof MenuFragment) {
				Log.d("dd", "onActivityResult: in menu");
				currentFragment.onActivityResult(requestCode, resultCode, data);
				return;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// back is ignored
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupWindow();

		Log.d("ddd", "hit");
		try {
			setContentView(R.layout.parent_view);
			Log.d("ddd", "hit 2");
		} catch(RuntimeException e) {
			Log.e("crash", "Probably started in pause mode ", e);
			GameUtils.killProcess();
		}
		Log.d("ddd", "hit 3");

		idleTimer = new IdleTimer();

		final FrameLayout container = (FrameLayout) findViewById(R.id.container);

		GameUtils.initResourcePrefix(this);
		PurchaseSettings.resetPreferences(this, false);
		PurchaseSettings.incrementTimesStarted(this);

		loadTypeface();
		startImmersiveTimer();

		purchasing = new AtomicBoolean(false);
		resumeStateMachine = new ResumeStateMachine(this);
		pointerFragmentIds = new SparseIntArray();

		fragmentManager = getSupportFragmentManager();


		if(savedInstanceState == null) {
			fragmentChangeCounter = 0; // see method dispatchTouchEvent
			addFragment = true;
			showFragmentOnResume = false;

			LayoutListener layoutListener = new LayoutListener(this, container);
			container.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		} else {
			fragmentChangeCounter = savedInstanceState.getInt("fragmentChangeCounter");
			addFragment = false;
			showFragmentOnResume = savedInstanceState.getBoolean("createAnimationOrRewardOnResume");
			currentFragment = (ActivityFragment) fragmentManager.findFragmentByTag("FragID");
			currentFragment.setParentActivity(ParentActivity.this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelHideTimer();
		fragmentManager = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumeStateMachine.handleState(ResumeStateMachine.ResumeState.pause);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("splash", "parent onresume");
		resumeStateMachine.handleState(ResumeStateMachine.ResumeState.onresume_running);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("fragmentChangeCounter", fragmentChangeCounter);
		outState.putBoolean("createAnimationOrRewardOnResume", showFragmentOnResume);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();

		if(!isFinishing() && !purchasing.get()) {
			Log.d("powerdown", "root onUserLeaveHint start non foucused timer");
			idleTimer.start();
		} else {
			Log.d("powerdown", "root onUserLeaveHint isfinishing() or purchasing");
			idleTimer.reset();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		ResumeStateMachine.ResumeState event = ResumeStateMachine.ResumeState.onWindowFocusChangedNotFocused;
		String eventName = "parent onWindowFocusChanged not focused";
		if(hasFocus) { 
			event = ResumeStateMachine.ResumeState.onWindowFocusChangedFocused;
			eventName = "parent onWindowFocusChanged focused";
		} 
		Log.d("parent", eventName);
		resumeStateMachine.handleState(event);

		if(currentFragment != null) {
			currentFragment.onWindowFocusChanged(hasFocus);
		}
	}

	/**
	 * The flag is cleared before the call, so if the activity is still paused showFragment sets it
	 * again.
	 */
	private void runPendingFragment() {
		if(showFragmentOnResume) {
			Log.d("fcrash", "running doNextRoundInQuiz() in doOnresumeFragments: since createAnimationOrRewardOnResume " + showFragmentOnResume);
			showFragmentOnResume = false;
			showFragment(currentFragment, transitionDirection);
		} else {
			Log.d("fcrash", "WILL NOT run doNextRoundInQuiz() in doOnresumeFragments: since createAnimationOrRewardOnResume " + showFragmentOnResume);
		}
	}

	@Override
	public void onStateRestored() {
		if(idleTimer.isIdleTimeoutReached()) {
			Log.d("splash", "parent doonresume restart");
			GameUtils.restartApp(this);
		}
		Log.d("splash", "parent doonresume");
		idleTimer.reset();
		runPendingFragment();
	}
}
