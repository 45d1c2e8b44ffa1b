/*
 * Stand-in for the data tracking module, which lies outside this project: it logs each call; no data tracking data exists here.
 */
package com.moengage.core.internal.data.reports

import android.content.Context
import com.moengage.core.internal.model.SdkInstance

object ReportsManager {

    fun batchAndSyncData(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "ReportsManager batchAndSyncData() : stand-in, no data tracking data here" }
    }
}
