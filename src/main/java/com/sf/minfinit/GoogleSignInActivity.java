/*
 * Gates entry to the app behind a Google account signed in to Firebase Auth and, when the stored
 * preferences hold one, a local password. onCreate sets up the Google client. If Firebase already
 * has a user, it goes straight to userLoggedIn; otherwise the button starts the Google picker,
 * whose result passes through onActivityResult, firebaseAuthWithGoogle and updateUI. userLoggedIn
 * either asks for the password, reusing the same button, or calls userLoggedInFinal.
 * userLoggedInFinal opens the profile list or the last control screen and then finishes this
 * activity. An "id" extra in the launching intent carries a device ID through every path so the
 * matching profile can be opened.
 */
package com.sf.minfinit;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.sf.minfinit.classes.ConnectionProfile;
import com.sf.minfinit.classes.ConnectionProfileList;
import com.sf.minfinit.classes.MPreferences;
import com.sf.minfinit.classes.Utils;

/**
 Inicio de usuario
 */
public class GoogleSignInActivity extends AppCompatActivity {
    private static final String TAG = "GoogleActivity";
    /**
     * Request code that onActivityResult matches to recognise the result of the intent started by
     * signIn.
     */
    private static final int RC_SIGN_IN = 9001;
    private FirebaseAuth mAuth;
    private GoogleSignInClient mGoogleSignInClient;
    public ProgressDialog mProgressDialog;
    ImageButton buttonSignin;
    TextView textWelcome;
    TextView textLogin;
    EditText etClave;

