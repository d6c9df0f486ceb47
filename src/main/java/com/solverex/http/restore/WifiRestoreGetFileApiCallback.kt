/*
 * Streams one backed-up file to a Wi-Fi restore client. The client identifies the file by a `hash`
 * query parameter, and JavaScript maps that hash to a path. The handler sends a
 * `WIFI_RESTORE_GET_HASHPATH` event with the hash and waits. In the reply callback it reads
 * `data.hashpath` and streams `.backup/<hashpath>` with its length from `USBDiscoveryHelper`. A
 * missing parameter gives 400, a missing JS result gives 404, and lookup failures give 500.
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

class WifiRestoreGetFileApiCallback(
    private val context: ReactContext,
    private val emitter: ReactEventEmitter,
): HttpServerRequestCallback {
    override fun onRequest(request: AsyncHttpServerRequest?, response: AsyncHttpServerResponse?) {
        if(response == null) return
        if(request == null) return

        if(!HttpSharedInstance.isStartedWifiTransfer) {
            response.code(500)
            response.send("OK")
            return
        }

        Log.d("LocalWebServer", "call API GET /get_file with url: ${request.path}")

        // This variable is declared outside the event callback so that the lambda can assign it.
        var hashPath: String? = null

        val query = request.query.get("hash")

        // Only the first value is used. For example, "?hash=a&hash=b" looks up "a".
        if(query != null && query.size > 0) {
            val _hashValue = query[0]
            Log.d("LocalWebServer", "call API GET /get_file with hashValue: ${_hashValue}")

            emitter.sendEvent(context, "WIFI_RESTORE_GET_HASHPATH", _hashValue) { res ->
                Log.d("LocalWebServer", "Ping Callback get hashpath $res")

                // The response stays pending until JS calls back, and every branch below ends it.
                if(res != null) {
                    try {
                        if (res.hasKey("data")) {
                            // The `!!` assertions turn a missing map, a missing `hashpath` or
                            // missing file info into a NullPointerException. The `catch` below
                            // answers that with 500 and the exception text.
                            val map = res.getMap("data")!!
                            hashPath = map.getString("hashpath")!!

                            val path = ".backup/${hashPath}"

                            val fi = USBDiscoveryHelper.getFileInfo(path)!!
                            val totalLength = fi.length

                            val stream = USBDiscoveryHelper.readFileByPath(path)
                            Log.d("USBDiscoveryModule", "totalLength $totalLength");

                            // The length comes from the file info, so the client receives the
                            // file's full size as reported by `getFileInfo`.
                            response.sendStream(stream, totalLength)
                        } else {
                            response.code(404)
                            response.send("not found")
                        }
                    } catch (ex: Exception) {
                        response.code(500)
                        response.send(ex.toString())
                    }
                } else {
                    response.code(404)
                    response.send("not found")
                }
            }
        } else {
            response.code(400)
            response.send("Error")
        }
    }
}
