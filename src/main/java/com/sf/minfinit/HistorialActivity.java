/*
 * Shows the event history of the device behind one connection profile, read once from the Firebase
 * Realtime Database. onCreate resolves the "profileId" extra to a profile and keeps its device ID,
 * closing the screen if no profile matches. onStart then reads the children under that device's
 * log/historial node, parses each into a HistorialItem and installs a new HistorialArrayAdapter on
 * the list. In each entry, the text before the first semicolon is an event-type number mapped to
 * an icon, and the rest is the text shown.
 */
package com.sf.minfinit;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.sf.minfinit.classes.Utils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * <p>
 * Historial de eventos
 */
public class HistorialActivity extends AppCompatActivity {
    private static final String TAG = "HistorialActivity";

    String deviceID;
    View titleLayout;
    private ListView listView;
    private ArrayList<HistorialItem> items;
    private HistorialArrayAdapter adapter;

    /**
     * Header background from the last paint, passed back to Utils.doPaintHeader on each repaint.
     */
    BitmapDrawable currentTitleBackground;

    // --------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        Utils.setBottomPadding(findViewById(R.id.rootView));

        ConnectionProfileList connectionProfileList = ConnectionProfileList.getInstance(this);
        String profileId = getIntent().getStringExtra("profileId");

        ConnectionProfile connectionProfile = null;
        if (profileId != null && !profileId.isEmpty()) {
            connectionProfile = connectionProfileList.getProfileByID(profileId);
        }

        // The return keeps loadControls from running for a screen that is already closing.
        if (connectionProfile == null) {
            finish();
            return;
        }

        this.deviceID = connectionProfile.getDeviceID();

        loadControls();

        // Starts empty; onStart replaces this list once the database answers.
        this.items = new ArrayList<HistorialItem>();
    }

    // --------------------------------------------------------------------------------------------
    // loadControls
    // --------------------------------------------------------------------------------------------
    void loadControls() {
        ImageButton btnBack = findViewById(R.id.buttonBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        listView = findViewById(R.id.lvHistorial);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered only on the first resume. The listener waits for the first layout pass so the
        // header has its size before the gradient is painted, and it removes itself so painting
        // happens once.
        if (null == titleLayout) {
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
    // Carga de los datos
    @Override
    public void onStart() {
        // Runs on every start, so returning to this screen reads the history again;
        // addListenerForSingleValueEvent reads the node once and does not follow later changes.
        DatabaseReference mDatabaseReference = FirebaseDatabase.getInstance().getReference(deviceID + "/log/historial");

        // Leer el historial guardado
        mDatabaseReference.addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A fresh list on each read, so a repeated read replaces the shown entries
                        // rather than adding to them.
                        items = new ArrayList<>();

                        // Each child's value is turned into text whatever its stored type, then
                        // parsed into a code and a description.
                        for (DataSnapshot dataSnap : dataSnapshot.getChildren()) {
                            // Obtener el dato
                            String data = dataSnap.getValue().toString();
                            items.add(new HistorialItem(data));
                        }

                        // Reversed so the snapshot's last child appears at the top of the list.
                        Collections.reverse(items);

                        // The adapter is rebuilt rather than notified, because items now refers to
                        // a new list.
                        doShowProfiles();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // Failed to read value
                        Log.d(TAG, "Failed to read value.", databaseError.toException());
                    }
                });

        super.onStart();
    }

    // --------------------------------------------------------------------------------------------
    // Actualiza la imagen de fondo
    void doPaintHeader(int resColorStart, int resColorEnd) {
        this.currentTitleBackground = Utils.doPaintHeader(this, this.titleLayout, this.currentTitleBackground, resColorStart, resColorEnd);
    }

    // --------------------------------------------------------------------------
    // doShowProfiles
    // --------------------------------------------------------------------------
    private void doShowProfiles() {
        this.adapter = new HistorialArrayAdapter(this, items);
        listView.setAdapter(adapter);
    }

    // --------------------------------------------------------------------------
    // HistorialItem
    // --------------------------------------------------------------------------
    private class HistorialItem {
        String code;
        String value;

        public HistorialItem(String code, String value) {
            this.code = code;
            this.value = value;
        }

        /**
         * Splits on every semicolon and rejoins all but the first part, so only the first
         * semicolon separates code from text: "3;door;open" gives code "3" and value "door;open".
         * Because split drops trailing empty parts, "3;" yields one part and ends as code "" with
         * value "3", while ";" yields no parts and reaches the final branch.
         */
        public HistorialItem(String value) {
            String splitter = ";";
            String[] values = value.split(splitter);
            if (values.length == 1) {
                this.code = "";
                this.value = values[0];
            }
            else if (values.length > 1) {
                this.code = values[0];

                // Unir todas las partes restantes:
                StringBuilder temp = new StringBuilder();
                for (int i = 1; i < values.length; i++) {
                    if (i > 1) {
                        temp.append(splitter);
                    }
                    temp.append(values[i]);
                }

                this.value = temp.toString();
            }
            else {
                this.code = "";
                this.value = "";
            }
        }
    }

    // --------------------------------------------------------------------------
    // HistorialArrayAdapter
    // --------------------------------------------------------------------------
    private class HistorialArrayAdapter extends ArrayAdapter<HistorialItem> {
        public HistorialArrayAdapter(Context context, ArrayList<HistorialItem> list) {
            super(context, R.layout.item_historial, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the list offers one and inflates a new row only
            // otherwise.
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_historial, null);
            }

            HistorialItem item = getItem(position);

            // Imagen:
            ImageView imageView = view.findViewById(R.id.imageView);
            // Any failure falls back to the general error image: an empty or non-numeric code
            // fails parseInt, and a number beyond the last EventType constant fails the array
            // index.
            try {
                int typeCode = Integer.parseInt(item.code);
                int imgId = Devices.EventTypeToImageResource(Devices.EventType.values()[typeCode]);
                // A non-positive resource ID from the mapping also gets the error image.
                if (imgId > 0) {
                    imageView.setImageResource(imgId);
                }
                else {
                    imageView.setImageResource(R.drawable.error_01_general);
                }
            }
            catch (Exception ex) {
                imageView.setImageResource(R.drawable.error_01_general);
            }
            // Descripción
            TextView textView = view.findViewById(R.id.labelData);
            textView.setText(item.value);

            return view;
        }
    }

    // --------------------------------------------------------------------------
}
