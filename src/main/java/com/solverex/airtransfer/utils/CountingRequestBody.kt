/*
 * Reports upload progress by sending the delegate's bytes through a forwarding sink that adds each
 * write's byteCount to a running total and calls the listener with that total and contentLength,
 * which is -1 when the length is unknown.
 */
package com.solverex.airtransfer.utils

import com.squareup.okhttp.MediaType
import com.squareup.okhttp.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

/**
 * Wraps a request body and reports the bytes written so far against the total length.
 */
class CountingRequestBody(
    private val delegate: RequestBody,
    private val listener: (written: Long, total: Long) -> Unit
) : RequestBody() {

    override fun contentType(): MediaType? = delegate.contentType()

    override fun contentLength(): Long = delegate.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        var written = 0L
        val countingSink = object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                written += byteCount
                listener(written, total)
            }
        }
        val bufferedSink = countingSink.buffer()
        delegate.writeTo(bufferedSink)
        // Without this flush, bytes still buffered when the delegate returns would never reach the
        // counting sink, so the last report would fall short of total.
        bufferedSink.flush()
    }
}
