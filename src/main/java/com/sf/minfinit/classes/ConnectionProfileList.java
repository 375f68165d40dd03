/*
 * Keeps one process-wide list of connection profiles, stored as a JSON array under "profiles" in
 * the default SharedPreferences and loaded once when getInstance first builds it. Profiles are
 * matched by profileID, and the list holds at most MAX_PROFILES entries. setProfile and
 * deleteProfile persist through save.
 */
package com.sf.minfinit.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectionProfileList {

  public static final String TAG = "ConnectionProfileList";

  SharedPreferences sharedPref = null;
  /**
   * Built with the context of the first getInstance call; later contexts are ignored.
   */
  private static ConnectionProfileList instance = null;
  private ArrayList<ConnectionProfile> profiles = new ArrayList<>();

  private ConnectionProfileList(Context context){
    this.sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    load();
  }

  public static ConnectionProfileList getInstance(Context context) {
    if (instance == null) {
      instance = new ConnectionProfileList(context);
    }
    return instance;
  }

  /**
   * A missing or empty key leaves the list empty; entries with an empty profile ID are dropped,
   * and a parse error ends loading with the entries read so far kept.
   */
  private void load() {

    this.profiles.clear();

    try {
      String jsonStr = this.sharedPref.getString("profiles", "");
      if (jsonStr == null || jsonStr.length() == 0) return;

      JSONArray jsonData = new JSONArray(jsonStr);

      for (int i = 0; i < jsonData.length(); i++) {
        JSONObject obj = jsonData.getJSONObject(i);
        ConnectionProfile profile = new ConnectionProfile(obj);
        if (profile.getProfileID().length() > 0) {
          profiles.add(profile);
        }
      }

    } catch (Exception e) {
      Log.d(TAG, "json error: " + e);
    }
  }

  public void save() {

    try {

      JSONArray profileList = new JSONArray();
      for(ConnectionProfile profile : profiles) {
        JSONObject obj = profile.toJSON();
        if (obj != null) profileList.put(obj);
      }
      SharedPreferences.Editor editor = this.sharedPref.edit();
      editor.putString("profiles", profileList.toString());
      editor.apply();

    } catch (Exception e) {
      Log.d(TAG, "json error: " + e);
    }

  }

  /**
   * Returns the live list; changes made through it are stored only when save runs.
   */
  public ArrayList<ConnectionProfile> getProfiles() {
    return this.profiles;
  }

  /**
   * With 20 profiles stored, isFull is true and setProfile adds nothing.
   */
  static final int MAX_PROFILES = 20;

  public ConnectionProfile getProfileByID(String profileID) {

    if (profileID != null) {
      for (ConnectionProfile profile : profiles) {
        if (profileID.equals(profile.getProfileID())) {
            return profile;
        }
      }
    }
    return null;
  }

  /**
   * Returns the first profile with this device ID, or null for a null ID or no match.
   */
  public ConnectionProfile getProfileByDeviceId(String deviceId) {

    if (deviceId != null) {
      for (ConnectionProfile profile : profiles) {
        if (deviceId.equals(profile.getDeviceID())) {
            return profile;
        }
      }
    }
    return null;
  }

  public void setProfile(ConnectionProfile profile) {

    // When the list is full or the ID already exists nothing is added, but save still runs and
    // stores changes made in place to list members.
    if (!isFull()) {
      ConnectionProfile found = getProfileByID(profile.getProfileID());
      if (found == null) {
        this.profiles.add(profile);
      }
    }
    save();
  }

  public void deleteProfile(ConnectionProfile profile) {

    if (profile != null) {
      // Matches by profile ID and breaks right after removal, so iteration does not continue over
      // the changed list; save runs only when something was removed.
      for (ConnectionProfile p : profiles) {
        if (profile.getProfileID().equals(p.getProfileID())) {
          profiles.remove(p);
          save();
          break;
        }
      }
    }
  }

  public boolean isFull() {
    return this.profiles.size() >= MAX_PROFILES;
  }

}
