/*
 * Handles an HTTP request whose JSON body picks a remote storage type. It checks the body first,
 * then updates the shared state in `USBDiscoveryHelper` and `HttpSharedInstance`, and only then
 * tells the React Native side through a `REMOTE_STORAGE_SELECTED` event. Because of this order,
 * JavaScript listeners see the new destination already in place when the event arrives.
 */
package com.solverex.http.remote

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.solverex.helper.USBDiscoveryHelper
import com.solverex.http.HttpSharedInstance
import com.koushikdutta.async.http.body.JSONObjectBody
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback
import org.json.JSONObject

class SelectRemoteStorageApiCallback(private val context: ReactContext): HttpServerRequestCallback {
    /**
     * Looks up the JS event emitter module from the React context each time it is called instead
     * of caching it.
     */
    private fun getEventEmitter(): RCTDeviceEventEmitter {
        return context.getJSModule(RCTDeviceEventEmitter::class.java)
    }

    override fun onRequest(request: AsyncHttpServerRequest?, response: AsyncHttpServerResponse?) {
        if(request == null) return
        if(response == null) return

        val jsonObjectBody: JSONObjectBody = request.getBody()
        val json: JSONObject = jsonObjectBody.get()
        val (storageType, responseUrl) = run {
            // The `has` checks keep `getString` from throwing on a missing key, so an absent field
            // becomes null instead of an exception.
            val storageType = if (json.has("storageType")) json.getString("storageType") else null
            val responseUrl = if (json.has("response_url")) json.getString("response_url") else null
            Pair(storageType, responseUrl)
        }
        // Missing, empty or whitespace-only values such as "  " are answered with 400, and no
        // state is touched.
        if(storageType == null || storageType.isEmpty() || storageType.isBlank()) {
            response.code(400)
            response.send("invalid body request")
            return
        }

        USBDiscoveryHelper.updateDestination(storageType)
        // `USBDiscoveryHelper.storageType` is read after `updateDestination` has run, so this
        // passes whatever that field holds at that moment.
        USBDiscoveryHelper.updateRemoteStorageType(USBDiscoveryHelper.storageType)

        // This overwrites any earlier URL even when the body had no `response_url`, which leaves
        // null.
        HttpSharedInstance.responseUrl = responseUrl

        getEventEmitter().run {
            val eventName = "REMOTE_STORAGE_SELECTED"
            val params = Arguments.createMap()
            params.putString("storageType", storageType)
            emit(eventName, params)
        }
        response.code(200)
        response.send("OK")
    }
}
