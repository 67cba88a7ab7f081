/*
 * Backs a list view of task attachments, with the newest first. Each row shows the file name and a
 * readable size. A row whose mobileFileName is set counts as local and opens through the view,
 * while any other row starts a download. Two flags, task editability and photo sync, decide which
 * row buttons appear, and the list redraws whenever either one changes.
 */
package com.cynovio.holmes.presentation.attach

import android.net.Uri
import android.support.v4.app.FragmentActivity
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.widget.extensions.view.setDisplayed
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.util.FileUtil
import com.google.common.base.Predicate
import java.io.File

/**
 * Lists the task's document (non-media) attachments: a local one opens on tap, a server one is
 * downloaded.
 */
class DocumentListAdapter(
        val parentFragment: FragmentActivity,
        private val sessionPreferences: SessionValuesDataSource,
        internal val view: View,
        private val isDeleteAttachmentEnabled: Predicate<TaskAttachment>
) : BaseAdapter() {

    /**
     * A running sum of fileSize, increased by addAttachment.
     */
    internal var totalFileSize = 0L
    internal var attachments: MutableList<TaskAttachment> = ArrayList()
    private var isTaskEditable = true
    private var isPhotoSyncEnabled = false

    override fun getCount(): Int = attachments.size

    override fun getItem(position: Int): Any = attachments[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: android.view.View?, parent: ViewGroup): android.view.View {
        val attachment = attachments[position]
        // Reuses convertView when the list recycles a row. Listeners are set again on every call,
        // so a reused row acts on its current attachment.
        val row = convertView ?: parentFragment.layoutInflater.inflate(R.layout.document_list_item, parent, false)
        row.findViewById<TextView>(R.id.document_name).text = attachment.originalFileName
        row.findViewById<TextView>(R.id.document_size).text = FileUtil.getReadableFileSize(attachment.fileSize)
        // A non-empty mobileFileName means the file is already on the device.
        val isLocal = !attachment.mobileFileName.isNullOrEmpty()
        row.findViewById<android.view.View>(R.id.download_button).apply {
            // The download button shows only for files not on the device, and only while photo
            // sync is on.
            setDisplayed(!isLocal && isPhotoSyncEnabled)
            setOnClickListener { view.onDownloadDocumentClicked(attachment) }
        }
        row.findViewById<android.view.View>(R.id.imageViewDelete).apply {
            // Delete shows only when the task is editable and the caller's predicate accepts this
            // attachment.
            setDisplayed(isTaskEditable && isDeleteAttachmentEnabled.apply(attachment))
            setOnClickListener { view.removeDocumentAttachment(attachment) }
        }
        row.setOnClickListener {
            if (isLocal) view.viewAttachment(attachment.mobileFileName, attachment.mimeType)
            else view.onDownloadDocumentClicked(attachment)
        }
        return row
    }

    fun addAttachment(taskAttachment: TaskAttachment) {
        // Inserting at index 0 puts the newest attachment at the top of the list.
        attachments.add(0, taskAttachment)
        totalFileSize += taskAttachment.fileSize
        // Both calls use BaseAdapter's isEmpty, which is false after an add, so the list shows and
        // the empty view hides.
        view.showEmptyDocumentView(isEmpty)
        view.showDocumentList(!isEmpty)
    }

    /** totalFileSize is kept, as in MediaAdapter.clearMedia. */
    fun clearDocuments() {
        attachments.clear()
    }

    /** Drops local attachments whose file is gone from the device. */
    fun removeNonExistingFiles() {
        // A name stored as a URI is reduced to its path part. When the URI yields no path, the raw
        // string is checked as a file path. Attachments with no mobileFileName are kept.
        attachments.removeAll { attachment ->
            attachment.mobileFileName?.let { !File(Uri.parse(it).path ?: it).exists() } ?: false
        }
    }

    /**
     * Both setters redraw every row, because the flags only take effect inside getView.
     */
    fun setTaskEditable(isEditable: Boolean) {
        isTaskEditable = isEditable
        notifyDataSetChanged()
    }

    fun setPhotoSyncEnabled(isEnabled: Boolean) {
        isPhotoSyncEnabled = isEnabled
        notifyDataSetChanged()
    }

    /**
     * Callbacks from the rows to the hosting screen.
     */
    interface View {
        fun showEmptyDocumentView(isEmpty: Boolean)

        fun showDocumentList(show: Boolean)

        fun viewAttachment(attachmentName: String?, attachmentUrl: String?)

        fun removeDocumentAttachment(taskAttachment: TaskAttachment)

        fun onDownloadDocumentClicked(taskAttachment: TaskAttachment)
    }
}
