/*
 * Bridges the air transfer sending and receiving code to React Native JavaScript. Sending runs
 * through sendFiles: the sending manager reports each file through a listener, whose calls become
 * device events, and the returned promise is settled when the batch finishes or fails. Receiving
 * progress reaches JavaScript through callbacks set once on the receiving manager class when the
 * module is built, each one turned into an event. startServer advertises the device over multicast
 * DNS and sets flags on ATHttpSharedInstance, and stopServer undoes both. getConstants hands the
 * event names to JavaScript so both sides subscribe with the same strings.
 */
package com.solverex.reactmodule

import android.content.Context
import android.provider.Settings

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.solverex.airtransfer.AirTransferHelper
import com.solverex.airtransfer.AirTransferReceivingManager
import com.solverex.airtransfer.AirTransferSendingManager
import com.solverex.airtransfer.AirTransferUploadFileModel
import com.solverex.airtransfer.FileTransferListener
import com.solverex.airtransfer.OnAirTransferProcess
import com.solverex.airtransfer.TransferErrorException
import com.solverex.airtransfer.utils.ATHttpSharedInstance
import com.solverex.helper.getIpAddress
import com.solverex.multicastdns.MultiCastDNSService

class AirTransferModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Lazy, so the JavaScript module is looked up at the first emit rather than while the module
     * is being constructed.
     */
    private val eventEmitter: RCTDeviceEventEmitter by lazy {
        reactContext.getJSModule(RCTDeviceEventEmitter::class.java)
    }

    private val sendingManager: AirTransferSendingManager by lazy {
        AirTransferSendingManager()
    }
    /**
     * Created on first use; it needs the React context, unlike the sending manager.
     */
    private val receivingManager: AirTransferReceivingManager by lazy {
        AirTransferReceivingManager(reactContext)
    }

    /**
     * Event names plus a message table keyed by transfer error code; a code absent from the table
     * yields an empty rejection message through orEmpty in transferError.
     */
    companion object {
        private const val FOUND_TARGET_INFO = "FOUND_TARGET_INFO"
        private const val AT_S_FILES_CHANGED_EVENT = "AT_S_FILES_CHANGED_EVENT"
        private const val AT_S_IS_SENDING_FILE = "AT_S_IS_SENDING_FILE"
        private const val AT_S_SENDING_CANCELLED = "AT_S_SENDING_CANCELLED"
        private const val AT_S_SENDING_FILE_COMPLETED = "AT_S_SENDING_FILE_COMPLETED"
        const val AT_R_NO_OF_FILES = "AT_R_NO_OF_FILES"
        const val AT_R_ON_FILE_RECEIVE = "AT_R_ON_FILE_RECEIVE"
        const val AT_R_ON_FILE_RECEIVED = "AT_R_ON_FILE_RECEIVED"
        const val AT_R_ON_RECEIVING_COMPLETED = "AT_R_ON_RECEIVING_COMPLETED"
        const val AT_R_ON_RECEIVING_CANCELLED = "AT_R_ON_RECEIVING_CANCELLED"

        // err map
        private val errorMap = mapOf(500 to "Server is stopped or lost connection for air transfer", 400 to "Server is busy for air transfer")
    }

    private var multiCastDnsService: MultiCastDNSService = MultiCastDNSService.getInstance(
        reactContext
    )

    init {

        // These hooks are set through the class, not through receivingManager, so they are in
        // place before the lazy manager is ever created.
        AirTransferReceivingManager.setOnAirTransferStart { noOfFiles: Int ->
            // Each transfer writes new files, also under a name an earlier transfer used.
            AirTransferHelper.clear()
            eventEmitter.emit(AT_R_NO_OF_FILES, noOfFiles)
        }

        AirTransferReceivingManager.setOnAirTransferProcess(object : OnAirTransferProcess {
            override fun begin(fileName: String, filePath: String, fileSize: Long) {
                eventEmitter.emit(AT_R_ON_FILE_RECEIVE, Arguments.createMap().apply {
                    putString("filePath", filePath)
                    putString("fileName", fileName)
                    // React bridge maps have no Long type, so sizes travel as Double.
                    putDouble("fileSize", fileSize.toDouble())
                })
            }

            override fun finish(fileName: String, filePath: String, fileSize: Long) {
                eventEmitter.emit(AT_R_ON_FILE_RECEIVED, Arguments.createMap().apply {
                    putString("filePath", filePath)
                    putString("fileName", fileName)
                    putDouble("fileSize", fileSize.toDouble())
                })
            }

        })

        AirTransferReceivingManager.setOnAirTransferCompleted {
            // This event carries no payload; JavaScript only learns that the batch ended.
            eventEmitter.emit(AT_R_ON_RECEIVING_COMPLETED, null)
        }
    }

    override fun getName(): String {
        return this::class.java.simpleName
    }

    @ReactMethod
    fun requestPickDestination(callback: Callback) {
        // Whatever value the manager passes back is forwarded unchanged to the JavaScript
        // callback.
        receivingManager.requestPickDestination {
            callback(it)
        }
    }

    @ReactMethod
    fun sendFiles(params: ReadableMap, promise: Promise) {
        val url = params.getString("url")
        @Suppress("UNCHECKED_CAST")
        val files = params.getArray("files")?.toArrayList() as? List<Map<String, Any?>>
        // Both the url and the files array are required; otherwise the promise is rejected with
        // code "500" and nothing is sent.
        if (url != null && files != null) {
            // @Note: check file
            val airTransferFiles = files.filter {
                (it["file"] as String?) != null
            }.map {
                // Entries without a "file" string were dropped just above. JavaScript numbers
                // arrive as Double, so the size is truncated, for example 1536.9 becomes 1536.
                AirTransferUploadFileModel(
                    it["file"] as String, (it["size"] as Double).toInt(), it["isVideo"] as Boolean
                )
            }
            // Each listener call is forwarded as an event carrying only the file's path string.
            sendingManager.sendFiles(url, airTransferFiles, object : FileTransferListener {
                override fun beforeTransfer(file: AirTransferUploadFileModel) {
                    eventEmitter.emit(AT_S_IS_SENDING_FILE, file.file)
                }

                override fun transferCompleted(file: AirTransferUploadFileModel) {
                    eventEmitter.emit(AT_S_SENDING_FILE_COMPLETED, file.file)
                }

                // Sending is stopped before the promise is rejected. The cancelled event fires
                // only when a file is known; the rejection code is the error code as a string, its
                // message the error map's text for that code.
                override fun transferError(
                    file: AirTransferUploadFileModel?, error: TransferErrorException
                ) {
                    sendingManager.stopSendFiles()
                    file?.let {
                        eventEmitter.emit(AT_S_SENDING_CANCELLED, null)
                    }
                    promise.reject(error.code.toString(), errorMap[error.code].orEmpty(), error)
                }

                override fun transferFinish() {
                    // The promise resolves with true, and only here or in transferError is it
                    // settled.
                    promise.resolve(true)
                }

            })
        } else {
            promise.reject("500", "input invalid")
        }
    }

    @ReactMethod
    fun stopSendFiles() {
        sendingManager.stopSendFiles()
    }

    @ReactMethod
    fun startServer() {
        // Only the first component of the address result is used, as the host in the advertised
        // URL.
        val (ip) = reactContext.getIpAddress()
        val deviceName =
            Settings.Global.getString(reactContext.contentResolver, Settings.Global.DEVICE_NAME)

        AirTransferHelper.clear()
        // The service port and the port inside the advertised IPAddress URL are both 9999 and must
        // stay equal for peers to reach the server.
        multiCastDnsService.start(
            9999, "thinktechsales_$deviceName", "_thinktechsales._tcp.", mapOf(
                Pair("DeviceName", deviceName),
                Pair("IPAddress", "http://${ip}:9999"),
                Pair("DeviceType", "Android"),
                Pair(
                    "Service", "AirTransfer"
                )
            )
        )
        //@Note: indicator
        ATHttpSharedInstance.currentDnsServiceName = "AirTransfer"
        // Flags are set after advertising starts; the busy flag is reset so a new transfer can be
        // accepted.
        ATHttpSharedInstance.isStartedWifiTransfer = true
        ATHttpSharedInstance.isAirTransferBusy = false
    }

    @ReactMethod
    fun stopServer() {
        multiCastDnsService.stop()
        //@Note: indicator
        ATHttpSharedInstance.isStartedWifiTransfer = false
        ATHttpSharedInstance.isAirTransferBusy = false
        // Advertising stops before the flags are cleared and the helper is reset.
        AirTransferHelper.clear()
    }



    /**
     * Each name maps to itself, so JavaScript reads event names from the module's constants
     * instead of repeating the strings.
     */
    override fun getConstants(): Map<String, Any> {
        return mapOf(
            Pair(FOUND_TARGET_INFO, FOUND_TARGET_INFO),
            Pair(AT_S_FILES_CHANGED_EVENT, AT_S_FILES_CHANGED_EVENT),
            Pair(AT_S_IS_SENDING_FILE, AT_S_IS_SENDING_FILE),
            Pair(AT_S_SENDING_CANCELLED, AT_S_SENDING_CANCELLED),
            Pair(AT_S_SENDING_FILE_COMPLETED, AT_S_SENDING_FILE_COMPLETED),
            Pair(AT_R_NO_OF_FILES, AT_R_NO_OF_FILES),
            Pair(AT_R_ON_FILE_RECEIVE, AT_R_ON_FILE_RECEIVE),
            Pair(AT_R_ON_FILE_RECEIVED, AT_R_ON_FILE_RECEIVED),
            Pair(AT_R_ON_RECEIVING_COMPLETED, AT_R_ON_RECEIVING_COMPLETED),
            Pair(AT_R_ON_RECEIVING_CANCELLED, AT_R_ON_RECEIVING_CANCELLED)
        )
    }
}
