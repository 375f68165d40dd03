/*
 * Shows a screen with five buttons that erase groups of stored devices or reset the panel to
 * factory values, by sending text commands through the device handler. Each button first asks for
 * confirmation in a dialog. On "SI" the command is built, remembered in lastCommandSent and sent,
 * and a callback is stored in onCommandResponse. When a reply arrives, commandResponseReceived
 * keeps only replies ending with the remembered command, and on a success result it runs the
 * callback, which restores default names or values in the device configuration. Only one command
 * is awaited at a time, because a new one replaces both the previous callback and the filter.
 */
package com.sf.minfinit.deviceprogramming;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.sf.minfinit.R;
import com.sf.minfinit.classes.Devices;
import com.sf.minfinit.classes.MPreferences;
import com.sf.minfinit.classes.MarshallDialog;
import com.sf.minfinit.classes.Utils;
import com.sf.minfinit.devicecontrol.DeviceHandler;

import java.text.MessageFormat;

public class FragmentBorrar extends FragmentProgramming {
    final String TAG = "Borrar";

    // Controles del UI
    TextView textViewSubtitle;
    Button btnDeleteRemote;
    Button btnDeleteSensors;
    Button btnDeleteSOS;
    Button btnDeleteKeyboard;
    Button btnBorrarTodo;

    /**
     * The one confirmation dialog on screen. checkAndExecuteCommand dismisses it before building
     * another, so repeated taps never stack dialogs.
     */
    MarshallDialog alertDialog;

    /**
     * Also serves as the reply filter in commandResponseReceived; null means nothing was sent or
     * the last send failed. It is not cleared after a reply, so later replies with the same ending
     * still pass the filter and are spoken.
     */
    private String lastCommandSent;// COMMAND ENDED BY #

    public static FragmentBorrar newInstance(DeviceHandler dh)
    {
        return new FragmentBorrar(dh);
    }

    // Constructor
    public FragmentBorrar(DeviceHandler dh) {
        // deviceHandler and inflater, used below, are not declared in this class and come from
        // FragmentProgramming, which receives the handler and the BORRAR screen type here.
        super (dh, ProgrammingUtils.ScreenType.BORRAR);
    }

    // The system recreates a screen through this one; ProfileProgrammingActivity then drops it.
    public FragmentBorrar() {
        this(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_borrar_config, container, false);

        // Reset on each new view, so a dialog reference left over from an earlier view is never
        // dismissed later.
        alertDialog = null;

        loadControls(view);

        return view;
    }

    @Override
    public  String getTitle()
    {
        return "<strong>Borrado</strong>";
    }

