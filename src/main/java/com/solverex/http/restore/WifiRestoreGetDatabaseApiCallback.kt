/*
 * Serves the restore database file over Wi-Fi. The request passes two gates first: the shared
 * transfer flag must be set, and the constructor's `isBusy` must be false. It then forwards the
 * `Authorization` header to JavaScript as a `WIFI_RESTORE_GET_DATABASE` event, and all response
 * handling happens inside the JS reply callback. A true `data` flag leads to streaming
 * `.backup/.data.json`, or a literal "{}" when that file is missing or empty. `onCompleted` runs
 * just before a real file is streamed.
 */
package com.solverex.http.restore

import android.util.Log
import com.facebook.react.bridge.ReactContext
import com.solverex.helper.USBDiscoveryHelper
import com.solverex.http.HttpSharedInstance
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback
import me.tom.react.event.ReactEventEmitter
import java.io.ByteArrayInputStream

class WifiRestoreGetDatabaseApiCallback(
    private val context: ReactContext,
    private val emitter: ReactEventEmitter,
    private val isBusy: Boolean,
    private val onCompleted: () -> Unit
): HttpServerRequestCallback {
    override fun onRequest(request: AsyncHttpServerRequest?, response: AsyncHttpServerResponse?) {
        if(response == null) return
        if(request == null) return

        // The header value is passed to JS unchanged and may be null when the client sent none.
        val authorization = request.headers.get("Authorization")
        Log.d("Jordan", "call API GET /get_database with url: ${request.path}")
        Log.d("Jordan", "Authorization : $authorization")

        if(!HttpSharedInstance.isStartedWifiTransfer) {
            response.code(500)
            response.send("OK")
            return
        }

        // `isBusy` is fixed when the callback is constructed, so a busy instance answers 503 to
        // every request.
        if (isBusy) {
            response.code(503)
            response.send("Error")
            return
        }

        // The response is left open until JS answers. If JS never replies, the request gets no
        // reply from this handler.
        emitter.sendEvent(context, "WIFI_RESTORE_GET_DATABASE", authorization) { res ->
            Log.d("LocalWebServer", "Ping Callback get database")

            if(res != null && res.hasKey("data")) {
                Log.d("LocalWebServer", "Data get database is $res")
                // The status set here is the only signal the `try` block uses: 200 when `data` is
                // true, and 400 when it is false or absent.
                response.code(if (res.getBoolean("data")) 200 else 400)
            } else {
                response.code(400)
            }

            try {
                if (response.code() == 200) {
                    val path = ".backup/.data.json"
                    val fi = USBDiscoveryHelper.getFileInfo(path)
                    // A missing file and a zero-length file are handled the same way, and both
                    // fall through to the empty-object reply.
                    if (fi != null && fi.length != 0.toLong()) {
                        val stream = USBDiscoveryHelper.readFileByPath(path)
                        Log.d("LocalWebServer", "Get database file with path $path")

                        // `onCompleted` is skipped when the file exists but cannot be opened, so
                        // only an actual file transfer triggers it.
                        if (stream != null) {
                            onCompleted()

                            Log.d(
                                "LocalWebServer",
                                "Data get database with length is: ${fi.length} - status code: ${response.code()}"
                            )

                            response.sendStream(stream, fi.length)
                        } else {
                            response.code(404)
                            response.end()
                        }
                    } else {
                        Log.d("LocalWebServer", "Get database file with path with empty")
                        val inputStream =
                            ByteArrayInputStream("{}".toByteArray(charset = Charsets.UTF_8))
                        // The length 2 matches the two UTF-8 bytes of "{}".
                        response.sendStream(inputStream, 2)
                    }
                } else {
                    response.send("Error get database")
                }
            } catch (e: Exception) {
                Log.d("LocalWebServer", "Data get database with exception is: ${e}")
                response.code(500)
                response.send(e.message)
            }
        }
    }
}
