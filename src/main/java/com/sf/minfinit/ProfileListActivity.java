/*
 * Lists the saved connection profiles and routes the user from that list: a tap opens a profile's
 * control screen, a long tap offers edit, delete or programming mode, and the two buttons add a
 * profile or open the user menu. The adapter is built over the list that getProfiles() returns at
 * creation, and it is refreshed with notifyDataSetChanged on every resume and after a delete so
 * that changes made by other screens show up. The last opened profile ID in MPreferences is
 * written just before the control screen opens and cleared to an empty string when this list
 * restarts. A launch intent carrying "openDeviceID" opens that device's profile directly.
 */
package com.sf.minfinit;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;
import com.sf.minfinit.classes.ConnectionProfile;
import com.sf.minfinit.classes.ConnectionProfileList;
import com.sf.minfinit.classes.MPreferences;
import com.sf.minfinit.classes.MarshallDialog;
import com.sf.minfinit.classes.Utils;

import java.util.ArrayList;

/**
 * Lista de alarmas
 */
public class ProfileListActivity extends AppCompatActivity {

    /**
     * Shared instance from getInstance; the adapter, the device lookup, isFull and deleteProfile
     * all work on this one object.
     */
    ConnectionProfileList profileList;
    ListView listView;
    ProfileArrayAdapter adapter;

