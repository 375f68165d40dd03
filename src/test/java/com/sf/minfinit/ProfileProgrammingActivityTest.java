/*
 * Robolectric tests drive ProfileProgrammingActivity, a wizard of device-programming fragments
 * moved with buttonNext and buttonPrevious, and check what it sends to and reads from the panel
 * side. setUp saves a profile for DEVICE_ID and prepares that device through TestSupport;
 * PanelCommands captures every command the activity publishes, and panelAnswers writes the panel's
 * reply into the device's msgRtas node. Each test opens the activity, idles the main looper and
 * waits for the MQTT connection of deviceHandler, then clicks or types on the current fragment's
 * view. It then checks either the next captured command or the values written under the device's
 * config path. Timed steps of the communication test are reached by advancing the main looper
 * clock explicitly.
 */
package com.sf.minfinit;

import static com.sf.minfinit.TestSupport.DEVICE_ID;
import static com.sf.minfinit.TestSupport.PASSWORD;
import static com.sf.minfinit.TestSupport.awaitMqtt;
import static com.sf.minfinit.TestSupport.context;
import static com.sf.minfinit.TestSupport.db;
import static com.sf.minfinit.TestSupport.dialogMessage;
import static com.sf.minfinit.TestSupport.idle;
import static com.sf.minfinit.TestSupport.tapDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sf.minfinit.classes.ConnectionProfile;
import com.sf.minfinit.deviceprogramming.FragmentBorrar;
import com.sf.minfinit.deviceprogramming.FragmentDispositivos;
import com.sf.minfinit.deviceprogramming.FragmentFuncionesEspeciales;
import com.sf.minfinit.deviceprogramming.FragmentFuncionesGenerales;
import com.sf.minfinit.deviceprogramming.FragmentGuardian;
import com.sf.minfinit.deviceprogramming.FragmentNombresBotonesSOS;
import com.sf.minfinit.deviceprogramming.FragmentNombresUsuarios;
import com.sf.minfinit.deviceprogramming.FragmentNombresZonas;
import com.sf.minfinit.deviceprogramming.FragmentTestComm;
import com.sf.minfinit.deviceprogramming.FragmentTipoZonas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProfileProgrammingActivityTest {

    /**
     * Every expected command begins with this prefix: "MX/cmds/", DEVICE_ID, PASSWORD, a space and
     * PASSWORD again, followed directly by the command body; panel echoes in cmdEcho carry only
     * PASSWORD plus the body.
     */
    static final String TOPIC = "MX/cmds/" + DEVICE_ID + PASSWORD + " " + PASSWORD;

    ConnectionProfile casa;
    /**
     * One capture per test, closed in tearDown before the reset so commands from one test cannot
     * reach the next.
     */
    TestSupport.PanelCommands commands;
    ProfileProgrammingActivity activity;
    ActivityController<ProfileProgrammingActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.voiceOff();
        casa = TestSupport.saveProfile("Casa", DEVICE_ID);
        TestSupport.panel(DEVICE_ID, "M4D");
        commands = new TestSupport.PanelCommands();
    }

    @After
    public void tearDown() throws Exception {
        commands.close();
        TestSupport.reset();
    }

    /**
     * The order matters: idle runs the tasks posted during setup, and awaitMqtt blocks until
     * deviceHandler is connected, so commands sent afterwards are captured.
     */
    private void open() throws InterruptedException {
        Intent intent = new Intent(context(), ProfileProgrammingActivity.class).putExtra("profileId", casa.getProfileID());
        controller = Robolectric.buildActivity(ProfileProgrammingActivity.class, intent).setup();
        activity = controller.get();
        idle();
        awaitMqtt(activity.deviceHandler);
    }

    /** Opens programming on the screen of the given type, moving there with "next". */
    private View screen(Class<?> type) throws InterruptedException {
        open();
        // Each call opens a new activity, so a second call in the same test builds and walks a
        // fresh instance.
        while (!type.isInstance(activity.currentFragment)) {
            activity.findViewById(R.id.buttonNext).performClick();
            idle();
        }
        return activity.currentFragment.getView();
    }

    /** What the panel answers in msgRtas to a command it received. */
    private static void panelAnswers(String respuesta, String cmdEcho, String cmdResult) {
        // The screen acts on the answer only when cmdEcho matches the command it sent, which is
        // PASSWORD plus the body; cmdResult carries the panel's result code.
        Map<String, Object> answer = new HashMap<>();
        answer.put("respuesta", respuesta);
        answer.put("cmdEcho", cmdEcho);
        answer.put("cmdResult", cmdResult);
        db(DEVICE_ID + "/msgRtas").setValue(answer);
        // Idling lets the database listeners deliver the answer before the caller asserts.
        idle();
    }

    private static Object read(String path) {
        return TestSupport.read(DEVICE_ID + "/" + path);
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void tenScreensAreWalkedAndLeavingAsksAndIsLogged() throws Exception {
        open();
        // Opening programming writes an access entry to the device history log.
        assertTrue(read("log/historial").toString().contains("Marshall accedio a la programacion"));
        assertTrue(activity.currentFragment instanceof FragmentDispositivos);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonPrevious).getVisibility());

        // Twelve clicks is more than the moves needed, and the test still ends on
        // FragmentTestComm, so clicks past the last screen leave it unchanged.
        for (int i = 0; i < 12; i++) {
            activity.findViewById(R.id.buttonNext).performClick();
            idle();
        }
        assertTrue(activity.currentFragment instanceof FragmentTestComm);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonNext).getVisibility());
        activity.findViewById(R.id.buttonPrevious).performClick();
        idle();
        // One step back from the last screen reaches FragmentBorrar, which comes directly before
        // the communication test.
        assertTrue(activity.currentFragment instanceof FragmentBorrar);

        activity.findViewById(R.id.btnSalir).performClick();
        assertEquals("¿Está seguro de finalizar la programación del equipo?", dialogMessage());
        // Only the positive answer to the exit question finishes the activity and writes the
        // leaving entry to the log.
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertTrue(read("log/historial").toString().contains("Marshall salio de la programacion"));
    }

    @Test
    public void theCommunicationTestIsOnlyForFirmwareThatHasIt() throws Exception {
        // With this firmware revision the walk stops at FragmentBorrar with next hidden, so
        // FragmentTestComm is never shown.
        db(DEVICE_ID + "/config/credentials/firmBaseRev").setValue("20210101");
        screen(FragmentBorrar.class);

        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonNext).getVisibility());
    }

    @Test
    public void wrongCredentialsShowNoScreens() throws Exception {
        // The stored password no longer matches PASSWORD, so no fragment is created, the status
        // reads a connection error and the clave_nok dialog appears.
        db(DEVICE_ID + "/config/credentials/password").setValue("9999");
        open();

        assertNull(activity.currentFragment);
        assertEquals("ERROR DE CONEXIÓN", text(activity.getWindow().getDecorView(), R.id.textConectando));
        assertEquals(context().getString(R.string.clave_nok), dialogMessage());
    }

    @Test
    public void devicesAreRecordedAndSosMessagesSavedWhenThePanelConfirms() throws Exception {
        db(DEVICE_ID + "/config/index/sos").setValue("1");
        View screen = screen(FragmentDispositivos.class);

        // The first recording sends its command at once without asking.
        screen.findViewById(R.id.buttonRemoTouch).performClick();
        assertEquals(TOPIC + "*#c1#", commands.next());

        // While a recording is unanswered, a second one asks first and sends its own command only
        // after the positive answer.
        screen.findViewById(R.id.buttonKeycoder).performClick();
        assertTrue(dialogMessage().startsWith("Ya hay una grabación en proceso"));
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(TOPIC + "*#c2#", commands.next());

        // Answering the pending command with its matching echo clears it, so the next recording
        // asks no "in process" question.
        panelAnswers("Teclado grabado", PASSWORD + "*#c2#", "0");
        screen.findViewById(R.id.buttonMagneticoRF).performClick();
        ((Spinner) TestSupport.dialog().findViewById(R.id.spOpciones)).setSelection(2);
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(TOPIC + "*#c4;3#", commands.next());

        panelAnswers("Sensor grabado", PASSWORD + "*#c4;3#", "0");
        screen.findViewById(R.id.buttonSmoke).performClick();
        assertEquals(TOPIC + "*#c5;15#", commands.next());

        panelAnswers("Sensor grabado", PASSWORD + "*#c5;15#", "0");
        screen.findViewById(R.id.buttonPulsadorSOS).performClick();
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(TOPIC + "*#c8#", commands.next());
        // The SOS message is not written when the command is sent; it appears only after the panel
        // confirms.
        assertNull(read("config/sos/mensajes/m2"));

        panelAnswers("Pulsador grabado", PASSWORD + "*#c8#", "0");
        assertEquals("SOS Panico", read("config/sos/mensajes/m2"));
    }

    @Test
    public void aSensorAlreadyRecordedCanBeMoved() throws Exception {
        recordIrisSensor(screen(FragmentDispositivos.class));

        // This answer carries a result code and a message about an existing zone; the screen shows
        // the message, and the positive button sends a follow-up command.
        panelAnswers("El sensor ya existe en la zona 4", PASSWORD + "*#c3;1#", "5");
        assertEquals("El sensor ya existe en la zona 4", dialogMessage());
        tapDialog(DialogInterface.BUTTON_POSITIVE);

        assertEquals(TOPIC + "*#cD#", commands.next());
    }

    /**
     * The iris sensor asks for confirmation first, then sends its command with parameter 1.
     */
    private void recordIrisSensor(View screen) throws InterruptedException {
        screen.findViewById(R.id.buttonSensorIrisPetRF).performClick();
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(TOPIC + "*#c3;1#", commands.next());
    }

    @Test
    public void aScreenLeftNoLongerHandlesThePanelsAnswers() throws Exception {
        recordIrisSensor(screen(FragmentDispositivos.class));
        activity.findViewById(R.id.btnSalir).performClick();
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        // The first instance is destroyed completely before a second one is opened for the same
        // device.
        controller.pause().stop().destroy();

        recordIrisSensor(screen(FragmentDispositivos.class));
        // The answer arrives after a second activity has sent the same command; the dialog it
        // raises must come from the live screen.
        panelAnswers("El sensor ya existe en la zona 4", PASSWORD + "*#c3;1#", "5");

        assertEquals("El sensor ya existe en la zona 4", dialogMessage());
    }

    @Test
    public void aRecreatedScreenStartsAgainOnTheFirstScreenAlone() throws Exception {
        screen(FragmentFuncionesEspeciales.class);

        // After recreation the wizard is back on its first screen and holds a single fragment, not
        // the one it had reached.
        controller.recreate();
        activity = controller.get();
        idle();
        // The new instance connects again, so the test waits a second time before sending.
        awaitMqtt(activity.deviceHandler);
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertTrue(activity.currentFragment instanceof FragmentDispositivos);

        // The screen that recorded a sensor is recreated before the panel answers.
        recordIrisSensor(activity.currentFragment.getView());
        // Recreating between the command and its answer discards the pending command, so the
        // answer raises no dialog.
        controller.recreate();
        idle();
        panelAnswers("El sensor ya existe en la zona 4", PASSWORD + "*#c3;1#", "5");
        assertNull(TestSupport.dialog());
    }

    @Test
    public void unknownAlarmsAreNotProgrammed() {
        Intent intent = new Intent(context(), ProfileProgrammingActivity.class).putExtra("profileId", "deleted");
        // Only create runs: an unknown profile ID makes the activity finish during creation, and
        // destroy releases it.
        controller = Robolectric.buildActivity(ProfileProgrammingActivity.class, intent).create();

        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void userNamesAreLoadedEditedResetAndSaved() throws Exception {
        db(DEVICE_ID + "/config/remotes/names/n1").setValue("Ana");
        View screen = screen(FragmentNombresUsuarios.class);
        assertEquals("Ana", text(screen, R.id.etUsuario1));

        // Clear-all refills every field with its default, U followed by the user number.
        screen.findViewById(R.id.btnBorrarTodo).performClick();
        assertEquals("U1", text(screen, R.id.etUsuario1));
        // On send, " Luis " is saved trimmed, the empty field is not written, and untouched
        // defaults such as U10 are saved as shown.
        type(screen, R.id.etUsuario2, " Luis ");
        type(screen, R.id.etUsuario3, "");
        screen.findViewById(R.id.btnEnviar).performClick();
        idle();

        Map<?, ?> names = (Map<?, ?>) read("config/remotes/names");
        assertEquals("Luis", names.get("n2"));
        assertEquals("U10", names.get("n10"));
        assertFalse(names.containsKey("n3"));
    }

    @Test
    public void zoneNamesAreLoadedResetAndSaved() throws Exception {
        db(DEVICE_ID + "/config/zones/names/z14").setValue("Patio");
        View screen = screen(FragmentNombresZonas.class);
        assertEquals("Patio", text(screen, R.id.etZona14));

        // After clear-all, only the typed zone 1 differs; zone 14 goes back to its default and is
        // saved.
        screen.findViewById(R.id.btnBorrarTodo).performClick();
        type(screen, R.id.etZona1, "Cocina");
        screen.findViewById(R.id.btnEnviar).performClick();
        idle();

        Map<?, ?> names = (Map<?, ?>) read("config/zones/names");
        assertEquals("Cocina", names.get("z1"));
        assertEquals("Z14", names.get("z14"));
    }

    @Test
    public void sosButtonNamesAreLoadedResetAndSaved() throws Exception {
        db(DEVICE_ID + "/config/sos/names/n2").setValue("Abuela");
        View screen = screen(FragmentNombresBotonesSOS.class);
        assertEquals("Abuela", text(screen, R.id.etBoton2));

        screen.findViewById(R.id.btnBorrarTodo).performClick();
        type(screen, R.id.etBoton1, "Dormitorio");
        screen.findViewById(R.id.btnEnviar).performClick();
        idle();

        Map<?, ?> names = (Map<?, ?>) read("config/sos/names");
        assertEquals("Dormitorio", names.get("n1"));
        assertEquals("SOS2", names.get("n2"));
    }

    @Test
    public void zoneTypesAreLoadedAndSentInOrder() throws Exception {
        // Stored type "3" for zone 1 is shown as TEMPORIZADA, and stored option c6 "1" checks the
        // zone 6 toggle.
        db(DEVICE_ID + "/config/zones/types/t1").setValue("3");
        db(DEVICE_ID + "/config/zones/types/t2").setValue("1");
        db(DEVICE_ID + "/config/zones/types/c6").setValue("1");
        View screen = screen(FragmentTipoZonas.class);
        assertEquals("TEMPORIZADA", ((Spinner) screen.findViewById(R.id.spZona1)).getSelectedItem());
        assertTrue(((ToggleButton) screen.findViewById(R.id.optionZona6)).isChecked());

        ((Spinner) screen.findViewById(R.id.spZona14)).setSelection(2);
        screen.findViewById(R.id.btnEnviar).performClick();

        // The command carries 14 zone types in order (3, 1, eleven zeros, then 4 from spinner
        // position 2 on zone 14), followed by six option values whose only 1 comes from the
        // checked zone 6 toggle.
        assertEquals(TOPIC + "*#g5;3;1;0;0;0;0;0;0;0;0;0;0;0;4;0;0;0;0;0;1;#", commands.next());
    }

    @Test
    public void generalFunctionsAreLoadedAndSent() throws Exception {
        Map<String, Object> generales = new HashMap<>();
        generales.put("nombreEquipo", "Casa");
        generales.put("tpoEntrada", "30");
        generales.put("tpoSAE", "2");
        db(DEVICE_ID + "/config/generales").setValue(generales);
        View screen = screen(FragmentFuncionesGenerales.class);
        assertEquals("30", text(screen, R.id.etTiempoEntrada));

        // Inserting "1" before the loaded "30" makes the entry time 130, and the typed siren time
        // 5 appears in its own field of the command.
        type(screen, R.id.etTiempoSirena, "5");
        ((EditText) screen.findViewById(R.id.etTiempoEntrada)).getText().insert(0, "1");
        screen.findViewById(R.id.btnEnviar).performClick();

        assertEquals(TOPIC + "*#g4;Casa;130;*;5;2;1;1;#", commands.next());
    }

    @Test
    public void specialFunctionsAreLoadedAndSent() throws Exception {
        // The stored SAE and TBC flags are loaded as checked toggles, and the stored installer
        // text is sent back as stored.
        Map<String, Object> especiales = new HashMap<>();
        especiales.put("SAE", "1");
        especiales.put("TBC", "1");
        especiales.put("datosInstalador", "Alarmas SRL");
        db(DEVICE_ID + "/config/especiales").setValue(especiales);
        View screen = screen(FragmentFuncionesEspeciales.class);
        assertTrue(((ToggleButton) screen.findViewById(R.id.optionSAE)).isChecked());

        ((ToggleButton) screen.findViewById(R.id.optionElectrico)).setChecked(true);
        // Checking the electric option adds one more flag to the values sent.
        screen.findViewById(R.id.btnEnviar).performClick();

        assertEquals(TOPIC + "*#g6;1;1;0;0;0;0;Alarmas SRL;1;#", commands.next());
    }

    @Test
    public void guardianPhonesDefaultAndAreSaved() throws Exception {
        View screen = screen(FragmentGuardian.class);
        // With nothing stored, the phone fields show the defaults 911 and 144.
        assertEquals("911", text(screen, R.id.etRoboPhone));
        assertEquals("144", text(screen, R.id.etAsistenciaMujerPhone));

        type(screen, R.id.etMedicPhone, "107");
        screen.findViewById(R.id.btnEnviar).performClick();
        idle();

        // Sending saves every field, so the untouched defaults are stored next to the typed medic
        // number.
        Map<?, ?> guardian = (Map<?, ?>) read("config/guardian");
        assertEquals("107", guardian.get("medico"));
        assertEquals("144", guardian.get("asistencia_mujer"));
        assertEquals("911", guardian.get("emergencia"));
    }

    @Test
    public void erasingAsksFirstAndRestoresDefaultNamesOnThePanelsOk() throws Exception {
        db(DEVICE_ID + "/config/remotes/names/n1").setValue("Ana");
        View screen = screen(FragmentBorrar.class);

        screen.findViewById(R.id.btnDeleteRemote).performClick();
        assertEquals("Se procederá a eliminar todos los Controles Remotos grabados, ¿Desea continuar?", dialogMessage());
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        // The erase command is sent, but the stored names stay as they were until the panel
        // answers.
        assertEquals(TOPIC + "*#b1#", commands.next());
        assertEquals("Ana", read("config/remotes/names/n1"));

        panelAnswers("Controles borrados", PASSWORD + "*#b1#", "1");
        // An answer with result "1" resets the user names to their defaults, so n1 becomes U1.
        assertEquals("U1", read("config/remotes/names/n1"));

        screen.findViewById(R.id.btnBorrarTodo).performClick();
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(TOPIC + "*#b5#", commands.next());
        // Confirming the full erase resets the zone names to their defaults too, for example Z14.
        panelAnswers("Equipo inicializado", PASSWORD + "*#b5#", "1");
        assertEquals("Z14", read("config/zones/names/z14"));
    }

    /**
     * Writes the network mode and active network together and idles so the test screen sees the
     * change.
     */
    private void network(String commMode, String active) {
        Map<String, Object> network = new HashMap<>();
        network.put("comm-mode", commMode);
        network.put("netActive", active);
        db(DEVICE_ID + "/config/network").setValue(network);
        idle();
    }

    @Test
    public void theCommunicationTestPingsEachNetworkAndRestoresTheActiveOne() throws Exception {
        network("GPRS+WIFI", "WIFI");
        View screen = screen(FragmentTestComm.class);
        // The stored mode "GPRS+WIFI" is shown as "WIFI + GPRS".
        assertEquals("WIFI + GPRS", text(screen, R.id.textViewModo));

        screen.findViewById(R.id.btnTestCommStart).performClick();
        String ping = "*#t1;Marshall#";
        assertEquals(TOPIC + ping, commands.next());
        panelAnswers("Ping WIFI OK", PASSWORD + ping, "0");
        View progress = TestSupport.dialog().findViewById(R.id.layoutProgress).getRootView();
        assertEquals(View.VISIBLE, progress.findViewById(R.id.imageOKWIFI).getVisibility());

        // Three seconds after the WIFI ping succeeds, the test asks the panel to switch networks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(TOPIC + "*#t3;Marshall#", commands.next());
        panelAnswers("Cambiando a GPRS", PASSWORD + "*#t3;Marshall#", "0");
        network("GPRS+WIFI", "GPRS");
        // Five seconds after the switch is answered and the active network becomes GPRS, the ping
        // is sent over GPRS; only one ping is expected, although both the answer and the network
        // change report the switch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(TOPIC + ping, commands.next());
        assertNull("the answer and the network change confirm one switch", commands.none());

        // With no answer for eight minutes, the GPRS row shows its error image.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(8));
        assertEquals(View.VISIBLE, progress.findViewById(R.id.imageErrorGPRS).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds later the test asks the panel to switch back; once the network is WIFI
        // again the progress text reads "Pruebas finalizadas".
        assertEquals(TOPIC + "*#t2;Marshall#", commands.next());
        network("GPRS+WIFI", "WIFI");

        assertEquals("Pruebas finalizadas", text(progress, R.id.textProgress));
        tapDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(TestSupport.dialog());
    }

    @Test
    public void theCommunicationTestShowsOnlyTheRowsOfTheNetworksInUse() throws Exception {
        network("WIFI-ONLY", "WIFI");
        screen(FragmentTestComm.class).findViewById(R.id.btnTestCommStart).performClick();
        View progress = TestSupport.dialog().findViewById(R.id.layoutProgress).getRootView();

        // In WIFI-only mode only the WIFI row is visible, and the GPRS progress and error views
        // stay hidden.
        assertTrue(progress.findViewById(R.id.progressBarWIFI).isShown());
        assertFalse(progress.findViewById(R.id.progressBarGPRS).isShown());
        assertFalse(progress.findViewById(R.id.imageErrorGPRS).isShown());
    }

    @Test
    public void theCommunicationTestTakesNoStepOnceCancelledOrLeft() throws Exception {
        network("GPRS+WIFI", "WIFI");
        View screen = screen(FragmentTestComm.class);
        String ping = "*#t1;Marshall#";

        screen.findViewById(R.id.btnTestCommStart).performClick();
        assertEquals(TOPIC + ping, commands.next());
        panelAnswers("Ping WIFI OK", PASSWORD + ping, "0");
        // Cancelling after the first answer means the three-second step never sends the switch
        // command.
        tapDialog(DialogInterface.BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(commands.none());

        screen.findViewById(R.id.btnTestCommStart).performClick();
        assertEquals(TOPIC + ping, commands.next());
        // Destroying the activity mid-test means that two minutes pass with no further command
        // sent.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertNull(commands.none());
    }
}
