/*
 * Runs a Facebook photo backup on the IO dispatcher and reports the outcome through the React
 * promise passed in the message. start reads the promise and params, launches the coroutine, and
 * the job field is cleared once the coroutine ends.
 */
package com.solverex.jobs

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.solverex.social.FacebookBackup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class StartBackupPhotoBackgroundJob: BackgroundJob() {
    override fun start(message: HashMap<String, Any?>) {
        val promise = message["promise"] as Promise?
        val params = message["params"] as ReadableMap

        job = GlobalScope.launch(Dispatchers.IO) {
            if (!isActive) return@launch

            try {
                try {
                    FacebookBackup.startBackupPhoto(params)
                    promise!!.resolve(true)
                } catch (e: Exception) {
                    // The backup's exception message becomes the rejection reason; with no
                    // promise, nothing is reported.
                    promise?.reject("Error",  e.message.toString())
                }
            } finally {
                job?.cancelAndJoin()
                job = null
            }
        }
    }
}
