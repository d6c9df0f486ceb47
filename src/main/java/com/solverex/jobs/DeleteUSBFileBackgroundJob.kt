/*
 * Deletes a file kept under the .backup folder of the USB storage, then removes parent folders
 * left empty, all on an IO coroutine that settles the promise. Its guards match the desktop
 * delete. When a remote device file system is set, that file system takes over the delete and the
 * promise.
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

class DeleteUSBFileBackgroundJob: BackgroundJob() {
  override fun start(message: HashMap<String, Any?>) {
    val promise = message["promise"] as Promise?
    val path = message["path"] as String? ?: ""
    // isRoot is only logged.
    val isRoot = message["isRoot"] as Boolean?

    val TAG = "USBDiscoveryModule"
    Log.d(TAG, "DeleteUSBFileBackgroundJob: ${isRoot ?: ""}")
    Log.d(TAG, "DeleteUSBFileBackgroundJob: $path")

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
            // The given path is relative to .backup, so a/b/c.txt becomes .backup/a/b/c.txt.
            var tempPath = ".backup/$path"
            // A remote device deletes through emit and settles the promise from its answer
            USBDiscoveryHelper.remoteDeviceFS?.let { it.deleteFile(tempPath, promise); return@launch }
            // This line runs only with no remote device, because the let block returns from the
            // coroutine.
            val result = USBDiscoveryHelper.deleteFile(tempPath)
            Log.d("Delete usb file", "Delete file with result: $result")
            val tempPathArr = path.split("/")
            println(tempPathArr.size)
            if (tempPathArr.size > 1) {
              // Walk up the parent folders and remove those left empty
              for (i in tempPathArr.size - 1 downTo 1) {
                // For a/b/c.txt, i=2 strips /c.txt to leave .backup/a/b, then i=1 strips /b to
                // leave .backup/a; .backup itself is never checked.
                tempPath = tempPath.removeSuffix("/" + tempPathArr[i])
                Log.d("tempPath", tempPath)
                if (USBDiscoveryHelper.isEmptyFolder(tempPath)) {
                  USBDiscoveryHelper.deleteFile(tempPath)
                }
              }

            }
            // The promise reports only the file delete's result, not the folder cleanup.
            promise?.resolve(result)
          } catch (err: Exception) {
            promise?.reject("Error", err.toString())
          }
        } finally {
          job?.cancelAndJoin()
          job = null
        }
      }
    }
  }
}
