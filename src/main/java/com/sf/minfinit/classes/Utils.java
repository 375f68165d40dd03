/*
 * Static helpers shared by the app's screens: they build and show its standard dialogs, start its
 * own activities with a profile or device ID extra, and launch outside apps, web pages and the
 * store. They also create the notification channels, give short feedback (vibration, sounds,
 * blinking animations), parse dates, count days to a due date, and draw a gradient header bitmap
 * that is crossfaded onto a view. The review prompt keeps its state in the default
 * SharedPreferences under three keys: checkReviewApp reads and updates them, and showRateMessage
 * marks the app reviewed when the user accepts. The dialog and activity helpers need a Context
 * that can show dialogs or start activities, normally an Activity.
 */
package com.sf.minfinit.classes;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.sf.minfinit.BuildConfig;
import com.sf.minfinit.DeviceControlActivity;
import com.sf.minfinit.ProfileListActivity;
import com.sf.minfinit.ProfileProgrammingActivity;
import com.sf.minfinit.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utils {
    public static final String CODE = "CODE";
    /**
     * Status codes are kept as plain strings. The usage-count default below is a String, while the
     * day default is an int, so callers must use each in its own type.
     */
    public static final String ESTADO_ABONO_IMPAGO = "CHIP_MX_IMP";
    public static final String ESTADO_ABONO_OK = "CHIP_MX_OK";
    public static final String ESTADO_ABONO_PDTE = "CHIP_MX_PDTE";
    public static final String ESTADO_BLOQUEADO = "CHIP_MX_BLOQ";
    public static final String ESTADO_CHIP_OTRO = "CHIP_OTRO";
    public static final String ESTADO_FALLA = "CHIP_MX_FALLA";
    public static final String ESTADO_REGISTRADO = "REGISTRADO";
    public static final String ESTADO_SIN_REGISTRAR = "SIN_REGISTRAR";
    private static final String TAG = "Utils";
    public static final String USOS_CANTIDAD_DEFAULT = "30";
    public static final int USO_DIAS_DEFAULT = 3;

    /**
     * The dialog uses the platform Material alert theme so it matches the dialogs built by
     * getDialogBuilder.
     */
    public static ProgressDialog getProgressDialogBuilder(Context context) {
        return new ProgressDialog(context, android.R.style.Theme_Material_Dialog_Alert);
    }

    /**
     * Every alert helper below starts from this dialog, with the general title and the app icon
     * already set. Each helper then overrides the title, icon or both. Nothing is shown until
     * show() is called.
     */
    public static MarshallDialog getDialogBuilder(Context context) {
        MarshallDialog dialog = new MarshallDialog(context, android.R.style.Theme_Material_Dialog_Alert);
        dialog.setTitle(R.string.alert_general_title).setIcon(R.mipmap.app_icon);
        return dialog;
    }

    /**
     * The three alert overloads differ only in how the title and message are given. All of them
     * replace the app icon with the system warning icon and add a single OK button that just
     * closes the dialog.
     */
    public static void alert(Context context, @StringRes int titleId, @StringRes int messageId) {
        MarshallDialog dialog = Utils.getDialogBuilder(context);
        dialog.setTitle(titleId).setMessage(messageId).setPositiveButton(android.R.string.ok, null).setIcon(android.R.drawable.ic_dialog_alert);
        dialog.show();
    }

    public static void alert(Context context, String title, String message) {
        MarshallDialog dialog = Utils.getDialogBuilder(context);
        dialog.setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).setIcon(android.R.drawable.ic_dialog_alert);
        dialog.show();
    }

    public static void alert(Context context, String message) {
        MarshallDialog dialog = Utils.getDialogBuilder(context);
        dialog.setTitle(R.string.alert_general_title).setMessage(message).setPositiveButton(android.R.string.ok, null).setIcon(android.R.drawable.ic_dialog_alert);
        dialog.show();
    }

    /**
     * Unlike alert, this keeps the app icon, so the message reads as information and not as a
     * warning.
     */
    public static void infoAlert(Context context, String title, String message) {
        MarshallDialog dialog = Utils.getDialogBuilder(context);
        dialog.setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).setIcon(R.mipmap.app_icon);
        dialog.show();
    }

    public static void infoAlert(Context context, String message) {
        MarshallDialog dialog = Utils.getDialogBuilder(context);
        dialog.setTitle(R.string.alert_general_title).setMessage(message).setPositiveButton(android.R.string.ok, null).setIcon(R.mipmap.app_icon);
        dialog.show();
    }

    /**
     * The keyboard is hidden by using the window token of the given view, so the view must be
     * attached to a window for the call to have any effect.
     */
    public static void hideSoftKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    /**
     * Passing an empty string means the extra is always present, so the receiving screen never
     * sees it missing.
     */
    public static void showProfileList(Context context) {
        showProfileList(context, "");
    }

    public static void showProfileList(Context context, String openDeviceID) {
        Intent i = new Intent(context, ProfileListActivity.class);
        i.putExtra("openDeviceID", openDeviceID);
        context.startActivity(i);
    }

    /**
     * Only the profile's ID crosses to the new screen, not the profile object.
     * ProfileProgrammingActivity and DeviceControlActivity (below) both read it under the same
     * "profileId" key.
     */
    public static void showPrograming(Context context, ConnectionProfile profile) {
        Intent i = new Intent(context, ProfileProgrammingActivity.class);
        i.putExtra("profileId", profile.getProfileID());
        context.startActivity(i);
    }

    public static void showControl(Context context, ConnectionProfile profile) {
        Intent i = new Intent(context, DeviceControlActivity.class);
        i.putExtra("profileId", profile.getProfileID());
        context.startActivity(i);
    }

    /**
     * This is a 100 ms pulse. On API 26 and later the amplitude is 10 on the platform's 1 to 255
     * scale, so it is a faint buzz. Older devices use the fixed default strength.
     */
    public static void performHapticFeedback(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).
                    vibrate(VibrationEffect.createOneShot(100, 10));
        } else {
            // Deprecated in API 26
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
        }
    }

    public static boolean isValidEmail(CharSequence target) {
        if (target == null || target.length() == 0) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Each call creates its own player. The completion listener releases it when playback ends, so
     * the caller never holds or frees the player.
     */
    public static void playSound(Context context, int resource) {
        MediaPlayer mp = MediaPlayer.create(context, resource);
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
    }

    /**
     * The listener runs each time window insets are dispatched to the view. Each time, it sets
     * only the bottom padding to the navigation bar height and resets left, top and right padding
     * to 0. The insets are returned unconsumed, so child views still receive them.
     */
    public static void setBottomPadding(View v) {
        ViewCompat.setOnApplyWindowInsetsListener(v, (v1, insets) -> {
            Insets navigationBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            v.setPadding(0, 0, 0, navigationBarInsets.bottom);
            return insets;
        });
    }

    /**
     * The text is animated through setTextColor via the "textColor" property. ArgbEvaluator blends
     * each color channel separately; plain int interpolation would pass through unrelated colors.
     * One run takes 1000 ms, white to red and back, and there are repeat + 1 runs in total. For
     * example, repeat = 2 blinks three times.
     */
    public static void blinkTextStart(TextView textView, CharSequence text, int repeat) {
        ObjectAnimator anim = ObjectAnimator.ofInt(textView, "textColor", Color.WHITE, Color.RED, Color.WHITE);
        anim.setDuration(1000);
        anim.setEvaluator(new ArgbEvaluator());
        anim.setRepeatCount(repeat);
        textView.setText(text);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // When the animation ends, the text stays red, so the message remains highlighted
                // after blinking stops.
                textView.setTextColor(Color.RED);
            }
        });

        anim.start();
    }

    /**
     * Each run fades alpha from 1.0 to 0.2 over 1000 ms. In the default restart mode, the next run
     * jumps straight back to 1.0. There are repeat + 1 runs in total.
     */
    public static void blinkImageStart(View view, int repeat) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.2f);
        anim.setDuration(1000);
        anim.setRepeatCount(repeat);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The view is made fully opaque again when the animation ends, so it does not stay
                // dimmed at 0.2.
                view.setAlpha(1.0f);
            }
        });

        anim.start();
    }

    /**
     * Channels exist only on API 26 and later, so older devices skip all of this. Five channels
     * are registered. Four use high importance with lights, vibration and a bundled sound; the
     * silent one is low importance with no sound set. Registering an existing channel ID again
     * only updates its name and description. The system keeps the sound and importance it was
     * first created with.
     */
    public static void notificationChannelCreate(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.channel_name_alarmas);
            String description = context.getString(R.string.channel_description_alarmas);
            String CHANNEL_ID = context.getString(R.string.channel_id_alarmas);
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.enableVibration(true);
            // The sound is referenced by a resource URI built from the package name and the raw
            // resource ID. The system plays it for this channel, with the usage marked as
            // notification.
            channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.siren), audioAttributes);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);

            name = context.getString(R.string.channel_name_info);
            description = context.getString(R.string.channel_description_info);
            CHANNEL_ID = context.getString(R.string.channel_id_info);
            audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            importance = NotificationManager.IMPORTANCE_HIGH;
            channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.info), audioAttributes);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);

            name = context.getString(R.string.channel_name_arm_disarm);
            description = context.getString(R.string.channel_description_arm_disarm);
            CHANNEL_ID = context.getString(R.string.channel_id_arm_disarm);
            audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            importance = NotificationManager.IMPORTANCE_HIGH;
            channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.bell), audioAttributes);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);

            name = context.getString(R.string.channel_name_silencioso);
            description = context.getString(R.string.channel_description_silencioso);
            CHANNEL_ID = context.getString(R.string.channel_id_silencioso);
            // The channel is low importance and no sound or vibration is set, so its notifications
            // arrive quietly.
            importance = NotificationManager.IMPORTANCE_LOW;
            channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);

            name = context.getString(R.string.channel_name_noticias);
            description = context.getString(R.string.channel_description_noticias);
            CHANNEL_ID = context.getString(R.string.channel_id_noticias);
            audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            importance = NotificationManager.IMPORTANCE_HIGH;
            channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.enableVibration(true);
            // This channel uses the same bell sound as the arm/disarm channel.
            channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.bell), audioAttributes);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    public static void abrirCamaras(Context context, int modalidad) {
        // The vibration happens on every call, even when the modality maps to no app and nothing
        // else happens.
        Utils.performHapticFeedback(context);
        // Package of the camera viewer app for each modality
        String appPackageID = "";
        // Modalities 1, 2, 5 and 6, and any value not listed, leave the package empty. The method
        // then returns after the vibration without opening anything.
        switch (modalidad) {
            case 1:
                break;
            case 2:
                break;
            case 3:
                appPackageID = "com.connect.enduser";
                break;
            case 4:
                appPackageID = "com.siera.isms7";
                break;
            case 5:
                break;
            case 6:
                break;
            case 7:
                appPackageID = "com.cygnusmobileviewer.mobile.phone";
                break;
            case 8:
                appPackageID = "com.gzch.lsplat.lsbtvapp";
                break;
            case 9:
                appPackageID = "com.ezviz";
                break;
            case 10:
                appPackageID = "com.mobile.myeye";
                break;
            case 11:
                appPackageID = "com.mm.android.DMSS";
                break;
            case 12:
                appPackageID = "com.mm.android.direct.EasyViewerPro";
                break;
            case 13:
                appPackageID = "com.hikvision.convergence";
                break;
        }

        if (!appPackageID.isEmpty()) {
            // The launch intent is null when the package is not installed. In that case the user
            // is offered the package's store page.
            Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(appPackageID);

            if (appIntent == null) {
                MarshallDialog dialog = Utils.getDialogBuilder(context);
                dialog.setMessage("Debe instalar la APP de cámaras");
                dialog.setNegativeButton(R.string.cancelar, null);
                // The inner listener can only capture effectively final locals. appPackageID is
                // reassigned in the switch, so its value is copied into this final-by-use
                // variable.
                String storePackageID = appPackageID;
                dialog.setPositiveButton("Ver en Google Play", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent webIntent = new Intent(Intent.ACTION_VIEW);
                            // The new-task flag lets the store page start even when context is not
                            // an Activity. Any failure to start it is ignored, and the dialog
                            // simply closes.
                            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            webIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + storePackageID));
                            context.startActivity(webIntent);
                        } catch (Exception externalAppEx) {
                        }
                    }
                });
                dialog.show();


            } else {
                appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                context.startActivity(appIntent);
            }


        }
    }

    /**
     * A new SimpleDateFormat is built on each call, since instances are not thread-safe. A parse
     * failure, including null input, is caught and turns into a null result. The formatter is
     * lenient, so out-of-range fields such as month 13 roll over into the next year instead of
     * failing.
     */
    public static Date getDateFromJsonWithFormat(String fecha, String format) {
        Date fechaParsed = null;
        try {
            DateFormat df = new SimpleDateFormat(format, Locale.getDefault());
            fechaParsed = df.parse(fecha);

        } catch (Exception parseEx) {
            parseEx.printStackTrace();
        }
        return fechaParsed;
    }

    /**
     * The date must be in year-month-day order with dashes. Any time-of-day part after the date is
     * ignored by the parser.
     */
    public static Date getDateFromString(String fecha) {
        return getDateFromJsonWithFormat(fecha, "yyyy-MM-dd");
    }

    /**
     * The result is a whole number of days from today to the due date. Both dates are rebuilt at
     * midnight in the default time zone, so the time of day plays no part. An unparseable date
     * gives 0, and past dates give negative values.
     */
    public static int countDaysLeft(String fechaVenc) {
        Date fechaVencParsed = getDateFromString(fechaVenc);
        if (fechaVencParsed == null) return 0;

        Calendar c1 = Calendar.getInstance();
        int year1 = c1.get(Calendar.YEAR);
        int month1 = c1.get(Calendar.MONTH);
        int day1 = c1.get(Calendar.DAY_OF_MONTH);

        Calendar c2 = Calendar.getInstance();
        c2.setTime(fechaVencParsed);
        int year2 = c2.get(Calendar.YEAR);
        int month2 = c2.get(Calendar.MONTH);
        int day2 = c2.get(Calendar.DAY_OF_MONTH);

        Calendar cr1 = Calendar.getInstance();
        Calendar cr2 = Calendar.getInstance();
        // Calling clear() before set() zeroes the hours, minutes, seconds and milliseconds that
        // getInstance filled in from the current time.
        cr1.clear();
        cr1.set(year1, month1, day1);
        cr2.clear();
        cr2.set(year2, month2, day2);

        // The divisor is 86,400,000 ms per day as a float, and the cast to int truncates toward
        // zero. For example, a due date three days ahead gives 259,200,000 / 86,400,000 = 3.
        int dias = (int)((cr2.getTimeInMillis() - cr1.getTimeInMillis()) / (1000 * 60 * 60 * 24f));
        return dias;
    }

    // Completed checks before the review is offered
    private static final int REVIEW_PROCESS_COUNT = 3;

    /**
     * Counts a completed check. After REVIEW_PROCESS_COUNT of them the review is offered, once per
     * app version, and never again once the app was reviewed.
     */
    public static void checkReviewApp(Context context) {
        // Once the user has accepted a rating, the counter stops growing too.
        if (getAppReviewed(context)) return;

        // The count keeps growing past REVIEW_PROCESS_COUNT. For example, calls 1 and 2 do
        // nothing, and call 3 shows the prompt and stores the current version code. Call 4 on the
        // same version shows nothing. After an update with a new version code, the next call
        // prompts again.
        int count = getProcessCompletedCount(context) + 1;
        setProcessCompletedCount(context, count);

        if (count >= REVIEW_PROCESS_COUNT && getLastVersionPromptedForReview(context) != BuildConfig.VERSION_CODE) {
            // The version is recorded before the dialog is shown, so choosing Después still counts
            // as prompted for this version.
            setLastVersionPromptedForReview(context, BuildConfig.VERSION_CODE);
            showRateMessage(context);
        }
    }

    /**
     * The prompt's three values all live in the default SharedPreferences. apply() writes them
     * asynchronously, and later reads in the same process see the new value at once.
     */
    public static void setProcessCompletedCount(Context context, int value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt("ProcessCompletedCountKey_v1", value).apply();
    }

    /**
     * Before the first write the count reads 0, so the first completed check counts as 1.
     */
    public static int getProcessCompletedCount(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt("ProcessCompletedCountKey_v1", 0);
    }

    public static void setLastVersionPromptedForReview(Context context, int value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt("LastVersionPromptedForReviewKey_v1", value).apply();
    }

    /**
     * A default of 0 means "never prompted". It is compared against BuildConfig.VERSION_CODE.
     */
    public static int getLastVersionPromptedForReview(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt("LastVersionPromptedForReviewKey_v1", 0);
    }

    public static void setAppReviewed(Context context, boolean reviewed) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean("AppReviewed_v1", reviewed).apply();
    }

    public static boolean getAppReviewed(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("AppReviewed_v1", false);
    }

    /**
     * Only the positive button changes state. It marks the app reviewed before opening the store,
     * so checkReviewApp never prompts again. Después just closes the dialog.
     */
    public static void showRateMessage(Context context) {
        MarshallDialog dialog = Utils.getDialogBuilder(context);
        dialog.setMessage("¿Cómo fue tu experiencia con nosotros?")
                .setPositiveButton("Califícanos", (dialogInterface, i) -> {
                    Utils.setAppReviewed(context, true);
                    doRateApp(context);

                })
                .setNeutralButton("Después", null);
        dialog.show();
    }

    /**
     * No new-task flag is added here, unlike the store link in abrirCamaras, so context should be
     * an Activity.
     */
    public static void doRateApp(Context context) {
        final String appPackageName = "com.sf.minfinit";

        Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
        playStoreIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName + "&hl=es"));

        context.startActivity(playStoreIntent);
    }

    public static void openWebSiteManuales(Context context) {
        String webSite = "http://www.vendor.example/tutoriales.php";
        openWebSite(context, webSite);
    }

    /**
     * A null or empty address does nothing. Otherwise the URI is handed to whatever app handles
     * ACTION_VIEW. Failure to find such an app is not caught here.
     */
    public static void openWebSite(Context context, String webSite) {
        if (webSite == null || webSite.isEmpty()) {
            return;
        }
        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setData(Uri.parse(webSite));
        context.startActivity(webIntent);
    }

    public static void openWebSiteTermsAndConditions(Context context) {
        String webSite = "https://brand.example/terminos-condiciones/";
        openWebSite(context, webSite);
    }

    /**
     * The help-desk getters and the subscription getter all return the same address, so callers
     * can keep separate call sites while sharing one page.
     */
    public static String getWebSiteMesaAyudaGeneral() {
        return "https://www.brand.example/mesa-de-ayuda";
    }
    public static String getWebSiteMesaAyudaAdmin() {
        return "https://www.brand.example/mesa-de-ayuda";
    }
    public static String getWebSiteMesaAyudaTecnico() {
        return "https://www.brand.example/mesa-de-ayuda";
    }
    public static String getWebSiteContratarAbono() {
        return "https://www.brand.example/mesa-de-ayuda";
    }

    /**
     * The view must already be measured, since Bitmap.createBitmap rejects a width or height of 0.
     * The method returns the new drawable so the caller can pass it back as oldBackGround on the
     * next repaint, which gives a crossfade. A null view returns null and changes nothing.
     */
    public static BitmapDrawable doPaintHeader(Context context, View view, BitmapDrawable oldBackGround, int colorResIdFrom, int colorResIdTo) {
        if (view == null) return null;

        int START_COLOR = ContextCompat.getColor(context, colorResIdFrom);
        int END_COLOR = ContextCompat.getColor(context, colorResIdTo);

        int w = view.getMeasuredWidth();
        int h = view.getMeasuredHeight();
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        RectF rect = new RectF(0, 0, w, h);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setDither(true);
        // The gradient runs diagonally from the top-left to (w - 50, h). Mirror tiling reflects
        // the colors past that end point instead of stretching the last color.
        paint.setShader(new LinearGradient(0, 0, w - 50, h, START_COLOR, END_COLOR, Shader.TileMode.MIRROR));

        // Header shape: filled top with a curved bottom edge
        Canvas canvas = new Canvas(bmp);
        Path path = new Path();
        // For example, with w = 600 and h = 200, the path starts at (600, 160) and curves through
        // control points (400, 200) and (200, 200) to (0, 160). It then goes up to (0, 0), across
        // to (600, 0) and back down. Below the curve the bitmap stays transparent. In the integer
        // expressions h * 3 / 3 is just h, and w * 4 / 6 truncates.
        path.moveTo(w, h * 0.8f);
        path.cubicTo(w * 4 / 6, h * 3 / 3,
                w * 2 / 6, h * 3 / 3,
                0, h * 0.8f);

        path.lineTo(0, 0);
        path.lineTo(w, 0);
        path.lineTo(w, h * 0.8f);

        canvas.drawPath(path, paint);

        BitmapDrawable newBackGround = new BitmapDrawable(context.getResources(), bmp);
        doChangeBackgroundAnimated(view, oldBackGround, newBackGround);

        return newBackGround;
    }

    /**
     * With an earlier background, the view crossfades from the old drawable to the new one over
     * 1000 ms. Without one, the new drawable is set at once. Afterwards the view's background is
     * the TransitionDrawable, not newBack itself.
     */
    public static void doChangeBackgroundAnimated(View view, BitmapDrawable oldBack, BitmapDrawable newBack) {
        if (oldBack != null) {
            int ANIMATION_TIME = 1000;
            BitmapDrawable[] arrayDrawables = {oldBack, newBack};
            TransitionDrawable transitionDrawable = new TransitionDrawable(arrayDrawables);
            view.setBackground(transitionDrawable);
            transitionDrawable.startTransition(ANIMATION_TIME);
        } else {
            view.setBackground(newBack);
        }
    }
}
