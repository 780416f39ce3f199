package util;

/**
 * Context handed to holders.
 */
public interface Context2
{
}
