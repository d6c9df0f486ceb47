package com.solverex.community.network.remote

import com.facebook.react.bridge.Promise

object EmitPromiseResolver {
    private val promiseMap: MutableMap<Int, Promise?> = mutableMapOf()

    fun add(key: Int, promise: Promise?) {
        // A repeated key replaces the earlier promise, which then can never be returned.
        promiseMap[key] = promise
    }

    // Returns the stored promise once; later lookups for the same key yield null.
    fun get(key: Int): Promise? {
        val promise = promiseMap[key]
        // Clears the value but keeps the key in the map.
        promiseMap[key] = null
        return promise
    }
}
