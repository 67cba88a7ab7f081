/*
 * Sends the current session's pending issues to the remote service and clears them from the store
 * only when every send succeeds. With nothing pending, it returns success without touching the
 * network. Otherwise it registers the session first if its offset is not positive, storing the new
 * offset on the object and in the store.
 */
package app.session.tasks;

import java.util.List;
import java.util.concurrent.Callable;

import app.model.ApiKey;
import app.model.Event2;
import app.model.Issue;
import app.sdk.core.runtime.internal.network.errors.RequestException;
import app.sdk.core.runtime.internal.remote.RemoteClient;
import app.sdk.core.runtime.internal.service.tasks.Result;
import app.sdk.core.runtime.internal.session.SessionStore;
import app.sdk.core.runtime.persistence.SessionStoreAdapter;

public class IssueUploadTask implements Callable {

    public final SessionStore session;
    public final RemoteClient remoteClient;
    public final String token;

    public IssueUploadTask(SessionStore session, RemoteClient remoteClient, String token) {
        this.session = session;
        this.remoteClient = remoteClient;
        this.token = token;
    }

    @Override
    public Object call() {
        SessionStore.SessionEventType sessionStoreType = SessionStore.SessionEventType.ISSUE;

        Event2 currentSession;
        boolean successful = true;

        currentSession = ((SessionStoreAdapter) session).getCurrentSession();
        List<Issue> sessionEvents = ((SessionStoreAdapter) session).getPendingEntries(sessionStoreType);

        if (sessionEvents.size() > 0) {
            if (currentSession.offset <= 0) {
                try {
                    // Unlike the log upload above, registration here only happens when there is at
                    // least one issue to send.
                    long sessionOffset = remoteClient.registerSession(currentSession);
                    currentSession.offset = sessionOffset;
                    ((SessionStoreAdapter) session).updateSessionOffset(sessionOffset);
                } catch (RequestException e) {
                    return new Result<>(false, e);
                }
            }

            // Issues are sent one request at a time, each stamped with the session offset and the
            // given token as its API key. The first failure returns immediately, leaving the whole
            // pending list in place, including issues already sent.
            for (Issue event : sessionEvents) {
                event.createdAt = currentSession.offset;
                event.apiKey = new ApiKey(token);

                try {
                    remoteClient.sendIssue(event);
                } catch (RequestException e) {
                    return new Result<>(false, e);
                }
            }

            if (successful) {
                ((SessionStoreAdapter) session).clearPendingEntries(sessionStoreType);
            }
            return new Result<>(successful);
        }
        return new Result<>(successful);
    }
}
