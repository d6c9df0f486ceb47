package com.solverex.http.local

import com.koushikdutta.async.AsyncNetworkSocket
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback
import java.io.File

class ViewLocalApiCallback : HttpServerRequestCallback {
    /**
     * 请求本地 /vl/file_path
     * 服务端将返回该文件
     */
    override fun onRequest(request: AsyncHttpServerRequest?, response: AsyncHttpServerResponse?) {
        if (request == null) return
        if (response == null) return
        val path = request.path
        val localPath = path.split("/vl/").last()
        val file = File(localPath)

        if (!isFromThisPhone(request) || !file.exists()) {
            response.code(404)
            response.send("file not found")
            return
        }
        response.sendFile(file)
    }
}

/**
 * The phone's files are for the phone itself (its screens, its video thumbnails through /vl/), which
 * reaches its own server over loopback or its own address; a client on another device gets none.
 */
internal fun isFromThisPhone(request: AsyncHttpServerRequest): Boolean {
    val socket = request.socket as? AsyncNetworkSocket ?: return false
    val client = socket.remoteAddress.address
    return client.isLoopbackAddress || client == socket.localAddress
}
