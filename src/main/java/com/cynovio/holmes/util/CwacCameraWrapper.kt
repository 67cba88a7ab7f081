/*
 * Implements CameraWrapper on the CWAC cam2 library, launching its photo or video activity from
 * the activity or fragment held by ParentAware. Each start call first creates an empty file in
 * saveDir, or in the media type's private directory when none was set. It records that file's URI
 * and passes it to the camera intent, and getCameraResult later returns the recorded URI. saveDir
 * and sizeLimit are chained setters whose values apply to later start calls, while quality profile
 * and URI revocation do nothing here.
 */
package com.cynovio.holmes.util

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.content.FileProvider
import com.commonsware.cwac.cam2.AbstractCameraActivity
import com.commonsware.cwac.cam2.CameraActivity
import com.commonsware.cwac.cam2.ChronoType
import com.commonsware.cwac.cam2.FlashMode
import com.commonsware.cwac.cam2.OrientationLockMode
import com.commonsware.cwac.cam2.VideoRecorderActivity
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ParentAware
import com.cynovio.holmes.commons.camera.CameraWrapper
import com.cynovio.holmes.commons.camera.MediaType
import com.cynovio.holmes.commons.logs.Logger
import java.io.File
import java.io.IOException

class CwacCameraWrapper : ParentAware, CameraWrapper {

    private var saveDir: File? = null
    private var sizeLimit: Long = 0
    private var fileProviderUri: Uri? = null
    /**
     * URI of the most recently created save file; null until a capture has been started, and
     * overwritten by each new start.
     */
    private var lastFileUri: Uri? = null
    val TAG = CwacCameraWrapper::class.java.simpleName

    constructor(activity: Activity) : super(activity)

    constructor(fragment: Fragment) : super(fragment)

    constructor(fragment: android.support.v4.app.Fragment) : super(fragment)

    @Throws(IOException::class)
    private fun getSaveFile(type: MediaType): File {
        val saveDir = this.saveDir ?: type.getPrivateDirectory(getContext())
        val result = File(saveDir, type.generateFileName())
        // createNewFile makes the empty file now, so an IOException here aborts the capture before
        // any activity starts.
        result.createNewFile()
        return result
    }

    private fun setSaveFile(builder: AbstractCameraActivity.IntentBuilder<*>, file: File) {
        lastFileUri = Uri.fromFile(file)
        fileProviderUri = FileProvider.getUriForFile(getContext(),
                getContext().getString(R.string.file_provider_authority), file)
        builder.to(lastFileUri)
    }

    private fun setSizeLimit(builder: VideoRecorderActivity.IntentBuilder) {
        // Fits the Long limit into the builder's Int parameter: 0 sets nothing, 5000000 passes
        // through, and anything at or above Integer.MAX_VALUE is capped to it.
        if (sizeLimit < 1) {
            return
        }
        if (sizeLimit >= Integer.MAX_VALUE) {
            builder.sizeLimit(Integer.MAX_VALUE)
            return
        }
        builder.sizeLimit(sizeLimit.toInt())
    }

    override fun getCameraResult(intent: Intent?): Uri {
        // Ignores the returned intent and gives the file chosen at start; the !! throws
        // NullPointerException if no capture was started.
        return lastFileUri!!
    }

    override fun revokeUriPermissions() {
        //no-op using camera lib
    }

    override fun saveDir(dir: File): CameraWrapper {
        this.saveDir = dir
        return this
    }

    override fun sizeLimit(sizeLimit: Long): CameraWrapper {
        this.sizeLimit = sizeLimit
        return this
    }

    override fun qualityProfile(profile: Int): CameraWrapper {
        //no-op using cwac lib
        return this
    }

    override fun startImageCapture(context: Context, requestCode: Int, authority: String) {
        val file: File
        try {
            file = getSaveFile(MediaType.IMAGE)
        } catch (e1: IOException) {
            Logger.e(TAG,
                    "error creating file for image capture.",
                    e1)
            return
        }

        val builder = CameraActivity.IntentBuilder(context)
        this.setSaveFile(builder, file)


        // Offers three flash modes with switching and locks the camera screen to portrait.
        val intent = builder
                .flashModes(arrayOf(FlashMode.OFF, FlashMode.AUTO, FlashMode.ALWAYS))
                .allowSwitchFlashMode()
                .orientationLockMode(OrientationLockMode.PORTRAIT)
                .build()
        this.startActivityForResult(intent, requestCode)

    }

    override fun startVideoRecord(context: Context, requestCode: Int, authority: String) {
        val file: File
        try {
            file = getSaveFile(MediaType.VIDEO)
        } catch (e1: IOException) {
            Logger.e(TAG,
                    "error creating file for image capture.",
                    e1)
            return
        }

        val builder = VideoRecorderActivity.IntentBuilder(context)
        setSizeLimit(builder)
        this.setSaveFile(builder, file)

        // Video adds a count-down timer and low quality to the same flash and portrait settings
        // used for images.
        val intent = builder.chronoType(ChronoType.COUNT_DOWN)
                .flashModes(arrayOf(FlashMode.OFF, FlashMode.AUTO, FlashMode.ALWAYS))
                .allowSwitchFlashMode()
                .quality(AbstractCameraActivity.Quality.LOW)
                .orientationLockMode(OrientationLockMode.PORTRAIT)
                .build()
        this.startActivityForResult(intent, requestCode)
    }

}
