package com.moengage.core.internal.model.network

/**
 * What every request to the server carries.
 */
class BaseRequest(val appId: String)
