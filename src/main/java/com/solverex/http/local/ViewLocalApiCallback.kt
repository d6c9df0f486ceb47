package com.solverex.http.local

import com.solverex.httpserver.http.server.AsyncHttpServerRequest
import com.solverex.httpserver.http.server.AsyncHttpServerResponse
import com.solverex.httpserver.http.server.HttpServerRequestCallback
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

        if (!file.exists()) {
            response.code(404)
            response.send("file not found")
            return
        }
        response.sendFile(file)
    }
}
