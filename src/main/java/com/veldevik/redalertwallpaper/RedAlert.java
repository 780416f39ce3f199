/*
 * A live wallpaper service that builds and holds the alert managers and monitors the wallpaper
 * reads. onCreate builds them all from the base context and gives seven of them one shared
 * NotificationConnector. onDestroy drops or releases them. The engine from onCreateEngine and
 * other package code reach them through static package-level getters that take the service as an
 * argument. A static running flag and a per-instance destroyed flag let other code tell whether
 * the service is live.
 */
package com.veldevik.redalertwallpaper;

import android.graphics.Color;
import android.os.Build;
import android.service.wallpaper.WallpaperService;

import app.alert.InvisibleSoundManager;
import app.alert.VoiceCommandManager;

import media.MediaMonitor;

public class RedAlert extends WallpaperService {
	/**
	 * Opaque ARGB colours kept as non-final statics, so a reassignment anywhere is seen by every
	 * reader.
	 */
	public static int COLOR_GREEN=Color.argb(255, 0, 128, 0);
	public static int COLOR_BLUE=Color.argb(255, 0, 70, 210);
	public static int COLOR_GREY=Color.argb(255, 80, 80, 80);

	
	
	
	private TimedAlertsManager timedAlertsManager;
	private BatteryAlertManager batteryAlertManager;
	private MessageManager messageManager;
	private CallManager callManager;
	private SilenceEnforcer silenceEnforcer;
	private TripleTapManager tripleTapManager;
	private GMailAlertManager gmailAlertManager;
	private InvisibleSoundManager invisibleSoundManager;
	private SignalManager signalManager;
	private VoiceCommandManager voiceCommandManager;
	private TemperatureManager temperatureManager;
	private LoginAttemptManager loginAttemptManager;
	private SkypeAlertManager skypeAlertManager;
	private WhatsappAlertManager whatsappAlertManager;
	private NotificationConnector notificationConnector;
	private KikAlertManager kikAlertManager;
	private SnapchatAlertManager snapchatAlertManager;
	private TelegramAlertManager telegramAlertManager;
	private DataTransferMonitor dataTransferMonitor;
	private  CatchAllNotificationAlertManager catchAllNotificationAlertManager;
	private ViberAlertManager viberAlertManager;
	private MediaMonitor mediaMonitor;
	private OverlayConnector overlayConnector;

	
	
