/*
 * Wraps a task as a clustering item at a fixed position, carrying its marker icon and the marker
 * last drawn for it; the title and snippet come from the task.
 */
package com.cynovio.holmes.presentation.map

import com.cynovio.holmes.model.repo.Task
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.clustering.ClusterItem

class TaskMarkerItem(private val latLng: LatLng, val itemMarker : BitmapDescriptor, var task: Task?) : ClusterItem {
    var marker : Marker? = null

    override fun getPosition(): LatLng = latLng

    override fun getTitle(): String? = task?.taskNumber

    override fun getSnippet(): String? = task?.displayText

    /**
     * Equality and hash depend only on task, so items with equal tasks match whatever their
     * position, and all items with a null task are equal.
     */
    override fun equals(other: Any?): Boolean {
        return if (this === other) true else when {
            other != null && other.javaClass == TaskMarkerItem::class.java -> {
                val item = other as TaskMarkerItem
                task == item.task
            }
            else -> false
        }
    }

    override fun hashCode(): Int {
        return task?.hashCode() ?: 0
    }
}
