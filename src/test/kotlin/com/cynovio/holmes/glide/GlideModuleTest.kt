/*
 * Checks under Robolectric that GlideApp hands out GlideRequests and that its registry has an
 * OkHttp-backed loader for GlideUrl, matched by class name.
 */
package com.cynovio.holmes.glide

import org.robolectric.RuntimeEnvironment
import com.bumptech.glide.load.model.GlideUrl
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Glide finds the app's module: requests come as GlideRequests and GlideUrl loads go through OkHttp. */
@RunWith(RobolectricTestRunner::class)
class GlideModuleTest {
    @Test
    fun theAppModuleIsRegistered() {
        val context = RuntimeEnvironment.getApplication()
        assertTrue(GlideApp.with(context) is GlideRequests)
        // The URL is used only to look up loaders; nothing is fetched.
        val loaders = GlideApp.get(context).registry.getModelLoaders(GlideUrl("http://127.0.0.1/a.png"))
        assertTrue(loaders.any { it.javaClass.name.contains("OkHttpUrlLoader") })
        // Resets the Glide singleton so later tests build it afresh.
        GlideApp.tearDown()
    }
}
