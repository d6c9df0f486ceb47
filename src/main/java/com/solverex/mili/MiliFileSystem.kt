/*
 * Controls a networked storage device over HTTP. Files are read, written and deleted through its
 * WebDAV endpoint, while disk, battery and Wi-Fi calls go to a JSON API on a separate port. Before
 * an upload, the destination path is walked with PROPFIND and MKCOL so that every parent folder
 * exists and any existing target is deleted; the bytes are then sent with a PUT through OkHttp or
 * AndroidAsync. The suspend copy wrappers keep a lock file on the device rewritten for as long as
 * they run, driven by a main-thread Handler and the isLocking flag, and getLockStatus reads that
 * file. Most methods report through callbacks; ping keeps polling until stopPing or a complete
 * answer, and the companion holds static ping variants.
 */
package com.solverex.mili

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.koushikdutta.async.future.Future
import com.koushikdutta.async.http.AsyncHttpClient
import com.koushikdutta.async.http.AsyncHttpRequest
import com.koushikdutta.async.http.AsyncHttpResponse
import com.koushikdutta.async.http.body.StreamBody
import com.koushikdutta.async.http.body.StringBody
import com.solverex.airtransfer.utils.CountingRequestBody
import com.solverex.mili.utils.prepareCacheFolder
import com.squareup.okhttp.Call
import com.squareup.okhttp.MediaType
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.RequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URI
import java.net.URL
import java.util.Date
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.JvmStatic

class MiliFileSystem(private val context: Context) {

    // region Interface Methods
    suspend fun deleteFile(path: String) = suspendCoroutine<Boolean> { cont ->
        deleteFile(path) { cont.resume(it) }
    }

    /**
     * Starts the lock heartbeat before the upload and stops it when the result arrives, whether or
     * not the upload succeeded. The coroutine then resumes with that result.
     */
    suspend fun copyFile(file: File, dest: String) = suspendCoroutine<Boolean> { cont ->
        startLock()
        copyFile(file, dest) { isSucceed ->
            stopLock()
            cont.resume(isSucceed)
        }
    }

    /**
     * Same lock handling as the File variant. The source must supply exactly size bytes, because
     * size is sent as the Content-Length.
     */
    suspend fun copyFile(source: InputStream, size: Int, dest: String) = suspendCoroutine<Boolean> { cont ->
        startLock()
        copyFile(source, size, dest) { isSucceed ->
            stopLock()
            cont.resume(isSucceed)
        }
    }

    /**
     * Same lock handling. The stream is buffered to a cache file first so that its length is known
     * before the upload.
     */
    suspend fun copyFile(source: InputStream, dest: String) = suspendCoroutine<Boolean> { cont ->
        startLock()
        copyFile(source, dest) { isSucceed ->
            stopLock()
            cont.resume(isSucceed)
        }
    }

    fun getMiliFileUrl(path: String): String = "${MILI_IP_ADDRESS}/${MILI_WEBDAV_STRING}/${path}"

    fun readFile(path: String): InputStream? {
        return try {
            // Opens the connection on the calling thread and blocks it. The caller owns the
            // returned stream and must close it. A missing file, which HttpURLConnection reports
            // as an IOException, yields null.
            URL("${MILI_IP_ADDRESS}/${MILI_WEBDAV_STRING}/${path}").openStream()
        } catch (e: IOException) {
            null
        }
    }

    suspend fun getDiskInfo(): MiliDiskInfo? = suspendCoroutine<MiliDiskInfo?> { cont ->
        getDiskInfo { cont.resume(it) }
    }

    private fun getDiskInfo(callback: (miliDiskInfo: MiliDiskInfo?) -> Unit) {
        callGet("${MILI_API_ADDRESS}/${REQUEST_STORAGE_INFO_API}") { obj ->
            if (obj == null) callback(null)
            else {
                // Each field must have the expected JSON type. A missing key or a wrong type
                // becomes null, and then the whole result is null. The sizes "ts" and "fs" arrive
                // as strings and are converted with toLong.
                val mount = obj.opt("mount") as? Boolean
                val total = obj.opt("ts") as? String
                val free = obj.opt("fs") as? String
                // An absent "file_system" key defaults to 1; when present, the value is read as an
                // Int.
                val filesystem: Int? = if(obj.has("file_system")) obj.get("file_system") as Int? else 1
                if (mount == null || total == null || free == null|| filesystem == null) callback(null)
                else callback(MiliDiskInfo(mount, free.toLong(), total.toLong(), filesystem))
            }
        }
    }

