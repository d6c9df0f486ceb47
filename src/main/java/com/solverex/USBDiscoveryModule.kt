/*
 * Connects JavaScript to native USB and storage work through a React Native module. Each
 * @ReactMethod either answers its Promise directly from USBDiscoveryHelper, the file system or a
 * hash library, or builds a parameter map and starts a BackgroundJob that settles the Promise
 * itself. Running jobs are tracked in one concurrent map under keys of the form "<kind>.<id>".
 * Starting a job first stops any job with the same key, and the cancel methods stop every job
 * whose key starts with "<kind>.". Hardware and helper events arrive through the callback
 * registered in init and are re-emitted to JavaScript, mostly with an attachedStorageType body.
 */
package com.solverex

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.util.Log
import at.favre.lib.crypto.bcrypt.BCrypt
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.solverex.community.usb.DDKExFat.DDKExFatUSBCommunity
import com.solverex.helper.CopyFileHelper
import com.solverex.helper.USBDiscoveryHelper
import com.solverex.helper.dgLog
import com.solverex.helper.getIpAddress
import com.solverex.jobs.BackgroundJob
import com.solverex.jobs.CompleteWifiRestoreBackgroundJob
import com.solverex.jobs.CopyDesktopAppToUSBBackgroundJob
import com.solverex.jobs.CopyFileFromDeviceToUSBBackgroundJob
import com.solverex.jobs.CopyFileFromUSBToInfinitiKloudFolderBackgroundJob
import com.solverex.jobs.CrytoFileBackgroundJob
import com.solverex.jobs.DecrytoFileBackgroundJob
import com.solverex.jobs.DeleteDesktopFileBackgroundJob
import com.solverex.jobs.DeleteUSBFileBackgroundJob
import com.solverex.jobs.DeviceInfoBackgroundJob
import com.solverex.jobs.DownloadDataBaseBackgroundJob
import com.solverex.jobs.DownloadEncyptedInfoBackgroundJob
import com.solverex.jobs.DownloadFileBackgroundJob
import com.solverex.jobs.DownloadRestoreFileBackgroundJob
import com.solverex.jobs.GetChecksumCRCByNameBackgroundJob
import com.solverex.jobs.HashFileFromPathBackgroundJob
import com.solverex.jobs.HashFileFromUSBBackgroundJob
import com.solverex.jobs.JSONWriterBackgroundJob
import com.solverex.jobs.OpenInFilesBackgroundJob
import com.solverex.jobs.RestoreFilesToContactsBackgroundJob
import com.solverex.jobs.ShareFilesBackgroundJob
import com.solverex.jobs.StartBackupPhotoBackgroundJob
import com.solverex.jobs.ThumbnailImageGeneratorBackgroundJob
import com.solverex.jobs.UploadFileBackgroundJob
import com.solverex.social.FacebookBackup
import com.solverex.utils.ISCopy
import com.solverex.utils.stringextensions.md5
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.security.MessageDigest
import java.util.ArrayList
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.json.JSONException

// Reads the stream line by line; on a read error returns what was read so far.
fun InputStream?.asString(): String {
  // A null receiver yields an empty string instead of throwing, so a possibly absent stream can be
  // passed straight in.
  if (this === null) return ""
  val br = BufferedReader(InputStreamReader(this))
  var str = ""
  return try {
    // Each line is appended with "\n", so a final newline is added even when the stream has none:
    // "a\nb" becomes "a\nb\n".
    generateSequence { br.readLine() }.forEach { line ->
      str = str + line + "\n"
    }
    str
  } catch (e: Exception) {
    str
  } finally {
    // Closing the BufferedReader also closes the wrapped InputStreamReader and stream, whether
    // reading succeeded or failed.
    br.close()
  }
}

/**
 * Passes the job, buffer size and isActive flag straight to ISCopy. The Long returned is whatever
 * ISCopy.go() reports, and bufferSize defaults to Kotlin's DEFAULT_BUFFER_SIZE.
 */
fun InputStream.copyToCancellable(out: OutputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE, job: BackgroundJob, isActive: Boolean = true): Long {
  return ISCopy(this, out, bufferSize, job, isActive).go()
}

/**
 * USBDiscoveryPackage creates one instance per React context. Constructing it immediately installs
 * the helper event callback and caches SD card state.
 */
