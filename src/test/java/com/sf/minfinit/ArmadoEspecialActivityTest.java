/*
 * Tests the special-arming screen for one saved profile: zone labels read from the realtime
 * database, saving a named zone scenario, choosing and deleting scenarios, and keeping scenarios
 * after the list is loaded again. Every test starts from TestSupport.reset with voice off and a
 * profile named "Casa", and tearDown resets again. open starts the screen with that profile's ID
 * and runs idle() so pending main-looper work, such as database callbacks, finishes before the
 * test looks at the views. scenario stores scenarios through the shared list before the screen
 * opens, so the screen finds them on load.
 */
package com.sf.minfinit;

import static com.sf.minfinit.TestSupport.DEVICE_ID;
import static com.sf.minfinit.TestSupport.context;
import static com.sf.minfinit.TestSupport.db;
import static com.sf.minfinit.TestSupport.idle;
import static com.sf.minfinit.TestSupport.tapDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sf.minfinit.classes.ArmadoEspecialEscenario;
import com.sf.minfinit.classes.ArmadoEspecialEscenarioList;
import com.sf.minfinit.classes.ConnectionProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ArmadoEspecialActivityTest {

    ConnectionProfile casa;

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.voiceOff();
        casa = TestSupport.saveProfile("Casa", DEVICE_ID);
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    private ArmadoEspecialActivity open() {
        Intent intent = new Intent(context(), ArmadoEspecialActivity.class).putExtra("profileId", casa.getProfileID());
        ArmadoEspecialActivity activity = Robolectric.buildActivity(ArmadoEspecialActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Looks up the view ID "optionZona" plus the number by name at runtime, so zone numbers here
     * start at 1.
     */
    private static ToggleButton zone(ArmadoEspecialActivity activity, int zone) {
        return activity.findViewById(activity.getResources().getIdentifier("optionZona" + zone, "id", context().getPackageName()));
    }

    /**
     * Turns off only zone zoneOff, stored at index zoneOff - 1, and the audible flag, then stores
     * the scenario in the shared list.
     */
    private static ArmadoEspecialEscenario scenario(String name, int zoneOff) {
        ArmadoEspecialEscenario escenario = new ArmadoEspecialEscenario();
        escenario.setNombre(name);
        escenario.getZonas().set(zoneOff - 1, false);
        escenario.setArmadoSonoro(false);
        ArmadoEspecialEscenarioList.getInstance(context()).setEscenario(escenario);
        return escenario;
    }

    @Test
    public void zonesShowThePanelsNames() {
        // Only zone 2 gets a name, so zone 3 falls back to the label "Z3".
        db(DEVICE_ID + "/config/zones/names/z2").setValue("Garage");

        ArmadoEspecialActivity activity = open();

        assertEquals("Garage", ((TextView) activity.findViewById(R.id.tvZona2)).getText().toString());
        assertEquals("Z3", ((TextView) activity.findViewById(R.id.tvZona3)).getText().toString());
    }

    @Test
    public void aNewScenarioIsSavedUnderTheNameGiven() {
        ArmadoEspecialActivity activity = open();
        zone(activity, 5).setChecked(true);

        activity.findViewById(R.id.btnSaveEscenario).performClick();
        ((EditText) TestSupport.dialog().findViewById(R.id.etValue)).setText("Noche");
        tapDialog(DialogInterface.BUTTON_POSITIVE);

        ArmadoEspecialEscenario saved = ArmadoEspecialEscenarioList.getInstance(context()).getProfileByName("Noche");
        // Zone 5 reads back at index 4; zone 4, at index 3, was left untouched and is expected
        // off.
        assertTrue(saved.getZonas().get(4));
        assertFalse(saved.getZonas().get(3));
        // Position 0 is an entry that remains when there are no scenarios (the count drops to 1
        // once the only scenario is deleted), so the first saved scenario sits at position 1.
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spEscenario)).getSelectedItemPosition());
    }

    @Test
    public void choosingAScenarioSetsItsZones() {
        scenario("Vacaciones", 7);
        ArmadoEspecialActivity activity = open();

        ((Spinner) activity.findViewById(R.id.spEscenario)).setSelection(1);
        // idle() lets the spinner's selection listener run before the toggles are read.
        idle();

        assertFalse(zone(activity, 7).isChecked());
        assertTrue(zone(activity, 8).isChecked());
        assertFalse(((ToggleButton) activity.findViewById(R.id.optionArmadoSonoro)).isChecked());
    }

    @Test
    public void aChosenScenarioIsDeletedAfterConfirming() {
        scenario("Vacaciones", 7);
        ArmadoEspecialActivity activity = open();
        ((Spinner) activity.findViewById(R.id.spEscenario)).setSelection(1);
        idle();

        activity.findViewById(R.id.btnBorrarEscenario).performClick();
        tapDialog(DialogInterface.BUTTON_POSITIVE);

        assertTrue(ArmadoEspecialEscenarioList.getInstance(context()).getEscenarios().isEmpty());
        // Only the fixed first entry is left in the spinner.
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spEscenario)).getCount());
    }

    @Test
    public void scenariosOutliveTheAppAndKeepTheirFirstSave() throws Exception {
        scenario("Noche", 1);
        ArmadoEspecialEscenario again = new ArmadoEspecialEscenario();
        again.setNombre("Noche");
        // A second scenario with the same name; the check after reload expects zone 1 still off,
        // so this later save does not replace the first one.
        ArmadoEspecialEscenarioList.getInstance(context()).setEscenario(again);
        scenario("Dia", 2);

        Field instance = ArmadoEspecialEscenarioList.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the private static "instance" field makes the next getInstance build a fresh
        // list from stored data rather than return the one in memory.
        instance.set(null, null);
        ArmadoEspecialEscenarioList reloaded = ArmadoEspecialEscenarioList.getInstance(context());

        assertEquals(2, reloaded.getEscenarios().size());
        assertFalse(reloaded.getProfileByName("Noche").getZonas().get(0));
        reloaded.deleteEscenario(reloaded.getProfileByName("Noche"));
        // The field is cleared again after the delete, so the final check shows that the deletion
        // itself was stored.
        instance.set(null, null);
        assertEquals("Dia", ArmadoEspecialEscenarioList.getInstance(context()).getEscenarios().get(0).getNombre());
    }
}
