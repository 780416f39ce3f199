/*
 * Keeps an in-memory list of image locations mirrored in the SQLite table GreenAlertImages, with
 * each row carrying a PNG thumbnail. init builds the single instance and loads the list from the
 * table; getInstance returns null until then, and setChangeListener needs the instance too.
 * Because useLocalStorage is true, addImage copies each picked image into the app's files
 * directory and stores that path, getThumbnail reads the stored blob, and removal also deletes the
 * copied file. Each database access opens its own helper and closes the database in finally, and
 * the listener is told after a successful add, remove or orphan sweep.
 */
package app.alert;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import app.contactfilter.BitmapUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

public class ImageSelectStorage
{
	/**
	 * Being true makes isRemoteIncluded() return false, so the local-file branches of each method
	 * are the ones that run.
	 */
	private static final boolean useLocalStorage = true;
	private static ImageSelectStorage instance = null;
	
	private Context context = null;
	private Vector<String> imageUris = new Vector<String>();
	private ImageChangeListener changeListener;
	
	/**
	 * When set, loadFromDatabase skips the table query and instead imports the single URI saved in
	 * shared preferences.
	 */
	private boolean legacyMode = false;
	
	private ImageSelectStorage(Context context)
	{
		this.context = context;
	
		SQLiteDatabase db = null;
		// Opens and closes a writable database once before anything is loaded, passing this
		// instance to the helper; a failure is only logged and construction still succeeds.
		try
		{
			ImageSelectDatabaseHelper mbhelper = new ImageSelectDatabaseHelper(this, context);
			db = mbhelper.getWritableDatabase();
		}
		catch (Exception e)
		{
			Log.e("RAWP:ImageSelectStorage", "Updating/opening database failed");
		}
		finally
		{
			if (db != null)
				db.close();
		}		
	}
	
	public static ImageSelectStorage getInstance()
	{
		return instance;
	}
	
	/**
	 * Initializes and loads a single instance into memory
	 */
	public static boolean init(Context aContext)
	{
		// Only the first call creates and loads the instance and returns true; later calls return
		// false and keep the first context and list.
		if (instance == null)
		{
			instance = new ImageSelectStorage(aContext);
			instance.loadFromDatabase();
			return true;
		}
		
		return false;
	}
	
	public static boolean isRemoteIncluded()
	{
		return !useLocalStorage;
	}
	
