/*
 * Deletes a desktop-side file through USBDiscoveryHelper on an IO coroutine and reports the
 * outcome through the promise.
 */
package com.solverex.jobs

import android.util.Log
import com.facebook.react.bridge.Promise
import com.solverex.helper.USBDiscoveryHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class DeleteDesktopFileBackgroundJob: BackgroundJob() {
  override fun start(message: HashMap<String, Any?>) {
    val promise = message["promise"] as Promise?
    val path = message["path"] as String? ?: ""
    val TAG = "USBDiscoveryModule"
    Log.d(TAG, "DeleteDesktopFileBackgroundJob: $path")

    // Both guards reject at once without launching a coroutine, so no empty path reaches
    // deleteFile.
    if (USBDiscoveryHelper.isNotActive()) {
      promise?.reject("Error", "No devices found")
      return
    }

    if (path.isEmpty()) {
      promise?.reject("Error", "Invalid path")
      return
    }

    job = GlobalScope.launch(Dispatchers.IO) {
      if (isActive) {
        try {
          try {
            val result = USBDiscoveryHelper.deleteFile(path)
            Log.d("DeleteDesktopFileBackgroundJob", "Delete file with result: $result")
            // The promise resolves with whatever deleteFile returns; an exception rejects it with
            // the exception's text instead.
            promise?.resolve(result);
          } catch (err: Exception) {
            promise?.reject("Error", err.toString())
          }
        } finally {
          job?.cancelAndJoin()
          // The finally block clears job whether the delete succeeded or threw.
          job = null
        }
      }
    }
  }
}
