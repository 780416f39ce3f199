package com.veldevik.redalertwallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import app.alert.ImageSelectStorage;

/**
 * Fills the grid's image views with the stored thumbnails, loaded off the main thread.
 */
class ThumbnailLoader
{
	private final ImageSelectActivity activity;
	private final Context context;
	private final int size;

	ThumbnailLoader(ImageSelectActivity activity, Context context, int size)
	{
		this.activity = activity;
		this.context = context;
		this.size = size;
	}

	/**
	 * Shows the thumbnail of imageuri in imageView, unless the (recycled) view shows another
	 * image by the time it is loaded
	 */
	void loadThumbnail(final String imageuri, final ImageView imageView)
	{
		// The tag records which image the view should show now; onPostExecute checks it.
		imageView.setTag(imageuri);
		// Cleared so a recycled view does not show its previous image while this one loads.
		imageView.setImageDrawable(null);

		new AsyncTask<Void, Void, Bitmap>()
		{
			@Override
			protected Bitmap doInBackground(Void... params)
			{
				// Height follows the width: size 100 on a 400x300 thumbnail gives 100x75; Math.max
				// keeps a 1000x1 one at 1 pixel high instead of 0.
				Bitmap thumbnail = ImageSelectStorage.getInstance().getThumbnail(imageuri);
				if (thumbnail == null)
					return null;
				// scaled to the loader's size, keeping the aspect ratio
				return Bitmap.createScaledBitmap(thumbnail, size, Math.max(1, size * thumbnail.getHeight() / thumbnail.getWidth()), true);
			}

			@Override
			protected void onPostExecute(Bitmap thumbnail)
			{
				// Dropped when the activity is finishing or the view was re-tagged for another
				// image meanwhile.
				if (thumbnail != null && !activity.isFinishing() && imageuri.equals(imageView.getTag()))
					imageView.setImageDrawable(new BitmapDrawable(context.getResources(), thumbnail));
			}
		}.execute();
	}
}
