/*
 * Shared steps for the Robolectric tests: resetting the app's singletons and Firebase, writing the
 * panel-side database nodes, and driving and inspecting screens and dialogs. Database reads and
 * writes go through the real Firebase client, and their callbacks run only when the main looper is
 * idled. read, fillCustomer, tapDialog and online therefore all idle before returning. awaitUntil
 * and awaitMqtt instead poll with sleeps, for answers that come from network threads. Dialog
 * helpers always look at the most recently created dialog, so each step sees the message of the
 * last action.
 */
package com.sf.minfinit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;


import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sf.minfinit.classes.ArmadoEspecialEscenarioList;
import com.sf.minfinit.classes.ConnectionProfile;
import com.sf.minfinit.classes.ConnectionProfileList;
import com.sf.minfinit.classes.MPreferences;
import com.sf.minfinit.devicecontrol.DeviceHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Shared steps of the tests: a clean app, a saved alarm, and the panel's side of the database. */
final class TestSupport {

    /**
     * The single device id that every test's database paths and intents are built on.
     */
    static final String DEVICE_ID = "F2345678";
    /**
     * Written by panel as the panel's password and by saveProfile into the profile, so the two
     * match unless a test changes one.
     */
    static final String PASSWORD = "1234";
    static final String GROUP = "G1";

    private TestSupport() {
    }

    /** The app's singletons and the database outlive a test: each test starts from none. */
    static void reset() {
        // Each listed class is expected to keep its singleton in a static field named instance,
        // which is set to null.
        for (Class<?> type : new Class<?>[]{ConnectionProfileList.class, MPreferences.class,
                ArmadoEspecialEscenarioList.class, FirebaseDatabase.class, FirebaseAuth.class}) {
            try {
                Field field = type.getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                // A class without such a field fails the test here instead of leaving stale state.
                throw new AssertionError(e);
            }
        }
        // Lets FirebaseApp be initialized again for the next test after the database and auth
        // singletons are dropped.
        FirebaseApp.clearInstancesForTest();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void initFirebase() {
        FirebaseApp.initializeApp(context());
    }

    static void idle() {
        // Runs every task queued on the main looper, including database callbacks posted there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void voiceOff() {
        MPreferences.getInstance(context()).setSpeechApp(false);
    }

    /**
     * The profile carries the same password and group as panel writes, so a control screen opened
     * from it passes the panel's checks.
     */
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

    /** What a panel writes about itself: its credentials, type and firmware. */
    static void panel(String deviceId, String devType) {
        // Replaces the whole credentials node; devType is the panel type that the usage and
        // payment tests check.
        Map<String, Object> credentials = new HashMap<>();
        credentials.put("password", PASSWORD);
        credentials.put("grupo1", GROUP);
        credentials.put("grupo2", "G2");
        credentials.put("grupo3", "G3");
        credentials.put("devType", devType);
        credentials.put("firmBaseRev", "20230101");
        db(deviceId + "/config/credentials").setValue(credentials);
    }

    /** The panel comes online, once the screen that watches it is showing. */
    static void online(String deviceId) {
        // Idling right away delivers the change to any screen already listening for the connection
        // state.
        db(deviceId + "/conexion/estado").setValue("online");
        idle();
    }

    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Yields null when the newest dialog is not an AlertDialog or is no longer showing, such
        // as after it was dismissed.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static String dialogMessage() {
        // Throws NullPointerException when dialog returns null, so callers check for a dialog
        // first if one may be missing.
        TextView message = dialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** Taps a button of the dialog on screen: DialogInterface.BUTTON_POSITIVE and the like. */
    static void tapDialog(int which) {
        // Idling after the click lets the button's handler, and any dialog or activity it opens,
        // take effect.
        dialog().getButton(which).performClick();
        idle();
    }

    /** Waits until the app's own MQTT client has reached the broker. */
    static void awaitMqtt(DeviceHandler handler) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, before failing.
        for (int i = 0; i < 100 && !handler.isMQTTConnected(); i++) Thread.sleep(50);
        if (!handler.isMQTTConnected()) throw new AssertionError("the app did not reach the MQTT broker");
    }

    /** Reads from the broker what the app sends the panels, as "topic payload". */
    static final class PanelCommands implements AutoCloseable {
        private final MqttClient client;
        private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        PanelCommands() throws MqttException {
            // A separate client with a generated id and in-memory state, so it never takes over
            // the app's own connection.
            client = new MqttClient(System.getProperty("mqtt.broker.url"), MqttClient.generateClientId(), new MemoryPersistence());
            client.connect();
            // The trailing # wildcard receives every topic below MX/cmds, and each message is
            // queued as its topic, a space and its payload.
            client.subscribe("MX/cmds/#", (topic, message) -> received.add(topic + " " + new String(message.getPayload())));
        }

        String next() throws InterruptedException {
            // Waits up to five seconds for the next command and fails if none came.
            String message = received.poll(5, TimeUnit.SECONDS);
            if (message == null) throw new AssertionError("no command reached the broker");
            return message;
        }

