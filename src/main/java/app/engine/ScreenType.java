/*
 * Lists the app's screens and builds the fragment for a chosen one. createScreen keeps no cache,
 * so each call returns a new instance.
 */
package app.engine;

import com.calnedor.puzzlemagicfree.ActivityFragment;
import com.calnedor.puzzlemagicfree.GameActivity;
import com.calnedor.puzzlemagicfree.GhostPuzzleFragment;
import com.calnedor.puzzlemagicfree.BirdPuzzleFragment;
import com.calnedor.puzzlemagicfree.PuzzleFragment;
import com.calnedor.puzzlemagicfree.PuzzleFragment2;
import com.calnedor.puzzlemagicfree.PuzzleFragment3;
import com.calnedor.puzzlemagicfree.MenuFragment;
import com.calnedor.puzzlemagicfree.SnowballPuzzleFragment;
import com.calnedor.puzzlemagicfree.SplashFragment;
import com.calnedor.puzzlemagicfree.SpaceshipPuzzleFragment;

public enum ScreenType {
    SPLASH,
    MENU, PUZZLE_1, PUZZLE_2, PUZZLE_3, PUZZLE_4, PUZZLE_5, PUZZLE_6, PUZZLE_7, PUZZLE_8;

    public static ActivityFragment createScreen(ScreenType type) {
        // The cases do not follow the fragment class names: PUZZLE_1 gives GameActivity and
        // PUZZLE_3 gives PuzzleFragment, so changing a screen means editing its case here.
        switch (type) {
            case MENU:
                return new MenuFragment();
            case PUZZLE_1:
                return new GameActivity();
            case PUZZLE_2:
                return new SpaceshipPuzzleFragment();
            case PUZZLE_3:
                return  new PuzzleFragment();
            case PUZZLE_4:
                return new SnowballPuzzleFragment();
            case PUZZLE_5:
                return new PuzzleFragment2();
            case PUZZLE_6:
                return new PuzzleFragment3();
            case PUZZLE_7:
                return new BirdPuzzleFragment();
            case PUZZLE_8:
                return new GhostPuzzleFragment();
            case SPLASH:
            // SPLASH shares the default branch, so any value without its own case also yields the
            // splash screen.
            default:
                return new SplashFragment();
        }
    }
}
