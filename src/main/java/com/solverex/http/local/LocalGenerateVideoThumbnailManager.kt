/*
 * Runs video thumbnail generation one request at a time: each request is queued with its HTTP
 * response, and isDoing keeps a second generation from starting while one is running. When a
 * thumbnail callback arrives, the flag is cleared and the next queued task is started before the
 * finished response is answered, with 404 when no file came back.
 */
package com.solverex.http.local

import android.content.Context
import com.solverex.helper.generateLocalVideoThumbnail
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import java.io.File
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

object LocalGenerateVideoThumbnailManager {
    private val queue: Queue<GenThumbData> = ConcurrentLinkedQueue()
    private var isDoing = false

    data class GenThumbData(
        val context: Context,
        val uri: String,
        val w:Int,
        val h:Int,
        val response: AsyncHttpServerResponse
    )

    fun addTask(
        context: Context, uri: String,w:Int,h:Int, response: AsyncHttpServerResponse
    ) {
        queue.add(GenThumbData(context, uri,w,h, response))
        doIt()
    }

    private fun doIt() {
        // A task added while a generation runs waits in the queue until that generation's callback
        // starts it.
        if (isDoing) return

        val task = queue.poll()

        if (task == null) {
            isDoing = false
            return
        }

        isDoing = true

        generateLocalVideoThumbnail(task.context, task.uri,task.w,task.h) {
            handleReturnFile(it, task.response)
        }
    }

    private fun handleReturnFile(file: File?, response: AsyncHttpServerResponse) {
        isDoing = false
        doIt()

        if (file == null) {
            response.code(404)
            response.send("not found")
        } else {
            response.sendFile(file)
        }
    }
}