    fun getBatteryInfo(callback: (MiliBatteryInfo?) -> Unit) {
        callGet("${MILI_API_ADDRESS}/${REQUEST_BATTERY_INFO_API}") { obj ->
            if (obj == null) callback(null)
            else {
                // "bat" must be a JSON integer; it is widened to Long for MiliBatteryInfo.
                val battery = obj.opt("bat") as? Int
                val isRecharging = obj.opt("charge") as? Boolean
                if (battery == null || isRecharging == null) callback(null)
                else callback(MiliBatteryInfo(battery.toLong(), isRecharging))
            }
        }
    }

    fun updateInternetSwitchStatus(isOn: Boolean, callback: (isSuccess: Boolean) -> Unit) {
        val request = AsyncHttpRequest(Uri.parse("${MILI_API_ADDRESS}/${UPDATE_INTERNET_SWITCH_STATUS_API}"), "PUT")
        request.addHeader("Cache-Control", "no-cache")
        // The body is {"on":"1"} or {"on":"0"}, with the flag sent as a string rather than a JSON
        // boolean.
        request.body = StringBody(JSONObject().apply { put("on", if(isOn) "1" else "0") }.toString())
        AsyncHttpClient.getDefaultInstance().execute(request) { ex, result ->
            if (ex != null) callback(false)
            else callback(result.code() in 200..299)
        }

    }

    /**
     * Hands back the router list as serialized JSON text, not as parsed objects. The result is
     * null on an error or when the body cannot be read as a JSON array.
     */
    fun searchInternetDeviceList(callback: (String?) -> Unit) {
        val request = AsyncHttpRequest(Uri.parse("${MILI_API_ADDRESS}/${SEARCH_INTERNET_DEVICE_LIST_API}"), "GET")
        request.addHeader("Cache-Control", "no-cache")
        AsyncHttpClient.getDefaultInstance().executeJSONArray(request, object: AsyncHttpClient.JSONArrayCallback() {
            override fun onCompleted(e: Exception?, source: AsyncHttpResponse?, result: JSONArray?) {
                if(e != null || source == null || result == null) callback(null)
                else callback(result.toString())
            }
        })
    }

    /**
     * Starts at attempt 1; doJoinInternet gives up after JOIN_INTERNET_RETRY_TIME attempts.
     */
    fun joinInternet(info: MiliWifiDevice, callback: (result: Boolean) -> Unit) = doJoinInternet(1, info, callback)

    /**
     * Shared by ping and stopPing. doPing checks it before each request and again when the answer
     * arrives, so a stop also drops a result that is still in flight.
     */
    private var flagPingProcess = false
    /**
     * Polls the SSID endpoint until a complete answer arrives, then calls foundCallback once with
     * it. This path never calls foundCallback with null.
     */
    fun ping(foundCallback: (ssidInfo: MiliSSIDInfo?) -> Unit) {
        flagPingProcess = true
        doPing(foundCallback)
    }

    fun stopPing() {
        flagPingProcess = false
    }

    fun updateSSIDInfo(info: MiliSSIDInfo, callback: (isSuccess: Boolean) -> Unit) {
        val request = AsyncHttpRequest(Uri.parse("$MILI_API_ADDRESS/${REQUEST_SSID_INFO_API}"), "PUT")
        request.addHeader("Cache-Control", "no-cache")
        request.body = StringBody(JSONObject().apply {
            // The "OPEN" check ignores case. An open network sends fixed am and et values and no
            // "pp" key, so no password is transmitted.
            if ("OPEN".equals(info.encrypt, true)) {
                put("ssid", info.name)
                put("am", "OPEN")
                put("et", "NONE")
            } else {
                put("ssid", info.name)
                put("am", info.encrypt)
                put("et", info.tkip_aes)
                put("pp", info.password)
            }
        }.toString())

        AsyncHttpClient.getDefaultInstance().execute(request) { ex, result ->
            if (ex != null) callback(false)
            else callback(result.code() in 200..299)
        }
    }


