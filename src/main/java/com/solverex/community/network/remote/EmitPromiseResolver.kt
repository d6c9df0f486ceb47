package com.solverex.community.network.remote

import com.facebook.react.bridge.Promise

object EmitPromiseResolver {
    private val promiseMap: MutableMap<Int, MutableList<Promise?>> = mutableMapOf()

    // Promises under the same key wait in the order they were added.
    @Synchronized
    fun add(key: Int, promise: Promise?) {
        promiseMap.getOrPut(key) { mutableListOf() }.add(promise)
    }

    // Returns the oldest waiting promise once; null when none waits.
    @Synchronized
    fun get(key: Int): Promise? = promiseMap[key]?.removeFirstOrNull()

    // Drops a promise whose request never reached the peer, so no result is waited for it.
    @Synchronized
    fun remove(key: Int, promise: Promise?) {
        promiseMap[key]?.remove(promise)
    }
}
