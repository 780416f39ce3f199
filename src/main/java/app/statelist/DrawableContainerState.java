package app.statelist;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * The children of a DrawableContainer, in an array that grows by 10 as children are added.
 */
abstract class DrawableContainerState extends Drawable.ConstantState
{
    Drawable[] drawables;
    int childCount;

    DrawableContainerState(DrawableContainerState orig, DrawableContainer owner, Resources res)
    {
        if (orig != null)
        {
            drawables = orig.drawables.clone();
            childCount = orig.childCount;
        } else
        {
            drawables = new Drawable[10];
            childCount = 0;
        }
    }

    final int getCapacity()
    {
        return drawables.length;
    }

    final int getChildCount()
    {
        return childCount;
    }

    final int addChild(Drawable drawable)
    {
        int pos = childCount;
        if (pos >= drawables.length)
        {
            setCapacity(pos, pos + 10);
        }
        drawables[pos] = drawable;
        childCount++;
        return pos;
    }

    public void setCapacity(int oldSize, int newSize)
    {
        Drawable[] newDrawables = new Drawable[newSize];
        System.arraycopy(drawables, 0, newDrawables, 0, oldSize);
        drawables = newDrawables;
    }

    abstract void prepareMutate();
}
