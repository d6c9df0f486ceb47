/*
 * Encrypts the file at from on an IO coroutine. It uses the connected remote device filesystem
 * when one exists, and otherwise the local USB helper with key.
 */
package com.solverex.jobs

import com.facebook.react.bridge.Promise
import com.solverex.helper.USBDiscoveryHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CrytoFileBackgroundJob : BackgroundJob() {
    override fun start(message: HashMap<String, Any?>) {


        // Only promise may be null. from, key, email and user_id are cast to non-null String, so a
        // missing entry throws before launch.
        val promise = message["promise"] as Promise?
        val from = message["from"] as String
        val key = message["key"] as String
        val email = message["email"] as String
        val userId = message["user_id"] as String

        job = GlobalScope.launch(Dispatchers.IO) {
            if (!isActive) {
                return@launch
            }
            try {

                // Read once into a local so the null check and the call see the same value. On
                // this path the promise is handed to encrypt and not settled in this method.
                val remoteDeviceFS = USBDiscoveryHelper.remoteDeviceFS
                if (remoteDeviceFS != null) {
                    remoteDeviceFS.encrypt(from, email, userId, promise);
                } else {
                    // The helper's Boolean result maps to resolve(true) or a rejection.
                    if (USBDiscoveryHelper.encrypt(from, key)) {
                        promise!!.resolve(true)
                    } else {
                        promise!!.reject("Error", "Can not crypto")
                    }
                }

            } catch (e: Exception) {
                // Exceptions from either encryption path become a rejection here.
                promise?.reject("Error", e.toString());
            } finally {
                // Runs on every exit path and leaves the job field null.
                job?.cancelAndJoin()
                job = null
            }
        }
    }
}
