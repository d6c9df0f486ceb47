/*
 * Talks to a USB storage device over HTTP at the endpoint given to init, and implements
 * INetworkCommunity. Disk and battery queries and uploads go through one shared OkHttpClient and
 * block the calling thread. Delete, encrypt and decrypt go out as emit requests, and their results
 * arrive later through EmitPromiseResolver. A lock file under .backup is written and read through
 * the same upload and download paths, and it marks which phone holds the device for 60 seconds.
 * init must run first, and updateStorageType sets the type sent to device_info.
 */
package com.solverex.community.network.remote

import android.provider.Settings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.solverex.asString
import com.solverex.community.INetworkCommunity
import com.solverex.helper.StorageBatteryInfo
import com.solverex.helper.USBPartition
import com.solverex.helper.getIpAddress
import com.koushikdutta.async.http.AsyncHttpClient
import com.koushikdutta.async.http.AsyncHttpPost
import com.koushikdutta.async.http.body.JSONObjectBody
import com.solverex.mili.utils.prepareCacheFolder
import com.squareup.okhttp.Call
import com.squareup.okhttp.MediaType
import com.squareup.okhttp.MultipartBuilder
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import com.squareup.okhttp.RequestBody
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

class RemoteDeviceUsbCommunity : INetworkCommunity {
    private lateinit var context: ReactContext
    private lateinit var endpoint: String
    /**
     * Holds the call most recently started by send, so stopCopyTasks can cancel it; it is
     * overwritten, not cleared, after each upload.
     */
    private var currentCopyTask: Call? = null
    /**
     * Sent as the type query to device_info; the value 3 makes getDiskInfo and getDiskFormat
     * answer without any request.
     */
    private var storageType = 0
    /**
     * One client serves every blocking request and is created on first use.
     */
    private val client by lazy {
        OkHttpClient()
    }

    /**
     * Only stores its arguments and reports true; because context and endpoint are lateinit, any
     * request made before this throws.
     */
    override fun init(context: ReactContext, endpoint: String, callback: (Boolean) -> Unit) {
        this.context = context
        this.endpoint = endpoint
        callback(true)
    }

    fun updateStorageType(storageType: Int) {
        this.storageType = storageType
    }

    /**
     * Blocks on device_info and maps its JSON onto USBPartition, so diskMount 1 gives true and any
     * other number gives false. A status other than 200 yields all zeros and an unmounted disk,
     * and a missing key throws from JSONObject.
     */
    override suspend fun getDiskInfo(): USBPartition {
        if (this.storageType == 3) {
            return USBPartition(0, 0, 0, 0, false)
        }
        val url = "$endpoint/api/v3/device_info?type=${this.storageType}"
        val request = Request.Builder().url(url).build()
        val response = client.newCall(request).execute()
        return if (response.code() == 200) {
            val result = response.body().string()
            val jsonResult = JSONObject(result)
            USBPartition(
                jsonResult.getLong("freeSpace"),
                jsonResult.getLong("capacity"),
                jsonResult.getLong("occupiedSpace"),
                jsonResult.getInt("chunkSize"),
                jsonResult.getInt("diskMount") == 1
            )
        } else {
            USBPartition(0, 0, 0, 0, false)
        }
    }

    /**
     * Uploads the file as multipart form data beside its hash_path, and the result is true only
     * for a 2xx reply.
     */
    override suspend fun copyFile(file: File, path: String): Boolean {
        val api = "$endpoint/api/v3/write_content"
        val relativePath = validHashPath(path)
        val requestBody = MultipartBuilder()
            .type(MultipartBuilder.FORM)
            .addFormDataPart("hash_path", relativePath)
            .addFormDataPart("file", file.name, RequestBody.create(
                MediaType.parse("application/octet-stream"), file))
            .build()
        val request = Request.Builder()
            .tag(COPY_FILE_TAG)
            .url(api)
            .post(requestBody)
            .build()
        return send(request)
    }

    /**
     * The upload matches the File overload, but the part comes from the stream and its declared
     * size, and is named after the last segment of dest, so "a/b.txt" gives "b.txt".
     */
    override suspend fun copyFile(source: InputStream, size: Int, dest: String): Boolean {
        val api = "$endpoint/api/v3/write_content"
        val fileName = dest.split("/").last()
        val relativePath = validHashPath(dest)
        val requestBody = MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("hash_path", relativePath)
                .addFormDataPart("file", fileName, createRequestBodyFromIS(source, size.toLong()))
                .build()
        val request = Request.Builder()
                .tag(COPY_FILE_TAG)
                .url(api)
                .post(requestBody)
                .build()
        return send(request)
    }

