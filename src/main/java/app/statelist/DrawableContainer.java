package app.statelist;

import android.graphics.drawable.Drawable;

/**
 * Drawable holding its children in a DrawableContainerState; subclasses pick the child to show.
 */
abstract class DrawableContainer extends Drawable
{
    private DrawableContainerState drawableContainerState;

    void setConstantState(DrawableContainerState drawablecontainerstate)
    {
        drawableContainerState = drawablecontainerstate;
    }
}
