/*
 * Copies a local file to the attached USB storage under a given name. start first rejects the
 * promise at once if the source file is missing or USBDiscoveryHelper reports no active device.
 * Otherwise, on the IO dispatcher, it streams the file to the helper and resolves with the
 * helper's result or rejects with the exception text.
 */
package com.solverex.jobs

import android.util.Log
import com.facebook.react.bridge.Promise
import com.solverex.helper.USBDiscoveryHelper
import java.io.File
import java.io.FileInputStream
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CopyDesktopAppToUSBBackgroundJob: BackgroundJob() {
  @Override
  override fun start(message: HashMap<String, Any?>) {
    // The promise may be absent; then failures and results are only logged.
    val promise = message.get("promise") as Promise?
    val fileName = message.get("name") as String
    val from = message.get("from") as String
    val file = File(from)

    Log.d("USBDiscoveryModule", ":::CopyDesktopAppToUSBBackgroundJob $from")

    if (!file.exists()) {
      promise?.reject("Error", "File do not exist")
      return
    }

    if (USBDiscoveryHelper.isNotActive()) {
      promise?.reject("Error", "No devices found")
      return
    }

    GlobalScope.launch(Dispatchers.IO) {
      if (!isActive) {
        return@launch
      }

      try {
        // isActive is read once here, so the helper receives a fixed boolean rather than a live
        // check.
        val result = USBDiscoveryHelper.copyFile(
          FileInputStream(file),
          fileName,
          this@CopyDesktopAppToUSBBackgroundJob,
          isActive,
        )
        promise?.resolve(result)
      } catch (e: CancellationException) {
        Log.d("USBDiscoveryModule", ":::cancel... $e")
        promise?.reject("Error", e.toString())
      } catch (e: Exception) {
        Log.d("USBDiscoveryModule", ":::exception... $e")
        promise?.reject("Error", e.toString())
      } finally {
        Log.d("USBDiscoveryModule", ":::finally... $from")
        job = null
      }
    }
  }
}
