/*
 * Hosts a step-by-step programming wizard for the device of the connection profile named by the
 * "profileId" extra. The DeviceHandler created in onCreate asks the device for its info, and its
 * updateDevice callback builds the ordered screen list and shows the first screen. After that, the
 * next and previous buttons move one index at a time through the list; each step builds a
 * FragmentProgramming, slides the title and the fragment in the chosen direction, and speaks the
 * title. Command responses from the handler go to whichever fragment is current, and entering or
 * confirming exit writes a line to the handler's history reference.
 */
package com.sf.minfinit;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.DatabaseReference;
import com.sf.minfinit.classes.ConnectionProfile;
import com.sf.minfinit.classes.ConnectionProfileList;
import com.sf.minfinit.classes.Devices;
import com.sf.minfinit.classes.MPreferences;
import com.sf.minfinit.classes.MarshallDialog;
import com.sf.minfinit.classes.Utils;
import com.sf.minfinit.devicecontrol.DeviceHandler;
import com.sf.minfinit.deviceprogramming.FragmentProgramming;
import com.sf.minfinit.deviceprogramming.ProgrammingUtils;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ProfileProgrammingActivity extends AppCompatActivity {
    private static final String TAG = "ProfileProgrammingActivity";

    TextView viewtitle;
    TextView viewtitleTemp;
    TextView textConectando;
    /**
     * Ordered list of screen types, filled once by loadScreens; nCurrentScreen indexes into it.
     */
    private ArrayList<ProgrammingUtils.ScreenType> screens;
    /**
     * Stays -1 until the screens are loaded, then stays within 0 to size-1 and moves one step per
     * next or previous press.
     */
    private int nCurrentScreen;
    FragmentProgramming currentFragment;
    ImageButton buttonNext;
    ImageButton buttonPrevious;
    private boolean changingScreen;
    /**
     * True only until the first showCurrentScreen finishes, so only the first spoken title gets
     * the start flag.
     */
    private boolean programmingStart;
    View titleLayout;

    /**
     * Kept between header paints because Utils.doPaintHeader receives the previous drawable and
     * returns the one to keep.
     */
    BitmapDrawable currentTitleBackground;

    DeviceHandler deviceHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_programming);

        // A screen the system restored after a rotation has no device handler: it is dropped, and
        // loadScreens shows the first screen again.
        Fragment restored = getSupportFragmentManager().findFragmentById(R.id.contenedorFragments);
        if (restored != null) {
            getSupportFragmentManager().beginTransaction().remove(restored).commitNow();
        }

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        Utils.setBottomPadding(findViewById(R.id.rootView));

        ConnectionProfileList connectionProfilesList = ConnectionProfileList.getInstance(this);

        Intent intent = getIntent();
        String profileID = intent.getStringExtra("profileId");
        ConnectionProfile cp = null;
        if (profileID != null && !profileID.isEmpty()) {
            cp = connectionProfilesList.getProfileByID(profileID);
        }
        // A missing, empty or unknown profile id ends the activity before the handler exists.
        // Since finish() is called inside onCreate, Android skips onStart and onResume and goes to
        // onDestroy, which is why onDestroy checks deviceHandler for null.
        if (cp == null) {
            finish();
            return;
        }

        screens = new ArrayList<>();
        nCurrentScreen = -1;

        currentFragment = null;
        changingScreen = false;
        programmingStart = true;

        loadControls();

        deviceHandler = new DeviceHandler(this, cp, false, new DeviceHandler.DeviceHandlerCallback() {
            @Override
            public void credentialsOK() {
                // No necesario aqui...
            }

            @Override
            public void updateDevice() {
                // This may run more than once, but loadScreens builds the list only while it is
                // empty, so the user's position is not reset.
                loadScreens();
            }

            @Override
            public void onResponseReceived(String deviceCompleteID, String codigo, Devices.CommandResult result) {
                // Forwards each panel answer to the current screen; see sendResponseReceived.
                sendResponseReceived(deviceCompleteID, codigo, result);
            }

            @Override
            public void updateDeviceConnection() {
                // No necesario aqui...
            }

            @Override
            public void updateStatus(Devices.DeviceStatusField field, boolean status) {
                // No necesario aqui...
            }

            @Override
            public void error(String title, String message) {
                Utils.alert(ProfileProgrammingActivity.this, title, message);
            }
        });

        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                onBackButtonPressed();
            }
        };
        // Bound to this activity's lifecycle, so system back presses open the same exit
        // confirmation as the exit button instead of closing at once.
        getOnBackPressedDispatcher().addCallback(this, callback);


        // Solicito algunos datos del equipo; las pantallas se cargan al recibirlos
        deviceHandler.checkDeviceInfo();

        // Runs after the handler exists because doAddLog writes to the history reference that the
        // handler provides.
        doAddLogEnterProgramming();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // titleLayout is null only on the first resume, so the layout listener is added once per
        // activity instance.
        if (titleLayout == null) {
            titleLayout = findViewById(R.id.titleLayout);

            ViewTreeObserver vto = titleLayout.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed on its first call, so the blue header is painted after the first
                    // layout pass and not on every later layout.
                    titleLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    doPaintHeader(R.color.marshall_blue_start, R.color.marshall_blue_end);
                }
            });
        }

        deviceHandler.resumeResponses();
    }

    @Override
    protected void onDestroy() {
        // A recreated screen has its own handler; this one stops handling the panel's answers.
        if (deviceHandler != null) {
            deviceHandler.destroy();
        }
        super.onDestroy();
    }

    private void doAddLogEnterProgramming() {
        MPreferences mPreferences = MPreferences.getInstance(this);

        // {0} is replaced by the name stored in MPreferences.
        String msg = MessageFormat.format("{0} accedio a la programacion", mPreferences.getNombre());
        doAddLog(msg);
    }

    private void doAddLogExitProgramming() {
        MPreferences mPreferences = MPreferences.getInstance(this);

        String msg = MessageFormat.format("{0} salio de la programacion", mPreferences.getNombre());
        doAddLog(msg);
    }

    private void doAddLog(String msg) {
        DatabaseReference historial = deviceHandler.getHistorial();

        Calendar cal = Calendar.getInstance();
        // Day and month print without leading zeros, and the hour uses a 12-hour clock with the
        // AM/PM marker of the Spanish (Argentina) locale.
        SimpleDateFormat sdf = new SimpleDateFormat("d-M-yyyy, h:mm:ss a", new Locale("es", "AR"));
        String dateTime = sdf.format(cal.getTime());
        // The 1 and 2 are minimum widths, not argument positions, so the message and the date
        // appear in order on two lines.
        String value = String.format("%1s\n%2s", msg, dateTime);
        // push() creates a child with a new unique key, so each log entry is added and none is
        // overwritten.
        DatabaseReference newRef = historial.push();
        newRef.setValue(value);
    }

    void doPaintHeader(int colorStartResourceId, int colorEndResourceId) {
        currentTitleBackground = Utils.doPaintHeader(this, titleLayout, currentTitleBackground, colorStartResourceId, colorEndResourceId);
    }

    void loadScreens() {
        // After a credentials error only the error text is shown and the list stays empty, so the
        // next and previous buttons do nothing.
        if (!deviceHandler.isErrorCredenciales()) {
            textConectando.setVisibility(View.GONE);

            if (screens.isEmpty()) {
                screens.add(ProgrammingUtils.ScreenType.DISPOSITIVOS);
                screens.add(ProgrammingUtils.ScreenType.NOMBRES_USUARIOS);
                screens.add(ProgrammingUtils.ScreenType.NOMBRES_ZONAS);
                screens.add(ProgrammingUtils.ScreenType.NOMBRES_BOTONES_SOS);
                screens.add(ProgrammingUtils.ScreenType.TIPO_ZONAS);
                screens.add(ProgrammingUtils.ScreenType.FUNCIONES_GENERALES);
                screens.add(ProgrammingUtils.ScreenType.FUNCIONES_ESPECIALES);
                screens.add(ProgrammingUtils.ScreenType.GUARDIAN);
                screens.add(ProgrammingUtils.ScreenType.BORRAR);

                // A device with the test screen gets 10 screens (indices 0 to 9); one without it
                // gets 9 (0 to 8).
                if (deviceHandler.deviceHasTestScreen()) {
                    screens.add(ProgrammingUtils.ScreenType.TEST_COMM);
                }

                nCurrentScreen = 0;
                currentFragment = null;
                changingScreen = false;

                // NONE adds the first fragment without sliding, because the container is still
                // empty.
                showCurrentScreen(FragmentAnimation.NONE);
            }
        } else {
            textConectando.setVisibility(View.VISIBLE);
            textConectando.setText("ERROR DE CONEXIÓN");
        }
    }

    void loadControls() {
        viewtitle = findViewById(R.id.viewtitle);
        viewtitleTemp = findViewById(R.id.viewtitleTemp);

        textConectando = findViewById(R.id.textConectando);
        textConectando.setVisibility(View.VISIBLE);

        buttonNext = findViewById(R.id.buttonNext);
        // Both arrows stay hidden until showCurrentScreen sets them from the current index.
        buttonNext.setVisibility(View.INVISIBLE);
        buttonNext.setOnClickListener((view) -> {
            showNextScreen();
        });

        buttonPrevious = findViewById(R.id.buttonPrevious);
        buttonPrevious.setVisibility(View.INVISIBLE);
        buttonPrevious.setOnClickListener((view) -> {
            showPreviousScreen();
        });

        ImageButton btnSalir = findViewById(R.id.btnSalir);
        btnSalir.setOnClickListener((view) -> {
            onBackButtonPressed();
        });
    }

    private void onBackButtonPressed() {
        MarshallDialog builder = Utils.getDialogBuilder(ProfileProgrammingActivity.this);
        // Only the positive button logs the exit and closes the activity; the negative button only
        // dismisses the dialog.
        builder.setMessage("¿Está seguro de finalizar la programación del equipo?")
                .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        doAddLogExitProgramming();
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, null);

        builder.show();
    }

    void showPreviousScreen() {
        // Ignored while the list is empty, as before loading or after a credentials error; at
        // index 0 nothing changes.
        if (changingScreen || screens.size() <= 0) return;

        if (nCurrentScreen > 0) {
            nCurrentScreen--;
            showCurrentScreen(FragmentAnimation.PREVIOUS);
        }
    }

    void showNextScreen() {
        if (changingScreen || screens.size() <= 0) return;

        // At the last index nothing changes; with 10 screens a press at index 9 is ignored.
        if (nCurrentScreen < screens.size() - 1) {
            nCurrentScreen++;
            showCurrentScreen(FragmentAnimation.NEXT);
        }
    }

    void sendResponseReceived(String codigoCompleto, String codigo, Devices.CommandResult result) {
        // Answers that arrive before the first screen is shown have no fragment to go to and are
        // dropped.
        if (currentFragment != null) {
            currentFragment.commandResponseReceived(codigoCompleto, codigo, result);
        }
    }


    private enum FragmentAnimation {
        NONE,
        NEXT,
        PREVIOUS
    }

    void setTitleResource(FragmentAnimation animation, String titleResource) {
        // Html.fromHtml treats raw newlines as spaces, so they become <br> to keep line breaks in
        // the title.
        String title = titleResource.replace("\n", "<br>");
        Spanned titleSpanned = Html.fromHtml(title);

        if (animation == FragmentAnimation.NONE) {
            viewtitle.setText(titleSpanned);
            viewtitleTemp.setVisibility(View.INVISIBLE);
        } else {
            // Set Title Animation....
            Animation outAnimation;
            Animation inAnimation;
            // NEXT slides the old title out to the left and the new one in from the right;
            // PREVIOUS mirrors it.
            if (animation == FragmentAnimation.NEXT) {
                // Titulos
                outAnimation = AnimationUtils.loadAnimation(this, R.anim.exit_to_left);
                inAnimation = AnimationUtils.loadAnimation(this, R.anim.enter_from_right);
            } else {
                // Titulos
                outAnimation = AnimationUtils.loadAnimation(this, R.anim.exit_to_right);
                inAnimation = AnimationUtils.loadAnimation(this, R.anim.enter_from_left);
            }
            // During the slide the new text sits in viewtitleTemp while viewtitle slides out; at
            // the end viewtitle gets the new text and the temporary view is hidden again.
            inAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    viewtitleTemp.setText(titleSpanned);
                    viewtitleTemp.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    viewtitle.setText(titleSpanned);
                    viewtitleTemp.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            viewtitle.startAnimation(outAnimation);
            viewtitleTemp.startAnimation(inAnimation);
        }
    }

    void showCurrentScreen(FragmentAnimation animation) {
        // Held true while this method builds and commits the fragment, and checked by
        // showNextScreen and showPreviousScreen.
        changingScreen = true;

        // Recupero la pantalla actual
        if (screens.size() > 0 && nCurrentScreen >= 0 && nCurrentScreen <= screens.size() - 1) {
            // Previous is hidden on the first screen and Next on the last; with 9 screens, index 8
            // shows only Previous.
            buttonPrevious.setVisibility(nCurrentScreen == 0 ? View.INVISIBLE : View.VISIBLE);
            buttonNext.setVisibility(nCurrentScreen == screens.size() - 1 ? View.INVISIBLE : View.VISIBLE);

            ProgrammingUtils.ScreenType screenType = screens.get(nCurrentScreen);
            FragmentProgramming fragment = FragmentProgramming.newInstance(deviceHandler, screenType);
            // When no fragment is returned, the title and currentFragment keep the earlier screen,
            // although the arrows have already been updated for the new index.
            if (fragment != null) {

                String titulo = fragment.getTitle();
                setTitleResource(animation, titulo);

                // An empty title is not spoken; the HTML is turned back into plain text first so
                // markup is not read aloud.
                if (!titulo.isEmpty()) {
                    deviceHandler.speakOut(Html.fromHtml(titulo).toString(), programmingStart);
                }

                switch (animation) {
                    case NONE:
                        getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.contenedorFragments, fragment)
                                .commit();
                        break;
                    case NEXT:
                        getSupportFragmentManager()
                                .beginTransaction()
                                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                                .replace(R.id.contenedorFragments, fragment)
                                .commit();
                        break;
                    case PREVIOUS:
                        getSupportFragmentManager()
                                .beginTransaction()
                                .setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left)
                                .replace(R.id.contenedorFragments, fragment)
                                .commit();
                        break;
                }

                // From here on, panel answers go to this fragment.
                currentFragment = fragment;
            }
        } else {
            buttonPrevious.setVisibility(View.INVISIBLE);
            buttonNext.setVisibility(View.INVISIBLE);
        }

        changingScreen = false;
        // Cleared after the first call, so later spoken titles get false.
        programmingStart = false;
    }
}
