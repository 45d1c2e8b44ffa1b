package com.moengage.core.listeners

import com.moengage.core.model.user.registration.RegistrationData

/**
 * Told, on the main thread, how a register or unregister request ended.
 */
fun interface UserRegistrationListener {

    fun onComplete(data: RegistrationData)
}
