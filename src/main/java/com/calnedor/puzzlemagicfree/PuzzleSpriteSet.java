/*
 * Supplies, for each puzzle type, the drawable ids, raw sound ids and Point geometry that describe
 * the pieces of one puzzle. The static factory maps a PuzzleType to one of eight private
 * subclasses and falls back to the bus set for any other constant. Each subclass returns parallel
 * arrays: index i of the frames, small frames, alternate frames, small offsets, sizes, positions,
 * centers and sounds all describe the same frame, and within a subclass every array has the same
 * length. getFrameGroups returns one inner array per frame index, and in every subclass each frame
 * index appears in exactly one inner array. Every getter builds a fresh array on each call, so
 * instances hold no state and callers may keep or change what they receive.
 */
package com.calnedor.puzzlemagicfree;

import android.graphics.Point;

/** 
 * This gets the appropriate set of sprites to use during a puzzle.
 */
public abstract class PuzzleSpriteSet {
  
  /**
   * Creates the sprite set for a given puzzle type.
   * @param type the puzzle type
   * @return the sprite set delegate
   */
  static PuzzleSpriteSet create(PuzzleType type) {
    // Each call returns a new instance, so two callers never share one set. A null type makes this
    // enum switch throw NullPointerException before any case is tried. The eight listed constants
    // each map to a different subclass.
    switch(type) {
    case PUZZLE_1:
      return new BusSprites();
    case PUZZLE_2:
      return new SpaceshipSprites();
    case PUZZLE_3:
      return new CarSprites();
    case PUZZLE_4:
      return new SnowballSprites();
    case PUZZLE_5:
      return new PeekabeeSprites();
    case PUZZLE_6:
      return new SkateSprites();    
    case PUZZLE_7:
      return new FlyingBirdSprites();
    case PUZZLE_8:
      return new GhostSprites();
    // Any PuzzleType constant not listed above lands here and gets the bus set. A new constant
    // added without its own case therefore quietly reuses the 14-entry bus arrays instead of
    // raising an error.
    default:
      return new BusSprites();
    }
  }
  
  /**
   * This is the one concrete getter, and none of the eight subclasses overrides it. Every puzzle
   * type therefore reports the same back_button_3 drawable as its background. A subclass that
   * needs a different background would override this method.
   */
  int getBackground() {
    return R.drawable.back_button_3;
  }

  /**
   * The sprite frames that represent a composite piece.
   */
  abstract int[] getFrames();
  
  /**
   * Alternate low resolution versions of the {@link #getFrames()} method.
   */
  abstract int[] getSmallFrames();

  /**
   * Offsets used to place the small frames.
   */
  abstract Point[] getSmallOffsets();
  
  /**
   * The size of each piece frame.
   */
  abstract Point[] getSizes();

  /**
   * Positions of the piece regions in puzzle coordinates.
   */
  abstract Point[] getPositions();

  /**
   * The center points of the texture frames.
   */
  abstract Point[] getCenters();
  /**
   * An alternate set of frames for each piece.
   */
  abstract int[]   getAltFrames();
  
  /**
   * Indexes of frames that belong together, one group per piece.
   */
  public abstract int[][] getFrameGroups();
  
  /**
   * The id of the sound to play with the composite piece
   */
  abstract int[]   getSounds();

  /**
   * Frames for the bus category
   */
  private static class BusSprites extends PuzzleSpriteSet {

    /**
     * Returns 14 drawable ids in the same order as getFrames. Entries 0 to 7 reuse the full-size
     * bus0 to bus7 ids, so for those pieces the small frame and the full frame are the same
     * drawable. Only entries 8 to 13 point at separate _s resources.
     */
    @Override
    public int[] getSmallFrames() {
      return new int[] { R.drawable.bus0,
                         R.drawable.bus1,
                         R.drawable.bus2,
                         R.drawable.bus3,
                         R.drawable.bus4,
                         R.drawable.bus5,
                         R.drawable.bus6,
                         R.drawable.bus7,
                         R.drawable.bus8_s,
                         R.drawable.bus9_s,
                         R.drawable.bus10_s,
                         R.drawable.bus11_s,
                         R.drawable.bus12_s,
                         R.drawable.bus13_s };
    }

    /**
     * Entry i places small frame i from getSmallFrames, so this array must stay 14 long and in the
     * same order. Entries 10 and 13 share (939, 15), and entries 11 and 12 share (942, 51). These
     * are the same two index pairs that also share a size and a center, so a change to one member
     * of a pair leaves it out of step with its partner.
     */
    @Override
    public Point[] getSmallOffsets() {
      return new Point[] { new Point(972, 30),
                           new Point(954, 19),
                           new Point(969, 42),
                           new Point(971, 36),
                           new Point(964, 30),
                           new Point(974, 45),
                           new Point(963, 35),
                           new Point(968, 36),
                           new Point(989, 6),
                           new Point(942, 59),
                           new Point(939, 15),
                           new Point(942, 51),
                           new Point(942, 51),
                           new Point(939, 15) };
    }
    
    /**
     * This list is the reference for the bus set. Its length of 14 fixes the index range 0 to 13,
     * which every other getter in this class must match and every member of getFrameGroups must
     * stay within.
     */
    @Override
    public int[] getFrames() {
      // Inserting an id anywhere but the end shifts every later frame onto the position, size,
      // center, sound and small frame meant for the next index.
      return new int[] { R.drawable.bus0,
                         R.drawable.bus1,
                         R.drawable.bus2,
                         R.drawable.bus3,
                         R.drawable.bus4,
                         R.drawable.bus5,
                         R.drawable.bus6,
                         R.drawable.bus7,
                         R.drawable.bus8,
                         R.drawable.bus9,
                         R.drawable.bus10,
                         R.drawable.bus11,
                         R.drawable.bus12,
                         R.drawable.bus13 };
    }

    /**
     * Position i goes with frame i. Entries 10 and 13 share y 447 (at x 204 and 724), and entries
     * 11 and 12 share y 416 (at x 176 and 697), so each twin pair sits on a common row.
     */
    @Override
    public Point[] getPositions() {
      return new Point[] { new Point(386, 174),
                           new Point(247, 218),
                           new Point(532, 270),
                           new Point(466, 245),
                           new Point(787, 270),
                           new Point(404, 270),
                           new Point(174, 248),
                           new Point(302, 259),
                           new Point(638, 208),
                           new Point(172, 170),
                           new Point(204, 447),
                           new Point(176, 416),
                           new Point(697, 416),
                           new Point(724, 447) };
    }

    /**
     * For indexes 0 to 7 the center equals the frame size from getSizes; for example, index 0 is
     * (131, 154) in both. From index 8 on they differ. Index 8 gives (153, 336) for a frame 96 by
     * 202, and index 9 gives (760, 375) for a frame 190 by 95. A center can therefore lie beyond
     * its frame's width and height.
     */
    @Override
    public Point[] getCenters() {       
      return new Point[] { new Point(131, 154),
                           new Point(167, 177),
                           new Point(137, 130),
                           new Point(132, 142),
                           new Point(147, 155),
                           new Point(127, 125),
                           new Point(149, 144),
                           new Point(139, 142),
                           new Point(153, 336),
                           new Point(760, 375),
                           new Point(181, 169),
                           new Point(235, 132),
                           new Point(235, 132),
                           new Point(181, 169) };
    }
    
    /**
     * This array has the same 14 slots as getFrames, each naming the _0 variant of the matching
     * bus drawable. Removing or reordering an entry moves every later piece onto the wrong
     * alternate frame.
     */
    @Override
    public int[] getAltFrames() {
      return new int[] { R.drawable.bus0_0,
                         R.drawable.bus1_0,
                         R.drawable.bus2_0,
                         R.drawable.bus3_0,
                         R.drawable.bus4_0,
                         R.drawable.bus5_0,
                         R.drawable.bus6_0,
                         R.drawable.bus7_0,
                         R.drawable.bus8_0,
                         R.drawable.bus9_0,
                         R.drawable.bus10_0,
                         R.drawable.bus11_0,
                         R.drawable.bus12_0,
                         R.drawable.bus13_0 };
    }
    


    /**
     * The outer array has 14 entries, one per frame slot. Each inner array lists frame indexes,
     * and every index from 0 to 13 appears in exactly one of them.
     */
    @Override
    public int[][] getFrameGroups() {
      // A slot need not contain its own number; slot 2 holds {6}, and slot 5 holds {8}. Slots 7, 9
      // and 13 are empty, so code that walks the groups has to handle zero-length inner arrays.
      // Slot 0 gathers three frames, 0, 2 and 4.
      return new int[][]{ {0,2,4},{1},{6},{3},{5},{8},{7},{},{9,10},{},{11},{13},{12},{} };
    }
    
