/*
 * Keeps one process-wide list of arming scenarios, stored as a JSON array in the default
 * SharedPreferences under "armado_especial_escenarios". The list is loaded once when the first
 * getInstance call builds the instance. setEscenario and deleteEscenario write the whole list back
 * through save. The scenario name acts as the key: lookups return the first entry with an equal
 * name.
 */
package com.sf.minfinit.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArmadoEspecialEscenarioList {

    public static final String TAG = "ArmadoEspecialList";

    SharedPreferences sharedPref = null;
    /**
     * Built with the context of the first getInstance call; contexts passed later are ignored.
     */
    private static ArmadoEspecialEscenarioList instance = null;
    private ArrayList<ArmadoEspecialEscenario> escenarios = new ArrayList<>();

    private ArmadoEspecialEscenarioList(Context context){
        this.sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        load();
    }

    public static ArmadoEspecialEscenarioList getInstance(Context context) {
        if (instance == null) {
            instance = new ArmadoEspecialEscenarioList(context);
        }
        return instance;
    }

    /**
     * A missing or empty key leaves the list empty. An entry without "nombre" keeps the default
     * empty name and is dropped; malformed JSON ends the loop, keeping the entries read so far.
     */
    private void load() {

        this.escenarios.clear();

        try {
            String jsonStr = this.sharedPref.getString("armado_especial_escenarios", "");
            if (jsonStr == null || jsonStr.length() == 0) return;

            JSONArray jsonData = new JSONArray(jsonStr);

            for (int i = 0; i < jsonData.length(); i++) {
                JSONObject obj = jsonData.getJSONObject(i);
                ArmadoEspecialEscenario escenario = new ArmadoEspecialEscenario();
                escenario.loadData(obj);
                if (escenario.getNombre().length() > 0) {
                    escenarios.add(escenario);
                }
            }

        } catch (Exception e) {
            Log.d(TAG, "json error: " + e);
        }
    }

    /**
     * Rewrites the whole array each time; apply writes in the background.
     */
    public void save() {

        try {

            JSONArray profileList = new JSONArray();
            for(ArmadoEspecialEscenario escenario : escenarios) {
                JSONObject obj = escenario.toJSON();
                if (obj != null) profileList.put(obj);
            }
            SharedPreferences.Editor editor = this.sharedPref.edit();
            editor.putString("armado_especial_escenarios", profileList.toString());
            editor.apply();

        } catch (Exception e) {
            Log.d(TAG, "json error: " + e);
        }

    }

    /**
     * Returns the live list, so changes made through it are stored only when save runs.
     */
    public ArrayList<ArmadoEspecialEscenario> getEscenarios() {
        return this.escenarios;
    }

    public ArmadoEspecialEscenario getProfileByName(String profileName) {

        if (profileName != null) {
            for (ArmadoEspecialEscenario escenario : escenarios) {
                if (profileName.equals(escenario.getNombre())) {
                    return escenario;
                }
            }
        }
        return null;
    }

    /**
     * An existing name adds nothing, but save still runs, which stores changes already made in
     * place to list members.
     */
    public void setEscenario(ArmadoEspecialEscenario profile) {
        ArmadoEspecialEscenario found = getProfileByName(profile.getNombre());
        if (found == null) {
            this.escenarios.add(profile);
        }
        save();
    }

    /**
     * Removes the first entry with the same name; the break stops the loop right after removal, so
     * iteration does not continue over the changed list. save runs only when something was
     * removed.
     */
    public void deleteEscenario(ArmadoEspecialEscenario profile) {

        if (profile != null) {
            for (ArmadoEspecialEscenario escenario : escenarios) {
                if (profile.getNombre().equals(escenario.getNombre())) {
                    escenarios.remove(escenario);
                    save();
                    break;
                }
            }
        }
    }
}