    /**
     * Reads synchronously through readFile, so it blocks the caller. The device counts as locked
     * only when the lock file names another phone and its expiry, in epoch seconds, has not
     * passed.
     */
    fun getLockStatus(callback: (isLocking: Boolean) -> Unit) {
        val stream = readFile("${MILI_BACKUP_FOLDER}/${MILI_LOCK_FILE_NAME}")
        // A missing or unreadable lock file means nobody holds the lock.
        if (stream == null) {
            callback(false)
        } else {
            val lockJsonString = asString(stream)
            val lockJson = JSONObject(lockJsonString)
            // A missing expiry defaults to 0, which is always in the past, so the lock reads as
            // free.
            val owner = if(lockJson.has(MILI_LOCK_OWNER_KEY)) lockJson.getString(MILI_LOCK_OWNER_KEY) else ""
            val expire: Int = if(lockJson.has(MILI_LOCK_EXPIRE_KEY)) lockJson.getInt(MILI_LOCK_EXPIRE_KEY) else 0

            // This phone's own lock never blocks it. Example: with expire 1000, another owner and
            // now 999, the result is true; at now 1001 it is false.
            if (owner.equals(this.macAddress, true)) callback(false)
            else if ((Date().time/1000) > expire) callback(false)
            else callback(true)
        }
    }

    /**
     * Writes {"lock_owner": id, "lock_expire": now + 60} through the sized copyFile. Its
     * prepareDest step first deletes any existing lock file. The callback receives the upload
     * result.
     */
    fun setLockStatus(callback: (isSuccess: Boolean) -> Unit) {
        val macAddress = this.macAddress
        val now = (Date()).time/1000
        val expire = now + MILI_EXPIRE_LOCK_TIME
        val lockJson = JSONObject()
        lockJson.put(MILI_LOCK_OWNER_KEY, macAddress)
        lockJson.put(MILI_LOCK_EXPIRE_KEY, expire)
        val lockString = lockJson.toString()
        val stream = ByteArrayInputStream(lockString.toByteArray())
        // The string length is passed as the upload size.
        copyFile(stream, lockString.length, "${MILI_BACKUP_FOLDER}/${MILI_LOCK_FILE_NAME}", callback)
    }

    /**
     * Cancels only the most recent upload of each kind, because every new copy overwrites its
     * field.
     */
    fun stopCopyTasks() {
        currentCopyTask?.cancel()
        currentCopyTask2?.cancel()
    }
    // endregion

    // region Private Properties
    private val lockHandler = Handler(Looper.getMainLooper())

    /**
     * Written on the caller's thread and read inside the upload callback, hence volatile. It
     * decides whether the heartbeat posts itself again.
     */
    @Volatile private var isLocking = false

    // Rewrites the lock file on the device and repeats a minute after each write, until stopLock
    private val lockTask = object : Runnable {
        override fun run() {
            setLockStatus {
                // The next write is scheduled only after the previous one reports, so writes never
                // overlap. Whether the write succeeded is ignored.
                if (isLocking) lockHandler.postDelayed(this, 60000L)
            }
        }
    }
    // endregion

    // region Private Methods
    private fun startLock() {
        // The flag is set before posting so that the first run's callback already sees it and
        // reposts.
        isLocking = true
        lockHandler.post(lockTask)
    }

    private fun stopLock() {
        // Clearing the flag stops a write already in flight from reposting; removeCallbacks drops
        // a run that is still queued.
        isLocking = false
        lockHandler.removeCallbacks(lockTask)
    }

