package com.sf.minfinit;

import static com.sf.minfinit.TestSupport.DEVICE_ID;
import static com.sf.minfinit.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.initFirebase();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void aMessageForASavedAlarmIsNotifiedAndOpensThatAlarm() {
        TestSupport.saveProfile("Casa", DEVICE_ID);
        Bundle message = new Bundle();
        message.putString("from", "/topics/" + DEVICE_ID + TestSupport.GROUP);
        message.putString("google.message_id", "1");
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Casa");
        message.putString("gcm.n.body", "Alarma disparada");
        message.putString("id", DEVICE_ID);
        message.putString("android_channel_id", "alarmas");
        message.putString("dataSound", "siren");

        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));

        NotificationManager manager = context().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("alarmas", notification.getChannelId());
        assertEquals("Casa", shadowOf(notification).getContentTitle().toString());
        assertEquals("Alarma disparada", shadowOf(notification).getContentText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GoogleSignInActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(DEVICE_ID, open.getStringExtra("id"));
    }
}
