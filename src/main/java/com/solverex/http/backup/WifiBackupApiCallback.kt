/*
 * Answers a Wi-Fi backup ping by passing the request's Authorization header to JavaScript and
 * replying with the status code JavaScript returns. If the shared transfer flag is off, it replies
 * 500 without contacting JavaScript. If the header is missing, it replies 400. Otherwise the HTTP
 * reply is held until the emitter's callback runs.
 */
package com.solverex.http.backup

import android.util.Log
import com.facebook.react.bridge.ReactContext
import com.solverex.http.HttpSharedInstance
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback
import me.tom.react.event.ReactEventEmitter

class WifiBackupApiCallback(private val context: ReactContext, private val emitter: ReactEventEmitter) :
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

    Log.d("Shin", "call API GET /ping with url: ${request.path}")
    val header = request.headers.get("Authorization")
    Log.d("Khoa", "Authorization : $header")
    // While no Wi-Fi transfer is running, the request is refused here, so JavaScript never sees
    // the ping.
    if (!HttpSharedInstance.isStartedWifiTransfer) {
      response.code(500)
      response.send("OK")
      return
    }
    if (header != null) {
      var statusCode = 0
      // The response is sent only inside this callback, so the client waits until JavaScript
      // answers the WIFI_BACKUP_PING event.
      emitter.sendEvent(context, "WIFI_BACKUP_PING", header) {
        Log.d("Khoa", "Ping Callback")
        // A reply without a "data" key still completes the request, but no status code is set
        // explicitly.
        if (it != null && it.hasKey("data")) {
          Log.d("Khoa", "Readable")
          statusCode = it.getInt("data")
          Log.d("Khoa result: ", "Readable")
          response.code(statusCode)
        }
        response.send("OK")
      }
    } else {
      // A request with no Authorization header is rejected with 400.
      response.code(400)
      response.send("OK")
    }
  }
}
