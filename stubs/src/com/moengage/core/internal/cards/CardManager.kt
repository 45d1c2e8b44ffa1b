/*
 * Stand-in for the cards module, which lies outside this project: it logs each call; no cards data exists here.
 */
package com.moengage.core.internal.cards

import android.content.Context
import com.moengage.core.internal.model.SdkInstance

object CardManager {

    fun syncData(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "CardManager syncData() : stand-in, no cards data here" }
    }

    fun clearData(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "CardManager clearData() : stand-in, no cards data here" }
    }
}
