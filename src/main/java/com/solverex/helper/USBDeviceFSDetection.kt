/*
 * Finds the file system of a newly mounted removable volume that is not the cached SD card.
 * startDetecting polls every three seconds until all removable volumes are mounted and a non-SD
 * volume is present. It then reads that volume's line in /proc/mounts and reports the type,
 * description and uuid through the callback. cacheSDCard fills sdCardFSUUID, which isReadyToCheck
 * uses to skip the SD card. Shared companion state makes sure only the most recent startDetecting
 * call can fire its callback, and only once.
 */
package com.solverex.helper

import android.content.Context
import android.hardware.usb.UsbManager
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import com.solverex.asString
import java.io.FileInputStream
import java.util.Date
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

const val DETECTING_TIMEOUT = 60 * 1000L

class USBDeviceFSDetection {
    companion object {
        /**
         * Uuid of the removable volume treated as the SD card. The volume with this uuid is never
         * chosen as the detection target.
         */
        internal var sdCardFSUUID: String? = null
        private const val USB_FORMAT_DB_PREFS_KEY = "USB_FORMAT_DB_PREFS_KEY"
        private var runningJob: Job? = null
        private var usbFormatDatabase: UsbFormatDatabase? = null

        /**
         * Set to the start time of the latest startDetecting call. A job fires only if the value
         * it captured still equals this one.
         */
        internal var callingTimeTracking: Long? = null
        internal var callbackFired = false

        @JvmStatic
        fun startDetecting(
          context: Context,
          callback: (fs: String?, description: String?, uuid: String?) -> Unit
        ) {
            // The format database is decoded from saved preferences once per process. When nothing
            // is saved, an empty map is used instead.
            if (usbFormatDatabase == null) {
                context.getSavedString(USB_FORMAT_DB_PREFS_KEY)?.let {
                    usbFormatDatabase = Json.decodeFromString(UsbFormatDatabase.serializer(), it)
                } ?: run {
                    usbFormatDatabase = UsbFormatDatabase(emptyMap())
                }
            }

            callingTimeTracking = Date().time
            val trackingThis = callingTimeTracking
            // Any earlier detection job is cancelled before the new one starts, and the fired flag
            // is reset after that.
            stopAll()
            callbackFired = false
            runningJob = GlobalScope.launch {
                delay(3000)
                var state: Triple<Boolean, String?, String?>
                // No limit applies to this loop. It ends only when a target volume is ready, or
                // when stopAll cancels the job during a delay.
                while (true) {
                    state = isReadyToCheck(context)
                    if (state.first) {
                        break
                    }
                    delay(3000)
                }
                val fs = getFS(state.third)
                // Two calls at times t1 and t2 leave callingTimeTracking at t2. The first job's
                // captured t1 then no longer matches, so only the second job can call back.
                if (!callbackFired && trackingThis == callingTimeTracking) {
                    callbackFired = true
                    callback(
                        fs,
                        state.second,
                        state.third
                    )
                }
            }
        }

        @JvmStatic
        fun stopAll() {
            runningJob?.cancel()
            runningJob = null
        }

        @JvmStatic
        fun cacheSDCard(
          context: Context?,
          onSuccess: (() -> Unit)? = null,
          onFail: (() -> Unit)? = null
        ) {
            if (context == null) return
            GlobalScope.launch {
                delay(2000)
                val sm = context.getSystemService(StorageManager::class.java)
                val list = sm.storageVolumes.filter {
                    it.isRemovable
                }
                // Two or more removable volumes with no cached SD uuid give no way to tell which
                // one is the SD card. That case fails, but only when an onFail handler is
                // supplied.
                if (onFail != null && list.size >= 2 && sdCardFSUUID == null) {
                    onFail()
                } else {
                    val um = context.getSystemService(UsbManager::class.java)
                    // A single removable volume while a USB device is attached is taken to be the
                    // USB drive, so the cached SD uuid is left unchanged.
                    if (list.size == 1 && um.deviceList?.values?.toList()?.isNotEmpty() == true) {
                        onSuccess?.invoke()
                        return@launch
                    }
                    // With several removable volumes, the uuid of the last one in the list is the
                    // one kept.
                    list.forEach {
                        sdCardFSUUID = it.uuid
                    }
                    onSuccess?.invoke()
                }
            }
        }

        internal fun isReadyToCheck(context: Context): Triple<Boolean, String?, String?> {
            val sm = context.getSystemService(StorageManager::class.java)
            return sm.storageVolumes.filter {
                it.isRemovable
            }.run {
                // Any removable volume not in the exact MEDIA_MOUNTED state means not ready yet.
                if (any {
                        it.state != Environment.MEDIA_MOUNTED
                    }) {
                    dgLog("not ready")
                    Triple(false, null, null)
                } else {
                    dgLog("do ready")
                    // Ends as the last removable volume whose uuid differs from sdCardFSUUID,
                    // because return@forEach skips only the matching volume. For volumes A (cached
                    // SD) and B, the result is B.
                    var targetDevice: StorageVolume? = null
                    forEach {
                        dgLog("found: ${it.uuid} - $sdCardFSUUID")
                        if (it.uuid == sdCardFSUUID) {
                            return@forEach
                        }
                        targetDevice = it
                    }
                    targetDevice?.let {
                        Triple(true, it.getDescription(context), it.uuid)
                    } ?: run {
                        // Only the SD card, or no removable volume at all, counts as not ready, so
                        // polling continues.
                        Triple(false, null, null)
                    }
                }
            }
        }

        internal fun getFS(uuid: String?): String? {
            if (uuid == null) {
                return null
            }
            val result = FileInputStream("/proc/mounts").asString()
            if (result.isEmpty()) return null
            // Keeps the rest of the line after the first occurrence of this volume's path: its
            // file system type and options, not the mounts that follow.
            val mound = result.split("/mnt/media_rw/$uuid")[1].lineSequence().first()
            // An exfat mount also records its path through USBDiscoveryHelper. Every other type,
            // including vfat, is reported as fat32.
            return if (mound.contains("exfat")) {
                USBDiscoveryHelper.setUsbMountPath(uuid)
                "exfat"
            } else if (mound.contains("vfat")) {
                "fat32"
            } else "fat32"
        }
    }
}
