/*
 * Reads the SDK and user-registration flags from the instance's preferences and sends register and
 * unregister requests. sendRegistrationRequest turns the HTTP outcome into either a
 * RegistrationData for onSuccess or a bare onFailure call. It never stores the registration state
 * itself; storeUserRegistrationState is a separate call. clearData empties both stores of the
 * DataAccessor it was built with.
 */
package com.moengage.core.internal.repository

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.DataAccessor
import com.moengage.core.internal.utils.accountMetaForInstance
import com.moengage.core.internal.utils.getBaseRequest
import com.moengage.core.internal.utils.postJson
import com.moengage.core.model.user.registration.RegistrationData
import com.moengage.core.model.user.registration.RegistrationResult
import com.moengage.core.model.user.registration.RegistrationState
import com.moengage.core.model.user.registration.RegistrationType
import org.json.JSONObject
import java.io.IOException

/**
 * The core's stored state and its registration calls to the server.
 */
class CoreRepository(
    private val context: Context,
    private val sdkInstance: SdkInstance,
    private val dataAccessor: DataAccessor
) {

    private val tag = "Core_CoreRepository"

    /**
     * The stored SDK status; enabled until a status is stored.
     */
    val isSdkEnabled: Boolean
        get() = dataAccessor.preference.getBoolean("sdk_enabled", true)

    /**
     * Reads false until a state has been stored.
     */
    val isUserRegistered: Boolean
        get() = dataAccessor.preference.getBoolean("is_user_registered", false)

    fun storeUserRegistrationState(isRegistered: Boolean) {
        dataAccessor.preference.putBoolean("is_user_registered", isRegistered)
    }

    fun registerUser(data: String, onSuccess: (RegistrationData) -> Unit, onFailure: () -> Unit) {
        sendRegistrationRequest(RegistrationType.REGISTER, data, onSuccess, onFailure)
    }

    fun unregisterUser(data: String, onSuccess: (RegistrationData) -> Unit, onFailure: () -> Unit) {
        sendRegistrationRequest(RegistrationType.UNREGISTER, data, onSuccess, onFailure)
    }

    /**
     * A 2xx answer reaches [onSuccess] as SUCCESS and a 4xx as FAILURE; no answer or any other code calls
     * [onFailure], which retries.
     */
    private fun sendRegistrationRequest(
        type: RegistrationType,
        data: String,
        onSuccess: (RegistrationData) -> Unit,
        onFailure: () -> Unit
    ) {
        // A request that gets no answer becomes code 0, which falls to the else branch below and
        // calls onFailure.
        val responseCode = try {
            postJson(
                "${sdkInstance.initConfig.baseUrl}/v1/user/${type.name.lowercase()}",
                JSONObject().put("appId", getBaseRequest(context, sdkInstance).appId).put("data", data)
            ).first
        } catch (e: IOException) {
            sdkInstance.logger.log(1, e) { "$tag sendRegistrationRequest() : no answer" }
            0
        }
        // Codes 300 to 399 also reach the else branch, so they count as no answer, like 5xx.
        val result = when (responseCode) {
            in 200..299 -> RegistrationResult.SUCCESS
            in 400..499 -> RegistrationResult.FAILURE
            else -> {
                onFailure()
                return
            }
        }
        // REGISTER+SUCCESS gives REGISTERED; REGISTER+FAILURE gives UNREGISTERED;
        // UNREGISTER+SUCCESS gives UNREGISTERED; UNREGISTER+FAILURE gives REGISTERED, because a
        // refused unregister leaves the user as they were.
        val isRegistered = (result == RegistrationResult.SUCCESS) == (type == RegistrationType.REGISTER)
        onSuccess(
            RegistrationData(
                accountMeta = accountMetaForInstance(sdkInstance),
                registrationType = type,
                registrationState = if (isRegistered) RegistrationState.REGISTERED else RegistrationState.UNREGISTERED,
                result = result
            )
        )
    }

    /**
     * Clears the instance's preferences and key-value store.
     */
    fun clearData() {
        // Files on disk are not touched here; FileManager deletes those separately.
        dataAccessor.preference.clear()
        dataAccessor.keyValueStore.clear()
    }
}
