/*
 * Application subclass that owns the app's local store and a cached signed-in user, and tears the
 * session down. The base library gets the store through getStore, and getParamApp reads from that
 * same static instance, so getParamApp must not run before getStore has. The user is rebuilt
 * lazily from the JSON saved in shared preferences, and the cache is dropped whenever new user
 * data is saved or the session closes.
 */
package cl.garrotro.conductor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cl.garrotro.conductor.entities.User;
import cl.garrotro.conductor.fcm.InstanceIDService;
import cl.garrotro.conductor.utils.MyStore;

import com.google.firebase.messaging.FirebaseMessaging;

import es.garnelor.mylibrary.AppMyLib;
import es.garnelor.mylibrary.SharedPref;
import es.garnelor.mylibrary.request.Store;

import org.json.JSONException;
import org.json.JSONObject;

public class AppGarrotro extends AppMyLib {

    static MyStore store;
    private static User user;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public Store getStore() {
        // The database file is named after the app name plus ".db", and each call replaces the
        // static store with a new instance.
        store = new MyStore(this, getAppName() + ".db");
        return store;
    }
    public static String getParamApp(String name) {
        return store.getParamApp(name);
    }

    public static void setUserData(JSONObject data) {
        SharedPref.setUser(data);
        // Clearing the cache makes the next getUser_2 call rebuild the user from the data just
        // saved.
        user = null;
    }

    public static User getUser_2() {
        if (user == null) {
            user = new User();
            JSONObject data = SharedPref.getUser();
            // When nothing is saved, an empty User is still cached and returned, so callers always
            // get a non-null object.
            if (data != null) {
                try {
                    user.loadData(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                    PutLog(e.getMessage());
                }
            }
        }
        return user;
    }

    @Override
    public void CloseSession() {
        user = null;
        Activity currentActivity = getActivity();


        SharedPref.closeSession();
        FirebaseMessaging.getInstance().unsubscribeFromTopic("buzon");
        AppState.resetReserva();
        // Blanks the password kept in the "login" preferences file, and commit writes it before
        // the screen change below.
        getSharedPreferences( "login", Context.MODE_PRIVATE  ).edit().putString("password", "").commit();

        // Opening Login from the current activity and finishing that activity returns the user to
        // sign-in, so getActivity must give a live activity here.
        Intent intent = new Intent(currentActivity, Login.class);
        currentActivity.startActivity(intent);
        currentActivity.finish();

        FirebaseMessaging.getInstance().unsubscribeFromTopic("buzon");
        InstanceIDService.StopService();
    }

}
