/*
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings (not served).
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    public boolean isDeveloperModeEnabled() {
        return false;
    }
}
