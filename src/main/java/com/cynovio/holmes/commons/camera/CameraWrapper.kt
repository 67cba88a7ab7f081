/*
 * Callers first set saveDir, sizeLimit and qualityProfile, which return the wrapper so the calls
 * chain. They then start a capture with a request code, and after the result read getCameraResult
 * and call revokeUriPermissions.
 */
package com.cynovio.holmes.commons.camera

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.File

/**
 * Takes pictures and records videos through a camera app; the result lands in a file of the app.
 */
interface CameraWrapper {

    /**
     * The file Uri of the last capture.
     */
    fun getCameraResult(intent: Intent? = null): Uri

    fun revokeUriPermissions()

    fun saveDir(dir: File): CameraWrapper

    fun sizeLimit(sizeLimit: Long): CameraWrapper

    fun qualityProfile(profile: Int): CameraWrapper

    fun startImageCapture(context: Context, requestCode: Int, authority: String)

    fun startVideoRecord(context: Context, requestCode: Int, authority: String)
}
