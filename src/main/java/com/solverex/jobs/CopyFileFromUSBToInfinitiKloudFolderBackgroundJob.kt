/*
 * Copies or decrypts one backed-up file from the USB device into the InfinitiKloud folder under
 * Downloads, on an IO coroutine. It then settles the bridge promise with null or an error message.
 * The data is first written to a file named tmp in that folder, then renamed to the first free
 * name built from filename. All of this runs while holding one lock on a string literal.
 */
package com.solverex.jobs

import android.os.Environment
import android.util.Log
import com.facebook.react.bridge.Promise
import com.solverex.helper.USBDiscoveryHelper
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CopyFileFromUSBToInfinitiKloudFolderBackgroundJob : BackgroundJob() {
    override fun start(message: HashMap<String, Any?>) {
        // The promise may be absent, and every settle uses a safe call, so the job still runs
        // without one.
        val promise = message["promise"] as Promise?
        val filename = message["filename"] as String
        // The source path on the device is ".backup" followed by hashpath.
        val hashpath = message["hashpath"] as String
        // Casting a missing value to a non-null type throws here, on the caller's thread, before
        // any job is launched.
        val isEncryptFile: Boolean = message["isEncryptFile"] as Boolean

        // Without an active USB device the promise is rejected at once and no coroutine is
        // started.
        if (USBDiscoveryHelper.isNotActive()) {
            promise?.reject("Error", "No devices found")
            return
        }

        // The handle is kept in the inherited job field; the finally block clears it again.
        job = GlobalScope.launch(Dispatchers.IO) {
            if (!isActive) {
                return@launch
            }
            try {
                // String literals are interned, so every block locking on this literal shares one
                // monitor and copies run one at a time.
                synchronized("__LOCK") {
                    val dir = File(Environment.getExternalStorageDirectory().absolutePath, Environment.DIRECTORY_DOWNLOADS)
                    if (!dir.exists()) {
                        dir.mkdir()
                    }

                    val docFolder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "InfinitiKloud")
                    if (!docFolder.exists()) {
                        docFolder.mkdir()
                    }

                    val docFile = File(filename)

                    val name = docFile.nameWithoutExtension
                    // The extension keeps its dot so it can be appended unchanged. For "a.tar.gz",
                    // name is "a.tar" and extension is ".gz". A name without a dot gets an empty
                    // extension.
                    val extension = if (docFile.extension.isEmpty()) "" else "." + docFile.extension

                    var file: File

                    // Remove any leftover temporary file from a previous copy
                    val tmp = File(docFolder, "tmp")
                    if(tmp.exists()){
                        tmp.delete()
                    }
                    // The content lands in tmp and only gets its final name through renameTo after
                    // the copy or decryption returns.
                    file = File(docFolder, "tmp")

                    Log.d("USBDiscoveryModule", "CopyFileFromUSBToInfinitiKloudFolderBackgroundJob hashpath " + hashpath)
                    Log.d("USBDiscoveryModule", "CopyFileFromUSBToInfinitiKloudFolderBackgroundJob file " + file.absolutePath)


                    // Decryption is chosen only when the flag is set and a keyString is present;
                    // otherwise the raw backup is copied.
                    if (isEncryptFile && message["keyString"] != null) {
                        val keyString = message["keyString"] as String
                        USBDiscoveryHelper.deCrypFrom(".backup$hashpath", keyString, file)
                    } else {

                        val resultC = USBDiscoveryHelper.copyFile(".backup$hashpath", file)

                        Log.d("USBDiscoveryModule", "CopyFileFromUSBToInfinitiKloudFolderBackgroundJob result " + resultC)
                        // copyFile signals success with 0, and any other code aborts through the
                        // catch, which rejects the promise.
                        if (resultC != 0) throw IOException("Cannot read .backup$hashpath")

                    }

                    // Pick a free target name by appending a counter suffix
                    var num = 1
                    // For report.pdf the candidates are report.pdf, report_1.pdf, report_2.pdf and
                    // so on; the first that does not exist is used.
                    var fil = File(docFolder, name + extension)
                    while (fil.exists()) {
                        val filename = name + "_" + num + extension
                        fil = File(docFolder, filename)
                        num++
                    }
                    // renameTo returns false rather than throwing, so the failure is turned into
                    // an IOException to reach the reject path.
                    if (!file.renameTo(fil)) throw IOException("Cannot rename ${file.path} to ${fil.path}")

                    Log.d("USBDiscoveryModule", "CopyFileFromUSBToInfinitiKloudFolderBackgroundJob finish")
                    promise?.resolve( null )
                }
            } catch (e: Exception) {
                // Any exception becomes a rejection carrying its toString text.
                promise?.reject("Error", e.toString())
            } finally {
                job?.cancel()
                job = null
            }
        }
    }
}
