/*
 * Stand-in for the in-app module, which lies outside this project: it logs each call; no in-app data exists here.
 */
package com.moengage.core.internal.inapp

import android.content.Context
import com.moengage.core.internal.model.SdkInstance

object InAppManager {

    fun syncData(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "InAppManager syncData() : stand-in, no in-app data here" }
    }

    fun clearData(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "InAppManager clearData() : stand-in, no in-app data here" }
    }
}
