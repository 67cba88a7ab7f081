/*
 * Renders clustered task items as separately managed markers. The cluster library's own item
 * markers are hidden, and each rendered item gets a new marker added straight to the map, tracked
 * in markers and linked by marker id to its task. When clusters change, an item's marker stays
 * visible only if its cluster is small enough.
 */
package com.cynovio.holmes.presentation.map

import android.content.Context

import com.cynovio.holmes.model.repo.Task
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer

import java.util.ArrayList
import java.util.HashMap

class TaskMarkerRenderer(
    context: Context,
    private val map: GoogleMap,
    clusterManager: ClusterManager<TaskMarkerItem>
) :
    DefaultClusterRenderer<TaskMarkerItem>(context, map, clusterManager) {
    /**
     * Markers added for rendered items; an item's previous marker is removed when it is rendered again.
     */
    private val markers: MutableList<Marker> = ArrayList()
    /**
     * Maps a marker id to its task; entries exist only for items with a non-null task and are
     * dropped when that marker is replaced.
     */
    val markerOptionsTaskMap: MutableMap<String, Task> = HashMap()

    fun addNewMarkerToMap(task: Task?, item: TaskMarkerItem) {
        val markerOptions = MarkerOptions()
        markerOptions.position(item.position)
        markerOptions.icon(item.itemMarker)
        val marker: Marker = map.addMarker(markerOptions)
        if (task != null) {
            markerOptionsTaskMap[marker.id] = task
        }
        item.marker = marker
        markers.add(marker)
    }

    override fun onBeforeClusterItemRendered(item: TaskMarkerItem?, markerOptions: MarkerOptions?) {
        // Hiding the library's marker leaves only the one from addNewMarkerToMap on screen, and
        // removing the old marker first keeps one marker per item.
        markerOptions!!.visible(false)
        val oldMarker = item!!.marker
        if (oldMarker != null) {
            oldMarker.remove()
            markers.remove(oldMarker)
            markerOptionsTaskMap.remove(oldMarker.id)
        }
        addNewMarkerToMap(item.task, item)
    }

    override fun onClustersChanged(clusters: Set<Cluster<TaskMarkerItem>>) {
        super.onClustersChanged(clusters)
        if (!markers.isEmpty()) {
            // The limit is the smaller of the tracked marker count and MIN_CLUSTER_SIZE. With 3
            // markers the limit is 3, so a cluster of 4 hides its items; with 10 markers the limit
            // is 4, so that cluster shows them.
            val clusterMarkerLimit = if (markers.size < MIN_CLUSTER_SIZE) markers.size else MIN_CLUSTER_SIZE
            for (cluster: Cluster<TaskMarkerItem> in clusters) {
                for (clusterItem in cluster.getItems()) {
                    val m: Marker? = clusterItem.marker
                    if (markers.contains(m) && m != null) {
                        m.isVisible = cluster.getItems().size <= clusterMarkerLimit
                    }
                }
            }
        }
    }

    companion object {
        @JvmStatic
        private var MIN_CLUSTER_SIZE = 4
    }
}
