/*
 * Edits an existing connection profile, or creates one when the intent carries no known
 * "profileId" extra, through a form of text fields and two spinners. Saving first validates the
 * form, then builds a temporary profile and has a DeviceHandler check it against the device while
 * a progress dialog is shown. Only when the credentials pass and the device config has been read
 * once are missing default name and message nodes written, the real profile updated and stored,
 * and the push topic subscriptions moved. The deviceHandler field doubles as a cancel flag:
 * Cancel, an error or the end of the config read set it to null, and later callbacks do nothing
 * when it is null.
 */
package com.sf.minfinit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sf.minfinit.classes.ConnectionProfile;
import com.sf.minfinit.classes.ConnectionProfileList;
import com.sf.minfinit.classes.Devices;
import com.sf.minfinit.classes.MPreferences;
import com.sf.minfinit.classes.Utils;
import com.sf.minfinit.devicecontrol.DeviceHandler;

public class ProfileEditActivity extends AppCompatActivity {

    private static final String TAG = "ProfileABMActivity";

    ConnectionProfileList profileList;

    /**
     * True when the activity creates a new profile; false when it edits one already in
     * profileList.
     */
    boolean isAlta = false;
    ConnectionProfile profile = null;
    /**
     * Device id and subscriber group as they were when editing began, kept so a later save can
     * unsubscribe from the old topic. Both stay null for a new profile, which skips the
     * unsubscribe.
     */
    String oldId = null;
    String oldGrupoSuscriptor = null;

    View titleLayout;
    /**
     * Background last produced by Utils.doPaintHeader, handed back to it on the next paint.
     */
    BitmapDrawable currentTitleBackground;

    EditText textPassword;

    EditText textName;
    EditText textGrupo;
    EditText textProfileId;
    EditText etNombreUsuario;

    ImageButton buttonReadQR;
    Spinner spinnerModelo;
    Spinner spinnerCamaras;
    DeviceHandler deviceHandler;


    String[] camaras = new String[]{
            "NINGUNO",
            "HIKVISION Hik-Connect",
            "ISMS 7.0",
            "BitVision",
            "EZVIZ",
            "XMEye",
            "DMSS",
            "EasyViewer Pro",
            "Hik-Partner Pro",
            "Cygnus Mobile Viewer"
    };

    // id de cada camara, en el mismo orden que camaras
    int[] camarasId = new int[]{0, 3, 4, 8, 9, 10, 11, 12, 13, 7};

    /**
     * Request code used to match the QR reader's result in onActivityResult.
     */
    private static final int RC_READ_QR = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        Utils.setBottomPadding(findViewById(R.id.rootView));

        buttonReadQR = findViewById(R.id.buttonReadQR);

        etNombreUsuario = findViewById(R.id.etNombreUsuario);

        textPassword = findViewById(R.id.profile_password);

        textName = findViewById(R.id.profile_name);
        textGrupo = findViewById(R.id.grupoSuscriptor);
        textProfileId = findViewById(R.id.profile_id);
        spinnerModelo = findViewById(R.id.spModelo);
        spinnerCamaras = findViewById(R.id.spCamaras);

        profileList = ConnectionProfileList.getInstance(this);

        // busco si el profile id esta definida..
        Intent it = getIntent();
        String profileId = it.getStringExtra("profileId");

        // A missing or empty extra, or an id that profileList does not find, falls through to a
        // fresh profile below.
        if (profileId != null && !profileId.isEmpty()) {
            profile = profileList.getProfileByID(profileId);
        } else {
            profile = null;
        }

        if (profile == null) {
            profile = new ConnectionProfile();
            isAlta = true;
        } else {
            isAlta = false;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item, Devices.modelos);
        spinnerModelo.setAdapter(adapter);


        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(this, R.layout.simple_spinner_item, camaras);
        spinnerCamaras.setAdapter(adapter2);

