/*
 * Holds small shared helpers: request and account metadata built from the app id, posting to the
 * main looper, and a blocking JSON POST. postJson returns the status code together with the body.
 * It throws only when no answer comes, so callers check the code themselves.
 */
package com.moengage.core.internal.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.core.model.AccountMeta
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * The context is not used; the request carries only the app id.
 */
fun getBaseRequest(context: Context, sdkInstance: SdkInstance) = BaseRequest(sdkInstance.instanceMeta.appId)

fun accountMetaForInstance(sdkInstance: SdkInstance) = AccountMeta(sdkInstance.instanceMeta.appId)

fun postOnMainThread(block: () -> Unit) {
    // The block always runs later, through the main looper's queue, even when this is called on
    // the main thread.
    Handler(Looper.getMainLooper()).post { block() }
}

/**
 * Posts [body] as JSON to [url].
 * @return the response code and body
 * @throws java.io.IOException when no answer comes
 */
internal fun postJson(url: String, body: JSONObject): Pair<Int, String> {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        // Kotlin's toByteArray encodes the body as UTF-8.
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        val responseCode = connection.responseCode
        // Reading responseCode sends the request; an error stream can be null, and then the body
        // becomes "".
        val stream = if (responseCode < 400) connection.inputStream else connection.errorStream
        return responseCode to (stream?.bufferedReader()?.use { it.readText() } ?: "")
    } finally {
        connection.disconnect()
    }
}
