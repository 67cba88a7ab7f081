/*
 * Flushes the stored old sessions to the remote service and then deletes each one from the session
 * store. For each session it gathers log entries, issues and crash strings. If any exist, it
 * registers the session when needed, then sends the issues and the log batch, and, when crash
 * sending is enabled, one marker log plus one issue per crash. The first exception stops the whole
 * loop and is returned in a failed Result.
 */
package app.logs.tasks;

import android.util.Log;

import shared.support.common.base.util.Utils;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import app.sdk.core.runtime.device.DeviceIdProvider;
import app.sdk.core.runtime.internal.identity.provider.IdentifierProvider;
import app.model.ApiKey;
import app.model.Event2;
import app.model.Issue;
import app.model.LogRecord;
import app.model.Settings2;
import app.sdk.core.runtime.internal.network.errors.RetryableException;
import app.sdk.core.runtime.internal.remote.RemoteClient;
import app.sdk.core.runtime.internal.remote.http.errors.SerializationException;
import app.sdk.core.runtime.internal.service.tasks.Result;
import app.sdk.core.runtime.internal.session.SessionStore;
import app.sdk.core.runtime.persistence.SessionStoreAdapter;

import org.json.JSONObject;

public class OldSessionsSendTask implements Callable {

    public final Settings2 config;
    public final String apiKey;
    public final RemoteClient remoteClient;

    public final SessionStore session;
    public final IdentifierProvider identifierProvider;


    public OldSessionsSendTask(Settings2 config, RemoteClient remoteClient, SessionStore session, String apiKey, IdentifierProvider identifierProvider) {
        this.config = config;
        this.remoteClient = remoteClient;
        this.session = session;
        this.apiKey = apiKey;
        this.identifierProvider = identifierProvider;
    }


    @Override
    public Object call() {
        List<Event2> oldSessionList = ((SessionStoreAdapter) session).getOldSessions();
        Result<Boolean> result;
        try {
            for (Event2 oldSession : oldSessionList) {
                List<LogRecord>  logEntries = ((SessionStoreAdapter) session).getSessionEntries(SessionStore.SessionEventType.LOG_ENTRY, oldSession);
                List<Issue> issues = ((SessionStoreAdapter) session).getSessionEntries(SessionStore.SessionEventType.ISSUE, oldSession);
                List<String> crashes = ((SessionStoreAdapter) session).getSessionEntries(SessionStore.SessionEventType.CRASHES, oldSession);


                // A session with no entries of any kind skips all network work and falls through
                // to the delete at the end of the loop.
                if (logEntries.size() > 0 || issues.size() > 0 || crashes.size() > 0) {
                    if (oldSession.offset <= 0) {
                        long sessionOffset = remoteClient.registerSession(oldSession);
                        oldSession.offset = sessionOffset;
                    }

                    // Thirty days is 2,592,000,000 ms. A session that occurred 31 days ago reaches
                    // this limit and is removed; one 29 days old is still sent.
                    long diff30day = TimeUnit.DAYS.toMillis(30);

                    // sessions older than 30 days are dropped without sending
                    if ((new Date().getTime() - oldSession.occurredAt.getTime()) >= diff30day) {
                        ((SessionStoreAdapter) session).deleteSession(oldSession.sizeBytes);
                        // The delete has already run, so skipping the rest of the loop body does
                        // not miss the cleanup.
                        continue;
                    }

                    if (issues.size() > 0) {
                        for (Issue event : issues) {
                            // Each issue is stamped with the session offset and the API key, then
                            // sent in its own request.
                            event.createdAt = oldSession.offset;
                            event.apiKey = new ApiKey(apiKey);
                            remoteClient.sendIssue(event);
                        }
                    }

                    if (logEntries.size() > 0) {
                        remoteClient.sendLogs(oldSession.offset, logEntries);
                    }

                    if (config.sendOnCrash) {
                        if (crashes.size() > 0) {
                            for (String crash : crashes) {
                                // Each crash is stored as a JSON string. Missing fields fall back
                                // to a default title, an empty raw body, an empty message and the
                                // current time. Text that is not valid JSON throws and aborts the
                                // whole run.
                                JSONObject crashTrace = new JSONObject(crash);
                                String title = crashTrace.optString("title", "Crash Report");
                                String raw = crashTrace.optString("raw", "{}");
                                String message = crashTrace.optString("message", "");
                                long date = crashTrace.optLong("date", new Date().getTime());
                                // The same derived UUID goes into the marker log record and the
                                // issue below, so both carry one identifier. UUID.fromString
                                // throws if the device identifier is not in UUID form.
                                UUID logUUID = Utils.deriveUuid(UUID.fromString(((DeviceIdProvider) identifierProvider).getIdentifier()));
                                LogRecord log = new LogRecord(0, 0, 0L, new Date(date), "bf_issue", logUUID.toString(), null, null, null, null);
                                remoteClient.sendLogs(oldSession.offset, Collections.singletonList(log));

                                Issue.Builder builder = Issue.builder();
                                builder.uuid = logUUID;
                                builder.title = title;
                                // For example, message boom with the default raw body gives boom,
                                // a line break, then {}.
                                builder.description = message + "\n" + raw;
                                builder.createdAt = oldSession.offset;
                                builder.apiKey = new ApiKey(apiKey);
                                builder.category = "crash";
                                Issue event = builder.build();
                                remoteClient.sendIssue(event);
                            }
                        }
                    }
                }

                ((SessionStoreAdapter) session).deleteSession(oldSession.sizeBytes);
            }
            // Reaching here means every old session was either sent or dropped, and then deleted.
            result = new Result<>(true);
        } catch (Exception e) {
            // Sessions handled before the failure are already deleted. The failing one and all
            // later ones stay in the store.
            Log.e("Bugfender SDK", "There was a problem sending the old sessions.");
            if (!(e instanceof RetryableException) && !(e instanceof SerializationException)) {
                e.printStackTrace();
            }
            result = new Result<>(false, e);
        }
        return result;
    }
}
