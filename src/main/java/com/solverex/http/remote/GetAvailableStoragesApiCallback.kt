/*
 * Replies with a JSON array of storage names. "InternalStorage" is always in it, and "USBStorage"
 * is added once if the USB manager lists any attached device or accessory.
 */
package com.solverex.http.remote

import android.content.Context
import android.hardware.usb.UsbManager
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback
import org.json.JSONArray

class GetAvailableStoragesApiCallback(private val context: Context): HttpServerRequestCallback {

  override fun onRequest(req: AsyncHttpServerRequest?, resp: AsyncHttpServerResponse?) {
    req ?: return
    resp ?: return

    val availableStorages = JSONArray()
    availableStorages.put("InternalStorage")

    val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    // The early return after finding a device keeps the accessory check from adding "USBStorage" a
    // second time.
    if (usbManager.deviceList != null && usbManager.deviceList.isNotEmpty()) {
      availableStorages.put("USBStorage")
      resp.send(availableStorages)
      return
    }

    if (usbManager.accessoryList != null && usbManager.accessoryList.isNotEmpty()) {
      availableStorages.put("USBStorage")
    }

    resp.send(availableStorages)
  }
}
