// Stand-in for the remote-logging SDK's helpers (not served).
package shared.support.common.base.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

import app.sdk.core.runtime.internal.remote.http.errors.SerializationException;

public final class Utils {
    /** A new id per call that carries the device id's low half. */
    public static UUID deriveUuid(UUID deviceId) {
        return new UUID(UUID.randomUUID().getMostSignificantBits(), deviceId.getLeastSignificantBits());
    }

    public static String buildKeyValueBody(String apiKey, String deviceId, String key, String value) throws SerializationException {
        try {
            return new JSONObject().put("app_key", apiKey).put("device", deviceId).put("key", key).put("value", value).toString();
        } catch (JSONException e) {
            throw new SerializationException(e);
        }
    }
}
