package com.moengage.core.internal

import android.content.Context
import com.moengage.core.internal.model.PushTokens
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.SdkStatus

/**
 * The core state that other modules read.
 */
object CoreInternalHelper {

    /**
     * The stored push token, "" when none is stored.
     */
    fun getPushTokens(context: Context, sdkInstance: SdkInstance) = PushTokens(
        CoreInstanceProvider.getDataAccessorForInstance(context, sdkInstance).keyValueStore
            .get("fcm_token")?.value ?: ""
    )

    fun getSdkStatus(context: Context, sdkInstance: SdkInstance) =
        SdkStatus(CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).isSdkEnabled)

    /**
     * True when the SDK and the app are enabled and, where user registration is on, the user is registered.
     */
    fun isStorageAndAPICallEnabled(context: Context, sdkInstance: SdkInstance): Boolean {
        val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        return repository.isSdkEnabled && sdkInstance.remoteConfig.isAppEnabled &&
            (!sdkInstance.initConfig.userRegistrationConfig.isRegistrationEnabled || repository.isUserRegistered)
    }
}
