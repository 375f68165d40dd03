/*
 * Lets the user edit a device's general settings (a name, three times bounded to 1..250, and three
 * list choices), loaded from a Firebase config node and sent to the device as one MQTT command.
 * onCreateView binds the controls, sets the input filters and fills the spinners. doConnect,
 * reached from updateViewData or onStart, attaches a value listener that feeds loadData. onStart
 * and onStop add and remove that one stored listener. Spinner positions are zero-based while
 * stored and sent values start at 1, so loadData subtracts one and sendCommand adds one back.
 */
package com.sf.minfinit.deviceprogramming;

import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.sf.minfinit.R;
import com.sf.minfinit.classes.Devices;
import com.sf.minfinit.classes.MPreferences;
import com.sf.minfinit.classes.MinMaxFilter;
import com.sf.minfinit.classes.Utils;
import com.sf.minfinit.devicecontrol.DeviceHandler;

public class FragmentFuncionesGenerales extends FragmentProgramming {
    final String TAG = "FuncionesGenerales";

    /**
     * The three time fields are bounded to 1..250 below; the name field gets no bound here.
     */
    EditText etNombreEquipo;
    EditText etTiempoEntrada;
    EditText etTiempoSalida;
    EditText etTiempoSirena;
    Spinner spTpoSAE;
    Spinner spPgm1Tipo;
    Spinner spPgm2Tipo;

    TextView textViewSubtitle;
    Button btnEnviar;

    /**
     * Created once in doConnect and kept for the fragment's life, so the lifecycle methods add and
     * remove the same listener object.
     */
    private DatabaseReference refConfig = null;
    private ValueEventListener listenerValues = null;

    public static FragmentFuncionesGenerales newInstance(final DeviceHandler deviceHandler) {
        return new FragmentFuncionesGenerales(deviceHandler);
    }

    public FragmentFuncionesGenerales(final DeviceHandler deviceHandler) {
        super(deviceHandler, ProgrammingUtils.ScreenType.FUNCIONES_GENERALES);
    }

