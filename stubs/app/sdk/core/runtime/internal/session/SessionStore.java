// Stand-in for the remote-logging SDK's session store type (not served).
package app.sdk.core.runtime.internal.session;

public interface SessionStore {
    enum SessionEventType { LOG_ENTRY, ISSUE, CRASHES }
}
