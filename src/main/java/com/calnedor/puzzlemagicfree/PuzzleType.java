/*
 * Each constant ties a puzzle to its menu thumbnail, a flag for whether it plays without a
 * purchase, and the screen type it opens. getSpriteSet leaves building the puzzle's sprites to
 * PuzzleSpriteSet.
 */
package com.calnedor.puzzlemagicfree;

import app.engine.ScreenType;

/**
 * The eight puzzles in menu order: the menu button's thumbnail, whether it is playable without a
 * purchase, and the screen it opens. Only the spaceship puzzle, the one with the tutorial, is free.
 */
public enum PuzzleType {
	PUZZLE_1(R.drawable.puzzle_thumb_1, false, ScreenType.PUZZLE_1),
	PUZZLE_2(R.drawable.puzzle_thumb_2, true, ScreenType.PUZZLE_2),
	PUZZLE_3(R.drawable.puzzle_thumb_3, false, ScreenType.PUZZLE_3),
	PUZZLE_4(R.drawable.puzzle_thumb_4, false, ScreenType.PUZZLE_4),
	PUZZLE_5(R.drawable.puzzle_thumb_5, false, ScreenType.PUZZLE_5),
	PUZZLE_6(R.drawable.puzzle_thumb_6, false, ScreenType.PUZZLE_6),
	PUZZLE_7(R.drawable.puzzle_thumb_7, false, ScreenType.PUZZLE_7),
	PUZZLE_8(R.drawable.puzzle_thumb_8, false, ScreenType.PUZZLE_8);

	public final int thumbnailRes;
	/**
	 * Read by the menu to decide whether the puzzle plays without a purchase.
	 */
	public final boolean free;
	public final ScreenType puzzleId;

	PuzzleType(int thumbnailRes, boolean free, ScreenType puzzleId) {
		this.thumbnailRes = thumbnailRes;
		this.free = free;
		this.puzzleId = puzzleId;
	}

	public PuzzleSpriteSet getSpriteSet() {
		// Calls PuzzleSpriteSet.create for this type each time it is called.
		return PuzzleSpriteSet.create(this);
	}
}
