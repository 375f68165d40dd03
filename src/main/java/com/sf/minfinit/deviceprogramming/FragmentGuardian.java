/*
 * Edits six emergency phone numbers stored under one Firebase node for the device. onCreateView
 * binds the fields, and doConnect, from updateViewData or onStart, attaches a value listener that
 * fills them through loadData, putting in defaults where a number is absent. Unlike the other
 * programming screens, sending writes the numbers straight back to that same database node with
 * setValue instead of issuing an MQTT command, and reports the outcome by voice from the write
 * task's listeners. onStart re-adds the stored listener, and onStop and onDetach remove it.
 */
package com.sf.minfinit.deviceprogramming;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.sf.minfinit.R;
import com.sf.minfinit.classes.Devices;
import com.sf.minfinit.classes.MPreferences;
import com.sf.minfinit.classes.Utils;
import com.sf.minfinit.devicecontrol.DeviceHandler;

import java.util.HashMap;
import java.util.Map;

public class FragmentGuardian extends FragmentProgramming {
    final String TAG = "Guardian";

    TextView textViewSubtitle;
    Button btnEnviar;

    /**
     * Each field pairs with one child key of the guardian node; note that etFirePhone holds
     * incendio and etMedicPhone holds medico.
     */
    EditText etEmergenciaPhone;
    EditText etRoboPhone;
    EditText etAsaltoPhone;
    EditText etMedicPhone;
    EditText etFirePhone;
    EditText etAsistenciaMujerPhone;

    /**
     * The same reference is both the read source for loadData and the write target for
     * sendCommand.
     */
    private DatabaseReference msgGuardian = null;
    private ValueEventListener listenerValues = null;

    public static FragmentGuardian newInstance(final DeviceHandler deviceHandler) {
        return new FragmentGuardian(deviceHandler);
    }

    public FragmentGuardian(final DeviceHandler deviceHandler) {
        super(deviceHandler, ProgrammingUtils.ScreenType.GUARDIAN);
    }

