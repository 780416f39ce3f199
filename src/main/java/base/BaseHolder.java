/*
 * Abstract base whose public constructor ignores its context and delegates to the private
 * no-argument constructor.
 */
package base;

import core.Marker;
import core.PreferenceBase;

import util.HolderContext;

public abstract class BaseHolder extends PreferenceBase implements Marker
{
	// the argument is not used
	public BaseHolder(HolderContext context)
	{
		this();
	}

	private BaseHolder() {};
};
