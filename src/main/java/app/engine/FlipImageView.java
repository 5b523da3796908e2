/*
 * Shows one of two drawables as the view background and swaps between them on each flip, starting
 * on the front. Call setDrawables before flip, since both drawables start null; recycle releases
 * both bitmaps.
 */
package app.engine;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.calnedor.puzzlemagicfree.GameUtils;

public class FlipImageView extends ImageView
{
    /**
     * True while the front drawable is the background; flip toggles it.
     */
    private boolean showingFront;

    private BitmapDrawable backDrawable;

    private BitmapDrawable frontDrawable;

    public FlipImageView(Context context)
    {
        super(context);
    
        this.showingFront = true;
    }

    /**
     * Clears the background before recycling so the view no longer draws the bitmaps; the side
     * flag is left unchanged.
     */
    public void recycle()
    {
        GameUtils.setBackgroundDrawable(this, null);

        if (this.frontDrawable != null)
        {
            GameUtils.recycleBitmap(this.frontDrawable.getBitmap());
        }

        if (this.backDrawable != null)
        {
            GameUtils.recycleBitmap(this.backDrawable.getBitmap());
        }
    }

    public void setDrawables(final int frontDrawableId, final int backDrawableId)
    {
        this.frontDrawable = GameUtils.getCachedDrawable(this.getResources(), frontDrawableId);

        this.backDrawable = GameUtils.getCachedDrawable(this.getResources(), backDrawableId);

        GameUtils.setBackgroundDrawable(this, this.frontDrawable);
    }

    public void flip()
    {
        GameUtils.setBackgroundDrawable(this, this.showingFront ? this.backDrawable : this.frontDrawable);

        this.showingFront = !this.showingFront;
    }
}
