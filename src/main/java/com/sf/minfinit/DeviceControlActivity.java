/*
 * Runs the control screen for one alarm-panel profile. The profile is found from the "profileId"
 * extra. A DeviceHandler owns the connection and calls back into updateDeviceConnection,
 * updateStatus, credentialsOK and error, which enable, tint and relabel the views. Button taps
 * become text commands that sendCommand wraps and hands to deviceHandler.sendMqtt.
 * lastComandoArmado remembers the pending arming command, so an arming error can offer a forced or
 * retried send. Single-shot Firebase reads in checkNodoAdministracion count down free uses or
 * trial days and show registration, subscription or blocking dialogs, passing payment steps to
 * MobbexHandler and child activities. onResume resumes the connection, onPause pauses it, and the
 * back path destroys the handler before finishing.
 */
package com.sf.minfinit;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sf.minfinit.classes.ConnectionProfile;
import com.sf.minfinit.classes.ConnectionProfileList;
import com.sf.minfinit.classes.Devices;
import com.sf.minfinit.classes.MPreferences;
import com.sf.minfinit.classes.MarshallDialog;
import com.sf.minfinit.classes.Utils;
import com.sf.minfinit.devicecontrol.DeviceHandler;
import com.sf.minfinit.devicecontrol.DeviceNetworkStatus;
import com.sf.minfinit.mobbex.MobbexHandler;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Implements DeviceHandler.DeviceHandlerCallback so the handler can push connection and status
 * changes here. Every callback writes to views, so they rely on loadControls having bound them
 * first.
 */
public class DeviceControlActivity extends AppCompatActivity implements DeviceHandler.DeviceHandlerCallback {
    final String TAG = "DeviceControl";

    /**
     * Request codes that let onActivityResult tell the child screens apart; they must stay
     * distinct from each other.
     */
    private final int RC_REGISTER = 100;
    private final int RC_CHIP_SELECT = 101;
    private final int RC_MOBBEX_REGISTER = 102;
    private final int RC_ARMADO_ESPECIAL = 103;
    /**
     * Captions shown in textStatus. STATUS_OFFLINE is used both when disconnected and when the
     * panel reports no arming state (NONE).
     */
    private final String STATUS_OFFLINE = "Desconectada";
    private final String STATUS_ACTIVADA_TOTAL = "Activada Total";
    private final String STATUS_ACTIVADA_ESPECIAL = "Activada Especial";
    private final String STATUS_ACTIVADA_PARCIAL = "Activada Parcial";
    private final String STATUS_DESACTIVADA = "Desactivada";

    View titleLayout;
    BitmapDrawable currentTitleBackground;
    TextView textStatus, viewtitle;
    ImageButton buttonMenu, buttonBack;
    ImageButton totalButton, parcialButton, desactivadaButton, sosButton, historialButton, sirenaButton, camarasButton, pgm1Button,pgm2Button;
    ImageView viewHome, viewBateria, viewAC, viewSirena;
    ImageButton viewRobo, viewMedico, viewFuego;
    Button emergencyButton;
    MarshallDialog alertDialog;
    ProgressDialog progessDialog;

    /**
     * Zone list returned by the special-arming screen and appended to ARMAR_ESPECIAL. It is kept
     * so the error dialog's "Reintentar" can resend the same zones, and it is emptied once the
     * panel reports SPECIAL_ARMED for that command.
     */
    private String lastArmadoEspecialParameters;

    /**
     * Request code for the location prompt; onRequestPermissionsResult matches on it to retry the
     * SOS.
     */
    private int REQUEST_LOCATION_ID_PERMISSIONS = 444;
    /**
     * Set passed to the prompt in sendSOS. It asks for precise location too, but only
     * PERMISSIONS_LOCATION_SOS is checked before and after the prompt.
     */
    final String[] PERMISSIONS_LOCATION = new String[]{
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    // The SOS needs only these: the user may grant the approximate location and not the precise one.
    final String[] PERMISSIONS_LOCATION_SOS = new String[]{
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    // Site URLs
    private String urlMesaAyudaGeneral;
    /**
     * These three help-desk URLs start from the Utils defaults set in readGlobalConfig. They are
     * overwritten when globalConfig/urls holds the matching key. doShowAlertByState opens the
     * admin one for CHIP_MX_IMP and the technician one for CHIP_MX_FALLA.
     */
    private String urlMesaAyudaAdmin;
    private String urlMesaAyudaTecnico;

    // Mensajes globales
    private String mensaje_MX_IMP;
    /**
     * Like mensaje_MX_IMP, these texts start from string resources and may be replaced from
     * globalConfig/mensajes. Dialogs built before that read returns use the resource text.
     */
    private String mensaje_MX_FALLA;
    private String mensaje_ContratarAbono;
    private String mensaje_procesandoPago;
    private String mensaje_equipoBloqueado;

    /**
     * Created in onCreate after the profile check; almost every method dereferences it, so nothing
     * may run before onCreate has passed that check.
     */
    DeviceHandler deviceHandler;

    /**
     * Built lazily by doCheckMobbbexUserInfo. It is cancelled and set to null on the back path,
     * and openWebsiteMobbexCard does nothing while it is null.
     */
    MobbexHandler mobbexHandler;
    /**
     * One-shot callback armed by openWebsiteMobbexCard when it opens the card pages. onResume runs
     * it once when the user comes back from the browser and clears it, so the account state is
     * checked again.
     */
    MobbexHandler.MobbexInterfaceCC mobbexInterface;
    /**
     * True only when admin/mobbex/medioPago holds the string "1". It makes the dialogs show
     * "payment processing" texts instead of the "complete card" button.
     */
    boolean mobbexMedioPago;
    /**
     * True when admin/mobbex/uid is non-empty. It chooses between opening the card page
     * (openWebsiteMobbexCard) and launching RegisterMobbexActivity.
     */
    boolean hasMobbexRegisterUser;

    /**
     * Once loaded, always holds Devices.zoneMaxCount entries, where index 0 is zone 1. It stays
     * null until the read succeeds, and parseErrorArmadoZones then leaves the placeholders
     * untouched.
     */
    ArrayList<String> zoneNames;

    /**
     * Decides whether "Contratar Premium" appears in the popup menu; checkNodoAdministracion sets
     * it from the device type and the admin status.
     */
    private boolean mShowMenuAbono = false;
    /**
     * Gate that makes checkNodoAdministracion read the database once per cycle. It is closed when
     * a check starts and reopened on a read failure or by credentialsOK, so a later connection
     * retries.
     */
    private boolean mCheckStatus = true;

    /**
     * String resource id of the last arming or disarming command the user sent, or 0 when none is
     * pending. Example: a long press on Total stores ARMAR_TOTAL_SILENCIOSO. If the panel then
     * reports ARMED, updateStatus resets it to 0. If it reports ERROR, showErrorArmado offers
     * ARMAR_TOTAL_FORZADO.
     */
    private int lastComandoArmado = 0;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_control);

        // Lets the layout extend under the status bar; Utils.setBottomPadding on the root view
        // follows so the content gets bottom padding.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        Utils.setBottomPadding(findViewById(R.id.rootView));

        // Read extras: Profile
        ConnectionProfile profile = null;
        // The profile list is a per-app singleton; the same instance is saved later when the
        // profile's payment registration flag changes.
        ConnectionProfileList appList = ConnectionProfileList.getInstance(this);

        // Payment state starts empty and is filled only when checkNodoAdministracion reads the
        // admin node's mobbex subtree.
        alertDialog = null;
        mobbexInterface = null;
        mobbexMedioPago = false;
        hasMobbexRegisterUser = false;

        // A missing, empty or unknown id leaves profile null. The activity then finishes before
        // any view or handler exists, so the rest of the class may assume a valid profile.
        String profileId = getIntent().getStringExtra("profileId");
        if(profileId != null && !profileId.isEmpty())   {
            profile = appList.getProfileByID(profileId);
        }

        if(profile == null)   {
            finish();
            return;
        }

        mCheckStatus = true;

        // Views are bound before deviceHandler is created so they exist for its callbacks.
        // loadControls also leaves every control disabled until a connected update enables them.
        loadControls();
        viewtitle.setText(profile.getProfileName());

        // Handler
        deviceHandler = new DeviceHandler(this, profile, false, this);

        // The camera button is usable only when the profile has a camera index above 0; verCamaras
        // passes that index on.
        changeButtonsState(profile.getCamaraIndex() > 0, camarasButton);

        // Defaults are set synchronously and server values arrive asynchronously.
        // readIndividualNotifications must follow the handler's creation because it reads the
        // profile's device id through it.
        readGlobalConfig();
        readIndividualNotifications();

        // Read once per activity instance, since loadZoneNames skips the read when zoneNames is
        // already set.
        loadZoneNames();

        // Routes the system back gesture through the same teardown as buttonBack, so the handler
        // is always destroyed before finishing.
        OnBackPressedCallback callback = new OnBackPressedCallback(true ) {
            @Override
            public void handleOnBackPressed() {
                onBackButtonPressed();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Shared exit path, also reached through closeWindow from blocking dialogs. It destroys the
     * connection handler, cancels MobbexHandler's listeners and drops it, then finishes.
     */
    private void onBackButtonPressed() {
        deviceHandler.destroy();

        if(mobbexHandler != null)   {
            mobbexHandler.cancelListeners();
            mobbexHandler = null;
        }

        finish();
    }

    @Override
    protected void onStart()    {
        super.onStart();
    }

    @Override
    protected void onResume()   {
        super.onResume();

        // titleLayout is looked up on the first resume only. Painting waits for the first layout
        // pass, when the view has its size. The listener removes itself, so this red paint happens
        // once and later colour changes go through doPaintHeader directly.
        if(titleLayout == null) {
            titleLayout = findViewById(R.id.titleLayout);
            titleLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        titleLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        doPaintHeader(R.color.marshall_red_start, R.color.marshall_red_end);
                    }
                });
        }

        // Runs on every resume, paired with pauseConnection in onPause, so the connection only
        // lives while the screen is in front.
        deviceHandler.checkDeviceInfo();
        deviceHandler.resumeConnection(true);

        // Consumed here so the account recheck happens once, on the first return after the card
        // page was opened.
        if(mobbexInterface != null)  {
            mobbexInterface.onResume();
            mobbexInterface = null;
        }
    }

