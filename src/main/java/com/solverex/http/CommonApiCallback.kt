/*
 * Serves files from the ".backup" storage area over HTTP. The request path has its "/v" prefix
 * removed and is URL-decoded. If any segment is "..", it answers 404. Otherwise it prefixes the
 * path with ".backup". In network mode the client is redirected to the URL USBDiscoveryHelper
 * builds for that path. In local mode the file is streamed with its recorded length, and a missing
 * stream or file info gives 404. Any exception becomes a 500 carrying the exception message.
 */
package com.solverex.http

import com.solverex.helper.USBDiscoveryHelper
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback
import java.net.URLDecoder

class CommonApiCallback: HttpServerRequestCallback {
    override fun onRequest(request: AsyncHttpServerRequest?, response: AsyncHttpServerResponse?) {
        if (request == null) return

        if (response == null) return

        try {
            var path = request.path

            // Example: "/v/photos/a%20b.jpg" becomes "/photos/a b.jpg", so nfp is
            // ".backup/photos/a b.jpg". Decoding first means an encoded "%2E%2E" is seen as ".."
            // by the check below.
            var decodePath = URLDecoder.decode(path.removePrefix("/v"), "utf-8")

            if (hasParentSegment(decodePath)) {
                response.code(404)

                response.send("not found")

                return
            }

            var nfp = ".backup" + decodePath

            if (USBDiscoveryHelper.isUseNetwork) {
                response.redirect(USBDiscoveryHelper.getNetworkFileUrl(nfp))
            } else {
                var inputStream = USBDiscoveryHelper.readFileByPath(nfp)

                var file = USBDiscoveryHelper.getFileInfo(nfp)

                if (inputStream != null && file != null) {
                    response.sendStream(inputStream, file.length)
                } else {
                    response.code(404)

                    response.send("not found")
                }
            }
        } catch (e: Exception) {
            response.code(500)

            response.send(e.message)
        }
    }

    /**
     * Splitting on both slash kinds catches "a\..\b" as well as "a/../b". A name such as "..foo"
     * is not a match.
     */
    private fun hasParentSegment(path: String): Boolean =
        path.split('/', '\\').any { it == ".." }
}
