package com.sf.minfinit;

import static com.sf.minfinit.TestSupport.DEVICE_ID;
import static com.sf.minfinit.TestSupport.awaitUntil;
import static com.sf.minfinit.TestSupport.context;
import static com.sf.minfinit.TestSupport.dialogMessage;
import static com.sf.minfinit.TestSupport.idle;
import static com.sf.minfinit.TestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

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

    PaymentApiServer payments;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.panel(DEVICE_ID, "M4D");
        TestSupport.paymentConfig();
        payments = PaymentApiServer.start(System.getProperty("mobbex.api.url"));
    }

    @After
    public void tearDown() {
        payments.close();
        TestSupport.reset();
    }

    static RegisterMobbexActivity open(Intent intent) {
        RegisterMobbexActivity activity = Robolectric.buildActivity(RegisterMobbexActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static void fill(RegisterMobbexActivity activity, String name, String dni, String mail, String phone) {
        ((EditText) activity.findViewById(R.id.textEditNombre)).setText(name);
        ((EditText) activity.findViewById(R.id.textEditDNI)).setText(dni);
        ((EditText) activity.findViewById(R.id.textEditMail)).setText(mail);
        ((EditText) activity.findViewById(R.id.textEditTelefono)).setText(phone);
        activity.findViewById(R.id.btnGuardar).performClick();
        idle();
    }

    private static RegisterMobbexActivity open() {
        return open(new Intent(context(), RegisterMobbexActivity.class).putExtra("DEVICE_ID", DEVICE_ID));
    }

    @Test
    public void theCustomerIsCreatedSavedAndLeftSuspendedUntilACardIsGiven() throws Exception {
        RegisterMobbexActivity activity = open();

        fill(activity, "Ana Perez", "30111222", "ana@example.com", "1155550000");
        awaitUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Map<?, ?> mobbex = (Map<?, ?>) read(DEVICE_ID + "/administracion/mobbex");
        assertEquals("0", mobbex.get("medioPago"));
        String uid = (String) mobbex.get("uid");
        assertEquals(System.getProperty("mobbex.api.url") + "/p/sources/" + uid, mobbex.get("sourceUrl"));
        assertEquals("suspended", payments.status(uid));
    }

    @Test
    public void eachFieldIsChecked() {
        RegisterMobbexActivity activity = open();
        String[][] cases = {
                {"", "30111222", "ana@example.com", "1155550000", "msg_name_empty"},
                {"Ana", "30111222", "ana@example.com", "1155550000", "msg_name_invalid"},
                {"Ana Perez", "", "ana@example.com", "1155550000", "msg_dni_empty"},
                {"Ana Perez", "301112", "ana@example.com", "1155550000", "msg_dni_invalid"},
                {"Ana Perez", "30111222", "", "1155550000", "msg_mail_empty"},
                {"Ana Perez", "30111222", "ana.example.com", "1155550000", "msg_mail_invalid"},
                {"Ana Perez", "30111222", "ana@example.com", "", "msg_celular_empty"},
                {"Ana Perez", "30111222", "ana@example.com", "11555", "msg_celular_invalid"},
        };
        for (String[] c : cases) {
            fill(activity, c[0], c[1], c[2], c[3]);
            int message = context().getResources().getIdentifier(c[4], "string", context().getPackageName());
            assertEquals(c[4], context().getString(message), dialogMessage());
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aPanelTypeWithoutPlanCannotRegister() {
        TestSupport.panel(DEVICE_ID, "M4L");
        RegisterMobbexActivity activity = open();

        fill(activity, "Ana Perez", "30111222", "ana@example.com", "1155550000");

        assertEquals("No se encontró la suscripción para su equipo", dialogMessage());
        assertFalse(activity.isFinishing());
    }
}
