/*
 * Shows service groups as rows, each with a flippable avatar colored from the group's
 * backgroundColor or from a color seeded by its name. Flipping an avatar makes that group the
 * filter on the task-list presenter and the search activity. Flipping it back clears the filter
 * only if that group is the current selection. The selected name is kept in
 * currentlySelectedServiceGroup. Once either unselect method sets its flag, every later bind flips
 * back any avatar whose group is not the selection.
 */
package com.cynovio.holmes.presentation.search

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.util.ActivityUtils
import com.cynovio.holmes.model.repo.ServiceGroup
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.tasklist.TaskListContract
import com.cynovio.holmes.util.ColorUtil

import eu.davidea.flipview.FlipView

class SearchServiceGroupListAdapter(private val taskListPresenter: TaskListContract.Presenter,
                                    private val searchActivity: SearchActivity) : RecyclerView.Adapter<SearchServiceGroupListAdapter.ViewHolder>() {

    var serviceGroupList: List<ServiceGroup> = emptyList()
    /**
     * Name of the group whose avatar was last flipped on; an empty string means no group is
     * selected.
     */
    var currentlySelectedServiceGroup = ""
    var unselectAllServiceGroup: Boolean = false
    var unselectUnselectedServiceGroup: Boolean = false
    override fun getItemCount() = serviceGroupList.size
    /**
     * Clears the selection before rebinding all rows, so every avatar that is still flipped gets
     * flipped back during binding.
     */
    fun unSelectAllServiceGroup() {
        unselectAllServiceGroup = true
        currentlySelectedServiceGroup = ""
        notifyDataSetChanged()
    }

    /**
     * Keeps the current selection and rebinds all rows, so only avatars of other groups are
     * flipped back.
     */
    fun unSelectOtherServiceGroup() {
        unselectUnselectedServiceGroup = true
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val serviceGroup = serviceGroupList[position]
        // A null or blank color falls back to a color seeded by the name, so a given name keeps
        // the same color. Otherwise Color.parseColor throws IllegalArgumentException on a string
        // it cannot parse.
        val color: Int = if (serviceGroup.backgroundColor.isNullOrBlank()) {
            ColorUtil.getColorBySeed(serviceGroup.name)
        } else {
            Color.parseColor(serviceGroup.backgroundColor)
        }
        holder.serviceGroupName.setTextColor(Color.GRAY)
        holder.serviceGroupName.text = serviceGroup.name
        holder.avatarTextView.text = serviceGroup.taskNumberPrefix?.toUpperCase()
        holder.avatarTextView.setTextColor(ActivityUtils.getColor(LocationAwareApplication.context, R.color.list_text_avatar))
        holder.flipViewAvatar.setChildBackgroundColor(0, color)
        // Holders are not recycled, so a flipped avatar's state stays with its own group's row and
        // does not appear on another group.
        holder.setIsRecyclable(false)

        holder.flipViewAvatar.setOnFlippingListener(object : FlipView.OnFlippingListener {
            override fun onFlipped(flipView: FlipView, flipped: Boolean) {
                if (flipped) {
                    taskListPresenter.onCheckedServiceGroupFilter(serviceGroup)
                    searchActivity.assignServiceGroup(serviceGroup.name)
                    // The non-null assertion throws if the group has no name.
                    currentlySelectedServiceGroup = serviceGroup.name!!
                } else {
                    // Unflipping an avatar that is not the selected one, for example during a
                    // rebind, leaves the filter and selection untouched.
                    if (currentlySelectedServiceGroup == serviceGroup.name) {
                        taskListPresenter.onUncheckedServiceGroupFilter()
                        searchActivity.unassignServiceGroup()
                        currentlySelectedServiceGroup = ""
                    }
                }
            }
        })

        // Flip back avatars that are not the current selection
        if (unselectAllServiceGroup === true && currentlySelectedServiceGroup != serviceGroup.name) {
            if (holder.flipViewAvatar.isFlipped) {
                holder.flipViewAvatar.flip(false, 0)
            }
        }

        // This check is the same as the one above, but it is driven by the flag that
        // unSelectOtherServiceGroup sets.
        if (unselectUnselectedServiceGroup === true && currentlySelectedServiceGroup != serviceGroup.name) {
            if (holder.flipViewAvatar.isFlipped) {
                holder.flipViewAvatar.flip(false, 0)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so its layout params apply.
        val v = LayoutInflater.from(LocationAwareApplication.context)
                .inflate(R.layout.list_item_servicegroup_search, parent, false)
        return ViewHolder(v)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var serviceGroupName = this.itemView.findViewById(R.id.txt_service_group_name) as TextView
        internal var avatarTextView = this.itemView.findViewById(R.id.txt_tasklist_item_avatar) as TextView
        internal var flipViewAvatar = this.itemView.findViewById(R.id.flip_view_avatar) as FlipView
    }
}