    // The lock owner: apps get the same placeholder MAC address on every phone, so the phone's
    // Android id stands for it
    private val macAddress: String
        get() = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    /**
     * Each failed read starts the next one at once. There is no delay between attempts beyond the
     * time each request takes, which is at most REQUEST_TIMEOUT ms.
     */
    private fun doPing(foundCallback: (ssidInfo: MiliSSIDInfo?) -> Unit) {
        Log.d("JDOE", "do ping ne")
        if(!flagPingProcess) return
        getSSIDInfo {
            // Re-checks the flag because stopPing may have run while the request was pending.
            if(!flagPingProcess) return@getSSIDInfo
            when(it) {
                null -> doPing(foundCallback)
                else -> foundCallback(it)
            }
        }
    }

    private fun getSSIDInfo(callback: (MiliSSIDInfo?) -> Unit) {
        callGet("${MILI_API_ADDRESS}/${REQUEST_SSID_INFO_API}") { obj ->
            when {
                obj == null -> callback(null)
                // All six keys must be present. Each value is then cast to String, so the values
                // are expected as JSON strings.
                obj.has("ssid") && obj.has("am") && obj.has("pp") && obj.has("et") && obj.has("mac") && obj.has("swversion") -> {
                    val ssid = obj.get("ssid") as String
                    val authmode = obj.get("am") as String
                    val password = obj.get("pp") as String
                    val tkip_aes = obj.get("et") as String
                    val mac = obj.get("mac") as String
                    val version = obj.get("swversion") as String
                    callback(MiliSSIDInfo(ssid, authmode, password, tkip_aes, mac, version))
                }
                else -> callback(null)
            }
        }
    }

    /**
     * Targets the WebDAV address, not the API port.
     */
    private fun deleteFile(path: String, callback: (Boolean) -> Unit) {
        val dest = "${MILI_IP_ADDRESS}/${MILI_WEBDAV_STRING}/${path}"
        val request = AsyncHttpRequest(Uri.parse(dest), "DELETE")
        request.addHeader("Cache-Control", "no-cache")
        AsyncHttpClient.getDefaultInstance().execute(request) { ex, result ->
            if(ex != null) callback(false)
            else callback(result.code() in 200..299)
        }
    }

    /**
     * These fields always hold the latest upload of each kind; stopCopyTasks reads them.
     */
    private var currentCopyTask: Call? = null
    private var currentCopyTask2: Future<AsyncHttpResponse>? = null

