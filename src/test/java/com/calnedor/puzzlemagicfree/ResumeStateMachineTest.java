/*
 * Tests ResumeStateMachine on its own. The callback passed in counts restores, and each test feeds
 * a sequence of ResumeState events, checking handleState's result (true when a restore happened)
 * and the count. Pause and then resume restores at once. Once focus is lost while paused, a
 * restore needs both resume and regained focus, in either order.
 */
package com.calnedor.puzzlemagicfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calnedor.puzzlemagicfree.ResumeStateMachine.ResumeState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResumeStateMachineTest {
	/**
	 * JUnit makes a new instance per test, so the count and the machine start fresh each time.
	 */
	private int restored;
	private final ResumeStateMachine machine = new ResumeStateMachine(() -> restored++);

	@Test
	public void resumeAfterPauseRestoresAtOnce() {
		machine.handleState(ResumeState.pause);
		assertTrue(machine.isPaused());
		assertTrue(machine.handleState(ResumeState.onresume_running));
		assertFalse(machine.isPaused());
		assertEquals(1, restored);
	}

	@Test
	public void afterLosingFocusWhilePausedResumeWaitsForFocus() {
		machine.handleState(ResumeState.pause);
		machine.handleState(ResumeState.onWindowFocusChangedNotFocused);
		assertFalse(machine.handleState(ResumeState.onresume_running));
		assertEquals(0, restored);
		// pausing again before focus came keeps waiting for focus
		machine.handleState(ResumeState.pause);
		assertFalse(machine.handleState(ResumeState.onresume_running));
		assertTrue(machine.handleState(ResumeState.onWindowFocusChangedFocused));
		assertEquals(1, restored);
	}

	@Test
	public void focusBeforeResumeWaitsForResume() {
		machine.handleState(ResumeState.pause);
		machine.handleState(ResumeState.onWindowFocusChangedNotFocused);
		assertFalse(machine.handleState(ResumeState.onWindowFocusChangedFocused));
		assertTrue(machine.handleState(ResumeState.onresume_running));
		assertEquals(1, restored);
	}
}
