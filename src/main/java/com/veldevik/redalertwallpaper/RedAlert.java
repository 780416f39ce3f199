package com.veldevik.redalertwallpaper;

import android.graphics.Color;
import android.os.Build;
import android.service.wallpaper.WallpaperService;

import app.alert.InvisibleSoundManager;
import app.alert.VoiceCommandManager;

import media.MediaMonitor;

/**
 * Live wallpaper service that owns one instance of each alert manager for its whole lifetime;
 * engines reach them through the static getters below, passing this service.
 */
public class RedAlert extends WallpaperService {
	public static int COLOR_GREEN=Color.argb(255, 0, 128, 0);
	public static int COLOR_BLUE=Color.argb(255, 0, 70, 210);
	public static int COLOR_GREY=Color.argb(255, 80, 80, 80);

	
	
	
	private TimedAlertsManager alertManager;
	private BatteryAlertManager soundPlayer;
	private MessageManager notifier;
	private CallManager alertNotifier;
	private SilenceEnforcer preferenceWatcher;
	private TripleTapManager sensorManager;
	private GMailAlertManager settingsStore;
	private InvisibleSoundManager lightManager;
	private SignalManager screenManager;
	private VoiceCommandManager wallpaperPrefs;
	private TemperatureManager ttsManager;
	private LoginAttemptManager resourceLoader;
	private SkypeAlertManager brightnessController;
	private WhatsappAlertManager ringtonePlayer;
	private NotificationConnector cacheManager;
	private KikAlertManager kikAlertManager;
	private SnapchatAlertManager flashController;
	private TelegramAlertManager ledController;
	private DataTransferMonitor timerManager;
	private  CatchAllNotificationAlertManager voiceMonitor;
	private ViberAlertManager vibrationController;
	private MediaMonitor mediaMonitor;
	private OverlayConnector levelListener;

	
	
	private boolean destroyed=false;
	/**
	 * Static so other components can ask whether a service instance is alive without holding a
	 * reference to it; set at the end of onCreate and cleared just before super.onDestroy.
	 */
	private static boolean running=false;


// -----------------------------------------------------------------------------

	public static boolean isRunning() {
		return running;
	}

// -----------------------------------------------------------------------------

	public RedAlert() {

	}


	@Override 
	public void onCreate() {
		super.onCreate();
		destroyed = false;
		// Created first because the notification-based managers below take it as a constructor
		// argument.
		cacheManager=new NotificationConnector(getBaseContext()) ;
		
		// MediaMonitor is only built on API 25 (N_MR1) and later; on older devices it stays null,
		// so callers of getMediaMonitor must check for null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) 
			mediaMonitor=new MediaMonitor(getBaseContext());
		else
			mediaMonitor=null;
		alertManager =new TimedAlertsManager(getBaseContext()); 
		 soundPlayer= new BatteryAlertManager (getBaseContext()); 
		 notifier= new MessageManager(getBaseContext()); 
		 alertNotifier= new CallManager (getBaseContext()); 
		 preferenceWatcher= new SilenceEnforcer (getBaseContext()); 
		 sensorManager= new TripleTapManager(getBaseContext()); 
		 settingsStore= new GMailAlertManager(getBaseContext()); 
		 screenManager= new SignalManager(getBaseContext()); 
		 lightManager= new InvisibleSoundManager(getBaseContext()); 
		 wallpaperPrefs= new  VoiceCommandManager(getBaseContext()); 
		 ttsManager= new  TemperatureManager(getBaseContext()); 
		 resourceLoader= new  LoginAttemptManager(getBaseContext());
		 brightnessController= new SkypeAlertManager(getBaseContext(),cacheManager); 
		 ringtonePlayer= new WhatsappAlertManager(getBaseContext(),cacheManager); 
		 kikAlertManager= new KikAlertManager(getBaseContext(),cacheManager); 
		 flashController= new SnapchatAlertManager(getBaseContext(),cacheManager); 
		 ledController= new  TelegramAlertManager(getBaseContext(), cacheManager); 
		 voiceMonitor= new CatchAllNotificationAlertManager(getBaseContext(),cacheManager); 
		 vibrationController= new ViberAlertManager(getBaseContext(),cacheManager);
		 timerManager= new DataTransferMonitor(getBaseContext()); 
		 levelListener= new OverlayConnector(getBaseContext());
		
	
		running=true;
	}

// -----------------------------------------------------------------------------

	@Override
	public Engine onCreateEngine() {
		return new RedAlertWallpaperEngine (this,this);
	}

// -----------------------------------------------------------------------------

