package uk.co.torrino.app.woozthat.utility;

/**
 * Values shared by the classes that implement it.
 */
public interface Constants {

    /**
     * Runtime permissions the app needs before it starts: reading the call state and the call
     * log, calling (the forwarding codes and call-backs) and the contacts.
     */
    String[] REQUIRED_PERMISSIONS = {
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.READ_CALL_LOG,
            android.Manifest.permission.CALL_PHONE,
            android.Manifest.permission.READ_CONTACTS,
            android.Manifest.permission.WRITE_CONTACTS
    };
}
