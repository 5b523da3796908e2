/*
 * An ImageView that carries an active flag, public offsets and a stored bitmap background that is
 * applied only on request. deactivate clears the flag, the shown background and the stored bitmap
 * together.
 */
package app.engine;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.calnedor.puzzlemagicfree.GameUtils;

public class ActivatableImageView extends ImageView {

    public float offsetX, offsetY;

    private BitmapDrawable background;

    public boolean active = false;

    public ActivatableImageView(Context context) {
        super(context);
    }

    public void deactivate() {
        active = false;
        GameUtils.setBackgroundDrawable(this, null);
        // Once the stored bitmap is dropped, setBackground does nothing until setBitmapBackground
        // is called again.
        background = null;
    }

    public void setBitmapBackground ( BitmapDrawable bmp) {
        background = bmp;
    }

    public void setActive(boolean isActive) {
        active = isActive;
    }

    public void setBackground(boolean setNull) {
        if (background != null) {
            GameUtils.setBackgroundDrawable(this, background);
        }
    }
}
