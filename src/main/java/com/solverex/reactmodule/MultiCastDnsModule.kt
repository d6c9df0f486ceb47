/*
 * Bridges a network service discovery helper to React Native: JavaScript calls discover(),
 * matching services are turned into maps and sent to JavaScript as events. Each discovered
 * record's byte-array metadata is decoded as UTF-8 and passed on only when the four required keys
 * are present. For records whose DeviceType is Android, the Service value comes from an HTTP
 * request to the device instead of the metadata. A completion event is emitted through the same
 * emitter once the discovery helper calls its last callback.
 */
package com.solverex.reactmodule

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.solverex.multicastdns.NsdManager
import com.solverex.multicastdns.utils.NsdInfo
import okhttp3.OkHttpClient
import okhttp3.Request

class MultiCastDnsModule(private val mReactContext: ReactApplicationContext) : ReactContextBaseJavaModule(mReactContext) {

    /**
     * Created on the first discover() call, so building the module does not start the discovery
     * helper.
     */
    private val nsdManager by lazy { NsdManager(mReactContext) }
    /**
     * The JavaScript emitter is looked up from the context on first emit, after discovery has
     * delivered something.
     */
    private val eventEmitter by lazy {
        mReactContext.getJSModule(
            DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
        )
    }

    override fun getName(): String {
        // Returns "MultiCastDnsModule", the name JavaScript uses to reach this module.
        return this.javaClass.simpleName
    }

    @ReactMethod
    fun discover() {
        // The second argument keeps only values starting with DNS_NAME, the third handles each
        // found record, and the fourth runs when discovery completes.
        nsdManager.discover(DNS_TYPE, { it.startsWith(DNS_NAME) }, { info: NsdInfo ->
            val deviceName = info.metaData["DeviceName"]
            val deviceType = info.metaData["DeviceType"]
            val ipAddress = info.metaData["IPAddress"]
            val service = info.metaData["Service"]

            val storageType = info.metaData["StorageType"]
            val email = info.metaData["email"]

            // Records missing any of the four required keys are dropped without an event;
            // StorageType and email are optional.
            if (
                deviceName != null && deviceType != null &&
                ipAddress != null && service != null
            ) {
                val nsdInfoMap = Arguments.createMap().apply {
                    val ipAddressString = String(ipAddress, Charsets.UTF_8)
                    val deviceTypeString = String(deviceType, Charsets.UTF_8)
                    putString("DeviceName", String(deviceName, Charsets.UTF_8))
                    putString("DeviceType", deviceTypeString)
                    putString("IPAddress", ipAddressString)
                    // Android devices report their service name through an HTTP endpoint
                    if (deviceTypeString.equals("Android", ignoreCase = true))
                        // This makes a blocking HTTP call inside the found-service callback, and
                        // the value is null if the request fails.
                        putString("Service", getDnsServiceName(ipAddressString))
                    else
                        putString("Service", String(service, Charsets.UTF_8))
                    if (storageType != null) putString("StorageType", String(storageType, Charsets.UTF_8))
                    if (email != null) putString("email", String(email, Charsets.UTF_8))
                }

                // One FOUND_DNS_SERVICE event is sent per accepted record, so JavaScript may get
                // several before completion.
                eventEmitter.emit(FOUND_DNS_SERVICE, nsdInfoMap)
            }
        }, {
            // Sent with the value true; it carries no record data.
            eventEmitter.emit(COMPLETED_DNS_DISCOVERY, true)
        })
    }

    /**
     * Returns the raw response body text, or null when the request or body read throws or there is
     * no body.
     */
    private fun getDnsServiceName(endPoint:String): String? {
        try {
            val client = OkHttpClient()
            val request = okhttp3.Request.Builder()
                .url("$endPoint/api/dns_service_name")
                .build()

            // execute() is synchronous and holds the calling thread until the response arrives or
            // fails.
            val response = client.newCall(request).execute()

            return response.body?.string()
        }
        catch(e:Exception)
        {
            e.printStackTrace()
            // Errors are only printed, so callers cannot tell a failed request from an empty body.
            return null
        }
    }

    companion object {
        /** react native event emitter */
        private const val FOUND_DNS_SERVICE = "FOUND_DNS_SERVICE"
        /**
         * Event names that JavaScript listeners must subscribe to exactly.
         */
        private const val COMPLETED_DNS_DISCOVERY = "COMPLETED_DNS_DISCOVERY"

        // service name to discover
        const val DNS_TYPE = "_thinktechsales._tcp."
        /**
         * Prefix test applied to discovered names, on top of the DNS_TYPE filter.
         */
        const val DNS_NAME = "thinktechsales"
    }
}
