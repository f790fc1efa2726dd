/*
 * Keeps contacts in a map from id to {name, number} and serves them as a ContentProvider, which
 * install registers under the ContactsContract authority. A raw-contact insert creates an empty
 * entry and returns its id in the URI. Later data inserts read that id from RAW_CONTACT_ID and
 * fill the name or the number. query matches the URI's last segment against the numbers, and
 * delete removes by the id at the end of the URI. Tests seed entries with add and read the map
 * directly.
 */
package uk.co.torrino.app.woozthat;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The phone's contacts provider, in memory: one number and one name a contact. Just what
 * ContactsContract's phone lookup, raw contact and data inserts and contact delete need.
 */
public class FakeContacts extends ContentProvider {

    /** Contact id to {name, number}. */
    final Map<Long, String[]> contacts = new LinkedHashMap<>();
    /**
     * Ids start at 1 and are never reused, even after a delete.
     */
    private long nextId = 1;

    static FakeContacts install() {
        return Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
    }

    /**
     * Returns the id given, so a test can later check that this contact is gone.
     */
    long add(String name, String number) {
        contacts.put(nextId, new String[]{name, number});
        return nextId++;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // getLastPathSegment returns the decoded segment, so an encoded '+' compares as '+'.
        String number = uri.getLastPathSegment();
        for (Map.Entry<Long, String[]> contact : contacts.entrySet()) {
            // Exact string match with no normalising: "+393331234567" does not find "3331234567".
            if (contact.getValue()[1].equals(number)) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // The _ID column gets the id and every other requested column gets the name.
                    row[i] = projection[i].equals(ContactsContract.PhoneLookup._ID) ? contact.getKey() : contact.getValue()[0];
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
            // The returned URI ends with the new id, which applyBatch passes to the back
            // references of the data inserts.
            return ContentUris.withAppendedId(uri, add("", ""));
        }
        String[] contact = contacts.get(values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
        // Any other MIME type is taken as the name row.
        if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
            contact[1] = values.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER);
        } else {
            contact[0] = values.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
        }
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Returns the number of rows removed, 1 or 0.
        return contacts.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Updates change nothing and report zero rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
