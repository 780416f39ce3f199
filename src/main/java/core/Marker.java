package core;

/**
 * Marker interface: it declares nothing.
 */
public interface Marker
{
}
