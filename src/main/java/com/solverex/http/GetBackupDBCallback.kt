/*
 * Returns a backup file named by the "file_name" query parameter from the ".backup" area. A name
 * with a ".." segment gets an empty JSON object "{}". Network mode redirects to the file's network
 * URL. Local mode streams the file with its recorded length, or answers "{}" when no file info
 * exists. Exceptions are logged and returned as a 500 with the message.
 */
package com.solverex.http

import com.solverex.helper.USBDiscoveryHelper
import com.solverex.helper.dgLog
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback

class GetBackupDBCallback: HttpServerRequestCallback {
    override fun onRequest(request: AsyncHttpServerRequest?, response: AsyncHttpServerResponse?) {
        if (request == null) return

        if (response == null) return

        try {
            // Only the first value is used when the parameter repeats. A missing parameter leaves
            // fileName null, which the string template below renders as ".backup/null".
            var fileName = request.query["file_name"]?.first()

            var file = ".backup/$fileName"

            if (fileName != null && hasParentSegment(fileName)) {
                response.send("{}")

                return
            }

            if (USBDiscoveryHelper.isUseNetwork) {
                response.redirect(USBDiscoveryHelper.getNetworkFileUrl(file))
            } else {
                var fileInfo = USBDiscoveryHelper.getFileInfo(file)
                // A missing file is answered with "{}" and no status code set, rather than the 404
                // used by the other file handlers.
                if (fileInfo == null) {
                    response.send("{}")
                } else {
                    var fileInputStream = USBDiscoveryHelper.readFileByPath(file)

                    response.sendStream(fileInputStream, fileInfo.length)
                }
            }
        } catch (err: Exception) {
            dgLog(err.toString())

            response.code(500)

            response.send(err.message)
        }
    }

    private fun hasParentSegment(path: String): Boolean =
        path.split('/', '\\').any { it == ".." }
}
