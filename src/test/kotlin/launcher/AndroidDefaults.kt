/*
 * Before the first test runs, installs a process-wide handler that prints the crashing thread's
 * name and stack trace to standard error.
 */
package launcher

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * What the Android runtime sets up before any app code runs and the JVM host lacks: a default
 * uncaught-exception handler (Android's reports the crash and ends the process). Registered with
 * surefire, so tests and the start command run the app on a host that has one.
 */
class AndroidDefaults : RunListener() {
    override fun testRunStarted(description: Description?) {
        // Leaves any handler already set in place, so it only fills a gap.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler { thread, error ->
                System.err.println("FATAL EXCEPTION: ${thread.name}")
                error.printStackTrace()
            }
        }
    }
}
