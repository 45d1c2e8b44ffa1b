package com.moengage.core.internal.logger

import android.util.Log

/**
 * Writes to android.util.Log under the tag [tag] followed by [subTag].
 * Levels: 1 error, 2 warn, 3 info, 4 debug, 5 verbose.
 */
class Logger(private val tag: String, private val subTag: String) {

    fun log(logLevel: Int = 3, throwable: Throwable? = null, message: () -> String) {
        val logTag = tag + subTag
        when (logLevel) {
            1 -> Log.e(logTag, message(), throwable)
            2 -> Log.w(logTag, message(), throwable)
            3 -> Log.i(logTag, message(), throwable)
            4 -> Log.d(logTag, message(), throwable)
            else -> Log.v(logTag, message(), throwable)
        }
    }
}
