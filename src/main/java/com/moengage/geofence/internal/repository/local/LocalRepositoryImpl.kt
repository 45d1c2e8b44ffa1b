package com.moengage.geofence.internal.repository.local

import android.content.Context
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.DataAccessor
import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.core.internal.utils.getBaseRequest
import com.moengage.geofence.internal.model.GeofenceIdentifiers
import org.json.JSONObject

internal class LocalRepositoryImpl(
    private val context: Context,
    private val dataAccessor: DataAccessor,
    private val sdkInstance: SdkInstance
) : LocalRepository {

    /**
     * Stored in preferences, so the value survives app restarts.
     */
    override fun storeLastSyncTime(lastSyncTime: Long) {
        dataAccessor.preference.putLong("last_geo_sync_time", lastSyncTime)
    }

    override fun getLastSyncTime(): Long {
        // Returns 0 when no sync has been stored yet.
        return dataAccessor.preference.getLong("last_geo_sync_time", 0L)
    }

    /**
     * Saves a JSON object keyed by geoId, for example {"g1":"c1"}. If two identifiers share a
     * geoId, the later campaignId overwrites the earlier one. An empty list is saved as "{}".
     */
    override fun storeFenceIdentifiers(identifiers: List<GeofenceIdentifiers>) {
        val jsonObject = JSONObject()
        for (identifier in identifiers) {
            jsonObject.put(identifier.geoId, identifier.campaignId)
        }
        dataAccessor.keyValueStore.put("geo_list", jsonObject.toString())
    }

    override fun getFenceIdentifiers(): List<GeofenceIdentifiers> {
        // With no stored list, this returns an empty list rather than failing.
        val entity = dataAccessor.keyValueStore.get("geo_list") ?: return emptyList()
        val identifiers = JSONObject(entity.value)
        val fenceIdentifiers = mutableListOf<GeofenceIdentifiers>()

        // Rebuilds one identifier per stored key, pairing the geoId with its campaignId.
        identifiers.keys().forEach {
            val campaignId = identifiers.getString(it)
            fenceIdentifiers.add(GeofenceIdentifiers(it, campaignId))
        }
        return fenceIdentifiers
    }

    override fun getPushId(): String {
        // The push id reported here is the FCM token.
        return CoreInternalHelper.getPushTokens(context, sdkInstance).fcmToken
    }

    override fun isSdkEnabled(): Boolean {
        return CoreInternalHelper.getSdkStatus(context, sdkInstance).isEnabled
    }

    override fun baseRequest(): BaseRequest {
        return getBaseRequest(context, sdkInstance)
    }

    /**
     * Kept in preferences alongside the last sync time.
     */
    override fun storeIsGeofenceSyncEnabled(isGeofenceSyncEnabled: Boolean) {
        dataAccessor.preference.putBoolean(
            "is_geo_sync_enabled",
            isGeofenceSyncEnabled
        )
    }

    override fun isGeofenceSyncEnabled(): Boolean {
        // Defaults to false until a value has been stored.
        return dataAccessor.preference.getBoolean("is_geo_sync_enabled", false)
    }

    override fun isStorageAndAPICallEnabled(): Boolean {
        return CoreInternalHelper.isStorageAndAPICallEnabled(context, sdkInstance)
    }
}
