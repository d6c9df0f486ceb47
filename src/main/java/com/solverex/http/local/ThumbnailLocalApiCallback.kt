/*
 * Answers a thumbnail request for the path in the local_file query parameter, but only for a
 * client on this device and an existing file; anything else gets 404. Videos go to
 * LocalGenerateVideoThumbnailManager, which answers later; images get a thumbnail made inline and
 * sent; any other file gets the bundled file.png asset. Any exception becomes a 500 carrying the
 * exception message.
 */
package com.solverex.http.local

import android.content.Context
import com.solverex.CONSTANTS
import com.solverex.helper.dgLog
import com.solverex.helper.generateThumbnail
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback
import com.solverex.utils.isImage
import com.solverex.utils.isVideo
import java.io.File
import java.io.FileInputStream

class ThumbnailLocalApiCallback(private val context: Context) : HttpServerRequestCallback {
    /**
     * 请求参数 local_file=****
     * 服务端将做出缩略图返回
     */
    override fun onRequest(request: AsyncHttpServerRequest?, response: AsyncHttpServerResponse?) {
        if (request == null) return
        if (response == null) return
        try {
            val uri = request.get("local_file")
            val file = File(uri)

            // A remote client gets the same 404 as a missing file, so it cannot tell which paths
            // exist.
            if (!isFromThisPhone(request) || !file.exists()) {
                response.code(404)
                response.send("file not found")
                return
            }

            if (isVideo(uri)) {
                //这个视频时可能是要耗费很多时间去处理
                LocalGenerateVideoThumbnailManager.addTask(context, uri, CONSTANTS.THUMBNAIL_WIDTH, CONSTANTS.THUMBNAIL_HEIGHT, response)
            } else if (isImage(uri)) {
                //图资源的话，会快一点。
                handleReturnFile(generateThumbnail(context, uri, FileInputStream(file), CONSTANTS.THUMBNAIL_WIDTH, CONSTANTS.THUMBNAIL_HEIGHT), response)
            } else {
                //其他文件，那就没办法了，只能给一个默认图标。
                val afd = context.assets.openFd("file.png")
                // openFd works only on assets stored uncompressed; otherwise it throws and the
                // catch answers 500.
                response.sendStream(context.assets.open("file.png"), afd.length)
            }
        } catch (e: Exception) {
            dgLog(e.toString())
            response.code(500)
            response.send(e.message)
        }
    }

    private fun handleReturnFile(file: File?, response: AsyncHttpServerResponse) {
        if (file == null) {
            response.code(404)
            response.send("not found")
        } else {
            response.sendFile(file)
        }
    }
}
