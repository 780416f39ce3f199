package app.contactfilter;

/**
 * One stored contact filter: the table row, the contact it is linked to and its level (1 yellow,
 * 2 red).
 */
class ContactFilter {
    String lookupKey;
    long rowId;
    long contactId;
    int filter;

    ContactFilter(String lookupKey, long rowId, long contactId, int filter) {
        this.lookupKey = lookupKey;
        this.rowId = rowId;
        this.contactId = contactId;
        this.filter = filter;
    }
}
