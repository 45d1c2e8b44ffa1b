/*
 * Holds initialised SDK instances in a concurrent map by app id. Adding an instance with a known
 * app id replaces the old one, and an unknown id reads null.
 */
package com.moengage.core.internal

import com.moengage.core.internal.model.SdkInstance
import java.util.concurrent.ConcurrentHashMap

/**
 * The initialised SDK instances, by app id.
 */
object SdkInstanceManager {

    private val instances = ConcurrentHashMap<String, SdkInstance>()

    fun addInstance(sdkInstance: SdkInstance) {
        instances[sdkInstance.instanceMeta.appId] = sdkInstance
    }

    fun getInstanceForAppId(appId: String): SdkInstance? = instances[appId]
}
