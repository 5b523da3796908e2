/*
 * Combines activity resume and pause calls with window-focus changes into one state and tells a
 * listener when the activity is both resumed and focused again. Callers pass each lifecycle or
 * focus event to handleState. It returns true, and calls onStateRestored, only on moves into
 * onresume_running. The listener is held through a WeakReference, so the machine does not keep it
 * reachable.
 */
package com.calnedor.puzzlemagicfree;

import android.util.Log;

import java.lang.ref.WeakReference;

public class ResumeStateMachine {
	public interface StateListener {
		public void onStateRestored() ;
	}
	
	public enum ResumeState {
		onWindowFocusChangedFocused,
		onWindowFocusChangedNotFocused,
		onresume_running,
		onresume_waiting_on_focus,
		pause,
		pause_with_lost_focus,
		focused_waiting_for_onresume
	}
	/**
	 * Starting as running means an initial onresume_running notifies straight away.
	 */
	private ResumeState state = ResumeState.onresume_running;
	private WeakReference<StateListener>listener;
	public ResumeStateMachine(StateListener listener)
	{
		this.listener = new WeakReference<StateListener>(listener);
	}
	
	public void notifyListener()
	{
		StateListener _listener = this.listener.get();
		if (_listener != null)
			_listener.onStateRestored();
	}

	public boolean isPaused() {
		return state == ResumeState.pause || state == ResumeState.pause_with_lost_focus;
	}
	
	/**
	 * Rule order matters: pause while waiting on focus is checked before the plain pause rule, so
	 * it becomes pause_with_lost_focus. Focus may come back before or after onresume. Pause, focus
	 * lost, onresume, then focus gained ends in running. Focus gained before onresume waits in
	 * focused_waiting_for_onresume until onresume_running arrives. Unmatched pairs, such as losing
	 * focus while running, leave the state unchanged and return false.
	 */
	public boolean handleState(ResumeState incoming) {
		if (incoming == ResumeState.onWindowFocusChangedNotFocused && state == ResumeState.pause) {
			Log.d("stateofres", String.format("current %s, incomming %s, new state %s, return %b", state, incoming,ResumeState.pause_with_lost_focus,false));
			state = ResumeState.pause_with_lost_focus;
			return false;
		}
		
		if (incoming == ResumeState.onresume_running && state == ResumeState.focused_waiting_for_onresume) {
			Log.d("stateofres", String.format("current %s, incomming %s, new state %s, return %b", state, incoming,ResumeState.onresume_running,true));
			state = ResumeState.onresume_running;
			notifyListener();
			return true;
		}
		
		if (state == ResumeState.onresume_waiting_on_focus && incoming == ResumeState.pause) {
			Log.d("stateofres", String.format("current %s, incomming %s, new state %s, return %b", state, incoming,ResumeState.pause_with_lost_focus,false));
			state = ResumeState.pause_with_lost_focus;
			return false;
		}
		if (incoming == ResumeState.pause) {
			Log.d("stateofres", String.format("current %s, incomming %s, new state %s, return %b", state, incoming,ResumeState.pause,false));
			state = ResumeState.pause;
			return false;
		}
		
		if (incoming == ResumeState.onWindowFocusChangedFocused && state == ResumeState.onresume_waiting_on_focus) {
			Log.d("stateofres", String.format("current %s, incomming %s, new state %s, return %b", state, incoming,ResumeState.onresume_running,true));
			state = ResumeState.onresume_running;
			
			notifyListener();
			return true;
		}

		if (incoming == ResumeState.onresume_running && state == ResumeState.pause_with_lost_focus) {
			Log.d("stateofres", String.format("current %s, incomming %s, new state %s, return %b", state, incoming,ResumeState.onresume_waiting_on_focus,false));
			state = ResumeState.onresume_waiting_on_focus;
			return false;
		}

		if (incoming == ResumeState.onresume_running && state == ResumeState.pause) {
			Log.d("stateofres", String.format("current %s, incomming %s, new state %s, return %b", state, incoming,ResumeState.onresume_running,true));
			state = ResumeState.onresume_running;
			notifyListener();
			return true;
		}

		if (incoming == ResumeState.onresume_running && state == ResumeState.onresume_running) {
			Log.d("stateofres", String.format("current %s, incomming %s, new state %s, return %b", state, incoming,ResumeState.onresume_running,true));
			state = ResumeState.onresume_running;
			notifyListener();
			return true;
		}
		
		if (incoming == ResumeState.onWindowFocusChangedFocused && state == ResumeState.pause_with_lost_focus) {
			Log.d("stateofres", String.format("current %s, incomming %s, new state %s, return %b", state, incoming,ResumeState.focused_waiting_for_onresume,false));
			state = ResumeState.focused_waiting_for_onresume;
			return false;
		}

		Log.d("stateofres", String.format("nota founda state: current %s, incomming %s return %b",state,incoming,false));
		return false;
	}
}
