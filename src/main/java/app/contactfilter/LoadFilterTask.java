package app.contactfilter;

import android.os.AsyncTask;

/**
 * Loads every filter table of the storage into memory off the main thread, then marks the storage
 * loaded and wakes the callers blocked in waitForInstance.
 */
class LoadFilterTask extends AsyncTask<Void, Void, Void> {
    private final ContactFilterStorage storage;

    LoadFilterTask(ContactFilterStorage storage) {
        super();
        this.storage = storage;
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (int dataType = 0; dataType <= 4; dataType++) {
            storage.reloadFilters(dataType);
        }
        // notified here rather than in onPostExecute: the main thread may be the one waiting
        synchronized (storage.loadLock) {
            storage.loaded = true;
            storage.loadLock.notifyAll();
        }
        return null;
    }
}
