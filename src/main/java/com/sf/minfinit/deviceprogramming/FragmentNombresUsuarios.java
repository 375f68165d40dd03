/*
 * Lets the user name up to ten remote controls or keypads of a device and keeps those names in a
 * Firebase Realtime Database node obtained from the DeviceHandler. doConnect looks up the node
 * once and registers a single ValueEventListener that copies stored names into the ten fields via
 * loadData. The listener is attached in onStart and removed in onStop and onDetach. sendCommand
 * overwrites the node with the non-empty fields, and a device reply containing "*#g2" makes the
 * handler speak a success phrase.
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

public class FragmentNombresUsuarios extends FragmentProgramming {

    final String TAG = "NombresUsuarios";
    TextView textViewSubtitle;
    Button btnEnviar;
    Button btnBorrarTodo;
    /**
     * The ten fields are kept in order, and the field at index i corresponds to key n(i+1), so the
     * tenth field is stored as n10.
     */
    ArrayList<EditText> etUsuarios;

    public FragmentNombresUsuarios(DeviceHandler deviceHandler) {
        super(deviceHandler, ProgrammingUtils.ScreenType.NOMBRES_USUARIOS);
    }

    // The system recreates a screen through this one; ProfileProgrammingActivity then drops it.
    public FragmentNombresUsuarios() {
        this(null);
    }

    public static FragmentNombresUsuarios newInstance(DeviceHandler deviceHandler) {

        return new FragmentNombresUsuarios(deviceHandler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.inflater = inflater;
        View v = inflater.inflate(R.layout.fragment_nombres_usuarios, container, false);
        loadControls(v);
        return v;
    }

    @Override
    public String getTitle() {

        return "Nombre de <strong>Usuarios</strong>";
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

        etUsuarios = new ArrayList<>();
        etUsuarios.add(v.findViewById(R.id.etUsuario1));
        etUsuarios.add(v.findViewById(R.id.etUsuario2));
        etUsuarios.add(v.findViewById(R.id.etUsuario3));
        etUsuarios.add(v.findViewById(R.id.etUsuario4));
        etUsuarios.add(v.findViewById(R.id.etUsuario5));
        etUsuarios.add(v.findViewById(R.id.etUsuario6));
        etUsuarios.add(v.findViewById(R.id.etUsuario7));
        etUsuarios.add(v.findViewById(R.id.etUsuario8));
        etUsuarios.add(v.findViewById(R.id.etUsuario9));
        etUsuarios.add(v.findViewById(R.id.etUsuario10));

        // Pressing Next in a field moves focus to the one after it; for example, the field at
        // index 8 hands focus to index 9. Index 9 is last, gets no listener, and so never reaches
        // past the list.
        for (int i = 0; i < etUsuarios.size(); i++) {

            final EditText et = etUsuarios.get(i);
            final int next = i + 1;

            if (i != etUsuarios.size() - 1) {

                et.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        if (actionId == EditorInfo.IME_ACTION_NEXT) {

                            etUsuarios.get(next).requestFocus();
                            return true;
                        }
                        return false;
                    }
                });
            }
        }

        String username = MPreferences.getInstance(getActivity()).getNombre();
        // The width in %1s is a minimum of one character, so the saved user name appears unpadded
        // and in bold.
        String text = String.format("<strong>%1s,</strong> agregá un nombre a cada control remoto y/o teclado.", username);
        textViewSubtitle.setText(Html.fromHtml(text));
    }

    /**
     * Both are null until doConnect first runs. The lifecycle methods and sendCommand rely on that
     * null check.
     */
    private DatabaseReference msgRemotes = null;
    private ValueEventListener listenerValues = null;

    /**
     * Both guards create their object only when it is still missing, so later calls from
     * updateViewData reuse the existing reference and listener.
     */
    void doConnect()
    {
        if(msgRemotes == null)
        {
            msgRemotes = deviceHandler.getRemoteNames();
        }

        if(listenerValues == null)
        {
            // The returned listener is the same anonymous instance. It is kept so onStop and
            // onDetach can remove it and onStart can attach it again.
            listenerValues = msgRemotes.addValueEventListener(new ValueEventListener() {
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
     * For each index, the child key is built as "/n" plus i+1, giving n1 to n10. A field changes
     * only when its child holds a value; otherwise it keeps whatever is typed there.
     */
    private void loadData(DataSnapshot dataSnapshot)
    {
        for (int i = 0; i < etUsuarios.size(); i++) {

            int idx = i + 1;
            String value = dataSnapshot.child("/n" + idx).getValue(String.class);
            if (value != null) {

                EditText et = etUsuarios.get(i);
                et.setText(value);
            }
        }
    }

    @Override
    public void onStart() {

        // Reuses the stored listener when one exists; otherwise doConnect creates the reference
        // and the listener.
        if(msgRemotes != null && listenerValues != null)
            msgRemotes.addValueEventListener(listenerValues);
        else
            doConnect();

        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onStop() {

        if(msgRemotes != null && listenerValues != null)
            msgRemotes.removeEventListener(listenerValues);

        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDetach() {

        if(msgRemotes != null && listenerValues != null)
            msgRemotes.removeEventListener(listenerValues);

        Log.d(TAG, "onDetach");
        super.onDetach();
    }

    @Override
    public void updateViewData() {

        Devices.DeviceType deviceType = deviceHandler.getDeviceType();
        if(deviceType == Devices.DeviceType.M4D)
        {

        }

        doConnect();

        super.updateViewData();
    }

    @Override
    public void commandResponseReceived(String responseText, String values, Devices.CommandResult result) {
        // Speaks the success phrase only for a reply that is not "0", not empty, and contains
        // "*#g2"; a reply of "0", for instance, is ignored.
        if(!responseText.equals("0") && !responseText.isEmpty() && responseText.contains("*#g2"))
        {
            deviceHandler.speakOut("Comando exitoso");
        }
    }

    /**
     * Fills every field with its default label, U1 through U10, without touching the database
     * until the next send.
     */
    private void deleteAll() {

        for (int i = 0; i < etUsuarios.size(); i++) {

            EditText et = etUsuarios.get(i);
            et.setText(MessageFormat.format("U{0}", i + 1));
        }
    }

    /**
     * Without msgRemotes nothing happens, not even a spoken message. Only trimmed, non-blank
     * fields are sent, and MessageFormat turns indexes 1 to 10 into keys n1 to n10. Because
     * setValue replaces the node, a field left blank loses its stored name.
     */
    public void sendCommand() {

        Utils.hideSoftKeyboard(getActivity(), textViewSubtitle);

        if(msgRemotes != null)
        {
            deviceHandler.speakOut("Cargando los nombres de usuarios");

            Map<String, String> values = new HashMap<>();

            for (int i = 0; i < etUsuarios.size(); i++) {

                int idx = i + 1;
                EditText et = etUsuarios.get(i);
                if (!et.getText().toString().trim().isEmpty()) {

                    values.put(MessageFormat.format("n{0}", idx), et.getText().toString().trim());
                }
            }

            // An empty map means every field was blank. In that case the node is not written, and
            // the error phrase is spoken.
            if (values.size() > 0) {

                msgRemotes
                        .setValue(values)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Log.e(TAG, "DATA NOT SAVED" + e.getMessage());
                                deviceHandler.speakOut("Error al cargar los nombres de usuarios", true);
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
                deviceHandler.speakOut("Error al cargar los nombres de usuarios", true);
        }
    }
}
