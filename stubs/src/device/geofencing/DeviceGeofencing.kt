/*
 * Stand-in for the device's geofencing service, which Play services gives on a device and which is not served
 * here. It keeps the fences that it is told to watch and drops those that it is told to stop; nothing is
 * located for real.
 */
package device.geofencing

import java.util.concurrent.ConcurrentHashMap

/**
 * A circle of [radius] metres around [latitude], [longitude], known by [requestId].
 */
data class Fence(val requestId: String, val latitude: Double, val longitude: Double, val radius: Double)

object DeviceGeofencing {

    /**
     * The fences watched now, by request id.
     */
    val watched = ConcurrentHashMap<String, Fence>()

    fun addFences(fences: List<Fence>) {
        fences.forEach { watched[it.requestId] = it }
    }

    fun removeFences(requestIds: List<String>) {
        requestIds.forEach { watched.remove(it) }
    }
}
