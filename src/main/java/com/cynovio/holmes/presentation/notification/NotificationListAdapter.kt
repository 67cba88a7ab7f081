/*
 * Shows one titled, collapsible group of notifications as a section of a sectioned RecyclerView,
 * built on StatelessSection with a header layout and an item layout. Binding a header sets its
 * title and a click listener that flips the expanded flag, swaps the chevron and asks the
 * presenter to refresh the stale UI; the list then re-reads getContentItemsTotal, which reports
 * zero items while collapsed. Binding an item fills the title, message, date (formatted per
 * group), status badge and avatar icon, and sends clicks to the presenter. Item holders look up
 * their views once and wire the settings link to the presenter.
 */
package com.cynovio.holmes.presentation.notification

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.util.ActivityUtils
import com.cynovio.holmes.commons.ui.widget.CormantTextView
import com.cynovio.holmes.model.NotificationType
import com.cynovio.holmes.model.repo.Notification
import com.cynovio.holmes.util.ColorUtil
import com.cynovio.holmes.util.DateTimeUtil

import eu.davidea.flipview.FlipView

import java.util.Date

import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

/**
 * One instance backs one group; title decides both the header text and the date format used for
 * every item in the group.
 */
public class NotificationListAdapter(private val title: String,
                                     val notificationList: MutableList<Notification>,
                                     private val context: Context,
                                     presenter: NotificationContract.Presenter) : StatelessSection(R.layout.layout_tasklist_grouping_header, R.layout.list_item_notification) {

    /**
     * Read by the header listener, the item touch listeners and the settings link listener each
     * time they fire.
     */
    var presenter : NotificationContract.Presenter = presenter

    /**
     * Starts expanded; for a list of 5 notifications getContentItemsTotal returns 5, and after one
     * header click it returns 0.
     */
    private var expanded: Boolean = true

    // The date format depends on which group (today, this week, ...) this section shows
    private fun getDisplayDateCreated(date: Date?) : String {
        // A notification without a creation date shows an empty date field.
        if (date == null) {
            return ""
        }
        when {
            // The title is compared with localized string resources, so a Today section shows only
            // the 24h UTC time, the four week groups show the day of month, and any other title
            // falls back to month and day.
            title == context.getString(R.string.task_group_today) -> return DateTimeUtil.TIME_FORMAT_UTC_24H.format(date)
            title == context.getString(R.string.task_group_earlier_this_week) || title == context.getString(R.string.task_group_last_week) ||
                    title == context.getString(R.string.task_group_later_this_week) || title == context.getString(R.string.task_group_next_week) -> return DateTimeUtil.DAY_OF_MONTH_FORMAT.format(date)
            else -> return DateTimeUtil.MONTH_AND_DAY_FORMAT.format(date)
        }
    }

    private fun prepareViewStandardFields(vh: ViewHolder, notification: Notification) {
        vh.title?.text = notification.title
        vh.message?.text = notification.message
        vh.sortDate?.text = getDisplayDateCreated(notification.dateCreated)
        // Both branches set visibility because item views are recycled; without the GONE branch a
        // holder could keep the previous notification's badge.
        if (!notification.status.isNullOrBlank()) {
            vh.status?.text = notification.status
            vh.status?.setTextColor(Color.parseColor("#03ee5a"))

            // The badge background is tinted with the same color passed through
            // ColorUtil.applyColorTransparency.
            val shapeDrawable = vh.status?.background as GradientDrawable
            shapeDrawable.setColor(ColorUtil.applyColorTransparency(Color.parseColor("#03ee5a")))
            vh.status?.visibility = View.VISIBLE
        } else {
            vh.status?.visibility = View.GONE
        }

        // The avatar is an icon glyph from string resources: DownloadError gets the warning
        // triangle, every other type gets the note icon.
        if (notification.type == NotificationType.DownloadError) {
            vh.avatarTextView?.text = context.getString(R.string.icon_exclamation_triangle)
        } else {
            vh.avatarTextView?.text = context.getString(R.string.icon_note)
        }
        vh.avatarTextView?.setTextColor(ActivityUtils.getColor(context, R.color.list_text_avatar))
        // Only the FlipView child at index 0 is recolored.
        vh.flipViewAvatar?.setChildBackgroundColor(0, Color.parseColor("#fdd835"))
    }

    override fun getContentItemsTotal(): Int {
        return if (expanded) notificationList.size else 0
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder {
        return ViewHolder(view, context)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        val headerHolder = holder as HeaderViewHolder?
        headerHolder!!.tvTitle.text = title
        // Toggling only changes state; presenter.updateStaleUI hands off to the fragment so the
        // list picks up the new item count.
        headerHolder.rootView.setOnClickListener {
            expanded = !expanded
            headerHolder.imgArrow.setImageResource(
                    if (expanded) R.drawable.ic_chevron_up_grey600_36dp
                    else R.drawable.ic_chevron_down_grey600_36dp
            )
            presenter.updateStaleUI()
        }
    }

    /**
     * position is the index within this section's items, so it maps straight into
     * notificationList.
     */
    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val vh = holder as ViewHolder
        val notification = notificationList[position]

        // Set on every bind so the listener captures the notification now shown, not the one the
        // recycled holder showed before.
        vh.touchArea?.setOnClickListener {
            presenter.addOnClickAction(notification)
        }
        prepareViewStandardFields(vh, notification)
    }

    inner class HeaderViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val tvTitle: TextView = rootView.findViewById(R.id.tvTitle)
        val imgArrow: ImageView = rootView.findViewById(R.id.imgArrow)
    }

    /**
     * Every view reference is nullable and used through safe calls, so a view absent from the
     * layout is skipped rather than bound.
     */
    inner class ViewHolder(view: View?, context: Context) : RecyclerView.ViewHolder(view!!) {
        internal var avatarTextView: CormantTextView? = view?.findViewById<CormantTextView>(R.id.txt_flipview_notif_icon)
        internal var flipViewAvatar: FlipView? = view?.findViewById<FlipView>(R.id.flip_view_notif_avatar)
        internal var title: TextView? = view?.findViewById<TextView>(R.id.txt_notificationlist_title)
        internal var message: TextView? = view?.findViewById<TextView>(R.id.txt_notificationlist_message)
        internal var txtGoToSettings: TextView? = view?.findViewById<TextView>(R.id.txt_notificationlist_go_to_settings_link)
        internal var status: TextView? = view?.findViewById<TextView>(R.id.task_task_status_badge)
        internal var touchArea: LinearLayout? = view?.findViewById<LinearLayout>(R.id.layout_notificationlist_item_touch_area)

        /**
         * Work here does not depend on the item, so it runs once per holder instead of on every
         * bind.
         */
        init {
            touchArea?.setBackgroundColor(ActivityUtils.getColor(context, R.color.list_background_normal))
            txtGoToSettings?.setOnClickListener {
                presenter.showSettingsScreen()
            }
        }

        /**
         * Declared after the init block, so this field is still unset while init runs; init must
         * not use it.
         */
        internal var sortDate: TextView? = view?.findViewById<TextView>(R.id.txt_notificationlist_date_created)
    }

}
