// Stand-in for the remote-logging SDK's task result (not served).
package app.sdk.core.runtime.internal.service.tasks;

public class Result<T> {
    public final T value;
    public final Throwable error;

    public Result(T value) {
        this(value, null);
    }

    public Result(T value, Throwable error) {
        this.value = value;
        this.error = error;
    }
}
