// Stand-in for React Native's ReactContext, ReactApplicationContext and ActivityEventListener.
// The host sets currentActivity, replaces eventListener (events to JS) and forwards activity results.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList

interface ActivityEventListener {
    fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?)
    fun onNewIntent(intent: Intent?)
}

open class ReactContext(base: Context?) : ContextWrapper(base) {
    var currentActivity: Activity? = null
    /**
     * Events land in this function, which prints them by default; in React Native the emitter
     * passes them on to the JS runtime.
     */
    var eventListener: (String, Any?) -> Unit = { name, data -> println("event $name $data") }
    private val activityEventListeners = CopyOnWriteArrayList<ActivityEventListener>()
    private val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) = eventListener(eventName, data)
    }

    /**
     * Casts the single emitter to the requested interface, so any interface other than
     * RCTDeviceEventEmitter fails with a ClassCastException. React Native instead gives a
     * JS-backed proxy for each module.
     */
    fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(emitter)

    fun addActivityEventListener(l: ActivityEventListener) {
        activityEventListeners.addIfAbsent(l)
    }

    fun removeActivityEventListener(l: ActivityEventListener) {
        activityEventListeners.remove(l)
    }

    fun startActivityForResult(intent: Intent, code: Int, bundle: Bundle?): Boolean {
        val activity = currentActivity ?: return false
        activity.startActivityForResult(intent, code, bundle)
        return true
    }

    fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
    }
}

open class ReactApplicationContext(base: Context?) : ReactContext(base)
