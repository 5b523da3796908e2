/*
 * A single boolean query, answered by whoever decides tile masking.
 */
package app.engine;

/**
 * Asked by ScrollingImageView whether a tile is drawn with its mask.
 */
public interface TileListener {
    boolean shouldDrawMask();
}
