/*
 * Manages voice-command listening around a list of listeners. The first addListener registers for
 * changes in the private redalertsettings preferences and runs the change handler once with a null
 * key; removing the last listener stops playback and unregisters. recognitionThread and
 * recognitionRunning report the recognition state, and primaryPlayer is the player the playback
 * methods start and stop.
 */
package app.alert;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import java.util.Vector;

public class VoiceCommandManager implements SharedPreferences.OnSharedPreferenceChangeListener
{
    public VoiceCommandManager(Context c)
    {
        primaryPlayer = null;
        secondaryPlayer = null;
        listeners = new Vector();
        handler = new Handler();
        status = 0;
        retryCount = 0;
        errorCount = 0;
        maxRetries = 0;
        context = c;
        preferences = c.getSharedPreferences("redalertsettings", Context.MODE_PRIVATE);
    }
    @Override

    public void onSharedPreferenceChanged(SharedPreferences sharedpreferences, String s)
    {
    }

    public void stopPlayback()
    {
        // The player is stopped and dropped only while it is playing; an idle player stays
        // referenced.
        if(primaryPlayer != null && primaryPlayer.isPlaying())
        {
            primaryPlayer.stop();
            primaryPlayer = null;
        }
        if(recognitionThread != null && recognitionThread.isAlive())
        {
            try
            {
                // Waits at most 500 ms for recognition to end; the reference is cleared even if
                // the thread is still alive or the wait is interrupted.
                recognitionThread.join(500);
            }
            catch(InterruptedException e) { }
            recognitionThread = null;
        }
    }

    public int getStatus()
    {
        return status;
    }
    public boolean isRecognizing()
    {
        // True only while a recognition thread exists and runs, independent of the
        // recognitionRunning flag that isListening reads.
        return recognitionThread != null && recognitionThread.isAlive();
    }
     public boolean isListening()
    {
        return recognitionRunning;
    }
      public boolean isSupported()
    {
        return false;
    }
    private MediaPlayer primaryPlayer;
    private MediaPlayer secondaryPlayer;
    private Vector listeners;
    private Handler handler;
    private int status;
    private Context context;
    private int retryCount;
    private int errorCount;
    private int maxRetries;
    private boolean recognitionRunning;
    private Thread recognitionThread;
    private static final String TAG = "RedAlertWallpaper:VoiceCommandManager";
    private SharedPreferences preferences;

    public static String[] getRequiredPermissions()
    {
        return new String[] { Manifest.permission.RECORD_AUDIO };
    }

    public void addListener(VoiceCommandListener voicecommandlistener)
    {
        listeners.add(voicecommandlistener);
        // Only the change from zero to one listener starts things up; adding the same listener
        // twice stores it twice in the Vector, so each add needs its own remove.
        if(listeners.size() == 1)
        {
            Log.d(TAG, "Starting up");
            preferences.registerOnSharedPreferenceChangeListener(this);
            onSharedPreferenceChanged(preferences, null);
        }
    }

    public void removeListener(VoiceCommandListener voicecommandlistener)
    {
        // A listener that is not found is only logged, and the shutdown check below still runs.
        if(!listeners.remove(voicecommandlistener))
            Log.e(TAG, "Listener to remove not found");
        if(listeners.isEmpty())
        {
            Log.d(TAG, "Shutting down");
            stopPlayback();
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    public void startPlayback()
    {
        // Does nothing unless recognition is flagged as running and a player exists.
        if(recognitionRunning && primaryPlayer != null)
            primaryPlayer.start();
    }

}
