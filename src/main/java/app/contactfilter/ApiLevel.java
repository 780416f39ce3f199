package app.contactfilter;

import android.os.Build;

/**
 * Tells which contacts provider columns the running platform offers.
 */
class ApiLevel {
    // Contacts.PHOTO_URI and Photo.PHOTO_URI exist from Honeycomb on
    static boolean supportsPhotoUri() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
