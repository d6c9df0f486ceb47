/*
 * Read a file to its end and report a digest through a React Native promise: an MD5 from ISHash
 * for a file path, or a CRC32 for a file that USBDiscoveryHelper opens by name. Each function
 * answers once. It rejects on a missing file, a cancel or any exception. It takes a BackgroundJob
 * whose stop() can end the read early.
 */
package com.solverex.jobs

import android.util.Log
import com.facebook.react.bridge.Promise
import com.solverex.helper.USBDiscoveryHelper
import com.solverex.utils.ISHash
import java.io.File
import java.util.zip.CRC32

fun hashFileFromPath(filePath: String, promise: Promise?, job: BackgroundJob) {
    try {
        val file = File(filePath)
        if (!file.exists()) {
            promise?.reject("Error", "File not found: $filePath")
            return
        }
        // ISHash gets the job so it can stop reading on cancel, and its null result is reported as
        // a cancel.
        val hash = file.inputStream().use { ISHash(it, "md5", job).go() }
        if (hash != null) promise?.resolve(hash) else promise?.reject("Error", "Hash file cancelled: $filePath")
    } catch (e: Exception) {
        Log.d("USBDiscoveryModule", "hashFileFromPath error $e")
        promise?.reject("Error", e.toString())
    }
}

fun checksumCRCByName(promise: Promise?, job: BackgroundJob, name: String) {
    try {
        val input = USBDiscoveryHelper.readFileByName(name)
        if (input == null) {
            promise?.reject("Error", "File not found: $name")
            return
        }
        var shouldContinue = !job.isCancelled
        // If the job is already cancelled, the callback runs at once, so a stop that comes between
        // these two lines still clears the flag.
        job.cancelCallBack { shouldContinue = false }
        val crc = CRC32()
        input.use {
            val buffer = ByteArray(USBDiscoveryHelper.currentChunkSize)
            while (shouldContinue) {
                val bytes = it.read(buffer)
                if (bytes == -1) break
                crc.update(buffer, 0, bytes)
            }
        }
        // The flag decides the answer, not how the loop ended, so a cancel that lands after the
        // last chunk still rejects. toHexString drops leading zeros: a CRC of 0x0000ABCD resolves
        // as "abcd".
        if (shouldContinue) promise?.resolve(java.lang.Long.toHexString(crc.value))
        else promise?.reject("Error", "Checksum cancelled: $name")
    } catch (e: Exception) {
        Log.d("USBDiscoveryModule", "checksumCRCByName error $e")
        promise?.reject("Error", e.toString())
    }
}
