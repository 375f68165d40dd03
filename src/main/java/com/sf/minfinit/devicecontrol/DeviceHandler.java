/*
 * Links one remote device, identified by the profile's device ID, to three channels. Firebase
 * Realtime Database nodes under that ID hold configuration, connection state, global status and
 * command replies, an MQTT connection sends commands, and text-to-speech announces them.
 * checkDeviceInfo fills deviceType and deviceFirmBaseRev asynchronously, so every capability check
 * returns false until that read completes. resumeConnection and resumeResponses attach live
 * listeners, and pauseConnection and destroy detach them, with results flowing back through
 * DeviceHandlerCallback. It also builds a location-based SOS text for sharing and opens the dialer
 * with phone numbers kept in preferences.
 */
package com.sf.minfinit.devicecontrol;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sf.minfinit.R;
import com.sf.minfinit.classes.ConnectionProfile;
import com.sf.minfinit.classes.Devices;
import com.sf.minfinit.classes.MPreferences;
import com.sf.minfinit.classes.MqttConnection;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DeviceHandler implements TextToSpeech.OnInitListener{

    private static final String TAG = "DeviceHandler";

    /**
     * para conectar
     */
    Context context;
    ConnectionProfile profile;
    /**
     * Created in the constructor and reused for every send; sendMqtt reconnects it whenever it
     * reports disconnected, and destroy closes it.
     */
    MqttConnection mqttConnection = null;

    /* Clase contenedora de los estatus del equipo */
    private DeviceStatus deviceStatus;

    /**
     * Built with this object as its init listener, so onInit sets its language; destroy stops and
     * shuts it down.
     */
    private TextToSpeech tts;

    /**
     * Read only by onInit, where it decides whether the welcome phrase is spoken.
     */
    boolean modoProgramacion;

    private FirebaseDatabase database;

    private DatabaseReference connectedRef;

    private DatabaseReference estadoGlobalRef;
    private DatabaseReference passwordRef;
    private DatabaseReference respuestasRef;

    /**
     * Each listener field is non-null exactly while its listener is attached; pauseConnection
     * nulls them and the resume methods attach only when null, so repeated resume calls never
     * stack duplicate listeners on the same node.
     */
    private ValueEventListener listenerConnected = null;
    private ValueEventListener listenerStatus = null;
    private ValueEventListener listenerRespuestas = null;

    //modelo del equipo
    private String deviceFirmBaseRev;
    /**
     * deviceType and deviceFirmBaseRev start as NONE and empty and are replaced from the
     * credentials node in checkDeviceInfo; the revision is kept as text and parsed to a long on
     * each capability check.
     */
    private Devices.DeviceType deviceType;

    private DeviceHandlerCallback listener;


    public DeviceHandler(Context context, ConnectionProfile profile, boolean modoProgramacion, DeviceHandlerCallback listener){
        this.context = context;
        this.profile = profile;
        this.modoProgramacion = modoProgramacion;
        this.listener = listener;

        // Connects at once if the new connection reports disconnected; sendMqtt repeats this check
        // before each publish.
        mqttConnection = new MqttConnection(context);
        if (!mqttConnection.isConnected())
            mqttConnection.connect();

        /* Inicializar variables */
        deviceFirmBaseRev = "";
        deviceType = Devices.DeviceType.NONE;
        deviceStatus = new DeviceStatus(listener);

        Log.d(TAG, "onCreate: Mqtt" + (mqttConnection.isConnected() ? "connected" : "disconnected"));

        tts = new TextToSpeech(context, this);

        /**
         * FireBase
         */
        database = FirebaseDatabase.getInstance();

        // Every reference is relative to the device ID, e.g. ID abc gives abc/conexion; the
        // getters below build further references the same way, creating a new reference object on
        // each call.
        connectedRef = database.getReference(profile.getDeviceID() + "/conexion");
        estadoGlobalRef = database.getReference(profile.getDeviceID() + "/estadoGlobal");
        passwordRef = database.getReference(profile.getDeviceID() + "/config/credentials");
        respuestasRef = database.getReference(profile.getDeviceID() + "/msgRtas");

        deviceType = Devices.DeviceType.NONE;
    }

    public FirebaseDatabase getDatabase() {
        return database;
    }

    public DatabaseReference getAdmin(){
        return database.getReference(profile.getDeviceID() + "/administracion");
    }

    public DatabaseReference getHistorial(){
        return database.getReference(profile.getDeviceID() + "/log/historial");
    }

    public DatabaseReference getConfig(){
        return database.getReference(profile.getDeviceID() + "/config");
    }

    /**
     * This and getIndices resolve to the same config/index node.
     */
    public DatabaseReference getConfigIndex(){
        return database.getReference(profile.getDeviceID() + "/config/index");
    }

    public DatabaseReference getConfigGenerales(){
        return database.getReference(profile.getDeviceID() + "/config/generales");
    }

    public DatabaseReference getConfigEspeciales(){
        return database.getReference(profile.getDeviceID() + "/config/especiales");
    }

    public DatabaseReference getRemoteNames(){
        return database.getReference(profile.getDeviceID() + "/config/remotes/names");
    }

    public DatabaseReference getZoneNames(){
        return database.getReference(profile.getDeviceID() + "/config/zones/names");
    }

    public DatabaseReference getZoneTypes(){
        return database.getReference(profile.getDeviceID() + "/config/zones/types");
    }

    public DatabaseReference getIndices(){
        return database.getReference(profile.getDeviceID() + "/config/index");
    }

    public DatabaseReference getSOSNames(){
        return database.getReference(profile.getDeviceID() + "/config/sos/names");
    }

    public DatabaseReference getGuardian(){
        return database.getReference(profile.getDeviceID() + "/config/guardian");
    }
    public DatabaseReference getSOSMensajes(){
        return database.getReference(profile.getDeviceID() + "/config/sos/mensajes");
    }

    public DatabaseReference getConfigNetwork(){
        return database.getReference(profile.getDeviceID() + "/config/network");
    }

    /* Valores por defecto */
    public void setFactoryValues() {

        // Overwrites only the remote, SOS name, SOS message and zone name subtrees under config;
        // other config children such as network or guardian are left as they are.
        DatabaseReference configRef = getConfig();

        setRemotesNamesDefaultValues(configRef);
        setNodeSOSNamesDefaultValues(configRef);
        setNodeSOSMensajesDefaultValues(configRef);
        setNodeZonesNamesDefaultValues(configRef);

    }

    public void setRemotesNamesDefaultValues(DatabaseReference configRef){
        // Indices run from 1 through remotesMaxCount inclusive; for i = 3 the path is
        // remotes/names/n3 with value U3, and each entry is sent as its own setValue rather than
        // one batched update.
        for (int i = 1; i <= Devices.remotesMaxCount; i++) {
            String path = MessageFormat.format("remotes/names/n{0}", i);
            String name = MessageFormat.format("U{0}", i);
            configRef.child(path).setValue(name);
        }
    }

    public void setNodeSOSNamesDefaultValues(DatabaseReference configRef){
        for (int i = 1; i <= Devices.sosMaxCount; i++) {
            String path = MessageFormat.format("sos/names/n{0}", i);
            String name = MessageFormat.format("SOS{0}", i);
            configRef.child(path).setValue(name);
        }
    }

    public void setNodeSOSMensajesDefaultValues(DatabaseReference configRef){
        for (int i = 1; i <= Devices.sosMaxCount; i++) {
            String path = MessageFormat.format("sos/mensajes/m{0}", i);
            // Every SOS message slot gets the same fixed text, unlike the numbered names.
            String name = "SOS panico";
            configRef.child(path).setValue(name);
        }
    }

    public void setNodeZonesNamesDefaultValues(DatabaseReference configRef){
        for (int i = 1; i <= Devices.zoneMaxCount; i++) {
            String path = MessageFormat.format("zones/names/z{0}", i);
            String name = MessageFormat.format("Z{0}", i);
            configRef.child(path).setValue(name);
        }
    }

    /* Datos de la conexion */
    public ConnectionProfile getProfile() {
        return profile;
    }

    /* Obtener el estado del equipo */
    public boolean isErrorCredenciales() {
        // Delegates to DeviceStatus, whose flag is set by checkCredentials inside
        // checkDeviceInfo's read.
        return deviceStatus.isErrorCredenciales();
    }

    public boolean isConnected() {
        return deviceStatus.isConnected();
    }

    public DeviceStatus getDeviceStatus() {
        return deviceStatus;
    }

    /* Forzar conexion al equipo */
    public void doForceOnline() {
        // If resumeConnection's listener is attached, this local write reaches it and marks the
        // device connected; afterwards an entry naming the current user is appended to the history
        // log.
        connectedRef.child("estado").setValue("online");
        doAddLogConexionManual();
    }

    private void doAddLogConexionManual() {
        String mensaje = MessageFormat.format("{0} intento de conexion manual",
                MPreferences.getInstance(context).getNombre());

        doAddLogHistorial(mensaje);
    }

    private void doAddLogHistorial(String msg) {
        // Write a message to the database
        DatabaseReference myRef = getHistorial();

        // The timestamp uses the Spanish (Argentina) locale, an unpadded day and month, and a
        // 12-hour clock with its marker; %1s only sets a minimum width of one, so message and time
        // appear unchanged on two lines.
        Calendar date = Calendar.getInstance();
        SimpleDateFormat dateformat = new SimpleDateFormat("d-M-yyyy, h:mm:ss a", new Locale("es", "AR"));
        String timeStamp = dateformat.format(date.getTime());
        String msgPush = String.format("%1s\n%2s", msg, timeStamp);

        // push() creates a new unique child key, so each entry is added beside earlier ones
        // instead of replacing them.
        myRef.push().setValue(msgPush);
    }

    /**
     *
     * @return true si el equipo se puede registrar desde esta app
     */
    public boolean deviceRegisterable() {
        // M4I, M4D and M4L qualify whatever their firmware; MIP qualifies only when the revision
        // parses as a long at or above firmwareMIPMinDate. An empty or non-numeric revision throws
        // NumberFormatException, which is swallowed, so MIP with revision "" returns false, as do
        // NONE and any other type.
        if (deviceType == Devices.DeviceType.M4I ||
                deviceType == Devices.DeviceType.M4D ||
                deviceType == Devices.DeviceType.M4L) {
            return true;
        } else if (deviceType == Devices.DeviceType.MIP) {
            try {
                long firmVer = Long.parseLong(deviceFirmBaseRev);
                if (firmVer >= Devices.firmwareMIPMinDate){
                    return true;
                }
            }
            catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     *
     * @return true si el equipo tiene el 'armado especial'
     */
    public boolean deviceHasArmadoEspecial() {

        // The revision is parsed before the type is looked at, so an unparsable revision yields
        // false for every type; only M4D or M4I with a revision at or above firmwareM4MinDate
        // returns true.
        try {
            long firmVer = Long.parseLong(deviceFirmBaseRev);

            if (deviceType == Devices.DeviceType.M4D ||
                    deviceType == Devices.DeviceType.M4I) {
                if (firmVer >= Devices.firmwareM4MinDate)
                    return true;

            } else if (deviceType == Devices.DeviceType.M4L) {
                return false;
            } else if (deviceType == Devices.DeviceType.MIP) {
                return false;
            }
        }
        catch (Exception ignored) {
        }

        return false;

    }

    /**
     *
     * @return true si tiene la screen de pruebas
     */
    public boolean deviceHasTestScreen() {

        // Each family has its own threshold: M4D and M4I use firmwareM4MinDate, M4L
        // firmwareM3MinDate and MIP firmwareMIPMinDate; a revision that does not parse, including
        // the empty initial value, makes the result false.
        try {
            long firmVer = Long.parseLong(deviceFirmBaseRev);

            if (deviceType == Devices.DeviceType.M4D ||
                    deviceType == Devices.DeviceType.M4I) {
                if (firmVer >= Devices.firmwareM4MinDate)
                    return true;

            } else if (deviceType == Devices.DeviceType.M4L) {
                return firmVer >= Devices.firmwareM3MinDate;
            } else if (deviceType == Devices.DeviceType.MIP) {
                return firmVer >= Devices.firmwareMIPMinDate;
            }
        }
        catch (Exception ignored) {
        }

        return false;

    }

    public Devices.DeviceType getDeviceType() {
        return deviceType;
    }

    public String getDeviceTypeNamed() {

        // M4I shares the M4D key, and NONE or any unlisted type yields an empty string.
        String devTypeName = "";

        if (deviceType == Devices.DeviceType.M4D ||
                deviceType == Devices.DeviceType.M4I)
            devTypeName = Devices.KEY_M4D;
        else if (deviceType == Devices.DeviceType.M4L)
            devTypeName = Devices.KEY_M4L;
        else if (deviceType == Devices.DeviceType.MIP)
            devTypeName = Devices.KEY_MIP;

        return devTypeName;
    }

    /******************************************************************/
    /**
     * Listener & interface
     */
    public interface DeviceHandlerCallback {

        /* Informar que hay una actualizacion en el equipo */
        void updateDevice();

        void updateStatus(Devices.DeviceStatusField field, boolean success);

        /* Informar que hay una actualizacion en la conexion del equipo */
        void updateDeviceConnection();

        /* Informar que hubo un error */
        void error(String title, String message);

        /* Informar que las credenciales son correctas y continuar */
        void credentialsOK();

        /* Respuesta del equipo */
        void onResponseReceived(String respuesta, String cmdEcho, Devices.CommandResult result);

    }

    /**
     * These wrappers tolerate a null listener, so a handler built without a callback still runs
     * and its events are simply dropped.
     */
    private void updateDeviceConnection() {
        if (listener != null)
            listener.updateDeviceConnection();
    }

    private void updateDevice() {
        if (listener != null)
            listener.updateDevice();
    }

    private void credentialsOK() {
        if (listener != null)
            listener.credentialsOK();
    }

    private void showError(String title, String msg) {
        if (listener != null)
            listener.error(title, msg);
    }

    /*******************************************************************/
    /**
     * FireBase
     */

    /**
     * Verifica el abono level
     * si el abono corresponde a M4I, el equipo pasa a ser M4I
     */
    private void checkAbonoLevel(){

        // Reads administracion once. Only an M4D or M4I device is considered, and only an
        // abonoLevel that maps to M4I changes anything: M4D becomes M4I and updateDevice fires
        // again. The type is never lowered here, and a missing abonoLevel leaves it unchanged.
        DatabaseReference refAdmin = getAdmin();

        /*  por lo menos que sea M4D */
        refAdmin.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot snapshot) {

                if (deviceType == Devices.DeviceType.M4D ||
                        deviceType == Devices.DeviceType.M4I) {

                    String abonoLevel = snapshot.child("/abonoLevel").getValue(String.class);

                    /* Puede llegar nulo */
                    if (abonoLevel != null) {

                        // Uses the same string-to-type mapping that checkDeviceInfo applies to
                        // devType.
                        Devices.DeviceType equipo = Devices.stringToEquipo(abonoLevel);

                        /* Si el equipo es M4I */
                        if (equipo == Devices.DeviceType.M4I) {

                            /* Si no era tipo M4I */
                            if (deviceType != Devices.DeviceType.M4I) {

                                /* Cambiar el equipo a M4I */
                                deviceType = Devices.DeviceType.M4I;

                                /* Informar de la actualizacion */
                                updateDevice();

                            }

                        }

                    }

                }

            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.d(TAG, "Failed to read value.", error.toException());
            }

        });

    }

    public void checkDeviceInfo(){

        // One read of config/credentials serves both authentication and identification:
        // credentials are checked first, then devType and firmBaseRev fill deviceType and
        // deviceFirmBaseRev. A missing firmBaseRev resets the revision to empty, making every
        // firmware check false, while a missing devType keeps the previous type and skips
        // updateDevice.
        passwordRef.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                /* Verificar las credenciales */
                deviceStatus.checkCredentials(dataSnapshot, profile);

                String devType = dataSnapshot.child("devType").getValue(String.class);
                String firmBaseRev = dataSnapshot.child("firmBaseRev").getValue(String.class);

                if (firmBaseRev != null) {
                    deviceFirmBaseRev = firmBaseRev;
                } else {
                    deviceFirmBaseRev = "";
                }

                if (devType != null) {

                    deviceType = Devices.stringToEquipo(devType);

                    // Only M4D starts the abono check, and its answer comes in a later callback,
                    // so updateDevice can fire once with M4D and again after an upgrade to M4I.
                    if (deviceType == Devices.DeviceType.M4D) {
                        checkAbonoLevel();
                    }

                    /* Informar de la actualizacion */
                    updateDevice();
                }

                // updateDevice has already run at this point, so the callback learns the type even
                // when authentication then fails.
                if (isErrorCredenciales()) {
                    showError(context.getString(R.string.titulo_autenticacion),
                            context.getString(R.string.clave_nok));
                } else {
                    credentialsOK();
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "Failed to read value.", databaseError.toException());
                // A cancelled read, such as one refused by database rules, is reported under the
                // same authentication title with a fixed message, and credentialsOK is not called.
                showError(context.getString(R.string.titulo_autenticacion), "Error al validar las credenciales");
            }

        });

    }

    public void pauseConnection(){

        // Detaches each live listener and clears its field so the matching resume method can
        // attach a fresh one; fields that are already null are skipped, so calling this twice does
        // nothing extra.
        if (listenerConnected != null) {
            connectedRef.removeEventListener(listenerConnected);
            listenerConnected = null;
        }
        if (listenerStatus != null) {
            estadoGlobalRef.removeEventListener(listenerStatus);
            listenerStatus = null;
        }

        if (listenerRespuestas != null) {
            respuestasRef.removeEventListener(listenerRespuestas);
            listenerRespuestas = null;
        }
    }

    /**
     * Escucha las respuestas del equipo
     */
    public void resumeResponses(){

        // Listens to msgRtas continuously. A reply is delivered only when respuesta is present, is
        // not "0", and cmdResult exists; cmdEcho is passed on even when null.
        if (listenerRespuestas == null) {
            listenerRespuestas = respuestasRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {

                    String respuesta = snapshot.child("/respuesta").getValue(String.class);
                    Log.d(TAG, "CONN: " + respuesta);

                    String cmdEcho = snapshot.child("/cmdEcho").getValue(String.class);
                    Log.d(TAG, "CONN: " + cmdEcho);

                    String cmdResult = snapshot.child("/cmdResult").getValue(String.class);
                    Log.d(TAG, "CONN: " + cmdResult);

                    if (respuesta != null) {
                        if (!respuesta.equals("0") && cmdResult != null) {

                            Devices.CommandResult result = Devices.commandResult(cmdResult);

                            if (listener != null)
                                listener.onResponseReceived(respuesta, cmdEcho, result);

                            // Resetting respuesta to "0" fires this listener again, but the "0"
                            // check ignores that snapshot, so each reply reaches
                            // onResponseReceived once.
                            respuestasRef.child("/respuesta").setValue("0");

                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    Log.d(TAG, "Failed to read value.", error.toException());
                }

            });

        }

    }

    public void resumeConnection(final boolean fullStatus) {

        // fullStatus is captured by the first listener attached; later calls while that listener
        // exists do nothing, so a different fullStatus has no effect until pauseConnection clears
        // it.
        if (listenerConnected == null) {
            listenerConnected = connectedRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {

                    String conexion = snapshot.child("/estado").getValue(String.class);
                    Log.d(TAG, "CONN: " + conexion);

                    // A null or empty estado, or any value other than offline or online, leaves
                    // the connected flag and the callbacks untouched.
                    if (conexion != null && !conexion.isEmpty()) {

                        if (conexion.equals("offline")) {

                            deviceStatus.setConnected(false);

                            updateDeviceConnection();

                        } else if (conexion.equals("online")) {

                            deviceStatus.setConnected(true);

                            updateDeviceConnection();

                            // The estadoGlobal listener is attached on the first online state, and
                            // only when fullStatus is true; it stays attached when the device goes
                            // offline and is removed only by pauseConnection. Each snapshot is
                            // passed whole to DeviceStatus.setData.
                            if (listenerStatus == null && fullStatus) {

                                listenerStatus = estadoGlobalRef.addValueEventListener(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot snapshot) {

                                        deviceStatus.setData(snapshot);

                                    }

                                    @Override
                                    public void onCancelled(DatabaseError error) {
                                        Log.d(TAG, "Failed to read value.", error.toException());
                                    }

                                });

                            }
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    Log.d(TAG, "Failed to read value.", error.toException());
                }

            });
        }
    }

    public void destroy(){
        // Stops speech first, then detaches all database listeners and closes the MQTT connection.
        if(tts != null) {
            tts.stop();
            tts.shutdown();
        }

        pauseConnection();

        mqttConnection.close();
    }

    //**********************************************************
    //**********************************************************
    //***** ****
    //***** MQQT STUFF
    //***** ****

    public boolean isMQTTConnected(){
        return mqttConnection.isConnected();
    }

    public boolean sendMqtt(String command, CharSequence voiceCommand){

        //reconectar si hace falta
        if (!mqttConnection.isConnected()) {
            // connect is tried only when the connection reports disconnected. The return value
            // reflects only whether publish threw: true on normal return, false on an exception,
            // in which case an error phrase is spoken instead of voiceCommand.
            mqttConnection.connect();
        }

        Log.d(TAG, "sendMqtt: Mqtt" + (mqttConnection.isConnected() ? "connected" : "disconnected"));

        String devID = profile.getDeviceID();
        String pass = profile.getPassword();

        String devTopic = "MX/cmds/" + devID + pass;
        // The payload is the password followed directly by the command; %1s sets only a minimum
        // width of one, so nothing is padded.
        String message = String.format("%1s%2s", pass, command);

        /** Enviar el Mqtt */
        Log.d(TAG, "pruebaMqtt: devTopic:" + devTopic);

        try {
            mqttConnection.publish(devTopic, message);

            //anuncia el comando por voz
            speakOut(voiceCommand);

        } catch (Exception e) {
            Log.d(TAG, "sendMqtt: excepcion");
            speakOut("Error al enviar el comando. Intente nuevamente");

            return false;
        }

        return true;
    }

    //**********************************************************
    //**********************************************************
    //***** ****
    //***** TEXT TO SPEECH STUFF
    //***** ****

    public void speakOut(CharSequence text) {

        speakOut(text, false);

    }

    public void speakOut(CharSequence text, boolean addToQueue) {

        // Null or empty text is ignored, and nothing is spoken unless the speech preference is on.
        // QUEUE_FLUSH drops whatever is playing or queued, QUEUE_ADD appends after it, and every
        // utterance uses the same id.
        if (!TextUtils.isEmpty(text)) {
            if (MPreferences.getInstance(context).isSpeechApp()) {
                tts.speak(text, addToQueue ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH, null, "id1");
            }
        }
    }


    @Override
    public void onInit(int status) {
        // Uses the device's default locale. When that language is missing or unsupported only an
        // error is logged; the welcome phrase is spoken only after a successful setup with
        // modoProgramacion true.
        if (status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(Locale.getDefault());

            if (result == TextToSpeech.LANG_MISSING_DATA ||
                    result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "This Language is not supported");
            } else {
                if (modoProgramacion) {
                    speakOut(context.getString(R.string.ia_bienvenida));
                }
            }
        } else {
            Log.e("TTS", "Initilization Failed!");
        }

    }

    /**
     * Ubicacion
     */
    private LocationManager locationManager = null;
    /**
     * Both stay 0.0 until a fix with a non-zero coordinate arrives, then keep the last such value.
     */
    private double lastLatitud;
    private double lastLongitud;
    private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            setLocation(location);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    public void requestLocation(){
        // Only the network provider is used, and without either fine or coarse permission the
        // method returns with nothing requested. Otherwise the last known fix, possibly null, is
        // stored at once and one fresh update is requested. That update arrives later through
        // locationListener, so coordinates read right after this call hold only earlier values.
        if (locationManager == null)
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        //verificar si hay proveedor de localizacion por red
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {

                return;
            }

            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            setLocation(location);

            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);

        } else {
            Log.d(TAG, "nada enable");
        }
    }

    private void setLocation(Location loc) {
        //Guardar la ultima latitud y longitud validas
        if (loc != null) {
            // Each coordinate is checked on its own: a fix with latitude exactly 0.0 and longitude
            // 45.2 keeps the old latitude and takes the new longitude.
            if (loc.getLatitude() != 0.0)
                lastLatitud = loc.getLatitude();
            if (loc.getLongitude() != 0.0)
                lastLongitud = loc.getLongitude();
        }
    }

    //=========================================
    //=========================================
    // Whatsapp
    //=========================================

    public String armarMensaje(){
        StringBuffer sbMensaje = new StringBuffer();

        // Only the last known fix is stored synchronously, so the text carries that fix or earlier
        // values, and 0.0,0.0 when no fix exists yet. The result is the SOS line, CRLF, then a map
        // query URL ending in latitude,longitude.
        requestLocation();
        sbMensaje.delete(0, sbMensaje.length());
        sbMensaje.append("S.O.S\r\n")
                .append("http://maps.google.com/?q=")
                .append(lastLatitud)
                .append(",")
                .append(lastLongitud);

        return sbMensaje.toString();
    }

    public void sendWhatsAppAlert(){

        String msg = armarMensaje();

            /* abrir la app de whatsapp con el campo de mensaje completado */
        try {

            // Sends plain text with ACTION_SEND restricted to a single messaging app package, so
            // no chooser appears; if that package cannot take it, the exception from startActivity
            // is swallowed and nothing is shown.
            Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
            whatsappIntent.setType("text/plain");
            /* seteo mas el mensaje Maps */
            whatsappIntent.putExtra(Intent.EXTRA_TEXT, msg);

            whatsappIntent.setPackage("com.whatsapp");

            try {
                context.startActivity(whatsappIntent);
            }
            catch(Exception e){
                //no tiene instalada whatsapp
            }


        } catch (Exception e) {
            //no tiene instalada whatsapp

        }
    }

    //=========================
    //=========================
    // LLAMADAS TELEFONICAS MANUALES
    //=========================

    public void llamar911(){

        // ACTION_DIAL only opens the dialer with the number filled in and the user still places
        // the call, so no call permission is needed; the three methods below follow the same
        // pattern with their own preference number.
        String tel = MPreferences.getInstance(context).getTelefono911();

        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
        context.startActivity(intent);

    }

    public void llamarAsalto(){

        String tel = MPreferences.getInstance(context).getTelefonoAsalto();

        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
        context.startActivity(intent);

    }

    public void llamarMedico(){

        String tel = MPreferences.getInstance(context).getTelefonoMedic();

        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
        context.startActivity(intent);
    }

    public void llamarBomberos(){

        String tel = MPreferences.getInstance(context).getTelefonoFire();

        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
        context.startActivity(intent);
    }

}
