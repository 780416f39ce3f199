package app.alert;

/**
 * Objects that can be asked to refresh.
 */
public interface Refreshable2
{
	/**
	 * Refresh the object.
	 */
	public void refresh();
}