    // The system recreates a screen through this one; ProfileProgrammingActivity then drops it.
    public FragmentFuncionesGenerales() {
        // Chains with a null handler, so deviceHandler is null in an instance built this way.
        this(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in the inherited inflater field for use outside this callback.
        this.inflater = inflater;

        View view = inflater.inflate(R.layout.fragment_funciones_generales, container, false);
        // Controls must be bound before loadData or sendCommand run, since both use the fields
        // directly.
        loadControls(view);
        return view;
    }

    @Override
    public String getTitle() {
        return "<strong>Generales</strong>";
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

        etNombreEquipo = view.findViewById(R.id.etNombreEquipo);
        etTiempoEntrada = view.findViewById(R.id.etTiempoEntrada);
        etTiempoSalida = view.findViewById(R.id.etTiempoSalida);
        etTiempoSirena  = view.findViewById(R.id.etTiempoSirena);
        // setFilters replaces every filter on the view, including any length limit set in the
        // layout, so each time field keeps only this MinMaxFilter with bounds 1 and 250.
        etTiempoEntrada.setFilters(new InputFilter[] {new MinMaxFilter(1, 250)});
        etTiempoSalida.setFilters(new InputFilter[] {new MinMaxFilter(1, 250)});
        etTiempoSirena.setFilters(new InputFilter[] {new MinMaxFilter(1, 250)});

        spTpoSAE = view.findViewById(R.id.spTpoSAE);
        spPgm1Tipo = view.findViewById(R.id.spPgm1Tipo);
        spPgm2Tipo = view.findViewById(R.id.spPgm2Tipo);

        // Position p maps to stored value p + 1: "3 minutos" sits at position 2 and is sent as 3.
        String arTpoSAE[] = {"1 minuto", "2 minutos", "3 minutos"};
        ArrayAdapter<String> adapterTpoSAE = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, arTpoSAE);
        spTpoSAE.setAdapter(adapterTpoSAE);

        // Both PGM spinners use the same four labels, stored and sent as 1 to 4; each spinner gets
        // its own adapter over the shared array.
        String arTpoPgm[] = {"CR Boton 3", "Pulso de Robo", "Seguimiento de Armado", "Porton"};
        ArrayAdapter<String> adapterTpoPgm1 = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, arTpoPgm);
        spPgm1Tipo.setAdapter(adapterTpoPgm1);
        ArrayAdapter<String> adapterTpoPgm2 = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, arTpoPgm);
        spPgm2Tipo.setAdapter(adapterTpoPgm2);

        // %1s only pads an empty name to one space; Html.fromHtml renders the bold part.
        String strHtml = String.format("<strong>%1s,</strong> podrás definir ciertos valores y comportamiento de tu alarma.",
                MPreferences.getInstance(getActivity()).getNombre());
        textViewSubtitle.setText(Html.fromHtml(strHtml));
    }

    /**
     * Connects and get data from database reference in FireBase
     */
    void doConnect() {
        // The reference comes from the handler only on the first call and is reused afterwards.
        if (refConfig == null) {
            refConfig = deviceHandler.getConfigGenerales();
        }

        // addValueEventListener returns the listener it was given, and the null check keeps
        // repeated calls from registering a second one; Firebase calls onDataChange with the
        // current data and again on every change.
        if (listenerValues == null) {
            listenerValues = refConfig.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    loadData(dataSnapshot);
                }

                // A cancelled read only writes a log line; the controls keep their last values.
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
        // A missing child yields null here.
        String nombreEquipo   = dataSnapshot.child("/nombreEquipo").getValue(String.class);
        String tpoEntrada   = dataSnapshot.child("/tpoEntrada").getValue(String.class);
        String tpoSalida   = dataSnapshot.child("/tpoSalida").getValue(String.class);
        String tpoSirena   = dataSnapshot.child("/tpoSirena").getValue(String.class);
        String tpoSAE   = dataSnapshot.child("/tpoSAE").getValue(String.class);
        String pgm1Tipo   = dataSnapshot.child("/pgm1Tipo").getValue(String.class);
        String pgm2Tipo   = dataSnapshot.child("/pgm2Tipo").getValue(String.class);

        // Text fields change only when their key exists, so a missing key leaves whatever was
        // already in the field, unlike the especiales screen, which clears its text field.
        if (nombreEquipo != null)
            etNombreEquipo.setText(nombreEquipo);
        if (tpoEntrada != null)
            etTiempoEntrada.setText(tpoEntrada);
        if (tpoSalida != null)
            etTiempoSalida.setText(tpoSalida);
        if (tpoSirena != null)
            etTiempoSirena.setText(tpoSirena);

        // A stored "2" selects position 1, "2 minutos"; a null or non-numeric value makes parseInt
        // throw, and the catch falls back to the first entry.
        try {
            spTpoSAE.setSelection(Integer.parseInt(tpoSAE) - 1);
        } catch (Exception ex) {
            spTpoSAE.setSelection(0);
        }

        try {
            // A stored "4" selects position 3, "Porton", under the same fallback rule.
            spPgm1Tipo.setSelection(Integer.parseInt(pgm1Tipo) - 1);
        } catch (Exception ex) {
            spPgm1Tipo.setSelection(0);
        }

        try {
            spPgm2Tipo.setSelection(Integer.parseInt(pgm2Tipo) - 1);
        } catch (Exception ex) {
            spPgm2Tipo.setSelection(0);
        }
    }

    /**
     * Override from Fragment callbacks
     */

    @Override
    public void onStart() {
        // On the first start, or while no listener exists, doConnect creates one; otherwise the
        // listener removed in onStop is added back and Firebase sends the current data again.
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
         // Only ids containing "*#g4" get the spoken confirmation; an empty id never matches, and
         // response is not examined.
         if (uniqueId.contains("*#g4")) {
            // Response to Funciones Generales
            deviceHandler.speakOut("Comando exitoso");
        }
    }

    /**
     * Return data to send via MQTT
     */
    private String getTextValue(final EditText editText) {
        // Blank or whitespace-only text becomes "*" so every slot in the payload stays filled;
        // otherwise the trimmed text is used.
        if (editText.getText().toString().trim().equals(""))
            return "*";
        else
            return editText.getText().toString().trim();
    }

    /**
     * Send command to device. Collect all data from all the controls and send it to device
     */
    public void sendCommand() {
        Utils.hideSoftKeyboard(getActivity(), textViewSubtitle);
        StringBuilder payload = new StringBuilder();

        payload.delete(0, payload.length());
        // Field order is command prefix from the string resource, name, entry, exit and siren
        // times, SAE minutes, PGM1 type, PGM2 type, each followed by ';', then '#'. Name "Casa",
        // times 30, 45 and 10, "2 minutos", "Porton" and "CR Boton 3" give
        // prefix;Casa;30;45;10;2;4;1;#.
        payload.append(getString(R.string.PROG_GENERALES)).append(";");
        payload.append(getTextValue(etNombreEquipo)).append(";");
        payload.append(getTextValue(etTiempoEntrada)).append(";");
        payload.append(getTextValue(etTiempoSalida)).append(";");
        payload.append(getTextValue(etTiempoSirena)).append(";");
        // getSelectedItemPosition is zero-based, hence the + 1, the inverse of the - 1 in
        // loadData.
        payload.append(spTpoSAE.getSelectedItemPosition() + 1).append(";");
        payload.append(spPgm1Tipo.getSelectedItemPosition() + 1).append(";");
        payload.append(spPgm2Tipo.getSelectedItemPosition() + 1).append(";");
        payload.append("#");

        // The payload and a status text go to the handler for sending; a reply, if any, is handled
        // in commandResponseReceived.
        deviceHandler.sendMqtt(payload.toString(), "Cargando generales");
    }
}
