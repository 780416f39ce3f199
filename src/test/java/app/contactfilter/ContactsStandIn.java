/*
 * Contacts provider for the tests with one contact, Ann, id 7, number 555, with a photo. query
 * returns one row with the requested columns filled when the first selection argument, or failing
 * that the uri's last path segment, names her. Any other query gets an empty cursor. Writes are
 * accepted and do nothing.
 */
package app.contactfilter;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * Test stand-in for the system's contacts provider: one contact, id 7, "Ann", number 555, with a
 * photo. Any query naming her (by name, id, lookup uri or number) gets her row.
 */
public class ContactsStandIn extends ContentProvider {
    public static final Uri PHOTO = Uri.parse("content://com.android.contacts/contacts/7/photo");

    public static void register() {
        // Registered under the contacts authority, so the storage's ordinary contact queries reach
        // this class.
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // Selection queries carry the value in args; lookups by id, lookup uri or number carry it
        // as the last path segment.
        String asked = args != null ? args[0] : uri.getLastPathSegment();
        if (asked.equals("Ann") || asked.equals("7") || asked.equals("555")) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                String column = projection[i];
                // Only known columns get values; any other requested column is null.
                row[i] = column.equals("_id") || column.equals("contact_id") ? (Object) 7L
                        : column.equals("display_name") ? "Ann"
                        : column.equals("photo_uri") ? PHOTO.toString()
                        : column.equals("lookup") ? "key7" : null;
            }
            cursor.addRow(row);
        }
        // An unmatched value yields an empty cursor that still has the requested columns.
        return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