    /**
     * Sound i belongs to frame i, across 14 entries. Ids repeat; for example, piece_whissle_2
     * serves both 0 and 10, and piece_whissle_3 serves both 1 and 12. A sound id therefore does
     * not identify a single piece.
     */
    @Override
    public int[] getSounds() {
      return new int[] { R.raw.piece_whissle_2,
                         R.raw.piece_whissle_3,
                         R.raw.piece_laughter,
                         R.raw.piece_whissle_6,
                         R.raw.car_horn_2,
                         R.raw.piece_whissle_1,
                         R.raw.piece_laughter_2,
                         R.raw.piece_whissle_4,
                         R.raw.piece_dang_1,
                         R.raw.itemsuccess,
                         R.raw.piece_whissle_2,
                         R.raw.piece_whissle_6,
                         R.raw.piece_whissle_3,
                         R.raw.piece_whissle_4 };
    }
    
    /**
     * Each Point holds a frame's width in x and its height in y. Indexes 10 and 13 are both 196 by
     * 184, and 11 and 12 are both 190 by 112. Indexes 0 to 7 repeat the values returned by
     * getCenters, so editing one array without the other breaks that equality.
     */
    @Override
    public Point[] getSizes() {
      return new Point[] { new Point(131, 154),
                           new Point(167, 177),
                           new Point(137, 130),
                           new Point(132, 142),
                           new Point(147, 155),
                           new Point(127, 125),
                           new Point(149, 144),
                           new Point(139, 142),
                           new Point(96, 202),
                           new Point(190, 95),
                           new Point(196, 184),
                           new Point(190, 112),
                           new Point(190, 112),
                           new Point(196, 184) };
    }
  }
  
  /**
   * Frames for the spaceship category
   */
  private static class SpaceshipSprites extends PuzzleSpriteSet {

    /**
     * Entries 0 to 12 are the same spaceship0 to spaceship12 ids that getFrames returns. Only
     * entry 13 uses a separate _s drawable, so nearly all spaceship pieces show the full-size
     * image in the small view too.
     */
    @Override
    public int[] getSmallFrames() {
      return new int[] { R.drawable.spaceship0,
                         R.drawable.spaceship1,
                         R.drawable.spaceship2,
                         R.drawable.spaceship3,
                         R.drawable.spaceship4,
                         R.drawable.spaceship5,
                         R.drawable.spaceship6,
                         R.drawable.spaceship7,
                         R.drawable.spaceship8,
                         R.drawable.spaceship9,
                         R.drawable.spaceship10,
                         R.drawable.spaceship11,
                         R.drawable.spaceship12,
                         R.drawable.spaceship13_s };
    }

    /**
     * Entry i places small frame i. Across all 14 entries the x values run from 939 to 989, and
     * entries 2 and 5 share (946, 14). Those two indexes also share the 182 by 181 size.
     */
    @Override
    public Point[] getSmallOffsets() {
      return new Point[] { new Point(948, 38),
                           new Point(984, 52),
                           new Point(946, 14),
                           new Point(985, 45),
                           new Point(979, 53),
                           new Point(946, 14),
                           new Point(945, 8),
                           new Point(989, 62),
                           new Point(939, 31),
                           new Point(984, 66),
                           new Point(946, 74),
                           new Point(962, 8),
                           new Point(953, 21),
                           new Point(946, 65) };
    }

    /**
     * Fourteen ids fix the spaceship index range at 0 to 13, and every other array in this class
     * is built to the same length.
     */
    @Override
    public int[] getFrames() {
      return new int[] { R.drawable.spaceship0,
                         R.drawable.spaceship1,
                         R.drawable.spaceship2,
                         R.drawable.spaceship3,
                         R.drawable.spaceship4,
                         R.drawable.spaceship5,
                         R.drawable.spaceship6,
                         R.drawable.spaceship7,
                         R.drawable.spaceship8,
                         R.drawable.spaceship9,
                         R.drawable.spaceship10,
                         R.drawable.spaceship11,
                         R.drawable.spaceship12,
                         R.drawable.spaceship13 };
    }

    /**
     * Position i goes with frame i. The x values span 87 to 915 and the y values span 21 to 533,
     * so the pieces are spread over the whole puzzle area rather than clustered.
     */
    @Override
    public Point[] getPositions() {
      return new Point[] { new Point(313, 21),
                           new Point(915, 490),
                           new Point(113, 68),
                           new Point(707, 56),
                           new Point(708, 533),
                           new Point(770, 313),
                           new Point(113, 294),
                           new Point(87, 525),
                           new Point(798, 234),
                           new Point(213, 137),
                           new Point(420, 443),
                           new Point(393, 31),
                           new Point(482, 466),
                           new Point(460, 123) };
    }

    /**
     * Eight entries (0, 1, 3, 4, 7, 8, 9 and 12) equal their frame size from getSizes. The rest
     * are larger in at least one axis; for example, index 11 is (345, 448) for a frame 149 by 194,
     * and index 6 is (295, 310) for a frame 185 by 194.
     */
    @Override
    public Point[] getCenters() {
      return new Point[] { new Point(179, 135),
                           new Point(106, 106),
                           new Point(211, 210),
                           new Point(105, 120),
                           new Point(117, 105),
                           new Point(212, 211),
                           new Point(295, 310),
                           new Point(97, 87),
                           new Point(196, 149),
                           new Point(107, 79),
                           new Point(291, 100),
                           new Point(345, 448),
                           new Point(168, 169),
                           new Point(195, 73) };
    }
    
    /**
     * Holds the _0 variant of each spaceship drawable in getFrames order. It must stay 14 long so
     * that index i here matches frame i.
     */
    @Override
    public int[] getAltFrames() {
      return new int[] { R.drawable.spaceship0_0,
                         R.drawable.spaceship1_0,
                         R.drawable.spaceship2_0,
                         R.drawable.spaceship3_0,
                         R.drawable.spaceship4_0,
                         R.drawable.spaceship5_0,
                         R.drawable.spaceship6_0,
                         R.drawable.spaceship7_0,
                         R.drawable.spaceship8_0,
                         R.drawable.spaceship9_0,
                         R.drawable.spaceship10_0,
                         R.drawable.spaceship11_0,
                         R.drawable.spaceship12_0,
                         R.drawable.spaceship13_0 };
    }
    
    /**
     * Returns 14 inner arrays that between them hold each of the frame indexes 0 to 13 exactly
     * once.
     */
    public int[][] getFrameGroups() {
      // Slot 0 collects seven frames (0, 2, 3, 5, 7, 11 and 12), while slots 2, 4, 7, 8, 9, 11 and
      // 13 are empty. Seven of the fourteen groups thus contain no frames at all.
      return new int[][]{ {0,2,3,5,7,11,12},{1},{},{4},{},{6,9},{8},{},{},{},{10},{},{13},{} };
    }

    /**
     * Sound i goes with frame i. itemsuccess is used for both 1 and 4, and piece_jihaa_2 appears
     * only at index 13, the one piece that also has its own _s small frame.
     */
    @Override
    public int[] getSounds() {
      return new int[] { R.raw.piece_whissle_4,
                         R.raw.itemsuccess,
                         R.raw.piece_whissle_1,
                         R.raw.piece_whissle_2,
                         R.raw.itemsuccess,
                         R.raw.piece_whissle_3,
                         R.raw.piece_whissle_4,
                         R.raw.piece_dang_1,
                         R.raw.piece_whissle_6,
                         R.raw.piece_whissle_1,
                         R.raw.piece_whissle_4,
                         R.raw.piece_whissle_2,
                         R.raw.piece_whissle_6,
                         R.raw.piece_jihaa_2 };
    }

    /**
     * Each Point holds a frame's width in x and its height in y. Indexes 2 and 5 are both 182 by
     * 181, matching their shared small offset and their shared center of about (211, 210).
     */
    @Override
    public Point[] getSizes() {
      return new Point[] { new Point(179, 135),
                           new Point(106, 106),
                           new Point(182, 181),
                           new Point(105, 120),
                           new Point(117, 105),
                           new Point(182, 181),
                           new Point(185, 194),
                           new Point(97, 87),
                           new Point(196, 149),
                           new Point(107, 79),
                           new Point(182, 63),
                           new Point(149, 194),
                           new Point(168, 169),
                           new Point(182, 80) };
    }
  }
  
  /**
   * Frames for the car category
   */
  private static class CarSprites extends PuzzleSpriteSet {

