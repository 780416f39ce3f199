/*
 * Pairs a bitmap with a URI string in two mutable public fields.
 */
package app.alert;

import android.graphics.Bitmap;

class ThumbnailEntry
{
	public Bitmap bitmap;
	public String uri;
}
