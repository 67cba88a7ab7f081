/*
 * Reads back the stored issues when run, delegating to the session store adapter with the issue
 * event type and returning whatever it loads.
 */
package app.session.tasks;

import java.util.concurrent.Callable;

import app.sdk.core.runtime.internal.session.SessionStore;
import app.sdk.core.runtime.persistence.SessionStoreAdapter;

public class IssueLoadTask implements Callable {

    public final SessionStore session;


    public IssueLoadTask(SessionStore session) {
        this.session = session;
    }


    @Override
    public Object call() {
        return ((SessionStoreAdapter) session).loadEntries(SessionStore.SessionEventType.ISSUE);
    }
}
