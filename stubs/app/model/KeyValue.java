// Stand-in for the remote-logging SDK's session/device key pair (not served).
package app.model;

public class KeyValue {
    public final String apiKey;
    public final String deviceId;

    public KeyValue(String apiKey, String deviceId) {
        this.apiKey = apiKey;
        this.deviceId = deviceId;
    }
}
