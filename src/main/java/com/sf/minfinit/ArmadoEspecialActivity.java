/*
 * Lets the user choose which zones to include in a special arming, save those choices as named
 * scenarios, and return the choice to the calling screen as a string result. onCreate resolves the
 * connection profile from the "profileId" extra and closes the screen if it cannot. Otherwise it
 * wires the controls and starts an asynchronous read of the zone names for that profile. The
 * spinner's first entry stands for a new scenario, and each later entry maps to escenariosList one
 * place lower. Saving, deleting and selecting scenarios all go through escenarioSelected, which is
 * null while the new-scenario entry is chosen.
 */
package com.sf.minfinit;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.sf.minfinit.classes.ArmadoEspecialEscenario;
import com.sf.minfinit.classes.ArmadoEspecialEscenarioList;
import com.sf.minfinit.classes.ConnectionProfile;
import com.sf.minfinit.classes.ConnectionProfileList;
import com.sf.minfinit.classes.Devices;
import com.sf.minfinit.classes.MarshallDialog;
import com.sf.minfinit.classes.Utils;
import com.sf.minfinit.devicecontrol.DeviceHandler;

import java.util.ArrayList;

public class ArmadoEspecialActivity extends AppCompatActivity {

    private static final String TAG = "ArmadoEspecialActivity";


    View titleLayout;
    BitmapDrawable currentTitleBackground;

    Button btnEnviar;

    ArrayList<TextView> tvZonas;
    ArrayList<ToggleButton> toggleZonas;
    ToggleButton toggleSonoro;
    Spinner spinnerEscenarios;

    /**
     * Holds the stored scenarios in the same order as the spinner entries after the first, so
     * spinner position p maps to index p-1.
     */
    ArrayList<ArmadoEspecialEscenario> escenariosList;

    String deviceID;
    /**
     * Null means the "new" entry is active; saveEscenario then asks for a name instead of
     * overwriting a scenario.
     */
    ArmadoEspecialEscenario escenarioSelected;

