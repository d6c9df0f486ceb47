/*
 * Computes a hex digest of a file under the .backup folder on the USB storage and settles a React
 * Native promise with it, off the main thread. start takes the promise, the path and a
 * MessageDigest supplied by the caller out of the message map. It launches an IO coroutine, stores
 * it in the inherited job field, and streams the file through the digest one chunk at a time.
 */
package com.solverex.jobs

import android.util.Log
import com.facebook.react.bridge.Promise
import com.solverex.helper.USBDiscoveryHelper
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class HashFileFromUSBBackgroundJob : BackgroundJob() {
  
  override fun start(message: HashMap<String, Any?>) {
    val promise = message["promise"] as Promise?
    val hashpath = message["hashpath"] as String
    // The caller picks the algorithm, so the length of the hex result depends on the digest passed
    // in.
    val messageDigest = message["messageDigest"] as MessageDigest
    val name = message["name"] as String

    Log.d("USBDiscoveryModule", ":::HashFileFromUSBBackgroundJob with hashpath: $hashpath")

    job = GlobalScope.launch(Dispatchers.IO) {
      if (!isActive) {
        return@launch
      }

      try {

        val inputStream = USBDiscoveryHelper.readFileByPath(".backup/$hashpath")
        // A read can fill the buffer only partly, so update uses the returned length and never the
        // full buffer size.
        val buf = ByteArray(USBDiscoveryHelper.currentChunkSize)
        var length: Int

        if (inputStream != null) {
          inputStream.use {
            length = inputStream.read(buf)

            while (length != -1) {
              messageDigest.update(buf, 0, length)
              length = inputStream.read(buf)
            }
          }

          // Convert the hash value into a hexadecimal encoded string
          val hexString = buildString {
            val hash = messageDigest.digest()
            for (byte in hash) {
              // %02x keeps leading zeros so each byte gives two hex digits: byte 10 gives 0a, and
              // byte -1 gives ff.
              append(String.format("%02x", byte))
            }
          }
          Log.d("USBDiscoveryModule", "Hash file success with hexString: $hexString")
          promise?.resolve(hexString)
        } else {
          promise?.reject("Error", "Can not read input stream with path: $hashpath")
        }
      } catch (ex: Exception) {
        promise?.reject("Error", ex.toString())
      } finally {
        // Runs on success, rejection and exception alike, so the job field is always cleared when
        // the work ends.
        job?.cancel()
        job = null
      }
    }
  }
}