    /**
     * With no size known, the stream is first buffered into the cache file and then uploaded from
     * there.
     */
    override suspend fun copyFile(source: InputStream, dest: String): Boolean {
        return copyFile(prepareFileCacheFromIS(source), dest)
    }

    /**
     * Plain deletion is refused here; the Promise overload asks the device to delete through an
     * emit instead.
     */
    override suspend fun deleteFile(path: String): Boolean {
        throw Exception("function not allow")
    }

    /**
     * Reads file_system from the same device_info reply as getDiskInfo, and gives null for storage
     * type 3 or a non-200 status.
     */
    override suspend fun getDiskFormat(): Int? {
        if (storageType == 3) {
            return null
        }
        val url = "$endpoint/api/v3/device_info?type=${this.storageType}"
        val request = Request.Builder().url(url).build()
        val response = client.newCall(request).execute()
        return if (response.code() == 200) {
            val result = response.body().string()
            val jsonResult = JSONObject(result)
            jsonResult.getInt("file_system")
        } else {
            null
        }
    }

    /**
     * Downloads through get_content, and any exception on the way becomes null; the caller must
     * close the returned stream.
     */
    override fun readFile(path: String): InputStream? {
        return try {
            val fileUrl = getFileUrl(path)
            URL(fileUrl).openStream()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    override fun getFileUrl(path: String): String {
        return "$endpoint/api/v3/get_content?hash_path=${validHashPath(path)}"
    }

    /**
     * Reports true only when another phone holds a live lock. A lock owned by this phone, an
     * expired one, or an absent or unreadable file all give false. Missing keys default to owner
     * "" and expiry 0, which counts as expired. For example, lock_expire 1000 checked at 1001
     * seconds gives false.
     */
    override fun getLockStatus(callback: (Boolean) -> Unit) {
        val stream = readFile(".backup/.lock")
        if (stream == null) {
            callback(false)
            return
        }
        try {
            val json = JSONObject(stream.asString())
            val lockOwner = if (json.has("lock_owner")) json.getString("lock_owner") else ""
            val expireTime = if (json.has("lock_expire")) json.getInt("lock_expire") else 0

            if (lockOwner.equals(getMacAddress(), true)) {
                callback(false)
            } else if (Date().time / 1000 > expireTime) {
                callback(false)
            } else {
                callback(true)
            }
        } catch (e: Exception) {
            callback(false)
            e.printStackTrace()
        }
    }

    /**
     * Claims the lock for 60 seconds, so at 1000 seconds the expiry is 1060. runBlocking holds the
     * caller's thread until the upload ends. The path ".backup/.lock" reaches the device as
     * hash_path ".lock", the same one readFile asks for.
     */
    override fun setLockStatus(callback: (Boolean) -> Unit) {
        val macAddress = getMacAddress()
        val currentTime = (Date().time / 1000) + (60)
        val json = JSONObject()
        json.put("lock_owner", macAddress)
        json.put("lock_expire", currentTime)
        val jsonString = json.toString()
        runBlocking {
            val isSuccess = copyFile(jsonString.byteInputStream(), jsonString.length, ".backup/.lock")
            callback(isSuccess)
        }
    }

    /**
     * Only the latest call from send can be cancelled; if it is still running, its execute fails
     * and send returns false.
     */
    override fun stopCopyTasks() {
        currentCopyTask?.cancel()
    }

    /**
     * Blocks on battery_info and passes the battery value with false as the second field. It
     * passes null when the status isn't 200 or the key is missing.
     */
    override fun getBattery(function: (StorageBatteryInfo?) -> Unit) {
        val url = "$endpoint/api/v3/battery_info"
        val request = Request.Builder().url(url).build()
        val response = client.newCall(request).execute()
        if (response.code() == 200) {
            val result = response.body().string()
            val jsonResult = JSONObject(result)
            if (jsonResult.has("battery")) {
                function(StorageBatteryInfo(jsonResult.getLong("battery"), false))
            } else function(null)
        } else {
            function(null)
        }
    }

    fun deleteFile(path: String, promise: Promise?) {
        // Action 4 is delete, 2 is encrypt and 3 is decrypt. The promise is registered under the
        // same code before the emit goes out: the peer may post its result to /on before the
        // emit's own reply arrives.
        waitPromise(4, promise)
        callEmit(4, listOf(path)) { isSuccess ->
            if (!isSuccess) {
                EmitPromiseResolver.remove(4, promise)
                promise?.reject("Error", "call emit fail")
            }
        }
    }

    /**
     * Follows the same steps as deleteFile with action 2, and adds email and user_id to the emit
     * params.
     */
    fun encrypt(from: String, email: String, userId: String, promise: Promise?) {
        waitPromise(2, promise)
        callEmit(2, listOf(from), email, userId) { isSuccess ->
            if (!isSuccess) {
                EmitPromiseResolver.remove(2, promise)
                promise?.reject("Error", "call emit fail")
            }
        }
    }

    /**
     * Uses action 3, and on a failed emit the registered promise is removed before it is rejected,
     * so it isn't left waiting in EmitPromiseResolver.
     */
    fun decrypt(from: String, email: String, userId: String, promise: Promise?) {
        waitPromise(3, promise)
        callEmit(3, listOf(from), email, userId) { isSuccess ->
            if (!isSuccess) {
                EmitPromiseResolver.remove(3, promise)
                promise?.reject("Error", "call emit fail")
            }
        }
    }

    /**
     * Posts an action request to emit without blocking, with hash_path sent as a JSON array of the
     * paths. Success needs no exception and a 2xx reply, so a null response counts as failure.
     */
    private fun callEmit(action: Int, path: List<String>, email: String? = null, userId: String? = null, callback: (isSuccess: Boolean) -> Unit) {
        val body = JSONObject()
        body.put("action_name", action)
        val params = JSONObject()
        // The peer posts its result to this phone's own server (as getLocalServerPath gives it)
        params.put("response_url", context.getIpAddress().let { (ip, n) -> if (n == 0) "http://localhost:9999" else "http://$ip:9999" })
        params.put("hash_path", JSONArray(path))
        email?.let { params.put("email", it) }
        userId?.let { params.put("user_id", it) }
        body.put("params", params)
        val api = "$endpoint/api/v3/emit"
        val execute = AsyncHttpPost(api)
        execute.body = JSONObjectBody(body)
        AsyncHttpClient.getDefaultInstance().execute(execute) { exception, response ->
            callback(exception == null && response?.code() in 200..299)
        }
    }

    /**
     * Posts a named event with its data to the same emit API; the reply and any error are ignored.
     */
    private fun callEmit(action: Int, eventName: String, data: JSONObject) {
        val body = JSONObject()
        body.put("action_name", action)
        val params = JSONObject()
        params.put("event_name", eventName)
        params.put("data", data)
        body.put("params", params)
        val api = "$endpoint/api/v3/emit"
        val execute = AsyncHttpPost(api)
        execute.body = JSONObjectBody(body)
        AsyncHttpClient.getDefaultInstance().execute(execute) { _, _ -> }
    }

    private fun waitPromise(action: Int, promise: Promise?) {
        EmitPromiseResolver.add(action, promise)
    }

    /**
     * Records the call in currentCopyTask before executing it, so stopCopyTasks can reach it while
     * it blocks. Any exception, cancellation included, returns false, and the body is closed once
     * the status has been read.
     */
    private fun send(request: Request): Boolean {
        var isSuccess = false
        try {
            currentCopyTask = client.newCall(request)
            val response = currentCopyTask?.execute()
            isSuccess = response?.isSuccessful?: false && response?.code() in 200 until 300
            response?.body()?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return isSuccess
    }

    /**
     * Buffers the stream into one fixed cache file, deleting any earlier copy first; use closes
     * both streams even when copying fails.
     */
    private fun prepareFileCacheFromIS(source: InputStream): File {
        val cachePath = prepareCacheFolder(context, "REMOTE_COPY_FILE")
        val file = File("$cachePath/copy_cache_file")
        if (file.exists()) {
            file.delete()
        }
        file.createNewFile()
        FileOutputStream(file).use { output ->
            source.use { input ->
                input.copyTo(output)
            }
        }
        return file
    }

    // The lock owner: apps get the same placeholder MAC address on every phone, so the phone's
    // Android id stands for it
    private fun getMacAddress(): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Turns a path into the hash_path the device expects: a leading slash is dropped, and
     * everything up to the last ".backup/" is cut off. So "/a/.backup/b/c" becomes "b/c",
     * ".backup/.lock" becomes ".lock", and "/x" becomes "x".
     */
    private fun validHashPath(path: String): String {
        var relativePath = if (path.startsWith("/")) path.removeRange(0, 1) else path
        if (relativePath.indexOf(".backup") >= 0) {
            relativePath = path.split(".backup/").last()
        }
        relativePath = if (relativePath.startsWith("/")) relativePath.removeRange(0, 1) else relativePath
        return relativePath
    }

    companion object {
        private const val COPY_FILE_TAG = 1
    }
}
