/*
 * Tests the plan-contracting screen against the realtime database and a local payment API server
 * whose URL comes from the mobbex.api.url system property. setUp saves a profile for DEVICE_ID,
 * records an M4D panel and the payment configuration, and starts the server; tearDown closes it
 * before resetting. The tests cover the terms gate, the other-chip choice, an unregistered user
 * who goes through RegisterMobbexActivity and then to the card page, and a registered user whose
 * account is activated again and whose card is noticed on resume. Background work is awaited with
 * awaitUntil and idle() rather than fixed waits alone.
 */
package com.sf.minfinit;

import static com.sf.minfinit.TestSupport.DEVICE_ID;
import static com.sf.minfinit.TestSupport.awaitUntil;
import static com.sf.minfinit.TestSupport.context;
import static com.sf.minfinit.TestSupport.dialogMessage;
import static com.sf.minfinit.TestSupport.idle;
import static com.sf.minfinit.TestSupport.read;
import static com.sf.minfinit.TestSupport.tapDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sf.minfinit.classes.ConnectionProfileList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import paymentapi.PaymentApiServer;

@RunWith(RobolectricTestRunner.class)
public class ChipSelectionActivityTest {

    PaymentApiServer payments;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.saveProfile("Casa", DEVICE_ID);
        TestSupport.panel(DEVICE_ID, "M4D");
        TestSupport.paymentConfig();
        payments = PaymentApiServer.start(System.getProperty("mobbex.api.url"));
    }

    @After
    public void tearDown() {
        payments.close();
        TestSupport.reset();
    }

    private static ActivityController<ChipSelectionActivity> open() {
        // The screen finds its profile and panel through the "DEVICE_ID" extra.
        Intent intent = new Intent(context(), ChipSelectionActivity.class).putExtra("DEVICE_ID", DEVICE_ID);
        ActivityController<ChipSelectionActivity> controller = Robolectric.buildActivity(ChipSelectionActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** The terms page finishes loading and the user accepts them. */
    private static void acceptTerms(ChipSelectionActivity activity) {
        WebView webview = activity.findViewById(R.id.webview);
        // The terms page is loaded from the API URL plus "/terminos", and the checkbox stays
        // disabled until that page finishes.
        assertEquals(System.getProperty("mobbex.api.url") + "/terminos", shadowOf(webview).getLastLoadedUrl());
        CheckBox terms = activity.findViewById(R.id.checkTerms);
        assertFalse(terms.isEnabled());
        // onPageFinished is invoked by hand because the shadow WebView never loads pages; it must
        // come before setChecked, since the box is disabled until then.
        shadowOf(webview).getWebViewClient().onPageFinished(webview, shadowOf(webview).getLastLoadedUrl());
        terms.setChecked(true);
    }

    @Test
    public void thePlanIsContractedOnlyAfterTheTermsAreRead() {
        // Recording a MIP panel over the M4D one from setUp is what makes the title "ABONO
        // PREMIUM".
        TestSupport.panel(DEVICE_ID, "MIP");
        ChipSelectionActivity activity = open().get();
        assertEquals("ABONO PREMIUM", ((TextView) activity.findViewById(R.id.viewtitle)).getText().toString());
        // The contract button stays disabled until the terms are accepted.
        assertFalse(activity.findViewById(R.id.button_chip_marshall).isEnabled());

        acceptTerms(activity);

        assertTrue(activity.findViewById(R.id.button_chip_marshall).isEnabled());
        activity.findViewById(R.id.buttonReadTerms).performClick();
        // The read-terms button opens the public terms page, not the page loaded into the WebView.
        assertEquals("https://brand.example/terminos-condiciones/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void anotherChipIsRecordedAfterTheWarning() {
        ChipSelectionActivity activity = open().get();
        acceptTerms(activity);

        activity.findViewById(R.id.button_chip_otro).performClick();
        assertEquals(context().getString(R.string.msg_contratar_chip_otro), dialogMessage());
        // The other chip is recorded only after the warning dialog is confirmed.
        tapDialog(DialogInterface.BUTTON_POSITIVE);

        // The choice is written as an estado value and a log entry under the device's
        // administracion node.
        assertEquals("CHIP_OTRO", read(DEVICE_ID + "/administracion/estado"));
        assertTrue(read(DEVICE_ID + "/administracion/log").toString().contains("Usuario eligió otro CHIP"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void theIncludedChipSendsAnUnregisteredUserToPaymentRegistrationThenToTheCardPage() throws Exception {
        ChipSelectionActivity activity = open().get();
        acceptTerms(activity);

        activity.findViewById(R.id.button_chip_marshall).performClick();

        assertEquals("CHIP_MX_PDTE", read(DEVICE_ID + "/administracion/estado"));
        assertTrue(read(DEVICE_ID + "/administracion/log").toString().contains("Usuario eligió CHIP MARSHALL"));
        // Registration is started for a result; getNextStartedActivity reads the separate queue of
        // all started activities to check its class.
        Intent registration = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RegisterMobbexActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(DEVICE_ID, registration.getStringExtra("DEVICE_ID"));

        // The registration screen runs apart from the chip screen with the same intent, and its
        // result is fed back by hand once it finishes.
        RegisterMobbexActivity register = RegisterMobbexActivityTest.open(registration);
        TestSupport.fillCustomer(register, "Ana Perez", "30111222", "ana@example.com", "1155550000");
        awaitUntil(register::isFinishing);
        shadowOf(activity).receiveResult(registration, Activity.RESULT_OK, new Intent());

        // The card page opens only after the account is active at the server, so the test waits
        // for it.
        awaitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Map<?, ?> mobbex = (Map<?, ?>) read(DEVICE_ID + "/administracion/mobbex");
        assertEquals("active", payments.status((String) mobbex.get("uid")));
        assertEquals(mobbex.get("sourceUrl"), shadowOf(activity).getNextStartedActivity().getDataString());
        // The screen also checks the account when it loads; this confirms that check did not log a
        // suspension for the account that was just registered.
        assertTrue("the load-time check left the account just registered alone", ShadowLog.getLogsForTag("ChipSelectionActivity")
                .stream().noneMatch(log -> log.msg.equals("Cuenta suspendida")));
    }

    @Test
    public void aRegisteredUserActivatesTheAccountAndGivesTheCard() throws Exception {
        // Registering first leaves the device with a stored uid and sourceUrl before the chip
        // screen ever opens.
        Intent intent = new Intent(context(), RegisterMobbexActivity.class).putExtra("DEVICE_ID", DEVICE_ID);
        RegisterMobbexActivity register = RegisterMobbexActivityTest.open(intent);
        TestSupport.fillCustomer(register, "Ana Perez", "30111222", "ana@example.com", "1155550000");
        awaitUntil(register::isFinishing);
        Map<?, ?> mobbex = (Map<?, ?>) read(DEVICE_ID + "/administracion/mobbex");
        String uid = (String) mobbex.get("uid");

        activateAtServer(uid);

        ActivityController<ChipSelectionActivity> controller = open();
        ChipSelectionActivity activity = controller.get();
        // On load the screen finds no card and suspends the account; that check ends before the tap.
        awaitUntil(() -> payments.status(uid).equals("suspended"));
        // Ten short sleeps, each followed by idle(), let any callbacks still running in the
        // background post their results and run on the main looper.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            idle();
        }
        acceptTerms(activity);

        // The tap activates the suspended account again, marks the profile as having a
        // registration and opens the stored card page.
        activity.findViewById(R.id.button_chip_marshall).performClick();
        awaitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("active", payments.status(uid));
        assertTrue(ConnectionProfileList.getInstance(context()).getProfileByDeviceId(DEVICE_ID).hasMobbexRegistration());
        assertEquals(mobbex.get("sourceUrl"), shadowOf(activity).getNextStartedActivity().getDataString());

        payments.addCard(uid, "ANA PEREZ");
        // Pausing and resuming makes the screen check the account again; it now finds the card and
        // finishes.
        controller.pause().resume();
        awaitUntil(activity::isFinishing);

        // Finding the card stores "1" under medioPago.
        assertEquals("1", read(DEVICE_ID + "/administracion/mobbex/medioPago"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** An activation some earlier visit made, as the payment server's own API takes it. */
    private static void activateAtServer(String uid) throws IOException {
        // The plan segment of the path, plan-m4d, goes with the M4D panel recorded in setUp; the
        // call must return HTTP 200.
        URL url = new URL(System.getProperty("mobbex.api.url") + "/p/subscriptions/plan-m4d/subscriber/" + uid + "/action/activate");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("x-api-key", "test-key");
        connection.setRequestProperty("x-access-token", "test-token");
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }
}
