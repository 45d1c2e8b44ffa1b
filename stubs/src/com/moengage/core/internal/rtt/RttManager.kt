/*
 * Stand-in for the real-time triggers module, which lies outside this project: it logs each call; no real-time triggers data exists here.
 */
package com.moengage.core.internal.rtt

import android.content.Context
import com.moengage.core.internal.model.SdkInstance

object RttManager {

    fun clearData(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "RttManager clearData() : stand-in, no real-time triggers data here" }
    }
}
