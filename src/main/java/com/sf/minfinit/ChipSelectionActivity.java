/*
 * Lets the user choose a chip or premium plan for the device whose id arrives in the intent, and
 * records that choice in Firebase under the device's administracion node. onCreate looks up the
 * saved connection profile, sets up the buttons and starts a one-time read of the device type.
 * Once the handler reports its global data, a WebView loads the subscription page, and the terms
 * checkbox and buttons unlock. The "other chip" path asks for confirmation and returns OK. The
 * main path goes through Mobbex registration in a sub-activity, account activation and an external
 * card page, and onResume re-checks payment data when the user comes back. The result stays
 * RESULT_CANCELED unless doReturnOK runs.
 */
package com.sf.minfinit;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sf.minfinit.classes.ConnectionProfile;
import com.sf.minfinit.classes.ConnectionProfileList;
import com.sf.minfinit.classes.Devices;
import com.sf.minfinit.classes.MarshallDialog;
import com.sf.minfinit.classes.Utils;
import com.sf.minfinit.mobbex.MobbexHandler;
import com.sf.minfinit.mobbex.MobbexSubscriber;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ChipSelectionActivity extends AppCompatActivity {
    private final String TAG = "ChipSelectActivity";
    /**
     * Request code that onActivityResult matches to recognise the result coming back from
     * RegisterMobbexActivity.
     */
    private final int RC_MOBBEX_REGISTER = 101;

    Button buttonChipMarshall, buttonChipOtro;
    CheckBox checkTerms;
    ProgressBar progressBar;
    WebView webview;
    TextView textViewCargando;
    View titleLayout;
    TextView viewtitle;
    /**
     * Passed back into Utils.doPaintHeader on each repaint and replaced with the drawable it
     * returns.
     */
    BitmapDrawable currentTitleBackground;
    /**
     * Guard so the load-time check in checkData runs at most once; doShowRegisterMobbex also sets
     * it to suppress that check.
     */
    boolean mobbexDataLoaded;
    /**
     * Non-null only after openWebsiteMobbexCard; onResume calls it so coming back from the
     * external card page re-checks payment info.
     */
    MobbexHandler.MobbexInterfaceCC mobbexInterface;

    /**
     * Stays NONE until checkDeviceInfo reads devType; any type other than MIP gets the chip
     * wording.
     */
    private Devices.DeviceType deviceType;

    // Firebase vars
    private FirebaseDatabase database = null;
    /**
     * Both references are rooted at deviceID, so every read and write here is scoped to this one
     * device.
     */
    private DatabaseReference administracionRef = null;
    private DatabaseReference passwordRef = null;

    String deviceID;

    ConnectionProfileList profileList;
    ConnectionProfile profile = null;
    /**
     * Shared by doCheckMobbbexUserInfo and checkMobbexCard; null means no dialog is showing or the
     * user cancelled it, and the async callbacks test for that.
     */
    ProgressDialog progessDialog;
    MobbexHandler mobbexHandler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chip_selection);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        Utils.setBottomPadding(findViewById(R.id.rootView));

        mobbexInterface = null;
        mobbexDataLoaded = false;
        deviceType = Devices.DeviceType.NONE;

        Intent theIntent = getIntent();
        deviceID = theIntent.getStringExtra("DEVICE_ID");
        // A missing or empty extra falls back to a fixed id, so the profile lookup and the
        // Firebase paths still get a key.
        if (deviceID == null || deviceID.isEmpty()) {
            deviceID = "00000000";
        }

        profileList = ConnectionProfileList.getInstance(this);
        profile = profileList.getProfileByDeviceId(deviceID);
        if (profile == null) {
            finish();
        }

        viewtitle = findViewById(R.id.viewtitle);
        buttonChipMarshall = findViewById(R.id.button_chip_marshall);
        buttonChipOtro = findViewById(R.id.button_chip_otro);
        checkTerms = findViewById(R.id.checkTerms);

        // onDataLoaded only re-runs the check, while onGlobalDataLoaded also loads the web page,
        // so the page waits for the global data.
        mobbexHandler = new MobbexHandler(deviceID, new MobbexHandler.MobbexLoadInterface() {
            @Override
            public void onDataLoaded() {
                checkData();
            }

            @Override
            public void onGlobalDataLoaded() {
                checkData();
                doLoadWeb();
            }

            private void checkData() {
                // Runs only when a subscription is available, the user is registered and no
                // payment method is stored. It then fetches user info silently, with no progress
                // dialog and no finish.
                if (!mobbexDataLoaded && mobbexHandler.hasMobbexSuscriptionAvailable() && mobbexHandler.hasMobbexRegisterUser() && !mobbexHandler.hasMobbexMedioPago()) {
                    mobbexDataLoaded = true;
                    doCheckMobbbexUserInfo(false, false);
                }
            }
        });

        webview = findViewById(R.id.webview);
        textViewCargando = findViewById(R.id.textViewCargando);
        progressBar = findViewById(R.id.progressBar);
        // The loading indicators stay visible until onPageFinished hides them.
        progressBar.setVisibility(View.VISIBLE);
        textViewCargando.setVisibility(View.VISIBLE);

        // Toolbar buttons
        ImageButton buttonBack = findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doReturnCancel();
            }
        });

        Button buttonReadTerms = findViewById(R.id.buttonReadTerms);
        buttonReadTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTermsAndConditions();
            }
        });

        // Unchecked before the listener is attached, so this call fires no callback. The box stays
        // disabled until the page finishes loading, so the terms can't be accepted before they are
        // shown.
        checkTerms.setChecked(false);
        checkTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                checkAcceptance();
            }
        });
        checkTerms.setEnabled(false);

        buttonChipOtro.setHapticFeedbackEnabled(true);
        buttonChipOtro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performHapticFeedback(ChipSelectionActivity.this);
                doShowCHIPAlert();
            }
        });
        // onPageFinished is where this button becomes enabled.
        buttonChipOtro.setEnabled(false);
        buttonChipOtro.setVisibility(View.GONE);

        buttonChipMarshall.setHapticFeedbackEnabled(true);
        buttonChipMarshall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performHapticFeedback(ChipSelectionActivity.this);
                doRegister("CHIP_MX_PDTE");
            }
        });
        // Only checkAcceptance enables this button: the terms box must be both enabled and
        // checked.
        buttonChipMarshall.setEnabled(false);

        //  Result code initial value
        setResult(RESULT_CANCELED, new Intent());

        // Conectar a firebase
        doConnectToFirebase();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The lookup and listener run on the first onResume only. The listener removes itself, so
        // the header is painted once, after layout has given titleLayout its real size.
        if (titleLayout==null) {
            titleLayout = findViewById(R.id.titleLayout);
            titleLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Ensure you call it only once:
                            titleLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            doPaintHeader(R.color.marshall_blue_start, R.color.marshall_blue_end);
                        }
                    });
        }

        // Set only after the external card page was opened, so returning from it triggers the
        // payment re-check.
        if (mobbexInterface!=null) mobbexInterface.onResume();
    }

    void doPaintHeader(final int startColor, final int endColor) {
        currentTitleBackground = Utils.doPaintHeader(this, titleLayout, currentTitleBackground, startColor, endColor);
    }

    void doConnectToFirebase() {
        database = FirebaseDatabase.getInstance();
        administracionRef = database.getReference(deviceID + "/administracion");
        passwordRef = database.getReference(deviceID + "/config/credentials");
        checkDeviceInfo();
    }

    public void checkDeviceInfo() {
        // Reads once instead of listening continuously. A null devType leaves the titles and
        // button text as set by the layout.
        passwordRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String value = dataSnapshot.child("devType").getValue(String.class);
                if (value!=null) {
                    deviceType = Devices.stringToEquipo(value);
                    if (deviceType == Devices.DeviceType.MIP) {
                        viewtitle.setText("ABONO PREMIUM");
                        buttonChipMarshall.setText("CONTRATAR ABONO PREMIUM");
                    } else {
                        viewtitle.setText("CHIP A UTILIZAR");
                        buttonChipMarshall.setText("CONTRATAR CHIP incluido con tu panel MARSHALL");
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError error) {
                Log.d(TAG, "Failed to read value.", error.toException());
            }
        });
    }

    void doLoadWeb() {
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Reveals the page and enables the controls. checkAcceptance then re-evaluates in
                // case the box was already checked.
                progressBar.setVisibility(View.INVISIBLE);
                textViewCargando.setVisibility(View.INVISIBLE);
                webview.setVisibility(View.VISIBLE);
                checkTerms.setEnabled(true);
                buttonChipOtro.setEnabled(true);
                checkAcceptance();
            }
        });

        // Prefers the subscription URL supplied by the handler and falls back to a fixed page when
        // it is null or empty.
        String urlSubscription = mobbexHandler.getUrlSuscription();
        if (urlSubscription!=null && !urlSubscription.isEmpty()) {
            webview.loadUrl(urlSubscription);
        } else {
            webview.loadUrl("http://alarm-vendor.example/chip/");
        }
    }

    void checkAcceptance() {
        // Both conditions are needed: a box that is checked but still disabled (page not loaded)
        // gives false.
        boolean enabled = (checkTerms.isEnabled() && checkTerms.isChecked());
        buttonChipMarshall.setEnabled(enabled);
    }

    private void doAddLog(DatabaseReference administracionRef, String message) {
        Calendar calendar = Calendar.getInstance();
        // Day-month-year followed by a 12-hour clock with AM/PM marker, formatted with the es-AR
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat("d-M-yyyy, h:mm:ss a", new Locale("es", "AR"));
        String ts = sdf.format(calendar.getTime());
        // %1s is a string with minimum width 1, so the result is the message, a newline, then the
        // timestamp.
        message = String.format("%1s\n%2s", message, ts);
        // push() creates a new unique child key, so each entry is appended to the log instead of
        // overwriting the previous one.
        administracionRef.child("log").push().setValue(message);
    }

    void doShowCHIPAlert() {
        MarshallDialog builder = Utils.getDialogBuilder(this);
        builder.setMessage(getString(R.string.msg_contratar_chip_otro))
                .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Utils.performHapticFeedback(ChipSelectionActivity.this);
                        doRegister("CHIP_OTRO");
                    }
                })
                .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Utils.performHapticFeedback(ChipSelectionActivity.this);
                    }
                });
        builder.show();
    }

    void doRegister(String estado) {
        // The estado is written before any branch. Clearing mobbexInterface stops a hook left by
        // an earlier card page from firing on the next resume.
        administracionRef.child("estado").setValue(estado);
        mobbexInterface = null;
        if (estado.equals("CHIP_MX_PDTE")) {
            if (deviceType==Devices.DeviceType.MIP) {
                doAddLog(administracionRef, "Usuario eligió ABONO PREMIUM");
            } else {
                doAddLog(administracionRef, "Usuario eligió CHIP MARSHALL");
            }

            // Registered users get the local flag set, then either return at once (payment method
            // present) or go through card setup. Others go to registration, which continues in
            // onActivityResult.
            if (mobbexHandler.hasMobbexRegisterUser()) {
                // The profile list is saved only when the flag actually changes.
                if (!profile.hasMobbexRegistration()) {
                    profile.setHasMobbexRegistration(true);
                    profileList.save();
                }

                if (mobbexHandler.hasMobbexMedioPago()) {
                    doReturnOK();
                } else {
                    checkMobbexCard();
                }

            } else {
                doShowRegisterMobbex();
            }

        } else {
            doAddLog(administracionRef, "Usuario eligió otro CHIP");
            doReturnOK();
        }
    }

    void doShowRegisterMobbex() {
        // The registration changes the administracion node; the load-time check must not run for it.
        mobbexDataLoaded = true;
        Intent theIntent = new Intent(this, RegisterMobbexActivity.class);
        theIntent.putExtra("DEVICE_ID", deviceID);
        startActivityForResult(theIntent, RC_MOBBEX_REGISTER);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful registration continues to card setup; a cancel leaves this screen open
        // for another choice.
        if (requestCode == RC_MOBBEX_REGISTER && resultCode==RESULT_OK) {
            if (!profile.hasMobbexRegistration()) {
                profile.setHasMobbexRegistration(true);
                profileList.save();
            }

            checkMobbexCard();
        }
    }

    ///////////////////////  MOBBEX

    void doCheckMobbbexUserInfo(boolean loadProgress, boolean finishWhenOK) {
        // A dialog is created only when asked for and none is showing; the load-time check passes
        // false, so it runs without one.
        if (progessDialog == null && loadProgress) {
            progessDialog = Utils.getProgressDialogBuilder(this);
            progessDialog.setTitle("Por favor espere...");
            progessDialog.setMessage("Cargando información de pago...");
            progessDialog.setIndeterminate(true);
            progessDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progessDialog.setMax(1);
            progessDialog.setCancelable(true);
            progessDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    progessDialog = null;
                }
            });
            progessDialog.show();
        }

        // Get Mobbex user data - for card payment
        mobbexHandler.getCustomerData(this, new MobbexHandler.CallbackSuccess<MobbexSubscriber>() {
            @Override
            public void onSuccess(MobbexSubscriber subscriber) {
                mobbexHandler.setMobbexCustomerPaymentInfoFirebase(subscriber, new MobbexHandler.CallbackSuccess<Void>() {
                    @Override
                    public void onSuccess(Void response) {
                        checkMedioPagoCustomer(finishWhenOK);
                    }
                }, new MobbexHandler.CallbackError() {
                    @Override
                    public void onError(String error) {
                        checkMedioPagoCustomer(finishWhenOK);
                    }
                });
            }
        }, new MobbexHandler.CallbackError() {
            @Override
            public void onError(String error) {
                checkMedioPagoCustomer(finishWhenOK);
            }
        });
    }

    private void checkMedioPagoCustomer(boolean fromWebsize) {
        // With no payment method, the account state is set to false (logged as suspended). Both
        // outcomes hide progress and, when fromWebsize is set, return OK.
        if (!mobbexHandler.hasMobbexMedioPago()) {
            mobbexHandler.changeCustomerState(this, false, new MobbexHandler.CallbackSuccess<Void>() {
                @Override
                public void onSuccess(Void response) {
                    Log.d("ChipSelectionActivity", "Cuenta suspendida");
                    hideProgress();
                    // fromWebsize carries finishWhenOK: true on the resume after the card page,
                    // false on the load-time check.
                    if (fromWebsize) doReturnOK();
                }
            }, new MobbexHandler.CallbackError() {
                @Override
                public void onError(String error) {
                    Log.d("ChipSelectionActivity", "ERROR: Cuenta no suspendida");
                    hideProgress();
                    if (fromWebsize) doReturnOK();
                }
            });
        } else {
            hideProgress();
            if (fromWebsize) doReturnOK();
        }
    }

    private void hideProgress() {
        if (progessDialog!=null) {
            progessDialog.dismiss();
            // Nulling the field lets later callbacks see that no dialog is active.
            progessDialog = null;
        }
    }

    void checkMobbexCard() {
        // With no payment method, the account is activated (state true) behind a cancellable
        // dialog and the card page opens afterwards. If a payment method is already stored, the
        // page opens directly.
        if (!mobbexHandler.hasMobbexMedioPago()) {
            progessDialog = Utils.getProgressDialogBuilder(this);
            progessDialog.setTitle("Por favor espere...");
            progessDialog.setMessage("Activando cuenta...");
            progessDialog.setIndeterminate(true);
            progessDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progessDialog.setMax(1);
            progessDialog.setCancelable(true);
            progessDialog.setOnCancelListener(dialog -> progessDialog = null);
            progessDialog.show();

            mobbexHandler.changeCustomerState(this, true, response -> {
                Log.d("ChipSelectionActivity", "Cuenta activada");
                // A null dialog here means the user cancelled it, so the result is ignored and no
                // page opens.
                if (progessDialog != null) {
                    hideProgress();
                    openWebsiteMobbexCard();
                }
            }, error -> {
                // As on success, a cancelled dialog means no error dialog is shown.
                Log.e("ChipSelectionActivity", "ERROR: Cuenta no activada");
                if (progessDialog != null) {
                    hideProgress();
                    doShowErrorActivacion();
                }
            });

        } else {
            openWebsiteMobbexCard();
        }
    }

    void doShowErrorActivacion() {
        MarshallDialog builder = Utils.getDialogBuilder(this);
        builder.setMessage("Ha ocurrido un error en la activación.")
                .setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Utils.performHapticFeedback(ChipSelectionActivity.this);
                        checkMobbexCard();
                    }
                })
                .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Utils.performHapticFeedback(ChipSelectionActivity.this);
                        doReturnOK();
                    }
                });
        builder.show();
    }

    void openWebsiteMobbexCard() {
        String url = mobbexHandler.getMobbexSourceUrl();
        Utils.openWebSite(this, url);
        // The hook runs on the next onResume, after the user returns from the browser. It calls
        // doCheckMobbbexUserInfo with progress shown and finish-on-completion enabled.
        mobbexInterface = new MobbexHandler.MobbexInterfaceCC() {
            @Override
            public void onResume() {
                doCheckMobbbexUserInfo(true, true);
            }
        };
    }

    void showTermsAndConditions() {
        Utils.openWebSiteTermsAndConditions(this);
    }

    void doReturnOK() {
        // An empty Intent is returned as result data; the caller learns only the result code.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    void doReturnCancel() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }
}
