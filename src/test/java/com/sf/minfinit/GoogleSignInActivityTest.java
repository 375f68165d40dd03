/*
 * Drives GoogleSignInActivity through Robolectric to check where it sends the user after sign-in:
 * the profile list, the last open alarm with the list beneath it, or the list with an alarm ID
 * taken from a notification. Shadow activities queue started activities, and
 * getNextStartedActivity removes them one at a time, so each test reads the screens in launch
 * order. When MPreferences holds an app password, it must be typed correctly before the list
 * opens.
 */
package com.sf.minfinit;

import static com.sf.minfinit.TestSupport.context;
import static com.sf.minfinit.TestSupport.dialogMessage;
import static com.sf.minfinit.TestSupport.idle;
import static com.sf.minfinit.TestSupport.saveProfile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.sf.minfinit.classes.ConnectionProfile;
import com.sf.minfinit.classes.MPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /** Taps the sign-in button and hands back the account Google's sign-in screen would. */
    private GoogleSignInActivity signIn() {
        GoogleSignInActivity activity = Robolectric.buildActivity(GoogleSignInActivity.class).setup().get();
        activity.findViewById(R.id.sign_in_button).performClick();
        // The click starts the Google sign-in screen for a result; its intent is kept so the faked
        // answer below can be matched to that request.
        ShadowActivity.IntentForResult signInScreen = shadowOf(activity).getNextStartedActivityForResult();
        // startActivityForResult also queues the launch as a plain started activity; removing it
        // here means a test's first getNextStartedActivity is the screen opened after sign-in.
        shadowOf(activity).getNextStartedActivity();
        // The first test treats this default account as having no display name.
        Intent account = new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.createDefault());
        // Answers the captured request with RESULT_OK and the account; idle then runs the queued
        // work the result sets off.
        shadowOf(activity).receiveResult(signInScreen.intent, Activity.RESULT_OK, account);
        idle();
        return activity;
    }

    @Test
    public void signingInWithGoogleOpensTheAlarmList() {
        GoogleSignInActivity activity = signIn();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileListActivity.class.getName(), next.getComponent().getClassName());
        // Without a notification the extra is present but empty, not absent.
        assertEquals("", next.getStringExtra("openDeviceID"));
        assertTrue(activity.isFinishing());
        assertTrue(FirebaseAuth.getInstance().getCurrentUser() != null);
        assertTrue("an account without a name keeps the default one", MPreferences.getInstance(context()).isDefaultName());
    }

    @Test
    public void theAppPasswordMustBeGivenRight() {
        MPreferences preferences = MPreferences.getInstance(context());
        // With the password enabled, sign-in succeeds but the next clicks are checked against
        // etClave: empty, then wrong, then "9999".
        preferences.setClave(true);
        preferences.setPassword("9999");
        GoogleSignInActivity activity = signIn();
        EditText clave = activity.findViewById(R.id.etClave);

        activity.findViewById(R.id.sign_in_button).performClick();
        assertEquals("Debe ingresar la clave", dialogMessage());

        clave.setText("1111");
        activity.findViewById(R.id.sign_in_button).performClick();
        assertEquals("La clave es incorrecta", dialogMessage());
        // A wrong password must start nothing, so the queue is empty here.
        assertNull(shadowOf(activity).getNextStartedActivity());

        clave.setText("9999");
        activity.findViewById(R.id.sign_in_button).performClick();
        assertEquals(ProfileListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSignedInUserGoesBackToTheLastOpenAlarm() {
        ConnectionProfile casa = saveProfile("Casa", TestSupport.DEVICE_ID);
        MPreferences.getInstance(context()).setLastProfileID(casa.getProfileID());
        // The user is signed in before the activity is built, so it navigates straight away
        // without any click.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(null, null));

        GoogleSignInActivity activity = Robolectric.buildActivity(GoogleSignInActivity.class).setup().get();

        // The control is opened on top of the list: the newest screen comes first.
        Intent control = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceControlActivity.class.getName(), control.getComponent().getClassName());
        assertEquals(casa.getProfileID(), control.getStringExtra("profileId"));
        assertEquals(ProfileListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAlarmNamedByANotificationIsHandedToTheList() {
        ConnectionProfile casa = saveProfile("Casa", TestSupport.DEVICE_ID);
        MPreferences.getInstance(context()).setLastProfileID(casa.getProfileID());
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(null, null));
        // Built as a notification tap would be, with the alarm's ID in the id extra, matching the
        // intent the messaging test expects.
        Intent fromNotification = new Intent(context(), GoogleSignInActivity.class).putExtra("id", "F7654321");

        GoogleSignInActivity activity = Robolectric.buildActivity(GoogleSignInActivity.class, fromNotification).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("F7654321", next.getStringExtra("openDeviceID"));
        // Only the list is started: the ID from the notification is passed on as openDeviceID and
        // the last open profile is not opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
