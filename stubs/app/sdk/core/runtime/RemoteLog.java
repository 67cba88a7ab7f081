// Stand-in for the remote-logging SDK's static holder (not served).
package app.sdk.core.runtime;

import android.app.Application;
import android.content.Context;
import android.os.Build;

public final class RemoteLog {
    public static final String TAG = "Bugfender SDK";
    public static volatile SyncService service;
    public static volatile RemoteLogEngine engine;
    public static volatile boolean debug;

    public static boolean isReady() {
        return engine != null && service != null;
    }

    /** Only the app's main process starts the SDK. */
    public static boolean canStart(Context context) {
        return Build.VERSION.SDK_INT < 28 || context.getPackageName().equals(Application.getProcessName());
    }

    public static boolean printsToConsole() {
        return debug;
    }
}
