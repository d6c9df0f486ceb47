/*
 * Passes the body of a Wi-Fi backup file-info request to JavaScript as a string through the
 * WIFI_BACKUP_FILE_INFO event. The integer "data" in JavaScript's reply becomes the HTTP status
 * code. It follows the same pattern as the ping handler: 500 while the shared transfer flag is
 * off, and the reply is sent only from the emitter callback.
 */
package com.solverex.http.backup

import android.util.Log
import com.facebook.react.bridge.ReactContext
import com.solverex.http.HttpSharedInstance
import com.koushikdutta.async.http.body.AsyncHttpRequestBody
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback
import me.tom.react.event.ReactEventEmitter

class WifiBackupApiFileInfoCallback(private val context: ReactContext, private val emitter: ReactEventEmitter) :
  HttpServerRequestCallback {
  /**
   * onRequest hàm call back khi request dc nhận về
   *
   * @param request request info khi gọi lên API phía client
   * @param response trả về response cho client
   */
  override fun onRequest(request: AsyncHttpServerRequest?, response: AsyncHttpServerResponse?) {
    if (response == null) return
    if (request == null) return

    val body = request.getBody<AsyncHttpRequestBody<*>>()

    Log.d("USBDiscoveryModule", "request file_info ${body.get()}")

    // This check comes after the body is read and logged, so even refused requests have their body
    // parsed.
    if (!HttpSharedInstance.isStartedWifiTransfer) {
      response.code(500)
      response.send("OK")
      return
    }

    if (body != null) {
      // The body is converted to a string before it is sent, so JavaScript receives it as text,
      // not as a structured map.
      emitter.sendEvent(context, "WIFI_BACKUP_FILE_INFO", body.get().toString()) {
        Log.d("USBDiscoveryModule", "Callback")
        // If the reply has no "data" key, the request still gets a body, but its status is not set
        // here.
        if (it != null && it.hasKey("data")) {
          val statusCode = it.getInt("data")
          Log.d("WIFI_BACKUP_API_FILE_INFO", "API POST /file_info receive callback with data: $it - statusCode: $statusCode")
          response.code(statusCode)
        }
        response.send("OK")
      }
    } else {
      // A null body counts as a server-side failure and is answered with 500, not 400.
      response.code(500)
      response.send("OK")
    }
  }
}