    View titleLayout;
    /**
     * Header drawable returned by Utils.doPaintHeader, handed back in as the current background on
     * the next paint; it stays null until the first layout pass.
     */
    BitmapDrawable currentTitleBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_list);

        Utils.setBottomPadding(findViewById(R.id.rootView));

        Utils.notificationChannelCreate(this);

        // Must be loaded before the adapter is built, because the adapter takes the list from
        // getProfiles().
        profileList = ConnectionProfileList.getInstance(this);

        listView = findViewById(R.id.profile_list);
        adapter = new ProfileArrayAdapter(this, profileList.getProfiles());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> doShowControl(adapter.getItem(position)));
        // Returning true consumes the long press, so the item click listener does not also open
        // the control screen.
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            showMenuForProfile(view, adapter.getItem(position));
            return true;
        });

        Button btnAdd = findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(view -> doAddProfile());

        ImageButton btnConfig = findViewById(R.id.btnConfig);
        btnConfig.setOnClickListener(view -> showMenuForUser(view));

        // La alarma que nombra una notificación se abre directamente, solo al crear la lista por primera vez
        String openDeviceID = getIntent().getStringExtra("openDeviceID");
        // A null or empty ID skips the lookup; an ID that matches no saved profile leaves the list
        // on screen without any message.
        if (savedInstanceState == null && openDeviceID != null && !openDeviceID.isEmpty()) {
            ConnectionProfile profile = profileList.getProfileByDeviceId(openDeviceID);
            if (profile != null) {
                doShowControl(profile);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // La lista vuelve al frente: ya no hay una alarma abierta
        MPreferences mPreferences = MPreferences.getInstance(this);
        // An empty string marks that no profile is open; save() writes it out, so the cleared
        // value persists even if the app is then closed.
        mPreferences.setLastProfileID("");
        mPreferences.save();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume so that a profile added or edited in ProfileEditActivity appears as
        // soon as the list comes back.
        adapter.notifyDataSetChanged();

        // Only the first resume registers the listener, because titleLayout stays set afterwards;
        // later resumes do not paint the header again.
        if (titleLayout == null) {
            titleLayout = findViewById(R.id.titleLayout);
            titleLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself at the first layout callback, so the header is
                    // painted once, after layout has given titleLayout its size.
                    titleLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    currentTitleBackground = Utils.doPaintHeader(ProfileListActivity.this, titleLayout, currentTitleBackground, R.color.marshall_blue_start, R.color.marshall_blue_end);
                }
            });
        }
    }

    void doShowControl(ConnectionProfile profile) {
        MPreferences mPreferences = MPreferences.getInstance(this);
        // The ID is stored and saved before Utils.showControl runs, so it is in place by the time
        // the control screen starts.
        mPreferences.setLastProfileID(profile.getProfileID());
        mPreferences.save();

        Utils.showControl(this, profile);
    }

    void doAddProfile() {
        // When isFull reports the cap, the user gets an alert and the editor never opens.
        if (profileList.isFull()) {
            Utils.alert(this, R.string.alert_general_title, R.string.msg_too_much_profiles);
        } else {
            // No "profileId" extra is passed here, unlike the edit path in showMenuForProfile, so
            // the editor receives no profile to load.
            startActivity(new Intent(this, ProfileEditActivity.class));
        }
    }

    void showMenuForUser(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenuInflater().inflate(R.menu.menu_user, popup.getMenu());
        // The same listener handles every item of menu_user; any ID it does not know returns false
        // and leaves the click unhandled.
        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.preferencias) {
                startActivity(new Intent(this, PreferenciasActivity.class));
            } else if (item.getItemId() == R.id.manuales) {
                Utils.openWebSiteManuales(this);
            } else if (item.getItemId() == R.id.ayuda) {
                Utils.openWebSite(this, Utils.getWebSiteMesaAyudaGeneral());
            } else {
                return false;
            }
            return true;
        });
        popup.show();
    }

    void showMenuForProfile(View anchor, ConnectionProfile profile) {
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenuInflater().inflate(R.menu.menu_profiles, popup.getMenu());
        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.editar) {
                Intent intent = new Intent(this, ProfileEditActivity.class);
                // The profile ID in the extra tells ProfileEditActivity which profile to load for
                // editing.
                intent.putExtra("profileId", profile.getProfileID());
                startActivity(intent);
            } else if (item.getItemId() == R.id.borrar) {
                doDeleteProfile(profile);
            } else if (item.getItemId() == R.id.modoProgramacion) {
                doEnterProgramming(profile);
            } else {
                return false;
            }
            return true;
        });
        popup.show();
    }

    void doDeleteProfile(ConnectionProfile profile) {
        MarshallDialog dialog = Utils.getDialogBuilder(this);
        dialog.setMessage(R.string.activity_profile_abm_delete)
                .setPositiveButton(R.string.si, (di, which) -> {
                    Utils.performHapticFeedback(this);
                    // Deja de recibir las notificaciones de la alarma borrada
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(profile.getDeviceID() + profile.getGrupoSuscriptor());
                    // The adapter is notified after the delete so the row disappears at once.
                    profileList.deleteProfile(profile);
                    adapter.notifyDataSetChanged();
                })
                .setNegativeButton(R.string.no, null);
        dialog.show();
    }

    void doEnterProgramming(ConnectionProfile profile) {
        MarshallDialog dialog = Utils.getDialogBuilder(this);
        dialog.setTitle(R.string.ia_titulo_ingreso_programacion)
                .setMessage(R.string.ia_advertencia_ingreso_programacion)
                .setPositiveButton(R.string.si, (di, which) -> {
                    Utils.performHapticFeedback(this);
                    // Programming mode opens only after the warning dialog is confirmed.
                    Utils.showPrograming(this, profile);
                })
                .setNegativeButton(R.string.no, null);
        dialog.show();
    }

    // --------------------------------------------------------------------------
    // ProfileArrayAdapter
    // --------------------------------------------------------------------------
    private static class ProfileArrayAdapter extends ArrayAdapter<ConnectionProfile> {
        /**
         * The row layout ID goes to the superclass, but getView inflates the same layout itself
         * and fills two labels rather than relying on the default text binding.
         */
        ProfileArrayAdapter(Context context, ArrayList<ConnectionProfile> list) {
            super(context, R.layout.item_profile_list, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it comes, and a new one is inflated only when there is
            // none to reuse.
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_profile_list, parent, false);
            }

            // Each row shows the profile name and the device ID.
            ConnectionProfile profile = getItem(position);
            ((TextView) view.findViewById(R.id.labelAlarmaName)).setText(profile.getProfileName());
            ((TextView) view.findViewById(R.id.labelAlarmaNro)).setText(profile.getDeviceID());

            return view;
        }
    }
}
