/*
 * Robolectric tests of the free-use, trial, subscription, notice and review checks made on opening
 * the control screen. Each test saves a profile for DEVICE_ID, writes the panel's credentials,
 * comm mode and administracion node, then opens DeviceControlActivity through
 * TestSupport.openControl, which brings the panel online once the screen shows. The checks run on
 * each open, rewrite counters, dates and logs under administracion, and end in a dialog whose
 * buttons open registration or payment screens or close the control screen. Several tests open the
 * screen more than once, and each open repeats the checks against the current database contents.
 */
package com.sf.minfinit;

import static com.sf.minfinit.TestSupport.DEVICE_ID;
import static com.sf.minfinit.TestSupport.awaitUntil;
import static com.sf.minfinit.TestSupport.context;
import static com.sf.minfinit.TestSupport.db;
import static com.sf.minfinit.TestSupport.dialogMessage;
import static com.sf.minfinit.TestSupport.idle;
import static com.sf.minfinit.TestSupport.read;
import static com.sf.minfinit.TestSupport.tapDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.sf.minfinit.classes.ConnectionProfile;
import com.sf.minfinit.classes.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import paymentapi.PaymentApiServer;

/** The free-use, trial and subscription checks the control screen makes on a registerable panel. */
@RunWith(RobolectricTestRunner.class)
public class UsageChecksTest {

    static final String MODEL = "Marshall 4G Infinit";

    ConnectionProfile casa;

