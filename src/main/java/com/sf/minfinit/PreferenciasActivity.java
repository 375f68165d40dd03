/*
 * Edits the app settings kept in MPreferences: speech, reopening the last profile, four phone
 * numbers, the user's name and an optional local password. onCreate loads the stored values into
 * the controls. Guardar validates and writes them all back before closing, while Cancelar and back
 * close without writing. The password set here is the one GoogleSignInActivity asks for before
 * entering the app.
 */
package com.sf.minfinit;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.sf.minfinit.classes.MPreferences;
import com.sf.minfinit.classes.Utils;

/**
 * <p>
 * Configuración de la aplicación y del nombre del teléfono
 */
public class PreferenciasActivity extends AppCompatActivity {

    private Button btnCancelar = null;
    private Button btnGuardar = null;
    private ToggleButton cbSpeech = null;
    private ToggleButton cbLastState = null;
    private EditText etPhone911 = null;
    private EditText etPhoneMedic = null;
    private EditText etPhoneAsalto = null;
    private EditText etPhoneFire = null;
    private EditText etNombre = null;
    private ToggleButton toggleClave = null;
    private EditText etClave = null;
    private EditText etRepetirClave = null;

    View titleLayout;
    BitmapDrawable currentTitleBackground;

    // --------------------------------------------------------------------------------------------
    // onCreate
    // --------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferencias);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // Ajustar el padding para compensar para los dispositivos que tienen barra en la parte inferior
        Utils.setBottomPadding(findViewById(R.id.rootView));

        // Obtener las referencias de los campos:
        this.cbSpeech = findViewById(R.id.optionSpeech);
        this.cbLastState = findViewById(R.id.optionLastProfile);
        this.etPhone911 = findViewById(R.id.etEmergenciasPhone);
        this.etPhoneAsalto = findViewById(R.id.etAsaltoPhone);
        this.etPhoneMedic = findViewById(R.id.etMedicPhone);
        this.etPhoneFire = findViewById(R.id.etFirePhone);
        this.etNombre = findViewById(R.id.etNombre);
        this.etClave = findViewById(R.id.etClave);
        this.etRepetirClave = findViewById(R.id.etRepetirClave);

        this.toggleClave = findViewById(R.id.optionClave);

        // Attached before the stored value is applied below, so loading a checked state enables
        // both password fields. The listener fires only on a change, so an unchanged initial state
        // leaves the fields as the layout defines them.
        this.toggleClave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                etClave.setEnabled(isChecked);
                etRepetirClave.setEnabled(isChecked);
            }
        });

        // Inicializar los valores
        MPreferences mPreferences = MPreferences.getInstance(this);
        this.cbSpeech.setChecked(mPreferences.isSpeechApp());
        this.cbLastState.setChecked(mPreferences.isLastOpenState());
        this.etPhone911.setText( mPreferences.getTelefono911() );
        this.etPhoneAsalto.setText( mPreferences.getTelefonoAsalto() );
        this.etPhoneMedic.setText( mPreferences.getTelefonoMedic() );
        this.etPhoneFire.setText( mPreferences.getTelefonoFire() );
        this.etNombre.setText( mPreferences.getNombre() );
        this.toggleClave.setChecked( mPreferences.hasClave() );
        // Both fields start with the stored password, so saving without touching them passes the
        // match check.
        this.etClave.setText( mPreferences.getPassword() );
        this.etRepetirClave.setText( mPreferences.getPassword() );

        // Botones
        this.btnCancelar = findViewById(R.id.btnCancelar);
        this.btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.performHapticFeedback(PreferenciasActivity.this);

                finish();
            }
        });

        this.btnGuardar = findViewById(R.id.btnGuardar);
        this.btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.performHapticFeedback(PreferenciasActivity.this);

                doSave();
            }
        });

        // Botón Back:
        ImageButton btnBack = findViewById(R.id.buttonBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }


    // --------------------------------------------------------------------------------------------
    // onResume
    // --------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();

        // Header painting waits for the first layout pass so titleLayout has its final size; the
        // listener removes itself, and it is registered only on the first resume.
        if (null == this.titleLayout) {
            titleLayout = findViewById(R.id.titleLayout);
            titleLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    titleLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    doPaintHeader(R.color.marshall_blue_start, R.color.marshall_blue_end);
                }
            });
        }
    }

    // --------------------------------------------------------------------------------------------
    // Actualiza la imagen de fondo
    // --------------------------------------------------------------------------------------------
    void doPaintHeader(int resColorStart, int resColorEnd) {
        this.currentTitleBackground = Utils.doPaintHeader(this, this.titleLayout, this.currentTitleBackground, resColorStart, resColorEnd);
    }


    // --------------------------------------------------------------------------------------------
    // doSave
    // --------------------------------------------------------------------------------------------
    void doSave() {
        // Hides the keyboard before any validation alert can appear.
        Utils.hideSoftKeyboard(PreferenciasActivity.this, etNombre);

        // The password is validated only when the toggle is on, and both values are trimmed, so
        // "abc " and "abc" match. An empty or mismatched password returns before any setter runs,
        // so nothing is written and the screen stays open.
        if (this.toggleClave.isChecked()) {
            String clave = etClave.getText().toString().trim();
            String claveRepetida = etRepetirClave.getText().toString().trim();
            if (clave.isEmpty()) {
                Utils.alert(this, "La clave no puede ser vacía");
                etClave.requestFocus();
                return;
            } else if (!clave.equals(claveRepetida)) {
                Utils.alert(this, "Las claves deben coincidir");
                etRepetirClave.requestFocus();
                return;
            }
        }

        MPreferences mPreferences = MPreferences.getInstance(this);
        mPreferences.setSpeechApp( this.cbSpeech.isChecked() );
        mPreferences.setLastOpenState( this.cbLastState.isChecked() );
        mPreferences.setTelefono911(this.etPhone911.getText().toString());
        mPreferences.setTelefonoAsalto(this.etPhoneAsalto.getText().toString());
        mPreferences.setTelefonoMedic(this.etPhoneMedic.getText().toString());
        mPreferences.setTelefonoFire(this.etPhoneFire.getText().toString());
        mPreferences.setNombre( this.etNombre.getText().toString() );
        // With the toggle off, only the flag is cleared and the previous password stays stored;
        // GoogleSignInActivity then skips the password step because it checks the flag first.
        mPreferences.setClave( this.toggleClave.isChecked() );
        if (this.toggleClave.isChecked()) {
            // Stored trimmed, the same way the sign-in screen trims what the user types before
            // comparing.
            mPreferences.setPassword(this.etClave.getText().toString().trim());
        }

        mPreferences.save();

        finish();
    }
}
