// Stand-in for the remote-logging SDK's sending state (not served).
package app.model;

public class SendState {
    public final boolean requested;
    public final boolean inProgress;
    /** Rounds failed in a row. */
    public final int failures;
    public final Throwable error;

    public SendState(boolean requested, boolean inProgress, int failures, Throwable error) {
        this.requested = requested;
        this.inProgress = inProgress;
        this.failures = failures;
        this.error = error;
    }
}
