/*
 * Checks that HistorialActivity lists entries pushed under the device's log/historial node newest
 * first, showing each entry's text without its leading code and an icon chosen by that code. The
 * row views come straight from the list adapter.
 */
package com.sf.minfinit;

import static com.sf.minfinit.TestSupport.DEVICE_ID;
import static com.sf.minfinit.TestSupport.context;
import static com.sf.minfinit.TestSupport.db;
import static com.sf.minfinit.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.sf.minfinit.classes.ConnectionProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistorialActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void eventsAreListedNewestFirstWithTheirIcon() {
        ConnectionProfile casa = TestSupport.saveProfile("Casa", DEVICE_ID);
        DatabaseReference historial = db(DEVICE_ID + "/log/historial");
        // Push keys sort in creation order, so these four are written oldest to newest and must
        // appear reversed.
        historial.push().setValue("11;Robo en zona 1\n1-2-2026");
        // Only the first ";" separates the code, so "; por Ana" stays in the shown text.
        historial.push().setValue("8;Activada total; por Ana");
        // An entry with no code keeps all its text and gets the general icon, like the unknown
        // code 99 below.
        historial.push().setValue("Ana accedio a la programacion");
        historial.push().setValue("99;Evento desconocido");

        Intent intent = new Intent(context(), HistorialActivity.class).putExtra("profileId", casa.getProfileID());
        HistorialActivity activity = Robolectric.buildActivity(HistorialActivity.class, intent).setup().get();
        // Lets the database read deliver before the adapter is counted.
        idle();

        ListView list = activity.findViewById(R.id.lvHistorial);
        assertEquals(4, list.getAdapter().getCount());
        assertRow(list, 0, "Evento desconocido", R.drawable.error_01_general);
        assertRow(list, 1, "Ana accedio a la programacion", R.drawable.error_01_general);
        assertRow(list, 2, "Activada total; por Ana", R.drawable.error_02_armadototal);
        assertRow(list, 3, "Robo en zona 1\n1-2-2026", R.drawable.error_08_alarmarobo);
    }

    private static void assertRow(ListView list, int position, String text, int icon) {
        // The row is built with no convertView, so no layout pass is needed; getCreatedFromResId
        // tells which drawable resource the ImageView was given.
        View row = list.getAdapter().getView(position, null, list);
        assertEquals(text, ((TextView) row.findViewById(R.id.labelData)).getText().toString());
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
    }
}