    /**
     * All 23 entries are separate _s drawables, one for each car frame. Unlike the bus and
     * spaceship sets, none of them reuses a full-size id.
     */
    @Override
    public int[] getSmallFrames() {
      return new int[] { R.drawable.car0_s,
                         R.drawable.car1_s,
                         R.drawable.car2_s,
                         R.drawable.car3_s,
                         R.drawable.car4_s,
                         R.drawable.car5_s,
                         R.drawable.car6_s,
                         R.drawable.car7_s,
                         R.drawable.car8_s,
                         R.drawable.car9_s,
                         R.drawable.car10_s,
                         R.drawable.car11_s,
                         R.drawable.car12_s,
                         R.drawable.car13_s,
                         R.drawable.car14_s,
                         R.drawable.car15_s,
                         R.drawable.car16_s,
                         R.drawable.car17_s,
                         R.drawable.car18_s,
                         R.drawable.car19_s,
                         R.drawable.car20_s,
                         R.drawable.car21_s,
                         R.drawable.car22_s };
    }

    /**
     * Entry i places small frame i. Entries 18 and 22 share (974, 48), and entries 10 and 13 share
     * (940, 54). The first pair also shares a size and a center, but the second does not, so a
     * shared offset alone does not mean two frames are twins.
     */
    @Override
    public Point[] getSmallOffsets() {
      return new Point[] { new Point(969, 21),
                           new Point(974, 40),
                           new Point(991, 42),
                           new Point(976, 4),
                           new Point(963, 27),
                           new Point(940, 4),
                           new Point(953, 24),
                           new Point(973, 40),
                           new Point(937, 28),
                           new Point(976, 58),
                           new Point(940, 54),
                           new Point(963, 2),
                           new Point(959, 44),
                           new Point(940, 54),
                           new Point(936, 40),
                           new Point(937, 13),
                           new Point(950, 22),
                           new Point(940, 49),
                           new Point(974, 48),
                           new Point(973, 44),
                           new Point(939, 13),
                           new Point(975, 4),
                           new Point(974, 48) };
    }

    /**
     * Twenty-three ids set the car index range at 0 to 22. This is the length every parallel array
     * in this class, and the outer array of getFrameGroups, has to match.
     */
    @Override
    public int[] getFrames() {
      return new int[] { R.drawable.car0,
                         R.drawable.car1,
                         R.drawable.car2,
                         R.drawable.car3,
                         R.drawable.car4,
                         R.drawable.car5,
                         R.drawable.car6,
                         R.drawable.car7,
                         R.drawable.car8,
                         R.drawable.car9,
                         R.drawable.car10,
                         R.drawable.car11,
                         R.drawable.car12,
                         R.drawable.car13,
                         R.drawable.car14,
                         R.drawable.car15,
                         R.drawable.car16,
                         R.drawable.car17,
                         R.drawable.car18,
                         R.drawable.car19,
                         R.drawable.car20,
                         R.drawable.car21,
                         R.drawable.car22 };

    }

    /**
     * Position i goes with frame i. Index 21 sits at x 0, on the left edge of puzzle coordinates,
     * and index 14 is highest with y 23.
     */
    @Override
    public Point[] getPositions() {
      return new Point[] { new Point(130, 195),
                           new Point(441, 367),
                           new Point(370, 399),
                           new Point(694, 314),
                           new Point(410, 348),
                           new Point(697, 126),
                           new Point(63, 206),
                           new Point(589, 367),
                           new Point(538, 344),
                           new Point(125, 115),
                           new Point(292, 300),
                           new Point(818, 449),
                           new Point(401, 459),
                           new Point(621, 429),
                           new Point(272, 23),
                           new Point(666, 471),
                           new Point(819, 307),
                           new Point(195, 429),
                           new Point(705, 509),
                           new Point(561, 459),
                           new Point(235, 471),
                           new Point(  0, 170),
                           new Point(272, 509) };
    }

    /**
     * Most centers fall close to the frame size, but index 10 gives (519, 272) for a frame 190 by
     * 102, and index 3 gives (185, 326) for a frame 118 by 202. Code using these values cannot
     * assume a center lies inside its frame.
     */
    @Override
    public Point[] getCenters() {
      return new Point[] { new Point(117, 153),
                           new Point(108, 116),
                           new Point( 58, 100),
                           new Point(185, 326),
                           new Point(126, 138),
                           new Point(203, 213),
                           new Point(150, 147),
                           new Point(110, 116),
                           new Point(181, 140),
                           new Point( 94,  64),
                           new Point(519, 272),
                           new Point(130, 191),
                           new Point(136, 108),
                           new Point(281, 143),
                           new Point(232, 158),
                           new Point(181, 169),
                           new Point(143, 150),
                           new Point(255, 143),
                           new Point(107, 100),
                           new Point(110, 108),
                           new Point(181, 169),
                           new Point(117, 209),
                           new Point(107, 100) };
    }
    
    /**
     * Holds the _0 variant of each car drawable, with index i matching frame i across all 23
     * slots.
     */
    @Override
    public int[] getAltFrames() {
      return new int[] { R.drawable.car0_0,
                         R.drawable.car1_0,
                         R.drawable.car2_0,
                         R.drawable.car3_0,
                         R.drawable.car4_0,
                         R.drawable.car5_0,
                         R.drawable.car6_0,
                         R.drawable.car7_0,
                         R.drawable.car8_0,
                         R.drawable.car9_0,
                         R.drawable.car10_0,
                         R.drawable.car11_0,
                         R.drawable.car12_0,
                         R.drawable.car13_0,
                         R.drawable.car14_0,
                         R.drawable.car15_0,
                         R.drawable.car16_0,
                         R.drawable.car17_0,
                         R.drawable.car18_0,
                         R.drawable.car19_0,
                         R.drawable.car20_0,
                         R.drawable.car21_0,
                         R.drawable.car22_0 };
    }

    /**
     * Returns 23 inner arrays; every index from 0 to 22 occurs once across them.
     */
    public int[][] getFrameGroups() {
      // Members are not always ascending; slot 16 lists {20, 18}. The order here is the order
      // callers receive. Slot 0 gathers five frames (0, 1, 2, 3 and 9), and eleven slots are
      // empty.
      return new int[][]{ {0,1,2,3,9},{},{},{4},{5,6,11},{},{7},{},{8,16,21},{},{10,14},{12,19},{17},{13},{},{15},{20,18},{},{},{22},{},{},{} };
    }

    /**
     * Sound i goes with frame i. bees_foundbee_pling appears three times, at 0, 12 and 19, and
     * car_horn_1_real only at 2.
     */
    @Override
    public int[] getSounds() {
      return new int[] { R.raw.bees_foundbee_pling,
                         R.raw.piece_dang_1,
                         R.raw.car_horn_1_real,
                         R.raw.piece_whissle_4,
                         R.raw.piece_jihaa_3,
                         R.raw.piece_laughter,
                         R.raw.piece_whissle_4,
                         R.raw.piece_whissle_6,
                         R.raw.piece_jihaa_2,
                         R.raw.piece_whissle_1,
                         R.raw.piece_whissle_4,
                         R.raw.piece_whissle_3,
                         R.raw.bees_foundbee_pling,
                         R.raw.piece_whissle_6,
                         R.raw.piece_whissle_4,
                         R.raw.piece_whissle_6,
                         R.raw.itemsuccess,
                         R.raw.piece_whissle_1,
                         R.raw.piece_whissle_4,
                         R.raw.bees_foundbee_pling,
                         R.raw.itemsuccess,
                         R.raw.itemsuccess,
                         R.raw.piece_dring_1 };
    }

    /**
     * Each Point holds a frame's width in x and its height in y. Indexes 15 and 20 are both 197 by
     * 184, and indexes 18 and 22 are both 122 by 115; each pair also shares its center value.
     */
    @Override
    public Point[] getSizes() {
      return new Point[] { new Point(132, 169),
                           new Point(123, 131),
                           new Point( 88, 126),
                           new Point(118, 202),
                           new Point(145, 157),
                           new Point(193, 202),
                           new Point(165, 162),
                           new Point(125, 131),
                           new Point(196, 155),
                           new Point(119,  95),
                           new Point(190, 102),
                           new Point(145, 207),
                           new Point(152, 123),
                           new Point(190, 101),
                           new Point(190, 129),
                           new Point(197, 184),
                           new Point(170, 166),
                           new Point(190, 111),
                           new Point(122, 115),
                           new Point(125, 123),
                           new Point(197, 184),
                           new Point(119, 202),
                           new Point(122, 115) };
    }
  }

