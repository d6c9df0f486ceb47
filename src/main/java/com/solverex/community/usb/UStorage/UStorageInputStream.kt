/*
 * Reads a file on a USB storage device as a java InputStream, through a native storage command
 * handle. Construction opens the file and fetches its info, and the file size from that info
 * bounds each read. index holds the current position. Each read seeks to index before the native
 * read, then advances it by what was read. close releases the native handle.
 */
package com.solverex.community.usb.UStorage

import com.jni.StorageDeviceCommand
import com.jni.UStorageDeviceModule
import com.jnibean.VSFileInfoBean
import com.jnibean.VSFileInfoObject
import java.io.InputStream
import kotlin.math.min

class UStorageInputStream(private val filePath: String) : InputStream() {
    private var isOpen = false
    /**
     * Next byte position in the file, advanced by reads and by skip.
     */
    private var index: Long = 0
    private val vsFile: VSFileInfoObject by lazy {
        VSFileInfoObject()
    }
    private val vsFileInfo: VSFileInfoBean by lazy {
        VSFileInfoBean()
    }

    private val command: StorageDeviceCommand by lazy {
        UStorageDeviceModule.getInstance().gStorageCommandHandle
    }

    init {
        command.vsOpenFile(filePath, 0x00000001, vsFile)
        command.vsAcceptFileInfo(filePath, vsFileInfo)
        isOpen = true
    }

    override fun available(): Int {
        return 0
    }


    override fun close() {

        super.close()
        // The native file is closed only while still open, so a second close makes no native call.
        if (isOpen) {
            command.vsCloseFile(vsFile)
        }
        isOpen = false
    }

    override fun read(): Int {
        // At or past the end, for example index 10 of a 10-byte file, this reports end of stream.
        if (index > vsFileInfo.getmFileSize() - 1) return -1
        val mBuffer = ByteArray(1)
        command.vsSeekFile(vsFile, index)
        val readCount = command.vsReadFile(vsFile, mBuffer, 1)
        index += 1
        if (readCount > 0) {
            // Unsigned value so that 0xFF is not taken for end of stream
            return mBuffer.first().toInt() and 0xFF
        }
        return -1
    }

    override fun read(buffer: ByteArray): Int {

        if (index >= vsFileInfo.getmFileSize()) {
            return -1
        }

        val remainingBytes = vsFileInfo.getmFileSize() - index
        // Caps the request at what is left: a 4096-byte buffer with 100 bytes left reads 100.
        val bytesToRead = min(buffer.size.toLong(), remainingBytes)
        command.vsSeekFile(vsFile, index)
        val readCount = command.vsReadFile(vsFile, buffer, bytesToRead.toInt())
        if (readCount <= 0) return -1

        index += readCount

        return readCount
    }

    override fun read(buffer: ByteArray, byteOffset: Int, byteCount: Int): Int {

        if (!isOpen) return -1
        if (byteCount == 0) return -1
        if (index >= vsFileInfo.getmFileSize()) return -1

        val remainingBytes = vsFileInfo.getmFileSize() - index
        val bytesToRead = byteCount.toLong().coerceAtMost(remainingBytes)
        command.vsSeekFile(vsFile, index)
        // The native read fills from the array's start, so an offset read goes through a copy.
        val target = if (byteOffset == 0) buffer else ByteArray(bytesToRead.toInt())
        val readCount = command.vsReadFile(vsFile, target, bytesToRead.toInt())
        if (readCount <= 0) return -1
        // Only the readCount bytes actually read are copied to byteOffset.
        if (target !== buffer) System.arraycopy(target, 0, buffer, byteOffset, readCount)

        index += readCount

        return readCount

    }

    override fun skip(byteCount: Long): Long {
        // Limits the step to the file size and moves index forward; reads from a position at or
        // past the end return -1.
        val m = byteCount.coerceAtMost(vsFileInfo.getmFileSize())
        index += m
        return m
    }
}
