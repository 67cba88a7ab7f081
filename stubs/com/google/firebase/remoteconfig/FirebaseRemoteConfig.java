/*
 * Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, not served).
 * Holds the defaults read from an XML resource (<defaultsMap><entry><key/><value/></entry>).
 * There is no Firebase backend here: a fetch completes unsuccessfully, as it does offline, so
 * nothing is activated and the app works from its defaults.
 */
package com.google.firebase.remoteconfig;

import android.app.Application;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final FirebaseRemoteConfigInfo info = new FirebaseRemoteConfigInfo();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return info;
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        info.lastFetchStatus = FirebaseRemoteConfigInfo.LAST_FETCH_STATUS_FAILURE;
        return Tasks.forException(new FirebaseRemoteConfigFetchException("No remote config server"));
    }

    public boolean activateFetched() {
        return false;
    }

    public void setDefaults(int resourceId) {
        Map<String, String> values = new HashMap<>();
        try (XmlResourceParser parser = application().getResources().getXml(resourceId)) {
            String tag = null, key = null, value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) key = parser.getText();
                    else if ("value".equals(tag)) value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        values.put(key, value == null ? "" : value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read the defaults resource " + resourceId, e);
        }
        synchronized (this) {
            defaults.clear();
            defaults.putAll(values);
        }
    }

    /** Firebase's setDefaults(Map): these values replace the defaults. */
    public synchronized void setDefaults(Map<String, Object> values) {
        defaults.clear();
        values.forEach((key, value) -> defaults.put(key, String.valueOf(value)));
    }

    public synchronized String getString(String key) {
        String value = defaults.get(key);
        return value == null ? "" : value;
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public boolean getBoolean(String key) {
        String value = getString(key).trim().toLowerCase();
        // Firebase also reads t as true; this stub does not, so t gives false.
        return value.equals("true") || value.equals("1") || value.equals("yes") || value.equals("y") || value.equals("on");
    }

    private static Application application() throws Exception {
        return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }
}
