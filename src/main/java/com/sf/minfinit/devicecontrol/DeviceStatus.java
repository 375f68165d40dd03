/*
 * Holds the last known state of one alarm panel and turns the string codes in a database snapshot
 * into typed fields. A caller passes each snapshot to setData. It rewrites only the fields whose
 * keys are present and non-empty, and it reports each rewritten field to the callback given to the
 * constructor, with a flag saying whether to alert the user. checkCredentials separately compares
 * a snapshot's password and three groups with a connection profile and records the outcome in a
 * flag. Connection state changes only from outside, through setConnected.
 */
package com.sf.minfinit.devicecontrol;

import com.google.firebase.database.DataSnapshot;
import com.sf.minfinit.classes.ConnectionProfile;
import com.sf.minfinit.classes.Devices;

public class DeviceStatus {

    /**
     * Receives the per-field change notices. It may be null, in which case setData still updates
     * the fields but notifies nobody.
     */
    private DeviceHandler.DeviceHandlerCallback listener = null;

    // STATUS
    private boolean errorCredenciales = false;
    private boolean connected = false;
    private Devices.DeviceStatus armado;
    private String errorZones;
    private Devices.BatteryStatus alm12v;
    private boolean alm220v;
    private boolean sirena;
    private boolean intrusion;
    private boolean medico;
    private boolean asalto;
    private boolean incendio;
    // PGM
    private Devices.PGMStatus pgm1;
    private Devices.PGMStatus pgm2;
    // CONTROL
    private Devices.DeviceStatus lastArmadoState = Devices.DeviceStatus.NONE;

    /**
     * Starts every field at its neutral value, so before the first setData the panel reads as
     * disconnected and not armed, with normal battery, no alarms and PGMs unknown.
     */
    public DeviceStatus(DeviceHandler.DeviceHandlerCallback _listener)
    {
        listener = _listener;

        connected = false;
        errorCredenciales = false;
        armado = Devices.DeviceStatus.NONE;
        errorZones = "";
        alm12v = Devices.BatteryStatus.NORMAL;
        alm220v = false;
        sirena = false;
        intrusion = false;
        medico = false;
        asalto = false;
        incendio = false;
        pgm1 = Devices.PGMStatus.NONE;
        pgm2 = Devices.PGMStatus.NONE;
    }

    public boolean isErrorCredenciales() {
        return errorCredenciales;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean value) {
        connected = value;
    }

    public Devices.PGMStatus pgm1() {
        return pgm1;
    }

    public Devices.PGMStatus pgm2() {
        return pgm2;
    }

    public Devices.DeviceStatus armado() {
        return armado;
    }

    public String getErrorZones() {
        return errorZones;
    }

    /**
     * Null, empty and the code "0" all count as no faulted zones. Any other text, whatever it
     * holds, counts as zones in error.
     */
    public boolean hasErrorZones()
    {
        if (errorZones == null || errorZones.isEmpty() || errorZones.equals("0"))
            return false;

        return true;
    }

    public Devices.BatteryStatus getAlm12v() {
        return alm12v;
    }

    public boolean isAlm220v() {
        return alm220v;
    }

    public boolean isSirena() {
        return sirena;
    }

    public boolean isIntrusion() {
        return intrusion;
    }

    public boolean isMedico() {
        return medico;
    }

    public boolean isAsalto() {
        return asalto;
    }

    public boolean isIncendio() {
        return incendio;
    }

