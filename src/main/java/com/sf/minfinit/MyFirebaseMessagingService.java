/*
 * Turns incoming Firebase Cloud Messaging data messages into local notifications that open the
 * sign-in screen for the device named in the message. onMessageReceived finds the profile whose
 * device ID matches the "id" data field and chooses the title and body. It passes them to
 * mostrarNotificacion together with the channel and sound names from the payload.
 */
package com.sf.minfinit;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sf.minfinit.classes.ConnectionProfileList;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMessagingServ";


    @Override
    public void onNewToken(String token) {
        // The new token is only logged; nothing here stores or sends it.
        super.onNewToken(token);
        Log.d(TAG, "onNewToken");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "Mensaje recibido de: " + remoteMessage.getFrom());

        if ( remoteMessage.getNotification() != null ) {
            Log.d(TAG, "Notificación: " + remoteMessage.getNotification().getBody());
        }

        // Only messages with a data payload produce a notification; a notification-only message is
        // just logged.
        if ( remoteMessage.getData().size() > 0) {
            String deviceId = remoteMessage.getData().get("id");

            ConnectionProfileList connectionProfileList = ConnectionProfileList.getInstance(this);

            String profileName = connectionProfileList.getProfileByDeviceId(deviceId).getProfileName();

            Log.d(TAG, "Data: " + profileName);
            Log.d(TAG, "id: " + deviceId);

            // A message with data alone has no notification part: the alarm's name is the title.
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            mostrarNotificacion(
                    notification != null ? notification.getTitle() : profileName,
                    notification != null ? notification.getBody() : null,
                    remoteMessage.getData().get("dataSound"),
                    remoteMessage.getData().get("android_channel_id"),
                    deviceId
            );
        }
    }

    private void mostrarNotificacion(String title, String body, String dataSound, String androidChannelId, String deviceId) {
        // Opens the sign-in screen in a fresh task, clearing any existing one, and passes the
        // device ID under "id", the key GoogleSignInActivity reads to open that device's profile.
        Intent notificationIntent = new Intent( this, GoogleSignInActivity.class );
        notificationIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
        notificationIntent.putExtra("deviceID", deviceId);
        notificationIntent.putExtra("id", deviceId);
        // A unique action per message gives every message its own PendingIntent, instead of
        // updating one shared through request code 0, so each tap carries its own device ID.
        notificationIntent.setAction( Long.toString(System.currentTimeMillis()) ); // nueva instancia
        PendingIntent pendingIntent;
        // From Android 11 on, the PendingIntent is also marked immutable; earlier versions get
        // only FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
        } else {
            pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        }


        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, androidChannelId)
                        .setSmallIcon( R.drawable.ic_icono_app )
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(pendingIntent);

        // The sound is a raw resource of this app whose name is the dataSound value; an absent or
        // empty value leaves the builder's sound unset.
        if (dataSound != null && !dataSound.isEmpty()) {
            builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/" + dataSound));
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed ID 0 means each new notification replaces the one shown before it.
        notificationManager.notify(0, builder.build());
    }
}
