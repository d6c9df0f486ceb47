/*
 * Polls the storage manager for a mounted removable volume and reports its description and UUID to
 * a callback, or reports nulls if a main-thread timeout fires first. Each startDetecting call
 * stamps the companion's time field, cancels the previous polling job and resets callbackFired.
 * The delayed timeout compares its captured stamp with the current one, so only the newest call
 * can time out. Polling runs on GlobalScope every three seconds through isReadyToCheck until it
 * finds a volume.
 */
package com.solverex.helper

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.util.Log
import java.util.Date
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class UsbDeviceDeepInfoDetection {

    companion object {
        private var sdCardFSUUID: String? = null
        private var runningJob: Job? = null
        private var callbackFired = false
        private var callingTimeTracking: Long? = null

        @JvmStatic
        fun startDetecting(context: Context, callback: (usbFilename: String?, usbUUID: String?) -> Unit) {
            callingTimeTracking = Date().time
            // This copy lets the timeout closure tell whether a later call has replaced the stamp.
            val tempCallingTimeTracking = callingTimeTracking

            stopAll()
            callbackFired = false

            try {
                // Give up after a timeout unless a newer call has started in the meantime
                Handler(Looper.getMainLooper())
                    .postDelayed({
                        // callbackFired stops a second report when polling has already succeeded.
                        if (!callbackFired && tempCallingTimeTracking == callingTimeTracking) {
                            callbackFired = true
                            callback(null, null)
                            runningJob?.cancel()
                        }
                    }, DETECTING_TIMEOUT)
            } catch (e: Exception) {
                Log.d("USBDiscoveryModule", e.message.toString())
            }

            runningJob = GlobalScope.launch {
                delay(3000)
                while (true) {
                    var (ready, name, uuid) = isReadyToCheck(context)

                    if (ready) {
                        // Set before invoking the callback so a later timeout sees it and stays
                        // silent.
                        callbackFired = true
                        callback(name, uuid)
                        return@launch
                    }

                    delay(3000)
                }
            }
        }

        @JvmStatic
        fun stopAll() {
            runningJob?.cancel()
            runningJob = null
        }

        /**
         * returns if is ready, usb name, uuid
         */
        private fun isReadyToCheck(context: Context): Triple<Boolean, String?, String?> {

            val storageManager = context.getSystemService(StorageManager::class.java)

            val volumes = storageManager.storageVolumes
            val removableVolume = volumes
                .filter { it.isRemovable }

            // One unmounted removable volume makes the whole check not ready. With no removable
            // volumes, the loop finds nothing and the method returns not ready.
            if (removableVolume.any { it.state != Environment.MEDIA_MOUNTED }) {
                return Triple(false, null, null)
            }

            var lastVolume: StorageVolume? = null

            removableVolume.forEach { volume ->
                dgLog("isReadyToCheck: ${volume.uuid}")
                dgLog("isReadyToCheck: $sdCardFSUUID")

                // The volume whose UUID matches sdCardFSUUID is skipped, and the last non-matching
                // volume in list order wins.
                if (volume.uuid != sdCardFSUUID) {
                    lastVolume = volume
                }
            }

            if (lastVolume != null) {
                lastVolume?.let {
                    return Triple(true, it.getDescription(context), it.uuid)
                }
            }

            return Triple(false, null, null)
        }


    }
}
