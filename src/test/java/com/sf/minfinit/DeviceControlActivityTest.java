/*
 * Tests the alarm control screen for a saved profile whose panel is recorded as M4L. Panel state
 * written to estadoGlobal in the realtime database drives the status text and the output buttons,
 * while taps publish MQTT commands that PanelCommands captures in the order sent. open waits for
 * the MQTT connection through awaitMqtt, commands.next returns the next published message, and
 * command builds the exact text a command should have. Further tests cover forced arming after
 * zone errors, special arming, emergency dialing, SOS sharing, the cameras app, forcing an offline
 * panel online, history, wireless device counts, sounds and the main menu.
 */
package com.sf.minfinit;

import static com.sf.minfinit.TestSupport.DEVICE_ID;
import static com.sf.minfinit.TestSupport.awaitMqtt;
import static com.sf.minfinit.TestSupport.context;
import static com.sf.minfinit.TestSupport.db;
import static com.sf.minfinit.TestSupport.dialogMessage;
import static com.sf.minfinit.TestSupport.idle;
import static com.sf.minfinit.TestSupport.saveProfile;
import static com.sf.minfinit.TestSupport.tapDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sf.minfinit.classes.ConnectionProfile;
import com.sf.minfinit.classes.ConnectionProfileList;
import com.sf.minfinit.classes.MPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlActivityTest {

    /**
     * The prefix is "MX/cmds/", then the device ID, the password and a trailing space, and
     * command() puts it before every expected message.
     */
    static final String TOPIC = "MX/cmds/" + DEVICE_ID + TestSupport.PASSWORD + " ";

    ConnectionProfile casa;
    TestSupport.PanelCommands commands;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.voiceOff();
        casa = saveProfile("Casa", DEVICE_ID);
        TestSupport.panel(DEVICE_ID, "M4L");
        commands = new TestSupport.PanelCommands();
    }

    @After
    public void tearDown() throws Exception {
        commands.close();
        TestSupport.reset();
    }

    private DeviceControlActivity open() throws InterruptedException {
        DeviceControlActivity activity = TestSupport.openControl(casa);
        awaitMqtt(activity.deviceHandler);
        return activity;
    }

    /** What the panel reports in estadoGlobal. */
    private void panelState(String... keysAndValues) {
        // Arguments come in key and value pairs, and the whole map replaces estadoGlobal through
        // setValue, so keys left out of a call are gone from the panel state.
        Map<String, Object> state = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) state.put(keysAndValues[i], keysAndValues[i + 1]);
        db(DEVICE_ID + "/estadoGlobal").setValue(state);
        idle();
    }

    private static String command(int commandId, String params) {
        // The password appears a second time after the prefix, then the command text from
        // resources, the parameters and the ";Marshall#" ending; for example ACTIVAR_SIRENA with
        // no parameters gives TOPIC + PASSWORD + that text + ";Marshall#".
        return TOPIC + TestSupport.PASSWORD + context().getString(commandId) + params + ";Marshall#";
    }

    /**
     * Opens the popup through the menu button and calls its click listener directly with the item
     * whose numeric ID is given, then runs idle() so whatever the item starts takes effect.
     */
    private void chooseFromMenu(DeviceControlActivity activity, int itemId) {
        activity.findViewById(R.id.buttonMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    @Test
    public void showsTheArmingStateThePanelReports() throws Exception {
        DeviceControlActivity activity = open();
        TextView status = activity.findViewById(R.id.textStatus);

        panelState("armado", "6", "errorZones", "$Z1");
        // A zone error report arriving while no arming was sent must not open the forced-arming
        // dialog.
        assertNull("zone errors ask nothing while no arming was sent", TestSupport.dialog());
        panelState("armado", "1");
        assertEquals("Activada Total", status.getText().toString());
        panelState("armado", "2");
        assertEquals("Activada Parcial", status.getText().toString());
        panelState("armado", "11");
        assertEquals("Activada Especial", status.getText().toString());
        panelState("armado", "0");
        assertEquals("Desactivada", status.getText().toString());
    }

    @Test
    public void totalArmingIsAudibleOnTapAndSilentOnLongTap() throws Exception {
        DeviceControlActivity activity = open();

        // A tap sends the audible form and a long tap the silent form of the same command.
        activity.findViewById(R.id.totalButton).performClick();
        assertEquals(command(R.string.ARMAR_TOTAL_SONORO, ""), commands.next());
        activity.findViewById(R.id.totalButton).performLongClick();
        assertEquals(command(R.string.ARMAR_TOTAL_SILENCIOSO, ""), commands.next());
    }

    @Test
    public void partialArmingIsAudibleOnTapAndSilentOnLongTap() throws Exception {
        DeviceControlActivity activity = open();

        activity.findViewById(R.id.parcialButton).performClick();
        assertEquals(command(R.string.ARMAR_PARCIAL_SONORO, ""), commands.next());
        activity.findViewById(R.id.parcialButton).performLongClick();
        assertEquals(command(R.string.ARMAR_PARCIAL_SILENCIOSO, ""), commands.next());
    }

    @Test
    public void disarmingIsAudibleOnTapAndSilentOnLongTap() throws Exception {
        DeviceControlActivity activity = open();

        activity.findViewById(R.id.desactivadaButton).performClick();
        assertEquals(command(R.string.DESARMAR_SONORO, ""), commands.next());
        activity.findViewById(R.id.desactivadaButton).performLongClick();
        assertEquals(command(R.string.DESARMAR_SILENCIOSO, ""), commands.next());
    }

    @Test
    public void theSirenButtonFiresTheSiren() throws Exception {
        DeviceControlActivity activity = open();

        activity.findViewById(R.id.sirenaButton).performClick();

        assertEquals(command(R.string.ACTIVAR_SIRENA, ""), commands.next());
    }

    @Test
    public void theOutputsToggleFromTheStateThePanelReports() throws Exception {
        DeviceControlActivity activity = open();
        // Both outputs stay disabled until the panel reports their state.
        assertTrue(!activity.findViewById(R.id.pgm1Button).isEnabled());

        panelState("pgm1", "0", "pgm2", "1");
        // Each output sends the opposite of its reported state: reported "0" turns it on and "1"
        // turns it off.
        activity.findViewById(R.id.pgm1Button).performClick();
        assertEquals(command(R.string.ENCENDER_PGM1, ""), commands.next());
        activity.findViewById(R.id.pgm2Button).performClick();
        assertEquals(command(R.string.APAGAR_PGM2, ""), commands.next());

        panelState("pgm1", "1", "pgm2", "0");
        activity.findViewById(R.id.pgm1Button).performClick();
        assertEquals(command(R.string.APAGAR_PGM1, ""), commands.next());
        activity.findViewById(R.id.pgm2Button).performClick();
        assertEquals(command(R.string.ENCENDER_PGM2, ""), commands.next());
    }

    @Test
    public void zoneErrorsOfferForcedArming() throws Exception {
        db(DEVICE_ID + "/config/zones/names/z1").setValue("Cocina");
        db(DEVICE_ID + "/config/zones/names/z11").setValue("Quincho");
        DeviceControlActivity activity = open();
        // An arming command has to be sent first, and commands.next() drains it so that the next
        // read sees the forced command.
        activity.findViewById(R.id.totalButton).performClick();
        commands.next();

        panelState("armado", "6", "errorZones", "$Z1, $Z3, $Z11");

        // Error markers become zone names in the order given; z3 has no name and falls back to
        // "Z3".
        assertTrue(dialogMessage().contains("Cocina, Z3, Quincho"));
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(command(R.string.ARMAR_TOTAL_FORZADO, ""), commands.next());
    }

    @Test
    public void declinedForcedArmingDisarms() throws Exception {
        DeviceControlActivity activity = open();
        activity.findViewById(R.id.parcialButton).performClick();
        commands.next();

        panelState("armado", "6", "errorZones", "$Z2");
        // Declining the forced arming sends the audible disarm.
        tapDialog(DialogInterface.BUTTON_NEGATIVE);

        assertEquals(command(R.string.DESARMAR_SONORO, ""), commands.next());
    }

    @Test
    public void specialArmingSendsTheZonesChosenAndRetriesAfterZoneErrors() throws Exception {
        // Recording an M4D panel here replaces the M4L panel from setUp before the screen opens.
        TestSupport.panel(DEVICE_ID, "M4D");
        DeviceControlActivity activity = open();

        chooseFromMenu(activity, 3);
        Intent special = shadowOf(activity).getNextStartedActivityForResult().intent;
        ArmadoEspecialActivity chooser = Robolectric.buildActivity(ArmadoEspecialActivity.class, special).setup().get();
        ((ToggleButton) chooser.findViewById(R.id.optionZona2)).setChecked(true);
        ((ToggleButton) chooser.findViewById(R.id.optionArmadoSonoro)).setChecked(true);
        chooser.findViewById(R.id.btnEnviar).performClick();
        // The chooser runs as its own activity, and its result intent is fed back to the control
        // screen by hand.
        shadowOf(activity).receiveResult(special, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());

        String expected = command(R.string.ARMAR_ESPECIAL, "10111111111111" + "1");
        assertEquals(expected, commands.next());

        panelState("armado", "6", "errorZones", "$Z2");
        // After zone errors, confirming sends the same special-arming command again.
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(expected, commands.next());
    }

    @Test
    public void theEmergencyButtonsDialThePreferencePhones() throws Exception {
        MPreferences preferences = MPreferences.getInstance(context());
        preferences.setTelefonoAsalto("101");
        preferences.setTelefonoMedic("107");
        preferences.setTelefonoFire("100");
        DeviceControlActivity activity = open();

        // The emergency button always dials 911, while the other three use the phones stored in
        // preferences; dialing uses ACTION_DIAL, so no call is placed directly.
        activity.findViewById(R.id.emergencyButton).performClick();
        assertEquals("tel:911", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.viewRobo).performClick();
        assertEquals("tel:101", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.viewMedico).performClick();
        assertEquals("tel:107", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.viewFuego).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:100", dial.getDataString());
    }

    @Test
    public void sosAsksForLocationThenSharesItOnWhatsApp() throws Exception {
        DeviceControlActivity activity = open();

        // The first tap has no location permission, so it only requests it; fine location is the
        // third permission in that request.
        activity.findViewById(R.id.sosButton).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[2]);

        // The user allows only the approximate location.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(-34.6);
        here.setLongitude(-58.4);
        LocationManager locations = context().getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        // The second tap, with only coarse and network-state permissions, uses the last known
        // network location and sends an ACTION_SEND to the WhatsApp package.
        activity.findViewById(R.id.sosButton).performClick();

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals("S.O.S\r\nhttp://maps.google.com/?q=-34.6,-58.4", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theCamerasButtonOffersTheStoreWhenTheCamerasAppIsMissing() throws Exception {
        // The camera index is saved to the profile before the screen opens; the cameras app is not
        // installed here, so the dialog offers the store page.
        casa.setCamaraIndex(9);
        ConnectionProfileList.getInstance(context()).save();
        DeviceControlActivity activity = open();

        activity.findViewById(R.id.camarasButton).performClick();
        assertEquals("Debe instalar la APP de cámaras", dialogMessage());
        tapDialog(DialogInterface.BUTTON_POSITIVE);

        assertEquals("https://play.google.com/store/apps/details?id=com.ezviz",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void anOfflinePanelCanBeForcedOnline() throws Exception {
        DeviceControlActivity activity = open();
        // Both outputs are reported on first, to show that going offline turns them off and
        // disables them regardless.
        panelState("pgm1", "1", "pgm2", "1");

        db(DEVICE_ID + "/conexion/estado").setValue("offline");
        idle();
        assertEquals("Desconectada", ((TextView) activity.findViewById(R.id.textStatus)).getText().toString());
        for (int output : new int[]{R.id.pgm1Button, R.id.pgm2Button}) {
            ImageButton button = activity.findViewById(output);
            assertEquals(R.drawable.ic_pgm_off, shadowOf(button.getDrawable()).getCreatedFromResId());
            assertTrue(!button.isEnabled());
        }
        assertEquals(context().getString(R.string.msg_bad_internet), dialogMessage());
        // Confirming the bad-internet dialog writes "online" back and adds a manual connection
        // attempt to the history log.
        tapDialog(DialogInterface.BUTTON_POSITIVE);

        assertEquals("online", TestSupport.read(DEVICE_ID + "/conexion/estado"));
        assertTrue(TestSupport.read(DEVICE_ID + "/log/historial").toString().contains("Marshall intento de conexion manual"));
    }

    @Test
    public void theHistoryButtonOpensThisAlarmsHistory() throws Exception {
        DeviceControlActivity activity = open();

        activity.findViewById(R.id.historialButton).performClick();

        Intent history = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistorialActivity.class.getName(), history.getComponent().getClassName());
        // The history screen gets this profile's ID.
        assertEquals(casa.getProfileID(), history.getStringExtra("profileId"));
    }

    @Test
    public void theWirelessUseMenuCountsTheDevicesRecorded() throws Exception {
        // The counts shown come from config/index in the database.
        db(DEVICE_ID + "/config/index/remotos").setValue("2");
        db(DEVICE_ID + "/config/index/sensores").setValue("5");
        DeviceControlActivity activity = open();

        chooseFromMenu(activity, 6);

        assertEquals("Tiene grabado los siguientes dispositivos:\n\nControles remotos: 2\nSensores: 5", dialogMessage());
    }

    @Test
    public void soundsPlayOnlyWithVoiceOn() throws Exception {
        List<MediaPlayer> played = new ArrayList<>();
        // The media info provider lets the shadow player accept any source, and the create
        // listener collects every player made.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(player));
        DeviceControlActivity activity = open();

        activity.findViewById(R.id.sirenaButton).performClick();
        assertTrue(played.isEmpty());

        // The preference is turned on after the screen opened, so it is read at the time each
        // sound would play.
        MPreferences.getInstance(context()).setSpeechApp(true);
        activity.findViewById(R.id.sirenaButton).performClick();
        assertEquals(command(R.string.ACTIVAR_SIRENA, ""), commands.next());
        assertEquals(1, played.size());
        assertTrue(played.get(0).isPlaying());
        // Two seconds on the main looper let the sound reach its end, after which its player is
        // expected in the END state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("a sound played to its end is released", ShadowMediaPlayer.State.END, shadowOf(played.get(0)).getState());
    }

    @Test
    public void theMenuOpensTheRegistrationTheHelpDeskAndTheRating() throws Exception {
        // The help-desk link is read from globalConfig in the database.
        db("globalConfig/urls/mesa_ayuda_general").setValue("https://ayuda.example/general");
        DeviceControlActivity activity = open();

        chooseFromMenu(activity, 1);
        Intent register = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        // Menu item 1 opens registration in edit mode, item 2 the help desk and item 5 the store
        // rating page.
        assertTrue(register.getBooleanExtra("EDIT", false));

        chooseFromMenu(activity, 2);
        assertEquals("https://ayuda.example/general", shadowOf(activity).getNextStartedActivity().getDataString());
        chooseFromMenu(activity, 5);
        assertEquals("https://play.google.com/store/apps/details?id=com.sf.minfinit&hl=es",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
