/*
 * Constants and converters for the alarm panels the app talks to: enums for models, events, zones,
 * status fields and command results, plus static helpers that turn received strings or numeric
 * indexes into those enums and pick a drawable for each event. Nothing holds state. The parsers
 * return a fixed fallback (NONE, INST, NO_NET, INDEF) for unknown input instead of throwing.
 */
package com.sf.minfinit.classes;

import com.sf.minfinit.R;

public class Devices {
    public enum DeviceType {M4I,M4D,M4L,MIP, NONE};

    public enum EventType {TIPO_WIFI, TIPO_AC_NORMAL, TIPO_AC_FALLA, TIPO_ANUAL,
        TIPO_DC_CRITICO, TIPO_DC_BAJO, TIPO_DC_NORMAL,
        TIPO_ARM_ERROR, TIPO_ARM_TOTAL, TIPO_ARM_PARCIAL, TIPO_DIS, TIPO_ROBO, TIPO_ASALTO, TIPO_MEDICO, TIPO_INCENDIO, TIPO_TAMPER,
        TIPO_SAE,TIPO_SAA, TIPO_SEGUIMIENTO,TIPO_SSB,  TIPO_SECRETO,
        TIPO_PGM1_ON, TIPO_PGM1_OFF,TIPO_PGM2_ON, TIPO_PGM2_OFF,
        TIPO_DISP_SIREN, TIPO_INTERF_ON, TIPO_INTERF_OFF, TIPO_PORTON_ACCIONADO,
        TIPO_SOS_BTN,
        TIPO_ARM_TOTAL_SIL, TIPO_ARM_PARCIAL_SIL, TIPO_DIS_SIL,
        TIPO_SECRETA,
        TIPO_TODO_BIEN_CASA,TIPO_CASA_SIN_MOV,
        TIPO_ARM_ESPECIAL};

    public static final String DEVICE_DEFAULT = "M4D";
    public static final int zoneMaxCount = 14;
    public static final int remotesMaxCount = 10;
    public static final int sosMaxCount = 4;

    public enum DeviceStatusField {STATUS, BATTERY, AC, SIREN, INTRUSION, ROBBERY, MEDIC, FIRE, PGM1, PGM2, NONE}
    public enum DeviceStatus      {ARMED,SPECIAL_ARMED,PARTIAL_ARMED,DISARMED,ERROR,NONE}
    public enum BatteryStatus {NORMAL, LOW, CRITICAL}
    public enum PGMStatus {ON, OFF, NONE};


    public static final int firmwareM3MinDate = 20220202;
    public static final int firmwareM4MinDate = 20220202;
    public static final int firmwareMIPMinDate = 20220202;

    public static final String KEY_M4I="M4I";
    public static final String KEY_M4D="M4D";
    public static final String KEY_M4L="M4L";
    public static final String KEY_MIP="MIP";
    public static final String ACTIVE_NETWORK_GPRS = "GPRS";
    public static final String ACTIVE_NETWORK_WIFI = "WIFI";

    public enum CommMode {WIFI_ONLY, GPRS_ONLY, BOTH, NO_NET};
    /**
     * stringToZoneType picks a constant by its position here, so the order is part of the received
     * format: "0" is INST, "3" is TEMP, "8" is KSWI_PARCIAL.
     */
    public enum ZoneType {INST, OMIT, TAMP, TEMP, SECRETA, FIRE, PRIO_TEMP,KSWI_TOTAL, KSWI_PARCIAL};
    /**
     * commandResult also decodes by position, so reordering or inserting constants changes what
     * each received number means.
     */
    public enum CommandResult  {OK_GRABADO, OK_BORRADO, ERROR_EXP_TPO, ERROR_USER_CANCEL, ERROR_MAX_CANT, ERROR_EXISTENTE, INDEF};

    public static final String[] modelos = {"Marshall 4G Infinit","Marshall 3 dual Infinit","Marshall IP Infinit"};

