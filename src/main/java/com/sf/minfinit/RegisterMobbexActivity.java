/*
 * Shows a form for name, DNI, email and phone, prefills it from the device's "administracion" node
 * in Firebase once MobbexHandler reports its data loaded, validates the input, and asks the
 * handler to create a customer. On success the created customer is saved through the handler to
 * Firebase, then its state is changed to suspended, and either outcome finishes with RESULT_OK. A
 * failed save offers a retry that reuses the created customer, so creation is not repeated.
 * progessDialog doubles as the busy flag: doRegister does nothing while it is set, and
 * hideProgress clears it. load_data reads through administracionRef, which doConnectToFirebase
 * sets.
 */
package com.sf.minfinit;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sf.minfinit.classes.MarshallDialog;
import com.sf.minfinit.classes.Utils;
import com.sf.minfinit.mobbex.MobbexCustomer;
import com.sf.minfinit.mobbex.MobbexHandler;
import com.sf.minfinit.mobbex.MobexxCustomerCreated;

public class RegisterMobbexActivity extends AppCompatActivity {

    private static final String TAG = "RegisterMobbexActivity";

    EditText textEditNombre;
    EditText textEditDNI;
    EditText textEditMail;
    EditText textEditTelefono;

    /**
     * Taken from the DEVICE_ID extra; it roots the Firebase path and is the first part of
     * deviceInfo.
     */
    String deviceID;
    MobbexHandler mobbexHandler;

    // Firebase Instance
    private FirebaseDatabase database = null;
    /**
     * Points at "<deviceID>/administracion"; load_data reads it once per call.
     */
    private DatabaseReference administracionRef = null;

    /**
     * Non-null only while a request or save is in flight; hideProgress dismisses it and sets it
     * back to null.
     */
    ProgressDialog progessDialog;

