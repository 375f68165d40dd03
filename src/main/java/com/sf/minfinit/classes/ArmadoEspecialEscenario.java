/*
 * Holds one named arming scenario: a sound flag and one boolean per zone from 1 to
 * Devices.zoneMaxCount, stored in JSON under the keys nombre, armadoSonoro and z1, z2 and so on.
 */
package com.sf.minfinit.classes;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;

public class ArmadoEspecialEscenario {

  public static final String TAG = "ArmadoEspecialEscenario";

  private String nombre;
  private Boolean armadoSonoro;
  private ArrayList<Boolean> zonas;

  /**
   * The zone list is filled to zoneMaxCount here because loadData uses set, not add, and so needs
   * every index to exist.
   */
  public ArmadoEspecialEscenario(){
    this.nombre = "";
    this.armadoSonoro = true;
    this.zonas = new ArrayList<>();
    for(int i=1; i<=Devices.zoneMaxCount; i++) {
      zonas.add(true);
    }
  }

  public String getNombre() {
    return nombre;
  }
  public void setNombre(String nombre) {
    this.nombre = nombre;
  }

  public ArrayList<Boolean> getZonas() {
    return zonas;
  }
  /**
   * loadData and toJSON index this list up to zoneMaxCount - 1, so a shorter list makes them fail.
   */
  public void setZonas(ArrayList<Boolean> zonas) {
    this.zonas = zonas;
  }

  public Boolean getArmadoSonoro() {
    return armadoSonoro;
  }
  public void setArmadoSonoro(Boolean armadoSonoro) {
    this.armadoSonoro = armadoSonoro;
  }

  /**
   * A missing key throws and is only logged; values read before it stay updated, e.g. if z3 is
   * missing then z1 and z2 are updated and the rest keep their old values.
   */
  public void loadData(JSONObject jsonData) {

    try {

      this.nombre = jsonData.getString("nombre");
      this.armadoSonoro = jsonData.getBoolean("armadoSonoro");

      for(int i=1; i<=Devices.zoneMaxCount; i++) {
        zonas.set(i-1, jsonData.getBoolean("z"+i));
      }

    } catch (Exception e) {
      Log.d(TAG, "json error: " + e);
    }
  }

  /**
   * Returns null on failure; ArmadoEspecialEscenarioList.save skips null entries.
   */
  public JSONObject toJSON() {
    try {

      JSONObject json = new JSONObject();

      json.put("nombre", nombre);
      json.put("armadoSonoro", armadoSonoro);

      for(int i=1; i<=Devices.zoneMaxCount; i++) {
        json.put("z"+i, zonas.get(i-1));
      }

      return json;

    } catch (Exception e) {
      Log.d(TAG, "json error: " + e);
      return null;
    }
  }

}
