/*
 * Shows fourteen editable zone-name fields, keeps them in step with a Firebase Realtime Database
 * node that the device handler supplies, and writes edited names back to that node. doConnect
 * fetches the node once and attaches one value listener. onStart re-attaches that listener after
 * onStop or onDetach removed it. Each data change copies the children z1 to z14 into the matching
 * fields. Sending gathers the trimmed, non-empty fields into a map, writes it as the node's whole
 * value, and speaks the result through the device handler.
 */
package com.sf.minfinit.deviceprogramming;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.sf.minfinit.R;
import com.sf.minfinit.classes.Devices;
import com.sf.minfinit.classes.MPreferences;
import com.sf.minfinit.classes.Utils;
import com.sf.minfinit.devicecontrol.DeviceHandler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FragmentNombresZonas extends FragmentProgramming {
    final String TAG = "NombresZonas";
    /**
     * Kept in screen order: the field at index i matches database key z(i+1), both when loading
     * and when sending.
     */
    ArrayList<EditText> etZonas;
    Button btnEnviar;
    Button btnBorrarTodo;


    TextView textViewSubtitle;

    //Firebase
    private DatabaseReference msgZones = null;
    /**
     * Stored so the same listener object can be removed in onStop and onDetach and added again in
     * onStart; it and msgZones stay null until doConnect first runs.
     */
    private ValueEventListener listenerValues = null;

    /**
     * Passes NOMBRES_ZONAS so that getTipo identifies this screen.
     */
    public FragmentNombresZonas(DeviceHandler deviceHandler) {
        super(deviceHandler, ProgrammingUtils.ScreenType.NOMBRES_ZONAS);
    }

    // The system recreates a screen through this one; ProfileProgrammingActivity then drops it.
    public FragmentNombresZonas() {
        this(null);
    }

    public static FragmentNombresZonas newInstance(DeviceHandler deviceHandler) {
        return new FragmentNombresZonas(deviceHandler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Stored in the base class field.
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_nombres_zonas, container, false);
        loadControls(view);

        return view;
    }

    @Override
    public String getTitle() {
        // Returns HTML markup instead of the base class's plain title.
        return "Nombre de <strong>Zonas</strong>";
    }

    private void loadControls(View view) {
        textViewSubtitle = view.findViewById(R.id.textViewSubtitle);
        btnEnviar = view.findViewById(R.id.btnEnviar);
        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCommand();
            }
        });
        btnBorrarTodo = view.findViewById(R.id.btnBorrarTodo);
        btnBorrarTodo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteAll();
            }
        });

        etZonas = new ArrayList<>();
        etZonas.add(view.findViewById(R.id.etZona1));
        etZonas.add(view.findViewById(R.id.etZona2));
        etZonas.add(view.findViewById(R.id.etZona3));
        etZonas.add(view.findViewById(R.id.etZona4));
        etZonas.add(view.findViewById(R.id.etZona5));
        etZonas.add(view.findViewById(R.id.etZona6));
        etZonas.add(view.findViewById(R.id.etZona7));
        etZonas.add(view.findViewById(R.id.etZona8));
        etZonas.add(view.findViewById(R.id.etZona9));
        etZonas.add(view.findViewById(R.id.etZona10));
        etZonas.add(view.findViewById(R.id.etZona11));
        etZonas.add(view.findViewById(R.id.etZona12));
        etZonas.add(view.findViewById(R.id.etZona13));
        etZonas.add(view.findViewById(R.id.etZona14));
        // Every field except the last gets a Next key that moves focus to the following field, so
        // index 0 (etZona1) hands off to index 1. The last field keeps its default action.
        for (int i = 0;i<etZonas.size();i++) {
            EditText et = etZonas.get(i);
            final int next = i + 1;
            if (i != etZonas.size() - 1) {
                et.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_NEXT) {
                            etZonas.get(next).requestFocus();
                            return true;
                        }
                        return false;
                    }
                });
            }
        }


        // The subtitle is built as HTML so the bold user name is shown through Html.fromHtml.
        String titulo = String.format("<strong>%1s,</strong> agregá un nombre a cada zona donde hayas grabado sensores.",
                MPreferences.getInstance(getActivity()).getNombre());
        textViewSubtitle.setText(Html.fromHtml(titulo));


    }

    /**
     * Fetches the node reference and attaches the listener only the first time. Later calls, such
     * as the one from updateViewData on each resume, add no second listener.
     */
    void doConnect() {
        if (msgZones == null) {
            msgZones = deviceHandler.getZoneNames();
        }
        if (listenerValues == null) {
            listenerValues = msgZones.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    loadData(dataSnapshot);
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    Log.d(TAG, "Failed to read value.", error.toException());
                }
            });
        }
    }

    /**
     * A missing child yields null, and that field keeps its current text. A key dropped from the
     * database therefore does not clear its field.
     */
    private void loadData(DataSnapshot dataSnapshot) {
        for (int i = 0; i< etZonas.size();i++) {
            String value = dataSnapshot.child("/z"+(i+1)).getValue(String.class);
            if (value != null) {
                etZonas.get(i).setText(value);
            }

        }
    }

    @Override
    public void onStart() {
        // The first start goes through doConnect. Later starts re-attach the listener that onStop
        // detached.
        if (msgZones != null && listenerValues != null) {
            msgZones.addValueEventListener(listenerValues);
        } else {
            doConnect();
        }
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        // Detaches the listener so database changes stop reaching the fields while the screen is
        // stopped.
        if (msgZones != null && listenerValues != null) {
            msgZones.removeEventListener(listenerValues);
        }
        Log.d(TAG, "onStop");
        super.onStop();

    }

    @Override
    public void onDetach() {
        if (msgZones != null && listenerValues != null) {
            msgZones.removeEventListener(listenerValues);
        }
        Log.d(TAG, "onDetach");
        super.onDetach();
    }

    @Override
    public void updateViewData() {
        deviceHandler.getDeviceType();
        // Runs on each resume through the base onResume; the null checks in doConnect make repeat
        // calls harmless.
        doConnect();
        super.updateViewData();
    }

    @Override
    public void commandResponseReceived(String mensaje, String value, Devices.CommandResult errorCode) {
        // Only a non-empty reply other than "0" that contains "*#g3" triggers the spoken
        // confirmation; any other reply is ignored here.
        if (!mensaje.equals("0") && !mensaje.isEmpty()) {
            if (mensaje.contains("*#g3")) {
                deviceHandler.speakOut("Comando exitoso");
            }
        }
    }

    /**
     * Resets each field to its default label, Z1 to Z14. Nothing is written to the database until
     * sendCommand runs.
     */
    private void deleteAll() {
        for (int i = 0; i< etZonas.size();i++) {
            etZonas.get(i).setText(MessageFormat.format("Z{0}",i+1));
        }

    }
    public void sendCommand() {
        Utils.hideSoftKeyboard(getActivity(),textViewSubtitle);
        // Until doConnect has run, nothing is sent and nothing is spoken.
        if (msgZones != null) {
            deviceHandler.speakOut("Cargando los nombres de zonas");
            Map<Object, Object> map = new HashMap<>();
            for (int i = 0; i< etZonas.size();i++) {
                EditText et = etZonas.get(i);
                // Blank or whitespace-only fields are skipped. If only fields 1 and 3 hold text,
                // the map is {z1, z3}.
                if (!et.getText().toString().trim().isEmpty()) {
                    map.put(MessageFormat.format("z{0}",i+1),et.getText().toString().trim());
                }
            }
            if (map.size() > 0) {
                // setValue replaces the node's whole contents with the map, so keys for skipped
                // fields are removed from the stored data. The success and failure handlers each
                // speak the outcome.
                msgZones.setValue(map).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "DATA NOT SAVED" + e.getMessage());
                        deviceHandler.speakOut("Error al cargar los nombres de zonas", true);
                    }
                })
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Log.d(TAG, "DATA SAVED");
                                deviceHandler.speakOut("Comando exitoso", true);
                            }
                        });
            } else {
                // When every field is blank, nothing is written and the error is spoken.
                deviceHandler.speakOut("Error al cargar los nombres de zonas", true);
            }

        }

    }
}
