/*
 * Reports storage figures for the device selected by the optional numeric type query, along with a
 * device-type label worked out from the helper's current mode. The reply is 404 when the helper
 * returns no info.
 */
package com.solverex.http.remote

import com.facebook.react.bridge.ReactContext
import com.solverex.CONSTANTS
import com.solverex.helper.USBDiscoveryHelper
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback
import org.json.JSONObject

class GetDeviceInfoApiCallback(private val context: ReactContext): HttpServerRequestCallback {

  override fun onRequest(req: AsyncHttpServerRequest?, resp: AsyncHttpServerResponse?) {
    req ?: return
    resp ?: return

    val type = req
      .query.get("type")
      ?.first()

    // A type value that is not numeric makes toInt throw. A missing type passes null.
    val deviceInfo = USBDiscoveryHelper.getDeviceInfo(type?.toInt())
    if (deviceInfo == null) {
      resp.code(404)
      resp.send("device not connected")
      return
    }
    val device =  USBDiscoveryHelper.getActiveMassStorageDevice(context)
    val vendorId = device?.vendorId

    // Checks run in this order: in network mode, miliFS comes before remoteDeviceFS; otherwise
    // internal storage; otherwise the USB device's product name (ignoring case), then vendor id
    // 1507, then membership in CONSTANTS.VENDOR_ID.
    val ikDeviceType = if (USBDiscoveryHelper.isUseNetwork) {
      if (USBDiscoveryHelper.miliFS != null) {
        "wireless_5g"
      } else if (USBDiscoveryHelper.remoteDeviceFS != null) {
        "remote_device"
      } else {
        "unknown_usb_device"
      }
    } else {
      if (USBDiscoveryHelper.isUseInternal) {
        "internal_storage"
      } else {
        if ("Infinikloud".equals(device?.productName, true)) {
          "gen_2_charge"
        } else if (vendorId != null && vendorId == 1507) {
          "gen_2_sd"
        } else if (CONSTANTS.VENDOR_ID.indexOf(vendorId) >= 0) {
          "gen_1"
        } else {
          "unknown_usb_device"
        }
      }
    }

    val data = JSONObject()
    data.put("chunkSize", deviceInfo.chunkSize)
    data.put("occupiedSpace", deviceInfo.occupiedSpace)
    // The mount state is sent as 1 or 0, not as a boolean.
    data.put("diskMount", if (deviceInfo.isMounted) 1 else 0)
    data.put("freeSpace", deviceInfo.freeSpace)
    data.put("capacity", deviceInfo.capacity)
    data.put("file_system", deviceInfo.fileSystem)
    data.put("ikDeviceType", ikDeviceType)
    resp.send(data)
  }
}
