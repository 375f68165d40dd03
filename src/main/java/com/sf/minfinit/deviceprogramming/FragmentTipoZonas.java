/*
 * Shows a programming screen with 14 zone behaviour spinners and 6 wired-zone toggles. It keeps
 * them in sync with a Firebase Realtime Database node taken from the device handler. It sends the
 * user's choices to the device as one delimited MQTT command. loadControls builds the widgets and
 * each zone's option list when the view is created, and doConnect attaches a single value listener
 * whose loadData callback maps stored type strings back to spinner positions. onStart and onStop
 * attach and detach that same listener, sendCommand reads the widget lists in the same order to
 * build the command, and commandResponseReceived announces success when the reply matches.
 */
package com.sf.minfinit.deviceprogramming;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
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

import java.util.ArrayList;

public class FragmentTipoZonas extends FragmentProgramming {

    //<editor-fold desc="Variables internas">
    final String TAG = "TipoZonas";
    //</editor-fold>

    //<editor-fold desc="Variables de diseno">
    ArrayList<Spinner> spZonas;
    /**
     * Only zones 1 to 6 have a wired toggle; list order gives the c1..c6 keys and the last six
     * fields of the sent command.
     */
    ArrayList<ToggleButton> toggleZonasCableadas;
    TextView textViewSubtitle;
    Button btnEnviar;
    Button btnBorrarTodo;
    //</editor-fold>

    //<editor-fold desc="Conexion con firebase">
    private DatabaseReference msgZones = null;
    /**
     * Created once by doConnect and kept, so onStart can re-attach the same instance after onStop
     * has removed it.
     */
    private ValueEventListener listenerValues = null;
    //</editor-fold>

    public FragmentTipoZonas(DeviceHandler deviceHandler) {
        super(deviceHandler, ProgrammingUtils.ScreenType.TIPO_ZONAS);
    }

    // The system recreates a screen through this one; ProfileProgrammingActivity then drops it.
    public FragmentTipoZonas() {
        this(null);
    }

    public static FragmentTipoZonas newInstance(DeviceHandler deviceHandler) {
        return new FragmentTipoZonas(deviceHandler);
    }

