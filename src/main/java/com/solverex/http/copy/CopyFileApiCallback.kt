/*
 * Receives a multipart upload and passes each file part's data chunks to CopyFileHelper for the
 * path named in the toPath form field. When the request ends, it calls doneWith on that path and
 * replies 200. A missing or blank toPath gives a 500 "input invalid" reply.
 */
package com.solverex.http.copy

import android.content.Context
import com.solverex.helper.CopyFileHelper
import com.koushikdutta.async.http.body.MultipartFormDataBody
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback

class CopyFileApiCallback(
    private val context: Context
) : HttpServerRequestCallback {
    override fun onRequest(request: AsyncHttpServerRequest?, response: AsyncHttpServerResponse?) {
        if (request == null || response == null) return

        val body = request.getBody<MultipartFormDataBody>()
        body.setMultipartCallback {
            // Non-file parts are skipped, and toPath is read as each file part begins, so it has
            // to arrive earlier in the body.
            if (!it.isFile) return@setMultipartCallback
            val toPath = body.getField("toPath")
            if (toPath.isNullOrBlank()) {
                response.code(500)
                response.send("input invalid")
                return@setMultipartCallback
            }
            // Each chunk's bytes are copied out for writeToFile before its buffer is recycled.
            body.setDataCallback { _, bb ->
                CopyFileHelper.writeToFile(toPath, bb.allByteArray)
                bb.recycle()
            }
        }
        // toPath is checked again because this callback runs even when no file part was seen.
        request.setEndCallback {
            val toPath = body.getField("toPath")
            if (toPath.isNullOrBlank()) {
                response.code(500)
                response.send("input invalid")
                return@setEndCallback
            }
            CopyFileHelper.doneWith(toPath)
            response.code(200)
            response.send("ok")
        }
    }
}
