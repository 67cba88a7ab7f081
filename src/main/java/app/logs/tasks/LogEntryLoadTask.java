/*
 * Reads back the stored log entries when run, delegating to the session store adapter with the
 * log-entry event type and returning whatever it loads.
 */
package app.logs.tasks;

import java.util.concurrent.Callable;

import app.sdk.core.runtime.internal.session.SessionStore;
import app.sdk.core.runtime.persistence.SessionStoreAdapter;

public class LogEntryLoadTask implements Callable {

    public final SessionStore session;


    public LogEntryLoadTask(SessionStore session) {
        this.session = session;
    }


    @Override
    public Object call() {
        return ((SessionStoreAdapter) session).loadEntries(SessionStore.SessionEventType.LOG_ENTRY);
    }
}
