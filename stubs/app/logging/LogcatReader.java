// Stand-in for the remote-logging SDK's logcat reader (not served): forwards the app's logcat lines to the engine.
package app.logging;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import app.logcat.LogcatEntry;
import app.model.LogRecord;
import app.sdk.core.runtime.RemoteLogEngine;

public class LogcatReader implements Runnable {
    private final RemoteLogEngine engine;

    public LogcatReader(RemoteLogEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        try {
            Process process = new ProcessBuilder("logcat", "-v", "brief").redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            for (String line; (line = reader.readLine()) != null; ) {
                try {
                    LogcatEntry entry = LogcatEntry.parse(line);
                    // lines the logger already mirrored to logcat are in the remote log already
                    if (!entry.tag.startsWith("BF/")) engine.log(severity(entry), entry.tag.trim(), entry.message);
                } catch (InvalidTraceException ignored) {
                }
            }
        } catch (IOException e) {
            Log.w("LogcatReader", "logcat cannot be read: " + e.getMessage());
        }
    }

    private static LogRecord.Severity severity(LogcatEntry entry) {
        switch (entry.priority) {
            case VERBOSE: return LogRecord.Severity.T;
            case DEBUG: return LogRecord.Severity.D;
            case INFO: return LogRecord.Severity.I;
            case WARNING: return LogRecord.Severity.W;
            case ERROR: return LogRecord.Severity.E;
            default: return LogRecord.Severity.F;
        }
    }

    public static class InvalidTraceException extends RuntimeException {
        public InvalidTraceException(String message) {
            super(message);
        }
    }
}
