package com.sf.minfinit;

import static com.sf.minfinit.TestSupport.DEVICE_ID;
import static com.sf.minfinit.TestSupport.awaitUntil;
import static com.sf.minfinit.TestSupport.context;
import static com.sf.minfinit.TestSupport.dialogMessage;
import static com.sf.minfinit.TestSupport.fillCustomer;
import static com.sf.minfinit.TestSupport.idle;
import static com.sf.minfinit.TestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import paymentapi.PaymentApiServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterMobbexActivityTest {

    /**
     * Started anew for every test and closed in tearDown before the database is reset.
     */
    PaymentApiServer payments;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.panel(DEVICE_ID, "M4D");
        TestSupport.paymentConfig();
        // Starts after paymentConfig, so the credentials the app will send are already in the
        // database.
        payments = PaymentApiServer.start(System.getProperty("mobbex.api.url"));
    }

    @After
    public void tearDown() {
        payments.close();
        TestSupport.reset();
    }

    static RegisterMobbexActivity open(Intent intent) {
        // setup runs the full create, start and resume sequence, unlike RegisterActivityTest's
        // create-only start; UsageChecksTest reuses this with its own intent.
        RegisterMobbexActivity activity = Robolectric.buildActivity(RegisterMobbexActivity.class, intent).setup().get();
        idle();
        return activity;
    }


    private static RegisterMobbexActivity open() {
        return open(new Intent(context(), RegisterMobbexActivity.class).putExtra("DEVICE_ID", DEVICE_ID));
    }

    @Test
    public void theCustomerIsCreatedSavedAndLeftSuspendedUntilACardIsGiven() throws Exception {
        RegisterMobbexActivity activity = open();

        fillCustomer(activity, "Ana Perez", "30111222", "ana@example.com", "1155550000");
        // The screen finishes only after the payment server has answered, so the looper is run
        // until it does.
        awaitUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Map<?, ?> mobbex = (Map<?, ?>) read(DEVICE_ID + "/administracion/mobbex");
        // medioPago "0" records that no card is given yet; the source URL is the API base plus
        // /p/sources/ and the customer's uid.
        assertEquals("0", mobbex.get("medioPago"));
        String uid = (String) mobbex.get("uid");
        assertEquals(System.getProperty("mobbex.api.url") + "/p/sources/" + uid, mobbex.get("sourceUrl"));
        assertEquals("suspended", payments.status(uid));
    }

    @Test
    public void theWarrantyRegistrationsCustomerFillsTheForm() {
        // A warranty registration runs first so its customer data is in the database when the
        // payment screen opens and fills its fields from it.
        fillCustomer(RegisterActivityTest.open(TestSupport.PASSWORD), "Ana Perez", "30111222", "ana@example.com", "1155550000");

        RegisterMobbexActivity activity = open();

        assertEquals("Ana Perez", activity.textEditNombre.getText().toString());
        assertEquals("30111222", activity.textEditDNI.getText().toString());
        assertEquals("ana@example.com", activity.textEditMail.getText().toString());
        assertEquals("1155550000", activity.textEditTelefono.getText().toString());
    }

    @Test
    public void eachFieldIsChecked() {
        RegisterMobbexActivity activity = open();
        TestSupport.assertCustomerFieldsChecked(activity);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aPanelTypeWithoutPlanCannotRegister() {
        // Rewrites the panel type after setUp to one that has no plan entry in paymentConfig.
        TestSupport.panel(DEVICE_ID, "M4L");
        RegisterMobbexActivity activity = open();

        fillCustomer(activity, "Ana Perez", "30111222", "ana@example.com", "1155550000");

        assertEquals("No se encontró la suscripción para su equipo", dialogMessage());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutApiCredentialsThePaymentServerRefusesAccess() throws Exception {
        TestSupport.db("mobbexGlobal/api").setValue(null);
        RegisterMobbexActivity activity = open();

        fillCustomer(activity, "Ana Perez", "30111222", "ana@example.com", "1155550000");
        // The dialog is checked for null first because dialogMessage fails when no alert dialog is
        // showing.
        TestSupport.awaitUntil(() -> TestSupport.dialog() != null && dialogMessage().equals("Acceso denegado"));

        assertFalse(activity.isFinishing());
        assertEquals(null, read(DEVICE_ID + "/administracion/mobbex"));
    }
}
