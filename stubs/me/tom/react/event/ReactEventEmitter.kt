// Stand-in for the react-native event package me.tom.react.event: sends an event to JS and
// calls the handler once with JS's reply, which the host delivers through reply().
package me.tom.react.event

import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter

fun interface ReactEventEmitterCallbackHandler {
    fun handler(data: ReadableMap?)
}

class ReactEventEmitter {
    fun sendEvent(context: ReactContext, name: String, params: Any?, callbackHandler: ReactEventEmitterCallbackHandler?) {
        if (callbackHandler != null) synchronized(waiting) { waiting.getOrPut(name) { ArrayDeque() }.addLast(callbackHandler) }
        context.getJSModule(RCTDeviceEventEmitter::class.java).emit(name, params)
    }

    companion object {
        private val waiting = HashMap<String, ArrayDeque<ReactEventEmitterCallbackHandler>>()

        /** JS's reply to the oldest waiting event of that name; false when none waits. */
        @JvmStatic
        fun reply(eventName: String, data: ReadableMap?): Boolean {
            val handler = synchronized(waiting) { waiting[eventName]?.removeFirstOrNull() } ?: return false
            handler.handler(data)
            return true
        }
    }
}