	private void loadFromDatabase()
	{
		// Clearing first keeps a reload from duplicating entries.
		imageUris.clear();
		SQLiteDatabase db = null;
		Cursor cur = null;
		try
		{
			ImageSelectDatabaseHelper mbhelper = new ImageSelectDatabaseHelper(this, context);
			db = mbhelper.getWritableDatabase();
			if (legacyMode)
			{
				SharedPreferences sp = context.getSharedPreferences("redalertsettings", Context.MODE_PRIVATE);
				// The legacy URI goes through addImage, so it is copied, given a thumbnail and
				// inserted as a table row like any new image.
				String legacyImage = sp.getString("prefBkImageURI", "");
				if (legacyImage.length() > 0)
				{
					addImage(legacyImage);
					Log.d("RAWP:ImageSelectStorage", "Took over background image from old method");
				}
			}
			else
			{
				// Local mode selects rows with islocal = 1; SQLite column names ignore case, so
				// this matches the isLocal column that addImage writes.
				cur = db.query("GreenAlertImages", new String[] { "imageuri" }, 
						isRemoteIncluded() ?  "islocal IS NULL OR islocal = 0" : "islocal = 1", null, null, null, null);
				if (cur.getCount() > 0)
				{
					cur.moveToFirst();
					while(!cur.isAfterLast())
					{
						imageUris.add(cur.getString(cur.getColumnIndexOrThrow("imageuri")));
						cur.moveToNext();
					}
				}
			}
		}
		catch (RuntimeException e)
		{
			// On failure the list may hold only the rows read so far, and the success log below is
			// skipped.
			Log.e("RAWP:ImageSelectStorage", "Fetching Image records out of Database failed: " + e.getMessage());
			return;
		}
		finally
		{
			if (cur != null)
				cur.close();
			if (db != null)
				db.close();
		}
		Log.d("RAWP:ImageSelectStorage", "Loaded " + imageUris.size() + " imageuris");
	}

	
	/**
	 * Removes one imageuri from database
	 * @param imageuri - the imageuri to remove
	 * @param alreadyChecked - the caller already handled the in-memory list
	 */
	private boolean removeUri(String imageuri, boolean alreadyChecked)
	{
		// With alreadyChecked false, a URI absent from the list returns false without touching the
		// database; the orphan sweep passes true because it has already dropped the entry from the
		// list.
		if (!alreadyChecked && !imageUris.contains(imageuri))
			return false;
		
		SQLiteDatabase db = null;
		boolean success = false;
		try
		{
			ImageSelectDatabaseHelper mbhelper = new ImageSelectDatabaseHelper(this, context);
			db = mbhelper.getWritableDatabase();
			success = db.delete("GreenAlertImages", "imageuri = ?", new String[] { imageuri }) > 0;
		}
		catch (RuntimeException e)
		{
			Log.e("RAWP:ImageSelectStorage", "Failed to remove imageuri from database: " + e.getMessage());
		}		
		finally
		{
			if (db != null)
				db.close();
		}
		
		// The file is deleted only when at least one row was deleted; in local mode the stored URI
		// is the path of the copy made by addImage.
		if (success)
		{
			if (!isRemoteIncluded())
			{
				File file = new File(imageuri);
				if (file.delete())
					Log.d("RAWP:ImageSelectStorage", "Removed image from database and deleted file: " + imageuri);
				else
					Log.w("RAWP:ImageSelectStorage", "Removed imageuri from database but failed to delete local file: " + imageuri);
			}
			else
				Log.d("RAWP:ImageSelectStorage", "Removed imageuri from database: " + imageuri);
			
			// Callers passing alreadyChecked true maintain the list themselves and fire the
			// listener once, so neither happens here.
			if (!alreadyChecked)
			{
				imageUris.remove(imageuri);
				if (changeListener != null)
					changeListener.onImagesChanged();
			}
		}
		
		return success;
	}
	
	/**
	 * Set Listener which fires whenever image collection changes
	 */
	public static void setChangeListener(ImageChangeListener listener)
	{
		// instance is dereferenced, so init must have run first or this throws
		// NullPointerException.
		instance.changeListener = listener;
	}
	
	static void setLegacyMode(ImageSelectStorage instance, boolean enable)
	{
		instance.legacyMode = enable;
	}
	
	/**
	 * Decodes in two passes: the first only fills options.outWidth and outHeight, and the second
	 * decodes with a sample size from BitmapUtils.calculateInSampleSize for a 96 by 96 target. A
	 * decode that returns null fails at the size log and is caught, so null is returned, as it is
	 * when the file can't be opened or memory runs out.
	 */
	private Bitmap createThumbnail(String imageuri)
	{
		int desiredSize = 96;
		
		Bitmap thumbnail = null;
		BufferedInputStream bis = null;
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
	
			bis = new BufferedInputStream(new FileInputStream(imageuri));
			BitmapFactory.decodeStream(bis, null, options);
			bis.close();
	
			// A new stream is opened because the bounds pass has already consumed the first one.
			bis = new BufferedInputStream(new FileInputStream(imageuri));
	
			int height = options.outHeight;
			int width = options.outWidth;
			options.inSampleSize = BitmapUtils.calculateInSampleSize(options, desiredSize, desiredSize, true, false);
			options.inJustDecodeBounds = false;
			thumbnail = BitmapFactory.decodeStream(bis, null, options);
			bis.close();
	
			Log.d("RAWP:ImageSelectStorage", "Thumbnail created, Size: (" + thumbnail.getWidth() + "x" + thumbnail.getHeight() + ") from (" + width + "x" + height + ") Uri: " + imageuri);
		}
		catch (Exception e)
		{
			Log.w("RAWP:ImageSelectStorage", "Unable to create Thumbnail - " + imageuri + " - " + e.getMessage());
		}
		catch (OutOfMemoryError e) {
			Log.w("RAWP:ImageSelectStorage", "Not enough memory to create thumbnail - " + e.getMessage());
		}
		finally
		{
			try {
				if (bis != null)
					bis.close();
			}
			catch (IOException e) { }
		}
	
