package app.prefs.tasks;

import android.content.SharedPreferences;

import java.util.concurrent.Callable;

import app.model.KeyValue2;
import app.storage.DeviceKeyStore;
import app.storage.KeyValueStore;

/**
 * Callable that writes one typed value to preferences, skipping the write when the stored copy
 * already holds it.
 */
public class SaveValueTask<T> implements Callable {
    public final KeyValueStore<String> preferences;
    public KeyValue2<T> keyValue;

    public SaveValueTask(KeyValueStore<String> preferences, KeyValue2<T> keyValue) {
        this.preferences = preferences;
        this.keyValue = keyValue;
    }

    @Override
    public Object call() {
        // Stays true when no write is needed; otherwise it holds the commit outcome.
        boolean result = true;
        // each value is written under its key and its copy key; it is only written when the copy differs
        if (keyValue.value instanceof Float) {
            DeviceKeyStore store = (DeviceKeyStore) preferences;
            // A missing copy reads as -1, so a new value of -1 is treated as already stored and is
            // not written.
            Float currentRemoteVal = store.sharedPreferences.getFloat(store.copyKey(keyValue.key), -1f);
            if (!currentRemoteVal.equals(keyValue.value)) {
                SharedPreferences.Editor editor = store.edit();
                editor.putFloat(keyValue.key, (Float) keyValue.value);
                editor.putFloat(store.copyKey(keyValue.key), (Float) keyValue.value);
                result = editor.commit();
            }
        } else if (keyValue.value instanceof Integer) {
            DeviceKeyStore store = (DeviceKeyStore) preferences;
            Integer currentRemoteVal = store.sharedPreferences.getInt(store.copyKey(keyValue.key), -1);
            if (!currentRemoteVal.equals(keyValue.value)) {
                SharedPreferences.Editor editor = store.edit();
                editor.putInt(keyValue.key, (Integer) keyValue.value);
                editor.putInt(store.copyKey(keyValue.key), (Integer) keyValue.value);
                result = editor.commit();
            }
        } else if (keyValue.value instanceof String) {
            DeviceKeyStore store = (DeviceKeyStore) preferences;
            String currentVal = store.sharedPreferences.getString(store.copyKey(keyValue.key), "");
            // Strings compare without case, so "ABC" over "abc" is not written.
            if (!currentVal.equalsIgnoreCase((String) keyValue.value)) {
                SharedPreferences.Editor editor = store.edit();
                editor.putString(keyValue.key, (String) keyValue.value);
                editor.putString(store.copyKey(keyValue.key), (String) keyValue.value);
                result = editor.commit();
            }
        } else if (keyValue.value instanceof Boolean) {
            DeviceKeyStore store = (DeviceKeyStore) preferences;
            // The flag defaults to true, so the first Boolean save always writes, because a
            // missing copy would read as false and hide a false value.
            boolean currentRemoteStoredVal = store.sharedPreferences.getBoolean("first.time.boolean.key", true);
            boolean equals = false;
            if (currentRemoteStoredVal) {
                SharedPreferences.Editor editor = store.sharedPreferences.edit();
                editor.putBoolean("first.time.boolean.key", false);
                editor.commit();
            }
            // Only after the first save is the copy key trusted for comparison.
            if (!currentRemoteStoredVal) {
                boolean currentVal = store.sharedPreferences.getBoolean(store.copyKey(keyValue.key), false);
                equals = (currentVal == ((Boolean) keyValue.value).booleanValue());
            }

            if (!equals) {
                SharedPreferences.Editor editor = store.edit();
                editor.putBoolean(keyValue.key, (Boolean) keyValue.value);
                editor.putBoolean(store.copyKey(keyValue.key), (Boolean) keyValue.value);
                result = editor.commit();
            }
        } else {
            // Types other than Float, Integer, String and Boolean are not written and report
            // false.
            return false;
        }

        return result;
    }
}
