// Stand-in for Crashlytics (not served): keeps the recent log lines and up to 64 keys, and writes each non-fatal
// and each uncaught crash with them to filesDir/crashlytics/ (not uploaded, not encrypted).
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final int MAX_LINES = 500;
    private final ArrayDeque<String> lines = new ArrayDeque<>();
    private final Map<String, String> keys = new ConcurrentHashMap<>();
    private File folder;

    @Override
    protected void onStart(Context context) {
        folder = new File(context.getFilesDir(), "crashlytics");
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            write("crash", thread, error);
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }

    public static Crashlytics getInstance() {
        Crashlytics instance = Fabric.getKit(Crashlytics.class);
        if (instance == null) {
            throw new IllegalStateException("Crashlytics must be initialized by calling Fabric.with(Context) prior to calling Crashlytics.getInstance()");
        }
        return instance;
    }

    /**
     * Crashlytics's log(priority, tag, msg) also prints the line to logcat; this stub only keeps
     * it for the reports.
     */
    public static void log(int priority, String tag, String msg) {
        Crashlytics instance = getInstance();
        synchronized (instance.lines) {
            if (instance.lines.size() == MAX_LINES) instance.lines.removeFirst();
            instance.lines.addLast(new Date() + " " + priority + "/" + tag + " " + msg);
        }
    }

    public static void logException(Throwable throwable) {
        getInstance().write("non-fatal", Thread.currentThread(), throwable);
    }

    /** A new key beyond 64 is dropped; an existing key is always updated. */
    public static void setString(String key, String value) {
        Crashlytics instance = getInstance();
        if (instance.keys.size() >= 64 && !instance.keys.containsKey(key)) {
            Log.d("CrashlyticsCore", "Exceeded maximum number of custom attributes (64)");
        } else {
            instance.keys.put(key, value == null ? "" : value);
        }
    }

    private synchronized void write(String kind, Thread thread, Throwable error) {
        folder.mkdirs();
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(folder, kind + "-" + System.currentTimeMillis() + ".txt")))) {
            out.println(kind + " on " + thread.getName() + " at " + new Date());
            out.println("keys: " + keys);
            synchronized (lines) {
                for (String line : lines) out.println(line);
            }
            error.printStackTrace(out);
        } catch (IOException e) {
            Log.e("CrashlyticsCore", "Could not write the " + kind + " report", e);
        }
    }
}
