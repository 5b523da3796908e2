/*
 * The contract for a game loop: visitor registration, plus lifecycle commands that report whether
 * they were handled.
 */
package app.engine;

import com.calnedor.puzzlemagicfree.ResumeStateMachine;

public interface GameLoop {
    void addVisitor(LoopVisitor visitor);
    boolean handleCommand(LoopCommand loopCommand, ResumeStateMachine resumeStateMachine);
    void removeVisitor(LoopVisitor visitor);
}
