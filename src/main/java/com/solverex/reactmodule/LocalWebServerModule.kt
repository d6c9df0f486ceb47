/*
 * Runs an embedded AndroidAsync HTTP server on port 9999 inside a React Native module, and lets
 * JavaScript start, stop and query it through promise-returning methods. Building the module
 * already registers every route and starts listening, so the start methods only rebuild the server
 * after a stop has cleared isAlive; they then resolve with a base URL built from the device IP.
 * The Wi-Fi transfer and remote device modes also set flags on HttpSharedInstance and advertise
 * the server over multicast DNS, and every stop path clears isAlive and isBusy and ends that
 * advertisement. The route handlers are separate callback classes; this module wires them to paths
 * and shares the event emitter and the busy flag with them.
 */
package com.solverex.reactmodule

import android.provider.Settings

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.solverex.airtransfer.AirTransferReceivingManager
import com.solverex.airtransfer.utils.ATHttpSharedInstance
import com.solverex.helper.USBDiscoveryHelper
import com.solverex.helper.getIpAddress
import com.solverex.http.CommonApiCallback
import com.solverex.http.GetBackupDBCallback
import com.solverex.http.GetDeviceBatteryInfoCallback
import com.solverex.http.GetDnsServiceName
import com.solverex.http.HttpSharedInstance
import com.solverex.http.ThumbnailApiCallback
import com.solverex.http.backup.WifiBackupApiCallback
import com.solverex.http.backup.WifiBackupApiFileInfoCallback
import com.solverex.http.backup.WifiBackupApiUploadFileCallback
import com.solverex.http.backup.WifiTransferBackupCompletedCallback
import com.solverex.http.component.ed.CheckEDExportDestExistCallback
import com.solverex.http.component.ed.ExportEDCallback
import com.solverex.http.copy.CopyFileApiCallback
import com.solverex.http.ed.EditEmergencyDocumentsCallback
import com.solverex.http.ed.EditEmergencyPersonCallback
import com.solverex.http.ed.GetEDContentDBCallback
import com.solverex.http.ed.GetEmergencyDBCallback
import com.solverex.http.local.ThumbnailLocalApiCallback
import com.solverex.http.local.ViewLocalApiCallback
import com.solverex.http.remote.EmitApiCallback
import com.solverex.http.remote.GetAvailableStoragesApiCallback
import com.solverex.http.remote.GetContentApiCallback
import com.solverex.http.remote.GetDeviceInfoApiCallback
import com.solverex.http.remote.GetEncryptedContentApiCallback
import com.solverex.http.remote.OnApiCallback
import com.solverex.http.remote.SelectRemoteStorageApiCallback
import com.solverex.http.remote.WriteContentApiCallback
import com.solverex.http.restore.WifiRestoreGetDatabaseApiCallback
import com.solverex.http.restore.WifiRestoreGetEncryptedApiCallback
import com.solverex.http.restore.WifiRestoreGetFileApiCallback
import com.koushikdutta.async.AsyncServer
import com.koushikdutta.async.http.AsyncHttpClient
import com.koushikdutta.async.http.AsyncHttpPost
import com.koushikdutta.async.http.body.JSONObjectBody
import com.koushikdutta.async.http.server.AsyncHttpServer
import com.solverex.multicastdns.MultiCastDNSService

import me.tom.react.event.ReactEventEmitter

import org.json.JSONException
import org.json.JSONObject

/**
 * Route patterns are matched as regular expressions, so entries ending in ".*" such as "/v/.*"
 * cover every path under that prefix, while the others name one fixed path.
 */
const val COMMON_GET_CONTENT = "/v/.*"
const val COMMON_GET_THUMBNAIL = "/t/.*"
const val COMMON_GET_LOCAL_CONTENT = "/vl/.*"
const val COMMON_GET_LOCAL_THUMBNAIL = "/api/air_transfer_local_thumbnail"
const val GET_BACKUP_DB = "/api/backup_db"
const val DEVICE_BATTERY_INFO = "/api/v3/battery_info"
const val GET_DNS_SERVICE_NAME = "/api/dns_service_name"

/**
 * Remote device routes, registered by configForRemoteDevice; EMIT is also appended to a peer's
 * response URL when this device stops receiving.
 */
