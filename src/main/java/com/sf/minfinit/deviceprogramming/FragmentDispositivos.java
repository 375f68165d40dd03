/*
 * Screen for recording wireless devices (remote controls, keypads, SOS buttons and zone sensors)
 * into an alarm panel, by sending text commands through the DeviceHandler over MQTT. Each button
 * first goes through checkCommandResponseAndExecuteNewCommand, optionally opens a dialog to choose
 * a zone or SOS type, and then calls a send method. The send method builds a "COMMAND[;zone]#"
 * string and stores it in lastCommandSent, along with a pending onCommandResponse callback.
 * commandResponseReceived matches incoming responses against lastCommandSent, runs the callback or
 * offers to move an existing sensor, and then clears the pending state. A Firebase listener on the
 * indices node keeps sosCount current, so a newly recorded SOS message is stored under the next
 * free "m" index; the listener is attached in onStart and removed in onStop and onDetach.
 */
package com.sf.minfinit.deviceprogramming;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.sf.minfinit.R;
import com.sf.minfinit.classes.Devices;
import com.sf.minfinit.classes.MPreferences;
import com.sf.minfinit.classes.MarshallDialog;
import com.sf.minfinit.classes.Utils;
import com.sf.minfinit.devicecontrol.DeviceHandler;

import java.text.MessageFormat;
import java.util.ArrayList;

public class FragmentDispositivos extends FragmentProgramming {

    final  String TAG = "Dispositivos";
    TextView textViewSubtitle;
    /**
     * Non-null while a recording is waiting for the panel's answer. The send methods set it, and
     * it is cleared when sending fails or after a matching response is handled.
     */
    private DispositivoInterfaceCommandResponse onCommandResponse;

    ImageButton buttonRemoTouch, buttonKeycoder, buttonPulsadorSOS,
            buttonSensorIrisPetRF, buttonMagneticoRF, buttonSmoke,
            buttonSensorIrisPetOutDoor, buttonSensorRoturaCristal;

    /**
     * Only one dialog is kept at a time; each new dialog dismisses the previous one before
     * replacing this reference.
     */
    MarshallDialog alertDialog;
    /**
     * Obtained once in doConnect and kept so that onStart and onStop can re-attach and detach the
     * same listener.
     */
    private DatabaseReference msgIndex = null;
    private ValueEventListener listenerIndices = null;
    /**
     * Value of the "sos" child of the indices node, or -1 when it is not yet read or could not be
     * read; sendCommandAlert refuses to record while it is -1.
     */
    int sosCount;
    /**
     * Exact command string last sent; responses whose command does not end with it are ignored.
     */
    private String lastCommandSent;


    public FragmentDispositivos(DeviceHandler deviceHandler) {
        super(deviceHandler, ProgrammingUtils.ScreenType.DISPOSITIVOS);
    }

    // The system recreates a screen through this one; ProfileProgrammingActivity then drops it.
    public FragmentDispositivos() {
        this(null);
    }

