package app.alert;

/**
 * Told by TripleTapManager of a double tap that no third tap followed.
 */
public interface DoubleTapHandler
{
	/**
	 * Refresh the object.
	 */
	public void refresh();
}
