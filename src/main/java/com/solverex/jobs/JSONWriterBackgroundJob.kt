/*
 * Writes a string to a named file under the .backup folder on the USB storage and resolves a React
 * Native promise with the helper's success result. start rejects at once when the helper reports
 * no active device. Otherwise it keeps the launched IO coroutine in the inherited job field until
 * the write finishes or fails.
 */
package com.solverex.jobs

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.solverex.helper.USBDiscoveryHelper
import com.solverex.helper.dgLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class JSONWriterBackgroundJob : BackgroundJob() {
  override fun start(message: HashMap<String, Any?>) {
    val reactContext = message["reactContext"] as ReactApplicationContext
    val promise = message["promise"] as Promise?
    val filename = message["filename"] as String?
    val contentToWrite = message["content"] as String? ?: ""

    Log.d("USBDiscoveryModule", ":::JSONWriterBackgroundJob $filename")
    Log.d("USBDiscoveryModule", ":::JSONWriterBackgroundJob $contentToWrite")

    if (USBDiscoveryHelper.isNotActive()) {
      promise?.reject("Error", "No devices found")
      return
    }

    job = GlobalScope.launch(Dispatchers.IO) {
      if (!isActive) {
        return@launch
      }

      try {
        dgLog("start write json")
        val isSuccess = USBDiscoveryHelper.createFile(".backup/$filename", contentToWrite)
        dgLog("stop write json")
        promise?.resolve(isSuccess)
      } catch (ex: Exception) {
        promise?.reject("Error", ex.toString())
      } finally {
        job?.cancelAndJoin()
        job = null
      }
    }
  }
}
