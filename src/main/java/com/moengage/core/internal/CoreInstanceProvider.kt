/*
 * Caches one CoreRepository, one CoreController and one DataAccessor per app id. Each getter
 * creates its object on the first request and returns that same object afterwards. All three
 * getters are synchronized on this object, so concurrent first calls for one app id build only one
 * object. The repository is built over the app's cached DataAccessor, so it reads and writes the
 * same two SharedPreferences files as anything else fetched here for that app id.
 */
package com.moengage.core.internal

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.DataAccessor
import com.moengage.core.internal.model.database.KeyValueStore
import com.moengage.core.internal.model.database.Preference
import com.moengage.core.internal.repository.CoreRepository

/**
 * Keeps one repository, one controller and one data accessor per app id.
 */
object CoreInstanceProvider {

    /**
     * Keyed by app id alone: a later SdkInstance with the same app id gets the repository built
     * with the first instance.
     */
    internal val repositories = mutableMapOf<String, CoreRepository>()

    internal val controllers = mutableMapOf<String, CoreController>()

    internal val dataAccessors = mutableMapOf<String, DataAccessor>()

    /**
     * The getOrPut block calls getDataAccessorForInstance, which locks the same monitor again;
     * this works because the lock is reentrant.
     */
    @Synchronized
    fun getRepositoryForInstance(context: Context, sdkInstance: SdkInstance): CoreRepository =
        repositories.getOrPut(sdkInstance.instanceMeta.appId) {
            CoreRepository(
                context.applicationContext,
                sdkInstance,
                getDataAccessorForInstance(context, sdkInstance)
            )
        }

    @Synchronized
    fun getControllerForInstance(sdkInstance: SdkInstance): CoreController =
        controllers.getOrPut(sdkInstance.instanceMeta.appId) { CoreController(sdkInstance) }

    @Synchronized
    fun getDataAccessorForInstance(context: Context, sdkInstance: SdkInstance): DataAccessor {
        val appId = sdkInstance.instanceMeta.appId
        return dataAccessors.getOrPut(appId) {
            // For app id "app-1" the files are moe_preferences_app-1 and moe_key_value_app-1, both
            // private to the app.
            DataAccessor(
                Preference(context.getSharedPreferences("moe_preferences_$appId", Context.MODE_PRIVATE)),
                KeyValueStore(context.getSharedPreferences("moe_key_value_$appId", Context.MODE_PRIVATE))
            )
        }
    }
}