    // --------------------------------------------------------------------------------
    // Checks
    // --------------------------------------------------------------------------------
    public void checkCredentials(DataSnapshot dataSnapshot, ConnectionProfile profileDevice)
    {
        // Obtengo los datos de Autenticacion del Log
        String passwordLog = dataSnapshot.child("/password").getValue(String.class);
        String grupo1Log = dataSnapshot.child("/grupo1").getValue(String.class);
        String grupo2Log = dataSnapshot.child("/grupo2").getValue(String.class);
        String grupo3Log = dataSnapshot.child("/grupo3").getValue(String.class);

        // Si alguno de los datos está vacío, marco error de credenciales
        if (passwordLog == null || passwordLog.isEmpty()
            || grupo1Log == null || grupo1Log.isEmpty()
            || grupo2Log == null || grupo2Log.isEmpty()
            || grupo3Log == null || grupo3Log.isEmpty()
            )
        {
            // A missing or empty value fails the check before the profile is consulted. For
            // example, a snapshot without grupo3 sets the error even when the password matches.
            errorCredenciales = true;
            return;
        }

        // Chequeo si las passwords son identicas
        boolean res = passwordLog.equals(profileDevice.getPassword());

        // Chequeo si el grupo es alguno de la lista
        if (!res)
        {
            errorCredenciales = true;
            return;
        }
        else {
            // The profile's subscriber group must equal at least one of the three logged groups.
            // With groups "A", "B" and "C", a profile group of "B" passes and "D" fails. A null
            // profile group never matches, because String.equals returns false for null.
            if (!(grupo1Log.equals(profileDevice.getGrupoSuscriptor()) || grupo2Log.equals(profileDevice.getGrupoSuscriptor()) || grupo3Log.equals(profileDevice.getGrupoSuscriptor())))
            {
                errorCredenciales = true;
                return;
            }
            // Only a full match clears the flag, so a later valid snapshot undoes an earlier
            // failure.
            errorCredenciales = false;
        }
    }

    // --------------------------------------------------------------------------------
    // Refrezco la pantalla por cambios de datos
    // --------------------------------------------------------------------------------
    private void updateStatus(Devices.DeviceStatusField field, boolean showAlert)
    {
        if (listener != null)
        {
            listener.updateStatus(field, showAlert);
        }
    }

