// Stand-in for the remote-logging SDK's session storage (not served): one folder per session under
// filesDir/remote-log, holding the session and its pending logs, issues and crashes as JSON (not encrypted).
package app.sdk.core.runtime.persistence;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.model.Event2;
import app.model.Issue;
import app.model.LogRecord;
import app.sdk.core.runtime.internal.session.SessionStore;

public class SessionStoreAdapter implements SessionStore {
    public static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(date.getTime()))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> new Date(json.getAsLong()))
            .create();

    private final File root;
    private Event2 current;

    public SessionStoreAdapter(Context context) {
        root = new File(context.getFilesDir(), "remote-log");
    }

    /** Starts a new session; its local id is kept in sizeBytes (the id deleteSession takes). */
    public synchronized void startSession(Event2 session) {
        long id = System.currentTimeMillis();
        while (dir(id).exists()) id++;
        session.sizeBytes = id;
        current = session;
        write(new File(dir(id), "session.json"), session);
    }

    public synchronized Event2 getCurrentSession() {
        return current;
    }

    public synchronized void updateSessionOffset(long offset) {
        current.offset = offset;
        write(new File(dir(current.sizeBytes), "session.json"), current);
    }

    public synchronized Object saveEntry(SessionEventType type, Object entry) {
        List<Object> entries = getPendingEntries(type);
        entries.add(entry);
        return write(file(current, type), entries);
    }

    public Object loadEntries(SessionEventType type) {
        return getPendingEntries(type);
    }

    public synchronized <T> List<T> getPendingEntries(SessionEventType type) {
        return getSessionEntries(type, current);
    }

    public synchronized boolean clearPendingEntries(SessionEventType type) {
        File file = file(current, type);
        return !file.exists() || file.delete();
    }

    public synchronized List<Event2> getOldSessions() {
        List<Event2> sessions = new ArrayList<>();
        File[] dirs = root.listFiles();
        if (dirs == null) return sessions;
        for (File dir : dirs) {
            Event2 session = read(new File(dir, "session.json"), Event2.class);
            if (session != null && (current == null || session.sizeBytes != current.sizeBytes)) sessions.add(session);
        }
        return sessions;
    }

    public synchronized <T> List<T> getSessionEntries(SessionEventType type, Event2 session) {
        List<T> entries = read(file(session, type), TypeToken.getParameterized(List.class, entryClass(type)).getType());
        return entries != null ? entries : new ArrayList<>();
    }

    public synchronized void deleteSession(long id) {
        File[] files = dir(id).listFiles();
        if (files != null) for (File file : files) file.delete();
        dir(id).delete();
    }

    /** Bytes held by all sessions. */
    public synchronized long size() {
        long size = 0;
        File[] dirs = root.listFiles();
        if (dirs != null) for (File dir : dirs) {
            File[] files = dir.listFiles();
            if (files != null) for (File file : files) size += file.length();
        }
        return size;
    }

    private static Class<?> entryClass(SessionEventType type) {
        switch (type) {
            case LOG_ENTRY: return LogRecord.class;
            case ISSUE: return Issue.class;
            default: return String.class;
        }
    }

    private File dir(long id) {
        return new File(root, String.valueOf(id));
    }

    private File file(Event2 session, SessionEventType type) {
        return new File(dir(session.sizeBytes), type.name() + ".json");
    }

    private static boolean write(File file, Object value) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static <T> T read(File file, Type type) {
        try {
            return file.exists() ? GSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), type) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
