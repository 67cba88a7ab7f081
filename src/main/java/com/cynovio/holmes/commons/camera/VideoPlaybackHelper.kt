package com.cynovio.holmes.commons.camera

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.content.FileProvider
import java.io.File

/**
 * Builds the intent that plays a video in a player app.
 */
object VideoPlaybackHelper {

    /**
     * A file Uri is shared through the FileProvider of [authority]; other Uris are passed as they are.
     */
    fun createIntent(context: Context, mediaUri: String, authority: String): Intent {
        var uri = Uri.parse(mediaUri)
        // A plain path such as "videos/clip.mp4" has no scheme and is treated like a file Uri;
        // content and http Uris pass unchanged.
        if (uri.scheme == null || uri.scheme == "file") {
            uri = FileProvider.getUriForFile(context, authority, File(uri.path!!))
        }
        return Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "video/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
