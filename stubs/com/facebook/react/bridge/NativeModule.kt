// Stand-in for React Native's NativeModule, JavaScriptModule, @ReactMethod and ReactContextBaseJavaModule.
package com.facebook.react.bridge

import android.app.Activity

/**
 * Declares only getName; React Native's NativeModule also declares initialize and invalidate.
 */
interface NativeModule {
    fun getName(): String
}

interface JavaScriptModule

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod(val isBlockingSynchronousMethod: Boolean = false)

abstract class ReactContextBaseJavaModule(private val context: ReactApplicationContext) : NativeModule {
    open fun getConstants(): Map<String, Any>? = null

    protected val currentActivity: Activity?
        get() = context.currentActivity
}
