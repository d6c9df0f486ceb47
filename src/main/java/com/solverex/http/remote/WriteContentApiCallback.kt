/*
 * Receives a multipart upload and streams each file part's bytes to the path named by the
 * `hash_path` form field. Chunks go to `CopyFileHelper.writeToFile` as they arrive. When the whole
 * request has ended, `CopyFileHelper.doneWith` finalises that same path and the reply is sent.
 */
package com.solverex.http.remote

import android.util.Log
import com.solverex.helper.CopyFileHelper
import com.koushikdutta.async.http.body.MultipartFormDataBody
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback

class WriteContentApiCallback() : HttpServerRequestCallback {
    override fun onRequest(request: AsyncHttpServerRequest?, response: AsyncHttpServerResponse?) {
        if (request == null) return
        if (response == null) return

        val multipartBody = request.getBody<MultipartFormDataBody>()

        multipartBody.setMultipartCallback { part ->
                if (part.isFile) {
                    // The path is read when a file part begins, so it can only come from fields
                    // received before that part.
                    val _toPath: String? = multipartBody.getField("hash_path")
                    if(_toPath.isNullOrBlank() || hasParentSegment(_toPath)) {
                        response.code(500)
                        response.send("input invalid")
                    } else {
                        // Each chunk is written as it arrives rather than buffered. `recycle` then
                        // hands the buffer back once its bytes have been copied.
                        multipartBody.setDataCallback { _, bb ->
                            CopyFileHelper.writeToFile(_toPath, bb.allByteArray)
                            bb.recycle()
                        }
                    }
                }
            }
        // The path is checked again at request end because `doneWith` and the final status depend
        // on it independently of the part callbacks.
        request.setEndCallback { e ->
            val _toPath: String? = multipartBody.getField("hash_path")

            Log.d("USBDiscoveryModule", "CompletedCallback with toPath $_toPath");

            if(_toPath.isNullOrBlank() || hasParentSegment(_toPath)) {
                response.code(500)
                response.send("input invalid")
            } else {
                CopyFileHelper.doneWith(_toPath)

                response.code(200)
                response.send("ok")
            }
        }
    }

    /**
     * Backslashes become slashes before splitting. For example, "a\..\b" gives ["a","..","b"] and
     * is rejected, while "a..b" is allowed.
     */
    private fun hasParentSegment(path: String): Boolean {
        return path.replace('\\', '/').split('/').any { it == ".." }
    }
}
