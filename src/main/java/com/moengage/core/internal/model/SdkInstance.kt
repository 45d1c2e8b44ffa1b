package com.moengage.core.internal.model

import com.moengage.core.internal.executor.TaskHandler
import com.moengage.core.internal.logger.Logger

/**
 * One initialised SDK for one app: its configuration, its logger and the handler of its background tasks.
 */
class SdkInstance(
    val instanceMeta: InstanceMeta,
    val initConfig: InitConfig,
    val remoteConfig: RemoteConfig
) {
    val logger = Logger("MoEngage_", instanceMeta.appId)

    val taskHandler = TaskHandler()
}

data class InstanceMeta(val appId: String)

/**
 * @param baseUrl the address of the server that the SDK calls
 */
class InitConfig(
    val baseUrl: String,
    val userRegistrationConfig: UserRegistrationConfig = UserRegistrationConfig()
)

class UserRegistrationConfig(val isRegistrationEnabled: Boolean = false)

class RemoteConfig(val isAppEnabled: Boolean = true)

class PushTokens(val fcmToken: String)

class SdkStatus(val isEnabled: Boolean)
