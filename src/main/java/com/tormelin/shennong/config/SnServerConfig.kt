/*
 * Holds the host's server config in memory, and readers get their defaults until load succeeds.
 */
package com.tormelin.shennong.config

import org.json.JSONObject

/**
 * The server config: a JSON object the host hands over once it has fetched it.
 */
object SnServerConfig {

    @Volatile
    var isConfigLoaded = false

    @Volatile
    private var config = JSONObject()

    fun load(json: String) {
        // Parsed before the flag is set, so bad JSON throws JSONException and leaves both the old
        // config and the flag as they were.
        config = JSONObject(json)
        isConfigLoaded = true
    }

    @JvmOverloads
    fun getInt(key: String, defaultValue: Int = 0): Int = config.optInt(key, defaultValue)

    fun getString(key: String, defaultValue: String): String = config.optString(key, defaultValue)
}