  /**
   * Frames for the snowball category
   */
  private static class SnowballSprites extends PuzzleSpriteSet {

    /**
     * Returns ten small drawables. The last one is named iphone5_snowball9_s, unlike the
     * snowballN_s pattern of the others, so a loop that builds names from the index would not
     * reproduce it.
     */
    @Override
    public int[] getSmallFrames() {
      return new int[] { R.drawable.snowball0_s,
                         R.drawable.snowball1_s,
                         R.drawable.snowball2_s,
                         R.drawable.snowball3_s,
                         R.drawable.snowball4_s,
                         R.drawable.snowball5_s,
                         R.drawable.snowball6_s,
                         R.drawable.snowball7_s,
                         R.drawable.snowball8_s,
                         R.drawable.iphone5_snowball9_s };
    }

    /**
     * Entry i places small frame i. Eight of the ten entries use x 940, and entry 3 has y 0, so
     * its small frame sits at the top edge of the offset range.
     */
    @Override
    public Point[] getSmallOffsets() {
      return new Point[] { new Point(948, 52),
                           new Point(940, 51),
                           new Point(979,  5),
                           new Point(940,  0),
                           new Point(940, 25),
                           new Point(940, 36),
                           new Point(940, 28),
                           new Point(940, 47),
                           new Point(940, 59),
                           new Point(940, 93) };
    }
    
    /**
     * Ten ids set the snowball index range at 0 to 9. Entry 9 is iphone5_snowball9, while
     * getAltFrames uses snowball9_0 for the same slot, so the two arrays do not share one naming
     * pattern.
     */
    @Override
    public int[] getFrames() {
      return new int[] { R.drawable.snowball0,
                         R.drawable.snowball1,
                         R.drawable.snowball2,
                         R.drawable.snowball3,
                         R.drawable.snowball4,
                         R.drawable.snowball5,
                         R.drawable.snowball6,
                         R.drawable.snowball7,
                         R.drawable.snowball8,
                         R.drawable.iphone5_snowball9 };
    }

    /**
     * Position i goes with frame i. Index 6 sits at x 0 on the left edge, and index 0 is lowest
     * with y 533.
     */
    @Override
    public Point[] getPositions() {
      return new Point[] { new Point(468, 533),
                           new Point(635, 469),
                           new Point(377, 371),
                           new Point(652, 247),
                           new Point(389, 132),
                           new Point(423, 381),
                           new Point(  0, 402),
                           new Point(445, 377),
                           new Point(421,  64),
                           new Point(248, 502) };
    }

    /**
     * Index 9 gives (888, 138) for a frame only 190 by 32, far beyond its bounds. The remaining
     * centers stay within a few hundred units of their sizes.
     */
    @Override
    public Point[] getCenters() {
      return new Point[] { new Point(161,  99),
                           new Point(204, 108),
                           new Point( 79, 178),
                           new Point(158, 192),
                           new Point(331, 290),
                           new Point(258, 195),
                           new Point(291, 238),
                           new Point(213, 134),
                           new Point(330, 168),
                           new Point(888, 138) };
    }
    
    /**
     * Holds the _0 variant for each of the ten snowball frames, in getFrames order.
     */
    @Override
    public int[] getAltFrames() {
      return new int[] { R.drawable.snowball0_0,
                         R.drawable.snowball1_0,
                         R.drawable.snowball2_0,
                         R.drawable.snowball3_0,
                         R.drawable.snowball4_0,
                         R.drawable.snowball5_0,
                         R.drawable.snowball6_0,
                         R.drawable.snowball7_0,
                         R.drawable.snowball8_0,
                         R.drawable.snowball9_0};
    }
    
    /**
     * Returns ten inner arrays covering frame indexes 0 to 9 once each.
     */
    public int[][] getFrameGroups() {
      // Slots 1, 5 and 9 are empty. Slot 2 holds {3, 5}, and slot 0 gathers frames 0, 1 and 2.
      return new int[][]{ {0,1,2},{},{3,5},{4},{6},{},{7},{8},{9},{} };
    }

    /**
     * Sound i goes with frame i. snow_hit_1 is used for both 1 and 6, and piece_whissle_4 for both
     * 2 and 7.
     */
    @Override
    public int[] getSounds() {
      return new int[] { R.raw.bees_foundbee_pling,
                         R.raw.snow_hit_1, 
                         R.raw.piece_whissle_4,
                         R.raw.piece_whissle_3,
                         R.raw.piece_whissle_2,
                         R.raw.piece_whissle_1,
                         R.raw.snow_hit_1,
                         R.raw.piece_whissle_4,
                         R.raw.itemsuccess,
                         R.raw.piece_dang_1 };
    }

    /**
     * Each Point holds a frame's width in x and its height in y. Seven frames (1 and 4 to 9) are
     * 190 wide. Frame 9 is only 32 high, the flattest in this set.
     */
    @Override
    public Point[] getSizes() {
      return new Point[] { new Point(175, 114),
                           new Point(190, 116),
                           new Point(113, 208),
                           new Point(191, 219),
                           new Point(190, 168),
                           new Point(190, 146),
                           new Point(190, 162),
                           new Point(190, 123),
                           new Point(190, 100),
                           new Point(190,  32) };
    }
  }
  
  /**
   * Frames for the peekabee category.
   */
  private static class PeekabeeSprites extends PuzzleSpriteSet {

    /**
     * Returns 24 separate _s drawables, one for each peekabee frame, in the same order as
     * getFrames.
     */
    @Override
    public int[] getSmallFrames() {
      return new int[] { R.drawable.peekabee0_s,
                         R.drawable.peekabee1_s,
                         R.drawable.peekabee2_s,
                         R.drawable.peekabee3_s,
                         R.drawable.peekabee4_s,
                         R.drawable.peekabee5_s,
                         R.drawable.peekabee6_s,
                         R.drawable.peekabee7_s,
                         R.drawable.peekabee8_s,
                         R.drawable.peekabee9_s,
                         R.drawable.peekabee10_s,
                         R.drawable.peekabee11_s,
                         R.drawable.peekabee12_s,
                         R.drawable.peekabee13_s,
                         R.drawable.peekabee14_s,
                         R.drawable.peekabee15_s,
                         R.drawable.peekabee16_s,
                         R.drawable.peekabee17_s,
                         R.drawable.peekabee18_s,
                         R.drawable.peekabee19_s,
                         R.drawable.peekabee20_s,
                         R.drawable.peekabee21_s,
                         R.drawable.peekabee22_s,
                         R.drawable.peekabee23_s };
    }

    /**
     * Entry i places small frame i. Only entries 4 and 6 exceed x 1000, at 1029 and 1028, and
     * these are the two frames just 12 and 14 wide. Entries 17 and 18 share (980, 50), and 19 and
     * 23 share (992, 62).
     */
    @Override
    public Point[] getSmallOffsets() {
      return new Point[] { new Point(938,  4),
                           new Point(940, 69),
                           new Point(971, 41),
                           new Point(957, 24),
                           new Point(1029, 4),
                           new Point(993, 63),
                           new Point(1028, 4),
                           new Point(964, 76),
                           new Point(940, 84),
                           new Point(940, 99),
                           new Point(937, 35),
                           new Point(979, 58),
                           new Point(940, 28),
                           new Point(952, 67),
                           new Point(933, 24),
                           new Point(987, 19),
                           new Point(940, 27),
                           new Point(980, 50),
                           new Point(980, 50),
                           new Point(992, 62),
                           new Point(986, 20),
                           new Point(955, 70),
                           new Point(949,  4),
                           new Point(992, 62) };
    }

    /**
     * Twenty-four ids set the peekabee index range at 0 to 23, the largest set apart from ghost.
     * Every parallel array in this class has the same length.
     */
    @Override
    public int[] getFrames() {
      return new int[] { R.drawable.peekabee0,
                         R.drawable.peekabee1,
                         R.drawable.peekabee2,
                         R.drawable.peekabee3,
                         R.drawable.peekabee4,
                         R.drawable.peekabee5,
                         R.drawable.peekabee6,
                         R.drawable.peekabee7,
                         R.drawable.peekabee8,
                         R.drawable.peekabee9,
                         R.drawable.peekabee10,
                         R.drawable.peekabee11,
                         R.drawable.peekabee12,
                         R.drawable.peekabee13,
                         R.drawable.peekabee14,
                         R.drawable.peekabee15,
                         R.drawable.peekabee16,
                         R.drawable.peekabee17,
                         R.drawable.peekabee18,
                         R.drawable.peekabee19,
                         R.drawable.peekabee20,
                         R.drawable.peekabee21,
                         R.drawable.peekabee22,
                         R.drawable.peekabee23};
    }