    // --------------------------------------------------------------------------------
    // Parseo los datos de la consulta al Status
    // --------------------------------------------------------------------------------
    public void setData(DataSnapshot dataSnapshot)
    {
        // Obtengo los datos de la DB
        String armadoLog = dataSnapshot.child("/armado").getValue(String.class);
        String alm12vLog = dataSnapshot.child("/alm12v").getValue(String.class);
        String alm220vLog = dataSnapshot.child("/alm220v").getValue(String.class);
        String sirenaExtLog = dataSnapshot.child("/sirenaExt").getValue(String.class);
        String intrusionLog = dataSnapshot.child("/intrusion").getValue(String.class);
        String medicoLog = dataSnapshot.child("/medico").getValue(String.class);
        String asaltoLog = dataSnapshot.child("/asalto").getValue(String.class);
        String incendioLog = dataSnapshot.child("/incendio").getValue(String.class);
        String pgm1Log = dataSnapshot.child("/pgm1").getValue(String.class);
        // Every key is read as a String before any field changes. Notices then go out in a fixed
        // order (PGM1, PGM2, STATUS, BATTERY, AC, SIREN, INTRUSION, MEDIC, ROBBERY, FIRE), each
        // only when its key carries a value, so one snapshot can trigger several callbacks.
        String pgm2Log = dataSnapshot.child("/pgm2").getValue(String.class);

        // Seteo las zonas
        errorZones = dataSnapshot.child("/errorZones").getValue(String.class);

        // Si el dato no está vacío, actualizo el PGM1
        if (pgm1Log != null && !pgm1Log.isEmpty())
        {
            // The codes are "1" for on, "0" for off and "100" for unknown. Any other code keeps
            // the previous value, but the PGM1 notice is still sent, never with an alert.
            if (pgm1Log.equals("1"))
                pgm1 = Devices.PGMStatus.ON;
            else if (pgm1Log.equals("0"))
                pgm1 = Devices.PGMStatus.OFF;
            else if (pgm1Log.equals("100"))
                pgm1 = Devices.PGMStatus.NONE;

            updateStatus(Devices.DeviceStatusField.PGM1, false);
        }

        // Si el dato no está vacío, actualizo el PGM2
        if (pgm2Log != null && !pgm2Log.isEmpty())
        {
            // Decoded the same way as PGM1: an unknown code leaves pgm2 as it was and still
            // notifies PGM2.
            if (pgm2Log.equals("1"))
                pgm2 = Devices.PGMStatus.ON;
            else if (pgm2Log.equals("0"))
                pgm2 = Devices.PGMStatus.OFF;
            else if (pgm2Log.equals("100"))
                pgm2 = Devices.PGMStatus.NONE;

            updateStatus(Devices.DeviceStatusField.PGM2, false);
        }

        // Estado del armado
        if (armadoLog != null && !armadoLog.isEmpty())
        {
            // Unlike the other fields, an unrecognised value resets arming to NONE. A missing or
            // empty key leaves it untouched.
            if (armadoLog.equals("1"))
                armado = Devices.DeviceStatus.ARMED;
            else if (armadoLog.equals("11"))
                armado = Devices.DeviceStatus.SPECIAL_ARMED;
            else if (armadoLog.equals("2"))
                armado = Devices.DeviceStatus.PARTIAL_ARMED;
            else if (armadoLog.equals("0"))
                armado = Devices.DeviceStatus.DISARMED;
            else if (armadoLog.equals("6"))
                armado = Devices.DeviceStatus.ERROR;
            else
                armado = Devices.DeviceStatus.NONE;


            // Si el estado del armado cambio muestro la alerta al usuario.
            boolean showAlert = false;
            // For example, arming codes "1", "1", "0" in a row give alerts true, false, true. An
            // unrecognised first code maps to NONE, which equals the initial lastArmadoState, so
            // it raises no alert.
            if (lastArmadoState != armado)// Si el estado cambio
            {
                lastArmadoState = armado;
                showAlert = true;
            }
            updateStatus(Devices.DeviceStatusField.STATUS, showAlert);
        }

        // 12V de alimentación
        if (alm12vLog != null && !alm12vLog.isEmpty())
        {
            // "0" means normal, "1" low and "2" critical. Other codes leave the battery state as
            // it was while still sending the BATTERY notice without an alert.
            if (alm12vLog.equals("0"))
                alm12v = Devices.BatteryStatus.NORMAL;
            else if (alm12vLog.equals("1"))
                alm12v = Devices.BatteryStatus.LOW;
            else if (alm12vLog.equals("2"))
                alm12v = Devices.BatteryStatus.CRITICAL;

            updateStatus(Devices.DeviceStatusField.BATTERY, false);
        }

        // 220V de alimentación
        if (alm220vLog != null && !alm220vLog.isEmpty())
        {
            // Only "1" counts as an AC alarm; any other non-empty code clears it.
            alm220v = alm220vLog.equals("1");
            updateStatus(Devices.DeviceStatusField.AC, false);
        }

        // Sirena Externa
        if (sirenaExtLog != null && !sirenaExtLog.isEmpty())
        {
            sirena = sirenaExtLog.equals("1");

            // Unlike arming, the alarm flags ask for an alert whenever the code is "1". Repeated
            // "1" snapshots therefore alert each time, and "0" sends the notice without an alert.
            updateStatus(Devices.DeviceStatusField.SIREN, sirena);
        }

        // Estado de alarma intrusion
        if (intrusionLog != null && !intrusionLog.isEmpty())
        {
            intrusion = intrusionLog.equals("1");

            updateStatus(Devices.DeviceStatusField.INTRUSION, intrusion);
        }

        // Estado de alarma medico
        if (medicoLog != null && !medicoLog.isEmpty())
        {
            medico = medicoLog.equals("1");

            updateStatus(Devices.DeviceStatusField.MEDIC, medico);
        }

        // Estado de alarma asalto
        if (asaltoLog != null && !asaltoLog.isEmpty())
        {
            asalto = asaltoLog.equals("1");

            updateStatus(Devices.DeviceStatusField.ROBBERY, asalto);
        }

        // Estado de alarma incendio
        if (incendioLog != null && !incendioLog.isEmpty())
        {
            incendio = incendioLog.equals("1");

            updateStatus(Devices.DeviceStatusField.FIRE, incendio);
        }
    }
}
