/*
 * Keeps one state spec per child drawable, in an array indexed like the container's children.
 * addStateSet stores a spec at the index the new child receives, setCapacity grows the array along
 * with the children, and indexOfStateSet finds the first child whose spec matches.
 */
package app.statelist;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

abstract class StateListState extends DrawableContainerState
{
    int[][] stateSets;

    StateListState(StateListState stateListState, StateListDrawableBase stateListDrawableBase, Resources resources)
    {
        super(stateListState, stateListDrawableBase, resources);
        if (stateListState != null)
        {
            // A copy shares the source's array instead of cloning it.
            stateSets = stateListState.stateSets;
        } else
        {
            stateSets = new int[getCapacity()][];
        }
    }

    int indexOfStateSet(int stateSet[])
    {
        int[][] sets = stateSets;
        int count = getChildCount();
        for (int j = 0; j < count; j++)
        {
            if (StateSet.stateSetMatches(sets[j], stateSet))
            {
                return j;
            }
        }
        // The first match in insertion order wins, so a spec that matches every state should be
        // added last; -1 means no child matches.
        return -1;
    }

    @Override
    public void setCapacity(int oldSize, int newSize)
    {
        super.setCapacity(oldSize, newSize);
        int newSets[][] = new int[newSize][];
        System.arraycopy(stateSets, 0, newSets, 0, oldSize);
        stateSets = newSets;
    }

    int addStateSet(int stateSet[], Drawable drawable)
    {
        int i = addChild(drawable);
        stateSets[i] = stateSet;
        return i;
    }

    @Override
    abstract void prepareMutate();
}
