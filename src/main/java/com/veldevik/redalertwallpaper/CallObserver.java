package com.veldevik.redalertwallpaper;

import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

/**
 * Observes content changes and asks the call manager to refresh its state.
 */
class CallObserver extends ContentObserver {
    final CallManager owner;
    public CallObserver(CallManager manager, Handler handler) {
        super(handler);
        owner = manager;
    }
    
    /**
     * Any content change triggers a full refresh. The selfChange flag is not used.
     */
    @Override
    public void onChange(boolean selfChange) {
        Log.d("RedAlertWallpaper:CallManager", "Change noticed");
        CallManager.refreshState(owner);
        super.onChange(selfChange);
    }
}
