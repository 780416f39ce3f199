/*
 * Keeps one wallpaper image loaded as a bitmap and draws it onto a canvas, cropped or fitted and
 * optionally panned across a logical screen twice the canvas width. The constructor registers with
 * ImageSelectStorage and the settings preferences, then applies the current settings, which either
 * starts up or shuts down. startUp restores the last image name and cycle time from the state
 * preferences, measures the display and posts a StartTaskRunnable; the helper tasks then work on
 * this controller's fields through the static accessors. destroy releases the bitmap and
 * unregisters.
 */
package app.alert;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.Random;

public class WallpaperController implements ImageChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * One lock shared by every controller; this class only hands it out.
	 */
	private static final Object lock = new Object();
	
	private Bitmap bitmap;

	/**
	 * expectedWidth and expectedHeight are the size images are loaded for; the width is double
	 * displayWidth while scrolling is enabled.
	 */
	private int displayWidth, expectedWidth, expectedHeight;
	
	private Context context;
	private Refreshable listener;
	
	//Wallpaper task
	private WallpaperLoadTask loadTask;
	
	/**
	 * Kept as one instance so handler.removeCallbacks can match what was posted.
	 */
	private final Runnable cycleRunnable = new WallpaperCycleTask(this);
	
	//private variables
	private Handler handler = new Handler();
	
	private SharedPreferences settingsPrefs;
	private SharedPreferences statePrefs;
	
	/**
	 * 0 crops and 1 fits; other values stretch the whole bitmap over the canvas.
	 */
	private int resizeMode = 0;
	private boolean scrollEnabled = true;
	private int cycleDelay;
	private boolean randomCycle;
	private boolean running;
	
	private boolean ready = true;
	private boolean paused = false;
	private Random random = new Random();
	
	private String lastImage;
	private long lastCycleTime;
	
	public WallpaperController(Context context)
	{
		this.context = context;
		
		this.settingsPrefs = context.getSharedPreferences("redalertsettings", Context.MODE_PRIVATE);
		this.statePrefs = context.getSharedPreferences("redalertwallpaperstate", Context.MODE_PRIVATE);

		ImageSelectStorage.init(this.context);
		ImageSelectStorage.setChangeListener(this);
		
		this.settingsPrefs.registerOnSharedPreferenceChangeListener(this);
		// A null key applies every setting once, so a new controller may start up at once.
		onSharedPreferenceChanged(this.settingsPrefs, null);
	}

	/**
	 * Reloads only when a bitmap exists and the new size is larger in either dimension, or when
	 * forced; a smaller size keeps the larger bitmap. Example: expected 2160x2400, new 2400x2400
	 * reloads, new 2000x2400 doesn't. A width of zero or less leaves the stored size alone.
	 */
	private void reloadIfSized(int width, int height, boolean forceReload) {
		boolean doReload = false;
		
		if ((bitmap != null) && (width > 0) && ((expectedWidth < width) || (expectedHeight < height))) {
			Log.d("RedAlertWallpaper:WallpaperManager",
					"(Virtual) Display Size changed. Old size: (" + expectedWidth + "x" + expectedHeight + ")");
			doReload = true;
		} else
			doReload = forceReload && (bitmap != null);
		
		if (width > 0) {
			expectedHeight = height;
			expectedWidth = width;

			Log.d("RedAlertWallpaper:WallpaperManager", "Set expected display size for images (" + expectedWidth + "x"
					+ expectedHeight + ")");
		}
		
		if (doReload)
		{
			Log.d("RedAlertWallpaper:WallpaperManager", "Reloading image");
			
			// cancel(false) doesn't interrupt a running load; the reference then moves to the new
			// task.
			if(loadTask != null)
				loadTask.cancel(false);
			
			loadTask = new WallpaperLoadTask(this, false, false);
			loadTask.execute(new Void[0]);
		}
	}
	
	private void shutDown()
	{
		// Does nothing when already stopped, so every settings change may call it.
		if(!running)
			return;
		
		Log.d("RedAlertWallpaper:WallpaperManager", "Shutting down");
		
		running = false;

		if (bitmap != null)
			bitmap.recycle();
		bitmap = null;
		lastImage = null;
		
		handler.removeCallbacks(cycleRunnable);
		
		if(loadTask != null)
		{
			loadTask.cancel(false);
			loadTask = null;
		}
	}
	
	private void startUp()
	{
		if(running)
			return;
		
		Log.d("RedAlertWallpaper:WallpaperManager", "Starting up");
		running = true;
		
		lastImage = statePrefs.getString("lastWallpaperImage", null);
		
		final long nowMs = System.currentTimeMillis();
        lastCycleTime = statePrefs.getLong("lastWallpaperCycle", nowMs);
        if (lastCycleTime > nowMs) // don't allow setting the time in the future
        	lastCycleTime = nowMs;

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm != null ? wm.getDefaultDisplay() : null;

		// Without a display the old expected size stays, zero on a first start. With scrolling, a
		// 1080x2400 screen gives 2160x2400.
		if (display != null) {
			final Point size = new Point();
			display.getRealSize(size);
			displayWidth = size.x;
			expectedWidth = scrollEnabled ? (size.x * 2) : size.x;
			expectedHeight = size.y;
		}
		
		handler.postDelayed(new StartTaskRunnable(this), 1000);
	}
	
	//accessors for the helper tasks
	static boolean isRunning(WallpaperController controller) {
		return controller.running;
	}
	
	static boolean isReady(WallpaperController controller) {
		return controller.ready;
	}
	
	static boolean isPaused(WallpaperController controller) {
		return controller.paused;
	}
	
	static boolean isRandomCycle(WallpaperController controller) {
		return controller.randomCycle;
	}
	
	static Bitmap getBitmap(WallpaperController controller) {
		return controller.bitmap;
	}
	
	static Runnable getCycleRunnable(WallpaperController controller) {
		return controller.cycleRunnable;
	}
	
	static Context getContext(WallpaperController controller) {
		return controller.context;
	}
	
	static Handler getHandler(WallpaperController controller) {
		return controller.handler;
	}
	
	static SharedPreferences getStatePrefs(WallpaperController controller) {
		return controller.statePrefs;
	}
	
	static long getLastCycleTime(WallpaperController controller) {
		return controller.lastCycleTime;
	}
	
	static Refreshable getListener(WallpaperController controller) {
		return controller.listener;
	}
	
	static int getCycleDelay(WallpaperController controller) {
		return controller.cycleDelay;
	}
	
	static int getResizeMode(WallpaperController controller) {
		return controller.resizeMode;
	}
	
	static Random getRandom(WallpaperController controller) {
		return controller.random;
	}
	
	static int getExpectedHeight(WallpaperController controller) {
		return controller.expectedHeight;
	}
	
	static int getExpectedWidth(WallpaperController controller) {
		return controller.expectedWidth;
	}
	
	static String getLastImage(WallpaperController controller) {
		return controller.lastImage;
	}
	
	static WallpaperLoadTask getLoadTask(WallpaperController controller) {
		return controller.loadTask;
	}
	
	static void setReady(WallpaperController controller, boolean ready) {
		controller.ready = ready;
	}
	
	static void setPaused(WallpaperController controller, boolean paused) {
		controller.paused = paused;
	}
	
	/**
	 * Only swaps the reference; the replaced bitmap isn't recycled here.
	 */
	static void setBitmap(WallpaperController controller, Bitmap bitmap) {
		controller.bitmap = bitmap;
	}
	
	static void setLastCycleTime(WallpaperController controller, long lastCycleTime) {
		controller.lastCycleTime = lastCycleTime;
	}
	
	static void setLastImage(WallpaperController controller, String lastImage) {
		controller.lastImage = lastImage;
	}
	
	static void setLoadTask(WallpaperController controller, WallpaperLoadTask loadTask) {
		controller.loadTask = loadTask;
	}
	
	static Object getLock() {
		return lock;
	}
	
	/**
	 * Passes the logical width without forcing, so only growth triggers a reload.
	 */
	public void setDisplaySize(int width, int height)
	{
		displayWidth = width;
		reloadIfSized(scrollEnabled ? (width * 2) : width, height, false);
	}
	
	/**
	 * Draws nothing until a bitmap is loaded; offsetX is used as a fraction of the scrollable
	 * source width, and offsetCenter replaces it with 0.5.
	 */
	public void drawWallpaper(Canvas canvas, Paint paint, float offsetX, boolean offsetCenter,
			boolean effectsRunning)
	{
		if(bitmap == null)
			return;
		
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		
		// Only fit mode can leave margins, so only it clears to black, and not while
		// effectsRunning is set.
		if ((resizeMode == 1) && !effectsRunning)
		{
			//draw black background on transparency
			canvas.drawColor(Color.BLACK);
		}
		
		Rect bitmapSize = new Rect(0, 0, bitmapWidth, bitmapHeight);
		Rect canvasSize = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
		
		int logicalDisplayWidth = scrollEnabled ? (canvas.getWidth() * 2) : canvas.getWidth();
		
		int cropX = 0;
		int cropY = 0;
		
		switch(resizeMode)
		{
		case 0://CROP
		{
			float bitmapRatio = (float)bitmapWidth / (float)bitmapHeight;
			float displayRatio = (float)logicalDisplayWidth / (float)canvas.getHeight();
			
			// Crop keeps the largest centered source area with the logical screen's ratio.
			// Example: canvas 1080x2400 with scrolling gives ratio 0.9; a 4000x3000 bitmap fails
			// this test (4000/0.9 is about 4444, above 3000) and is cut horizontally to width 2700
			// with cropX (4000-2700)/2 = 650.
			if ((float) bitmapHeight >= ((float)bitmapWidth / displayRatio))
			{
				//vertical cropping
				bitmapSize.bottom = (int) ((float)bitmapWidth / displayRatio);
				cropY = (bitmapHeight - bitmapSize.height()) / 2;
			}
			else if ((float) bitmapWidth >= ((float)bitmapHeight * displayRatio))
			{
				//horizontal cropping
				bitmapSize.right = (int) (bitmapHeight * displayRatio);
				cropX = (bitmapWidth - bitmapSize.width()) / 2;
				
			}
		}
			break;
				
		case 1://FIT
		{
			float bitmapRatio = (float)bitmapWidth / (float)bitmapHeight;
			float displayRatio = (float)logicalDisplayWidth / (float)canvas.getHeight();
			
			// Fit scales the whole bitmap into the logical screen. For a 4000x3000 bitmap (ratio
			// 1.33) on 1080x2400 with scrolling, fitHeight is 2160/1.33 = 1620 and the target
			// rectangle runs from y 390 to 2010.
			if ((float)bitmapHeight <= ((float)bitmapWidth / displayRatio))
			{
				//vertical fitting, centered on the canvas
				int fitHeight = (int) ((float)logicalDisplayWidth / bitmapRatio);
				int offsetY = (canvasSize.height() - fitHeight) / 2;
				canvasSize.bottom = fitHeight;
				canvasSize.offsetTo(0, offsetY);
			}
			else if ((float) bitmapWidth <= ((float)bitmapHeight * displayRatio))
			{
				//horizontal fitting, centered on the canvas if narrower than it
				logicalDisplayWidth = (int) (canvasSize.height() * bitmapRatio);
				// For a relatively taller bitmap the logical width fills the canvas height: a
				// 1000x3000 bitmap gives 800, centered from x 140 to 940, and the scroll step
				// below is then skipped.
				if (logicalDisplayWidth < canvasSize.width())
				{
					int centeredLeft = (canvasSize.width() - logicalDisplayWidth) / 2;
					canvasSize.right = logicalDisplayWidth;
					canvasSize.offsetTo(centeredLeft, 0);
				}
			}
			
		}
			break;
		}

		// Shows only a canvas-width slice of the source and moves it by the offset. Continuing the
		// crop example, scale is 1080/2160 = 0.5, the slice is 1350 wide and cropX runs from 650
		// at offset 0 to 2000 at offset 1, or 1325 when centered.
		if (scrollEnabled && (logicalDisplayWidth > canvasSize.width())) {
			float scale = (float)canvas.getWidth() / (float)logicalDisplayWidth;
			int w = (int)((float)bitmapSize.right * scale);
			cropX += (int)((float)(bitmapSize.right - w) * (offsetCenter ? 0.5f : offsetX));
			bitmapSize.right = w;
		}
		
		// Moves the source rectangle by the crop offsets while keeping its size.
		bitmapSize.offsetTo(cropX + bitmapSize.left, cropY + bitmapSize.top);
		
		canvas.drawBitmap(bitmap, bitmapSize, canvasSize, paint);
	}
	
	public boolean isActive()
	{
		return running && (bitmap != null);
	}
	
	public void destroy()
	{
		shutDown();
		
		// Stopping first, then unregistering, so no later settings change restarts it.
		settingsPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	public void setListener(Refreshable listener)
	{
		this.listener = listener;
	}
	
	//wallpaper change listener
	@Override
	public void onImagesChanged()
	{
		if(!running)
			return;
			
		Log.d("RedAlertWallpaper:WallpaperManager", "onDatabaseChanged()");
		
		// Reloads when images appear while none is shown, or when the shown image left the set;
		// otherwise, with several images, unpauses and restarts cycling after one second.
		boolean reload = ((bitmap == null) && !ImageSelectStorage.getInstance().isEmpty())
				|| ((bitmap != null) && !ImageSelectStorage.getInstance().containsImage(lastImage));
		
		if (reload)
		{
			if(loadTask != null)
				loadTask.cancel(false);
			
			//load new/first image
			loadTask = new WallpaperLoadTask(this, false, false);
			loadTask.execute(new Void[0]);
		}
		else if (ImageSelectStorage.getInstance().hasMultiple())
		{
			//resume cycling
			paused = false;
			
			// Removing first keeps a single cycle step queued.
			handler.removeCallbacks(cycleRunnable);
			handler.postDelayed(cycleRunnable, 1000);
		}
	}

	//preference change listener
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		//is the image enabled?
		boolean enabled = sharedPreferences.getBoolean("prefShowImageNormal", true)
				|| sharedPreferences.getBoolean("prefShowImageDocked", true)
				|| sharedPreferences.getBoolean("prefShowImageSilent", false);
		
		// Enabled unless normal and docked display are both off and silent display is off
		// (defaults true, true, false); instead also needs prefShowImageInstead, default false, so
		// default settings leave the controller shut down.
		boolean instead = sharedPreferences.getBoolean("prefShowImageInstead", false) && enabled;
		
		//cycle delay
		cycleDelay = sharedPreferences.getInt("prefWallpaperCycleDelay", 180);
		randomCycle = sharedPreferences.getBoolean("prefWallpaperRandomCycle", false);
		
		//resize mode
		boolean reload = false;
		// parseInt throws NumberFormatException for a non-numeric string. A reload is forced only
		// on switching into crop with a bitmap loaded: 1 to 0 reloads, 0 to 1 doesn't.
		int newResizeMode = Integer.parseInt(sharedPreferences.getString("prefImageResizeMode", "0"));
		if((resizeMode != newResizeMode) && (newResizeMode == 0) && (bitmap != null))
			reload = true;
		resizeMode = newResizeMode;
		
		// Kept to detect a scroll toggle, which changes the logical width: a 1080-wide display
		// gives 2160 once scrolling is turned on.
		boolean oldScrollEnabled = scrollEnabled;
		scrollEnabled = sharedPreferences.getBoolean("prefImageScroll", true);
		
		if(instead)
		{
			//are we loading?
			startUp();
			
			// startUp does nothing when already running; right after a fresh start no bitmap
			// exists, so these calls only record the size.
			if (oldScrollEnabled != scrollEnabled) {
				reloadIfSized(scrollEnabled ? (displayWidth * 2) : displayWidth, expectedHeight, reload);
			} else if (reload) {
				// Zero size keeps the stored size and forces a reload for the new resize mode.
				reloadIfSized(0, 0, true);
			}
				
		}
		else
		{
			//are we running?
			shutDown();
		}
	}
	
}
