/*
 * Pairs a device geofence id with its campaign.
 */
package com.moengage.geofence.internal.model

data class GeofenceIdentifiers(val geoId: String, val campaignId: String)