    /**
     * The default label sits on the first case and falls through, so every event without its own
     * case, such as TIPO_TAMPER or TIPO_SECRETO, gets the same general drawable as TIPO_WIFI.
     */
    public static int EventTypeToImageResource(EventType event) {
        switch (event) {
            default:
            case TIPO_WIFI:return R.drawable.error_01_general;
            case TIPO_ARM_TOTAL:return R.drawable.error_02_armadototal;
            case TIPO_ARM_PARCIAL:return R.drawable.error_03_armadoparcial;
            case TIPO_ARM_TOTAL_SIL:return R.drawable.error_04_armadototalsilent;
            case TIPO_ARM_PARCIAL_SIL:return R.drawable.error_05_armadoparcialsilent;
            case TIPO_DIS:return R.drawable.error_06_desactivado;
            case TIPO_DIS_SIL:return R.drawable.error_07_desactivadosilent;
            case TIPO_ROBO:case TIPO_SAE:case TIPO_SOS_BTN:return R.drawable.error_08_alarmarobo;
            case TIPO_ASALTO:return R.drawable.error_09_alarmaasalto;
            case TIPO_AC_FALLA:return R.drawable.error_10_accorte;
            case TIPO_AC_NORMAL:return R.drawable.error_11_acnormal;
            case TIPO_DC_NORMAL:return R.drawable.error_12_batterynormal;
            case TIPO_DC_BAJO:return R.drawable.error_13_batterylow;
            case TIPO_DC_CRITICO:return R.drawable.error_14_batterycritic;
            case TIPO_MEDICO:return R.drawable.error_15_medic;
            case TIPO_INCENDIO:return R.drawable.error_17_fire;
            case TIPO_ARM_ERROR:return R.drawable.error_22_armadototalauto;
            case TIPO_PGM1_ON:return R.drawable.error_23_pgm1on;
            case TIPO_PGM1_OFF:return R.drawable.error_24_pgm1off;
            case TIPO_PGM2_ON:return R.drawable.error_25_pgm2on;
            case TIPO_PGM2_OFF:return R.drawable.error_26_pgm2off;
            case TIPO_DISP_SIREN:return R.drawable.error_27_sirena;
            case TIPO_TODO_BIEN_CASA:return R.drawable.error_28_tilde;
            case TIPO_ARM_ESPECIAL:return R.drawable.error_36_armadoepecial;
        }
    }

    /**
     * Inverse of equipoToString for the four model keys; any other text gives NONE. A String
     * switch calls hashCode on its argument, so a null s throws NullPointerException.
     */
    public static DeviceType stringToEquipo(String s){
        switch(s){
            case Devices.KEY_M4D: return DeviceType.M4D;
            case Devices.KEY_M4I: return DeviceType.M4I;
            case Devices.KEY_M4L: return DeviceType.M4L;
            case Devices.KEY_MIP: return DeviceType.MIP;
        }
        return DeviceType.NONE;
    }

    /**
     * NONE has no key and maps to the empty string, which stringToEquipo turns back into NONE.
     */
    public static String equipoToString(DeviceType t){
        switch(t){
            case M4D: return KEY_M4D;
            case M4I: return KEY_M4I;
            case M4L: return KEY_M4L;
            case MIP: return KEY_MIP;
            default: return "";
        }
    }

    /**
     * Parses i as a decimal index into CommandResult.values(): "1" gives OK_BORRADO. Non-numeric
     * text, null, a negative number or anything from 7 up throws, and the catch turns that into
     * INDEF.
     */
    public static CommandResult commandResult(String i){
        try {
            return CommandResult.values()[Integer.parseInt(i)];
        } catch (Exception e) {
            return CommandResult.INDEF;
        }
    }

    /**
     * Same index decoding as commandResult; on failure, for example "9" or "x", it falls back to
     * INST rather than to a separate unknown value.
     */
    public static ZoneType stringToZoneType(String s){
        try {
            return ZoneType.values()[Integer.parseInt(s)];
        } catch (Exception e) {
            return ZoneType.INST;
        }
    }

    /**
     * Matches the exact strings received; any other value, including different case or spacing,
     * means no network. A null s throws as in stringToEquipo.
     */
    public static CommMode stringToCommMode(String s) {
        switch(s) {
            case "WIFI-ONLY": return CommMode.WIFI_ONLY;
            case "GPRS-ONLY": return CommMode.GPRS_ONLY;
            case "GPRS+WIFI": return CommMode.BOTH;
        }
        return CommMode.NO_NET;
    }

    /**
     * The result indexes modelos, so its three entries must stay in this order: M4L gives 1, the
     * second name.
     */
    public static int deviceTypeToModelIndex(DeviceType device){
        // M4I, M4D and any other value map to index 0
        if (device == DeviceType.M4L) return 1;
        if (device == DeviceType.MIP) return 2;
        return 0;
    }

}