    /**
     * Position i goes with frame i. The x values stay between 88 and 501, so this layout fills a
     * narrower band than the bus or spaceship sets.
     */
    @Override
    public Point[] getPositions() {
      return new Point[] { new Point(124,  45),
                           new Point(148, 370),
                           new Point(190, 113),
                           new Point(378, 226),
                           new Point(245, 273),
                           new Point(419, 268),
                           new Point(455, 366),
                           new Point(393, 396),
                           new Point(105, 450),
                           new Point( 88, 542),
                           new Point(478, 307),
                           new Point(372,  78),
                           new Point(478, 167),
                           new Point(343, 442),
                           new Point(163, 306),
                           new Point(501, 221),
                           new Point(124, 179),
                           new Point(301, 169),
                           new Point(406, 166),
                           new Point(314, 181),
                           new Point(204, 226),
                           new Point(346, 274),
                           new Point(274, 153),
                           new Point(420, 178) };
    }

    /**
     * Indexes 4 and 6 give (8, 367) and (5, 274) for frames 12 and 14 wide. Indexes 8 and 9 give
     * (925, 190) and (960, 47) for frames 190 by 41 and 190 by 12. Centers here are therefore not
     * bounded by frame size.
     */
    @Override
    public Point[] getCenters() {
      return new Point[] { new Point(231, 242),
                           new Point(210,  71),
                           new Point(113, 113),
                           new Point(142, 148),
                           new Point(  8, 367),
                           new Point( 69,  69),
                           new Point(  5, 274),
                           new Point(129,  43),
                           new Point(925, 190),
                           new Point(960,  47),
                           new Point(164,  98),
                           new Point( 87,  75),
                           new Point(177, 121),
                           new Point(152,  62),
                           new Point(159, 107),
                           new Point( 81, 158),
                           new Point(175, 123),
                           new Point( 96,  96),
                           new Point( 96,  96),
                           new Point( 72,  72),
                           new Point( 83, 153),
                           new Point(147,  55),
                           new Point(245, 289),
                           new Point( 72,  72) };
    }
    
    /**
     * Holds the _0 variant of each peekabee drawable, with index i matching frame i across 24
     * slots.
     */
    @Override
    public int[] getAltFrames() {
      return new int[] { R.drawable.peekabee0_0,
                         R.drawable.peekabee1_0,
                         R.drawable.peekabee2_0,
                         R.drawable.peekabee3_0,
                         R.drawable.peekabee4_0,
                         R.drawable.peekabee5_0,
                         R.drawable.peekabee6_0,
                         R.drawable.peekabee7_0,
                         R.drawable.peekabee8_0,
                         R.drawable.peekabee9_0,
                         R.drawable.peekabee10_0,
                         R.drawable.peekabee11_0,
                         R.drawable.peekabee12_0,
                         R.drawable.peekabee13_0,
                         R.drawable.peekabee14_0,
                         R.drawable.peekabee15_0,
                         R.drawable.peekabee16_0,
                         R.drawable.peekabee17_0,
                         R.drawable.peekabee18_0,
                         R.drawable.peekabee19_0,
                         R.drawable.peekabee20_0,
                         R.drawable.peekabee21_0,
                         R.drawable.peekabee22_0,
                         R.drawable.peekabee23_0 };
    }
    
    /**
     * Returns 24 inner arrays; each frame index from 0 to 23 appears in exactly one.
     */
    public int[][] getFrameGroups() {
      // Slot 10 holds four frames, listed as 10, 16, 11 and 13, which is not ascending. Slot 0
      // holds 0, 1 and 4. Nine of the twenty-four slots are empty.
      return new int[][]{ {0,1,4},{2},{3,7},{},{},{5,6},{},{8},{},{9},{10,16,11,13},{12},{},{14,15},{},{17,21},{},{20},{18},{19},{23},{},{22},{} };
    }

    /**
     * Sound i goes with frame i. itemsuccess is used six times (0, 7, 8, 15, 18 and 23), so sounds
     * are shared freely across pieces.
     */
    @Override
    public int[] getSounds() {
      return new int[] { R.raw.itemsuccess,
                         R.raw.piece_whissle_4,
                         R.raw.piece_whissle_2,
                         R.raw.piece_whissle_3,
                         R.raw.piece_whissle_1,
                         R.raw.piece_dang_1,
                         R.raw.piece_whissle_1,
                         R.raw.itemsuccess,
                         R.raw.itemsuccess,
                         R.raw.piece_whissle_3,
                         R.raw.piece_whissle_4,
                         R.raw.piece_dang_1,
                         R.raw.piece_whissle_1,
                         R.raw.piece_whissle_2,
                         R.raw.piece_whissle_6,
                         R.raw.itemsuccess,
                         R.raw.piece_whissle_4,
                         R.raw.piece_whissle_3,
                         R.raw.itemsuccess,
                         R.raw.piece_whissle_1,
                         R.raw.piece_whissle_2,
                         R.raw.piece_whissle_6,
                         R.raw.piece_whissle_4,
                         R.raw.itemsuccess };
    }

    /**
     * Each Point holds a frame's width in x and its height in y. Frames 4 and 6 are 12 and 14 wide
     * and 202 high, the narrowest here. Frames 17 and 18 are both 110 by 110, and 19 and 23 both
     * 87 by 87.
     */
    @Override
    public Point[] getSizes() {
      return new Point[] { new Point(193, 202),
                           new Point(190,  72),
                           new Point(128, 128),
                           new Point(156, 163),
                           new Point( 12, 202),
                           new Point( 84,  84),
                           new Point( 14, 202),
                           new Point(143,  58),
                           new Point(190,  41),
                           new Point(190,  12),
                           new Point(196, 140),
                           new Point(112,  95),
                           new Point(190, 153),
                           new Point(166,  76),
                           new Point(204, 163),
                           new Point( 96, 173),
                           new Point(190, 157),
                           new Point(110, 110),
                           new Point(110, 110),
                           new Point( 87,  87),
                           new Point( 99, 171),
                           new Point(161,  70),
                           new Point(173, 202),
                           new Point( 87,  87) };
    }
  }
  
  /**
   * Frames for the skateboard category
   */
  private static class SkateSprites extends PuzzleSpriteSet {
    /**
     * Returns 23 separate _s drawables, one for each skate frame, in getFrames order.
     */
    @Override
    public int[] getSmallFrames() {
      return new int[] { R.drawable.skate0_s,
                         R.drawable.skate1_s,
                         R.drawable.skate2_s,
                         R.drawable.skate3_s,
                         R.drawable.skate4_s,
                         R.drawable.skate5_s,
                         R.drawable.skate6_s,
                         R.drawable.skate7_s,
                         R.drawable.skate8_s,
                         R.drawable.skate9_s,
                         R.drawable.skate10_s,
                         R.drawable.skate11_s,
                         R.drawable.skate12_s,
                         R.drawable.skate13_s,
                         R.drawable.skate14_s,
                         R.drawable.skate15_s,
                         R.drawable.skate16_s,
                         R.drawable.skate17_s,
                         R.drawable.skate18_s,
                         R.drawable.skate19_s,
                         R.drawable.skate20_s,
                         R.drawable.skate21_s,
                         R.drawable.skate22_s };
    }

    /**
     * Entry i places small frame i. Fourteen entries share x 947, and entries 1, 4 and 8 all sit
     * at (947, 52), though their sizes differ.
     */
    @Override
    public Point[] getSmallOffsets() {
      return new Point[] { new Point(943,  9),
                           new Point(947, 52),
                           new Point(962,  9),
                           new Point(947, 59),
                           new Point(947, 52),
                           new Point(947, 73),
                           new Point(947, 15),
                           new Point(947, 54),
                           new Point(947, 52),
                           new Point(938, 26),
                           new Point(948,  9),
                           new Point(941, 35),
                           new Point(954,  9),
                           new Point(947, 60),
                           new Point(947, 55),
                           new Point(947, 33),
                           new Point(947, 54),
                           new Point(944, 28),
                           new Point(947, 15),
                           new Point(947, 67),
                           new Point(947, 46),
                           new Point(960, 30),
                           new Point(944,  9) };
    }

