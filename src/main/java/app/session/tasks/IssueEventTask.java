/*
 * Persists one issue into the session store when run, filed under the issue event type, and
 * returns the store's save result as the task's value.
 */
package app.session.tasks;

import java.util.concurrent.Callable;

import app.model.Issue;
import app.sdk.core.runtime.internal.session.SessionStore;
import app.sdk.core.runtime.persistence.SessionStoreAdapter;

public class IssueEventTask implements Callable {

    public final SessionStore session;
    public final Issue event;

    /**
     * Both fields are fixed here, so each task saves only the issue it was built with.
     */
    public IssueEventTask(SessionStore session, Issue event) {
        this.session = session;
        this.event = event;
    }

    @Override
    public Object call() {
        return ((SessionStoreAdapter) session).saveEntry(SessionStore.SessionEventType.ISSUE, event);
    }
}
