/*
 * Persists one log record into the session store when run, filed under the log-entry event type,
 * and returns the store's save result as the task's value.
 */
package app.logs.tasks;

import java.util.concurrent.Callable;

import app.model.LogRecord;
import app.sdk.core.runtime.internal.session.SessionStore;
import app.sdk.core.runtime.persistence.SessionStoreAdapter;

public class LogEntryTask implements Callable {

    public final SessionStore session;

    public final LogRecord logEntry;

    /**
     * Both fields are set once here, so each task instance saves only the record it was built
     * with.
     */
    public LogEntryTask(SessionStore session, LogRecord logEntry) {
        this.session = session;
        this.logEntry = logEntry;
    }

    @Override
    public Object call() {
        return ((SessionStoreAdapter) session).saveEntry(SessionStore.SessionEventType.LOG_ENTRY, logEntry);
    }
}
