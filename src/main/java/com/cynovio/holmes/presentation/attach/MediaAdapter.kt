/*
 * Backs a grid of task attachments by building one row view per attachment and caching it by file
 * name, so later getView calls reuse the same view. add() puts each attachment at the front of the
 * list, appends its full-size URI to images, adds to totalFileSize and tells the View whether to
 * show the empty state or the grid. getView picks one of three layouts (archive, missing local
 * file, or normal) and wires touch listeners that call back into View to delete, open the image
 * viewer or play a video. setTranscodeProgress finds a row in the cache by file name, so it only
 * updates rows that getView has already built.
 */
package com.cynovio.holmes.presentation.attach

import android.net.Uri
import android.support.v4.app.FragmentActivity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.widget.ImageWithBottomOverlayView
import com.cynovio.holmes.commons.ui.widget.extensions.view.setDisplayed
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.util.NetworkUtil
import com.cynovio.holmes.util.TaskAttachmentUtil
import com.cynovio.holmes.util.isFileEmpty
import com.google.common.base.Predicate
import java.text.MessageFormat

/**
 * Handles loading media in the task view.
 */
class MediaAdapter(
        val parentFragment: FragmentActivity,
        private val sessionPreferences: SessionValuesDataSource,
        private val isDeleteAttachmentEnabled: Predicate<TaskAttachment>,
        internal val view: View
) : BaseAdapter() {

    /**
     * Views are keyed by attachment fileName. Attachments with a null fileName are never cached,
     * so they are inflated again on every getView call and can never receive transcode progress.
     */
    private var viewMap = HashMap<String, android.view.View>()
    /**
     * Full-size URIs in the order they were added, while attachments holds the newest first, so
     * the two lists run in opposite orders. The whole list is handed to the image viewer.
     */
    internal val images = ArrayList<String>()

    /**
     * Only add() changes this sum. clearMedia leaves it as it is.
     */
    internal var totalFileSize = 0L
    internal var attachments: MutableList<TaskAttachment> = ArrayList()

    /**
     * A local mobileFileName is used when present. Otherwise a server URL is built from baseUrl,
     * the attachment pattern and webPath, with an empty string used in place of a null webPath.
     */
    private fun getAttachmentUri(attachment: TaskAttachment): String {
        return attachment.mobileFileName
                ?: NetworkUtil.formatUrl(sessionPreferences.baseUrl, API_ATTACHMENT, attachment.webPath
                        ?: "")
    }

    /**
     * Same choice as getAttachmentUri but with the thumbnail pattern, so a local file serves as
     * its own thumbnail.
     */
    private fun getThumbnailUrl(attachment: TaskAttachment): String {
        return attachment.mobileFileName
                ?: NetworkUtil.formatUrl(sessionPreferences.baseUrl, API_ATTACHMENT_THUMBNAIL, attachment.webPath
                        ?: "")
    }

    override fun getCount(): Int {
        return attachments.size
    }

    /**
     * getItem returns null and getItemId returns 0 for every position, so callers must read
     * attachments directly.
     */
    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * The location icon and its container are shown or hidden together, based on
     * TaskAttachmentUtil's check. getView calls this only for images.
     */
    private fun loadLocationStatus(view: android.view.View, attachment: TaskAttachment) {
        val isLocationAvailable = TaskAttachmentUtil.isAttachmentLocationAvailable(attachment)
        val locationsStatus: ImageView = view.findViewById(R.id.location_status)
        locationsStatus.setDisplayed(isLocationAvailable)
        val statusContainer: LinearLayout = view.findViewById(R.id.status_container)
        statusContainer.setDisplayed(isLocationAvailable)
    }

    private fun loadThumbnail(attachment: TaskAttachment,
                              imageWithBottomOverlayView: ImageView?) {
        // Dimension resources are floats, and toInt truncates them, so 120.7 pixels becomes 120
        // before being passed to Glide's override.
        val dimen = parentFragment.applicationContext!!.resources.
                getDimension(R.dimen.media_adapter_thumbnail_width)
        val dimenHeight = parentFragment.applicationContext!!.resources.
                getDimension(R.dimen.media_adapter_thumbnail_height)

        val thumbnailUrl = getThumbnailUrl(attachment)

        // With a null target nothing is loaded. Otherwise the image is center-cropped to the fixed
        // size and decoded as ARGB_8888 without hardware bitmaps.
        if (imageWithBottomOverlayView != null) {
            Glide.with(parentFragment)
                    .load(thumbnailUrl)
                    .override(dimen.toInt(), dimenHeight.toInt())
                    .centerCrop()
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .disallowHardwareConfig()
                    .into(imageWithBottomOverlayView)
        }
    }

    /**
     * The convertView argument from the list is ignored. Reuse comes only from viewMap, so two
     * attachments with the same fileName share one view.
     */
    override fun getView(i: Int, view: android.view.View?, parent: ViewGroup): android.view.View? {
        val taskAttachment = attachments[i]
        var view = if (viewMap.containsKey(taskAttachment.fileName)) viewMap[taskAttachment.fileName]!! else null

        if (view == null) {
            view = parentFragment.layoutInflater.inflate(R.layout.task_scan_attach_img, null, true)

            val fileName = taskAttachment.fileName
            if (fileName != null) {
                viewMap[fileName] = view
            }
        }

        val imageView = view!!.findViewById<ImageWithBottomOverlayView>(R.id.include_task_scan_attach_location_status_overlay).imageView
        val playButton = view.findViewById<ImageView>(R.id.play_button)
        val downloadIcon = view.findViewById<ImageView>(R.id.download_button)
        val deleteButton = view.findViewById<ImageView>(R.id.imageViewDelete)

        // Archive rows hide the image, play and delete controls, show only the archive marker, and
        // return before any thumbnail or listener is set.
        if (taskAttachment.isArchive) {
            imageView?.visibility = android.view.View.GONE
            playButton.visibility = android.view.View.GONE
            deleteButton.visibility = android.view.View.GONE

            val archiveValueTextView = view.findViewById<ImageView>(R.id.field_archive_value)
            archiveValueTextView.visibility = android.view.View.VISIBLE

            return view
        }

        // When isFileEmpty reports true for the local URI, the row shows the missing-attachment
        // image with a delete control and returns before the thumbnail is loaded.
        if (taskAttachment.mobileFileName != null) {
            val uri = Uri.parse(taskAttachment.mobileFileName)

            if (uri.isFileEmpty()) {
                imageView?.visibility = android.view.View.GONE
                playButton.visibility = android.view.View.GONE
                deleteButton?.visibility = android.view.View.VISIBLE
                // Removal happens only on ACTION_UP. Returning true for every event keeps the rest
                // of the gesture coming to this listener.
                deleteButton.setOnTouchListener(object : android.view.View.OnTouchListener {
                    override fun onTouch(v: android.view.View, event: MotionEvent): Boolean {
                        if (MotionEvent.ACTION_UP == event.action) {
                            this@MediaAdapter.view.removeMediaAttachment(taskAttachment)
                        }
                        return true
                    }
                })
                val missingImage = view.findViewById<ImageView>(R.id.missing_attachment_image)
                missingImage.visibility = android.view.View.VISIBLE
                return view
            }
        }

        val mediaUri = getAttachmentUri(taskAttachment)

        if (taskAttachment.isImage) {
            loadLocationStatus(view, taskAttachment)
        }

        loadThumbnail(taskAttachment, imageView)

        // Hidden for every attachment that is not a video. The block at the end may switch it
        // again for videos.
        playButton.setDisplayed(taskAttachment.isVideo)

        deleteButton.setOnTouchListener(object : android.view.View.OnTouchListener {

            override fun onTouch(v: android.view.View, event: MotionEvent): Boolean {
                if (MotionEvent.ACTION_UP == event.action) {
                    this@MediaAdapter.view.removeMediaAttachment(taskAttachment)
                }
                return true
            }
        })

        // On release, images open the viewer with the whole images list, videos are played, and
        // other types do nothing.
        imageView?.setOnTouchListener(object : android.view.View.OnTouchListener {

            override fun onTouch(v: android.view.View, event: MotionEvent): Boolean {
                if (MotionEvent.ACTION_UP == event.action) {
                    if (mediaUri != null) {
                        if (taskAttachment.isImage) {
                            this@MediaAdapter.view.showImageViewerScreen(mediaUri, images)
                        } else if (taskAttachment.isVideo) {
                            this@MediaAdapter.view.playVideo(mediaUri)
                        }
                    }
                }

                return true
            }
        })

        // Rendering writes a fallback capture time from DateTimeUtil into the attachment model
        // when none is set.
        if (taskAttachment.capturedDateTime == null) {
            taskAttachment.capturedDateTime = DateTimeUtil.dateAndConvertToWebformatToDate
        }

        // The injected predicate decides delete visibility for each attachment.
        deleteButton.setDisplayed(isDeleteAttachmentEnabled.apply(taskAttachment))

        // A video with no local file (null or empty name) shows the download icon instead of play.
        // A video with a local file shows play and hides download. Non-videos are left as set
        // above.
        if (taskAttachment.isVideo && (taskAttachment.mobileFileName == null || taskAttachment.mobileFileName!!.isEmpty())) {
            playButton?.visibility = android.view.View.GONE
            downloadIcon?.visibility = android.view.View.VISIBLE
        } else if (taskAttachment.isVideo && (taskAttachment.mobileFileName != null && !taskAttachment.mobileFileName!!.isEmpty())) {
            playButton?.visibility = android.view.View.VISIBLE
            downloadIcon?.visibility = android.view.View.GONE
        }

        return view
    }

    /**
     * Empties attachments and images but leaves viewMap and totalFileSize as they are, and does
     * not notify the list.
     */
    fun clearMedia() {
        attachments.clear()
        images.clear()
    }

    /**
     * Sets transcoding progress for video provided by file name.
     *
     * @param fileName file name of video being transcoded.
     * @param progress progress (as a fraction of the whole) to show.
     */
    fun setTranscodeProgress(fileName: String, progress: Float) {
        val viewForVideo = viewMap[fileName]
        viewForVideo?.let {
            val progressBar = it.findViewById<ProgressBar>(R.id.progressBar)
            val progressText = it.findViewById<TextView>(R.id.progressPercentage)

            // Scales the fraction to the bar's max. For example, max 100 and progress 0.42 give
            // 42, and that same integer fills the text placeholder.
            val progressAsPercentInt = (progressBar.max * progress).toInt()
            progressBar.progress = progressAsPercentInt
            progressText.text = MessageFormat.format(
                    parentFragment.resources.getString(R.string.attachment_media_video_transcode_progress),
                    progressAsPercentInt.toString())

            val transcodeIcon = it.findViewById<LinearLayout>(R.id.transcode_status)
            // The transcode status stays visible while progress is below max. At 1.0 it reaches
            // max and is hidden.
            transcodeIcon.setDisplayed(progressAsPercentInt < progressBar.max)

            notifyDataSetChanged()
        }
    }

    /**
     * Callbacks the adapter uses to change the screen around the grid and to act on touches.
     */
    interface View {

        /**
         * Shows the grid of media
         */
        fun showMediaGrid(show: Boolean)

        /**
         * Shows an empty view when there is no media
         */
        fun showEmptyMediaView(show: Boolean)

        /**
         * Plays the video.
         *
         * @param uri Path of the video file to play.
         */
        fun playVideo(uri: String)

        /**
         *  Remove the [TaskAttachment] from the task screen
         */
        fun removeMediaAttachment(mediaResultHandler: TaskAttachment)

        /**
         * Opens image viewer screen.
         *
         * @param imagePath the image path of the selected image
         * @param images all images
         */
        fun showImageViewerScreen(imagePath: String, images: ArrayList<String>)
    }

    fun add(taskAttachment: TaskAttachment) {
        // Index 0 puts the newest attachment first in the grid.
        attachments.add(0, taskAttachment)

        val attachmentPath = getAttachmentUri(taskAttachment)
        images.add(attachmentPath)

        totalFileSize += taskAttachment.fileSize
        // isEmpty comes from BaseAdapter and depends on getCount. Right after an add it is false,
        // so the grid is shown and the empty view hidden.
        view.showEmptyMediaView(isEmpty)
        view.showMediaGrid(!isEmpty)
    }

    companion object {
        /**
         * The {0} slot is passed through NetworkUtil.formatUrl together with the attachment's
         * webPath.
         */
        private var API_ATTACHMENT = "/api/attachment/{0}"
        private var API_ATTACHMENT_THUMBNAIL = "/api/attachment/{0}?thumbnail=true"
    }

}
