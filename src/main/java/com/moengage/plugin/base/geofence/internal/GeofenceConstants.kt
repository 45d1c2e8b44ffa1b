/*
 * Holds the prefix shared by this plugin's log tags.
 */
package com.moengage.plugin.base.geofence.internal

const val MODULE_TAG = "MoEGeofencePlugin_1.1.0_"
