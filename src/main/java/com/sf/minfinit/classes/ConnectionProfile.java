/*
 * Holds the data of one saved connection: device ID, subscriber group, password, panel model
 * index, camera index and a registration flag. profileID identifies it; ConnectionProfileList uses
 * it to find, deduplicate and delete entries. loadData and toJSON share the same key names, so a
 * profile written by toJSON reads back through the JSON constructor.
 */
package com.sf.minfinit.classes;

import android.util.Log;

import java.util.UUID;

import org.json.JSONObject;

public class ConnectionProfile {

  public static final String TAG = "ConnectionProfile";

  protected int camaraIndex;
  protected String deviceID;
  protected String grupoSuscriptor;
  protected String profileID;
  protected String profileName;
  protected String password;
  protected int panelModelIndex;
  protected boolean hasMobbexRegistration;


  public ConnectionProfile() {

    // A random UUID, so every new profile gets its own ID.
    this.profileID = UUID.randomUUID().toString();
  }

  public ConnectionProfile(JSONObject jsonData) {
    // If "profileId" is missing, getString throws before any other field is read, so profileID
    // stays null and the other fields keep their defaults.
    this.loadData(jsonData);
  }

  public ConnectionProfile(String profileID) {
    this.profileID = profileID;
  }

  public void loadData(JSONObject jsonData) {

    try {

      this.profileID = jsonData.getString("profileId");
      // optInt gives 0 for a missing key, so data without panelModelIndex or camaraIndex loads
      // index 0. toJSON leaves out a null string, so a missing string key loads as null.
      this.setPanelModelIndex(jsonData.optInt("panelModelIndex"));
      this.setProfileName(jsonData.optString("profileName", null));
      this.setDeviceID(jsonData.optString("deviceID", null));
      this.setGrupoSuscriptor(jsonData.optString("grupoSuscriptor", null));
      this.setPassword(jsonData.optString("password", null));
      this.setCamaraIndex(jsonData.optInt("camaraIndex"));

      // The explicit false also resets a true value when loadData runs on an existing object.
      if (jsonData.has("hasMobbexRegistration")) {
        this.setHasMobbexRegistration(jsonData.getBoolean("hasMobbexRegistration"));
      } else {
        this.setHasMobbexRegistration(false);
      }

    } catch (Exception e) {
      Log.d(TAG, "json error: " + e);
    }
  }

  /**
   * Returns null on failure; ConnectionProfileList.save skips null entries.
   */
  public JSONObject toJSON() {
    try {

      JSONObject json = new JSONObject();
      json.put("profileId", this.getProfileID());
      json.put("panelModelIndex", this.getPanelModelIndex());
      json.put("profileName", this.getProfileName());
      json.put("deviceID", this.getDeviceID());
      json.put("grupoSuscriptor", this.getGrupoSuscriptor());
      json.put("password", this.getPassword());
      json.put("camaraIndex", this.getCamaraIndex());
      json.put("hasMobbexRegistration", this.hasMobbexRegistration());

      return json;

    } catch (Exception e) {
      Log.d(TAG, "json error: " + e);
      return null ;
    }
  }

  public String getProfileID() {
    return profileID;
  }

  public String getDeviceID() {
    return deviceID;
  }
  public void setDeviceID(String deviceID) {
    this.deviceID = deviceID;
  }

  public String getGrupoSuscriptor() {
    return grupoSuscriptor;
  }
  public void setGrupoSuscriptor(String grupoSuscriptor) {
    this.grupoSuscriptor = grupoSuscriptor;
  }

  public String getProfileName() {
    return profileName;
  }
  public void setProfileName(String profileName) {
    this.profileName = profileName;
  }

  public String getPassword() {
    return password;
  }
  public void setPassword(String password) {
    this.password = password;
  }

  public int getPanelModelIndex() {
    return panelModelIndex;
  }
  public void setPanelModelIndex(int panelModelIndex) {
    this.panelModelIndex = panelModelIndex;
  }

  public String getPanelModelName() {
      // An index outside the array, e.g. -1 or the array length, throws and is caught, giving
      // DEVICE_DEFAULT; a new profile has index 0 and gets the first model.
      try {
        return Devices.modelos[panelModelIndex];
      } catch (Exception e) {
          return Devices.DEVICE_DEFAULT;
      }
  }

  public void setCamaraIndex(int camaraIndex) {
    this.camaraIndex = camaraIndex;
  }

  public int getCamaraIndex() {
    return camaraIndex;
  }

  public boolean hasMobbexRegistration() {
    return hasMobbexRegistration;
  }
  public void setHasMobbexRegistration(boolean hasMobbexRegistration) {
    this.hasMobbexRegistration = hasMobbexRegistration;
  }
}