    /**
     * Twenty-three ids set the skate index range at 0 to 22, which every other array here must
     * match.
     */
    @Override
    public int[] getFrames() {
      return new int[] { R.drawable.skate0,
                         R.drawable.skate1,
                         R.drawable.skate2,
                         R.drawable.skate3,
                         R.drawable.skate4,
                         R.drawable.skate5,
                         R.drawable.skate6,
                         R.drawable.skate7,
                         R.drawable.skate8,
                         R.drawable.skate9,
                         R.drawable.skate10,
                         R.drawable.skate11,
                         R.drawable.skate12,
                         R.drawable.skate13,
                         R.drawable.skate14,
                         R.drawable.skate15,
                         R.drawable.skate16,
                         R.drawable.skate17,
                         R.drawable.skate18,
                         R.drawable.skate19,
                         R.drawable.skate20,
                         R.drawable.skate21,
                         R.drawable.skate22 };
    }

    /**
     * Position i goes with frame i. The x values stay between 175 and 435 while y spans 64 to 497,
     * so the pieces stack in a tall, narrow column.
     */
    @Override
    public Point[] getPositions() {
      return new Point[] { new Point(270, 284),
                           new Point(270, 204),
                           new Point(312,  64),
                           new Point(256, 461),
                           new Point(284, 459),
                           new Point(204, 105),
                           new Point(232, 120),
                           new Point(263, 297),
                           new Point(192, 497),
                           new Point(233, 310),
                           new Point(187, 167),
                           new Point(435, 196),
                           new Point(251, 138),
                           new Point(278, 382),
                           new Point(237,  97),
                           new Point(245, 427),
                           new Point(257, 283),
                           new Point(333, 464),
                           new Point(224,  97),
                           new Point(291,  98),
                           new Point(362, 469),
                           new Point(175, 467),
                           new Point(283, 159) };
    }

    /**
     * Every center here is larger than its frame in at least one axis; for example, index 0 is
     * (270, 278) for a frame 187 by 192, and index 18 is (382, 382) for 180 by 180.
     */
    @Override
    public Point[] getCenters() {
      return new Point[] { new Point(270, 278),
                           new Point(270, 152),
                           new Point(149, 199),
                           new Point(301, 143),
                           new Point(250, 140),
                           new Point(393, 118),
                           new Point(363, 363),
                           new Point(306, 169),
                           new Point(199, 111),
                           new Point(174, 130),
                           new Point(341, 379),
                           new Point(177, 124),
                           new Point(345, 412),
                           new Point(296, 137),
                           new Point(341, 184),
                           new Point(226, 177),
                           new Point(322, 177),
                           new Point(171, 140),
                           new Point(382, 382),
                           new Point(318, 129),
                           new Point(225, 136),
                           new Point(139, 136),
                           new Point(328, 340) };
    }
    
    /**
     * Holds the _0 variant of each skate drawable, in the same 23-slot order as getFrames.
     */
    @Override
    public int[] getAltFrames() {
      return new int[] { R.drawable.skate0_0,
                         R.drawable.skate1_0,
                         R.drawable.skate2_0,
                         R.drawable.skate3_0,
                         R.drawable.skate4_0,
                         R.drawable.skate5_0,
                         R.drawable.skate6_0,
                         R.drawable.skate7_0,
                         R.drawable.skate8_0,
                         R.drawable.skate9_0,
                         R.drawable.skate10_0,
                         R.drawable.skate11_0,
                         R.drawable.skate12_0,
                         R.drawable.skate13_0,
                         R.drawable.skate14_0,
                         R.drawable.skate15_0,
                         R.drawable.skate16_0,
                         R.drawable.skate17_0,
                         R.drawable.skate18_0,
                         R.drawable.skate19_0,
                         R.drawable.skate20_0,
                         R.drawable.skate21_0,
                         R.drawable.skate22_0 };
    }
    
    /**
     * Returns 23 inner arrays; every index from 0 to 22 appears once.
     */
    public int[][] getFrameGroups() {
      // Groups hold at most three frames; slot 19 holds 19, 20 and 21. Eight slots are empty, and
      // slot 9 holds {11} while slot 10 holds {10}, so slot number and member are swapped there.
      return new int[][]{ {0,2},{1,3},{},{},{4,5},{6},{},{7},{8,9},{11},{10},{},{12,15},{13,14},{},{},{16,17},{18},{},{19,20,21},{},{22},{} };
    }

    /**
     * Sound i goes with frame i. Only index 3 uses skating, and piece_dang_1 repeats at 4, 9, 13
     * and 17.
     */
    @Override
    public int[] getSounds() {
      return new int[] { R.raw.itemsuccess,
                         R.raw.piece_whissle_4,
                         R.raw.piece_whissle_3,
                         R.raw.skating,
                         R.raw.piece_dang_1,
                         R.raw.piece_whissle_1,
                         R.raw.piece_whissle_2,
                         R.raw.piece_jihaa_1,
                         R.raw.itemsuccess,
                         R.raw.piece_dang_1,
                         R.raw.piece_whissle_4,
                         R.raw.piece_dring_1,
                         R.raw.piece_whissle_6,
                         R.raw.piece_dang_1,
                         R.raw.itemsuccess,
                         R.raw.piece_xylo_1,
                         R.raw.piece_whissle_4,
                         R.raw.piece_dang_1,
                         R.raw.piece_dring_2,
                         R.raw.piece_laughter,
                         R.raw.piece_whissle_3,
                         R.raw.piece_whissle_6,
                         R.raw.piece_birdish_1 };
    }

    /**
     * Each Point holds a frame's width in x and its height in y. Fifteen frames are 180 wide.
     * Frames 6 and 18 are both 180 by 180, and 1 and 4 both 180 by 105.
     */
    @Override
    public Point[] getSizes() {
      return new Point[] { new Point(187, 192),
                           new Point(180, 105),
                           new Point(150, 192),
                           new Point(180,  91),
                           new Point(180, 105),
                           new Point(180,  64),
                           new Point(180, 180),
                           new Point(180, 103),
                           new Point(180, 106),
                           new Point(198, 159),
                           new Point(178, 192),
                           new Point(192, 140),
                           new Point(165, 192),
                           new Point(180,  90),
                           new Point(180, 101),
                           new Point(180, 144),
                           new Point(180, 103),
                           new Point(186, 154),
                           new Point(180, 180),
                           new Point(180,  76),
                           new Point(180, 118),
                           new Point(154, 151),
                           new Point(186, 192) };
    }
  }  
  
  /**
   * Frames for the flying bird category
   */
  private static class FlyingBirdSprites extends PuzzleSpriteSet {
    
    /**
     * Returns 19 separate _s drawables, one for each flying bird frame, in getFrames order.
     */
    @Override
    public int[] getSmallFrames() {
      return new int[] { R.drawable.flyingbird0_s,
                         R.drawable.flyingbird1_s,
                         R.drawable.flyingbird2_s,
                         R.drawable.flyingbird3_s,
                         R.drawable.flyingbird4_s,
                         R.drawable.flyingbird5_s,
                         R.drawable.flyingbird6_s,
                         R.drawable.flyingbird7_s,
                         R.drawable.flyingbird8_s,
                         R.drawable.flyingbird9_s,
                         R.drawable.flyingbird10_s,
                         R.drawable.flyingbird11_s,
                         R.drawable.flyingbird12_s,
                         R.drawable.flyingbird13_s,
                         R.drawable.flyingbird14_s,
                         R.drawable.flyingbird15_s,
                         R.drawable.flyingbird16_s,
                         R.drawable.flyingbird17_s,
                         R.drawable.flyingbird18_s };
    }

    /**
     * Entry i places small frame i. Four index pairs share an offset: 8 and 15, 10 and 13, 12 and
     * 14, and 16 and 18. Each of these pairs also shares or nearly shares its size and center.
     */
    @Override
    public Point[] getSmallOffsets() {
      return new Point[] { new Point(967, 46),
                           new Point(991, 65),
                           new Point(991, 54),
                           new Point(942, 91),
                           new Point(992, 47),
                           new Point(971, 45),
                           new Point(990, 66),
                           new Point(995, 47),
                           new Point(973, 10),
                           new Point(939, 10),
                           new Point(976, 72),
                           new Point(982, 46),
                           new Point(1003, 77),
                           new Point(976, 72),
                           new Point(1003, 77),
                           new Point(973, 10),
                           new Point(983, 63),
                           new Point(985, 76),
                           new Point(983, 63) };
    }
    
