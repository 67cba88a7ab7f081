/*
 * Each start creates an empty file, gets a content Uri for it from the FileProvider, and grants
 * read and write on it to every activity that can handle the intent. It then launches the intent
 * for a result through the ParentAware host. The last start's file and Uri stay in fields:
 * getCameraResult returns that file's Uri, and revokeUriPermissions withdraws the grants. A new
 * start replaces both. The setters only affect later starts.
 */
package com.cynovio.holmes.commons.camera

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.CamcorderProfile
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import com.cynovio.holmes.commons.ParentAware
import com.cynovio.holmes.commons.logs.Logger
import java.io.File
import java.io.IOException

/**
 * Captures through the device's camera app (ACTION_IMAGE_CAPTURE / ACTION_VIDEO_CAPTURE), which
 * writes into a file of the app shared through the FileProvider of the given authority.
 */
class DefaultCameraAppWrapper : ParentAware, CameraWrapper {

    private val TAG = DefaultCameraAppWrapper::class.java.simpleName
    /**
     * Null means each media type's private directory under filesDir.
     */
    private var saveDir: File? = null
    /**
     * A value of 0 or less sends no EXTRA_SIZE_LIMIT.
     */
    private var sizeLimit: Long = 0
    /**
     * Null sends no EXTRA_VIDEO_QUALITY; only video recording reads it.
     */
    private var qualityProfile: Int? = null
    private var lastFile: File? = null
    private var fileProviderUri: Uri? = null

    constructor(activity: Activity) : super(activity)

    constructor(fragment: Fragment) : super(fragment)

    constructor(fragment: android.support.v4.app.Fragment) : super(fragment)

    /**
     * Precondition: a start must have created its file first, because lastFile!! throws otherwise.
     * The intent is ignored, since the camera app wrote into EXTRA_OUTPUT.
     */
    override fun getCameraResult(intent: Intent?): Uri = Uri.fromFile(lastFile!!)

    override fun revokeUriPermissions() {
        fileProviderUri?.let {
            // Revokes the same two flags that start granted to each camera package.
            getContext().revokeUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
    }

    override fun saveDir(dir: File): CameraWrapper {
        saveDir = dir
        return this
    }

    override fun sizeLimit(sizeLimit: Long): CameraWrapper {
        this.sizeLimit = sizeLimit
        return this
    }

    override fun qualityProfile(profile: Int): CameraWrapper {
        qualityProfile = profile
        return this
    }

    override fun startImageCapture(context: Context, requestCode: Int, authority: String) {
        start(context, Intent(MediaStore.ACTION_IMAGE_CAPTURE), MediaType.IMAGE, requestCode, authority)
    }

    override fun startVideoRecord(context: Context, requestCode: Int, authority: String) {
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        if (sizeLimit > 0) intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, sizeLimit)
        // The camera app knows only low (0) and high (1) quality.
        qualityProfile?.let { intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, if (it == CamcorderProfile.QUALITY_LOW) 0 else 1) }
        start(context, intent, MediaType.VIDEO, requestCode, authority)
    }

    private fun start(context: Context, intent: Intent, type: MediaType, requestCode: Int, authority: String) {
        // With no saveDir, an image goes to filesDir/Pictures/IMG_<timestamp>.jpg.
        val file = File(saveDir ?: type.getPrivateDirectory(context), type.generateFileName())
        // The file must exist before its Uri is handed over. If creation fails, nothing is
        // launched and lastFile still points to the previous capture.
        try {
            file.createNewFile()
        } catch (e: IOException) {
            Logger.e(TAG, "error creating file for capture.", e)
            return
        }
        // FileProvider throws IllegalArgumentException when the file lies outside the paths
        // configured for that authority.
        val uri = FileProvider.getUriForFile(context, authority, file)
        lastFile = file
        fileProviderUri = uri
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // The flags cover the activity that resolves the intent. The loop below also grants to
        // every candidate, since the user's choice is not known yet.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        for (info in context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            context.grantUriPermission(info.activityInfo.packageName, uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        // The request code comes back with the result, so the host can match it.
        startActivityForResult(intent, requestCode)
    }
}
