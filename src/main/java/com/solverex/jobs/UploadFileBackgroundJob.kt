/*
 * Uploads a local file with optional metadata fields as a multipart form POST on an IO coroutine,
 * and reports the result through a React Native promise. start reads api, filePath, body and
 * promise from the message map. A missing or wrongly typed entry makes a cast throw in start
 * itself, before any coroutine is launched. Every later failure reaches the promise as a
 * rejection.
 */
package com.solverex.jobs

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class UploadFileBackgroundJob: BackgroundJob() {
    /**
     * Holds the client only while a request is running; it is set back to null once execute
     * returns.
     */
    var client: OkHttpClient? = null

    override fun start(message: HashMap<String, Any?>) {
        val api = message["api"] as String
        val filePath = message["filePath"] as String
        val body = message["body"] as ReadableMap
        val promise = message["promise"] as Promise

        job = GlobalScope.launch(Dispatchers.IO) {
            try {
                val builder = OkHttpClient.Builder()
                // Only the connect timeout is set; the other timeouts keep the builder's defaults.
                builder.connectTimeout(5000, TimeUnit.MILLISECONDS)
                client = builder.build()
                val mediaType = "multipart/form-data".toMediaTypeOrNull()
                val file = File(filePath)

                val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)

                // Each metadata key is sent only if body has it; a null string value is sent as an
                // empty string.
                if (body.hasKey("ctime")) {
                    requestBody.addFormDataPart("ctime", body.getString("ctime") ?: "")
                }
                if (body.hasKey("mtime")) {
                    requestBody.addFormDataPart("mtime", body.getString("mtime") ?: "")
                }
                if (body.hasKey("size")) {
                    // Size is read as an int and sent as decimal text, so 1024 becomes "1024".
                    requestBody.addFormDataPart("size", body.getInt("size").toString())
                }
                if (body.hasKey("path")) {
                    requestBody.addFormDataPart("path", body.getString("path") ?: "")
                }
                if (body.hasKey("fullpath")) {
                    requestBody.addFormDataPart("fullpath", body.getString("fullpath") ?: "")
                }
                if (body.hasKey("hash")) {
                    requestBody.addFormDataPart("hash", body.getString("hash") ?: "")
                }

                // The file is sent under the part name "file" with the fixed filename "filename".
                requestBody.addFormDataPart("file", "filename", RequestBody.create(mediaType, file))

                Log.d("USBDiscoveryModule", "api: $api - requestBody: $requestBody")

                val request = Request.Builder()
                    .url(api)
                    .post(requestBody.build())
                    .build()

                val response = client!!.newCall(request).execute()
                client = null
                // A non-2xx status closes the response and rejects with code "error". A success
                // resolves with the body text, or null if there is no body.
                if (!response.isSuccessful) {
                    response.close()
                    promise.reject("error", "Uploading file failed")
                } else {
                    promise.resolve(response.body?.string())
                }
            } catch (e: Exception) {
                Log.d("USBDiscoveryModule", "error while sending: $e")
                // Connection and IO failures, including the connect timeout, reject the promise
                // with the exception.
                promise.reject(e)
            } finally {
                Log.d("USBDiscoveryModule", "Finally upload file")
                // This runs on every outcome and resets the stored job to null.
                job?.cancelAndJoin()
                job = null
            }
        }
    }
}
