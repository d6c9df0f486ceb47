/*
 * Runs video thumbnail generation one job at a time. addTask queues a request and calls doIt,
 * which starts a job only while no job is running. The completion callback, handleReturnFile,
 * clears the busy flag and starts the next queued job. It then answers the finished request with
 * the file or a 404. The isDoing flag is shared between callers and completion callbacks.
 */
package com.solverex.http

import android.content.Context
import com.solverex.helper.generateVideoThumbnail
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import java.io.File
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

object GenerateVideoThumbnailManager {
    // Thumbnails are generated one at a time; further requests wait in the queue
    private var isDoing: Boolean = false

    data class GenThumbData(
        val context: Context, val uri: String, val w: Int,
        val h: Int, val response: AsyncHttpServerResponse
    )

    private val queue: Queue<GenThumbData> = ConcurrentLinkedQueue()

    fun addTask(context: Context, uri: String, w: Int, h: Int, response: AsyncHttpServerResponse) {
        queue.add(
            GenThumbData(context, uri, w, h, response)
        )

        doIt()
    }

    private fun doIt() {
        if (this.isDoing) return

        var g = this.queue.poll()
            ?: run {
                this.isDoing = false
                return
            }

        this.isDoing = true

        // Generation is requested at 512 by 512. The callback receives the resulting file, or
        // null.
        generateVideoThumbnail(g.context, g.uri, 512, 512) {
            this.handleReturnFile(it, g.response)
        }
    }

    internal fun handleReturnFile(file: File?, response: AsyncHttpServerResponse) {
        // Clearing the flag and calling doIt before responding lets the next queued job start even
        // if sending this response is slow or throws.
        this.isDoing = false

        doIt()

        if (file == null) {
            response.code(404)

            response.send("not found")

            return
        }

        response.sendFile(file)
    }
}
