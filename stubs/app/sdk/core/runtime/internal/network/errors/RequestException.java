// Stand-in for the remote-logging SDK's request failure (not served).
package app.sdk.core.runtime.internal.network.errors;

public class RequestException extends Exception {
    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
