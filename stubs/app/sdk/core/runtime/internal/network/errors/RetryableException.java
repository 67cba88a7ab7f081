// Stand-in for the remote-logging SDK's retryable request failure (server error, no connection; not served).
package app.sdk.core.runtime.internal.network.errors;

public class RetryableException extends RequestException {
    public RetryableException(String message, Throwable cause) {
        super(message, cause);
    }
}
