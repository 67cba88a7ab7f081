/*
 * Stand-in for Firebase's FirebaseInstanceId (not served). There is no FCM server here: the token
 * is an identifier made on this install and kept in the app's shared preferences.
 */
package com.google.firebase.iid;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Firebase may give null before its first fetch; this stub makes the token on the first call.
     */
    public synchronized String getToken() {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            SharedPreferences prefs = app.getSharedPreferences("instance_id", 0);
            String token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString("token", token).apply();
            }
            return token;
        } catch (Exception e) {
            return null;
        }
    }
}