    private void loadControls(View view)
    {
        // Textos
        textViewSubtitle = view.findViewById(R.id.textViewSubtitle);
        // %1s is a plain string with a minimum width of one, so the stored name goes in unchanged.
        // A null name would print as "null".
        String nombre = MPreferences.getInstance(getActivity()).getNombre();
        String message = "<strong>%1s,</strong> aquí puedes eliminar <br/>los dispositivos grabados<br/>y restaurar los valores de fábrica.";
        String textSubtitle = String.format(message, nombre);

        textViewSubtitle.setText(Html.fromHtml(textSubtitle));

        // Controles
        btnDeleteRemote = view.findViewById(R.id.btnDeleteRemote);
        btnDeleteRemote.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // All five buttons follow this pattern. Only the warning text, the command
                // resource and the spoken title differ.
                checkAndExecuteCommand("Se procederá a eliminar todos los Controles Remotos grabados", new DispositivoInterfaceExecuteCommand() {
                    @Override
                    public void onExecute() {
                        sendSimpleCommand(R.string.BORRAR_CR_ALL, "Borrando todos los controles remotos");
                    }
                });
            }
        });

        btnDeleteSensors = view.findViewById(R.id.btnDeleteSensors);
        btnDeleteSensors.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkAndExecuteCommand("Se procederá a eliminar todos los Sensores grabados", new DispositivoInterfaceExecuteCommand() {
                    @Override
                    public void onExecute() {
                        sendSimpleCommand(R.string.BORRAR_SEN_ALL, "Borrando todos los sensores");
                    }
                });
            }
        });

        btnDeleteSOS = view.findViewById(R.id.btnDeleteSOS);
        btnDeleteSOS.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkAndExecuteCommand("Se procederá a eliminar todos los Dispositivos de Emergencia grabados", new DispositivoInterfaceExecuteCommand() {
                    @Override
                    public void onExecute() {
                        sendSimpleCommand(R.string.BORRAR_SOS_ALL, "Borrando todos los dispositivos de emergencia");
                    }
                });
            }
        });

        btnDeleteKeyboard = view.findViewById(R.id.btnDeleteKeyboard);
        btnDeleteKeyboard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkAndExecuteCommand("Se procederá a eliminar todos los Teclados grabados", new DispositivoInterfaceExecuteCommand() {
                    @Override
                    public void onExecute() {
                        sendSimpleCommand(R.string.BORRAR_TEC_ALL, "Borrando todos los teclados");
                    }
                });
            }
        });

        btnBorrarTodo = view.findViewById(R.id.btnBorrarTodo);
        btnBorrarTodo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkAndExecuteCommand("Se procederá a restaurar el equipo a los Valores de Fábrica", new DispositivoInterfaceExecuteCommand() {
                    @Override
                    public void onExecute() {
                        sendSimpleCommand(R.string.BORRAR_DEFAULT, "Inicializando el equipo a sus valores de fábrica");
                    }
                });
            }
        });
    }

    // Interfaz para Ejecutar la Command en OK
    private interface DispositivoInterfaceExecuteCommand {
        abstract void onExecute();
    }

    /**
     * The command runs only from the "SI" button. "NO" gives haptic feedback only and leaves any
     * pending command untouched.
     */
    void checkAndExecuteCommand(String message, DispositivoInterfaceExecuteCommand onClickOK)
    {
        if (alertDialog != null)
            alertDialog.dismiss();

        final Context context;
        context = getActivity();

        alertDialog = Utils.getDialogBuilder(context);

        // A non-null callback means an earlier command was sent and no reply has passed the filter
        // yet, so the user is warned that continuing replaces it.
        if (onCommandResponse != null) {
            alertDialog.setMessage(MessageFormat.format("Ya hay un borrado en proceso esperando respuesta, ¿Desea continuar con el nuevo borrado? ({0})", message));
        }
        else {
            alertDialog.setMessage(MessageFormat.format("{0}, ¿Desea continuar?", message));
        }

        alertDialog.setPositiveButton("SI", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Utils.performHapticFeedback(context);
                onClickOK.onExecute();
            }
        })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.performHapticFeedback(context);
                    }
                });

        alertDialog.show();
    }

    /**
     * Set by sendSimpleCommand and cleared once a matching reply arrives or the send fails.
     * checkAndExecuteCommand reads its presence as a deletion in progress.
     */
    private DispositivoInterfaceCommandResponse onCommandResponse = null;

    private interface DispositivoInterfaceCommandResponse {
        void onResponseOK();
    }

    void sendSimpleCommand(final int command, CharSequence commandTitle)
    {
        // The callback captures the command id and picks the config reset from it. The SOS erase
        // resets both names and messages on one config reference, and the factory reset goes
        // through setFactoryValues.
        onCommandResponse = new DispositivoInterfaceCommandResponse() {
            @Override
            public void onResponseOK()
            {
                if (command == R.string.BORRAR_CR_ALL) {
                    deviceHandler.setRemotesNamesDefaultValues(deviceHandler.getConfig());
                }
                else if (command == R.string.BORRAR_SEN_ALL) {
                    deviceHandler.setNodeZonesNamesDefaultValues(deviceHandler.getConfig());
                }
                else if (command == R.string.BORRAR_SOS_ALL) {
                    DatabaseReference config = deviceHandler.getConfig();
                    deviceHandler.setNodeSOSNamesDefaultValues(config);
                    deviceHandler.setNodeSOSMensajesDefaultValues(config);
                }
                else if (command == R.string.BORRAR_TEC_ALL) {

                }
                else if (command == R.string.BORRAR_DEFAULT) {
                    deviceHandler.setFactoryValues();
                }
            }
        };

        StringBuilder adminCmd = new StringBuilder();
        adminCmd.delete(0, adminCmd.length());
        // For a resource text T the sent message is "T#". The trailing # marks the end of the
        // command and is part of what replies are matched against.
        adminCmd.append(getString(command));
        adminCmd.append("#");

        lastCommandSent = adminCmd.toString();

        // Clearing both on a failed send keeps the screen from waiting on a reply. The next
        // confirmation then shows the plain prompt, and no stray reply can trigger a reset.
        if (deviceHandler.sendMqtt(adminCmd.toString(), commandTitle) == false) {// no envio nada
            onCommandResponse = null;
            lastCommandSent = null;// removes command still not sent.
        }
    }

    @Override
    public void commandResponseReceived(String guiText, String fullMessage, Devices.CommandResult result)
    {
        // Si es 0 o vacío no hago nada
        if (guiText.equals("0") || guiText.isEmpty())
            return;

        // Command Filter
        if (lastCommandSent == null || fullMessage.endsWith(lastCommandSent) == false)
            return;

        deviceHandler.speakOut(guiText);

        // Only OK_GRABADO and OK_BORRADO run the reset. Any other result is still spoken, and the
        // wait still ends below, so in that case the defaults are never restored.
        switch (result)
        {
            case OK_GRABADO:
            case OK_BORRADO:
                if (onCommandResponse != null)
                    onCommandResponse.onResponseOK();
                break;
        }

        // Acepto el command, no espero mas ningun otro.
        onCommandResponse = null;
    }
}
