package com.sf.minfinit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;


import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.sf.minfinit.classes.ArmadoEspecialEscenarioList;
import com.sf.minfinit.classes.ConnectionProfile;
import com.sf.minfinit.classes.ConnectionProfileList;
import com.sf.minfinit.classes.MPreferences;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/** Shared steps of the tests: a clean app, a saved alarm, and the panel's side of the database. */
final class TestSupport {

    static final String DEVICE_ID = "F2345678";
    static final String PASSWORD = "1234";
    static final String GROUP = "G1";

    private TestSupport() {
    }

    /** The app's singletons and the database outlive a test: each test starts from none. */
    static void reset() {
        for (Class<?> type : new Class<?>[]{ConnectionProfileList.class, MPreferences.class,
                ArmadoEspecialEscenarioList.class, FirebaseDatabase.class, FirebaseAuth.class}) {
            try {
                Field field = type.getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        FirebaseApp.clearInstancesForTest();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void initFirebase() {
        FirebaseApp.initializeApp(context());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void voiceOff() {
        MPreferences.getInstance(context()).setSpeechApp(false);
    }

    static ConnectionProfile saveProfile(String name, String deviceId) {
        ConnectionProfile profile = new ConnectionProfile();
        profile.setProfileName(name);
        profile.setDeviceID(deviceId);
        profile.setPassword(PASSWORD);
        profile.setGrupoSuscriptor(GROUP);
        ConnectionProfileList.getInstance(context()).setProfile(profile);
        return profile;
    }

    static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    /** What a panel writes about itself: its credentials, type and firmware, and that it is online. */
    static void panel(String deviceId, String devType) {
        Map<String, Object> credentials = new HashMap<>();
        credentials.put("password", PASSWORD);
        credentials.put("grupo1", GROUP);
        credentials.put("grupo2", "G2");
        credentials.put("grupo3", "G3");
        credentials.put("devType", devType);
        credentials.put("firmBaseRev", "20230101");
        db(deviceId + "/config/credentials").setValue(credentials);
        db(deviceId + "/conexion/estado").setValue("online");
    }

    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static String dialogMessage() {
        TextView message = dialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** Taps a button of the dialog on screen: DialogInterface.BUTTON_POSITIVE and the like. */
    static void tapDialog(int which) {
        dialog().getButton(which).performClick();
        idle();
    }
}