		return thumbnail;
	}
	
	/**
	 * Adds an imageuri to the database together with its thumbnail and to the in-memory list
	 * @param imageuri - the imageuri to add
	 * @return the imageuri which is used in memory from now on or null if already existent in memory or adding failed
	 */
	public String addImage(String imageuri)
	{
		// An entry already in the list yields null and no database work.
		if (imageUris.contains(imageuri))
			return null;
		
		SQLiteDatabase db = null;
		String copyName = null;
		boolean success = false;
		try
		{
			ImageSelectDatabaseHelper mbhelper = new ImageSelectDatabaseHelper(this, context);
			db = mbhelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			if (useLocalStorage)
			{
				// The media-store id comes from the last path segment: a URI ending in "/media/42"
				// gives 42, while a non-numeric or missing segment leaves 0 and skips the
				// media-store thumbnail below.
				long imageid = 0;
				Uri thumbnailuri = Uri.parse(imageuri);
				String lastSegment = thumbnailuri.getLastPathSegment();
				if (lastSegment != null)
				{
					try
					{
						imageid = Long.valueOf(lastSegment);
					}
					catch (NumberFormatException e)
					{
						Log.w("RAWP:ImageSelectStorage", "Failed to load image thumbnail (invalid location/uri)1: " + imageuri);
					}
				}

				// A random long with its minus sign stripped names the copy, e.g. -123 gives
				// img_123.
				String fileName = "img_" + String.valueOf(new Random().nextLong()).replace("-", "");
				String fullName = context.getFilesDir().getAbsolutePath() + "/" + fileName;
				// Recorded before copying so the finally block can delete a partial or unused copy
				// when the add fails.
				copyName = fullName;
				ContentResolver cr = context.getContentResolver();
				BufferedInputStream is = null;
				BufferedOutputStream os = null;
				try
				{
					byte[] buffer = new byte[1024];
					is = new BufferedInputStream(cr.openInputStream(Uri.parse(imageuri)));
					os = new BufferedOutputStream(new FileOutputStream(fullName, false));
					int len = is.read(buffer);
					do
					{
						os.write(buffer, 0, len);
						len = is.read(buffer);
					}
					while (len != -1);
					// Closed here so a failing final flush counts as a failed copy.
					os.close();
					Log.d("RAWP:ImageSelectStorage", "Copied image to local storage: " + fullName + " from: " + imageuri);
				}
				catch (IOException e)
				{
					// Rethrown unchecked so the outer catch logs it and the finally block removes
					// the copy.
					throw new RuntimeException("Failed to copy image to local storage: " + e.getMessage());
				}
				finally
				{
					try {
						if (is != null)
							is.close();
					}
					catch (IOException e) { }
					try {
						if (os != null)
							os.close();
					}
					catch (IOException e) { }
				}

				// isLocal 1 is what loadFromDatabase selects in local mode.
				values.put("isLocal", 1);
				values.put("imageuri", fullName);
				
				Bitmap image = null;
				if (imageid > 0)
				{
					try
					{
						image = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageid, MediaStore.Images.Thumbnails.MICRO_KIND, null);
					}
					catch (SecurityException e)
					{
						// no thumbnail from the media store, one is created below
					}			
				}

				if (image == null) {
					Log.d("RAWP:ImageSelectStorage", "Android is too bitchy to give out thumbnails, trying to create one ourself " + imageuri);
					// The fallback decodes the local copy, not the source URI, so it still works
					// when the media store refuses or the id is 0.
					image = createThumbnail(fullName);
					// A self-made thumbnail larger than 96 px is centre-cropped to at most 96x96. The
					// Math.max calls keep the offset at zero and the Math.min calls keep the whole side
					// when one side is already small.
					if (image != null && (image.getHeight() > 96 || image.getWidth() > 96)) {
						// For example, a 200x120 thumbnail is cut at offset (52, 12) to 96x96, and
						// a 200x60 one at (52, 0) to 96x60.
						image = Bitmap.createBitmap(image, Math.max((image.getWidth() - 96) / 2, 0), Math.max((image.getHeight() - 96) / 2, 0), Math.min(image.getWidth(), 96), Math.min(image.getHeight(), 96));
					}
				}

				// A row is never inserted without a thumbnail; the file copied above is then
				// deleted below.
				if (image == null)
				{
					throw new RuntimeException("Failed to load image thumbnail. ID: " + imageid + " (invalid location/uri): " + imageuri);
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				image.compress(Bitmap.CompressFormat.PNG, 100, out);
				values.put("thumbnail", out.toByteArray());
				// From here the copy's path replaces the argument, so the list, the log and the
				// return value all use it.
				imageuri = fullName;
			}
			else
			{
				values.put("imageuri", imageuri);
				values.put("isLocal", 0);
			}		
			// insertOrThrow raises SQLException, a RuntimeException, which the catch below logs,
			// leaving success false.
			success = db.insertOrThrow("GreenAlertImages", null, values) != -1;
		}
		catch (RuntimeException e)
		{
			Log.e("RAWP:ImageSelectStorage", "Failed to add imageuri to database: " + e.getMessage());
		}
		finally
		{
			if (db != null)
				db.close();
			// A failed add leaves no copy behind in private storage.
			if (!success && copyName != null)
				new File(copyName).delete();
		}
		// The list and listener change only after the row is stored, so a failed add leaves the
		// list as it was.
		if (success)	
		{
			imageUris.add(imageuri);
			Log.d("RAWP:ImageSelectStorage", "Added new imageuri to database: " + imageuri);
			if (changeListener != null)
				changeListener.onImagesChanged();
			else
				Log.w("RAWP:ImageSelectStorage", "No Changelistener");
		}
		
		return success ? imageuri : null;
	}
	
	/**
	 * Returns, whether the image with given imageuri exists
	 * @return exists or doesn't exist
	 */
	public boolean containsImage(String imageuri)
	{
		// Checks only the in-memory list, not the database.
		return imageUris.contains(imageuri);
	}
	
	/**
	 * @return copy of all image uris
	 */
	public final ArrayList<String> getImageUris()
	{
		// Returns a new list, so callers can change it without affecting the stored entries.
		ArrayList<String> retValue = new ArrayList<String>();
		retValue.addAll(imageUris);
		return retValue;
	}
	
	/**
	 * Request Thumbnail 
	 * @param imageuri - imageuri to fetch thumbnail from
	 * @return Thumbnail-Bitmap, if fetching from database failed null is returned
	 */
	public Bitmap getThumbnail(String imageuri)
	{
		Bitmap retValue = null;
		// In local mode the thumbnail comes from the blob stored by addImage; the other branch
		// asks the media store by the numeric last path segment and returns null when that is not
		// a positive number.
		if (isRemoteIncluded())
		{
			Uri thumbnailuri = Uri.parse(imageuri);
			String lastSegment = thumbnailuri.getLastPathSegment();
			long imageid = 0;
			if (lastSegment != null)
			{
				try
				{
					imageid = Long.valueOf(lastSegment);
				}
				catch (NumberFormatException e)
				{
					Log.w("RAWP:ImageSelectStorage", "Failed to load image thumbnail (invalid location/uri): " + imageuri);
				}
			}

			if (imageid > 0)
				retValue = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageid, MediaStore.Images.Thumbnails.MICRO_KIND, null);
		}
		else
		{
			SQLiteDatabase db = null;
			Cursor cur = null;
			try
			{
				ImageSelectDatabaseHelper mbhelper = new ImageSelectDatabaseHelper(this, context);
				db = mbhelper.getReadableDatabase();
				cur = db.query("GreenAlertImages", new String[] { "thumbnail" }, 
						"imageuri = ?", new String[] { imageuri }, null, null, null);
				// Only the first matching row is read; a NULL blob makes thumbnail.length throw,
				// which the catch turns into a null result, and undecodable bytes also give null.
				if (cur != null && cur.getCount() > 0)
				{
					cur.moveToFirst();
					byte[] thumbnail = cur.getBlob(cur.getColumnIndexOrThrow("thumbnail"));
					retValue = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
				}
				else
				{
					Log.e("RAWP:ImageSelectStorage", "Fetching thumbnail out of Database failed, record not found in database");
				}
			}
			catch (RuntimeException e)
			{
				Log.e("RAWP:ImageSelectStorage", "Fetching thumbnail out of Database failed: " + e.getMessage());
			}
			finally
			{
				if (cur != null)
					cur.close();
				if (db != null)
					db.close();
			}
		}
		
		return retValue;
	}

	/**
	 * Tells whether there is more than one image
	 * @return has more than one image
	 */
	public boolean hasMultiple()
	{
		return imageUris.size() > 1;
	}
	
	/**
	 * Tells whether there exists no image
	 * @return is empty
	 */
	public boolean isEmpty()
	{
		return imageUris.isEmpty();
	}
	
	/**
	 * Removes first matching imageuri from memory cache and database
	 * @return success
	 */
	public boolean removeImage(String imageuri) {
		return removeUri(imageuri, false);
	}
	

	/**
	 * Removes all images whose media record or local file no longer exists
	 */
	public void removeOrphanedImages()
	{
		ContentResolver cr = context.getContentResolver();
		boolean removed = false;
		// Entries are dropped through the iterator before removeUri is called with alreadyChecked
		// true, so the Vector is not changed behind the iterator, which would throw
		// ConcurrentModificationException.
		Iterator<String> iterator = imageUris.iterator();
		while (iterator.hasNext())
		{
			if (isRemoteIncluded())
			{
				String uri = iterator.next();
				Cursor mediacr = null;
				try
				{
					mediacr = cr.query(Uri.parse(uri), new String[] { android.provider.MediaStore.Images.Media._ID }, null, null, null);
					// A null cursor or one with no rows counts as orphaned; a query exception
					// leaves the entry in place.
					if (mediacr == null || mediacr.getCount() == 0)
					{
						Log.d("RAWP:ImageSelectStorage", "Found background image which seems to be orphaned, removing from list - " + uri);
						iterator.remove();
						removeUri(uri, true);
						removed = true;
					}
				}
				catch (RuntimeException e)
				{
					Log.e("RAWP:ImageSelectStorage", "Error while orphancheck: " + e.getMessage());
				}
				finally
				{
					if (mediacr != null)
						mediacr.close();
				}
			}
			else
			{
				String fileName = iterator.next();
				File f = new File(fileName);
				// In local mode an entry is orphaned when its copied file is missing; removeUri
				// then deletes the row and logs that the file could not be deleted.
				if (!f.exists())
				{
					Log.d("RAWP:ImageSelectStorage", "Found background image with missing corresponding file, removing from list - " + fileName);
					iterator.remove();
					removeUri(fileName, true);
					removed = true;
				}
			}
		}
		
		// The listener fires once for the whole sweep, and only if something was removed.
		if (removed && changeListener != null)
			changeListener.onImagesChanged();
	}
}
