/*
 * Keeps a per-contact filter level for five kinds of events (data types 0 to 4: calls, SMS,
 * WhatsApp, Viber messages, Viber calls), each in its own SQLite table and mirrored in an
 * in-memory map keyed by contact id. initialize builds the single instance and hands it to
 * LoadFilterTask, and waitForInstance waits on loadLock while loaded is false. incrementFilter
 * steps a contact's level and writes the table and map together, setting a per-type dirty flag
 * that takeDirtyFlag reads and clears. The lookup methods query the Android contacts provider for
 * name and photo and attach the level stored in the matching map.
 */
package app.contactfilter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.HashMap;

public class ContactFilterStorage {
    /**
     * Tag for every Log call in this class.
     */
    private static final String LOGTAG = "RedAlert:ContactFilterStorage";
    /**
     * Single shared instance; stays null until initialize runs, and peekInstance and
     * waitForInstance return null until then.
     */
    private static ContactFilterStorage instance = null;
    private Context context = null;
    /**
     * Each filter map holds Long contact id keys mapped to ContactFilter values. Keys come from
     * autoboxed long values, so a lookup must also pass a long; an Integer key would never match.
     */
    private HashMap smsFilters = new HashMap();
    private HashMap callFilters = new HashMap();
    private HashMap whatsAppFilters = new HashMap();
    private HashMap viberMsgFilters = new HashMap();
    private HashMap viberCallFilters = new HashMap();
    /**
     * Maps an Integer data type to a Boolean that is set to true whenever that type's filters
     * change or are reloaded, and is cleared by takeDirtyFlag.
     */
    private HashMap dirty = new HashMap();
    /**
     * Monitor that waitForInstance waits on; package-private together with loaded so the loading
     * task in this package can reach them.
     */
    final Object loadLock = new Object();
    boolean loaded = false;
    
    /**
     * Opens a writable database once and closes it right away, so a failure to open or update it
     * is logged when the instance is built; the exception is swallowed and construction still
     * completes.
     */
    private ContactFilterStorage(Context ctx) {
        context = ctx;
        SQLiteDatabase db = null;
        try {
            ContactFilterDatabase dbh = new ContactFilterDatabase(context);
            db = dbh.getWritableDatabase();
        } catch (Exception e) {
            Log.e(LOGTAG, "Updating/opening database failed");
        } finally {
            if (db != null) db.close();
        }
    }
    
    /**
     * Returns the instance without waiting, so the caller may get null or an instance whose maps
     * are still being filled.
     */
    static ContactFilterStorage peekInstance() {
        return ContactFilterStorage.instance;
    }
    
