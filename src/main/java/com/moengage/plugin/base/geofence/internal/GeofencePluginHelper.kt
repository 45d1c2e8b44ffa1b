/*
 * Bridges plugin calls into the geofence module. Each start or stop request arrives as a JSON
 * payload and is parsed into instance metadata. The app id from that metadata selects which SDK
 * instance starts or stops monitoring. The String overloads reject blank payloads and parse the
 * rest into a JSONObject before delegating to the JSONObject overloads. All four public methods
 * catch any Throwable and log it at level 1, so failures never reach the caller.
 */
package com.moengage.plugin.base.geofence.internal

import android.content.Context
import com.moengage.geofence.MoEGeofenceHelper
import com.moengage.plugin.base.internal.instanceMetaFromJson
import org.json.JSONObject

class GeofencePluginHelper {

    private val tag = "${MODULE_TAG}GeofencePluginHelper"

    /**
     * To start Geofence monitoring
     */
    fun startGeofenceMonitoring(context: Context, instancePayload: String) {
        try {
            logger.log {
                "$tag startGeofenceMonitoring() : Payload: $instancePayload"
            }
            // A blank payload is logged and ignored rather than passed to JSONObject, whose
            // constructor throws on empty input.
            if (instancePayload.isBlank()) {
                logger.log(1) {
                    "$tag startGeofenceMonitoring() : Payload Empty"
                }
                return
            }
            startGeofenceMonitoring(context, JSONObject(instancePayload))
        } catch (e: Throwable) {
            logger.log(1, e) {
                "$tag startGeofenceMonitoring() "
            }
        }
    }

    fun startGeofenceMonitoring(context: Context, instanceJson: JSONObject) {
        try {
            logger.log {
                "$tag startGeofenceMonitoring() : $instanceJson"
            }

            // Any exception raised while reading the instance metadata or inside the delegate is
            // caught below and logged.
            val instanceMeta = instanceMetaFromJson(instanceJson)
            MoEGeofenceHelper.instance.startGeofenceMonitoring(context, instanceMeta.appId)
        } catch (e: Throwable) {
            logger.log(1, e) {
                "$tag startGeofenceMonitoring() "
            }
        }
    }

    fun stopGeofenceMonitoring(context: Context, instancePayload: String) {
        try {
            logger.log {
                "$tag stopGeofenceMonitoring() : Payload: $instancePayload"
            }
            if (instancePayload.isBlank()) {
                logger.log(1) {
                    "$tag stopGeofenceMonitoring() : Payload Empty"
                }
                return
            }
            stopGeofenceMonitoring(context, JSONObject(instancePayload))
        } catch (e: Throwable) {
            logger.log(1, e) {
                "$tag stopGeofenceMonitoring() "
            }
        }
    }

    fun stopGeofenceMonitoring(context: Context, instanceJson: JSONObject) {
        try {
            logger.log {
                "$tag stopGeofenceMonitoring() : $instanceJson"
            }

            val instanceMeta = instanceMetaFromJson(instanceJson)
            // Stop resolves the app id the same way start does, so a given payload targets the
            // same instance in both calls.
            MoEGeofenceHelper.instance.stopGeofenceMonitoring(context, instanceMeta.appId)
        } catch (e: Throwable) {
            logger.log(1, e) {
                "$tag stopGeofenceMonitoring() "
            }
        }
    }
}