    @Override
    public void onPause()    {
        // The connection is paused before super.onPause(), which is the reverse order of onResume.
        deviceHandler.pauseConnection();

        super.onPause();
    }

    /**
     * Utils.doPaintHeader receives the previous background and returns the new one, which is kept
     * for the next call.
     */
    void doPaintHeader(int nStart, int nEnd) {
        currentTitleBackground = Utils.doPaintHeader(this, titleLayout, currentTitleBackground, nStart, nEnd);
    }

    /**
     * Builds the menu anew on each tap, so conditional items reflect the current state. The
     * numeric ids only link the add calls to the switch below. Example: a device with no special
     * arming, not registerable and with mShowMenuAbono false shows only "Uso inalámbrico",
     * "Calificar" and "Mesa de Ayuda".
     */
    void showMenuForLinks() {
        // 1. Instantiating the PopupMenu class
        PopupMenu popup = new PopupMenu(this, buttonMenu, Gravity.END);

        // Only panels that report special-arming support get the entry that opens
        // ArmadoEspecialActivity.
        if(deviceHandler.deviceHasArmadoEspecial())
            popup.getMenu().add(Menu.NONE, 3, 0, "Armado Especial");

        // === PARTE COMERCIAL ===
        popup.getMenu().add(Menu.NONE, 6, 0, "Uso inalámbrico");

        // Editing the registration is offered only for registerable devices without a credential
        // error; it opens RegisterActivity with the EDIT extra.
        if(deviceHandler.deviceRegisterable() && !deviceHandler.isErrorCredenciales())
            popup.getMenu().add(Menu.NONE, 1, 0, "Copiar-Editar Registro");

        if(mShowMenuAbono)
            popup.getMenu().add(Menu.NONE, 4, 0, "Contratar Premium");
        // === END PARTE COMERCIAL ===

        popup.getMenu().add(Menu.NONE, 5, 0, "Calificar");
        popup.getMenu().add(Menu.NONE, 2, 0, "Mesa de Ayuda");

        // An id not handled by the switch returns false, so the menu does not treat the click as
        // consumed.
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1:
                    doShowRegister(true);
                    return true;

                case 2:
                    Utils.openWebSite(this, urlMesaAyudaGeneral);
                    return true;

                case 3:
                    doArmadoEspecial();
                    return true;

                case 4:
                    checkAbonoPremium();
                    return true;

                case 5:
                    Utils.doRateApp(this);
                    return true;

                case 6:
                    viewDatosDevices();
                    return true;
            }

