/*
 * Callbacks fired as a transition, passed as a loop visitor, starts, progresses, pauses, resumes,
 * becomes ready, ends or is cancelled; the nested adapter supplies empty bodies.
 */
package com.calnedor.puzzlemagicfree;

import app.engine.LoopVisitor;

public interface TransitionListener {
	public void onTransitionStart(LoopVisitor transition);
	public void onTransitionEnd(LoopVisitor transition);
	public void onTransitionCancel(LoopVisitor transition);
	public void onTransitionPause(LoopVisitor transition);
	public void onTransitionResume(LoopVisitor transition);
	public void onTransitionProgress(LoopVisitor transition, int groupId, GameImageViewInterpolated.FrameInfo lastRaisedInfo);
	public void onTransitionReady(LoopVisitor transition);
	
	/**
	 * Only start and cancel stay abstract here, so each subclass must implement those two and may
	 * override the rest.
	 */
	public abstract class TransitionListenerAdapter implements TransitionListener
	{
		@Override
		public void onTransitionEnd(LoopVisitor transition)
		{
			
		}
		@Override
		public void onTransitionPause(LoopVisitor transition)
		{
			
		}
		@Override
		public void onTransitionResume(LoopVisitor transition)
		{
			
		}
		@Override
		public void onTransitionProgress(LoopVisitor transition, int groupId, GameImageViewInterpolated.FrameInfo lastRaisedInfo)
		{
		}
		@Override
		public void onTransitionReady(LoopVisitor transition)
		{
		}
	}
	
}
