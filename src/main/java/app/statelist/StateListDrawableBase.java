/*
 * Base for drawables that choose a child by view state, backed by a StateListState. It keeps a
 * typed reference to that state whenever a constant state is set, runs state selection again after
 * a theme is applied, and turns XML attributes into state specs.
 */
package app.statelist;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.StateSet;

abstract class StateListDrawableBase extends DrawableContainer
{
    private StateListState containerState;
    private boolean mutated;

    StateListDrawableBase(StateListState stateListState)
    {
        if (stateListState != null)
        {
            setConstantState(stateListState);
        }
    }

    @Override
    public void applyTheme(Resources.Theme theme)
    {
        super.applyTheme(theme);
        // Runs onStateChange with the current state right after theming, so the child is chosen
        // again against the themed container.
        onStateChange(getState());
    }

    @Override
    void setConstantState(DrawableContainerState drawablecontainerstate)
    {
        super.setConstantState(drawablecontainerstate);
        if (drawablecontainerstate instanceof StateListState)
        {
            containerState = (StateListState)drawablecontainerstate;
        }
    }

    @Override
    public Drawable mutate()
    {
        // The mutated flag limits prepareMutate to one call, made only when the container's mutate
        // returned this drawable.
        if (!mutated && super.mutate() == this)
        {
            containerState.prepareMutate();
            mutated = true;
        }
        return this;
    }

    @Override
    protected abstract boolean onStateChange(int state[]);

    int[] extractStateFromAttributes(AttributeSet attributeset)
    {
        int i = attributeset.getAttributeCount();
        int states[] = new int[i];
        int k = 0;
        for (int j = 0; j < i; j++)
        {
            int attribute = attributeset.getAttributeNameResource(j);
            // Zero, id and drawable attributes are not states and are skipped, so k counts only
            // the entries kept.
            if (attribute != 0 && attribute != android.R.attr.id && attribute != android.R.attr.drawable)
            {
                int next = k + 1;
                // attributes set to false are stored as negative state ids
                if (!attributeset.getAttributeBooleanValue(j, false))
                {
                    attribute = -attribute;
                }
                states[k] = attribute;
                k = next;
            }
        }

        // Example: state_pressed true, state_enabled false and a drawable attribute yield
        // {state_pressed, -state_enabled}, trimmed to length 2.
        return StateSet.trimStateSet(states, k);
    }
}
