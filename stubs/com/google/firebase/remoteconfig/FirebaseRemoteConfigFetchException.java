/*
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfigFetchException (not served).
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigFetchException extends Exception {
    public FirebaseRemoteConfigFetchException(String message) {
        super(message);
    }
}
