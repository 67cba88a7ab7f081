/*
 * Stand-in for Firebase's FirebaseApp (not served): initializeApp makes the default app once;
 * there is no Firebase project behind it.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) defaultApp = new FirebaseApp();
        return defaultApp;
    }
}