    /**
     * Nineteen ids set the flying bird index range at 0 to 18 for every parallel array in this
     * class.
     */
    @Override
    public int[] getFrames() {
      return new int[] { R.drawable.flyingbird0,
                         R.drawable.flyingbird1,
                         R.drawable.flyingbird2,
                         R.drawable.flyingbird3,
                         R.drawable.flyingbird4,
                         R.drawable.flyingbird5,
                         R.drawable.flyingbird6,
                         R.drawable.flyingbird7,
                         R.drawable.flyingbird8,
                         R.drawable.flyingbird9,
                         R.drawable.flyingbird10,
                         R.drawable.flyingbird11,
                         R.drawable.flyingbird12,
                         R.drawable.flyingbird13,
                         R.drawable.flyingbird14,
                         R.drawable.flyingbird15,
                         R.drawable.flyingbird16,
                         R.drawable.flyingbird17,
                         R.drawable.flyingbird18};
    }

    /**
     * Position i goes with frame i. Index 3 sits at x 0 on the left edge, and 16 and 18 share y
     * 539 at x 410 and 524.
     */
    @Override
    public Point[] getPositions() {
      return new Point[] { new Point(553, 371),
                           new Point(352, 214),
                           new Point(903, 335),
                           new Point(  0, 257),
                           new Point(408, 516),
                           new Point(882, 284),
                           new Point(288, 298),
                           new Point(555, 516),
                           new Point(255, 264),
                           new Point(328, 156),
                           new Point(379, 261),
                           new Point(471, 104),
                           new Point(406, 269),
                           new Point(532, 261),
                           new Point(558, 269),
                           new Point(642, 267),
                           new Point(410, 539),
                           new Point(462, 344),
                           new Point(524, 539) };
    }

    /**
     * Indexes 8 and 15 give (126, 274) and (124, 272), and index 9 gives (373, 383) for a frame
     * 197 by 202. Index 3 gives (428, 79) for a frame 190 by 40, so centers can reach well outside
     * the frame.
     */
    @Override
    public Point[] getCenters() {
      return new Point[] { new Point(126, 116),
                           new Point( 73,  60),
                           new Point( 78,  95),
                           new Point(428,  79),
                           new Point( 73, 107),
                           new Point(118, 118),
                           new Point( 71,  60),
                           new Point( 65, 107),
                           new Point(126, 274),
                           new Point(373, 383),
                           new Point(109,  64),
                           new Point( 73, 105),
                           new Point( 53,  53),
                           new Point(109,  64),
                           new Point( 53,  53),
                           new Point(124, 272),
                           new Point( 94,  82),
                           new Point( 90,  56),
                           new Point( 94,  82) };
    }
    
    /**
     * Holds the _0 variant of each flying bird drawable, with index i matching frame i across 19
     * slots.
     */
    @Override
    public int[] getAltFrames() {
      return new int[] { R.drawable.flyingbird0_0,
                         R.drawable.flyingbird1_0,
                         R.drawable.flyingbird2_0,
                         R.drawable.flyingbird3_0,
                         R.drawable.flyingbird4_0,
                         R.drawable.flyingbird5_0,
                         R.drawable.flyingbird6_0,
                         R.drawable.flyingbird7_0,
                         R.drawable.flyingbird8_0,
                         R.drawable.flyingbird9_0,
                         R.drawable.flyingbird10_0,
                         R.drawable.flyingbird11_0,
                         R.drawable.flyingbird12_0,
                         R.drawable.flyingbird13_0,
                         R.drawable.flyingbird14_0,
                         R.drawable.flyingbird15_0,
                         R.drawable.flyingbird16_0,
                         R.drawable.flyingbird17_0,
                         R.drawable.flyingbird18_0 };
    }

    /**
     * Returns 19 inner arrays covering frame indexes 0 to 18 once each.
     */
    public int[][] getFrameGroups() {
      // Slot 0 lists 0, 1, 2, 6 and 3 in that order, not ascending. Ten of the nineteen slots are
      // empty. Slot 6 holds {15}, far from its own number.
      return new int[][]{ {0,1,2,6,3},{},{},{4,5},{},{7},{15},{},{8},{9},{10,11,17},{12,13},{},{},{14},{16,18},{},{},{} };
    }
    
    /**
     * Sound i goes with frame i across 19 entries. piece_heart_beat appears only at 0 and
     * bird_success_5_real only at 18.
     */
    @Override
    public int[] getSounds() {
      return new int[] { R.raw.piece_heart_beat,
                         R.raw.piece_whissle_1, 
                         R.raw.piece_whissle_2,
                         R.raw.piece_dang_1,
                         R.raw.piece_whissle_4,
                         R.raw.piece_whissle_3,
                         R.raw.piece_dring_1,
                         R.raw.piece_drums_1,
                         R.raw.piece_whissle_3,
                         R.raw.piece_whissle_4,
                         R.raw.piece_whissle_1,
                         R.raw.piece_laughter,
                         R.raw.piece_dring_2,
                         R.raw.piece_whissle_2,
                         R.raw.piece_jihaa_2,
                         R.raw.piece_dang_1,
                         R.raw.piece_birdish_1,
                         R.raw.piece_whissle_6,
                         R.raw.bird_success_5_real };
    }
    
    /**
     * Each Point holds a frame's width in x and its height in y. Frames 8 and 15 are both 129 by
     * 202, 10 and 13 both 123 by 79, 12 and 14 both 68 by 68, and 16 and 18 both 109 by 97.
     */
    @Override
    public Point[] getSizes() {
      return new Point[] { new Point(141, 131),
                           new Point( 93,  93),
                           new Point( 93, 114),
                           new Point(190,  40),
                           new Point( 91, 128),
                           new Point(133, 133),
                           new Point( 94,  91),
                           new Point( 84, 128),
                           new Point(129, 202),
                           new Point(197, 202),
                           new Point(123,  79),
                           new Point(110, 131),
                           new Point( 68,  68),
                           new Point(123,  79),
                           new Point( 68,  68),
                           new Point(129, 202),
                           new Point(109,  97),
                           new Point(104,  71),
                           new Point(109,  97) };
    }
  }    
  
  /**
   * Frames for the ghost category.
   */
  private static class GhostSprites extends PuzzleSpriteSet {
    
    /**
     * Returns 31 separate _s drawables, one for each ghost frame, in getFrames order. This is the
     * largest set.
     */
    @Override
    public int[] getSmallFrames() {
      return new int[] { R.drawable.ghost0_s,
                         R.drawable.ghost1_s,
                         R.drawable.ghost2_s,
                         R.drawable.ghost3_s,
                         R.drawable.ghost4_s,
                         R.drawable.ghost5_s,
                         R.drawable.ghost6_s,
                         R.drawable.ghost7_s,
                         R.drawable.ghost8_s,
                         R.drawable.ghost9_s,
                         R.drawable.ghost10_s,
                         R.drawable.ghost11_s,
                         R.drawable.ghost12_s,
                         R.drawable.ghost13_s,
                         R.drawable.ghost14_s,
                         R.drawable.ghost15_s,
                         R.drawable.ghost16_s,
                         R.drawable.ghost17_s,
                         R.drawable.ghost18_s,
                         R.drawable.ghost19_s,
                         R.drawable.ghost20_s,
                         R.drawable.ghost21_s,
                         R.drawable.ghost22_s,
                         R.drawable.ghost23_s,
                         R.drawable.ghost24_s,
                         R.drawable.ghost25_s,
                         R.drawable.ghost26_s,
                         R.drawable.ghost27_s,
                         R.drawable.ghost28_s,
                         R.drawable.ghost29_s,
                         R.drawable.ghost30_s };
    }

    /**
     * Entry i places small frame i. Entries 11, 18 and 25 have y -22, so placement code must
     * accept negative offsets. Entries 4, 6, 10 and 15 all use (950, 98), matching their shared
     * 170 by 9 size.
     */
    @Override
    public Point[] getSmallOffsets() {
      return new Point[] { new Point(950,  89),
                           new Point(955, 12),
                           new Point(956, 12),
                           new Point(966, 12),
                           new Point(950, 98),
                           new Point(963, 12),
                           new Point(950, 98),
                           new Point(1000, 57),
                           new Point(986, 50),
                           new Point(1026, 12),
                           new Point(950, 98),
                           new Point(958, -22),
                           new Point(938, 65),
                           new Point(996, 42),
                           new Point(984, 65),
                           new Point(950, 98),
                           new Point(978, 54),
                           new Point(996, 36),
                           new Point(958, -22),
                           new Point(938, 65),
                           new Point(950, 92),
                           new Point(1000, 57),
                           new Point(938, 65),
                           new Point(1000, 57),
                           new Point(972, 50),
                           new Point(958, -22),
                           new Point(950, 62),
                           new Point(994,12),
                           new Point(994,12),
                           new Point(997,12),
                           new Point(988,53) };
    }

