/*
 * Stand-in for the push module, which lies outside this project: it logs each call; no push data exists here.
 */
package com.moengage.core.internal.push

import android.content.Context
import com.moengage.core.internal.model.SdkInstance

object PushManager {

    fun clearData(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "PushManager clearData() : stand-in, no push data here" }
    }
}
