/*
 * Backs up a device file into the .backup folder on the attached USB storage. start rejects the
 * promise when USBDiscoveryHelper reports no active device. Otherwise a coroutine on the IO
 * dispatcher passes the File and target path to the helper and settles the promise with its result
 * or the exception text.
 */
package com.solverex.jobs

import android.util.Log
import com.facebook.react.bridge.Promise
import com.solverex.helper.USBDiscoveryHelper
import java.io.File
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CopyFileFromDeviceToUSBBackgroundJob: BackgroundJob() {
  @Override
  override fun start(message: HashMap<String, Any?>) {
    val promise = message.get("promise") as Promise?
    val from = message.get("from") as String
    // The target is prefixed with ".backup/", so "photos/a.jpg" becomes ".backup/photos/a.jpg".
    // The source is not checked here, so a missing file only fails inside the helper.
    val to = message.get("to") as String

    Log.d("USBDiscoveryModule", ":::CopyFileFromDeviceToUSBBackgroundJob $from")

    if (USBDiscoveryHelper.isNotActive()) {
      promise?.reject("Error", "No devices found")
      return
    }

    GlobalScope.launch(Dispatchers.IO) {
      if (!isActive) {
        return@launch
      }

      try {
        val result = USBDiscoveryHelper.copyFile(
          File(from),
          ".backup/$to",
          this@CopyFileFromDeviceToUSBBackgroundJob,
          isActive,
        )

        promise?.resolve(result)
      } catch (e: CancellationException) {
        Log.d("USBDiscoveryModule", ":::cancel... $from")
        promise?.reject("Error", e.toString())
      } catch (e: Exception) {
        Log.d("USBDiscoveryModule", ":::exception... $from")
        promise?.reject("Error", e.toString())
      } finally {
        Log.d("USBDiscoveryModule", ":::finally... $from")
      }
    }
  }
}