    static final boolean signInObligatorio = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_sign_in);

        Utils.setBottomPadding(findViewById(R.id.rootView));

        buttonSignin = findViewById(R.id.sign_in_button);
        // Until userLoggedIn replaces this listener, the button starts the Google account picker.
        buttonSignin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signIn();
            }
        });

        // Starts with only the welcome text visible; the password label and field are shown only
        // when userLoggedIn finds a stored password.
        textWelcome = findViewById(R.id.textWelcome);
        textWelcome.setVisibility(View.VISIBLE);
        textLogin = findViewById(R.id.textLogin);
        textLogin.setVisibility(View.GONE);
        etClave = findViewById(R.id.etClave);
        etClave.setVisibility(View.GONE);

        FirebaseApp.initializeApp(this);

        // requestIdToken makes the returned account carry the ID token that firebaseAuthWithGoogle
        // exchanges for a Firebase credential; the client ID comes from a string resource.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        // Device ID from the launching intent, left empty when the extra is absent so later checks
        // only need to test its length.
        String id = "";

        Intent i = getIntent();
        if (i != null) {
            if (getIntent().getExtras() != null) {
                id = getIntent().getExtras().getString("id", "");
            }
        }

        mAuth = FirebaseAuth.getInstance();

        // A user that Firebase kept from an earlier session skips the Google picker entirely.
        if (mAuth.getCurrentUser() != null) {
            FirebaseUser currentUser = mAuth.getCurrentUser();
            userLoggedIn(currentUser, id);
        }
    }


    // --------------------------------------------------------------------------
    // Progress Dialog
    // --------------------------------------------------------------------------
    public void showProgressDialog() {
        // The dialog is built once and reused; later calls only show it again.
        if (mProgressDialog == null) {
            mProgressDialog = Utils.getProgressDialogBuilder(this);
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setIndeterminate(true);
        }

        mProgressDialog.show();
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissed here so the dialog is not left showing while the activity is not visible.
        hideProgressDialog();
    }

    // --------------------------------------------------------------------------
    // Sign in
    // --------------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult rethrows a failed or cancelled sign-in as ApiException, which ends in
                // updateUI(null) and leaves the welcome screen in place.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                Log.w(TAG, "Google sign in failed", e);
                updateUI(null);
            }
        }
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Log.d(TAG, "firebaseAuthWithGoogle:" + acct.getId());

        showProgressDialog();

        // Only the Google ID token is passed; the access-token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);

        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInWithCredential:success");
                            FirebaseUser user = mAuth.getCurrentUser();
                            updateUI(user);
                        } else {
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            Toast.makeText(getApplicationContext(), "Authentication Failed.", Toast.LENGTH_SHORT).show();
                            updateUI(null);
                        }
                        hideProgressDialog();
                    }
                });
    }

    private void signIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Signs out of both Firebase and the Google client so the picker asks for an account again
     * next time; updateUI(null) then only logs.
     */
    public void signOut() {
        mAuth.signOut();

        mGoogleSignInClient.signOut().addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        updateUI(null);
                    }
                });
    }

    private void revokeAccess() {
        mAuth.signOut();

        mGoogleSignInClient.revokeAccess().addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        updateUI(null);
                    }
                });
    }

    private void updateUI(FirebaseUser user) {
        hideProgressDialog();

        // A null user only logs, and the screen keeps waiting for the button.
        if (user != null) {
            Log.d(TAG, "updateUI: Hay usuario registrado");
            // The alarm a notification named is opened once the user has signed in.
            String id = getIntent().getStringExtra("id");
            userLoggedIn(user, id != null ? id : "");
        } else {
            Log.d(TAG, "updateUI: No hay usuario registrado");
        }
    }

    // --------------------------------------------------------------------------
    public void userLoggedIn(FirebaseUser user, final String openDeviceID) {
        MPreferences mPreferences = MPreferences.getInstance(this);

        // The password step applies only when the stored flag is on and the password is non-empty;
        // a flag left on with an empty password goes straight through.
        if (mPreferences.hasClave() && !mPreferences.getPassword().isEmpty()) {
            final String claveUser = mPreferences.getPassword();

            textWelcome.setVisibility(View.GONE);
            textLogin.setVisibility(View.VISIBLE);
            etClave.setVisibility(View.VISIBLE);

            // Reuses the sign-in button as the password submit button, replacing the Google picker
            // listener set in onCreate. Input is trimmed before comparing, matching the trimmed
            // value that the preferences screen stores.
            buttonSignin.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Utils.hideSoftKeyboard(GoogleSignInActivity.this, v);

                    String clave = etClave.getText().toString().trim();
                    if (clave.isEmpty()) {
                        Utils.alert(GoogleSignInActivity.this, "Debe ingresar la clave");
                        etClave.requestFocus();
                    } else if (!clave.equals(claveUser)) {
                        Utils.alert(GoogleSignInActivity.this, "La clave es incorrecta");
                        etClave.requestFocus();
                    } else {
                        userLoggedInFinal(user, openDeviceID);
                    }
                }
            });
        } else {
            userLoggedInFinal(user, openDeviceID);
        }
    }

    public void userLoggedInFinal(FirebaseUser user, final String openDeviceID) {
        MPreferences mPreferences = MPreferences.getInstance(this);
        // Copies the Google display name only while the stored name is still the default, so a
        // name the user typed is never overwritten.
        if (mPreferences.isDefaultName()) {
            if (user != null && user.getDisplayName() != null && !user.getDisplayName().isEmpty()) {
                mPreferences.setNombre(user.getDisplayName());
                mPreferences.save();
            }
        }

        boolean lastOpenState = mPreferences.isLastOpenState();
        String profileID = mPreferences.getLastProfileID();

        // Without a device ID, the last open profile is restored when that option is on. For
        // example, with "last state" set and profile "P1" stored, the list opens and then the
        // control screen for P1 on top of it; if P1 no longer exists, only the list appears.
        if (openDeviceID == null || openDeviceID.length() <= 0) {
            // Pasar a la aplicación en el último estado
            if (lastOpenState && profileID != null && !profileID.isEmpty()) {
                Utils.showProfileList(GoogleSignInActivity.this);
                ConnectionProfile connectionProfile = ConnectionProfileList.getInstance(GoogleSignInActivity.this).getProfileByID(profileID);
                if (connectionProfile != null) {
                    Utils.showControl(GoogleSignInActivity.this, connectionProfile);
                }
            } else {
                Utils.showProfileList(GoogleSignInActivity.this, openDeviceID);
            }
        }
        else {
            // With a device ID, such as one from a notification, the list is opened with it and
            // the saved last state is ignored.
            Utils.showProfileList(GoogleSignInActivity.this, openDeviceID);
        }

        // Reached on every path that gets here, so this screen does not stay on the back stack
        // behind the next one.
        finish();
    }

    // --------------------------------------------------------------------------
}
