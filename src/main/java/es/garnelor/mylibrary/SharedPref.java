/*
 * Static helpers over the app's private preferences file, named after the app and reached through
 * the current activity held by AppMyLib. Getters return "" or a given default when a key is
 * absent, and setters write with commit, which blocks until the value is stored. Only the
 * location-updates flag lives elsewhere, in the default preferences of a passed Context, and it is
 * written with apply.
 */
package es.garnelor.mylibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedPref {
    public static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting_locaction_updates";

    /**
     * Needs AppMyLib to hold an activity; every helper except the two location methods goes
     * through it.
     */
    static public SharedPreferences getInstance(){
        return AppMyLib.getActivity().getSharedPreferences(AppMyLib.getAppName(), Context.MODE_PRIVATE);
    }

    /* AuthToken*/
    static public String getAuthToken() {
        return getInstance().getString("AuthToken", "");
    }
    static public void setAuthToken(String authToken) {
        getInstance().edit().putString("AuthToken", authToken).commit();
    }
    /* other*/
    static public void putValue(String key,String value){
        getInstance().edit().putString(key, value).commit();
    }
    static public String getValue(String key){
        return getInstance().getString(key, "");
    }

    /* Passw*/
    static public String getPassw() {
        return getInstance().getString("user_pass", "");
    }
    static public void setPassw(String pass) {
        getInstance().edit().putString("user_pass", pass).commit();
    }
    /* UserName*/
    static public String getUserName() {
        return getInstance().getString("user_name", "");
    }
    static public void setUserName(String data) {
        getInstance().edit().putString("user_name", data).commit();
    }

    /* UserData*/
    static public JSONObject getUser() {
        // The default "{}" yields an empty object when nothing was saved; stored text that is not
        // valid JSON, such as the "" written by closeSession, yields null.
        String data=getInstance().getString("user_data", "{}");
        JSONObject object;
        try {
            object = new JSONObject(data);
        } catch (JSONException e) { e.printStackTrace(); object=null;}
        return object;
    }
    static public void setUser(JSONObject data) {
        getInstance().edit().putString("user_data", data.toString()).commit();
    }
    /* UserData*/
    static public void SaveDataJSON(JSONObject data) {
        SharedPreferences.Editor pref=getInstance().edit();
        Iterator<?> keys = data.keys();
        try{
            while(keys.hasNext()) {
                String key = (String)keys.next();
                String value = data.getString(key);
                pref.putString(key, value);
            }
        } catch (JSONException e) { e.printStackTrace(); }

        pref.commit();
    }

    /*Register ID*/
    static public void setRegistrationId(String RegId) {
        // The app version is saved with the id so getRegistrationId can reject an id saved under
        // another version.
        int appVersion=Utils.getAppVersion(AppMyLib.getActivity());
        getInstance().edit().putString("RegId", RegId).putInt("appVersion", appVersion).commit();
    }
    static public String getRegistrationId(){
        String registrationId = getInstance().getString("RegId", "");
        if (registrationId.equals("")) return "";

        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = getInstance().getInt("appVersion", 0);
        int currentVersion = Utils.getAppVersion(AppMyLib.getActivity());
        // A mismatch returns "" but leaves the stored id in place: an id saved under version 3 and
        // read under version 4 looks absent until setRegistrationId runs again.
        if (registeredVersion != currentVersion) {
            Log.i(AppMyLib.getAppName(), "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Ends the session by overwriting its keys with empty values; user_name and RegId are kept.
     */
    static public void closeSession() {
        getInstance()
                .edit()
                .putString("AuthToken", "")
                .putString("user_data", "")
                .putBoolean("isRegId", false)
                .putString("usertype","")
                .putInt("vehiculo", 0)
                .putString("user_pass", "")
                .commit();
    }



    /**
     * Uses the default preferences of the given context, a separate file from getInstance, so
     * closeSession does not reset this flag.
     */
    static public boolean requestingLocationUpdates(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_REQUESTING_LOCATION_UPDATES, false);
    }

    static public void setRequestingLocationUpdates(Context context, boolean requestingLocationUpdates) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requestingLocationUpdates)
                .apply();
    }

}
