/*
 * Runs a live wallpaper engine that draws a red, yellow or green alert display and lets the alert
 * sources decide the level. Source callbacks pass a requested level through resolveAlertLevel into
 * changeAlertLevel. That method stores the level, switches Always-On-Display, resets the drawables
 * in applyAlertLevel, and then either redraws at once or, while hidden, hands the sound to the
 * invisible sound manager. Frames are posted by scheduleFrame to the Choreographer or a Handler.
 * doFrame advances the animations, plays pending sounds, steps the picture transition queue, draws
 * through onDrawFrame and reposts itself while anything still moves. onSharedPreferenceChanged
 * loads all settings and media players. The redrawNeeded flag and the pending sound flags are set
 * by event handlers and consumed by the next frame.
 */
package com.veldevik.redalertwallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Choreographer;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import app.alert.AlertLevel;
import app.alert.BatteryListener;
import app.alert.TimedAlertListener;
import app.alert.AlertProviderListener;
import app.alert.BackgroundColor;
import app.alert.CountdownDrawable;
import app.alert.GradientTextDrawable;
import app.alert.LightRingDrawable;
import app.alert.PictureAlert;
import app.alert.TemperatureListener;
import app.alert.SignalListener;
import app.alert.AlertSource;
import app.alert.Refreshable;
import app.alert.DoubleTapHandler;
import app.alert.SignalMeterDrawable;
import app.alert.SoundPlayerProvider;
import app.alert.StateListener;
import app.alert.StatusItem;
import app.alert.ThemeIds;
import app.alert.ToggleListener;
import app.alert.VoiceCommandListener;
import app.alert.AlertProvider;
import app.alert.WallpaperController;

import java.util.LinkedList;
import java.util.Vector;

/**
 * Wallpaper engine that draws the alert display and follows the state of all
 * alert sources.
 */