	@Override
	public void onDestroy() {
		// Set before anything is released so engines polling isDestroyed stop using the managers
		// while they are being torn down.
		destroyed=true;
		
		// These managers are only dropped, not released; only resourceLoader, cacheManager,
		// mediaMonitor and timerManager get a release call.
		preferenceWatcher=null; 
		alertManager=null;
		soundPlayer=null;
		notifier=null;
		alertNotifier=null;
		sensorManager=null;
		settingsStore=null;
		lightManager=null;
		screenManager=null;
		wallpaperPrefs=null;
		ttsManager=null;
		 ledController=null;
		 brightnessController=null;
 		 ringtonePlayer=null;
		 vibrationController=null;
		 kikAlertManager=null;
		 flashController=null;
         voiceMonitor=null;
		
		// Unlike the fields below, resourceLoader is not null-checked, so onDestroy relies on
		// onCreate having run.
		resourceLoader.release();
		resourceLoader=null;
		
		// Released after the managers built on it have been dropped.
		if (cacheManager!=null) {
			cacheManager.shutdown();
			cacheManager=null;
			}
		if (mediaMonitor!=null) {
			mediaMonitor.release();
			mediaMonitor=null;
			}
		
		if (timerManager!=null) {
			timerManager.stop();
			timerManager=null;
				}
		if (levelListener!=null) {
			levelListener.release();
			levelListener=null;
			}
	
		
		running=false;
		
		super.onDestroy();
	}

// -----------------------------------------------------------------------------

	static boolean isDestroyed(RedAlert wallpaperService) {
		return wallpaperService.destroyed;
	}

// -----------------------------------------------------------------------------

	static BatteryAlertManager getBatteryAlertManager(RedAlert wallpaperService) {
		return wallpaperService.soundPlayer;
	}

	static CallManager getCallManager(RedAlert wallpaperService) {
		return wallpaperService.alertNotifier;
	}

	
	static CatchAllNotificationAlertManager getCatchAllNotificationAlertManager(RedAlert redAlert) {
		return redAlert.voiceMonitor;
	}

	static DataTransferMonitor getDataTransferMonitor(RedAlert redAlert) {
		return redAlert.timerManager;
	}
	
	static TripleTapManager getTripleTapManager(RedAlert wallpaperService) {
		return wallpaperService.sensorManager;
	}

	static GMailAlertManager getGMailAlertManager(RedAlert wallpaperService) {
		return wallpaperService.settingsStore;
	}

	static InvisibleSoundManager getInvisibleSoundManager(RedAlert wallpaperService) {
		return wallpaperService.lightManager;
	}

	static KikAlertManager getKikAlertManager(RedAlert wallpaperService) {
		return wallpaperService.kikAlertManager;
	}

	static LoginAttemptManager getLoginAttemptManager(RedAlert wallpaperService) {
		return wallpaperService.resourceLoader;
	}

	static MessageManager getMessageManager(RedAlert wallpaperService) {
		return wallpaperService.notifier;
	}

	static MediaMonitor getMediaMonitor(RedAlert wallpaperService) {
		return wallpaperService.mediaMonitor;
	}

	static OverlayConnector getOverlayConnector(RedAlert wallpaperService) {
		return wallpaperService.levelListener;
	}

	static SignalManager getSignalManager(RedAlert wallpaperService) {
		return wallpaperService.screenManager;
	}

	static SilenceEnforcer getSilenceEnforcer(RedAlert wallpaperService) {
		return wallpaperService.preferenceWatcher;
	}

	static SkypeAlertManager getSkypeAlertManager(RedAlert wallpaperService) {
		return wallpaperService.brightnessController;
	}

	static SnapchatAlertManager getSnapchatAlertManager(RedAlert wallpaperService) {
		return wallpaperService.flashController;
	}

	static TelegramAlertManager getTelegramAlertManager(RedAlert wallpaperService) {
		return wallpaperService.ledController;
	}

	static TemperatureManager getTemperatureManager(RedAlert wallpaperService) {
		return wallpaperService.ttsManager;
	}

	static TimedAlertsManager getTimedAlertsManager(RedAlert wallpaperService) {
		return wallpaperService.alertManager;
	}

	static ViberAlertManager getViberAlertManager(RedAlert wallpaperService) {
		return wallpaperService.vibrationController;
	}

	static VoiceCommandManager getVoiceCommandManager(RedAlert wallpaperService) {
		return wallpaperService.wallpaperPrefs;
	}

	static WhatsappAlertManager getWhatsappAlertManager(RedAlert wallpaperService) {
		return wallpaperService.ringtonePlayer;
	}

	
}
