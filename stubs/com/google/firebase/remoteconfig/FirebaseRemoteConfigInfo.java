/*
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfigInfo (not served): the state of the
 * last fetch.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigInfo {
    public static final int LAST_FETCH_STATUS_SUCCESS = -1;
    public static final int LAST_FETCH_STATUS_NO_FETCH_YET = 0;
    /**
     * Firebase also defines LAST_FETCH_STATUS_THROTTLED (2); this stub has no such status.
     */
    public static final int LAST_FETCH_STATUS_FAILURE = 1;

    int lastFetchStatus = LAST_FETCH_STATUS_NO_FETCH_YET;
    long fetchTimeMillis = -1L;
    private final FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings();

    public int getLastFetchStatus() {
        return lastFetchStatus;
    }

    public long getFetchTimeMillis() {
        return fetchTimeMillis;
    }

    public FirebaseRemoteConfigSettings getConfigSettings() {
        return configSettings;
    }
}
