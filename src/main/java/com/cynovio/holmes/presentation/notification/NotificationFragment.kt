/*
 * Shows notifications in a RecyclerView split into date-based sections. updateView clears all
 * sections, shows or hides the empty-list view, groups the notifications by creation day, and adds
 * one NotificationListAdapter section per group. updateStaleUI only redraws the sections already
 * present. presenter must be set before onCreateView, which calls start on it, and before any
 * sections are built, because each section receives presenter with a non-null assertion.
 */
package com.cynovio.holmes.presentation.notification

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.util.collection.GroupByDateUtility
import com.cynovio.holmes.commons.util.collection.Transformer
import com.cynovio.holmes.model.repo.Notification
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.DividerItemDecoration
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import org.apache.commons.lang3.time.DateUtils
import java.util.Date

class NotificationFragment : Fragment(), NotificationContract.View {

    override var presenter: NotificationContract.Presenter? = null

    private var recyclerView: RecyclerView? = null

    private var sectionAdapter: SectionedRecyclerViewAdapter? = null

    private var notificationListEmptyView: View? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_notification, container, false)
        // The non-null assertion makes a layout without this id fail at once with an exception.
        this.recyclerView = view?.findViewById<RecyclerView>(R.id.grp_notificationlist)!!

        sectionAdapter = SectionedRecyclerViewAdapter()

        recyclerView?.setLayoutManager(LinearLayoutManager(context))

        recyclerView?.setLayoutManager(LinearLayoutManager(context))

        recyclerView?.setItemAnimator(DefaultItemAnimator())
        // This is the support library's DividerItemDecoration, not the one in the nav package; 1
        // is its vertical orientation.
        recyclerView?.addItemDecoration(
            DividerItemDecoration(
                context, 1
            )
        )
        recyclerView?.setAdapter(sectionAdapter)

        notificationListEmptyView = view.findViewById(R.id.grp_notificationlist_emptylist)

        // If presenter is still null at this point, nothing starts loading.
        presenter?.start()
        return view
    }

    private fun createNotificationSections(temp: Map<String, List<Notification>>) {
        for ((key, value) in temp) {
            // Underscores become spaces in the header label. That label is both the section tag
            // and the section's own title.
            val newKey: String = key.replace("_", " ")
            sectionAdapter?.addSection(newKey,
                NotificationListAdapter(
                    newKey,
                    value.toMutableList(),
                    requireContext(),
                    presenter!!
                )
            )
        }
    }

    private fun groupNotifications(notifications: List<Notification>) {
        // Every date range gets a localized group name before grouping, so the map keys are those
        // names.
        val map = GroupByDateUtility<Notification>()
        val groupedNotifications = mutableMapOf<String, List<Notification>>()
        groupedNotifications.putAll(
            map.setEarlierThisMonthGroupName(getString(R.string.task_group_earlier_this_month))
                .setTodayGroupName(getString(R.string.task_group_today))
                .setNextWeekGroupName(getString(R.string.task_group_next_week))
                .setEarlierThisWeekGroupName(getString(R.string.task_group_earlier_this_week))
                .setLastWeekGroupName(getString(R.string.task_group_last_week))
                .setLaterThisMonthGroupName(getString(R.string.task_group_later_this_month))
                .setLaterThisWeekGroupName(getString(R.string.task_group_later_this_week))
                .groupByDate(notifications,
                    object : Transformer<Date, Notification> {
                        override fun transform(objectToTransform: Notification): Date? {
                            // Field 5 is Calendar.DATE, so the time of day is dropped. For
                            // example, 14:32 on a given day becomes midnight of that day. A null
                            // dateCreated yields null.
                            return objectToTransform.dateCreated?.let { DateUtils.truncate(it, 5) }
                        }
                    })
        )
        createNotificationSections(groupedNotifications)
    }

    override fun updateStaleUI() {
        // Rebinds the existing sections without regrouping or reloading.
        sectionAdapter?.notifyDataSetChanged()
    }

    override fun updateView(notifications: List<Notification>) {
        // Every call rebuilds the list from scratch. Setting the same adapter again makes the
        // RecyclerView drop its current views and bind anew from the emptied adapter.
        sectionAdapter?.removeAllSections()
        recyclerView?.setAdapter(sectionAdapter)
        // The empty view is toggled before grouping, so an empty list shows it while the list
        // itself has no notifications.
        if (notifications.isEmpty()) {
            notificationListEmptyView?.setVisibility(View.VISIBLE)
        } else {
            notificationListEmptyView?.setVisibility(View.GONE)
        }
        groupNotifications(notifications)
    }

}