        // The QR button is shown for one panel model only and hidden for every other model.
        spinnerModelo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    String modelo = Devices.modelos[position];
                    if (modelo.equals("Marshall 3 dual Infinit")) {
                        buttonReadQR.setVisibility( View.VISIBLE );
                    } else {
                        buttonReadQR.setVisibility( View.GONE );
                    }
                }catch (Exception e){}
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        buttonReadQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doReadQR();
            }
        });

        spinnerCamaras.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Button btnCancelar = findViewById(R.id.btnCancelar);
        btnCancelar.setHapticFeedbackEnabled(true);
        btnCancelar.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Utils.performHapticFeedback(ProfileEditActivity.this);
                        finish();
                    }
                });

        Button btnGuardar = findViewById(R.id.btnGuardar);
        btnGuardar.setHapticFeedbackEnabled(true);
        btnGuardar.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Utils.performHapticFeedback(ProfileEditActivity.this);
                        doSave();
                    }
                });

        ImageButton btnBack = findViewById(R.id.buttonBack);
        btnBack.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });

        // cargo el nombre del usuario
        etNombreUsuario.setText(MPreferences.getInstance(this).getNombre());


        if (!isAlta) {
            // estoy en EDICION
            Log.d(TAG, "Edicion: ");

            // Captured before any edits so saveDataAndReturn can tell whether the topic changed.
            oldId = profile.getDeviceID();
            oldGrupoSuscriptor = profile.getGrupoSuscriptor();

            textPassword.setText(profile.getPassword());
            textName.setText(profile.getProfileName());
            textGrupo.setText(profile.getGrupoSuscriptor());
            textProfileId.setText(profile.getDeviceID());
           // A stored model index beyond the model list leaves the spinner at its default
           // position.
           if (profile.getPanelModelIndex() < Devices.modelos.length) {
                spinnerModelo.setSelection(profile.getPanelModelIndex());
            }
            // pongo el indice de la camara
            int indexCamara = getCameraIndex(profile.getCamaraIndex());
            spinnerCamaras.setSelection(indexCamara);
        }
    }

    /**
     * Maps a stored camera id back to its spinner position; an id that is not in camarasId gives
     * 0, the first entry.
     */
    private int getCameraIndex(int idCamara) {
        for (int i = 0; i < camarasId.length; i++) {
            if (camarasId[i] == idCamara) {
                return i;
            }
        }
        return 0;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The null check registers the layout listener once, on the first resume.
        if (titleLayout == null) {
            titleLayout = findViewById(R.id.titleLayout);
            titleLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener right away means the header is painted a single time,
                    // after the first layout pass has given titleLayout its size.
                    titleLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    doPaintHeader(R.color.marshall_blue_start, R.color.marshall_blue_end);
                }
            });
        }
    }

    void doPaintHeader(int color1, int color2) {
        currentTitleBackground = Utils.doPaintHeader(this, titleLayout, currentTitleBackground, color1, color2);
    }

    /**
     * Validates the form and, when it passes, starts the device check; nothing is stored here.
     */
    void doSave() {

        Utils.hideSoftKeyboard(this, textPassword);

        String pass = textPassword.getText().toString().trim();
        String name = textName.getText().toString().trim();
        String deviceId = textProfileId.getText().toString().trim();
        String grupo = textGrupo.getText().toString().trim();
        String nombre = etNombreUsuario.getText().toString();

        // The password must have at least 4 characters after trimming, and every other field must
        // be non-empty; the user name is not trimmed, so spaces alone pass.
        if (pass.isEmpty() || pass.length() < 4 ||
                name.isEmpty() ||
                deviceId.isEmpty() ||
                grupo.isEmpty() ||
                nombre.isEmpty()) {

            Utils.alert(this, R.string.alert_general_title, R.string.msg_bad_values);

        } else {

            ConnectionProfile profileTmp = profileList.getProfileByDeviceId(deviceId);
            if (profileTmp != null) {
                // A match on the profile being edited is allowed, so saving an unchanged device id
                // is not reported as a duplicate.
                if (!profileTmp.getProfileID().equals(profile.getProfileID())) {
                    // ya existe otro profile con el MISMO device id
                    Log.d(TAG, "onClickSave: mismo device id ");

                    Utils.alert(ProfileEditActivity.this, R.string.alert_general_title, R.string.msg_existing_profile);

                    return;
                }
            }

            doCheckDefaultNodes();

        }
    }

    /**
     * Copies the trimmed form values into p; shared by the temporary profile used for the device
     * check and the real profile saved afterwards.
     */
    void setData(ConnectionProfile p) {

        String pass = textPassword.getText().toString().trim();
        String name = textName.getText().toString().trim();
        String deviceId = textProfileId.getText().toString().trim();
        String grupo = textGrupo.getText().toString().trim();

        p.setPanelModelIndex(spinnerModelo.getSelectedItemPosition());
        p.setPassword(pass);
        p.setProfileName(name);
        p.setDeviceID(deviceId);
        p.setGrupoSuscriptor(grupo);

        // camaras
        p.setCamaraIndex(camarasId[ spinnerCamaras.getSelectedItemPosition() ]);

    }

    /**
     * Runs only after the device check and config read succeed.
     */
    void saveDataAndReturn() {

        String nombre = etNombreUsuario.getText().toString();

        // actualizo el profile con los nuevos datos
        setData(profile);

        // guardo el profile en las preferences
        profileList.setProfile(profile);

        if (oldId != null && oldGrupoSuscriptor != null) {
            // The topic name is the device id followed by the group, e.g. "F1234567" and "A" give
            // "F1234567A"; the old topic is dropped only when either part changed.
            if (!oldId.equals(profile.getDeviceID()) || !oldGrupoSuscriptor.equals(profile.getGrupoSuscriptor())) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(oldId + oldGrupoSuscriptor);
                Log.d(TAG, "unsuscribeFromTopic : " + oldId + oldGrupoSuscriptor);
            }
        }

        // Subscribes on every save, whether or not the topic changed.
        FirebaseMessaging.getInstance().subscribeToTopic(profile.getDeviceID() + profile.getGrupoSuscriptor());
        Log.d(TAG, "suscribe to Topic : " + profile.getDeviceID() + profile.getGrupoSuscriptor());


        // guardo el nombre del usuario
        MPreferences.getInstance(ProfileEditActivity.this).setNombre(nombre);
        MPreferences.getInstance(ProfileEditActivity.this).save();

        // Tells the caller a profile was saved; Cancel and Back finish without setting a result.
        setResult(Activity.RESULT_OK);

        finish();
    }

    void doCheckDefaultNodes() {
        // A separate profile is checked so the stored profile is not modified if the check fails
        // or is cancelled.
        final ConnectionProfile profile = new ConnectionProfile();
        setData(profile);

        final ProgressDialog dialog = Utils.getProgressDialogBuilder(this);
        dialog.setTitle("Por favor espere...");
        dialog.setMessage("Verificando credenciales...");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);

        deviceHandler = new DeviceHandler(ProfileEditActivity.this, profile, false, new DeviceHandler.DeviceHandlerCallback() {
            @Override
            public void updateDevice() {
                // Aligns the model spinner with the type the device reports. A negative index,
                // meaning no match, leaves the user's choice. Because setData runs again in
                // saveDataAndReturn, the saved model index follows the device.
                int modelo = Devices.deviceTypeToModelIndex(deviceHandler.getDeviceType());
                if (modelo >= 0) {
                    if (spinnerModelo.getSelectedItemPosition() != modelo) {
                        spinnerModelo.setSelection(modelo);
                    }
                }
            }

            @Override
            public void updateDeviceConnection() {
            }

            @Override
            public void updateStatus(Devices.DeviceStatusField field, boolean status) {
            }

            @Override
            public void error(String error, String msg) {
                // After cancellation no alert is shown, but the dialog is still dismissed.
                if (deviceHandler != null) {
                    Utils.alert(ProfileEditActivity.this, error, msg);
                    deviceHandler = null;
                }
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void credentialsOK() {
                if (deviceHandler != null) {
                    // The config is read once, so each save checks the current state of the nodes.
                    final DatabaseReference config = deviceHandler.getConfig();
                    config.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Cancelled while the config was read: nothing is written or saved.
                            if (deviceHandler == null) {
                                return;
                            }
                            // Each group of defaults is written only when its first entry is
                            // missing, so names or messages already set on the device are kept.
                            if ( ! dataSnapshot.hasChild("remotes/names/n1")) {
                                deviceHandler.setRemotesNamesDefaultValues(config);
                            }
                            if ( ! dataSnapshot.hasChild("sos/names/n1")) {
                                deviceHandler.setNodeSOSNamesDefaultValues(config);
                            }
                            if ( ! dataSnapshot.hasChild("sos/mensajes/m1")) {
                                deviceHandler.setNodeSOSMensajesDefaultValues(config);
                            }
                            if ( ! dataSnapshot.hasChild("zones/names/z1")) {
                                deviceHandler.setNodeZonesNamesDefaultValues(config);
                            }

                            // finishConfig runs before saveDataAndReturn so the dialog is
                            // dismissed before the activity finishes.
                            finishConfig();
                            saveDataAndReturn();

                        }
                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // A failed read dismisses the dialog without saving, and the form
                            // stays open.
                            Log.d(TAG, "Failed to read value.", databaseError.toException());
                            finishConfig();
                        }
                        private void finishConfig() {
                            deviceHandler = null;
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }

            @Override
            public void onResponseReceived(String error, String errorMsg, Devices.CommandResult result) {
            }
        });
        // Cancelling only clears deviceHandler; a callback that arrives later sees null and does
        // nothing.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deviceHandler = null;
                dialogInterface.dismiss();
            }
        });
        dialog.show();
        // Started after show so the dialog is visible before any callback can dismiss it.
        deviceHandler.checkDeviceInfo();
    }

    void doReadQR() {
        Intent i = new Intent(this, CameraActivity.class);
        startActivityForResult(i, RC_READ_QR);
    }

    /**
     * Takes the part of the QR text before the first ';', keeps its last 7 characters and puts "F"
     * in front. For example "AB123456789;x" gives "F3456789". A part shorter than 7 characters,
     * such as "12345" giving "F12345", fails the length check and leaves the field as it was. Text
     * without ';' is ignored.
     */
    void setDeviceIDFromQR(String qr) {
        if (qr != null && qr.contains(";")) {
            String[] qrParts = qr.split(";");
            String ID = qrParts[0];
            if (ID.length() > 7) {
                ID = ID.substring(ID.length() - 7);
            }
            ID = "F" + ID; // le genero la F adelante
            if (ID.length() == 8) {
                textProfileId.setText(ID);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_READ_QR) {
            if (resultCode == Activity.RESULT_OK) {

                // A successful result without the code extra changes nothing.
                if (data.hasExtra(Utils.CODE)) {
                    // muestro el resultado en la ventana de texto
                    final String code = data.getStringExtra(Utils.CODE);

                    // The field is set 100 ms later on the looper of the thread running
                    // onActivityResult, rather than at once.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setDeviceIDFromQR(code);
                        }
                    }, 100);
                }
            }
        }
    }

}
