package app.alert;

import com.veldevik.redalertwallpaper.ImageEntry;

public interface VoiceCommandSource
{
    /**
     * The flag is passed in by the caller; describe does not look it up itself.
     */
    String describe(boolean available);
    void reset();
    ImageEntry getSettings();
}