    private fun copyFile(file: File, dest: String, callback: (Boolean) -> Unit) {
        // Folders are created and any existing target removed before the PUT.
        prepareDest(dest) { isSucceed ->
            if(isSucceed) {
                val url = "${MILI_IP_ADDRESS}/${MILI_WEBDAV_STRING}/${dest}"
                val fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file)
                // Progress is only logged; callers receive no progress updates.
                val fileBodyWithProgress = CountingRequestBody(fileBody) { progress, total ->
                    Log.d("JDOE with progress", "$progress --- $total")
                }

                val request = com.squareup.okhttp.Request.Builder().url(url)
                        .addHeader("Cache-Control", "no-cache")
                        .addHeader("Content-Type", "application/octet-stream")
                        .put(fileBodyWithProgress)
                        .build()

                val client = OkHttpClient()
                // Stored before execute so that stopCopyTasks can cancel it from another thread
                // while execute blocks.
                currentCopyTask = client.newCall(request)
                // A network error or a cancelled call counts as a failed copy
                val isSuccessful = try {
                    // execute blocks the thread that delivered prepareDest's result. Closing the
                    // body releases the connection, and only the status decides success.
                    currentCopyTask!!.execute().let { response -> response.body().close(); response.isSuccessful }
                } catch (e: IOException) {
                    false
                }
                Log.d("JDOE copyFile success", "$isSuccessful")
                callback(isSuccessful)
            }
            else callback(false)
        }
    }

    private fun copyFile(source: InputStream, size: Int, dest: String, callback: (Boolean) -> Unit) {
        prepareDest(dest) { isSucceed ->
            if(isSucceed) {
                val url = "${MILI_IP_ADDRESS}/${MILI_WEBDAV_STRING}/${dest}"
                val request = AsyncHttpRequest(Uri.parse(url), "PUT")
                request.addHeader("Cache-Control", "no-cache")
                request.addHeader("Content-Type", "application/octet-stream")
                request.addHeader("Content-Length", size.toString())
                // StreamBody sends size bytes from source, which matches the Content-Length
                // header.
                request.body = StreamBody(source, size)

                // The Future is kept so that stopCopyTasks can cancel the upload.
                currentCopyTask2 = AsyncHttpClient.getDefaultInstance().execute(request) { ex, result ->
                    if(ex != null) callback(false)
                    else callback(result.code() in 200..299)
                }
            }
            else callback(false)
        }
    }

    private fun copyFile(source: InputStream, dest: String, callback: (Boolean) -> Unit) {
        // Every call reuses one fixed file name in the cache folder.
        val tempFileName = "${prepareCacheFolder(context, "MILI_ENCRYPT")}/MILI_COPY_TEMP_FILE"
        val tempFile = File(tempFileName)
        tempFile.deleteOnExit()

        // use closes both streams, so the caller's source is fully consumed and closed before the
        // upload begins.
        tempFile.outputStream().use { fileOut ->
            source.use { it.copyTo(fileOut) }
        }

        val newSource = FileInputStream(tempFile)
        // The length is cast to Int, the size type of the sized overload.
        val size = tempFile.length().toInt()
        copyFile(newSource, size, dest) {
            tempFile.deleteOnExit()
            callback(it)
        }
    }

    /**
     * Recursive retry. With JOIN_INTERNET_RETRY_TIME at 3, attempts run at count 1, 2 and 3; a
     * failure at 3 calls again with 4, which reports false. Any JSON object reply counts as
     * joined, whatever its content.
     */
    internal fun doJoinInternet(count: Int, info: MiliWifiDevice, callback: (result: Boolean) -> Unit) {
        if(count > JOIN_INTERNET_RETRY_TIME) {
            callback(false)
            return
        }
        val request = AsyncHttpRequest(Uri.parse("${MILI_API_ADDRESS}/${JOIN_INTERNET_WITH_SSID_API}"), "PUT")
        request.addHeader("Cache-Control", "no-cache")
        request.body = StringBody(JSONObject().apply {
            put("ch", info.channel)
            put("ssid", info.name)
            put("bssid", info.mac)
            put("am", info.encrypt)
            put("et", info.tkip_aes)
            put("pp", info.password)
        }.toString())
        AsyncHttpClient.getDefaultInstance().executeJSONObject(request, object: AsyncHttpClient.JSONObjectCallback() {
            override fun onCompleted(e: Exception?, source: AsyncHttpResponse?, result: JSONObject?) {
                // A reply that is not a JSON object also counts as a failure and triggers the next
                // attempt.
                if(e != null || source == null || result == null) doJoinInternet(count + 1, info, callback)
                else callback(true)
            }
        })
    }

    /**
     * The exception and response are dropped, so callers see only the parsed object, which is null
     * on failure.
     */
    private fun callGet(url: String, callback: (obj: JSONObject?) -> Unit) {
        val request = AsyncHttpRequest(Uri.parse(url), "GET")
        request.addHeader("Cache-Control", "no-cache")
        // The timeout is in milliseconds.
        request.timeout = REQUEST_TIMEOUT
        AsyncHttpClient.getDefaultInstance().executeJSONObject(request, object: AsyncHttpClient.JSONObjectCallback() { override fun onCompleted(e: Exception?, source: AsyncHttpResponse?, result: JSONObject?) { callback(result) } })
    }

    private fun prepareDest(dest: String, callback: (isSucceed: Boolean) -> Unit) {
        // Example: "a/b/c.txt" becomes ["a","b","c.txt"]. The last segment is the file and the
        // rest are folders.
        val folders = dest.split("/")
        prepareDest(0, folders, callback)
    }

    /**
     * Handles one path segment per call and recurses. For ["a","b","c.txt"], index 0 checks "a/"
     * and creates it if missing, index 1 does the same for "a/b/", and index 2 checks "a/b/c.txt"
     * and deletes it if present. Parents come first because WebDAV MKCOL requires an existing
     * parent collection.
     */
    internal fun prepareDest(index: Int, folders: List<String>, callback: (isSucceed: Boolean) -> Unit) {
        fun createFolder(path: String, callback: (isSucceed: Boolean) -> Unit) {
            val url = "${MILI_IP_ADDRESS}/${MILI_WEBDAV_STRING}/${path}"
            val request = AsyncHttpRequest(Uri.parse(url), "MKCOL")
            request.addHeader("Cache-Control", "no-cache")
            AsyncHttpClient.getDefaultInstance().execute(request) { ex, result ->
                if (ex != null) callback(false)
                else callback(result.code() in 200..299)
            }
        }

        fun checkPathExist(path: String, isFolder: Boolean, callback: (isExist: Boolean) -> Unit) {
            // The trailing slash asks for the collection form of the path when checking a folder.
            val pathWithType = "$path${if(isFolder) "/" else ""}"
            val url = "${MILI_IP_ADDRESS}/${MILI_WEBDAV_STRING}/${pathWithType}"
            val request = AsyncHttpRequest(Uri.parse(url), "PROPFIND")
            request.addHeader("Cache-Control", "no-cache")
            request.addHeader("Content-Type", "application/xml")
            // Depth 0 asks about the resource itself, not its children. WebDAV's 207 Multi-Status
            // lies in the 2xx range, so it counts as found.
            request.addHeader("Depth", "0")
            request.body = StringBody(DISK_EXPLORER_DEFAULT_XML_STRING)
            AsyncHttpClient.getDefaultInstance().execute(request) { ex, result ->
                if (ex != null) callback(false)
                else callback(result.code() in 200..299)
            }
        }

        // Reached after the last segment, and also immediately for an empty list.
        if (index >= folders.size){
            callback(true)
            return
        }

        val shouldBeFile: Boolean = index == (folders.size - 1)
        // The prefix up to this segment; for example, index 1 of ["a","b","c.txt"] gives "a/b".
        val path = folders.take(index + 1).joinToString(separator = "/")

        checkPathExist(path, !shouldBeFile) { isExist ->
            when {
                // An existing target file is deleted so the PUT creates a fresh one. If the delete
                // fails, the copy is abandoned.
                isExist && shouldBeFile -> deleteFile(path) {
                    if (!it) callback(false)
                    else callback(true)
                }
                isExist -> prepareDest(index + 1, folders, callback)
                // A missing target file is the normal case, and nothing is left to prepare.
                shouldBeFile -> callback(true)
                else -> createFolder(path) {
                    if (!it) callback(false)
                    else prepareDest(index + 1, folders, callback)
                }
            }
        }
    }

    /**
     * Returns each line followed by "\n", including the last one; a null stream gives "".
     */
    private fun asString(stream: InputStream?): String {
        if(stream == null) return ""
        val bufferReader = BufferedReader(InputStreamReader(stream))
        var result = ""
        try {
            while (true) {
                // throws at the end of the stream, which ends the loop
                val line: String = bufferReader.readLine()
                result = result + line + "\n"
            }
        } catch (e: Exception) {
        } finally {
            bufferReader.close()
        }
        return result
    }
    // endregion

    companion object {
        // region Const
        /** The device's address, system property mili.address: http://<host>[:<WebDAV port>]. */
        val MILI_IP_ADDRESS: String get() = System.getProperty("mili.address") ?: "http://192.168.178.254"
        /** The port of its JSON API, system property mili.port. */
        val MILI_PORT: Int get() = Integer.getInteger("mili.port", 81)
        val MILI_API_ADDRESS: String get() = URI(MILI_IP_ADDRESS).let { "${it.scheme}://${it.host}:$MILI_PORT" }
        private const val REQUEST_STORAGE_INFO_API = "api/mili/status/disk"
        const val REQUEST_BATTERY_INFO_API = "api/mili/status/battery"
        private const val UPDATE_INTERNET_SWITCH_STATUS_API = "api/mili/wifi/con_router"
        private const val SEARCH_INTERNET_DEVICE_LIST_API = "api/mili/wifi/router"
        private const val REQUEST_SSID_INFO_API = "api/mili/wifi/passwd"
        /**
         * Same path as the search endpoint: GET lists routers and PUT joins one.
         */
        private const val JOIN_INTERNET_WITH_SSID_API = "api/mili/wifi/router"
        private const val MILI_WEBDAV_STRING = "webdav"
        /**
         * A PROPFIND body that asks for all properties; only the response status is used.
         */
        private const val DISK_EXPLORER_DEFAULT_XML_STRING: String = "<?xml version=\"1.0\" encoding=\"utf-8\" ?> <D:propfind xmlns:D=\"DAV:\"> <D:allprop/> </D:propfind>"
        /**
         * The total number of join attempts, not the number of extra retries.
         */
        private const val JOIN_INTERNET_RETRY_TIME = 3
        /**
         * Value is in milliseconds.
         */
        private const val REQUEST_TIMEOUT = 3000


        // region Lock Const
        private const val MILI_BACKUP_FOLDER = ".backup"
        private const val MILI_LOCK_FILE_NAME = ".lock"
        private const val MILI_LOCK_OWNER_KEY = "lock_owner"
        private const val MILI_LOCK_EXPIRE_KEY = "lock_expire"
        /**
         * Seconds added to an epoch-second timestamp; the heartbeat rewrites the file about every
         * 60000 ms.
         */
        private const val MILI_EXPIRE_LOCK_TIME = 60
        private const val LOCK = "LOCK"
        // endregion

        // region StaticMethods
        private val pingInterval by lazy { PingInterval() }

        /**
         * Delegates to a single PingInterval, created lazily and shared by the whole process.
         */
        @JvmStatic
        fun startPingInterval(onPingFail: () -> Unit) {
            pingInterval.start(onPingFail = onPingFail)
        }

        @JvmStatic
        fun stopPingInterval() {
            pingInterval.stop()
        }

        /**
         * Like ping, but with no stop flag: it keeps requesting until a complete answer arrives,
         * then calls foundCallback once.
         */
        @JvmStatic
        fun pPing(foundCallback: (ssidInfo: MiliSSIDInfo?) -> Unit) {
            pGetSSIDInfo {
                when(it) {
                    null -> pPing(foundCallback)
                    else -> foundCallback(it)
                }
            }
        }

        /**
         * Same parsing and key rules as getSSIDInfo.
         */
        @JvmStatic
        private fun pGetSSIDInfo(callback: (MiliSSIDInfo?) -> Unit) {
            pCallGet("${MILI_API_ADDRESS}/${REQUEST_SSID_INFO_API}") { obj ->
                when {
                    obj == null -> callback(null)
                    obj.has("ssid") && obj.has("am") && obj.has("pp") && obj.has("et") && obj.has("mac") && obj.has("swversion") -> {
                        val ssid = obj.get("ssid") as String
                        val authmode = obj.get("am") as String
                        val password = obj.get("pp") as String
                        val tkip_aes = obj.get("et") as String
                        val mac = obj.get("mac") as String
                        val version = obj.get("swversion") as String
                        callback(MiliSSIDInfo(ssid, authmode, password, tkip_aes, mac, version))
                    }
                    else -> callback(null)
                }
            }
        }

        /**
         * Same as callGet, but usable without an instance.
         */
        @JvmStatic
        private fun pCallGet(url: String, callback: (obj: JSONObject?) -> Unit) {
            val request = AsyncHttpRequest(Uri.parse(url), "GET")
            request.addHeader("Cache-Control", "no-cache")
            request.timeout = REQUEST_TIMEOUT
            AsyncHttpClient.getDefaultInstance().executeJSONObject(request, object: AsyncHttpClient.JSONObjectCallback() { override fun onCompleted(e: Exception?, source: AsyncHttpResponse?, result: JSONObject?) { callback(result) } })
        }
        // endregion
    }
}
