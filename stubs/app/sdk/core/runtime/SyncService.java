// Stand-in for the remote-logging SDK's sync service (not served): a daemon thread that sends the old sessions
// once, then every ROUND_MS sends the pending logs and issues of the current session.
package app.sdk.core.runtime;

import java.util.concurrent.Future;

import app.logs.tasks.LogEntryUploadTask;
import app.logs.tasks.OldSessionsSendTask;
import app.model.SendState;
import app.model.Settings2;
import app.sdk.core.runtime.internal.service.tasks.Result;
import app.session.tasks.IssueUploadTask;

public class SyncService {
    static final long ROUND_MS = 3000;
    public final SyncThread thread;
    final RemoteLogEngine engine;

    public SyncService(RemoteLogEngine engine) {
        this.engine = engine;
        thread = new SyncThread(this);
        thread.round = new SendRound(this);
        thread.start();
    }

    public static class SyncThread extends Thread {
        private final SyncService service;
        /** The round run while online. */
        public volatile Runnable round;

        SyncThread(SyncService service) {
            super("remote-log-sync");
            setDaemon(true);
            this.service = service;
        }

        @Override
        public void run() {
            RemoteLogEngine engine = service.engine;
            engine.running = true;
            boolean oldSent = false;
            while (!isInterrupted()) {
                if (engine.isOnline()) {
                    if (!oldSent) {
                        engine.uploads.submit(new OldSessionsSendTask(Settings2.DEFAULT, engine.remoteClient,
                                engine.sessionStore, engine.apiKey, engine.identifierProvider));
                        oldSent = true;
                    }
                    Runnable next = round;
                    if (next != null) next.run();
                }
                try {
                    Thread.sleep(ROUND_MS);
                } catch (InterruptedException e) {
                    break;
                }
            }
            engine.running = false;
        }
    }

    /** One sending round; a failed round counts up the sending state's failures. */
    public static class SendRound implements Runnable {
        private final SyncService service;

        public SendRound(SyncService service) {
            this.service = service;
        }

        @Override
        public void run() {
            RemoteLogEngine engine = service.engine;
            engine.flush();
            Future<?> logs = engine.uploads.submit(new LogEntryUploadTask(engine.sessionStore, engine.remoteClient));
            Future<?> issues = engine.uploads.submit(new IssueUploadTask(engine.sessionStore, engine.remoteClient, engine.apiKey));
            Throwable error = null;
            try {
                for (Future<?> future : new Future<?>[]{logs, issues}) {
                    Result<?> result = (Result<?>) future.get();
                    if (result.error != null) error = result.error;
                }
            } catch (Exception e) {
                error = e;
            }
            SendState previous = engine.sendState;
            engine.sendState = new SendState(false, false, error == null ? 0 : (previous == null ? 0 : previous.failures) + 1, error);
        }
    }
}
