/*
 * Unit tests for GameImageViewInterpolated, driven by hand: each onTick(1f) counts as one tick.
 * model builds a RotatingSprite of group 7 with frames 0, 1 and 2 at two ticks per frame, and its
 * listener counts the onTransitionProgress calls in ended.
 */
package com.calnedor.puzzlemagicfree;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameImageViewInterpolatedTest {
	private final GameImageViewInterpolated view = new GameImageViewInterpolated(RuntimeEnvironment.getApplication());
	private int ended;

	private RotatingSprite model(boolean looping) {
		RotatingSprite model = new RotatingSprite(7, false);
		model.setFrameIds(0, 1, 2);
		model.setFrameRate(2);
		model.setLooping(looping);
		view.setModels(model);
		view.setTransitionListener(new TransitionListener.TransitionListenerAdapter() {
			@Override
			public void onTransitionStart(app.engine.LoopVisitor transition) {
			}

			@Override
			public void onTransitionCancel(app.engine.LoopVisitor transition) {
			}

			@Override
			public void onTransitionProgress(app.engine.LoopVisitor transition, int groupId,
					GameImageViewInterpolated.FrameInfo info) {
				assertEquals(7, groupId);
				ended++;
			}
		});
		return model;
	}

	private void tick(int count) {
		for (int i = 0; i < count; i++) {
			view.onTick(1f);
		}
	}

	@Test
	public void framesStepEveryFrameRateTicksAfterTheDelayAndEndOncePerActivation() {
		RotatingSprite model = model(true);
		model.setStartDelay(100); // three ticks
		// While inactive, five ticks change nothing. Once active, three ticks of delay pass, two
		// more reach frame 1, and four more go through frame 2 back to 0, with exactly one
		// progress call. Twelve more ticks add none. After being switched off and on, 3 + 6 ticks
		// (the delay plus three frames of two ticks) give the second call.
		tick(5);
		assertEquals(0, model.getFrameIndex());
		model.setActive(true);
		tick(3);
		assertEquals(0, model.getFrameIndex());
		tick(2);
		assertEquals(1, model.getFrameIndex());
		tick(4);
		assertEquals(0, model.getFrameIndex()); // looped
		assertEquals(1, ended);
		tick(12);
		assertEquals(1, ended);

		model.setActive(false);
		tick(1);
		model.setActive(true);
		tick(3 + 6);
		assertEquals(2, ended);
	}

	@Test
	public void aModelThatDoesNotLoopStaysOnItsLastFrame() {
		RotatingSprite model = model(false);
		model.setActive(true);
		// With no delay, 20 ticks stop on frame 2 with one call. After rewind, 6 ticks, three
		// frames of two, give the second call.
		tick(20);
		assertEquals(2, model.getFrameIndex());
		assertEquals(1, ended);
		view.rewind();
		assertEquals(0, model.getFrameIndex());
		tick(6);
		assertEquals(2, ended);
	}

	@Test
	public void aVisibleModelMovesTheViewFromWhereItStands() {
		RotatingSprite model = model(true);
		model.setVisible(true);
		model.setScaleAndAngle(0.01f, 0);
		float step = model.getOffsetX();
		view.setX(100);
		view.onProgress(0);
		tick(3);
		view.onProgress(0.5);
		// Three ticks plus half an interval give 100 + 3.5 × step. After restart the view moves
		// again from where it stands, here x 10.
		assertEquals(100 + 3.5f * step, view.getX(), 0.01f);

		view.setX(10);
		view.restart();
		view.onProgress(0);
		assertEquals(10, view.getX(), 0.01f);
	}
}
