/*
 * Receives one uploaded file as a multipart form and writes it to transfer storage chunk by chunk.
 * When a file part arrives, the part callback reads the file, name and size fields and checks the
 * name. If they are valid, it reports the start and installs a data callback that writes each
 * chunk. The end callback rereads the same fields and compares the stored byte count with the
 * declared size. It reports the finish only on a match.
 */
package com.solverex.airtransfer.http

import android.content.Context
import com.solverex.airtransfer.AirTransferHelper
import com.solverex.airtransfer.utils.ATHttpSharedInstance
import com.koushikdutta.async.http.body.MultipartFormDataBody
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback

class ATUploadApiCallback(
    private val context: Context,
    private val begin: (name: String, path: String, size: Long) -> Unit,
    private val finish: (name: String, path: String, size: Long) -> Unit,
) : HttpServerRequestCallback {

    override fun onRequest(request: AsyncHttpServerRequest?, response: AsyncHttpServerResponse?) {
        if (request == null) return
        if (response == null) return

        if (!ATHttpSharedInstance.isStartedWifiTransfer) {
            response.code(500)
            response.send("wifi transfer is not available")
            return
        }

        val body = request.getBody<MultipartFormDataBody>()

        body.setMultipartCallback { part ->
            if (part.isFile) {
                val path = body.getField("file")
                // The name field is optional: without it, the last segment of the file path is
                // used, so "docs/a.txt" gives "a.txt".
                val name = body.getField("name") ?: path?.split("/")?.last()
                val size = body.getField("size")?.toLongOrNull()

                if (name == null || path == null || size == null || !isPlainFileName(name)) {
                    response.code(500)
                    response.send("input invalid")
                } else {
                    this.begin(name, path, size)

                    body.setDataCallback { _, bb ->
                        AirTransferHelper.writeTransferFile(this.context, name, bb.allByteArray)
                        bb.recycle()
                    }
                }
            }
        }

        request.setEndCallback {
            synchronized("AIR-TRANSFER-LOCK") {
                val path = body.getField("file")
                val name = body.getField("name") ?: path?.split("/")?.last()
                val size = body.getField("size")?.toLongOrNull()

                if (path == null || name == null || size == null || !isPlainFileName(name)) {
                    response.code(500)
                    response.send("input invalid")
                    return@synchronized
                }

                // The bytes recorded for this name must equal the declared size exactly. A short
                // or over-long upload answers "file corrupt", and finish is not called.
                if (AirTransferHelper.gottenBytes(name) == size) {
                    this.finish(name, path, size)
                    response.code(200)
                    response.send("ok")
                } else {
                    response.code(500)
                    response.send("file corrupt")
                }
            }
        }
    }

    /**
     * Accepts only a single path component. It rejects empty names, "." and "..", any forward or
     * back slash and NUL, so "../x" and "a/b" both fail.
     */
    private fun isPlainFileName(name: String): Boolean {
        return name.isNotEmpty() &&
            name != "." &&
            name != ".." &&
            !name.contains('/') &&
            !name.contains('\\') &&
            !name.contains('\u0000')
    }

}
