package app.contactfilter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileDescriptor;

/**
 * Sampled decoding of images, so that a large picture is never decoded at full size when a
 * smaller target is wanted.
 */
public class BitmapUtils
{
	/**
	 * Sample size for decoding the image whose bounds are in options at about the requested size.
	 * Without fit the result keeps at least the requested size on both sides (the image is
	 * cropped to fill); with fit on one side only (the whole image is fitted inside).
	 * @param powerOfTwo - only sample sizes of a power of two (what the decoder honours exactly)
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, boolean powerOfTwo, boolean fit)
	{
		int width = options.outWidth;
		int height = options.outHeight;
		int inSampleSize = 1;

		if (reqWidth <= 0 || reqHeight <= 0)
			return inSampleSize;

		if (powerOfTwo)
		{
			while (fit ? (width / (inSampleSize * 2) >= reqWidth || height / (inSampleSize * 2) >= reqHeight)
					: (width / (inSampleSize * 2) >= reqWidth && height / (inSampleSize * 2) >= reqHeight))
			{
				inSampleSize *= 2;
			}
		}
		else
		{
			int widthRatio = width / reqWidth;
			int heightRatio = height / reqHeight;
			inSampleSize = Math.max(1, fit ? Math.max(widthRatio, heightRatio) : Math.min(widthRatio, heightRatio));
		}

		return inSampleSize;
	}

	/**
	 * Decodes the image behind fd sampled down to about the requested size (at least that size on
	 * both sides, when the image is that large)
	 * @return the bitmap, or null if it cannot be decoded
	 */
	public static Bitmap decodeSampledBitmap(FileDescriptor fd, int reqWidth, int reqHeight, boolean powerOfTwo)
	{
		// First pass only reads the image bounds
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fd, null, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight, powerOfTwo, false);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFileDescriptor(fd, null, options);
	}
}