    /**
     * Returns null before initialize; otherwise returns the instance, blocking the caller when
     * loading has not finished yet.
     */
    public static ContactFilterStorage waitForInstance() {
        if (ContactFilterStorage.instance == null) return null;
        // This check runs outside the lock and only decides whether to log the warning; the check
        // that decides whether to wait is repeated inside the synchronized block.
        if (!instance.loaded) Log.w(LOGTAG, "Not finished loading yet, blocking UI thread");
        synchronized(instance.loadLock) {
            if (!instance.loaded) {
                try {
                    // A single wait is made; once it returns, or is interrupted, the instance is
                    // returned as it is.
                    instance.loadLock.wait();
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
        return instance;
    }
    
    // Get the hashmap for filters, based on the datatype of the filter
    private HashMap getFilterMap(int dataType) {
        // Unknown data types give null, and every public method treats a null map as a no-op or an
        // empty result.
        switch (dataType) {
            case 1:
                return smsFilters;
            case 0:
                return callFilters;
            case 2:
                return whatsAppFilters;
            case 3:
                return viberMsgFilters;
            case 4:
                return viberCallFilters;
        }
        return null;
    }
    
    // Get the table name used in the database for a data-type
    private String getTableName(int dataType) {
        // Uses the same type numbers as getFilterMap, so for any data type both methods return
        // null together or non-null together.
        switch (dataType) {
            case 1:
                return "SMS";
            case 0:
                return "Calls";
            case 2:
                return "WhatsApp";
            case 3:
                return "ViberMsg";
            case 4:
                return "ViberCall";
        }
        return null;
    }
    
    /**
     * Only the first call creates the instance and starts loading, and returns true; later calls
     * ignore ctx and return false.
     */
    public static boolean initialize(Context ctx) {
        // not synchronized, call it from the main thread
        if (ContactFilterStorage.instance==null) {
            ContactFilterStorage.instance = new ContactFilterStorage(ctx);
            // load from DB in the background
            ContactFilterStorage.instance.startLoading();
            return true;
        } else {
            return false;
        }
    }
    
    // start loading filters from database to memory using the async task
    private void startLoading() {
        // Runs LoadFilterTask with this instance; filling the maps happens there and not on the
        // caller's thread.
        new LoadFilterTask(this).execute(/* no params */);
    }
    
    /**
     * Rebuilds one map from its table and checks each stored contact against the contacts
     * provider. Rows whose contact still resolves to the same id are kept, rows whose contact
     * moved to a new id are rewritten, and rows whose contact is gone are deleted.
     */
    private void loadFilters(String tableName, HashMap map) {
        // Cleared first, so if the query fails partway the map holds only the rows read before the
        // exception.
        map.clear();
        ContactFilter filter;
        ContentResolver resolver;
        ContentValues insertData;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            ContactFilterDatabase dbh = new ContactFilterDatabase(context);
            db = dbh.getWritableDatabase();
            cursor = db.query(tableName,
                new String[] {
                    "rowid",
                    "contactid",
                    "lookupkey",
                    "filter"
                },
                null, // selection
                null, // selectionArgs
                null, // groupBy
                null, // having
                null  // orderBy
            );
            if (cursor.getCount()>0) {
                resolver = context.getContentResolver();
                for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    filter = new ContactFilter(
                        cursor.getString(cursor.getColumnIndexOrThrow("lookupkey")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("rowid")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("contactid")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("filter"))
                    );
                    // Builds a lookup URI from the stored id and lookup key; lookupContact
                    // resolves it to the contact's current URI, or null when no contact matches.
                    Uri myContactCurrentLookup = ContactsContract.Contacts.getLookupUri(filter.contactId, filter.lookupKey);
                    Uri myContactNewLookup = ContactsContract.Contacts.lookupContact(resolver, myContactCurrentLookup);
                    boolean sameLookup = false;
                    if (myContactNewLookup != null) {
                        String current = myContactCurrentLookup.getLastPathSegment();
                        String newlook = myContactNewLookup.getLastPathSegment();
                        // Compares the last path segments of both URIs. For example, with stored
                        // id 12, if lookupContact returns a URI ending in 12 the row is kept as it
                        // is; if it ends in 40, the contact was re-linked and the row is updated
                        // below.
                        sameLookup = current.equals(newlook);
                    }
                    if (sameLookup) {
                        // everything is fine
                        map.put(filter.contactId, filter);
                    } else {
                        // no contact with that ID or its lookup key changed,
                        // look it up again and update if a contact is found
                        Cursor contactDataCursor = null;
                        String[] projection = {
                            ContactsContract.Contacts._ID,
                            ContactsContract.Contacts.LOOKUP_KEY
                        };
                        try {
                            // With a null resolved URI the cursor stays null, which sends the row
                            // down the delete branch.
                            if (myContactNewLookup != null) {
                                contactDataCursor = resolver.query(myContactNewLookup, projection,
                                        null, null, null);
                            }
                            if (contactDataCursor != null && contactDataCursor.getCount()!=0) {
                                // new contact_id found, update contactfilter
                                contactDataCursor.moveToFirst();
                                // The map key changes to the new id, so the filter is filed under
                                // the contact's current id rather than the stored one.
                                filter.contactId = contactDataCursor.getLong(
                                        contactDataCursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                                filter.lookupKey = contactDataCursor.getString(
                                        contactDataCursor.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY));
                                insertData = new ContentValues();
                                insertData.put("contactid", filter.contactId);
                                insertData.put("lookupkey", filter.lookupKey);
                                // Rows are addressed by SQLite rowid, which stays the same while
                                // contactid and lookupkey change.
                                int affectedRows = db.update(
                                    tableName, insertData,
                                    "rowid = ?",
                                    new String[] { String.valueOf(filter.rowId) }
                                );
                                Log.d(LOGTAG, "Filter Contact "+filter.contactId+" link updated. Succeeded: "+affectedRows);
                                map.put(filter.contactId, filter);
                            } else {
                                // no contact available with that lookup key anymore. Just delete the contactfilter
                                int affectedRows = db.delete(
                                    tableName,
                                    "rowid = ?",
                                    new String[] { String.valueOf(filter.rowId) }
                                );
                                Log.d(LOGTAG, "Filter Contact "+filter.contactId+" no longer exists, deleted from filter database. Succeeded: "+affectedRows);
                            }
                        } catch (RuntimeException e) {
                            // A provider failure for one row only skips that row: it is neither
                            // kept in memory nor changed in the table, and the loop goes on.
                            Log.e(LOGTAG, "Lookup Contact failed: " + e.getMessage());
                        } finally {
                            if (contactDataCursor != null) {
                                contactDataCursor.close();
                            }
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            Log.e(LOGTAG, "Fetching ContactFilters records out of Database failed: " + e.getMessage());
            // Returning early skips the closing log line; the finally block still closes the
            // cursor and database.
            return;
        } finally {
            if (cursor!=null) cursor.close();
            if (db!=null) db.close();
        }
        Log.d(LOGTAG, "Loaded " + map.size() + " filtercontacts from table " + tableName);
    }
    
    /**
     * Steps a contact's level through none, 1, 2 and back to none, and returns the new level, or 0
     * when the filter was removed or the database work failed.
     */
    public int incrementFilter(long contactID, String lookupKey, int dataType) {
        // get the memory-filter
        String tableName = getTableName(dataType);
        HashMap map = getFilterMap(dataType);
        if (map==null) return 0;
        // Marked dirty before any database work, so the flag is set even if the write below fails.
        dirty.put(dataType, true);
        // get the database
        SQLiteDatabase db = null;
        int retValue;
        try {
            ContactFilterDatabase dbh = new ContactFilterDatabase(context);
            db = dbh.getWritableDatabase();
            // get filter from memory
            ContactFilter filter = (ContactFilter) map.get( contactID );
            if (filter==null) {
                // nothing was there, create new
                filter = new ContactFilter(lookupKey, -1, contactID, 1);
                // save
                ContentValues insertData = new ContentValues();
                insertData.put("contactid", filter.contactId);
                insertData.put("lookupkey", filter.lookupKey);
                insertData.put("filter", filter.filter);
                // insertOrThrow throws on failure instead of returning -1, so the catch below
                // handles it and the map is left unchanged.
                filter.rowId = db.insertOrThrow(tableName, null, insertData);
                // save to memory
                map.put(filter.contactId, filter);
                // return the new filter value
                retValue = filter.filter;
            } else {
                // The in-memory level is raised before the database write.
                filter.filter++;
                // Level 3 is never stored: going past 2 removes the filter from both the table and
                // the map. For example, a contact at level 2 is deleted and the method returns 0.
                if (filter.filter>2) {
                    // delete
                    int affectedRows = db.delete(
                        tableName,
                        "rowid = ?",
                        new String[] { String.valueOf(filter.rowId) }
                    );
                    if (affectedRows!=1) Log.e(LOGTAG,"Failed to remove contactfilter from database - Affected Rows " + affectedRows);
                    // remove also from memory
                    map.remove(contactID);
                    // 0 is the same value getFilterValue gives for a contact with no filter.
                    retValue = 0;
                } else {
                    // update
                    ContentValues insertData = new ContentValues();
                    insertData.put("filter", filter.filter);
                    int affectedRows = db.update(
                        tableName, insertData,
                        "rowid = ?",
                        new String[] { String.valueOf(filter.rowId) }
                    );
                    if (affectedRows!=1) Log.e(LOGTAG,"Failed to update contactfilter from database - Affected Rows " + affectedRows);
                    retValue = filter.filter;
                }
            }
        } catch (RuntimeException e) {
            Log.e(LOGTAG, "Failed to remove/store new/updated contactfilter in database: " + e.getMessage());
            // On a failure the caller sees 0, the same as a removed filter.
            retValue = 0;
        } finally {
            if (db!=null) db.close();
        }
        return retValue;
    }
    
    /**
     * Reads the dirty flag for a type and resets it to false. For example, after incrementFilter
     * on type 1, the first call returns true and the next returns false. A type that was never
     * marked returns false.
     */
    public boolean takeDirtyFlag(int dataType) {
        if (dirty.containsKey(dataType)) {
            boolean value = (boolean) dirty.get(dataType);
            dirty.put(dataType, false);
            return value;
        } else {
            return false;
        }
    }
    
    /**
     * Fills a ContactInfo from the contacts provider by contact id, and attaches the stored filter
     * level for the given type.
     */
    public ContactInfo lookupContactById(long contactID, int dataType) {
        ContactInfo ret = new ContactInfo();
        // get the memory-filter
        HashMap map = getFilterMap(dataType);
        // Ids below 1 are skipped without querying, and the empty ContactInfo is returned.
        if (map==null || contactID<1) {
            Log.d(LOGTAG, "Skipped lookup because contact ID: " + contactID);
            return ret;
        }
        // get resolver to load contact data
        ContentResolver resolver = context.getContentResolver();
        // get data from Contact storage (android)
        Cursor contactDataCursor = null;
        // ApiLevel.supportsPhotoUri() picks the projection: PHOTO_URI when it is true, otherwise
        // PHOTO_ID, from which a photo URI is built by hand.
        String[] projection = (ApiLevel.supportsPhotoUri()
            ? new String[] {
                ContactsContract.Contacts._ID, 
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_URI
            }
            : new String[] {
                ContactsContract.Contacts._ID, 
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_ID
            }
        );
        try {
            contactDataCursor = resolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                projection, 
                ContactsContract.Contacts._ID+"= ?",
                new String[] { String.valueOf(contactID) },
                null
            );
            if (contactDataCursor != null && contactDataCursor.getCount()>0) {
                // use the first row
                contactDataCursor.moveToFirst();
                ret.contactId = contactID;
                if (ApiLevel.supportsPhotoUri()) {
                    ret.name  = contactDataCursor.getString(
                        contactDataCursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                    String uriNullablePre10API = contactDataCursor.getString(
                        contactDataCursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_URI));
                    // An empty or null photo string leaves photoUri unset.
                    if ( uriNullablePre10API != null && uriNullablePre10API.length()>0 ) {
                        ret.photoUri = Uri.parse(uriNullablePre10API);
                    }
                } else {
                    ret.name = contactDataCursor.getString(
                        contactDataCursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                    // for backward compat, building uri for photo manually
                    long photoId = contactDataCursor.getLong(
                        contactDataCursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_ID));
                    // A photo id of 0 means no photo. Otherwise the URI is built as
                    // contacts/<id>/photo. For example, contact 7 becomes
                    // Contacts.CONTENT_URI/7/photo.
                    if ( photoId > 0 ) {
                        ret.photoUri = Uri.withAppendedPath(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                            String.valueOf(contactDataCursor.getLong(contactDataCursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID)))),
                            ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                    }
                }
            } else {
                // Marks the contact as not found; the filter level below is still attached from
                // the map.
                ret.contactId = 0;
                Log.d(LOGTAG, "Found no contact for ID " + contactID);
            }
        } catch (RuntimeException e) {
            Log.e(LOGTAG, "Name Lookup for Contact failed: " + e.getMessage());
        } finally {
            if (contactDataCursor != null) {
                contactDataCursor.close();
            }
        }
        // The map is checked even when the provider query found nothing or threw, so a stored
        // level is reported for an id that is no longer in the contacts.
        if (map.containsKey(contactID)) {
            ret.filter = ((ContactFilter) map.get(contactID)).filter;
            Log.d(LOGTAG, "Found contact alertfilter for contact_id " + contactID + " Found Name: " + ret.name);
        } else {
            Log.d(LOGTAG, "Found no contact alertfilter for contact_id " + contactID + " Found Name: " + ret.name);
        }
        return ret;
    }
    
    /**
     * Finds a contact by exact display name in the Data table and returns its stored filter level
     * and photo. The name in the result is the name passed in.
     */
    public ContactInfo lookupContactByName(String name, int dataType) {
        ContactInfo ret = new ContactInfo();
        // get the memory-filter
        HashMap map = getFilterMap(dataType);
        // Null or empty names and unknown types return the empty ContactInfo without a query.
        if (map==null || name==null || name.length()==0) return ret;
        // get resolver to load contact data
        ContentResolver resolver = context.getContentResolver();
        // get data from Contact storage (android)
        Cursor contactDataCursor = null;
        // lookup the contact-id and photo for that display name
        String[] projection = (ApiLevel.supportsPhotoUri()
            ? new String[] {
                ContactsContract.Data.CONTACT_ID, 
                ContactsContract.CommonDataKinds.Photo.PHOTO_URI
            }
            : new String[] {
                ContactsContract.Data.CONTACT_ID, 
                ContactsContract.CommonDataKinds.Photo.PHOTO_ID
            }
        );
        try {
            contactDataCursor = resolver.query(
                ContactsContract.Data.CONTENT_URI,
                projection,
                ContactsContract.Data.DISPLAY_NAME + " = ?",
                new String[]{name},
                null
            );
            // The Data table has one row per data item, so one contact can match several rows.
            // Only the first row is used.
            if (contactDataCursor != null && contactDataCursor.getCount()>0) {
                // use the first one
                if (contactDataCursor.getCount()>1) Log.w(LOGTAG, "More than one contact ("+contactDataCursor.getCount()+") found for name '"+name+"' lookup, using the first");
                contactDataCursor.moveToFirst();
                // The contact id read here is used only for the filter lookup and the photo URI.
                long contactID = contactDataCursor.getLong(contactDataCursor.getColumnIndexOrThrow(ContactsContract.Data.CONTACT_ID));
                if (map.containsKey(contactID)) {
                    ret.filter = ((ContactFilter) map.get(contactID)).filter;
                    Log.d(LOGTAG, "Found contact for name '"+name+"' and found contactfilter "+ret.filter);
                } else {
                    Log.d(LOGTAG, "Found contact for name '"+name+"' and but no contactfilter stored");
                }
                ret.name = name;
                if (ApiLevel.supportsPhotoUri()) {
                    String uriNullable = contactDataCursor.getString(contactDataCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Photo.PHOTO_URI));
                    if (uriNullable != null && uriNullable.length()>0) {
                        ret.photoUri = Uri.parse(uriNullable);
                    }
                } else {
                    // for backward compat, building uri for photo manually
                    long photoId = contactDataCursor.getLong(contactDataCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Photo.PHOTO_ID));
                    if ( photoId > 0 ) {
                        // Same hand-built photo URI as in lookupContactById, using the contact id
                        // from the Data row.
                        ret.photoUri = Uri.withAppendedPath(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                            String.valueOf(contactID)),
                            ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                    }
                }
            } else {
                Log.d(LOGTAG, "Found no contact for name " + name);
            }
        } catch (RuntimeException e) {
            Log.e(LOGTAG, "Lookup Name failed: " + e.getMessage());
        } finally {
            if (contactDataCursor != null) {
                contactDataCursor.close();
            }
        }
        return ret;
    }
    
    /**
     * Resolves a phone number to a contact through PhoneLookup and returns its id, name, photo and
     * stored filter level for the type.
     */
    public ContactInfo lookupContactByNumber(String number, int dataType) {
        ContactInfo ret = new ContactInfo();
        // get the memory-filter
        HashMap map = getFilterMap(dataType);
        // Null or empty numbers and unknown types return the empty ContactInfo without a query.
        if (map==null || number==null || number.length()==0) return ret;
        // get resolver to load contact data
        ContentResolver resolver = context.getContentResolver();
        // get data from Contact storage (android)
        Cursor contactDataCursor = null;
        // lookup the contact attached to that phone-number
        String[] projection = (ApiLevel.supportsPhotoUri()
            ? new String[] {
                ContactsContract.PhoneLookup._ID, 
                ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Photo.PHOTO_URI
            }
            : new String[] {
                ContactsContract.PhoneLookup._ID, 
                ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Photo.PHOTO_ID
            }
        );
        try {
            // The number is URI-encoded and appended to the PhoneLookup filter URI, so characters
            // such as '+' or '#' do not break the path.
            contactDataCursor = resolver.query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri
                        .encode(number)), projection, null, null, null);
            if (contactDataCursor != null && contactDataCursor.getCount()>0) {
                // use the first one
                if (contactDataCursor.getCount()>1) Log.w(LOGTAG,"More than one contact (" + contactDataCursor.getCount()
                        + ") found for number '"+number+"' lookup, using the first");
                contactDataCursor.moveToFirst();
                // In PhoneLookup rows, _ID is the contact id, so it can be used directly as a key
                // into the filter map.
                long contactID = contactDataCursor.getLong(contactDataCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
                ret.contactId = contactID;
                if (map.containsKey(contactID)) {
                    ret.filter = ((ContactFilter) map.get(contactID)).filter;
                    Log.d(LOGTAG, "Found contact for number '"+number+"' and found contactfilter "+ret.filter);
                } else {
                    Log.d(LOGTAG, "Found contact for number '"+number+"' and but no contactfilter stored");
                }
                ret.name = contactDataCursor.getString(contactDataCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                if (ApiLevel.supportsPhotoUri()) {
                    String uriNullable = contactDataCursor.getString(contactDataCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Photo.PHOTO_URI));
                    if (uriNullable != null && uriNullable.length()>0) {
                        ret.photoUri = Uri.parse(uriNullable);
                    }
                } else {
                    // for backward compat, building uri for photo manually
                    long photoId = contactDataCursor.getLong(contactDataCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Photo.PHOTO_ID));
                    if ( photoId > 0 ) {
                        ret.photoUri = Uri.withAppendedPath(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                            String.valueOf(contactID)),
                            ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                    }
                }
            } else {
                Log.d(LOGTAG, "Found no contact for number " + number);
            }
        } catch (RuntimeException e) {
            Log.e(LOGTAG, "Lookup Number failed: " + e.getMessage());
        } finally {
            if (contactDataCursor != null) {
                contactDataCursor.close();
            }
        }
        return ret;
    }
    
    /**
     * Reads the level from memory only, with no database access. It returns 0 both for an unknown
     * type and for a contact without a filter.
     */
    public int getFilterValue(long contactID, int dataType) {
        // get the memory-filter for filter alerts
        HashMap map = getFilterMap(dataType);
        if (map==null) return 0;
        // check if a filter exists
        ContactFilter filter = (ContactFilter) map.get(contactID);
        // if nothing set, there was no filter
        return (filter==null) ? 0 : filter.filter;
    }
    
    /**
     * Marks the type dirty and rebuilds its map synchronously on the calling thread. This includes
     * the database query and the contacts-provider checks done by loadFilters.
     */
    public void reloadFilters(int dataType) {
        String tableName = getTableName(dataType);
        HashMap map = getFilterMap(dataType);
        if (map==null) return;
        // mark as dirty
        dirty.put(dataType, true);
        // reload
        loadFilters(tableName, map);
    }
    
    /**
     * Deletes every row of the type's table and empties its map. Unlike incrementFilter and
     * reloadFilters, it does not set the dirty flag.
     */
    public void resetFilters(int dataType) {
        String tableName = getTableName(dataType);
        HashMap map = getFilterMap(dataType);
        if (map==null) return;
        // get the database
        SQLiteDatabase db = null;
        try {
            ContactFilterDatabase dbh = new ContactFilterDatabase(context);
            db = dbh.getWritableDatabase();
            // remove all filter
            int affectedRows = db.delete(tableName, null, null);
            Log.d(LOGTAG, "Reset all (" + affectedRows + ") contactfilter for table " + tableName);
            // The map is cleared only after the delete succeeds, so after a failure memory still
            // matches the table.
            map.clear();
        } catch (RuntimeException e) {
            Log.e(LOGTAG, "delete all contactfilter in database: " + e.getMessage());
        } finally {
            if (db!=null) db.close();
        }
    }
}
