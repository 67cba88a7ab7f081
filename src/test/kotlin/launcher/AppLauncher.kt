/*
 * Starts both servers on fixed ports, then resolves each intent to an activity class, builds that
 * activity through its lifecycle, and lets settle report the next intent it starts. The loop stops
 * when no intent comes or the intent leaves the app. dump then prints the last screen's visible
 * views, and finally stops the servers even if a screen throws.
 */
package launcher

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import backend.LicenseServer
import backend.TenantApiServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command (not part of the test suite): starts the backend stand-ins, launches
 * the app through the manifest's launcher intent as Android does, follows the screens it opens
 * by itself, and prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun launch() {
        val tenant = TenantApiServer().apply { start(8090) }
        val licence = LicenseServer().apply { start(8091) }
        try {
            val app = RuntimeEnvironment.getApplication()
            // Null when the manifest has no launcher activity, which skips the loop.
            var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
            var activity: Activity? = null
            while (intent != null) {
                // An implicit intent is resolved by the package manager; null from both ends the
                // walk.
                val name = intent.component?.className
                    ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
                if (name == null) {
                    println("== Opens outside the app: $intent")
                    break
                }
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(name) as Class<Activity>
                println("-> ${type.simpleName}")
                activity = Robolectric.buildActivity(type, intent).setup().get()
                intent = settle(activity)
            }
            if (activity == null) println("== No launcher activity in the manifest") else print(activity)
        } finally {
            tenant.stop()
            licence.stop()
        }
    }

    /** Lets the screen work for a few seconds; returns the next screen it opens, if any. */
    private fun settle(activity: Activity): Intent? {
        // Up to 50 rounds of running queued main-looper tasks, checking for a started activity and
        // sleeping 100 ms: about five seconds for a screen that opens nothing.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedActivity removes the intent it returns; return here leaves settle, since
            // repeat is inline.
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(100)
        }
        return null
    }

    private fun print(activity: Activity) {
        println("== Screen: ${activity.javaClass.simpleName} \"${activity.title}\"")
        dump(activity.window.decorView, "")
    }

    private fun dump(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        // CheckBox extends Button and all three extend TextView, so the narrower checks must come
        // first; an empty input prints its hint.
        val line = when (view) {
            is EditText -> "[input] ${view.text.ifEmpty { view.hint ?: "" }}"
            is CheckBox -> "[${if (view.isChecked) "x" else " "}] ${view.text}"
            is Button -> "[button] ${view.text}"
            is TextView -> view.text.takeIf { it.isNotBlank() }?.toString()
            else -> null
        }
        line?.let { println("$indent$it") }
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), "$indent  ")
    }
}
