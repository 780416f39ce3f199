package core;

/**
 * Base class of preference holders.
 */
public abstract class PreferenceBase
{
}
