package app.contactfilter;

import android.net.Uri;

/**
 * Result of a contact lookup in ContactFilterStorage: the contact, its display name and photo, and
 * the filter level stored for it (0 none, 1 yellow, 2 red).
 */
public class ContactInfo {
    public long contactId = 0;
    public String name = null;
    public Uri photoUri = null;
    public int filter = 0;
}