const val GET_CONTENT = "/api/v3/get_content"
const val WRITE_CONTENT = "/api/v3/write_content"
const val GET_ENCRYPTED_CONTENT = "/api/v3/get_encrypted_content"
const val DEVICE_INFO = "/api/v3/device_info"
const val GET_AVAILABLE_STORAGES = "/api/v3/get_list_available_storages"
const val EMIT = "/api/v3/emit"
const val ON = "/api/v3/on"
const val SELECT_REMOTE_STORAGE = "/api/v3/select_remote_storage"
const val COPY_FILE = "/api/v3/copy_file"

const val EMERGENCY_DOCUMENTS_GET = "/api/emergency_db"
const val EMERGENCY_DOCUMENTS_GET_DOCUMENT_CONTENT = "/api/emergency_content"
const val EMERGENCY_DOCUMENTS_EXPORT = "/api/emergency_export"
const val EMERGENCY_DOCUMENTS_CHECK_EXPORT_DESTINATION_EXIST = "/api/emergency_check_export_destination_exist"
const val EMERGENCY_DOCUMENTS_EDIT_PERSON = "/api/emergency_person"
const val EMERGENCY_DOCUMENTS_EDIT_DOCUMENTS = "/api/emergency_documents"

/**
 * Backup routes are top-level paths with no /api prefix, and they share one route table with the
 * /api routes.
 */
const val WIFI_BACKUP_API_FILE_INFO = "/file_info"
const val WIFI_BACKUP_API_UPLOAD_FILE = "/upload_file"
const val WIFI_BACKUP_API_PING = "/ping"
const val WIFI_TRANSFER_BACKUP_COMPLETED = "/completed"

/**
 * Restore routes, all served as GET.
 */
const val WIFI_RESTORE_API_GET_DATABASE = "/get_database"
const val WIFI_RESTORE_API_GET_ENCRYPTED = "/get_encrypted"
const val WIFI_RESTORE_API_GET_FILE = "/get_file"

/**
 * Event names exported to JavaScript through getConstants, where each key maps to a value equal to
 * itself.
 */
const val WIFI_BACKUP_FILE_INFO = "WIFI_BACKUP_FILE_INFO"
const val WIFI_BACKUP_UPLOAD_FILE_SUCCESS = "WIFI_BACKUP_UPLOAD_FILE_SUCCESS"
const val WIFI_BACKUP_COMPLETED = "WIFI_BACKUP_COMPLETED"
const val WIFI_BACKUP_PING = "WIFI_BACKUP_PING"

const val WIFI_RESTORE_GET_DATABASE = "WIFI_RESTORE_GET_DATABASE"
const val WIFI_RESTORE_GET_FILE = "WIFI_RESTORE_GET_FILE"
const val WIFI_RESTORE_GET_HASHPATH = "WIFI_RESTORE_GET_HASHPATH"

/**
 * Also exported through getConstants, so its key is the message text itself, spaces included.
 */
const val START_LOCAL_WEB_SERVER_ERROR_MESSAGE = "Start local web server message"
const val SAVE_EMERGENCY_SUCCESSFULLY = "SAVE_EMERGENCY_SUCCESSFULLY"

class LocalWebServerModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    /**
     * Single route table for the module; AirTransferReceivingManager is handed this same instance
     * in startServer.
     */
    val server = AsyncHttpServer()
    /**
     * Event loop the server listens on; only stop() shuts it down, and the other stop methods stop
     * just the HTTP server.
     */
    private val asyncServer = AsyncServer()
    /**
     * One emitter shared by the backup and restore callbacks.
     */
    private val reactEventEmitter = ReactEventEmitter()
    /**
     * Set to true after listen in startServer and to false by every stop method, so it tracks what
     * this module did rather than whether the port is actually bound.
     */
    private var isAlive: Boolean = false
    /**
     * The restore handlers set this to true, the backup completion handler sets it back to false,
     * and every stop method also clears it.
     */
    private var isBusy: Boolean = false
    /**
     * Shared instance for this context; only the two transfer modes start it, and every stop
     * method stops it.
     */
    private var multiCastDnsService = MultiCastDNSService.getInstance(reactContext)

    /**
     * The server listens as soon as the bridge constructs the module, so a first start call finds
     * isAlive true and does not register the routes a second time.
     */
    init {
        startServer()
    }

    override fun getName(): String {
        return LocalWebServerModule::class.java.simpleName
    }

    @ReactMethod
    fun start(promise: Promise) {
        if (!isAlive) {
            startServer()
        }
        // getIpAddress returns a pair: the first element is used as the host, and the second,
        // converted to Int, decides whether that address is used.
        val ipAddress = reactContext.getIpAddress()

        if (ipAddress.second.toInt() == 0) {
            promise.resolve("http://localhost:9999")
        } else {
            promise.resolve("http://${ipAddress.first}:9999")
        }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        server.stop()
        // Only this stop method also stops the AsyncServer event loop.
        asyncServer.stop()
        isAlive = false
        isBusy = false
        multiCastDnsService.stop()
        promise.resolve(true)
    }

    @ReactMethod
    fun startWifiTransfer(promise: Promise) {
        // The flag is set before the address check, so a rejection below leaves it true and the
        // server running.
        HttpSharedInstance.isStartedWifiTransfer = true

        if (!isAlive) {
            startServer()
        }

        val ipAddress = reactContext.getIpAddress()
        // Without a usable address there is no URL to advertise, so the promise is rejected and
        // multicast DNS is not started.
        if (ipAddress.second.toInt() == 0) {
            promise.reject("Error", "Starting server is failed")
            return
        }
        // Advertises port 9999 under an instance name made of a fixed prefix plus the device name
        // from Settings.Global. If that setting is missing, getString returns null, and Kotlin
        // string concatenation appends the text "null". The attribute map carries the full URL,
        // the device name and the device type.
        multiCastDnsService.start(
            9999,
            "thinktechsales_" + Settings.Global.getString(
                reactContext.contentResolver,
                Settings.Global.DEVICE_NAME
            ),
            "_thinktechsales._tcp.",
            mapOf(
                "IPAddress" to "http://${ipAddress.first}:9999",
                "DeviceName" to Settings.Global.getString(
                    reactContext.contentResolver,
                    Settings.Global.DEVICE_NAME
                ),
                "DeviceType" to "Android",
            )
        )
        // Resolves with the same URL that was advertised as IPAddress.
        promise.resolve("http://${ipAddress.first}:9999")
    }

    @ReactMethod
    fun stopWifiTransfer(promise: Promise) {
        HttpSharedInstance.isStartedWifiTransfer = false
        // Stops only the HTTP server and the advertisement; the AsyncServer loop stays up, and the
        // next start registers routes and listens again.
        server.stop()
        isAlive = false
        isBusy = false
        multiCastDnsService.stop()
        promise.resolve(true)
    }

    @ReactMethod
    fun startRemoteDevice(email: String, promise: Promise) {
        // Same sequence as startWifiTransfer, but with the remote device flag; it is set before
        // the address check and stays true on rejection.
        HttpSharedInstance.IsStartedRemoteDeviceTransfer = true

        if (!isAlive) {
            startServer()
        }

        val ipAddress = reactContext.getIpAddress()
        if (ipAddress.second.toInt() == 0) {
            promise.reject("Error", "Starting server is failed")
            return
        }

        // Compared with startWifiTransfer, the advertisement adds a Service attribute, the storage
        // type from USBDiscoveryHelper as text, and the given email.
        multiCastDnsService.start(
            9999,
            "thinktechsales_" + Settings.Global.getString(
                reactContext.contentResolver,
                Settings.Global.DEVICE_NAME
            ),
            "_thinktechsales._tcp.",
            mapOf(
                "IPAddress" to "http://${ipAddress.first}:9999",
                "DeviceName" to Settings.Global.getString(
                    reactContext.contentResolver,
                    Settings.Global.DEVICE_NAME
                ),
                "DeviceType" to "Android",
                "Service" to "RemoteDevice",
                "StorageType" to USBDiscoveryHelper.getStorageType().toString(),
                "email" to email
            )
        )
        // Set only on the success path, after the advertisement starts; a rejected start leaves
        // the previous value in place.
        ATHttpSharedInstance.currentDnsServiceName = "RemoteDevice"
        promise.resolve("http://${ipAddress.first}:9999")
    }

    @ReactMethod
    @Throws(JSONException::class)
    fun stopReceiverRemoteDevice(promise: Promise) {
        // The peer is notified only when a response URL has been recorded; otherwise the method
        // goes straight to shutting down.
        if (HttpSharedInstance.responseUrl != null) {
            val data = JSONObject().apply {
                put("storage_type", "RemoteDeviceStorage")
            }

            val params = JSONObject().apply {
                put("event_name", "REMOTE_SERVER_STOPPED")
                put("data", data)
            }

            // The posted body nests as {"action_name": 6, "params": {"event_name":
            // "REMOTE_SERVER_STOPPED", "data": {"storage_type": "RemoteDeviceStorage"}}}.
            val json = JSONObject().apply {
                put("action_name", 6)
                put("params", params)
            }
            // Notify the peer at the response URL that this remote server stopped
            val asyncHttpPost =
                AsyncHttpPost(HttpSharedInstance.responseUrl + EMIT)
            asyncHttpPost.body = JSONObjectBody(json)
            // The request is fire-and-forget: the callback ignores both the error and the result,
            // and the server is stopped below without waiting for the reply.
            AsyncHttpClient.getDefaultInstance()
                .execute(asyncHttpPost) { e, result -> }
        }

        // From here the shutdown matches stopRemoteDevice.
        HttpSharedInstance.IsStartedRemoteDeviceTransfer = false
        server.stop()
        isAlive = false
        isBusy = false
        multiCastDnsService.stop()
        promise.resolve(true)
    }

    @ReactMethod
    fun stopRemoteDevice(promise: Promise) {
        // Ends remote device mode without notifying any peer.
        HttpSharedInstance.IsStartedRemoteDeviceTransfer = false
        server.stop()
        isAlive = false
        isBusy = false
        multiCastDnsService.stop()
        promise.resolve(true)
    }

    @ReactMethod
    fun isRunning(promise: Promise) {
        // Reports the module's flag rather than probing the port.
        promise.resolve(isAlive)
    }

    private fun startServer() {
        // AirTransferReceivingManager is handed the server before any of this module's routes are
        // added and before listen is called.
        AirTransferReceivingManager.embeddedIn(reactContext, server)

        // The thumbnail and content patterns are regexes covering every path under /t/ and /v/.
        server.get(COMMON_GET_THUMBNAIL, ThumbnailApiCallback(reactContext))
        server.get(COMMON_GET_CONTENT, CommonApiCallback())
        server.get(GET_BACKUP_DB, GetBackupDBCallback())
        server.get(DEVICE_BATTERY_INFO, GetDeviceBatteryInfoCallback(reactContext))
        server.get(GET_DNS_SERVICE_NAME, GetDnsServiceName())

        configForRemoteDevice()

        configForCopyFile()

        configForLocalFileViewFeature()

        configForBackupFeature()

        configForRestoreFeature()

        configForEmergencyFeature()

        // Listening starts only after every route group is registered, so requests never meet a
        // partly built route table. Port 9999 is the same number used in every URL and
        // advertisement here.
        server.listen(asyncServer, 9999)
        // Set as soon as listen returns, without checking whether binding succeeded.
        isAlive = true
    }

    private fun configForRemoteDevice() {
        // Read routes are GET, and the routes that carry a request body (emit, on, write, storage
        // selection) are POST.
        server.get(GET_CONTENT, GetContentApiCallback())
        server.get(GET_ENCRYPTED_CONTENT, GetEncryptedContentApiCallback(reactContext))
        server.get(DEVICE_INFO, GetDeviceInfoApiCallback(reactContext))
        server.get(GET_AVAILABLE_STORAGES, GetAvailableStoragesApiCallback(reactContext))
        server.post(EMIT, EmitApiCallback(reactContext))
        server.post(ON, OnApiCallback(reactContext))
        server.post(WRITE_CONTENT, WriteContentApiCallback())
        server.post(SELECT_REMOTE_STORAGE, SelectRemoteStorageApiCallback(reactContext))
    }

    private fun configForCopyFile() {
        server.post(COPY_FILE, CopyFileApiCallback(reactContext))
    }

    /**
     * The local thumbnail route is one fixed path, while local content uses a regex covering every
     * path under /vl/.
     */
    private fun configForLocalFileViewFeature() {
        server.get(COMMON_GET_LOCAL_THUMBNAIL, ThumbnailLocalApiCallback(reactContext))
        server.get(COMMON_GET_LOCAL_CONTENT, ViewLocalApiCallback())
    }

    private fun configForBackupFeature() {
        // The file info and ping handlers receive the shared emitter; the upload handler gets only
        // the context.
        server.post(WIFI_BACKUP_API_FILE_INFO, WifiBackupApiFileInfoCallback(reactContext, reactEventEmitter))
        server.post(WIFI_BACKUP_API_UPLOAD_FILE, WifiBackupApiUploadFileCallback(reactContext))
        server.get(WIFI_BACKUP_API_PING, WifiBackupApiCallback(reactContext, reactEventEmitter))
        // The completion handler gets a lambda that clears isBusy, the only place outside the stop
        // methods where the flag returns to false.
        server.get(WIFI_TRANSFER_BACKUP_COMPLETED, WifiTransferBackupCompletedCallback(reactContext) {
            isBusy = false
        })
    }

    private fun configForRestoreFeature() {
        // isBusy is a Boolean passed by value, so this handler receives its value at registration
        // time, which is false on the first start. The lambda is how the handler sets the module's
        // flag to true.
        server.get(
            WIFI_RESTORE_API_GET_DATABASE, WifiRestoreGetDatabaseApiCallback(
                reactContext,
                reactEventEmitter,
                isBusy,
                { isBusy = true }))
        // The encrypted-data handler receives only the lambda that marks the module busy.
        server.get(WIFI_RESTORE_API_GET_ENCRYPTED, WifiRestoreGetEncryptedApiCallback() {
            isBusy = true
        })
        // The file handler gets the emitter but has no access to isBusy.
        server.get(WIFI_RESTORE_API_GET_FILE, WifiRestoreGetFileApiCallback(reactContext, reactEventEmitter))
    }

    /**
     * Read routes are GET; the person and document edits are POST and receive the React context.
     */
    private fun configForEmergencyFeature() {
        server.get(EMERGENCY_DOCUMENTS_GET, GetEmergencyDBCallback())
        server.get(EMERGENCY_DOCUMENTS_GET_DOCUMENT_CONTENT, GetEDContentDBCallback())
        server.get(EMERGENCY_DOCUMENTS_EXPORT, ExportEDCallback())
        server.get(EMERGENCY_DOCUMENTS_CHECK_EXPORT_DESTINATION_EXIST, CheckEDExportDestExistCallback())
        server.post(EMERGENCY_DOCUMENTS_EDIT_PERSON, EditEmergencyPersonCallback(reactContext))
        server.post(EMERGENCY_DOCUMENTS_EDIT_DOCUMENTS, EditEmergencyDocumentsCallback(reactContext))
    }

    /**
     * Every key maps to a value equal to itself, so JavaScript reads, for example,
     * WIFI_BACKUP_PING as "WIFI_BACKUP_PING".
     */
    override fun getConstants(): MutableMap<String, Any> {
        return mutableMapOf(
            WIFI_BACKUP_FILE_INFO to WIFI_BACKUP_FILE_INFO,
            WIFI_BACKUP_UPLOAD_FILE_SUCCESS to WIFI_BACKUP_UPLOAD_FILE_SUCCESS,
            WIFI_BACKUP_COMPLETED to WIFI_BACKUP_COMPLETED,
            WIFI_BACKUP_PING to WIFI_BACKUP_PING,

            START_LOCAL_WEB_SERVER_ERROR_MESSAGE to START_LOCAL_WEB_SERVER_ERROR_MESSAGE,

            WIFI_RESTORE_GET_DATABASE to WIFI_RESTORE_GET_DATABASE,
            WIFI_RESTORE_GET_FILE to WIFI_RESTORE_GET_FILE,
            WIFI_RESTORE_GET_HASHPATH to WIFI_RESTORE_GET_HASHPATH,

            SAVE_EMERGENCY_SUCCESSFULLY to SAVE_EMERGENCY_SUCCESSFULLY
        )
    }
}
