// Stand-in for React Native's Promise and Callback: implemented by the host, which gets the results.
package com.facebook.react.bridge

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?)
    fun reject(code: String, message: String?, throwable: Throwable?)
    fun reject(throwable: Throwable)
    fun reject(message: String)
}

fun interface Callback {
    operator fun invoke(vararg args: Any?)
}
