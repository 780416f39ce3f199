package base;

import core.Marker;
import core.PreferenceBase;

import util.Context2;

/**
 * Public constructor takes a context but only delegates to the private no-argument one.
 */
public abstract class BaseHolder extends PreferenceBase implements Marker
{
	// the argument is not used
	public BaseHolder(Context2 context)
	{
		this();
	}

	private BaseHolder() {};
};