        String none() throws InterruptedException {
            // Returns null when nothing arrives within 300 ms, which lets a test assert that no
            // command was sent.
            return received.poll(300, TimeUnit.MILLISECONDS);
        }

        @Override
        public void close() throws MqttException {
            client.disconnect();
            client.close();
        }
    }

    /** Collects what single reads of the database found, in the order they were asked. */
    static final class Read implements ValueEventListener {
        /**
         * Shared by all instances; each new Read empties it, so index 0 holds the first answer
         * after the most recent read began.
         */
        static final List<Object> values = new ArrayList<>();

        Read() {
            values.clear();
        }

        @Override
        public void onDataChange(DataSnapshot snapshot) {
            values.add(snapshot.getValue());
        }

        @Override
        public void onCancelled(DatabaseError error) {
            // A refused read surfaces as an exception on the looper instead of leaving the list
            // empty.
            throw error.toException();
        }
    }

    /** Runs the main looper until the condition holds: answers over the network arrive on their own time. */
    static void awaitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of 20 ms sleep plus a looper idle, about five seconds of waiting in
        // all.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Reads one node of the database as the app would see it now. */
    static Object read(String path) {
        // The single-value listener fires once with the node's current value, or null for an
        // absent node.
        db(path).addListenerForSingleValueEvent(new Read());
        idle();
        // If the answer has not arrived during idle, the list is empty and get(0) throws.
        return Read.values.get(0);
    }

    /** The payment server's credentials and the subscription of each panel type, as the backend keeps them. */
    static void paymentConfig() {
        Map<String, Object> api = new HashMap<>();
        // Written under mobbexGlobal/api; a test that removes this node makes the payment server
        // refuse access.
        api.put("x-api-key", "test-key");
        api.put("x-access-token", "test-token");
        Map<String, Object> plan = new HashMap<>();
        plan.put("suscripcionId", "plan-m4d");
        plan.put("suscripcionUrl", System.getProperty("mobbex.api.url") + "/terminos");
        Map<String, Object> global = new HashMap<>();
        global.put("api", api);
        // Only the M4D and MIP panel types get the shared plan; any other devType has no
        // subscription entry.
        global.put("M4D", plan);
        global.put("MIP", plan);
        db("mobbexGlobal").setValue(global);
    }

    /** Fills the customer's fields that the warranty and the payment registrations share, and saves. */
    static void fillCustomer(Activity activity, String name, String dni, String mail, String phone) {
        ((EditText) activity.findViewById(R.id.textEditNombre)).setText(name);
        ((EditText) activity.findViewById(R.id.textEditDNI)).setText(dni);
        ((EditText) activity.findViewById(R.id.textEditMail)).setText(mail);
        ((EditText) activity.findViewById(R.id.textEditTelefono)).setText(phone);
        // Pressing Save then idling runs the screen's validation and any database answers that
        // arrive on the main looper.
        activity.findViewById(R.id.btnGuardar).performClick();
        idle();
    }

    /** Each customer field, empty or too short, is refused with its own message. */
    static void assertCustomerFieldsChecked(Activity activity) {
        // Each row holds name, DNI, mail and phone with exactly one field empty or too short, then
        // the name of the string resource expected in the dialog.
        String[][] cases = {
                {"", "30111222", "ana@example.com", "1155550000", "msg_name_empty"},
                {"Ana", "30111222", "ana@example.com", "1155550000", "msg_name_invalid"},
                {"Ana Perez", "", "ana@example.com", "1155550000", "msg_dni_empty"},
                {"Ana Perez", "301112", "ana@example.com", "1155550000", "msg_dni_invalid"},
                {"Ana Perez", "30111222", "", "1155550000", "msg_mail_empty"},
                {"Ana Perez", "30111222", "ana@", "1155550000", "msg_mail_invalid"},
                {"Ana Perez", "30111222", "ana@example.com", "", "msg_celular_empty"},
                {"Ana Perez", "30111222", "ana@example.com", "11555", "msg_celular_invalid"},
        };
        for (String[] c : cases) {
            fillCustomer(activity, c[0], c[1], c[2], c[3]);
            // Looks the message up by resource name; an unknown name yields 0 and getString then
            // throws.
            int message = context().getResources().getIdentifier(c[4], "string", context().getPackageName());
            if (!context().getString(message).equals(dialogMessage())) throw new AssertionError(c[4]);
        }
    }

    /** Opens an alarm's control screen; the panel comes online once the screen shows. */
    static DeviceControlActivity openControl(ConnectionProfile profile) {
        // Clearing the connection node first means the panel starts offline whatever an earlier
        // open in the same test left there.
        db(profile.getDeviceID() + "/conexion").setValue(null);
        Intent intent = new Intent(context(), DeviceControlActivity.class).putExtra("profileId", profile.getProfileID());
        DeviceControlActivity activity = Robolectric.buildActivity(DeviceControlActivity.class, intent).setup().get();
        idle();
        // Marked online only after the screen is showing, so its listener observes the change.
        online(profile.getDeviceID());
        return activity;
    }
}
