/*
 * Describes a finished register or unregister request: which call was made, the resulting user
 * state and whether it succeeded.
 */
package com.moengage.core.model.user.registration

import com.moengage.core.model.AccountMeta

data class RegistrationData(
    val accountMeta: AccountMeta,
    val registrationType: RegistrationType,
    val registrationState: RegistrationState,
    val result: RegistrationResult
)

enum class RegistrationType { REGISTER, UNREGISTER }

enum class RegistrationState { REGISTERED, UNREGISTERED, USER_NOT_REGISTERED, FLOW_NOT_ENABLED }

enum class RegistrationResult { SUCCESS, FAILURE }