    /**
     * A missing or empty profileId, or an id with no stored profile, ends the screen before any
     * control is wired. The else branch keeps loadControls and loadZoneNames from running on a
     * null profile, because finish() alone does not stop onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_armado_especial);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        //Margen inferior
        View rootView = findViewById(R.id.rootView);
        Utils.setBottomPadding(rootView);

        ConnectionProfileList connectionProfileList = ConnectionProfileList.getInstance(this);
        Intent in = getIntent();
        String profileId = in.getStringExtra("profileId");
        ConnectionProfile profile = null;
        if (profileId != null && !profileId.isEmpty()) {
            profile = connectionProfileList.getProfileByID(profileId);
        }
        if (profile == null) {
            finish();
        } else {
            escenarioSelected = null;

            deviceID = profile.getDeviceID();

            loadControls();
            loadZoneNames(profile);
        }
    }

    /**
     * Looks up all views and listeners before loadEscenarios fills the spinner, since
     * loadEscenarios needs spinnerEscenarios set. The selection listener is attached after the
     * adapter is set.
     */
    void loadControls() {
        ImageButton buttonBack = findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(view -> onBackPressed() );

        // List index z-1 holds zone z. Every loop over zones runs to Devices.zoneMaxCount, so both
        // lists must keep this order and length.
        tvZonas = new ArrayList<>();
        tvZonas.add( findViewById(R.id.tvZona1) );
        tvZonas.add( findViewById(R.id.tvZona2) );
        tvZonas.add( findViewById(R.id.tvZona3) );
        tvZonas.add( findViewById(R.id.tvZona4) );
        tvZonas.add( findViewById(R.id.tvZona5) );
        tvZonas.add( findViewById(R.id.tvZona6) );
        tvZonas.add( findViewById(R.id.tvZona7) );
        tvZonas.add( findViewById(R.id.tvZona8) );
        tvZonas.add( findViewById(R.id.tvZona9) );
        tvZonas.add( findViewById(R.id.tvZona10) );
        tvZonas.add( findViewById(R.id.tvZona11) );
        tvZonas.add( findViewById(R.id.tvZona12) );
        tvZonas.add( findViewById(R.id.tvZona13) );
        tvZonas.add( findViewById(R.id.tvZona14) );

        toggleZonas = new ArrayList<>();
        toggleZonas.add( findViewById(R.id.optionZona1) );
        toggleZonas.add( findViewById(R.id.optionZona2) );
        toggleZonas.add( findViewById(R.id.optionZona3) );
        toggleZonas.add( findViewById(R.id.optionZona4) );
        toggleZonas.add( findViewById(R.id.optionZona5) );
        toggleZonas.add( findViewById(R.id.optionZona6) );
        toggleZonas.add( findViewById(R.id.optionZona7) );
        toggleZonas.add( findViewById(R.id.optionZona8) );
        toggleZonas.add( findViewById(R.id.optionZona9) );
        toggleZonas.add( findViewById(R.id.optionZona10) );
        toggleZonas.add( findViewById(R.id.optionZona11) );
        toggleZonas.add( findViewById(R.id.optionZona12) );
        toggleZonas.add( findViewById(R.id.optionZona13) );
        toggleZonas.add( findViewById(R.id.optionZona14) );

        toggleSonoro = findViewById(R.id.optionArmadoSonoro);

        btnEnviar = findViewById(R.id.btnEnviar);
        btnEnviar.setOnClickListener( (view) -> sendCommand() );

        spinnerEscenarios = findViewById(R.id.spEscenario);

        loadEscenarios();

        spinnerEscenarios.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Choosing the "new" entry only clears the selection and leaves the toggles as
                // they are, so a new scenario starts from whatever zones are currently switched
                // on.
                if (position == 0) {
                    //Nuevo escenario
                    escenarioSelected = null;
                } else {
                    escenarioSelected = escenariosList.get(position - 1);
                    setEscenarioData();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Button btnSaveEscenario = findViewById(R.id.btnSaveEscenario);
        btnSaveEscenario.setOnClickListener( (view) -> saveEscenario() );
        Button btnBorrarEscenario = findViewById(R.id.btnBorrarEscenario);
        btnBorrarEscenario.setOnClickListener( (view) -> deleteEscenario() );

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Setup the title background paint
        if (titleLayout == null) {
            // Registers the layout listener only once per activity instance. The listener removes
            // itself on its first call, so the header is painted a single time, after the first
            // layout pass has given titleLayout its size.
            titleLayout = findViewById(R.id.titleLayout);
            titleLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            titleLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            doPaintHeader(R.color.marshall_blue_start, R.color.marshall_blue_end);
                        }
                    }
            );
        }
    }

    /**
     * Reads the zone names once rather than listening for changes. Labels update only when the
     * read completes, and a cancelled read is only logged, leaving the layout's default texts.
     */
    void loadZoneNames(ConnectionProfile profile) {
        DeviceHandler handler = new DeviceHandler(this, profile, false, null);

        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                loadZoneNames(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.d(TAG, "Failed to read value.", error.toException());
            }
        };
        handler.getZoneNames().addListenerForSingleValueEvent(valueEventListener);
    }

    /**
     * Looks up keys "/z1" to "/zN", with N equal to Devices.zoneMaxCount. For example, child "/z3"
     * with value "Garage" sets the third label. Missing, null or empty names keep the existing
     * text.
     */
    private void loadZoneNames(DataSnapshot dataSnapshot) {
        for (int z = 1; z <= Devices.zoneMaxCount; z++) {
            if (dataSnapshot.hasChild("/z"+z)) {
                DataSnapshot child = dataSnapshot.child("/z" + z);
                String textoZona = child.getValue(String.class);
                if (textoZona != null && !textoZona.isEmpty())
                    tvZonas.get(z - 1).setText(textoZona);
            }
        }
    }

    /**
     * Rebuilds the spinner from the stored list and clears escenarioSelected. Every caller that
     * changes the stored list must call it again to keep the spinner and escenariosList aligned.
     */
    private void loadEscenarios() {
        ArmadoEspecialEscenarioList escenariosHandler = ArmadoEspecialEscenarioList.getInstance(this);
        escenariosList = escenariosHandler.getEscenarios();
        escenarioSelected = null;

        ArrayList<String> spinnerItems = new ArrayList<>();
        // Index 0 is a fixed placeholder, which is why the spinner always has one entry more than
        // escenariosList.
        spinnerItems.add("--- NUEVO ---");
        for (ArmadoEspecialEscenario escenario: escenariosList) {
            spinnerItems.add( escenario.getNombre() );
        }
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item, spinnerItems);
        spinnerEscenarios.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Copies the stored zone flags onto the toggles by zone number. It assumes getZonas() has at
     * least Devices.zoneMaxCount entries.
     */
    private void setEscenarioData() {
        if (escenarioSelected != null) {
            for (int z = 1; z <= Devices.zoneMaxCount; z++) {
                toggleZonas.get(z-1).setChecked( escenarioSelected.getZonas().get(z-1) );
            }
            toggleSonoro.setChecked( escenarioSelected.getArmadoSonoro() );
        }
    }

    /**
     * An existing scenario is overwritten at once with the current toggles. A new one first needs
     * a name from a dialog, and the name is taken as typed, including an empty one.
     */
    private void saveEscenario() {
        //ELegir nombre escenario
        if (escenarioSelected == null) {
            LayoutInflater inflater = getLayoutInflater();
            @SuppressLint("InflateParams")
            View dialogView = inflater.inflate(R.layout.dialog_value_enter, null);

            MarshallDialog dialog = Utils.getDialogBuilder(this);
            dialog.setView(dialogView);

            TextView labelTitle = dialogView.findViewById(R.id.labelTitle);
            EditText etValue = dialogView.findViewById(R.id.etValue);
            labelTitle.setText("Nombre:");
            labelTitle.setTextColor(ContextCompat.getColor(this, android.R.color.white));

            dialog.setTitle("Guardar Escenario")
                    .setCancelable(true)
                    .setPositiveButton(R.string.aceptar, (di, which) -> {
                        // Creates the scenario only on confirmation, so cancelling the dialog
                        // leaves escenarioSelected null and stores nothing.
                        escenarioSelected = new ArmadoEspecialEscenario();
                        escenarioSelected.setNombre( etValue.getText().toString() );

                        saveEscenarioData();

                        // loadEscenarios clears escenarioSelected. Selecting index size(), the
                        // last spinner entry, lets the listener set it again. For example, with
                        // three stored scenarios the spinner has four entries and index 3 is the
                        // last one.
                        loadEscenarios();
                        spinnerEscenarios.setSelection( escenariosList.size() );
                    })
                    .setNegativeButton(R.string.cancelar, null);
            dialog.show();
        } else {
            saveEscenarioData();
        }
    }

    /**
     * Requires escenarioSelected to be non-null. It writes toggle i-1 into zone flag i-1 for every
     * zone, then stores the whole scenario through the shared list instance.
     */
    private void saveEscenarioData() {
        for (int z = 1; z <= Devices.zoneMaxCount; z++) {
            escenarioSelected.getZonas().set(z - 1, toggleZonas.get(z - 1).isChecked());
        }
        escenarioSelected.setArmadoSonoro( toggleSonoro.isChecked() );
        ArmadoEspecialEscenarioList escenariosHandler = ArmadoEspecialEscenarioList.getInstance(this);
        escenariosHandler.setEscenario(escenarioSelected);
        Toast.makeText(this, "Escenario guardado", Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing while the "new" entry is active. After a confirmed delete the spinner is
     * rebuilt and the selection cleared, but the toggles keep the deleted scenario's values.
     */
    private void deleteEscenario() {
        if (escenarioSelected != null) {
            MarshallDialog dialog = Utils.getDialogBuilder(this);
            dialog.setMessage("¿Está seguro de eliminar el escenario '" +
                    escenarioSelected.getNombre() + "'?")
                    .setPositiveButton("Eliminar", (di, which) -> {
                        Utils.performHapticFeedback(this);

                        ArmadoEspecialEscenarioList escenariosHandler = ArmadoEspecialEscenarioList.getInstance(this);
                        escenariosHandler.deleteEscenario(escenarioSelected);

                        loadEscenarios();
                    })
                    .setNegativeButton(R.string.cancelar, (di, which) -> {
                        Utils.performHapticFeedback(this);
                    });
            dialog.show();
        }
    }

    /**
     * Passes the previous header drawable in and keeps the returned one for the next call.
     */
    void doPaintHeader(int color1, int color2) {
        currentTitleBackground = Utils.doPaintHeader(this, titleLayout, currentTitleBackground, color1, color2);
    }

    /**
     * Builds one character per zone toggle in zone order, followed by one character for the sound
     * toggle. With the 14 zone toggles the string is 15 characters long. The string goes back as
     * the ZONAS_ESPECIAL extra with RESULT_OK.
     */
    void sendCommand() {
        StringBuilder sb = new StringBuilder();
        sb.delete(0, sb.length());

        for (int n = 0; n < toggleZonas.size(); n++ ) {
            sb.append( toggleZonas.get(n).isChecked()?"0":"1");
        }
        sb.append( toggleSonoro.isChecked()?"1":"0" );

        Intent resultado = new Intent();
        resultado.putExtra("ZONAS_ESPECIAL", sb.toString());
        setResult(RESULT_OK, resultado);
        finish();
    }


}
