/*
 * Serves `.backup/.encrypt.json` to a Wi-Fi restore client while the shared transfer flag is set.
 * It follows the same steps as the database endpoint but without asking JavaScript first: the file
 * is streamed directly, a missing or empty file yields "{}", and `onCompleted` fires only before a
 * real file stream.
 */
package com.solverex.http.restore

import android.util.Log
import com.solverex.helper.USBDiscoveryHelper
import com.solverex.http.HttpSharedInstance
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback
import java.io.ByteArrayInputStream

class WifiRestoreGetEncryptedApiCallback(
    private val onCompleted: () -> Unit
): HttpServerRequestCallback {
    override fun onRequest(request: AsyncHttpServerRequest?, response: AsyncHttpServerResponse?) {
        if(response == null) return
        if(request == null) return

        // When no Wi-Fi transfer is active, the reply is 500 with body "OK".
        if(!HttpSharedInstance.isStartedWifiTransfer) {
            response.code(500)
            response.send("OK")
            return
        }

        Log.d("Jordan", "call API GET /get_encrypted with url: ${request.path}")

        try {
            val path = ".backup/.encrypt.json"
            val fi = USBDiscoveryHelper.getFileInfo(path)

            // A null file info and a zero length both lead to the two-byte "{}" body. The early
            // return keeps `onCompleted` from running in that case.
            if(fi == null || fi.length == 0.toLong()) {
                Log.d("LocalWebServer","Get encrypt file with path with empty")
                val inputStream = ByteArrayInputStream("{}".toByteArray(charset = Charsets.UTF_8))
                response.sendStream(inputStream, 2)
                return
            }

            val stream = USBDiscoveryHelper.readFileByPath(path)
            Log.d("LocalWebServer", "Get encrypt file with path $path")

            // The file is known to have content here, so a null stream means it could not be
            // opened, and the reply is 404.
            if(stream == null) {
                response.code(404)
                response.end()
                return
            }

            onCompleted()

            Log.d("LocalWebServer", "Data get encrypt with length is: ${fi.length} - status code: ${response.code()}")
            response.sendStream(stream, fi.length)
        } catch (ex: Exception) {
            response.code(500)
            response.send(ex.message)
        }
    }
}
