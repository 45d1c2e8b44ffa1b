/*
 * Declares the geofence state MoEGeofenceHelper reads and writes: fence identifiers, last sync
 * time and sync flag, plus core checks it consults.
 */
package com.moengage.geofence.internal.repository.local

import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.geofence.internal.model.GeofenceIdentifiers

/**
 * The geofence module's stored state, and the core state it reads.
 */
internal interface LocalRepository {

    fun storeLastSyncTime(lastSyncTime: Long)

    fun getLastSyncTime(): Long

    fun storeFenceIdentifiers(identifiers: List<GeofenceIdentifiers>)

    fun getFenceIdentifiers(): List<GeofenceIdentifiers>

    fun getPushId(): String

    fun isSdkEnabled(): Boolean

    fun baseRequest(): BaseRequest

    fun storeIsGeofenceSyncEnabled(isGeofenceSyncEnabled: Boolean)

    fun isGeofenceSyncEnabled(): Boolean

    /**
     * Start checks this first and stores nothing when it is false.
     */
    fun isStorageAndAPICallEnabled(): Boolean
}
