/*
 * Wraps an InputStream of known size as an OkHttp RequestBody of octet-stream bytes, copied into
 * the sink when the body is written.
 */
package com.solverex.community.network.remote

import com.squareup.okhttp.MediaType
import com.squareup.okhttp.RequestBody
import okio.BufferedSink
import okio.Source
import okio.source
import java.io.InputStream

fun createRequestBodyFromIS(
    inputStream: InputStream,
    size: Long,
): RequestBody {
    return object : RequestBody() {
        override fun contentType(): MediaType {
            return MediaType.parse("application/octet-stream")
        }
        override fun writeTo(sink: BufferedSink?) {
            var source: Source? = null
            try {
                // Closing the source in finally also closes inputStream, so the body can be
                // written only once.
                source = inputStream.source()
                sink?.writeAll(source!!)
            } finally {
                source?.close()
            }
        }
        override fun contentLength(): Long {
            return size
        }
    }
}
