/*
 * Decrypts a file off the main thread. Start reads the source path, key, email and user id from
 * the message map. It then launches an IO coroutine that decrypts through the remote device file
 * system when one is set, or else through USBDiscoveryHelper with the key.
 */
package com.solverex.jobs

import com.facebook.react.bridge.Promise
import com.solverex.helper.USBDiscoveryHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class DecrytoFileBackgroundJob: BackgroundJob() {
  override fun start(message: HashMap<String, Any?>) {
    val promise = message["promise"] as Promise?
    val from = message["from"] as String
    val key = message["key"] as String
    val email = message["email"] as String
    val userId = message["user_id"] as String

    job = GlobalScope.launch(Dispatchers.IO) {
      if (isActive) {
        try {
          try {
            val remoteDeviceFS = USBDiscoveryHelper.remoteDeviceFS
            if (remoteDeviceFS != null) {
              remoteDeviceFS.decrypt(from, email, userId, promise)
            } else {
              // Here the promise is resolved with true after the decrypt; on the remote branch the
              // promise is passed to decrypt to settle instead.
              USBDiscoveryHelper.decrypt(from, key)
              promise!!.resolve(true)
            }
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
