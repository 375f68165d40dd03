/*
 * Names each device programming screen; the zone-type fragment passes TIPO_ZONAS to its base
 * constructor.
 */
package com.sf.minfinit.deviceprogramming;

public class ProgrammingUtils {

    public enum ScreenType {
        DISPOSITIVOS,
        FUNCIONES_ESPECIALES,
        FUNCIONES_GENERALES,
        NOMBRES_USUARIOS,
        NOMBRES_ZONAS,
        TIPO_ZONAS,
        NOMBRES_BOTONES_SOS,
        GUARDIAN,
        BORRAR,
        TEST_COMM
    }
}
