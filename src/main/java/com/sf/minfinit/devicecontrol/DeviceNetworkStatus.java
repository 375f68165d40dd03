/*
 * Holds one copy of a device's network report as read from the database: the gprs fields, Wi-Fi
 * name and level, the active network and the communication mode. setData copies each child as a
 * string, leaving null for any child that is missing, and maps comm-mode through Devices, falling
 * back to NO_NET. getWifiLevelString turns the numeric Wi-Fi level into a quality label.
 */
package com.sf.minfinit.devicecontrol;

import com.google.firebase.database.DataSnapshot;
import com.sf.minfinit.classes.Devices;

public class DeviceNetworkStatus {

    /*
    Como llega de la base
     */

    Devices.CommMode commMode;
    String gprsBand;
    String gprsICC;
    String gprsIMEI;
    String gprsLevel;
    String gprsModem;
    String gprsOperadora;
    String activeNetwork;
    String wifiLevel;
    String wifiName;

    public DeviceNetworkStatus(DataSnapshot snapshot) {
        setData(snapshot);
    }

    /**
     * Until setData is called, every text field is null and the mode is NO_NET.
     */
    public DeviceNetworkStatus() {
        commMode = Devices.CommMode.NO_NET;
    }

    public void setData(DataSnapshot snapshot) {

        gprsBand = snapshot.child("/gprs_band").getValue(String.class);
        gprsICC = snapshot.child("/gprs_icc").getValue(String.class);
        gprsIMEI = snapshot.child("/gprs_imei").getValue(String.class);
        gprsLevel = snapshot.child("/gprs_level").getValue(String.class);
        gprsModem = snapshot.child("/gprs_modem").getValue(String.class);
        gprsOperadora = snapshot.child("/gprs_operadora").getValue(String.class);

        wifiLevel = snapshot.child("/wiFiLevel").getValue(String.class);
        wifiName = snapshot.child("/wiFiName").getValue(String.class);
        activeNetwork = snapshot.child("/netActive").getValue(String.class);

        // A null or empty comm-mode gives NO_NET; any present value goes to
        // Devices.stringToCommMode unchecked.
        String commModeField = snapshot.child("/comm-mode").getValue(String.class);

        if (commModeField != null && !commModeField.isEmpty())
            commMode = Devices.stringToCommMode(commModeField);
        else
            commMode = Devices.CommMode.NO_NET;

    }

    /******************************************
     *
     * GETTERS (del estado actual del equipo)
     *
     ******************************************/

    public Devices.CommMode getCommMode() {

        return commMode;
    }

    public String getGprsBand() {

        return gprsBand;
    }

    public String getGprsICC() {

        return gprsICC;
    }

    public String getGprsIMEI() {

        return gprsIMEI;
    }

    public String getGprsLevel() {

        return gprsLevel;
    }

    public String getGprsModem() {

        return gprsModem;
    }

    public String getGprsOperadora() {

        return gprsOperadora;
    }

    public String getWifiLevel() {
        return wifiLevel;
    }

    public String getActiveNetwork() {
        return activeNetwork;
    }

    /* Calidad de la senal wifi segun el nivel recibido */
    public String getWifiLevelString() {

        // Bands are checked from the strongest down, and the bounds mix >= and >, so -67 is Muy
        // bueno, -68 and -69 are Aceptable, -70 is Malo, -85 is Muy malo and -90 is Peor. A null
        // or non-numeric level makes parseInt throw; the trace is printed and the result is Sin
        // señal.
        try {

            int nivel = Integer.parseInt(wifiLevel);

            if (nivel >= -50) {
                return "Excelente";
            } else if (nivel >= -67) {
                return "Muy bueno";
            } else if (nivel > -70) {
                return "Aceptable";
            } else if (nivel > -80) {
                return "Malo";
            } else if (nivel > -90) {
                return "Muy malo";
            } else {
                return "Peor";
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "Sin señal";
    }

    public String getWifiName() {

        return wifiName;
    }

}
