/*
 * Shows a growing list of task remarks in a RecyclerView, with one task_remark_item row per remark
 * showing author, message, timestamp and an optional attachment. Remarks are appended through
 * addRemark or addRemarksList, and each call triggers a full refresh. Binding picks one of three
 * attachment cases: none, archive, or other. In the last case the image comes from a local file
 * when one is recorded, and otherwise Glide fetches it from the server base URL held in session
 * preferences.
 */
package com.cynovio.holmes.presentation.taskdetail

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.ui.widget.ImageWithBottomOverlayView
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.model.repo.Remark
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.util.FileUtil
import com.cynovio.holmes.util.NetworkUtil
import com.cynovio.holmes.util.TaskAttachmentUtil

import java.text.DateFormat

internal class RemarksAdapter(private val context: Context) : RecyclerView.Adapter<RemarksAdapter.RemarksGroupViewHolder>() {
    /**
     * Backing list in display order; the code here only appends to it, and adapter positions index
     * straight into it.
     */
    private val remarks: MutableList<Remark>
    private val sessionPreferences: SessionValuesDataSource

    init {
        remarks = ArrayList()
        sessionPreferences = SessionLocalDataSource.getInstance(context)
    }


    /**
     * Builds the URL from the session base URL, API_ATTACHMENT and the id, then loads it at 500 by
     * 250, center cropped, in ARGB_8888 with hardware bitmaps disallowed. A null view skips
     * loading, but the log line still runs. A missing base URL or id throws at the !! assertions.
     */
    private fun downloadImage(imageView: ImageView?, attachmentId: String?) {
        if (null != imageView) {
            Glide.with(context)
                    .load(NetworkUtil.formatUrl(sessionPreferences.baseUrl!!, API_ATTACHMENT, attachmentId!!))
                    .override(500, 250)
                    .centerCrop()
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .disallowHardwareConfig()
                    .into(imageView)
        }
        Logger.i(TAG, "Downloading remark attachment with id = $attachmentId")
    }

    /**
     * The location icon and its container share one visibility: both are shown when the attachment
     * reports a location, and both are gone otherwise.
     */
    private fun loadLocationStatus(attachment: TaskAttachment, holder: RemarksGroupViewHolder) {
        val visibility = if (TaskAttachmentUtil.isAttachmentLocationAvailable(attachment)) View.VISIBLE else View.GONE
        holder.locationStatus.visibility = visibility
        holder.statusContainer.visibility = visibility
    }


    fun addRemark(remark: Remark) {
        remarks.add(remark)
        // Rebinds every row, not just the new one.
        notifyDataSetChanged()
    }

    fun addRemarksList(remarks: Collection<Remark>) {
        this.remarks.addAll(remarks)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return remarks.size
    }

    override fun onBindViewHolder(holder: RemarksGroupViewHolder, position: Int) {
        // Formats timestamps in the default locale's short date and time style.
        val dateFormatter = DateFormat.getInstance()
        val remark = remarks[position]
        val taskAttachment = remark.attachment
        holder.message.text = remark.message
        // A null, empty or whitespace-only message hides the message view.
        holder.message.visibility = if (remark.message != null && !remark.message!!.isBlank()) View.VISIBLE else View.GONE
        holder.author.text = remark.author
        holder.timeStamp.text = dateFormatter.format(remark.timestamp)
        // Holders are recycled, so each branch sets every image and status view explicitly.
        // Clearing the bitmaps here stops a previous remark's picture from showing.
        if (null == taskAttachment) {
            holder.archiveImageView.setImageBitmap(null)
            if (null != holder.remarkImageView) {
                holder.remarkImageView!!.setImageBitmap(null)
            }
            holder.archiveImageView.visibility = View.GONE
            if (null != holder.remarkImageView) {
                holder.remarkImageView!!.visibility = View.GONE
            }
            holder.statusContainer.visibility = View.GONE
            holder.locationStatus.visibility = View.GONE
        } else if (taskAttachment.isArchive) {
            holder.archiveImageView.visibility = View.VISIBLE
            if (null != holder.remarkImageView) {
                holder.remarkImageView!!.setImageBitmap(null)
                holder.remarkImageView!!.visibility = View.GONE
            }
            holder.statusContainer.visibility = View.GONE
            holder.locationStatus.visibility = View.GONE
        } else {
            holder.archiveImageView.visibility = View.GONE
            // Location status is only loaded for image attachments; otherwise it is hidden.
            if (taskAttachment.isImage) {
                loadLocationStatus(taskAttachment, holder)
            } else {
                holder.statusContainer.visibility = View.GONE
                holder.locationStatus.visibility = View.GONE
            }
            // Local attachments with a file name are decoded from disk during the bind call. All
            // others, including local ones without a file name, are downloaded by attachment id.
            if (taskAttachment.isLocalAttachment && taskAttachment.mobileFileName != null) {
                val bitmap = FileUtil.getBitmap(taskAttachment.mobileFileName!!)
                if (null != holder.remarkImageView) {
                    holder.remarkImageView!!.setImageBitmap(bitmap)
                }
            } else {
                downloadImage(holder.remarkImageView, taskAttachment.id)
            }
            if (null != holder.remarkImageView) {
                holder.remarkImageView!!.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RemarksGroupViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.task_remark_item, parent, false)
        return RemarksGroupViewHolder(itemView)
    }

    companion object {
        val TAG = RemarksAdapter::class.java.name

        /**
         * Path handed with the attachment id to NetworkUtil.formatUrl.
         */
        private var API_ATTACHMENT = "/api/attachment/{0}"
    }

    /**
     * Looks up the row's views once. remarkImageView is the inner image of the overlay view and is
     * nullable, so every use checks it first.
     */
    internal inner class RemarksGroupViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var author: TextView = view.findViewById(R.id.author)

        var message: TextView = view.findViewById(R.id.message)

        var timeStamp: TextView = view.findViewById(R.id.timeStamp)

        var locationStatus: ImageView
        var remarkImageView: ImageView?
        var archiveImageView: ImageView
        var statusContainer: ViewGroup

        init {
            val imageViewParent = view.findViewById<ImageWithBottomOverlayView>(R.id.remarksItem_image_with_bottom_overlay_view)
            remarkImageView = imageViewParent.imageView
            archiveImageView = view.findViewById(R.id.field_archive_value)
            locationStatus = view.findViewById(R.id.location_status)
            statusContainer = view.findViewById(R.id.status_container)
        }
    }
}
