package app.alert;

import com.veldevik.redalertwallpaper.ImageEntry;

/**
 * An alert source: the engine shows the reason it describes, resets it on dismissal and reads its
 * picture settings.
 */
public interface AlertProvider
{
    /**
     * The flag is passed in by the caller; describe does not look it up itself.
     */
    String describe(boolean bottomLabel);
    void reset();
    ImageEntry getSettings();
}