    // Header background transition
    View titleLayout;
    /**
     * Utils.doPaintHeader receives this drawable and returns the replacement, so each paint starts
     * from the previous background.
     */
    BitmapDrawable currentTitleBackground;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_mobbex);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        View rootView = findViewById(R.id.rootView);
        Utils.setBottomPadding(rootView);

        // Obtiene el ID de Dispositivo
        Intent intent = getIntent();
        deviceID = intent.getStringExtra("DEVICE_ID");
        // A null or empty extra falls back to a fixed ID, so the Firebase path and deviceInfo
        // always have a non-empty first segment.
        if (deviceID == null || deviceID.isEmpty() ) {
            deviceID = "00000000";
        }

        //Binding UI Fields
        textEditNombre = findViewById(R.id.textEditNombre);
        textEditDNI = findViewById(R.id.textEditDNI);
        textEditMail = findViewById(R.id.textEditMail);
        textEditTelefono = findViewById(R.id.textEditTelefono);

        //Return button
        ImageButton buttonBack = findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //Cancel button
        Button btnCancel = findViewById(R.id.btnCancelar);
        btnCancel.setHapticFeedbackEnabled(true);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                finish();
            }
        });

        //Register button
        Button btnRegister = findViewById(R.id.btnGuardar);
        btnRegister.setHapticFeedbackEnabled(true);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                doRegister();
            }
        });

        // When the handler signals its data is loaded, the form is prefilled from Firebase; the
        // global-data callback does nothing here.
        mobbexHandler = new MobbexHandler(deviceID, new MobbexHandler.MobbexLoadInterface() {
            @Override
            public void onDataLoaded() {
                load_data();
            }

            @Override
            public void onGlobalDataLoaded() {
            }
        });

        // External Intent Result
        Intent result = new Intent();
        // Preset to cancelled so that leaving through either button or the system back reports
        // cancellation; only doReturnOK replaces it with RESULT_OK.
        setResult(RESULT_CANCELED, result);

        //Conectar a Firebase
        doConnectToFirebase();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //titleLayout background
        if (titleLayout == null) {
            // The null check adds the layout listener only on the first resume; the listener
            // removes itself, so the header is painted once, after the first layout has given the
            // view its size.
            titleLayout  = findViewById(R.id.titleLayout);
            titleLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    titleLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    doPaintHeader(R.color.marshall_blue_start, R.color.marshall_blue_end);
                }
            });
        }
    }

    void doPaintHeader(int fromColor, int toColor) {
        currentTitleBackground = Utils.doPaintHeader(this, titleLayout, currentTitleBackground, fromColor, toColor);
    }

    void doConnectToFirebase() {
        this.database = FirebaseDatabase.getInstance();
        this.administracionRef = this.database.getReference(deviceID+"/administracion");
    }

    void load_data() {
        // A single read, not a live listener, so later changes in the database do not overwrite
        // what the user types.
        administracionRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                textEditNombre.setText(dataSnapshot.child("/nombre").getValue(String.class));
                textEditDNI.setText(dataSnapshot.child("/dni").getValue(String.class));
                textEditMail.setText(dataSnapshot.child("/mail").getValue(String.class));
                textEditTelefono.setText(dataSnapshot.child("/celular").getValue(String.class));
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A failed read is only logged; the fields keep whatever they already hold.
                Log.d(TAG, "Failed to read value.", error.toException());
            }
        });
    }

    void doRegister() {

        // The keyboard is hidden before the busy check, so a repeated tap still closes it.
        Utils.hideSoftKeyboard(RegisterMobbexActivity.this, textEditNombre);

        if (progessDialog != null) return;

        // Values are trimmed, so whitespace-only input counts as empty and the length limits count
        // only the inner characters.
        String name = textEditNombre.getText().toString().trim();
        String dni = textEditDNI.getText().toString().trim();
        String mail = textEditMail.getText().toString().trim();
        String phone = textEditTelefono.getText().toString().trim();

        // Name
        if (name.isEmpty()) {
            Log.d(TAG, "onClickSave. Name: isEmpty ");
            Utils.alert(RegisterMobbexActivity.this, R.string.alert_general_title, R.string.msg_name_empty);
            return;
        }
        if (name.length() < 4) {
            Log.d(TAG, "onClickSave. Name: isInvalid ");
            Utils.alert(RegisterMobbexActivity.this, R.string.alert_general_title, R.string.msg_name_invalid);
            return;
        }

        // DNI
        if (dni.isEmpty()) {
            Log.d(TAG, "onClickSave. DNI: isEmpty ");
            Utils.alert(RegisterMobbexActivity.this, R.string.alert_general_title, R.string.msg_dni_empty);
            return;
        }
        // Only the length is checked: "1234567" passes and "123456" fails, whatever the characters
        // are.
        if (dni.length() < 7) {
            Log.d(TAG, "onClickSave. DNI: isInvalid ");
            Utils.alert(RegisterMobbexActivity.this, R.string.alert_general_title, R.string.msg_dni_invalid);
            return;
        }

        // Mail
        if (mail.isEmpty()) {
            Log.d(TAG, "onClickSave. Mail: isEmpty ");
            Utils.alert(RegisterMobbexActivity.this, R.string.alert_general_title, R.string.msg_mail_empty);
            return;
        }
        if (!Utils.isValidEmail(mail)) {
            Log.d(TAG, "onClickSave. Mail: isInvalid ");
            Utils.alert(RegisterMobbexActivity.this, R.string.alert_general_title, R.string.msg_mail_invalid);
            return;
        }

        // Phone
        if (phone.isEmpty()) {
            Log.d(TAG, "onClickSave. Celular: isEmpty ");
            Utils.alert(RegisterMobbexActivity.this, R.string.alert_general_title, R.string.msg_celular_empty);
            return;
        }
        // Phone needs at least 6 characters after trimming, e.g. "12345" fails.
        if (phone.length() < 6) {
            Log.d(TAG, "onClickSave. Celular: isInvalid ");
            Utils.alert(RegisterMobbexActivity.this, R.string.alert_general_title, R.string.msg_celular_invalid);
            return;
        }

        // The four values are joined in order with dashes, and null becomes "null": deviceID "A1",
        // icc "89", type "X" and an empty prestadora give "A1-89-X-".
        String deviceInfo = String.format("%1$s-%2$s-%3$s-%4$s", deviceID, mobbexHandler.getIcc(), mobbexHandler.getDevTypeString(), mobbexHandler.getPrestadora());
        // The customer carries the trimmed values that passed validation.
        MobbexCustomer customer = new MobbexCustomer();
        customer.name = name;
        customer.dni = dni;
        customer.email = mail;
        customer.phone = phone;

        // Progress dialog
        progessDialog = Utils.getProgressDialogBuilder(this);
        progessDialog.setTitle("Por favor espere...");
        progessDialog.setMessage("Registrando...");
        progessDialog.setIndeterminate(true);
        progessDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progessDialog.setMax(1);
        progessDialog.setCancelable(false);
        progessDialog.show();

        // Success goes to saveCustomerToFirebase with the created result. On error the dialog is
        // closed and the handler's message is shown, or a generic one when it is null or empty;
        // the activity stays open so the user can tap register again.
        mobbexHandler.createCustomer(this,
                customer, deviceInfo,
                this::saveCustomerToFirebase,
                errMessage -> {
                    hideProgress();

                    if (errMessage != null && !errMessage.isEmpty()) {
                        Utils.alert(RegisterMobbexActivity.this, errMessage);
                        return;
                    }
                    Utils.alert(RegisterMobbexActivity.this, "Ha ocurrido un error en la registración. Intente nuevamente");
                });
    }

    /**
     * The progress dialog stays up through both the save and the state change; every final branch
     * calls hideProgress. showErrorSaving calls this again with the same created result.
     */
    private void saveCustomerToFirebase(MobexxCustomerCreated created) {

        mobbexHandler.setMobbexDataFirebase(created, (savedCustomer) -> {

            // Suspend the account
            mobbexHandler.changeCustomerState(this,
                    false,
                    (suspendedResult -> {

                        Log.d(TAG, "Cuenta suspendida");
                        hideProgress();
                        doReturnOK();

                    }), (cannotSuspend -> {

                        Log.d(TAG, "ERROR: Cuenta no suspendida");
                        hideProgress();
                        doReturnOK();

                    })
            );

        }, (savingCustomerError -> {

            // A failed save closes the progress dialog and offers a retry.
            hideProgress();
            showErrorSaving(created);
        }));

    }

    /**
     * Three exits: yes shows a new progress dialog and reruns the save with the same result; no
     * and cancelling the dialog both finish with RESULT_OK, since the customer was already
     * created.
     */
    void showErrorSaving(MobexxCustomerCreated result) {

        MarshallDialog dialog = Utils.getDialogBuilder(this);

        dialog.setOnCancelListener(dialogInterface -> {
            doReturnOK();
        });

        String msg = "La registración fue exitosa, pero ocurrió un error al guardar los datos, ¿Desea reintentar?";
        dialog.setMessage(msg);
        dialog.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.performHapticFeedback(RegisterMobbexActivity.this);
                // Stored in progessDialog so that hideProgress in the save callbacks dismisses
                // this new dialog.
                progessDialog = Utils.getProgressDialogBuilder(RegisterMobbexActivity.this);
                progessDialog.setTitle("Por favor espere...");
                progessDialog.setMessage("Guardando datos...");
                progessDialog.setIndeterminate(true);
                progessDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progessDialog.setMax(1);
                progessDialog.setCancelable(false);
                progessDialog.show();
                saveCustomerToFirebase(result);
            }
        });
        dialog.setNegativeButton(R.string.no, (dialogInterface, which) -> {
            Utils.performHapticFeedback(RegisterMobbexActivity.this);
            doReturnOK();
        });
        dialog.show();
    }

    private void hideProgress() {
        // Safe to call more than once; setting the field to null lets doRegister run again.
        if (progessDialog != null) {
            progessDialog.dismiss();
            progessDialog = null;
        }
    }

    void doReturnOK() {
        // Replaces the cancelled result preset in onCreate before finishing.
        Intent result = new Intent();
        setResult(RESULT_OK, result);
        finish();
    }
}
