/*
 * Hands MyFirebaseMessagingService a RemoteMessage built from a Bundle and checks the notification
 * it posts: its channel, title, text, and the intent that opens GoogleSignInActivity with the
 * alarm's device ID. Firebase is set up after each reset so the service can run.
 */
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

    /** A push for the saved alarm "Casa", with its data keys; the notification keys are the test's. */
    private static Notification receive(Bundle message) {
        // The alarm is saved first; the data-only test shows the title is then taken from its
        // name.
        TestSupport.saveProfile("Casa", DEVICE_ID);
        // "from" names a topic made of the device ID and group; the data keys below go into every
        // message, while the gcm.n.* notification keys come from each test.
        message.putString("from", "/topics/" + DEVICE_ID + TestSupport.GROUP);
        message.putString("google.message_id", "1");
        message.putString("id", DEVICE_ID);
        message.putString("android_channel_id", "alarmas");
        message.putString("dataSound", "siren");

        // onMessageReceived is called directly on a Robolectric-built service, so no real delivery
        // takes part.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));

        NotificationManager manager = context().getSystemService(NotificationManager.class);
        // Takes the first posted notification; if none was posted, get(0) throws.
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void aMessageForASavedAlarmIsNotifiedAndOpensThatAlarm() {
        Bundle message = new Bundle();
        // With gcm.n.e set, the title and body given here are expected on the posted notification.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Casa");
        message.putString("gcm.n.body", "Alarma disparada");

        Notification notification = receive(message);
        assertEquals("alarmas", notification.getChannelId());
        assertEquals("Casa", shadowOf(notification).getContentTitle().toString());
        assertEquals("Alarma disparada", shadowOf(notification).getContentText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GoogleSignInActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(DEVICE_ID, open.getStringExtra("id"));
    }

    @Test
    public void aMessageWithDataAloneIsNotifiedUnderTheAlarmsName() {
        // With no gcm.n.* keys at all the title still comes out as "Casa", the saved alarm's name.
        Notification notification = receive(new Bundle());

        assertEquals("Casa", shadowOf(notification).getContentTitle().toString());
        assertEquals(DEVICE_ID, shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("id"));
    }
}
