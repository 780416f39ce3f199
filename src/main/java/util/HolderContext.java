package util;

/**
 * Context handed to holders.
 */
public interface HolderContext
{
}
