/*
 * Holds the user's settings in memory (speech flag, last open state, last profile id, a display
 * name, four emergency numbers, and a password with its on/off flag), loaded once from the private
 * "Preferencias" SharedPreferences file. Getters and setters touch only the fields. Nothing
 * reaches storage until save() writes every field back, so callers must call save() after changing
 * values.
 */
package com.sf.minfinit.classes;

import android.content.Context;
import android.content.SharedPreferences;

public class MPreferences {

    private static MPreferences instance;
    private boolean speechApp;
    private boolean lastOpenState;
    private String lastProfileID;

    private String nombre,telefono911,telefonoMedic,telefonoFire,telefonoAsalto;
    private String password;
    private boolean clave;

    private Context context;

    /**
     * Lazily creates one shared instance and keeps the Context of the first caller; later calls
     * ignore their argument.
     */
    public static MPreferences getInstance(Context c) {
        if (instance == null) {
            instance = new MPreferences(c);
        }
        return instance;
    }

    /**
     * The constructor is public, so separate instances can exist; each keeps its own copy, and
     * whichever saves last overwrites the other's values. Defaults apply only to keys never
     * written.
     */
    public MPreferences(Context c) {
        context = c;
        SharedPreferences  prefs = context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);

        speechApp =  prefs.getBoolean("speechApp", true);
        lastOpenState = prefs.getBoolean("lastOpenState",true );
        lastProfileID = prefs.getString("lastProfileID", "");
        nombre = prefs.getString("nombre", "Marshall");
        // The stored key is "telefono", not "telefono911"; save() uses the same key, and both must
        // change together.
        telefono911 = prefs.getString("telefono", "911");
        telefonoMedic = prefs.getString("telefonoMedic", "911");
        telefonoFire = prefs.getString("telefonoFire", "911");
        telefonoAsalto = prefs.getString("telefonoAsalto", "911");
        password = prefs.getString("password", "");
        clave = prefs.getBoolean("clave", false);
    }

    public boolean isSpeechApp() {
        return speechApp;
    }

    public void setSpeechApp(boolean speechApp) {
        this.speechApp = speechApp;
    }

    public boolean isLastOpenState() {
        return lastOpenState;
    }

    public void setLastOpenState(boolean lastOpenState) {
        this.lastOpenState = lastOpenState;
    }

    public String getLastProfileID() {
        return lastProfileID;
    }

    public void setLastProfileID(String lastProfileID) {
        this.lastProfileID = lastProfileID;
    }

    public String getNombre() {
        return nombre;
    }

    /**
     * Compares against the same literal the constructor uses as the default, so it is true until a
     * different name is set, and false for null.
     */
    public boolean isDefaultName(){
        return (nombre!=null && nombre.equals("Marshall"));
    }


    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getTelefono911() {
        return telefono911;
    }

    public void setTelefono911(String telefono911) {
        this.telefono911 = telefono911;
    }

    public String getTelefonoMedic() {
        return telefonoMedic;
    }

    public void setTelefonoMedic(String telefonoMedic) {
        this.telefonoMedic = telefonoMedic;
    }

    public String getTelefonoFire() {
        return telefonoFire;
    }

    public void setTelefonoFire(String telefonoFire) {
        this.telefonoFire = telefonoFire;
    }

    public String getTelefonoAsalto() {
        return telefonoAsalto;
    }

    public void setTelefonoAsalto(String telefonoAsalto) {
        this.telefonoAsalto = telefonoAsalto;
    }

    public boolean hasClave() {
        return clave;
    }

    public void setClave(boolean clave) {
        this.clave = clave;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Writes all fields, even unchanged ones, in one editor. apply() updates memory at once and
     * writes to disk in the background without reporting failure.
     */
    public void save(){
        SharedPreferences  prefs = context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("speechApp",speechApp);
        editor.putBoolean("lastOpenState",lastOpenState);
        editor.putString("lastProfileID", lastProfileID);
        editor.putString("nombre",nombre);
        editor.putString("telefono",telefono911);
        editor.putString("telefonoMedic",telefonoMedic);
        editor.putString("telefonoFire",telefonoFire);
        editor.putString("telefonoAsalto",telefonoAsalto);

        editor.putString("password", password);
        editor.putBoolean("clave", clave);
        editor.apply();
    }

}