class USBDiscoveryModule (reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    private val  _reactContext : ReactApplicationContext = reactContext
    /**
     * Keys look like "deleteUSBFile./photos/a.jpg". The map is concurrent, so the detach handler's
     * clear and the bridge calls can touch it without extra locking.
     */
    private val _backgroundJobs = ConcurrentHashMap<String, BackgroundJob>()
    /**
     * Public and mutable. In this class it is only read by uploadFile and set back to null by
     * clearJobs.
     */
    var client: OkHttpClient? = null

    init {
        // The callback turns helper event strings into events emitted to JavaScript. The when has
        // no else branch, so any string not listed is silently ignored.
        USBDiscoveryHelper.setup(_reactContext
        ) { event ->
            val eventEmitter =
                _reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)

            when (event) {
                "android.hardware.usb.action.USB_DEVICE_DETACHED" -> {
                    // For the system detach broadcast, the cached sdCards list is replaced with
                    // the currently mounted removable volumes, but only while the helper reports
                    // no active device.
                    val allRemovable = USBDiscoveryHelper.getRemovableVolumes(_reactContext)
                    val storageMounted = allRemovable.filter { item ->
                        item.state == Environment.MEDIA_MOUNTED
                    }
                    if(USBDiscoveryHelper.isNotActive()){
                        USBDiscoveryHelper.sdCards = storageMounted
                        Log.d("USBDiscoveryModule", "sdCards allRemovable ${allRemovable.size}")
                        Log.d("USBDiscoveryModule", "sdCards storageMounted ${storageMounted.size}")
                    }
                    val body = Arguments.createMap().apply {
                        putString("attachedStorageType", "USBStorage")
                    }
                    eventEmitter.emit("DETACHED_USB", body)
                    // Drops every tracked job from the map without calling stop on it. After a
                    // detach, the cancel methods can no longer reach jobs that were started before
                    // it.
                    _backgroundJobs.clear();
                }
                "DETACHED_USB" -> {
                    val body = Arguments.createMap().apply {
                        putString("attachedStorageType", "USBStorage")
                    }
                    eventEmitter.emit("DETACHED_USB", body)
                }
                "UNSUPPORT_USB" -> {
                    eventEmitter.emit("UNSUPPORT_USB", null)
                }
                "FOUND_USB" -> {
                    // FOUND_USB is renamed on the way out: JavaScript receives ATTACHED_USB with
                    // storage type "USBStorage".
                    val body = Arguments.createMap().apply {
                        putString("attachedStorageType", "USBStorage")
                    }
                    eventEmitter.emit("ATTACHED_USB", body)
                }
                 "FOUND_USB_UNSUPPORTED" -> {
                    // An unsupported device also raises ATTACHED_USB. It differs from a supported
                    // one only by the body's attachedStorageType value "unsupported".
                    val body = Arguments.createMap().apply {
                        putString("attachedStorageType", "unsupported")
                    }
                    eventEmitter.emit("ATTACHED_USB", body)
                }
                "USB_PERMISSION_NOT_GRANTED", "NO_CARD" -> {
                    // these events are not forwarded to JS
                }
                "ANALYZING_USB" -> {
                    val body = Arguments.createMap().apply {
                        putString("attachedStorageType", "USBStorage")
                    }
                    eventEmitter.emit("ANALYZING_USB", body)
                }
                "ATTACHED_USB" -> {
                    Log.d("USBDiscoveryModule", "ATTACHED_USB")
                    val body = Arguments.createMap().apply {
                        putString("attachedStorageType", "USBStorage")
                    }
                    eventEmitter.emit("ATTACHED_USB", body)
                }
            }
        }

        USBDiscoveryHelper.cacheSDCard(_reactContext)
    }

    private fun getServerPathInternal(withV: Boolean = true): String {
        val myIP = _reactContext.getIpAddress();
        val ipAddress = myIP.first
        val ipValue = myIP.second
        if (ipValue == 0) {
            return "http://localhost:9999" + (if (withV) "/v" else "")
        } else {
            return "http://" + ipAddress + ":9999" + (if (withV) "/v" else "")
        }
    }

    override fun getName(): String {
        // JavaScript uses the class's simple name, "USBDiscoveryModule", as the module name.
        // Several job keys below also embed it through getName(), so renaming the class changes
        // both.
        return this::class.java.simpleName
    }

    /**
     * Exports event names as constants whose values equal their keys. This includes four
     * FACEBOOK_ON_* names that CONSTANTS does not define.
     */
    override fun getConstants(): MutableMap<String, Any> {
        val constants: MutableMap<String, Any> = HashMap()
        constants["ANALYZING_USB"] = "ANALYZING_USB"
        constants["ATTACHED_USB"] = "ATTACHED_USB"
        constants["DETACHED_USB"] = "DETACHED_USB"
        constants["UNSUPPORT_USB"] = "UNSUPPORT_USB"
        constants["FOUND_USB"] = "FOUND_USB"
        constants["GENERATED_THUMBNAIL"] = "GENERATED_THUMBNAIL"
        constants["SCREEN_ON"] = "SCREEN_ON"
        constants["GET_CHECKSUM_CRC_BY_NAME"] = "GET_CHECKSUM_CRC_BY_NAME"
        constants["DETECT_USB_TYPE"] = "DETECT_USB_TYPE"
        constants["DETECT_STORAGES"] = "DETECT_STORAGES"
        constants["RETRY_PLUGIN"] = "RETRY_PLUGIN"
        constants["REMOTE_STORAGE_SELECTED"] = "REMOTE_STORAGE_SELECTED"
        constants["REMOTE_SERVER_STOPPED"] = "REMOTE_SERVER_STOPPED"
        constants["FACEBOOK_ON_PROGRESS"] = "FACEBOOK_ON_PROGRESS"
        constants["FACEBOOK_ON_COMPLETED"] = "FACEBOOK_ON_COMPLETED"
        constants["FACEBOOK_ON_ERROR"] = "FACEBOOK_ON_ERROR"
        constants["FACEBOOK_ON_CANCELLED"] = "FACEBOOK_ON_CANCELLED"
        constants["REQUEST_LOG_CLOUD"] = "REQUEST_LOG_CLOUD"
        return constants
    }

    @ReactMethod
    fun isFoundUsb(promise: Promise) {
        // A device counts as found whenever the helper returns a non-null active mass-storage
        // device.
        val isActive = USBDiscoveryHelper.getActiveMassStorageDevice(_reactContext) != null
        promise.resolve(isActive)
    }

    @ReactMethod
    fun getEnvironmentPaths(promise: Promise) {
        val paths = Arguments.createMap()
        val storageManager = _reactContext.getSystemService(Context.STORAGE_SERVICE) as StorageManager;
        // getPrimaryStorageVolume needs API 24. The value sent under DIRECTORY_PRIMARY is whatever
        // StorageVolume.toString() returns.
        val volume: StorageVolume  = storageManager.getPrimaryStorageVolume();
        paths.putString("DIRECTORY_PRIMARY", volume.toString())
        promise.resolve(paths)
    }

    @ReactMethod
    fun checkFileExisted(hashpath: String, promise: Promise) {
        // With no active USB device the answer is null, which JavaScript sees as different from
        // false.
        if (USBDiscoveryHelper.isNotActive()) {
            promise.resolve(null)
            return
        }
        // The path is lowercased and prefixed with ".backup", so hashpath "/AB/c.jpg" is checked
        // as ".backup/ab/c.jpg".
        promise.resolve(USBDiscoveryHelper.checkExistByPath(".backup${hashpath.lowercase()}"))
    }

    @ReactMethod
    fun getSDCardId(usbType: String?, promise: Promise) {
        try {
            val arg = Arguments.createArray()
            val storages = USBDiscoveryHelper.getRemovableVolumes(_reactContext)
            // For exFAT, the cached sdCards UUIDs are returned only when more than one removable
            // volume is mounted. With 0 or 1 mounted, or an empty cache, the array stays empty.
            // Any other type, including null, lists the UUID of every removable volume, mounted or
            // not. Example: 2 mounted volumes and a cache of 2 give both cached UUIDs.
            if (!USBDiscoveryHelper.isNullOrEmpty(usbType) && usbType == "exfat") {
                val storageMounted = storages.filter { item ->
                    item.state == Environment.MEDIA_MOUNTED
                }
                val sdCardCount = storageMounted.size
                if (sdCardCount > 1 && !USBDiscoveryHelper.sdCards.isNullOrEmpty()) {
                    for (s in USBDiscoveryHelper.sdCards!!) {
                        arg.pushString(s.uuid)
                    }
                }
            } else {
                for (s in storages) {
                    arg.pushString(s.uuid)
                }
            }
            promise.resolve(arg)
        } catch (e: Exception) {
            Log.d("USBDiscoveryModule", "getSDCardId error ${e}")
            // Errors resolve null instead of rejecting.
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun computeDefaultFileSize(promise: Promise) {
        if(USBDiscoveryHelper.isNotActive()) {
            // This early exit and the error path answer the number 0, while the success path
            // answers a decimal string, so callers receive both types.
            promise.resolve(0)
            return
        }
        try {
            // Both lookups must succeed to produce a size: 120 and 80 bytes give "200". If either
            // file info is null, the result is "0".
            val dataFileInfo = USBDiscoveryHelper.getFileInfo(".backup/.data.json")
            val settingFileInfo = USBDiscoveryHelper.getFileInfo(".backup/.settings.json")
            val totalSize = settingFileInfo?.let { settingSize ->
                dataFileInfo?.let{ dataSize ->
                    settingSize.length + dataSize.length
                }
            } ?: 0L
            promise.resolve(totalSize.toString())
        }catch (e: Exception) {
            promise.resolve(0)
        }
    }

    @ReactMethod
    fun saveJSONFile(filename: String, content: String, promise: Promise) {
        // Saves to the same filename replace each other: a job already registered under
        // "saveJSONFile.<filename>" is stopped before the new one takes the key.
        if (_backgroundJobs["saveJSONFile.${filename}"] != null)
            clearJobs("saveJSONFile.${filename}")

        val jwbj = JSONWriterBackgroundJob()
        _backgroundJobs["saveJSONFile.${filename}"] = jwbj

        val params = hashMapOf<String, Any?>(
            "reactContext" to _reactContext,
            "promise" to promise,
            "filename" to filename,
            "content" to content
        )

        jwbj.start(params)
    }

    @ReactMethod
    fun cancelSaveJSONFile(promise: Promise) {
        // Resolves first, then stops every save job, whatever its filename.
        promise.resolve(null)
        clearJobs("saveJSONFile.")
    }

    @ReactMethod
    fun deleteUSBFile(path: String, isRoot: Boolean, promise: Promise) {
        // The key uses the path as given, but the job receives it lowercased. So "/A" and "/a" get
        // separate keys even though both delete the same lowercased path.
        if (_backgroundJobs["deleteUSBFile.${path}"] != null)
            clearJobs("deleteUSBFile.${path}")

        val dufbbj = DeleteUSBFileBackgroundJob()
        _backgroundJobs["deleteUSBFile.${path}"] = dufbbj
        val params = hashMapOf<String, Any?>(
            "promise" to promise,
            "isRoot" to isRoot,
            "path" to path.lowercase(),
        )
        dufbbj.start(params)
    }

    @ReactMethod
    fun cancelDeleteUSBFile(promise: Promise) {
        promise.resolve(null)
        clearJobs("deleteUSBFile.")
    }

    @ReactMethod
    fun deleteDesktopFile(path: String, promise: Promise) {
        // Desktop paths keep their case in both the key and the job parameter.
        if (_backgroundJobs["deleteDesktopFile.${path}"] != null)
            clearJobs("deleteDesktopFile.${path}")

        val ddfbbj = DeleteDesktopFileBackgroundJob()
        _backgroundJobs["deleteDesktopFile.${path}"] = ddfbbj
        val params = hashMapOf<String, Any?>(
            "promise" to promise,
            "path" to path
        )
        ddfbbj.start(params)
    }

    @ReactMethod
    fun cancelDeleteDesktopFile(promise: Promise) {
        promise.resolve(null)
        clearJobs("deleteDesktopFile.")
    }

    @ReactMethod
    fun cancelBackgroundJob(name: String, promise: Promise) {
        // Generic cancel. The name must be the key's kind without the trailing dot; for example
        // "storeFilesContact" stops every restoreFilesToContacts job.
        Log.d("USBDiscoveryModule", "Cancel background job ${name}.")
        promise.resolve(null)
        clearJobs("${name}.")
    }

    @ReactMethod
    fun shareFiles(displayMessage: String, paths: ReadableArray, promise: Promise) {
        // All existing share jobs are stopped and removed here. The new job gets a random UUID
        // key, so only the newest share job remains in the map after this call.
        val jobs = _backgroundJobs.filterKeys { item -> item.startsWith("shareFiles.")}
        val iterator = jobs.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            val key = item.key
            val bj = item.value
            bj.stop()
            _backgroundJobs.remove(key)
        }

        val bj = ShareFilesBackgroundJob()
        _backgroundJobs["shareFiles.${UUID.randomUUID()}"] = bj

        val params = hashMapOf<String, Any?>();
        // Each entry becomes {filename, hashpath}, with "/" put in front and case kept: "AB/c"
        // gives "/AB/c". A null map gives filename "" and hashpath "/".
        val filePaths: ArrayList<HashMap<String, Any?>> = ArrayList<HashMap<String, Any?>>();
        for (i in 0 until paths.size()) {
            val hashMap: ReadableMap? = paths.getMap(i)
            val filename: String = hashMap?.getString("filename") ?: ""

            val hashpath: String = hashMap?.getString("hashpath") ?: ""

            val item: HashMap<String, Any?> = HashMap<String, Any?>();
            item["filename"] = filename
            item["hashpath"] = "/$hashpath"

            filePaths.add(item)
        }

        params["promise"] = promise
        params["reactContext"] = _reactContext
        // currentActivity is read at call time and may be null when no activity is attached.
        params["activity"] = currentActivity
        params["filePaths"] = filePaths
        params["displayMessage"] = displayMessage

        bj.start(params)
    }

    @ReactMethod
    fun restoreFilesToContacts(filename: String, hashpath: String, isEncryptFile: Boolean?, keyString: String?, promise: Promise) {
        // The key uses the kind "storeFilesContact" and the hashpath as given. The job receives
        // the path lowercased with "/" in front.
        if (_backgroundJobs["storeFilesContact.${hashpath}"] != null)
            clearJobs("storeFilesContact.${hashpath}")

        val rfbbj = RestoreFilesToContactsBackgroundJob()
        _backgroundJobs["storeFilesContact.${hashpath}"] = rfbbj

        val params = hashMapOf<String, Any?>(
                "promise" to promise,
                "reactContext" to _reactContext,
                "filename" to filename,
                "hashpath" to "/${hashpath.lowercase()}",
                "isEncryptFile" to isEncryptFile
        )

        // keyString is added only when isEncryptFile is true and a key is supplied. isEncryptFile
        // itself is passed on as given and may be null.
        if (isEncryptFile == true && keyString != null) {
            Log.d("Jordan", "encrypt true")
            params["keyString"] = keyString
        }else {
            Log.d("Jordan", "encrypt false")
        }

        rfbbj.start(params)
    }

    @ReactMethod
    fun cancelShareFiles(promise: Promise) {
        promise.resolve(null)
        clearJobs("shareFiles.")
    }

    @ReactMethod
    fun copyFileFromPhoneToUSB(from: String, to: String, promise: Promise) {
        // Copies are keyed by destination. Two copies to the same target replace each other, while
        // copies from one source to different targets run side by side.
        if (_backgroundJobs["copyFileFromPhoneToUSB.${to}"] != null)
            clearJobs("copyFileFromPhoneToUSB.${to}")

        val cffdtusbbj = CopyFileFromDeviceToUSBBackgroundJob()
        _backgroundJobs["copyFileFromPhoneToUSB.${to}"] = cffdtusbbj

        dgLog("request copy file to: $to")
        val params = hashMapOf<String, Any?>(
            "promise" to promise,
            "from" to from,
            "to" to to,
        )

        cffdtusbbj.start(params)
    }

    @ReactMethod
    fun cancelCopyFileFromPhoneToUSB(promise: Promise) {
        Log.d("USBDiscoveryModule", ":::cancelCopyFileFromPhoneToUSB")
        clearJobs("copyFileFromPhoneToUSB.")
        // This method never resolves the promise itself; settling it is left to
        // CopyFileHelper.cancelFromPhone.
        CopyFileHelper.cancelFromPhone(promise)
        USBDiscoveryHelper.stopNetworkCopyTasks()
    }

    @ReactMethod
    fun cancelCopyDesktopAppToUSB(promise: Promise) {
        Log.d("USBDiscoveryModule", ":::cancelCopyDesktopAppToUSB")
        promise.resolve(null)
        // After the tracked desktop-app copies are stopped, the same phone-copy and network-copy
        // cancellation runs as in cancelCopyFileFromPhoneToUSB.
        clearJobs("copyDesktopAppToUSB.")
        CopyFileHelper.cancelFromPhone(promise)
        USBDiscoveryHelper.stopNetworkCopyTasks()
    }

    @ReactMethod
    fun copyFileFromUSBToInfinitiKloudFolder(filename: String, hashpath: String, isEncryptFile: Boolean?, keyString: String?, promise: Promise) {
        if (_backgroundJobs["copyFileFromUSBToInfinitiKloudFolder.${hashpath}"] != null)
            clearJobs("copyFileFromUSBToInfinitiKloudFolder.${hashpath}")

        val cffufikfbj = CopyFileFromUSBToInfinitiKloudFolderBackgroundJob()
        _backgroundJobs["copyFileFromUSBToInfinitiKloudFolder.${hashpath}"] = cffufikfbj

        val params = hashMapOf<String, Any?>(
            "promise" to promise,
            "filename" to filename,
            "hashpath" to "/${hashpath.lowercase()}",
        )
        // Encryption is requested only when both the flag and the key are present. Otherwise
        // isEncryptFile is sent as false, including when the flag is true but the key is null.
        if (isEncryptFile == true && keyString != null) {
            params["isEncryptFile"] = isEncryptFile
            params["keyString"] = keyString
        }else {
            params["isEncryptFile"] = false
        }

        cffufikfbj.start(params)
    }

    @ReactMethod
    fun cancelCopyFileFromUSBToInfinitiKloudFolder(promise: Promise) {
        promise.resolve(null)
        clearJobs("copyFileFromUSBToInfinitiKloudFolder.")
    }

    @ReactMethod
    fun autoConnect(promise: Promise) {
        try {
            val eventEmitter =
                _reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            val body = Arguments.createMap().apply {
                putString("attachedStorageType", "USBStorage")
            }
            // ANALYZING_USB is emitted and the promise resolved before the helper's autoConnect
            // runs, so JavaScript learns the outcome only through later events. Exceptions are
            // only logged.
            eventEmitter.emit("ANALYZING_USB", body)
            promise.resolve(null)
            USBDiscoveryHelper.autoConnect(_reactContext);
        } catch (ex: Exception) {
            Log.d("USBDiscoveryModule", ":::autoConnect ${ex}")
        }

    }

    @ReactMethod
    fun getServerPath(promise: Promise) {
        promise.resolve(getServerPathInternal());
    }

    @ReactMethod
    fun stopServer(promise: Promise) {
        // Resolves null and does nothing else.
        promise.resolve(null);
    }

    @ReactMethod
    fun generateThumbnail(hashpath: String, isResize: Boolean?, promise: Promise) {
        // Keyed by the hashpath as given, while the job receives it lowercased. isResize may be
        // null and is passed on unchanged.
        val tigbj = ThumbnailImageGeneratorBackgroundJob()
        _backgroundJobs["ThumbnailImageGeneratorBackgroundJob.${hashpath}"] = tigbj

        val params = hashMapOf<String, Any?>(
            "hashpath" to hashpath.lowercase(),
            "isResize" to isResize,
            "reactContext" to _reactContext,
            "promise" to promise,
        )

        tigbj.start(params)
    }

    @ReactMethod
    fun cancelGenerateThumbnail(promise: Promise) {
        promise.resolve(null);
        clearJobs("ThumbnailImageGeneratorBackgroundJob.")
    }

    @ReactMethod
    fun deviceInfo(promise: Promise) {
        val dfbbj = DeviceInfoBackgroundJob()
        // Every call uses the same fixed key, so each one replaces the previous map entry.
        _backgroundJobs["DeviceInfoBackgroundJob."] = dfbbj

        val params = hashMapOf<String, Any?>(
            "reactContext" to _reactContext,
            "promise" to promise,
        )

        dfbbj.start(params)
    }

    @ReactMethod
    fun deviceFreeSpace(promise: Promise) {
        try {
            val partition = USBDiscoveryHelper.getCurrentUSBPartitionInfo()
            if(partition != null)
                // Free space on the current partition is sent as a decimal string.
                promise.resolve(partition.freeSpace.toString())
            promise.resolve(null)
        }catch (e: Exception) {
            promise.reject("Error", e.toString())
        }
    }

    @ReactMethod
    fun openInFiles(displayMessage: String, paths: ReadableArray, promise: Promise) {
        // Uses one fixed key, so a new request stops the previous one. Hashpaths are lowercased
        // here, unlike in shareFiles: "AB/c" becomes "/ab/c".
        if (_backgroundJobs["openInFiles."] != null)
            clearJobs("openInFiles.")

        val filesbbj = OpenInFilesBackgroundJob()
        _backgroundJobs["openInFiles."] = filesbbj

        val params = hashMapOf<String, Any?>()
        val filePaths: ArrayList<HashMap<String, Any?>> = ArrayList<HashMap<String, Any?>>();
        for (i in 0 until paths.size()) {
            val hashMap: ReadableMap? = paths.getMap(i)
            val filename: String = hashMap?.getString("filename") ?: ""

            val hashpath: String = hashMap?.getString("hashpath") ?: ""

            val item: HashMap<String, Any?> = HashMap<String, Any?>();
            item["filename"] = filename
            item["hashpath"] = "/${hashpath.lowercase()}"

            filePaths.add(item)
        }
        params["promise"] = promise
        params["reactContext"] = _reactContext
        params["activity"] = currentActivity
        params["filePaths"] = filePaths
        params["displayMessage"] = displayMessage

        filesbbj.start(params)
    }

    @ReactMethod
    fun writeFileToDevice(filepath: String, content: String, promise: Promise) {
        try {
            // The promise resolves as soon as the write is launched on Dispatchers.IO, without
            // waiting for it. This catch sees only errors raised while launching, not errors from
            // writeText.
            GlobalScope.launch (Dispatchers.IO){
               File(filepath).writeText(content)
            }
            promise.resolve(null)
        }catch (e: Exception) {
            promise.reject("Error", e.toString())
        }
    }

    @ReactMethod
    fun readFileFromDevice(filepath: String, promise: Promise) {
        try {
            val file = File(filepath);
            Log.d("USBDiscoveryModule", "Read file background")
            // Reads the whole file on the calling thread as UTF-8, readText's default. A missing
            // or unreadable file rejects with the exception text.
            promise.resolve(file.readText())
        }catch (e: Exception) {
            promise.reject("Error", e.toString())
        }
    }

    @ReactMethod
    fun getFileDir(promise: Promise) {
        try {
            // Absolute path of the app's private files directory.
            promise.resolve(_reactContext.filesDir.absolutePath)
        }catch (e: Exception) {
            promise.reject("Error", e.toString())
        }
    }

    @ReactMethod
    fun hashBCrypt(password: String, promise: Promise) {
        try {
            val bcrypt: BCrypt.Hasher = BCrypt.withDefaults()
            // Cost 10 means 2^10 key-expansion rounds. The returned string carries the version,
            // cost and salt, so compareBCrypt needs only that string and the password.
            val bcryptHashString = bcrypt.hashToString(10, password.toCharArray())
            Log.d("USBDiscoveryModule", ":::hashBCrypt")
            promise.resolve(bcryptHashString)
        }catch (e: Exception) {
            promise.reject("Error", e.toString())
        }
    }

    @ReactMethod
    fun compareBCrypt(password: String, bcryptHashString: String, promise: Promise) {
        try {
            val bcrypt: BCrypt.Verifyer = BCrypt.verifyer()
            // verify reads the cost and salt from the stored hash string. The promise gets
            // result.verified, which is true only on a match.
            val result = bcrypt.verify(password.toCharArray(), bcryptHashString)
            Log.d("USBDiscoveryModule", ":::hashBCrypt ${result.verified}")
            promise.resolve(result.verified)
        }catch (e: Exception) {
            promise.reject("Error", e.toString())
        }
    }

    @ReactMethod
    fun copyDesktopAppToUSB(name: String, from: String, promise: Promise) {
        // Keyed by the app name, so a second copy under the same name stops the first.
        if (_backgroundJobs["copyDesktopAppToUSB.${name}"] != null)
            clearJobs("copyDesktopAppToUSB.${name}")

        val cdatusbbj = CopyDesktopAppToUSBBackgroundJob()
        _backgroundJobs["copyDesktopAppToUSB.${name}"] = cdatusbbj

        val params = hashMapOf<String, Any?>(
            "promise" to promise,
            "name" to name,
            "from" to from,
        )

        cdatusbbj.start(params);
    }

    @ReactMethod
    fun getDesktopInfo(name: String, promise: Promise) {
        try {
            // The name goes to getFileInfo unchanged, with no lowercasing and no ".backup" prefix.
            // createAt and lastModified are sent as strings, and a missing file resolves null.
            val fileInfo = USBDiscoveryHelper.getFileInfo(name)

            if (fileInfo != null) {
                val data = Arguments.createMap()
                Log.d("USBDiscoveryModule", ":::getDesktopVersion ${fileInfo.createAt}")
                data.putString("createAt", fileInfo.createAt.toString())
                data.putString("lastModified", fileInfo.lastModified.toString())
                data.putString("name", fileInfo.name)
                promise.resolve(data)
            } else {
                promise.resolve(null)
            }
        }catch (e: Exception) {
            promise.reject("Error", e.toString())
        }
    }

    @ReactMethod
    fun getChecksumCRCByName(name: String, promise: Promise) {
        // Keyed by name, so repeating a request for the same name restarts its job.
        if (_backgroundJobs["GET_CHECKSUM_CRC_BY_NAME.${name}"] != null)
            clearJobs("GET_CHECKSUM_CRC_BY_NAME.${name}")

        val gccrcbnbj = GetChecksumCRCByNameBackgroundJob()
        _backgroundJobs["GET_CHECKSUM_CRC_BY_NAME.${name}"] = gccrcbnbj

        Log.d("USBDiscoveryModule", ":::getChecksumCRCByName `GET_CHECKSUM_CRC_BY_NAME.${name}`")

        val params = hashMapOf<String, Any?>(
            "promise" to promise,
            "reactContext" to _reactContext,
            "activity" to currentActivity,
            "name" to name,
        )

        gccrcbnbj.start(params);
    }

    @ReactMethod
    fun hashFileFromUSB(hashpath:String , algorithm: String, promise: Promise) {
        // All USB hash jobs share the key "HASH_FILE_FROM_USB.USBDiscoveryModule". A new request
        // therefore stops the running one before the algorithm name is even checked.
        if(_backgroundJobs["HASH_FILE_FROM_USB.${getName()}"] != null) {
            clearJobs("HASH_FILE_FROM_USB.${getName()}")
        }

        try {
            // Accepted names are lowercase and have no dash. For example "sha256" selects
            // "SHA-256", while "SHA256" or "sha-256" is rejected with the generic path message.
            val algorithmsList = mapOf<String, String>(
                "md5" to  "MD5",
                "sha1" to  "SHA-1",
                "sha224" to  "SHA-224",
                "sha256" to  "SHA-256",
                "sha384" to  "SHA-384",
                "sha512" to  "SHA-512"
            )

            if (!algorithmsList.containsKey(algorithm)){
                throw Exception("Invalid hash algorithm")
            }

            val hashFileFromUSBBackgroundJob = HashFileFromUSBBackgroundJob()
            _backgroundJobs["HASH_FILE_FROM_USB.${getName()}"] = hashFileFromUSBBackgroundJob;
            Log.d("USBDiscoveryModule", ":::hashFileFromUSB `HASH_FILE_FROM_USB.${getName()}`")

            // getInstance can still throw for an algorithm the platform lacks. That also lands in
            // the catch and rejects.
            val messageDigest = MessageDigest.getInstance(algorithmsList[algorithm])

            val params = hashMapOf<String, Any?>(
                "promise" to promise,
                "messageDigest" to messageDigest,
                "hashpath" to hashpath,
                "name" to getName(),
            )

            hashFileFromUSBBackgroundJob.start(params);
        } catch (e: Exception) {
            e.printStackTrace()
            promise.reject("Error","Can not hash file from USB with path: " + hashpath)
        }
    }

    @ReactMethod
    fun hashMd5(string: String, promise: Promise) {
        try {
            val hashMd5 = string.md5()
            Log.d("USBDiscoveryModule", "hashMd5 string " + string)
            promise.resolve(hashMd5)
        }catch (e: Exception) {
            e.printStackTrace()
            promise.reject("Error","Can not hash string: " + string)
        }
    }

    @ReactMethod
    fun cancelHashFileFromPath(promise: Promise) {
        Log.d("USBDiscoveryModule", ":::cancelHashFileFromPath")
        promise.resolve(null)
        clearJobs("HASH_FILE_FROM_PATH.")
    }

    @ReactMethod
    fun hashFileFromPath(filePath: String, promise: Promise) {

        // Keyed by the file path, so hashing the same path again restarts its job. Different paths
        // hash side by side.
        if(_backgroundJobs["HASH_FILE_FROM_PATH.${filePath}"] != null) {
            clearJobs("HASH_FILE_FROM_PATH.${filePath}")
        }

        val hashFileFromDeviceBackgroundJob = HashFileFromPathBackgroundJob()
        _backgroundJobs["HASH_FILE_FROM_PATH.${filePath}"] = hashFileFromDeviceBackgroundJob;
        val params = hashMapOf<String, Any?>(
                "promise" to promise,
                "filePath" to filePath
        )

        hashFileFromDeviceBackgroundJob.start(params);
    }

    @ReactMethod
    fun isExistFileByName( name: String, promise: Promise ){
        Log.d("USBDiscoveryModule", "isExistFileByName ${name}");
        try {
            val haveResult = USBDiscoveryHelper.checkExistByName(name);
            Log.d("USBDiscoveryModule", "isExistFileByName with name ${name} have result ${haveResult}");
            promise.resolve(haveResult)
        }catch (e: Exception) {
            promise.reject("Error", e.toString())
        }
    }

    @ReactMethod
    fun unzipFileByPath(from: String, to: String, promise: Promise) {
        try {

            val outputDirectory = File(to)
            val inputZip = File(from);

            // A missing archive rejects before the output folder is created. Errors from ZipFile
            // itself, such as a corrupt archive, reject with the exception text.
            if(!inputZip.exists()) {
                promise.reject("Error", "File do not exist")
                return
            }

            // if the output directory doesn't exist, create it
            if(!outputDirectory.exists()){
                outputDirectory.mkdirs()
            }

            // The sequence is lazy, so entries are checked, prepared and written one at a time in
            // archive order. An entry that escapes the target throws partway through, and entries
            // written before it stay on disk.
            ZipFile(from).use { zip ->
                zip
                    .entries()
                    .asSequence()
                    .map { entry -> ZipIO(entry, File(outputDirectory, entry.name)) }
                    .map { io ->
                        if (!isInsideDirectory(outputDirectory, io.output)) {
                            // Example: with target /data/out, an entry named "../x.txt" resolves
                            // to /data/x.txt and aborts the whole extraction.
                            throw IOException("Zip entry is outside of the target directory: ${io.entry.name}")
                        }
                        io
                    }
                    .map { io ->
                        // create the directories each entry needs before extracting
                        if (io.entry.isDirectory) {
                            io.output.mkdirs()
                        } else {
                            // Parent folders are created for file entries too, because an archive
                            // need not list a directory entry before the files inside it.
                            io.output.parentFile?.mkdirs()
                        }
                        io
                    }
                    .filter { io -> !io.entry.isDirectory }
                    .forEach { io ->
                        zip.getInputStream(io.entry).use { input ->
                            io.output.outputStream().use { output ->
                                input.copyTo(output)
                            }
                        }
                    }
            }

            // On success the promise resolves with the target folder path exactly as it was passed
            // in.
            promise.resolve(to)
        }catch (e: Exception) {
            promise.reject("Error", e.toString())
        }
    }

    private fun isInsideDirectory(directory: File, file: File): Boolean {
        // Both paths are canonical, so ".." and symlinks are resolved first. Path.startsWith
        // compares whole name elements, so /data/out2/a is not inside /data/out.
        val base = File(directory, "").canonicalFile.toPath()
        val target = file.canonicalFile.toPath()
        return target.startsWith(base)
    }

    @ReactMethod
    fun initExfat(rootUriString: String, promise: Promise) {
        try {
            // Errors reject with the exception object itself instead of a code and message.
            USBDiscoveryHelper.initExfat(_reactContext, rootUriString)
            promise.resolve(null)
        }catch (err: Exception){
            Log.d("USBDiscoveryModule", ":::initExfat error ${err}")
            promise.reject(err)
        }
    }

    @ReactMethod
    fun getAllPermissionsUri(promise: Promise) {
        try {

            // Lists, as strings, every URI this app holds a persisted permission for. If there are
            // none, the array is empty.
            val persistedUris = _reactContext.contentResolver.persistedUriPermissions
            val arg = Arguments.createArray()
            Log.d("USBDiscoveryModule", "permission uri ${persistedUris}")
            if (!persistedUris.isNullOrEmpty()) {
                for (s in persistedUris) {
                    val uri = s.uri.toString()
                    Log.d("USBDiscoveryModule", ":::getAllPermissionsUri ${uri}")
                    arg.pushString(uri)
                }
            }
            promise.resolve(arg)
        }catch (err: Exception){
            Log.d("USBDiscoveryModule", ":::getAllPermissionsUri error ${err}")
            promise.reject(err)
        }
    }

    @ReactMethod
    fun uploadFile(api: String, filePath: String, body: ReadableMap, promise: Promise) {
        // All uploads share the key "uploadFile.USBDiscoveryModule". This clearJobs call passes
        // that full key, so it stops the old job without the OkHttp call cancellation that only
        // the exact prefix "uploadFile." triggers.
        if(_backgroundJobs["uploadFile.${getName()}"] != null) {
            clearJobs("uploadFile.${getName()}")
        }
        val uploadFileBackgroundJob = UploadFileBackgroundJob()
        _backgroundJobs["uploadFile.${getName()}"] = uploadFileBackgroundJob;

        // The module's current client is passed and may be null.
        val params = hashMapOf<String, Any?>(
            "client" to client,
            "promise" to promise,
            "body" to body,
            "filePath" to filePath,
            "api" to api
        )

        uploadFileBackgroundJob.start(params);
    }

    @ReactMethod
    fun cancelUploadFile(promise: Promise) {
        Log.d("USBDiscoveryModule", ":::uploadFile.${getName()}")
        // The prefix "uploadFile." enters clearJobs' special branch, which cancels the job
        // client's queued and running calls before stopping the job.
        clearJobs("uploadFile.")
        promise.resolve(null)
    }

    @ReactMethod
    fun getSSID(promise: Promise) {
        val wifiManager = _reactContext.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager
        var info = wifiManager.connectionInfo

        try {
            // Android returns the SSID in double quotes, or "<unknown ssid>" when it cannot be
            // read. Quotes are stripped, so "\"Home\"" becomes "Home". An unknown SSID or an
            // exception gives "".
            var initialSSID = info.ssid
            Log.d("USBDiscoveryModule", "initialSSID ${initialSSID}")

            if (!initialSSID.contains("<unknown ssid>")) {
                val ssid = initialSSID.replace("\"", "")
                Log.d("USBDiscoveryModule", "ssid ${ssid}")
                promise.resolve(ssid)
            }
            promise.resolve("")
        } catch (e: Exception) {
            promise.resolve("")
        }

    }

    @ReactMethod
    fun downloadDatabaseFile(urlString: String, userEmail: String, promise: Promise){
        // One key for all database downloads. The URL is passed as "api" and the email as "email".
        if(_backgroundJobs["DOWNLOAD_DATA_BASE_FILE.${getName()}"] != null) {
            clearJobs("DOWNLOAD_DATA_BASE_FILE.${getName()}")
        }
        try {
            val downloadDataBaseBackgroundJob = DownloadDataBaseBackgroundJob()
            _backgroundJobs["DOWNLOAD_DATA_BASE_FILE.${getName()}"] = downloadDataBaseBackgroundJob;
            Log.d("USBDiscoveryModule", ":::downloadDatabaseFile `DOWNLOAD_DATA_BASE_FILE.${getName()}`")

            val params = hashMapOf<String, Any?>(
                "promise" to promise,
                "api" to urlString,
                "email" to userEmail
            )
            downloadDataBaseBackgroundJob.start(params);
        }catch (e: Exception) {
           e.printStackTrace()
           promise.reject("Error","Can not download database file with user email: " + userEmail)
        }
    }

    @ReactMethod
    fun downloadEncryptedInfo(encryptedInfoUrlString: String, promise: Promise){
        // One key for all encrypted-info downloads, with the URL passed as "api".
        if(_backgroundJobs["DOWNLOAD_ENCRYTED_INFO.${getName()}"] != null) {
            clearJobs("DOWNLOAD_ENCRYTED_INFO.${getName()}")
        }
        try {
            val downloadEncyptedInfoBackgroundJob = DownloadEncyptedInfoBackgroundJob()
            _backgroundJobs["DOWNLOAD_ENCRYTED_INFO.${getName()}"] = downloadEncyptedInfoBackgroundJob;
            Log.d("USBDiscoveryModule", ":::downloadDatabaseFile `DOWNLOAD_ENCRYTED_INFO.${getName()}`")

            val params = hashMapOf<String, Any?>(
                    "promise" to promise,
                    "api" to encryptedInfoUrlString
            )
            downloadEncyptedInfoBackgroundJob.start(params);
        }catch (e: Exception) {
            e.printStackTrace()
            promise.reject("Error","Can not download encryted info with" )
        }
    }
    @ReactMethod
    fun getRestoreFile(urlString: String, hashKey: String,hashPath: String, isContact: Boolean,isVideo: Boolean, isEncryptFile: Boolean,encryptKeyString: String, filename: String, promise: Promise){
        // All restore downloads share one key, so a new one stops the previous one. Every argument
        // is passed on under its own key, with the URL as "api".
        if(_backgroundJobs["DOWNLOAD_RESTORE_FILE.${getName()}"] != null) {
            clearJobs("DOWNLOAD_RESTORE_FILE.${getName()}")
        }
        try {
            val downloadRestoreFileBackgroundJob = DownloadRestoreFileBackgroundJob()
            _backgroundJobs["DOWNLOAD_RESTORE_FILE.${getName()}"] = downloadRestoreFileBackgroundJob;
            Log.d("USBDiscoveryModule", ":::downloadRestoreFile `DOWNLOAD_RESTORE_FILE.${getName()}`")
            Log.d("USBDiscoveryModule", ":::downloadRestoreFile - isEncryptFile: $isEncryptFile - filename: $filename")
            val params = hashMapOf<String, Any?>(
                "promise" to promise,
                "reactContext" to _reactContext,
                "api" to urlString,
                "hashKey" to hashKey,
                "hashPath" to hashPath,
                "isContact" to isContact,
                "isVideo" to isVideo,
                "isEncryptFile" to isEncryptFile,
                "encryptKeyString" to encryptKeyString,
                "filename" to filename
            )
            downloadRestoreFileBackgroundJob.start(params);
        }catch (e: Exception) {
            e.printStackTrace()
            promise.reject("Error", "Can not download database file with hashKey: " + hashKey + " - hashPath: " + hashPath + " - isContact: " + isContact)
        }
    }

    @ReactMethod
    fun cancelRestoreFile(promise: Promise){
        Log.d("USBDiscoveryModule", ":::DOWNLOAD_RESTORE_FILE.${getName()}")
        // Clears by the full key "DOWNLOAD_RESTORE_FILE.USBDiscoveryModule". That is not exactly
        // "DOWNLOAD_RESTORE_FILE", so clearJobs takes its plain stop path.
        clearJobs("DOWNLOAD_RESTORE_FILE.${getName()}")
        promise.resolve(null)
    }

    @ReactMethod
    fun completeWifiRestore(urlString:String, promise: Promise){
        // One key for all wifi restore completions, with the URL passed as "api".
        if(_backgroundJobs["COMPLETE_WIFI_RESTORE.${getName()}"] != null) {
            clearJobs("COMPLETE_WIFI_RESTORE.${getName()}")
        }
        try {
            val completeWifiRestoreBackgroundJob = CompleteWifiRestoreBackgroundJob()
            _backgroundJobs["COMPLETE_WIFI_RESTORE.${getName()}"] = completeWifiRestoreBackgroundJob;
            Log.d("USBDiscoveryModule", ":::completeWifiRestore `COMPLETE_WIFI_RESTORE.${getName()}`")

            val params = hashMapOf<String, Any?>(
                    "promise" to promise,
                    "api" to urlString
            )
            completeWifiRestoreBackgroundJob.start(params);
        }catch (e: Exception){
            e.printStackTrace()
            promise.reject("Error","Complete wifi restore failed")
        }
    }

    @ReactMethod
    fun writeEncryptData(hashpath: String, email: String, userId: String, promise: Promise) {
        // The "key" parameter and the job id both come from email and userId joined by "_". Email
        // "x" and userId "7" give key "x_7" and job key "writeEncryptData.x_7", so each user has
        // one encrypt job at a time.
        val encryptKey = email + "_" + userId
        if(_backgroundJobs["writeEncryptData.${encryptKey}"] != null) {
            clearJobs("writeEncryptData.${encryptKey}")
        }

        val cryptoFileBackgroundJob = CrytoFileBackgroundJob()
        _backgroundJobs["writeEncryptData.${encryptKey}"] = cryptoFileBackgroundJob
        val params = hashMapOf<String, Any?>(
            "from" to hashpath,
            "promise" to promise,
            "key" to encryptKey,
            "email" to email,
            "user_id" to userId
        )

        cryptoFileBackgroundJob.start(params)
    }

    @ReactMethod
    fun writeDecryptData(hashpath: String, email: String, userId: String, promise: Promise) {
        // Built the same way as writeEncryptData but under its own kind, so an encrypt job and a
        // decrypt job for one user can run at once.
        val encryptKey = email + "_" + userId
        if(_backgroundJobs["writeDecryptData.${encryptKey}"] != null) {
            clearJobs("writeDecryptData.${encryptKey}")
        }

        val decryptoFileBackgroundJob = DecrytoFileBackgroundJob()
        _backgroundJobs["writeDecryptData.${encryptKey}"] = decryptoFileBackgroundJob
        val params = hashMapOf<String, Any?>(
                "from" to hashpath,
                "promise" to promise,
                "key" to encryptKey,
                "email" to email,
                "user_id" to userId
        )

        decryptoFileBackgroundJob.start(params)
    }

    /**
     * Matching uses a plain string prefix, so clearing "deleteUSBFile./a" also stops
     * "deleteUSBFile./ab". filterKeys returns a copy, which lets entries be removed from
     * _backgroundJobs during the loop.
     */
    private fun clearJobs(prefix: String) {
        Log.d("USBDiscoveryModule", ":::clearJobs ${prefix}")
        val prefixJobs = _backgroundJobs.filterKeys { it.startsWith(prefix) }
        val iterator = prefixJobs.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            val key: String = item.key
            val bj: BackgroundJob = item.value
            Log.d("USBDiscoveryModule", ":::clearJobs key ${key}")

            // Only the exact prefixes "uploadFile." and "DOWNLOAD_RESTORE_FILE" enter this branch.
            // It treats each matched job as an UploadFileBackgroundJob and cancels its OkHttp
            // client's queued calls first, then its running calls.
            if(prefix == "uploadFile." || prefix == "DOWNLOAD_RESTORE_FILE") {
                val uploadFileBackgroundJob = bj as UploadFileBackgroundJob
                if (uploadFileBackgroundJob.client != null) {
                    for (call in uploadFileBackgroundJob.client!!.dispatcher.queuedCalls()) call.cancel()
                    for (call in uploadFileBackgroundJob.client!!.dispatcher.runningCalls()) call.cancel()

                    // This clears the module's client field, not the job's.
                    client = null
                }
            }

            // Each job is stopped before its key is removed from the live map.
            bj.stop()
            _backgroundJobs.remove(key)
        }
    }

    @ReactMethod
    fun getHashKeyEncrypt(stringToHash: String, promise: Promise) {
        try {
           // Errors reject with an empty message; the cause is only logged.
           val keyHash = USBDiscoveryHelper.getHashFromStringWithSalt(stringToHash)
           promise.resolve(keyHash);
        }catch (e: Exception) {
           Log.d("USBDiscoveryModule", "getHashFromStringWithSalt error ${e}")
           promise.reject("Error","")
        }
    }

    @ReactMethod
    fun downloadSocialFile(url: String, desPath: String, promise: Promise) {
        // Keyed by URL, so downloading the same URL again restarts it, while different URLs run
        // side by side.
        if(_backgroundJobs["downloadSocialFile.${url}"] != null) {
            clearJobs("downloadSocialFile.${url}")
        }

        val downloadFileBackgroundJob = DownloadFileBackgroundJob()
        _backgroundJobs["downloadSocialFile.${url}"] = downloadFileBackgroundJob
        val params = hashMapOf<String, Any?>(
                "url" to url,
                "desPath" to desPath,
                "promise" to promise,
        )

        downloadFileBackgroundJob.start(params)
    }

    @ReactMethod
    fun startBackupPhoto(params: ReadableMap, promise: Promise) {
        // One key for all photo backups, so a new backup stops the running one.
        if(_backgroundJobs["startBackupPhoto.${getName()}"] != null) {
            clearJobs("startBackupPhoto.${getName()}")
        }

        // The emitter is stored in a static field on FacebookBackup before the job starts, so that
        // class can emit through the current React context.
        FacebookBackup.eventEmitter = _reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        val startBackupPhotoBackgroundJob = StartBackupPhotoBackgroundJob()
        _backgroundJobs["startBackupPhoto.${getName()}"] = startBackupPhotoBackgroundJob
        val jobParams = hashMapOf<String, Any?>(
                "params" to params,
                "promise" to promise,
        )

        startBackupPhotoBackgroundJob.start(jobParams)
    }

    @ReactMethod
    fun stopBackupPhoto(promise: Promise) {
        // The cancel flag is set before the jobs are stopped. Nothing in this class sets it back
        // to false.
        FacebookBackup.isCancelled = true
        clearJobs("startBackupPhoto.")
        promise.resolve(null)
    }

    @ReactMethod
    @Throws(InterruptedException::class)
    fun getUsbFormat(promise: Promise) {
        promise.resolve(USBDiscoveryHelper.getUsbFormat())
    }

    @ReactMethod
    fun updateBackupDestination(dest: String) {
        // Takes no promise, so JavaScript gets no signal of completion or error.
        USBDiscoveryHelper.updateDestination(dest)
    }

    @ReactMethod
    fun disconnectUsb() {
        val eventEmitter =
            _reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        val body = Arguments.createMap().apply {
            putString("attachedStorageType", "USBStorage")
        }
        // Only emits DETACHED_USB with a "USBStorage" body. It neither calls the helper nor clears
        // tracked jobs.
        eventEmitter.emit("DETACHED_USB", body)
    }

    @ReactMethod
    @Throws(IOException::class, JSONException::class)
    fun lockStatus(promise: Promise) {
        // LockStatusCallback resolves the promise with the Boolean that the helper passes to it.
        USBDiscoveryHelper.lockStatus(LockStatusCallback(promise))
    }

    @ReactMethod
    fun getLocalServerPath(promise: Promise) {
        // Same address as getServerPath, without the "/v" suffix.
        promise.resolve(getServerPathInternal(false));
    }

    @ReactMethod
    fun updateRemoteUrlEndPoint(urlEndpoint: String, promise: Promise) {
        dgLog("update remote url: $urlEndpoint")
        USBDiscoveryHelper.initRemoteDevice(urlEndpoint);
        // Resolves true once initRemoteDevice returns, without reporting any result from it.
        promise.resolve(true);
    }


    @ReactMethod
    fun updateRemoteStorageType(storageType: Int, promise: Promise) {
        dgLog("update remote storage type: $storageType")
        USBDiscoveryHelper.updateRemoteStorageType(storageType);
        promise.resolve(true);
    }

    //========== SDCard exFAT ====================
    @ReactMethod
    fun getUsbInfoForExfat(promise: Promise) {
        val usbFs = USBDiscoveryHelper.getUsbFs()
        val result: WritableMap = Arguments.createMap()
        // A non-null getUsbFs() gives usbType -1 and nothing else. Only when it is null are
        // usbType 2 and the UUID and name last recorded by DDKExFatUSBCommunity added.
        if (usbFs != null) {
            result.putInt("usbType", -1)
        } else {
            result.putInt("usbType", 2)
            result.putString("usbUuId", DDKExFatUSBCommunity.latestRecordedUUID)
            result.putString("usbName", DDKExFatUSBCommunity.latestRecordedName)
        }
        promise.resolve(result)
    }

    @ReactMethod
    @Throws(IOException::class, JSONException::class)
    fun getStorageBatteryInfo(promise: Promise) {
        // StorageBatteryInfoCallback settles the promise once the helper delivers its result.
        USBDiscoveryHelper.getStorageBattery(StorageBatteryInfoCallback(promise))
    }

    /**
     * Pairs an archive entry with the file it will be written to. CreateParentDirectories,
     * IsFileEntry and ZipEntryToZipIO all work on this type.
     */
    data class ZipIO(val entry: ZipEntry, val output: File)
}
