/*
 * Stand-in for the push amp module, which lies outside this project: it logs each call; no push amp data exists here.
 */
package com.moengage.core.internal.push.pushamp

import android.content.Context
import com.moengage.core.internal.model.SdkInstance

object PushAmpManager {

    fun clearData(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "PushAmpManager clearData() : stand-in, no push amp data here" }
    }
}
