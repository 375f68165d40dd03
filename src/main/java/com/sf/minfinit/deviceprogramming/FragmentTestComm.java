/*
 * Runs a communication test for the alarm device over its WIFI and GPRS networks, showing progress
 * in a dialog and ending on the network it should return to. A Firebase listener keeps
 * deviceNetworkStatus and commMode current. startCommTest saves the active network, opens the
 * dialog and enters commTestNetwork, which chains commTestWIFI, commTestGPRS and
 * commTestRestoreNetwork through stepHandler delays. Each step sends an MQTT command, stores a
 * one-shot callback in onCommandResponse, and arms a timeout with an on-screen countdown. The
 * callback runs on a matching MQTT answer in commandResponseReceived or a matching network change
 * in loadData; the timeout marks failure and moves on.
 */
package com.sf.minfinit.deviceprogramming;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import com.sf.minfinit.devicecontrol.DeviceNetworkStatus;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class FragmentTestComm extends FragmentProgramming {

    final String TAG = "TestComm";

    /**
     * Firebase node with the device's network state, taken from deviceHandler on the first
     * doConnect and kept so onStart and onStop can re-attach and detach the same listener.
     */
    private DatabaseReference   msgNetwork = null;
    private ValueEventListener  listenerValues = null;
    private CountDownTimer      countDownTimer;

    /**
     * Replaced by every snapshot in loadData; decides which networks are tested and which dialog
     * rows appear.
     */
    Devices.CommMode commMode = Devices.CommMode.NO_NET;
    /**
     * Network the test returns to at the end. It is set when the test starts and overwritten with
     * WIFI after a successful WIFI ping.
     */
    String      alarmActiveNetwork = "";
    DeviceNetworkStatus deviceNetworkStatus = null;

    Button btnTestCommStart;

    TextView    textViewSubtitle, textViewRedActiva, textViewModo;

    MarshallDialog progressDialog;
    View        layoutProgress;
    TextView    textProgress, textCountdown;

    View        layoutProgressWIFI;
    ProgressBar progressBarWIFI;
    ImageView   imageOKWIFI, imageErrorWIFI;

    View        layoutProgressGPRS;
    ProgressBar progressBarGPRS;
    ImageView   imageOKGPRS, imageErrorGPRS;

    /**
     * One-shot callback for the step now waiting on a confirmation; null means nothing is awaited,
     * so late answers or network changes do nothing.
     */
    private DispositivoInterfaceCommandResponse onCommandResponse;
    /**
     * The single pending timeout; cancelHandlers removes it and nulls both fields.
     */
    private Handler  commandTimeoutHandler;
    private Runnable commandTimeoutRunnable;
    // Runs the test's next steps, so that a cancel or leaving the screen drops those still pending.
    private final Handler stepHandler = new Handler();

    private interface DispositivoInterfaceCommandResponse {
        void onResponseOK();
    }

    /**
     * lastCommandSent holds the bare command and picks which confirmation applies;
     * lastCommandSentFull holds the password plus the framed command and is compared with a
     * response's originalCommand.
     */
    String lastCommandSent = "", lastCommandSentFull = "";

    public FragmentTestComm(DeviceHandler deviceHandler) {
        super(deviceHandler, ProgrammingUtils.ScreenType.TEST_COMM);
    }

    // The system recreates a screen through this one; ProfileProgrammingActivity then drops it.
    public FragmentTestComm() {
        this(null);
    }

    public static FragmentTestComm newInstance(DeviceHandler deviceHandler) {
        return new FragmentTestComm(deviceHandler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View rootView = inflater.inflate(R.layout.fragment_test_comm, container, false);
        // A null dialog is what lets startCommTest begin a test, so a freshly built view starts
        // without one.
        this.progressDialog = null;
        loadControls(rootView);

        return rootView;
    }

    @Override
    public String getTitle() {
        return "<strong>Prueba de Comunicación</strong>";
    }

    private void loadControls(View rootView) {
        textViewSubtitle = rootView.findViewById(R.id.textViewSubtitle);
        String subTitle = String.format("<strong>%1s,</strong> aquí puede realizar la prueba de comunicación con su alarma." +
                        "<br/><small>La prueba en GPRS puede demorar hasta 5 minutos debido al tiempo de respuesta del proveedor.<small/>",
                MPreferences.getInstance(getActivity()).getNombre());
        textViewSubtitle.setText( Html.fromHtml(subTitle) );

        textViewModo = rootView.findViewById(R.id.textViewModo);
        textViewModo.setText("-");
        textViewRedActiva = rootView.findViewById(R.id.textViewRedActiva);
        textViewRedActiva.setText("-");

        btnTestCommStart = rootView.findViewById(R.id.btnTestCommStart);
        btnTestCommStart.setOnClickListener(view -> startCommTest());
    }

    @Override
    public void onStart() {
        // After onStop removed it, the existing listener is re-added; on the first start doConnect
        // creates it.
        if (msgNetwork != null && listenerValues != null)
            msgNetwork.addValueEventListener(listenerValues);
        else
            doConnect();
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        if (msgNetwork != null && listenerValues != null)
            msgNetwork.removeEventListener(listenerValues);
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDetach() {
        if (msgNetwork != null && listenerValues != null)
            msgNetwork.removeEventListener(listenerValues);
        // A test still running stops with the screen: no timeout or step runs once it is gone.
        cancelHandlers();
        stepHandler.removeCallbacksAndMessages(null);
        Log.d(TAG, "onDetach");
        super.onDetach();
    }

    @Override
    public void updateViewData() {
        deviceHandler.getDeviceType();

        // doConnect adds a listener only while listenerValues is null, so repeated calls here do
        // not stack listeners.
        doConnect();

        super.updateViewData();
    }

    void doConnect()
    {
        if (msgNetwork == null)
            msgNetwork = deviceHandler.getConfigNetwork();

        if (listenerValues == null) {
            // addValueEventListener returns the listener passed in, which is kept for later
            // removal.
            listenerValues = msgNetwork.addValueEventListener(new ValueEventListener() {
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

    private void loadData(DataSnapshot dataSnapshot) {
        // Test steps read getActiveNetwork from this object, so they only see a network switch
        // once Firebase delivers the new snapshot.
        deviceNetworkStatus = new DeviceNetworkStatus(dataSnapshot);
        this.commMode = deviceNetworkStatus.getCommMode();
        textViewRedActiva.setText(deviceNetworkStatus.getActiveNetwork());

        switch (this.commMode) {
            case BOTH:      textViewModo.setText("WIFI + GPRS"); break;
            case WIFI_ONLY: textViewModo.setText("WIFI"); break;
            case GPRS_ONLY: textViewModo.setText("GPRS"); break;
            case NO_NET:    textViewModo.setText("SIN RED"); break;
            default:        textViewModo.setText("-"); break;
        }

        //  verificar qué comando se estaba ejecutando
        if (lastCommandSent.equals(getString(R.string.CMD_CHANGE_TO_WIFI)) &&
                deviceNetworkStatus.getActiveNetwork().equals(Devices.ACTIVE_NETWORK_WIFI)) {
            cancelHandlers();

            if (onCommandResponse != null) {
                confirmCommand();
            }
        }
        else
            if (lastCommandSent.equals(getString(R.string.CMD_CHANGE_TO_GPRS)) &&
                    deviceNetworkStatus.getActiveNetwork().equals(Devices.ACTIVE_NETWORK_GPRS)) {
                cancelHandlers();

                if (onCommandResponse != null) {
                    confirmCommand();
                }
            }
    }

    private void showTestDialog() {
        final View view = getLayoutInflater().inflate(R.layout.dialog_test_comm_progress, null);
        progressDialog = Utils.getDialogBuilder(getActivity());

        progressDialog.setView(view);

        layoutProgress = view.findViewById(R.id.layoutProgress);

        textProgress = view.findViewById(R.id.textProgress);
        textProgress.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), android.R.color.white));

        textCountdown = view.findViewById(R.id.textCountdown);
        textCountdown.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), android.R.color.white));
        textCountdown.setVisibility(View.INVISIBLE);

        layoutProgressWIFI = view.findViewById(R.id.layoutProgressWIFI);
        progressBarWIFI = view.findViewById(R.id.progressBarWIFI);
        imageOKWIFI = view.findViewById(R.id.imageOKWIFI);
        imageErrorWIFI = view.findViewById(R.id.imageErrorWIFI);
        TextView txt = view.findViewById(R.id.textWIFI);
        txt.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
        // Rows appear only for networks in commMode; for example, GPRS_ONLY hides the WIFI row.
        if (commMode == Devices.CommMode.BOTH || commMode == Devices.CommMode.WIFI_ONLY) {
            layoutProgressWIFI.setVisibility(View.VISIBLE);
            progressBarWIFI.setVisibility(View.VISIBLE);
            imageOKWIFI.setVisibility(View.GONE);
            imageErrorWIFI.setVisibility(View.GONE);
        }
        else
            layoutProgressWIFI.setVisibility(View.GONE);

        layoutProgressGPRS = view.findViewById(R.id.layoutProgressGPRS);
        progressBarGPRS = view.findViewById(R.id.progressBarGPRS);
        imageOKGPRS = view.findViewById(R.id.imageOKGPRS);
        imageErrorGPRS = view.findViewById(R.id.imageErrorGPRS);
        txt = view.findViewById(R.id.textGPRS);
        txt.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
        if (commMode == Devices.CommMode.BOTH || commMode == Devices.CommMode.GPRS_ONLY) {
            layoutProgressGPRS.setVisibility(View.VISIBLE);
            progressBarGPRS.setVisibility(View.VISIBLE);
            imageOKGPRS.setVisibility(View.GONE);
            imageErrorGPRS.setVisibility(View.GONE);
        }
        else
            layoutProgressGPRS.setVisibility(View.GONE);

        // With back and outside taps disabled, the negative button is the only exit, and it goes
        // through cancelTest so the test state is cleared.
        progressDialog.setCancelable(false);
        progressDialog.setNegativeButton(R.string.cancelar, (dialogInterface, i) -> cancelTest());

        progressDialog.show();
    }

    private void startCommTest() {
        // Without a snapshot, the mode and the active network are unknown.
        if (deviceNetworkStatus == null) {
            Utils.alert(getActivity(), "Hubo un error de comunicación, no se puede iniciar la prueba.");
            return;
        }

        // An open dialog means a test is running or its results are still shown; only cancelTest
        // or a new view resets it to null.
        if (progressDialog != null)
            return;
        // Saved before any switching, as the network to restore at the end.
        alarmActiveNetwork = deviceNetworkStatus.getActiveNetwork();
        showTestDialog();
        commTestNetwork();
    }
    
    private void cancelTest() {
        // Clearing the callback and the last command means a late MQTT answer or Firebase change
        // matches nothing; clearing stepHandler drops queued steps.
        this.onCommandResponse = null;
        cancelHandlers();
        stepHandler.removeCallbacksAndMessages(null);
        lastCommandSent = lastCommandSentFull = "";
        progressDialog.dismiss();
        progressDialog = null;
    }

    /**
     * Formats the remainder as mm:ss, for example 90500 ms gives 1 minute and 90 - 60 = 30
     * seconds, so "01:30". Minutes are not wrapped at 60.
     */
    private String millisToTime(long millis) {
        return String.format(Locale.ROOT,
                "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                ( (TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)) ))
        );
    }

    private void startCountdown(long duration) {
        String s = millisToTime(duration);
        textCountdown.setText(s);
        textCountdown.setVisibility(View.VISIBLE);

        // Ticks every second with the millis left. It runs separately from the timeout handler,
        // and cancelHandlers stops both together.
        countDownTimer = new CountDownTimer(duration, 1000) {
            @Override
            public void onTick(long duration) {
                String s = millisToTime(duration);
                textCountdown.setText(s);
            }

            @Override
            public void onFinish() {
                textCountdown.setVisibility(View.INVISIBLE);
            }
        }.start();
    }

    /**
     *
     *  Realizar la prueba de comunicación. Al terminar la tarea, restaurar la red activa
     *  del dispositivo.
     *
     */
    private void commTestNetwork() {
        // With BOTH, the network active now is tested first. For example, starting on GPRS gives a
        // GPRS ping, then WIFI with continueTests false, then restore. NO_NET goes straight to
        // restore, which ends at once because the saved network equals the active one.
        if (commMode == Devices.CommMode.BOTH)
        {
            if (deviceNetworkStatus.getActiveNetwork().equals(Devices.ACTIVE_NETWORK_WIFI))
                commTestWIFI(true);
            else
                commTestGPRS(true);
        }
        else if (commMode == Devices.CommMode.WIFI_ONLY)
            commTestWIFI(true);
        else if (commMode == Devices.CommMode.GPRS_ONLY)
            commTestGPRS(true);
        else
            commTestRestoreNetwork();
    }

    /**
     * continueTests true tests GPRS next; false goes to restore next. If commMode has no WIFI, the
     * step is skipped in the same way.
     */
    private void commTestWIFI(boolean continueTests) {
        if (commMode == Devices.CommMode.BOTH || commMode == Devices.CommMode.WIFI_ONLY) {
            // The confirmation reruns this method 3 s later. It reads the status again and pings
            // if WIFI now shows as active; otherwise it sends the switch again.
            if (!deviceNetworkStatus.getActiveNetwork().equals(Devices.ACTIVE_NETWORK_WIFI)) {
                textProgress.setText("Cambiando a red WIFI...");
                sendCommand(R.string.CMD_CHANGE_TO_WIFI);
                onCommandResponse = () -> stepHandler.postDelayed(() -> commTestWIFI(continueTests),3000);
            } else {
                textProgress.setText("Probando red WIFI...");
                sendCommand(R.string.CMD_PING);
                onCommandResponse = () -> {
                    progressBarWIFI.setVisibility(View.GONE);
                    imageOKWIFI.setVisibility(View.VISIBLE);
                    // From here the restore target is WIFI. For example, a BOTH test started on
                    // GPRS passes GPRS, switches to and passes WIFI, and then restore finds WIFI
                    // active and ends there.
                    alarmActiveNetwork = Devices.ACTIVE_NETWORK_WIFI;
                    if (continueTests)
                        stepHandler.postDelayed(() -> commTestGPRS(false), 3000);
                    else
                        stepHandler.postDelayed(this::commTestRestoreNetwork, 3000);
                };
            }

            // Any earlier timeout and countdown are dropped first. The same 60 s limit covers a
            // switch and a ping alike.
            cancelHandlers();
            commandTimeoutHandler = new Handler();
            commandTimeoutRunnable = () -> {
                // Clearing the callback means an answer arriving after the timeout cannot advance
                // the test a second time.
                onCommandResponse = null;
                progressBarWIFI.setVisibility(View.GONE);
                imageErrorWIFI.setVisibility(View.VISIBLE);
                textProgress.setText("Tiempo de espera de respuesta agotado");
                if (continueTests)
                    stepHandler.postDelayed(() -> commTestGPRS(false), 3000);
                else
                    stepHandler.postDelayed(this::commTestRestoreNetwork, 3000);
            };
            commandTimeoutHandler.postDelayed(commandTimeoutRunnable, 60000);
            startCountdown(60000);
        }
        else
            if (continueTests)
                commTestGPRS(false);
            else
                commTestRestoreNetwork();
    }

    private void commTestGPRS(boolean continueTests) {
        if (commMode == Devices.CommMode.BOTH || commMode == Devices.CommMode.GPRS_ONLY) {
            if (!deviceNetworkStatus.getActiveNetwork().equals(Devices.ACTIVE_NETWORK_GPRS)) {
                textProgress.setText("Cambiando a red GPRS...");
                sendCommand(R.string.CMD_CHANGE_TO_GPRS);
                // A confirmed switch to GPRS waits 5 s before the method reruns and checks the
                // status again.
                onCommandResponse = () -> stepHandler.postDelayed(() -> commTestGPRS(continueTests), 5000);
            } else {
                textProgress.setText("Probando red GPRS...");
                sendCommand(R.string.CMD_PING);
                onCommandResponse = () -> {
                    progressBarGPRS.setVisibility(View.GONE);
                    imageOKGPRS.setVisibility(View.VISIBLE);
                    if (continueTests)
                        stepHandler.postDelayed(() -> commTestWIFI(false), 3000);
                    else
                        stepHandler.postDelayed(this::commTestRestoreNetwork, 3000);
                };
            }

            cancelHandlers();
            commandTimeoutHandler = new Handler();
            commandTimeoutRunnable = () -> {
                onCommandResponse = null;
                progressBarGPRS.setVisibility(View.GONE);
                imageErrorGPRS.setVisibility(View.VISIBLE);
                textProgress.setText("Tiempo de espera de respuesta agotado");
                if (continueTests)
                    stepHandler.postDelayed(() -> commTestWIFI(false), 3000);
                else
                    stepHandler.postDelayed(this::commTestRestoreNetwork, 3000);
            };
            // GPRS gets 8 minutes, 480000 ms, shown as "08:00", for a switch and a ping alike.
            commandTimeoutHandler.postDelayed(commandTimeoutRunnable, 60000 * 8);
            startCountdown(60000 * 8);
        }
        else
            if (continueTests)
                commTestWIFI(false);
            else
                commTestRestoreNetwork();
    }

    /**
     * Each confirmation reruns this check and sends the switch again until the status matches
     * alarmActiveNetwork. The timeout, 60 s for WIFI or 5 minutes for GPRS, ends the test without
     * marking an error.
     */
    private void commTestRestoreNetwork() {
        if (!alarmActiveNetwork.equals(deviceNetworkStatus.getActiveNetwork())) {
            textProgress.setText("Restaurando red activa...");
            long timeout;
            if (alarmActiveNetwork.equals(Devices.ACTIVE_NETWORK_WIFI)) {
                sendCommand(R.string.CMD_CHANGE_TO_WIFI);
                timeout = 60000;
            }
            else {
                sendCommand(R.string.CMD_CHANGE_TO_GPRS);
                timeout = 60000 * 5;
            }

            // When the rerun finds the networks equal, it goes to commTestEndProcess.
            onCommandResponse = () -> commTestRestoreNetwork();

            cancelHandlers();
            commandTimeoutHandler = new Handler();
            commandTimeoutRunnable = this::commTestEndProcess;
            commandTimeoutHandler.postDelayed(commandTimeoutRunnable, timeout);
            startCountdown(timeout);
        }
        else
            commTestEndProcess();
    }

    /**
     * Runs the pending confirmation once and clears it first: the panel's answer and the network
     * change both confirm a switch.
     */
    private void confirmCommand() {
        DispositivoInterfaceCommandResponse response = onCommandResponse;
        // Clearing before the call lets the callback set a new one without it being wiped.
        // commTestRestoreNetwork sets its next callback synchronously inside this call.
        onCommandResponse = null;
        response.onResponseOK();
    }

    private void cancelHandlers() {
        // Both fields are nulled, so a second call does nothing.
        if (commandTimeoutHandler != null && commandTimeoutRunnable != null) {
            commandTimeoutHandler.removeCallbacks(commandTimeoutRunnable);
            commandTimeoutHandler = null;
            commandTimeoutRunnable = null;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
            // textCountdown exists here, because countDownTimer is only set by startCountdown
            // after the dialog has been built.
            textCountdown.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The dialog stays open with the results. The relabelled button still runs cancelTest, which
     * closes the dialog and allows a new test.
     */
    private void commTestEndProcess() {
        textProgress.setText("Pruebas finalizadas");
        cancelHandlers();
        if (this.progressDialog != null)
            progressDialog.setNegativeTitle("Cerrar");
    }

    public boolean sendCommand(int commandRes) {
        // Resource ids of zero or less and empty command strings send nothing and return false.
        if (commandRes > 0) {
            final String command = getString(commandRes);
            if (!command.isEmpty())
                return sendCommand(command);
        }
        return false;
    }

    public boolean sendCommand(String command) {
        // Frames the message as command;name#, and the current name is added to every command.
        String cmd = String.format("%1s;%2s#", command, MPreferences.getInstance(getActivity()).getNombre());
        lastCommandSent = command;
        // Responses are matched against this password-prefixed form; only an exact match confirms
        // a step.
        lastCommandSentFull = String.format("%1s%2s", deviceHandler.getProfile().getPassword(), cmd);
        return deviceHandler.sendMqtt(cmd, "");
    }

    @Override
    public void commandResponseReceived(String message, String originalCommand, Devices.CommandResult commandResult) {
        // Messages "0" and empty ones are ignored entirely: no text update and no confirmation.
        if (message.equals("0") || message.isEmpty())
            return;
        textProgress.setText(message);
        // Any matching answer stops the timeout and countdown, even when no callback is pending.
        // Only the two switch commands and the ping confirm a step.
        if (originalCommand.equals(lastCommandSentFull)) {
            cancelHandlers();

            if (lastCommandSent.equals(getString(R.string.CMD_CHANGE_TO_WIFI))) {
                if (onCommandResponse != null) {
                    confirmCommand();
                }
            } else
                if (lastCommandSent.equals(getString(R.string.CMD_CHANGE_TO_GPRS))) {
                    if (onCommandResponse != null) {
                        confirmCommand();
                    }
                }
                else
                    if (lastCommandSent.equals(getString(R.string.CMD_PING))) {
                        if (onCommandResponse != null) {
                            confirmCommand();
                        }
                    }
        }
    }
}