	/**
	 * Set by onCreate and onDestroy and read through isDestroyed, so a holder of the service can
	 * spot a torn-down instance whose fields have been nulled.
	 */
	private boolean destroyed=false;
	/**
	 * Static, so it reflects the latest onCreate or onDestroy of any instance rather than one
	 * particular service.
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
		// Built first because seven of the managers below take it as a constructor argument.
		notificationConnector=new NotificationConnector(getBaseContext()) ;
		
		// MediaMonitor is built only on API level 25 (N_MR1) and above. Below that the field stays
		// null, so callers of getMediaMonitor must handle null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) 
			mediaMonitor=new MediaMonitor(getBaseContext());
		else
			mediaMonitor=null;
		timedAlertsManager =new TimedAlertsManager(getBaseContext()); 
		 batteryAlertManager= new BatteryAlertManager (getBaseContext()); 
		 messageManager= new MessageManager(getBaseContext()); 
		 callManager= new CallManager (getBaseContext()); 
		 silenceEnforcer= new SilenceEnforcer (getBaseContext()); 
		 tripleTapManager= new TripleTapManager(getBaseContext()); 
		 gmailAlertManager= new GMailAlertManager(getBaseContext()); 
		 signalManager= new SignalManager(getBaseContext()); 
		 invisibleSoundManager= new InvisibleSoundManager(getBaseContext()); 
		 voiceCommandManager= new  VoiceCommandManager(getBaseContext()); 
		 temperatureManager= new  TemperatureManager(getBaseContext()); 
		 loginAttemptManager= new  LoginAttemptManager(getBaseContext());
		 // These seven managers share the single connector built above. onDestroy nulls them
		 // before it shuts the connector down.
		 skypeAlertManager= new SkypeAlertManager(getBaseContext(),notificationConnector); 
		 whatsappAlertManager= new WhatsappAlertManager(getBaseContext(),notificationConnector); 
		 kikAlertManager= new KikAlertManager(getBaseContext(),notificationConnector); 
		 snapchatAlertManager= new SnapchatAlertManager(getBaseContext(),notificationConnector); 
		 telegramAlertManager= new  TelegramAlertManager(getBaseContext(), notificationConnector); 
		 catchAllNotificationAlertManager= new CatchAllNotificationAlertManager(getBaseContext(),notificationConnector); 
		 viberAlertManager= new ViberAlertManager(getBaseContext(),notificationConnector);
		 dataTransferMonitor= new DataTransferMonitor(getBaseContext()); 
		 overlayConnector= new OverlayConnector(getBaseContext());
		
	
		// Raised only after every field has been assigned.
		running=true;
	}

// -----------------------------------------------------------------------------

	@Override
	public Engine onCreateEngine() {
		// The same service instance fills both constructor arguments of the engine.
		return new RedAlertWallpaperEngine (this,this);
	}

// -----------------------------------------------------------------------------

	@Override
	public void onDestroy() {
		// Raised first, so code that checks isDestroyed sees the teardown before any field goes
		// null.
		destroyed=true;
		
		// These managers are only dropped, not released; only loginAttemptManager, notificationConnector,
		// mediaMonitor and dataTransferMonitor get a release call.
		silenceEnforcer=null; 
		timedAlertsManager=null;
		batteryAlertManager=null;
		messageManager=null;
		callManager=null;
		tripleTapManager=null;
		gmailAlertManager=null;
		invisibleSoundManager=null;
		signalManager=null;
		voiceCommandManager=null;
		temperatureManager=null;
		 telegramAlertManager=null;
		 skypeAlertManager=null;
 		 whatsappAlertManager=null;
		 viberAlertManager=null;
		 kikAlertManager=null;
		 snapchatAlertManager=null;
         catchAllNotificationAlertManager=null;
		
		// Unlike the fields below, loginAttemptManager is not null-checked, so onDestroy relies on
		// onCreate having run.
		loginAttemptManager.release();
		loginAttemptManager=null;
		
		// The remaining resources are null-checked, released and then nulled, so this teardown
		// releases each one at most once.
		if (notificationConnector!=null) {
			notificationConnector.shutdown();
			notificationConnector=null;
			}
		// Null on devices below N_MR1, where onCreate never built it.
		if (mediaMonitor!=null) {
			mediaMonitor.release();
			mediaMonitor=null;
			}
		
		// The transfer monitor is ended with stop() rather than release().
		if (dataTransferMonitor!=null) {
			dataTransferMonitor.stop();
			dataTransferMonitor=null;
				}
		if (overlayConnector!=null) {
			overlayConnector.release();
			overlayConnector=null;
			}
	
		
		// Cleared before super.onDestroy, which runs last, after all local cleanup.
		running=false;
		
		super.onDestroy();
	}

// -----------------------------------------------------------------------------

	static boolean isDestroyed(RedAlert wallpaperService) {
		// Reads the instance flag, not the static running flag, so it answers for this particular
		// service.
		return wallpaperService.destroyed;
	}

// -----------------------------------------------------------------------------

	static BatteryAlertManager getBatteryAlertManager(RedAlert wallpaperService) {
		// Each getter reads the field directly, so it returns null after onDestroy.
		// getMediaMonitor also returns null on devices below N_MR1.
		return wallpaperService.batteryAlertManager;
	}

	static CallManager getCallManager(RedAlert wallpaperService) {
		return wallpaperService.callManager;
	}

	
	static CatchAllNotificationAlertManager getCatchAllNotificationAlertManager(RedAlert redAlert) {
		return redAlert.catchAllNotificationAlertManager;
	}

	static DataTransferMonitor getDataTransferMonitor(RedAlert redAlert) {
		return redAlert.dataTransferMonitor;
	}
	
	static TripleTapManager getTripleTapManager(RedAlert wallpaperService) {
		return wallpaperService.tripleTapManager;
	}

	static GMailAlertManager getGMailAlertManager(RedAlert wallpaperService) {
		return wallpaperService.gmailAlertManager;
	}

	static InvisibleSoundManager getInvisibleSoundManager(RedAlert wallpaperService) {
		return wallpaperService.invisibleSoundManager;
	}

	static KikAlertManager getKikAlertManager(RedAlert wallpaperService) {
		return wallpaperService.kikAlertManager;
	}

	static LoginAttemptManager getLoginAttemptManager(RedAlert wallpaperService) {
		return wallpaperService.loginAttemptManager;
	}

	static MessageManager getMessageManager(RedAlert wallpaperService) {
		return wallpaperService.messageManager;
	}

	static MediaMonitor getMediaMonitor(RedAlert wallpaperService) {
		return wallpaperService.mediaMonitor;
	}

	static OverlayConnector getOverlayConnector(RedAlert wallpaperService) {
		return wallpaperService.overlayConnector;
	}

	static SignalManager getSignalManager(RedAlert wallpaperService) {
		return wallpaperService.signalManager;
	}

	static SilenceEnforcer getSilenceEnforcer(RedAlert wallpaperService) {
		return wallpaperService.silenceEnforcer;
	}

	static SkypeAlertManager getSkypeAlertManager(RedAlert wallpaperService) {
		return wallpaperService.skypeAlertManager;
	}

	static SnapchatAlertManager getSnapchatAlertManager(RedAlert wallpaperService) {
		return wallpaperService.snapchatAlertManager;
	}

	static TelegramAlertManager getTelegramAlertManager(RedAlert wallpaperService) {
		return wallpaperService.telegramAlertManager;
	}

	static TemperatureManager getTemperatureManager(RedAlert wallpaperService) {
		return wallpaperService.temperatureManager;
	}

	static TimedAlertsManager getTimedAlertsManager(RedAlert wallpaperService) {
		return wallpaperService.timedAlertsManager;
	}

	static ViberAlertManager getViberAlertManager(RedAlert wallpaperService) {
		return wallpaperService.viberAlertManager;
	}

	static VoiceCommandManager getVoiceCommandManager(RedAlert wallpaperService) {
		return wallpaperService.voiceCommandManager;
	}

	static WhatsappAlertManager getWhatsappAlertManager(RedAlert wallpaperService) {
		return wallpaperService.whatsappAlertManager;
	}

	
}
