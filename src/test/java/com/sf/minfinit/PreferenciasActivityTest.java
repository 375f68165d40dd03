/*
 * Checks that PreferenciasActivity shows stored MPreferences values, writes every edited field
 * when btnGuardar is clicked and finishes, and refuses to save when the app password is enabled
 * but left empty or not repeated identically.
 */
package com.sf.minfinit;

import static com.sf.minfinit.TestSupport.context;
import static com.sf.minfinit.TestSupport.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ToggleButton;

import com.sf.minfinit.classes.MPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenciasActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    private static void type(PreferenciasActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void everyPreferenceIsShownAndSaved() {
        // Only the medical phone is preset, to show that a stored value is loaded into its field;
        // optionSpeech starts checked with nothing set.
        MPreferences.getInstance(context()).setTelefonoMedic("107");
        PreferenciasActivity activity = Robolectric.buildActivity(PreferenciasActivity.class).setup().get();
        assertEquals("107", ((EditText) activity.findViewById(R.id.etMedicPhone)).getText().toString());
        assertTrue(((ToggleButton) activity.findViewById(R.id.optionSpeech)).isChecked());

        ((ToggleButton) activity.findViewById(R.id.optionSpeech)).setChecked(false);
        ((ToggleButton) activity.findViewById(R.id.optionLastProfile)).setChecked(false);
        type(activity, R.id.etEmergenciasPhone, "912");
        type(activity, R.id.etAsaltoPhone, "101");
        type(activity, R.id.etFirePhone, "100");
        type(activity, R.id.etNombre, "Ana");
        ((ToggleButton) activity.findViewById(R.id.optionClave)).setChecked(true);
        type(activity, R.id.etClave, "4321");
        type(activity, R.id.etRepetirClave, "4321");
        // The saved values are read through a newly built MPreferences rather than getInstance, so
        // the check does not use the object the activity may hold.
        activity.findViewById(R.id.btnGuardar).performClick();

        assertTrue(activity.isFinishing());
        MPreferences saved = new MPreferences(context());
        assertFalse(saved.isSpeechApp());
        assertFalse(saved.isLastOpenState());
        assertEquals("912", saved.getTelefono911());
        assertEquals("101", saved.getTelefonoAsalto());
        // The medical phone was never retyped, so "107" shows that an untouched field is saved as
        // shown.
        assertEquals("107", saved.getTelefonoMedic());
        assertEquals("100", saved.getTelefonoFire());
        assertEquals("Ana", saved.getNombre());
        assertTrue(saved.hasClave());
        assertEquals("4321", saved.getPassword());
    }

    @Test
    public void anEmptyOrUnmatchedAppPasswordIsRefused() {
        PreferenciasActivity activity = Robolectric.buildActivity(PreferenciasActivity.class).setup().get();
        ((ToggleButton) activity.findViewById(R.id.optionClave)).setChecked(true);

        // First click with both password fields empty; the second try has "4321" against "4312".
        activity.findViewById(R.id.btnGuardar).performClick();
        assertEquals("La clave no puede ser vacía", dialogMessage());

        type(activity, R.id.etClave, "4321");
        type(activity, R.id.etRepetirClave, "4312");
        activity.findViewById(R.id.btnGuardar).performClick();
        assertEquals("Las claves deben coincidir", dialogMessage());

        // After both refusals the activity stays open and no password was stored.
        assertFalse(activity.isFinishing());
        assertFalse(new MPreferences(context()).hasClave());
    }
}
