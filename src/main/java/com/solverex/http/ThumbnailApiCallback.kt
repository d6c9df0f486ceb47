/*
 * Serves thumbnails for files under ".backup". The path after "/t" is decoded and checked for ".."
 * segments, and in local mode the file must exist. Videos go to GenerateVideoThumbnailManager,
 * which replies later. Other files are read and passed to generateThumbnail at the configured
 * size. The resulting file is sent, or a 404 is returned. Exceptions become a 500 with the
 * message.
 */
package com.solverex.http

import android.content.Context
import com.solverex.CONSTANTS
import com.solverex.helper.USBDiscoveryHelper
import com.solverex.helper.dgLog
import com.solverex.helper.generateThumbnail
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback
import com.solverex.utils.isVideo
import java.io.File
import java.net.URLDecoder

class ThumbnailApiCallback(private val context: Context) : HttpServerRequestCallback {
    override fun onRequest(request: AsyncHttpServerRequest?, response: AsyncHttpServerResponse?) {
        if (request == null) return

        if (response == null) return

        try {
            var path = request.path

            var decodePath = URLDecoder.decode(path.removePrefix("/t"), "utf-8")

            if (hasParentSegment(decodePath)) {
                response.code(404)

                response.send("not found")

                return
            }

            var nfp = ".backup" + decodePath

            // Existence is checked only in local mode; in network mode the request goes straight
            // on to thumbnail generation.
            if (!USBDiscoveryHelper.isUseNetwork && USBDiscoveryHelper.getFileInfo(nfp) == null) {
                response.code(404)

                response.send("not found")

                return
            }

            // The video test and the manager both use the decoded path without the ".backup"
            // prefix, not nfp. The manager now owns the response, so this method returns without
            // sending anything.
            if (isVideo(decodePath)) {
                GenerateVideoThumbnailManager.addTask(this.context, decodePath, CONSTANTS.THUMBNAIL_WIDTH, CONSTANTS.THUMBNAIL_HEIGHT, response)

                return
            }

            var inputStream = USBDiscoveryHelper.readFileByPath(nfp)
                ?: return handleReturnFile(null, response)

            val file =
                generateThumbnail(context, decodePath, inputStream, CONSTANTS.THUMBNAIL_WIDTH, CONSTANTS.THUMBNAIL_HEIGHT)

            this.handleReturnFile(file, response)
        } catch (err: Exception) {
            dgLog(err.toString())

            response.code(500)

            response.send(err.message)
        }
    }

    private fun hasParentSegment(path: String): Boolean =
        path.split('/', '\\').any { it == ".." }

    private fun handleReturnFile(file: File?, response: AsyncHttpServerResponse) {
        if (file == null) {
            response.code(404)

            response.send("not found")

            return
        }

        response.sendFile(file)
    }
}
