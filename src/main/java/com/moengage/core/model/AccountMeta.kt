/*
 * Names the account a result belongs to by its app id.
 */
package com.moengage.core.model

data class AccountMeta(val appId: String)
