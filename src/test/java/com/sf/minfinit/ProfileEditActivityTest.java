/*
 * Drives ProfileEditActivity through creating and editing alarm profiles against a panel that
 * TestSupport.panel writes under a device ID with a model string. A save checks the form, refuses
 * a device ID another profile holds, checks the password and group against the panel's
 * credentials, writes default names into the panel config where none exist, and only then stores
 * the profile and finishes with RESULT_OK. Each save click is followed by idle so the chained
 * database reads and writes finish before the asserts. A QR read through CameraActivity fills in
 * the device ID.
 */
package com.sf.minfinit;

import static com.sf.minfinit.TestSupport.DEVICE_ID;
import static com.sf.minfinit.TestSupport.GROUP;
import static com.sf.minfinit.TestSupport.PASSWORD;
import static com.sf.minfinit.TestSupport.context;
import static com.sf.minfinit.TestSupport.db;
import static com.sf.minfinit.TestSupport.dialogMessage;
import static com.sf.minfinit.TestSupport.idle;
import static com.sf.minfinit.TestSupport.saveProfile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.sf.minfinit.classes.ConnectionProfile;
import com.sf.minfinit.classes.ConnectionProfileList;
import com.sf.minfinit.classes.MPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.initFirebase();
        // Every test starts with a panel at DEVICE_ID whose model string is "M4L", which the first
        // test expects as model index 1.
        TestSupport.panel(DEVICE_ID, "M4L");
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /**
     * A null profileId opens the form for a new alarm; an existing ID loads that profile for
     * editing.
     */
    private ProfileEditActivity open(String profileId) {
        Intent intent = new Intent(context(), ProfileEditActivity.class).putExtra("profileId", profileId);
        return Robolectric.buildActivity(ProfileEditActivity.class, intent).setup().get();
    }

    private static void fill(ProfileEditActivity activity, String name, String deviceId, String password, String group) {
        ((EditText) activity.findViewById(R.id.profile_name)).setText(name);
        ((EditText) activity.findViewById(R.id.profile_id)).setText(deviceId);
        ((EditText) activity.findViewById(R.id.profile_password)).setText(password);
        ((EditText) activity.findViewById(R.id.grupoSuscriptor)).setText(group);
    }

    private static void save(ProfileEditActivity activity) {
        activity.findViewById(R.id.btnGuardar).performClick();
        // Without idle the credential read, config writes and profile save would not have run yet
        // when the test looks.
        idle();
    }

    private static Map<?, ?> config() {
        // The whole config node comes back as nested maps, so tests walk into zones, remotes and
        // sos by key.
        return (Map<?, ?>) TestSupport.read(DEVICE_ID + "/config");
    }

    @Test
    public void aNewAlarmIsCheckedAgainstThePanelAndSaved() {
        ProfileEditActivity activity = open(null);
        fill(activity, "Casa", DEVICE_ID, PASSWORD, GROUP);
        ((EditText) activity.findViewById(R.id.etNombreUsuario)).setText("Ana");

        save(activity);

        // Looked up by device ID; if nothing was saved this is null and the next line throws.
        ConnectionProfile saved = ConnectionProfileList.getInstance(context()).getProfileByDeviceId(DEVICE_ID);
        assertEquals("Casa", saved.getProfileName());
        assertEquals(GROUP, saved.getGrupoSuscriptor());
        assertEquals("M4L panels are the second model", 1, saved.getPanelModelIndex());
        assertEquals("Ana", MPreferences.getInstance(context()).getNombre());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void defaultNamesAreWrittenOnlyWhereThePanelHasNone() {
        // A zone name written beforehand, to show that saving leaves an existing name alone.
        db(DEVICE_ID + "/config/zones/names/z1").setValue("Cocina");
        ProfileEditActivity activity = open(null);
        fill(activity, "Casa", DEVICE_ID, PASSWORD, GROUP);

        save(activity);

        Map<?, ?> config = config();
        assertEquals("Cocina", ((Map<?, ?>) ((Map<?, ?>) config.get("zones")).get("names")).get("z1"));
        // Names absent before saving are filled: remote n10 becomes "U10", sos n4 "SOS4" and
        // message m1 "SOS panico".
        assertEquals("U10", ((Map<?, ?>) ((Map<?, ?>) config.get("remotes")).get("names")).get("n10"));
        Map<?, ?> sos = (Map<?, ?>) config.get("sos");
        assertEquals("SOS4", ((Map<?, ?>) sos.get("names")).get("n4"));
        assertEquals("SOS panico", ((Map<?, ?>) sos.get("mensajes")).get("m1"));
    }

    @Test
    public void emptyFieldsAndShortPasswordsAreRefused() {
        ProfileEditActivity activity = open(null);
        // A three-digit password is refused with the same message as the empty name that follows;
        // neither try stores a profile or closes the form.
        fill(activity, "Casa", DEVICE_ID, "123", GROUP);
        save(activity);
        assertEquals(context().getString(R.string.msg_bad_values), dialogMessage());

        fill(activity, "", DEVICE_ID, PASSWORD, GROUP);
        save(activity);
        assertEquals(context().getString(R.string.msg_bad_values), dialogMessage());
        assertTrue(ConnectionProfileList.getInstance(context()).getProfiles().isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aDeviceIdAnotherAlarmHoldsIsRefused() {
        // Another profile already holds DEVICE_ID, so the new one is refused and the count stays
        // 1.
        saveProfile("Oficina", DEVICE_ID);
        ProfileEditActivity activity = open(null);
        fill(activity, "Casa", DEVICE_ID, PASSWORD, GROUP);

        save(activity);

        assertEquals(context().getString(R.string.msg_existing_profile), dialogMessage());
        assertEquals(1, ConnectionProfileList.getInstance(context()).getProfiles().size());
    }

    @Test
    public void credentialsThePanelRefusesSaveNothing() {
        ProfileEditActivity activity = open(null);
        // The panel rejects "9999", and this happens before any default names are written, so
        // remotes stays absent.
        fill(activity, "Casa", DEVICE_ID, "9999", GROUP);

        save(activity);

        assertEquals(context().getString(R.string.clave_nok), dialogMessage());
        assertTrue(ConnectionProfileList.getInstance(context()).getProfiles().isEmpty());
        assertNull(config().get("remotes"));
    }

    @Test
    public void cancellingOnceTheCredentialsAreAcceptedSavesNothing() {
        ProfileEditActivity activity = open(null);
        fill(activity, "Casa", DEVICE_ID, PASSWORD, GROUP);

        // Cancel is tapped as the panel's credentials arrive, before the config read that follows.
        db(DEVICE_ID + "/config/credentials").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The listener above is added before the click, so when the save reads the credentials
        // node it presses the dialog's negative button at that moment.
        activity.findViewById(R.id.btnGuardar).performClick();
        idle();

        // Cancelling there stops the flow: no profile, no default names, and the form stays open.
        assertTrue(ConnectionProfileList.getInstance(context()).getProfiles().isEmpty());
        assertNull(config().get("remotes"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void editingChangesTheSameAlarm() {
        ConnectionProfile casa = saveProfile("Casa", "F0000001");
        // A second panel with model string "MIP", which the edit form shows as spinner position 2.
        TestSupport.panel("F0000001", "MIP");
        ProfileEditActivity activity = open(casa.getProfileID());
        assertEquals("F0000001", ((EditText) activity.findViewById(R.id.profile_id)).getText().toString());

        ((EditText) activity.findViewById(R.id.profile_name)).setText("Casa nueva");
        save(activity);

        assertEquals(1, ConnectionProfileList.getInstance(context()).getProfiles().size());
        // The existing object itself is renamed and the count stays 1, so editing updates that
        // profile instead of adding one.
        assertEquals("Casa nueva", casa.getProfileName());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spModelo)).getSelectedItemPosition());
    }

    @Test
    public void theQrCodeReadFillsTheDeviceId() {
        ProfileEditActivity activity = open(null);
        activity.doReadQR();
        // doReadQR starts CameraActivity for a result; its intent is reused below to post answers
        // as if the camera returned them.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());

        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("CODE", "0012345678;MX;1"));
        // Runs main-looper work due within 100 ms so the field is updated before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // The code "0012345678;MX;1" puts "F2345678" in the field.
        assertEquals("F2345678", ((EditText) activity.findViewById(R.id.profile_id)).getText().toString());

        // A code with no ";" and a shorter two-part code are both ignored, so the field keeps
        // "F2345678"; the code itself is the assert message.
        for (String unusable : new String[]{"0012345678", "12345;MX"}) {
            shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("CODE", unusable));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(unusable, "F2345678", ((EditText) activity.findViewById(R.id.profile_id)).getText().toString());
        }
    }
}
