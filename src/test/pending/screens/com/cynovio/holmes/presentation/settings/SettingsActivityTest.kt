package com.cynovio.holmes.presentation.settings

import android.os.Looper
import android.view.View
import android.widget.Button
import com.cynovio.holmes.R
import com.cynovio.holmes.presentation.config.ConfigDownloadActivity
import com.cynovio.holmes.util.InjectionCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private fun waitUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        assertTrue(cond())
    }

    @Test
    fun anUpdateFoundLeadsToTheConfigDownload() {
        InjectionCore.provideSessionValuesDataSource().agentId = "agent-1"
        InjectionCore.provideSettingsDataSource().isUpdateAvailable = true
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val updateNow = activity.findViewById<Button>(R.id.btnUpdateNow)
        waitUntil { updateNow.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.btnCheckUpdate).visibility)

        updateNow.performClick()
        assertEquals(ConfigDownloadActivity::class.java.name,
                shadowOf(activity).nextStartedActivity.component?.className)
    }
}