    // The system recreates a screen through this one; ProfileProgrammingActivity then drops it.
    public FragmentGuardian() {
        // Chains with a null handler, so deviceHandler is null in an instance built this way.
        this(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        View view = inflater.inflate(R.layout.fragment_guardian, container, false);
        // Fields must be bound before loadData or sendCommand run, since both use them directly.
        loadControls(view);
        return view;
    }

    @Override
    public String getTitle() {
        return "<strong>Marshall Guardian</strong>";
    }

    /**
     * Load controls (FindView...)
     */
    private void loadControls(final View view) {
        textViewSubtitle = view.findViewById(R.id.textViewSubtitle);

        btnEnviar = view.findViewById(R.id.btnEnviar);
        btnEnviar.setOnClickListener(v -> sendCommand());

        etEmergenciaPhone    = view.findViewById(R.id.etEmergenciaPhone);
        etRoboPhone    = view.findViewById(R.id.etRoboPhone);
        etAsaltoPhone    = view.findViewById(R.id.etAsaltoPhone);
        etMedicPhone    = view.findViewById(R.id.etMedicPhone);
        etFirePhone    = view.findViewById(R.id.etFirePhone);
        etAsistenciaMujerPhone   = view.findViewById(R.id.etAsistenciaMujerPhone);

        // %1s only pads an empty name to one space; Html.fromHtml renders the bold part.
        String strHtml = String.format("<strong>%1s,</strong> agregá un teléfono para cada emergencia",
                MPreferences.getInstance(getActivity()).getNombre());
        textViewSubtitle.setText(Html.fromHtml(strHtml));
    }

    /**
     * Connects and get data from database reference in FireBase
     */
    void doConnect() {
        // Fetched from the handler only on the first call and reused afterwards.
        if (msgGuardian == null) {
            msgGuardian = deviceHandler.getGuardian();
        }

        // The returned listener is the one passed in; the null check keeps repeated calls from
        // registering a second one, and Firebase calls onDataChange with the current data and on
        // each change.
        if (listenerValues == null) {
            listenerValues = msgGuardian.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    loadData(dataSnapshot);
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    // Failed to read value
                    Log.d(TAG, "Failed to read value.", error.toException());
                }

            });
        }
    }

    /**
     * Set all the values from database into UI controls
     */
    private void loadData(final DataSnapshot dataSnapshot) {
        // These are the same six keys sendCommand writes, so a successful save comes back here
        // through onDataChange.
        String emergencia   = dataSnapshot.child("emergencia").getValue(String.class);
        String robo         = dataSnapshot.child("robo").getValue(String.class);
        String asalto       = dataSnapshot.child("asalto").getValue(String.class);
        String incendio     = dataSnapshot.child("incendio").getValue(String.class);
        String medico       = dataSnapshot.child("medico").getValue(String.class);
        String asistenciaMujer = dataSnapshot.child("asistencia_mujer").getValue(String.class);

        // An absent or empty number shows the default "911", and only asistencia_mujer defaults to
        // "144"; with an empty node, five fields show 911 and the last shows 144.
        if ((emergencia != null) && !emergencia.isEmpty())
            etEmergenciaPhone.setText(emergencia);
        else
            etEmergenciaPhone.setText("911");

        if (robo != null && !robo.isEmpty())
            etRoboPhone.setText(robo);
        else
            etRoboPhone.setText("911");

        if (asalto != null && !asalto.isEmpty())
            etAsaltoPhone.setText(asalto);
        else
            etAsaltoPhone.setText("911");

        if (incendio != null && !incendio.isEmpty())
            etFirePhone.setText(incendio);
        else
            etFirePhone.setText("911");

        if (medico != null && !medico.isEmpty())
            etMedicPhone.setText(medico);
        else
            etMedicPhone.setText("911");

        if (asistenciaMujer != null && !asistenciaMujer.isEmpty())
            etAsistenciaMujerPhone.setText(asistenciaMujer);
        else
            etAsistenciaMujerPhone.setText("144");
    }

    /**
     * Override from Fragment callbacks
     */

    @Override
    public void onStart() {
        // On the first start, or while no listener exists, doConnect creates one; otherwise the
        // listener removed in onStop is added back and Firebase sends the current data again.
        if ((msgGuardian == null) || (listenerValues == null)) {
            // Reconnect
            doConnect();
        } else {
            // Attach listener again
            msgGuardian.addValueEventListener(listenerValues);
        }

        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        // Removing the listener while stopped keeps database events from reaching the fields until
        // the next onStart.
        if ((msgGuardian != null) && (listenerValues != null)) {
            msgGuardian.removeEventListener(listenerValues);
        }

        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDetach() {
        if ((msgGuardian != null) && (listenerValues != null)) {
            msgGuardian.removeEventListener(listenerValues);
        }

        Log.d(TAG, "onDetach");
        super.onDetach();
    }

    @Override
    public void updateViewData() {
        deviceHandler.getDeviceType();

        this.doConnect();
        super.updateViewData();
    }

    /**
     * No device reply is handled; sendCommand reports its outcome through the database write task
     * instead.
     */
    @Override
    public void commandResponseReceived(String uniqueId, String deviceName, Devices.CommandResult response) {
    }

    /**
     * Collect the emergency phones from the controls and save them into the database
     */
    public void sendCommand() {
        Utils.hideSoftKeyboard(getActivity(), textViewSubtitle);

        // Until doConnect has set the reference, nothing is written or spoken.
        if (msgGuardian != null) {
            deviceHandler.speakOut("Cargando los teléfonos de emergencia");

            // Values are stored trimmed, empty ones included; an empty value comes back through
            // the listener and loadData shows its default, so clearing a field and saving displays
            // 911 or 144 again.
            Map<String, String> values = new HashMap<>();
            values.put("emergencia", etEmergenciaPhone.getText().toString().trim());
            values.put("robo", etRoboPhone.getText().toString().trim());
            values.put("asalto", etAsaltoPhone.getText().toString().trim());
            values.put("incendio", etFirePhone.getText().toString().trim());
            values.put("medico", etMedicPhone.getText().toString().trim());
            values.put("asistencia_mujer", etAsistenciaMujerPhone.getText().toString().trim());

            // setValue replaces the whole node with these six children, dropping any other
            // children it held.
            Task<Void> setTask = msgGuardian.setValue(values);
            // Once the write finishes, one of these two listeners runs, speaking the error or the
            // success message.
            setTask.addOnFailureListener(e -> {
                Log.e(TAG, "DATA NOT SAVED" + e.getMessage());
                deviceHandler.speakOut("Error al cargar los teléfonos de emergencia", true);
            }).addOnSuccessListener(aVoid -> {
                Log.d(TAG, "DATA SAVED");
                deviceHandler.speakOut("Comando exitoso", true);
            });
        }
    }
}
