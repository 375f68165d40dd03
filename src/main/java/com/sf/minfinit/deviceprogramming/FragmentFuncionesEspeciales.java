/*
 * Shows seven on/off special security options and an installer text field for one device, kept in
 * step with a Firebase config node and sent to the device as a single MQTT command. onCreateView
 * binds the controls. doConnect is reached from updateViewData or onStart, and attaches a value
 * listener whose callbacks fill the controls through loadData. onStart adds the stored listener
 * back, and onStop and onDetach remove it, so database updates reach the views only while the
 * screen is started. The send button builds a semicolon-separated payload from the controls, and
 * commandResponseReceived speaks a confirmation when a reply id carries this screen's code.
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
import android.widget.ToggleButton;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.sf.minfinit.R;
import com.sf.minfinit.classes.Devices;
import com.sf.minfinit.classes.MPreferences;
import com.sf.minfinit.classes.Utils;
import com.sf.minfinit.devicecontrol.DeviceHandler;

public class FragmentFuncionesEspeciales extends FragmentProgramming {
    final String TAG = "FuncionesEspeciales";

    /**
     * Each toggle mirrors one child of the config node that holds "1" for on; optionElectrico is
     * tied to the energyFailMsg child, not a child named after it.
     */
    ToggleButton optionSAE;
    ToggleButton optionElectrico;
    ToggleButton optionSNC;
    ToggleButton optionSAA;
    ToggleButton optionSSB;
    ToggleButton optionBeepSirena;
    ToggleButton optionTBC;
    EditText etDatosInstalador;

    TextView textViewSubtitle;
    Button btnEnviar;

    /**
     * Both are set once in doConnect and kept for the fragment's life, so onStart and onStop add
     * and remove the very same listener object instead of building a new one.
     */
    private DatabaseReference refConfig = null;
    private ValueEventListener listenerValues = null;

    public static FragmentFuncionesEspeciales newInstance(final DeviceHandler deviceHandler) {
        return new FragmentFuncionesEspeciales(deviceHandler);
    }

    public FragmentFuncionesEspeciales(final DeviceHandler deviceHandler) {
        super(deviceHandler, ProgrammingUtils.ScreenType.FUNCIONES_ESPECIALES);
    }

    // The system recreates a screen through this one; ProfileProgrammingActivity then drops it.
    public FragmentFuncionesEspeciales() {
        // Chains with a null handler, so deviceHandler is null in an instance built this way.
        this(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in the inherited inflater field for use outside this callback.
        this.inflater = inflater;

        View view = inflater.inflate(R.layout.fragment_funciones_especiales, container, false);
        // Controls must be bound here before loadData or sendCommand run, since both use the
        // fields directly.
        loadControls(view);
        return view;
    }

    @Override
    public String getTitle() {
        // The title is HTML bold markup, not plain text.
        return "<strong>Especiales</strong>";
    }

    /**
     * Load controls (FindView...)
     */
    private void loadControls(final View view) {
        textViewSubtitle = view.findViewById(R.id.textViewSubtitle);

        btnEnviar = view.findViewById(R.id.btnEnviar);
        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand();
            }
        });

        optionSAE = view.findViewById(R.id.optionSAE);
        optionElectrico = view.findViewById(R.id.optionElectrico);
        optionSNC = view.findViewById(R.id.optionSNC);
        optionSAA = view.findViewById(R.id.optionSAA);
        optionSSB = view.findViewById(R.id.optionSSB);
        optionBeepSirena = view.findViewById(R.id.optionBeepSirena);
        optionTBC = view.findViewById(R.id.optionTBC);
        etDatosInstalador = view.findViewById(R.id.etDatosInstalador);

        // %1s is a string with minimum width 1, so the stored name is inserted as-is and only an
        // empty name is padded to one space; Html.fromHtml then renders the bold part.
        String strHtml = String.format("<strong>%1s,</strong> podrás definir las funciones especiales de seguridad.",
                MPreferences.getInstance(getActivity()).getNombre());
        textViewSubtitle.setText(Html.fromHtml(strHtml));
    }

    /**
     * Connects and get data from database reference in FireBase
     */
    void doConnect() {
        // The reference comes from the handler only on the first call and is reused afterwards.
        if (refConfig == null) {
            refConfig = deviceHandler.getConfigEspeciales();
        }

        // addValueEventListener returns the listener it was given, so the stored object is the one
        // later removed and re-added; the null check keeps repeated calls from registering a
        // second listener. Firebase calls onDataChange once with the current data and again on
        // every change.
        if (listenerValues == null) {
            listenerValues = refConfig.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    loadData(dataSnapshot);
                }

                // A cancelled read only writes a log line; the controls keep whatever they last
                // showed.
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
        // A missing child yields null here, which the lines below treat as off or empty.
        String energyFail   = dataSnapshot.child("/energyFailMsg").getValue(String.class);
        String optSAE   = dataSnapshot.child("/SAE").getValue(String.class);
        String optSAA   = dataSnapshot.child("/SAA").getValue(String.class);
        String optSNC   = dataSnapshot.child("/SNC").getValue(String.class);
        String optSSB   = dataSnapshot.child("/SSB").getValue(String.class);
        String optTBC   = dataSnapshot.child("/TBC").getValue(String.class);
        String optBeepSirena   = dataSnapshot.child("/beepArmDisarm").getValue(String.class);
        String datosInstalador   = dataSnapshot.child("/datosInstalador").getValue(String.class);

        // A toggle is checked only for the exact string "1"; null, "0" or any other text such as
        // "true" leaves it unchecked.
        optionSAE.setChecked((optSAE != null) && (optSAE.equals("1")));
        optionElectrico.setChecked((energyFail != null) && (energyFail.equals("1")));
        optionSNC.setChecked((optSNC != null) && (optSNC.equals("1")));
        optionSAA.setChecked((optSAA != null) && (optSAA.equals("1")));
        optionSSB.setChecked((optSSB != null) && (optSSB.equals("1")));
        optionBeepSirena.setChecked((optBeepSirena != null) && (optBeepSirena.equals("1")));
        optionTBC.setChecked((optTBC != null) && (optTBC.equals("1")));

        // A missing datosInstalador clears the field, because TextView shows null text as empty.
        etDatosInstalador.setText(datosInstalador);
    }

    /**
     * Override from Fragment callbacks
     */

    @Override
    public void onStart() {
        // On the first start, or while no listener exists, doConnect creates one; otherwise the
        // saved listener that onStop removed is added back, and Firebase delivers the current data
        // again so the controls refresh.
        if ((refConfig == null) || (listenerValues == null)) {
            // Reconnect
            doConnect();
        } else {
            // Attach listener again
            refConfig.addValueEventListener(listenerValues);
        }

        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        // Removing the listener while stopped keeps database events from reaching the views until
        // the next onStart.
        if ((refConfig != null) && (listenerValues != null)) {
            refConfig.removeEventListener(listenerValues);
        }

        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDetach() {
        if ((refConfig != null) && (listenerValues != null)) {
            refConfig.removeEventListener(listenerValues);
        }
        Log.d(TAG, "onDetach");
        super.onDetach();
    }

    @Override
    public void updateViewData() {
        deviceHandler.getDeviceType();

        // doConnect's null checks make repeated calls create the reference and listener only once.
        this.doConnect();
        super.updateViewData();
    }

    @Override
    public void commandResponseReceived(String uniqueId, String deviceName, Devices.CommandResult response) {
        // Replies whose id is "0" or empty are ignored; any other id containing "*#g6" is
        // confirmed by voice, without looking at response.
        if (!uniqueId.equals("0") && !uniqueId.isEmpty()) {
            if (uniqueId.contains("*#g6")) {
                // Response to Especiales programming
                deviceHandler.speakOut("Comando exitoso");
            }
        }
    }

    /**
     * Return data to send via MQTT
     */
    private String getTextValue(final EditText editText) {
        // Blank or whitespace-only text becomes "*" so the field still fills its slot in the
        // semicolon-separated payload; otherwise the trimmed text is used, e.g. "  abc " gives
        // "abc".
        if (editText.getText().toString().trim().equals(""))
            return "*";
        else
            return editText.getText().toString().trim();
    }

    /**
     * Send command to device. Collect all data from all the controls and send it to device
     */
    public void sendCommand() {
        // The subtitle view is passed only so the soft keyboard can be hidden before sending.
        Utils.hideSoftKeyboard(getActivity(), textViewSubtitle);
        StringBuilder payload = new StringBuilder();

        payload.delete(0, payload.length());
        // Field order is command prefix from the string resource, electrico, SAE, SAA, SNC, SSB,
        // beep, installer text, TBC, each followed by ';', then '#'; this differs from the order
        // loadData reads. All toggles off and an empty text field give prefix;0;0;0;0;0;0;*;0;#.
        payload.append(getString(R.string.PROG_ESPECIALES)).append(";");
        payload.append(optionElectrico.isChecked() ? "1" : "0").append(";");
        payload.append(optionSAE.isChecked() ? "1" : "0").append(";");
        payload.append(optionSAA.isChecked() ? "1" : "0").append(";");
        payload.append(optionSNC.isChecked() ? "1" : "0").append(";");
        payload.append(optionSSB.isChecked() ? "1" : "0").append(";");
        payload.append(optionBeepSirena.isChecked() ? "1" : "0").append(";");
        payload.append(getTextValue(etDatosInstalador)).append(";");
        payload.append(optionTBC.isChecked() ? "1" : "0").append(";").append("#");

        // The payload and a status text go to the handler for sending; a reply, if any, is handled
        // in commandResponseReceived.
        deviceHandler.sendMqtt(payload.toString(), "Cargando especiales");
    }
}
