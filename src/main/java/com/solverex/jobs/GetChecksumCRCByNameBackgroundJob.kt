/*
 * Computes a CRC checksum for a named item off the main thread via checksumCRCByName. It rejects
 * at once when USBDiscoveryHelper reports no active device, and otherwise launches the work in a
 * GlobalScope IO coroutine registered through setJob.
 */
package com.solverex.jobs

import android.util.Log
import com.facebook.react.bridge.Promise
import com.solverex.helper.USBDiscoveryHelper
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class GetChecksumCRCByNameBackgroundJob: BackgroundJob() {
    override fun start(message: HashMap<String, Any?>){
        // The promise is cast as nullable, so a missing entry gives null and the rejection below
        // is skipped silently.
        val promise = message["promise"] as Promise?
        val name = message["name"] as String
        Log.d("USBDiscoveryModule", "GetChecksumCRCByNameBackgroundJob name: $name")

        if (USBDiscoveryHelper.isNotActive()) {
            promise?.reject("Error", "No devices found")
            return
        }

        this.setJob(
            GlobalScope.launch(Dispatchers.IO) {
                checksumCRCByName(promise, this@GetChecksumCRCByNameBackgroundJob, name)
            }
        )
    }
}