    //<editor-fold desc="Metodos comunes para todos los fragment">
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tipos_zonas, container, false);
        // Needs deviceHandler already set, because the option lists depend on whether the device
        // has special arming.
        this.loadControls(view);

        return view;
    }

    @Override
    public String getTitle() {
        return "Tipo de <strong>Zonas</strong>";
    }
    //</editor-fold>

    private void loadControls(View view) {
        textViewSubtitle = view.findViewById(R.id.textViewSubtitle);

        this.btnEnviar = view.findViewById(R.id.btnEnviar);
        this.btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand();
            }
        });

        this.btnBorrarTodo = view.findViewById(R.id.btnBorrarTodo);
        this.btnBorrarTodo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAll();
            }
        });

        // List position fixes the zone number: index i is zone i+1, read from key t(i+1) and sent
        // as the (i+1)th value.
        spZonas = new ArrayList<>();
        spZonas.add(view.findViewById(R.id.spZona1));
        spZonas.add(view.findViewById(R.id.spZona2));
        spZonas.add(view.findViewById(R.id.spZona3));
        spZonas.add(view.findViewById(R.id.spZona4));
        spZonas.add(view.findViewById(R.id.spZona5));
        spZonas.add(view.findViewById(R.id.spZona6));
        spZonas.add(view.findViewById(R.id.spZona7));
        spZonas.add(view.findViewById(R.id.spZona8));
        spZonas.add(view.findViewById(R.id.spZona9));
        spZonas.add(view.findViewById(R.id.spZona10));
        spZonas.add(view.findViewById(R.id.spZona11));
        spZonas.add(view.findViewById(R.id.spZona12));
        spZonas.add(view.findViewById(R.id.spZona13));
        spZonas.add(view.findViewById(R.id.spZona14));

        toggleZonasCableadas = new ArrayList<>();
        toggleZonasCableadas.add(view.findViewById(R.id.optionZona1));
        toggleZonasCableadas.add(view.findViewById(R.id.optionZona2));
        toggleZonasCableadas.add(view.findViewById(R.id.optionZona3));
        toggleZonasCableadas.add(view.findViewById(R.id.optionZona4));
        toggleZonasCableadas.add(view.findViewById(R.id.optionZona5));
        toggleZonasCableadas.add(view.findViewById(R.id.optionZona6));

        //Cargamos las opciones de cada zona en el spinner
        for (int i = 0; i < spZonas.size(); i++) {
            Spinner spinner = spZonas.get(i);
            // define options
            ArrayList<String> zones = new ArrayList<>();
            // agrega estado Instantanea a todas las zonas
            zones.add("INSTANTANEA");
            // agrega estado omitida a todas las zonas
            zones.add("OMITIDA");

            // Every zone gets INSTANTANEA at 0 and OMITIDA at 1, and any extra option lands at 2,
            // plus PRIORIDAD TEMPORIZADA at 3 for zone 1; zoneToIndex relies on this layout. Zones
            // 4 and 5 get their key-switch option only when the device reports special arming, so
            // otherwise they have just two entries.
            if (i == 0) {
                zones.add("TEMPORIZADA");
                zones.add("PRIORIDAD TEMPORIZADA");
            } else if (i == 3) {
                if (deviceHandler.deviceHasArmadoEspecial()) {
                    zones.add("ARMADO PARCIAL LLAVE");
                }
            } else if (i == 4) {
                if (deviceHandler.deviceHasArmadoEspecial()) {
                    zones.add("ARMADO TOTAL LLAVE");
                }
            } else if (i == 5) {
                zones.add("TAMPER");
            } else if (i == 13) {
                zones.add("SECRETA");
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                    R.layout.simple_spinner_item, zones);
            spinner.setAdapter(adapter);
        }

        // Bolds the user name stored in MPreferences and shows the text as HTML.
        String nombre = String.format("<strong>%1s,</strong> podrás definir el <br/> comportamiento de cada zona.",
                MPreferences.getInstance(getActivity()).getNombre());
        textViewSubtitle.setText(Html.fromHtml(nombre));
    }
    /**
     * Lazy setup: the reference and listener are each created only while null, so repeated calls
     * neither duplicate the listener nor re-fetch the reference.
     */
    void doConnect() {
        if (msgZones == null)
            msgZones = deviceHandler.getZoneTypes();
        if (listenerValues == null)
            listenerValues = msgZones.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    loadData(snapshot);
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    Log.d(TAG, "Failed to read value.", error.toException());
                }
            });
    }

    /**
     * Missing children leave their widget unchanged, so a partial snapshot updates only the zones
     * it contains.
     */
    private void loadData(DataSnapshot snapshot) {
        for (int i = 0; i < spZonas.size(); i++) {
            String zoneType = snapshot.child("/t" + (i + 1)).getValue(String.class);

            if (zoneType != null) {
                Devices.ZoneType z = Devices.stringToZoneType(zoneType);
                try {
                    // For example "TEMP" stored under t1 selects position 2, TEMPORIZADA; if
                    // setting the position throws, the spinner falls back to INSTANTANEA.
                    spZonas.get(i).setSelection(zoneToIndex(z));
                } catch (Exception e) {
                    spZonas.get(i).setSelection(0);
                }
            }
        }
        for (int i = 0; i < toggleZonasCableadas.size(); i++)
        {
            String status = snapshot.child("/c" + (i + 1)).getValue(String.class);
            if (status != null)
            {
                // Only the exact string "1" checks the toggle; any other present value unchecks
                // it.
                toggleZonasCableadas.get(i).setChecked(status.equals("1"));
            }
        }
    }

    /**
     * Types not listed, such as INST and FIRE, map to position 0.
     */
    private int zoneToIndex(Devices.ZoneType zona) {
        int index = 0;
        switch (zona) {
            case OMIT:
                index = 1;
                break;
            case TEMP:
            case TAMP:
            case SECRETA:
            case KSWI_PARCIAL:
            case KSWI_TOTAL:
                index = 2;
                break;
            case PRIO_TEMP:
                index = 3;
                break;
        }
        return index;
    }

    /**
     * Turns a spinner label back into a zone type; any unknown label becomes INST.
     */
    private Devices.ZoneType stringToZone(String zona) {
        switch (zona) {
            case "INSTANTANEA":
                return Devices.ZoneType.INST;
            case "OMITIDA":
                return Devices.ZoneType.OMIT;
            case "TEMPORIZADA":
                return Devices.ZoneType.TEMP;
            case "PRIORIDAD TEMPORIZADA":
                return Devices.ZoneType.PRIO_TEMP;
            case "TAMPER":
                return Devices.ZoneType.TAMP;
            case "FIRE":
                return Devices.ZoneType.FIRE;
            case "SECRETA":
                return Devices.ZoneType.SECRETA;
            case "ARMADO PARCIAL LLAVE":
                return Devices.ZoneType.KSWI_PARCIAL;
            case "ARMADO TOTAL LLAVE":
                return Devices.ZoneType.KSWI_TOTAL;
        }
        return Devices.ZoneType.INST;
    }

    //<editor-fold desc="Metodos comunes para todos los fragment">
    @Override
    public void onStart() {
        // On a restart the kept listener is re-attached; on the first start doConnect creates it.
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
        if (msgZones != null && listenerValues != null) {
            // Detaching while stopped stops database callbacks from touching the views until
            // onStart.
            msgZones.removeEventListener(listenerValues);
        }
        Log.d(TAG, "onStop");
        super.onStop();
    }

    // Se quita el listener al desacoplar el fragment
    @Override
    public void onDetach() {
        // Anular al listener
        if (msgZones != null && listenerValues != null) {
            msgZones.removeEventListener(listenerValues);
        }
        Log.d(TAG, "onDetach");
        super.onDetach();
    }

    // Para actualizar el fragment
    @Override
    public void updateViewData() {
        deviceHandler.getDeviceType();
        // After the first connection this call changes nothing, since both fields are already set.
        this.doConnect();

        super.updateViewData();
    }

    // En este metodo recibimos respuestas del dispositivo
    @Override
    public void commandResponseReceived(String response, String cmdSent, Devices.CommandResult result) {
        // Replies of "0" or empty are ignored; only a reply containing *#g5 counts as the
        // zone-type command succeeding.
        if (!response.equals("0") && !response.isEmpty()) {
            if (response.contains("*#g5")) {
                // Comando para cargar los tipos de zonas
                deviceHandler.speakOut("Comando exitoso");
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Eventos de los controles visuales">
    private void deleteAll() {
        // Resets the widgets on screen only; nothing reaches the device until Enviar calls
        // sendCommand.
        for (int i = 0; i < spZonas.size(); i++) {
            spZonas.get(i).setSelection(0);
        }
        for (int i = 0; i < toggleZonasCableadas.size(); i++)
        {
            toggleZonasCableadas.get(i).setChecked(false);
        }
    }
    private String getSpinnerValue(Spinner spinner){
        // Sends the enum ordinal, so the value depends on the declaration order of
        // Devices.ZoneType, and reordering that enum changes what the device receives.
        return String.valueOf(stringToZone((String) spinner.getSelectedItem()).ordinal());
    }

    public void sendCommand() {
        Utils.hideSoftKeyboard(getActivity(), textViewSubtitle);

        StringBuilder sb = new StringBuilder();
        sb.delete(0, sb.length());
        // Format: the PROG_TIPO_ZONAS string, then 14 zone ordinals and 6 wired flags, each
        // followed by ";", then "#". That is 20 values; with only toggle 2 on, the flags read
        // 0;1;0;0;0;0;#.
        sb.append(getString(R.string.PROG_TIPO_ZONAS));
        sb.append(";");
        for (int i = 0; i < spZonas.size(); i++) {
            sb.append(getSpinnerValue(spZonas.get(i)));
            sb.append(";");
        }
        for (int i = 0; i < toggleZonasCableadas.size(); i++) {
            String onOff = toggleZonasCableadas.get(i).isChecked() ? "1" : "0";
            sb.append(onOff);
            sb.append(";");
        }
        sb.append("#");

        // The second argument is the message shown while the command is sent; the device's reply
        // arrives later in commandResponseReceived.
        deviceHandler.sendMqtt(sb.toString(), "Cargando los tipos de zonas");
    }

    //</editor-fold>

}
