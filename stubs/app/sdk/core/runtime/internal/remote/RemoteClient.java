// Stand-in for the remote-logging SDK's remote client (not served): sessions, log batches and issues as JSON
// to the paths "session", "log/batch", "issue" (and "device/keyvalue" from UploadPreferencesTask).
package app.sdk.core.runtime.internal.remote;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.List;

import app.model.Event2;
import app.model.Issue;
import app.model.LogRecord;
import app.sdk.core.runtime.internal.network.errors.RequestException;
import app.sdk.core.runtime.internal.remote.http.HttpClient;
import app.sdk.core.runtime.persistence.SessionStoreAdapter;

public class RemoteClient {
    public final HttpClient httpClient;
    public final ErrorMapper errorMapper = new ErrorMapper();
    private final Gson gson = SessionStoreAdapter.GSON;

    public RemoteClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /** Returns the server's id for the session. */
    public long registerSession(Event2 session) throws RequestException {
        String response = httpClient.post("session", gson.toJson(session), -1L);
        try {
            return gson.fromJson(response, JsonObject.class).get("id").getAsLong();
        } catch (RuntimeException e) {
            RequestException error = errorMapper.map(new JsonParseException("Bad session answer: " + response, e));
            reportError(error);
            throw error;
        }
    }

    public void sendLogs(long sessionId, List<LogRecord> logs) throws RequestException {
        httpClient.post("log/batch", gson.toJson(logs), sessionId);
    }

    public void sendIssue(Issue issue) throws RequestException {
        httpClient.post("issue", gson.toJson(issue), issue.createdAt == null ? -1L : issue.createdAt);
    }

    public void reportError(RequestException error) {
        Log.w("RemoteClient", "Request failed: " + error.getMessage(), error);
    }

    public static class ErrorMapper {
        public RequestException map(Throwable error) {
            return new RequestException(String.valueOf(error.getMessage()), error);
        }
    }
}
