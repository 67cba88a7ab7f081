// Stand-in for the remote-logging SDK's device identifier (not served): a random UUID kept in preferences.
package app.sdk.core.runtime.device;

import android.content.SharedPreferences;

import java.util.UUID;

import app.sdk.core.runtime.internal.identity.provider.IdentifierProvider;

public class DeviceIdProvider implements IdentifierProvider {
    private final SharedPreferences preferences;

    public DeviceIdProvider(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public synchronized String getIdentifier() {
        String id = preferences.getString("device.id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("device.id", id).commit();
        }
        return id;
    }
}
