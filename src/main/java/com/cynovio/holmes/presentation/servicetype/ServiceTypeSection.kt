/*
 * Shows one collapsible group of service types inside a sectioned RecyclerView, with a header row
 * carrying the title and an arrow icon. The section's item count depends on the expanded flag:
 * clicking the header flips the flag, swaps the arrow and refreshes the shared adapter, which then
 * binds either all of the list's rows or none. Tapping an item row hands its ServiceTypeViewModel
 * to the fragment's onSelectServiceType.
 */
package com.cynovio.holmes.presentation.servicetype

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.presentation.servicetype.model.ServiceTypeViewModel

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

class ServiceTypeSection(
        private val serviceTypeFragment: ServiceTypeFragment,
        private val sectionAdapter: SectionedRecyclerViewAdapter,
        private val title: String,
        private val list: List<ServiceTypeViewModel>
) : StatelessSection(R.layout.section_list_service_type_header, R.layout.section_list_service_type_item) {

    /**
     * Starts true so every item is visible on first display; only the header click listener
     * changes it.
     */
    private var expanded = true

    override fun getContentItemsTotal(): Int {
        // Hiding works by reporting zero items: with four service types the section reports 4 when
        // expanded and 0 when collapsed, so no item rows are bound.
        return if (expanded) list.size else 0
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return ItemViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        // The holder must be a HeaderViewHolder; a null holder fails at the !! on the next line.
        val headerHolder = holder as HeaderViewHolder?
        headerHolder!!.tvTitle.text = title
        // Clicking the header collapses or expands the section's items
        headerHolder.rootView.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        expanded = !expanded
                        // Up chevron while expanded, down chevron while collapsed.
                        headerHolder.imgArrow.setImageResource(
                                if (expanded) R.drawable.ic_chevron_up_grey600_36dp else R.drawable.ic_chevron_down_grey600_36dp
                        )
                        // Refreshes the whole adapter, not just this section, so the new count
                        // from getContentItemsTotal is read again.
                        sectionAdapter.notifyDataSetChanged()
                    }
                }
        )
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as ItemViewHolder
        // The position indexes this section's own list directly.
        val serviceType = list[position]
        itemHolder.tvItem.text = serviceType.name
        itemHolder.rootView.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // Uses the serviceType captured at bind time, so a recycled row passes
                        // whichever item it was last bound to.
                        serviceTypeFragment.onSelectServiceType(serviceType)
                    }
                }
        )
    }

    /**
     * Views are looked up once per holder and reused on each bind.
     */
    inner class HeaderViewHolder (val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val tvTitle: TextView = rootView.findViewById(R.id.tvTitle)
        val imgArrow: ImageView = rootView.findViewById(R.id.imgArrow)
    }

    inner class ItemViewHolder (val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val tvItem: TextView = rootView.findViewById(R.id.tvItem)
    }
}
