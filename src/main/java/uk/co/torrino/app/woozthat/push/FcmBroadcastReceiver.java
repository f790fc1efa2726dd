/*
 * Receives Firebase messaging callbacks: each new token goes to FcmInstanceIDService to be stored
 * and sent to the server, and each data message becomes a system notification that opens
 * SplashActivity. Messages whose info value is 1 are first saved in the app_settings preferences
 * and then shown. All other messages must carry payload, action, mt, mid and dt, and only action
 * "1" produces a notification. Any exception while reading the data map is logged and the message
 * is dropped.
 */
package uk.co.torrino.app.woozthat.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.UUID;

import uk.co.torrino.app.woozthat.R;
import uk.co.torrino.app.woozthat.SplashActivity;
import uk.co.torrino.app.woozthat.utility.Constants;

public class FcmBroadcastReceiver extends FirebaseMessagingService implements Constants {

    /**
     * Set from the mt key of the latest non-info message; in this class it is read only by the log
     * line in onMessageReceived.
     */
    private String strMessageType;
    private String strMessageID;


    @Override
    public void onNewToken(String token) {
        Log.d("AppLog", "Refreshed token: " + token);
        // Token storage and upload are delegated to FcmInstanceIDService, which uses this service
        // as its Context.
        FcmInstanceIDService tokenHandler = new FcmInstanceIDService(token, this);
        tokenHandler.startUpdateToken();
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("AppLog", "push received [" + remoteMessage.getMessageId() + "]");
        String payload;
        String action;
        String dt;

        Map extras = remoteMessage.getData();
        try {
            Log.d("AppLog", "FcmBroadcastReceiver Extras:" + extras);
            if (extras.containsKey("info")) {
                // Integer.valueOf throws on a non-numeric value, so such a message ends in the
                // catch block without a notification.
                int info = Integer.valueOf(extras.get("info").toString());
                if (info == 1) {
                    // Info message: store it for the app and show it as a notification
                    SharedPreferences prefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE);

                    String msg = extras.get("payload").toString();
                    if (msg == null || msg.isEmpty())
                        msg = "";

                    prefs.edit().putBoolean("NOTIFICA", true).apply();
                    prefs.edit().putString("NOTIFICA_MESSAGGIO", msg).apply();

                    handleNotification(msg);
                    return;
                }
            }


            // If any of these five keys is missing, get returns null and toString throws, so the
            // message is logged in the catch block and ignored.
            payload = extras.get("payload").toString();
            action = extras.get("action").toString();
            strMessageType = extras.get("mt").toString();
            strMessageID = extras.get("mid").toString();
            dt = extras.get("dt").toString();


            Log.i("AppLog", "Received push payload[" + payload + "] action [" + action + "] mt [" + strMessageType + "] mid [" + strMessageID + "] dt [" + dt + "]");

            if (payload != null && action != null) {
                Log.i("AppLog", "Handling push message" + action);
                // Only action "1" shows a notification; action "2", for example, is only logged as
                // unexpected.
                if (action.equals("1")) {
                    handleNotification(payload);
                } else {
                    Log.e("AppLog", "Unexpected push action");
                }

            } else {
                Log.e("AppLog", "Unexpected push format");
            }

        } catch (Exception e) {
            Log.e("AppLog", "Error on push received : " + e.toString());
        }


    }

    /**
     * Posts one notification titled with the app name and showing strMessage; tapping it opens
     * SplashActivity with the NOTIFICATION extra set to true and then dismisses it.
     */
    private void handleNotification(String strMessage) {
        Log.i("AppLog", "push sending notification [" + strMessage + "]");
        long when = System.currentTimeMillis();
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String strTitle = getString(R.string.app_name);

        Intent notificationIntent = new Intent(this, SplashActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String uuid = newRandomUUID();
        // The id comes from a random UUID's hash, so each notification normally gets its own id
        // and PendingIntent request code and does not replace an earlier one.
        int notificationId = uuid.hashCode();
        notificationIntent.putExtra("NOTIFICATION", true);

        // FLAG_UPDATE_CURRENT updates the extras when a PendingIntent with the same request code
        // already exists.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String CHANNEL_ID="default";
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this,CHANNEL_ID)
                .setContentTitle(strTitle)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentText(strMessage)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        // From Android O onward a notification needs a channel, so the builder is moved to the
        // channel named after the package, which is created with default importance or reused if
        // it already exists.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String CHANNEL_ID2 = "uk.co.torrino.app.woozthat";
            mBuilder.setChannelId(CHANNEL_ID2);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID2, "AppLog", importance);

            if (mNotificationManager!=null)
                mNotificationManager.createNotificationChannel(mChannel);

        }

        // On Lollipop through Nougat, a transparent small icon tinted with buttonMediumColor
        // replaces the launcher icon.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
            mBuilder.setSmallIcon(R.drawable.ic_launcher_transparent).setColor(ContextCompat.getColor(this, R.color.buttonMediumColor));


        mNotificationManager.notify(notificationId, mBuilder.build());

    }

    /**
     * Returns a random UUID as 32 hex characters, with its four hyphens removed.
     */
    private String newRandomUUID() {
        String uuidRaw = UUID.randomUUID().toString();

        return uuidRaw.replaceAll("-", "");
    }


}
