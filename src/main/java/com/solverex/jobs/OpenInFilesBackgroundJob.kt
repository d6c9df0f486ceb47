/*
 * Copies one file from its backup location into a cache folder and answers a React Native promise
 * with the copy's path. start reads the promise, context and file list from the message map. It
 * rejects at once when the USB helper reports no active device. Otherwise it runs the copy on an
 * IO coroutine stored in job, which resolves with the path or rejects with an error message.
 */
package com.solverex.jobs

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.solverex.helper.USBDiscoveryHelper
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class OpenInFilesBackgroundJob : BackgroundJob() {
  lateinit var folderOpenIn: File
  lateinit var globalPromise: Promise

  override fun start(message: HashMap<String, Any?>) {
    globalPromise = message["promise"] as Promise
    val reactContext = message["reactContext"] as ReactApplicationContext
    val filePaths = message["filePaths"] as ArrayList<HashMap<String, String>>
    Log.d("USBDiscoveryModule", "OpenInFilesBackgroundJob filePaths: $filePaths")

    val isNotActive = USBDiscoveryHelper.isNotActive()

    if (isNotActive) {
      globalPromise.reject("Error", "No devices found")
      return
    }

    val TEMP_OPEN_IN_PATH = "${reactContext.externalCacheDir}/tempOpenIn"
    folderOpenIn = File(TEMP_OPEN_IN_PATH)
    if (!folderOpenIn.exists()) {
      folderOpenIn.mkdir()
    }
    job = GlobalScope.launch(context = Dispatchers.IO) {
      if (!isActive) {
        return@launch
      }
      try {
        var isError = false
        // Only the first entry of filePaths is used: "filename" supplies the copy's name and
        // parent folder, and "hashpath" supplies the backup source.
        val original = File(filePaths[0]["filename"])
        val hashFile = File(filePaths[0]["hashpath"])
        val fileName = original.name
        val target = original.parent ?: ""
        // String literals are interned, so every job locking on this literal shares one monitor,
        // and copies run one at a time.
        synchronized("__LOCK") {
          try {
            // Folder name is the zero-padded MD5 hex of the original parent path
            val digest = MessageDigest.getInstance("MD5")
            // BigInteger drops leading zero bytes, so a digest starting with 0x0a prints 31 hex
            // digits, and the loop prepends one "0" to reach 32.
            val fileHashName = BigInteger(1, digest.digest(target.toByteArray())).toString(16).run {
              var ret = this
              while (ret.length < 32) {
                ret = "0$ret"
              }
              ret
            }
            val fileDir = File(folderOpenIn, fileHashName)
            if (!fileDir.exists()) {
              fileDir.mkdir()
            }
            val openInFile = File(fileDir, fileName)
            // An existing copy is reused, so opening the same file again skips the copy.
            if (!openInFile.exists()) {
              USBDiscoveryHelper.copyFile(".backup${hashFile}",
                openInFile)
            }
            // Returning from inside synchronized releases the lock and still runs the outer
            // finally.
            globalPromise.resolve(openInFile.absolutePath)
            return@launch
          } catch (e: Exception) {
            isError = true
          }
        }
        // This is reached only after the inner catch has run, because the success path returns
        // earlier.
        if (isError) {
          globalPromise.reject("Error", "An error has been occurred while sync data to device")
          return@launch
        }
        if (job?.isCancelled == true) {
          globalPromise.reject("Error", "Cancelled")
        }
      } catch (e: Exception) {
        folderOpenIn.delete()
        globalPromise.reject("Error", e.toString())
      } finally {
        Log.d("USBDiscoveryModule", "Finally openIn files")
        folderOpenIn.delete()
        job?.cancelAndJoin();
        job = null
      }
    }

  }
}