    /**
     * Thirty-one ids set the ghost index range at 0 to 30. Every parallel array and the outer
     * array of getFrameGroups have this length.
     */
    @Override
    public int[] getFrames() {
      return new int[] { R.drawable.ghost0,
                         R.drawable.ghost1,
                         R.drawable.ghost2,
                         R.drawable.ghost3,
                         R.drawable.ghost4,
                         R.drawable.ghost5,
                         R.drawable.ghost6,
                         R.drawable.ghost7,
                         R.drawable.ghost8,
                         R.drawable.ghost9,
                         R.drawable.ghost10,
                         R.drawable.ghost11,
                         R.drawable.ghost12,
                         R.drawable.ghost13,
                         R.drawable.ghost14,
                         R.drawable.ghost15,
                         R.drawable.ghost16,
                         R.drawable.ghost17,
                         R.drawable.ghost18,
                         R.drawable.ghost19,
                         R.drawable.ghost20,
                         R.drawable.ghost21,
                         R.drawable.ghost22,
                         R.drawable.ghost23,
                         R.drawable.ghost24,
                         R.drawable.ghost25,
                         R.drawable.ghost26,
                         R.drawable.ghost27,
                         R.drawable.ghost28,
                         R.drawable.ghost29,
                         R.drawable.ghost30};
    }

    /**
     * Position i goes with frame i. Indexes 3, 5 and 20 sit at x 0, and 26 also starts at x 0 near
     * the top with y 52.
     */
    @Override
    public Point[] getPositions() {
      return new Point[] { new Point(355, 552),
                           new Point( 334,  53),
                           new Point( 344,  65),
                           new Point(   0, 121),
                           new Point( 337, 160),
                           new Point(   0, 138),
                           new Point( 337, 459),
                           new Point( 587,  80),
                           new Point( 672, 371),
                           new Point(  75,  132),
                           new Point( 337, 262),
                           new Point( 357, 397),
                           new Point( 590, 297),
                           new Point(  7, 295),
                           new Point( 355, 203),
                           new Point( 337, 359),
                           new Point( 361,  73),
                           new Point(  97, 284),
                           new Point( 640, 397),
                           new Point( 457, 200),
                           new Point(   0, 261),
                           new Point( 650,  80),
                           new Point( 387, 397),
                           new Point( 711,  80),
                           new Point( 432, 268),
                           new Point( 498, 397),
                           new Point(   0, 52),
                           new Point( 341, 59),
                           new Point( 563, 59),
                           new Point( 863, 134),
                           new Point( 101, 166)};
    }

    /**
     * Indexes 4, 6, 10 and 15 share (451, 10) for frames 170 by 9. Indexes 27 and 28 share (222,
     * 515) for frames 81 by 182. Centers here routinely exceed the frame size.
     */
    @Override
    public Point[] getCenters() {
      return new Point[] { new Point( 426,  60),
                           new Point( 457, 526),
                           new Point( 435, 504),
                           new Point( 221, 294),
                           new Point( 451,  10),
                           new Point( 201, 258),
                           new Point( 451,  10),
                           new Point(  57,  77),
                           new Point(  83,  92),
                           new Point(  12, 271),
                           new Point( 451,  10),
                           new Point( 139, 173),
                           new Point( 180,  61),
                           new Point(  64, 105),
                           new Point(  88,  61),
                           new Point( 451,  10),
                           new Point( 100,  85),
                           new Point(  64, 116),
                           new Point( 139, 173),
                           new Point( 180,  61),
                           new Point( 204,  13),
                           new Point(  57,  77),
                           new Point( 180,  61),
                           new Point(  57,  77),
                           new Point( 112,  91),
                           new Point( 139, 173),
                           new Point( 238, 108),
                           new Point( 222, 515),
                           new Point( 222, 515),
                           new Point( 193, 478),
                           new Point(  84,  85)};
    }
    
    /**
     * Holds the _0 variant of each ghost drawable, with index i matching frame i across 31 slots.
     */
    @Override
    public int[] getAltFrames() {
      return new int[] { R.drawable.ghost0_0,
                         R.drawable.ghost1_0,
                         R.drawable.ghost2_0,
                         R.drawable.ghost3_0,
                         R.drawable.ghost4_0,
                         R.drawable.ghost5_0,
                         R.drawable.ghost6_0,
                         R.drawable.ghost7_0,
                         R.drawable.ghost8_0,
                         R.drawable.ghost9_0,
                         R.drawable.ghost10_0,
                         R.drawable.ghost11_0,
                         R.drawable.ghost12_0,
                         R.drawable.ghost13_0,
                         R.drawable.ghost14_0,
                         R.drawable.ghost15_0,
                         R.drawable.ghost16_0,
                         R.drawable.ghost17_0,
                         R.drawable.ghost18_0,
                         R.drawable.ghost19_0,
                         R.drawable.ghost20_0,
                         R.drawable.ghost21_0,
                         R.drawable.ghost22_0,
                         R.drawable.ghost23_0,
                         R.drawable.ghost24_0,
                         R.drawable.ghost25_0,
                         R.drawable.ghost26_0,
                         R.drawable.ghost27_0,
                         R.drawable.ghost28_0,
                         R.drawable.ghost29_0,
                         R.drawable.ghost30_0 };
    }
    
    /**
     * Returns 31 inner arrays; each frame index from 0 to 30 appears in exactly one.
     */
    public int[][] getFrameGroups() {
      // Slot 3 holds four frames (4, 7, 11 and 12). Slot 10 holds only {26}. Slots 27 to 30 each
      // hold a single frame one lower than the slot number. Ten slots are empty.
      return new int[][]{ {0,3},{1},{2},{4,7,11,12},{5},{6},{8,9},{10},{},{},{26},{13,21},{17},{16},{14,18},{15},{20},{19,24},{},{},{22,25},{},{23},{},{},{},{},{27},{28},{29},{30} };
    }

    /**
     * Sound i goes with frame i across 31 entries. piece_ghost_1 is used only at 8 and 24, while
     * itemsuccess appears six times.
     */
    @Override
    public int[] getSounds() {
      return new int[] { R.raw.itemsuccess,
                         R.raw.piece_whissle_4, 
                         R.raw.piece_whissle_1,
                         R.raw.piece_whissle_2,
                         R.raw.piece_whissle_3,
                         R.raw.piece_dang_1,
                         R.raw.piece_whissle_4,
                         R.raw.piece_whissle_6,
                         R.raw.piece_ghost_1,
                         R.raw.piece_whissle_1,
                         R.raw.piece_whissle_2,
                         R.raw.itemsuccess,
                         R.raw.piece_whissle_3,
                         R.raw.piece_whissle_4,
                         R.raw.piece_whissle_6,
                         R.raw.piece_dang_1,
                         R.raw.piece_laughter,
                         R.raw.piece_whissle_1,
                         R.raw.piece_whissle_2,
                         R.raw.piece_whissle_3,
                         R.raw.itemsuccess,
                         R.raw.piece_whissle_4,
                         R.raw.piece_dang_1,
                         R.raw.piece_whissle_1,
                         R.raw.piece_ghost_1,
                         R.raw.piece_whissle_3,
                         R.raw.piece_whissle_6,
                         R.raw.itemsuccess,
                         R.raw.piece_whissle_4,
                         R.raw.piece_whissle_1,
                         R.raw.itemsuccess };
    }

    /**
     * Each Point holds a frame's width in x and its height in y. Four frames share 170 by 9, and
     * three each share 154 by 188, 195 by 76 and 71 by 92. Frames 27 and 28 are both 81 by 182,
     * matching their shared center and small offset.
     */
    @Override
    public Point[] getSizes() {
      return new Point[] { new Point( 170,  29),
                           new Point( 159, 182),
                           new Point( 157, 182),
                           new Point( 138, 182),
                           new Point( 170,   9),
                           new Point( 145, 182),
                           new Point( 170,   9),
                           new Point(  71,  92),
                           new Point(  98, 107),
                           new Point(  17, 182),
                           new Point( 170,   9),
                           new Point( 154, 188),
                           new Point( 195,  76),
                           new Point(  79, 123),
                           new Point( 103,  76),
                           new Point( 170,   9),
                           new Point( 115,  99),
                           new Point(  79, 135),
                           new Point( 154, 188),
                           new Point( 195,  76),
                           new Point( 170,  21),
                           new Point(  71,  92),
                           new Point( 195,  76),
                           new Point(  71,  92),
                           new Point( 127, 106),
                           new Point( 154, 188),
                           new Point( 170,  82),
                           new Point(  81, 182),
                           new Point(  81, 182),
                           new Point(  76, 182),
                           new Point(  98, 100)};
    }
  }
}
