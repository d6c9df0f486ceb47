/*
 * Bridges a React Native app to the Mili storage and Wi-Fi controls reached through
 * USBDiscoveryHelper.miliFS and the static MiliFileSystem ping helpers. Most methods either settle
 * a Promise once from a callback or push results to JavaScript as device events. Wi-Fi scanning is
 * a self-rescheduling loop driven by two flags: stopGetWifiList asks it to end, and
 * isSearchingWifiList stops a second loop from starting. lastSSID caches the current network name;
 * the ping and SSID-update callbacks set it, disconnectMili clears it, and getSSIDInfo reads it.
 */
package com.solverex.reactmodule

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.solverex.community.network.mili.MiliCommunity
import com.solverex.helper.USBDiscoveryHelper
import com.solverex.helper.dgLog
import com.solverex.helper.getIpAddress
import com.solverex.mili.MiliFileSystem
import com.solverex.mili.MiliSSIDInfo
import com.solverex.mili.MiliWifiDevice

class MiliDiscoveryModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    /**
     * Null until a ping succeeds or an SSID update succeeds, and reset to null by disconnectMili,
     * so getSSIDInfo rejects in those states.
     */
    private var lastSSID: String? = null
    /**
     * Resolved lazily on first emit rather than in the constructor, so the JS module is looked up
     * only once the module is actually used.
     */
    private val eventEmitter by lazy {
        reactContext.getJSModule(
            DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
        )
    }

    /**
     * Each constant maps to its own name, so JavaScript can subscribe using
     * MiliDiscoveryModule.CONNECTED_WITH_MILI and so on instead of string literals.
     */
    override fun getConstants(): MutableMap<String, Any> {
        return mutableMapOf(
            Pair(
                "CONNECTED_WITH_MILI",
                "CONNECTED_WITH_MILI"
            ),
            Pair(
                "DETACHED_MILI",
                "DETACHED_MILI"
            ),
            Pair(
                "MILI_GET_WIFI_LIST_ERROR",
                "MILI_GET_WIFI_LIST_ERROR"
            ),
            Pair(
                "MILI_GET_WIFI_LIST_SUCCESS",
                "MILI_GET_WIFI_LIST_SUCCESS"
            )
        )
    }

    /**
     * The class's simple name, "MiliDiscoveryModule", is the key JavaScript uses to find this
     * module.
     */
    override fun getName() = javaClass.simpleName

    @ReactMethod
    fun openWifiSettings(){
        // FLAG_ACTIVITY_NEW_TASK is needed because the application context, not an Activity,
        // starts the settings screen.
        reactContext.startActivity(Intent("android.settings.WIFI_SETTINGS").apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }

    /**
     * True while a scan loop is running or waiting on its 3000 ms delay; it keeps startGetWifiList
     * from starting a second concurrent loop.
     */
    private var isSearchingWifiList = false

    /**
     * Starts true so no loop runs until startGetWifiList confirms the internet switch is on.
     */
    private var stopGetWifiList = true
    @ReactMethod
    fun startGetWifiList(promise: Promise) {
        val miliFileSystem = USBDiscoveryHelper.miliFS ?: kotlin.run {
            promise.reject("Error", "mili fs not found")
            return
        }
        // When miliFS is found, the promise is not settled here; scan results and failures reach
        // JavaScript only as MILI_GET_WIFI_LIST_* events.
        miliFileSystem.updateInternetSwitchStatus(on = true) { isOn ->
            if (isOn) {
                stopGetWifiList = false
                // If a loop is already running, clearing the stop flag alone is enough for it to
                // keep rescheduling itself.
                if (!this@MiliDiscoveryModule.isSearchingWifiList) {
                    searchInternetDeviceList(miliFileSystem)
                }
            } else {
                stopGetWifiList = true
                eventEmitter.emit("MILI_GET_WIFI_LIST_ERROR", null)
            }
        }
    }

    @ReactMethod
    fun stopGetWifiList() {
        // Does not cancel an in-flight search; the loop sees the flag in its next callback or
        // delayed check and clears isSearchingWifiList there.
        stopGetWifiList = true
    }

    @ReactMethod
    fun joinInternet(ssidString: String,
                     amString: String,
                     chString: String,
                     signal: Int,
                     password: String,
                     etString: String,
                     bssidString: String,
                     promise: Promise){
        val miliFileSystem = USBDiscoveryHelper.miliFS ?: kotlin.run {
            promise.reject("Error", "mili fs not found")
            return
        }
        miliFileSystem.joinInternet(MiliWifiDevice(
            ssidString,
            amString,
            chString,
            "$signal",
            password,
            etString,
            bssidString
        )){ isJoined ->
            if (isJoined) promise.resolve(true)
            else promise.reject("Error", "can not join internet")
        }
    }

    @ReactMethod
    fun startPingMiliServer(){
        MiliFileSystem.pPing {
            eventEmitter.emit("ATTACHED_USB", Arguments.createMap().apply {
                // lastSSID is assigned inside the apply block as a side effect; a null result from
                // pPing leaves it null.
                lastSSID = it?.name
                putString("attachedStorageType", "MiliStorage")
            })
            // After the first successful ping, a periodic check starts; its callback fires on
            // disconnect, emits DETACHED_USB and stops the interval, so one detach event is sent
            // per attach.
            MiliFileSystem.startPingInterval {
                dgLog("disconnect ne con di")
                eventEmitter.emit("DETACHED_USB", Arguments.createMap().apply {
                    putString("attachedStorageType", "MiliStorage")
                })
                MiliFileSystem.stopPingInterval()
            }
        }
    }

    @ReactMethod
    fun stopPingMiliServer(){
        // A safe call, so this does nothing when miliFS is null.
        USBDiscoveryHelper.miliFS?.stopPing()
    }

    @ReactMethod
    fun getMiliStorage(promise: Promise){
        val storageInfo = USBDiscoveryHelper.currentUSBPartitionInfo
        if(storageInfo == null){
            promise.reject("Error", "can not get storage info")
            return
        }
        promise.resolve(Arguments.createMap().apply {
            // Sizes are sent as strings, so a large value such as 64000000000 reaches JavaScript
            // as "64000000000" rather than as a number.
            putString("freeSpace", storageInfo.freeSpace.toString())
            putString("capacity", storageInfo.capacity.toString())
            putString("occupiedSpace", storageInfo.occupiedSpace.toString())
            putBoolean("diskMount", storageInfo.isMounted)
        })
    }

    @ReactMethod
    fun disconnectMili() {
        // Clearing the cached name first makes getSSIDInfo reject right away, even before the ping
        // interval stops.
        lastSSID = null
        USBDiscoveryHelper.miliFS?.stopPingInterval()
        eventEmitter.emit("DETACHED_MILI", null)
    }

    @ReactMethod
    fun renameMili(ssidString: String, encrypt: String, tkip_aes: String, password: String, promise: Promise) {
        val miliFileSystem = USBDiscoveryHelper.miliFS ?: kotlin.run {
            promise.reject("Error", "mili fs not found")
            return
        }
        // MiliSSIDInfo takes ssid, encrypt, password, then tkip_aes, so the password argument goes
        // third even though it is the method's fourth parameter.
        miliFileSystem.updateSSIDInfo(
            MiliSSIDInfo(
                ssidString,
                encrypt,
                password,
                tkip_aes
            )
        ) {
            if (it) {
                lastSSID = ssidString
                promise.resolve(true)
            } else {
                promise.reject("Error", "can not rename mili")
            }
        }
    }

    @ReactMethod
    fun updateMiliPassword(ssidString: String, password: String, promise: Promise){
        val miliFileSystem = USBDiscoveryHelper.miliFS ?: kotlin.run {
            promise.reject("Error", "mili fs not found")
            return
        }
        // Encryption is fixed to WPA2PSK with AES whatever the current setting is; only the name
        // and password come from JavaScript.
        miliFileSystem.updateSSIDInfo(
            MiliSSIDInfo(
                ssidString,
                "WPA2PSK",
                password,
                "AES"
            )
        ) {
            if (it) {
                lastSSID = ssidString
                promise.resolve(true)
            } else {
                promise.reject("Error", "can not update mili password")
            }
        }
    }

    @ReactMethod
    fun removeMiliPassword(ssidString: String, promise: Promise){
        val miliFileSystem = USBDiscoveryHelper.miliFS ?: kotlin.run {
            promise.reject("Error", "mili fs not found")
            return
        }
        // An open network is written with a null password and cipher "NONE".
        miliFileSystem.updateSSIDInfo(
            MiliSSIDInfo(
                ssidString,
                "OPEN",
                null,
                "NONE"
            )
        ) {
            if (it) {
                lastSSID = ssidString
                promise.resolve(true)
            } else {
                promise.reject("Error", "can not reset mili password")
            }
        }
    }

    /**
     * A one-shot scan: unlike startGetWifiList, it settles the promise with the raw result of a
     * single search and does not start the polling loop.
     */
    @ReactMethod
    fun discoverWifiList(promise: Promise) {
        val miliFileSystem = USBDiscoveryHelper.miliFS ?: kotlin.run {
            promise.reject("Error", "mili fs not found")
            return
        }
        miliFileSystem.updateInternetSwitchStatus(on = true) { isOn ->
            if (isOn) {
                miliFileSystem.searchInternetDeviceList {
                    if (it == null) {
                        // Rejections here reuse the "mili fs not found" message even when the
                        // failure came from the search or the switch.
                        promise.reject("Error", "mili fs not found")
                    } else {
                        promise.resolve(it)
                    }
                }
            } else {
                promise.reject("Error", "mili fs not found")
            }
        }
    }

    @ReactMethod
    fun getSSIDInfo(promise: Promise){
        val ssidName = lastSSID ?: kotlin.run {
            promise.reject("Error", "Task error")
            return
        }
        promise.resolve(ssidName)
    }

    @ReactMethod
    fun getMiliBatteryInfo(promise: Promise){
        val miliFileSystem = USBDiscoveryHelper.miliFS ?: kotlin.run {
            promise.reject("Error", "Task error")
            return
        }
        miliFileSystem.getBattery {
            if(it == null){
                promise.reject("Error", "Task error")
                return@getBattery
            }
            promise.resolve(Arguments.createMap().apply {
                // The battery value is converted with toInt before it is sent as an integer field.
                putInt("battery", it.battery.toInt())
            })
        }
    }

    private fun searchInternetDeviceList(miliFileSystem: MiliCommunity) {
        // Checked on every entry, including the delayed re-entry, so a stop request between
        // iterations ends the loop without another search.
        if (stopGetWifiList) {
            return
        }
        this.isSearchingWifiList = true

        miliFileSystem.searchInternetDeviceList {
            if (!this@MiliDiscoveryModule.stopGetWifiList) {
                if (it == null) {
                    // A failed search ends the loop; JavaScript must call startGetWifiList again
                    // to resume.
                    eventEmitter.emit("MILI_GET_WIFI_LIST_ERROR", null)
                    this@MiliDiscoveryModule.isSearchingWifiList = false
                } else {
                    eventEmitter.emit(
                        "MILI_GET_WIFI_LIST_SUCCESS", Arguments.createMap().apply {
                            putString("wifiList", it)
                        }
                    )
                    // Reschedules on the main looper every 3000 ms; for example, a success at t=0
                    // leads to the next search at about t=3 s unless stopGetWifiList has been set
                    // by then.
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (this@MiliDiscoveryModule.stopGetWifiList) {
                            this@MiliDiscoveryModule.isSearchingWifiList = false
                            return@postDelayed
                        }
                        searchInternetDeviceList(miliFileSystem)
                    }, 3000L)
                }
            } else {
                // The stop flag was set while the search was in flight, so the result is dropped
                // and the loop is marked idle.
                this@MiliDiscoveryModule.isSearchingWifiList = false
            }
        }
    }

    private fun getServerPathInternal(withV: Boolean = true): String? {
        // Returns null while the USB discovery helper reports it is not active, before the IP is
        // looked up.
        if (USBDiscoveryHelper.isNotActive()) {
            return null
        }

        val ipInfo = reactContext.getIpAddress()
        val ipAddress = ipInfo.first
        val ipStatus = ipInfo.second

        return if (ipStatus == 0) "http://localhost:9999${if (withV) "/v" else ""}" else "http://$ipAddress:9999${if (withV) "/v" else ""}"
    }
}
