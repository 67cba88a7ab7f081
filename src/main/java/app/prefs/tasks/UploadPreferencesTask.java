/*
 * Uploads the device's stored preference values to the remote key/value endpoint one key at a
 * time, removing each key locally once its post succeeds. Keys are first copied into a filtered
 * map, so later removals through the editor do not change the set being iterated. The first
 * request failure stops the upload and returns a failed Result. Keys posted before that point stay
 * removed, and the rest are kept.
 */
package app.prefs.tasks;

import android.content.SharedPreferences;

import shared.support.common.base.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import app.model.KeyValue;
import app.sdk.core.runtime.internal.network.errors.RequestException;
import app.sdk.core.runtime.internal.remote.RemoteClient;
import app.sdk.core.runtime.internal.remote.http.errors.SerializationException;
import app.sdk.core.runtime.internal.service.tasks.Result;
import app.storage.DeviceKeyStore;
import app.storage.KeyValueStore;

public class UploadPreferencesTask implements Callable {
    public final RemoteClient remoteClient;
    public final KeyValueStore<String> preferences;
    public final KeyValue entry;

    public UploadPreferencesTask(RemoteClient remoteClient, KeyValueStore<String> preferences, KeyValue entry) {
        this.remoteClient = remoteClient;
        this.preferences = preferences;
        this.entry = entry;
    }

    @Override
    public Object call() {
        DeviceKeyStore store = (DeviceKeyStore) preferences;
        final HashMap<String, Object> persistence = new HashMap<>();
        Map<String, ?> all = store.sharedPreferences.getAll();
        for (String key : all.keySet()) {
            // skip the ".copy" mirrors and the first-save flag
            if (!key.contains(".copy") && !key.equalsIgnoreCase("first.time.boolean.key")) {
                persistence.put(key, all.get(key));
            }
        }
        for (final String key : persistence.keySet()) {
            try {
                try {
                    // Values of any stored type are sent as text via String.valueOf, so an int 5
                    // is sent as 5 and a boolean as true or false.
                    String body = Utils.buildKeyValueBody(entry.apiKey, entry.deviceId, key, String.valueOf(persistence.get(key)));
                    remoteClient.httpClient.post("device/keyvalue", body, -1L);
                } catch (SerializationException e) {
                    // A serialization failure is mapped to a request error, reported, and
                    // rethrown, so the outer catch handles both kinds the same way.
                    RequestException requestException = remoteClient.errorMapper.map(e);
                    remoteClient.reportError(requestException);
                    throw requestException;
                }
                // The key is removed only after its post returned without error, so a key whose
                // post failed stays in the preferences.
                SharedPreferences.Editor editor = ((DeviceKeyStore) preferences).edit();
                editor.remove(key);
                editor.commit();
            } catch (RequestException e) {
                return new Result<>(false, e);
            }

        }
        return new Result<>(true);
    }
}
