package app.alert;

/**
 * Told by ImageSelectStorage whenever images are added to or removed from its list.
 */
public interface ImageChangeListener
{
	public void onImagesChanged();
}
