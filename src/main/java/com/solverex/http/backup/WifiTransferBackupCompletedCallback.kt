package com.solverex.http.backup

import android.util.Log
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback

class WifiTransferBackupCompletedCallback(private val context: ReactContext, private val onCompleted: () -> Unit) :
  HttpServerRequestCallback {

  private val eventEmitter: DeviceEventManagerModule.RCTDeviceEventEmitter
    get() = context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)

  /**
   * onRequest hàm call back khi request dc nhận về
   *
   * @param request request info khi gọi lên API phía client
   * @param response trả về response cho client
   */
  override fun onRequest(request: AsyncHttpServerRequest?, response: AsyncHttpServerResponse?) {
    if (response == null) return
    if (request == null) return
    Log.d("Shin", "call API GET /completed with url: ${request.path}")
    onCompleted()
    eventEmitter.emit("WIFI_BACKUP_COMPLETED", null)
    response.send("OK")
  }
}