            return false;
        });

        popup.show();    //showing popup menu
    }

    /**
     * Passes the profile id under the same "profileId" key this screen reads in onCreate.
     */
    public void showHistorial() {
        Intent intent = new Intent(this, HistorialActivity.class);
        intent.putExtra("profileId", deviceHandler.getProfile().getProfileID());
        startActivity(intent);
    }

    /**
     * Binds every view and its listener, then leaves the controls in the offline look. Must run
     * before anything touches the view fields.
     */
    void loadControls() {
        buttonMenu = findViewById(R.id.buttonMenu);
        buttonMenu.setOnClickListener(view -> showMenuForLinks());

        buttonBack = findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(view -> onBackButtonPressed());

        viewtitle = findViewById(R.id.viewtitle);
        textStatus = findViewById(R.id.textStatus);

        viewHome = findViewById(R.id.viewHome);
        viewBateria = findViewById(R.id.viewBateria);
        viewAC = findViewById(R.id.viewAC);
        viewSirena = findViewById(R.id.viewSirena);

        viewRobo = findViewById(R.id.viewRobo);
        // Emergency icons give haptic feedback and then ask the handler to place the matching
        // call.
        viewRobo.setOnClickListener(view -> {
            Utils.performHapticFeedback(this);
            deviceHandler.llamarAsalto();
        });

        viewMedico = findViewById(R.id.viewMedico);
        viewMedico.setOnClickListener(view -> {
            Utils.performHapticFeedback(this);
            deviceHandler.llamarMedico();
        });

        viewFuego = findViewById(R.id.viewFuego);
        viewFuego.setOnClickListener(view -> {
            Utils.performHapticFeedback(this);
            deviceHandler.llamarBomberos();
        });

        // A tap sends the audible variant and a long press the silent one. Each records
        // lastComandoArmado before sending, so status and error handling later know which variant
        // to force or clear.
        totalButton = findViewById(R.id.totalButton);
        totalButton.setOnClickListener((view) -> {
            lastComandoArmado = R.string.ARMAR_TOTAL_SONORO;
            sendCommand(R.string.ARMAR_TOTAL_SONORO, "", R.raw.actualizando);
        });
        // Returning true consumes the long press, so the click listener does not also send the
        // audible command.
        totalButton.setOnLongClickListener((view) -> {
            lastComandoArmado = R.string.ARMAR_TOTAL_SILENCIOSO;
            sendCommand(R.string.ARMAR_TOTAL_SILENCIOSO, "", R.raw.actualizando);
            return true;
        });

        parcialButton = findViewById(R.id.parcialButton);
        parcialButton.setOnClickListener((view) -> {
            lastComandoArmado = R.string.ARMAR_PARCIAL_SONORO;
            sendCommand(R.string.ARMAR_PARCIAL_SONORO, "", R.raw.actualizando);
        });
        parcialButton.setOnLongClickListener((view) -> {
            lastComandoArmado = R.string.ARMAR_PARCIAL_SILENCIOSO;
            sendCommand(R.string.ARMAR_PARCIAL_SILENCIOSO, "", R.raw.actualizando);
            return true;
        });

        desactivadaButton = findViewById(R.id.desactivadaButton);
        desactivadaButton.setOnClickListener((view) -> {
            lastComandoArmado = R.string.DESARMAR_SONORO;
            sendCommand(R.string.DESARMAR_SONORO, "", R.raw.actualizando);
        });
        desactivadaButton.setOnLongClickListener((view) -> {
            lastComandoArmado = R.string.DESARMAR_SILENCIOSO;
            sendCommand(R.string.DESARMAR_SILENCIOSO, "", R.raw.actualizando);
            return true;
        });

        sosButton = findViewById(R.id.sosButton);
        sosButton.setOnClickListener(v -> sendSOS());

        sirenaButton = findViewById(R.id.sirenaButton);
        // Siren and PGM commands do not touch lastComandoArmado, so they never open the
        // arming-error dialog.
        sirenaButton.setOnClickListener(view -> sendCommand(R.string.ACTIVAR_SIRENA, "", R.raw.disparando_sirena));

        camarasButton = findViewById(R.id.camarasButton);
        camarasButton.setOnClickListener(view -> verCamaras());

        pgm1Button = findViewById(R.id.pgm1Button);
        // The PGM buttons pick on or off from the last reported output state; updateStatus enables
        // them only once that state is ON or OFF.
        pgm1Button.setOnClickListener(view -> togglePGM1());

        historialButton = findViewById(R.id.historialButton);
        historialButton.setOnClickListener(view -> showHistorial());

        pgm2Button = findViewById(R.id.pgm2Button);
        pgm2Button.setOnClickListener(view -> togglePGM2());

        emergencyButton = findViewById(R.id.emergencyButton);
        emergencyButton.setOnClickListener(v -> deviceHandler.llamar911());

        // Leaves historialButton, camarasButton and emergencyButton as they are; the remaining
        // command buttons stay disabled until updateDeviceConnection sees a connection.
        disableAllControls();
    }


    /**
     * Starts a single-value read of the device's zone names only while zoneNames is null. Later
     * database changes are not picked up, and on failure zoneNames stays null.
     */
    void loadZoneNames()    {
        if(zoneNames == null)    {
            DatabaseReference devZones = deviceHandler.getZoneNames();
            devZones.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    loadZoneNames(dataSnapshot);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.d(TAG, "Failed to read value.", databaseError.toException());
                }
            });
        }
    }

    /**
     * Always produces zoneMaxCount entries in zone order, and a missing or empty name falls back
     * to "Z<n>". Example with zoneMaxCount 3 and only z2 set to "Cocina": ["Z1", "Cocina", "Z3"].
     */
    private void loadZoneNames(DataSnapshot dataSnapshot)    {
        zoneNames = new ArrayList<>();

        for(int nZona = 1; nZona <= Devices.zoneMaxCount; nZona++)    {
            if(dataSnapshot.hasChild("/z" + nZona))    {
                String znombre = dataSnapshot.child("/z" + nZona).getValue(String.class);
                if(znombre != null && !znombre.isEmpty())    {
                    zoneNames.add(znombre);
                }   else    {
                    zoneNames.add("Z" + nZona);
                }
            }   else    {
                zoneNames.add("Z" + nZona);
            }
        }
    }


    /**
     * Sends the opposite of the reported output state with its voice prompt; any other reported
     * state sends nothing.
     */
    public void togglePGM1() {
        switch(deviceHandler.getDeviceStatus().pgm1()) {
            case ON:
                sendCommand(R.string.APAGAR_PGM1, "", R.raw.apagando_salida1);
                break;

            case OFF:
                sendCommand(R.string.ENCENDER_PGM1, "", R.raw.encendiendo_salida1);
                break;

            default:
                break;
        }
    }

    /**
     * Same as togglePGM1, for the second output.
     */
    public void togglePGM2() {
        switch(deviceHandler.getDeviceStatus().pgm2()) {
            case ON:
                sendCommand(R.string.APAGAR_PGM2, "", R.raw.apagando_salida2);
                break;

            case OFF:
                sendCommand(R.string.ENCENDER_PGM2, "", R.raw.encendiendo_salida2);
                break;

            default:
                break;
        }
    }

    /**
     * Resolves a command string resource and forwards it; an id of 0 or an empty string returns
     * false without sending.
     */
    public boolean sendCommand(int resCommandId, CharSequence cseqDescripcion, int sndResId)   {
        if(resCommandId > 0) {
            String command = getString(resCommandId);
            if(!command.isEmpty())  {
                return sendCommand(command, cseqDescripcion, sndResId);
            }
        }

        return false;
    }

    /**
     * Like the version above, but with params appended to the command text, for example the zone
     * list of ARMAR_ESPECIAL. The emptiness check fails only when both parts are empty.
     */
    public boolean sendCommand(int resCommandId, String params, CharSequence cseqDescripcion, int sndResId)   {
        if(resCommandId > 0) {
            String command = getString(resCommandId) + params;
            if(!command.isEmpty())  {
                return sendCommand(command, cseqDescripcion, sndResId);
            }
        }

        return false;
    }

    /**
     * Wraps the command as "<command>;<user name>#" using the name from MPreferences. Example:
     * command text C and name N become "C;N#". The voice prompt plays only when sendMqtt accepts
     * the message, and the return value is sendMqtt's result.
     */
    public boolean sendCommand(String command, CharSequence cseqDescripcion, int sndResId)   {
        String myCommand = String.format("%1s;%2s#", command, MPreferences.getInstance(this).getNombre());

        if(deviceHandler.sendMqtt(myCommand, cseqDescripcion))  {
            if(sndResId > 0)    {
                playSound(sndResId);
            }
            return true;
        }

        return false;
    }

    /**
     * Voice prompts play only while the speech option is on in MPreferences.
     */
    private void playSound(int sndResId)    {
        if(MPreferences.getInstance(this).isSpeechApp()) {
            Utils.playSound(this, sndResId);
        }
    }

    /**
     * With network state and coarse location granted, the alert is sent at once. Otherwise the
     * prompt is shown, and onRequestPermissionsResult calls back here once permission exists. If
     * the user denies it, nothing is sent and the next tap asks again.
     */
    private void sendSOS()  {
        // Si hay permisos, que envíe los mensajes, si no, que se lo pida al usuario
        if (hasPermissions(this, PERMISSIONS_LOCATION_SOS)) {
            deviceHandler.sendWhatsAppAlert();
        } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, PERMISSIONS_LOCATION, REQUEST_LOCATION_ID_PERMISSIONS);
        }
    }

    /**
     * All-or-nothing: the first permission not granted returns false. A null context, a null array
     * or an empty array returns true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Re-checks the actual grant state instead of reading grantResults, so granting only
        // approximate location is enough to send the SOS.
        if (requestCode == REQUEST_LOCATION_ID_PERMISSIONS)  {
            if (hasPermissions(this, PERMISSIONS_LOCATION_SOS)) {
                sendSOS();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Opens the camera viewer for the profile's camera index; the button is enabled only when that
     * index is above 0.
     */
    private void verCamaras() {
        Utils.abrirCamaras(this, deviceHandler.getProfile().getCamaraIndex());
    }

    // For old versions of Android
    public int getColorResource(int nColorId)   {
        return ContextCompat.getColor(this, nColorId);
    }

    /**
     * The vararg overloads take the boolean first and the single-view overloads take it last; that
     * order is what tells them apart. Views are tinted red-light when enabled and light gray
     * otherwise.
     */
    void changeImageState(boolean bEnabled, ImageView... views) {
        for(ImageView view : views) {
            changeImageState(view, bEnabled);
        }
    }

    void changeImageState(ImageView view, boolean bEnabled) {
        if(bEnabled)
            view.setColorFilter(getColorResource(R.color.marshall_red_light), android.graphics.PorterDuff.Mode.SRC_IN);
        else
            view.setColorFilter(getColorResource(R.color.color_light_gray), android.graphics.PorterDuff.Mode.SRC_IN);
    }

    /**
     * The cast sends ImageButtons to the ImageView overload, so buttons passed here get light gray
     * when disabled, not the black of the ImageButton overload.
     */
    void changeImageState(boolean bEnabled, ImageButton... buttons) {
        for(ImageButton button : buttons) {
            changeImageState((ImageView)button, bEnabled);
        }
    }

    /**
     * Chosen when an ImageButton is passed directly, as with viewRobo, viewMedico and viewFuego in
     * updateStatus, so those icons turn black when their flag is off.
     */
    void changeImageState(ImageButton view, boolean bEnabled) {
        if(bEnabled)
            view.setColorFilter(getColorResource(R.color.marshall_red_light), android.graphics.PorterDuff.Mode.SRC_IN);
        else
            view.setColorFilter(getColorResource(android.R.color.black), android.graphics.PorterDuff.Mode.SRC_IN);
    }

    void changeButtonsState(boolean bEnabled, ImageButton... buttons) {
        for(ImageButton button : buttons) {
            changeButtonState(button, bEnabled);
        }
    }

    /**
     * Disables the click and greys the icon when disabled; clearing the filter restores the
     * drawable's own colours.
     */
    void changeButtonState(ImageButton button, boolean bEnabled) {
        button.setEnabled(bEnabled);
        if(bEnabled)    {
            button.clearColorFilter();
        }   else    {
            button.setColorFilter(getColorResource(R.color.color_light_gray), android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * When connected: blue header, arming, SOS, history, partial and siren buttons enabled, and
     * the admin check started (gated by mCheckStatus). When disconnected: everything disabled and
     * the user asked whether to force online. The PGM buttons are enabled only by the PGM cases of
     * updateStatus.
     */
    @Override
    public void updateDeviceConnection() {
        if(deviceHandler.isConnected()) {
            doPaintHeader(R.color.marshall_blue_start, R.color.marshall_blue_end);

            changeButtonsState(true, totalButton, desactivadaButton, sosButton, historialButton);

            changeButtonsState(true, parcialButton, sirenaButton);

            checkNodoAdministracion(true);
        }   else    {
            disableAllControls();

            // Each disconnect report dismisses whatever alertDialog is open, including an arming
            // error dialog, and replaces it with the bad-internet prompt.
            doForceForceOnline();
        }

        updateDevice();
    }

    @Override
    public void updateDevice()  {
        deviceHandler.isConnected();
    }

    /**
     * These helpers group the audible, silent and forced variants. updateStatus uses them to clear
     * lastComandoArmado only when the reported state matches the command, and showErrorArmado uses
     * them to pick the forced variant.
     */
    private boolean isLastComandoArmadoTotal()  {
        return lastComandoArmado == R.string.ARMAR_TOTAL_SONORO ||
                lastComandoArmado == R.string.ARMAR_TOTAL_SILENCIOSO ||
                lastComandoArmado == R.string.ARMAR_TOTAL_FORZADO;
    }

    private boolean isLastComandoArmadoParcial()  {
        return lastComandoArmado == R.string.ARMAR_PARCIAL_SONORO ||
                lastComandoArmado == R.string.ARMAR_PARCIAL_SILENCIOSO ||
                lastComandoArmado == R.string.ARMAR_PARCIAL_FORZADO;
    }

    private boolean isLastComandoDesarmado()  {
        return lastComandoArmado == R.string.DESARMAR_SONORO ||
                lastComandoArmado == R.string.DESARMAR_SILENCIOSO ||
                lastComandoArmado == R.string.DESARMAR_FORZADO;
    }

    private boolean isLastComandoArmadoEspecial()  {
        return lastComandoArmado == R.string.ARMAR_ESPECIAL;
    }

    /**
     * Called once per changed field. hasChanged gates sounds and blinking, so refreshing unchanged
     * values stays silent. While disconnected, any field only greys the status icons and resets
     * the PGM icons.
     */
    @Override
    public void updateStatus(final Devices.DeviceStatusField field, final boolean hasChanged) {
        if(deviceHandler.isConnected()) {
            int sound = 0;
            switch (field) {
                case STATUS:
                    // Each arming state sets the icon, background, caption and sound.
                    // lastComandoArmado is cleared only when the state matches the sent command.
                    // Example: the user taps Total and the panel reports PARTIAL_ARMED; the
                    // pending total command stays, so a later ERROR still offers the forced total.
                    switch(deviceHandler.getDeviceStatus().armado()) {
                        case ARMED:
                            viewHome.setImageResource(R.drawable.ic_activado_total);
                            viewHome.setBackgroundResource(R.drawable.round_holder_view_activado_total);
                            textStatus.setText(STATUS_ACTIVADA_TOTAL);
                            sound = R.raw.spk2;

                            if(isLastComandoArmadoTotal())
                                lastComandoArmado = 0;
                            break;

                        case SPECIAL_ARMED:
                            viewHome.setImageResource(R.drawable.ic_activado_especial);
                            viewHome.setBackgroundResource(R.drawable.round_holder_view_activado_especial);
                            textStatus.setText(STATUS_ACTIVADA_ESPECIAL);
                            sound = R.raw.spk7;

                            if(isLastComandoArmadoEspecial()) {
                                lastComandoArmado = 0;
                                // The saved zones are dropped once special arming succeeds, so a
                                // later retry cannot resend them.
                                lastArmadoEspecialParameters = "";
                            }
                            break;

                        case PARTIAL_ARMED:
                            viewHome.setImageResource(R.drawable.ic_activado_parcial);
                            viewHome.setBackgroundResource(R.drawable.round_holder_view_activado_parcial);
                            textStatus.setText(STATUS_ACTIVADA_PARCIAL);
                            sound = R.raw.spk3;

                            if(isLastComandoArmadoParcial())
                                lastComandoArmado = 0;
                            break;

                        case DISARMED:
                            viewHome.setImageResource(R.drawable.ic_desactivado);
                            viewHome.setBackgroundResource(R.drawable.round_holder_view_desactivado);
                            textStatus.setText(STATUS_DESACTIVADA);
                            sound = R.raw.spk4;

                            if(isLastComandoDesarmado())
                                lastComandoArmado = 0;
                            break;

                        // lastComandoArmado is deliberately kept here, because showErrorArmado
                        // needs it to decide whether to show a dialog and which forced command to
                        // offer.
                        case ERROR: // Error de armado
                            viewHome.setImageResource(R.drawable.ic_home);
                            viewHome.setBackgroundResource(R.drawable.round_holder_view_desactivado);
                            textStatus.setText(STATUS_DESACTIVADA);
                            sound = R.raw.error;

                            showErrorArmado();
                            break;

                        case NONE:
                            viewHome.setImageResource(R.drawable.ic_home);
                            viewHome.setBackgroundResource(R.drawable.round_holder_view_desactivado);
                            textStatus.setText(STATUS_OFFLINE);
                            sound = R.raw.actualizando;
                            break;

                        default:
                            break;
                    }

                    // The default case leaves sound at 0, so unknown states stay silent even when
                    // changed.
                    if(hasChanged && sound != 0)
                        playSound(sound);
                    break;

                // Green for NORMAL, yellow for LOW, red for CRITICAL; any other value leaves the
                // previous tint.
                case BATTERY:
                    switch(deviceHandler.getDeviceStatus().getAlm12v()) {
                        case NORMAL:
                            viewBateria.setColorFilter(getColorResource(R.color.marshall_green_light), android.graphics.PorterDuff.Mode.SRC_IN);
                            break;

                        case LOW:
                            viewBateria.setColorFilter(getColorResource(R.color.yellow), android.graphics.PorterDuff.Mode.SRC_IN);
                            break;

                        case CRITICAL:
                            viewBateria.setColorFilter(getColorResource(R.color.marshall_red_light), android.graphics.PorterDuff.Mode.SRC_IN);
                            break;
                    }
                    break;

                // isAlm220v true means the mains alarm is on, shown red; otherwise green.
                case AC:
                    if(deviceHandler.getDeviceStatus().isAlm220v()) {
                        viewAC.setColorFilter(getColorResource(R.color.marshall_red_light), android.graphics.PorterDuff.Mode.SRC_IN);
                    } else {
                        viewAC.setColorFilter(getColorResource(R.color.marshall_green_light), android.graphics.PorterDuff.Mode.SRC_IN);
                    }
                    break;

                case SIREN:
                    changeImageState(viewSirena, deviceHandler.getDeviceStatus().isSirena());
                    break;

                // The tint follows the flag; a blink of 5 cycles starts only on a reported change
                // to active.
                case ROBBERY:
                    changeImageState(viewRobo, deviceHandler.getDeviceStatus().isAsalto());
                    if (hasChanged && deviceHandler.getDeviceStatus().isAsalto()) {
                        blinkImageStart(viewRobo, 5);
                    }
                    break;

                case MEDIC:
                    changeImageState(viewMedico, deviceHandler.getDeviceStatus().isMedico());
                    if (hasChanged && deviceHandler.getDeviceStatus().isMedico()) {
                        blinkImageStart(viewMedico, 5);
                    }
                    break;

                case FIRE:
                    changeImageState(viewFuego, deviceHandler.getDeviceStatus().isIncendio());
                    if (hasChanged && deviceHandler.getDeviceStatus().isIncendio()) {
                        blinkImageStart(viewFuego, 5);
                    }
                    break;

                // ON or OFF sets the icon and enables the button. Any other state disables it,
                // which also keeps togglePGM1 from being reached.
                case PGM1:
                    switch(deviceHandler.getDeviceStatus().pgm1())    {
                        case ON:
                            pgm1Button.setImageResource(R.drawable.ic_pgm_on);
                            changeButtonState(pgm1Button, true);
                            break;

                        case OFF:
                            pgm1Button.setImageResource(R.drawable.ic_pgm_off);
                            changeButtonState(pgm1Button, true);
                            break;

                        default:
                            changeButtonState(pgm1Button, false);
                            break;
                    }
                    break;

                case PGM2:
                    switch(deviceHandler.getDeviceStatus().pgm2())    {
                        case ON:
                            pgm2Button.setImageResource(R.drawable.ic_pgm_on);
                            changeButtonState(pgm2Button, true);
                            break;

                        case OFF:
                            pgm2Button.setImageResource(R.drawable.ic_pgm_off);
                            changeButtonState(pgm2Button, true);
                            break;

                        default:
                            changeButtonState(pgm2Button, false);
                            break;
                    }
                    break;
            }
        } else {
            disableAllStatus();
            pgm1Button.setImageResource(R.drawable.ic_pgm_off);

            pgm2Button.setImageResource(R.drawable.ic_pgm_off);
        }
    }

    /**
     * Replaces "$Z<n>" placeholders with zone names, from the highest zone down, so "$Z1" cannot
     * eat the prefix of "$Z12". Example: "$Z12 $Z1" gets zone 12's name first, then zone 1's. If
     * zoneNames is null, the text is returned unchanged.
     */
    String parseErrorArmadoZones(String errorZones)    {
        String zones = errorZones;
        if(zoneNames != null)   {
            for(int nIndex = zoneNames.size() - 1; nIndex >= 0; nIndex--)    {
                zones = zones.replace(MessageFormat.format("$Z{0}", nIndex + 1), zoneNames.get(nIndex));
            }
        }

        return zones;
    }

    /**
     * Shown only when the panel lists error zones and a user command is pending; it replaces any
     * open alertDialog. Special arming offers a retry with the saved zones. Other commands offer
     * the forced variant; "NO" or cancelling sends DESARMAR_SONORO and leaves lastComandoArmado as
     * it was.
     */
    void showErrorArmado() {
        if(deviceHandler.getDeviceStatus().hasErrorZones() && lastComandoArmado != 0) {
            if(alertDialog != null)
                alertDialog.dismiss();
            alertDialog = Utils.getDialogBuilder(this);

            String zonas = parseErrorArmadoZones(deviceHandler.getDeviceStatus().getErrorZones());

            if(isLastComandoArmadoEspecial()) {
                alertDialog.setMessage(String.format("Se ha detectado un problema en las siguientes zonas:\n\n%1s", zonas))
                        .setPositiveButton("Reintentar", (di, which) -> {
                            Utils.performHapticFeedback(this);
                            // The retry sets lastComandoArmado again, so a further failure reopens
                            // this same dialog.
                            lastComandoArmado = R.string.ARMAR_ESPECIAL;

                            sendCommand(lastComandoArmado, lastArmadoEspecialParameters, "", R.raw.actualizando);
                        })
                        .setNegativeButton("Cancelar", (di, which) -> Utils.performHapticFeedback(this));
            }   else    {
                alertDialog.setMessage(String.format("Se ha detectado un problema en las siguientes zonas:\n\n%1s\n\n¿Desea armar en modo forzado?", zonas))
                        .setPositiveButton("SI", (di, i) -> {
                            Utils.performHapticFeedback(this);
                            // A pending command outside the three groups sends nothing here, but
                            // is still cleared below.
                            if(isLastComandoArmadoTotal())
                                sendCommand(R.string.ARMAR_TOTAL_FORZADO, "", R.raw.actualizando);
                            else if(isLastComandoArmadoParcial())
                                sendCommand(R.string.ARMAR_PARCIAL_FORZADO, "", R.raw.actualizando);
                            else if(isLastComandoDesarmado())
                                sendCommand(R.string.DESARMAR_FORZADO, "", R.raw.actualizando);

                            lastComandoArmado = 0;
                        })
                        .setNegativeButton("NO", (di, i) -> {
                            Utils.performHapticFeedback(this);
                            sendCommand(R.string.DESARMAR_SONORO, "", R.raw.actualizando);
                        })
                        .setOnCancelListener((di) -> {
                            Utils.performHapticFeedback(this);
                            sendCommand(R.string.DESARMAR_SONORO, "", R.raw.actualizando);
                        });
            }

            alertDialog.show();
        }
    }

    /**
     * Asks whether to force the device online and calls deviceHandler.doForceOnline on "yes". Any
     * open alertDialog is dismissed first, so only one such dialog is tracked at a time.
     */
    private void doForceForceOnline()    {
        if(alertDialog != null)
            alertDialog.dismiss();
        alertDialog = Utils.getDialogBuilder(this);

        alertDialog.setMessage(getString(R.string.msg_bad_internet))
                .setPositiveButton(R.string.si, (di, which) -> {
                    Utils.performHapticFeedback(this);
                    deviceHandler.doForceOnline();
                })
                .setNegativeButton(R.string.no, (di, which) -> Utils.performHapticFeedback(this));

        alertDialog.show();
    }

    void blinkImageStart(View image, final int nVeces) {
        Utils.blinkImageStart(image, nVeces);
    }

    /**
     * Offline look: red header, home icon, offline caption, grey status icons, and the arming,
     * SOS, siren and PGM buttons disabled with the PGM icons turned off. viewHome's background is
     * not reset.
     */
    private void disableAllControls()   {
        doPaintHeader(R.color.marshall_red_start, R.color.marshall_red_end);

        viewHome.setImageResource(R.drawable.ic_home);
        textStatus.setText(STATUS_OFFLINE);
        disableAllStatus();

        changeButtonsState(false, totalButton, parcialButton, desactivadaButton, sosButton, sirenaButton, pgm1Button,pgm2Button);
        pgm1Button.setImageResource(R.drawable.ic_pgm_off);
        pgm2Button.setImageResource(R.drawable.ic_pgm_off);
    }

    /**
     * Only the battery, AC and siren indicators are greyed; the robbery, medical and fire icons
     * keep their tint.
     */
    private void disableAllStatus()    {
        changeImageState(false, viewBateria, viewAC, viewSirena);
    }

    @Override
    public void onResponseReceived(String responseData, String responseTime, Devices.CommandResult commandResult)    {

    }

    /**
     * Handler errors are shown as a plain alert with the given title and message.
     */
    @Override
    public void error(String title, String message) {
        Utils.alert(this, title, message);
    }

    /**
     * Reopens the gate and reruns the admin check, so a device whose credentials become valid
     * after connecting still gets its registration state checked.
     */
    @Override
    public void credentialsOK() {
        mCheckStatus = true;
        checkNodoAdministracion(true);
    }

    // bOneDayLessIfNetIsOK: si hay conexión se descuenta un uso de los disponibles
    private void checkNodoAdministracion(boolean bOneDayLessIfNetIsOK)  {
        // Skipped while the gate is closed, for devices that cannot be registered, or while
        // credentials are wrong. The gate is closed before the asynchronous read, so repeated
        // connection callbacks do not start parallel checks.
        if(!mCheckStatus || !deviceHandler.deviceRegisterable() || deviceHandler.isErrorCredenciales())
            return;

        mCheckStatus = false;

        // The first read gets the communication mode. NO_NET stops there without reading the admin
        // node, and mShowMenuAbono for MIP devices is set before that check.
        DatabaseReference devNetwork = deviceHandler.getConfigNetwork();
        devNetwork.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                DeviceNetworkStatus devNetConf = new DeviceNetworkStatus(dataSnapshot);
                Devices.CommMode commMode = devNetConf.getCommMode();

                mShowMenuAbono = deviceHandler.getDeviceType() == Devices.DeviceType.MIP;

                if(commMode == Devices.CommMode.NO_NET) {
                    mCheckStatus = false;
                    return;
                }

                DatabaseReference admin = deviceHandler.getAdmin();
                // Read from the database
                admin.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Kept closed after a successful read, so the check runs again only after
                        // credentialsOK or a failed read.
                        mCheckStatus = false;

                        String status = null;
                        if(dataSnapshot.hasChild("estado"))
                            status = dataSnapshot.child("/estado").getValue(String.class);

                        // Reads the uid and the payment flag. With a registered user and a status
                        // that is missing, CHIP_MX_PDTE, CHIP_MX_IMP or CHIP_MX_FALLA, the
                        // MobbexHandler account check starts alongside the dialogs below.
                        if(dataSnapshot.hasChild("mobbex"))   {
                            DataSnapshot mobbex = dataSnapshot.child("mobbex");
                            String mobbexUid = null;
                            if(mobbex.hasChild("uid"))
                                mobbexUid = mobbex.child("/uid").getValue(String.class);

                            if(mobbex.hasChild("medioPago")) {
                                String sMedioPago = mobbex.child("/medioPago").getValue(String.class);
                                mobbexMedioPago = (sMedioPago != null && sMedioPago.equals("1"));
                            }

                            hasMobbexRegisterUser = (mobbexUid != null && !mobbexUid.isEmpty());
                            if(hasMobbexRegisterUser)   {
                                // Verifica el estado de la cuenta
                                if(status == null || status.equals("CHIP_MX_PDTE") || status.equals("CHIP_MX_IMP") || status.equals("CHIP_MX_FALLA"))
                                    doCheckMobbbexUserInfo();
                            }
                        }

                        // Actualiza el estado en el perfil de la app
                        if(deviceHandler.getProfile().hasMobbexRegistration() != hasMobbexRegisterUser)   {
                            deviceHandler.getProfile().setHasMobbexRegistration(hasMobbexRegisterUser);
                            ConnectionProfileList.getInstance(DeviceControlActivity.this).save();
                        }

                        // No status means first use: the admin node is filled with defaults and 30
                        // uses are shown without counting one down.
                        if(status == null) {
                            doInitializeNodeAdmin(admin);

                            doShowAlertUsesLeft("SIN_REGISTRAR", Integer.parseInt("30"), 0, commMode);
                            return;
                        }

                        switch (status) {
                            // A missing cuenta counts as 30. Example: cuenta "5", a mode other
                            // than WIFI_ONLY and bOneDayLessIfNetIsOK true write "4" and show "4
                            // usos". With cuenta "1" the write is "0", a log entry is added, and
                            // the blocking dialog closes the screen. WIFI_ONLY never counts down
                            // and shows the register text without a count.
                            case "SIN_REGISTRAR": {
                                DataSnapshot dsCuenta = dataSnapshot.child("/cuenta");
                                String sCuenta = dsCuenta.getValue(String.class);
                                if(sCuenta == null)
                                    sCuenta = "30";
                                int nUsos = Integer.parseInt(sCuenta);

                                if (nUsos > 0 && commMode != Devices.CommMode.WIFI_ONLY) {
                                    if (bOneDayLessIfNetIsOK) {
                                        nUsos--;
                                        sCuenta = String.valueOf(nUsos);
                                    }
                                    admin.child("cuenta").setValue(sCuenta);
                                }

                                if (nUsos == 0 && commMode != Devices.CommMode.WIFI_ONLY) {
                                    doAddLog(admin, "Usuario agotó usos libres");
                                    doShowAlertByState(status, true);
                                } else {
                                    doShowAlertUsesLeft(status, nUsos, 0, commMode);
                                }
                                break;
                            }

                            // The unpaid state blocks the screen unless the device is WIFI_ONLY,
                            // in which case nothing is shown.
                            case "CHIP_MX_IMP":
                                if (commMode != Devices.CommMode.WIFI_ONLY)
                                    doShowAlertByState(status, true);
                                break;

                            // Trial by date when the mode is not WIFI_ONLY. With no fecha stored,
                            // cuenta is zeroed and fecha set to three days from today as
                            // yyyy-MM-dd, and the days left are then computed from that date.
                            case "REGISTRADO":
                            case "CHIP_MX_PDTE": {
                                if (commMode != Devices.CommMode.WIFI_ONLY) {
                                    DataSnapshot dsFecha = dataSnapshot.child("/fecha");
                                    String firebase_fecha = dsFecha.getValue(String.class);

                                    boolean pruebaVencida = false;
                                    if (dataSnapshot.hasChild("pruebaVencida")) {
                                        DataSnapshot ps = dataSnapshot.child("/pruebaVencida");
                                        String sPruebaVencida = ps.getValue(String.class);
                                        pruebaVencida = (sPruebaVencida != null && sPruebaVencida.equals("1"));
                                    }

                                    if (firebase_fecha == null) {
                                        admin.child("cuenta").setValue("0");

                                        // La fecha se configura
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.add(Calendar.DATE, 3);

                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                        firebase_fecha = sdf.format(calendar.getTime());
                                        admin.child("fecha").setValue(firebase_fecha);
                                    }

                                    calculateAndShowDaysLeft(status, firebase_fecha, pruebaVencida, commMode, admin);
                                } else  {
                                    if(status.equals("REGISTRADO") && deviceHandler.getDeviceType() == Devices.DeviceType.MIP) {
                                        String sCuentaPremium = dataSnapshot.child("/cuentaAbono").getValue(String.class);
                                        int nUsos = Integer.parseInt(sCuentaPremium != null ? sCuentaPremium : "10");

                                        if (nUsos > 0) {
                                            nUsos--;
                                            sCuentaPremium = String.valueOf(nUsos);
                                            admin.child("cuentaAbono").setValue(sCuentaPremium);
                                        } else  {
                                            Utils.checkReviewApp(DeviceControlActivity.this);
                                        }
                                    } else if(status.equals("CHIP_MX_PDTE") && deviceHandler.getDeviceType() == Devices.DeviceType.MIP) {
                                        checkAbonoPremium();
                                    } else  {
                                        Utils.checkReviewApp(DeviceControlActivity.this);
                                    }
                                }
                                break;
                            }

                            // Blocked and failed states show their blocking dialog whatever the
                            // communication mode.
                            case "CHIP_MX_BLOQ":
                            case "CHIP_MX_FALLA":
                                doShowAlertByState(status, true);
                                break;

                            default:
                                // Any other status, such as CHIP_MX_OK, shows no dialog; MIP
                                // devices keep the premium menu entry unless the status is
                                // CHIP_MX_OK.
                                mShowMenuAbono = (deviceHandler.getDeviceType() == Devices.DeviceType.MIP && !status.equals("CHIP_MX_OK"));
                                Utils.checkReviewApp(DeviceControlActivity.this);
                                break;
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // Failed to read value
                        mCheckStatus = true;
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On a failed read the gate reopens, so the next connection or credentials
                // callback retries.
                Log.d(TAG, "Failed to read value.", databaseError.toException());

                mCheckStatus = true;
            }
        });
    }

    /**
     * Fills messages and URLs from resources and Utils first, then overrides them with any keys
     * present under globalConfig/mensajes and globalConfig/urls when the one-time read arrives.
     */
    private void readGlobalConfig()    {
        DatabaseReference refGlobalConfig = FirebaseDatabase.getInstance().getReference("globalConfig");

        mensaje_MX_IMP = getString(R.string.msg_abono_unpaid);
        mensaje_MX_FALLA = getString(R.string.msg_alarm_falla);
        mensaje_ContratarAbono = getString(R.string.msg_contratar_premium);
        mensaje_procesandoPago = getString(R.string.msg_abono_time_left_pago_procesando_fixed);
        mensaje_equipoBloqueado = getString(R.string.msg_equipo_bloqueado);

        urlMesaAyudaGeneral = Utils.getWebSiteMesaAyudaGeneral();
        urlMesaAyudaAdmin = Utils.getWebSiteMesaAyudaAdmin();
        urlMesaAyudaTecnico = Utils.getWebSiteMesaAyudaTecnico();

        // Agrego listener por única vez
        refGlobalConfig.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.hasChild("mensajes"))    {
                    DataSnapshot messages = dataSnapshot.child("mensajes");

                    if(messages.hasChild("CHIP_MX_IMP"))
                        mensaje_MX_IMP = messages.child("CHIP_MX_IMP").getValue(String.class);
                    if(messages.hasChild("CHIP_MX_FALLA"))
                        mensaje_MX_FALLA = messages.child("CHIP_MX_FALLA").getValue(String.class);
                    if(messages.hasChild("contratar_abono"))
                        mensaje_ContratarAbono = messages.child("contratar_abono").getValue(String.class);
                    if(messages.hasChild("procesando_pago"))
                        mensaje_procesandoPago  = messages.child("procesando_pago").getValue(String.class);
                    if(messages.hasChild("equipo_bloqueado"))
                        mensaje_equipoBloqueado = messages.child("equipo_bloqueado").getValue(String.class);
                }

                if(dataSnapshot.hasChild("urls"))    {
                    DataSnapshot urls = dataSnapshot.child("urls");

                    if(urls.hasChild("mesa_ayuda_general"))
                        urlMesaAyudaGeneral = urls.child("mesa_ayuda_general").getValue(String.class);

                    if(urls.hasChild("mesa_ayuda_admin"))
                        urlMesaAyudaAdmin = urls.child("mesa_ayuda_admin").getValue(String.class);

                    if(urls.hasChild("mesa_ayuda_tecnico"))
                        urlMesaAyudaTecnico = urls.child("mesa_ayuda_tecnico").getValue(String.class);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "Failed to read value.", databaseError.toException());
            }
        });
    }

    /**
     * Reads "<deviceId>/notificaciones" once and shows its "mensaje" in a dismissible dialog when
     * non-empty.
     */
    private void readIndividualNotifications() {
        if(deviceHandler == null)
            return;

        DatabaseReference refNotifications = FirebaseDatabase.getInstance().getReference(deviceHandler.getProfile().getDeviceID() + "/notificaciones");

        // Agrego listener por única vez
        refNotifications.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.hasChild("mensaje"))    {
                    String sMessage = dataSnapshot.child("mensaje").getValue(String.class);
                    if(sMessage != null && !sMessage.isEmpty())
                    showMessage(sMessage);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "Failed to read value.", databaseError.toException());
            }
        });
    }

    /**
     * Uses its own builder instead of alertDialog, so later arming or connection dialogs do not
     * dismiss it.
     */
    private void showMessage(String sMessage)  {
        MarshallDialog builder = Utils.getDialogBuilder(this);
        builder.setMessage(sMessage)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, null);
        builder.show();
    }

    /**
     * Works in two passes. The first call only creates MobbexHandler and returns; each time it
     * reports data loaded, the method runs again past creation. With a subscription available, a
     * registered user and no stored payment method, it fetches the customer data, stores the
     * payment info, and calls checkMedioPagoCustomer whether either step succeeds or fails.
     */
    private void doCheckMobbbexUserInfo()   {
        if(mobbexHandler == null)   {
            mobbexHandler = new MobbexHandler(deviceHandler.getProfile().getDeviceID(), new MobbexHandler.MobbexLoadInterface() {
                @Override
                public void onGlobalDataLoaded() {
                    CheckData();
                }

                @Override
                public void onDataLoaded() {
                    CheckData();
                }

                private void CheckData() {
                    // Vuelvo a ejecutar el check
                    doCheckMobbbexUserInfo();
                }
            });
            return;
        }

        if(mobbexHandler.hasMobbexSuscriptionAvailable() &&
                mobbexHandler.hasMobbexRegisterUser() &&
                !mobbexHandler.hasMobbexMedioPago()) {

            mobbexHandler.getCustomerData(this, (mobbexSubscriber) -> {
                mobbexHandler.setMobbexCustomerPaymentInfoFirebase(mobbexSubscriber, (result) -> checkMedioPagoCustomer(), (error) -> checkMedioPagoCustomer());
            }, (error) -> checkMedioPagoCustomer());
        }
    }

    /**
     * If the payment method is still missing, the customer state is changed with false, which the
     * log calls a suspended account. Every outcome closes the progress dialog, if one is shown.
     */
    private void checkMedioPagoCustomer() {
        if(!mobbexHandler.hasMobbexMedioPago()) {
            mobbexHandler.changeCustomerState(this, false, (result) -> {
                Log.d("ChipSelectionActivity", "Cuenta suspendida");
                hideProgress();
            }, (error) -> {
                Log.d("ChipSelectionActivity", "ERROR: Cuenta no suspendida");
                hideProgress();
            });
        }   else    {
            hideProgress();
        }
    }

    /**
     * push() adds a new child key under admin/log for each entry, so entries accumulate instead of
     * overwriting. Each entry is the message, a newline and a local timestamp formatted for es-AR.
     */
    private void doAddLog(DatabaseReference admin, String sMessage) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("d-M-yyyy, h:mm:ss a", new Locale("es", "AR"));
        String sFechaLocal = sdf.format(calendar.getTime());

        DatabaseReference myLog = admin.child("log");
        myLog.push().setValue(String.format("%1s\n%2s", sMessage, sFechaLocal));
    }

    /**
     * First-use defaults: status SIN_REGISTRAR, 30 free uses (matching the fallback used when
     * cuenta is missing), empty personal fields, and abonoLevel from the device type. Each field
     * is a separate write, followed by a log entry.
     */
    private void doInitializeNodeAdmin(DatabaseReference admin) {
        admin.child("devId").setValue(deviceHandler.getProfile().getDeviceID());
        admin.child("estado").setValue("SIN_REGISTRAR");
        admin.child("cuenta").setValue("30");

        admin.child("fecha").setValue("");
        admin.child("fechaGarantiaInicio").setValue("");
        admin.child("pruebaVencida").setValue("0");
        admin.child("nombre").setValue("");
        admin.child("dni").setValue("");

        admin.child("mail").setValue("");
        admin.child("celular").setValue("");
        admin.child("tipo").setValue("");

        admin.child("abonoLevel").setValue(deviceHandler.getDeviceTypeNamed());
        doAddLog(admin, "Primer uso del equipo");
    }

    /**
     * With no days left, pruebaVencida is set and logged only the first time, then the blocking
     * dialog is shown. Any positive count from Utils.countDaysLeft shows the days-left dialog
     * instead. The logged 3 matches the three days added when fecha is first set.
     */
    void calculateAndShowDaysLeft(String status, String date, Boolean pruebaVencida, Devices.CommMode commMode, DatabaseReference admin) {
        int nDias = Utils.countDaysLeft(date);
        if(nDias <= 0) {
            if(!pruebaVencida) {
                admin.child("pruebaVencida").setValue("1");
                doAddLog(admin, String.format("Usuario agotó los %1s días de prueba gratis", 3));
            }
            doShowAlertByState(status, true);
        }   else    {
            doShowAlertUsesLeft(status, 0, nDias, commMode);
        }
    }

    /**
     * The count text uses uses when nUsos is above 0 and days otherwise. Example: nUsos 1 gives "1
     * uso"; nUsos 0 with nDias 5 gives "5 días". The message format, the buttons and whether the
     * panel model name is put first are chosen by status and communication mode.
     */
    void doShowAlertUsesLeft(String firebase_status, int nUsos, int nDias, Devices.CommMode commMode) {
        MarshallDialog builder = Utils.getDialogBuilder(this);

        ArrayList<Object> arr = new ArrayList<>();
        arr.add((nUsos > 0 ? (nUsos == 1 ? "1 uso" : nUsos + " usos") : (nDias == 1 ? "1 día" : nDias + " días")));

        String messageFmt;
        if(firebase_status.equals("SIN_REGISTRAR")) {
            if(commMode == Devices.CommMode.WIFI_ONLY)    {
                messageFmt = getString(R.string.msg_register_named);
                // WIFI_ONLY drops the count, so the register text is formatted with the model name
                // alone.
                arr.clear();
            } else  {
                messageFmt = getString(R.string.msg_register_time_left_named);
            }
            arr.add(0, deviceHandler.getProfile().getPanelModelName());

            builder.setPositiveButton(R.string.registrar, (di, which) -> {
                Utils.performHapticFeedback(this);
                doShowRegister(false);
            }).setNeutralButton(R.string.ahora_no, (di, which) -> Utils.performHapticFeedback(this));
        }   else if(firebase_status.equals("CHIP_MX_PDTE")) {
            if(mobbexMedioPago) {
                // The server text from procesando_pago is joined with a resource suffix that
                // receives the count; no model name is added for CHIP_MX_PDTE.
                messageFmt = mensaje_procesandoPago + " " + getString(R.string.msg_abono_time_left_pago_procesando_time);
            }   else {
                messageFmt = getString(R.string.msg_abono_time_left_pago_pendiente);

                builder.setPositiveButton(R.string.completar_tarjeta, (di, which) -> {
                    Utils.performHapticFeedback(this);
                    if(hasMobbexRegisterUser)
                        openWebsiteMobbexCard();
                    else
                        doShowRegisterMobbex();
                });
            }

            builder.setNeutralButton(R.string.continuar, (di, which) -> Utils.performHapticFeedback(this));
        }   else {
            messageFmt = getString(R.string.msg_abono_time_left_named);
            arr.add(0, deviceHandler.getProfile().getPanelModelName());

            builder.setPositiveButton(R.string.contratar, (di, which) -> {
                Utils.performHapticFeedback(this);
                doShowChipSelection();
            });

            builder.setNeutralButton(R.string.ahora_no, (di, which) -> Utils.performHapticFeedback(this));
        }

        // The list is passed as varargs in order, so each format resource's placeholders must
        // match: model name then count, model name alone, or count alone.
        builder.setMessage(!arr.isEmpty() ? String.format(messageFmt, arr.toArray()) : messageFmt);

        builder.show();
    }

    /**
     * With bCancelarAplicacion, cancelling or the neutral button closes the screen, and the
     * contact buttons close it after opening the help page. The register branch adds no neutral
     * button.
     */
    void doShowAlertByState(String firebase_status, final boolean bCancelarAplicacion) {
        MarshallDialog builder = Utils.getDialogBuilder(this);

        int bottom_button_text = R.string.ahora_no;
        builder.setOnCancelListener((dialog) -> {
            if(bCancelarAplicacion)
                closeWindow();
        });

        if(firebase_status == null || firebase_status.equals("SIN_REGISTRAR")) {
            builder.setMessage(R.string.msg_register_now)
                    .setPositiveButton(R.string.registrar, (di, which) -> {
                        Utils.performHapticFeedback(this);
                        doShowRegister(false);
                    });
        }   else {
            switch (firebase_status) {
                case "CHIP_MX_IMP":
                    builder.setMessage(mensaje_MX_IMP);
                    builder.setPositiveButton(R.string.contactar, (di, i) -> {
                        Utils.performHapticFeedback(this);

                        Utils.openWebSite(this, urlMesaAyudaAdmin);

                        if(bCancelarAplicacion)
                            closeWindow();
                    });
                    break;

                // Blocked devices get only the message and an "ok" neutral button, which closes
                // the screen when the flag is set.
                case "CHIP_MX_BLOQ":
                    builder.setMessage(mensaje_equipoBloqueado);
                    bottom_button_text = R.string.ok;
                    break;

                // Si eligió la opción de Mobbex y no ha completado los datos,
                // se debe mostrar la información del registro de usuario.
                case "CHIP_MX_PDTE":
                    if(mobbexMedioPago) {
                        builder.setMessage(R.string.msg_abono_expired_pago_procesando);
                    }   else {
                        builder.setMessage(R.string.msg_abono_expired_pago_pendiente);
                        builder.setPositiveButton(R.string.completar_tarjeta, (di, which) -> {
                            Utils.performHapticFeedback(this);
                            if(hasMobbexRegisterUser)
                                openWebsiteMobbexCard();
                            else
                                doShowRegisterMobbex();
                        });
                    }
                    break;

                case "CHIP_MX_FALLA":
                    builder.setMessage(mensaje_MX_FALLA);
                    builder.setPositiveButton(R.string.contactar, (di, i) -> {
                        Utils.performHapticFeedback(this);

                        Utils.openWebSite(this, urlMesaAyudaTecnico);

                        if(bCancelarAplicacion)
                            closeWindow();
                    });
                    break;

                // Any other status is treated as an expired subscription, with the model name in
                // the text and a button to ChipSelectionActivity.
                default:
                    builder.setMessage(String.format(getString(R.string.msg_abono_expired_named), deviceHandler.getProfile().getPanelModelName()));
                    builder.setPositiveButton(R.string.contratar, (di, which) -> {
                        Utils.performHapticFeedback(this);
                        doShowChipSelection();
                    });
                    break;
            }

            builder.setNeutralButton(bottom_button_text, (di, i) -> {
                Utils.performHapticFeedback(this);
                if(bCancelarAplicacion)
                    closeWindow();
            });
        }

        builder.show();
    }

    private void closeWindow()  {
        onBackButtonPressed();
    }

    /**
     * Does nothing unless MobbexHandler exists and has a non-empty source URL. With a payment
     * method stored, it opens the subscriber page; otherwise it activates the account first.
     * Either way it arms mobbexInterface so returning to this screen reruns the account check.
     */
    void openWebsiteMobbexCard()    {
        if(mobbexHandler != null) {
            String sourceUrl = mobbexHandler.getMobbexSourceUrl();
            if (sourceUrl != null && !sourceUrl.isEmpty()) {
                if (mobbexHandler.hasMobbexMedioPago()) {
                    Utils.openWebSite(this, mobbexHandler.getMobbexSubscriberUrl());
                } else {
                    activateMobbexAccountAndEnterCard();
                }

                mobbexInterface = () -> doCheckMobbbexUserInfo();
            }
        }
    }

    /**
     * Setting the field to null also tells the activation callbacks that the wait has ended.
     */
    private void hideProgress() {
        if(progessDialog != null) {
            progessDialog.dismiss();
            progessDialog = null;
        }
    }

    /**
     * Shows a cancellable wait while the account is activated. Cancelling nulls progessDialog, and
     * both callbacks return early when it is null, so a cancelled wait neither opens the site nor
     * shows the error.
     */
    void activateMobbexAccountAndEnterCard() {
        progessDialog = Utils.getProgressDialogBuilder(this);

        progessDialog.setTitle("Por favor espere...");
        progessDialog.setMessage("Validando estado de cuenta...");
        progessDialog.setIndeterminate(true);
        progessDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progessDialog.setMax(1);
        progessDialog.setCancelable(true);
        progessDialog.setOnCancelListener(dialogInterface -> {
            progessDialog = null;
        });
        progessDialog.show();

        mobbexHandler.changeCustomerState(this, true, (result) -> {
            Log.d("DeviceControlActivity", "Cuenta activada");

            if(progessDialog == null)
                return;

            hideProgress();
            Utils.openWebSite(this, mobbexHandler.getMobbexSourceUrl());
        }, (error) -> {
            Log.e("DeviceControlActivity", "ERROR: Cuenta no activada");

            if(progessDialog == null)
                return;

            hideProgress();
            doShowErrorActivacion();
        });
    }

    /**
     * "Reintentar" runs the whole activation again, including a new progress dialog.
     */
    void doShowErrorActivacion() {
        MarshallDialog builder = Utils.getDialogBuilder(this);
        builder.setMessage("Ha ocurrido un error en la validación.")
                .setPositiveButton("Reintentar", (di, which) -> {
                    Utils.performHapticFeedback(this);
                    activateMobbexAccountAndEnterCard();
                }).setNegativeButton(R.string.cancelar, (di, which) -> Utils.performHapticFeedback(this));
        builder.show();
    }

    /**
     * Each child screen gets the device id under "DEVICE_ID"; results come back through
     * onActivityResult under its request code.
     */
    void doShowChipSelection()  {
        Intent intent = new Intent(this, ChipSelectionActivity.class);
        intent.putExtra("DEVICE_ID", deviceHandler.getProfile().getDeviceID());
        startActivityForResult(intent, RC_CHIP_SELECT);
    }

    void doShowRegisterMobbex()  {
        Intent intent = new Intent(this, RegisterMobbexActivity.class);
        intent.putExtra("DEVICE_ID", deviceHandler.getProfile().getDeviceID());
        startActivityForResult(intent, RC_MOBBEX_REGISTER);
    }

    /**
     * Passes the profile's model name, password and group; EDIT is added only for the menu's
     * copy-edit entry.
     */
    private void doShowRegister(boolean bEdit)  {
        Intent newIntent = new Intent(this, RegisterActivity.class);
        newIntent.putExtra("DEVICE_ID", deviceHandler.getProfile().getDeviceID());
        newIntent.putExtra("DEVICE_NAME", deviceHandler.getProfile().getPanelModelName());
        newIntent.putExtra("PASSWORD", deviceHandler.getProfile().getPassword());
        newIntent.putExtra("GRUPO", deviceHandler.getProfile().getGrupoSuscriptor());
        if(bEdit)
            newIntent.putExtra("EDIT", true);
        startActivityForResult(newIntent, RC_REGISTER);
    }

    /**
     * The chosen zones return as the ZONAS_ESPECIAL extra, handled under RC_ARMADO_ESPECIAL.
     */
    private void doArmadoEspecial() {
        Intent newIntent = new Intent(this, ArmadoEspecialActivity.class);
        newIntent.putExtra("DEVICE_ID", deviceHandler.getProfile().getDeviceID());
        newIntent.putExtra("profileId", deviceHandler.getProfile().getProfileID());
        startActivityForResult(newIntent, RC_ARMADO_ESPECIAL);
    }

    void showMsgContratarAbonoPremium() {
        MarshallDialog builder = Utils.getDialogBuilder(this);
        builder.setMessage(mensaje_ContratarAbono)
                .setCancelable(true)
                .setPositiveButton(R.string.contratar, (dialog, which) -> {
                    Utils.performHapticFeedback(this);
                    checkAbonoPremium();
                })
                .setNegativeButton(R.string.ahora_no, null);
        builder.show();
    }

    /**
     * Three-way choice: a payment in process shows an info dialog, a registered user goes to the
     * card page, and anyone else goes to ChipSelectionActivity.
     */
    private void checkAbonoPremium() {
        if(mobbexMedioPago) {
            MarshallDialog builder = Utils.getDialogBuilder(this);
            builder.setMessage(R.string.msg_abono_pago_procesando);
            builder.setPositiveButton(R.string.ok, null);
            builder.show();
        } else if(hasMobbexRegisterUser) {
            openWebsiteMobbexCard();
        }   else    {
            doShowChipSelection();
        }
    }

    /**
     * Reads the device's configuration index once. Lines are added only for non-null counts, in
     * the order remotes, sensors, keypads, SOS devices. A failed read shows an alert and a log
     * entry.
     */
    void viewDatosDevices()    {
        DatabaseReference devConfigIndex = deviceHandler.getConfigIndex();

        // Read from the database
        devConfigIndex.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String indexRemotos = dataSnapshot.child("/remotos").getValue(String.class);
                String indexSensores = dataSnapshot.child("/sensores").getValue(String.class);
                String indexSOS = dataSnapshot.child("/sos").getValue(String.class);
                String indexTeclados = dataSnapshot.child("/teclados").getValue(String.class);

                String mensaje = "Tiene grabado los siguientes dispositivos:\n";
                if(indexRemotos != null)    {
                    mensaje += MessageFormat.format("\nControles remotos: {0}", indexRemotos);
                }

                if(indexSensores != null)    {
                    mensaje += MessageFormat.format("\nSensores: {0}", indexSensores);
                }

                if(indexTeclados != null)    {
                    mensaje += MessageFormat.format("\nTeclados: {0}", indexTeclados);
                }

                if(indexSOS != null)    {
                    mensaje += MessageFormat.format("\nDispositivos SOS: {0}", indexSOS);
                }

                Utils.infoAlert(DeviceControlActivity.this, "Datos de su alarma", mensaje);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Failed to read value
                String mensajeError = "No se pudieron obtener los datos de su alarma";
                Utils.alert(DeviceControlActivity.this, getString(R.string.alert_general_title), mensajeError);

                Log.d(TAG, "Failed to read value.", databaseError.toException());
            }
        });
    }

    /**
     * Only RESULT_OK is handled. Non-empty special-arming zones are recorded and sent as
     * ARMAR_ESPECIAL plus zones. A finished payment registration marks the profile, saves it, and
     * opens the card page, which does nothing while MobbexHandler is null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (resultCode)    {
            case Activity.RESULT_OK:
                if(requestCode == RC_ARMADO_ESPECIAL)   { // Comando de armado especial
                    String zonas = data.getStringExtra("ZONAS_ESPECIAL");

                    if(zonas != null && !zonas.isEmpty())   {
                        lastComandoArmado = R.string.ARMAR_ESPECIAL;
                        lastArmadoEspecialParameters = zonas;

                        sendCommand(lastComandoArmado, lastArmadoEspecialParameters, "", R.raw.actualizando);
                    }
                }   else if(requestCode == RC_MOBBEX_REGISTER)  {
                    if(!deviceHandler.getProfile().hasMobbexRegistration()) {
                        deviceHandler.getProfile().setHasMobbexRegistration(true);
                        ConnectionProfileList.getInstance(this).save();
                    }

                    // Completa el registro del cliente en Mobbex
                    openWebsiteMobbexCard();
                }
                break;
        }
    }
}
