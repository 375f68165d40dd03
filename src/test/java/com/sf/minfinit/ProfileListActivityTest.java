/*
 * Robolectric tests drive ProfileListActivity through its real list, popup menus and dialogs, then
 * check which activity intent it queued and what it left in MPreferences and the shared
 * ConnectionProfileList. Every test starts from TestSupport.reset with one profile saved for
 * TestSupport.DEVICE_ID, so list position 0 is always that profile. The helpers start the activity
 * with an "openDeviceID" extra, build adapter rows, long-tap a row and pick an item from the most
 * recent popup. Each getNextStartedActivity call consumes one queued intent, so a null result
 * means nothing more was started.
 */
package com.sf.minfinit;

import static com.sf.minfinit.TestSupport.context;
import static com.sf.minfinit.TestSupport.dialogMessage;
import static com.sf.minfinit.TestSupport.saveProfile;
import static com.sf.minfinit.TestSupport.tapDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sf.minfinit.classes.ConnectionProfile;
import com.sf.minfinit.classes.ConnectionProfileList;
import com.sf.minfinit.classes.MPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class ProfileListActivityTest {

    /**
     * The profile saved in setUp; tests compare its generated profile ID with intent extras and
     * stored preferences.
     */
    ConnectionProfile casa;

    @Before
    public void setUp() {
        // Reset runs before anything is saved so each test begins from the same TestSupport state;
        // tearDown repeats it for the next test.
        TestSupport.reset();
        TestSupport.initFirebase();
        // saveProfile returns the stored profile, which becomes the only row until a test saves
        // more.
        casa = saveProfile("Casa", TestSupport.DEVICE_ID);
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /**
     * setup() runs create, start and resume, so the list is filled and any automatic open has
     * already happened when this returns; the tests pass an empty extra when no device should be
     * opened.
     */
    private ActivityController<ProfileListActivity> start(String openDeviceID) {
        Intent intent = new Intent(context(), ProfileListActivity.class).putExtra("openDeviceID", openDeviceID);
        return Robolectric.buildActivity(ProfileListActivity.class, intent).setup();
    }

    /**
     * Asks the adapter for a fresh view with a null convertView rather than reading an on-screen
     * child, so row text can be read without a layout pass.
     */
    private View row(ProfileListActivity activity, int position) {
        ListView list = activity.findViewById(R.id.profile_list);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Calls the listener of the latest popup directly, so a long tap or a config-button click must
     * come first or an older popup would be used.
     */
    private void choose(int menuItemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(menuItemId));
    }

    private void longTapRow(ProfileListActivity activity, int position) {
        ListView list = activity.findViewById(R.id.profile_list);
        // The row position is passed as both position and id, since the list listener receives
        // both.
        list.getOnItemLongClickListener().onItemLongClick(list, row(activity, position), position, position);
    }

    @Test
    public void listsEachAlarmWithNameAndDeviceId() {
        // Saved after the setUp profile, so it is expected at position 1 and the adapter count is
        // 2.
        saveProfile("Oficina", "F7654321");
        ProfileListActivity activity = start("").get();

        View second = row(activity, 1);
        assertEquals("Oficina", ((TextView) second.findViewById(R.id.labelAlarmaName)).getText().toString());
        assertEquals("F7654321", ((TextView) second.findViewById(R.id.labelAlarmaNro)).getText().toString());
        assertEquals(2, ((ListView) activity.findViewById(R.id.profile_list)).getAdapter().getCount());
    }

    @Test
    public void tappingAnAlarmOpensItsControlAndRemembersIt() {
        ProfileListActivity activity = start("").get();

        // Position 0 is the setUp profile, so its ID must appear in the intent and as the last
        // profile ID in preferences.
        shadowOf((ListView) activity.findViewById(R.id.profile_list)).performItemClick(0);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceControlActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(casa.getProfileID(), next.getStringExtra("profileId"));
        assertEquals(casa.getProfileID(), new MPreferences(context()).getLastProfileID());
    }

    @Test
    public void theLastAlarmIsForgottenWhenTheListIsBackInFront() {
        ActivityController<ProfileListActivity> controller = start("");
        shadowOf((ListView) controller.get().findViewById(R.id.profile_list)).performItemClick(0);
        // Pausing and stopping puts the list in the background after a tap has stored the last
        // profile ID.
        controller.pause().stop();

        // Coming back to the front must clear the stored ID to an empty string.
        controller.restart().start().resume();

        assertEquals("", new MPreferences(context()).getLastProfileID());
    }

    @Test
    public void anAlarmNamedByTheStartIsOpenedAtOnce() {
        saveProfile("Oficina", "F7654321");
        // The extra names the second profile's device, so setup alone queues the control screen
        // for that profile without any tap.
        ActivityController<ProfileListActivity> controller = start("F7654321");
        ProfileListActivity activity = controller.get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceControlActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ConnectionProfileList.getInstance(context()).getProfileByDeviceId("F7654321").getProfileID(),
                next.getStringExtra("profileId"));

        // The recreated activity gets the same intent extra but queues nothing, so the automatic
        // open happens only on first creation.
        assertNull("a list created again opens nothing", shadowOf(controller.recreate().get()).getNextStartedActivity());
    }

    @Test
    public void addOpensTheEditorUntilTheListIsFull() {
        ProfileListActivity activity = start("").get();

        activity.findViewById(R.id.btnAdd).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileEditActivity.class.getName(), next.getComponent().getClassName());
        // Adding sends no profileId extra, unlike editing.
        assertNull(next.getStringExtra("profileId"));

        // One profile from setUp plus 19 here gives 20, with device IDs F0000011 through F0000029;
        // at that count Add queues no intent and shows msg_too_much_profiles.
        for (int i = 1; i < 20; i++) saveProfile("Alarma " + i, "F00000" + (10 + i));
        activity.findViewById(R.id.btnAdd).performClick();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(context().getString(R.string.msg_too_much_profiles), dialogMessage());
    }

    @Test
    public void editFromTheAlarmMenuOpensTheEditorOnThatAlarm() {
        ProfileListActivity activity = start("").get();

        longTapRow(activity, 0);
        choose(R.id.editar);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(casa.getProfileID(), next.getStringExtra("profileId"));
    }

    @Test
    public void deleteAsksFirstThenRemovesTheAlarm() {
        ProfileListActivity activity = start("").get();

        longTapRow(activity, 0);
        choose(R.id.borrar);
        assertEquals(context().getString(R.string.activity_profile_abm_delete), dialogMessage());
        // The negative button keeps the profile, so the count stays 1.
        tapDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, ConnectionProfileList.getInstance(context()).getProfiles().size());

        // The menu must be opened again because choose reads only the most recent popup.
        longTapRow(activity, 0);
        choose(R.id.borrar);
        tapDialog(DialogInterface.BUTTON_POSITIVE);

        assertNull(ConnectionProfileList.getInstance(context()).getProfileByID(casa.getProfileID()));
        // A count of 0 shows that the adapter was refreshed after the delete.
        assertEquals(0, ((ListView) activity.findViewById(R.id.profile_list)).getAdapter().getCount());
    }

    @Test
    public void programmingIsEnteredOnlyAfterTheWarning() {
        ProfileListActivity activity = start("").get();

        longTapRow(activity, 0);
        choose(R.id.modoProgramacion);
        assertEquals(context().getString(R.string.ia_advertencia_ingreso_programacion), dialogMessage());
        // Until the warning is accepted, nothing is started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        tapDialog(DialogInterface.BUTTON_POSITIVE);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileProgrammingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(casa.getProfileID(), next.getStringExtra("profileId"));
    }

    @Test
    public void theUserMenuOpensPreferencesManualsAndTheHelpDesk() {
        ProfileListActivity activity = start("").get();

        // Each option needs a new btnConfig click, because choose acts on the latest popup only.
        activity.findViewById(R.id.btnConfig).performClick();
        choose(R.id.preferencias);
        assertEquals(PreferenciasActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.btnConfig).performClick();
        choose(R.id.manuales);
        // The manuals item starts an intent whose data is a fixed web address.
        assertEquals("http://www.vendor.example/tutoriales.php",
                shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.btnConfig).performClick();
        choose(R.id.ayuda);
        Intent helpDesk = shadowOf(activity).getNextStartedActivity();
        // The help item uses ACTION_VIEW with a fixed web address as its data.
        assertEquals(Intent.ACTION_VIEW, helpDesk.getAction());
        assertEquals("https://www.brand.example/mesa-de-ayuda", helpDesk.getDataString());
    }

    @Test
    public void theNotificationChannelsExistOnceTheListStarts() {
        // Starting the list is enough to create all five channels; no other screen is opened.
        start("");

        NotificationManager manager = context().getSystemService(NotificationManager.class);
        for (int id : new int[]{R.string.channel_id_alarmas, R.string.channel_id_info, R.string.channel_id_arm_disarm,
                R.string.channel_id_silencioso, R.string.channel_id_noticias}) {
            assertNotNull(manager.getNotificationChannel(context().getString(id)));
        }
        // The alarm channel sound is a resource URI that ends with "/" followed by the numeric ID
        // of R.raw.siren.
        assertTrue(manager.getNotificationChannel(context().getString(R.string.channel_id_alarmas)).getSound()
                .toString().endsWith("/" + R.raw.siren));
    }

    @Test
    public void alarmsOutliveTheAppAndEntriesWithoutIdAreDropped() throws Exception {
        // Writes the "profiles" key directly as a JSON array holding the saved profile and one
        // entry whose profileId is empty; commit is synchronous, so the value is stored before the
        // reload.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("profiles", "[" + casa.toJSON() + ",{\"profileId\":\"\",\"profileName\":\"Sin id\"}]").commit();
        // Reset sits between the write and getInstance, so the list is obtained again; the
        // assertions show that the stored JSON survives and that the entry without an ID is
        // skipped, leaving 1 profile.
        TestSupport.reset();

        ConnectionProfileList reloaded = ConnectionProfileList.getInstance(context());

        assertEquals(1, reloaded.getProfiles().size());
        assertEquals("Casa", reloaded.getProfileByID(casa.getProfileID()).getProfileName());
        assertEquals(TestSupport.DEVICE_ID, reloaded.getProfileByDeviceId(TestSupport.DEVICE_ID).getDeviceID());
    }
}
