/*
 * Lets the user name the four S.O.S. buttons of a device and keeps those names in a Firebase
 * Realtime Database node supplied by the DeviceHandler. doConnect fetches that node and attaches
 * one ValueEventListener whose snapshots fill the text fields through loadData. onStart reattaches
 * the listener, and onStop and onDetach remove it, so the fields follow the database only while
 * the screen is started. sendCommand writes the non-empty fields back, and the DeviceHandler
 * voices the outcome.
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

public class FragmentNombresBotonesSOS extends FragmentProgramming {

    final String TAG = "NombresBotonesSOS";
    TextView textViewSubtitle;
    Button btnEnviar;
    Button btnBorrarTodo;
    /**
     * Button order matters: index i is stored under database key n(i+1), so this list ties the
     * layout to the stored keys.
     */
    ArrayList<EditText> etBotones;

    public FragmentNombresBotonesSOS(DeviceHandler deviceHandler) {
        super(deviceHandler, ProgrammingUtils.ScreenType.NOMBRES_BOTONES_SOS);
    }

    // The system recreates a screen through this one; ProfileProgrammingActivity then drops it.
    public FragmentNombresBotonesSOS() {
        this(null);
    }

    public static FragmentNombresBotonesSOS newInstance(DeviceHandler deviceHandler) {
        return new FragmentNombresBotonesSOS(deviceHandler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.inflater = inflater;
        View v = inflater.inflate(R.layout.fragment_nombres_botones_sos, container, false);
        loadControls(v);
        return v;
    }

    @Override
    public String getTitle() {

        return "Nombre de <strong>Botones S.O.S.</strong>";
    }

    private void loadControls(View v) {

        textViewSubtitle = v.findViewById(R.id.textViewSubtitle);

        btnEnviar = v.findViewById(R.id.btnEnviar);
        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sendCommand();
            }
        });

        btnBorrarTodo = v.findViewById(R.id.btnBorrarTodo);
        btnBorrarTodo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                deleteAll();
            }
        });

        etBotones = new ArrayList<>();
        etBotones.add(v.findViewById(R.id.etBoton1));
        etBotones.add(v.findViewById(R.id.etBoton2));
        etBotones.add(v.findViewById(R.id.etBoton3));
        etBotones.add(v.findViewById(R.id.etBoton4));

        // Each field except the last gets the Next key, which moves focus one index on; for
        // example, index 2 sends focus to index 3. The last field keeps its default action, which
        // also keeps next within the list bounds.
        for (int i = 0; i < etBotones.size(); i++) {

            final EditText et = etBotones.get(i);
            final int next = i + 1;

            if (i != etBotones.size() - 1) {

                et.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        if (actionId == EditorInfo.IME_ACTION_NEXT) {

                            etBotones.get(next).requestFocus();
                            return true;
                        }
                        return false;
                    }
                });
            }
        }

        String username = MPreferences.getInstance(getActivity()).getNombre();
        // %1s only sets a minimum width of one character, so the stored name goes in unchanged;
        // Html.fromHtml then renders the bold text and the line break.
        String text = String.format("<strong>%1s,</strong> agregá un nombre <br/>a tus botones S.O.S.", username);
        textViewSubtitle.setText(Html.fromHtml(text));
    }

    /**
     * Both stay null until doConnect runs. onStart, onStop, onDetach and sendCommand test them to
     * tell whether a connection exists.
     */
    private DatabaseReference msgNames = null;
    private ValueEventListener listenerValues = null;

    /**
     * Can run repeatedly, because each guard creates the reference and the listener at most once.
     */
    void doConnect()
    {
        if(msgNames == null)
        {
            msgNames = deviceHandler.getSOSNames();
        }

        if(listenerValues == null)
        {
            // addValueEventListener returns the listener it was given. Keeping it lets the same
            // instance be removed and attached again later.
            listenerValues = msgNames.addValueEventListener(new ValueEventListener() {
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
     * Copies children n1 to n4 into the fields in order, so n3 fills the third field. A missing
     * child reads as null and leaves that field's current text untouched.
     */
    private void loadData(DataSnapshot dataSnapshot)
    {
        for (int i = 0; i < etBotones.size(); i++) {

            int idx = i + 1;
            String value = dataSnapshot.child("/n" + idx).getValue(String.class);
            if (value != null) {

                EditText et = etBotones.get(i);
                et.setText(value);
            }
        }
    }

    @Override
    public void onStart() {

        // Once connected, this attaches the same listener again after an earlier onStop removed
        // it. Before the first connection, doConnect builds both.
        if(msgNames != null && listenerValues != null)
            msgNames.addValueEventListener(listenerValues);
        else
            doConnect();

        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onStop() {

        if(msgNames != null && listenerValues != null)
            msgNames.removeEventListener(listenerValues);

        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDetach() {

        if(msgNames != null && listenerValues != null)
            msgNames.removeEventListener(listenerValues);

        Log.d(TAG, "onDetach");
        super.onDetach();
    }

    @Override
    public void updateViewData() {

        Devices.DeviceType deviceType = deviceHandler.getDeviceType();
        if(deviceType == Devices.DeviceType.M4D)
        {

        }

        // This also connects when the view data is refreshed; the guards in doConnect keep this
        // from adding a second listener.
        doConnect();

        super.updateViewData();
    }

    @Override
    public void commandResponseReceived(String responseText, String values, Devices.CommandResult result) {
    }

    /**
     * Resets the fields only on screen, so the second field becomes SOS2, for example. The
     * database stays unchanged until sendCommand runs.
     */
    private void deleteAll() {

        for (int i = 0; i < etBotones.size(); i++) {

            EditText et = etBotones.get(i);
            et.setText(MessageFormat.format("SOS{0}", i + 1));
        }
    }

    /**
     * Does nothing while msgNames is null, that is, before doConnect has run. With fields "Casa",
     * "", " Auto ", "" the map becomes {n1=Casa, n3=Auto}. setValue replaces the whole node, so n2
     * and n4 are deleted from the database.
     */
    public void sendCommand() {

        Utils.hideSoftKeyboard(getActivity(), textViewSubtitle);

        if(msgNames != null)
        {
            deviceHandler.speakOut("Cargando los nombres de botones s.o.s.");

            Map<String, String> values = new HashMap<>();

            for (int i = 0; i < etBotones.size(); i++) {

                int idx = i + 1;
                EditText et = etBotones.get(i);
                if (!et.getText().toString().trim().isEmpty()) {

                    values.put(MessageFormat.format("n{0}", idx), et.getText().toString().trim());
                }
            }

            // When every field is blank, nothing is written and the error phrase is spoken
            // instead.
            if (values.size() > 0) {

                msgNames
                        .setValue(values)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Log.e(TAG, "DATA NOT SAVED" + e.getMessage());
                                deviceHandler.speakOut("Error al cargar los nombres de botones s.o.s.", true);
                            }
                        })
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Log.d(TAG, "DATA SAVED");
                                deviceHandler.speakOut("Comando exitoso", true);
                            }
                        });

            } else
                deviceHandler.speakOut("Error al cargar los nombres de botones s.o.s.", true);
        }
    }
}
