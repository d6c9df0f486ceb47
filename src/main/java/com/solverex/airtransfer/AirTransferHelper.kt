/*
 * Saves incoming files into a folder the user picked, one document per file name, and counts the
 * bytes written for each name. setCurrentUri must be called first, because without a folder URI no
 * document can be created and writes are silently dropped. On the first write for a name,
 * writeTransferFile creates a document and opens a stream for it. Later chunks for that name
 * append to the same stream.
 */
package com.solverex.airtransfer

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.OutputStream

object AirTransferHelper {

    private var currentUri: Uri? = null
    private val outputStreams = LinkedHashMap<String, OutputStream>()
    private val bytesGotten = LinkedHashMap<String, Long>()

    fun setCurrentUri(uri: Uri) {
        currentUri = uri
        // Changing the folder closes and forgets every stream and count, so the next write of a
        // known name creates a new document.
        clear()
    }

    fun clear() {
        outputStreams.values.forEach { it.close() }
        outputStreams.clear()
        bytesGotten.clear()
    }

    fun writeTransferFile(context: Context, fileName: String, allByteArray: ByteArray) {
        val outputStream = getOutputStream(context, fileName)
        if (outputStream != null) {
            outputStream.write(allByteArray)
            // Counts grow only when a stream exists; chunks of 4096 then 1000 bytes give
            // gottenBytes 5096.
            bytesGotten[fileName] = (bytesGotten[fileName] ?: 0L) + allByteArray.size
        }
    }

    private fun getOutputStream(context: Context, fileName: String): OutputStream? {
        // A failed creation stores no entry, so the next write for that name tries again.
        if (outputStreams[fileName] == null) {
            val outputStream = createOutputStream(context, fileName)
            if (outputStream != null) {
                outputStreams[fileName] = outputStream
            }
        }
        return outputStreams[fileName]
    }

    private fun createOutputStream(context: Context, fileName: String): OutputStream? {
        val currentUri = currentUri ?: return null
        var os: OutputStream? = null
        try {
            val documentUri = DocumentsContract.createDocument(
                context.contentResolver,
                currentUri,
                "application/octet-stream",
                fileName
            ) ?: return null

            os = context.contentResolver.openOutputStream(documentUri)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return os
    }

    fun gottenBytes(fileName: String): Long {
        return bytesGotten[fileName] ?: 0L
    }
}
