/*
 * Uploads a file from the phone to an HTTP endpoint on the local host as a multipart form, and
 * settles a React Native promise with the result. It also rebuilds incoming byte chunks into
 * files, one per destination path. All uploads share one client and one request tag, so
 * cancelFromPhone can abort them. Chunk writing keeps an open stream per path in a map:
 * writeToFile opens it on the first chunk and appends, and doneWith flushes, closes and drops it.
 */
package com.solverex.helper

import com.facebook.react.bridge.Promise
import com.squareup.okhttp.MediaType
import com.squareup.okhttp.MultipartBuilder
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import com.squareup.okhttp.RequestBody
import java.io.ByteArrayInputStream
import java.io.File
import java.io.OutputStream

object CopyFileHelper {
    private const val COPY_FILE_TAG = "COPY_FILE_TAG"

    private val client = OkHttpClient()
    private val outputStreamMap = mutableMapOf<String, OutputStream>()

    /**
     * The call is synchronous and blocks the calling thread. The promise resolves with 0 only for
     * a 2xx status and is otherwise rejected with "fail"; an exception rejects it with the
     * exception's message.
     */
    fun fromPhone(from: String, to: String, promise: Promise) {
        val file = File(from)
        val fileName = file.name
        val requestBody: RequestBody = MultipartBuilder()
            .type(MultipartBuilder.FORM)
            .addFormDataPart("toPath", to)
            .addFormDataPart("file", fileName, RequestBody.create(MediaType.parse("application/octet-stream"), file))
            .build()
        val request = Request.Builder()
            .tag(COPY_FILE_TAG)
            .url("http://localhost:9999/api/v3/copy_file")
            .post(requestBody)
            .build()
        try {
            val response = client.newCall(request).execute()
            response.body().close()
            if (response.isSuccessful && response.code() in 200..299) promise.resolve(0) else promise.reject(
                "Error",
                "fail"
            )
        } catch (e: Exception) {
            promise.reject("Error", e.message)
        }
    }

    /**
     * The promise resolves before any call is cancelled. A cancelled upload makes execute throw,
     * so that upload's own promise is rejected in fromPhone.
     */
    fun cancelFromPhone(promise: Promise) {
        promise.resolve(null)
        client.cancel(COPY_FILE_TAG)
    }

    /**
     * If no stream can be opened, the chunk is silently dropped. Chunks are appended in call
     * order.
     */
    fun writeToFile(toPath: String, byteArray: ByteArray) {
        val outputStream = getOutputStream(toPath) ?: return
        ByteArrayInputStream(byteArray).use {
            it.copyTo(outputStream)
        }
    }

    fun doneWith(toPath: String) {
        val outputStream = getOutputStream(toPath) ?: return
        outputStream.flush()
        outputStream.close()
        removeOutputStream(toPath)
    }

    /**
     * Files are created under ".backup/". A null result isn't cached, so the next call tries to
     * open the file again.
     */
    private fun getOutputStream(toPath: String): OutputStream? {
        var outputStream: OutputStream? = outputStreamMap[toPath]
        if (outputStream == null) {
            outputStream = USBDiscoveryHelper.createFileAt(".backup/${toPath}")
            outputStream?.let {
                outputStreamMap[toPath] = it
            }
        }

        return outputStream
    }

    private fun removeOutputStream(toPath: String) {
        outputStreamMap.remove(toPath)
    }
}
