package com.moengage.core.internal.storage

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import java.io.File

/**
 * The instance's files, kept in a folder named by its app id under filesDir.
 */
class FileManager(private val context: Context, private val sdkInstance: SdkInstance) {

    fun clearFiles() {
        File(context.filesDir, sdkInstance.instanceMeta.appId).deleteRecursively()
    }
}