    @Before
    public void setUp() {
        TestSupport.reset();
        // Turns off the app's speech setting so each check ends only in its dialog.
        TestSupport.voiceOff();
        casa = TestSupport.saveProfile("Casa", DEVICE_ID);
        TestSupport.panel(DEVICE_ID, "M4D");
        // Off Wi-Fi by default, so free uses are spent unless a test switches the comm mode.
        network("GPRS-ONLY");
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    private static void network(String commMode) {
        // Writes only the comm-mode leaf, leaving the rest of the network node untouched.
        db(DEVICE_ID + "/config/network/comm-mode").setValue(commMode);
    }

    private static void admin(String... keysAndValues) {
        Map<String, Object> admin = new HashMap<>();
        // Arguments are read as key, value pairs, so admin("estado", "SIN_REGISTRAR", "cuenta",
        // "2") makes a two-entry map; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) admin.put(keysAndValues[i], keysAndValues[i + 1]);
        // Replaces the whole administracion node, removing keys from any earlier call in the same
        // test.
        db(DEVICE_ID + "/administracion").setValue(admin);
    }

    private DeviceControlActivity open() {
        return TestSupport.openControl(casa);
    }

    /**
     * The same day arithmetic as RegisterActivityTest, fixed to yyyy-MM-dd, the form stored in
     * fecha.
     */
    private static String day(int fromToday) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, fromToday);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.getTime());
    }

    private static String message(int id, Object... args) {
        return String.format(context().getString(id), args);
    }

    @Test
    public void theFirstUseStartsThirtyFreeUses() {
        open();

        // With no administracion node the first open creates one: unregistered, 30 free uses, the
        // panel's devType as the plan level, and a log entry.
        Map<?, ?> admin = (Map<?, ?>) read(DEVICE_ID + "/administracion");
        assertEquals("SIN_REGISTRAR", admin.get("estado"));
        assertEquals("30", admin.get("cuenta"));
        assertEquals("M4D", admin.get("abonoLevel"));
        assertTrue(admin.get("log").toString().contains("Primer uso del equipo"));
        assertEquals(message(R.string.msg_register_time_left_named, MODEL, "30 usos"), dialogMessage());
    }

    @Test
    public void freeUsesAreCountedDownOffWifiAndOfferTheRegistration() {
        admin("estado", "SIN_REGISTRAR", "cuenta", "2");
        DeviceControlActivity activity = open();

        // Off Wi-Fi one use is spent on opening, 2 becoming 1, and the message uses the singular
        // unit for a count of one.
        assertEquals("1", read(DEVICE_ID + "/administracion/cuenta"));
        assertEquals(message(R.string.msg_register_time_left_named, MODEL, "1 uso"), dialogMessage());
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming opens warranty registration with the device id and the group taken from the
        // saved profile.
        Intent register = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        assertEquals(DEVICE_ID, register.getStringExtra("DEVICE_ID"));
        assertEquals(TestSupport.GROUP, register.getStringExtra("GRUPO"));
    }

    @Test
    public void onWifiTheFreeUsesAreNotSpent() {
        network("WIFI-ONLY");
        admin("estado", "SIN_REGISTRAR", "cuenta", "2");
        open();

        // With WIFI-ONLY the count stays at 2 and a plain registration offer is shown instead of
        // the countdown.
        assertEquals("2", read(DEVICE_ID + "/administracion/cuenta"));
        assertEquals(message(R.string.msg_register_named, MODEL), dialogMessage());
    }

    @Test
    public void theLastFreeUseAsksForTheRegistrationAndClosesOtherwise() {
        admin("estado", "SIN_REGISTRAR", "cuenta", "1");
        DeviceControlActivity activity = open();

        // Spending the last use, 1 becoming 0, logs that the free uses ran out.
        assertEquals("0", read(DEVICE_ID + "/administracion/cuenta"));
        assertTrue(read(DEVICE_ID + "/administracion/log").toString().contains("Usuario agotó usos libres"));
        assertEquals(context().getString(R.string.msg_register_now), dialogMessage());
        // Cancelling, as the back key would, must close the control screen.
        TestSupport.dialog().cancel();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void registrationStartsAThreeDayTrial() {
        admin("estado", "REGISTRADO");
        DeviceControlActivity activity = open();

        // A registration without fecha gets a trial ending three days from today, shown as 3 days
        // left.
        assertEquals(day(3), read(DEVICE_ID + "/administracion/fecha"));
        assertEquals(message(R.string.msg_abono_time_left_named, MODEL, "3 días"), dialogMessage());
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ChipSelectionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void anExpiredTrialIsMarkedOnceAndClosesTheScreen() {
        // A trial that ended yesterday flips pruebaVencida from "0" to "1" and logs the expiry.
        admin("estado", "REGISTRADO", "fecha", day(-1), "pruebaVencida", "0");
        DeviceControlActivity activity = open();

        assertEquals("1", read(DEVICE_ID + "/administracion/pruebaVencida"));
        assertTrue(read(DEVICE_ID + "/administracion/log").toString().contains("Usuario agotó los 3 días de prueba gratis"));
        assertEquals(message(R.string.msg_abono_expired_named, MODEL), dialogMessage());
        tapDialog(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unpaidBlockedAndFailingAccountsShowTheBackendsMessages() {
        Map<String, Object> mensajes = new HashMap<>();
        // The backend's messages are keyed by estado code or by equipo_bloqueado, and the screen
        // shows them verbatim.
        mensajes.put("CHIP_MX_IMP", "Tiene una deuda pendiente");
        mensajes.put("equipo_bloqueado", "Equipo bloqueado por falta de pago");
        db("globalConfig/mensajes").setValue(mensajes);
        db("globalConfig/urls/mesa_ayuda_admin").setValue("https://ayuda.example/admin");

        admin("estado", "CHIP_MX_IMP");
        DeviceControlActivity unpaid = open();
        assertEquals("Tiene una deuda pendiente", dialogMessage());
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://ayuda.example/admin", shadowOf(unpaid).getNextStartedActivity().getDataString());
        assertTrue(unpaid.isFinishing());

        // The same test opens a fresh control screen after each estado change; the latest dialog
        // always belongs to the newest screen.
        admin("estado", "CHIP_MX_BLOQ");
        DeviceControlActivity blocked = open();
        assertEquals("Equipo bloqueado por falta de pago", dialogMessage());
        tapDialog(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(blocked.isFinishing());

        // With globalConfig removed, the failing state falls back to the app's own message and
        // Utils' technical help address.
        db("globalConfig").setValue(null);
        admin("estado", "CHIP_MX_FALLA");
        DeviceControlActivity failing = open();
        assertEquals(context().getString(R.string.msg_alarm_falla), dialogMessage());
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Utils.getWebSiteMesaAyudaTecnico(), shadowOf(failing).getNextStartedActivity().getDataString());
    }

    @Test
    public void aPendingPaymentAsksForTheCard() {
        // A pending payment with fecha two days ahead shows the days left and, on confirm, opens
        // the payment registration for a result.
        admin("estado", "CHIP_MX_PDTE", "fecha", day(2));
        DeviceControlActivity activity = open();

        assertEquals(message(R.string.msg_abono_time_left_pago_pendiente, "2 días"), dialogMessage());
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        Intent register = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RegisterMobbexActivity.class.getName(), register.getComponent().getClassName());
    }

    @Test
    public void aCardGivenAtThePaymentServerIsRecordedForAPendingAccount() throws Exception {
        // The payment setup runs inline here because the server is needed only for this test and
        // closes with the try block.
        TestSupport.paymentConfig();
        try (PaymentApiServer payments = PaymentApiServer.start(System.getProperty("mobbex.api.url"))) {
            Intent intent = new Intent(context(), RegisterMobbexActivity.class).putExtra("DEVICE_ID", DEVICE_ID);
            RegisterMobbexActivity register = RegisterMobbexActivityTest.open(intent);
            TestSupport.fillCustomer(register, "Ana Perez", "30111222", "ana@example.com", "1155550000");
            awaitUntil(register::isFinishing);
            // After the customer is created, the account is forced into the pending state so the
            // next open checks the payment server.
            db(DEVICE_ID + "/administracion/estado").setValue("CHIP_MX_PDTE");
            db(DEVICE_ID + "/administracion/fecha").setValue(day(2));
            // The card is attached at the server under the uid the payment screen stored; the
            // holder name is what the record must show.
            payments.addCard((String) read(DEVICE_ID + "/administracion/mobbex/uid"), "ANA PEREZ");

            open();
            // The control screen learns of the card over HTTP, so the test polls until medioPago
            // turns "1".
            awaitUntil(() -> "1".equals(read(DEVICE_ID + "/administracion/mobbex/medioPago")));

            assertTrue(casa.hasMobbexRegistration());
            // The registration record sits under the current year and month, then the device id.
            String month = new SimpleDateFormat("yyyy-MM", new Locale("es_AR")).format(Calendar.getInstance().getTime());
            assertEquals("ANA PEREZ", read("mobbexRegistraciones/" + month + "/" + DEVICE_ID + "/medioDePago"));
        }
    }

    @Test
    public void thePerAlarmNoticeIsShown() {
        // An empty comm mode, with a notice stored under the device's notificaciones node, must
        // make that notice the dialog shown.
        network("");
        db(DEVICE_ID + "/notificaciones/mensaje").setValue("Mantenimiento programado el lunes");

        open();

        assertEquals("Mantenimiento programado el lunes", dialogMessage());
    }

    @Test
    public void theReviewIsOfferedOncePerVersionAfterThreeCompletedChecks() {
        // An account in good standing shows no check dialog, so each open only counts one more
        // completed check.
        admin("estado", "CHIP_MX_OK");
        open();
        open();
        assertNull(TestSupport.dialog());

        open();
        // The review prompt shows on the third open only; after it is dismissed the fourth open
        // shows nothing, though the count still reaches 4.
        assertEquals("¿Cómo fue tu experiencia con nosotros?", dialogMessage());
        TestSupport.dialog().dismiss();

        open();
        assertNull(TestSupport.dialog());
        assertEquals(4, Utils.getProcessCompletedCount(context()));
    }

    @Test
    public void aReviewedAppIsNeverAskedAgain() {
        // Once the app is marked reviewed, no prompt shows and opening leaves the count at 10.
        Utils.setProcessCompletedCount(context(), 10);
        Utils.setAppReviewed(context(), true);
        admin("estado", "CHIP_MX_OK");

        open();

        assertNull(TestSupport.dialog());
        assertEquals(10, Utils.getProcessCompletedCount(context()));
    }
}