class RedAlertWallpaperEngine extends WallpaperService.Engine implements
		SharedPreferences.OnSharedPreferenceChangeListener, TimedAlertListener,
		BatteryListener, DoubleTapHandler, SoundPlayerProvider, SignalListener,
		VoiceCommandListener, TemperatureListener, StateListener,
		AlertProviderListener, Refreshable, ToggleListener {

	/**
	 * Paint for the alert disc and its black wedges; drawAlertGraphics sets it to the level color
	 * and then to black in every frame, so its color never carries over between frames.
	 */
	private final Paint alertPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Bitmap paint for the wallpaper image; drawFlash changes only its alpha, which fades the
	 * image in during the last second of the image delay.
	 */
	private final Paint flashPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * Set once the countdown has begun flashing in the current cycle, so doFrame restarts the ring
	 * at most once per cycle; cleared when the countdown expires or applyAlertLevel runs.
	 */
	private boolean lightActive = false;
	private final Handler handler = new Handler();
	private final CountdownDrawable countdownDrawable = new CountdownDrawable();
	private final LightRingDrawable ringDrawable;
	private final Context context;
	private final GradientTextDrawable topLabel, bottomLabel;
	private final SharedPreferences prefs;
	/**
	 * Only a default; the constructor replaces it with the level stored under "LastAlert" before
	 * any drawing happens.
	 */
	private AlertLevel alertLevel = AlertLevel.RED;
	/**
	 * Engine start time on the uptime clock; onSharedPreferenceChanged retries failed sound loads
	 * only once more than 10 000 ms have passed since this value.
	 */
	private final long startUptime;
	/**
	 * Used when vsync is off; scheduleFrame posts it to the handler, optionally at a given uptime.
	 */
	private final Runnable frameRunnable = new PostedFrameRunnable(this);

	/**
	 * Used when vsync is on; scheduleFrame posts it to the Choreographer at most once while
	 * framePending is set.
	 */
	private final Choreographer.FrameCallback frameCallback = new ChoreographerFrameCallback(this);

	/**
	 * True from posting a Choreographer callback until it is cleared through setFramePending or
	 * cancelFrame; it keeps scheduleFrame from stacking callbacks.
	 */
	private boolean framePending = false;
	/**
	 * Bounds of the alert disc. onDrawFrame recomputes it on a redraw, animates it during step one
	 * of a picture transition, and at the end of that step replaces the object with the end
	 * rectangle.
	 */
	private Rect alertRect = new Rect();
	/**
	 * Makes the next onDrawFrame measure the canvas, read the status bar height and redo the
	 * layout; onDrawFrame clears it after each frame, so every state change that moves things must
	 * set it again.
	 */
	private boolean redrawNeeded = true;
	private int screenHeight = 0;
	private int screenWidth = 0;
	/**
	 * Uptime at which the red blink next changes phase; drawAlertGraphics adds 600 ms when the
	 * dark phase starts and 500 ms when it ends.
	 */
	private long nextToggleTime = 0;
	/**
	 * True during the 600 ms dark phase of the red blink, in which the sound starts and the disc
	 * is hidden if blinking is on and repeats remain.
	 */
	private boolean flashing = false;
	private MediaPlayer redSound = null, yellowSound = null, greenSound = null,
			blueSound = null, graySound = null;
	private String yellowSoundPath = null, greenSoundPath = null,
			blueSoundPath = null, graySoundPath = null, redSoundPath = null;
	private boolean doubleTap = true, doubleTapDismiss = true,
			dismissOneAtATime = false;
	/**
	 * repeatCount comes from the settings, with -1 meaning repeat forever; repeatsLeft counts down
	 * one per blink or per handed-out player, and -1 stays -1 because only positive values are
	 * decremented.
	 */
	private int repeatsLeft, repeatCount;
	private boolean alertSoundEnabled;
	private boolean blinkEnabled;
	private boolean animateGreen;
	/**
	 * flashPending is raised by doFrame when the countdown flashes and cleared by every drawn
	 * frame; redSoundPending starts the first red blink without waiting for the countdown.
	 */
	private boolean flashPending = false, redSoundPending = false;
	/**
	 * Seconds of green alert before the wallpaper image replaces the alert display; 0 shows the
	 * image at once.
	 */
	private int imageDelaySeconds = 0;
	/**
	 * Uptime from which drawFlash measures the image delay; reset when green starts, when the
	 * green color changes, when the image option changes and on first show after starting hidden.
	 */
	private long alertStartTime = 0;
	/**
	 * Set when green began while the wallpaper was hidden, so onVisibilityChanged restarts the
	 * delay on first show instead of counting time nobody saw.
	 */
	private boolean startedHidden = false;
	private boolean yellowSoundPending = false, greenSoundPending = false;
	private final WallpaperController wallpaperController;
	private final Vibrator vibrator;

	// AOD related variables
	private boolean aodOnYellow = false, aodOnRed = false;
	/**
	 * Whether this engine itself switched Always-On-Display on; it is persisted under
	 * "TurnedOnAOD", and changeAlertLevel turns the setting off again only when this is true.
	 */
	private boolean turnedOnAod;
	private final PowerManager.WakeLock wakeLock;
	/**
	 * vsyncEnabled is the setting; lastVSync is written only through setLastVSync, and any
	 * mismatch makes scheduleFrame cancel pending frames and reset the frame timing before
	 * posting.
	 */
	private boolean vsyncEnabled = true;
	private boolean lastVSync = true;

	/**
	 * Green-alert colors for normal, charging and silenced states; colorMode holds whichever
	 * refreshColors last picked, and its initial GRAY differs from all three defaults, so the
	 * first refresh always applies a scheme.
	 */
	private BackgroundColor normalColor = BackgroundColor.GREEN,
			dockedColor = BackgroundColor.GREEN, silentColor = BackgroundColor.GREEN, colorMode = BackgroundColor.GRAY;
	private boolean showImageNormal;
	private boolean showImageDocked;
	private boolean showImageSilent;
	/**
	 * Image option picked together with colorMode; drawFlash draws the wallpaper image only while
	 * it is true.
	 */
	private boolean lastShowImage;
	/**
	 * True when the last frame showed only the wallpaper image; doFrame stops reposting frames in
	 * that case unless scroll samples are still pending.
	 */
	private boolean pictureDrawn = false;
	private boolean imageScroll = true;
	/**
	 * Horizontal scroll position handed to drawWallpaper; either set directly from the launcher
	 * offset or advanced sample by sample in doFrame.
	 */
	private float currentOffset = 0;
	/**
	 * Built-in red sound choice the current player was loaded for; -1 forces a load the first time
	 * the settings are read.
	 */
	private int lastSoundType = -1;
	private boolean isPreview;
	/**
	 * Limits the retry of failed sound loads to one per engine.
	 */
	private boolean retriedSounds;
	/**
	 * Numeric indicator codes from the settings, decoded in updateIndicators; 0 and unknown codes
	 * mean no meter.
	 */
	private int topIndicator = 0;
	private int bottomIndicator = 0;
	final RedAlert redAlert;

	private boolean showReason;
	private final SignalMeterDrawable topStatus, bottomStatus;
	private final PictureAlert pictureAlert;
	private long lastFrameTime = 0;
	private int statusBarHeight;
	// Transition state between alert mode and picture alert mode
	AlertTransition transitionState = AlertTransition.NONE;
	/**
	 * Start and length of the current transition step; once the length has passed, doFrame pops
	 * the next queued state and starts a fresh 800 ms step.
	 */
	private long transitionStart = 0, transitionDuration = 0;
	/**
	 * States still to come after the current step, in order. PICTUREALERT_CHANGE_SOURCE is passed
	 * through within one frame, so the picture swap takes no step time of its own.
	 */
	Vector<AlertTransition> transitionQueue = new Vector<AlertTransition>();
	private final LinkedList<Object> queuedEvents = new LinkedList<Object>();
	// Pending scroll offset samples used to smooth the image scrolling
	LinkedList<TouchPoint> offsetSamples = new LinkedList<TouchPoint>();
	/**
	 * Only while this is true are launcher offset changes queued as timed samples; otherwise they
	 * are applied immediately.
	 */
	boolean offsetAnimating = false;

	public RedAlertWallpaperEngine(RedAlert alert, Context context) {
		// Engine is an inner class of WallpaperService, so the qualified super call binds this
		// engine to the service instance passed in.
		alert.super();
		this.redAlert = alert;
		this.context = context;
		// Bold font shared by the ring, labels and meters; the second font is handed only to the
		// picture panel.
		Typeface namefont = Typeface.createFromAsset(
				context.getAssets(), "fonts/FederationBold.ttf");
		Typeface otherfont = Typeface.createFromAsset(
				context.getAssets(), "fonts/federation.ttf");
		ringDrawable = new LightRingDrawable(namefont,
				alertLevel, context);
		// Same ring level that applyAlertLevel sets on every level change.
		ringDrawable.setLevel(350);
		topLabel = new GradientTextDrawable(namefont, alertLevel,
				context, true, false);
		bottomLabel = new GradientTextDrawable(namefont, alertLevel,
				context, false, false);
		topStatus = new SignalMeterDrawable(namefont);
		bottomStatus = new SignalMeterDrawable(namefont);
		pictureAlert = new PictureAlert(context, namefont, otherfont, this);

		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		// The same preferences object later registered for change callbacks in onCreate and
		// written by changeAlertLevel.
		prefs = alert.getSharedPreferences("redalertsettings",
				Context.MODE_PRIVATE);
		startUptime = SystemClock.uptimeMillis();
		wallpaperController = new WallpaperController(alert.getBaseContext());
		turnedOnAod = prefs.getBoolean("TurnedOnAOD", false);
		PowerManager powerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		// Full wake lock that also turns the screen on; only acquireWakeLock takes it, always with
		// a 3 s timeout, so no explicit release is needed.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP,
				"RedAlertWallpaper:Main");

		// Restore last alert state from previous launch
		switch (prefs.getInt("LastAlert", 2)) {
		// Codes match those written by changeAlertLevel: 0 is green, 1 is yellow, and 2, the
		// default when nothing is stored, or any other value is red.
		case 0:
			alertLevel = AlertLevel.GREEN;
			break;
		case 1:
			alertLevel = AlertLevel.YELLOW;
			break;
		default:
			alertLevel = AlertLevel.RED;
			break;
		}
	}

	/**
	 * Draws the top and bottom status indicators, or the alert reason in
	 * their place.
	 */
	private void drawIndicators(Canvas c) {
		// Both reason strings are fetched on every call even when meters occupy the slots; they
		// are used only in each chain's last branch.
		String topReason = getReasonText(false, false);
		String bottomReason = getReasonText(false, true);
		// The top slot draws by its meter type. The reason label appears only when the type
		// matches none of the listed types, which updateIndicators arranges by setting NONE in
		// reason mode.
		if (topStatus.getType() == StatusItem.BATTERY) {
			// The second argument is true when the battery level read is not valid.
			topStatus.setValue(
					RedAlert.getBatteryAlertManager(redAlert).getBatteryPercent(),
					!RedAlert.getBatteryAlertManager(redAlert).isValidLevel());
			topStatus.setActive(RedAlert.getBatteryAlertManager(redAlert).isCharging());
			topStatus.setDimmed(RedAlert.getBatteryAlertManager(redAlert).isSuppressedState());
			topStatus.draw(c);
		} else if (topStatus.getType() == StatusItem.SIGNAL
				|| topStatus.getType() == StatusItem.WIFI) {
			topStatus.setValue(RedAlert.getSignalManager(redAlert).getValue(),
					!RedAlert.getSignalManager(redAlert).hasValue());
			topStatus.draw(c);
		} else if (topStatus.getType() == StatusItem.VOICE) {
			topStatus.setValue(RedAlert.getVoiceCommandManager(redAlert).getStatus(),
					false);
			topStatus.setActive(RedAlert.getVoiceCommandManager(redAlert)
					.isListening());
			topStatus.draw(c);
		} else if (topStatus.getType() == StatusItem.TEMPERATURE) {
			topStatus.setValue(RedAlert.getTemperatureManager(redAlert).getLastTemperature(),
					!RedAlert.getTemperatureManager(redAlert).hasTemperature());
			topStatus.setFahrenheit(RedAlert.getTemperatureManager(redAlert).isFahrenheit());
			topStatus.draw(c);
		} else if (topStatus.getType() == StatusItem.ALARM) {
			// A next-alarm time of 0 is passed as the missing-value flag.
			topStatus.setValue(RedAlert.getTimedAlertsManager(redAlert).getNextAlarmTime(),
					RedAlert.getTimedAlertsManager(redAlert).getNextAlarmTime() == 0);
			topStatus.draw(c);
		} else if (topStatus.getType() == StatusItem.CLOCK
				|| topStatus.getType() == StatusItem.DATE) {
			// Clock, date and data usage meters get no values here; they are only given the frame
			// stamp in doFrame, and data usage also gets the monitor passed to setAlert.
			topStatus.draw(c);
		} else if (topStatus.getType() == StatusItem.DATAUSEAGE) {
			topStatus.draw(c);
		} else if (showReason && alertLevel != AlertLevel.GREEN
				&& topReason != null) {
			topLabel.setText(topReason);
			topLabel.draw(c);
		}

		// Same dispatch for the bottom slot, with the bottom reason text as the fallback.
		if (bottomStatus.getType() == StatusItem.BATTERY) {
			bottomStatus.setValue(
					RedAlert.getBatteryAlertManager(redAlert).getBatteryPercent(),
					!RedAlert.getBatteryAlertManager(redAlert).isValidLevel());
			bottomStatus.setActive(RedAlert.getBatteryAlertManager(redAlert).isCharging());
			bottomStatus.setDimmed(RedAlert.getBatteryAlertManager(redAlert).isSuppressedState());
			bottomStatus.draw(c);
		} else if (bottomStatus.getType() == StatusItem.SIGNAL
				|| bottomStatus.getType() == StatusItem.WIFI) {
			bottomStatus.setValue(RedAlert.getSignalManager(redAlert).getValue(),
					!RedAlert.getSignalManager(redAlert).hasValue());
			bottomStatus.draw(c);
		} else if (bottomStatus.getType() == StatusItem.VOICE) {
			bottomStatus.setValue(RedAlert.getVoiceCommandManager(redAlert).getStatus(),
					false);
			bottomStatus.setActive(RedAlert.getVoiceCommandManager(redAlert)
					.isListening());
			bottomStatus.draw(c);
		} else if (bottomStatus.getType() == StatusItem.TEMPERATURE) {
			bottomStatus.setValue(RedAlert.getTemperatureManager(redAlert).getLastTemperature(),
					!RedAlert.getTemperatureManager(redAlert).hasTemperature());
			bottomStatus.setFahrenheit(RedAlert.getTemperatureManager(redAlert).isFahrenheit());
			bottomStatus.draw(c);
		} else if (bottomStatus.getType() == StatusItem.ALARM) {
			bottomStatus.setValue(RedAlert.getTimedAlertsManager(redAlert).getNextAlarmTime(),
					RedAlert.getTimedAlertsManager(redAlert).getNextAlarmTime() == 0);
			bottomStatus.draw(c);
		} else if (bottomStatus.getType() == StatusItem.CLOCK
				|| bottomStatus.getType() == StatusItem.DATE) {
			bottomStatus.draw(c);
		} else if (bottomStatus.getType() == StatusItem.DATAUSEAGE) {
			bottomStatus.draw(c);
		} else if (showReason && alertLevel != AlertLevel.GREEN
				&& bottomReason != null) {
			bottomLabel.setText(bottomReason);
			bottomLabel.draw(c);
		}
	}

	private String getReasonText(boolean dismissing, boolean bottom) {
		// The reason comes from the highest-priority source that findActiveAlert picks;
		// describe(bottom) yields the text for the requested slot.
		AlertProvider src = findActiveAlert();
		if (src == null) {
			// The preview shows sample text so the reason label can be seen. dismissing skips it so
			// dismissal logic sees no active source.
			if (!dismissing && isPreview())
				return "Preview Test Reason";
			return null;
		}
		return src.describe(bottom);
	}

	private BackgroundColor getColorMode() {
		return colorMode;
	}

	/**
	 * Decides which alert level to switch to, given the requested level and
	 * the levels of all alert sources.
	 */
	private AlertLevel resolveAlertLevel(AlertLevel alertLevel, boolean falling) {
		// Rules: a level is never lowered below what any source still reports. From yellow, green
		// is allowed only when every source is green. From red, the level drops only when no
		// source is red, and drops to green only when all sources are green. When falling, green
		// stays green.
		if (this.alertLevel == alertLevel) {
			return this.alertLevel;
		} else if (this.alertLevel == AlertLevel.GREEN) {
			if (!falling)
				return alertLevel;
			else
				return AlertLevel.GREEN;
		} else if (this.alertLevel == AlertLevel.YELLOW) {
			if (alertLevel == AlertLevel.RED) {
				return alertLevel;
			} else if (alertLevel == AlertLevel.GREEN) {
				// From yellow, a request for green is held at yellow while any of the fifteen
				// sources is not green. A request for yellow never gets here because equal levels
				// return first.
				if (!(RedAlert.getTimedAlertsManager(redAlert).getAlertLevel() == AlertLevel.GREEN
						&& RedAlert.getBatteryAlertManager(redAlert).getCurrentLevel() == AlertLevel.GREEN
						&& RedAlert.getMessageManager(redAlert).getAlertLevel() == AlertLevel.GREEN
						&& RedAlert.getCallManager(redAlert).getAlertState() == AlertLevel.GREEN
						&& RedAlert.getGMailAlertManager(redAlert).getAlertLevel() == AlertLevel.GREEN
						&& RedAlert.getSignalManager(redAlert).getAlertLevel() == AlertLevel.GREEN
						&& RedAlert.getTemperatureManager(redAlert).getAlertState() == AlertLevel.GREEN
						&& RedAlert.getLoginAttemptManager(redAlert).getLevel() == AlertLevel.GREEN
						&& RedAlert.getSkypeAlertManager(redAlert).getAlertLevel() == AlertLevel.GREEN
						&& RedAlert.getWhatsappAlertManager(redAlert).getAlertLevel() == AlertLevel.GREEN
						&& RedAlert.getViberAlertManager(redAlert).getAlertLevel() == AlertLevel.GREEN
						&& RedAlert.getKikAlertManager(redAlert).getAlertLevel() == AlertLevel.GREEN
						&& RedAlert.getSnapchatAlertManager(redAlert).getAlertLevel() == AlertLevel.GREEN
						&& RedAlert.getTelegramAlertManager(redAlert).getAlertLevel() == AlertLevel.GREEN
						&& RedAlert.getCatchAllNotificationAlertManager(redAlert).getAlertLevel() == AlertLevel.GREEN)) {
					return AlertLevel.YELLOW;
				}
				return alertLevel;
			}
		} else if (this.alertLevel == AlertLevel.RED) {
			// Example: current RED, request GREEN, no source red but one source yellow. The red
			// test fails, the request is not YELLOW and the all-green test fails, so YELLOW is
			// returned.
			if (!(RedAlert.getTimedAlertsManager(redAlert).getAlertLevel() == AlertLevel.RED
					|| RedAlert.getBatteryAlertManager(redAlert).getCurrentLevel() == AlertLevel.RED
					|| RedAlert.getMessageManager(redAlert).getAlertLevel() == AlertLevel.RED
					|| RedAlert.getCallManager(redAlert).getAlertState() == AlertLevel.RED
					|| RedAlert.getGMailAlertManager(redAlert).getAlertLevel() == AlertLevel.RED
					|| RedAlert.getSignalManager(redAlert).getAlertLevel() == AlertLevel.RED
					|| RedAlert.getTemperatureManager(redAlert).getAlertState() == AlertLevel.RED
					|| RedAlert.getLoginAttemptManager(redAlert).getLevel() == AlertLevel.RED
					|| RedAlert.getSkypeAlertManager(redAlert).getAlertLevel() == AlertLevel.RED
					|| RedAlert.getWhatsappAlertManager(redAlert).getAlertLevel() == AlertLevel.RED
					|| RedAlert.getViberAlertManager(redAlert).getAlertLevel() == AlertLevel.RED
					|| RedAlert.getKikAlertManager(redAlert).getAlertLevel() == AlertLevel.RED
					|| RedAlert.getSnapchatAlertManager(redAlert).getAlertLevel() == AlertLevel.RED
					|| RedAlert.getTelegramAlertManager(redAlert).getAlertLevel() == AlertLevel.RED
					|| RedAlert.getCatchAllNotificationAlertManager(redAlert).getAlertLevel() == AlertLevel.RED)) {
				if (alertLevel == AlertLevel.YELLOW) {
					return alertLevel;
				} else {
					if (RedAlert.getTimedAlertsManager(redAlert).getAlertLevel() == AlertLevel.GREEN
							&& RedAlert.getBatteryAlertManager(redAlert).getCurrentLevel() == AlertLevel.GREEN
							&& RedAlert.getMessageManager(redAlert).getAlertLevel() == AlertLevel.GREEN
							&& RedAlert.getCallManager(redAlert).getAlertState() == AlertLevel.GREEN
							&& RedAlert.getGMailAlertManager(redAlert).getAlertLevel() == AlertLevel.GREEN
							&& RedAlert.getSignalManager(redAlert).getAlertLevel() == AlertLevel.GREEN
							&& RedAlert.getTemperatureManager(redAlert).getAlertState() == AlertLevel.GREEN
							&& RedAlert.getLoginAttemptManager(redAlert).getLevel() == AlertLevel.GREEN
							&& RedAlert.getSkypeAlertManager(redAlert).getAlertLevel() == AlertLevel.GREEN
							&& RedAlert.getWhatsappAlertManager(redAlert).getAlertLevel() == AlertLevel.GREEN
							&& RedAlert.getViberAlertManager(redAlert).getAlertLevel() == AlertLevel.GREEN
							&& RedAlert.getKikAlertManager(redAlert).getAlertLevel() == AlertLevel.GREEN
							&& RedAlert.getSnapchatAlertManager(redAlert).getAlertLevel() == AlertLevel.GREEN
							&& RedAlert.getTelegramAlertManager(redAlert).getAlertLevel() == AlertLevel.GREEN
							&& RedAlert.getCatchAllNotificationAlertManager(redAlert).getAlertLevel() == AlertLevel.GREEN) {
						return alertLevel;
					} else {
						return AlertLevel.YELLOW;
					}
				}
			} else {
				// Any source still red keeps the level red, whatever was requested.
				return AlertLevel.RED;
			}
		}

		// Reached when no branch above returned; it logs and falls back to green.
		Log.e("RedAlertWallpaper:Main", "Logical error on Alert switching: getProperAlert");
		return AlertLevel.GREEN;
	}

	private AlertProvider findActiveAlert() {
		// Two passes over the same fifteen sources in one fixed order: the first source at red
		// wins, otherwise the first at yellow, and null means all are green. This order decides
		// whose reason, image and reset are used.
		if (RedAlert.getTimedAlertsManager(redAlert).getAlertLevel() == AlertLevel.RED)
			return RedAlert.getTimedAlertsManager(redAlert);
		if (RedAlert.getLoginAttemptManager(redAlert).getLevel() == AlertLevel.RED)
			return RedAlert.getLoginAttemptManager(redAlert);
		if (RedAlert.getTemperatureManager(redAlert).getAlertState() == AlertLevel.RED)
			return RedAlert.getTemperatureManager(redAlert);
		if (RedAlert.getMessageManager(redAlert).getAlertLevel() == AlertLevel.RED)
			return RedAlert.getMessageManager(redAlert);
		if (RedAlert.getCallManager(redAlert).getAlertState() == AlertLevel.RED)
			return RedAlert.getCallManager(redAlert);
		if (RedAlert.getWhatsappAlertManager(redAlert).getAlertLevel() == AlertLevel.RED)
			return RedAlert.getWhatsappAlertManager(redAlert);
		if (RedAlert.getViberAlertManager(redAlert).getAlertLevel() == AlertLevel.RED)
			return RedAlert.getViberAlertManager(redAlert);
		if (RedAlert.getSkypeAlertManager(redAlert).getAlertLevel() == AlertLevel.RED)
			return RedAlert.getSkypeAlertManager(redAlert);
		if (RedAlert.getKikAlertManager(redAlert).getAlertLevel() == AlertLevel.RED)
			return RedAlert.getKikAlertManager(redAlert);
		if (RedAlert.getSnapchatAlertManager(redAlert).getAlertLevel() == AlertLevel.RED)
			return RedAlert.getSnapchatAlertManager(redAlert);
		if (RedAlert.getTelegramAlertManager(redAlert).getAlertLevel() == AlertLevel.RED)
			return RedAlert.getTelegramAlertManager(redAlert);
		if (RedAlert.getBatteryAlertManager(redAlert).getCurrentLevel() == AlertLevel.RED)
			return RedAlert.getBatteryAlertManager(redAlert);
		if (RedAlert.getGMailAlertManager(redAlert).getAlertLevel() == AlertLevel.RED)
			return RedAlert.getGMailAlertManager(redAlert);
		if (RedAlert.getSignalManager(redAlert).getAlertLevel() == AlertLevel.RED)
			return RedAlert.getSignalManager(redAlert);
		if (RedAlert.getCatchAllNotificationAlertManager(redAlert).getAlertLevel() == AlertLevel.RED)
			return RedAlert.getCatchAllNotificationAlertManager(redAlert);

		if (RedAlert.getTimedAlertsManager(redAlert).getAlertLevel() == AlertLevel.YELLOW)
			return RedAlert.getTimedAlertsManager(redAlert);
		if (RedAlert.getLoginAttemptManager(redAlert).getLevel() == AlertLevel.YELLOW)
			return RedAlert.getLoginAttemptManager(redAlert);
		if (RedAlert.getTemperatureManager(redAlert).getAlertState() == AlertLevel.YELLOW)
			return RedAlert.getTemperatureManager(redAlert);
		if (RedAlert.getMessageManager(redAlert).getAlertLevel() == AlertLevel.YELLOW)
			return RedAlert.getMessageManager(redAlert);
		if (RedAlert.getCallManager(redAlert).getAlertState() == AlertLevel.YELLOW)
			return RedAlert.getCallManager(redAlert);
		if (RedAlert.getWhatsappAlertManager(redAlert).getAlertLevel() == AlertLevel.YELLOW)
			return RedAlert.getWhatsappAlertManager(redAlert);
		if (RedAlert.getViberAlertManager(redAlert).getAlertLevel() == AlertLevel.YELLOW)
			return RedAlert.getViberAlertManager(redAlert);
		if (RedAlert.getSkypeAlertManager(redAlert).getAlertLevel() == AlertLevel.YELLOW)
			return RedAlert.getSkypeAlertManager(redAlert);
		if (RedAlert.getKikAlertManager(redAlert).getAlertLevel() == AlertLevel.YELLOW)
			return RedAlert.getKikAlertManager(redAlert);
		if (RedAlert.getSnapchatAlertManager(redAlert).getAlertLevel() == AlertLevel.YELLOW)
			return RedAlert.getSnapchatAlertManager(redAlert);
		if (RedAlert.getTelegramAlertManager(redAlert).getAlertLevel() == AlertLevel.YELLOW)
			return RedAlert.getTelegramAlertManager(redAlert);
		if (RedAlert.getBatteryAlertManager(redAlert).getCurrentLevel() == AlertLevel.YELLOW)
			return RedAlert.getBatteryAlertManager(redAlert);
		if (RedAlert.getGMailAlertManager(redAlert).getAlertLevel() == AlertLevel.YELLOW)
			return RedAlert.getGMailAlertManager(redAlert);
		if (RedAlert.getSignalManager(redAlert).getAlertLevel() == AlertLevel.YELLOW)
			return RedAlert.getSignalManager(redAlert);
		if (RedAlert.getCatchAllNotificationAlertManager(redAlert).getAlertLevel() == AlertLevel.YELLOW)
			return RedAlert.getCatchAllNotificationAlertManager(redAlert);

		return null;
	}

	/**
	 * Resets the drawables, timers and indicators for the current alert
	 * level.
	 */
	private void applyAlertLevel() {
		// Every drawable gets the new level first, so the next frame draws in the new colors.
		ringDrawable.setAlertLevel(alertLevel);
		ringDrawable.setLevel(350);
		countdownDrawable.setColor(alertLevel);
		topLabel.setAlertLevel(alertLevel);
		bottomLabel.setAlertLevel(alertLevel);
		pictureAlert.setColor(alertLevel);
		countdownDrawable.setEnabled(true);
		ringDrawable.setActive(true);
		// Start times are cleared to 0, the same reset resetFrameTiming uses, so the animations
		// begin again from the next real frame time.
		countdownDrawable.setStartTime(0);
		ringDrawable.setStartTime(0);
		lightActive = false;
		redrawNeeded = true;
		flashing = false;
		// With a repeat count of 1 the first blink is forced 500 ms from now through
		// redSoundPending. Otherwise the toggle becomes due after 50 ms but still waits for
		// flashPending from the countdown.
		if (alertLevel == AlertLevel.RED) {
			repeatsLeft = repeatCount;
			if (repeatsLeft == 1) {
				redSoundPending = true;
			} else {
				redSoundPending = false;
			}
			if (redSoundPending) {
				nextToggleTime = SystemClock.uptimeMillis() + 500;
			} else {
				nextToggleTime = SystemClock.uptimeMillis() + 50;
			}
		} else {
			// Yellow and green never blink, and a zero count makes canPlayAlertSound depend only
			// on the timed alerts sound setting.
			repeatsLeft = 0;
		}
		if (alertLevel == AlertLevel.GREEN) {
			// Starts the image delay; when hidden, onVisibilityChanged restarts it on first show.
			alertStartTime = SystemClock.uptimeMillis();
			startedHidden = !isVisible();
		}

		// The indicator choice depends on the level and on the reason text, so it is refreshed
		// after the level changes.
		updateIndicators();
	}

	private void updateIndicators() {
		if (topStatus != null && bottomStatus != null) {
			// Voice command support takes both slots regardless of settings and reason mode.
			if (RedAlert.getVoiceCommandManager(redAlert).isSupported()) {
				topStatus.setType(StatusItem.VOICE, alertLevel, true);
				bottomStatus.setType(StatusItem.VOICE, alertLevel, true);
			} else {
				// Reason mode clears the top slot so its reason label shows. The bottom shows a
				// battery or temperature meter only if that source is red or at the current level
				// and either slot is set to it; otherwise it is NONE and the bottom reason shows.
				if (alertLevel != AlertLevel.GREEN && showReason
						&& getReasonText(false, false) != null) {
					if ((RedAlert.getBatteryAlertManager(redAlert).getCurrentLevel() == AlertLevel.RED
							|| RedAlert.getBatteryAlertManager(redAlert).getCurrentLevel() == alertLevel)
							&& (topIndicator == 1 || topIndicator == 2
									|| bottomIndicator == 1 || bottomIndicator == 2)) {
						// Codes 1 and 2 select the battery meter; the third argument is true only
						// when a slot uses code 1.
						bottomStatus.setType(StatusItem.BATTERY,
								alertLevel,
								topIndicator == 1
										|| bottomIndicator == 1);
					} else {
						if (RedAlert.getTemperatureManager(redAlert).getAlertState() == AlertLevel.RED
								|| RedAlert.getTemperatureManager(redAlert).getAlertState() == alertLevel) {
							if (topIndicator == 5 || topIndicator == 6
									|| bottomIndicator == 5
									|| bottomIndicator == 6) {
								bottomStatus.setType(StatusItem.TEMPERATURE,
										alertLevel, topIndicator == 5
												|| bottomIndicator == 5);
							} else {
								bottomStatus.setType(StatusItem.NONE,
										alertLevel, false);
							}
						} else {
							bottomStatus
									.setType(StatusItem.NONE, alertLevel, false);
						}
					}
					bottomStatus.setSecondaryType(StatusItem.NONE);
					topStatus.setType(StatusItem.NONE, alertLevel, false);
				} else {
					// Codes: 1 and 2 battery, 3 and 4 signal or Wi-Fi by current connection, 5 and
					// 6 temperature, 7 alarm, 8 clock, 9 date, 10 data usage. The odd code of each
					// pair passes true as the third argument.
					switch (topIndicator) {
					case 1:
					case 2:
						topStatus.setType(StatusItem.BATTERY, alertLevel,
								topIndicator == 1);
						break;
					case 3:
					case 4:
						topStatus.setType(
								RedAlert.getSignalManager(redAlert).isWifi() ? StatusItem.WIFI
										: StatusItem.SIGNAL, alertLevel,
								topIndicator == 3);
						break;
					case 5:
					case 6:
						topStatus.setType(StatusItem.TEMPERATURE, alertLevel,
								topIndicator == 5);
						break;
					case 7:
						topStatus.setType(StatusItem.ALARM, alertLevel, false);
						break;
					case 8:
						topStatus.setType(StatusItem.CLOCK, alertLevel, false);
						break;
					case 9:
						topStatus.setType(StatusItem.DATE, alertLevel, false);
						break;
					case 10:
						topStatus.setAlert(StatusItem.DATAUSEAGE, alertLevel,
								RedAlert.getDataTransferMonitor(redAlert));
						break;
					default:
						topStatus.setType(StatusItem.NONE, alertLevel, false);
						break;
					}

					switch (bottomIndicator) {
					case 1:
					case 2:
						bottomStatus.setType(StatusItem.BATTERY, alertLevel,
								bottomIndicator == 1);
						break;
					case 3:
					case 4:
						bottomStatus.setType(
								RedAlert.getSignalManager(redAlert).isWifi() ? StatusItem.WIFI
										: StatusItem.SIGNAL, alertLevel,
								bottomIndicator == 3);
						break;
					case 5:
					case 6:
						bottomStatus.setType(StatusItem.TEMPERATURE,
								alertLevel, bottomIndicator == 5);
						break;
					case 7:
						bottomStatus.setType(StatusItem.ALARM, alertLevel,
								false);
						break;
					case 8:
						bottomStatus.setType(StatusItem.CLOCK, alertLevel,
								false);
						break;
					case 9:
						bottomStatus.setType(StatusItem.DATE, alertLevel, false);
						break;
					case 10:
						bottomStatus.setAlert(StatusItem.DATAUSEAGE,
								alertLevel, RedAlert.getDataTransferMonitor(redAlert));
						break;
					default:
						bottomStatus.setType(StatusItem.NONE, alertLevel, false);
						break;
					}

					// Each meter learns the other slot's type; in reason mode the bottom meter
					// gets NONE instead.
					topStatus.setSecondaryType(bottomStatus.getType());
					bottomStatus.setSecondaryType(topStatus.getType());
				}
			}

			// Margins in layoutRect depend on hasIndicators, so any meter forces a relayout on the
			// next frame.
			if (hasIndicators()) {
				redrawNeeded = true;
			}
		}
	}

	private boolean hasIndicators() {
		return bottomStatus.getType() != StatusItem.NONE
				|| topStatus.getType() != StatusItem.NONE;
	}

	private void requestRedraw() {
		// Draws synchronously with frame time 0. Every drawable update in doFrame requires a
		// positive time, so the picture is redrawn without advancing animations, and doFrame then
		// reposts frames if needed.
		doFrame(0);
	}

	/**
	 * Resets the animation start times and finishes pending scroll samples.
	 */
	private void resetFrameTiming() {
		// Used when the frame clock goes backwards or the vsync mode switches; clearing the start
		// times makes the animations restart instead of using times from the old clock.
		countdownDrawable.setStartTime(0);
		bottomLabel.updateProgress(0, false);
		topLabel.updateProgress(0, false);
		pictureAlert.updateTime(0);
		ringDrawable.setStartTime(0);
		lastFrameTime = 0;
		// Pending scroll samples are skipped straight to the last target, so the image does not
		// jump back afterwards.
		if (!offsetSamples.isEmpty()) {
			currentOffset = offsetSamples.getLast().x;
			offsetSamples.clear();
		}
	}

	/**
	 * Whether the red alert sound may be played now.
	 */
	private boolean canPlayAlertSound() {
		// Example: sound enabled with repeatsLeft 2 or -1 allows playback; at 0 only the timed
		// alerts sound setting allows it. A missing player or a muted state always blocks it.
		return redSound != null
				&& !RedAlert.getSilenceEnforcer(redAlert).isMuted()
				&& ((alertSoundEnabled && !(repeatsLeft == 0)) || RedAlert
						.getTimedAlertsManager(redAlert).isSoundEnabled());
	}

	/**
	 * Whether the alert may vibrate.
	 */
	private boolean canVibrate() {
		// Vibration depends only on the timed alerts setting, not on the alert sound setting.
		return vibrator != null && RedAlert.getTimedAlertsManager(redAlert).isVibrateEnabled();
	}

	/**
	 * Draws the wallpaper image during green alert once the image delay has
	 * passed. Returns true if it was drawn.
	 */
	private boolean drawFlash(Canvas c, boolean finalDraw) {
		// Example with a 4 s delay: the plain call draws only after 4 s of green, and the final
		// call also draws between 3 s and 4 s. onDrawFrame returns after a successful plain call,
		// so only that last second fades the image in.
		if (transitionState == AlertTransition.NONE
				&& alertLevel == AlertLevel.GREEN
				&& wallpaperController.isActive() && lastShowImage
				&& (imageDelaySeconds == 0
						|| alertStartTime + imageDelaySeconds * 1000L < SystemClock
								.uptimeMillis() || (alertStartTime
						+ (imageDelaySeconds - 1) * 1000L < SystemClock
							.uptimeMillis() && finalDraw))) {
			if (finalDraw) {
				// d is the fraction of the last delay second already gone; at 3.5 s into a 4 s
				// delay d is 0.5 and the alpha is 127, and outside 0 to 1 the image is fully
				// opaque.
				float d = (SystemClock.uptimeMillis() - (alertStartTime
						+ (imageDelaySeconds - 1) * 1000))
						/ 1000f;
				if (d > 0 && d < 1) {
					flashPaint.setAlpha((int) (d * 0xff));
				} else {
					flashPaint.setAlpha(0xff);
				}
			} else
				flashPaint.setAlpha(0xff);
			// Only the plain call marks an image-only frame; the fading final overlay still counts
			// as an alert frame.
			if (!finalDraw)
				pictureDrawn = true;
			wallpaperController.drawWallpaper(c, flashPaint, currentOffset, isPreview, finalDraw);
			return true;
		}
		return false;
	}

	/**
	 * Shows an image from an alert source next to the alert.
	 */
	private void showImage(Uri uri, AlertSource src, long timestamp,
			int count) {
		// The same source and image only update the pending timing, with no new transition.
		if (pictureAlert.matchesState(src, uri)) {
			pictureAlert.setPendingTime(src, timestamp, count);
			return;
		}

		// screenWidth is 0 until onDrawFrame has measured the canvas, and the split layout cannot
		// be computed before then.
		if (screenWidth == 0)
			return;

		// Same split layout as onDrawFrame. Example: a 1080x2340 portrait screen with no status
		// bar gives a 1080x1170 area; layoutRect fits it to 1080x981 at top 94, so the picture
		// spans y 1075 to 2340.
		boolean useLandscape = screenHeight * 1.1f < screenWidth;
		Rect newRect = new Rect(0, 0, (int) (useLandscape ? screenWidth * 0.5f
				: screenWidth), (int) (useLandscape ? screenHeight
				- statusBarHeight : (screenHeight - statusBarHeight) * 0.5f));
		layoutRect(newRect, statusBarHeight, true, false, true);
		Rect pictureRect = new Rect(useLandscape ? newRect.right : 0,
				useLandscape ? statusBarHeight : newRect.bottom, screenWidth,
				screenHeight);
		transitionQueue.clear();

		// Turn a running transition back towards the alert
		switch (transitionState) {
		case ALERT_TO_PICTUREALERT_S2:
			transitionState = AlertTransition.PICTUREALERT_TO_ALERT_S2;
			break;
		case PICTUREALERT_CHANGE_SOURCE:
			transitionState = AlertTransition.NONE;
			break;
		case PICTUREALERT:
			// A steady picture first fades out over 800 ms; setActive then queues the swap and the
			// fade back in.
			transitionState = AlertTransition.PICTUREALERT_TO_ALERT_S2;
			transitionStart = SystemClock.uptimeMillis();
			transitionDuration = 800;
			break;
		default:
			break;
		}

		// Only when prepare returns true does setActive(true) start or requeue the transition.
		if (pictureAlert.prepare(src, uri, pictureRect, timestamp, count))
			setActive(true);

		redrawNeeded = true;
	}

	/**
	 * Briefly keeps the screen on after Always-On-Display was turned on for
	 * an alert.
	 */
	private void acquireWakeLock() {
		// A held lock is not renewed, so repeated level changes within 3 s keep the first timeout.
		if (!wakeLock.isHeld()) {
			// The wake lock is taken only when the display is not on. It times out after 3 s.
			if (((WindowManager) redAlert
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getState() != Display.STATE_ON) {
				Log.d("RedAlertWallpaper:Main", "Getting wakelock due to alarm and AOD display");
				wakeLock.acquire(3000);
			}
		}
	}

	static void setFramePending(RedAlertWallpaperEngine engine, boolean framePending) {
		// Static access to the private flag; scheduleFrame posts a Choreographer callback only
		// while it is false, so whoever handles the callback has to clear it.
		engine.framePending = framePending;
	}

	static void setLastVSync(RedAlertWallpaperEngine engine, boolean lastVSync) {
		// Static access to the private field; scheduleFrame compares it with vsyncEnabled to
		// detect a mode switch.
		engine.lastVSync = lastVSync;
	}

	private void layoutRect(Rect rect, int slop, boolean force, boolean extra,
			boolean thin) {
		// force fits rect to a 1.1 width-to-height ratio, centers it, reserves label margins
		// unless thin and shifts it by slop; extra lays out the ring, labels and meters around
		// rect. force off, extra on and thin off does nothing.
		if (force || !extra || thin) {
			boolean landscape = false;
			int margin = 0;
			if (force) {
				int oldHeight = rect.height();
				int oldWidth = rect.width();
				// Example: a 2000x1000 landscape rect gets width 1100, shifted right by 450 to
				// stay centered; a 1000x2000 portrait rect gets height 909, shifted down by 545.
				landscape = rect.height() * 1.1f < rect.width();
				if (landscape) {
					rect.right = (int) (rect.height() * 1.1f);
					rect.offset((oldWidth - rect.width()) / 2, 0);
				} else {
					rect.bottom = (int) ((rect.width() / 1.1f));
					rect.offset(0, (oldHeight - rect.height()) / 2);
				}
				// Leave room above and below for the reason text or indicators
				if (!thin && (showReason || hasIndicators())) {
					// The margin is 6% of the fitted height. Example: height 1000 gives margin 60;
					// 1060 exceeds the old 1000, so overflow is 70 and the rect is inset by 77
					// horizontally and 70 vertically.
					margin = (int) (rect.height() / 100.0f * 6.0f);
					if ((rect.height() + margin) > oldHeight) {
						int overflow = (int) ((rect.height() + margin) * 1.01f
								- oldHeight);
						rect.inset(
								(int) (overflow * 1.1f),
								overflow);
					}
				}
				// Landscape drops by the whole status bar height and portrait by half of it.
				if (landscape)
					rect.offset(0, slop);
				else
					rect.offset(0, slop / 2);
			}

			if (extra) {
				ringDrawable.setLayout(rect.width() / 1.59f, rect);
				// Labels and meters get bands of the margin's height above and below rect, inset
				// by 10% of its width on each side; when force is off the margin stays 0.
				if (showReason) {
					topLabel.setBounds(new Rect((int) (rect.left + rect.width()
							* .1f), rect.top - margin,
							(int) (rect.right - rect.width() * .1f), rect.top));
					bottomLabel.setBounds(new Rect(
							(int) (rect.left + rect.width() * .1f), rect.bottom,
							(int) (rect.right - rect.width() * .1f),
							rect.bottom + margin));
				}
				if (hasIndicators()) {
					topStatus.setBounds(new Rect((int) (rect.left + rect.width()
							* .1f), rect.top - margin,
							(int) (rect.right - rect.width() * .1f), rect.top));
					bottomStatus.setBounds(new Rect(
							(int) (rect.left + rect.width() * .1f), rect.bottom,
							(int) (rect.right - rect.width() * .1f),
							rect.bottom + margin));
				}
			}
		}

	}

	private void clearPicture() {
		// The picture panel is told to clear before the switch, so a later apply or change-source
		// step shows the empty state.
		pictureAlert.prepare(AlertSource.CLEAR, null, null, 0, 0);
		transitionQueue.clear();
		switch (transitionState) {
		case NONE:
			// With no transition running the clear is applied at once.
			pictureAlert.apply();
			break;
		case ALERT_TO_PICTUREALERT_S1:
			// No break: after flipping direction, the PICTUREALERT_TO_ALERT_S1 case below also
			// runs, applying the clear and queuing the return to NONE.
			transitionState = AlertTransition.PICTUREALERT_TO_ALERT_S1;
		case PICTUREALERT_TO_ALERT_S1:
			pictureAlert.apply();
			transitionQueue.add(AlertTransition.NONE);
			break;
		case ALERT_TO_PICTUREALERT_S2:
			// No break: after flipping to the fade-out, the case below queues the swap, the move
			// back and NONE.
			transitionState = AlertTransition.PICTUREALERT_TO_ALERT_S2;
		case PICTUREALERT_TO_ALERT_S2:
			transitionQueue.add(AlertTransition.PICTUREALERT_CHANGE_SOURCE);
			transitionQueue.add(AlertTransition.PICTUREALERT_TO_ALERT_S1);
			transitionQueue.add(AlertTransition.NONE);
			break;
		case PICTUREALERT_CHANGE_SOURCE:
			transitionState = AlertTransition.NONE;
			break;
		case PICTUREALERT:
			// A steady picture fades out now; the swap, the 800 ms move back and the final NONE
			// follow from the queue.
			transitionState = AlertTransition.PICTUREALERT_TO_ALERT_S2;
			transitionStart = SystemClock.uptimeMillis();
			transitionDuration = 800;
			transitionQueue.add(AlertTransition.PICTUREALERT_CHANGE_SOURCE);
			transitionQueue.add(AlertTransition.PICTUREALERT_TO_ALERT_S1);
			transitionQueue.add(AlertTransition.NONE);
			break;
		default:
			break;
		}
		redrawNeeded = true;
	}

	/**
	 * Switches to a new alert level, updates Always-On-Display, stores the
	 * level and, while hidden, lets the light manager play the level's sound.
	 */
	private void changeAlertLevel(AlertLevel newLevel) {
		if (alertLevel == newLevel) {
			return;
		} else if (alertLevel == AlertLevel.RED
				|| (alertLevel == AlertLevel.YELLOW && newLevel == AlertLevel.GREEN)) {
			// Leaving red, or dropping from yellow to green, stops any sound the invisible sound
			// manager is still playing for the old level.
			RedAlert.getInvisibleSoundManager(redAlert).cancelSound();
		}

		// AOD transitions & WakeLock
		boolean aodEnabled = (alertLevel == AlertLevel.RED && aodOnRed)
				|| (alertLevel == AlertLevel.YELLOW && aodOnYellow);
		boolean newAodEnabled = (newLevel == AlertLevel.RED && aodOnRed)
				|| (newLevel == AlertLevel.YELLOW && aodOnYellow);
		// Always-On-Display is turned off only when the old level wanted it, the new level does
		// not, and this engine was the one that turned it on.
		if (aodEnabled && !newAodEnabled && turnedOnAod) {
			RedAlertUtils.setDozeAlwaysOn(false, context.getContentResolver());
			turnedOnAod = false;
		} else if (newAodEnabled && !RedAlertUtils.isDozeAlwaysOnEnabled(context.getContentResolver())) {
			// The assignment records whether switching the setting on worked, and the wake lock is
			// taken only then.
			if (turnedOnAod = RedAlertUtils.setDozeAlwaysOn(true, context.getContentResolver())) {
				acquireWakeLock();
				Log.d("RedAlertWallpaper:Main", "Turned on Always-On-Display due to alert level");
			}
		}
		if (RedAlert.getOverlayConnector(redAlert) != null)
			RedAlert.getOverlayConnector(redAlert).setAlertLevel(newLevel);
		alertLevel = newLevel;
		// One-shot sound requests, consumed by the next doFrame or by getPlayer.
		yellowSoundPending = newLevel == AlertLevel.YELLOW;
		greenSoundPending = newLevel == AlertLevel.GREEN;
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean("TurnedOnAOD", turnedOnAod);
		// Codes read back by the constructor on the next launch.
		switch (alertLevel) {
		case GREEN:
			editor.putInt("LastAlert", 0);
			break;
		case YELLOW:
			editor.putInt("LastAlert", 1);
			break;
		case RED:
			editor.putInt("LastAlert", 2);
			break;
		}
		// This write fires onSharedPreferenceChanged with the "LastAlert" key, which is where the
		// one-time sound retry gets its chance to run.
		editor.commit();

		// alertLevel must already hold the new value here, because applyAlertLevel reads it and
		// sets repeatsLeft for the red sound checks below.
		applyAlertLevel();
		if (isVisible()) {
			// While visible the frame plays the pending sounds; otherwise the invisible sound
			// manager is asked to play them.
			requestRedraw();
		} else if (alertLevel == AlertLevel.RED && !(repeatsLeft == 0)
				&& canPlayAlertSound()) {
			// An endless repeat count of -1 is scheduled as 10 plays.
			RedAlert.getInvisibleSoundManager(redAlert).scheduleSound(AlertLevel.RED,
					(repeatCount == -1) ? 10 : repeatsLeft);
		} else if (alertLevel == AlertLevel.YELLOW
				&& yellowSoundPending
				&& !RedAlert.getSilenceEnforcer(redAlert).isMuted()
				&& yellowSound != null) {
			RedAlert.getInvisibleSoundManager(redAlert).scheduleSound(AlertLevel.YELLOW, 1);
		} else if (alertLevel == AlertLevel.GREEN && greenSoundPending
				&& !RedAlert.getSilenceEnforcer(redAlert).isMuted()) {
			if ((colorMode == BackgroundColor.BLUE && blueSound != null)
					|| (colorMode == BackgroundColor.GREEN && greenSound != null)
					|| (colorMode == BackgroundColor.GRAY && graySound != null))
				RedAlert.getInvisibleSoundManager(redAlert).scheduleSound(AlertLevel.GREEN, 1);
		}
	}

	/**
	 * Select color depending on mode
	 * or in app state
	 */
	private void refreshColors(boolean settingsReloaded) {
		BackgroundColor colorSelect;
		boolean showImageNewSelect;
		// Silenced takes priority over charging, which takes priority over normal.
		if (RedAlert.getSilenceEnforcer(redAlert).isSilenced()) {
			// Check silent mode
			colorSelect = silentColor;
			showImageNewSelect = showImageSilent;
		} else if (RedAlert.getBatteryAlertManager(redAlert).isPluggedIn()) {
			// Check if docked
			colorSelect = dockedColor;
			showImageNewSelect = showImageDocked;
		} else {
			// Normal mode
			colorSelect = normalColor;
			showImageNewSelect = showImageNormal;
		}

		// Did the show image setting change?
		boolean showImageChanged = showImageNewSelect != lastShowImage;

		// Update the option
		lastShowImage = showImageNewSelect;

		// Did the alert setting change?
		if ((colorMode != colorSelect) || settingsReloaded) {
			colorMode = colorSelect;

			countdownDrawable.setScheme(colorMode);
			ringDrawable.setBackgroundColor(colorMode);
			bottomStatus.setColorScheme(colorMode);
			topStatus.setColorScheme(colorMode);
			pictureAlert.setTheme(colorMode);

			if ((alertLevel == AlertLevel.GREEN) && !settingsReloaded) {
				// A state change during green restarts the green sound and the image delay, as if
				// green had just begun.
				greenSoundPending = true;
				alertStartTime = SystemClock.uptimeMillis();
				startedHidden = !isVisible();

				redrawNeeded = true;
				if (isVisible()) {
					requestRedraw();
				} else if (greenSoundPending
						&& !RedAlert.getSilenceEnforcer(redAlert).isMuted()) {
					if ((colorMode == BackgroundColor.BLUE && blueSound != null)
							|| (colorMode == BackgroundColor.GREEN && greenSound != null)
							|| (colorMode == BackgroundColor.GRAY && graySound != null))
						RedAlert.getInvisibleSoundManager(redAlert).scheduleSound(AlertLevel.GREEN, 1);
				}
			}
		} else {
			// Same color: redraw if the show image option changed while the
			// wallpaper image is active
			if (wallpaperController.isActive() && showImageChanged) {
				// Restarting alertStartTime makes a newly enabled image wait the full delay again.
				redrawNeeded = true;
				alertStartTime = SystemClock.uptimeMillis();
				if (isVisible()) {
					requestRedraw();
				}
			}
		}
	}

	private void updatePicture() {
		ImageEntry pic = null;
		// The picture follows the top-priority active source; with none, or one without an image
		// entry, the panel is cleared unless it is already clear.
		AlertProvider src = findActiveAlert();
		if (src != null)
			pic = src.getSettings();
		if (pic == null) {
			if (!pictureAlert.matchesState(AlertSource.CLEAR, null))
				clearPicture();
		} else {
			showImage(pic.uri, pic.source, pic.timestamp, pic.count);
		}
	}

	private void resetAlerts() {
		// All fifteen sources are reset; updatePicture then syncs the picture panel with whatever
		// source is still active.
		RedAlert.getTimedAlertsManager(redAlert).reset();
		RedAlert.getBatteryAlertManager(redAlert).reset();
		RedAlert.getMessageManager(redAlert).reset();
		RedAlert.getCallManager(redAlert).reset();
		RedAlert.getGMailAlertManager(redAlert).reset();
		RedAlert.getSignalManager(redAlert).reset();
		RedAlert.getTemperatureManager(redAlert).reset();
		RedAlert.getLoginAttemptManager(redAlert).reset();
		RedAlert.getSkypeAlertManager(redAlert).reset();
		RedAlert.getViberAlertManager(redAlert).reset();
		RedAlert.getWhatsappAlertManager(redAlert).reset();
		RedAlert.getKikAlertManager(redAlert).reset();
		RedAlert.getSnapchatAlertManager(redAlert).reset();
		RedAlert.getTelegramAlertManager(redAlert).reset();
		RedAlert.getCatchAllNotificationAlertManager(redAlert).reset();
		updatePicture();
	}

	private void drawAlertGraphics(Canvas c) {
		int color;
		switch (alertLevel) {
		case RED:
			color = Color.argb(0xff, 0x80, 0x00, 0x00);
			break;
		case YELLOW:
			color = Color.argb(0xff, 0xc8, 0xc8, 0x00);
			break;
		case GREEN:
			// Green takes its color from the current color mode.
			switch (getColorMode()) {
			case GREEN:
				color = RedAlert.COLOR_GREEN;
				break;
			case BLUE:
				color = RedAlert.COLOR_BLUE;
				break;
			case GRAY:
				color = RedAlert.COLOR_GREY;
				break;
			default:
				color = 0;
				break;
			}
			break;
		default:
			color = 0;
		}
		alertPaint.setColor(color);

		// Whether the light is shown in this frame
		boolean flash = false;
		// Red blink cycle: when the toggle is due and a flash or first blink is requested, a 600
		// ms dark phase starts with sound and vibration; once it ends the disc shows for at least
		// 500 ms and one repeat is used up.
		if (alertLevel == AlertLevel.RED) {
			if (!flashing
					&& nextToggleTime < SystemClock.uptimeMillis()
					&& (flashPending || redSoundPending)) {
				redSoundPending = false;
				flashing = true;
				nextToggleTime = SystemClock.uptimeMillis() + 600;
				if (canPlayAlertSound()) {
					try {
						// A sound that is still playing is rewound instead of started, so quick
						// repeats do not overlap; playback errors are only logged.
						if (redSound.isPlaying())
							redSound.seekTo(0);
						else
							redSound.start();
					} catch (Exception e) {
						Log.e("RedAlertWallpaper:Main", "Playback Exception! - " + e.getMessage());
					}
				}
				if (canVibrate())
					vibrator.vibrate(600);
			} else if (!flashing) {
				flash = true;
			} else if (nextToggleTime < SystemClock.uptimeMillis()) {
				flashing = false;
				nextToggleTime = SystemClock.uptimeMillis() + 500;
				repeatsLeft = (repeatsLeft > 0) ? repeatsLeft - 1 : repeatsLeft;
				flash = true;
			}
		} else {
			flash = true;
		}
		flashPending = false;
		// The disc stays visible during the dark phase when blinking is off or no repeats remain.
		if (flash || !blinkEnabled || repeatsLeft == 0) {
			// A filled circle over the whole rect, then four black triangles cut in from the left
			// and right edges to the bar height around the center.
			c.drawArc(new RectF(alertRect), 0, 360, true, alertPaint);
			alertPaint.setColor(Color.BLACK);
			Path p = new Path();
			p.moveTo(alertRect.left, alertRect.top + alertRect.height() * 0.1f);
			p.lineTo(alertRect.centerX() - (alertRect.width() * 0.2f),
					alertRect.centerY() - ringDrawable.getBarHeight() / 2);
			p.lineTo(alertRect.left, alertRect.centerY() - ringDrawable.getBarHeight() / 2);
			c.drawPath(p, alertPaint);
			p.rewind();
			p.moveTo(alertRect.left, alertRect.bottom - alertRect.height()
					* 0.1f);
			p.lineTo(alertRect.centerX() - (alertRect.width() * 0.2f),
					alertRect.centerY() + ringDrawable.getBarHeight() / 2);
			p.lineTo(alertRect.left, alertRect.centerY() + ringDrawable.getBarHeight() / 2);
			c.drawPath(p, alertPaint);
			p.rewind();
			p.moveTo(alertRect.right, alertRect.top + alertRect.height() * 0.1f);
			p.lineTo(alertRect.centerX() + (alertRect.width() * 0.2f),
					alertRect.centerY() - ringDrawable.getBarHeight() / 2);
			p.lineTo(alertRect.right,
					alertRect.centerY() - ringDrawable.getBarHeight() / 2);
			c.drawPath(p, alertPaint);
			p.rewind();
			p.moveTo(alertRect.right, alertRect.bottom - alertRect.height()
					* 0.1f);
			p.lineTo(alertRect.centerX() + (alertRect.width() * 0.2f),
					alertRect.centerY() + ringDrawable.getBarHeight() / 2);
			p.lineTo(alertRect.right,
					alertRect.centerY() + ringDrawable.getBarHeight() / 2);
			c.drawPath(p, alertPaint);
		}
		// The countdown is drawn twice, above and below the ring's bar, inset 27.5% of the width
		// on each side with a gap of 8% of the height; the lower copy is reversed.
		countdownDrawable.setBounds(
				(int) (alertRect.left + alertRect.width() * .275f),
				alertRect.top,
				(int) (alertRect.right - alertRect.width() * .275f),
				(int) (alertRect.centerY() - ringDrawable.getBarHeight() / 2 - alertRect
						.height() * .08f));
		countdownDrawable.setReverse(false);
		countdownDrawable.draw(c);
		countdownDrawable.setBounds(
				(int) (alertRect.left + alertRect.width() * .275f),
				(int) (alertRect.centerY() + ringDrawable.getBarHeight() / 2 + alertRect
						.height() * .08f),
				(int) (alertRect.right - alertRect.width() * .275f),
				(alertRect.bottom));
		countdownDrawable.setReverse(true);
		countdownDrawable.draw(c);
		ringDrawable.draw(c);
	}

	/**
	 * Draws one frame of the wallpaper.
	 */
	protected void onDrawFrame(Canvas c) {
		// An image-only frame skips all alert drawing.
		if (drawFlash(c, false)) {
			return;
		}

		pictureDrawn = false;

		// Redraw if size changed
		if (!redrawNeeded
				&& (screenHeight != c.getHeight() || screenWidth != c.getWidth())) {
			Log.d("RedAlertWallpaper:Main", "Canvas size changed without notice, forcing redraw");
			redrawNeeded = true;
		}

		// Compute new layout variables
		if (redrawNeeded) {
			screenHeight = c.getHeight();
			screenWidth = c.getWidth();
			// The platform's status bar height dimension; if it is not found, the previous value
			// stays.
			int statusBarID = redAlert.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (statusBarID > 0)
				statusBarHeight = redAlert.getResources().getDimensionPixelSize(statusBarID);
		}

		// Detect orientation
		boolean useLandscape = screenHeight * 1.1f < screenWidth;

		// Picture Animation Transition step 1

		if (transitionState == AlertTransition.ALERT_TO_PICTUREALERT_S1
				|| transitionState == AlertTransition.PICTUREALERT_TO_ALERT_S1) {
			// Step one moves the disc between the full-screen and the split layout, toward full
			// screen when returning to the alert.
			boolean toAlert = transitionState == AlertTransition.PICTUREALERT_TO_ALERT_S1;
			long now = SystemClock.uptimeMillis();

			// Layout next to the picture
			Rect pictureLayoutRect = new Rect(0, 0, (int) (useLandscape ? screenWidth * 0.5f
					: screenWidth), (int) (useLandscape ? c.getHeight() - statusBarHeight
					: (c.getHeight() - statusBarHeight) * 0.5f));
			layoutRect(pictureLayoutRect, statusBarHeight, true, false, true);

			// Full screen layout
			Rect fullRect = new Rect(0, 0, screenWidth, c.getHeight()
					- statusBarHeight);
			layoutRect(fullRect, statusBarHeight, true, false, false);

			// Assign animation
			Rect startRect = toAlert ? pictureLayoutRect : fullRect;
			Rect endRect = toAlert ? fullRect : pictureLayoutRect;

			if (now - transitionStart >= transitionDuration) {
				alertRect = endRect;
			} else { // Animate the rectangle position
				// Linear move: a top going from 100 to 300, a quarter of the way through, becomes
				// 150.
				float animDelta = (float) (now - transitionStart)
						/ (float) transitionDuration;

				alertRect.top = (int) (startRect.top + (endRect.top - startRect.top)
						* animDelta);
				alertRect.bottom = (int) (startRect.bottom + (endRect.bottom - startRect.bottom)
						* animDelta);
				alertRect.left = (int) (startRect.left + (endRect.left - startRect.left)
						* animDelta);
				alertRect.right = (int) (startRect.right + (endRect.right - startRect.right)
						* animDelta);
			}
			// Only the ring and any labels or meters are laid out around the moving rect; margins
			// stay 0 because force is off.
			layoutRect(alertRect, statusBarHeight, false, true, true);
		}

		if (redrawNeeded) {
			switch (transitionState) {
			case NONE:
				// Without a picture the disc uses the whole screen below the status bar with label
				// margins.
				alertRect.set(0, 0, screenWidth, c.getHeight() - statusBarHeight);
				layoutRect(alertRect, statusBarHeight, true, true, false);
				break;
			case ALERT_TO_PICTUREALERT_S2:
			case PICTUREALERT:
			case PICTUREALERT_TO_ALERT_S2:
				alertRect.set(0, 0, (int) (useLandscape ? screenWidth * 0.5f
						: screenWidth), (int) (useLandscape ? screenHeight
						- statusBarHeight : (screenHeight - statusBarHeight) * 0.5f));
				layoutRect(alertRect, statusBarHeight, true, true, true);
				// The picture fills the space right of the disc in landscape, or below it in
				// portrait.
				pictureAlert.setBounds(new Rect(useLandscape ? alertRect.right : 0,
						useLandscape ? statusBarHeight : alertRect.bottom,
						screenWidth, screenHeight));
				break;
			default:
				break;
			}
		}

		// Animate Transition step 2

		if (transitionState == AlertTransition.ALERT_TO_PICTUREALERT_S2
				|| transitionState == AlertTransition.PICTUREALERT_TO_ALERT_S2) {
			boolean toAlert = transitionState == AlertTransition.PICTUREALERT_TO_ALERT_S2;
			long now = SystemClock.uptimeMillis();
			float levelToSet = 1.0f;

			if (now - transitionStart >= transitionDuration) {
				levelToSet = toAlert ? 0.0f : 1.0f;
			} else {
				float animDelta = (float) (now - transitionStart)
						/ (float) transitionDuration;
				levelToSet = toAlert ? 1.0f - animDelta : animDelta;
			}
			pictureAlert.setFadeLevel(levelToSet);
		}

		// Drawing order matters: background, disc, picture panel, meters or reasons only when no
		// transition runs, and finally the fading image.
		c.drawColor(Color.BLACK);
		drawAlertGraphics(c);

		if (transitionState == AlertTransition.PICTUREALERT
				|| transitionState == AlertTransition.ALERT_TO_PICTUREALERT_S2
				|| transitionState == AlertTransition.PICTUREALERT_TO_ALERT_S2) {
			pictureAlert.draw(c);
		}

		if (transitionState == AlertTransition.NONE)
			drawIndicators(c);

		// Draw the wallpaper image fading in over the alert.
		drawFlash(c, true);

		// No need to draw this frame again unless further requested.
		redrawNeeded = false;
	}

	public void postRedraw() {
		scheduleFrame(0);
	}

	public void scheduleFrame(long atTime) {
		// A vsync setting change drops frames queued by the old mechanism and restarts the
		// animation timing.
		if (lastVSync != vsyncEnabled) {
			cancelFrame();
			resetFrameTiming();
		}

		if (vsyncEnabled) {
			// The Choreographer ignores atTime and calls back on the next vsync.
			if (!framePending) {
				framePending = true;
				Choreographer.getInstance().postFrameCallback(frameCallback);
			}
		} else {
			// Replacing any queued runnable keeps at most one handler frame pending.
			handler.removeCallbacks(frameRunnable);
			if (atTime != 0)
				handler.postAtTime(frameRunnable, atTime);
			else
				handler.post(frameRunnable);
		}
	}

	public void cancelFrame() {
		// Both mechanisms are cleared, whichever one is active.
		Choreographer.getInstance().removeFrameCallback(frameCallback);
		framePending = false;
		handler.removeCallbacks(frameRunnable);
	}

	/**
	 * Alert source listeners
	 */
	@Override
	public void onAlertLevelChanged(AlertLevel newLevel) {
		// The single-argument form never treats the request as falling.
		changeAlertLevel(resolveAlertLevel(newLevel, false));
		updatePicture();
	}

	@Override
	public void onAlertColor(AlertLevel alertLevel, boolean falling) {
		changeAlertLevel(resolveAlertLevel(alertLevel, falling));
		// The level and the active source decide reason mode and meters, so indicators are
		// refreshed as well.
		updateIndicators();
		updatePicture();
	}

	@Override
	public void onUpdate() {
		// A redraw is needed only when green shows the wallpaper image; other states redraw on
		// their own frame loop.
		redrawNeeded = true;
		if (alertLevel == AlertLevel.GREEN && pictureDrawn) {
			if (isVisible()) {
				requestRedraw();
			} else if (wallpaperController.isActive() && lastShowImage) {
				// Not visible: draw only the wallpaper image
				SurfaceHolder holder = this.getSurfaceHolder();
				Canvas canvas = null;
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
						canvas = holder.lockHardwareCanvas();
					else
						canvas = holder.lockCanvas();
					if (canvas != null) {
						drawFlash(canvas, false);
					}
				} catch (Exception e) {
				} finally {
					if (canvas != null) {
						try {
							holder.unlockCanvasAndPost(canvas);
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}

	@Override
	public void onAlertChanged(AlertLevel level, boolean falling) {
		// Same handling as onAlertColor, with the picture updated before the indicators.
		changeAlertLevel(resolveAlertLevel(level, falling));
		updatePicture();
		updateIndicators();
	}

	/**
	 * Double tap: dismisses the current alert, stops the voice command or
	 * raises the alert level.
	 */
	@Override
	public void refresh() {
		// Dismissal applies only at red, or at yellow with a real active source; the preview
		// reason does not count.
		if (doubleTapDismiss) {
			if (alertLevel == AlertLevel.RED || (alertLevel == AlertLevel.YELLOW
					&& getReasonText(true, false) != null)) {
				// One at a time: reset only the top source and fall toward green, so the next
				// source's level takes over; with no source the level simply goes green.
				if (dismissOneAtATime && showReason) {
					AlertProvider src = findActiveAlert();
					if (src != null) {
						src.reset();
						changeAlertLevel(resolveAlertLevel(AlertLevel.GREEN, true));
						updateIndicators();
						updatePicture();
						return;
					}
					changeAlertLevel(AlertLevel.GREEN);
					return;
				}
				// Otherwise everything is cleared: the level goes green and every source is reset.
				changeAlertLevel(AlertLevel.GREEN);
				resetAlerts();
				return;
			}
		}
		// A running voice recognition is stopped before any double tap can raise the level.
		if (RedAlert.getVoiceCommandManager(redAlert).isRecognizing()) {
			RedAlert.getInvisibleSoundManager(redAlert).cancelSound();
			RedAlert.getVoiceCommandManager(redAlert).stopPlayback();
		} else if (doubleTap) {
			// Double tap raises green to yellow and yellow to red; red stays.
			switch (alertLevel) {
			case GREEN:
				changeAlertLevel(AlertLevel.YELLOW);
				break;
			case YELLOW:
				changeAlertLevel(AlertLevel.RED);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onAlertsScheduled() {
		if (alertLevel == AlertLevel.GREEN && isVisible())
			requestRedraw();
	}

	/**
	 * On phone is turned Silent mode
	 */
	@Override
	public void onToggled(boolean on) {
		Log.d("RedAlertWallpaper:Main", "Priority/Silent Mode change");
		refreshColors(false);
	}

	@Override
	public void onPluggedInChanged(boolean docked) {
		Log.d("RedAlertWallpaper:Main", "DockChange");
		refreshColors(false);
	}

	@Override
	public void onColorSelected(AlertLevel alertLevel, boolean falling) {
		changeAlertLevel(resolveAlertLevel(alertLevel, falling));
		updateIndicators();
		updatePicture();
	}

	@Override
	public void onAlertLevelChanged(AlertLevel level, boolean falling, AlertProvider source) {
		changeAlertLevel(resolveAlertLevel(level, falling));
		updatePicture();
	}

	@Override
	public void onAlertUpdated(Uri uri, AlertSource type, AlertProvider source,
			long timestamp, int count) {
		Log.d("RedAlertWallpaper:Main", "onWantToShowImage - " + uri);
		// Only the source that findActiveAlert ranks first may change the picture; updates from
		// lower-priority sources are dropped.
		if (findActiveAlert() != source)
			return;
		if (uri != null)
			showImage(uri, type, timestamp, count);
		else
			clearPicture();
	}

	@Override
	public MediaPlayer getPlayer(AlertLevel level) {
		// Each red player handed out uses up one repeat, as a drawn blink does; an endless count
		// of -1 is never used up.
		if (level == AlertLevel.RED && alertLevel == level && !(repeatsLeft == 0)
				&& canPlayAlertSound()) {
			repeatsLeft = (repeatsLeft > 0) ? repeatsLeft - 1 : repeatsLeft;
			return redSound;
		} else if (alertLevel == AlertLevel.YELLOW && yellowSoundPending
				&& !RedAlert.getSilenceEnforcer(redAlert).isMuted()
				&& yellowSound != null) {
			yellowSoundPending = false;
			return yellowSound;
		} else if (alertLevel == AlertLevel.GREEN && greenSoundPending
				&& !RedAlert.getSilenceEnforcer(redAlert).isMuted()) {
			// The green request is used up even when the current color mode has no player, and
			// null is returned then.
			greenSoundPending = false;
			switch (getColorMode()) {
			case BLUE:
				if (blueSound != null)
					return blueSound;
				break;
			case GREEN:
				if (greenSound != null)
					return greenSound;
				break;
			case GRAY:
				if (graySound != null)
					return graySound;
				break;
			}
		}
		return null;
	}

	@Override
	public void onBatteryRead() {
		if (alertLevel == AlertLevel.GREEN && isVisible())
			requestRedraw();
	}

	@Override
	public void setActive(boolean enabled) {
		// Disabling reverses any picture through clearPicture.
		if (!enabled) {
			clearPicture();
		} else {
			transitionQueue.clear();
			switch (transitionState) {
			case NONE:
				// From the plain alert: move the disc aside for 800 ms, swap in the new picture,
				// fade it in, then stay in PICTUREALERT.
				transitionState = AlertTransition.ALERT_TO_PICTUREALERT_S1;
				transitionStart = SystemClock.uptimeMillis();
				transitionDuration = 800;
				transitionQueue
						.add(AlertTransition.PICTUREALERT_CHANGE_SOURCE);
				transitionQueue.add(AlertTransition.ALERT_TO_PICTUREALERT_S2);
				transitionQueue.add(AlertTransition.PICTUREALERT);
				break;
			case ALERT_TO_PICTUREALERT_S1:
				transitionQueue
						.add(AlertTransition.PICTUREALERT_CHANGE_SOURCE);
				transitionQueue.add(AlertTransition.ALERT_TO_PICTUREALERT_S2);
				transitionQueue.add(AlertTransition.PICTUREALERT);
				break;
			case ALERT_TO_PICTUREALERT_S2:
				Log.w("RedAlertWallpaper:Main",
						"Unexpected picture transition state: ALERT_TO_PICTUREALERT_S2");
				transitionQueue
						.add(AlertTransition.PICTUREALERT_CHANGE_SOURCE);
				transitionQueue.add(AlertTransition.PICTUREALERT);
				break;
			case PICTUREALERT_TO_ALERT_S2:
				// While fading back to the alert, the swap and fade-in are queued to run after the
				// fade-out finishes.
				transitionQueue
						.add(AlertTransition.PICTUREALERT_CHANGE_SOURCE);
				transitionQueue.add(AlertTransition.ALERT_TO_PICTUREALERT_S2);
				transitionQueue.add(AlertTransition.PICTUREALERT);
				break;
			case PICTUREALERT_TO_ALERT_S1:
				// While moving back, the move is reversed first, then the swap and fade-in follow.
				transitionQueue.add(AlertTransition.ALERT_TO_PICTUREALERT_S1);
				transitionQueue
						.add(AlertTransition.PICTUREALERT_CHANGE_SOURCE);
				transitionQueue.add(AlertTransition.ALERT_TO_PICTUREALERT_S2);
				transitionQueue.add(AlertTransition.PICTUREALERT);
				break;
			case PICTUREALERT_CHANGE_SOURCE:
				Log.e("RedAlertWallpaper:Main",
						"Unexpected picture transition state: PICTUREALERT_CHANGE_SOURCE");
				transitionState = AlertTransition.NONE;
				break;
			case PICTUREALERT:
				Log.w("RedAlertWallpaper:Main",
						"Unexpected picture transition state: PICTUREALERT");
				// A picture already on screen fades out, swaps and fades back in.
				transitionState = AlertTransition.PICTUREALERT_TO_ALERT_S2;
				transitionStart = SystemClock.uptimeMillis();
				transitionDuration = 800;
				transitionQueue
						.add(AlertTransition.PICTUREALERT_CHANGE_SOURCE);
				transitionQueue.add(AlertTransition.ALERT_TO_PICTUREALERT_S2);
				transitionQueue.add(AlertTransition.PICTUREALERT);
				break;
			default:
				break;
			}
		}
		redrawNeeded = true;
	}

	@Override
	public void onTemperatureRead() {
		if (alertLevel == AlertLevel.GREEN)
			if (isVisible())
				requestRedraw();
	}

	/**
	 * Loads the settings and registers with the alert sources.
	 */
	@Override
	public void onCreate(SurfaceHolder surfaceHolder) {
		super.onCreate(surfaceHolder);
		Log.d("RedAlertWallpaper:Main", "OnCreate");
		// Runs before the settings are loaded, so it uses the field defaults; the settings load
		// right after sets the real values.
		applyAlertLevel();
		wallpaperController.setListener(this);
		RedAlert.getSilenceEnforcer(redAlert).addListener(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
		// A null key forces the full load, skipping the "LastAlert" retry branch.
		onSharedPreferenceChanged(prefs, null);
		setTouchEventsEnabled(true);
		RedAlert.getTimedAlertsManager(redAlert).addListener(this);
		RedAlert.getBatteryAlertManager(redAlert).addListener(this);
		RedAlert.getMessageManager(redAlert).addListener(this);
		RedAlert.getCallManager(redAlert).addListener(this);
		RedAlert.getTripleTapManager(redAlert).addListener(this);
		RedAlert.getGMailAlertManager(redAlert).addListener(this);
		RedAlert.getSignalManager(redAlert).addListener(this);
		RedAlert.getInvisibleSoundManager(redAlert).addListener(this);
		RedAlert.getVoiceCommandManager(redAlert).addListener(this);
		RedAlert.getTemperatureManager(redAlert).addListener(this);
		RedAlert.getLoginAttemptManager(redAlert).addListener(this);
		RedAlert.getSkypeAlertManager(redAlert).addListener(this);
		RedAlert.getWhatsappAlertManager(redAlert).addListener(this);
		RedAlert.getViberAlertManager(redAlert).addListener(this);
		RedAlert.getKikAlertManager(redAlert).addListener(this);
		RedAlert.getSnapchatAlertManager(redAlert).addListener(this);
		RedAlert.getTelegramAlertManager(redAlert).addListener(this);
		RedAlert.getCatchAllNotificationAlertManager(redAlert).addListener(this);
	}

	@Override
	public void onDesiredSizeChanged(int desiredWidth, int desiredHeight) {
		super.onDesiredSizeChanged(desiredWidth, desiredHeight);
		redrawNeeded = true;
		if (isVisible())
			requestRedraw();
	}

	@Override
	public void onDestroy() {
		// Frames are canceled and every listener added in onCreate is removed before the players
		// are released, so no callback can reach a released player.
		setTouchEventsEnabled(false);
		cancelFrame();
		RedAlert.getSilenceEnforcer(redAlert).removeListener(this);
		RedAlert.getTimedAlertsManager(redAlert).removeListener(this);
		RedAlert.getBatteryAlertManager(redAlert).removeListener(this);
		RedAlert.getMessageManager(redAlert).removeListener(this);
		RedAlert.getCallManager(redAlert).removeListener(this);
		RedAlert.getTripleTapManager(redAlert).removeListener(this);
		RedAlert.getGMailAlertManager(redAlert).removeListener(this);
		RedAlert.getSignalManager(redAlert).removeListener(this);
		RedAlert.getInvisibleSoundManager(redAlert).removeListener(this);
		RedAlert.getVoiceCommandManager(redAlert).removeListener(this);
		RedAlert.getTemperatureManager(redAlert).removeListener(this);
		RedAlert.getLoginAttemptManager(redAlert).removeListener(this);
		RedAlert.getSkypeAlertManager(redAlert).removeListener(this);
		RedAlert.getWhatsappAlertManager(redAlert).removeListener(this);
		RedAlert.getViberAlertManager(redAlert).removeListener(this);
		RedAlert.getKikAlertManager(redAlert).removeListener(this);
		RedAlert.getSnapchatAlertManager(redAlert).removeListener(this);
		RedAlert.getTelegramAlertManager(redAlert).removeListener(this);
		RedAlert.getCatchAllNotificationAlertManager(redAlert).removeListener(this);
		// Each player is released and set to null, so later null checks skip it.
		if (redSound != null)
			redSound.release();
		redSound = null;
		if (yellowSound != null)
			yellowSound.release();
		yellowSound = null;
		if (greenSound != null)
			greenSound.release();
		greenSound = null;
		if (blueSound != null)
			blueSound.release();
		blueSound = null;
		if (graySound != null)
			graySound.release();
		graySound = null;
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		wallpaperController.destroy();
		super.onDestroy();
	}

	/**
	 * Detect Scroll and Advance State For the parallax scrolling
	 */
	@Override
	public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
			float yOffsetStep, int xPixels, int yPixels) {
		super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixels, yPixels);
		// While animating, each change is queued with the new offset, the previous target, a time
		// 100 ms ahead and a start time chained from the last sample; otherwise it is applied at
		// once.
		if (offsetAnimating && imageScroll) {
			offsetSamples.addLast(new TouchPoint(this, xOffset,
					offsetSamples.isEmpty() ? currentOffset : offsetSamples
							.getLast().x, SystemClock.uptimeMillis() + 100,
					offsetSamples.isEmpty() ? SystemClock.uptimeMillis()
							: offsetSamples.getLast().startTime));
		} else {
			currentOffset = xOffset;
		}
		// Scrolling moves only the wallpaper image, so a redraw is needed only when the image is
		// showing.
		if (pictureDrawn && imageScroll)
			postRedraw();
	}

	/**
	 * Reloads all settings. A change of "LastAlert" only retries loading
	 * custom sounds that failed at startup.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences tempPrefs, String key) {

		// Writes of this key by changeAlertLevel do not reload settings; they only give failed
		// sounds one more try, at least 10 s after engine start.
		if (key != null && key.equals("LastAlert")) {
			if (retriedSounds
					|| !(SystemClock.uptimeMillis() - startUptime > 10000)) {
				return;
			}

			// The retry runs only if at least one configured path has no player; clearing those
			// paths makes the full load below treat them as new.
			if ((yellowSound == null
					&& yellowSoundPath != null
					|| (greenSound == null && greenSoundPath != null
							|| (blueSound == null && blueSoundPath != null
									|| (graySound == null
											&& graySoundPath != null || (redSound == null
											&& redSoundPath != null)))))) {
				if (yellowSound == null)
					yellowSoundPath = null;
				if (greenSound == null)
					greenSoundPath = null;
				if (blueSound == null)
					blueSoundPath = null;
				if (graySound == null)
					graySoundPath = null;
				if (redSound == null)
					redSoundPath = null;
				Log.d("RedAlertWallpaper:Main", "Trying to load failed sounds at startup one more time (SD might be automounted now)");
				retriedSounds = true;
			} else {
				return;
			}
		}

		// An endless setting gives -1; otherwise the count defaults to 3.
		repeatCount = tempPrefs.getBoolean("prefIndefinitely", false) ? -1
				: tempPrefs.getInt("prefAlertRepeat", 3);
		alertSoundEnabled = tempPrefs.getBoolean("prefAlertSound", true);
		if (alertSoundEnabled) {
			int soundType = Integer.parseInt(tempPrefs.getString("prefAlertSoundType", "0"));
			String customSound = tempPrefs.getBoolean("prefEnableCustomSoundRed", false) ? tempPrefs.getString("prefCustomSoundPathRed", null) : null;
			// A custom red sound player is replaced only when the custom path is turned off or
			// changes.
			if (redSound != null && (customSound == null || !customSound.equals(redSoundPath))) {
				redSound.release();
				redSound = null;
			}
			redSoundPath = customSound;

			if (customSound != null && redSound == null) {
				redSound = RedAlertUtils.loadFileSound(context, customSound,
						AudioManager.STREAM_NOTIFICATION);
			} else if (customSound == null) {
				// The built-in sound is reloaded when its choice changes or no player exists:
				// choice 1 is one theme and 0 or anything else is the other.
				if (lastSoundType != soundType || redSound == null) {
					lastSoundType = soundType;
					if (redSound != null)
						redSound.release();
					switch (lastSoundType) {
					case 1:
						redSound = RedAlertUtils.loadRawSound(context,
								ThemeIds.classic,
								AudioManager.STREAM_NOTIFICATION);
						break;
					case 0:
					default:
						redSound = RedAlertUtils.loadRawSound(context,
								ThemeIds.voyagerredalert,
								AudioManager.STREAM_NOTIFICATION);
						break;
					}
				}
			}
		} else {
			// Sound disabled, release media player
			if (redSound != null)
				redSound.release();
			redSound = null;
		}
		// Load yellow Alert custom Sound settings
		boolean yellowEnabled = tempPrefs.getBoolean("prefYellowAlertSound",
				true);
		// A custom yellow sound counts only while the yellow sound itself is enabled.
		String customSound = tempPrefs.getBoolean("prefEnableCustomSoundYellow", false)
				&& yellowEnabled ? tempPrefs.getString("prefCustomSoundPathYellow",
				null) : null;
		if (yellowEnabled) {
			// A yellow player is replaced only for a different non-null custom path, and a new one
			// is loaded only when none exists.
			if (yellowSound != null && customSound != null
					&& !customSound.equals(yellowSoundPath)) {
				yellowSound.release();
				yellowSound = null;
			}
			if (yellowSound == null) {
				yellowSoundPath = customSound;
				if (customSound == null)
					yellowSound = RedAlertUtils.loadRawSound(context,
							ThemeIds.yellowalert,
							AudioManager.STREAM_NOTIFICATION);
				else
					yellowSound = RedAlertUtils.loadFileSound(context, customSound,
							AudioManager.STREAM_NOTIFICATION);
			}
		} else {
			// Sound disabled, release media player
			if (yellowSound != null) {
				yellowSound.release();
				yellowSound = null;
			}
		}
		// Load green Alert custom Sound settings
		customSound = tempPrefs.getBoolean("prefEnableCustomSoundGreen", false) ? tempPrefs
				.getString("prefCustomSoundPathGreen", null) : null;
		// Green, blue and gray have no built-in sounds: without a custom path their player stays
		// null and no sound plays for that color.
		if (greenSound != null
				&& (customSound == null || !customSound.equals(greenSoundPath))) {
			greenSound.release();
			greenSound = null;
		}
		if (customSound != null && greenSound == null)
			greenSound = RedAlertUtils.loadFileSound(context, customSound,
					AudioManager.STREAM_NOTIFICATION);
		greenSoundPath = customSound;
		// Load blue Alert custom Sound settings
		customSound = tempPrefs.getBoolean("prefEnableCustomSoundBlue", false) ? tempPrefs
				.getString("prefCustomSoundPathBlue", null) : null;
		if (blueSound != null
				&& (customSound == null || !customSound.equals(blueSoundPath))) {
			blueSound.release();
			blueSound = null;
		}
		if (customSound != null && blueSound == null)
			blueSound = RedAlertUtils.loadFileSound(context, customSound,
					AudioManager.STREAM_NOTIFICATION);
		blueSoundPath = customSound;
		// Load gray Alert custom Sound settings
		customSound = tempPrefs.getBoolean("prefEnableCustomSoundGray", false) ? tempPrefs
				.getString("prefCustomSoundPathGray", null) : null;
		if (graySound != null && (customSound == null || !customSound.equals(graySoundPath))) {
			graySound.release();
			graySound = null;
		}
		if (customSound != null && graySound == null)
			graySound = RedAlertUtils.loadFileSound(context, customSound,
					AudioManager.STREAM_NOTIFICATION);
		graySoundPath = customSound;
		// Color codes: 1 blue, 2 gray, anything else green; the defaults give green normally, blue
		// while charging and gray when silenced.
		switch (Integer
				.parseInt(tempPrefs.getString("prefAlertGreenColorNormal", "0"))) {
		case 1:
			normalColor = BackgroundColor.BLUE;
			break;
		case 2:
			normalColor = BackgroundColor.GRAY;
			break;
		default:
			normalColor = BackgroundColor.GREEN;
			break;
		}
		switch (Integer
				.parseInt(tempPrefs.getString("prefAlertGreenColorDocked", "1"))) {
		case 1:
			dockedColor = BackgroundColor.BLUE;
			break;
		case 2:
			dockedColor = BackgroundColor.GRAY;
			break;
		default:
			dockedColor = BackgroundColor.GREEN;
			break;
		}
		switch (Integer
				.parseInt(tempPrefs.getString("prefAlertGreenColorSilent", "2"))) {
		case 1:
			silentColor = BackgroundColor.BLUE;
			break;
		case 2:
			silentColor = BackgroundColor.GRAY;
			break;
		default:
			silentColor = BackgroundColor.GREEN;
			break;
		}
		showImageNormal = tempPrefs.getBoolean("prefShowImageNormal", true);
		showImageDocked = tempPrefs.getBoolean("prefShowImageDocked", true);
		showImageSilent = tempPrefs.getBoolean("prefShowImageSilent", false);
		// Applies the colors just read without restarting green.
		refreshColors(true);

		animateGreen = tempPrefs.getBoolean("prefAnimateGreen", true);
		countdownDrawable.setForced(animateGreen);

		// Maps speed 0 to 100 onto 2900 to 300 ms; the default 50 gives 50 * 26 + 300 = 1600 ms.
		int intervalSetting = (100 - tempPrefs.getInt("prefSpeed", 50)) * 26 + 300;
		countdownDrawable.setDurationMillis(intervalSetting);
		bottomLabel.setScale(intervalSetting);
		topLabel.setScale(intervalSetting);
		pictureAlert.setTextScale(intervalSetting);

		vsyncEnabled = tempPrefs.getBoolean("prefVSync", true);
		doubleTap = tempPrefs.getBoolean("prefDoubleTap", true);
		doubleTapDismiss = tempPrefs.getBoolean("prefDoubleTapDismiss", true);
		dismissOneAtATime = tempPrefs.getBoolean("prefDismissOneAtATime", false);
		// The stored segment count is narrowed to a byte.
		countdownDrawable
				.setSegmentCount((byte) tempPrefs.getInt("prefLightBars", 5));
		blinkEnabled = tempPrefs.getBoolean("prefAlertBlink", true);
		showReason = tempPrefs.getBoolean("prefShowReason", true);
		imageDelaySeconds = tempPrefs.getInt("prefImageDelay", 4);
		imageScroll = tempPrefs.getBoolean("prefImageScroll", true);
		topIndicator = Integer.parseInt(tempPrefs.getString("prefTopIndicator", "1"));
		bottomIndicator = Integer.parseInt(tempPrefs.getString("prefBottomIndicator", "3"));
		// Indicator codes may have changed, so the slots are decoded again.
		updateIndicators();
		aodOnYellow = tempPrefs.getBoolean("prefAODOnYellowAlert", false);
		aodOnRed = tempPrefs.getBoolean("prefAODOnRedAlert", false);
		redrawNeeded = true;
	}

	@Override
	public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		super.onSurfaceChanged(holder, format, width, height);
		Log.d("RedAlertWallpaper:Main", "SurfaceChanged, Width:" + width + ", height: " + height);
		redrawNeeded = true;
		// The image controller needs the new display size to scale the wallpaper image.
		wallpaperController.setDisplaySize(width, height);
		if (isVisible()) {
			requestRedraw();
		}
	}

	@Override
	public void onSurfaceCreated(SurfaceHolder holder) {
		super.onSurfaceCreated(holder);
		// Cached here because drawFlash passes it for every image draw.
		isPreview = isPreview();
		if (isVisible()) {
			requestRedraw();
		}
	}

	@Override
	public void onSurfaceDestroyed(SurfaceHolder holder) {
		super.onSurfaceDestroyed(holder);
		// With no surface there is nothing to draw on, so queued frames are dropped.
		cancelFrame();
	}

	/**
	 * Passes touch events on while visible
	 */
	@Override
	public void onTouchEvent(MotionEvent event) {
		// Taps reach the tap manager only while visible; double taps end up in refresh.
		if (isVisible()) {
			if (RedAlert.getTripleTapManager(redAlert) != null)
				RedAlert.getTripleTapManager(redAlert).onTouch(event);
		}
		super.onTouchEvent(event);
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		// Visibility changes after the service is gone are ignored.
		if (RedAlert.isDestroyed(redAlert))
			return;
		if (visible) {
			// A green alert that started hidden counts its image delay from this first show.
			if (startedHidden) {
				alertStartTime = SystemClock.uptimeMillis();
				startedHidden = false;
			}
			RedAlert.getMessageManager(redAlert).onWallpaperVisible();
			redrawNeeded = true;
			requestRedraw();
		} else {
			startedHidden = false;
			// Hidden engines stop their frame loop; sounds go through the invisible sound manager
			// instead.
			cancelFrame();
		}
		// Tells the invisible sound manager whether this engine is visible, and so whether it
		// plays sounds itself.
		RedAlert.getInvisibleSoundManager(redAlert).setActiveListener(this, visible);
	}

	@Override
	public void onSignalRead(boolean changed) {
		// Only a changed signal needs new indicator types, for example switching between Wi-Fi and
		// mobile signal.
		if (changed)
			updateIndicators();
		if (alertLevel == AlertLevel.GREEN && isVisible())
			requestRedraw();
	}

	void doFrame(long frameTime) {
		// A frame time earlier than the last positive one means the clock restarted, so the
		// animation timing is reset before use.
		if (lastFrameTime > frameTime && frameTime > 0) {
			Log.w("RedAlertWallpaper:Main", "Frame time overflowed old: " + lastFrameTime + ", new: " + frameTime);
			resetFrameTiming();
		}
		long uptimeMillis = SystemClock.uptimeMillis();
		if (ringDrawable.isActive() && frameTime > 0) {
			ringDrawable.update(frameTime);
			if (ringDrawable.isFinished())
				ringDrawable.setActive(false);
		}
		if (countdownDrawable.isEnabled() && frameTime > 0) {
			countdownDrawable.setCurrentTime(frameTime);
			pictureAlert.setFrameTime(frameTime);
			// The first flash of each countdown cycle restarts the ring if it had finished and
			// raises flashPending, which drawAlertGraphics uses to start a red blink.
			if (!lightActive && countdownDrawable.isFlashing()) {
				lightActive = true;
				if (!ringDrawable.isActive()) {
					ringDrawable.setActive(true);
					ringDrawable.setStartTime(frameTime);
					flashPending = true;
				}
			}
			// An expired countdown starts its next cycle at this frame time and advances the
			// labels and the picture panel with it.
			if (countdownDrawable.isExpired()) {
				countdownDrawable.setStartTime(frameTime);
				bottomLabel.updateProgress(frameTime, true);
				topLabel.updateProgress(frameTime, true);
				pictureAlert.updateTime(frameTime);
				lightActive = false;
			}
		}
		if (bottomLabel.isActive() && frameTime > 0) {
			bottomLabel.setEndTime(frameTime);
		}
		if (topLabel.isActive() && frameTime > 0) {
			topLabel.setEndTime(frameTime);
		}

		bottomStatus.setStamp(uptimeMillis);
		topStatus.setStamp(uptimeMillis);

		//  Delete samples that have rolled off or may be applied now
		while (offsetAnimating && !offsetSamples.isEmpty()
				&& offsetSamples.getFirst().endTime <= uptimeMillis) {
			TouchPoint sample = offsetSamples.getFirst();
			// Update the offset value by the last full sample completed
			currentOffset = (sample.startTime <= uptimeMillis
					|| sample.startTime == sample.endTime) ? sample.x
					: sample.y
							+ (sample.x - sample.y)
									* ((float) (uptimeMillis - sample.endTime)
											/ (float) (sample.startTime - sample.endTime));
			// Only remove the sample if the completed computation
			// ended before or at the current time. Otherwise keep it around
			// and use this new weighted value for animation.
			if (sample.startTime <= uptimeMillis || sample.startTime == sample.endTime) {
				offsetSamples.removeFirst();
			} else {
				break;
			}
		}

		// Pending level sounds play on the first frame after the change; both flags are cleared
		// afterward, even if muted or no player exists.
		if (yellowSoundPending && !RedAlert.getSilenceEnforcer(redAlert).isMuted()
				&& yellowSound != null) {
			yellowSound.start();
		} else if (greenSoundPending && !RedAlert.getSilenceEnforcer(redAlert).isMuted()) {
			switch (getColorMode()) {
			case GREEN:
				if (greenSound != null)
					greenSound.start();
				break;
			case BLUE:
				if (blueSound != null)
					blueSound.start();
				break;
			case GRAY:
				if (graySound != null)
					graySound.start();
				break;
			}
		}
		yellowSoundPending = false;
		greenSoundPending = false;

		// A finished step starts the next queued state with a fresh 800 ms; a change-source step
		// applies the new picture and moves straight on to the following state.
		if (uptimeMillis - transitionStart >= transitionDuration
				&& !transitionQueue.isEmpty()) {
			transitionStart = SystemClock.uptimeMillis();
			transitionDuration = 800;
			transitionState = transitionQueue.remove(0);
			pictureAlert.resetScale();
			redrawNeeded = true;
			Log.d(
					"RedAlertWallpaper:Main",
					"New Transition state: " + transitionState);
			// Render change of source. Queue next step
			if (transitionState == AlertTransition.PICTUREALERT_CHANGE_SOURCE) {
				pictureAlert.apply();
				if (!transitionQueue.isEmpty())
					transitionState = transitionQueue.remove(0);
				Log.d(
						"RedAlertWallpaper:Main",
						"New Transition state: " + transitionState);
			}
		}

		SurfaceHolder holder = this.getSurfaceHolder();
		Canvas canvas = null;
		try {
			// Hardware canvas drawing is used where the platform supports it; unlock errors are
			// ignored.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				canvas = holder.lockHardwareCanvas();
			else
				canvas = holder.lockCanvas();
			if (canvas != null) {
				onDrawFrame(canvas);
			}
		} finally {
			if (canvas != null) {
				try {
					holder.unlockCanvasAndPost(canvas);
				} catch (Exception e) {
				}
			}
		}

		// Frames repeat every 35 ms, or on the next vsync, while not green, while green animates,
		// while the image is due but not yet shown, while meters need redraws, during transitions
		// or during image scrolling.
		if (alertLevel != AlertLevel.GREEN
				|| (animateGreen && !pictureDrawn)
				|| (!pictureDrawn && wallpaperController.isActive() && lastShowImage)
				|| ((bottomStatus.needsRedraw() || topStatus.needsRedraw()) && !pictureDrawn)
				|| transitionState != AlertTransition.NONE
				|| (pictureDrawn && imageScroll && !offsetSamples.isEmpty())) {
			scheduleFrame(uptimeMillis + 35);
		}
		// Kept for the backwards-clock check; a requestRedraw sets it to 0, which turns the check
		// off until the next real frame.
		lastFrameTime = frameTime;
	}
}
