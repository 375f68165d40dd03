/*
 * Robolectric tests of the warranty registration screen, driven against the app's real database
 * client. Each test writes the panel's credentials and network node, opens RegisterActivity with
 * the same DEVICE_ID, password and group extras, and fills the shared customer form through
 * TestSupport.fillCustomer. It then reads back what the screen wrote under the device's
 * administracion node and the monthly registraciones node. The dialogs that follow are checked and
 * tapped in order. Whether the screen's database callbacks have run depends on whether the test
 * idles the main looper, which separates start from open.
 */
package com.sf.minfinit;

import static com.sf.minfinit.TestSupport.DEVICE_ID;
import static com.sf.minfinit.TestSupport.context;
import static com.sf.minfinit.TestSupport.db;
import static com.sf.minfinit.TestSupport.dialogMessage;
import static com.sf.minfinit.TestSupport.fillCustomer;
import static com.sf.minfinit.TestSupport.idle;
import static com.sf.minfinit.TestSupport.read;
import static com.sf.minfinit.TestSupport.tapDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sf.minfinit.classes.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    @Before
    public void setUp() {
        // Clears the app and database singletons left by an earlier test before any data is
        // written.
        TestSupport.reset();
        // The credentials carry TestSupport.PASSWORD and GROUP, the values start sends as extras,
        // so open with PASSWORD passes the screen's credential check.
        TestSupport.panel(DEVICE_ID, "M4D");
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /**
     * Replaces the whole network node; the ICC and operator written here are what the registration
     * test expects copied into its record and shown on screen.
     */
    private static void network(String commMode) {
        Map<String, Object> network = new HashMap<>();
        network.put("comm-mode", commMode);
        network.put("gprs_icc", "8954000000001");
        network.put("gprs_imei", "3520990000001");
        network.put("gprs_operadora", "Claro");
        db(DEVICE_ID + "/config/network").setValue(network);
    }

    /**
     * Runs only onCreate and never idles the looper, so the screen's database reads have not
     * answered yet when this returns.
     */
    private static RegisterActivity start(String password) {
        Intent intent = new Intent(context(), RegisterActivity.class).putExtra("DEVICE_ID", DEVICE_ID)
                .putExtra("DEVICE_NAME", "Marshall 4G Infinit").putExtra("PASSWORD", password).putExtra("GRUPO", TestSupport.GROUP);
        return Robolectric.buildActivity(RegisterActivity.class, intent).create().get();
    }

    /**
     * Idling lets the pending database answers, including the credential check, reach the screen
     * before the test interacts with it.
     */
    static RegisterActivity open(String password) {
        RegisterActivity activity = start(password);
        idle();
        return activity;
    }


    /**
     * Today shifted by fromToday calendar days in the given pattern, so day(3, "yyyy-MM-dd") is
     * three days ahead, matching how the screen stores the trial end.
     */
    private static String day(int fromToday, String pattern) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, fromToday);
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(calendar.getTime());
    }

    @Test
    public void aNewRegistrationStartsTheTrialAndOffersToContract() {
        network("GPRS-ONLY");
        // A non-zero completed-process count lets the test show that a new registration resets it
        // to 0.
        Utils.setProcessCompletedCount(context(), 5);
        RegisterActivity activity = open(TestSupport.PASSWORD);
        assertEquals("REGISTRACIÓN DE GARANTÍA", ((TextView) activity.findViewById(R.id.viewtitle)).getText().toString());
        assertEquals("Claro", ((TextView) activity.findViewById(R.id.textViewOperadorData)).getText().toString());

        fillCustomer(activity, "Ana Perez", "30111222", "ana@example.com", "1155550000");

        Map<?, ?> admin = (Map<?, ?>) read(DEVICE_ID + "/administracion");
        assertEquals("REGISTRADO", admin.get("estado"));
        assertEquals("0", admin.get("cuenta"));
        // fecha is expected three days after today, the end of the trial, while
        // fechaGarantiaInicio is today.
        assertEquals(day(3, "yyyy-MM-dd"), admin.get("fecha"));
        assertEquals(day(0, "yyyy-MM-dd"), admin.get("fechaGarantiaInicio"));
        assertEquals("ana@example.com", admin.get("mail"));
        // The record is filed under the current year and month, then the device id.
        Map<?, ?> registro = (Map<?, ?>) read("registraciones/" + day(0, "yyyy-MM") + "/" + DEVICE_ID);
        assertEquals("Ana Perez", registro.get("nombre"));
        assertEquals("8954000000001", registro.get("icc"));
        assertEquals("Claro", ((Map<?, ?>) registro.get("network")).get("gprs_operadora"));
        assertEquals(0, Utils.getProcessCompletedCount(context()));

        // After saving, a dialog offers a subscription for the device's name; confirming must open
        // ChipSelectionActivity for a result.
        assertEquals(String.format(context().getString(R.string.msg_contratar_abono_named), "Marshall 4G Infinit"), dialogMessage());
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        Intent chip = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ChipSelectionActivity.class.getName(), chip.getComponent().getClassName());
        // Even a cancelled chip selection leaves this screen with RESULT_OK, because the
        // registration itself was already saved.
        shadowOf(activity).receiveResult(chip, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void decliningTheOfferShowsWhenTheTrialEnds() {
        network("GPRS+WIFI");
        RegisterActivity activity = open(TestSupport.PASSWORD);
        fillCustomer(activity, "Ana Perez", "30111222", "ana@example.com", "1155550000");

        // The neutral button declines the offer, and the follow-up message shows the trial end in
        // dd-MM-yyyy order rather than the stored order.
        tapDialog(DialogInterface.BUTTON_NEUTRAL);

        assertEquals(String.format(context().getString(R.string.msg_abono_expire_date), day(3, "dd-MM-yyyy")), dialogMessage());
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachFieldIsChecked() {
        network("GPRS-ONLY");
        RegisterActivity activity = open(TestSupport.PASSWORD);
        // Runs every empty and too-short field case on the same activity before the chip check
        // below.
        TestSupport.assertCustomerFieldsChecked(activity);
        ((TextView) activity.findViewById(R.id.textViewCHIPGSMData)).setText("89");
        // The chip field now holds a two-digit ICC, so valid customer data alone must still be
        // refused and leave the administracion node absent.
        fillCustomer(activity, "Ana Perez", "30111222", "ana@example.com", "1155550000");
        assertEquals(context().getString(R.string.msg_iccchip_invalid), dialogMessage());
        assertEquals(null, read(DEVICE_ID + "/administracion"));
    }

    @Test
    public void aTapBeforeThePanelConfirmsTheCredentialsSavesNothing() {
        network("GPRS-ONLY");
        // Uses start, not open: the credential check is still pending when Save is pressed, and
        // the screen must neither write nor close.
        RegisterActivity activity = start(TestSupport.PASSWORD);

        fillCustomer(activity, "Ana Perez", "30111222", "ana@example.com", "1155550000");

        assertNull(read(DEVICE_ID + "/administracion"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aRegistrationIsEditedAndCopied() {
        // A stored registration makes the screen open in edit mode instead of new-registration
        // mode.
        Map<String, Object> admin = new HashMap<>();
        admin.put("estado", "REGISTRADO");
        admin.put("fechaGarantiaInicio", "2026-11-02");
        admin.put("nombre", "Ana Perez");
        admin.put("dni", "30111222");
        admin.put("mail", "ana@example.com");
        admin.put("celular", "1155550000");
        db(DEVICE_ID + "/administracion").setValue(admin);
        network("WIFI-ONLY");
        RegisterActivity activity = open(TestSupport.PASSWORD);
        assertEquals("EDITAR GARANTÍA DE EQUIPO", ((TextView) activity.findViewById(R.id.viewtitle)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.btnCopy).getVisibility());

        // performClick calls the button's listener whatever its visibility, so the copy action is
        // exercised though the button is hidden.
        activity.findViewById(R.id.btnCopy).performClick();
        ClipboardManager clipboard = context().getSystemService(ClipboardManager.class);
        // The clipboard holds one line each for device id, warranty start date (converted from
        // yyyy-MM-dd to dd-MM-yyyy), name, DNI, mail, phone and estado.
        assertEquals(DEVICE_ID + "\n02-11-2026\nAna Perez\n30111222\nana@example.com\n1155550000\nREGISTRADO",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Only the mail changes; the original warranty start date must survive the edit and a log
        // line must record it.
        fillCustomer(activity, "Ana Perez", "30111222", "ana.perez@example.com", "1155550000");

        assertEquals("ana.perez@example.com", read(DEVICE_ID + "/administracion/mail"));
        assertEquals("2026-11-02", read(DEVICE_ID + "/administracion/fechaGarantiaInicio"));
        assertTrue(read(DEVICE_ID + "/administracion/log").toString().contains("Usuario editó sus datos de registración"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void credentialsThePanelRefusesCloseTheScreen() {
        // A password other than the panel's stored one makes the credential check fail, show the
        // clave_nok message and close the screen.
        RegisterActivity activity = open("9999");

        assertEquals(context().getString(R.string.clave_nok), dialogMessage());
        assertTrue(activity.isFinishing());
    }
}
