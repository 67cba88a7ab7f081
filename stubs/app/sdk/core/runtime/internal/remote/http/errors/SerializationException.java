// Stand-in for the remote-logging SDK's body serialization failure (not served).
package app.sdk.core.runtime.internal.remote.http.errors;

public class SerializationException extends Exception {
    public SerializationException(Throwable cause) {
        super(cause);
    }
}
