/*
 * Shows tasks as clustered map markers. Two asynchronous steps feed showMarkers. loadTasks fetches
 * all tasks and filters them into markedTasks, while onMapReady stores the map. Whichever step
 * finishes second draws the markers, because showMarkers returns early while the map or context is
 * missing. The fragment forwards its own lifecycle callbacks to the MapView. The filter button
 * passes the loaded tasks and the current statuses to MapActivity.
 */
package com.cynovio.holmes.presentation.map

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.service.ServiceTypeService
import com.cynovio.holmes.service.TaskStatusService
import com.cynovio.holmes.util.InjectionCore
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterManager

/**
 * The tasks with a dispatch address as markers, with the filter applied; the button opens the
 * filter screen.
 */
class MapFragment : Fragment(), OnMapReadyCallback {

    /**
     * A fresh filter is not applied, so until one is set every task with a position is marked.
     */
    private var taskMapFilter = TaskMapFilter()
    private var mapView: MapView? = null
    private var map: GoogleMap? = null

    /** The tasks loaded, and those that get a marker. */
    var tasks: List<Task> = emptyList()
        private set
    var markedTasks: List<Task> = emptyList()
        private set

    fun setTaskMapFilter(taskMapFilter: TaskMapFilter) {
        this.taskMapFilter = taskMapFilter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = FrameLayout(inflater.context)
        mapView = MapView(inflater.context).also {
            root.addView(it)
            // MapView needs onCreate with the saved state before it is used.
            it.onCreate(savedInstanceState)
            it.getMapAsync(this)
        }
        root.addView(Button(inflater.context).apply {
            setText(R.string.title_filer)
            setOnClickListener {
                // Statuses are read at click time and passed, with the loaded tasks, to the filter
                // screen.
                val statuses = TaskStatusService().findAll() ?: emptyList()
                (activity as MapActivity?)?.showFilterFragment(statuses, tasks)
            }
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        loadTasks()
        return root
    }

    private fun loadTasks() {
        // With no data source, nothing loads and the map stays empty.
        InjectionCore.provideTaskDataSource(requireContext())?.findAll(object : LoadDataCallback<List<Task>> {
            override fun onSuccess(model: List<Task>?) {
                // A null list counts as empty.
                tasks = model.orEmpty()
                markedTasks = tasks.filter { isMarked(it) }
                showMarkers()
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Unable to load the tasks for the map.", e)
            }
        })
    }

    /** A task is marked when its dispatch address has a position and it passes the filter. */
    private fun isMarked(task: Task): Boolean {
        val address = task.dispatchAddress ?: return false
        // Exactly 0,0 is treated as having no position.
        if (address.latitude == 0.0 && address.longitude == 0.0) return false
        // Without an applied filter, every task with a position is marked.
        if (!taskMapFilter.isApplyMapFilter) return true
        val filter = taskMapFilter
        // A null or empty selection matches anything. Otherwise the values must be exactly equal,
        // including case.
        fun matches(selected: String?, value: String?) = selected.isNullOrEmpty() || selected == value
        // Status matches when it is in the chosen list. Service type compares the name looked up
        // from serviceTypeId, so a task with no type passes only when no type is chosen.
        return (filter.tasksStatus.isNullOrEmpty() || filter.tasksStatus!!.contains(task.taskStatus)) &&
                matches(filter.serviceType, task.serviceTypeId?.let { ServiceTypeService().getServiceTypeById(it)?.name }) &&
                matches(filter.zipCode, address.zipCode) &&
                matches(filter.city, address.city) &&
                matches(filter.province, address.province)
    }

    private fun showMarkers() {
        val map = map ?: return
        val context = context ?: return
        // Clears earlier markers, because each call builds a new cluster manager.
        map.clear()
        val clusterManager = ClusterManager<TaskMarkerItem>(context, map)
        val renderer = TaskMarkerRenderer(context, map, clusterManager)
        clusterManager.renderer = renderer
        // The cluster manager reclusters whenever the camera stops moving.
        map.setOnCameraIdleListener(clusterManager)
        // The tapped marker's task options choose the info window. Returning false keeps the map's
        // default tap handling, which moves to the marker and opens its window.
        map.setOnMarkerClickListener { marker ->
            renderer.markerOptionsTaskMap[marker.id]?.let { map.setInfoWindowAdapter(MarkerWindowAdapter(layoutInflater, it)) }
            false
        }
        for (task in markedTasks) {
            // Non-null here because isMarked rejected tasks without an address.
            val address = task.dispatchAddress!!
            clusterManager.addItem(TaskMarkerItem(LatLng(address.latitude, address.longitude), BitmapDescriptorFactory.defaultMarker(), task))
        }
        // Added items appear only after cluster() runs.
        clusterManager.cluster()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        showMarkers()
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        mapView?.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        // The MapView is destroyed together with the fragment's view.
        mapView?.onDestroy()
        super.onDestroyView()
    }

    companion object {
        private val TAG = MapFragment::class.java.simpleName
    }
}
