/*
 * Three fixed drawable resource ids, exposed as public compile-time int constants.
 */
package app.resources;

public final class DrawableIds
{
    public final static int firstDrawableId = 2131230805;

    public final static int secondDrawableId = 2131230871;

    public final static int thirdDrawableId = 2131230918;
}
