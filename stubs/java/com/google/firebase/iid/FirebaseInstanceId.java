// Stand-in for Firebase instance id: this install's push token, a random UUID made once and kept in the app's preferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import es.garnelor.mylibrary.AppMyLib;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId mInstance;

    public static synchronized FirebaseInstanceId getInstance() {
        if (mInstance == null) mInstance = new FirebaseInstanceId();
        return mInstance;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = AppMyLib.getInstance().getSharedPreferences("fcm", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }
}
