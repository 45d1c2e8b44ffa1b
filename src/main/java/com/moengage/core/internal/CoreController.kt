package com.moengage.core.internal

import android.content.Context
import com.moengage.core.internal.cards.CardManager
import com.moengage.core.internal.data.reports.ReportsManager
import com.moengage.core.internal.inapp.InAppManager
import com.moengage.core.internal.model.SdkInstance

/**
 * Core actions that reach the other modules.
 */
class CoreController(private val sdkInstance: SdkInstance) {

    val deviceAddHandler = DeviceAddHandler(sdkInstance)

    /**
     * The modules sync the data they hold for the user that has just registered.
     */
    fun onUserRegistrationSuccessful(context: Context) {
        CardManager.syncData(context, sdkInstance)
        ReportsManager.batchAndSyncData(context, sdkInstance)
        InAppManager.syncData(context, sdkInstance)
    }
}

class DeviceAddHandler(private val sdkInstance: SdkInstance) {

    fun updateDeviceRegistrationState(context: Context, isRegistered: Boolean) {
        CoreInstanceProvider.getDataAccessorForInstance(context, sdkInstance).preference
            .putBoolean("is_device_registered", isRegistered)
    }
}
