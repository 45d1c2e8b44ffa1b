package com.moengage.core.internal.model.database

import android.content.SharedPreferences

/**
 * An instance's storage: [preference] for flags and times, [keyValueStore] for text values.
 */
class DataAccessor(val preference: Preference, val keyValueStore: KeyValueStore)

class Preference(private val preferences: SharedPreferences) {

    fun putLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    fun getLong(key: String, defaultValue: Long) = preferences.getLong(key, defaultValue)

    fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun getBoolean(key: String, defaultValue: Boolean) = preferences.getBoolean(key, defaultValue)

    fun clear() = preferences.edit().clear().apply()
}

class KeyValueStore(private val preferences: SharedPreferences) {

    fun put(key: String, value: String) = preferences.edit().putString(key, value).apply()

    /**
     * @return the stored value, or null when none is stored under [key]
     */
    fun get(key: String): KeyValueEntity? = preferences.getString(key, null)?.let { KeyValueEntity(it) }

    fun clear() = preferences.edit().clear().apply()
}

class KeyValueEntity(val value: String)
