/*
 * Uploads the current session's pending log entries and clears them from the store once the send
 * succeeds. If the session has no positive offset, it is registered remotely first, and the
 * returned offset then tags the uploaded batch. Each outcome comes back as a Result instead of a
 * thrown exception.
 */
package app.logs.tasks;

import java.util.List;
import java.util.concurrent.Callable;

import app.model.Event2;
import app.model.LogRecord;
import app.sdk.core.runtime.internal.network.errors.RetryableException;
import app.sdk.core.runtime.internal.network.errors.RequestException;
import app.sdk.core.runtime.internal.remote.RemoteClient;
import app.sdk.core.runtime.internal.remote.http.errors.SerializationException;
import app.sdk.core.runtime.internal.service.tasks.Result;
import app.sdk.core.runtime.internal.session.SessionStore;
import app.sdk.core.runtime.persistence.SessionStoreAdapter;

public class LogEntryUploadTask implements Callable {

    public final SessionStore session;
    public final RemoteClient remoteClient;


    public LogEntryUploadTask(SessionStore session, RemoteClient remoteClient) {
        this.session = session;
        this.remoteClient = remoteClient;
    }


    @Override
    public Object call() {
        Result<Boolean> result;
        try {
            Event2 currentSession;
            boolean successful = true;

            currentSession = ((SessionStoreAdapter) this.session).getCurrentSession();
            List<LogRecord> sessionEvents = ((SessionStoreAdapter) this.session).getPendingEntries(SessionStore.SessionEventType.LOG_ENTRY);

            // A zero or negative offset means the session has not been registered. Registration
            // runs even when no entries are pending, and the new offset is kept both on the object
            // and in the store.
            if (currentSession.offset <= 0) {
                try {
                    long sessionOffset = remoteClient.registerSession(currentSession);
                    currentSession.offset = sessionOffset;
                    ((SessionStoreAdapter) this.session).updateSessionOffset(sessionOffset);
                } catch (RequestException e) {
                    // Only non-retryable request errors get a stack trace printed. Both kinds
                    // return a failed Result carrying the exception.
                    if (!(e instanceof RetryableException)) {
                        e.printStackTrace();
                    }
                    return new Result<>(false, e);
                }
            }

            if (sessionEvents.size() > 0) {
                try {
                    remoteClient.sendLogs(currentSession.offset, sessionEvents);
                    // The send has already succeeded at this point, so the result only reflects
                    // whether clearing the local pending entries worked.
                    successful = ((SessionStoreAdapter) this.session).clearPendingEntries(SessionStore.SessionEventType.LOG_ENTRY);
                    result = new Result<>(successful);
                } catch (RequestException e) {
                    if (!(e instanceof RetryableException)) {
                        e.printStackTrace();
                    }
                    return new Result<>(false, e);
                }
            } else {
                // With nothing pending, no logs are sent and the task reports success.
                result = new Result<>(successful);
            }
        } catch (Throwable e) {
            // Any other throwable, including runtime errors, also becomes a failed Result.
            // Retryable and serialization errors are returned without a trace.
            if (!(e instanceof RetryableException) && !(e instanceof SerializationException)) {
                e.printStackTrace();
            }
            result = new Result<>(false, e);
        }
        return result;
    }
}
