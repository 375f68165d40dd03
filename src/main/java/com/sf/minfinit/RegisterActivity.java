/*
 * Lets a user create or edit the warranty registration of one device stored under its ID in a
 * Firebase Realtime Database. onCreate reads the intent extras, wires the buttons, presets a
 * cancelled result and starts the database reads. Saving is blocked until the device's stored
 * password matches the profile password and one of its three groups matches the profile group.
 * Only after that check passes are the network config and administracion nodes read; they fill the
 * GSM and user fields and choose between new and edit mode from the stored estado. doRegister
 * validates the form and writes the administracion node. For a new registration it also writes the
 * trial dates, a log entry and a copy under registraciones, including the network children
 * captured earlier. It then either offers a subscription dialog or finishes with RESULT_OK.
 */
package com.sf.minfinit;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sf.minfinit.classes.Devices;
import com.sf.minfinit.classes.MarshallDialog;
import com.sf.minfinit.classes.Utils;
import com.sf.minfinit.devicecontrol.DeviceNetworkStatus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RegisterActivity extends AppCompatActivity {
    private final static String TAG = "RegisterActivity";
    private static final String TIPO_USUARIO = "USUARIO";
    private static final String TIPO_INSTALADOR = "INSTALADOR";

    /**
     * Request code for the chip selection screen. onActivityResult matches it to finish this
     * activity, and any other request code is ignored there.
     */
    private static final int RC_CHIP_SELECT = 101;

    EditText textEditNombre;
    EditText textEditDNI;
    EditText textEditMail;
    EditText textEditTelefono;
    TextView textViewDeviceID;
    TextView textViewFechaReg;
    TextView textIMEIGSM;
    TextView textICCChip;
    TextView textOperador;
    TextView textIMEIGSMLabel;
    TextView textICCChipLabel;
    TextView textOperadorLabel;
    Button buttonCopy;

    View titleLayout;
    /**
     * Background last returned by Utils.doPaintHeader. It is passed back on the next repaint and
     * replaced by whatever that call returns.
     */
    BitmapDrawable currentTitleBackground;

    String deviceID;
    String deviceName;
    /**
     * Holds the administracion estado as last read. It is empty until that read arrives and null
     * if the child is missing. doCopyData appends it as the final line.
     */
    String estado;

    String passwordFromProfile;
    String grupoFromProfile;
    Devices.DeviceType deviceType;

    /**
     * Starts as NO_NET and changes only when the network config read arrives. It drives GSM field
     * visibility, the GSM validation in doRegister and whether the subscription offer is shown
     * after registering.
     */
    Devices.CommMode commMode;

    private FirebaseDatabase database = null;
    private DatabaseReference administracionRef = null;
    private DatabaseReference passwordRef = null;

    /**
     * Children of config/network from the read started in doConnectToFirebase. The field stays
     * null until that callback runs, and a registration saved before then gets no network copy.
     */
    private Iterable<DataSnapshot> networkNodeChildren = null;

    /**
     * Seeded from the EDIT extra and later overwritten from the stored estado, so the database has
     * the final say on the mode.
     */
    Boolean isEditing;
    // Stays true until the panel's credentials have been read and match the profile's.
    Boolean errorCredenciales = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        // El contenido se dibuja también detrás de la barra de estado
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // Acomodo los componentes del layout para evitar que queden ocultos tras la barra de navegación inferior de Android
        View rootView = findViewById(R.id.rootView);
        Utils.setBottomPadding(rootView);

        deviceType = Devices.DeviceType.NONE;
        // The device ID is the root key of every database path built here, so an absent or empty
        // extra is replaced rather than left null.
        deviceID = getIntent().getStringExtra("DEVICE_ID");
        if (deviceID == null || deviceID.isEmpty()) {
            deviceID = "00000000";
        }
        deviceName = getIntent().getStringExtra("DEVICE_NAME");
        if (deviceName == null || deviceName.isEmpty()) {
            deviceName = "M4D"; // un nombre generico para completar variables en strings
        }
        // The profile password and group serve only for the comparison against the device
        // credentials in doConnectToFirebase.
        passwordFromProfile = getIntent().getStringExtra("PASSWORD");
        if (passwordFromProfile == null || passwordFromProfile.isEmpty()) {
            passwordFromProfile = "00000000";
        }
        grupoFromProfile = getIntent().getStringExtra("GRUPO");
        if (grupoFromProfile == null || grupoFromProfile.isEmpty()) {
            grupoFromProfile = "00000000";
        }
        // Kept empty rather than null, so copying data before the administracion read arrives adds
        // nothing for the state.
        estado = "";
        // With NO_NET, isGSMFieldsEnabled returns false until doReadDataAdministracion stores the
        // real mode.
        commMode = Devices.CommMode.NO_NET;

        isEditing = getIntent().getBooleanExtra("EDIT", false);

        textViewDeviceID = findViewById(R.id.textViewDeviceID);
        textViewFechaReg = findViewById(R.id.textViewFechaReg);
        textEditNombre = findViewById(R.id.textEditNombre);
        textEditDNI = findViewById(R.id.textEditDNI);
        textEditMail = findViewById(R.id.textEditMail);
        textEditTelefono = findViewById(R.id.textEditTelefono);
        textIMEIGSMLabel = findViewById(R.id.textViewIMEIGSM);
        textICCChipLabel = findViewById(R.id.textViewCHIPGSM);
        textOperadorLabel = findViewById(R.id.textViewOperador);
        textIMEIGSM = findViewById(R.id.textViewIMEIGSMData);
        textICCChip = findViewById(R.id.textViewCHIPGSMData);
        textOperador = findViewById(R.id.textViewOperadorData);

        ImageButton btnBack = findViewById(R.id.buttonBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving here keeps the RESULT_CANCELED preset at the end of onCreate.
                finish();
            }
        });

        Button cancelar = findViewById(R.id.btnCancelar);
        cancelar.setHapticFeedbackEnabled(true);
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button guardar = findViewById(R.id.btnGuardar);
        guardar.setHapticFeedbackEnabled(true);
        guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // doRegister returns silently while the credentials are unconfirmed, so pressing
                // save early does nothing.
                doRegister();
            }
        });

        buttonCopy = findViewById(R.id.btnCopy);
        buttonCopy.setHapticFeedbackEnabled(true);
        buttonCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doCopyData();
            }
        });
        // The copy button starts visible. doCheckGSMFields hides it once network data shows the
        // device has no GSM fields.
        buttonCopy.setVisibility(View.VISIBLE);

        // This first pass uses the EDIT extra. It runs again after the administracion node is read
        // and the mode is known.
        updateUI();

        Intent result = new Intent();
        // Every exit that does not reach doReturnOK, including alerts followed by finish, reports
        // cancellation. doReturnOK later overwrites this with RESULT_OK.
        setResult(Activity.RESULT_CANCELED, result);

        // The views must be bound before this call because every database callback writes into
        // them.
        doConnectToFirebase();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // titleLayout is null only on the first resume, so the layout listener is registered once
        // per activity instance.
        if (titleLayout == null) {
            titleLayout = findViewById(R.id.titleLayout);

            ViewTreeObserver vto = titleLayout.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so the header is painted once, after the
                    // first layout pass when the title's size is known.
                    titleLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    doPaintHeader(R.color.marshall_blue_start, R.color.marshall_blue_end);
                }
            });
        }
    }

    void doPaintHeader(int gradientColor1, int gradientColor2) {
        // The previous drawable goes in and the returned one is stored for the next repaint.
        currentTitleBackground = Utils.doPaintHeader(this, titleLayout, currentTitleBackground, gradientColor1, gradientColor2);
    }

    /**
     * Sets the title and save button label from isEditing. For a new registration it also shows
     * today's date, while in edit mode the date is left for the stored fechaGarantiaInicio.
     */
    void updateUI() {
        TextView title = findViewById(R.id.viewtitle);
        Button guardar = findViewById(R.id.btnGuardar);


        textViewDeviceID.setText(deviceID);

        if (isEditing) {
            title.setText("EDITAR GARANTÍA DE EQUIPO");
            guardar.setText("ACTUALIZAR");
        } else {
            title.setText("REGISTRACIÓN DE GARANTÍA");
            guardar.setText("REGISTRAR");

            // en registración nueva, uso la fecha actual como la fecha de registro
            Calendar calendar = Calendar.getInstance();
            // The display format is day-month-year with zero-padded day and month, the same
            // pattern reformatDate produces for stored dates.
            String dateString = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(calendar.getTime());
            textViewFechaReg.setText(dateString);
        }
    }

    void doConnectToFirebase() {
        database = FirebaseDatabase.getInstance();
        // Only the reference is created here. It is read after the credentials pass and written by
        // doRegister.
        administracionRef = database.getReference(deviceID + "/administracion");

        // Leo una vez las credenciales del equipo para validar las del perfil
        passwordRef = database.getReference(deviceID + "/config/credentials");
        // A single-value listener fires once, so the credential check runs exactly once per
        // activity.
        passwordRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String devPassword = dataSnapshot.child("/password").getValue(String.class);
                String devGroup1 = dataSnapshot.child("/grupo1").getValue(String.class);
                String devGroup2 = dataSnapshot.child("/grupo2").getValue(String.class);
                String devGroup3 = dataSnapshot.child("/grupo3").getValue(String.class);

                Log.d(TAG, "PASS leído: " + (devPassword != null));
                // Detecto problemas de autenticación
                if ((devPassword == null) || (devPassword.isEmpty()) ||
                        (devGroup1 == null) || (devGroup1.isEmpty()) ||
                        (devGroup2 == null) || (devGroup2.isEmpty()) ||
                        (devGroup3 == null) || (devGroup3.isEmpty())) {
                    // A missing or empty password or group counts as an authentication failure.
                    // The user is alerted and the activity closes with the preset cancelled
                    // result.
                    errorCredenciales = true;
                    Utils.alert(RegisterActivity.this, getString(R.string.titulo_autenticacion), getString(R.string.clave_nok));
                    finish();
                } else {
                    // The password must match exactly, while the group only needs to equal one of
                    // the three; for example, a profile group equal to grupo2 passes even when
                    // grupo1 and grupo3 differ.
                    if (devPassword.equals(passwordFromProfile) &&
                            (devGroup1.equals(grupoFromProfile) || devGroup2.equals(grupoFromProfile) || devGroup3.equals(grupoFromProfile))) {
                        errorCredenciales = false;
                    } else {
                        errorCredenciales = true;
                        Utils.alert(RegisterActivity.this, getString(R.string.titulo_autenticacion), getString(R.string.clave_nok));
                        finish();
                    }
                }
                // Only the success branch reaches this point with the flag false. The failure
                // branches have already called finish.
                if (!errorCredenciales) {
                    // Paso todas las verificaciones. Recien ahora autorizo la lectura del nodo administración
                    doReadDataAdministracion();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.d(TAG, "Failed to read value.", error.toException());
                // A cancelled read is treated the same as wrong credentials: the flag stays set,
                // the user is alerted and the activity closes.
                errorCredenciales = true;
                Utils.alert(RegisterActivity.this, getString(R.string.titulo_autenticacion), getString(R.string.clave_nok));
                finish();
            }
        });

        // This read is not gated by the credential check and may arrive before or after it. Its
        // children are kept only for the registraciones copy in doRegister.
        DatabaseReference networkConfigRef = database.getReference(deviceID + "/config/network");
        networkConfigRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Only the iterable is stored; doRegister walks it when a new registration is
                // saved.
                networkNodeChildren = dataSnapshot.getChildren();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.d(TAG, "Failed to read value.", error.toException());
            }
        });
    }

    /**
     * A MIP device never shows GSM fields, whatever its mode. Any other type shows them for
     * GPRS_ONLY or BOTH; for example, type NONE with mode BOTH returns true.
     */
    boolean isGSMFieldsEnabled() {
        if (deviceType == Devices.DeviceType.MIP) {
            return false;
        } else {
            return (commMode == Devices.CommMode.GPRS_ONLY) || (commMode == Devices.CommMode.BOTH);
        }
    }

    /**
     * The copy button and all three GSM label and value pairs follow one flag, so they always
     * appear or disappear together.
     */
    void doCheckGSMFields() {
        boolean isEnabled = isGSMFieldsEnabled();

        buttonCopy.setVisibility((isEnabled) ? View.VISIBLE : View.GONE);
        textICCChipLabel.setVisibility((isEnabled) ? View.VISIBLE : View.GONE);
        textIMEIGSMLabel.setVisibility((isEnabled) ? View.VISIBLE : View.GONE);
        textOperadorLabel.setVisibility((isEnabled) ? View.VISIBLE : View.GONE);
        textICCChip.setVisibility((isEnabled) ? View.VISIBLE : View.GONE);
        textIMEIGSM.setVisibility((isEnabled) ? View.VISIBLE : View.GONE);
        textOperador.setVisibility((isEnabled) ? View.VISIBLE : View.GONE);
    }

    /**
     * This runs only after the credentials pass. The network read and the administracion read are
     * independent, and either may arrive first.
     */
    void doReadDataAdministracion() {
        DatabaseReference refConfig = database.getReference(deviceID + "/config/network");
        refConfig.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String devTypeStr = dataSnapshot.child("devType").getValue(String.class);
                if (devTypeStr != null) {
                    // Without a devType child, deviceType keeps its previous value, which is NONE
                    // from onCreate.
                    deviceType = Devices.stringToEquipo(devTypeStr);
                }

                // DeviceNetworkStatus supplies the mode and the GPRS ICC, IMEI and operator. These
                // text views are what doRegister later validates and saves.
                DeviceNetworkStatus networkStatus = new DeviceNetworkStatus(dataSnapshot);
                commMode = networkStatus.getCommMode();

                textICCChip.setText(networkStatus.getGprsICC());
                textIMEIGSM.setText(networkStatus.getGprsIMEI());
                textOperador.setText(networkStatus.getGprsOperadora());

                // Visibility is refreshed only after both deviceType and commMode have been
                // updated from this snapshot.
                doCheckGSMFields();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.d(TAG, "Failed to read value.", error.toException());
            }
        });

        administracionRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                estado = dataSnapshot.child("/estado").getValue(String.class);
                // A null or SIN_REGISTRAR state means a new registration. Any other value, such as
                // the REGISTRADO written by doRegister, switches to edit mode.
                if ((estado == null) || (estado.equals("SIN_REGISTRAR"))) {
                    isEditing = false;
                } else {
                    isEditing = true;
                }

                // This rerun applies the mode taken from the database, replacing whatever the EDIT
                // extra had chosen.
                updateUI();

                if (isEditing) {
                    String dateStart = dataSnapshot.child("/fechaGarantiaInicio").getValue(String.class);
                    String nombre = dataSnapshot.child("/nombre").getValue(String.class);
                    String dni = dataSnapshot.child("/dni").getValue(String.class);
                    String mail = dataSnapshot.child("/mail").getValue(String.class);
                    String celular = dataSnapshot.child("/celular").getValue(String.class);

                    // The start date is stored as year-month-day and shown here as day-month-year.
                    dateStart = reformatDate(dateStart);
                    textViewFechaReg.setText(dateStart);

                    textEditNombre.setText(nombre);
                    textEditDNI.setText(dni);
                    textEditMail.setText(mail);
                    textEditTelefono.setText(celular);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.d(TAG, "Failed to read value.", error.toException());
            }
        });
    }

    /**
     * Converts a stored year-month-day string to day-month-year. It returns the input unchanged
     * when that input is null, empty or cannot be parsed.
     */
    private String reformatDate(String date) {
        try {
            if (date != null && date.length() > 0) {
                // Define the input date format (the format the date string is currently in)
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                // Parse the date string into a Date object using the input format
                Date parsedDate = inputFormat.parse(date);

                if (parsedDate != null) {
                    // Define the output date format (the format you want the date to be converted to)
                    SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());

                    // Format the parsed date to the new format
                    return outputFormat.format(parsedDate);
                } else {
                    // Handle the case where the input date string could not be parsed
                    return date; // Return the original string if parsing fails
                }
            } else {
                // Handle the case where the date string is null or empty
                return date; // Return the original string if no valid date string is provided
            }
        } catch (Exception e) {
            // Handle any exceptions that may occur during date parsing or formatting
            e.printStackTrace();
            // A string that does not match the input pattern makes parse throw ParseException,
            // which lands here and returns the original text.
            return date; // Return the original string if an exception occurs
        }
    }

    /**
     * Builds newline-separated text in a fixed order: ID, date, name, DNI, mail and phone, then
     * IMEI, ICC and operator only when GSM fields are enabled, then the state with no trailing
     * newline.
     */
    void doCopyData() {
        // Obtener el servicio del portapapeles
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard != null) {
            // Crear una cadena con los datos a copiar después de verificar los campos
            StringBuilder clipString = new StringBuilder();
            clipString.append(deviceID).append("\n");
            clipString.append(textViewFechaReg.getText()).append("\n");
            clipString.append(textEditNombre.getText()).append("\n");
            clipString.append(textEditDNI.getText()).append("\n");
            clipString.append(textEditMail.getText()).append("\n");
            clipString.append(textEditTelefono.getText()).append("\n");

            if (isGSMFieldsEnabled()) {
                clipString.append(textIMEIGSM.getText()).append("\n");
                clipString.append(textICCChip.getText()).append("\n");
                clipString.append(textOperador.getText()).append("\n");
            }

            clipString.append(estado);

            // Crear un objeto ClipData y colocar la cadena en el portapapeles
            ClipData clip = ClipData.newPlainText("datos", clipString.toString());
            clipboard.setPrimaryClip(clip);

            // Mostrar un mensaje de confirmación
            Toast.makeText(this, "Datos copiados al portapapeles", Toast.LENGTH_LONG).show();
        } else {
            // Mostrar un mensaje de error si el servicio del portapapeles no está disponible
            Toast.makeText(this, "Error al acceder al portapapeles", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Validates the form and then writes to the database. Edit mode updates the contact fields
     * only, while a new registration also sets state, balance, dates, a log entry and the
     * registraciones copy.
     */
    void doRegister() {
        Utils.hideSoftKeyboard(this, textEditNombre);

        // Nothing is saved until the panel has confirmed the credentials.
        if (errorCredenciales) {
            return;
        }

        // The typed inputs are trimmed before their lengths are checked. The GSM values come from
        // the database and are used as they are.
        String nombre = textEditNombre.getText().toString().trim();
        String dni = textEditDNI.getText().toString().trim();
        String mail = textEditMail.getText().toString().trim();
        String celular = textEditTelefono.getText().toString().trim();
        String iccChip = textICCChip.getText().toString();
        String imei = textIMEIGSM.getText().toString();
        String operador = textOperador.getText().toString();

        // Verifico que el campo Nombre no este vacío ni sea invalido
        if (nombre.isEmpty()) { // Campo vacio!
            // Checks run field by field, and the first failure alerts and returns before anything
            // is written; for example, the name " Ana " trims to length 3, which is below 4, so
            // msg_name_invalid is shown.
            Log.d(TAG, "onClickSave. Name: isEmpty ");
            Utils.alert(this, R.string.alert_general_title, R.string.msg_name_empty);
            return;
        } else if (nombre.length() < 4) { // El nombre debe tener al menos 4 caracteres
            Log.d(TAG, "onClickSave. Name: isInvalid ");
            Utils.alert(this, R.string.alert_general_title, R.string.msg_name_invalid);
            return;
        }

        // Verifico que el campo DNI no este vacío ni sea invalido
        if (dni.isEmpty()) { // Campo vacio!
            Log.d(TAG, "onClickSave. DNI: isEmpty ");
            Utils.alert(this, R.string.alert_general_title, R.string.msg_dni_empty);
            return;
        } else if (dni.length() < 7) { // El dni debe tener al menos 7 caracteres
            Log.d(TAG, "onClickSave. DNI: isInvalid ");
            Utils.alert(this, R.string.alert_general_title, R.string.msg_dni_invalid);
            return;
        }

        // Verifico que el campo email no este vacío ni sea invalido
        if (mail.isEmpty()) { // Campo vacio!
            Log.d(TAG, "onClickSave. Mail: isEmpty ");
            Utils.alert(this, R.string.alert_general_title, R.string.msg_mail_empty);
            return;
        } else if (!Utils.isValidEmail(mail)) {    // email es invalido
            Log.d(TAG, "onClickSave. Mail: isInvalid ");
            Utils.alert(this, R.string.alert_general_title, R.string.msg_mail_invalid);
            return;
        }

        // Verifico que el campo celular no este vacío ni sea invalido
        if (celular.isEmpty()) {
            Log.d(TAG, "onClickSave. Celular: isEmpty ");
            Utils.alert(this, R.string.alert_general_title, R.string.msg_celular_empty);
            return;
        } else { // Celular es invalido
            // Only the length is checked; the phone needs at least six characters.
            if (celular.length() < 6) {
                Log.d(TAG, "onClickSave. Celular: isInvalid ");
                Utils.alert(this, R.string.alert_general_title, R.string.msg_celular_invalid);
                return;
            }
        }

        // The GSM values are checked only when their fields are visible; ICC and IMEI need at
        // least 4 characters and the operator at least 2. When the fields are hidden, the values
        // are still written to registraciones as they stand, possibly empty.
        if (isGSMFieldsEnabled()) {
            // Verifico que el campo chip no este vacío ni sea invalido
            if (iccChip.isEmpty()) {
                Log.d(TAG, "onClickSave. iccChip: isEmpty ");
                Utils.alert(this, R.string.alert_general_title, R.string.msg_iccchip_empty);
                return;
            } else { // Chip es invalido
                if (iccChip.length() < 4) {
                    Log.d(TAG, "onClickSave. iccChip: isInvalid ");
                    Utils.alert(this, R.string.alert_general_title, R.string.msg_iccchip_invalid);
                    return;
                }
            }
            // Verifico que el campo IMEI no este vacío ni sea invalido
            if (imei.isEmpty()) {
                Log.d(TAG, "onClickSave. imei: isEmpty ");
                Utils.alert(this, R.string.alert_general_title, R.string.msg_imei_empty);
                return;
            } else { // IMEI es invalido
                if (imei.length() < 4) {
                    Log.d(TAG, "onClickSave. imei: isInvalid ");
                    Utils.alert(this, R.string.alert_general_title, R.string.msg_imei_invalid);
                    return;
                }
            }
            // Verifico que el campo operador no este vacío ni sea invalido
            if (operador.isEmpty()) {
                Log.d(TAG, "onClickSave. operador: isEmpty ");
                Utils.alert(this, R.string.alert_general_title, R.string.msg_operador_empty);
                return;
            } else { // Operador es invalido
                if (operador.length() < 2) {
                    Log.d(TAG, "onClickSave. operador: isInvalid ");
                    Utils.alert(this, R.string.alert_general_title, R.string.msg_operador_invalid);
                    return;
                }
            }
        }

        /***************************************************************************************************
         ** Llegado este punto, todos los campos estan correctamente llenos. Los guardo...
         **************************************************************************************************/
        // Agrego datos al nodo /administracion del equipo
        administracionRef.child("nombre").setValue(nombre);
        // Each field is a separate setValue call, not one atomic update, and both modes write
        // these four.
        administracionRef.child("dni").setValue(dni);
        administracionRef.child("mail").setValue(mail);
        administracionRef.child("celular").setValue(celular);

        // Edit mode writes no state, dates or registraciones entry and returns immediately.
        if (isEditing) {
            // En caso de edición, aqui ya termino
            doAddLog(administracionRef, "Usuario editó sus datos de registración");
            doReturnOK();
        } else {
            String fechaVencimientoPrueba;
            String fechaVencimiento;
            String fechaGarantiaInicio;
            String mesActual;

            Calendar calendar = Calendar.getInstance();

            // calculo la fecha de garantia (hoy)
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            fechaGarantiaInicio = sdf.format(calendar.getTime());

            // calculo el mes actual
            SimpleDateFormat sdfMes = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
            // The month is taken before the calendar is advanced. A registration on the last day
            // of a month is therefore filed under that month even when its trial end falls in the
            // next one.
            mesActual = sdfMes.format(calendar.getTime());

            // calculo la fecha de vencimiento para 3 dias
            calendar.add(Calendar.DAY_OF_MONTH, 3);
            // Calendar.add rolls over month and year boundaries. The same instant, three days from
            // now, is kept in year-month-day form for the database and in day-month-year form for
            // the dialog.
            fechaVencimientoPrueba = sdf.format(calendar.getTime());
            // formato diferente, en caso de que sea necesario mostrarla al usuario
            SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            fechaVencimiento = sdf2.format(calendar.getTime());

            /***************************************************************************************************
             ** Agrego datos al nodo /administración del equipo
             **************************************************************************************************/
            // Actualizo el estado en el nodo /administracion
            administracionRef.child("estado").setValue("REGISTRADO");
            // Actualizo el saldo en el nodo /administracion
            administracionRef.child("cuenta").setValue("0");
            // Actualizo la fecha de validez de período de prueba
            administracionRef.child("fecha").setValue(fechaVencimientoPrueba);
            // Actualizo la fecha de inicio de garantía
            administracionRef.child("fechaGarantiaInicio").setValue(fechaGarantiaInicio);

            // The log entry goes into administracion/log after the registration fields.
            doAddLog(administracionRef, "Usuario registró equipo");

            /***************************************************************************************************
             ** Agrego datos al nodo /registraciones (tabla general de todas las registraciones de todos los dispositivos)
             **************************************************************************************************/
            DatabaseReference registroRef = database.getReference("registraciones/" + mesActual + "/" + deviceID);
            // The path is registraciones, then the year-month, then the device ID, so registering
            // the same device twice in one month overwrites the same children.
            registroRef.child("devId").setValue(deviceID);
            registroRef.child("estado").setValue("REGISTRADO");
            registroRef.child("fecha").setValue(fechaGarantiaInicio);
            registroRef.child("nombre").setValue(nombre);
            registroRef.child("dni").setValue(dni);
            registroRef.child("mail").setValue(mail);
            registroRef.child("celular").setValue(celular);
            registroRef.child("icc").setValue(iccChip);
            registroRef.child("imei").setValue(imei);
            registroRef.child("prestadora").setValue(operador);

            // The network copy is made only if the earlier config/network read has already
            // arrived. Each child is copied under its own key.
            if (networkNodeChildren != null) {
                DatabaseReference networkRef = registroRef.child("network");
                // Recorrer los hijos del DataSnapshot y copiar los datos al nuevo DatabaseReference
                for (DataSnapshot child : networkNodeChildren) {
                    String targetKey = child.getKey();
                    if (targetKey != null) {
                        Object targetValue = child.getValue();
                        // For a child that has children of its own, getValue returns a nested map,
                        // so the whole subtree is copied in a single write.
                        networkRef.child(targetKey).setValue(targetValue);
                    }
                }
            }

            // Resetear contadores
            Utils.setLastVersionPromptedForReview(RegisterActivity.this, 0);
            Utils.setProcessCompletedCount(RegisterActivity.this, 0);
            Utils.setAppReviewed(RegisterActivity.this, false);

            // The offer depends on commMode alone, not on deviceType, unlike isGSMFieldsEnabled.
            if ((commMode == Devices.CommMode.GPRS_ONLY) || (commMode == Devices.CommMode.BOTH)) {
                // Cuando termino un registro de garantía, si el equipo tiene chip,
                // le ofrezco al usuario contratar el abono
                doShowContratarAbono(fechaVencimiento);
            } else {
                doReturnOK();
            }
        }
    }

    private void doAddLog(DatabaseReference reference, String logMessage) {
        // Timestamps use the es-AR locale in 12-hour form with an AM/PM marker, and the day and
        // month are not zero-padded.
        DateFormat dateFormat = new SimpleDateFormat("d-M-yyyy, h:mm:ss a", new Locale("es", "AR"));

        // Cuándo ocurrió el evento reportado
        Calendar calendar = Calendar.getInstance();
        String dateString = dateFormat.format(calendar.getTime());

        // Al referenciar a "log" y utilizar push(), el nuevo LogMessage se guarda como una lista para cada entrada de log
        reference.child("log").push().setValue(String.format("%1s\n%2s", logMessage, dateString));
    }

    void doShowContratarAbono(final String fechaVencimiento) {
        MarshallDialog builder = Utils.getDialogBuilder(this);
        // The device name fills the placeholder in the offer message.
        String message = String.format(getString(R.string.msg_contratar_abono_named), deviceName);
        builder.setMessage(message)
                .setPositiveButton(R.string.contratar, (dialog, id) -> {
                    Utils.performHapticFeedback(this);
                    doShowChipSelection();
                })
                .setNeutralButton(R.string.ahora_no, (dialog, id) -> {
                    Utils.performHapticFeedback(this);
                    doShowVencimientoPrueba(fechaVencimiento);
                })
                .setOnCancelListener(dialog -> doShowVencimientoPrueba(fechaVencimiento));
        builder.show();
    }

    void doShowChipSelection() {
        Intent intent = new Intent(this, ChipSelectionActivity.class);
        intent.putExtra("DEVICE_ID", deviceID);
        // The result comes back through onActivityResult under RC_CHIP_SELECT.
        startActivityForResult(intent, RC_CHIP_SELECT);
    }

    void doShowVencimientoPrueba(final String fechaVencimiento) {
        MarshallDialog builder = Utils.getDialogBuilder(this);
        // The expiry shown is the day-month-year form of the three-day trial end computed in
        // doRegister.
        String message = String.format(getString(R.string.msg_abono_expire_date), fechaVencimiento);
        builder.setMessage(message)
                .setPositiveButton(R.string.ok, (dialog, id) -> {
                    Utils.performHapticFeedback(this);
                    doReturnOK();
                })
                .setOnCancelListener(dialog -> doReturnOK());
        builder.show();
    }

    void doReturnOK() {
        Intent result = new Intent();
        // This replaces the RESULT_CANCELED set in onCreate, so the caller knows the data was
        // saved.
        setResult(Activity.RESULT_OK, result);

        RegisterActivity.this.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Al volver de la selección de chip, cierro con resultado OK sin importar el resultado
        if (requestCode == RC_CHIP_SELECT) {
            // The registration was written before chip selection opened, so any result code still
            // counts as success.
            doReturnOK();
        }
    }
}
