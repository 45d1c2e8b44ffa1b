/*
 * Runs geofence start and stop as blocking jobs on the named app's SDK instance, so they execute
 * one at a time, in call order, on that instance's single background thread. Start checks that
 * storage and API calls are allowed, fetches the app's fences, hands them to DeviceGeofencing and
 * stores their identifiers and the sync time. Stop removes the stored fences from the device and
 * clears them. Each job reaches stored state through a new LocalRepositoryImpl over the instance's
 * cached DataAccessor, and any failure is logged, never thrown to the caller.
 */
package com.moengage.geofence

import android.content.Context
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.postJson
import com.moengage.geofence.internal.model.GeofenceIdentifiers
import com.moengage.geofence.internal.repository.local.LocalRepository
import com.moengage.geofence.internal.repository.local.LocalRepositoryImpl
import device.geofencing.DeviceGeofencing
import device.geofencing.Fence
import org.json.JSONObject
import java.io.IOException

/**
 * Starts and stops the device's monitoring of an app's geofences.
 */
class MoEGeofenceHelper private constructor() {

    private val tag = "Geofence_MoEGeofenceHelper"

    /**
     * Used only when no SDK instance exists for the app id, since there is then no instance
     * logger.
     */
    private val logger = Logger("MoEGeofence_", "")

    /**
     * Fetches the app's geofences from the server and hands them to the device to watch.
     */
    fun startGeofenceMonitoring(context: Context, appId: String) {
        submit(context, appId, "startGeofenceMonitoring()") { sdkInstance, repository ->
            if (!repository.isStorageAndAPICallEnabled()) {
                sdkInstance.logger.log { "$tag startGeofenceMonitoring() : storage and API calls are disabled" }
                return@submit
            }
            // The flag is stored before the request, so it stays true when the fetch or the
            // parsing below fails.
            repository.storeIsGeofenceSyncEnabled(true)
            val (responseCode, response) = postJson(
                "${sdkInstance.initConfig.baseUrl}/v1/geofences",
                JSONObject().put("appId", repository.baseRequest().appId).put("pushId", repository.getPushId())
            )
            // postJson does not throw on error codes, so a non-2xx answer is turned into an
            // exception here and logged by submit.
            if (responseCode !in 200..299) throw IOException("geofence fetch answered $responseCode")
            val fences = JSONObject(response).getJSONArray("fences")
            val identifiers = mutableListOf<GeofenceIdentifiers>()
            val deviceFences = mutableListOf<Fence>()
            // A missing key or a wrong type throws JSONException inside this loop, before
            // addFences, so the device gets none of the batch.
            for (index in 0 until fences.length()) {
                val fence = fences.getJSONObject(index)
                val geoId = fence.getString("geoId")
                identifiers.add(GeofenceIdentifiers(geoId, fence.getString("campaignId")))
                deviceFences.add(
                    Fence(geoId, fence.getDouble("latitude"), fence.getDouble("longitude"), fence.getDouble("radius"))
                )
            }
            // The fences are added before the identifiers are stored; if addFences throws, the
            // identifiers from the previous start remain.
            DeviceGeofencing.addFences(deviceFences)
            repository.storeFenceIdentifiers(identifiers)
            repository.storeLastSyncTime(System.currentTimeMillis())
        }
    }

    /**
     * Makes the device stop watching the stored geofences, and forgets them.
     */
    fun stopGeofenceMonitoring(context: Context, appId: String) {
        // Unlike start, stop does not check whether storage and API calls are enabled.
        submit(context, appId, "stopGeofenceMonitoring()") { _, repository ->
            repository.storeIsGeofenceSyncEnabled(false)
            // Removes only the geoIds stored by the last successful start; with none stored, it
            // passes an empty list.
            DeviceGeofencing.removeFences(repository.getFenceIdentifiers().map { it.geoId })
            repository.storeFenceIdentifiers(emptyList())
        }
    }

    /**
     * Runs [action] as a blocking job of the app's SDK instance; a failure is logged.
     */
    private fun submit(
        context: Context,
        appId: String,
        method: String,
        action: (SdkInstance, LocalRepository) -> Unit
    ) {
        val sdkInstance = SdkInstanceManager.getInstanceForAppId(appId)
        if (sdkInstance == null) {
            logger.log(2) { "$tag $method : no SDK instance for app id $appId" }
            return
        }
        sdkInstance.taskHandler.submit(
            Job(tag = "TAG_GEOFENCE_$method", isBlocking = true) {
                try {
                    val dataAccessor = CoreInstanceProvider.getDataAccessorForInstance(context, sdkInstance)
                    action(sdkInstance, LocalRepositoryImpl(context.applicationContext, dataAccessor, sdkInstance))
                } catch (t: Throwable) {
                    sdkInstance.logger.log(1, t) { "$tag $method : " }
                }
            }
        )
    }

    companion object {

        /**
         * The single shared helper; the constructor is private.
         */
        val instance = MoEGeofenceHelper()
    }
}
