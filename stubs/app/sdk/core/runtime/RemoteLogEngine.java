// Stand-in for the remote-logging SDK's engine (not served): stores logs, issues and device values through the
// app/ tasks and uploads them with RemoteClient on background threads.
package app.sdk.core.runtime;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.logs.tasks.LogEntryTask;
import app.model.ApiKey;
import app.model.AppInfo;
import app.model.Event2;
import app.model.KeyValue;
import app.model.KeyValue2;
import app.model.LogRecord;
import app.model.SendState;
import app.prefs.tasks.SaveValueTask;
import app.prefs.tasks.UploadPreferencesTask;
import app.sdk.core.runtime.device.DeviceIdProvider;
import app.sdk.core.runtime.internal.identity.provider.IdentifierProvider;
import app.sdk.core.runtime.internal.remote.RemoteClient;
import app.sdk.core.runtime.internal.session.SessionStore;
import app.sdk.core.runtime.persistence.SessionStoreAdapter;
import app.storage.DeviceKeyStore;

public class RemoteLogEngine {
    public final ExecutorService background = Executors.newCachedThreadPool(RemoteLogEngine::daemon);
    public final ExecutorService uploads = Executors.newSingleThreadExecutor(RemoteLogEngine::daemon);
    private final ExecutorService storage = Executors.newSingleThreadExecutor(RemoteLogEngine::daemon);
    private final Context context;
    private final DeviceKeyStore deviceKeyStore;
    public final String apiKey;
    public final SessionStore sessionStore;
    public final RemoteClient remoteClient;
    public final IdentifierProvider identifierProvider;
    public volatile SendState sendState;
    public volatile boolean running;
    public volatile long maxStorageBytes;

    public RemoteLogEngine(Context context, String apiKey, SessionStoreAdapter sessionStore, RemoteClient remoteClient, DeviceIdProvider identifierProvider) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.apiKey = apiKey;
        this.sessionStore = sessionStore;
        this.remoteClient = remoteClient;
        this.identifierProvider = identifierProvider;
        deviceKeyStore = new DeviceKeyStore(this.context);
        String versionName = "", versionCode = "";
        try {
            PackageInfo info = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            versionName = String.valueOf(info.versionName);
            versionCode = String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        sessionStore.startSession(new Event2(new KeyValue(apiKey, identifierProvider.getIdentifier()),
                new AppInfo(new ApiKey(apiKey), versionName, versionCode), 0f, 0L, new Date(), Build.MODEL,
                Build.VERSION.RELEASE, this.context.getPackageName(), 0L, 0L, 0, null, 0L, 0L, null));
    }

    public void log(LogRecord.Severity severity, String tag, String message) {
        long now = System.currentTimeMillis();
        LogRecord record = new LogRecord(severity.level, 0, now, new Date(now), tag, message, null, null,
                Thread.currentThread().getName(), null);
        storage.submit(() -> ((SessionStoreAdapter) sessionStore).size() < maxStorageBytes && (Boolean) new LogEntryTask(sessionStore, record).call());
    }

    public Future<?> execute(Callable<?> task) {
        return storage.submit(task);
    }

    /** Waits until every entry handed to storage so far is stored. */
    public void flush() {
        try {
            storage.submit(() -> null).get();
        } catch (InterruptedException | ExecutionException ignored) {
        }
    }

    public void setDeviceData(KeyValue2<String> value) {
        storage.submit(new SaveValueTask<>(deviceKeyStore, value));
        uploads.submit(new UploadPreferencesTask(remoteClient, deviceKeyStore,
                new KeyValue(apiKey, ((DeviceIdProvider) identifierProvider).getIdentifier())));
    }

    public boolean isOnline() {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "remote-log");
        thread.setDaemon(true);
        return thread;
    }
}
