/*
 * Decodes a picture from a content Uri on a background thread, sized to a copy of the target
 * rectangle, and hands it to a PictureAlert on the UI thread. With reload set it replaces the
 * alert's scaled bitmap; otherwise it fills the pending bitmap and switches the StateListener.
 * showResult first checks that the alert still wants this Uri and still has an equal image
 * rectangle, recycling a stale bitmap.
 */
package app.alert;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import app.contactfilter.BitmapUtils;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

class ThumbnailLoadTask extends AsyncTask<Uri, Object, Bitmap>
    {
	boolean reload;
	/**
	 * Copied from the caller at construction, so later changes to that Rect do not affect the size
	 * decoded or the comparison in showResult.
	 */
	private Rect bounds;
    final PictureAlert alert;
	/**
	 * Set in doInBackground from the first parameter and read in showResult for the checks and log
	 * messages.
	 */
	private Uri uri;
    	
	ThumbnailLoadTask(PictureAlert alert, Rect bounds, boolean reload)
        {
		super();
		this.alert = alert;
		this.bounds = new Rect();
		this.reload = reload;
		this.bounds.set(bounds);
        }

	@Override
	protected Bitmap doInBackground(Uri... params) {
        // Only the first Uri is used; calling execute with none throws.
        uri = params[0];
        AssetFileDescriptor afd = null;
        try
        {
            // Opened read-only; a missing file raises FileNotFoundException, which ends in a null
            // result.
            afd = PictureAlert.getContext(alert).getContentResolver().openAssetFileDescriptor(uri, "r");
            FileDescriptor fd = afd.getFileDescriptor();
            if (fd == null)
            {
                Log.w(PictureAlert.getLogTag(), "Load Thumb: Failed to open FD for " + uri);
                return null;
            }
        	Bitmap fullBitmap = (BitmapUtils.decodeSampledBitmap(fd, bounds.width(), bounds.height(), true));
            // A missing or zero-sized decode counts as failure; the finally block still closes the
            // descriptor.
            if ((fullBitmap == null) || (fullBitmap.getHeight() <= 0) || (fullBitmap.getWidth() <=0))
            {
            	return null;
            }
            
            // Scale to the requested bounds
            return Bitmap.createScaledBitmap(fullBitmap, bounds.width(), bounds.height(), true);
        }
        catch (FileNotFoundException e)
        {
            Log.d(PictureAlert.getLogTag(), "Contact photo thumbnail not found for contact " + uri + ": "
                    + e.toString());
        }
        finally
        {
            // Make sure we close the stream we used to get the thumbnail
            if (afd != null)
            {
                // A failing close is ignored, so a decoded bitmap is still returned.
                try
                {
                    afd.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        return null;
    }
    
    /**
     * Called from onPostExecute on the UI thread; a null result means doInBackground failed.
     */
    protected void showResult(Bitmap result)
    {
        if (reload)
        {
            if (result == null)
            {
                Log.e(PictureAlert.getLogTag(), "Failed to reload image for picture alert - " + uri);
                // A failed reload clears the scaled bitmap rather than keeping the old one.
                PictureAlert.setScaledBitmap(alert,null);
            }
            else if ((PictureAlert.getCurrentUri(alert) == null) || (!uri.equals(PictureAlert.getCurrentUri(alert))))
            {
                Log.w(PictureAlert.getLogTag(), "Image reload finished, but requested Uri has changed - ignoring result");
                result.recycle();
            }
            else if ((PictureAlert.getImageRect(alert).top != bounds.top)
                    || (PictureAlert.getImageRect(alert).left != bounds.left)
                    || (PictureAlert.getImageRect(alert).bottom != bounds.bottom)
                    || (PictureAlert.getImageRect(alert).right != bounds.right))
            {
                Log.w(PictureAlert.getLogTag(),
                        "Image reload finished, but the layout size has changed meanwhile (realy?!).");
                // Unlike a first load, a reload whose size no longer matches is dropped without
                // retrying.
                result.recycle();
            }
            else
            {
                Log.d(PictureAlert.getLogTag(), "Reloaded contact image for picture alert - " + uri);
                PictureAlert.setScaledBitmap(alert,result);
            }
        }
        else
        {
            if (result == null)
            {
                Log.e(PictureAlert.getLogTag(), "Failed to load image for picture alert - " + uri);
                // A failed first load clears the pending Uri and state, and deactivates the
                // listener.
                PictureAlert.setPendingBitmap(alert,null);
                PictureAlert.setPendingUri(alert,null);
                PictureAlert.setPendingState(alert, AlertSource.NONE);
                PictureAlert.getListener(alert).setActive(false);
            }
            else if ((PictureAlert.getPendingUri(alert) == null) || (!uri.equals(PictureAlert.getPendingUri(alert))))
            {
                Log.w(PictureAlert.getLogTag(),
                        "Image load finished, but requested Uri has changed or it was cancelled - ignoring result");
                // A null pending Uri, as after a cancel, also discards the bitmap.
                result.recycle();
            }
            else if ((PictureAlert.getImageRect(alert).top != bounds.top)
                    || (PictureAlert.getImageRect(alert).left != bounds.left)
                    || (PictureAlert.getImageRect(alert).bottom != bounds.bottom)
                    || (PictureAlert.getImageRect(alert).right != bounds.right))
            {
                Log.w(PictureAlert.getLogTag(),
                        "Image load finished, but the layout size has changed meanwhile (realy?!). Loading again.");
                result.recycle();
                // Retries with a fresh copy of the current rectangle and the same pending Uri;
                // this repeats while the size keeps changing.
                new ThumbnailLoadTask(alert,PictureAlert.getImageRect(alert), false).execute(PictureAlert.getPendingUri(alert));
            }
            else
            {
                Log.d(PictureAlert.getLogTag(), "Loaded contact image for picture alert - " + uri);
                // Only a bitmap matching both the pending Uri and the rectangle becomes pending
                // and activates the listener.
                PictureAlert.setPendingBitmap(alert,result);
                PictureAlert.getListener(alert).setActive(true);
                Log.d(PictureAlert.getLogTag(), "Draw bitmap width wanted: "
                        + PictureAlert.getImageRect(alert).width() + " provided: "
                        + PictureAlert.getPendingBitmap(alert).getWidth());
            }
        }
        super.onPostExecute(result);
    }

    @Override
    protected void onPostExecute(Bitmap result)
    {
        showResult(result);
    }
    }
