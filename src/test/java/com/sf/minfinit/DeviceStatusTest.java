/*
 * Feeds DeviceStatus snapshots read back from the test database and checks both the values it
 * parses and the notices it sends to its callback. Each snapshot replaces one shared node, so a
 * call carries only the keys given to it. TestSupport.reset runs before and after every test so no
 * state leaks between them.
 */
package com.sf.minfinit;

import static com.sf.minfinit.TestSupport.db;
import static com.sf.minfinit.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.sf.minfinit.classes.ConnectionProfile;
import com.sf.minfinit.classes.Devices;
import com.sf.minfinit.devicecontrol.DeviceHandler;
import com.sf.minfinit.devicecontrol.DeviceStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceStatusTest {

    /**
     * JUnit builds a fresh test instance per test, so this list starts empty each time and holds
     * one entry per updateStatus call, in call order.
     */
    final List<String> updates = new ArrayList<>();
    DeviceStatus status;

    @Before
    public void setUp() {
        TestSupport.reset();
        status = new DeviceStatus(new DeviceHandler.DeviceHandlerCallback() {
            public void updateDevice() { }
            // Records the field name with "!" appended when an alert is raised; the other
            // callbacks are empty, so only status notices are visible here.
            public void updateStatus(Devices.DeviceStatusField field, boolean alert) { updates.add(field + (alert ? "!" : "")); }
            public void updateDeviceConnection() { }
            public void error(String title, String message) { }
            public void credentialsOK() { }
            public void onResponseReceived(String respuesta, String cmdEcho, Devices.CommandResult result) { }
        });
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    private static DataSnapshot snapshot(String... keysAndValues) {
        Map<String, Object> node = new HashMap<>();
        // Arguments alternate key and value; an odd count makes i + 1 run past the end and throw.
        for (int i = 0; i < keysAndValues.length; i += 2) node.put(keysAndValues[i], keysAndValues[i + 1]);
        db("node").setValue(node);
        // A one-element array because the anonymous listener can only write to an effectively
        // final local.
        DataSnapshot[] read = new DataSnapshot[1];
        db("node").addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) { read[0] = snapshot; }
            public void onCancelled(DatabaseError error) { }
        });
        // Pending work is run before read[0] is returned; if the listener has not fired, the
        // method returns null.
        idle();
        return read[0];
    }

    @Test
    public void armingAlertsOnlyOnATransition() {
        // Trace: the first "1" gives STATUS!, a repeated "1" gives a quiet STATUS, "0" is a change
        // and alerts again, and a snapshot holding only alm12v reports BATTERY without alert.
        status.setData(snapshot("armado", "1"));
        status.setData(snapshot("armado", "1"));
        status.setData(snapshot("armado", "0"));
        status.setData(snapshot("alm12v", "1"));

        assertEquals(List.of("STATUS!", "STATUS", "STATUS!", "BATTERY"), updates);
        // That last snapshot had no armado key, yet the state stays DISARMED, so a missing key
        // leaves arming as it was.
        assertEquals(Devices.DeviceStatus.DISARMED, status.armado());
        assertEquals(Devices.BatteryStatus.LOW, status.getAlm12v());
    }

    @Test
    public void unknownValuesResetArmingButKeepOtherFields() {
        status.setData(snapshot("armado", "2", "pgm1", "1", "alm12v", "2"));
        // Unknown values: arming falls back to NONE, while pgm1 and alm12v keep ON and CRITICAL
        // from the first call.
        status.setData(snapshot("armado", "9", "pgm1", "7", "alm12v", "5"));

        assertEquals(Devices.DeviceStatus.NONE, status.armado());
        assertEquals(Devices.PGMStatus.ON, status.pgm1());
        assertEquals(Devices.BatteryStatus.CRITICAL, status.getAlm12v());

        // "100" is unknown for pgm1, so it becomes NONE; alm220v and medico read "1" as true.
        status.setData(snapshot("pgm1", "100", "alm220v", "1", "medico", "1"));
        assertEquals(Devices.PGMStatus.NONE, status.pgm1());
        assertEquals(Devices.DeviceStatus.NONE, status.armado());
        assertTrue(status.isAlm220v());
        assertTrue(status.isMedico());
    }

    @Test
    public void zoneErrorsAreOnlyRealZoneLists() {
        // An errorZones of "0" counts as none while "$Z4" counts; a later snapshot without the key
        // clears the flag.
        status.setData(snapshot("armado", "6", "errorZones", "0"));
        assertFalse(status.hasErrorZones());
        status.setData(snapshot("armado", "6", "errorZones", "$Z4"));
        assertTrue(status.hasErrorZones());
        status.setData(snapshot("armado", "0"));
        assertFalse(status.hasErrorZones());
    }

    @Test
    public void credentialsNeedThePasswordAndOneOfTheThreeGroups() {
        ConnectionProfile profile = new ConnectionProfile();
        profile.setPassword("1234");
        profile.setGrupoSuscriptor("G3");

        // Accepted only when the password matches and the profile's group is one of grupo1 to
        // grupo3; a wrong password, a missing grupo3 or a group in none of them each set the
        // error.
        status.checkCredentials(snapshot("password", "1234", "grupo1", "G1", "grupo2", "G2", "grupo3", "G3"), profile);
        assertFalse(status.isErrorCredenciales());
        status.checkCredentials(snapshot("password", "4321", "grupo1", "G1", "grupo2", "G2", "grupo3", "G3"), profile);
        assertTrue(status.isErrorCredenciales());
        status.checkCredentials(snapshot("password", "1234", "grupo1", "G1", "grupo2", "G2"), profile);
        assertTrue(status.isErrorCredenciales());
        profile.setGrupoSuscriptor("G9");
        status.checkCredentials(snapshot("password", "1234", "grupo1", "G1", "grupo2", "G2", "grupo3", "G3"), profile);
        assertTrue(status.isErrorCredenciales());
    }
}
