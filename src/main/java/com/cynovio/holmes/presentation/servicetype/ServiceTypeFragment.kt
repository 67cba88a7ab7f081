/*
 * Lists service types in a SectionedRecyclerViewAdapter with one section per group, and shows a
 * Lottie loading overlay when the presenter asks for it. Home presses and chosen service types are
 * forwarded to the presenter. onCreateView builds the adapter and the animation before calling
 * presenter.start(), so later showLoadingScreen and updateView calls find them in place.
 */
package com.cynovio.holmes.presentation.servicetype

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.util.LottieLoadingAnimation
import com.cynovio.holmes.presentation.BaseFragment
import com.cynovio.holmes.presentation.DividerItemDecoration
import com.cynovio.holmes.presentation.servicetype.model.ServiceGroupViewModel
import com.cynovio.holmes.presentation.servicetype.model.ServiceTypeViewModel

import android.support.v4.content.ContextCompat

import java.util.UUID


import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

class ServiceTypeFragment : BaseFragment(), ServiceTypeContract.View {
    private lateinit var sectionAdapter: SectionedRecyclerViewAdapter
    private var taskDetailLoadingAnimation: LottieLoadingAnimation? = null
    override var presenter: ServiceTypeContract.Presenter? = null
    /**
     * Cached so the layout is inflated only once and then reused on later onCreateView calls.
     */
    private var rootView: View? = null
    override fun closeLoadingScreen() {
        taskDetailLoadingAnimation?.stopAnimation()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_list_service_type, container, false)
        }
        // A fresh adapter is made on every onCreateView, so sections added to an earlier view are
        // dropped.
        sectionAdapter = SectionedRecyclerViewAdapter()
        val recyclerView = rootView!!.findViewById(R.id.recyclerview) as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(context)
        val context = this.context
        // The divider is added only while the fragment has a context.
        val divider = if (context != null) {
            DividerItemDecoration(context, LinearLayoutManager.VERTICAL)
        } else {
            null
        }
        divider?.let { recyclerView.addItemDecoration(it) }
        recyclerView.adapter = sectionAdapter
        // These non-null assertions throw if the fragment is not attached to an activity.
        val ctx = this.activity!!
        val backgroundColor = ContextCompat.getColor(this.context!!, R.color.primary)
        val loadingMessages = resources.getStringArray(R.array.task_loading_messages_array).toList()
        val textColor = ContextCompat.getColor(this.context!!, R.color.body_text_1_inverse)
        taskDetailLoadingAnimation = LottieLoadingAnimation(
                context = ctx,
                animationFilename = "lego_loader.json",
                backgroundColor = backgroundColor,
                loadingMessage = loadingMessages,
                textColor = textColor
        )

        // The presenter is started last, because it may immediately call showLoadingScreen or
        // updateView, which need the animation and adapter built above.
        presenter?.start()
        return rootView
    }

    override fun onDestroyView() {
        taskDetailLoadingAnimation?.onDestroy()
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Returns true for every item, so all menu selections count as handled here.
        if (item!!.itemId == ID_UP_BUTTON) {
            presenter?.onHomeClicked()
        }
        return true
    }

    /**
     * Passes a chosen service type straight to the presenter.
     */
    fun onSelectServiceType(serviceType: ServiceTypeViewModel) {
        presenter?.onSelectServiceType(serviceType)
    }

    override fun showLoadingScreen() {
        taskDetailLoadingAnimation?.playAnimation()
    }

    /**
     * Sections are appended, so calling this twice lists the groups twice. Random UUID tags keep
     * groups with equal names from colliding; for example, two groups give two sections with
     * uppercased headers. A group with a null name throws.
     */
    override fun updateView(serviceGroups: List<ServiceGroupViewModel>) {
        serviceGroups.forEach { group ->
            sectionAdapter?.let {
                it.addSection(UUID.randomUUID().toString(),
                        ServiceTypeSection(this@ServiceTypeFragment, it,
                                group.name!!.toUpperCase(), group.serviceTypes))
            }
        }
        sectionAdapter?.notifyDataSetChanged()
    }

    companion object {
        /**
         * android.R.id.home is the id of the action bar's up button.
         */
        val ID_UP_BUTTON = android.R.id.home
        fun createFragment(): ServiceTypeFragment = ServiceTypeFragment()
    }
}
