/*
 * Reads, adds and removes phone contacts through the ContactsContract provider. Both lookups share
 * lookup, which queries the phone-lookup filter URI for a number and returns one column of the
 * first match. getContactName passes a null result on, while getContactId turns it into "".
 * addContact writes a raw contact, a name row and a phone row as one batch. Failures in lookup and
 * addContact are logged and swallowed, whereas deleteContact lets the resolver's exceptions reach
 * the caller.
 */
package uk.co.torrino.app.woozthat.utility;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;

/**
 * The phone's contacts, through ContactsContract.
 */
public class AddressBook {

    /**
     * Display name of the contact with that number, or null.
     */
    public static String getContactName(String number, Context context) {
        // Null for a blank number, no match or a failed query.
        return lookup(number, ContactsContract.PhoneLookup.DISPLAY_NAME, context);
    }

    /**
     * Id of the contact with that number, or "" when there is none.
     */
    public static String getContactId(String number, Context context) {
        String id = lookup(number, ContactsContract.PhoneLookup._ID, context);
        return id == null ? "" : id;
    }

    private static String lookup(String number, String column, Context context) {
        // A null, empty or whitespace-only number returns before any query is made.
        if (number == null || number.trim().isEmpty()) {
            return null;
        }
        // Uri.encode keeps characters such as '+', '#' or spaces inside the single path segment
        // the filter URI expects.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        // try-with-resources closes the cursor on every path and skips a null one.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            // When several contacts share the number only the first row is used; moveToFirst is
            // false on an empty result.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            // Any exception, such as a SecurityException without the contacts permission, ends as
            // a log line and a null result.
            Log.e("MangoAdv", "AddressBook lookup error [" + e + "]");
        }
        return null;
    }

    public static void addContact(String name, String number, Context context) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Null account type and name make a contact tied to no account on the device.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                .build());
        try {
            // The three inserts go in one call; on failure the error is only logged and the caller
            // cannot tell.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            Log.e("MangoAdv", "AddressBook addContact error [" + e + "]");
        }
    }

    public static void deleteContact(String contactId, Context context) {
        // The id becomes a path segment of the aggregated contacts URI, so the whole contact is
        // removed, not one raw contact.
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
        context.getContentResolver().delete(uri, null, null);
    }
}