    public static FragmentDispositivos newInstance(DeviceHandler deviceHandler) {
        return new FragmentDispositivos(deviceHandler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.inflater = inflater;
        View view =  inflater.inflate(R.layout.fragment_dispositivos, container, false);
        alertDialog = null;
        // Reset to -1 so that SOS recording stays blocked until the listener delivers a value for
        // this view.
        sosCount = -1;
        loadControls(view);

        return view;
    }

    @Override
    public String getTitle() {
        // Returned as HTML markup, so the title is shown in bold.
        return "<strong>Dispositivos</strong>";
    }

    private void loadControls(View view) {
        textViewSubtitle = view.findViewById(R.id.textViewSubtitle);
        // Only the user's name is wrapped in the bold tag; Html.fromHtml turns the markup into
        // styled text.
        String str = MessageFormat.format("<strong>{0},</strong> tocá sobre el dispositivo que quieras grabar." ,
                MPreferences.getInstance(getActivity()).getNombre());
        textViewSubtitle.setText(Html.fromHtml(str));

        buttonRemoTouch = view.findViewById(R.id.buttonRemoTouch);
        buttonRemoTouch.setOnClickListener(v -> {
            checkCommandResponseAndExecuteNewCommand(() -> {
                sendSimpleCommand(R.string.CARGAR_CR,
                        "Luego de escuchar el bip presione un boton del control remoto " +
                                "para ser memorizado");
            });
        });

        buttonKeycoder = view.findViewById(R.id.buttonKeycoder);
        buttonKeycoder.setOnClickListener(v -> {
            checkCommandResponseAndExecuteNewCommand(() -> {
                sendSimpleCommand(R.string.CARGAR_TECLADO,
                        "Luego de escuchar el bip accione el teclado para ser memorizado");
            });
        });

        buttonPulsadorSOS = view.findViewById(R.id.buttonPulsadorSOS);
        buttonPulsadorSOS.setOnClickListener(v -> {
            checkCommandResponseAndExecuteNewCommand(() -> {
                // The chosen type and typed message are passed straight on to sendCommandAlert,
                // which maps the type to a command.
                selectSOSTypeAndExecute("Seleccionar Tipo de Alerta", (int type, String subvalue) -> {
                    sendCommandAlert(type, subvalue);
                });
            });
        });

        buttonSensorIrisPetRF = view.findViewById(R.id.buttonSensorIrisPetRF);
        buttonSensorIrisPetRF.setOnClickListener(v -> {
            checkCommandResponseAndExecuteNewCommand(() -> {
                selectZoneAndExecute("Seleccionar Zona para Sensor Iris Pet RF", (int zone) -> {
                    sendCommandZone(R.string.CARGAR_SEN_INT, zone);
                });
            });
        });

        buttonMagneticoRF = view.findViewById(R.id.buttonMagneticoRF);
        buttonMagneticoRF.setOnClickListener(v -> {
            checkCommandResponseAndExecuteNewCommand(() -> {
                selectZoneAndExecute("Seleccionar Zona para Sensor Magnético Pulsar RF", (int zone) -> {
                    sendCommandZone(R.string.CARGAR_PULSAR, zone);
                });
            });
        });

        buttonSmoke = view.findViewById(R.id.buttonSmoke);
        buttonSmoke.setOnClickListener(v -> {
            checkCommandResponseAndExecuteNewCommand(() -> {
                // Smoke detectors need no dialog and always go to zone 15, which is outside the
                // 1–14 range offered to the other sensors.
                sendCommandZone(R.string.CARGAR_SMOKE, 15);
            });
        });

        buttonSensorIrisPetOutDoor = view.findViewById(R.id.buttonSensorIrisPetOutDoor);
        buttonSensorIrisPetOutDoor.setOnClickListener(v -> {
            checkCommandResponseAndExecuteNewCommand(() -> {
                selectZoneAndExecute("Seleccionar Zona para Sensor Iris Pet Out Door", (int zone) -> {
                    sendCommandZone(R.string.CARGAR_SEN_EXT, zone);
                });
            });
        });


        buttonSensorRoturaCristal = view.findViewById(R.id.buttonSensorRoturaCristal);
        buttonSensorRoturaCristal.setOnClickListener(v -> {
            checkCommandResponseAndExecuteNewCommand(() -> {
                selectZoneAndExecute("Seleccionar Zona para Sensor Rotura Cristal", (int zone) -> {
                    sendCommandZone(R.string.CARGAR_CRISTAL, zone);
                });
            });
        });
    }

    /**
     * The null checks make repeated calls from updateViewData and onStart reuse the same reference
     * and listener instead of registering duplicates.
     */
    void doConnect() {

        if (msgIndex == null) {
            msgIndex = deviceHandler.getIndices();
        }

        // Read from the database
        if (listenerIndices == null) {
            listenerIndices = msgIndex.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A null or empty value leaves sosCount unchanged, and a non-numeric one sets
                    // -1; for example "3" gives 3, so the next SOS is stored as m4.
                    String value = dataSnapshot.child("/sos").getValue(String.class);
                    if (value != null && !value.isEmpty()) {
                        try {
                            sosCount = Integer.parseInt(value);
                        }catch (Exception ex) {
                            sosCount = -1;
                        }
                    }
                    Log.d(TAG, "sosCount: " + sosCount);
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    // Failed to read value
                    Log.d(TAG, "Failed to read value.", error.toException());
                    // A failed read also blocks SOS recording, through the -1 check in
                    // sendCommandAlert.
                    sosCount = -1;
                    Log.d(TAG, "sosCount: " + sosCount);
                }
            });

        }
    }

    @Override
    public void updateViewData() {

        deviceHandler.getDeviceType();

        doConnect();

        super.updateViewData();
    }

    @Override
    public void onStart() {
        // On the first start, doConnect creates and attaches the listener; on later starts, the
        // listener removed in onStop is attached again.
        if (msgIndex == null || listenerIndices == null) {
            doConnect();
        }
        else {
            msgIndex.addValueEventListener(listenerIndices);
        }

        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        // Detaching while stopped keeps sosCount from being updated by a screen that is not
        // visible.
        if (msgIndex != null) {
            if (listenerIndices != null) {
                msgIndex.removeEventListener(listenerIndices);
            }
        }
        Log.d(TAG, "onStop");
        super.onStop();
    }


    @Override
    public void onDetach() {
        if (msgIndex != null) {
            if (listenerIndices != null) {
                msgIndex.removeEventListener(listenerIndices);
            }
        }
        Log.d(TAG, "onDetach");
        super.onDetach();
    }

    /**
     * A pending recording is detected by a non-null onCommandResponse; the user must confirm with
     * SI to send a new command, and NO leaves the pending one as it is. With nothing pending, the
     * action runs at once.
     */
    void checkCommandResponseAndExecuteNewCommand(DispositivoInterfaceExecuteCommand onExec) {
        if (onCommandResponse != null) {
             if (alertDialog != null) {
                alertDialog.dismiss();
            }
            Context context = getActivity();
            alertDialog = Utils.getDialogBuilder(context);
            alertDialog.setMessage("Ya hay una grabación en proceso esperando respuesta, " +
                    "¿Desea continuar con la grabación del nuevo dispositivo?")
                    .setPositiveButton("SI", (dialog, which) -> {
                        Utils.performHapticFeedback(context);
                        onExec.onExecute();
                    }).setNegativeButton("NO", (dialog, which) -> {
                        Utils.performHapticFeedback(context);
                    });
            alertDialog.show();

        }
        else {
            onExec.onExecute();
        }

    }

    void sendSimpleCommand(int resIdCommand, CharSequence message) {
        // A no-op callback is still set so that the recording counts as pending for the
        // confirmation check.
        onCommandResponse = () -> {};
        StringBuilder cmd = new StringBuilder();
        cmd.delete(0, cmd.length());
        cmd.append(getString(resIdCommand)).append("#");
        lastCommandSent = cmd.toString();
        // When sendMqtt reports failure, the pending state is undone so that no response is
        // matched against a command that was never sent.
        if (!deviceHandler.sendMqtt(cmd.toString(), message)) {
            onCommandResponse = null;
            lastCommandSent = null;
        }
    }

    void sendCommandZone(int resIdCommand, int zone) {
        onCommandResponse = () -> {};
        StringBuilder cmd = new StringBuilder();
        cmd.delete(0, cmd.length());
        // For example, zone 3 produces "<command>;3#", while sendSimpleCommand produces just
        // "<command>#".
        cmd.append(getString(resIdCommand)).append(";").append(zone).append("#");
        lastCommandSent = cmd.toString();
        if (!deviceHandler.sendMqtt(cmd.toString(),
                "Luego de escuchar el bip accione el sensor para ser memorizado")) {
            onCommandResponse = null;
            lastCommandSent = null;
        }
    }

    void sendCommandAlert(int type, String str) {
        // An unknown count (-1) yields 0 and is rejected; a count of 2 yields index "m3".
        final int newIndexSOS = sosCount + 1;
        if (newIndexSOS == 0) {
            Utils.alert(getActivity(), "Hubo un error al obtener los dispositivos de SOS guardados. " +
                    "Por favor cierre la pantalla de programación y vuelva " +
                    "a ingresar.");
            return;
        }
        // MessageFormat formats the number with the locale's grouping, so an index of 1000 or more
        // would include a separator.
        final String indexSOS = MessageFormat.format("m{0}", newIndexSOS);
        int resId = 0;
        // Types 0–3 replace the user's text with a fixed label, type 4 keeps the typed message,
        // and any other value returns without sending.
        switch (type) {
            case 0:
                resId = R.string.CARGAR_SOS_PANICO;
                str = "SOS Panico";
                break;

            case 1:
                resId = R.string.CARGAR_SOS_MEDICO;
                str = "SOS Medico";
                break;

            case 2:
                resId = R.string.CARGAR_SOS_INCENDIO;
                str = "SOS Incendio";
                break;

            case 3:
                resId = R.string.CARGAR_SOS_ASISTENCIA_MUJER;
                str = "SOS Asistencia a la Mujer";
                break;

            case 4:
                resId = R.string.CARGAR_SOS_PERSONALIZADO;
                break;

            default:
                return;
        }
        // Only the custom type can end up empty here, since the other types set a fixed label.
        String msgSOS = str.trim();
        if (msgSOS.isEmpty()) {
            Utils.alert(getActivity(), "El mensaje de alerta no puede ser vacío.");
            return;
        }
        // The message is written only once the panel confirms the recording (OK_GRABADO), under
        // the index computed when the command was sent.
        onCommandResponse = () -> {
            // Escribir mensaje en la base de datos
            deviceHandler.getSOSMensajes().child(indexSOS).setValue(msgSOS);
        };

        StringBuilder cmd = new StringBuilder();
        cmd.delete(0, cmd.length());
        cmd.append(getString(resId)).append("#");
        lastCommandSent = cmd.toString();
        if (!deviceHandler.sendMqtt(cmd.toString(),
                "Luego de escuchar el bip presione el botón de emergencia para ser memorizado")) {
            onCommandResponse = null;
            lastCommandSent = null;
        }
    }

    @Override
    public void commandResponseReceived(String msg, String cmd, Devices.CommandResult cr) {
        // Empty or "0" messages are dropped without clearing the pending callback, so a later real
        // response can still complete the recording.
        if (msg.equals("0") || msg.isEmpty()) {
            return;
        }
        if (lastCommandSent == null) {
            return;
        }

        // endsWith allows the received command to carry a prefix before the sent text.
        if (!cmd.endsWith(lastCommandSent)) {
            return;
        }

        // Every matched response is spoken, whatever its result.
        deviceHandler.speakOut(msg);

        // Results other than these two are only spoken, and then the pending state is cleared
        // below.
        switch (cr) {
            case OK_GRABADO:
                if (onCommandResponse != null) {
                    onCommandResponse.onResponseOK();
                }
                break;

            case ERROR_EXISTENTE:
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                alertDialog = Utils.getDialogBuilder(getActivity());
                alertDialog.setTitle("Sensor existente")
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.yes, (DialogInterface dialog, int whichButton) -> {
                            // This click happens after the pending callback was cleared below, so
                            // the move command sets up its own pending state and lastCommandSent.
                            sendSimpleCommand(R.string.MOVER_DE_ZONA, "Procesando");
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.show();
                break;
        }

        // Dejo con cero el comando para que la pregunta no se efectue mas de una vez.
        onCommandResponse = null;

    }

    //============================= SELECCIONAR LA ZONA DEL SENSOR ===============================
    private void selectZoneAndExecute(String title, DispositivoInterfaceZone onZone) {
        // Closing the current dialog first keeps at most one dialog on screen.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        View viewDialog = getLayoutInflater().inflate(R.layout.dialog_value_select, null);
        alertDialog = Utils.getDialogBuilder(getActivity());
        alertDialog.setView(viewDialog);
        TextView labelTitle = viewDialog.findViewById(R.id.labelTitle);
        Spinner spOpciones = viewDialog.findViewById(R.id.spOpciones);

        labelTitle.setText("Zona:");
        labelTitle.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));

        // Fourteen zones are offered; the smoke detector's zone 15 is not among them.
        String [] zones = new String[] {"1", "2", "3", "4", "5", "6", "7", "8",
                "9", "10", "11", "12", "13", "14"};

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                R.layout.simple_spinner_item, zones);
        spOpciones.setAdapter(adapter);

        alertDialog.setTitle(title)
                .setCancelable(true)
                .setPositiveButton(R.string.aceptar, (DialogInterface dialog, int buttonId) -> {
                    // Spinner positions start at 0, so the entry "5" at position 4 gives zone 5.
                    int zone = spOpciones.getSelectedItemPosition() + 1;
                    onZone.onClickZone(zone);
                }).setNegativeButton(R.string.cancelar, null);
        alertDialog.show();
    }

    //============================= SELECCIONAR EL TIPO DE ALERTA ===============================
    private void selectSOSTypeAndExecute(String title, DispositivoInterfaceSOSType onAlertType) {
        View viewDialog = getLayoutInflater().inflate(R.layout.dialog_value_select, null);
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        alertDialog = Utils.getDialogBuilder(getActivity());
        alertDialog.setView(viewDialog);
        TextView labelTitle = viewDialog.findViewById(R.id.labelTitle);
        Spinner spOpciones = viewDialog.findViewById(R.id.spOpciones);
        TextView labelSubvalue = viewDialog.findViewById(R.id.labelSubvalueTitle);
        EditText textSubvalue = viewDialog.findViewById(R.id.etSubvalue);

        labelTitle.setText("Tipo:");
        labelTitle.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
        labelSubvalue.setText("Mensaje:");
        labelSubvalue.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
        textSubvalue.setText("Alerta");


        ArrayList<String> listItem = new ArrayList<>();
        listItem.add("PANICO");
        listItem.add("MEDICO");
        listItem.add("INCENDIO");
        // This option is added only when the device supports it, which shifts the position of
        // PERSONALIZADO.
        if (deviceHandler.deviceHasArmadoEspecial()) {
            listItem.add("ASISTENCIA A LA MUJER");
        }
        listItem.add("PERSONALIZADO");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                R.layout.simple_spinner_item, listItem);
        spOpciones.setAdapter(adapter);

        // PERSONALIZADO is always the last entry, so its position is optionsCount - 1 in both list
        // sizes.
        final int optionsCount = listItem.size();

        // The message field is visible only while the last entry is selected, because the typed
        // text is used only for the custom type.
        spOpciones.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == (optionsCount - 1)) {
                    labelSubvalue.setVisibility(View.VISIBLE);
                    textSubvalue.setVisibility(View.VISIBLE);
                }
                else {
                    labelSubvalue.setVisibility(View.GONE);
                    textSubvalue.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        alertDialog.setTitle(title)
                .setCancelable(true)
                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        // With four entries, PERSONALIZADO is at position 3, which
                        // sendCommandAlert would read as asistencia, so it becomes 4; with five
                        // entries, position 4 is already correct.
                        int value = spOpciones.getSelectedItemPosition();
                        String subvalue = textSubvalue.getText().toString();
                        // No tengo acceso al tipo "ASISTENCIA A LA MUJER",
                        // por eso sumo 1 para agregarselo.
                        if (!deviceHandler.deviceHasArmadoEspecial() &&
                                value == (optionsCount - 1)) {
                            value++;
                        }
                        onAlertType.onClickType(value, subvalue);
                    }
                }).setNegativeButton(R.string.cancelar, null);
        alertDialog.show();
    }

    /**
     * Runs after the panel confirms a recording; each send method sets a new instance.
     */
    private interface DispositivoInterfaceCommandResponse {
        void onResponseOK();
    }

    /**
     * Deferred action that runs either at once or after the user confirms replacing a pending
     * recording.
     */
    private interface DispositivoInterfaceExecuteCommand {
        void onExecute();
    }

    /**
     * Receives the spinner position, adjusted to the type numbers used by sendCommandAlert,
     * together with the typed message.
     */
    private interface DispositivoInterfaceSOSType {
        void onClickType(int selected, String subvalue);
    }

    /**
     * Receives a zone from 1 to 14, taken from the spinner.
     */
    private interface DispositivoInterfaceZone {
        void onClickZone(int zone);
    }

}
