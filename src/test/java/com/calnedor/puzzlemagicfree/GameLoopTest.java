/*
 * One test of the loop's lifecycle callbacks: a listener records each resume and stop, and START,
 * PAUSE, START must give resumed, stopped, resumed in that order.
 */
package com.calnedor.puzzlemagicfree;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.engine.GameLoop;
import app.engine.GameLoopFactory;
import app.engine.LoopCommand;
import app.engine.LoopListener;

@RunWith(RobolectricTestRunner.class)
public class GameLoopTest {
	@Test
	public void theListenerHearsTheLoopStopOnPauseAndResumeOnStart() {
		final List<String> heard = new ArrayList<String>();
		GameLoop loop = GameLoopFactory.create(new LoopListener() {
			@Override
			public void onProgress(double interval) {
			}

			@Override
			public void onResumeLoop(GameLoop gameLoop) {
				heard.add("resumed");
			}

			@Override
			public void onStep() {
			}

			@Override
			public void onLoopStopped(GameLoop gameLoop) {
				heard.add("stopped");
			}
		}, RuntimeEnvironment.getApplication());
		ResumeStateMachine state = new ResumeStateMachine(null);
		// The same ResumeStateMachine, built with null, goes with every command.
		loop.handleCommand(LoopCommand.START, state);
		loop.handleCommand(LoopCommand.PAUSE, state);
		loop.handleCommand(LoopCommand.START, state);
		assertEquals(Arrays.asList("resumed", "stopped", "resumed"), heard);
		// The full release comes after the assertion, so its own callbacks are not checked.
		loop.handleCommand(LoopCommand.STOP_AND_FULL_RELEASE, state);
	}
}
