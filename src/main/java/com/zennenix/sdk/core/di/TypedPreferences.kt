package com.zennenix.sdk.core.di

import android.content.SharedPreferences

/**
 * The SDK's SharedPreferences read and written by the type of the default or value. put() only
 * stages a value in storage.writer; the caller applies it.
 */
class TypedPreferences(val storage: Storage) {

    class Storage(val preferences: SharedPreferences) {
        val writer: SharedPreferences.Editor = preferences.edit()
    }

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: String, default: T): T {
        val preferences = storage.preferences
        return when (default) {
            is Boolean -> preferences.getBoolean(key, default)
            is Int -> preferences.getInt(key, default)
            is Long -> preferences.getLong(key, default)
            is Float -> preferences.getFloat(key, default)
            is String -> preferences.getString(key, default)
            else -> throw IllegalArgumentException("Unsupported preference type for $key")
        } as T
    }

    fun put(key: String, value: Any) {
        val writer = storage.writer
        when (value) {
            is Boolean -> writer.putBoolean(key, value)
            is Int -> writer.putInt(key, value)
            is Long -> writer.putLong(key, value)
            is Float -> writer.putFloat(key, value)
            is String -> writer.putString(key, value)
            else -> throw IllegalArgumentException("Unsupported preference type for $key")
        }
    }

    fun containsKey(key: String): Boolean = storage.preferences.contains(key)
}
